/*
 * The Builder collects a title and two buttons with their listeners, then create() builds a dialog
 * whose window is centered and copies those values in. A button is added only when its text is
 * non-null.
 */
package cn.dradaria.commonui.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;

/**
 * An alert dialog shown in the middle of the screen: a title, a negative and a positive button.
 */
public class NubiaCenterAlertDialog extends AlertDialog {

    protected NubiaCenterAlertDialog(Context context) {
        super(context);
        // The dialog's window already exists once super() returns, so gravity is set before the
        // dialog can be shown.
        getWindow().setGravity(Gravity.CENTER);
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Resolves the string resource through the builder's context, then stores it like a plain
         * title.
         */
        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        /**
         * Each call builds a new dialog from the current fields, so one builder can make several.
         * A button with null text is skipped even when it has a listener, while text with a null
         * listener still adds the button.
         */
        public NubiaCenterAlertDialog create() {
            NubiaCenterAlertDialog dialog = new NubiaCenterAlertDialog(mContext);
            dialog.setTitle(mTitle);
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            return dialog;
        }
    }
}
