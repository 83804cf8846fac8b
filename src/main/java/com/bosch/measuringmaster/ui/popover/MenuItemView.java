/*
 * Base view for one item of a popover menu: it keeps the model objects the item acts on, its title
 * and its popovers, plus hooks that subclasses override for creation, editing and settings
 * changes. Every selection setter except those for measure line and wall angle calls endEditing
 * first, so a pending edit is closed before the target changes. Wall line, wall rectangle, drawn
 * angle, crosshair and highlighter are mutually exclusive: setting one to a different object
 * clears the other four. Settings are fetched in onCreate, and the item listens for their changes
 * only while attached to a window. The two refresh methods resize the popover's parts from the
 * display size.
 */
package com.bosch.measuringmaster.ui.popover;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.MeasureLineModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.WallAngleModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.settings.AppSettings;

@SuppressWarnings("unused")
public class MenuItemView extends FrameLayout implements AppSettings.OnSettingsChangedListener {

    /**
     * Current targets of this item; a null field means nothing of that kind is selected.
     */
    private MeasureLineModel selectedMeasureLine;
    private CrossHairModel selectedCrossHair;
    private ObjectModel selectedObject;
    private PlanObjectModel selectedPlanObject;
    private HighlighterModel selectedHighlighter;
    private NoteModel selectedNote;
    private WallAngleModel selectedWallAngle;
    private WallDrawAngleModel selectedAngle;
    private WallLineModel selectedWallLine;
    private WallModel selectedWall;
    private WallSideModel selectedWallSide;
    private WallRectModel selectedWallRect;
    private float measureValue;
    private TitlePopover popover;
    private MenuPopover menuPopover;
    public String title;
    private boolean autoCommit;
    /**
     * Set only when onCreate receives an Activity context. It stays null otherwise, and then no
     * settings listener is registered.
     */
    protected AppSettings appSettings;
    /**
     * Public and also reachable through isTop and setIsTop; this class only stores it.
     */
    public boolean isTop;

    public WallLineModel getSelectedWallLine() {
        return selectedWallLine;
    }

    /**
     * Clears the other exclusive selections only when the new highlighter is a different object.
     * Setting the same one again leaves them untouched, while passing null when one is set leaves
     * all five empty.
     */
    public void setSelectedHighlighter(HighlighterModel selectedHighlighter) {
        endEditing();
        if (this.selectedHighlighter != selectedHighlighter) {
            this.selectedHighlighter = selectedHighlighter;
            selectedWallLine = null;
            selectedWallRect = null;
            selectedAngle = null;
            selectedCrossHair = null;
        }
    }

    public void setSelectedWallLine(WallLineModel selectedWallLine) {
        endEditing();
        if (this.selectedWallLine != selectedWallLine) {
            this.selectedWallLine = selectedWallLine;
            selectedWallRect = null;
            selectedAngle = null;
            selectedCrossHair = null;
            selectedHighlighter = null;
        }
    }

    public CrossHairModel getSelectedCrossHair() {
        return selectedCrossHair;
    }

    /**
     * Follows the same exclusive pattern: a different crosshair drops the wall line, rectangle,
     * angle and highlighter.
     */
    public void setSelectedCrossHair(CrossHairModel selectedCrossHair) {
        endEditing();
        if (this.selectedCrossHair != selectedCrossHair) {
            this.selectedCrossHair = selectedCrossHair;
            selectedWallRect = null;
            selectedAngle = null;
            selectedWallLine = null;
            selectedHighlighter = null;
        }
    }

    public WallRectModel getSelectedWallRect() {
        return selectedWallRect;
    }

    public void setSelectedWallRect(WallRectModel selectedWallRect) {
        endEditing();
        if (this.selectedWallRect != selectedWallRect) {
            this.selectedWallRect = selectedWallRect;
            selectedWallLine = null;
            selectedAngle = null;
            selectedCrossHair = null;
            selectedHighlighter = null;
        }
    }

