/*
 * Shows a three-character password as three text boxes, where the first box is also the editable
 * field that takes keyboard input. Each typed character reaches the watcher, which stores it in
 * the next free slot of mPasswdNums. notifyChange then writes every slot back into its box, which
 * resets the edit field to just the first character, and reports the joined password to the
 * listener. Delete key events clear the last filled slot. The listener is called without a null
 * check, so it must be set before any input or clearPasswd.
 */
package cn.dradaria.wfd.client.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.WfdUtils;

public class PasswdInputView extends LinearLayout {

    private static final int DEFAULT_LEN = 3;

    private ImeDelBugFixedEditText mInputView;

    private Context mContext;

    /**
     * Slot i is shown in mViewArr[i]; index 0 is the edit field itself, so setting its text also
     * replaces the input buffer.
     */
    private TextView[] mViewArr = new TextView[DEFAULT_LEN];

    private String[] mPasswdNums = new String[DEFAULT_LEN];

    private OnPasswordChangedListener mListener;

    public PasswdInputView(Context context) {
        this(context, null);
    }

    public PasswdInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PasswdInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }

    public void setPasswdChangeListener(OnPasswordChangedListener listener) {
        mListener = listener;
    }

    public void clearPasswd() {
        for (int i = 0; i < mPasswdNums.length; i++) {
            mPasswdNums[i] = null;
        }
        notifyChange();
    }

    private void init() {
        setOrientation(HORIZONTAL);// 水平
        initView();
    }

    private void initView() {
        // Inflating with this as root attaches the layout's children to this view, which is why
        // the later findViewById calls on this also find them.
        LinearLayout parent = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.passwd_input, this);
        inflateAllSubView(parent);
        initInputView();

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                WfdUtils.showShoftInput(mContext, mInputView);// 点击时弹出软键盘
            }
        });
    }

    private void inflateAllSubView(LinearLayout parent) {
        mInputView = (ImeDelBugFixedEditText) parent.findViewById(R.id.input_view);
        mViewArr[0] = mInputView;
        mViewArr[1] = (TextView) findViewById(R.id.pass_view_one);
        mViewArr[2] = (TextView) findViewById(R.id.pass_view_two);
    }

    private void initInputView() {
        mInputView.requestFocus();
        WfdUtils.showShoftInput(mContext, mInputView);
        // Caps the field at DEFAULT_LEN characters.
        mInputView.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(DEFAULT_LEN)
        });
        mInputView.setDelKeyEventListener(new DelKeyEventListener());
        mInputView.addTextChangedListener(new InputViewTextWatcher());
        mInputView.setOnLongClickListener(null);
    }

    public void showShoftInput() {
        WfdUtils.showShoftInput(mContext, mInputView);
    }

    private class InputViewTextWatcher implements TextWatcher {

        /**
         * Set while a change is handled, so the text reset done in notifyChange, which re-enters
         * this method, is ignored.
         */
        private boolean mSelfChange;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (null != s && !mSelfChange) {
                mSelfChange = true;
                String newStr = s.toString();
                if (newStr.length() > (DEFAULT_LEN + 1)) {
                    newStr = newStr.substring(0, DEFAULT_LEN + 1);
                }
                if (newStr.length() == 1) {// 删除一个
                    mPasswdNums[0] = newStr;
                    notifyChange();
                } else if (newStr.length() == 2) {// 添加一个
                    // 找到最后一个字符
                    String newNum = newStr.substring(1);
                    // Two characters means one was typed after the kept first character: with "1"
                    // shown, typing "2" gives "12", slot 0 keeps "1", and "2" goes into the first
                    // empty later slot.
                    mPasswdNums[0] = newStr.substring(0, 1);

                    for (int i = 1; i < DEFAULT_LEN; i++) {
                        if (mPasswdNums[i] == null) {
                            mPasswdNums[i] = newNum;
                            notifyChange();
                            break;
                        } else {
                            // All later slots are full, so the new character is dropped;
                            // notifyChange still runs to put the field back to one character.
                            if (i == DEFAULT_LEN - 1) {
                                notifyChange();
                            }
                        }
                    }

                }
                mSelfChange = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class DelKeyEventListener implements ImeDelBugFixedEditText.OnDelKeyEventListener {

        @Override
        public void onDeleteClick() {
            // Clears from the end, so with slots "1", "2", null only "2" is removed.
            for (int i = mPasswdNums.length - 1; i >= 0; i--) {
                if (mPasswdNums[i] != null) {
                    mPasswdNums[i] = null;
                    break;
                }
            }
            notifyChange();
        }
    }

    private void notifyChange() {
        for (int i = 0; i < DEFAULT_LEN; i++) {
            mViewArr[i].setText(mPasswdNums[i]);
        }
        // Keeps the cursor after the single shown character, so the next key press makes the text
        // two characters long.
        if (mInputView.getText().length() >= 1) {  
            mInputView.setSelection(1);
        }
        String passwd = WfdUtils.arrayToString(mPasswdNums);
        mListener.onTextChanged(passwd);
        if (passwd != null) {
            // Completion fires only when the joined text has exactly DEFAULT_LEN characters, and
            // always after onTextChanged for the same state.
            if (DEFAULT_LEN == passwd.length()) {
                mListener.onInputFinish(passwd);
            }
        }
    }

}
