/*
 * Shows the consent screen without a title bar. Allow stores false under SelectDeviceActivity's
 * WFD_CTA_PERMISSION key and opens that activity; both buttons close this screen.
 */
package cn.dradaria.wfd.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.LogUtils;
import cn.dradaria.wfd.client.utils.WfdUtils;

/**
 * First-run consent: the app may use Wi-Fi and the network only once the user agrees.
 */
public class CtaPermissonActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CtaPermissonActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cta_permission);
        findViewById(R.id.cta_allow).setOnClickListener(this);
        findViewById(R.id.cta_deny).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cta_allow) {
            LogUtils.d(TAG, "cta permission allowed");
            WfdUtils.setWfdSharedPreference(this, SelectDeviceActivity.WFD_CTA_PERMISSION, false);
            WfdUtils.startActivity(this, SelectDeviceActivity.class);
        }
        // Runs for both buttons, so deny closes the screen without writing anything.
        finish();
    }
}
