/*
 * Shows a list dialog of measurement assignment options and reports the tapped option to a
 * MeasurementOptionSelection listener. Callers call newInstance with a Context, then init with
 * three flags to build the option labels, then set the listener and show the dialog.
 * onActivityCreated then binds those labels to the list view. The context and the label list are
 * static, so every instance shares them and the latest newInstance or init call wins. A click is
 * resolved by comparing the tapped label's text with the same string resources init used, not by
 * its position.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.app.DialogFragment;
import android.app.Fragment;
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
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MeasurementAssignmentOptionChooserFragment extends DialogFragment implements AdapterView.OnItemClickListener
{
    /**
     * Built by init. It holds the optional labels whose flags were true, followed by the create
     * and dismiss labels, so it has between 2 and 5 entries.
     */
    private static ArrayList<String> itemsList;
    /**
     * Set by newInstance and read by init and onItemClick. It must be set before init runs, or the
     * getString calls there have no context.
     */
    private static Context mContext;
    private MeasurementOptionSelection listener;
    private ListView mylist;

    public MeasurementOptionSelection getListner()
    {
        return listener;
    }

    public void setMeasurementAssignmentOptionListner(MeasurementOptionSelection listener)
    {
        this.listener = listener;
    }

    public static MeasurementAssignmentOptionChooserFragment newInstance(Context mContext)
    {
        MeasurementAssignmentOptionChooserFragment.mContext = mContext;
        return new MeasurementAssignmentOptionChooserFragment();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clear the child fragment manager so it is not reused after detaching
        try
        {
            // Looks up the private field on the platform Fragment class by reflection. If the
            // running platform has no such field, the NoSuchFieldException is rethrown unchecked
            // and detaching fails.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        }
        catch (NoSuchFieldException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the label list in a fixed order. For example, init(false, true, false) gives
     * [assign to free point, create point, dismiss], so position 0 maps to
     * onAssignToNextFreeMeasurementPoint.
     */
    public void init(boolean isOverrideMeasurement, boolean isAssignToNextFree, boolean isChooseMeasurement)
    {
        itemsList = new ArrayList<>();
        if (isOverrideMeasurement)
        {
            itemsList.add(mContext.getString(R.string.option_override_selected_measurement));
        }
        if (isAssignToNextFree)
        {
            itemsList.add(mContext.getString(R.string.option_assign_free_point));
        }

        if(isChooseMeasurement)
        {
            itemsList.add(mContext.getString(R.string.option_choose_measurement_point));
        }

        itemsList.add(mContext.getString(R.string.option_create_measurement_point));
        itemsList.add(mContext.getString(R.string.option_dismiss));


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.fragment_thermo_option_chooser, container, false);
        mylist = (ListView) view.findViewById(R.id.thermo_option_list_view);

        // Window features and flags are applied here, after inflation and before the dialog is
        // shown. setCancelable(true) lets the back key cancel it.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        getDialog().setCancelable(true);
        // Keeps this fragment instance across activity recreation, so the listener set by the
        // caller survives a configuration change.
        this.setRetainInstance(true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // When the storage permission check fails, the list gets no adapter and no click listener,
        // so the dialog shows no options.
        if (DeviceUtils.checkStoragePermission(getActivity()))
        {

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.thermo_dialog_text,
                    itemsList);

            mylist.setAdapter(adapter);
            mylist.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        dismiss();
        if (position <= itemsList.size())
        {
            onClose();
            if (listener != null)
            {
                // Matches by label text. If two labels resolved to the same text, both would go to
                // the first matching branch. Any label not matched, in practice the dismiss label,
                // falls through to onDismiss.
                String selectedOption = itemsList.get(position);
                if (selectedOption.equals(mContext.getString(R.string.option_override_selected_measurement)))
                {
                    listener.onOverrideSelectedMeasurementPoint();
                }
                else if (selectedOption.equals(mContext.getString(R.string.option_assign_free_point)))
                {
                    listener.onAssignToNextFreeMeasurementPoint();
                }
                else if (selectedOption.equals(mContext.getString(R.string.option_choose_measurement_point)))
                {
                    listener.onChooseMeasurementPoint();

                }
                else if(selectedOption.equals(mContext.getString(R.string.option_create_measurement_point)))
                {
                    listener.onCreateNewMeasurementPoint();
                }
                else
                {
                    listener.onDismiss();
                }
            }
        }
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    private void onClose()
    {
        if (getDialog() != null)
        {
            dismiss();
        }
    }

    /**
     * Every dismissal, including a back-key cancel, goes through onClose. The listener's onDismiss
     * is called only for the dismiss list item, not here.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        onClose();
    }

    /**
     * Callback contract for the option list. When a listener is set, one item tap calls exactly
     * one of these methods.
     */
    public interface MeasurementOptionSelection
    {
        void onOverrideSelectedMeasurementPoint();
        void onAssignToNextFreeMeasurementPoint();

        void onChooseMeasurementPoint();
        void onCreateNewMeasurementPoint();
        void onDismiss();
    }
}
