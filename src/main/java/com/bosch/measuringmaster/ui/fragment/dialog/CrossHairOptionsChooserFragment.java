/*
 * Shows a full-screen list dialog with two options, edit and move background, for a chosen
 * crosshair. The crosshair id and measurement id come from the fragment arguments in onCreateView,
 * and the list adapter is attached in onActivityCreated. A row click dismisses the dialog and
 * passes both ids, plus the model set through setSelectedCrossHair, to the registered
 * CrossHairOptionSelection. The option strings live in a static list shared by all instances, so
 * row positions depend on the order in which newInstance and onActivityCreated add them.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;

public class CrossHairOptionsChooserFragment extends DialogFragment
        implements AdapterView.OnItemClickListener {
    /**
     * Static, so it outlives any single instance; only newInstance reads it, to resolve the option
     * strings.
     */
    private static Context mContext;
    private static ArrayList<String> itemsList;
    private CrossHairOptionSelection listener;
    private ListView mylist;
    private String mSelectedCrossHairID;
    private String mThermoMeasurementID;
    private CrossHairModel selectedCrossHair;

    public CrossHairOptionSelection getListner() {
        return listener;
    }

    public void setCrossHairOptionListner(CrossHairOptionSelection l) {
        listener = l;
    }

    /**
     * Fills the shared static option list from the given context, so every instance shows the list
     * built by the latest call; onActivityCreated rebuilds the list when it is missing.
     */
    public static CrossHairOptionsChooserFragment newInstance(Context context) {
        mContext = context;
        itemsList = new ArrayList<>();

        itemsList.add(mContext.getString(R.string.edit));
        itemsList.add(mContext.getString(R.string.move_background));
        return new CrossHairOptionsChooserFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Keys are "crosshair_id" and "measurementid"; without arguments both ids stay null and
        // reach the listener as null.
        Bundle extras = getArguments();
        if (extras != null) {
            mSelectedCrossHairID = extras.getString("crosshair_id");
            mThermoMeasurementID = extras.getString("measurementid");
        }
        // initializing our views
        View view = inflater.inflate(R.layout.fragment_thermo_option_chooser, container, false);
        mylist = (ListView) view.findViewById(R.id.thermo_option_list_view); // initiate the ListView
        //dialog title will not be shown
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // make dialog full screen
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        getDialog().setCancelable(true);
        // Retaining the instance keeps the ids, listener and selected model when the hosting
        // activity is recreated for a configuration change.
        setRetainInstance(true);
        return view;
    }

    // this method will be called when the dialog is launched.
    // we will use this to do any UI related task here
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Static fields start out null in a fresh process, for example when the dialog is restored
        // without newInstance running, so the same two entries are rebuilt here in the same order.
        if (itemsList == null) {
            itemsList = new ArrayList<>();
            itemsList.add(getString(R.string.edit));
            itemsList.add(getString(R.string.move_background));
        }
        // If the storage permission check fails, no adapter or click listener is set, so the
        // dialog shows an empty list and can only be cancelled.
        if (DeviceUtils.checkStoragePermission(getActivity())) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.thermo_dialog_text, itemsList);
            // setting the view to interact with the list
            mylist.setAdapter(adapter);
            // Detect list item click
            mylist.setOnItemClickListener(this);
        }

    }

    // this method will be triggered when an item of the list is clicked
    @Override
    public void onItemClick(AdapterView<?> v, View itemClicked, int pos, long id) {

        // Dismissed before notifying, so the listener runs while the dialog is already closing.
        this.dismiss();
        if (pos <= itemsList.size()) {
            onClose();

            if (listener != null) {
                // Position follows list order: row 0 is edit and row 1 is move background, so
                // tapping the second row gives pos 1 and calls onCrossHairLongTapOptionMovable.
                if (pos == 0) {

                    if (listener != null) {
                        listener.onCrossHairLongTapOptionEditCrosshair(mSelectedCrossHairID
                                , mThermoMeasurementID, getSelectedCrossHair());
                    }
                }
                if (pos == 1) {
                    if (listener != null) {
                        listener.onCrossHairLongTapOptionMovable(mSelectedCrossHairID
                                , mThermoMeasurementID, getSelectedCrossHair());
                    }
                }

            }

        }
    }

    private void onClose() {

        this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        Activity activity = getActivity();
        // Hosts that implement DialogInterface.OnDismissListener are told of each dismissal,
        // whether it comes from a row click or a cancel.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
        CrossHairOptionsChooserFragment.this.onClose();
    }

    /**
     * Null unless setSelectedCrossHair was called before the click; the value is handed to both
     * listener callbacks.
     */
    public CrossHairModel getSelectedCrossHair() {
        return selectedCrossHair;
    }

    public void setSelectedCrossHair(CrossHairModel selectedCrossHair) {
        this.selectedCrossHair = selectedCrossHair;
    }

    // Callbacks to notify the list options
    public interface CrossHairOptionSelection {
        void onCrossHairLongTapOptionEditCrosshair(String crossHairId,
                                                   String currentMeasurementId, CrossHairModel crossHairModel);

        void onCrossHairLongTapOptionMovable(String crossHairId,
                                             String currentMeasurementId, CrossHairModel crossHairModel);
    }
}
