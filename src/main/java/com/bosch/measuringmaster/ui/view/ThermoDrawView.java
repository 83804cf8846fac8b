/*
 * A touch-driven view over a thermal picture that lets the user draw highlighter strokes, drag
 * notes, crosshairs and highlighters, tap to select or create them, and pan or pinch-zoom the
 * picture. dispatchTouchEvent runs a small state machine (Start, Began, Changed, Ended). When a
 * touch first qualifies, gestureRecognizerShouldBegin decides which of four recognizers start, and
 * handleGesture then forwards every later event to each started handler. The select methods keep
 * the note, crosshair and highlighter selections mutually exclusive, and every change is broadcast
 * to the registered DrawPlanViewDelegate listeners. During a drag, moves are applied with undo
 * registration off. When it ends, the object is put back at its start and moved again inside one
 * undo group, so a single undo reverts the whole drag.
 */
package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.UIGestureRecognizerState;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PointModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.ui.activity.ThermoActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fields such as thermo, actionMode, constScreenScale and the selected note, crosshair and
 * highlighter are not declared here and come from ThermoBaseView; this class reads and writes them
 * directly.
 */
public class ThermoDrawView extends ThermoBaseView {

	private static final String TAG = "PlanDrawView";
	/**
	 * These are static, so the crosshair drag and edit flags are shared by every instance of this
	 * view; the instance setters below still write this class-wide state.
	 */
	private static boolean sIsCrossHairDragEnabled = false;
	private static boolean sIsCrossHairEditEnabled = false;
	/**
	 * Swipe limits in pixels and pixels per second, read only by onFling: a vertical drift over
	 * 250 rejects the swipe, and a horizontal travel over 120 at a speed over 300 counts as one.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;

	public static boolean isCrossHairDragEnabled() {
		return sIsCrossHairDragEnabled;
	}

	public void setCrossHairDragEnabled(boolean pIsCrossHairDragEnabled) {
		sIsCrossHairDragEnabled = pIsCrossHairDragEnabled;
	}
	
	public static boolean isCrossHairEditEnabled() {
		return sIsCrossHairEditEnabled;
	}

	public void setCrossHairEditEnabled(boolean pIsCrossHairDragEnabled) {
		sIsCrossHairEditEnabled = pIsCrossHairDragEnabled;
	}

	/**
	 * posts the delayed long press callback.
	 */
	private final Handler touchHandler = new Handler();

	/**
	 * Last touch in content coordinates during a drag; highlighter drags update it on every event
	 * so each move applies only the step since the previous event.
	 */
	CGPoint mTouchPoint;
	/**
	 * Raw view coordinates of ACTION_DOWN, the reference for the movement thresholds and for the
	 * finger delta used in plan panning.
	 */
	private CGPoint touchStart;
	/**
	 * Position of the selected highlighter's start point when its drag began, read again on Ended
	 * to build the undo step.
	 */
	float startX = 0.0f;
	float startY = 0.0f;
	
	
	/**
	 * True once the view is panned or zoomed (see setTranslation); it gates one-finger panning and
	 * blocks the fling callbacks.
	 */
	private boolean canUserFlingView = false;

	/**
	 * translatedStart holds the content position of the down point, translatedDragStart the
	 * original position of the dragged object, translationDragStart the view translation when
	 * panning began, and translatedPosition the current touch in content coordinates for the
	 * magnifier.
	 */
	private CGPoint translatedStart;
	private CGPoint translatedDragStart;
	private CGPoint translationDragStart;
	private CGPoint translatedPosition;
	private GLMMagnifierView magnifierView;

	/**
	 * Progress of the current touch sequence; it is reset to Start on every ACTION_DOWN.
	 */
	private UIGestureRecognizerState recognizerState;

	/**
	 * When true, dispatchTouchEvent returns false at once, so no recognizer, scale or gesture
	 * detector sees the event.
	 */
	private boolean isTouchInterceptDisabled;

	/**
	 * Pixel width of the crosshair icon, filled in by init and halved to give the crosshair tap
	 * and long-press hit radius.
	 */
	private int crossHairPicSize = 0;

	/**
	 * Non-null only while a drag or highlighter stroke is active; the magnifier and the Ended undo
	 * handling check it.
	 */
	private PointModel dragPoint;
	private HighlighterModel dragHighlighterModel;
	/**
	 * Highlighter points recorded at drag start; the first entry is compared with startX/startY on
	 * Ended.
	 */
	private ArrayList<PointModel> highlighterPoints;
	
	public ThermoDrawView(Context context) {
		super(context);
		init(context);
	}

	public ThermoDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ThermoDrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Clears both crosshair flags even when nothing is selected, then, if something was selected,
	 * clears it and notifies listeners with a null new crosshair.
	 */
	public void deselectCrossHair() {
		setCrossHairDragEnabled(false);
		setCrossHairEditEnabled(false);
		if (selectedCrossHair == null)
			return;
		final CrossHairModel oldCrossHair = selectedCrossHair;
		selectedCrossHair = null;
		invalidate();
		delegateOnSelectedCrossHairChanged(selectedCrossHair, oldCrossHair);
	}

	
	/**
	 * Re-applies the recognizer switches on every call, even if the mode is unchanged. Only a real
	 * mode change reaches the base setter and the magnifier.
	 */
	@Override
	public void setActionMode(PlanActionMode pActionMode) {
		if (actionMode != pActionMode) {
			super.setActionMode(pActionMode);
			if (magnifierView != null) {
				magnifierView.setActionMode(pActionMode);
			}
		}
		// Drawing is enabled only in the five shape modes (Draw, Rectangle, Angle, Highlighter,
		// Circle); Select and all other modes leave it off.
		drawRecognizerEnabled = false;
		if (actionMode == PlanActionMode.Select) {
			// nothing to do here.
		} else if (actionMode == PlanActionMode.Draw
				|| actionMode == PlanActionMode.Rectangle
				|| actionMode == PlanActionMode.Angle
				|| actionMode == PlanActionMode.Highlighter
				|| actionMode == PlanActionMode.Circle) {
			drawRecognizerEnabled = true;
			dragPlanRecognizerEnabled = false;
		}

		// Drag, tap and pinch recognizers are on in every mode except None.
		dragRecognizerEnabled = actionMode != PlanActionMode.None;
		tapRecognizerEnabled = actionMode != PlanActionMode.None;
		// Panning is turned on for Select and the five drawing modes; in any other mode
		// dragPlanRecognizerEnabled keeps whatever value an earlier call left.
		if (actionMode == PlanActionMode.Select
				|| actionMode == PlanActionMode.Draw
				|| actionMode == PlanActionMode.Rectangle
				|| actionMode == PlanActionMode.Angle
				|| actionMode == PlanActionMode.Highlighter
				|| actionMode == PlanActionMode.Circle) {
			dragPlanRecognizerEnabled = true;
		}

		scalePlanRecognizerEnabled = actionMode != PlanActionMode.None;
	}

