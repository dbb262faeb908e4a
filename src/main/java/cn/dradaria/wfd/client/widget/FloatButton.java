/*
 * A draggable button that sits in its own WindowManager overlay window instead of an activity
 * layout. The constructor builds the window parameters and restores the last saved position from
 * preferences, and getWmParams exposes those parameters. Touch handling moves the window while it
 * is dragged and snaps it to a screen edge on release. Only short, almost still taps reach the
 * normal click handling. changeRotation carries the position across axes when the orientation
 * flips and rotates the content. The pause and resume setters change the label and backgrounds of
 * child views found by id, and saveLastPostion stores the current window position.
 */
package cn.dradaria.wfd.client.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.LogUtils;
import cn.dradaria.wfd.client.utils.SharedPreferenceUtils;

import java.lang.reflect.Field;

public class FloatButton extends RelativeLayout {

    /**
     * A press held longer than this many milliseconds is treated as a drag and never becomes a
     * click.
     */
    private static int DEFAULT_LONG_PRESS_TIMEOUT = 500;

    /**
     * Static and overwritten in each constructor, so all instances share the last value read from
     * resources.
     */
    private static int DEFAULT_BTN_X = 820;

    private static int DEFAULT_BTN_Y = 0;

    private static int DEFAULT_BTN_WIDTH = 260;

    private static int DEFAULT_BTN_HEIGHT = 280;

    private static final String PREFERENCE_X = "_X";

    private static final String PREFERENCE_Y = "_Y";

    private RelativeLayout mFloatBg;

    private ImageView mFloatRingBg;

    private Drawable mPauseBgDrawable;

    private Drawable mResumeBgDrawable;

    private Drawable mPauseBgRingDrawable;

    private Drawable mResumeBgRingDrawable;

    private TextView mStateTextView;

    private float mInViewX;

    private float mInViewY;

    private float mInScreenX;

    private float mInScreenY;

    private WindowManager mWm;
    
    /**
     * -1 means the height has not been read yet.
     */
    private int mStatusBarHeight = -1;

    private WindowManager.LayoutParams mWmParams;

    private Context mContext;

    private float mDownPointRawX = 0;

    private float mDownPointRawY = 0;

    private float mLastMovePointX = 0;

    private float mLastMovePointY = 0;

    private float mDownPointX = 0;

    private float mDownPointY = 0;

    private int mScreenWidth = 0;

    private int mScreenHeight = 0;
    
    private int mLastUpX = 0;
    
    private int mLastUpY = 0;
    
    private long mDownTime;
    
    /**
     * These start as LANDSCAPE and RIGHT, so a first changeRotation call with rotation 0 counts as
     * an orientation change and moves the button.
     */
    private ScreenOrientation mCurrentOrientation = ScreenOrientation.LANDSCAPE;

    private Edge mCurrentEdge = Edge.RIGHT;

    private final String TAG = "FloatButton";
    
    public enum ScreenOrientation{
        LANDSCAPE, PORTRAIT
    }
    
    enum Edge{LEFT, RIGHT}
    
    public FloatButton(Context context) {
        this(context, null);
    }

