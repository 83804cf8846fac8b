/*
 * Shows a small copy of a plan in navigator mode with a focus rectangle drawn over it, and turns
 * drags on the plan frame into a pan offset for a NavigatorHandler. onTouch records the finger
 * position at touch-down and rewrites the shared move object on every move, up or cancel. It then
 * calls the handler, which can read the offset through getMove. The rotation and size of the plan
 * frame are fixed once in init from the orientation and rotation angle. onMeasure resets the plan
 * view's translation and screen scale, and setFocusRect places the focus view using the plan
 * view's plan scale.
 */
package com.bosch.measuringmaster.ui.popup;

import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.ui.view.PlanBaseView;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.Screen;

public class PlanNavigatorPopup extends FrameLayout implements View.OnClickListener, View.OnTouchListener {

    private PlanBaseView planView;

    private PlanModel plan;

    /**
     * Finger offset since the last ACTION_DOWN, divided by panScale; reset to zero on touch-down
     * and updated in place, never replaced.
     */
    private CGSize move;
    /**
     * Finger position captured at ACTION_DOWN; every later offset is measured from it.
     */
    private CGPoint startPan;

    /**
     * Holds the last rectangle passed to setFocusRect as left, top, right and bottom, in the
     * unscaled values the caller gave.
     */
    private RectF focusRect;

    private FrameLayout planFrame;
    private FrameLayout focusView;
    private TextView titleView;
    private View iconClose;

    private NavigatorHandler navigatorHandler;
    /**
     * Set only in init: 10 for portrait at plus or minus 90 degrees, 10 or 5 (by the screen_size
     * resource) for landscape at plus or minus 90, otherwise left at 0.
     */
    int navigationFactor = 0;

    public PlanNavigatorPopup(Context context) {
        super(context);
        init(context);
    }

    public PlanNavigatorPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlanNavigatorPopup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Returns the live object, so a caller holding it sees every later change that onTouch makes.
     */
    public CGSize getMove() {
        return move;
    }

    /**
     * The display mode is switched to Navigator before the plan is handed over.
     */
    public void initWithPlan(PlanModel plan) {
        this.plan = plan;
        planView.setDisplayMode(DisplayMode.Navigator);
        planView.setPlan(plan);
    }

    /**
     * Refreshing also reapplies the title and redraws the plan view once initWithPlan has set a
     * plan. The framework already invalidates the popup while it is being built (setLayerType in
     * init), before there is a plan.
     */
    public void invalidate() {
        super.invalidate();
        if (plan == null) {
            return;
        }
        setNavigationTitle();
        titleView.setText(plan.getName());
        planView.invalidate();
    }

    /**
     * Quick sketches are ellipsized only when the name is longer than 15 characters and get 8 ems;
     * other plans above 8 characters get 5 ems. A 12-character name is therefore ellipsized for a
     * normal plan but left alone for a quick sketch. Nothing here resets earlier settings when the
     * name is short.
     */
    private void setNavigationTitle() {
        if (plan.getName().length() > 15 && plan.isQuickSketch()) {
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setSingleLine(true);
            titleView.setEms(8);
        } else if (plan.getName().length() > 8 && !plan.isQuickSketch()) {
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setSingleLine(true);
            titleView.setEms(5);
        }
    }

