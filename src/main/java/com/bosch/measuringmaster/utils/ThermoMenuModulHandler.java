/*
 * Drives the thermo toolbar: it lays out the menu for the current orientation, handles clicks on
 * its icons, remembers the last sub-tool picked in each group and reports the active tool to one
 * listener. setOrientation must run first, because it inflates the menu, finds the four main icons
 * and the feedback submenu, and registers this handler as their click listener; most other methods
 * dereference those fields without null checks. Clicks and setActionMode both go to the onModul
 * handlers, which set planActionMode, collapse the feedback submenu and end in setActiveTool.
 * Action modes are also mapped to small int codes for saving and back.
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

/**
 * Handles all the menu states for the menu modul
 * in thermo mode
 */
public class ThermoMenuModulHandler implements View.OnClickListener {


    /**
     * -----------------------------------------------------------------------
     * Member Variables
     * -----------------------------------------------------------------------
     */

    private static final int NONE = 0;
    /**
     * Last sub-tool view id chosen in the feedback group; NONE until one is picked, and reused
     * when the group is reopened with NONE.
     */
    private int feedbackTool = NONE;
    /**
     * Last tool id chosen in the create group; onModulCreate reuses it when called with NONE.
     */
    private int createTool = NONE;
    /**
     * Last tool id chosen in the highlighter group, reused the same way as createTool.
     */
    private int highlighterTool = NONE;

    /** The layout for the whole thermo ui (including the hint layouts) **/
    private View rootView = null;
    /**
     * One of the ConstantsUtils orientation values stored by setOrientation and passed to every
     * MenuAnimation.
     */
    private int orientation;
    /**
     * Only stored and returned here.
     */
    private int displayWidth;

    /** The child view which contains the drawn menu **/
    private View child = null;
    /**
     * Holds the four main icons; in portrait this is the bottom frame, not a left one.
     */
    private ViewGroup menuLeft = null;
    /**
     * Collapsible submenu holding the feedback sub-tools; only closeAllMenus and setOrientation
     * check it for null.
     */
    private ViewGroup menuFeedback = null;

    /**
     * View id of the main icon last marked as highlighted, written by setMenuIconHighlighted and
     * setActiveTool.
     */
    private int highlightedMenu;

    private ImageView iconSelect = null;
    private ImageView iconCreate = null;
    private ImageView iconFeedback = null;
    private ImageView iconHighlighter = null;

    /**
     * Last id passed to setActiveTool; compared against the next id so the listener hears each
     * change once.
     */
    private int activeTool = NONE;

    /**
     * Null until the first click or mode change sets it.
     */
    private PlanActionMode planActionMode;
    private Context mContext = null;

    /**
     * Starts true, before any menu has been toggled.
     */
    private boolean isToolBarOpen = true;

    public ThermoMenuModulHandler(View rootView, Context context) {
        this.mContext = context;
        this.rootView = rootView;
    }


    /**
     * -----------------------------------------------------------------------
     * Member Functions
     * -----------------------------------------------------------------------
     */

    /**
     * Closes every menu
     */
    public void closeAllMenus() {

        // The null check lets this run before setOrientation has found the submenu; a hidden
        // submenu is not animated again.
        if (menuFeedback != null && menuFeedback.getVisibility() == View.VISIBLE) {
            final MenuAnimation anim = new MenuAnimation(menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, this.getOrientation());
            menuFeedback.startAnimation(anim);
        }
        // The flag is cleared even when nothing was open.
        setToolBarOpen(false);
    }

    /**
     * All three feedback sub-tools map to Note; ids with no case, including the main menu_feedback
     * icon, give None.
     */
    public PlanActionMode getActionModeForId(int id) {
        switch (id) {
            case R.id.menu_select:
                return PlanActionMode.Select;
            case R.id.menu_create:
                return PlanActionMode.CrossHair;
            case R.id.menu_highlighter:
                return PlanActionMode.Highlighter;
            case R.id.menu_feedback_note:
                return PlanActionMode.Note;
            case R.id.menu_feedback_todo:
                return PlanActionMode.Note;
            case R.id.menu_text:
                return PlanActionMode.Note;
            case R.id.menu_measure:
                return PlanActionMode.Measure;
            default:
                return PlanActionMode.None;
        }
    }

