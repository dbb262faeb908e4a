/*
 * Reads device settings and switches some of them off, remembering what it changed so it can put
 * it back. One instance, bound to the application context, checks two settings through shouldStop
 * and toggles a Global switch through a stop-then-start pair. It also reads and writes five
 * switches stored behind FIT_URI through a content provider. The save-and-restore methods work in
 * pairs: each stop or disable call records which values it turned off in the need flags and cached
 * fields, and the matching start or recover call writes back only those and clears the flags. The
 * restore side must run after its disable side, since on its own it has nothing recorded to
 * restore.
 */
package cn.dradaria.wfd.client.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConflictManager {

    private static final String TAG = "ConflictManager";
    /**
     * Set only by stopSingleHandOn after it turns the switch off, and cleared by startSingleHandOn
     * after it turns the switch back on.
     */
    private boolean needStartSingleHand;
    private boolean needStartSplitscreenSlideUp;
    private Context mContext;

    public static final String NUBIA_EDGE_MOVE_LOOP = "nubia_edge_move_loop";
    public static final String NUBIA_EDGE_DOUBLE_SIDE_MOVE = "nubia_edge_double_side_move";
    public static final String NUBIA_EDGE_DOUBLE_CLICK = "nubia_edge_double_click";
    private static final String EDGE_DOUBLE_CLICK_DISABLE = "00";
    public static final String NUBIA_EDGE_MOVE_IN_SWITCH = "nubia_edge_move_in_switch";
    private static final String FIELD_MULTI_WINDOW = "ss_multi_window_enabled";

    public static final String NUBIA_SINGLE_HANDLE_MODE = "single_ui_mode";
    public static final String NUBIA_SINGLE_HANDLE_ON_OFF = "single_ui_on_off";
    public static final String NUBIA_EDGE_SINGLE_MOVE_SWITCH = "nubia_edge_single_move_switch";
    private static final String EDGE_SINGLE_MOVE_SWITCH_DISABLE = "off";
    private static final String ZWFDSERVER = "zwfdserver";

    /**
     * Each switch lives at this URI with its key appended as one more path segment, and its rows
     * carry name and value columns.
     */
    public static final Uri FIT_URI = Uri
            .parse("content://cn.dradaria.edge/fit_manager");

    /**
     * Cached switch values are paired with need flags. Integer keys default to 0 and text keys to
     * their disable constant, so a switch that was never read counts as already off.
     */
    private int mEdgeMoveLoopState = 0;
    private boolean needOpenEdgeMoveLoopState = false;
    private int mEdgeDoubleSideMoveSate = 0;
    private boolean needOpenEdgeDoubleSideMove = false;
    private String mEdgeDoubleClick = EDGE_DOUBLE_CLICK_DISABLE;
    private boolean needOpenEdgeDoubleClick = false;
    private int mEdgeMoveInSwitchState = 0;
    private boolean needOpenEdgeMoveInSwitch = false;
    private String mEdgeSingleMoveSwitch = EDGE_SINGLE_MOVE_SWITCH_DISABLE;
    private boolean needOpenEdgeSingleMoveSwitch = false;


    private static ConflictManager mConflictManager;

    /**
     * Lazily creates the one instance from the application context, so an Activity passed here is
     * not retained. Later calls ignore their argument.
     */
    public static ConflictManager getInstance(Context context) {
        if (mConflictManager == null) {
            mConflictManager = new ConflictManager(context.getApplicationContext());
        }
        return mConflictManager;
    }

    private ConflictManager(Context context) {
        mContext = context;
    }

    /**
     * True when either setting is nonzero; a setting that is absent reads as 0 and never causes a
     * stop.
     */
    public boolean shouldStop() {
        return (isSingleHandOn() || isSplitscreenSlideOpen());
    }

    public boolean isSingleHandOn() {
        boolean ret = Settings.Global.getInt(mContext.getContentResolver(),
                NUBIA_SINGLE_HANDLE_MODE, 0) != 0;
        LogUtils.d(TAG, "isSingleHandOn = " + ret);
        return ret;
    }

    public boolean isSplitscreenSlideOpen() {
        boolean ret = Settings.System.getInt(mContext.getContentResolver(),
                FIELD_MULTI_WINDOW, 0) != 0;
        LogUtils.d(TAG, "isSplitscreenSlideOpen = " + ret);
        return ret;
    }

    // Queries the system trigger state via reflection; false if unavailable
    public boolean isSuperSnap() {
        boolean isSuperSnap = false;
        try {
            // invoke is called with a null receiver, which works only for a static method, and
            // passes a single String argument.
            Class<?> triggerClass = Class.forName("nubia.os.ApplicationManager$Trigger");
            Method method = triggerClass.getMethod("getActionState", String.class);
            isSuperSnap = (Boolean) method.invoke(null, "super-screenshot-caping");
        } catch (NoSuchMethodException e) {
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return isSuperSnap;
    }
    /**
     * Restores the switch only if stopSingleHandOn turned it off, so a switch the user had off
     * stays off.
     */
    public void startSingleHandOn() {
        if (needStartSingleHand) {
            Settings.Global.putInt(mContext.getContentResolver(),
                    NUBIA_SINGLE_HANDLE_ON_OFF, 1);
            needStartSingleHand = false;
            LogUtils.d(TAG, "startSingleHandOn ");
        }
    }

    /**
     * Turns the switch off only when it is currently nonzero, and remembers that it did. A second
     * call reads 0 and changes nothing, so the flag still reflects the first call.
     */
    public void stopSingleHandOn() {
        if (Settings.Global.getInt(mContext.getContentResolver(),
                NUBIA_SINGLE_HANDLE_ON_OFF, 0) != 0) {
            Settings.Global.putInt(mContext.getContentResolver(),
                    NUBIA_SINGLE_HANDLE_ON_OFF, 0);
            needStartSingleHand = true;
            LogUtils.d(TAG, "stopSingleHandOn ");
        }
    }

    /**
     * For each switch in turn, reads the current value into its cached field. If the value is not
     * the disabled one, it sets the need flag and writes the disabled value, while the cached
     * field keeps the old value for recoverFit.
     */
    private void disableFit() {
        getFitSwitch(NUBIA_EDGE_MOVE_LOOP);
        if (mEdgeMoveLoopState != 0) {
            needOpenEdgeMoveLoopState = true;
            setFitSwitch(NUBIA_EDGE_MOVE_LOOP, 0);
        }

        getFitSwitch(NUBIA_EDGE_DOUBLE_SIDE_MOVE);
        if (mEdgeDoubleSideMoveSate != 0) {
            needOpenEdgeDoubleSideMove = true;
            setFitSwitch(NUBIA_EDGE_DOUBLE_SIDE_MOVE, 0);
        }

        getFitSwitch(NUBIA_EDGE_DOUBLE_CLICK);
        // This switch is stored as text, so it is compared with its disable string rather than
        // with 0.
        if (!mEdgeDoubleClick.equals(EDGE_DOUBLE_CLICK_DISABLE)) {
            needOpenEdgeDoubleClick = true;
            setFitSwitch(NUBIA_EDGE_DOUBLE_CLICK, EDGE_DOUBLE_CLICK_DISABLE);
        }

        getFitSwitch(NUBIA_EDGE_MOVE_IN_SWITCH);
        if (mEdgeMoveInSwitchState != 0) {
            needOpenEdgeMoveInSwitch = true;
            setFitSwitch(NUBIA_EDGE_MOVE_IN_SWITCH, 0);
        }

        getFitSwitch(NUBIA_EDGE_SINGLE_MOVE_SWITCH);
        if (!mEdgeSingleMoveSwitch.equals(EDGE_SINGLE_MOVE_SWITCH_DISABLE)) {
            setFitSwitch(NUBIA_EDGE_SINGLE_MOVE_SWITCH, EDGE_SINGLE_MOVE_SWITCH_DISABLE);
            needOpenEdgeSingleMoveSwitch = true;
        }
    }

    /**
     * Writes back exactly the cached values that disableFit replaced, e.g. a loop state of 2 is
     * restored as 2. It then clears each flag, so a second call writes nothing.
     */
    private void recoverFit() {
        if (needOpenEdgeMoveLoopState) {
            setFitSwitch(NUBIA_EDGE_MOVE_LOOP, mEdgeMoveLoopState);
            needOpenEdgeMoveLoopState = false;
        }

        if (needOpenEdgeDoubleSideMove) {
            setFitSwitch(NUBIA_EDGE_DOUBLE_SIDE_MOVE, mEdgeDoubleSideMoveSate);
            needOpenEdgeDoubleSideMove = false;
        }
        if (needOpenEdgeDoubleClick) {
            setFitSwitch(NUBIA_EDGE_DOUBLE_CLICK, mEdgeDoubleClick);
            needOpenEdgeDoubleClick = false;
        }

        if (needOpenEdgeMoveInSwitch) {
            setFitSwitch(NUBIA_EDGE_MOVE_IN_SWITCH, mEdgeMoveInSwitchState);
            needOpenEdgeMoveInSwitch = false;
        }

        if (needOpenEdgeSingleMoveSwitch) {
            setFitSwitch(NUBIA_EDGE_SINGLE_MOVE_SWITCH, mEdgeSingleMoveSwitch);
            needOpenEdgeSingleMoveSwitch = false;
        }
    }

    /**
     * Queries FIT_URI plus the key and copies the value column of the first row into the cached
     * field for that key. A null or empty cursor leaves the field unchanged, so a failed read
     * looks like the last known value or the off default. Keys outside the five are ignored.
     */
    private void getFitSwitch(String name) {
        int value;
        Uri fitMoveSwitch = FIT_URI.buildUpon().appendPath(name).build();
        Cursor cursor = mContext.getContentResolver().query(fitMoveSwitch, null, null, null, null);
        if (cursor == null) {
            LogUtils.d("getFitSwitch", name + " cursor == null");
        } else if (!cursor.moveToFirst()) {
            LogUtils.d("getFitSwitch", name + " EMPTY");
            cursor.close();
        } else {
            try {
                if (name.equals(NUBIA_EDGE_MOVE_LOOP)) {
                    value = cursor.getInt(cursor.getColumnIndex("value"));
                    LogUtils.d("getFitSwitch", "name is " + name + " value is " + value);
                    if (mEdgeMoveLoopState != value)
                    mEdgeMoveLoopState = value;
                } else if (name.equals(NUBIA_EDGE_DOUBLE_SIDE_MOVE)) {
                    value = cursor.getInt(cursor.getColumnIndex("value"));
                    LogUtils.d("getFitSwitch", "name is " + name + " value is " + value);
                    if (mEdgeDoubleSideMoveSate != value)
                    mEdgeDoubleSideMoveSate = value;
                } else if (name.equals(NUBIA_EDGE_DOUBLE_CLICK)) {
                    String val = cursor.getString(cursor.getColumnIndex("value"));
                    LogUtils.d("getFitSwitch", "name is " + name + " value is " + val);
                    if (!mEdgeDoubleClick.equals(val))
                    mEdgeDoubleClick = val;
                } else if (name.equals(NUBIA_EDGE_MOVE_IN_SWITCH)) {
                    value = cursor.getInt(cursor.getColumnIndex("value"));
                    LogUtils.d("getFitSwitch", "name is " + name + " value is " + value);
                    if (mEdgeMoveInSwitchState != value)
                    mEdgeMoveInSwitchState = value;
                } else if (name.equals(NUBIA_EDGE_SINGLE_MOVE_SWITCH)) {
                    String val = cursor.getString(cursor.getColumnIndex("value"));
                    LogUtils.d("getFitSwitch", "name is " + name + " value is " + val);
                    if (!mEdgeSingleMoveSwitch.equals(val))
                    mEdgeSingleMoveSwitch = val;
                }
            } finally {
                // The finally closes the cursor even if reading the column throws; the
                // empty-cursor branch closes it on its own.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The String and int overloads keep each switch's stored type: text for the two string keys
     * and integers for the other three.
     */
    private void setFitSwitch(String name, String value){
        Uri fitMoveSwitch = FIT_URI.buildUpon().appendPath(name).build();
        ContentValues newValues = new ContentValues();
        newValues.put("name", name);
        newValues.put("value", value);
        mContext.getContentResolver().insert(fitMoveSwitch, newValues);
    }

    private void setFitSwitch(String name, int value){
        Uri fitMoveSwitch = FIT_URI.buildUpon().appendPath(name).build();
        ContentValues newValues = new ContentValues();
        newValues.put("name", name);
        newValues.put("value", value);
        mContext.getContentResolver().insert(fitMoveSwitch, newValues);
    }


}