	/**
	 * Translates Android touch events into recognizer callbacks. The first event after down that
	 * passes a movement threshold, or any non-move event, moves Start to Began and picks the
	 * recognizers; each event after that is handled by state.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (isTouchInterceptDisabled) {
			return false;
		}
		// record touch start.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			tapRecognizerStarted = false;
			dragRecognizerStarted = false;
			dragPlanRecognizerStarted = false;
			drawRecognizerStarted = false;
			recognizerState = UIGestureRecognizerState.Start;
			touchStart = new CGPoint(ev.getX(), ev.getY());
			translatedStart = new CGPoint();
			translatedDragStart = new CGPoint();
			translationDragStart = new CGPoint();
			translatedPosition = new CGPoint();
			// Converts the view point into content coordinates: subtract the pan offset, divide by
			// zoom, multiply by constScreenScale. For example, x 300, dx -100, scale 2 and
			// constScreenScale 1 give (300 + 100) / 2 = 200.
			translatedStart.x = (touchStart.x - getTranslationDx())
					/ getTranslationScale() * constScreenScale;
			translatedStart.y = (touchStart.y - getTranslationDy())
					/ getTranslationScale() * constScreenScale;
			// Highlighter positions are stored without constScreenScale, so for highlighter work
			// the start point is recomputed in that unscaled space.
			if ((selectedHighlighterModel != null && actionMode == PlanActionMode.Select)
						|| actionMode == PlanActionMode.Highlighter) {
				translatedStart.x = (touchStart.x - getTranslationDx()) / getTranslationScale();
				translatedStart.y = (touchStart.y - getTranslationDy()) / getTranslationScale();
			}
			// Clamps the start into the allowed content rectangle before it is used for hit tests
			// and drag offsets.
			verifyPosition(translatedStart);
			translatedDragStart.set(translatedStart);
		} else {
			// determine current recognizer state.
			if (recognizerState == UIGestureRecognizerState.Start) {
				// Distances are measured from the down point in raw pixels, independent of zoom.
				float dX = Math.abs(ev.getX() - touchStart.x);
				float dY = Math.abs(ev.getY() - touchStart.y);
				// Any non-move event, such as an up or a second pointer going down, leaves Start
				// with only the tap recognizer considered.
				if (ev.getAction() != MotionEvent.ACTION_MOVE) {
					// not a move: only the tap recognizer may start.
					recognizerState = UIGestureRecognizerState.Began;
					tapRecognizerStarted = gestureRecognizerShouldBegin(ev,
							TAP_RECOGNIZER);
				} else {
					// Highlighter mode starts after just 4 pixels and never considers panning.
					// Because this branch catches every Highlighter move of 4 or more pixels, one
					// finger draws rather than pans the plan in that mode.
					if (actionMode.equals(PlanActionMode.Highlighter) && (dX >= 4 || dY >= 4)) {
						recognizerState = UIGestureRecognizerState.Began;
						drawRecognizerStarted = gestureRecognizerShouldBegin(ev,
								DRAW_RECOGNIZER);
						dragRecognizerStarted = gestureRecognizerShouldBegin(ev,
								DRAG_RECOGNIZER);
					} else if (dX >= 20 || dY >= 20) {
						recognizerState = UIGestureRecognizerState.Began;
						drawRecognizerStarted = gestureRecognizerShouldBegin(ev,
								DRAW_RECOGNIZER);
						dragRecognizerStarted = gestureRecognizerShouldBegin(ev,
								DRAG_RECOGNIZER);
						// Evaluated after the drag recognizer, because DRAG_PLAN_RECOGNIZER only
						// begins when dragRecognizerStarted is false; an object drag therefore
						// suppresses panning.
						dragPlanRecognizerStarted = gestureRecognizerShouldBegin(
								ev, DRAG_PLAN_RECOGNIZER);

					}
				}
			}
			// handle by state.
			if (ev.getAction() == MotionEvent.ACTION_CANCEL
					|| ev.getAction() == MotionEvent.ACTION_UP) {
				// A sequence that reached Changed was a movement, so the tap handler is switched
				// off and does not also fire on release.
				if (recognizerState == UIGestureRecognizerState.Changed) {
					tapRecognizerStarted = false;
				}
				recognizerState = UIGestureRecognizerState.Ended;
			}
			// Runs on every non-down event and can cancel a draw that gestureRecognizerShouldBegin
			// just allowed.
			disableDrawingOnTouchPosition();
			handleGesture(recognizerState, ev);
			// Handlers see Began for exactly one event; the switch to Changed happens only after
			// they have run.
			if (recognizerState == UIGestureRecognizerState.Began) {
				recognizerState = UIGestureRecognizerState.Changed;
			}
		}

		// The scale and gesture detectors get every event, including ACTION_DOWN, so pinch, long
		// press and fling work alongside the custom recognizers.
		if (scalePlanRecognizerEnabled) {
			scaleDetector.onTouchEvent(ev);
			gestureDetector.onTouchEvent(ev);
		}
		return true;
	}
	
	/**
	 * Stops drawing in Select, CrossHair and None modes. In Highlighter mode it also stops drawing
	 * when a highlighter is selected and the touch lands on an existing one, so that touch drags
	 * instead of starting a new stroke.
	 */
	public void disableDrawingOnTouchPosition(){
		// The hit radius shrinks with zoom: 50 at scale 1, 25 at scale 4.
		float radius = (float)(50 * (1.0/Math.sqrt(getTranslationScale())));
		HighlighterModel highlighterModel = thermo.hitHighlightersTest(translatedStart, radius);
		
		if (actionMode == PlanActionMode.Highlighter
				&& selectedHighlighterModel != null
				&& highlighterModel != null) {
			drawRecognizerStarted = false;
		}
		if (actionMode == PlanActionMode.Select
				|| actionMode == PlanActionMode.CrossHair
				|| actionMode == PlanActionMode.None) {
			drawRecognizerStarted = false;
		}
	}

	@Override
	public CGPoint getMaxSize(float scale) {
		// Maximum pan in each axis is the overflow of the zoomed view plus a fixed offset: width
		// 1000 at scale 2 with offset 0 allows panning up to 1000.
		float dx = (scale - 1) * this.getWidth() + maxWidthOffset;
		float dy = (scale - 1) * this.getHeight() + maxHeightOffset;
		return new CGPoint(dx, dy);
	}

	public void setInterceptTouchDisabled(boolean pDisabled) {
		isTouchInterceptDisabled = pDisabled;
	}

	/**
	 * A TextBox note can never be deleted here; otherwise any selected note, crosshair or
	 * highlighter can.
	 */
	public boolean canDelete() {
		if (selectedNote != null
				&& selectedNote.getNoteType() == NoteType.TextBox) {
			return false;
		}
		if (selectedCrossHair != null || selectedNote != null
				|| selectedHighlighterModel != null) {
			return true;
		}
		return false;
	}
	


