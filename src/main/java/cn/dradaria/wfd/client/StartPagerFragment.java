/*
 * Shows one of two start-page layouts, chosen by an index stored in the fragment's arguments.
 * newInstance stores the index, onCreate reads it back, and onCreateView picks the layout from it.
 * On the second page, the button records that the start page was shown and then opens device
 * selection.
 */
package cn.dradaria.wfd.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dradaria.wfd.R;
import cn.dradaria.wfd.client.utils.WfdUtils;

public class StartPagerFragment extends Fragment {
    private static String INDEX = "index";
    private int mIndex;

    static StartPagerFragment newInstance(int index) {
        StartPagerFragment fragment = new StartPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(INDEX, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // With no arguments, the index falls back to 0, which gives the first page's layout.
        mIndex = bundle != null ? bundle.getInt(INDEX) : 0;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId;
        switch (mIndex) {
            case 0:
                layoutId = R.layout.start_page_page_one;
                break;
            case 1:
                layoutId = R.layout.start_page_page_two;
                break;
            // Any index other than 0 or 1 produces no view at all.
            default:
                return null;
        }
        View fragmentView = inflater.inflate(layoutId, container, false);
        // only the second page has the enter button
        if (1 == mIndex) {
            fragmentView.findViewById(R.id.enter_wfd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shown flag is stored before SelectDeviceActivity starts. finish() then
                    // closes the hosting activity, so pressing back does not return to the start
                    // pages.
                    WfdUtils.setWfdSharedPreference(getActivity(), WfdUtils.IS_START_PAGE_SHOWED, true);
                    Intent intent = new Intent(getActivity(), SelectDeviceActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            });
        }

        return fragmentView;
    }
}
