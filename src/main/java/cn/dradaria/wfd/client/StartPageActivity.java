package cn.dradaria.wfd.client;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Window;

import cn.dradaria.wfd.R;

/**
 * The introduction shown once on a nubia phone; its last page goes on to SelectDeviceActivity.
 */
public class StartPageActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.start_page);
        ViewPager pager = (ViewPager) findViewById(R.id.start_page_pager);
        pager.setAdapter(new StartPagePagerAdapter(getSupportFragmentManager()));
    }
}
