/*
 * Drives the plan editor's module toolbar. It builds the toolbar for the chosen layout, handles
 * taps on the module icons and their popup sub-menus, and keeps the current plan and wall action
 * modes plus the last sub-tool picked in each module. setOrientation must run once after
 * construction, because it looks up the icons and popup frames and registers this object as their
 * click listener; until then the icon fields are null. A tap flows from onClick through
 * setMenuIconHighlighted into one onModul method, which collapses the other popups, toggles its
 * own popup with a MenuAnimation and ends in setActiveTool. setActiveTool derives both action
 * modes from the tool id, swaps the module icon and notifies the listener when the active tool
 * changes.
 */
package com.bosch.measuringmaster.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.WallActionMode;
import com.bosch.measuringmaster.enums.WallDrawMode;

/**
 * Acts as the one View.OnClickListener for every toolbar icon and popup item that setOrientation
 * wires up, so onClick's switch over view ids is the entry point for taps.
 */
public class MenuModulHandler
        implements View.OnClickListener {
    /**
     * Sentinel for "no tool chosen"; getToolImageResource also returns it for ids without a
     * drawable, so setActiveTool tests both against the same value.
     */
    private final static int NONE                     = 0;
    private int              displayWidth;
    /**
     * Id of the module icon last highlighted. setActiveTool overwrites it with the module icon's
     * own id, so after choosing menu_create_door it holds menu_create, not the door id.
     */
    private int              highlightedMenu          = 0;
    /**
     * Set by setOrientation; when true the create popup is sized for two rows and the measure
     * popup is neither wired nor animated.
     */
    private boolean          isQuickSketch;
    /**
     * Current plan-side mode, handed out by getPlanActionMode; null until a tap or setActionMode
     * assigns it.
     */
    private PlanActionMode   planActionMode;
    /**
     * Wall-side counterpart; setActiveTool recomputes it from the tool id, so choosing a measure
     * tool leaves it at WallActionMode.None.
     */
    private WallActionMode   wallActionMode;
    private int              orientation;                                      // portrait, landscape or quick sketch
    private View             rootView                 = null;
    private View             child                    = null;                  // portrait, landscape or quick sketch

    /**
     * Frame holding the module icons: frame_menu_bottom in portrait, frame_menu_left otherwise;
     * every icon lookup in setOrientation goes through it.
     */
    private ViewGroup        menuLeft                 = null;
    /**
     * Popup frames for the create, measure, feedback and texture sub-tools, assigned in
     * setOrientation. The quick-sketch portrait and landscape branches don't assign menuMeasure or
     * menuTexture, and several checks below guard them against null for that case.
     */
    private ViewGroup        menuCreate               = null;
    private ViewGroup        menuMeasure              = null;
    private ViewGroup        menuFeedback             = null;
    private ViewGroup        menuTexture              = null;
    private ImageView        iconSelect               = null;
    /**
     * Last sub-tool id picked in each module, NONE until one is chosen; setActionMode and a tap on
     * a bare module icon reopen the module with this stored tool.
     */
    private int              createTool               = NONE;
    private int              breakthroughTool         = NONE;
    private int              feedbackTool             = NONE;
    private int              measureTool              = NONE;
    private int              textureTool              = NONE;
    /**
     * Module icons looked up from menuLeft by setOrientation; iconTexture is null when the layout
     * has no menu_texture view, hence its null checks.
     */
    private ImageView        iconCreate               = null;
    private ImageView        iconBreakthrough         = null;
    private ImageView        iconMeasure              = null;
    private ImageView        iconFeedback             = null;
    private ImageView        iconTexture              = null;
    /**
     * Id most recently reported to the listener; setActiveTool compares against it, so tapping the
     * same tool twice notifies only once.
     */
    private int              activeTool               = NONE;
    /**
     * Used for color lookups, the layout inflater and every MenuAnimation.
     */
    private Context          mContext                 = null;
    /**
     * Starts true; set true when a popup expands and false when one collapses or closeAllMenus
     * runs.
     */
    private boolean          isToolBarOpen            = true;

    /**
     * Null until setOnToolSelectedListener is called; setActiveTool checks for null before
     * notifying.
     */
    private OnMenuSelectedListener onMenuSelectedListener;

    /**
     * Collapses, with the fast animation, each popup frame that exists and is visible, then marks
     * the toolbar closed even if nothing was open. onModulSelect calls it so choosing Select
     * leaves no popup showing.
     */
    public void closeAllMenus() {
        if (menuCreate != null && menuCreate.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(animation);
        }
        if (menuFeedback != null && menuFeedback.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(animation);
        }
        if (menuMeasure != null && menuMeasure.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuMeasure, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuMeasure.startAnimation(animation);
        }
        if (menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuTexture, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuTexture.startAnimation(animation);
        }
        setToolBarOpen(false);
    }

    /**
     * Maps a view id to the plan mode it implies; ids without a plan meaning, such as
     * menu_create_door or menu_texture_photo, fall to None. setActiveTool uses this, so after
     * picking the door tool planActionMode ends as None even though onClick first set Draw.
     */
    public PlanActionMode getActionModeForId(int id) {
        switch (id) {
        case R.id.menu_breakthrough:
            return PlanActionMode.BreakThrough;
        case R.id.menu_measure_single:
        case R.id.menu_measure_point_to_point:
        case R.id.menu_measure_angle:
        case R.id.menu_measure_area:
        case R.id.menu_measure:
            return PlanActionMode.Measure;
        case R.id.menu_text:
        case R.id.menu_feedback_note:
        case R.id.menu_feedback_todo:
            return PlanActionMode.Note;
        case R.id.menu_select:
            return PlanActionMode.Select;
        case R.id.menu_create:
        case R.id.menu_create_rectangle:
        case R.id.menu_create_polygon:
        case R.id.menu_create_line:
        case R.id.menu_create_stairs:
        case R.id.menu_create_color:
            return PlanActionMode.Draw;
        default:
            return PlanActionMode.None;
        }
    }

    /**
     * Wall-side mapping used by setActiveTool. Plan-only ids such as the measure tools or
     * menu_create_rectangle fall to None, so only door, window, energy, the note tools, the photo
     * texture and select carry a wall mode.
     */
    public WallActionMode getWallActionModeForId(int id) {
        switch (id) {
        case R.id.menu_create_door:
        case R.id.menu_create_window:
        case R.id.menu_create_energy:
            return WallActionMode.Object;
        case R.id.menu_text:
        case R.id.menu_feedback_note:
        case R.id.menu_feedback_todo:
            return WallActionMode.Notes;
        case R.id.menu_texture_photo:
            return WallActionMode.Texture;
        case R.id.menu_select:
            return WallActionMode.Select;
        default:
            return WallActionMode.None;
        }
    }

    /**
     * Encodes a plan mode as a small int for storage, reversed by getActionModeForSavedId. Select,
     * None, null and any other unlisted mode become 0, so a saved Select comes back as None;
     * Measure is stored as 2 and restored as Measure.
     */
    public int getIntValueForActionMode(PlanActionMode mode) {
        if (mode != null) {
            if (mode.equals(PlanActionMode.Draw))
                return 1;
            if (mode.equals(PlanActionMode.Measure))
                return 2;
            if (mode.equals(PlanActionMode.Note))
                return 3;
            if (mode.equals(PlanActionMode.Magnifier))
                return 4;
            if (mode.equals(PlanActionMode.Navigator))
                return 5;
            if (mode.equals(PlanActionMode.Preview))
                return 6;
            if (mode.equals(PlanActionMode.BreakThrough))
                return 7;
        }
        return 0;
    }

    /**
     * Inverse of getIntValueForActionMode for 1 to 7; 0 and any out-of-range value give None.
     */
    public PlanActionMode getActionModeForSavedId(int savedId) {
        switch (savedId) {
        case 1:
            return PlanActionMode.Draw;
        case 2:
            return PlanActionMode.Measure;
        case 3:
            return PlanActionMode.Note;
        case 4:
            return PlanActionMode.Magnifier;
        case 5:
            return PlanActionMode.Navigator;
        case 6:
            return PlanActionMode.Preview;
        case 7:
            return PlanActionMode.BreakThrough;
        default:
            return PlanActionMode.None;
        }
    }

    /**
     * May be null before any tool has been chosen.
     */
    public PlanActionMode getPlanActionMode() {
        return planActionMode;
    }

    /**
     * Only the four measure sub-tool ids have a measure mode; the bare menu_measure icon maps to
     * None.
     */
    public MeasureMode getMeasureModeForId(int id) {
        switch (id) {
        case R.id.menu_measure_point_to_point:
            return MeasureMode.Point2Point;
        case R.id.menu_measure_area:
            return MeasureMode.Area;
        case R.id.menu_measure_angle:
            return MeasureMode.Angle;
        case R.id.menu_measure_single:
            return MeasureMode.Line;
        default:
            return MeasureMode.None;
        }
    }

    /**
     * menu_text maps to the text box and menu_feedback_note to plain text; other ids, including
     * the bare menu_feedback icon, give None.
     */
    public NoteType getNoteTypeForId(int id) {
        switch (id) {
        case R.id.menu_text:
            return NoteType.TextBox;
        case R.id.menu_feedback_note:
            return NoteType.Text;
        case R.id.menu_feedback_todo:
            return NoteType.Todos;
        default:
            return NoteType.None;
        }
    }

    /**
     * Only the four shape tools map to a draw mode; menu_create_color, door, window and energy
     * give None.
     */
    public WallDrawMode getWallDrawModeForId(int id) {
        switch (id) {
        case R.id.menu_create_polygon:
            return WallDrawMode.Polygon;
        case R.id.menu_create_rectangle:
            return WallDrawMode.Rect;
        case R.id.menu_create_stairs:
            return WallDrawMode.Stairs;
        case R.id.menu_create_line:
            return WallDrawMode.Line;
        default:
            return WallDrawMode.None;
        }
    }

    /**
     * Each case sets the modes, highlights the module icon and hands over to the matching onModul
     * method. Tapping the bare create, feedback or texture icon passes NONE so the module reopens
     * with its stored sub-tool, while tapping a sub-tool passes its id so it becomes the stored
     * one. Ids not listed are ignored.
     */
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
            wallActionMode = WallActionMode.Object;
            planActionMode = PlanActionMode.Draw;
            setMenuIconHighlighted(id);
            onModulCreate(NONE, true);
            break;
        case R.id.menu_breakthrough:
            planActionMode = PlanActionMode.BreakThrough;
            setMenuIconHighlighted(id);
            onModulBreakthrough(id, true);
            break;
        case R.id.menu_measure_single:
        case R.id.menu_measure_area:
        case R.id.menu_measure_point_to_point:
        case R.id.menu_measure_angle:
        // The bare measure icon is grouped with its sub-tools, so tapping it stores menu_measure
        // as measureTool; getToolImageResource has no drawable for it, so the measure icon keeps
        // its last image.
        case R.id.menu_measure:
            planActionMode = PlanActionMode.Measure;
            // For sub-tool ids setMenuIconHighlighted matches no case, so backgrounds change only
            // when a bare module icon is tapped; tapping menu_measure_area leaves them as they
            // were.
            setMenuIconHighlighted(id);
            onModulMeasure(id, true);
            break;
        case R.id.menu_feedback:
            wallActionMode = WallActionMode.Notes;
            planActionMode = PlanActionMode.Note;
            setMenuIconHighlighted(id);
            onModulFeedback(NONE, true);
            break;
        case R.id.menu_text:
        case R.id.menu_feedback_note:
        case R.id.menu_feedback_todo:
            wallActionMode = WallActionMode.Notes;
            planActionMode = PlanActionMode.Note;
            setMenuIconHighlighted(id);
            onModulFeedback(id, true);
            break;
        case R.id.menu_create_door:
        case R.id.menu_create_window:
        case R.id.menu_create_energy:
        case R.id.menu_create_rectangle:
        case R.id.menu_create_polygon:
        case R.id.menu_create_line:
        case R.id.menu_create_stairs:
        case R.id.menu_create_color:
            wallActionMode = WallActionMode.Object;
            planActionMode = PlanActionMode.Draw;
            setMenuIconHighlighted(id);
            onModulCreate(id, true);
            break;
        case R.id.menu_texture:
            wallActionMode = WallActionMode.Texture;
            // Texture has no plan mode, so planActionMode is cleared to None.
            planActionMode = PlanActionMode.None;
            setMenuIconHighlighted(id);
            onModulTexture(NONE, true);
            break;
        case R.id.menu_texture_photo:
            wallActionMode = WallActionMode.Texture;
            planActionMode = PlanActionMode.None;
            setMenuIconHighlighted(id);
            onModulTexture(id, true);
            break;
        default:
            break;
        }
    }

    /**
     * Reopens a module from code, reusing that module's stored sub-tool; the mode itself is
     * assigned by the onModul method and setActiveTool. mode must not be null, as switching on a
     * null enum throws NullPointerException; Magnifier, Navigator, Preview and None fall through
     * with no change.
     */
    public void setActionMode(PlanActionMode mode, boolean animate) {
        switch (mode) {
        case Select:
            setMenuIconHighlighted(R.id.menu_select);
            onModulSelect(R.id.menu_select);
            break;
        case Draw:
            setMenuIconHighlighted(R.id.menu_create);
            // Passing the stored createTool keeps it. If it is still NONE, setActiveTool skips
            // activating the icon and reports NONE to the listener when another tool was active.
            onModulCreate(this.createTool, animate);
            break;
        case BreakThrough:
            setMenuIconHighlighted(R.id.menu_breakthrough);
            onModulBreakthrough(this.breakthroughTool, animate);
            break;
        case Measure:
            setMenuIconHighlighted(R.id.menu_measure);
            onModulMeasure(this.measureTool, animate);
            break;
        case Note:
            setMenuIconHighlighted(R.id.menu_feedback);
            onModulFeedback(this.feedbackTool, animate);
            break;
        default:
            break;
        }
    }

    /**
     * With a real id and icon, records the module as highlighted, derives both action modes from
     * the id, clears the activated state of the module icons and activates the given one. It then
     * swaps in the tool's drawable when one exists and, only when the id differs from activeTool,
     * stores it and notifies the listener. onModulSelect passes menu_select, which has no
     * drawable, so the select icon keeps its image while planActionMode becomes Select.
     */
    public void setActiveTool(ImageView modul, int id) {
        if (id != NONE && modul != null) {
            setHighlightedMenu(modul.getId());
            wallActionMode = getWallActionModeForId(id);
            planActionMode = getActionModeForId(id);
            // These icons must already be set by setOrientation; iconTexture is the one allowed to
            // be null.
            iconCreate.setActivated(false);
            iconBreakthrough.setActivated(false);
            iconMeasure.setActivated(false);
            iconSelect.setActivated(false);
            iconFeedback.setActivated(false);
            if (iconTexture != null)
                iconTexture.setActivated(false);
            modul.setActivated(true);
        }
        int img = getToolImageResource(id);
        // NONE here means no drawable, e.g. for menu_select or menu_measure, so the icon's current
        // image stays.
        if (img != NONE) {
            modul.setImageResource(img);
        }
        // The listener also fires with NONE when a previously active tool is replaced by no tool.
        if (activeTool != id) {
            activeTool = id;
            if (onMenuSelectedListener != null)
                onMenuSelectedListener.onMenuSelected(id);
        }
    }

    /**
     * Paints the tapped module icon with bg_menu_item_clicked and the other icons named in that
     * case with bg_toolBarColor, then records the id as highlighted. Only the six bare module ids
     * match; a sub-tool id falls to default and changes nothing, leaving the highlight to
     * setActiveTool.
     */
    public void setMenuIconHighlighted(int id) {
        switch (id) {
        case R.id.menu_create:
            iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
            iconBreakthrough.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            // iconTexture is null when the layout lacks a texture icon, so it is checked before
            // painting.
            if (iconTexture != null)
                iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            setHighlightedMenu(id);
            break;
        case R.id.menu_breakthrough:
            iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconBreakthrough.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
            iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            if (iconTexture != null)
                iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            setHighlightedMenu(id);
            break;
        case R.id.menu_measure:
            iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
            iconBreakthrough.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            if (iconTexture != null)
                iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            setHighlightedMenu(id);
            break;
        case R.id.menu_feedback:
            iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
            iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconBreakthrough.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            if (iconTexture != null)
                iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            setHighlightedMenu(id);
            break;
        case R.id.menu_texture:
            iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            if (iconTexture != null)
                iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
            setHighlightedMenu(id);
            break;
        case R.id.menu_select:
            iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
            iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconBreakthrough.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            if (iconTexture != null)
                iconTexture.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
            setHighlightedMenu(id);
            break;
        default:
            break;
        }
    }

    /**
     * Toggles the create icon and, through setEnabled, the ImageView items of its popup;
     * menuCreate must have been found by setOrientation.
     */
    public void setCreateButtonEnabled(boolean enabled) {
        iconCreate.setEnabled(enabled);
        setEnabled(menuCreate, enabled);
    }

    public void setMeasureButtonEnabled(boolean enabled) {
        iconMeasure.setEnabled(enabled);
        if (!isQuickSketch)                                                 // quick sketch has no measure popup menu
            setEnabled(menuMeasure, enabled);
    }

    /**
     * Requires both iconTexture and menuTexture to be present in the current layout.
     */
    public void setTextureButtonEnabled(boolean enabled) {
        iconTexture.setEnabled(enabled);
        setEnabled(menuTexture, enabled);
    }

    public void setNoteButtonEnabled(boolean enabled) {
        iconFeedback.setEnabled(enabled);
        setEnabled(menuFeedback, enabled);
    }
    
    /**
     * Breakthrough has no popup, so only the icon itself is toggled.
     */
    public void setBreakthroughButtonEnabled(boolean enabled) {
        iconBreakthrough.setEnabled(enabled);
    }

    /**
     * Selects a measure sub-tool by enum and toggles the measure popup as a tap would;
     * onModulMeasure stores the tool and notifies the listener, but the module backgrounds aren't
     * repainted. None does nothing and a null argument throws from the enum switch.
     */
    public void setMeasureMode(MeasureMode measureMode) {
        switch (measureMode) {
        case Angle:
            onModulMeasure(R.id.menu_measure_angle, true);
            break;
        case Area:
            onModulMeasure(R.id.menu_measure_area, true);
            break;
        case Line:
            onModulMeasure(R.id.menu_measure_single, true);
            break;
        case Point2Point:
            onModulMeasure(R.id.menu_measure_point_to_point, true);
            break;
        default:
            break;
        }
    }
    /**
     * Notes counterpart of setMeasureMode, but with animate false, so the feedback popup isn't
     * toggled; only the stored tool, the modes and the icon change.
     */
    public void setNoteType(NoteType noteType) {
        switch (noteType) {
        case Todos:
            onModulFeedback(R.id.menu_feedback_todo, false);
            break;
        case Text:
            onModulFeedback(R.id.menu_feedback_note, false);
            break;
        case TextBox:
            onModulFeedback(R.id.menu_text, false);
            break;
        default:
            break;
        }
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnToolSelectedListener(OnMenuSelectedListener listener) {
        this.onMenuSelectedListener = listener;
    }

    /**
     * Sets the Draw and Object modes, collapses any visible measure, feedback, create and texture
     * popups with the fast animation, then, when animate is true, toggles the create popup with
     * the slow one. A non-NONE id becomes the stored tool; with NONE the stored createTool is
     * reused.
     */
    private void onModulCreate(int id, boolean animate) {
        wallActionMode = WallActionMode.Object;
        planActionMode = PlanActionMode.Draw;
        if (menuMeasure != null && menuMeasure.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuMeasure, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuMeasure.startAnimation(animation);
        }
        if (menuFeedback != null && menuFeedback.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(animation);
        }
        // menuCreate is dereferenced without a null check, so setOrientation must have found
        // frame_menu_create.
        if (menuCreate.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(animation);
        }
        if (menuTexture != null && menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuTexture, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuTexture.startAnimation(animation);
        }
        // planActionMode was just set to Draw, so this holds whenever animate is true and each
        // animated call toggles the popup: collapse if shown, expand if hidden.
        if (animate && (planActionMode == PlanActionMode.Draw || wallActionMode == WallActionMode.Object || createTool == NONE)) {
            // Height is a multiple of the select icon's height: with a 48 px icon it is 192 px
            // normally and 96 px in quick sketch. Before layout getHeight() returns 0, giving a
            // zero height.
            int height = iconSelect.getHeight() * (isQuickSketch ? 2 : 4);
            if (menuCreate.getVisibility() == View.VISIBLE) {
                setToolBarOpen(false);
                MenuAnimation animation = new MenuAnimation(menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuCreate.startAnimation(animation);
            } else {
                setToolBarOpen(true);
                MenuAnimation animation = new MenuAnimation(menuCreate, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                animation.setHeight(height);
                menuCreate.startAnimation(animation);
            }
        }

        // NONE keeps the previously chosen create tool, so tapping the bare create icon reselects
        // the last shape.
        if (id != NONE)
            createTool = id;
        setActiveTool(iconCreate, createTool);
    }

    /**
     * Notes counterpart of onModulCreate: sets the Note and Notes modes, collapses the measure,
     * create and texture popups, toggles the feedback popup when animate is true, then stores and
     * activates the feedback tool.
     */
    private void onModulFeedback(int id, boolean animate) {
        wallActionMode = WallActionMode.Notes;
        planActionMode = PlanActionMode.Note;
        if (menuMeasure != null && menuMeasure.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuMeasure, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuMeasure.startAnimation(animation);
        }
        if (menuCreate.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(animation);
        }
        if (menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuTexture, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuTexture.startAnimation(animation);
        }
        if (animate && (planActionMode == PlanActionMode.Note || wallActionMode == WallActionMode.Notes || feedbackTool == NONE)) {
            // Three rows: with a 48 px icon the popup expands to 144 px.
            int height = iconSelect.getHeight() * 3;
            if (menuFeedback.getVisibility() == View.VISIBLE) {
                setToolBarOpen(false);
                MenuAnimation animation = new MenuAnimation(menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuFeedback.startAnimation(animation);
            } else {
                setToolBarOpen(true);
                MenuAnimation animation = new MenuAnimation(menuFeedback, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                animation.setHeight(height);
                menuFeedback.startAnimation(animation);
            }
        }
        // NONE keeps the last note tool, so the bare feedback icon reselects it.
        if (id != NONE)
            feedbackTool = id;
        setActiveTool(iconFeedback, feedbackTool);
    }
    
    /**
     * Sets BreakThrough, collapses the create and feedback popups when shown, then stores and
     * activates the breakthrough tool; this module has no popup of its own. menuCreate and
     * menuFeedback must both be set.
     */
    private void onModulBreakthrough(int id, boolean animate) {       
        planActionMode = PlanActionMode.BreakThrough;
        if (menuCreate.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(animation);
        }
        if (menuFeedback.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(animation);
        }
        if (id != NONE)
            breakthroughTool = id;
        setActiveTool(iconBreakthrough, breakthroughTool);
    }

    /**
     * Sets Measure, collapses the create, feedback and texture popups, toggles the measure popup
     * outside quick sketch, then stores and activates the measure tool.
     */
    private void onModulMeasure(int id, boolean animate) {
        planActionMode = PlanActionMode.Measure;
        if (menuCreate.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(animation);
        }
        if (menuFeedback.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(animation);
        }
        if (menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuTexture, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuTexture.startAnimation(animation);
        }

        // In quick sketch the popup is never animated; otherwise, since planActionMode was just
        // set to Measure, any animated call toggles it.
        if (animate && !isQuickSketch && (planActionMode == PlanActionMode.Measure || measureTool == NONE)) {
            // Four rows, e.g. 192 px for a 48 px icon.
            int height = iconSelect.getHeight() * 4;
            if (menuMeasure != null && menuMeasure.getVisibility() == View.VISIBLE) {
                setToolBarOpen(false);
                MenuAnimation animation = new MenuAnimation(menuMeasure, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuMeasure.startAnimation(animation);
            } else {
                setToolBarOpen(true);
                MenuAnimation animation = new MenuAnimation(menuMeasure, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                animation.setHeight(height);
                menuMeasure.startAnimation(animation);
            }
        }
        if (id != NONE)
            measureTool = id;
        setActiveTool(iconMeasure, measureTool);
    }

    /**
     * Sets only the Texture wall mode, collapses the measure, create and feedback popups, toggles
     * the texture popup when animate is true, then stores and activates the texture tool.
     * menuMeasure, menuFeedback, menuTexture and iconTexture are used without null checks, so the
     * layout must contain them.
     */
    private void onModulTexture(int id, boolean animate) {
        wallActionMode = WallActionMode.Texture;
        if (menuMeasure.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuMeasure, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuMeasure.startAnimation(animation);
        }
        if (menuCreate.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuCreate, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuCreate.startAnimation(animation);
        }
        if (menuFeedback.getVisibility() == View.VISIBLE) {
            MenuAnimation animation = new MenuAnimation(menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
            menuFeedback.startAnimation(animation);
        }
        if (animate && (wallActionMode == WallActionMode.Texture || textureTool == NONE)) {
            // A single row, so the expanded height equals the select icon's height.
            int height = iconSelect.getHeight() * 1;
            if (menuTexture.getVisibility() == View.VISIBLE) {
                setToolBarOpen(false);
                MenuAnimation animation = new MenuAnimation(menuTexture, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                menuTexture.startAnimation(animation);
            } else {
                setToolBarOpen(true);
                MenuAnimation animation = new MenuAnimation(menuTexture, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, getOrientation());
                animation.setHeight(height);
                menuTexture.startAnimation(animation);
            }
        }
        if (id != NONE)
            textureTool = id;
        setActiveTool(iconTexture, textureTool);
    }

    /**
     * Select has no popup: all popups are closed first, then both modes become Select and
     * setActiveTool activates the select icon.
     */
    private void onModulSelect(int id) {
        closeAllMenus();
        wallActionMode = WallActionMode.Select;
        planActionMode = PlanActionMode.Select;
        setActiveTool(iconSelect, id);
    }

    /**
     * Holds a module icon id such as menu_create, or 0 before anything has been highlighted.
     */
    public int getHighlightedMenu() {
        return highlightedMenu;
    }

    public void setHighlightedMenu(int themenu) {
        this.highlightedMenu = themenu;
    }

    public boolean getToolBarOpen() {
        return isToolBarOpen;
    }

    /**
     * Returns the stored sub-tool for a module id; menu_select returns itself and any unknown id
     * returns createTool, matching setHighlightedTool's default.
     */
    public int getHighlightedTool(int menu) {
        switch (menu) {
        case R.id.menu_create:
            return createTool;
        case R.id.menu_feedback:
            return feedbackTool;
        case R.id.menu_breakthrough:
            return breakthroughTool;
        case R.id.menu_measure:
            return measureTool;
        case R.id.menu_texture:
            return textureTool;
        case R.id.menu_select:
            return R.id.menu_select;
        default:
            return createTool;
        }
    }

    /**
     * Stores a sub-tool without touching any view; setActionMode then reopens the module with it.
     * Select stores nothing and unknown menu ids write createTool.
     */
    public void setHighlightedTool(int currentMenu, int currentTool) {
        switch (currentMenu) {
        case R.id.menu_create:
            this.createTool = currentTool;
            break;
        case R.id.menu_feedback:
            this.feedbackTool = currentTool;
            break;
        case R.id.menu_breakthrough:
            this.breakthroughTool = currentTool;
            break;
        case R.id.menu_measure:
            this.measureTool = currentTool;
            break;
        case R.id.menu_texture:
            this.textureTool = currentTool;
            break;
        case R.id.menu_select:
            break;
        default:
            this.createTool = currentTool;
            break;
        }
    }

    /**
     * Only records the flag; no popup is opened or closed.
     */
    public void setToolBarOpen(boolean isToolBarOpen) {
        this.isToolBarOpen = isToolBarOpen;
    }

    /**
     * Searches the popup's inner_frame when present, otherwise the popup itself, toggles its
     * direct ImageView children, then that searched container. With an inner_frame holding four
     * ImageViews, those four and inner_frame are toggled while the outer frame keeps its state.
     */
    private void setEnabled(ViewGroup vg, boolean enabled) {
        ViewGroup v = (ViewGroup) vg.findViewById(R.id.inner_frame);
        if (v != null)
            vg = v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ImageView)
                child.setEnabled(enabled);
        }
        vg.setEnabled(enabled);
    }

    /**
     * Registers this handler on the same set of ImageViews that setEnabled toggles, so each popup
     * item's taps reach onClick.
     */
    private void setOnClickListeners(ViewGroup vg) {
        ViewGroup v = (ViewGroup) vg.findViewById(R.id.inner_frame);
        if (v != null)
            vg = v;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ImageView)
                child.setOnClickListener(this);
        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Portrait and landscape inflate a bottom or left menu, quick-sketch or full, into the
     * matching container, hide the other containers, reset the hint container's layout params and
     * look up the frames; any other value reuses frames already inside rootView. The module icons
     * are then looked up from menuLeft and wired with the popup items. Each portrait or landscape
     * call inflates and adds a fresh menu view and points the fields at it.
     */
    public void setOrientation(int orientation, boolean isQuicksketch) {
        this.orientation = orientation;
        this.isQuickSketch=isQuicksketch;
        
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (orientation == ConstantsUtils.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            if(isQuicksketch) {
                // Quick-sketch portrait: the quick-sketch bottom container is pinned to the parent
                // bottom and shown while the other three toolbar containers are hidden.
                RelativeLayout origin =  rootView.findViewById(R.id.qs_bootomLLView);
                origin.setLayoutParams(params);

                 rootView.findViewById(R.id.qs_bootomLLView).setVisibility(View.VISIBLE);
                 rootView.findViewById(R.id.bootomLLView).setVisibility(View.GONE);
                 rootView.findViewById(R.id.qs_LeftLLView).setVisibility(View.GONE);
                 rootView.findViewById(R.id.LeftLLView).setVisibility(View.GONE);

                // Inflated without a parent, so its layout params are set explicitly after it is
                // added.
                setChild(layoutInflater.inflate(R.layout.include_quick_sketch_bottom_menu, null));
                origin.addView(getChild());

                RelativeLayout holder =  rootView.findViewById(R.id.plan_hintLayoutContainer);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.setMargins(0,0,0,0);
                // No RIGHT_OF rule here, unlike the landscape branches, since the toolbar sits
                // below rather than beside the hint container.
                holder.setLayoutParams(params2);
            } else {
                RelativeLayout origin =  rootView.findViewById(R.id.bootomLLView);
                origin.setLayoutParams(params);

                 rootView.findViewById(R.id.bootomLLView).setVisibility(View.VISIBLE);
                 rootView.findViewById(R.id.qs_bootomLLView).setVisibility(View.GONE);
                 rootView.findViewById(R.id.LeftLLView).setVisibility(View.GONE);
                 rootView.findViewById(R.id.qs_LeftLLView).setVisibility(View.GONE);

                setChild(layoutInflater.inflate(R.layout.include_plan_bottom_menu, null));
                origin.addView(getChild());

                RelativeLayout holder =  rootView.findViewById(R.id.plan_hintLayoutContainer);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.setMargins(0,0,0,0);
                holder.setLayoutParams(params2);

                // Only the full layouts provide measure and texture popups; the quick-sketch
                // branches leave these fields unchanged.
                menuMeasure = getChild().findViewById(R.id.frame_menu_measure);
                menuTexture = getChild().findViewById(R.id.frame_menu_texture);
            }  
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // Pins the inflated menu to the bottom of its container at full width.
            getChild().setLayoutParams(params3);
            // Portrait menus keep their icons in frame_menu_bottom, landscape ones in
            // frame_menu_left.
            menuLeft = getChild().findViewById(R.id.frame_menu_bottom);
            menuCreate = getChild().findViewById(R.id.frame_menu_create);
            menuFeedback = getChild().findViewById(R.id.frame_menu_feedback);
        } else if (orientation == ConstantsUtils.ORIENTATION_LANDSCAPE) {
            // Landscape containers are full height and pinned to the left edge.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            if(isQuicksketch) {
                // The quick-sketch left container is shown and the quick-sketch bottom one hidden.
                RelativeLayout origin =  rootView.findViewById(R.id.qs_LeftLLView);
                
                 rootView.findViewById(R.id.qs_bootomLLView).setVisibility(View.GONE);
                 rootView.findViewById(R.id.qs_LeftLLView).setVisibility(View.VISIBLE);

                setChild(layoutInflater.inflate(R.layout.include_quick_sketch_left_menu, null));
                origin.addView(getChild());

                RelativeLayout holder =  rootView.findViewById(R.id.plan_hintLayoutContainer);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.setMargins(0,0,0,0);
                // The hint container is placed to the right of the visible left toolbar.
                params2.addRule(RelativeLayout.RIGHT_OF, R.id.qs_LeftLLView);
                holder.setLayoutParams(params2);
            } else {
                RelativeLayout origin =  rootView.findViewById(R.id.LeftLLView);
                origin.setLayoutParams(params);

                 rootView.findViewById(R.id.bootomLLView).setVisibility(View.GONE);
                 rootView.findViewById(R.id.LeftLLView).setVisibility(View.VISIBLE);

                setChild(layoutInflater.inflate(R.layout.include_plan_left_menu_orient, null));
                origin.addView(getChild());

                RelativeLayout holder =  rootView.findViewById(R.id.plan_hintLayoutContainer);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params2.setMargins(0,0,0,0);
                params2.addRule(RelativeLayout.RIGHT_OF, R.id.LeftLLView);
                holder.setLayoutParams(params2);
                menuMeasure = getChild().findViewById(R.id.frame_menu_measure);
                menuTexture = getChild().findViewById(R.id.frame_menu_texture);
            }  
            
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            getChild().setLayoutParams(params3);
          

            menuLeft = getChild().findViewById(R.id.frame_menu_left);
            menuCreate = getChild().findViewById(R.id.frame_menu_create);
            menuFeedback = getChild().findViewById(R.id.frame_menu_feedback);
        } else {
            // Any other orientation value: frames are taken from views already inside rootView
            // instead of being inflated.
            menuLeft = rootView.findViewById(R.id.frame_menu_left);
            menuCreate = rootView.findViewById(R.id.frame_menu_create);
            if(isQuicksketch) {
                // In quick sketch the create popup's content is replaced by the quick-sketch draw
                // menu, discarding what the layout had there.
                View v = layoutInflater.inflate(R.layout.include_quicksketch_draw_menu_create, null);
                menuCreate.removeAllViews();
                menuCreate.addView(v);
            }
            menuMeasure = rootView.findViewById(R.id.frame_menu_measure);
            menuFeedback = rootView.findViewById(R.id.frame_menu_feedback);
            menuTexture = rootView.findViewById(R.id.frame_menu_texture);
        }
        // Icons come from menuLeft, so one of the branches above must have found it or these
        // lookups throw.
        iconSelect = (ImageView) menuLeft.findViewById(R.id.menu_select);
        iconSelect.setSelected(true);
        iconSelect.setOnClickListener(this);
        iconCreate = (ImageView) menuLeft.findViewById(R.id.menu_create);
        iconCreate.setSelected(true);
        iconCreate.setOnClickListener(this);
        iconFeedback = (ImageView) menuLeft.findViewById(R.id.menu_feedback);
        iconFeedback.setSelected(true);
        iconFeedback.setOnClickListener(this);
        iconBreakthrough = (ImageView) menuLeft.findViewById(R.id.menu_breakthrough);
        iconBreakthrough.setSelected(true);
        iconBreakthrough.setOnClickListener(this);
        // In quick sketch the breakthrough icon is forced visible; otherwise it keeps the layout's
        // visibility.
        if (isQuicksketch) {
            iconBreakthrough.setVisibility(View.VISIBLE);
        }
        
        iconMeasure = (ImageView) menuLeft.findViewById(R.id.menu_measure);
        iconMeasure.setSelected(true);
        iconMeasure.setOnClickListener(this);
        // Null when the layout has no texture icon; the null checks throughout the class rely on
        // that.
        iconTexture = (ImageView) menuLeft.findViewById(R.id.menu_texture);

        if (iconTexture != null) {
            iconTexture.setSelected(true);
            iconTexture.setOnClickListener(this);
        }
       
        // Measure popup items aren't wired in quick sketch, matching onModulMeasure never opening
        // that popup there.
        if (menuMeasure != null && !isQuicksketch)
            setOnClickListeners(menuMeasure);
        
        if (menuTexture != null)
            setOnClickListeners(menuTexture);
        
        if (menuCreate != null)

            setOnClickListeners(menuCreate);
        if (menuFeedback != null)

            setOnClickListeners(menuFeedback);

        // Also wires the module icons found directly in menuLeft or its inner_frame;
        // setOnClickListener keeps one listener per view, so repeating it has no further effect.
        setOnClickListeners(menuLeft);
    }

    /**
     * Only stores the root view and context; no view is looked up until setOrientation runs.
     */
    public MenuModulHandler(View view, Context context) {
        mContext = context;
        rootView = view;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    /**
     * The menu view inflated by the latest portrait or landscape setOrientation; the other branch
     * doesn't replace it.
     */
    public View getChild() {
        return child;
    }

    public void setChild(View child) {
        this.child = child;
    }

    /**
     * Maps a tool id to the drawable shown on its module icon; menu_create shares the line tool's
     * drawable and the polygon tool uses the measure_multi one. Ids with no drawable, such as
     * menu_select or menu_measure, return NONE so setActiveTool keeps the current image.
     */
    private int getToolImageResource(int id) {
        switch (id) {
        case R.id.menu_breakthrough:
            return R.drawable.ic_menu_modul_breakthrough;
        case R.id.menu_measure_single:
            return R.drawable.ic_menu_modul_measure_single;
        case R.id.menu_measure_point_to_point:
            return R.drawable.ic_menu_modul_measure_point_to_point;
        case R.id.menu_measure_area:
            return R.drawable.ic_menu_modul_measure_area;
        case R.id.menu_measure_angle:
            return R.drawable.ic_menu_modul_measure_angle;
        case R.id.menu_feedback_note:
            return R.drawable.ic_menu_modul_feedback;
        case R.id.menu_feedback_todo:
            return R.drawable.ic_menu_modul_todo;

        case R.id.menu_text:
            return R.drawable.ic_menu_modul_textbox;
        case R.id.menu_create_door:
            return R.drawable.ic_menu_modul_create_door;
        case R.id.menu_create_window:
            return R.drawable.ic_menu_modul_create_window;
        case R.id.menu_create_energy:
            return R.drawable.ic_menu_modul_create_energy;
        case R.id.menu_texture_photo:
            return R.drawable.ic_menu_modul_photos;
        case R.id.menu_create_polygon:
            return R.drawable.ic_menu_modul_measure_multi;
        case R.id.menu_create_rectangle:
            return R.drawable.ic_menu_modul_create_rectangle;
        case R.id.menu_create:
        case R.id.menu_create_line:
            return R.drawable.ic_menu_modul_create_line;
        case R.id.menu_create_stairs:
            return R.drawable.ic_menu_modul_create_stairs;
        case R.id.menu_create_color:
            return R.drawable.ic_menu_modul_create_color;
        default:
            return NONE;
        }
    }
}