    public boolean isVisible() {
        return (getVisibility() == View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Clicks from any view other than the close icon are ignored; without a handler the popup
        // just hides itself.
        if (view == iconClose) {
            if (null != navigatorHandler) {
                navigatorHandler.hideNavigatorPopup();
            } else {
                showPopup(false);
            }
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Without a handler the event is not consumed, so no drag is tracked.
        if (navigatorHandler == null) {
            return false;
        }

        // Example: translation scale 2 and screen scale 0.5 give panScale 4, so moving the finger
        // 40 px right makes move (10, 0).
        float panScale = planView.getTranslationScale() / planView.getScreenScale();

        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                startPan.set(event.getX(), event.getY());
                move.set(0, 0);

                navigatorHandler.dragNavigatorStart();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Up and cancel both count as a click and also take the final offset from the last
                // event position before the handler is told the drag ended.
                view.performClick();
                move.set((event.getX() - startPan.x) / panScale, (event.getY() - startPan.y) / panScale);

                navigatorHandler.dragNavigatorEnd();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                move.set((event.getX() - startPan.x) / panScale, (event.getY() - startPan.y) / panScale);

                navigatorHandler.dragNavigator();
                break;
            }
            default:
                break;
        }
        // Consuming every action once a handler exists keeps later move and up events coming to
        // this listener.
        return true;
    }

    /**
     * The margins are the origin times the plan scale. The size is the scaled width and height
     * plus 4 or 8 dp of padding chosen by orientation and angle, and is at least 4 px. Example:
     * scale 0.1 and w 500 give 50 px plus 4 dp.
     */
    public void setFocusRect(float x, float y, float w, float h) {
        focusRect.set(x, y, x + w, y + h);

        final float scale = planView.getPlanScale();

        if (focusView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) focusView.getLayoutParams();

            lp.setMargins((int) (x * scale), (int) (y * scale), 0, 0);
            // The four branches pad width or height by 8 dp depending on orientation and angle;
            // any other combination keeps the previous width and height.
            if(DeviceUtils.isLandscape(getContext()) &&(DeviceUtils.getScreenRotationAngle(getContext()) == 0 || DeviceUtils.getScreenRotationAngle(getContext()) == 180)) {
                lp.width = Math.max(4, (int) (w * scale) + Screen.dip2px( 4.0f));
                lp.height = Math.max(4, (int) (h * scale) + Screen.dip2px( 4.0f));
            }
            if(!DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)) {
                lp.width = Math.max(4, (int) (w * scale) + Screen.dip2px( 4.0f));
                lp.height = Math.max(4, (int) (h * scale) + Screen.dip2px( 8.0f));
            }
            if(DeviceUtils.isLandscape(getContext()) &&(DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)) {
                lp.width = Math.max(4, (int) (w * scale) + Screen.dip2px( 8.0f ));
                lp.height = Math.max(4, (int) (h * scale) + Screen.dip2px( 4.0f ));
            }
            if(!DeviceUtils.isLandscape(getContext()) &&(DeviceUtils.getScreenRotationAngle(getContext()) == 0 || DeviceUtils.getScreenRotationAngle(getContext()) == 180)) {
                lp.width = Math.max(4, (int) (w * scale )+ Screen.dip2px( 4.0f));
                lp.height = Math.max(4, (int) (h * scale ) + Screen.dip2px( 8.0f));
            }
            // Before the first layout getWidth is 0, so the clamp to the popup's size is skipped.
            if (getWidth() > 0) {
                lp.width = Math.min(getWidth(), lp.width);
                lp.height = Math.min(getHeight(), lp.height);
            }

