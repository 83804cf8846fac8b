package com.bosch.measuringmaster.ui.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.ui.formatter.ImageFormatter;

/**
 * Full-screen viewer for one GIS picture; tapping the image closes it, while back does not.
 */
public class ExpandGISPictureFragment extends DialogFragment {

    private String pathToDisplayPicture;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // load the dialog_expand_image layout into an inflater view
        View v = inflater.inflate(R.layout.fragment_dialog_expanded_imageview, container);
        // requesting full screen when the gis picture is viewed
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features have to be requested before the window content is set, which is why they
        // come before the rest of the setup here.
        getDialog().requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // on devices >= kitkat hide the navigation buttons when entering immersive mode
        if (Build.VERSION.SDK_INT >= 19) {
            // Hiding navigation with sticky immersive mode needs API 19; older devices keep their
            // navigation bar.
            getDialog().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        getDialog().getWindow().getAttributes().windowAnimations = R.style.dialogAnimation;
        ImageView img = (ImageView) v.findViewById(R.id.expanded_image_view);
        img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Because setCancelable(false) blocks back, this tap is the way out.
                getDialog().cancel();
            }
        });
        // display the gis picture in dialog fragment
        ImageFormatter.displayImageFile(getPathToDisplayPicture(), img);
        // Prevent dialog close on back press button
        getDialog().setCancelable(false);
        return v;
    }

    // resize dialog fragment to screen size dimensions
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Match-parent sizing is applied in onStart, after the dialog window exists, so the
            // picture fills the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Gets the path to the GIS picture to display.
     *
     * @return the path to GIS picture to display
     */
    public String getPathToDisplayPicture() {
        return pathToDisplayPicture;
    }

    /**
     * Sets the path to the GIS picture to display.
     *
     * @param pathToDisplayPicture. The path to GIS picture to display
     */
    public void setPathToDisplayPicture(String pathToDisplayPicture) {
        this.pathToDisplayPicture = pathToDisplayPicture;
    }

    public static ExpandGISPictureFragment newInstance(Context context) {
        return new ExpandGISPictureFragment();

    }

    // callback interfaces used to communicate yes/no button state with parent activity
    public interface ConfirmationDialogListener {
        public abstract void setUserSelection(boolean isConfirmed);
    }
}
