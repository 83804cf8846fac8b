/*
 * Pager adapter for a two-page step flow: position 0 returns a Step1Fragment and position 1
 * returns a Step2Fragment. On phones, each new page gets the activity from
 * MeasuringMasterApp.getActivity() as its next or done listener. On tablets no listener is set,
 * because the pages call the host AbstractBaseActivity directly.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class ScreenAdapter extends FragmentStatePagerAdapter {

    private static final int TOTAL_SCREENS = 2;

    public ScreenAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
       // POSITION_NONE makes notifyDataSetChanged discard every current page and ask getItem for a
       // fresh one.
       return POSITION_NONE;
    }

    public void setAdapter(ScreenAdapter adapter){
    }

    @Override
    public Fragment getItem(int position) {
        Step1Fragment stepFragment1;
        Step2Fragment step2Fragment;
        switch (position) {
            case 0:
                stepFragment1 = new Step1Fragment();
                Bundle bundle = new Bundle();
                // Only the first page gets a section_number argument.
                bundle.putInt("section_number", position);
                stepFragment1.setArguments(bundle);
                // On phones the activity is cast to the listener interface, so it must implement
                // NextButtonClickListener; otherwise a ClassCastException is thrown here.
                if (!DeviceUtils.isTablet(MeasuringMasterApp.getActivity())) {
                    stepFragment1.setNextButtonClickListener((Step1Fragment.NextButtonClickListener) MeasuringMasterApp.getActivity());
                }
                return stepFragment1;
            case 1:
                step2Fragment = new Step2Fragment();
                if (!DeviceUtils.isTablet(MeasuringMasterApp.getActivity())) {
                    step2Fragment.setDoneButtonClickListener((Step2Fragment.DoneButtonClickListener) MeasuringMasterApp.getActivity());
                }
                return step2Fragment;
                // Any other position gives the first page again; because getCount is 2, the pager
                // only asks for 0 and 1.
                default:
                stepFragment1 = new Step1Fragment();
                if (!DeviceUtils.isTablet(MeasuringMasterApp.getActivity())) {
                    stepFragment1.setNextButtonClickListener((Step1Fragment.NextButtonClickListener) MeasuringMasterApp.getActivity());
                }
                return stepFragment1;
        }

    }

    @Override
    public int getCount() {
        return TOTAL_SCREENS;
    }
}
