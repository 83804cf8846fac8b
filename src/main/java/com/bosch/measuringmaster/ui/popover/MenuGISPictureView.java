/*
 * Menu item that shows the picture stored with the selected crosshair and hands that picture's
 * path to a delegate when the picture is tapped. The layout is inflated in onCreate, which the
 * base class runs only from its title constructor, so the two attribute constructors leave the
 * views unset. A progress bar is shown or hidden through refreshGISPictureProgress.
 */
package com.bosch.measuringmaster.ui.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;

public class MenuGISPictureView extends MenuItemView {

    private ImageView gisPictureDisplayIcon;
    private ProgressBar mProgressBar;

    private MenuSelectGISPictureDelegate menuSelectGISPictureDelegate;

    public interface MenuSelectGISPictureDelegate {
        void onGISPictureSelected(String selectedImageName);
    }

    public MenuGISPictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuGISPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The base constructor runs onCreate before the delegate is assigned here. This works because
     * the click listener reads the field only when the picture is clicked.
     */
    public MenuGISPictureView(Context context, MenuSelectGISPictureDelegate menuSelectorDelegate) {
        super(context, context.getString(R.string.measurement_picture_header));
        this.menuSelectGISPictureDelegate = menuSelectorDelegate;
    }

    @Override
    protected void onCreate(Context context) {
        super.onCreate(context);
        LayoutInflater.from(getContext()).inflate(R.layout.popover_menu_gis_picture_list, this);

        gisPictureDisplayIcon = findViewById(R.id.gis_picture_image_view);

        gisPictureDisplayIcon.setImageResource(R.drawable.img_empty);

        mProgressBar = findViewById(R.id.gisPictureprogressBar);

        mProgressBar.setVisibility(View.GONE);

        // Reads the selected crosshair at click time, so the path sent is that of the current
        // selection.
        gisPictureDisplayIcon.setOnClickListener(view -> menuSelectGISPictureDelegate.onGISPictureSelected(getSelectedCrossHair().getPathToGISPicture()));

    }

    /**
     * The base call also clears any selected wall line, rectangle, angle or highlighter. When the
     * crosshair has no stored picture path, the placeholder image is shown.
     */
    @Override
    public void setSelectedCrossHair(CrossHairModel selectedCrossHair) {
        super.setSelectedCrossHair(selectedCrossHair);
        if (selectedCrossHair.getPathToGISPicture() != null)
            selectedCrossHair.displayImage(gisPictureDisplayIcon);
        else
            gisPictureDisplayIcon.setImageResource(R.drawable.img_empty);

    }

    public void setGISPictureDelegate(MenuSelectGISPictureDelegate menuSelectGISPictureDelegate) {
        this.menuSelectGISPictureDelegate = menuSelectGISPictureDelegate;
    }

    /**
     * Only -1 hides the bar; any other value shows it, and the value itself is not used as a
     * progress amount.
     */
    public void refreshGISPictureProgress(int val) {
        if (val != -1) {
            if (mProgressBar.getVisibility() == GONE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
