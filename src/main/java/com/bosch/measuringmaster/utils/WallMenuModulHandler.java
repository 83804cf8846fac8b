/*
 * Drives the wall and plan editor toolbar: a row or column of top-level icons (select, create,
 * measure, feedback, texture), each of which opens a collapsible panel of sub-tool icons, and
 * keeps the current PlanActionMode and WallActionMode in step with what the user taps.
 * setOrientation must run before anything else, because it inflates the bottom or left menu
 * layout, looks up the panels and icons, and registers this object as their click listener. Clicks
 * arrive in onClick, which sets the modes, highlights the top-level icon and calls one onModul
 * method. That method collapses the other panels, toggles its own with MenuAnimation, remembers
 * the chosen sub-tool and ends in setActiveTool, which updates the icon state and image and tells
 * the OnMenuSelectedListener when the tool changes. The lookup methods translate menu ids and
 * saved integers to and from the mode enums for callers that persist or react to the selection.
 */
package com.bosch.measuringmaster.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.MeasureMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.TextureType;
import com.bosch.measuringmaster.enums.WallActionMode;
import com.bosch.measuringmaster.enums.WallDrawMode;

public class WallMenuModulHandler implements View.OnClickListener {

	/**
	 * Top-level icon strip; in portrait it is the bottom frame and otherwise the left frame, and
	 * it holds the five module icons.
	 */
	private ViewGroup menuLeft = null;
	/**
	 * Sub-tool panels for each module, animated open and closed; menuTexture may be null when the
	 * inflated layout has no texture frame, so every use of it outside the module's own handler
	 * checks for null.
	 */
	private ViewGroup menuCreate = null;
	private ViewGroup menuMeasure = null;
	private ViewGroup menuFeedback = null;
	private ViewGroup menuTexture = null;

	private ImageView iconSelect = null;
	/**
	 * Last sub-tool menu id chosen in each module, or 0 while none has been chosen; reopening a
	 * module via its top-level icon reuses this value.
	 */
	private int createTool = 0;
	private int feedbackTool = 0;
	private int measureTool = 0;
	private int textureTool = 0;
	private ImageView iconCreate = null;
	private ImageView iconMeasure = null;
	private ImageView iconFeedback = null;
	private ImageView iconTexture = null;

	/**
	 * Tool id most recently passed to setActiveTool, kept only to detect a change so the listener
	 * is notified once per distinct tool.
	 */
	private int activeTool = 0;

	private Context mContext = null;

	private int orientation;
	private PlanActionMode planActionMode;
	private WallActionMode wallActionMode;
	private int displayWidth;
	/**
	 * Sentinel passed by top-level icon clicks meaning "keep the module's remembered sub-tool"
	 * rather than a real menu id.
	 */
	private static final int NONE = 0;
	private View rootView = null;

	/**
	 * Resource id of the top-level icon last recorded as highlighted, either by
	 * setMenuIconHighlighted or by setActiveTool.
	 */
	private int highlightedMenu;
	/**
	 * Starts true and is only flipped by the panel toggles and closeAllMenus; it records intent,
	 * not what is actually visible on screen.
	 */
	private boolean isToolBarOpen = true;

	private View child = null;
	private OnMenuSelectedListener onMenuSelectedListener;

	/**
	 * Only stores the references; no views are looked up here, so the icon and panel fields stay
	 * null until setOrientation is called.
	 */
	public WallMenuModulHandler(View rootView, Context context) {
		this.mContext = context;
		this.rootView = rootView;

	}

	/**
	 * Collapses every panel that is currently visible using the fast animation, skipping any panel
	 * the layout did not provide, and marks the toolbar closed even when no panel was open.
	 */
	public void closeAllMenus() {

		if (menuCreate != null && menuCreate.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuCreate,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuCreate.startAnimation(a);
		}
		if (menuFeedback != null && menuFeedback.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuFeedback,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuFeedback.startAnimation(a);
		}
		if (menuMeasure != null && menuMeasure.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuMeasure,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuMeasure.startAnimation(a);
		}
		if (menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuTexture,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuTexture.startAnimation(a);
		}
		setToolBarOpen(false);
	}

	/**
	 * Maps a sub-tool or select id to the plan mode it implies; text and feedback ids give Note,
	 * measure ids give Measure, create ids give Draw, and any other id, including top-level module
	 * ids and 0, gives None.
	 */
	public PlanActionMode getActionModeForId(int id) {
		switch (id) {
			case R.id.menu_text:
			case R.id.menu_feedback_note:
			case R.id.menu_feedback_todo:
				return PlanActionMode.Note;
			case R.id.menu_measure_single:
			case R.id.menu_measure_angle:
			case R.id.menu_measure_point_to_point:
			case R.id.menu_measure_area:
				return PlanActionMode.Measure;

			case R.id.menu_create_color:
			case R.id.menu_create_rectangle:
			case R.id.menu_create_line:
			case R.id.menu_create_polygon:
			case R.id.menu_create_stairs:
				return PlanActionMode.Draw;

			case R.id.menu_select:
				return PlanActionMode.Select;
		}
		return PlanActionMode.None;
	}

