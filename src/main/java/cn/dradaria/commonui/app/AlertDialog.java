/*
 * Platform alert dialog that only subclasses or this package can construct.
 */
package cn.dradaria.commonui.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }
}
