/*
 * First page of a two-step setup flow. It reuses the activity_wifi layout, shows only its step1
 * section and hides the title, close icon, button bar and not-active section. It also shows a
 * password label built from two string resources. Its Next button goes to the host
 * AbstractBaseActivity on tablets, or to the next-button listener on phones.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class Step1Fragment extends DialogFragment implements View.OnClickListener{
    Button next;
    TextView dialog_title_text_wifi;
    RelativeLayout button_layout_wifi;
    ImageView nav_close;
    RelativeLayout step1;
    TextView gtc_password;
    /**
     * Set by the adapter's setter or by onCreateView on phones; onClick uses it only when the
     * device is not a tablet.
     */
    NextButtonClickListener nextButtonClickListener;

    /**
     * Inflated once per fragment instance and reused when onCreateView runs again, so the lookups
     * and visibility changes below are reapplied to the same view.
     */
    View mView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mView == null) {
            // attachToRoot is false because the pager adds the returned view to its container
            // itself.
            mView = inflater.inflate(R.layout.activity_wifi, container, false);
        }

        dialog_title_text_wifi = (TextView) mView.findViewById(R.id.dialog_title_text_wifi);
        nav_close= (ImageView) mView.findViewById(R.id.ic_nav_close);
        button_layout_wifi= (RelativeLayout) mView.findViewById(R.id.button_layout_wifi);
        gtc_password= (TextView) mView.findViewById(R.id.txt_password);
        step1 = (RelativeLayout) mView.findViewById(R.id.step1);
        RelativeLayout ll_not_active_wifi = (RelativeLayout) mView.findViewById(R.id.ll_not_active_wifi);

        // Label text is the password_gtc string, a colon, then the password string, with no space
        // around the colon.
        String gtcPassword = getString(R.string.password_gtc)+ ":" +getString(R.string.password);
        gtc_password.setText(gtcPassword);
        // The layout is shared with other screens, so this page hides the chrome it does not use
        // and shows only step1.
        button_layout_wifi.setVisibility(View.GONE);
        dialog_title_text_wifi.setVisibility(View.GONE);
        nav_close.setVisibility(View.GONE);
        ll_not_active_wifi.setVisibility(View.GONE);
        step1.setVisibility(View.VISIBLE);
        next = (Button)mView.findViewById(R.id.btn_wifi_next);
        next.setOnClickListener(this);
        // A page that the pager restores (after a rotation) is not made by the adapter's getItem,
        // so on phones it takes the host activity as its listener, as the adapter does.
        if (!DeviceUtils.isTablet(getActivity())) {
            nextButtonClickListener = (NextButtonClickListener) getActivity();
        }

        return mView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_wifi_next:
                // Tablets forward to the hosting activity, which must be an AbstractBaseActivity;
                // phones use the listener, which is the host activity.
                if(DeviceUtils.isTablet(getActivity())) {
                    ((AbstractBaseActivity) getActivity()).onNext();
                }else {
                    nextButtonClickListener.onNextButtonClicked();
                }
                break;
            default:
                break;
        }

    }
    /**
     * Implemented by the host activity on phones; the adapter casts the activity to this type.
     */
    public interface NextButtonClickListener {
        void onNextButtonClicked();
    }
    /**
     * Called by ScreenAdapter when it creates the page; on phones onCreateView then sets the host
     * activity again.
     */
    public void setNextButtonClickListener(NextButtonClickListener nextButtonClickListener) {
        this.nextButtonClickListener = nextButtonClickListener;
    }
}