    public FloatButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public FloatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mWm = (WindowManager) context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE);
        mWmParams = new WindowManager.LayoutParams();
        // TYPE_TOAST gives the overlay window its own layer. NOT_FOCUSABLE keeps key input with
        // the app underneath. NOT_TOUCH_MODAL passes touches outside the button to the windows
        // behind it.
        mWmParams.setTitle("WFD_float_btn");
        /**
         * 设置window type
         */
        mWmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        /**
         * 设置图片格式，效果为背景透明
         */
        mWmParams.format = PixelFormat.RGBA_8888;

        // Top-left gravity makes x and y plain pixel offsets from the top-left corner. moveToEdge
        // and updatePostion depend on this.
        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;

        /**
         * 设置Window flag flag的值有多种，请自行查阅官方文档
         */
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        /**
         * 设置stats bar隐藏的状态栏显示出来时，全屏变成以前的大小
         */
        mWmParams.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        mWmParams.width = (int)mContext.getResources().getDimension(R.dimen.float_view_width);
        // Height uses the width dimension too, so the window is square. That is why
        // getMeasuredWidth serves as the size on both axes elsewhere in this class.
        mWmParams.height = (int)mContext.getResources().getDimension(R.dimen.float_view_width);
        
        /**
         * 设置浮层的默认位置
         */
        Point point = new Point();
        mWm.getDefaultDisplay().getSize(point);
        DEFAULT_BTN_X = (int) mContext.getResources().getDimension(R.dimen.float_view_default_margin_top);
        DEFAULT_BTN_Y = 0;
        // The saved position, if any, overrides the resource defaults. mLastUpX and mLastUpY are
        // set from it so that the first rotation has a starting point.
        mWmParams.x = SharedPreferenceUtils.getIntePreference(context, PREFERENCE_X, DEFAULT_BTN_X);
        mWmParams.y = SharedPreferenceUtils.getIntePreference(context, PREFERENCE_Y, DEFAULT_BTN_Y);
        mLastUpX = mWmParams.x;
        mLastUpY = mWmParams.y;

    }

    /**
     * Each drawable and child view is loaded only on first use. The child ids must exist in the
     * inflated layout, or the setters that call this fail on a null view.
     */
    private void initDrawable() {
        if (mPauseBgDrawable == null) {
            mPauseBgDrawable = mContext.getResources().getDrawable(R.mipmap.float_view_return_bg);
        }

        if (mPauseBgRingDrawable == null) {
            mPauseBgRingDrawable = mContext.getResources().getDrawable(R.mipmap.return_wfd_ring);
        }

        if (mResumeBgDrawable == null) {
            mResumeBgDrawable = mContext.getResources().getDrawable(R.mipmap.float_view_resume_bg);
        }

        if (mResumeBgRingDrawable == null) {
            mResumeBgRingDrawable = mContext.getResources().getDrawable(R.mipmap.float_view_ring);
        }

        if (mFloatBg == null) {
            mFloatBg = (RelativeLayout) findViewById(R.id.float_bg);
        }

        if (mFloatRingBg == null) {
            mFloatRingBg = (ImageView) findViewById(R.id.float_ring);
        }

    }

    public boolean onTouchEvent(MotionEvent event) {

        // 获取相对屏幕的坐标，即以屏幕左上角为原点
        mInScreenX = event.getRawX();
        mInScreenY = event.getRawY();
        boolean handled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownPointRawX = event.getRawX();
                mDownPointRawY = event.getRawY();
                mDownPointX = event.getX();
                mDownPointY = event.getY();
                mDownTime = System.currentTimeMillis();
                /* 获取相对View的坐标，即以此View左上角为原点 */
                mInViewX = event.getX();
                mInViewY = event.getY();
                // Only DOWN goes to the superclass, so a pressed state and click tracking can
                // start. MOVE is consumed here.
                handled = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                mLastMovePointX = event.getRawX();
                mLastMovePointY = event.getRawY();
                // Each move repositions the whole overlay window, not the view inside it.
                updatePostion();
                break;

            case MotionEvent.ACTION_UP:
                mLastMovePointX = event.getRawX();
                mLastMovePointY = event.getRawY();
                // The button snaps to an edge on every release, tap or drag.
                moveToEdge(event);
                // A release counts as a click only if it comes within 500 ms and within 27 px of
                // the press. For example, a press at (100,100) and a release at (120,115) are 25
                // px apart, so a quick release passes on to the superclass.
                if (System.currentTimeMillis() - mDownTime > DEFAULT_LONG_PRESS_TIMEOUT) {
                    handled = true;
                } else if (getPointDistance(mDownPointRawX, mDownPointRawY,
                        event.getRawX(), event.getRawY()) > 27) {
                    handled = true;
                } else {
                    handled = super.onTouchEvent(event);
                }
                break;

            default:
                break;
        }
        return handled;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void moveToEdge(MotionEvent event) {
        Point point = new Point();
        mWm.getDefaultDisplay().getSize(point);
        getScreenSize();
        LogUtils.d(TAG, " befor moveToEdge mCurrentEdge is " + mCurrentEdge + " mCurrentOrientation is " + mCurrentOrientation + " mLastUpX = " + mLastUpX + " mLastUpY = " + mLastUpY);
        if (mScreenWidth > mScreenHeight) {
            if (event.getRawY() < mScreenHeight / 2) {
                mLastUpY = 0;
                mWmParams.y = 0;
                mCurrentEdge = Edge.RIGHT;
            } else {
                mLastUpY = point.y - getMeasuredWidth();
                mWmParams.y = point.y - getMeasuredWidth();
                mCurrentEdge = Edge.LEFT;
            }
        } else {
            if (event.getRawX() < mScreenWidth / 2) {
                mWmParams.x = 0;
                mLastUpX = 0;
                mCurrentEdge = Edge.LEFT;
            } else {
                mWmParams.x = point.x - getMeasuredWidth();
                mLastUpX = point.x - getMeasuredWidth();
                mCurrentEdge = Edge.RIGHT;
            }
        }
        LogUtils.d(TAG, "after moveToEdge mCurrentEdge is " + mCurrentEdge + " mCurrentOrientation is " + mCurrentOrientation + " mLastUpX = " + mLastUpX + " mLastUpY = " + mLastUpY);
        mWm.updateViewLayout(this, mWmParams);
    }

    private void updatePostion() {
        // Subtracting the in-view offset keeps the finger on the same spot of the button. A press
        // at view point (50,40) and a move to raw (600,900) place the window at (550,860).
        mWmParams.x = (int) (mLastMovePointX - mDownPointX);
        mWmParams.y = (int) (mLastMovePointY - mDownPointY);
        mLastUpX = mWmParams.x;
        mLastUpY = mWmParams.y;
        mWm.updateViewLayout(this, mWmParams);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void changeRotation(int rotation) {
        ScreenOrientation orientation;
        // Rotation 0 means portrait, and any other multiple of 90 means landscape. So 90, 180 and
        // 270 all give LANDSCAPE.
        if (rotation == 0) {
            orientation = ScreenOrientation.PORTRAIT;
        } else if (rotation % 90 == 0) {
            orientation = ScreenOrientation.LANDSCAPE;
        } else {
            orientation = ScreenOrientation.PORTRAIT;
        }
        if(mCurrentOrientation!=orientation){
            mCurrentOrientation = orientation;
            Point point = new Point();
            mWm.getDefaultDisplay().getSize(point);
            LogUtils.d(TAG, "mCurrentOrientation is " + mCurrentOrientation + " mCurrentEdge is "+ mCurrentEdge +  " x = " + point.x + " y = " + point.y +"  mLastUpX = " + mLastUpX + " mLastUpY = " + mLastUpY);
            // The coordinate along the edge moves to the other axis, and the snapped coordinate is
            // recalculated from the display size. For example, portrait RIGHT at (880,300) becomes
            // landscape x=300, y=0.
            if(mCurrentOrientation == ScreenOrientation.PORTRAIT){
                switch (mCurrentEdge) {
                    case LEFT:
                        mWmParams.y = mLastUpX;
                        mWmParams.x = 0;
                        break;
                    case RIGHT:
                        mWmParams.y = mLastUpX;
                        mWmParams.x = point.y - getMeasuredWidth();
                        break;
                }
            }else{
                switch (mCurrentEdge) {
                    case LEFT:
                        mWmParams.x = mLastUpY;
                        mWmParams.y = point.y - getMeasuredWidth();
                        // In this case alone, a view that is not yet in a window is added here
                        // with the new parameters.
                        if(!isAttachedToWindow()){
                            LogUtils.d(TAG, "mCurrentOrientation is " + mCurrentOrientation + " mCurrentEdge is "+ mCurrentEdge +  " addView");
                            mWm.addView(this, mWmParams);
                        } else {
                            LogUtils.d(TAG, "updateViewLayout");
                            mWm.updateViewLayout(this, mWmParams);
                        }
                        break;
                    case RIGHT:
                        mWmParams.x = mLastUpY;
                        mWmParams.y = 0;
                        break;
                }
            }
            LogUtils.d(TAG, "after change mWmParams.x = " + mWmParams.x + " mWmParams.y = " + mWmParams.y);
            // The new coordinates are stored so that the next flip maps from this position.
            mLastUpX = mWmParams.x;
            mLastUpY = mWmParams.y;
            if(isAttachedToWindow()){
                LogUtils.d(TAG, "updateViewLayout after change params");
                mWm.updateViewLayout(this, mWmParams);
            }
        }
        // The content is rotated on every call, even when the orientation did not change.
        setRotation(rotation);
    }

    public WindowManager.LayoutParams getWmParams() {
        return mWmParams;
    }
    
    private int getStatusBarHeight() {
        // The height is read through reflection on an internal platform resource. A failure leaves
        // -1, so the read is tried again on the next call.
        if (-1 == mStatusBarHeight) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Field field = c.getField("status_bar_height");
                int x = field.getInt(c.newInstance());
                mStatusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e1) {
            }
        }
        return mStatusBarHeight;
    }

    private void getScreenSize() {
        // These values are read fresh on each release, because they change with rotation.
        mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        LogUtils.d(TAG, "FloatButton getScreenSize mScreenWidth = "+mScreenWidth+" mScreenHeight = " + mScreenHeight);
    }

    public void setText(String str) {
        if (mStateTextView == null) {
            mStateTextView = (TextView)findViewById(R.id.float_btn_text);
        }
        if (mStateTextView != null) {
            mStateTextView.setText(str);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setPauseBackground() {

        // Unlike setText, this and setResumeBackground assume the label view exists.
        if (mStateTextView == null) {
            mStateTextView = (TextView)findViewById(R.id.float_btn_text);
        }
        mStateTextView.setText(mContext.getResources().getString(R.string.return_wfd));
        mStateTextView.setTextColor(mContext.getResources().getColor(R.color.white));
        initDrawable();
        mFloatBg.setBackground(mPauseBgDrawable);
        // The paused state hides the ring image, and the resumed state shows it again.
        mFloatRingBg.setVisibility(GONE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setResumeBackground() {
        if (mStateTextView == null) {
            mStateTextView = (TextView)findViewById(R.id.float_btn_text);
        }
        mStateTextView.setText(mContext.getResources().getString(R.string.disconnect_wfd));
        mStateTextView.setTextColor(mContext.getResources().getColor(R.color.float_text_color));
        initDrawable();
        mFloatBg.setBackground(mResumeBgDrawable);
        mFloatRingBg.setVisibility(VISIBLE);
    }

    private float getPointDistance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * This stores the current window coordinates under the same keys the constructor reads back.
     */
    public void saveLastPostion() {
        SharedPreferenceUtils.setIntPreference(mContext, PREFERENCE_X, mWmParams.x);
        SharedPreferenceUtils.setIntPreference(mContext, PREFERENCE_Y, mWmParams.y);
    }
}
