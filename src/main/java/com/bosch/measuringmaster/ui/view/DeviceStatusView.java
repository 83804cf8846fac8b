/*
 * A status bar that shows a temporary message in its label and then falls back to the stored
 * current status. Each temporary message cancels any pending fallback and schedules a new one 8
 * seconds later. The fallback therefore runs 8 seconds after the last message and shows
 * statusMessage in the blue color resource.
 */
package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;

public class DeviceStatusView extends FrameLayout {
    private int boschBlueColor;
    private TextView label;
    private Runnable showCurrentStatus;
    private String statusMessage;

    public DeviceStatusView(Context context) {
        super(context);
        init(context);
    }

    public DeviceStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DeviceStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shows the measurement-received text in dark grey until the fallback runs.
     */
    public void showMessage_MeasureReceived(){
        showMessageAnimated(R.string.measurement_value, R.drawable.ic_status_remote_measurement, 0xff555555);

    }

    /**
     * Shows the help text for the given menu id, with the same 8 second fallback as
     * showMessageAnimated.
     */
    public void showMessage_MenuModeSelected(int menu_id){
        removeCallbacks(showCurrentStatus);
        animateMessage(getActionModeForId(menu_id), R.drawable.ic_status_remote_measurement, 0xff555555);
        postDelayed(showCurrentStatus, 8000);
    }


    /**
     * Only the text and color are applied to the label.
     */
    private void animateMessage(String statusText, int iconResource, int color) {

        label.setText(statusText);
        label.setTextColor(color);
    }

    /**
     * The layout must be inflated before the label lookup. The runnable is created here, so
     * removeCallbacks and postDelayed always get the same instance.
     */
    private void init(Context context) {
        boschBlueColor = ContextCompat.getColor(context, R.color.boschBlueColor);

        setBackgroundColor(0xffd4e3ee);
        setClipChildren(true);

        LayoutInflater.from(context).inflate(R.layout.status_view, this);
        label = (TextView) findViewById(R.id.text_bt_status);

        showCurrentStatus = new Runnable() {
            @Override
            public void run() {
                animateMessage(statusMessage, R.drawable.ic_status_bluetooth, boschBlueColor);
            }
        };
    }

    private void setMainStatus(int resId) {
        setMainStatus(getContext().getString(resId));
    }

    /**
     * Stores the text the fallback shows and posts the fallback to run on the UI thread.
     */
    private void setMainStatus(String statusText) {
        statusMessage = statusText;
        post(showCurrentStatus);
    }


    private void showMessageAnimated(int resId, int iconResource, int color) {
        removeCallbacks(showCurrentStatus);
        animateMessage(getContext().getString(resId), iconResource, color);
        postDelayed(showCurrentStatus, 8000);
    }


    /**
     * Measure ids and unknown ids share the select help text.
     */
    public String getActionModeForId(int menu_id){
        String text;
        switch (menu_id) {
            case R.id.menu_create:
                text = getResources().getString(R.string.help_thermo_add);
                break;
            case R.id.menu_select:
                text = getResources().getString(R.string.help_thermo_select);
                break;
            case R.id.menu_measure:
                text = getResources().getString(R.string.help_thermo_select);
                break;
            case R.id.menu_feedback:
                text = getResources().getString(R.string.help_thermo_notes);
                break;
            default:
                text = getResources().getString(R.string.help_thermo_select);
                break;

        }
        return text;
    }

}
