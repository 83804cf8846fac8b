package com.bosch.measuringmaster.utils.Procore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows the result of an upload to the document server in a dialog with an OK button.
 */
public class AlertDialogueUtil {

    public static void displayAlertDialogue(Activity activity, String title, String message) {
        // No dialog is built when the activity is missing or finishing, because its window can no
        // longer host one; the message is then lost.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // Only OK closes the dialog; back and taps outside are ignored.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
