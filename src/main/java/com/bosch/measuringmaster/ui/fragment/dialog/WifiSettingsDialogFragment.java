/*
 * Shows a Wi-Fi device's name, status text and status colour, all taken from the fragment's
 * arguments, with an indicator icon chosen by comparing the status text to the connected and
 * not-connected strings. The remove button reports the device name to the hosting activity through
 * OnWifiDeviceFragmentChangedListener and then dismisses; the cancel button only dismisses.
 * onAttach binds that listener before onCreateView runs, so the host activity has to implement the
 * interface.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.utils.DeviceUtils;

public class WifiSettingsDialogFragment extends DialogFragment {

    OnWifiDeviceFragmentChangedListener mCallback;
    Context mContext;
    Typeface mFont_boschsans_regular;

    /**
     * Returns a bare fragment; the caller must attach an arguments bundle holding Device_Name,
     * Device_Status and Device_Status_Color, because onCreateView reads all three from
     * getArguments.
     */
    public static WifiSettingsDialogFragment newInstance(Context mContext, String DeviceName, TextView wifiStatus) {
        return new WifiSettingsDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mFont_boschsans_regular = Typeface.createFromAsset(getActivity()
                .getAssets(), "fonts/boschsans_regular.ttf");

        Bundle args = getArguments();

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog_wifi_settings,
                container);

        // Without storage permission the layout is returned unfilled, with no device text, icon or
        // button listeners.
        if (!DeviceUtils.checkStoragePermission(getActivity())) {
            return view;
        }

        TextView dialogTitleText = (TextView) view.findViewById(R.id.wifi_dialog_title_text);
        dialogTitleText.setTypeface(mFont_boschsans_regular);

        final ImageView imgViewConnected = (ImageView) view
                .findViewById(R.id.wifi_img_connected);

        final String strDeviceName = args.getString("Device_Name");
        TextView deviceNametext = (TextView) view
                .findViewById(R.id.wifi_device_name);
        deviceNametext.setText(strDeviceName);

        deviceNametext.setTypeface(mFont_boschsans_regular);

        TextView deviceStatusText = (TextView) view
                .findViewById(R.id.wifi_connection_status);

        deviceStatusText.setText(args.getString("Device_Status"));
        deviceStatusText.setTypeface(mFont_boschsans_regular);
        // getInt yields 0 when Device_Status_Color is absent, and colour 0 is fully transparent,
        // so the status text would not be visible.
        deviceStatusText.setTextColor(args.getInt("Device_Status_Color"));

        // The match is exact against localized strings, so any other status text leaves the icon
        // at the layout default.
        if (deviceStatusText.getText().equals(
                getResources().getString(R.string.connected)))
            imgViewConnected
                    .setImageResource(R.drawable.ic_indicator_connected);
        else if (deviceStatusText.getText().equals(
                getResources().getString(R.string.not_connected)))
            imgViewConnected
                    .setImageResource(R.drawable.ic_indicator_notconnected);

        Button removeButton = (Button) view.findViewById(R.id.removeButton_wifi);
        Button cancelButton = (Button) view.findViewById(R.id.cancelButton_wifi);

        // strDeviceName is final and captured here, so the callback receives the same name the
        // dialog displays.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onRemoveWifiDevice(strDeviceName);
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    public interface OnWifiDeviceFragmentChangedListener {
        public void onRemoveWifiDevice(String strDeviceName);
    }

    /**
     * Casts the host activity to the listener and rethrows a ClassCastException naming the
     * activity if it does not implement it; with storage permission missing it returns before
     * binding anything.
     */
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        if (!DeviceUtils.checkStoragePermission(getActivity())) {
            return;
        }

        mContext = activity.getBaseContext();
        try {
            mCallback = (OnWifiDeviceFragmentChangedListener) activity;
        } catch (ClassCastException e) {
            Log.e("WifiSettingsDialogFragment", "ClassCastException ", e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }
}
