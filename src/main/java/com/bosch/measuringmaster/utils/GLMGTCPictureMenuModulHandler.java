/*
 * Runs the tool menu of a picture screen: it builds the menu for the current orientation, receives
 * clicks on its icons, opens and closes the create and feedback submenus, and tracks which
 * top-level menu and sub-tool are active. It also maps menu view ids to PlanActionMode, NoteType,
 * MeasureMode and WallDrawMode, and maps modes to and from integer save codes. setOrientation must
 * run before any click or mode call, because it looks up the icons and submenu groups that later
 * code uses mostly without null checks. A click flows through onClick, which sets planActionMode
 * and paints the top-level background, then through an onModul method that toggles submenus, and
 * ends in setActiveTool, which marks the icon, swaps its image and notifies the listener.
 * createTool and feedbackTool keep the last sub-tool of each submenu, so reopening a menu restores
 * it.
 */
package com.bosch.measuringmaster.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.WallDrawMode;

/**
 * Registered as the click listener on the top-level icons and on every ImageView found in the
 * submenus, so one onClick dispatches all menu taps.
 */
public class GLMGTCPictureMenuModulHandler implements View.OnClickListener {

    /**
     * Sentinel for "no tool" in createTool, feedbackTool and activeTool, and for "no icon" in
     * getToolImageResource; Android resource ids are non-zero, so it cannot clash with a real id.
     */
    private static final int NONE = 0;
    private View rootView = null;
    /**
     * The menu layout inflated by setOrientation in portrait or landscape; it stays null in the
     * fallback branch.
     */
    private View child = null;
    /**
     * Submenu groups found by setOrientation; they are null before it runs, and onModulCreate and
     * onModulFeedback dereference both without checks.
     */
    private ViewGroup menuFeedback = null;
    private ViewGroup menuCreate = null;
    private PlanActionMode planActionMode;
    /**
     * Last sub-tool chosen in the create submenu, kept across clicks so that setActionMode and a
     * bare menu_create tap restore it; NONE until one is picked.
     */
    private int createTool = NONE;
    /**
     * Same as createTool for the feedback submenu.
     */
    private int feedbackTool = NONE;
    private ImageView iconSelect = null;
    private ImageView iconCreate = null;
    private ImageView iconFeedback = null;
    /**
     * Optional; it is null when the layout has no menu_emissivity view, so every use outside
     * onModulEmissivity checks for null.
     */
    private ImageView iconEmissivity = null;
    /**
     * Id last reported to the listener, used to skip repeat notifications in setActiveTool.
     */
    private int activeTool = NONE;
    private Context mContext = null;
    /**
     * Stored only to be passed to MenuAnimation, so that collapse and expand animations match the
     * menu direction.
     */
    private int orientation;
    private OnMenuSelectedListener onMenuSelectedListener;
    /**
     * Id of the top-level menu that was last highlighted, written by setMenuIconHighlighted and
     * setActiveTool.
     */
    private int highlightedMenu;
    /**
     * Set when an expand or collapse animation starts, not when it finishes.
     */
    private boolean isToolBarOpen = false;
    /**
     * Selects the thermal bottom layout in portrait and the marker icon for menu_create.
     */
    private boolean isThermalPicture = false;

    /**
     * Stores references only; no views are looked up until setOrientation is called.
     */
    public GLMGTCPictureMenuModulHandler(View view, Context context, boolean isThermalPictureActivity) {
        this.mContext = context;
        this.rootView = view;
        this.isThermalPicture = isThermalPictureActivity;
    }