	// accepts both menu ids and the saved int values of the modes
	public WallActionMode getWallActionModeForId(int id) {
		switch (id) {
			case R.id.menu_text:
			case R.id.menu_feedback_note:
			case R.id.menu_feedback_todo:
			case 2:
				return WallActionMode.Notes;
			case R.id.menu_create_door:
			case R.id.menu_create_window:
			case R.id.menu_create_energy:
			case 1:
				return WallActionMode.Object;
			case R.id.menu_texture_photo:
			case 5:
				return WallActionMode.Texture;
			case 0:
			case R.id.menu_select:
				return WallActionMode.Select;
		}
		return WallActionMode.None;
	}

	/**
	 * Encodes a plan mode as an integer for saving; it is the inverse of getActionModeForSavedId,
	 * e.g. Note gives 3 and 3 restores Note. Select, None and null all give 0, which restores as
	 * None.
	 */
	public int getIntValueForActionMode(PlanActionMode planActionMode) {
		if (planActionMode != null) {
			if (planActionMode.equals(PlanActionMode.Draw)) {
				return 1;
			}
			if (planActionMode.equals(PlanActionMode.Measure)) {
				return 2;
			}
			if (planActionMode.equals(PlanActionMode.Note)) {
				return 3;
			}
			if (planActionMode.equals(PlanActionMode.Magnifier)) {
				return 4;
			}
			if (planActionMode.equals(PlanActionMode.Navigator)) {
				return 5;
			}
			if (planActionMode.equals(PlanActionMode.Preview)) {
				return 6;
			}
		}
		return 0;
	}

	/**
	 * Wall-mode counterpart of the plan encoding: Object 1, Notes 2, Breakthrough 3, Background 4,
	 * Texture 5, and Select, None or null give 0. getWallActionModeForSavedId reverses it, except
	 * that 0 becomes None there while getWallActionModeForId turns 0 into Select.
	 */
	public int getIntValueForWallActionMode(WallActionMode wallActionMode) {
		if (wallActionMode != null) {
			if (wallActionMode.equals(WallActionMode.Object)) {
				return 1;
			}
			if (wallActionMode.equals(WallActionMode.Notes)) {
				return 2;
			}
			if (wallActionMode.equals(WallActionMode.Breakthrough)) {
				return 3;
			}
			if (wallActionMode.equals(WallActionMode.Background)) {
				return 4;
			}
			if (wallActionMode.equals(WallActionMode.Texture)) {
				return 5;
			}
		}
		return 0;
	}

	/**
	 * Decodes a value from getIntValueForActionMode; anything outside 1 to 6 falls back to None.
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
				return PlanActionMode.Navigator;
			case 6:
				return PlanActionMode.Preview;
		}
		return PlanActionMode.None;
	}

	/**
	 * Decodes a value from getIntValueForWallActionMode; anything outside 1 to 5 falls back to
	 * None.
	 */
	public WallActionMode getWallActionModeForSavedId(int id) {
		switch (id) {
			case 1:
				return WallActionMode.Object;
			case 2:
				return WallActionMode.Notes;
			case 3:
				return WallActionMode.Breakthrough;
			case 4:
				return WallActionMode.Background;
			case 5:
				return WallActionMode.Texture;
		}
		return WallActionMode.None;
	}

	public PlanActionMode getPlanActionMode() {
		return planActionMode;
	}

	public WallActionMode getWallActionMode() {
		return wallActionMode;
	}

	/**
	 * Only the four measure sub-tool ids map to a measure mode; every other id, including the
	 * top-level measure icon, gives None.
	 */
	public MeasureMode getMeasureModeForId(int id) {
		switch (id) {
			case R.id.menu_measure_single:
				return MeasureMode.Line;
			case R.id.menu_measure_angle:
				return MeasureMode.Angle;
			case R.id.menu_measure_point_to_point:
				return MeasureMode.Point2Point;
			case R.id.menu_measure_area:
				return MeasureMode.Area;
		}
		return MeasureMode.None;
	}

	/**
	 * menu_text gives the TextBox type while the feedback note id gives plain Text; any other id
	 * gives None.
	 */
	public NoteType getNoteTypeForId(int id) {
		switch (id) {
			case R.id.menu_text:
				return NoteType.TextBox;
			case R.id.menu_feedback_note:
				return NoteType.Text;
			case R.id.menu_feedback_todo:
				return NoteType.Todos;
		}
		return NoteType.None;
	}

	/**
	 * Only door, window and energy count as placed objects; drawing tools such as line or
	 * rectangle give None here and are covered by getWallDrawModeForId.
	 */
	public ObjectType getObjectTypeForId(int id) {
		switch (id) {
			case R.id.menu_create_door:
				return ObjectType.Door;
			case R.id.menu_create_window:
				return ObjectType.Window;
			case R.id.menu_create_energy:
				return ObjectType.Energy;
		}
		return ObjectType.None;
	}

