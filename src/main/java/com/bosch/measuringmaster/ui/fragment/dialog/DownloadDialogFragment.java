package com.bosch.measuringmaster.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bosch.measuringmaster.R;

/**
 * Non-cancelable progress dialog for downloads; the only way to stop it is the cancel button,
 * which reports to the host.
 */
public class DownloadDialogFragment extends CreateBaseDialogFragment {
    private ProgressDialog dialog;
    private int max;

    private DownloadDialogListener listener;

    /**
     * The activity that creates an instance of this dialog fragment must implement this interface in
     * order to receive event callbacks. Each method passes the DialogFragment in case the host needs
     * to query it.
     */
    public interface DownloadDialogListener {
        public void onDialogAbortClick(DownloadDialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.downloading));
        dialog.setIndeterminate(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The max may be set before the dialog exists, so it is stored and applied here.
        dialog.setMax(this.max);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key keeps the dialog open during a download.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    return true;
                }
                return false;
            }
        };
        dialog.setOnKeyListener(keyListener);

        // The listener is only set when the host activity implements DownloadDialogListener; with
        // any other host this click throws a NullPointerException.
        dialog.setButton(
                ProgressDialog.BUTTON_NEGATIVE,
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Send the abort event back to the host activity
                        listener.onDialogAbortClick(DownloadDialogFragment.this);

                    }
                });

        return dialog;
    }

    /**
     * Only the primary progress is shown; secondaryProgress is ignored, and calls before the
     * dialog is created are dropped.
     */
    public void setProgress(int progress, int secondaryProgress) {
        if (dialog != null) {
            dialog.setProgress(progress);

        }
    }

    /**
     * Keeps the value so a dialog created later still gets it.
     */
    public void setMax(int max) {
        this.max = max;
        if (dialog != null) {
            dialog.setMax(max);
        }
    }

    /**
     * Override to make sure the listener is called from host activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the DownloadDialogListener so we can send events to the host
            listener = (DownloadDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, the listener stays unset
        }
    }

}