            // The params were changed in place, so a new layout pass is needed for them to take
            // effect.
            focusView.requestLayout();
        }
    }

    public void setNavigatorHandler(NavigatorHandler hander) {
        navigatorHandler = hander;
    }

    public void showPopup(boolean isShow) {
        setVisibility(isShow ? VISIBLE : GONE);
    }

    private void init(Context context) {
        if (Build.VERSION.SDK_INT > 11) {
            // The software layer is set only above API 11; setting it also invalidates the view
            // before any plan exists.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        move = new CGSize();
        startPan = new CGPoint();
        focusRect = new RectF();

        // Inflating with this view as root adds the layout's children here, so the lookups below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.popup_plan_navigator, this);

        titleView = findViewById(R.id.navigatorTitle);
        planFrame = findViewById(R.id.popup_plan_navigator_frame);
        planFrame.setOnTouchListener(this);
        planView = findViewById(R.id.plan_base_view);
        focusView = findViewById(R.id.focus_view);

        iconClose = findViewById(R.id.plan_navigator_icon_close);
        iconClose.setOnClickListener(this);

        if (DeviceUtils.isTablet(getContext())) {
            // On tablets the plan frame is rotated to match the screen. The focus view is rotated
            // with it only at 0 or 180 degrees.
            if(DeviceUtils.isLandscape(getContext()) &&(DeviceUtils.getScreenRotationAngle(getContext()) == 0 || DeviceUtils.getScreenRotationAngle(getContext()) == 180)) {
                planFrame.setRotation(DeviceUtils.getScreenRotationAngle(getContext()));
                focusView.setRotation(DeviceUtils.getScreenRotationAngle(getContext()));
            }
            if(!DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)) {
                // At plus or minus 90 degrees the frame turns the opposite way and is forced
                // square: 216 dp in portrait, 200 dp in landscape.
                if(DeviceUtils.getScreenRotationAngle(getContext()) == -90){
                    planFrame.setRotation(90);
                }
                else{
                    planFrame.setRotation(-90);
                }

                // The inflated layout params are changed in place before the first layout, so no
                // requestLayout is needed.
                planFrame.getLayoutParams().width = Screen.dip2px(216);
                planFrame.getLayoutParams().height = Screen.dip2px(216);
            }
            if(DeviceUtils.isLandscape(getContext()) &&(DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)) {
                if(DeviceUtils.getScreenRotationAngle(getContext()) == 90){
                    planFrame.setRotation(-90);
                }
                else{
                    planFrame.setRotation(90);
                }
                planFrame.getLayoutParams().width = Screen.dip2px(200);
                planFrame.getLayoutParams().height = Screen.dip2px(200);
            }
            if(!DeviceUtils.isLandscape(getContext()) &&(DeviceUtils.getScreenRotationAngle(getContext()) == 0 || DeviceUtils.getScreenRotationAngle(getContext()) == 180)) {
                planFrame.setRotation(DeviceUtils.getScreenRotationAngle(getContext()));
                focusView.setRotation(DeviceUtils.getScreenRotationAngle(getContext()));
            }
        }
        if(!DeviceUtils.isLandscape(getContext()) && (DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)){
            navigationFactor = 10;
        }
        if(DeviceUtils.isLandscape(getContext()) &&(DeviceUtils.getScreenRotationAngle(getContext()) == 90 || DeviceUtils.getScreenRotationAngle(getContext()) == -90)) {
            if (getContext().getResources().getInteger(R.integer.screen_size) == 10){
                navigationFactor = 10;
            }else{
                navigationFactor = 5;
            }

        }
        // Logged at construction, before onMeasure has set the screen scale.
        Log.e("ScreenScale", String.valueOf(planView.getScreenScale()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The children must be measured first because the screen scale is derived from the plan
        // view's measured height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Each measure pass resets the plan view's translation, so the navigator always draws the
        // whole plan from the origin.
        planView.setTranslation(1.0f, 0.0f, 0.0f);

        float scale = AbstractBaseActivity.getDynamicScreenScale(planView.getMeasuredHeight(), 1.0f);
        planView.setScreenScale(scale, 1.0f);
    }

    /**
     * Interface definition for a callback to be invoked
     * when specified events on the navigator happen
     */
    public interface NavigatorHandler {

        /**
         * Called on ACTION_DOWN after move has been reset to zero.
         */
        void dragNavigatorStart();

        /**
         * Called on each ACTION_MOVE after move holds the current offset.
         */
        void dragNavigator();

        /**
         * Called on ACTION_UP or ACTION_CANCEL with the final offset already in move.
         */
        void dragNavigatorEnd();

        /**
         * Called when the close icon is clicked, instead of the popup hiding itself.
         */
        void hideNavigatorPopup();
    }

}
