/*
 * Holds process-wide WFD server session data in one lazily created instance: lifecycle state,
 * server device name and head image, current network id and a screen-off value. Setters store the
 * value and push it to registered listeners. State changes go to IServerStateListener, while name
 * and image changes go to IServerDeviceNameListener. Both lists are CopyOnWriteArrayList, so a
 * notification iterates a snapshot and a listener may unregister from inside its callback.
 */
package cn.dradaria.wfd.client;

import android.graphics.Bitmap;

import cn.dradaria.wfd.client.utils.LogUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerState {
    private static final String TAG = "ServerState";
    private static ServerState mInstance;
    /**
     * State codes stored by setState. WFD_SERVER_DEFAULT is the initial value and the only one
     * setState does not announce.
     */
    public static final int WFD_SERVER_DEFAULT = 0;
    public static final int WFD_SERVER_PAUSE = 1;
    public static final int WFD_SERVER_STARTING = 2;
    public static final int WFD_SERVER_STOP = 3;
    public static final int WFD_SERVER_RESUME = 4;
    public static final int WFD_SERVER_STOP_EXCEPTIONAL = 5;
    public static final int WFD_SERVER_UPPER_LIMIT = 6;

    private int mState;
    private String mServerDeviceName;
    private Bitmap mServerDeviceHeadImage;
    private List<IServerStateListener> mStateListeners =
            new CopyOnWriteArrayList<IServerStateListener>();
    private List<IServerDeviceNameListener> mDeviceNameListeners =
            new CopyOnWriteArrayList<IServerDeviceNameListener>();
    /**
     * -1 until setCurrentNetworkId is called; changing it notifies no one.
     */
    private int mCurrentNetworkId;
    private int mScreenOff;

    private ServerState() {
        mCurrentNetworkId = -1;
        mScreenOff = 0;
        mState = WFD_SERVER_DEFAULT;
    }

    public int getCurrentNetworkId() {
        return mCurrentNetworkId;
    }

    public void setCurrentNetworkId(int currentNetworkId) {
        this.mCurrentNetworkId = currentNetworkId;
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static ServerState getInstance() {
        if (mInstance == null) {
            mInstance = new ServerState();
        }
        return mInstance;
    }

    /**
     * The value is stored even for WFD_SERVER_DEFAULT; only the notification is skipped. Setting
     * the same state twice notifies twice.
     */
    public void setState(int state) {
        mState = state;
        if (mState != WFD_SERVER_DEFAULT) {
            notifyStateChange();
        }
    }

    public void setServerDeviceName(String deviceName) {
        LogUtils.d(TAG, "setServerDeviceName:" + deviceName);
        mServerDeviceName = deviceName;
        // A null name is stored without calling any listener.
        if (deviceName != null) {
            notifyDeviceNameChange();
        }
    }

    public String getServerDeviceName() {
        return mServerDeviceName;
    }

    public Bitmap getServerDeviceHeadImage() {
        return mServerDeviceHeadImage;
    }

    public void setServerDeviceHeadImage(Bitmap serverDeviceHeadImage) {
        this.mServerDeviceHeadImage = serverDeviceHeadImage;
        if (mServerDeviceHeadImage != null) {
            notifyDeviceImageChange();
        }
    }

    public int getState() {
        return mState;
    }

    public void registerStateListener(IServerStateListener listener) {
        LogUtils.d(TAG, "registerStateListener");
        // There is no duplicate check, so a listener added twice is notified twice.
        mStateListeners.add(listener);
    }

    public void unregisterStateListener(IServerStateListener listener) {
        if (mStateListeners.contains(listener)) {
            mStateListeners.remove(listener);
        }
    }

    public void registerDeviceNameListener(IServerDeviceNameListener listener) {
        LogUtils.d(TAG, "registerDeviceNameListener");
        mDeviceNameListeners.add(listener);
    }

    public void unregisterDeviceNameListener(IServerDeviceNameListener listener) {
        if (mDeviceNameListeners.contains(listener)) {
            mDeviceNameListeners.remove(listener);
        }
    }

    public static interface IServerStateListener {
        public void onChange(int state);
    }

    public static interface IServerDeviceNameListener {
        public void onChange(String name);

        public void onChange(Bitmap bm);
    }

    private void notifyStateChange() {
        for (IServerStateListener listener : mStateListeners) {
            listener.onChange(mState);
        }
    }

    /**
     * With no listener registered yet, delivery is retried once after 100 ms on a Timer thread,
     * reaching whoever has registered by then. With listeners present, delivery is synchronous on
     * the caller's thread. Example: the name is set first and a screen registers 50 ms later; it
     * receives onChange at about 100 ms. If none has registered by then, the name is never
     * delivered.
     */
    private void notifyDeviceNameChange() {
        int size = mDeviceNameListeners.size();
        LogUtils.d(TAG, "notifyDeviceNameChange size:" + size);
        if (size == 0) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    for (IServerDeviceNameListener listener : mDeviceNameListeners) {
                        // Reads mServerDeviceName when the task runs, so a newer name set within
                        // the 100 ms is the one delivered.
                        listener.onChange(mServerDeviceName);
                    }
                    // Cancels the timer after its single run so its background thread ends.
                    timer.cancel();
                }
            };
            timer.schedule(task, 100);
        } else {
            for (IServerDeviceNameListener listener : mDeviceNameListeners) {
                listener.onChange(mServerDeviceName);
            }
        }
    }

    /**
     * Same deferred delivery as notifyDeviceNameChange, but it calls the Bitmap overload of
     * onChange on the same listener list.
     */
    private void notifyDeviceImageChange() {
        int size = mDeviceNameListeners.size();
        LogUtils.d(TAG, " notifyDeviceImageChange size:" + mDeviceNameListeners.size());
        if (size == 0) {
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    for (IServerDeviceNameListener listener : mDeviceNameListeners) {
                        listener.onChange(mServerDeviceHeadImage);
                    }
                    timer.cancel();
                }
            };
            timer.schedule(task, 100);
        } else {
            for (IServerDeviceNameListener listener : mDeviceNameListeners) {
                listener.onChange(mServerDeviceHeadImage);
            }
        }
    }

    /**
     * True only for WFD_SERVER_STARTING (2) and WFD_SERVER_RESUME (4); WFD_SERVER_PAUSE and every
     * other code yield false.
     */
    public boolean isWfdStart() {
        if (mState == WFD_SERVER_STARTING || mState == WFD_SERVER_RESUME) {
            return true;
        } else {
            return false;
        }
    }

    public int getScreenOff() {
        return mScreenOff;
    }

    public void setScreenOff(int screenOff) {
        this.mScreenOff = screenOff;
    }
}