	/**
	 * Photo is the only texture sub-tool; any other id gives None.
	 */
	public TextureType getTextureTypeForId(int id) {
		switch (id){
			case R.id.menu_texture_photo:
				return TextureType.Photo;
		}
		return TextureType.None;
	}

	public OnMenuSelectedListener getOnToolSelectedListener() {
		return onMenuSelectedListener;
	}

	/**
	 * Returns the drawing shape for the rectangle, line, polygon and stairs tools, and None for
	 * object tools, colour and anything else.
	 */
	public WallDrawMode getWallDrawModeForId(int id) {
		switch (id) {
			case R.id.menu_create_rectangle:
				return WallDrawMode.Rect;
			case R.id.menu_create_line:
				return WallDrawMode.Line;
			case R.id.menu_create_polygon:
				return WallDrawMode.Polygon;
			case R.id.menu_create_stairs:
				return WallDrawMode.Stairs;
		}
		return WallDrawMode.None;
	}

	/**
	 * Top-level icons pass NONE so the module reopens with its remembered sub-tool, while sub-tool
	 * icons pass their own id so it becomes the remembered one. For sub-tool ids,
	 * setMenuIconHighlighted has no matching case and changes nothing; setActiveTool records the
	 * module icon as highlighted instead.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.menu_select:
				setMenuIconHighlighted(id);
				// Select has no panel; onModulSelect closes all panels and makes the select id
				// itself the active tool.
				onModulSelect(id);
				break;
			case R.id.menu_create:
				wallActionMode = WallActionMode.Object;
				planActionMode = PlanActionMode.Draw;
				setMenuIconHighlighted(id);
				onModulCreate(NONE, true, false);
				break;
			case R.id.menu_create_door:
			case R.id.menu_create_window:
			case R.id.menu_create_energy:
			case R.id.menu_create_line:
			case R.id.menu_create_polygon:
			case R.id.menu_create_rectangle:
			case R.id.menu_create_stairs:
			case R.id.menu_create_color:
				wallActionMode = WallActionMode.Object;
				planActionMode = PlanActionMode.Draw;
				setMenuIconHighlighted(id);
				onModulCreate(id, true, false);
				break;
			case R.id.menu_feedback:
				wallActionMode = WallActionMode.Notes;
				planActionMode = PlanActionMode.Note;
				setMenuIconHighlighted(id);
				onModulFeedback(NONE, true);
				break;
			case R.id.menu_feedback_note:
			case R.id.menu_text:
			case R.id.menu_feedback_todo:
				wallActionMode = WallActionMode.Notes;
				planActionMode = PlanActionMode.Note;
				setMenuIconHighlighted(id);
				onModulFeedback(id, true);
				break;
			// Measure clicks change only planActionMode and leave wallActionMode as it was before
			// the click.
			case R.id.menu_measure:
				planActionMode = PlanActionMode.Measure;
				setMenuIconHighlighted(id);
				onModulMeasure(NONE, true);
				break;
			case R.id.menu_measure_single:
			case R.id.menu_measure_angle:
			case R.id.menu_measure_point_to_point:
			case R.id.menu_measure_area:
				planActionMode = PlanActionMode.Measure;
				setMenuIconHighlighted(id);
				onModulMeasure(id, true);
				break;

			// Texture is a wall-only module, so the plan mode is reset to None while it is active.
			case R.id.menu_texture:
				wallActionMode = WallActionMode.Texture;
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
		}
	}

	/**
	 * The mode must not be null, because the switch dereferences it; modes without a case, such as
	 * Magnifier, Navigator, Preview or None, leave the toolbar untouched. Each handled case
	 * reopens the module with its remembered sub-tool, and showMenu decides whether the panel
	 * toggles.
	 */
	public void setActionMode(PlanActionMode planActionMode, boolean showMenu) {
		switch (planActionMode) {

			case Select:
				setMenuIconHighlighted(R.id.menu_select);
				onModulSelect(R.id.menu_select);
				break;
			case Draw:
				setMenuIconHighlighted(R.id.menu_create);
				onModulCreate(createTool, showMenu, false);
				break;
			case Measure:
				setMenuIconHighlighted(R.id.menu_measure);
				onModulMeasure(measureTool, showMenu);
				break;
			case Note:
				setMenuIconHighlighted(R.id.menu_feedback);
				onModulFeedback(feedbackTool, showMenu);
				break;
		}
	}