	/**
	 * Started recognizers are not exclusive, so one event can reach several handlers in this fixed
	 * order.
	 */
	public void handleGesture(UIGestureRecognizerState state, MotionEvent ev) {
		if (drawRecognizerStarted) {
			handleDrawGesture(state, ev);
		}
		if (dragRecognizerStarted) {
			handleDragGesture(state, ev);
		}
		if (tapRecognizerStarted) {
			handleTapGesture(state, ev);
		}
		if (dragPlanRecognizerStarted) {
			handleDragPlanGesture(state, ev);
		}
	}
	
	/**
	 * One-finger panning of the whole picture. The new translation is the translation at Began
	 * plus the finger movement since the original down point.
	 */
	public void handleDragPlanGesture(UIGestureRecognizerState state, MotionEvent ev) {
		// a second finger cancels plan dragging
		if (ev.getPointerCount() > 1) {
			dragPlanRecognizerStarted = false;
			return;
		}
		switch (state) {
		case Began:
			translationDragStart.set(getTranslationDx(),
					getTranslationDy());
			break;
		case Changed:
			// Measured from touchStart rather than from the Began event, so the movement spent
			// crossing the 20-pixel threshold is included.
			float deltaX = ev.getX() - touchStart.x;
			float deltaY = ev.getY() - touchStart.y;
			float tx = translationDragStart.x + deltaX;
			float ty = translationDragStart.y + deltaY;
			// Panning only moves the view once it is already panned or zoomed; at scale 1 with no
			// offset, listeners still get doScrolling but the picture stays put.
			if (canUserFlingView) {
				setTranslation(getTranslationScale(), tx, ty);
			}
			delegateDoScrolling(getTranslationScale());
			break;
		// Ended reports the final scale and then falls through to default, which redraws.
		case Ended:
			float scale = getTranslationScale();

			delegateEndScrolling(scale);

		default:
			invalidate();
			break;
		}

	}

	@Override
	public void setTranslation(float scale, float tx, float ty) {
		// Translations are kept in the range from -max to 0. The clamp is skipped before layout,
		// while the height is still 0.
		if (getHeight() > 0) {
			CGPoint maxSize = getMaxSize(scale);
			// With a maximum of 1000: tx 50 becomes 0, tx -1500 becomes -1000, and tx -300 stays
			// -300.
			tx = -Math.max(0, Math.min(maxSize.x, -tx));
			ty = -Math.max(0, Math.min(maxSize.y, -ty));
			// Any offset or zoom away from 1 enables panning and disables the fling callbacks.
			canUserFlingView = ((tx != 0) || (ty != 0) || (scale != 1));
		}
		super.setTranslation(scale, tx, ty);
		// Mirrors the view state into the model as a positive content offset and a zoom scale.
		if (thermo != null) {
			thermo.getContentOffset().x = -tx;
			thermo.getContentOffset().y = -ty;
			thermo.setZoomScale(scale);
		}
	}

	@Override
	public CrossHairModel getSelectedCrossHair() {
		return selectedCrossHair;
	}

	/**
	 * Selecting a non-null note clears any crosshair or highlighter selection first. Listeners are
	 * notified even when the same note is selected again, with old and new equal.
	 */
	public void selectNote(NoteModel note) {
		if (note != null && selectedCrossHair != null) {
			deselectCrossHair();
		}
		if (note != null && selectedHighlighterModel != null) {
			deselectHighlighters();
		}
		final NoteModel oldNote = selectedNote;
		if (selectedNote != note) {
			selectedNote = note;
			invalidate();
		}
		delegateOnSelectedNoteChanged(selectedNote, oldNote);
	}

	@Override
	public NoteModel getSelectedNote() {
		return selectedNote;
	}

	@Override
	public void setSelectedNote(NoteModel selectedNote) {
		if (selectedNote != null && this.getSelectedCrossHair() != null) {
			this.getSelectedCrossHair();
		}
		NoteModel oldNote = this.getSelectedNote();
		super.setSelectedNote(selectedNote);
		delegateOnSelectedNoteChanged(this.getSelectedNote(), oldNote);
	}

	/**
	 * Returns the disabled flag itself, so true means touch handling is switched off.
	 */
	public boolean isInterceptTouchAllow() {
		return isTouchInterceptDisabled;
	}

	public void removeDrawPlanViewDelegate(DrawPlanViewDelegate pDelegate) {
		drawPlanViewDelegates.remove(pDelegate);
	}

	/**
	 * Resets the drag and edit flags only when the selection actually changes, so reselecting the
	 * same crosshair keeps drag mode. A non-null crosshair clears the note and highlighter
	 * selections.
	 */
	public void selectCrossHair(CrossHairModel pCrossHair) {
		final CrossHairModel oldCrossHair = selectedCrossHair;
		if (selectedCrossHair != pCrossHair) {
			selectedCrossHair = pCrossHair;
			setCrossHairDragEnabled(false);
			setCrossHairEditEnabled(false);
		}
		if (pCrossHair != null && selectedNote != null) {
			deselectNote();
		}
		if (pCrossHair != null && selectedHighlighterModel != null) {
			deselectHighlighters();
		}
		invalidate();
		// delegate
		delegateOnSelectedCrossHairChanged(selectedCrossHair, oldCrossHair);
	}

	/**
	 * Moves the selected flag from the old highlighter to the new one and clears the note and
	 * crosshair selections. Listeners are always notified, even if nothing changed.
	 */
	public void selectHighlighter(HighlighterModel pHighlighterModel) {
		if (selectedHighlighterModel != pHighlighterModel) {
			if (selectedHighlighterModel != null) {
				selectedHighlighterModel.setSelected(false);
			}
			this.selectedHighlighterModel = pHighlighterModel;
			if (selectedHighlighterModel != null) {
				selectedHighlighterModel.setSelected(true);
			}
			if (pHighlighterModel != null && selectedNote != null) {
				deselectNote();
			}
			if (pHighlighterModel != null && selectedCrossHair != null) {
				deselectCrossHair();
			}
			invalidate();
		}
		delegateOnSelectedHighlighterChanged(selectedHighlighterModel);
	}


	@Override
	public void setThermo(ThermoModel pValue) {
		super.setThermo(pValue);
		if (getParent() instanceof ViewGroup) {
			magnifierView = (GLMMagnifierView) ((ViewGroup) getParent())
					.findViewById(R.id.magnifier_glm_view);
		}
		if (magnifierView != null) {
			magnifierView.setThermoPicture(pValue, getContext());
		}
	}

