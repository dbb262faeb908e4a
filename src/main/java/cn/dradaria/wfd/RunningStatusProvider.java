/*
 * Keeps a running flag and a reason in memory and exposes them to the system through the provider
 * call interface. The app writes them with setIsRunningAndReason, which goes through the content
 * resolver into update, where only callers with the app's own uid are accepted. A system-uid
 * caller then uses the check_running_status method and gets a Bundle built from the stored values,
 * with isRunning forced to true when a reflective action-state check reports wifi display. The
 * values live only in fields, so they reset to false and null whenever the provider's process
 * restarts. The other provider operations do nothing.
 */
package cn.dradaria.wfd;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RunningStatusProvider extends ContentProvider{
    private boolean mRunning = false;
    private String mRunningReason = null;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		  final int callingUid = Binder.getCallingUid();
	        if (callingUid != getContext().getApplicationInfo().uid) {
	            throw new SecurityException("No permission to access this provider");
	        }
	        
		mRunning = values.getAsBoolean("isRunning");
		// A null reason clears the stored one, so call then leaves the runningReason key out of
		// its result.
		mRunningReason = values.getAsString("runningReason");
		
		return 0;
	}
	
	 private boolean isWifiDisplay(){
	    	boolean ret = false;
	    	// Any reflection failure leaves ret false, so call falls back to the stored flag.
	    	try {
				Class<?> trigger = Class.forName("nubia.os.ApplicationManager$Trigger");
				Method m = trigger.getMethod("getActionState", String.class);
				ret = (Boolean)m.invoke(null, "wifi-display");
			} catch (NoSuchMethodException | ClassNotFoundException
					| IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
			}
	    	return ret;
	 }
	
	@Override
    public Bundle call(String method, String arg, Bundle extras) {
        final int callingUid = Binder.getCallingUid();
        if (callingUid != Process.SYSTEM_UID) {
            throw new SecurityException("No permission to access this provider");
        }
        Bundle bundle = null;
        // Any other method name, or a null one, returns null instead of a Bundle.
        if (method != null && method.equals("check_running_status")) {
            bundle = new Bundle();
            if(isWifiDisplay()){
            	bundle.putBoolean("isRunning", true);
            }else{
                bundle.putBoolean("isRunning", mRunning);
            }
            if(mRunningReason != null){
                bundle.putString("runningReason", mRunningReason);
            }
        }
        return bundle;
    }

	
	
    public static void setIsRunningAndReason(Context context, boolean isRunning, String runningReason) {
		ContentValues values = new ContentValues();
		values.put("isRunning", isRunning);
		values.put("runningReason", runningReason);
		Uri procUri = Uri.parse("content://cn.dradaria.wfd.RunningStatusProvider");
        ContentResolver resolver = context.getContentResolver();
		resolver.update(procUri, values, null, null);
	}
}
