/*
 * Supplies a pager with exactly two start pages, creating each page fragment on first request for
 * its position and handing back the same instance afterwards.
 */
package cn.dradaria.wfd.client;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import cn.dradaria.commonui.widget.tab.NubiaFragmentPagerAdapter;

import java.util.HashMap;

public class StartPagePagerAdapter extends NubiaFragmentPagerAdapter {
    /**
     * Maps position to fragment so repeated getItem calls for one index reuse the first instance
     * instead of building a new one.
     */
    private HashMap<Integer, StartPagerFragment> mFragments = new HashMap<>();
    private static int STAT_PAGE_COUNT = 2;

    public StartPagePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        StartPagerFragment fragment = mFragments.get(i);
        if (null == fragment) {
            fragment = StartPagerFragment.newInstance(i);
            mFragments.put(i, fragment);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return STAT_PAGE_COUNT;
    }

    /**
     * The position itself serves as the item id, so page 1 always has id 1.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

}
