/*
 * Second page of the two-step flow, built on the same activity_wifi layout as the first page. It
 * hides step1 and the chrome, shows step2, and relabels the shared btn_wifi_next button as Done. A
 * click goes to onDone on the host AbstractBaseActivity on tablets, or to the done-button listener
 * on phones. Like the first page, it keeps one inflated view per instance.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class Step2Fragment extends DialogFragment implements View.OnClickListener{
    RelativeLayout ll_not_active_wifi;
    /**
     * Cached so that later onCreateView calls reuse the same inflated layout instead of inflating
     * it again.
     */
    View mView = null;

    DoneButtonClickListener doneButtonClickListener;

    private static final String TAG = "STEP@";

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mView == null) {
            mView = inflater.inflate(R.layout.activity_wifi, container, false);
        }
        RelativeLayout step1 = (RelativeLayout) mView.findViewById(R.id.step1);
        LinearLayout step2 = (LinearLayout) mView.findViewById(R.id.step2);
        // Both steps live in one layout, so visibility alone decides which step the page shows.
        step1.setVisibility(View.GONE);
        step2.setVisibility(View.VISIBLE);
        ImageView nav_close= (ImageView) mView.findViewById(R.id.ic_nav_close);
        RelativeLayout button_layout_wifi= (RelativeLayout) mView.findViewById(R.id.button_layout_wifi);
        button_layout_wifi.setVisibility(View.GONE);
        TextView dialog_title_text_wifi = (TextView) mView.findViewById(R.id.dialog_title_text_wifi);
        ll_not_active_wifi = (RelativeLayout) mView.findViewById(R.id.ll_not_active_wifi);

        dialog_title_text_wifi.setVisibility(View.GONE);

        nav_close.setVisibility(View.GONE);
        Button done = (Button)mView.findViewById(R.id.btn_wifi_next);
        // The button keeps the step-one id, which is why onClick switches on btn_wifi_next even
        // though it reads Done here.
        done.setText(R.string.done);
        done.setOnClickListener(this);
        // As on the first page: a restored page takes the host activity as its listener on phones.
        if (!DeviceUtils.isTablet(getActivity())) {
            doneButtonClickListener = (DoneButtonClickListener) getActivity();
        }

        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wifi_next:
                // Tablets call onDone on the host activity; phones use the listener, which is the
                // host activity.
                if(DeviceUtils.isTablet(getActivity())) {
                    ((AbstractBaseActivity)getActivity()).onDone();
                }else {
                   doneButtonClickListener.onDoneButtonClicked();
                }

                break;
            default:
                break;
        }

    }
    /**
     * Implemented by the host activity on phones, which the adapter casts to this type.
     */
    public interface DoneButtonClickListener {
        void onDoneButtonClicked();
    }
    /**
     * Used by ScreenAdapter on phones; onCreateView replaces it with the host activity on phones
     * as well.
     */
    public void setDoneButtonClickListener(DoneButtonClickListener doneButtonClickListener) {
        this.doneButtonClickListener = doneButtonClickListener;
    }
}
