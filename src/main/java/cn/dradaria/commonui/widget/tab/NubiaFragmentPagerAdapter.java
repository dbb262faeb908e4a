/*
 * Makes fragment pager adapters supply an item id and a page title for every position.
 */
package cn.dradaria.commonui.widget.tab;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class NubiaFragmentPagerAdapter extends FragmentPagerAdapter {

    public NubiaFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Redeclared abstract so subclasses give each page its own stable id, which the base adapter
     * uses to name and find that page's fragment.
     */
    public abstract long getItemId(int position);

    @Override
    public abstract CharSequence getPageTitle(int position);
}
