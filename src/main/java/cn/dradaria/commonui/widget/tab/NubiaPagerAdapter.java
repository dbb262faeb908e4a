/*
 * Makes plain pager adapters supply an id and a title for each position.
 */
package cn.dradaria.commonui.widget.tab;

import android.support.v4.view.PagerAdapter;

public abstract class NubiaPagerAdapter extends PagerAdapter {

    public abstract long getItemId(int position);

    @Override
    public abstract CharSequence getPageTitle(int position);
}
