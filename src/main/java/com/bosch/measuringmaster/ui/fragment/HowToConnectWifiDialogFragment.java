/*
 * Two-page dialog that walks the user through Wi-Fi connection steps. onCreateView builds the step
 * texts from string resources and wires five buttons. Next and previous swap which of the two
 * linear layouts is visible, both cancel buttons dismiss, and the settings button notifies the
 * registered WifiSettingsChangedListener before dismissing. The listener is optional and is set by
 * the caller through its setter.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;

public class HowToConnectWifiDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Optional; when null, the settings button only dismisses the dialog.
     */
    WifiSettingsChangedListener wifiSettingsChangedListener;
    /**
     * nextLyt holds the second page and previousLyt the first; onClick shows one and hides the
     * other.
     */
    LinearLayout nextLyt,previousLyt;
    TextView howToConnect,turnOnWifi,gtc_password;
    Button cancel_previous,next,cancel_next,previous,btnSettingsWifi;

    public void setWifiSettingsChangedListener(WifiSettingsChangedListener wifiSettingsChangedListener) {
        this.wifiSettingsChangedListener = wifiSettingsChangedListener;
    }

    /**
     * The context is not used, and the arguments are an empty bundle.
     */
    public static HowToConnectWifiDialogFragment newInstance(Context context) {

        HowToConnectWifiDialogFragment dialog = new HowToConnectWifiDialogFragment();

        Bundle args = new Bundle();
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature is removed before the dialog content is set, as requestFeature
        // requires.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_how_to_connect_wifi, container);
        String no_wifi = getString(R.string.info);
        howToConnect = (TextView)view.findViewById(R.id.dialog_title_text_wifi);
        howToConnect.setText(no_wifi);
        // Joins five string resources with " > " separators into a single menu path line.
        String step1=getString(R.string.open_menu)+" > "+ getString(R.string.settings )+" > "+ getString(R.string.wifi)+
                " > "+ getString(R.string.turn_on_wifi)+ " > "+ getString(R.string.password_appears);
        turnOnWifi=(TextView)view.findViewById(R.id.stepTwoText);
        turnOnWifi.setText(step1);
        // Label and password text are joined with a colon and no space.
        String step2=getString(R.string.password_gtc)+ ":"+getString(R.string.password) ;
        gtc_password=(TextView)view.findViewById(R.id.txt_password);
        gtc_password.setText(step2);
        cancel_previous=(Button)view.findViewById(R.id.cancel_wifi_connect);
        cancel_previous.setOnClickListener(this);
        next=(Button)view.findViewById(R.id.next_wifi);
        next.setOnClickListener(this);
        cancel_next=(Button)view.findViewById(R.id.btn_cancel);
        cancel_next.setOnClickListener(this);
        previous=(Button)view.findViewById(R.id.btn_previous);
        previous.setOnClickListener(this);
        btnSettingsWifi=(Button)view.findViewById(R.id.btn_settings_wifi);
        btnSettingsWifi.setOnClickListener(this);

        nextLyt=(LinearLayout) view.findViewById(R.id.ll_Connect_part2);
        previousLyt=(LinearLayout) view.findViewById(R.id.ll_Connect);

        // Removes the default dialog background so only the inflated layout is drawn.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    /**
     * Both cancel ids dismiss; next and previous only switch pages and keep the dialog open.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_wifi_connect:
                dismiss();
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.next_wifi:
                previousLyt.setVisibility(View.GONE);
                nextLyt.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_previous:
                nextLyt.setVisibility(View.GONE);
                previousLyt.setVisibility(View.VISIBLE);
                break;
            // The listener runs before dismiss, while the fragment is still attached.
            case R.id.btn_settings_wifi:
                if (wifiSettingsChangedListener != null) {
                    wifiSettingsChangedListener.wifiSettings();
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the caller to react when the Wi-Fi settings button is pressed.
     */
    public interface WifiSettingsChangedListener {
        public void wifiSettings();
    }
}
