/*
 * Shows a stored Bluetooth device's name and colored connection status, taken from the fragment
 * arguments, and lets the user rename or remove it. Results go back through the host activity,
 * which must implement OnBluetoothDeviceFragmentChangedLIstener; onAttach enforces this and keeps
 * a base context for later lookups. On save, the new name is checked against the stored device
 * list. The rename is reported only if no other address already uses that name.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.device.BluetoothConnectedDevice;

import java.util.ArrayList;

public class BluetoothSettingsDialogFragment extends DialogFragment
{

    Typeface mFont_boschsans_regular;
	/**
	 * Assigned in onAttach and used by the save handler to load the stored device list.
	 */
	Context mContext;

    /**
     * The context is ignored. Before showing, the caller must set arguments holding
     * Device_Address, Device_Name, Device_Status and Device_Status_Color, because onCreateView
     * reads them without a null check.
     */
    public static BluetoothSettingsDialogFragment newInstance(Context context)
    {
        return new BluetoothSettingsDialogFragment();
    }

    public BluetoothSettingsDialogFragment()
    {
        // empty
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mFont_boschsans_regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_regular.ttf");

        final Bundle deviceData = getArguments();
        // Android requires window features to be requested before content is added, which is why
        // this comes before the inflate.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);    //to remove dialog title bar

        View rootView = inflater.inflate(R.layout.fragment_dialog_bluetooth_settings, container);

        TextView dialogTitle = (TextView)rootView.findViewById(R.id.bluetooth_dialog_title_text);
        dialogTitle.setTypeface(mFont_boschsans_regular);

        final String deviceAddress = deviceData.getString("Device_Address");

        TextView deviceName= (TextView)rootView.findViewById(R.id.bluetooth_device_name);
        deviceName.setText(deviceData.getString("Device_Name"));
        deviceName.setTypeface(mFont_boschsans_regular);

        TextView deviceStatus= (TextView)rootView.findViewById(R.id.bluetooth_connection_status);
        deviceStatus.setText(deviceData.getString("Device_Status"));
        deviceStatus.setTypeface(mFont_boschsans_regular);
        deviceStatus.setTextColor(deviceData.getInt("Device_Status_Color"));
        
        final EditText deviceNameEditText = (EditText)rootView.findViewById(R.id.device_name_edit_text);
        deviceNameEditText.setText(deviceData.getString("Device_Name"));
        deviceNameEditText.setTypeface(mFont_boschsans_regular);
        // Places the cursor after the existing name so typing appends to it.
        deviceNameEditText.setSelection(deviceNameEditText.getText().length());

        Button btn_removeBT = (Button)rootView.findViewById(R.id.removeButton);
        btn_removeBT.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View removeButton)
            {

                // Reports the text currently in the edit field, which may differ from the original
                // name, together with the address from the arguments.
                mCallback.onRemoveBluetoothDevice(deviceNameEditText.getText().toString(), deviceAddress);
                dismiss();
            }
        });

        Button btn_cancelButton = (Button)rootView.findViewById(R.id.cancelButton);
        btn_cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View editTextButton)
            {
                dismiss();
            }
        });

        final Button btn_saveButton = (Button)rootView.findViewById(R.id.saveButton);
        btn_saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View editTextButton)
            {
                String nEW_name = deviceNameEditText.getText().toString();
                BluetoothConnectedDevice lpb_connecteObject = new BluetoothConnectedDevice();
                lpb_connecteObject.init(mContext);
                ArrayList<BluetoothConnectedDevice> objConnecteLaserList1=lpb_connecteObject.getBtDevices();

                // When no device list is available, saving does nothing and the dialog stays open.
                if (objConnecteLaserList1 !=null)
                {
                    // Becomes 1 when any stored device with a different MAC address already has
                    // the typed name. For example, renaming to "Laser A" while another address is
                    // named "Laser A" sets it. Keeping this device's own unchanged name does not
                    // set it.
                    int new_updated_name_found=0;
                    for (BluetoothConnectedDevice connecteLaserObject:objConnecteLaserList1)
                    {
                        if (connecteLaserObject.getName().equals(nEW_name))
                        {
                            if (!connecteLaserObject.getMacAddress().equals(deviceAddress))
                            {
                                new_updated_name_found=1;

                            }
                        }
                    }

                    // The alert only informs. The settings dialog stays open so the name can be
                    // edited again.
                    if (new_updated_name_found == 1)
                    {
                        // we need to show alert
                        AlertDialog.Builder builder = new AlertDialog.Builder(getDialog().getContext());
                        builder.setTitle(R.string.device_settings_same_name_alert_header);
                        builder.setMessage(R.string.device_settings_same_name_alert_msg)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog warningDialog = builder.create();
                        warningDialog.show();
                    }
                    else
                    {
                        // Passes the untrimmed text. The trim below is used only to decide whether
                        // Save is enabled.
                        mCallback.onRenameBluetoothDevice(deviceNameEditText.getText().toString(), deviceAddress);
                        dismiss();
                    }
                }
            }
        });

	    deviceNameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Save is enabled only when the name has non-whitespace content. For example, "  "
                // disables it. The check first runs on the first edit, so the initial state comes
                // from the layout.
                if (s.toString().trim().length() > 0)
                {
                    btn_saveButton.setEnabled(true);
                }
                else
                {
	                btn_saveButton.setEnabled(false);
	            }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });

        //To remove square border of the dialog and make it completely transparent, add this line of code
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return rootView;
    }

    public interface OnBluetoothDeviceFragmentChangedLIstener
    {
        void onRemoveBluetoothDevice(String name, String address);
        void onRenameBluetoothDevice(String name, String address);
    }

    OnBluetoothDeviceFragmentChangedLIstener mCallback;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
		// Stores the activity's base context rather than the activity itself.
		mContext=activity.getBaseContext();

        try
        {
            // A host that does not implement the listener causes the exception to be logged and
            // rethrown, so the dialog cannot attach.
            mCallback = (OnBluetoothDeviceFragmentChangedLIstener) activity;
        }
        catch (ClassCastException e)
        {
            Log.e("BluetoothSettingsDialogFragment", "ClassCastException ", e);
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }
    
}