    public WallDrawAngleModel getSelectedAngle() {
        return selectedAngle;
    }

    public HighlighterModel getSelectedHighlighter() {
        return selectedHighlighter;
    }

    public void setSelectedAngle(WallDrawAngleModel selectedAngle) {
        endEditing();
        if (this.selectedAngle != selectedAngle) {
            this.selectedAngle = selectedAngle;
            selectedWallLine = null;
            selectedWallRect = null;
            selectedCrossHair = null;
            selectedHighlighter = null;
        }
    }

    public boolean isTop() {
        return isTop;
    }

    public void setIsTop(boolean isTop) {
        this.isTop = isTop;
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor stores a title and runs onCreate, so subclasses build their content
     * only when created through it.
     */
    public MenuItemView(Context context, String title) {
        super(context);
        this.title = title;
        onCreate(context);
    }

    public MenuItemView(Context context) {
        super(context);
    }

    public float getMeasureValue() {
        return measureValue;
    }

    public TitlePopover getPopover() {
        return popover;
    }

    public MeasureLineModel getSelectedMeasureLine() {
        return selectedMeasureLine;
    }

    public NoteModel getSelectedNote() {
        return selectedNote;
    }

    public ObjectModel getSelectedObject() {
        return selectedObject;
    }

    public WallModel getSelectedWall() {
        return selectedWall;
    }

    public WallSideModel getSelectedWallSide() {
        return selectedWallSide;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public PlanObjectModel getSelectedPlanObject() {
        return selectedPlanObject;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public void setMeasureValue(float value) {
        measureValue = value;
    }

    public void setPopover(TitlePopover p) {
        popover = p;
    }

    /**
     * Unlike most setters, this one and setSelectedWallAngle call no endEditing and clear nothing.
     */
    public void setSelectedMeasureLine(MeasureLineModel selectedMeasureLine) {
        this.selectedMeasureLine = selectedMeasureLine;
    }

    public void setSelectedWallAngle(WallAngleModel selectedWallAngle) {
        this.selectedWallAngle = selectedWallAngle;
    }

    /**
     * Notes, objects, walls, wall sides and plan objects are outside the exclusive group: setting
     * one leaves every other selection as it was.
     */
    public void setSelectedNote(NoteModel selectedNote) {
        endEditing();
        if (this.selectedNote != selectedNote) {
            this.selectedNote = selectedNote;
        }
    }

    public void setSelectedObject(ObjectModel selectedObject) {
        endEditing();
        if (this.selectedObject != selectedObject) {
            this.selectedObject = selectedObject;
        }
    }

    public void setSelectedWall(WallModel selectedWall) {
        endEditing();
        if (this.selectedWall != selectedWall) {
            this.selectedWall = selectedWall;
        }
    }

    public void setSelectedWallSide(WallSideModel selectedWallSide) {
        endEditing();
        if (this.selectedWallSide != selectedWallSide) {
            this.selectedWallSide = selectedWallSide;
        }
    }

    public void setSelectedPlanObject(PlanObjectModel selectedPlanObject) {
        endEditing();
        if (this.selectedPlanObject != selectedPlanObject) {
            this.selectedPlanObject = selectedPlanObject;
        }
    }

    @Override
    public String toString() {
        // Falls back to the default View text when no title is set.
        return title == null ? super.toString() : title;
    }

    public void hidePopup() {
        if (popover != null)
            popover.dismiss();
    }

    /**
     * Registration is paired with removal in onDetachedFromWindow, so a detached item gets no
     * settings callbacks.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (appSettings != null)
            appSettings.addOnSettingsChangedListener(this);
    }

    /**
     * Subclass hook run from the title constructor. Overrides that call super get appSettings,
     * which is fetched only when the context is an Activity.
     */
    protected void onCreate(Context context) {
        if (context instanceof Activity) {
            appSettings = MeasuringMasterApp
                    .getSettingsManager((Activity) context)
                    .getAppSettings();
        }
    }

    /**
     * Empty hook that subclasses override to close an edit in progress. Each selection setter
     * except those for measure line and wall angle calls it before changing state.
     */
    public void endEditing() {
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before the superclass detach runs.
        if (appSettings != null)
            appSettings.removeOnSettingsChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onSettingsChanged(AppSettings appSettings) {
    }

    /**
     * False when no popover is attached; otherwise reports whether the popover has a menu list.
     */
    protected boolean check() {
        return popover != null ? popover.isMenuListPresent : false;
    }

    /**
     * Moves the popover to (0,0), stretches its menu list to the full display height in pixels and
     * lets the item container fill its parent, then reloads the menu popover with true. Display
     * metrics come from the app's current activity, so one must exist when this runs.
     */
    public void refreshPopUpInLandscapeMode() {
        if (popover != null) {
            popover.setPosition(0, 0);

            popover.invalidate();

            DisplayMetrics outMetrics = new DisplayMetrics();
            MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            int height = outMetrics.heightPixels;
            int width = outMetrics.widthPixels;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT,  //Width
                            ViewGroup.LayoutParams.MATCH_PARENT); //Height

            params.height = height;

            if (popover.menuItemList != null) {
                popover.menuItemList.setLayoutParams(params);
            }

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT,  //Width
                            ViewGroup.LayoutParams.MATCH_PARENT); //Height

            params.width = width * 30 / 100;

            if (popover.itemViewContainer != null) {
                popover.itemViewContainer.setLayoutParams(params2);
            }

            if (menuPopover != null) {
                menuPopover.reload(true);
            }
        }
        invalidate();
    }

    /**
     * Returns the menu list to its fixed width and minimum height from dimension resources,
     * aligned left, and sets the container to fill its parent, also aligned left. The menu popover
     * is reloaded with false at once and shown again 500 ms later at its stored old position.
     * Without a menu popover, the title popover is shown at its old position instead.
     */
    public void refreshPopUpInLandscapeModeAfterEditing() {
        if (popover != null) {

            DisplayMetrics outMetrics = new DisplayMetrics();
            MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            int height = outMetrics.heightPixels;
            int width = outMetrics.widthPixels;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT,  //Width
                            LinearLayout.LayoutParams.WRAP_CONTENT); //Height

            params.width = getContext().getResources().getDimensionPixelSize(R.dimen.popover_view_width);

            params.height = getContext().getResources().getDimensionPixelSize(R.dimen.popup_std_size_min_size);

            params.gravity = Gravity.LEFT;

            if (popover.menuItemList != null) {
                popover.menuItemList.setLayoutParams(params);
            }

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT,  //Width
                            ViewGroup.LayoutParams.MATCH_PARENT); //Height

            params2.gravity = Gravity.LEFT;

            if (popover.itemViewContainer != null) {
                popover.itemViewContainer.setLayoutParams(params2);
            }
        }

        if (menuPopover != null) {
            // The no-argument Handler uses the calling thread's looper, so this method must run on
            // a looper thread such as the UI thread. The delayed show runs after the reload below,
            // not before it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    menuPopover.showPopupAtPosition(menuPopover.getmOldXPosition(), menuPopover.getmOldYPosition());
                }
            }, 500);
            menuPopover.reload(false);
        } else if (popover != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    popover.showPopupAtPosition(popover.getmOldXPosition(), popover.getmOldYPosition());
                }
            }, 500);
        }

        invalidate();
    }

    public MenuPopover getMenuPopover() {
        return menuPopover;
    }

    public void setMenuPopover(MenuPopover menuPopover) {
        this.menuPopover = menuPopover;
    }

    /**
     * Editing hooks for subclasses; by default nothing happens and isEditing reports false.
     */
    public void startEditing() {
    }

    public boolean isEditing() {
        return false;
    }
}
