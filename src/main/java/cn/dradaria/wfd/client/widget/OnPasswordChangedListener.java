/*
 * Callbacks for password entry: one per edit, one on completion.
 */
package cn.dradaria.wfd.client.widget;

public interface OnPasswordChangedListener {
    void onInputFinish(String passwd);
    void onTextChanged(String passwd);
}