    /**
     * Encodes a mode for saving, the inverse of getActionModeForSavedId: CrossHair 1, Measure 2,
     * Note 3, Magnifier 4, Highlighter 5. Null, Select and any other mode give 0, which decodes to
     * None, so Select comes back as None after a round trip.
     */
    public int getIntValueForActionMode(PlanActionMode mode) {
        if (mode != null) {
            if (mode.equals(PlanActionMode.CrossHair)) {
                return 1;
            }

            if (mode.equals(PlanActionMode.Measure)) {
                return 2;
            }

            if (mode.equals(PlanActionMode.Note)) {
                return 3;
            }

            if (mode.equals(PlanActionMode.Magnifier)) {
                return 4;
            }

            if (mode.equals(PlanActionMode.Highlighter)) {
                return 5;
            }

        }
        return 0;
    }

    /**
     * Codes outside 0 to 5 also decode to None.
     */
    public PlanActionMode getActionModeForSavedId(int id) {
        switch (id) {
            case 0:
                return PlanActionMode.None;
            case 1:
                return PlanActionMode.CrossHair;
            case 2:
                return PlanActionMode.Measure;
            case 3:
                return PlanActionMode.Note;
            case 4:
                return PlanActionMode.Magnifier;
            case 5:
                return PlanActionMode.Highlighter;
            default:
                return PlanActionMode.None;
        }

    }

    public PlanActionMode getPlanActionMode() {
        return this.planActionMode;
    }

    /**
     * Only the three feedback sub-tool ids have a note type; every other id gives None.
     */
    public NoteType getNoteTypeForId(int id) {
        switch (id) {
            case R.id.menu_feedback_note:
                return NoteType.Text;
            case R.id.menu_feedback_todo:
                return NoteType.Todos;
            case R.id.menu_text:
                return NoteType.TextBox;
            default:
                return NoteType.None;
        }
    }

    @Override
    public void onClick(View v) {
        // Each case sets planActionMode, then highlights and dispatches; the onModul handler sets
        // the mode again itself.
        final int id = v.getId();
        switch (id) {
            case R.id.menu_select:
                planActionMode = PlanActionMode.Select;
                setMenuIconHighlighted(id);
                onModulSelect(id);
                break;

            case R.id.menu_create:
                planActionMode = PlanActionMode.CrossHair;
                setMenuIconHighlighted(id);
                onModulCreate(id);
                break;

            case R.id.menu_feedback:
                planActionMode = PlanActionMode.Note;
                setMenuIconHighlighted(id);
                // NONE makes the handler keep the remembered feedbackTool, so tapping the group
                // icon reopens the last sub-tool.
                onModulFeedback(NONE, true);
                break;

            case R.id.menu_highlighter:
                planActionMode = PlanActionMode.Highlighter;
                setMenuIconHighlighted(id);
                onModulHighlighter(id);
                break;

            // The three sub-tools share one path; their id becomes the remembered feedbackTool.
            // setMenuIconHighlighted has no case for them, so icon backgrounds stay as they were.
            case R.id.menu_feedback_note:
            case R.id.menu_feedback_todo:
            case R.id.menu_text:
                planActionMode = PlanActionMode.Note;
                setMenuIconHighlighted(id);
                onModulFeedback(id, true);
                break;

            default:
                break;
        }
    }

    /**
     * Runs the same highlight and handler pair as onClick without a view. addModus must not be
     * null, since a switch on a null enum throws NullPointerException. Measure, Magnifier and None
     * reach the default case and change nothing.
     */
    public void setActionMode(PlanActionMode addModus, boolean keepMenuOpened) {

        switch (addModus) {
            case CrossHair:
                setMenuIconHighlighted(R.id.menu_create);
                onModulCreate(R.id.menu_create);
                break;

            case Highlighter:
                setMenuIconHighlighted(R.id.menu_highlighter);
                onModulHighlighter(R.id.menu_highlighter);
                break;

            case Note:
                setMenuIconHighlighted(R.id.menu_feedback);
                // keepMenuOpened only takes effect here: true toggles the feedback submenu open or
                // closed.
                onModulFeedback(feedbackTool, keepMenuOpened);
                break;

            case Select:
                setMenuIconHighlighted(R.id.menu_select);
                onModulSelect(R.id.menu_select);
                break;

            default:
                break;
        }
    }

    public void setMeasureMode(MeasureMode mode) {
    }