	/**
	 * Each delegate helper below forwards one event to every registered listener in the order they
	 * were added.
	 */
	private void delegateDoScrolling(float scale) {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.doScrolling(scale);
		}
	}

	private void delegateEndScrolling(float scale) {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.endScrolling(scale);
		}
	}
	
	private void delegateOnDragEnded() {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onDragEnded();
		}
	}
	
	private void delegateOnDragging() {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onDragging();
		}
	}
	
	private void delegateOnDragStarted() {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onDragStarted();
		}
	}

	private void delegateOnCrossHairAdded(CrossHairModel pCrossHair) {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onCrossHairAdded(pCrossHair);
		}
	}

	private void delegateSetPlanActionMode(PlanActionMode pActionMode) {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.setPlanActionMode(pActionMode);
		}
	}


	private void delegateOnCrossHairLongPress(CrossHairModel crossHair) {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onCrossHairLongPress(crossHair);
		}
	}

	private void delegateOnSelectedCrossHairChanged(
			CrossHairModel newSelectedCrossHair,
			CrossHairModel oldSelectedCrossHair) {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onSelectedCrossHairChanged(newSelectedCrossHair,
					oldSelectedCrossHair);
		}
	}

	private void delegateOnTapOnCrossHair() {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onTapOnCrossHair();
		}
	}

	private void delegateOnSelectedNoteChanged(NoteModel newSelectedNote,
			NoteModel oldSelectedNote) {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onSelectedNoteChanged(newSelectedNote, oldSelectedNote);
		}
	}

	private void delegateOnViewFlingRight() {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onViewSpaceFlingRight();
		}
	}

	private void delegateOnViewFlingLeft() {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onViewSpaceFlingLeft();
		}
	}

	private void delegateOnViewTapRelease() {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onViewSpaceTapRelease();
		}
	}

	private void delegateOnSelectedHighlighterChanged(
			HighlighterModel pHighlighterModel) {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onSelectedHighlighterChanged(pHighlighterModel);
		}
	}

	/**
	 * Callbacks through which the hosting screen learns about selection changes, creation, drags,
	 * scrolling, taps and flings.
	 */
	public interface DrawPlanViewDelegate {
		void setPlanActionMode(PlanActionMode pActionMode);

		void onCrossHairAdded(CrossHairModel pCrossHair);

		void onSelectedCrossHairChanged(CrossHairModel newSelectedCrossHair,
				CrossHairModel oldSelectedCrossHair);

		void onTapOnCrossHair();

		void onSelectedNoteChanged(NoteModel newSelectedNote,
				NoteModel oldSelectedNote);

		void onViewSpaceFlingRight();

		void onViewSpaceFlingLeft();

		void onViewSpaceTapRelease();

		void onSelectedHighlighterChanged(HighlighterModel pHighlighterModel);

		void onCrossHairLongPress(CrossHairModel pCrossHair);
		
		void onUserTouchEnable(boolean isEnabled);
		
		void doScrolling(float scale);
		
		void endScrolling(float scale);
		
		void onDragStarted();
		
		void onDragging();
		
		void onDragEnded();
		
		void onDraftActivationChanged(boolean pDraftActivation);

	}

	/**
	 * Ignores a listener that is already registered, so no callback is delivered twice.
	 */
	public void addDrawPlanViewDelegate(DrawPlanViewDelegate pDelegate) {
		if (!drawPlanViewDelegates.contains(pDelegate)) {
			drawPlanViewDelegates.add(pDelegate);
		}
	}

	/**
	 * Decides whether the given recognizer may start for this touch. For drags it also performs
	 * the hit tests and can change the selection as a side effect.
	 */
	private boolean gestureRecognizerShouldBegin(MotionEvent ev,int pRecognizerId) {
		if (drawRecognizerEnabled && pRecognizerId == DRAW_RECOGNIZER) {
			// Java precedence groups this as (not Select and Draw) or Highlighter, so it is true
			// in Draw and Highlighter modes.
			boolean isDrawing = actionMode != PlanActionMode.Select
					&& actionMode == PlanActionMode.Draw
					|| actionMode == PlanActionMode.Highlighter;
			// Drawing needs a single finger in Draw and Highlighter modes; the other drawing modes
			// start regardless of finger count.
			return ev.getPointerCount() == 1 || isDrawing == false;
		} else if (dragRecognizerEnabled && pRecognizerId == DRAG_RECOGNIZER) {
			// The hit distance scales with 1/sqrt(zoom) + 0.5: at scale 1 it is 620 × 1.5 = 930,
			// and at scale 4 it is 620 × 1.0 = 620.
			float distanceFactor = (float) (1.0 / Math.sqrt(getTranslationScale())) + 0.5f;
			float translatedHitTestDistance = 620 * distanceFactor;
			NoteModel note = thermo.hitNoteTest(translatedStart,translatedHitTestDistance);
			// Notes take priority over crosshairs unless crosshair drag mode is on; a hit note
			// becomes selected so handleDragGesture moves it.
			if (note != null && isCrossHairDragEnabled() == false) {
				if (selectedNote != note) {
					selectNote(note);
				}
				return true;
			} else {
				// A crosshair hit is selected, but handleDragGesture moves it only when crosshair
				// drag mode is enabled.
				CrossHairModel crossHair = thermo.hitTest(translatedStart,translatedHitTestDistance);
				if (crossHair != null) {
					if (selectedCrossHair != crossHair) {
						selectCrossHair(crossHair);
					}
					return true;
				} else if (actionMode != PlanActionMode.CrossHair) {
					float validationDragPos = (constMaxDistance / getTranslationScale());
					if(actionMode != PlanActionMode.Select){
						
					}
					if (actionMode != PlanActionMode.Note) {
						float drawRadius = constMaxDistance
								/ getTranslationScale();
						float radius = 50 * distanceFactor;
						// Select mode scans crosshairs, then highlighters, from last to first, so
						// the most recently added object wins. A hit only clears the note
						// selection and lets the drag begin.
						if (actionMode == PlanActionMode.Select) {
							List<CrossHairModel> crossHairs = thermo
									.getAllCrossHairs();
							for (int i = crossHairs.size() - 1; i >= 0; i--) {
								CrossHairModel candidate = crossHairs
										.get(i);
								if (candidate.hitTest(translatedStart,
										drawRadius)) {
									deselectNote();
									return true;
								}
							}
							List<HighlighterModel> guideLines = thermo
									.getAllHighlighters();
							for (int i = guideLines.size() - 1; i >= 0; i--) {
								HighlighterModel guide = guideLines
										.get(i);
								if (guide.hitTest(translatedStart, radius)) {
									deselectNote();
									return true;
								}
							}
						}

						// In Highlighter mode, touching an existing highlighter while one is
						// selected starts a drag of the selected stroke instead of a new drawing.
						HighlighterModel highlighterModel = thermo
								.hitHighlightersTest(translatedStart, radius);
						if (actionMode == PlanActionMode.Highlighter
								&& selectedHighlighterModel != null
								&& highlighterModel != null) {
							deselectNote();
							return true;
						}
					}
				}
			}
		} else if (tapRecognizerEnabled && pRecognizerId == TAP_RECOGNIZER) {
			// A tap needs one finger and something to act on: a creating mode (Note, CrossHair or
			// Highlighter) or existing objects to hit.
			return ev.getPointerCount() == 1
					&& (actionMode == PlanActionMode.Note
							|| thermo.hasCrossHairs() || 
							thermo.hasNotes()
							|| thermo.hasHighlighters()
							|| actionMode == PlanActionMode.CrossHair 
							|| actionMode == PlanActionMode.Highlighter);
		} else if (dragPlanRecognizerEnabled && pRecognizerId == DRAG_PLAN_RECOGNIZER) {
			// Panning needs one finger and no object drag, which is why the drag recognizer is
			// evaluated first.
			if (ev.getPointerCount() == 1 && dragRecognizerStarted == false) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the selected note, the crosshair (in drag mode) or the selected highlighter. Each
	 * frame edits positions without undo registration, and the whole move is recorded as one undo
	 * group on Ended.
	 */
	private void handleDragGesture(UIGestureRecognizerState state,MotionEvent ev) {
		if (thermo == null) {
			return;
		}

		switch (state) {
		case Began:
			if (mTouchPoint == null) {
				mTouchPoint = new CGPoint();
			}
			// Crosshair and note positions use the constScreenScale space, the same conversion as
			// translatedStart.
			float touchEventX = (ev.getX() - getTranslationDx())
					/ getTranslationScale() * constScreenScale;
			float touchEventY = (ev.getY() - getTranslationDy())
					/ getTranslationScale() * constScreenScale;
			mTouchPoint.x = touchEventX;
			mTouchPoint.y = touchEventY;
			delegateOnTouchStarted(true);

			dragHighlighterModel = null;
			highlighterPoints = new ArrayList<PointModel>();
			
			// Only one object is dragged: the crosshair when drag mode is on, otherwise a note in
			// Select or Note mode, otherwise the selected highlighter.
			if (selectedCrossHair != null
					&& isCrossHairDragEnabled()) {
				dragPoint = thermo.createPointWithPosition(selectedCrossHair
						.getPosition());
				translatedDragStart.set(dragPoint.getPosition());
				delegateOnDragStarted();
			} else if (selectedNote != null
					&& (actionMode.equals(PlanActionMode.Select) 
							|| actionMode.equals(PlanActionMode.Note))) {
				dragPoint = thermo.createPointWithPosition(selectedNote
						.getPosition());
				translatedDragStart.set(dragPoint.getPosition());
				delegateOnDragStarted();
			} else if (getSelectedHighlighter() != null) {
				// Highlighters live in unscaled content space, so the touch point is recomputed
				// without constScreenScale.
				float touchHightlighterEventX = (ev.getX() - getTranslationDx())
						/ getTranslationScale();
				float touchHightlighterEventY = (ev.getY() - getTranslationDy())
						/ getTranslationScale();
				mTouchPoint.x = touchHightlighterEventX;
				mTouchPoint.y = touchHightlighterEventY;
				startX =getSelectedHighlighter().getStartPoint().getPosition().x;
				startY = getSelectedHighlighter().getStartPoint().getPosition().y;
				// Keeps the stroke's point list as it was when the drag began, for the Ended
				// computation.
				highlighterPoints.addAll((ArrayList<PointModel>) getSelectedHighlighter().getHighlighterPoints().clone());
				dragHighlighterModel = getSelectedHighlighter();
				dragHighlighterModel.setUndoManager(thermo.getUndoManager());
				dragHighlighterModel.setSelected(true);
				dragPoint = thermo.createPointWithPosition(translatedStart);
				translatedDragStart.set(dragPoint.getPosition());
				delegateOnTouchStarted(true);
			}
			if (dragPoint != null) {
				delegateOnDragStarted();
			}
			break;
		case Changed:
			// The object follows the finger while keeping its initial offset from the touch. For a
			// note at (500, 300) touched at (480, 290), the offset is (20, 10); with the finger at
			// (600, 400) the note goes to (620, 410).
			float currentX = (ev.getX() - getTranslationDx()) / getTranslationScale() * constScreenScale;
			float currentY =  (ev.getY() - getTranslationDy()) / getTranslationScale() * constScreenScale;
			float worldPositionX = (ev.getX() - getTranslationDx()) / getTranslationScale() * constScreenScale;
			float worldPositionY = (ev.getY() - getTranslationDy()) / getTranslationScale() * constScreenScale;
			
			translatedPosition.set(worldPositionX, worldPositionY);
			float deltaPositionX = translatedDragStart.x - translatedStart.x; 
			float deltaPositionY = translatedDragStart.y - translatedStart.y;
			
			float newX = currentX + deltaPositionX;
			float newY = currentY + deltaPositionY;
			
			if (selectedNote != null) {
				// Intermediate positions are kept out of the undo history; Ended records a single
				// step instead.
				thermo.getUndoManager().disableUndoRegistration();
				selectedNote.setPosition(newX, newY);
				thermo.getUndoManager().enableUndoRegistration();
				invalidate();
				delegateOnDragging();
			}
			
			if (selectedCrossHair != null
					&& isCrossHairDragEnabled()) {	 
				thermo.getUndoManager().disableUndoRegistration();
				selectedCrossHair.setPosition(newX, newY);
				thermo.getUndoManager().enableUndoRegistration();
				// Crosshair positions include constScreenScale, so it is divided out again before
				// the magnifier translation is computed.
				magnifierView.setPosition(ev.getX(), ev.getY());
				magnifierView.setTranslation(constScreenScale, getMagnifierScale(),
						(-translatedPosition.x * getMagnifierScale()) / constScreenScale,
						(-translatedPosition.y * getMagnifierScale()) / constScreenScale);
				magnifierView.setVisibility(View.VISIBLE);
				invalidate();
				delegateOnDragging();
			} else if (dragHighlighterModel != null
					&& dragPoint != null) {
				// Highlighters move by the step since the previous event rather than to an
				// absolute position, because the whole point list is shifted.
				touchEventX = (ev.getX() - getTranslationDx())
						/ getTranslationScale();
				touchEventY = (ev.getY() - getTranslationDy())
						/ getTranslationScale();
				
				translatedPosition.set((ev.getX() - getTranslationDx()) / getTranslationScale(),
						(ev.getY() - getTranslationDy()) / getTranslationScale());
				float moveDeltaX = touchEventX - mTouchPoint.x;
				float moveDeltaY = touchEventY - mTouchPoint.y;
				mTouchPoint.x = touchEventX;
				mTouchPoint.y = touchEventY;
				thermo.getUndoManager().disableUndoRegistration();
				dragHighlighterModel.offsetHighlighterBy(moveDeltaX, moveDeltaY);
				thermo.getUndoManager().enableUndoRegistration();
				
				magnifierView.setPosition(ev.getX(), ev.getY());
				magnifierView.setTranslation(constScreenScale, getMagnifierScale(),
						(-translatedPosition.x * getMagnifierScale()),
						(-translatedPosition.y * getMagnifierScale()));
				magnifierView.setVisibility(View.VISIBLE);
				invalidate();
				delegateOnDragging();
				
			}
			
			break;
		// Restores the original position with undo off, then reapplies the final one inside an
		// undo group, so undo returns the object to where the drag began.
		case Ended:
			if (selectedNote != null) {
				float positionX=selectedNote.getPosition().x;
				float positionY=selectedNote.getPosition().y;
				
				thermo.getUndoManager().disableUndoRegistration();
				selectedNote.setPosition(translatedDragStart);
				thermo.getUndoManager().enableUndoRegistration();
				
				thermo.getUndoManager().beginUndoGrouping();
				selectedNote.setPosition(positionX, positionY);
				thermo.getUndoManager().endUndoGrouping();
				
				
				invalidate();
				delegateOnDragEnded();
			}
			
			delegateOnTouchStarted(false);
			delegateOnDragEnded();
			// Without a drag point, no object was dragged; only the default cleanup still runs.
			if (dragPoint == null) {
				break;
			}
			if (dragHighlighterModel != null
					&& dragHighlighterModel != selectedHighlighterModel) {
				dragHighlighterModel.setSelected(false);
			}
			if (selectedCrossHair != null
					&& isCrossHairDragEnabled()) {
				float positionX=selectedCrossHair.getPosition().x;
				float positionY=selectedCrossHair.getPosition().y;
				
				thermo.getUndoManager().disableUndoRegistration();
				selectedCrossHair.setPosition(translatedDragStart);
				thermo.getUndoManager().enableUndoRegistration();
				
				thermo.getUndoManager().beginUndoGrouping();
				selectedCrossHair.setPosition(positionX, positionY);
				thermo.getUndoManager().endUndoGrouping();
				
				invalidate();
				delegateOnDragEnded();
				
			}  else if (selectedNote != null) {
				float positionX=selectedNote.getPosition().x;
				float positionY=selectedNote.getPosition().y;
				
				thermo.getUndoManager().disableUndoRegistration();
				selectedNote.setPosition(translatedDragStart);
				thermo.getUndoManager().enableUndoRegistration();
				
				thermo.getUndoManager().beginUndoGrouping();
				selectedNote.setPosition(positionX, positionY);
				thermo.getUndoManager().endUndoGrouping();
				invalidate();
				delegateOnDragEnded();
				
			} else if (dragHighlighterModel != null) {

				// Applies the offset between the recorded start and the first saved point with
				// undo off, then the negative inside an undo group. The final position is
				// unchanged and the group holds one offset.
				float offsetX = startX - highlighterPoints.get(0).getX();
				float offsetY = startY - highlighterPoints.get(0).getY();
				
				thermo.getUndoManager().disableUndoRegistration();
				dragHighlighterModel.offsetHighlighterBy(offsetX,offsetY);
				thermo.getUndoManager().enableUndoRegistration();
				
				thermo.getUndoManager().beginUndoGrouping();
				dragHighlighterModel.offsetHighlighterBy(-offsetX,-offsetY);
				thermo.getUndoManager().endUndoGrouping();
			}
			
			// Clears all highlighter selections, then falls through to default, which hides the
			// magnifier, drops the drag state and deselects the note.
			deselectObjectModels();
		default: {
			if (magnifierView != null) {
				magnifierView.setVisibility(View.GONE);
			}
			dragHighlighterModel = null;
			highlighterPoints = null;
			dragPoint = null;
			deselectNote();
			invalidate();
			break;
		}
		}
	}
	
	/**
	 * Unlike deselectHighlighters, this clears the flag on every highlighter in the model and
	 * notifies listeners with null.
	 */
	public void deselectObjectModels(){
		if (selectedHighlighterModel != null) {
			selectedHighlighterModel.setSelected(false);
		}
		selectedHighlighterModel = null;
		if (thermo != null) {
			for (HighlighterModel highlighterModel : thermo.getAllHighlighters()) {
				highlighterModel.setSelected(false);
			}
		}
		invalidate();
		delegateOnSelectedHighlighterChanged(selectedHighlighterModel);
		invalidate();
	}
	
	/**
	 * Tells listeners whether a touch-driven edit is in progress (true) or finished (false).
	 */
	private void delegateOnTouchStarted(boolean pIsEnabled) {
		for (DrawPlanViewDelegate delegate : drawPlanViewDelegates) {
			delegate.onUserTouchEnable(pIsEnabled);
		}
	}

	/**
	 * Builds a new highlighter stroke from the touch path. Other drawing modes only show the
	 * magnifier, because no shape is created here for them.
	 */
	private void handleDrawGesture(UIGestureRecognizerState state,MotionEvent ev) {
		if (thermo == null) {
			return;
		}
		// Runs on every event, so any highlighter selection is dropped while drawing.
		deselectObjectModels();
		List<HighlighterModel> insertHighlighters = thermo.getInsertHighlighters();
		switch (state) {
		case Began:
			// The model may adjust the start position, and translatedStart is updated to match.
			PointModel point = thermo.createPointWithPosition(translatedStart);
			translatedStart.set(point.getPosition());
			if (actionMode == PlanActionMode.Highlighter) {
				delegateOnTouchStarted(true);
				delegateOnDragStarted();
				// The stroke is built with undo off and becomes the model's pending insert
				// highlighter until Ended commits it.
				thermo.getUndoManager().disableUndoRegistration();
				HighlighterModel highlighterModel = new HighlighterModel(thermo.getUndoManager());
				highlighterModel.setSelected(true);
				highlighterModel.addPoint(point);
				thermo.setInsertHighlighters(highlighterModel);
				dragPoint = highlighterModel.getEndPoint();
				thermo.getUndoManager().enableUndoRegistration();
			}
			/**
			 * magnifiers' position calculation
			 */
			if (dragPoint != null) {
				// The magnifier only appears when a stroke was started, because dragPoint is set
				// only in Highlighter mode.
				showMagnifierAtPosition(touchStart.x, touchStart.y,
						magnifierView, constScreenScale);
			}
			break;
		case Changed:
			HighlighterModel highlighterModel = null;
			translatedPosition.set((ev.getX() - getTranslationDx())
					/ getTranslationScale(),
					(ev.getY() - getTranslationDy())
							/ getTranslationScale());
			// Each new point is clamped into the allowed content rectangle before being appended.
			verifyPosition(translatedPosition);
			// The end point is highlighted while an existing point lies within constMaxDistance /
			// zoom of the finger.
			float translatedHitTestDistance = constMaxDistance
					/ getTranslationScale();
			PointModel nearestViewPoint = thermo.findNearestPoint(
					translatedPosition, translatedHitTestDistance, null);
			if (actionMode == PlanActionMode.Highlighter) {
				if (insertHighlighters.size() > 0) {
					highlighterModel = insertHighlighters.get(0);
				}
				if (highlighterModel != null) {
					thermo.getUndoManager().disableUndoRegistration();
					highlighterModel.addPoint(thermo.createPointWithPosition(translatedPosition));
					thermo.getUndoManager().enableUndoRegistration();
					highlighterModel.calculatePath();
				}
			}

			if (dragPoint != null) {
				showMagnifierAtPosition(ev.getX(), ev.getY(),
						magnifierView, constScreenScale);
				if (nearestViewPoint != null) {
					dragPoint.setHighlighted(true);
				} else {
					dragPoint.setHighlighted(false);
				}
			}
			invalidate();
			break;
		// Commits the stroke: it is selected and added to the model inside one undo group, so a
		// single undo removes it.
		case Ended:
			delegateOnTouchStarted(false);
			delegateOnDragEnded();
			if (actionMode == PlanActionMode.Highlighter) {
				if (insertHighlighters.size() > 0) {
					highlighterModel = insertHighlighters.get(0);
				} else {
					highlighterModel = null;
				}
				if (highlighterModel != null) {
					highlighterModel.calculatePath();
				}
				thermo.getUndoManager().beginUndoGrouping();
				selectHighlighter(highlighterModel);
				thermo.addHighlighter(highlighterModel);
				thermo.getUndoManager().endUndoGrouping();
			}
		// Ended falls through here, so cleanup runs after every ending stroke, and the pending
		// insert list is emptied.
		default:
			delegateOnTouchStarted(false);
			if (magnifierView != null) {
				magnifierView.setVisibility(View.GONE);
			}
			dragPoint = null;
			insertHighlighters.clear();
			deselectNote();
			invalidate();
			break;
		}
	}

	/**
	 * Acts only on release. It handles, in order, note selection or creation, then crosshair
	 * selection or creation, then highlighter selection; any step that handles the tap returns
	 * early.
	 */
	private void handleTapGesture(UIGestureRecognizerState state,MotionEvent ev) {
		if (state != UIGestureRecognizerState.Ended) {
			return;
		}
		if (actionMode == PlanActionMode.Select
				|| actionMode == PlanActionMode.Note) {
			// The note hit distance is 23 × constScreenScale / sqrt(zoom) + 1.5; at scale 4 with
			// constScreenScale 1 this is 11.5 + 1.5 = 13.
			double distanceViewTransformation = (1.0 / Math.sqrt(getTranslationScale()));
			float translatedHitTestDistance = (float) ((23 * constScreenScale)
					* distanceViewTransformation + 1.5f);
			// Tapping the already selected note, unless it is a TextBox, toggles it off.
			if (selectedNote != null
					&& selectedNote.hitTest(translatedStart,
							translatedHitTestDistance)
					&& !selectedNote.getNoteType().equals(NoteType.TextBox)) {
				deselectNote();
				return;
			}
			NoteModel note = thermo.hitNoteTest(translatedStart, translatedHitTestDistance);
			boolean undoGroupBegun = false;

			// With no note hit: in Note mode with nothing selected a new note is created at the
			// tap; otherwise a tap on empty space clears the current note.
			if (note == null) {
				if (selectedNote == null) {
					if (actionMode == PlanActionMode.Note) {
						if (noteType == NoteType.Todos) {
							note = thermo.createNoteAtPosition(
									getResources().getString(R.string.to_do),
									translatedStart, noteType);
						} else if (noteType == NoteType.TextBox) {
							note = thermo.createTextBoxAtPosition(getResources()
									.getString(R.string.note), translatedStart,
									noteType);
						} else {
							note = thermo.createNoteAtPosition(getResources()
									.getString(R.string.note), translatedStart,
									noteType);
						}
						// TextBox notes go through addEmptyTextNote without an undo group. Other
						// notes are added inside a group that stays open until after selectNote,
						// so creation and selection undo together.
						if (noteType == NoteType.TextBox) {
							thermo.addEmptyTextNote(note);
						} else {
							thermo.getUndoManager().beginUndoGrouping();
							undoGroupBegun = true;
							thermo.addNote(note);
						}
						// After placing a note, listeners are asked to switch back to Select mode.
						delegateSetPlanActionMode(PlanActionMode.Select);
					}
				} else {
					deselectNote();
				}
			}
			if (note != null) {
				if (note.getNoteType() == NoteType.TextBox) {
					// Raises the static flag on ThermoActivity, which is how a TextBox selection
					// asks for the note dialog.
					ThermoActivity.showNoteDialog = true;
				}
				selectNote(note);
				if (undoGroupBegun) {
					thermo.getUndoManager().endUndoGrouping();
				}
				return;
			} else if (actionMode == PlanActionMode.Note) {
				return;
			}
		}
		if (actionMode == PlanActionMode.Select
				|| actionMode == PlanActionMode.CrossHair) {
			// Integer division gives half the icon width: 61 becomes 30. At scale 4 this is 15 ×
			// constScreenScale.
			float crossHairDimension = crossHairPicSize / 2;
			double distanceViewTransformation = (1.0 / Math
					.sqrt(getTranslationScale()));
			double redrawVisibilityBounds = (crossHairDimension
					* constScreenScale * distanceViewTransformation);
			CrossHairModel selectedModel = thermo.hitTest(translatedStart,
					(float) redrawVisibilityBounds);

			if (selectedModel != null) {
				setCrossHairEditEnabled(false);
				setCrossHairDragEnabled(false);
				
				selectCrossHair(selectedModel);
				delegateOnTapOnCrossHair();
				return;

			} else if (actionMode == PlanActionMode.CrossHair) {
				// In CrossHair mode a tap on empty space creates, stamps, adds and selects a new
				// crosshair, then reports it as added.
				deselectCrossHair();
				selectedModel = thermo.createCrossHairAtPosition(
						translatedStart, crossHairType);
				selectedModel.setCreationDate(new Date());
				thermo.addCrossHair(selectedModel);
				selectCrossHair(selectedModel);
				delegateOnCrossHairAdded(selectedModel);
				return;
			}
		}
		if (actionMode == PlanActionMode.Select
				|| actionMode == PlanActionMode.Highlighter) {
			double distanceViewTransformation = (1.0 / Math.sqrt(getTranslationScale()));
			float radius = 50;
			radius *= distanceViewTransformation;
			// Overwrites translatedStart with unscaled coordinates, because highlighter hit tests
			// use that space.
			float currentX = (touchStart.x - getTranslationDx()) / getTranslationScale();
			float currentY = (touchStart.y - getTranslationDy()) / getTranslationScale();
			
			translatedStart.x = currentX;
			translatedStart.y = currentY;
			
			HighlighterModel highlighterModel = thermo.hitHighlightersTest(translatedStart, radius);
			
			if (highlighterModel != null
					&& (actionMode == PlanActionMode.Select || actionMode == PlanActionMode.Highlighter)) {
				selectHighlighter(highlighterModel);
			} else {
				deselectObjectModels();
			}
		}
		// Reached by taps that did not return earlier, including every tap in modes that none of
		// the blocks above handle.
		delegateOnViewTapRelease();
	}
	
	/**
	 * Does nothing when no note is selected; otherwise clears the selection and notifies listeners
	 * with null as the new note.
	 */
	public void deselectNote() {
		if (selectedNote == null)
			return;
		final NoteModel oldNote = selectedNote;
		selectedNote = null;
		invalidate();
		delegateOnSelectedNoteChanged(selectedNote, oldNote);
	}

	/**
	 * Places the magnifier at the touch and centres its enlarged content on that point, shifted by
	 * the drag offset. The magnifier zoom is 1.5 times the view zoom.
	 */
	public void showMagnifierAtPosition(float projectedX, float projectedY,
			GLMMagnifierView displayer, float scale) {
		if (displayer != null) {
			float magnifierScale = getTranslationScale() * 1.5f;
			displayer.setPosition(projectedX, projectedY);
			// The difference between the dragged object's start and the touch start; it is zero
			// unless a drag set translatedDragStart.
			CGSize size = new CGSize(translatedDragStart.x - translatedStart.x, translatedDragStart.y - translatedStart.y);
			CGPoint magnifierTranslationPoint = CGPoint.Make((projectedX - getTranslationDx())
					/ getTranslationScale() + size.getWidth() / scale,
					(projectedY - getTranslationDy())
							/ getTranslationScale() + size.getHeight() / scale);
			displayer.setTranslation(
					scale,
					magnifierScale,
					-magnifierTranslationPoint.x * magnifierScale,
					-magnifierTranslationPoint.y * magnifierScale);
			displayer.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receives events from gestureDetector for long presses and flings; its return values are not
	 * used by dispatchTouchEvent.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
			return true;
		}

		/**
		 * In CrossHair or Select mode, a long press replaces the crosshair selection with whatever
		 * lies under the press, using the same hit radius as a tap.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);

			if (actionMode == PlanActionMode.CrossHair
					|| actionMode == PlanActionMode.Select) {
				float crossHairDimension = crossHairPicSize / 2;
				double distanceViewTransformation = (1.0 / Math.sqrt(getTranslationScale()));
				double dragBounds = (crossHairDimension * constScreenScale * distanceViewTransformation);
				float floatDragBounds = (float) dragBounds;
				CrossHairModel crossHair = thermo.hitTest(
						translatedStart, floatDragBounds);
				if (getSelectedCrossHair() != null) {
					deselectCrossHair();
				}
				if (crossHair != null) {
					selectCrossHair(crossHair);
				}
				// Only a non-null selection passes this check; the vibration gives feedback before
				// the delayed long-press callback.
				if (getSelectedCrossHair() instanceof CrossHairModel) {
					if (getVibrator() != null) {
						getVibrator().vibrate(30);
					}
					// The callback runs 100 ms later on this view's thread via touchHandler.
					touchHandler.postDelayed(new LongTapRunable(
							MotionEvent.obtain(e)), 100);
				}
			}

		}

		/**
		 * Turns a fast horizontal swipe into page-like callbacks, but only while the view is
		 * neither panned nor zoomed.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// A swipe that drifts more than 250 pixels vertically is not treated as a fling.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;
			try {
				// A leftward finger movement calls onViewSpaceFlingRight, and a rightward one
				// calls onViewSpaceFlingLeft.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (canUserFlingView == false) {
						delegateOnViewFlingRight();
					}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (canUserFlingView == false) {
						delegateOnViewFlingLeft();
					}
				}

			} catch (Exception e) {

			}
			return true;
		}
	}

	/**
	 * Notifies listeners of a long press on whatever crosshair is selected when it runs, which can
	 * be null if the selection changed in the meantime.
	 */
	private class LongTapRunable implements Runnable {

		public LongTapRunable(MotionEvent obtain) {
		}

		@Override
		public void run() {
			if (selectedCrossHair != null) {
				setSelectedCrossHair(selectedCrossHair);
			}
			
			delegateOnCrossHairLongPress(selectedCrossHair);
		}
	}

	/**
	 * Pinch zoom around the focal point, limited to the range from 1 to 3 times.
	 */
	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		public static final float MAX_ZOOM_SCALE = 3.0f;
		public static final float MIN_ZOOM_SCALE = 1.0f;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			float oldScale = getTranslationScale();
			// Keeps the content under the fingers fixed. With dx 0, focus x 100 and scale going
			// from 1 to 2: vx = -100 and tx = 0 + (-100) × 1 = -100, so content point 100 stays at
			// screen x 100.
			float vx = (getTranslationDx() - detector.getFocusX())
					/ getTranslationScale();
			float vy = (getTranslationDy() - detector.getFocusY())
					/ getTranslationScale();

			float newScale = oldScale * detector.getScaleFactor();
			float tx = getTranslationDx() + vx * (newScale - oldScale);
			float ty = getTranslationDy() + vy * (newScale - oldScale);

			// clamp constraints.
			newScale = Math.max(MIN_ZOOM_SCALE,
					Math.min(newScale, MAX_ZOOM_SCALE));
			// No update or callback is sent when clamping leaves the scale unchanged, such as
			// pinching further at the limit.
			if (oldScale != newScale) {
				setTranslation(newScale, tx, ty);
				delegateDoScrolling(newScale);
			}

			return true;
		}
	}

	/**
	 * Called from every constructor. It creates the detectors and the listener list that
	 * dispatchTouchEvent and all delegate helpers use, and it is skipped entirely in the layout
	 * editor.
	 */
	public void init(Context ctx) {
		if (isInEditMode()) {
			return;
		}
		scaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
		gestureDetector = new GestureDetector(ctx, new GestureListener());
		drawPlanViewDelegates = new ArrayList<DrawPlanViewDelegate>();
		vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		crossHairPicSize = getCrossHairPicSize();
	}
	
	/**
	 * Clamps a point in place into x 20 to 57700 and y 20 to 40780; a point at (10, 50000) becomes
	 * (20, 40780).
	 */
	public void verifyPosition(CGPoint pCGPoint) {
		if (pCGPoint.x > 57700 || pCGPoint.x < 20 || pCGPoint.y > 40780
				|| pCGPoint.y < 20) {
			// threshold cross bound.
			pCGPoint.x = Math.max(20, Math.min(pCGPoint.x, 57700));
			pCGPoint.y = Math.max(20, Math.min(pCGPoint.y, 40780));
		}
	}

	public Vibrator getVibrator() {
		return vibrator;
	}

	/**
	 * Measures the crosshair icon through the base image cache; init calls it once.
	 */
	private int getCrossHairPicSize() {
		int picSize = getImage(R.drawable.icon_crossline_green_normal,
				imageMap).getWidth();
		return picSize;
	}
	
	/**
	 * Clears only the current selection's flag and sends no listener callback.
	 */
	public void deselectHighlighters(){
		if (selectedHighlighterModel != null) {
			selectedHighlighterModel.setSelected(false);
		}
		selectedHighlighterModel = null;
	}

	/**
	 * Identifiers passed to gestureRecognizerShouldBegin to say which recognizer is being asked
	 * about.
	 */
	private static final int DRAG_PLAN_RECOGNIZER = 4;
	private static final int TAP_RECOGNIZER = 3;
	private static final int DRAW_RECOGNIZER = 1;

	private static final int DRAG_RECOGNIZER = 2;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private ArrayList<DrawPlanViewDelegate> drawPlanViewDelegates;
	private boolean drawRecognizerStarted;
	private boolean scalePlanRecognizerEnabled;
	private boolean drawRecognizerEnabled;
	private boolean dragPlanRecognizerEnabled;
	private boolean dragRecognizerEnabled;
	private boolean tapRecognizerEnabled;
	private boolean dragRecognizerStarted;
	private boolean tapRecognizerStarted;
	private Vibrator vibrator;
	private boolean dragPlanRecognizerStarted;
	
	/**
	 * The magnifier shows content at 1.5 times the current view zoom, the same factor
	 * showMagnifierAtPosition uses.
	 */
	private float getMagnifierScale() {
		return getTranslationScale()*1.5f;
	}

}
