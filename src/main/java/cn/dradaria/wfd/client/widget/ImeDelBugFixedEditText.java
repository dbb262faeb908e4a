/*
 * Routes delete presses to one listener from two places: the view's own onKeyDown, and a wrapper
 * around every input connection handed to the keyboard. The wrapper sends delete key-down events
 * into onKeyDown and treats a one-character backward deleteSurroundingText as a press too. When a
 * listener is set, its call replaces the normal deletion on these paths; with none, both fall
 * through to default handling.
 */
package cn.dradaria.wfd.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * An EditText that reports every press of delete, also when a soft keyboard deletes through
 * its input connection without sending a key event, or when the text is already empty.
 */
public class ImeDelBugFixedEditText extends EditText {

    private OnDelKeyEventListener mDelKeyEventListener;

    public ImeDelBugFixedEditText(Context context) {
        super(context);
    }

    public ImeDelBugFixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeDelBugFixedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDelKeyEventListener(OnDelKeyEventListener listener) {
        mDelKeyEventListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every connection the keyboard gets is wrapped, so its delete calls pass through
        // DelInputConnection.
        return new DelInputConnection(super.onCreateInputConnection(outAttrs));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL && mDelKeyEventListener != null) {
            mDelKeyEventListener.onDeleteClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class DelInputConnection extends InputConnectionWrapper {

        DelInputConnection(InputConnection target) {
            // mutable true allows the wrapped target to be replaced later through setTarget.
            super(target, true);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                // Only ACTION_DOWN is routed; the matching key-up goes to the target unchanged.
                return onKeyDown(KeyEvent.KEYCODE_DEL, event);
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Only (1, 0), one character before the cursor and none after, counts as a press; a
            // call such as (2, 0) or (0, 1) reaches the target and deletes text.
            if (beforeLength == 1 && afterLength == 0 && mDelKeyEventListener != null) {
                mDelKeyEventListener.onDeleteClick();
                return true;
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    public interface OnDelKeyEventListener {
        void onDeleteClick();
    }
}
