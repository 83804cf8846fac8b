/*
 * Shows one plan's thumbnail in a frameless, transparent dialog with a close icon. The caller sets
 * the plan and an OnFragmentCloseListener before calling show. onResume then sizes the thumbnail
 * from the screen metrics, device class and orientation, and draws it. On tablets the instance is
 * retained so the plan survives rotation, and a recreated dialog that has no plan closes itself in
 * onResume.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.Screen;

public class PlanPreviewFragmentDialog extends DialogFragment implements View.OnClickListener {

    private FrameLayout content;
    private ImageView imgPreview;
    private View iconClose;
    private PlanModel plan;
    private int width;
    private int height;

    /**
     * Notified only on tablets, from onClick; PlanListFragment uses it to clear its preview flag.
     */
    OnFragmentCloseListener onFragmentCloseListener;

    public interface OnFragmentCloseListener {
        public void closeFragment();
    }

    public void setOnFragmentCloseListener(OnFragmentCloseListener onFragmentCloseListener) {
        this.onFragmentCloseListener = onFragmentCloseListener;
    }

    public static PlanPreviewFragmentDialog newInstance(Context context) {
        return new PlanPreviewFragmentDialog();
    }

    @Override
    public void onClick(View v) {
        // Handler for the close icon. On tablets it also calls the listener, which must have been
        // set, or the call throws a NullPointerException.
        if(DeviceUtils.isTablet(getActivity())) {
            dismiss();
            onFragmentCloseListener.closeFragment();
        }else{
            dismiss();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frameless style and the transparent window background leave only the inflated layout
        // visible.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

        View rootView = inflater.inflate(R.layout.fragment_dialog_plan_preview, container);

        Window window = getDialog().getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        content = (FrameLayout) rootView.findViewById(R.id.dialog_content);

        imgPreview = (ImageView) rootView.findViewById(R.id.img_plan_preview);

        iconClose = rootView.findViewById(R.id.plan_preview_icon_close);

        iconClose.setOnClickListener(this);

        setPlan(plan);

        // Retaining the instance on tablets keeps the plan field across configuration changes; on
        // phones a recreated dialog has a null plan and onResume dismisses it.
        if (DeviceUtils.isTablet(getActivity())) {
            setRetainInstance(true);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        if (plan == null) {
            // Recreated without its plan, so there is nothing to preview.
            super.onResume();
            dismiss();
            return;
        }
        // Only the width reaches createThumbImage; the height is computed alongside it.
        DisplayMetrics metrics = content.getResources().getDisplayMetrics();

        if(!DeviceUtils.isTablet(getActivity())) {
            width = metrics.widthPixels - Screen.dip2px(70) * 2;

            // Height is the width times the square root of 2; for example, a width of 900 gives
            // ceil(900 / 0.7071) = 1273.
            height = (int) Math.ceil(width / (Math.sqrt(2) / 2));
        }
        else {
            // A screen_size resource of 7 takes the 80 and 40 dp margins; any other value takes
            // the 50 and 150 dp ones.
            if (getActivity().getResources().getInteger(R.integer.screen_size) == 7) {
                if(DeviceUtils.isLandscape(getActivity())){
                    height = metrics.heightPixels - Screen.dip2px(80)*2;
                    // Width is the height minus 15 times the square root of 2 (about 21.2 px),
                    // rounded up; for example, a height of 1000 gives ceil(978.79) = 979.
                    width = (int) Math.ceil(height - 15 * Math.sqrt(2));
                }
                else{
                    width = metrics.widthPixels - Screen.dip2px(40)*2;
                    height = (int) Math.ceil(width - 15 * Math.sqrt(2));
                }
            } else {
                if(DeviceUtils.isLandscape(getActivity())){
                    height = metrics.heightPixels - Screen.dip2px(50)*2;
                    width = (int) Math.ceil(height - 15 * Math.sqrt(2));
                }
                else{
                    width = metrics.widthPixels - Screen.dip2px(150)*2;
                    height = (int) Math.ceil(width / (Math.sqrt(2) / 2));
                }
            }
        }

        imgPreview.setImageBitmap(plan.createThumbImage(width,false));
        super.onResume();
    }


    public void setPlan(PlanModel plan) {
        this.plan = plan;
    }

    public PlanModel getData() {
        return this.plan;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