    public void setActiveTool(ImageView menuIcon, int id) {
        if (id != NONE) {
            setHighlightedMenu(menuIcon.getId());
            planActionMode = getActionModeForId(id);
            iconCreate.setActivated(false);
            iconSelect.setActivated(false);
            iconFeedback.setActivated(false);
            iconHighlighter.setActivated(false);
            menuIcon.setActivated(true);
        }
        int resource = getToolImageResource(id);
        // Zero, returned for select and unknown ids, keeps the icon's current image.
        if (resource != 0) {
            menuIcon.setImageResource(resource);
        }
        // Repeating the same tool sends no second notification.
        if (this.activeTool != id) {
            this.activeTool = id;
            if (onMenuSelectedListener != null) {
                onMenuSelectedListener.onMenuSelected(this.activeTool);
            }
        }
    }

    /**
     * Gives the chosen main icon the clicked background colour and the other three the toolbar
     * colour; any other id, such as a feedback sub-tool, changes nothing.
     */
    public void setMenuIconHighlighted(int itemId) {
        switch (itemId) {
            case R.id.menu_create:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                iconHighlighter.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));

                setHighlightedMenu(itemId);
                break;

            case R.id.menu_feedback:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                iconHighlighter.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));

                setHighlightedMenu(itemId);
                break;

            case R.id.menu_highlighter:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconHighlighter.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));

                setHighlightedMenu(itemId);
                break;

            case R.id.menu_select:
                iconSelect.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_menu_item_clicked));
                iconCreate.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconHighlighter.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));
                iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_toolBarColor));

                setHighlightedMenu(itemId);
                break;

            default:
                break;
        }
    }

    /**
     * Switches the feedback sub-tool with keepMenuOpened false, so the submenu is not expanded,
     * though a visible one is still collapsed. A null type throws NullPointerException in the
     * switch.
     */
    public void setNoteType(NoteType type) {

        switch (type) {
            case Text:
                onModulFeedback(R.id.menu_feedback_note, false);
                break;

            case Todos:
                onModulFeedback(R.id.menu_feedback_todo, false);
                break;

            case TextBox:
                onModulFeedback(R.id.menu_text, false);
                break;

            default:
                break;
        }
    }

    /**
     * At most one listener; when null, tool changes go unreported.
     */
    private OnMenuSelectedListener onMenuSelectedListener;

    /**
     * Sets the current on menu selected listener
     */
    public void setOnToolSelectedListener(OnMenuSelectedListener listener) {
        // Replaces any earlier listener; passing null stops notifications.
        onMenuSelectedListener = listener;
    }

    /**
     * Handles when the create toolbar icon is pressed
     */
    private void onModulCreate(int id) {

        // Requires setOrientation to have run, since menuFeedback is dereferenced without a null
        // check.
        planActionMode = PlanActionMode.CrossHair;
        if (this.menuFeedback.getVisibility() == View.VISIBLE) {
            final MenuAnimation anim = new MenuAnimation(this.menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, this.getOrientation());
            this.menuFeedback.startAnimation(anim);
        }
        // NONE keeps the remembered createTool, so the earlier choice is restored.
        if (id != NONE) {
            createTool = id;
        }
        setActiveTool(iconCreate, createTool);
    }

    /**
     * Handles when the highlighter toolbar icon is pressed
     */
    private void onModulHighlighter(int id) {

        // Same steps as onModulCreate, for the highlighter group.
        planActionMode = PlanActionMode.Highlighter;
        if (this.menuFeedback.getVisibility() == View.VISIBLE) {
            final MenuAnimation anim = new MenuAnimation(this.menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, this.getOrientation());
            this.menuFeedback.startAnimation(anim);
        }
        if (id != NONE) {
            highlighterTool = id;
        }
        setActiveTool(iconHighlighter, highlighterTool);
    }

    /**
     * Handles when the feedback toolbar icon is pressed
     */
    private void onModulFeedback(int id, boolean keepMenuOpened) {

        // Starts like the other handlers: set Note and collapse a visible submenu.
        planActionMode = PlanActionMode.Note;
        if (this.menuFeedback.getVisibility() == View.VISIBLE) {
            final MenuAnimation anim = new MenuAnimation(this.menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, this.getOrientation());
            this.menuFeedback.startAnimation(anim);
        }
        // With keepMenuOpened, toggles the submenu: a visible one is collapsed slowly and the
        // toolbar marked closed, otherwise it expands and the toolbar is marked open.
        if (keepMenuOpened) {
            if (planActionMode == PlanActionMode.Note || (feedbackTool == NONE)) {
                // The expanded height is three select icons tall; a 48 px icon gives 144 px, and 0
                // if the icon has not been laid out yet.
                final int contentHeight = (this.iconSelect.getHeight() * 3);
                if (this.menuFeedback.getVisibility() == View.VISIBLE) {
                    setToolBarOpen(false);
                    final MenuAnimation anim = new MenuAnimation(this.menuFeedback, MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext, this.getOrientation());
                    this.menuFeedback.startAnimation(anim);

                } else {
                    setToolBarOpen(true);
                    final MenuAnimation anim = new MenuAnimation(this.menuFeedback, MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext, this.getOrientation());
                    anim.setHeight(contentHeight);
                    menuFeedback.startAnimation(anim);
                }
            }
        }
        // A specific sub-tool id is remembered; NONE keeps the previous one for setActiveTool.
        if (id != NONE) {
            feedbackTool = id;
        }
        setActiveTool(iconFeedback, feedbackTool);
    }

    /**
     * Handles when the select toolbar icon is pressed
     */
    private void onModulSelect(int id) {

        // Closing first collapses the feedback submenu and clears the toolbar flag; Select has no
        // sub-tools, so the id goes straight to setActiveTool.
        closeAllMenus();
        planActionMode = PlanActionMode.Select;
        setActiveTool(iconSelect, id);
    }

    @SuppressWarnings("static-access")
    public int getOrientation() {
        return orientation;
    }

    public int getHighlightedMenu() {
        return highlightedMenu;
    }

    public void setHighlightedMenu(int highlightedMenu) {
        this.highlightedMenu = highlightedMenu;
    }

    public boolean getToolBarOpen() {
        return isToolBarOpen;
    }

    /**
     * Returns the remembered sub-tool of a group; select has none and returns its own id, and
     * unknown ids fall back to createTool.
     */
    public int getHighlightedTool(int barItemId) {
        switch (barItemId) {

            case R.id.menu_create:
                return this.createTool;

            case R.id.menu_feedback:
                return this.feedbackTool;

            case R.id.menu_highlighter:
                return this.highlighterTool;

            case R.id.menu_select:
                return R.id.menu_select;
            default:
                return this.createTool;
        }
    }

    /**
     * Writes what the onModul handlers reuse when called with NONE; select is ignored and unknown
     * ids overwrite createTool.
     */
    public void setHighlightedTool(int barItemId, int toolId) {
        switch (barItemId) {

            case R.id.menu_create:
                this.createTool = toolId;
                break;

            case R.id.menu_feedback:
                this.feedbackTool = toolId;
                break;

            case R.id.menu_highlighter:
                this.highlighterTool = toolId;
                break;

            case R.id.menu_select:
                break;
            default:
                this.createTool = toolId;
                break;
        }
    }

    public void setToolBarOpen(boolean isToolBarOpen) {
        this.isToolBarOpen = isToolBarOpen;
    }

    /**
     * Registers this handler on the direct ImageView children of the group, or of its inner_frame
     * child when one exists; deeper views are not reached.
     */
    private void setOnClickListeners(ViewGroup group) {

        final ViewGroup inner = (ViewGroup) group.findViewById(R.id.inner_frame);
        if (inner != null) {
            group = inner;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            final View v = group.getChildAt(i);
            if (v instanceof ImageView) {
                v.setOnClickListener(this);
            }
        }
    }

    @SuppressWarnings("static-access")
    public void setOrientation(int orientation) {

        // Each call inflates a new menu and adds it to the container. Portrait shows the bottom
        // container and hides the left one; landscape does the reverse and places the hint
        // container to the right of the left bar.
        this.orientation = orientation;
        final LayoutInflater inflater = (LayoutInflater) mContext
            .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        if (orientation == ConstantsUtils.ORIENTATION_PORTRAIT) {


            // set params for llview thermo_bootomLLView
            final RelativeLayout.LayoutParams paramsBottomGroup = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsBottomGroup.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // add view to thermo_bootomLLView
            final RelativeLayout bottomGroup = (RelativeLayout) rootView
                .findViewById(R.id.thermo_bootomLLView);
            bottomGroup.setLayoutParams(paramsBottomGroup);
            rootView.findViewById(R.id.thermo_bootomLLView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.thermo_LeftLLView).setVisibility(View.GONE);

            // Inflated with a null parent, so its layout params are set by hand below before the
            // menu is positioned.
            setChild(inflater.inflate(R.layout.include_thermo_bottom_menu,
                null));
            bottomGroup.addView(getChild());

            final RelativeLayout.LayoutParams paramsMenu = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsMenu.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            getChild().setLayoutParams(paramsMenu);
            this.menuLeft = (ViewGroup) getChild().findViewById(
                R.id.frame_menu_bottom);
            this.menuFeedback = (ViewGroup) rootView
                .findViewById(R.id.frame_menu_feedback);
        } else if (orientation == ConstantsUtils.ORIENTATION_LANDSCAPE) {

            final RelativeLayout llView = (RelativeLayout) rootView.findViewById(R.id.thermo_LeftLLView);

            rootView.findViewById(R.id.thermo_bootomLLView).setVisibility(View.GONE);
            rootView.findViewById(R.id.thermo_LeftLLView).setVisibility(View.VISIBLE);

            setChild(inflater.inflate(R.layout.include_thermo_left_menu, null));
            llView.addView(getChild());

            final RelativeLayout.LayoutParams paramsMenu = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            paramsMenu.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            getChild().setLayoutParams(paramsMenu);

            this.menuLeft = (ViewGroup) getChild().findViewById(
                R.id.frame_menu_left);
            this.menuFeedback = (ViewGroup) rootView
                .findViewById(R.id.frame_menu_feedback);

            final RelativeLayout thermoHintContainer = (RelativeLayout) rootView
                .findViewById(R.id.thermo_hintLayoutContainer);
            final RelativeLayout.LayoutParams paramsHintContainer = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsHintContainer.setMargins(0, 0, 0, 0);
            // Keeps hints from sitting under the left menu bar.
            paramsHintContainer.addRule(RelativeLayout.RIGHT_OF, R.id.thermo_LeftLLView);
            thermoHintContainer.setLayoutParams(paramsHintContainer);

        } else {


            // Any other orientation value inflates nothing and uses frames already present in
            // rootView.
            this.menuLeft = (ViewGroup) rootView.findViewById(R.id.frame_menu_left);
            this.menuFeedback = (ViewGroup) rootView.findViewById(R.id.frame_menu_feedback);
        }

        // These four ids must exist in whichever menu was chosen, or the calls below throw
        // NullPointerException.
        this.iconSelect = (ImageView) this.menuLeft.findViewById(R.id.menu_select);
        this.iconSelect.setSelected(true);
        this.iconSelect.setOnClickListener(this);

        this.iconCreate = (ImageView) this.menuLeft.findViewById(R.id.menu_create);
        this.iconCreate.setSelected(true);
        this.iconCreate.setOnClickListener(this);

        this.iconHighlighter = (ImageView) this.menuLeft.findViewById(R.id.menu_highlighter);
        this.iconHighlighter.setSelected(true);
        this.iconHighlighter.setOnClickListener(this);

        this.iconFeedback = (ImageView) this.menuLeft.findViewById(R.id.menu_feedback);
        this.iconFeedback.setSelected(true);
        this.iconFeedback.setOnClickListener(this);

        // The submenu is optional, but menuLeft must have been found.
        if (menuFeedback != null) {
            setOnClickListeners(menuFeedback);
        }
        // Also covers any other ImageView children of the bar besides the four icons.
        setOnClickListeners(this.menuLeft);
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public View getChild() {
        return child;
    }

    public void setChild(View child) {
        this.child = child;
    }

    /**
     * Drawable shown on a group icon for a given tool id; 0 tells setActiveTool to keep the
     * current image.
     */
    private int getToolImageResource(int id) {
        switch (id) {
            case R.id.menu_create:
                return R.drawable.ic_menu_modul_create_thermo;
            case R.id.menu_feedback_note:
                return R.drawable.ic_menu_modul_feedback;
            case R.id.menu_feedback_todo:
                return R.drawable.ic_menu_modul_todo;
            case R.id.menu_highlighter:
                return R.drawable.ic_menu_modul_create_highlighter;
            case R.id.menu_angle:
                return R.drawable.ic_menu_modul_measure_angle;
            case R.id.menu_rectangle:
                return R.drawable.ic_menu_modul_create_rectangle;
            case R.id.menu_text:
                return R.drawable.ic_menu_modul_textbox;
            case R.id.menu_select:
                return 0;
            default:
                return 0;
        }
    }
}