    /**
     * Collapses only the submenus that are currently visible, using the fast animation; unlike
     * onModulCreate and onModulFeedback it tolerates null groups, and it clears the toolbar flag
     * even if nothing was open.
     */
    public void closeAllMenus() {
        if (menuCreate != null && menuCreate.getVisibility() == View.VISIBLE) {
            MenuAnimation a = new MenuAnimation(menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(a);
        }

        if (menuFeedback != null && menuFeedback.getVisibility() == View.VISIBLE) {
            MenuAnimation a = new MenuAnimation(menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(a);
        }
        setToolBarOpen(false);
    }

    /**
     * Unknown ids fall back to None. Most create ids give Draw, while circle, rectangle,
     * highlighter and angle get their own modes; for example menu_feedback_todo gives Note.
     * setActiveTool uses this to set the final planActionMode.
     */
    public PlanActionMode getActionModeForId(int id) {
        PlanActionMode mode = PlanActionMode.None;
        switch (id) {
            case R.id.menu_select:
                mode = PlanActionMode.Select;
                break;

            case R.id.menu_measure:
                mode = PlanActionMode.Measure;
                break;

            case R.id.menu_create_line:
            case R.id.menu_create_marker:
            case R.id.menu_create:
                mode = PlanActionMode.Draw;
                break;

            case R.id.menu_highlighter:
                mode = PlanActionMode.Highlighter;
                break;

            case R.id.menu_rectangle:
            case R.id.menu_create_rectangle:
                mode = PlanActionMode.Rectangle;
                break;

            case R.id.menu_create_circle:
                mode = PlanActionMode.Circle;
                break;
            case R.id.menu_angle:
                mode = PlanActionMode.Angle;
                break;
            case R.id.menu_emissivity:
                mode = PlanActionMode.Emissivity;
                break;

            case R.id.menu_feedback_note:
            case R.id.menu_feedback_todo:
            case R.id.menu_text:
                mode = PlanActionMode.Note;
                break;
        }
        return mode;
    }

    /**
     * Only the three note sub-tool ids have a type; the top-level menu_feedback and any other id
     * give None.
     */
    public NoteType getNoteTypeForId(int id) {
        switch (id) {
            case R.id.menu_feedback_note:
                return NoteType.Text;
            case R.id.menu_feedback_todo:
                return NoteType.Todos;
            case R.id.menu_text:
                return NoteType.TextBox;
        }
        return NoteType.None;
    }

    /**
     * Integer code for saving a mode, the inverse of getActionModeForSavedId for codes 1 to 8; for
     * example Highlighter gives 7, and 7 reads back as Highlighter. Select, Rectangle, Circle,
     * Angle, null and any other mode give 0, which reads back as None.
     */
    public int getIntValueForActionMode(PlanActionMode mode) {
        if (mode != null) {
            if (mode.equals(PlanActionMode.Draw))
                return 1;
            else if (mode.equals(PlanActionMode.Measure))
                return 2;
            else if (mode.equals(PlanActionMode.Note))
                return 3;
            else if (mode.equals(PlanActionMode.Magnifier))
                return 4;
            else if (mode.equals(PlanActionMode.BreakThrough))
                return 5;
            else if (mode.equals(PlanActionMode.Preview))
                return 6;
            else if (mode.equals(PlanActionMode.Highlighter))
                return 7;
            else if (mode.equals(PlanActionMode.Emissivity)) {
                return 8;
            }
        }
        return 0;
    }

    /**
     * Unknown codes, including 0, give None.
     */
    public PlanActionMode getActionModeForSavedId(int id) {
        switch (id) {
            case 1:
                return PlanActionMode.Draw;
            case 2:
                return PlanActionMode.Measure;
            case 3:
                return PlanActionMode.Note;
            case 4:
                return PlanActionMode.Magnifier;
            case 5:
                return PlanActionMode.BreakThrough;
            case 6:
                return PlanActionMode.Preview;
            case 7:
                return PlanActionMode.Highlighter;
            case 8:
                return PlanActionMode.Emissivity;
        }
        return PlanActionMode.None;
    }

    public PlanActionMode getPlanActionMode() {
        return planActionMode;
    }

    /**
     * Ids outside the four measure sub-tools give None.
     */
    public MeasureMode getMeasureModeForId(int id) {
        switch (id) {
            case R.id.menu_measure_single:
                return MeasureMode.Line;
            case R.id.menu_measure_point_to_point:
                return MeasureMode.Point2Point;
            case R.id.menu_measure_area:
                return MeasureMode.Area;
            case R.id.menu_measure_angle:
                return MeasureMode.Angle;
        }

        return MeasureMode.None;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.menu_select:
                planActionMode = PlanActionMode.Select;
                setMenuIconHighlighted(id);
                onModulSelect(id);
                break;

            case R.id.menu_create:
                planActionMode = PlanActionMode.Draw;
                setMenuIconHighlighted(id);
                // NONE keeps the stored createTool, so tapping the top-level icon reopens the last
                // sub-tool instead of choosing a new one.
                onModulCreate(NONE, true);
                break;

            // Sub-tool ids match no case in setMenuIconHighlighted, so the top-level backgrounds
            // stay as they were; the final mode comes from getActionModeForId, for example Angle
            // for menu_angle.
            case R.id.menu_angle:
            case R.id.menu_create_line:
            case R.id.menu_create_marker:
            case R.id.menu_rectangle:
            case R.id.menu_create_rectangle:
                planActionMode = PlanActionMode.Draw;
                setMenuIconHighlighted(id);
                onModulCreate(id, true);
                break;

            case R.id.menu_highlighter:
                planActionMode = PlanActionMode.Highlighter;
                setMenuIconHighlighted(id);
                onModulCreate(id, true);
                break;

            case R.id.menu_create_circle:
                planActionMode = PlanActionMode.Circle;
                setMenuIconHighlighted(id);
                onModulCreate(id, true);
                break;
            case R.id.menu_emissivity:
                planActionMode = PlanActionMode.Emissivity;
                setMenuIconHighlighted(id);
                onModulEmissivity(id);
                break;

            case R.id.menu_feedback:
                planActionMode = PlanActionMode.Note;
                setMenuIconHighlighted(id);
                onModulFeedback(NONE, true);
                break;

            case R.id.menu_feedback_note:
            case R.id.menu_text:
            case R.id.menu_feedback_todo:
                planActionMode = PlanActionMode.Note;
                setMenuIconHighlighted(id);
                onModulFeedback(id, true);
                break;
        }
    }

    /**
     * Rebuilds the menu state for a given mode without a click, reusing the stored sub-tools. mode
     * must not be null, because a switch on a null enum throws NullPointerException. Modes without
     * a case, such as Circle or Measure, change nothing.
     */
    public void setActionMode(PlanActionMode mode, boolean animation) {
        switch (mode) {
            case Select:
                setMenuIconHighlighted(R.id.menu_select);
                onModulSelect(R.id.menu_select);
                break;
            case Draw:
            case Rectangle:
            case Angle:
            case Highlighter:
                // If createTool is still NONE, this matches no highlight case and setActiveTool
                // skips the highlight block.
                setMenuIconHighlighted(createTool);
                onModulCreate(createTool, animation);
                break;

            case Note:
                setMenuIconHighlighted(R.id.menu_feedback);
                onModulFeedback(feedbackTool, animation);
                break;
            case Emissivity:
                setMenuIconHighlighted(R.id.menu_emissivity);
                onModulEmissivity(R.id.menu_emissivity);
                break;
        }
    }

    /**
     * Sets the active icon of the given menu.
     */
    public void setActiveTool(ImageView view, int id) {
        // With id NONE, the activation and planActionMode are left untouched and only the
        // notification logic runs. highlightedMenu takes the id of the icon view, for example
        // menu_create when called with iconCreate.
        if (id != NONE) {
            setHighlightedMenu(view.getId());
            // clear highlight of all icons
            planActionMode = getActionModeForId(id);
            // Clearing all icons first leaves only the passed view activated, which is separate
            // from the background colour set by setMenuIconHighlighted.
            iconCreate.setActivated(false);
            iconSelect.setActivated(false);
            iconFeedback.setActivated(false);
            if (iconEmissivity != null) {
                iconEmissivity.setActivated(false);
            }

            // set highlight
            view.setActivated(true);
        }

        // set background icon
        int iconRes = getToolImageResource(id);
        // The top-level icon shows the chosen sub-tool; for example menu_create_circle puts the
        // circle drawable on the create icon. Ids with no drawable, such as menu_select, keep the
        // current image.
        if (iconRes != NONE)
            view.setImageResource(iconRes);

        // inform any Listeners
        if (activeTool == R.id.menu_emissivity && onMenuSelectedListener != null) {
            // activeTool still holds the previous id here. While emissivity is active, every call
            // notifies, so repeated emissivity taps are reported; switching from emissivity to
            // another id reports the new id here and again below.
            onMenuSelectedListener.onMenuSelected(id);
        }

        // Other tools notify only when the id changes.
        if (activeTool != id) {
            activeTool = id;
            if (onMenuSelectedListener != null)
                onMenuSelectedListener.onMenuSelected(activeTool);
        }
    }

    /**
     * Paints the clicked colour on one top-level icon and the toolbar colour on the rest. Ids
     * other than the four top-level ones change nothing, including highlightedMenu.
     */
    public void setMenuIconHighlighted(int id) {
        switch (id) {
            case R.id.menu_select:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                if (iconEmissivity != null) {
                    iconEmissivity.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                }
                setHighlightedMenu(id);
                break;
            case R.id.menu_create:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                if (iconEmissivity != null) {
                    iconEmissivity.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                }
                setHighlightedMenu(id);
                break;
            case R.id.menu_feedback:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                if (iconEmissivity != null) {
                    iconEmissivity.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                }
                setHighlightedMenu(id);
                break;
            case R.id.menu_emissivity:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                if (iconEmissivity != null) {
                    iconEmissivity.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                }
                setHighlightedMenu(id);
                break;
        }
    }

    /**
     * Passes false, so the feedback submenu is not toggled; only feedbackTool and the active icon
     * change. None does nothing, and null throws NullPointerException.
     */
    public void setNoteType(NoteType noteType) {
        switch (noteType) {
            case Text:
                onModulFeedback(R.id.menu_feedback_note, false);
                break;
            case Todos:
                onModulFeedback(R.id.menu_feedback_todo, false);
                break;
            case TextBox:
                onModulFeedback(R.id.menu_text, false);
                break;
        }
    }

    public void setOnToolSelectedListener(OnMenuSelectedListener onMenuSelectedListener) {
        this.onMenuSelectedListener = onMenuSelectedListener;
    }

    /**
     * Maps a tool id to the drawable shown on its top-level icon. menu_create depends on
     * isThermalPicture, and unknown ids return NONE so the caller keeps the current image.
     */
    private int getToolImageResource(int toolId) {
        int iconId = NONE;
        switch (toolId) {
            case R.id.menu_create:
                iconId = !isThermalPicture ? R.drawable.ic_menu_modul_create_line : R.drawable.ic_menu_modul_create_marker;
                break;

            case R.id.menu_create_line:
                iconId = R.drawable.ic_menu_modul_create_line;
                break;

            case R.id.menu_highlighter:
                iconId = R.drawable.ic_menu_modul_create_highlighter;
                break;

            case R.id.menu_rectangle:
            case R.id.menu_create_rectangle:
                iconId = R.drawable.ic_menu_modul_create_rectangle;
                break;

            case R.id.menu_create_circle:
                iconId = R.drawable.ic_menu_modul_create_circle;
                break;

            case R.id.menu_create_marker:
                iconId = R.drawable.ic_menu_modul_create_marker;
                break;

            case R.id.menu_create_color:
                iconId = R.drawable.ic_menu_modul_create_color;
                break;

            case R.id.menu_feedback_note:
                iconId = R.drawable.ic_menu_modul_feedback;
                break;

            case R.id.menu_feedback_todo:
                iconId = R.drawable.ic_menu_modul_todo;
                break;

            case R.id.menu_text:
                iconId = R.drawable.ic_menu_modul_textbox;
                break;

            case R.id.menu_angle:
                iconId = R.drawable.ic_menu_modul_measure_angle;
                break;
            case R.id.menu_emissivity:
                iconId = R.drawable.ic_menu_modul_create_emissivity;
                break;

            case R.id.menu_measure_angle:
                iconId = R.drawable.ic_menu_modul_measure_angle;
                break;
            case R.id.menu_measure_area:
                iconId = R.drawable.ic_menu_modul_measure_area;
                break;
            case R.id.menu_measure_point_to_point:
                iconId = R.drawable.ic_menu_modul_measure_point_to_point;
                break;
            case R.id.menu_measure_single:
                iconId = R.drawable.ic_menu_modul_measure_single;
                break;
        }

        return iconId;
    }

    /**
     * Toggles the create submenu, closes the feedback submenu if it is visible, stores the
     * sub-tool and marks the create icon active.
     */
    private void onModulCreate(int tool, boolean animation) {

        planActionMode = PlanActionMode.Draw;

        if (menuFeedback.getVisibility() == View.VISIBLE) {
            MenuAnimation a = new MenuAnimation(menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(a);
        }

        // planActionMode was just set to Draw, so this test comes down to animation alone; with
        // false, as from setNoteType-style callers, the submenu keeps its current visibility.
        if (animation && (planActionMode == PlanActionMode.Draw || createTool == NONE)) {
            // The expanded height is four select-icon heights; for example a 48 px icon gives 192
            // px. getHeight returns 0 before layout, which would expand to 0.
            int menuHeight = iconSelect.getHeight() * 4;

            if (menuCreate.getVisibility() == View.VISIBLE) {
                setToolBarOpen(false);
                MenuAnimation a = new MenuAnimation(menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuCreate.startAnimation(a);
            } else {
                setToolBarOpen(true);
                MenuAnimation a = new MenuAnimation(menuCreate, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                a.setHeight(menuHeight);
                menuCreate.startAnimation(a);
            }
        }

        // set background icon
        if (tool != NONE)
            createTool = tool;
        // When tool is NONE this re-applies the stored createTool, so the icon and listener
        // reflect the earlier choice.
        setActiveTool(iconCreate, createTool);
    }

    /**
     * Mirror of onModulCreate for the feedback submenu, which closes the create submenu and
     * expands to three icon heights, for example 144 px for a 48 px icon.
     */
    private void onModulFeedback(int tool, boolean animation) {
        planActionMode = PlanActionMode.Note;

        if (menuCreate.getVisibility() == View.VISIBLE) {
            MenuAnimation a = new MenuAnimation(menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(a);
        }

        if (animation && (planActionMode == PlanActionMode.Note || feedbackTool == NONE)) {
            int menuHeight = iconSelect.getHeight() * 3;
            if (menuFeedback.getVisibility() == View.VISIBLE) {
                setToolBarOpen(false);
                MenuAnimation a = new MenuAnimation(menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuFeedback.startAnimation(a);
            } else {
                setToolBarOpen(true);
                MenuAnimation a = new MenuAnimation(menuFeedback, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                a.setHeight(menuHeight);
                menuFeedback.startAnimation(a);
            }
        }

        // set background icon
        if (tool != NONE)
            feedbackTool = tool;
        setActiveTool(iconFeedback, feedbackTool);
    }

    /**
     * Closes both submenus before marking select active; menu_select has no drawable, so the
     * select icon keeps its image.
     */
    private void onModulSelect(int tool) {
        closeAllMenus();
        planActionMode = PlanActionMode.Select;
        setActiveTool(iconSelect, tool);
    }

    /**
     * Expects the layout to provide iconEmissivity, because setActiveTool calls getId on the view
     * it receives.
     */
    private void onModulEmissivity(int tool) {
        closeAllMenus();
        planActionMode = PlanActionMode.Emissivity;
        setActiveTool(iconEmissivity, tool);
    }

    public int getHighlightedMenu() {
        return highlightedMenu;
    }

    private void setHighlightedMenu(int menuId) {
        this.highlightedMenu = menuId;
    }

    /**
     * Reflects the last started expand or collapse, not whether an animation has finished.
     */
    public boolean getToolBarOpen() {
        return isToolBarOpen;
    }

    /**
     * The select menu returns its own id because it has no sub-tools; any unknown menu id falls
     * back to createTool.
     */
    public int getHighlightedTool(int menuId) {
        switch (menuId) {
            case R.id.menu_create:
                return createTool;
            case R.id.menu_feedback:
                return feedbackTool;
            case R.id.menu_select:
                return R.id.menu_select;
            default:
                return createTool;
        }
    }

    /**
     * Only stores the value, with no icon, mode or listener update; it takes effect the next time
     * onModulCreate, onModulFeedback or setActionMode reads it. Select is ignored, and unknown
     * menu ids write createTool.
     */
    public void setHighlightedTool(int menuId, int toolId) {
        switch (menuId) {
            case R.id.menu_create:
                createTool = toolId;
                break;
            case R.id.menu_feedback:
                feedbackTool = toolId;
                break;
            case R.id.menu_select: {
            }
            break;
            default:
                createTool = toolId;
        }
    }

    public void setToolBarOpen(boolean toolBar) {
        this.isToolBarOpen = toolBar;
    }

    /**
     * Prefers an inner_frame child when one exists, otherwise uses the group itself. Only direct
     * ImageView children get the listener, so icons nested deeper receive no clicks from here.
     */
    private void setOnClickListeners(ViewGroup vg) {
        ViewGroup layout = vg.findViewById(R.id.inner_frame);
        if (layout == null)
            layout = vg;
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = layout.getChildAt(i);
            if (v instanceof ImageView) {
                v.setOnClickListener(this);
            }
        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Places the menu for the orientation and then looks up the icons and submenus that the rest
     * of the class needs. Portrait inflates a bottom menu, landscape inflates the left menu
     * whatever isThermalPicture is, and any other value uses menus already in rootView. In every
     * branch menuLeft must be found, or the icon lookups below fail.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup menuLeft = null;

        if (orientation == ConstantsUtils.ORIENTATION_PORTRAIT) {
            LayoutParams extparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            extparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            RelativeLayout pictureBottomLLView = rootView.findViewById(R.id.picture_bootomLLView);
            pictureBottomLLView.setLayoutParams(extparams);

            rootView.findViewById(R.id.picture_bootomLLView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.picture_LeftLLView).setVisibility(View.GONE);
            // The layout is inflated without a parent, so its root attributes are not applied; the
            // layout params are set by hand after it is added.
            setChild(inflater.inflate(isThermalPicture ? R.layout.include_thermal_picture_bottom_menu : R.layout.include_glm_picture_bottom_menu, null));

            pictureBottomLLView.addView(getChild());

            extparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            extparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            getChild().setLayoutParams(extparams);
            menuLeft = getChild().findViewById(R.id.frame_menu_bottom);
            menuCreate = getChild().findViewById(R.id.frame_menu_create);

            // menuFeedback is searched in rootView rather than the child, so it may come from the
            // newly added bottom menu or from elsewhere in the screen.
            menuFeedback = rootView.findViewById(R.id.frame_menu_feedback);

            RelativeLayout relativeLayout = rootView.findViewById(R.id.picture_hintLayoutContainer);
            RelativeLayout.LayoutParams paramsHint = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            int[] attrs = new int[]{android.R.attr.actionBarSize};
            TypedArray ta = mContext.getTheme().obtainStyledAttributes(attrs);
            // Pushes the hint container below the action bar. getDimension falls back to 0 when
            // the theme lacks the attribute, and the cast truncates a fractional pixel size.
            int actionBarHeight = (int) ta.getDimension(0, 0);
            // A TypedArray must be recycled after use, so this follows every
            // obtainStyledAttributes.
            ta.recycle();

            paramsHint.setMargins(0, actionBarHeight, 0, 0);
            relativeLayout.setLayoutParams(paramsHint);
        } else if (orientation == ConstantsUtils.ORIENTATION_LANDSCAPE) {
            RelativeLayout leftLLView = rootView.findViewById(R.id.picture_LeftLLView);

            rootView.findViewById(R.id.picture_bootomLLView).setVisibility(View.GONE);
            rootView.findViewById(R.id.picture_LeftLLView).setVisibility(View.VISIBLE);

            setChild(inflater.inflate(R.layout.include_glm_picture_left_menu, null));

            LayoutParams extparams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            extparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            getChild().setLayoutParams(extparams);
            leftLLView.addView(getChild());

            RelativeLayout relativeLayout = rootView.findViewById(R.id.picture_hintLayoutContainer);
            RelativeLayout.LayoutParams paramsHint = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            int[] attrs = new int[]{android.R.attr.actionBarSize};
            TypedArray ta = mContext.getTheme().obtainStyledAttributes(attrs);
            int actionBarHeight = (int) ta.getDimension(0, 0);
            ta.recycle();

            paramsHint.setMargins(0, actionBarHeight, 0, 0);
            // In landscape the hint also sits right of the left menu so the two do not overlap.
            paramsHint.addRule(RelativeLayout.RIGHT_OF, R.id.picture_LeftLLView);
            relativeLayout.setLayoutParams(paramsHint);

            // Here both submenus come from rootView, while in portrait menuCreate is taken from
            // the inflated child.
            menuLeft = getChild().findViewById(R.id.frame_menu_left);
            menuFeedback = rootView.findViewById(R.id.frame_menu_feedback);
            menuCreate = rootView.findViewById(R.id.frame_menu_create);
        } else {
            menuLeft = rootView.findViewById(R.id.frame_menu_left);
            menuCreate = rootView.findViewById(R.id.frame_menu_create);
            menuFeedback = rootView.findViewById(R.id.frame_menu_feedback);
        }

        iconSelect = menuLeft.findViewById(R.id.menu_select);
        // All top-level icons are marked selected; the active one is shown through the activated
        // state and background colour instead.
        iconSelect.setSelected(true);
        iconSelect.setOnClickListener(this);

        iconCreate = menuLeft.findViewById(R.id.menu_create);
        iconCreate.setSelected(true);
        iconCreate.setOnClickListener(this);

        iconFeedback = menuLeft.findViewById(R.id.menu_feedback);
        iconFeedback.setSelected(true);
        iconFeedback.setOnClickListener(this);

        // Only some layouts contain this icon, so it is optional.
        iconEmissivity = menuLeft.findViewById(R.id.menu_emissivity);
        if (iconEmissivity != null) {
            iconEmissivity.setSelected(true);
            iconEmissivity.setOnClickListener(this);
        }

        // Submenus may be missing, which is why these calls are guarded while menuLeft is not.
        if (menuFeedback != null)
            setOnClickListeners(menuFeedback);

        if (menuCreate != null)
            setOnClickListeners(menuCreate);

        setOnClickListeners(menuLeft);
    }

    /**
     * null until setOrientation runs its portrait or landscape branch.
     */
    public View getChild() {
        return child;
    }

    public void setChild(View child) {
        this.child = child;
    }

    /**
     * menu_create maps to Line even in thermal mode, where its icon shows the marker, and the
     * marker maps to Line too. Note, text, emissivity and measure ids give None.
     */
    public WallDrawMode getWallDrawModeForId(int id) {
        switch (id) {
            case R.id.menu_create:
            case R.id.menu_create_line:
            case R.id.menu_create_marker:
                return WallDrawMode.Line;

            case R.id.menu_highlighter:
                return WallDrawMode.Highlighter;

            case R.id.menu_rectangle:
            case R.id.menu_create_rectangle:
                return WallDrawMode.Rect;

            case R.id.menu_create_circle:
                return WallDrawMode.Circle;

            case R.id.menu_angle:
                return WallDrawMode.Angle;
        }

        return WallDrawMode.None;
    }
}
