/*
 * Checks what SelectDeviceActivity starts when launched at each stage of a first run. It first
 * starts the consent screen, which keeps coming back until the user allows it. Then comes the
 * start page, shown once when the device brand matches and the server package is installed. After
 * that it starts nothing. Progress is kept only in the WfdUtils.WFD_PREFERENCE file, which
 * Robolectric starts empty in each test.
 */
package cn.dradaria.wfd.client;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.WfdUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Returns the intent SelectDeviceActivity started from its setup, or null if it started none.
     */
    private Intent launch() {
        Activity launcher = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    private boolean pref(String key, boolean defaultValue) {
        return mApp.getSharedPreferences(WfdUtils.WFD_PREFERENCE, Context.MODE_PRIVATE)
                .getBoolean(key, defaultValue);
    }

    @Test
    public void consentIsAskedUntilTheUserAgrees() {
        Intent cta = launch();
        assertEquals(CtaPermissonActivity.class.getName(), cta.getComponent().getClassName());
        Activity refused = Robolectric.buildActivity(CtaPermissonActivity.class, cta).setup().get();
        refused.findViewById(R.id.cta_deny).performClick();
        assertTrue(refused.isFinishing());
        // After a refusal the flag still reads true, either unset or true, so consent is still
        // needed and launch asks again.
        assertTrue(pref(SelectDeviceActivity.WFD_CTA_PERMISSION, true));

        Activity agreed = Robolectric.buildActivity(CtaPermissonActivity.class, launch()).setup().get();
        agreed.findViewById(R.id.cta_allow).performClick();
        // Allowing writes false, which means consent was given, and continues to
        // SelectDeviceActivity.
        assertFalse(pref(SelectDeviceActivity.WFD_CTA_PERMISSION, true));
        assertEquals(SelectDeviceActivity.class.getName(),
                shadowOf(agreed).getNextStartedActivity().getComponent().getClassName());
        // With consent stored, launch starts nothing.
        assertNull(launch());
    }

    @Test
    public void startPageShowsOnceOnANubiaPhone() {
        // Writes the consent flag directly, so launch skips the consent screen in this test.
        WfdUtils.setWfdSharedPreference(mApp, SelectDeviceActivity.WFD_CTA_PERMISSION, false);
        ShadowBuild.setBrand("nubia");
        PackageInfo server = new PackageInfo();
        server.packageName = "cn.dradaria.wfd.server";
        // Registers a package under the server's name so the package manager reports it as
        // installed. Together with the brand, this is the case in which the start page is
        // expected.
        shadowOf(mApp.getPackageManager()).installPackage(server);

        Intent startPage = launch();
        assertEquals(StartPageActivity.class.getName(), startPage.getComponent().getClassName());
        StartPageActivity activity = Robolectric.buildActivity(StartPageActivity.class, startPage).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.start_page_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Jumps to the second and last page without animation. Idling the looper lets the pager
        // create that page's views, so enter_wfd exists before it is clicked.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.enter_wfd).performClick();
        // The click records IS_START_PAGE_SHOWED and returns to SelectDeviceActivity.
        assertTrue(pref(WfdUtils.IS_START_PAGE_SHOWED, false));
        assertEquals(SelectDeviceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Activity selectDevice = Robolectric.buildActivity(SelectDeviceActivity.class).setup().get();
        // On the next launch the start page is not shown again, and the device list's
        // display_to_TV view is present.
        assertNull(shadowOf(selectDevice).getNextStartedActivity());
        assertNotNull(selectDevice.findViewById(R.id.display_to_TV));
    }
}