	/**
	 * Requires a non-zero tool and a non-null icon to change highlight state. The modes are then
	 * re-derived from the tool id, overriding what the calling onModul method just set: for
	 * example tool menu_create_line gives planActionMode Draw but wallActionMode None. All
	 * top-level icons are deactivated before the given one is activated, so exactly one shows as
	 * active.
	 */
	public void setActiveTool(ImageView icon, int tool) {
		if (tool != 0 && icon != null) {
			setHighlightedMenu(icon.getId());
			wallActionMode = getWallActionModeForId(tool);
			planActionMode = getActionModeForId(tool);
			iconCreate.setActivated(false);
			iconMeasure.setActivated(false);
			iconSelect.setActivated(false);
			iconFeedback.setActivated(false);
			if (iconTexture != null) {
				iconTexture.setActivated(false);
			}
			icon.setActivated(true);
		}

		// A resource of 0 means the id has no sub-tool image, e.g. a top-level id or 0, and the
		// icon keeps its current picture; otherwise the module icon takes the sub-tool's picture,
		// so the strip shows the last tool used.
		int resId = getToolImageResource(tool);
		if (resId != 0) {
			icon.setImageResource(resId);
		}

		// notify listener if the active tool changed
		if (activeTool != tool) {
			activeTool = tool;
			if (onMenuSelectedListener != null) {
				onMenuSelectedListener.onMenuSelected(tool);
			}
		}
	}

	/**
	 * Paints the given top-level icon with the clicked colour and the others with the plain
	 * toolbar colour, so at most one looks pressed. Ids that are not top-level icons match no case
	 * and change nothing, not even highlightedMenu.
	 */
	public void setMenuIconHighlighted(int id) {
		switch (id) {
			case R.id.menu_select:

				iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_menu_item_clicked));
				iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				if (iconTexture != null) {
					iconTexture.setBackgroundColor(ContextCompat.getColor(mContext,
							R.color.bg_toolBarColor));
				}

