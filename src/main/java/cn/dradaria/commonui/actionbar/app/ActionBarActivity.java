package cn.dradaria.commonui.actionbar.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {

    /**
     * The window's action bar, or null when the theme or window has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar != null ? new ActionBar(actionBar) : null;
    }
}
