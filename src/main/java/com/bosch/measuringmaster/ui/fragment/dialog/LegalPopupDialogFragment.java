/*
 * Shows a two-button consent dialog, agree or don't share, that is not cancelable and is retained
 * across configuration changes. Each button first dismisses the dialog and then calls the matching
 * LegalPopupDialogListener method, if a listener was set through setListener. Any other clicked
 * view only dismisses.
 */
package com.bosch.measuringmaster.ui.fragment.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;

public class LegalPopupDialogFragment extends CreateBaseDialogFragment implements View.OnClickListener {

    /**
     * Set by newInstance; onCreateView fills it from MeasuringMasterApp.getActivity() when the
     * fragment was built without newInstance.
     */
    public Context mContext;
    private LegalPopupDialogListener legalPopupDialogListener;

    public static LegalPopupDialogFragment newInstance(Context context) {
        LegalPopupDialogFragment legalPopupDialogFragment = new LegalPopupDialogFragment();
        legalPopupDialogFragment.mContext = context;
        return legalPopupDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.no_dont_share_button:
                // Dismissed before the callback, so the listener runs while the dialog is already
                // closing.
                dismiss();
                if (legalPopupDialogListener != null)
                    legalPopupDialogListener.onNoButtonClicked();
                break;

            case R.id.yes_agree_button:
               dismiss();
                if (legalPopupDialogListener != null)
                    legalPopupDialogListener.onYesButtonClicked();
                break;

            // Any other view id closes the dialog without notifying the listener.
            default:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.fragment_dialog_legal_popup, container);

        setRetainInstance(true);
        // With cancel disabled, the two buttons are the only way to close the dialog from its own
        // UI.
        setCancelable(false);
        mContext = mContext == null ? MeasuringMasterApp.getActivity() : mContext;
        TextView yes_agree_button = (TextView) v.findViewById(R.id.yes_agree_button);
        TextView no_dont_share_button = (TextView) v.findViewById(R.id.no_dont_share_button);
        no_dont_share_button.setOnClickListener(this);
        yes_agree_button.setOnClickListener(this);

        // Guarded because getWindow can return null, in which case the default window background
        // stays.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return v;
    }

    public LegalPopupDialogListener getListener() {
        return legalPopupDialogListener;
    }

    public void setListener(LegalPopupDialogListener listener) {
        this.legalPopupDialogListener = listener;
    }

    // Callbacks to notify the parent about the button action and the dialog
    // states
    public interface LegalPopupDialogListener {
        public abstract void onNoButtonClicked();

        public abstract void onYesButtonClicked();
    }
}