				setHighlightedMenu(id);
				break;
			case R.id.menu_create:
				iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_menu_item_clicked));
				iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				if (iconTexture != null) {
					iconTexture.setBackgroundColor(ContextCompat.getColor(mContext,
							R.color.bg_toolBarColor));
				}
				setHighlightedMenu(id);
				break;
			case R.id.menu_measure:
				iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_menu_item_clicked));
				iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				if (iconTexture != null) {
					iconTexture.setBackgroundColor(ContextCompat.getColor(mContext,
							R.color.bg_toolBarColor));
				}
				setHighlightedMenu(id);
				break;
			case R.id.menu_feedback:
				iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_menu_item_clicked));
				if (iconTexture != null) {
					iconTexture.setBackgroundColor(ContextCompat.getColor(mContext,
							R.color.bg_toolBarColor));
				}
				setHighlightedMenu(id);
				break;
			case R.id.menu_texture:
				iconSelect.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconCreate.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconMeasure.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				iconFeedback.setBackgroundColor(ContextCompat.getColor(mContext,
						R.color.bg_toolBarColor));
				if (iconTexture != null) {
					iconTexture.setBackgroundColor(ContextCompat.getColor(mContext,
							R.color.bg_menu_item_clicked));
				}
				setHighlightedMenu(id);
				break;
		}
	}

	/**
	 * Enables or disables the module icon together with the image buttons of its panel; see
	 * setEnabled for which views are reached.
	 */
	public void setCreateButtonEnabled(boolean enabled) {
		iconCreate.setEnabled(enabled);
		setEnabled(menuCreate, enabled);
	}

	public void setMeasureButtonEnabled(boolean enabled) {
		iconMeasure.setEnabled(enabled);
		setEnabled(menuMeasure, enabled);
	}

	public void setTextureButtonEnabled(boolean enabled) {
		iconTexture.setEnabled(enabled);
		setEnabled(menuTexture, enabled);
	}

	public void setNoteButtonEnabled(boolean enabled) {
		iconFeedback.setEnabled(enabled);
		setEnabled(menuFeedback, enabled);

	}

	/**
	 * Always passes showMenu true, so besides selecting the tool this toggles the measure panel:
	 * it opens if closed and collapses if already open. None matches no case and does nothing.
	 */
	public void setMeasureMode(MeasureMode mode) {
		switch (mode) {
			case Line:
				onModulMeasure(R.id.menu_measure_single, true);
				break;
			case Angle:
				onModulMeasure(R.id.menu_measure_angle, true);
				break;
			case Point2Point:
				onModulMeasure(R.id.menu_measure_point_to_point, true);
				break;
			case Area:
				onModulMeasure(R.id.menu_measure_area, true);
				break;
		}
	}

	/**
	 * Passes showMenu false, so the note type and modes change and other open panels still
	 * collapse, but the feedback panel itself is not toggled.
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
		}
	}

	public void setOnToolSelectedListener(OnMenuSelectedListener listener) {
		this.onMenuSelectedListener = listener;
	}

	/**
	 * Like setActionMode but for wall modes; Object passes true for ignoreVisibilityCheck, which
	 * only shortens the panel's expand animation to 100 ms. Breakthrough, Background and None have
	 * no case and do nothing.
	 */
	public void setWallActionMode(WallActionMode wallActionMode,
			boolean showMenu) {
		switch (wallActionMode) {
			case Select:
				setMenuIconHighlighted(R.id.menu_select);
				onModulSelect(R.id.menu_select);
				break;
			case Object:
				setMenuIconHighlighted(R.id.menu_create);
				onModulCreate(createTool, showMenu, true);
				break;
			case Notes:
				setMenuIconHighlighted(R.id.menu_feedback);
				onModulFeedback(feedbackTool, showMenu);
				break;
			case Texture:
				setMenuIconHighlighted(R.id.menu_texture);
				onModulTexture(textureTool, showMenu);
		}
	}

	/**
	 * Common pattern of the onModul methods: set the modes, collapse the other modules' panels
	 * quickly, toggle this module's panel if showMenu is set, remember a real sub-tool id, then
	 * hand off to setActiveTool.
	 */
	private void onModulCreate(final int id, final boolean showMenu,
			boolean ignoreVisibilityCheck) {
		wallActionMode = WallActionMode.Object;
		planActionMode = PlanActionMode.Draw;
		if (menuMeasure.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuMeasure,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuMeasure.startAnimation(a);
		}
		if (menuFeedback.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuFeedback,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuFeedback.startAnimation(a);
		}
		if (menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuTexture,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuTexture.startAnimation(a);
		}

		if (showMenu) {
			// The modes were assigned at the top of this method, so this condition holds on every
			// call and showMenu alone decides whether the panel toggles.
			if (planActionMode == PlanActionMode.Draw
					|| wallActionMode == WallActionMode.Object
					|| createTool == 0) {
				// Expanded height is three icon heights, e.g. an icon 96 px tall gives a 288 px
				// panel; the height is read at click time, so the icons must already be laid out.
				int menuHeight = iconSelect.getHeight() * 3;

				if (menuCreate.getVisibility() == View.VISIBLE) {
					setToolBarOpen(false);
					MenuAnimation a = new MenuAnimation(menuCreate,
							MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext,
							getOrientation());
					 menuCreate.startAnimation(a);
				} else {
					setToolBarOpen(true);
					// 100 ms when called from setWallActionMode with an Object mode, 500 ms for a
					// direct click or setActionMode.
					int animationDuration = ignoreVisibilityCheck ? 100 : 500;
					MenuAnimation a = new MenuAnimation(menuCreate,
							MenuAnimation.EXPAND, animationDuration, mContext,
							getOrientation());
					a.setHeight(menuHeight);
					menuCreate.startAnimation(a);

				}
			}
		}
		// NONE keeps the previous tool, so reopening the module via its top-level icon restores
		// the last shape or object; if none was ever chosen, createTool stays 0 and setActiveTool
		// only checks for a listener notification.
		if (id != NONE) {
			createTool = id;
		}
		setActiveTool(iconCreate, createTool);
	}

	private void onModulFeedback(final int id, boolean showMenu) {
		wallActionMode = WallActionMode.Notes;
		planActionMode = PlanActionMode.Note;
		if (menuMeasure.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuMeasure,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuMeasure.startAnimation(a);
		}
		if (menuCreate.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuCreate,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuCreate.startAnimation(a);
		}
		if (menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuTexture,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuTexture.startAnimation(a);
		}

		if (showMenu) {

			if (planActionMode == PlanActionMode.Note
					|| wallActionMode == WallActionMode.Notes
					|| feedbackTool == 0) {
				// Three icon heights, the same as the create panel, regardless of how many
				// feedback tools the layout contains.
				int menuHeight = iconSelect.getHeight() * 3;

				if (menuFeedback.getVisibility() == View.VISIBLE) {
					setToolBarOpen(false);
					MenuAnimation a = new MenuAnimation(menuFeedback,
							MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext,
							getOrientation());
					menuFeedback.startAnimation(a);
				} else {
					setToolBarOpen(true);
					MenuAnimation a = new MenuAnimation(menuFeedback,
							MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext,
							getOrientation());
					a.setHeight(menuHeight);
					menuFeedback.startAnimation(a);
				}

			}
		}
		if (id != NONE) {
			feedbackTool = id;
		}
		setActiveTool(iconFeedback, feedbackTool);
	}

	private void onModulMeasure(final int id, boolean showMenu) {
		// Only the plan mode is set here; wallActionMode is left to setActiveTool, which derives
		// None from any measure tool id.
		planActionMode = PlanActionMode.Measure;
		if (menuCreate.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuCreate,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuCreate.startAnimation(a);
		}
		if (menuFeedback.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuFeedback,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuFeedback.startAnimation(a);
		}
		if (menuTexture != null && menuTexture.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuTexture,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuTexture.startAnimation(a);
		}

		if (showMenu) {
			if (planActionMode == PlanActionMode.Measure || measureTool == 0) {
				// The measure panel is four icon heights tall, e.g. 4 x 96 px = 384 px.
				int menuHeight = iconSelect.getHeight() * 4;

				if (menuMeasure.getVisibility() == View.VISIBLE) {
					setToolBarOpen(false);
					MenuAnimation a = new MenuAnimation(menuMeasure,
							MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext,
							getOrientation());
					menuMeasure.startAnimation(a);
				} else {
					setToolBarOpen(true);
					MenuAnimation a = new MenuAnimation(menuMeasure,
							MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext,
							getOrientation());
					a.setHeight(menuHeight);
					menuMeasure.startAnimation(a);
				}

			}
		}
		if (id != NONE) {
			measureTool = id;
		}
		setActiveTool(iconMeasure, measureTool);
	}

	private void onModulTexture(final int id, boolean showMenu) {
		// menuTexture and iconTexture are used here without null checks, so this path expects a
		// layout that provides the texture frame and icon.
		wallActionMode = WallActionMode.Texture;
		if (menuMeasure.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuMeasure,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuMeasure.startAnimation(a);
		}
		if (menuCreate.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuCreate,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuCreate.startAnimation(a);
		}
		if (menuFeedback.getVisibility() == View.VISIBLE) {
			MenuAnimation a = new MenuAnimation(menuFeedback,
					MenuAnimation.COLLAPSE, MenuAnimation.ANIM_FAST, mContext, getOrientation());
			menuFeedback.startAnimation(a);
		}

		if (showMenu) {
			if (wallActionMode == WallActionMode.Texture || textureTool == 0) {
				// A single icon height, since the panel holds one photo tool.
				int menuHeight = iconSelect.getHeight() * 1;

				if (menuTexture.getVisibility() == View.VISIBLE) {
					setToolBarOpen(false);
					MenuAnimation a = new MenuAnimation(menuTexture,
							MenuAnimation.COLLAPSE, MenuAnimation.ANIM_SLOW, mContext,
							getOrientation());
					menuTexture.startAnimation(a);
				} else {
					setToolBarOpen(true);
					MenuAnimation a = new MenuAnimation(menuTexture,
							MenuAnimation.EXPAND, MenuAnimation.ANIM_SLOW, mContext,
							getOrientation());
					a.setHeight(menuHeight);
					menuTexture.startAnimation(a);
				}
			}
		}
		if (id != NONE) {
			textureTool = id;
		}
		setActiveTool(iconTexture, textureTool);
	}

	/**
	 * Panels close first, then both modes become Select and the select icon becomes active, with
	 * the select id itself acting as the tool so a change is reported to the listener.
	 */
	private void onModulSelect(int id) {
		closeAllMenus();
		wallActionMode = WallActionMode.Select;
		planActionMode = PlanActionMode.Select;
		setActiveTool(iconSelect, id);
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
	 * Returns the remembered sub-tool for a module icon id. Select has no sub-tools and returns
	 * its own id; an unknown id falls back to the create module's tool. A module with nothing
	 * chosen returns 0.
	 */
	public int getHighlightedTool(int id) {

		switch (id) {
			case R.id.menu_select:
				return R.id.menu_select;
			case R.id.menu_create:
				return createTool;
			case R.id.menu_feedback:
				return feedbackTool;
			case R.id.menu_measure:
				return measureTool;
			case R.id.menu_texture:
				return textureTool;
			default:
				return createTool;
		}

	}
	/**
	 * Restores a module's remembered sub-tool, e.g. from saved state; the second parameter is the
	 * value for whichever module id is given, not only for create. Select is ignored and unknown
	 * ids write to the create slot.
	 */
	public void setHighlightedTool(int id, int createTool) {
		switch (id) {
			case R.id.menu_select:
				break;
			case R.id.menu_create:
				this.createTool = createTool;
				break;
			case R.id.menu_feedback:
				feedbackTool = createTool;
				break;
			case R.id.menu_measure:
				measureTool = createTool;
				break;
			case R.id.menu_texture:
				textureTool = createTool;
				break;
			default:
				this.createTool = createTool;
		}
	}

	public void setToolBarOpen(boolean isToolBarOpen) {
		this.isToolBarOpen = isToolBarOpen;
	}

	/**
	 * If the panel wraps its buttons in an inner_frame view, that frame replaces the group, so
	 * both the child loop and the final setEnabled act on the inner frame rather than the outer
	 * panel. Only direct ImageView children are reached; nested images are not.
	 */
	private void setEnabled(ViewGroup group, boolean enabled) {

		ViewGroup innerGroup = (ViewGroup) group.findViewById(R.id.inner_frame);
		if (innerGroup != null) {
			group = innerGroup;
		}

		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ImageView)
				v.setEnabled(enabled);
		}
		group.setEnabled(enabled);
	}

	/**
	 * Uses the same inner_frame lookup as setEnabled so that sub-tool clicks reach onClick;
	 * without this the panel icons would not respond.
	 */
	private void setOnClickListeners(ViewGroup group) {
		ViewGroup innerGroup = (ViewGroup) group.findViewById(R.id.inner_frame);
		if (innerGroup != null) {
			group = innerGroup;
		}

		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ImageView)
				v.setOnClickListener(this);
		}

	}

	public int getOrientation() {
		return orientation;
	}

	/**
	 * Must run before the other view methods, since it fills the panel and icon fields they use.
	 * Portrait docks the inflated menu full width at the bottom; landscape docks it full height on
	 * the left. isWallMode chooses between the wall and plan container ids and layouts. Any other
	 * orientation value inflates nothing and looks the frames up directly in rootView.
	 */
	public void setOrientation(int orientation, boolean isWallMode) {
		this.orientation = orientation;
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE come from ConstantsUtils, so callers must
		// pass those constants rather than another orientation encoding.
		if (orientation == ConstantsUtils.ORIENTATION_PORTRAIT) {


			RelativeLayout.LayoutParams mainLParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mainLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			if(isWallMode) {
				RelativeLayout frameLayout = (RelativeLayout) rootView
						.findViewById(R.id.wallbootomLLView);
				frameLayout.setLayoutParams(mainLParams);
				rootView.findViewById(R.id.wallbootomLLView).setVisibility(
						View.VISIBLE);
				rootView.findViewById(R.id.wallLeftLLView).setVisibility(
						View.GONE);
				setChild(inflater.inflate(R.layout.include_wall_bottom_menu, null));
				frameLayout.addView(getChild());

				// Fresh params without a RIGHT_OF rule let the hint area span the full width above
				// the bottom bar; the landscape branch instead anchors it to the right of the left
				// bar.
				RelativeLayout hintBaseLayout = (RelativeLayout) rootView
						.findViewById(R.id.wall_hintLayoutContainer);
				RelativeLayout.LayoutParams hintBaseParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				hintBaseParams.setMargins(0, 0, 0, 0);
				hintBaseLayout.setLayoutParams(hintBaseParams);
			}
			else{
				RelativeLayout frameLayout = (RelativeLayout) rootView
						.findViewById(R.id.bootomLLView);
				frameLayout.setLayoutParams(mainLParams);
				rootView.findViewById(R.id.bootomLLView).setVisibility(
						View.VISIBLE);
				rootView.findViewById(R.id.LeftLLView).setVisibility(
						View.GONE);
				setChild(inflater.inflate(R.layout.include_plan_bottom_menu, null));
				frameLayout.addView(getChild());

				RelativeLayout hintBaseLayout = (RelativeLayout) rootView
						.findViewById(R.id.plan_hintLayoutContainer);
				RelativeLayout.LayoutParams hintBaseParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				hintBaseParams.setMargins(0, 0, 0, 0);
				hintBaseLayout.setLayoutParams(hintBaseParams);
			}

			// The inflated child gets bottom alignment too, so it sits at the bottom of its
			// container.
			RelativeLayout.LayoutParams childLParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			childLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			getChild().setLayoutParams(childLParams);

			// In portrait the icon strip is the bottom frame; in the other branches it is the left
			// frame, and the rest of the method finds the icons through this group.
			this.menuLeft = (ViewGroup) getChild().findViewById(
					R.id.frame_menu_bottom_wall);

			this.menuCreate = (ViewGroup) getChild().findViewById(
					R.id.frame_menu_create_wall);
			this.menuMeasure = (ViewGroup) getChild().findViewById(
					R.id.frame_menu_measure);
			this.menuFeedback = (ViewGroup) getChild().findViewById(
					R.id.frame_menu_feedback);
			this.menuTexture = (ViewGroup) getChild().findViewById(
					R.id.frame_menu_texture);

		} else if (orientation == ConstantsUtils.ORIENTATION_LANDSCAPE) {

			RelativeLayout.LayoutParams mainLParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			mainLParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			if(isWallMode){
				RelativeLayout frameLayout = (RelativeLayout) rootView
						.findViewById(R.id.wallLeftLLView);
				frameLayout.setLayoutParams(mainLParams);
				rootView.findViewById(R.id.wallbootomLLView).setVisibility(
						View.GONE);
				rootView.findViewById(R.id.wallLeftLLView).setVisibility(
						View.VISIBLE);
				setChild(inflater.inflate(R.layout.include_wall_left_menu_orient, null));
				frameLayout.addView(getChild());
				RelativeLayout hintBaseLayout = (RelativeLayout) rootView
						.findViewById(R.id.wall_hintLayoutContainer);
				RelativeLayout.LayoutParams hintBaseParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				hintBaseParams.setMargins(0, 0, 0, 0);
				// Places the hint area to the right of the left bar so the two do not overlap.
				hintBaseParams.addRule(RelativeLayout.RIGHT_OF,R.id.wallLeftLLView);
				hintBaseLayout.setLayoutParams(hintBaseParams);
			}
			else{
				RelativeLayout frameLayout = (RelativeLayout) rootView
						.findViewById(R.id.LeftLLView);
				frameLayout.setLayoutParams(mainLParams);
				rootView.findViewById(R.id.bootomLLView).setVisibility(
						View.GONE);
				rootView.findViewById(R.id.LeftLLView).setVisibility(
						View.VISIBLE);
				setChild(inflater.inflate(R.layout.include_plan_left_menu_orient, null));
				frameLayout.addView(getChild());
				RelativeLayout hintBaseLayout = (RelativeLayout) rootView
						.findViewById(R.id.plan_hintLayoutContainer);
				RelativeLayout.LayoutParams hintBaseParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

				hintBaseParams.setMargins(0, 0, 0, 0);
				hintBaseParams.addRule(RelativeLayout.RIGHT_OF, R.id.LeftLLView);
				hintBaseLayout.setLayoutParams(hintBaseParams);
			}

			// Wrap width and full height keep the inflated strip as a column along the left edge.
			RelativeLayout.LayoutParams childLParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			childLParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			getChild().setLayoutParams(childLParams);
			this.menuLeft = (ViewGroup) getChild().findViewById(
					R.id.frame_menu_left_wall);

			this.menuCreate = (ViewGroup) getChild().findViewById(
					R.id.frame_menu_create_wall);
			this.menuMeasure = (ViewGroup) getChild().findViewById(
					R.id.frame_menu_measure);
			this.menuFeedback = (ViewGroup) getChild().findViewById(
					R.id.frame_menu_feedback);
			this.menuTexture = (ViewGroup) getChild().findViewById(
					R.id.frame_menu_texture);
		} else {
			this.menuLeft = (ViewGroup) rootView
					.findViewById(R.id.frame_menu_left_wall);

			this.menuCreate = (ViewGroup) rootView
					.findViewById(R.id.frame_menu_create_wall);
			this.menuMeasure = (ViewGroup) rootView
					.findViewById(R.id.frame_menu_measure);
			this.menuFeedback = (ViewGroup) rootView
					.findViewById(R.id.frame_menu_feedback);
			this.menuTexture = (ViewGroup) rootView
					.findViewById(R.id.frame_menu_texture);
		}


		// The four main icons are looked up without null checks, so every menu layout used here
		// must contain them; only the texture icon is optional.
		iconSelect = (ImageView) menuLeft.findViewById(R.id.menu_select);
		iconSelect.setSelected(true);
		iconSelect.setOnClickListener(this);

		iconCreate = (ImageView) menuLeft.findViewById(R.id.menu_create);
		iconCreate.setSelected(true);
		iconCreate.setOnClickListener(this);

		iconMeasure = (ImageView) menuLeft.findViewById(R.id.menu_measure);
		iconMeasure.setSelected(true);
		iconMeasure.setOnClickListener(this);

		iconFeedback = (ImageView) menuLeft.findViewById(R.id.menu_feedback);
		iconFeedback.setSelected(true);
		iconFeedback.setOnClickListener(this);

		iconTexture = (ImageView) menuLeft.findViewById(R.id.menu_texture);
		if (iconTexture != null) {
			iconTexture.setSelected(true);
			iconTexture.setOnClickListener(this);
		}

		// Panels missing from the layout are skipped; the icon strip is wired last with the same
		// helper, which sets the main icons' listeners a second time.
		if (menuMeasure != null) {
			setOnClickListeners(menuMeasure);
		}
		if (menuTexture != null) {
			setOnClickListeners(menuTexture);
		}
		if (menuCreate != null) {
			setOnClickListeners(menuCreate);
		}
		if (menuFeedback != null) {
			setOnClickListeners(menuFeedback);
		}

		setOnClickListeners(menuLeft);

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
	 * Gives the picture a module icon takes after a sub-tool is chosen; 0 for any id without an
	 * image, which setActiveTool takes as "keep the current image". The polygon tool reuses the
	 * measure_multi drawable.
	 */
	@SuppressWarnings("deprecation")
	private int getToolImageResource(int tool) {
		switch (tool) {
		case R.id.menu_feedback_note:
			return R.drawable.ic_menu_modul_feedback;
		case R.id.menu_feedback_todo:
			return R.drawable.ic_menu_modul_todo;
		case R.id.menu_text:
			return R.drawable.ic_menu_modul_textbox;
		case R.id.menu_create_color:
			return R.drawable.ic_menu_modul_create_color;
		case R.id.menu_create_door:
			return R.drawable.ic_menu_modul_create_door;
		case R.id.menu_create_line:
			return R.drawable.ic_menu_modul_create_line;
		case R.id.menu_create_rectangle:
			return R.drawable.ic_menu_modul_create_rectangle;
		case R.id.menu_create_energy:
			return R.drawable.ic_menu_modul_create_energy;
		case R.id.menu_create_window:
			return R.drawable.ic_menu_modul_create_window;
		case R.id.menu_create_stairs:
			return R.drawable.ic_menu_modul_create_stairs;
		case R.id.menu_create_polygon:
			return R.drawable.ic_menu_modul_measure_multi;
		case R.id.menu_measure_single:
			return R.drawable.ic_menu_modul_measure_single;
		case R.id.menu_measure_point_to_point:
			return R.drawable.ic_menu_modul_measure_point_to_point;
		case R.id.menu_measure_angle:
			return R.drawable.ic_menu_modul_measure_angle;
		case R.id.menu_measure_area:
			return R.drawable.ic_menu_modul_measure_area;
		case R.id.menu_texture_photo:
			return R.drawable.ic_menu_modul_photos;
		}
		return 0;
	}


}
