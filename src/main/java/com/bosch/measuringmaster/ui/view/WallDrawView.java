/*
 * Turns raw touch events on a wall-side drawing into gestures. A tap selects, creates or toggles
 * notes and objects, opens ceiling or wall-height popups, or arms height adjustment. A drag moves
 * a slope handle, a note or object, or the wall height, or pans the view. dispatchTouchEvent
 * classifies each touch sequence once as a tap or a drag, then feeds Began, Changed and Ended
 * states to handleTapGesture or handleDragGesture. Live drag updates are written with undo
 * registration off; on Ended the model is silently put back to its pre-drag value so the final
 * change is recorded as one undo step.
 */
package com.bosch.measuringmaster.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.UIGestureRecognizerState;
import com.bosch.measuringmaster.enums.WallActionMode;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.WallSlopeModel;
import com.bosch.measuringmaster.model.WallViewPointModel;
import com.bosch.measuringmaster.ui.activity.WallViewActivity;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class WallDrawView extends WallBaseView {

	/**
	 * The slope handle being dragged. It is set when a drag starts on a handle, replaced when
	 * findMatchingPointForPosition passes the drag to another handle, and cleared on Ended.
	 */
	private WallViewPointModel currentDraggingPoint;
	/**
	 * Threshold in wall units: a center handle whose offsets are below this on both axes moves
	 * diagonally and carries its top and bottom neighbours along.
	 */
	private float MMWallSlopVerticalMovementMinimumPoint = 40;
	/**
	 * Half-height of the band around the wall's top edge in which a tap arms height adjustment.
	 */
	private float MMWallConstWallTouchDistance = 250;
	private boolean dragRecognizerStarted;
	/**
	 * Real measured height captured when height adjustment is armed; the Ended step restores it
	 * before recording or rejecting the new height.
	 */
	private double initialHeightOnDragging;
	private CGPoint touchPosition;
	private boolean isVerticalMovementPossible;
	/**
	 * Copy of the slope model taken before a handle drag, used on Ended so the whole drag undoes
	 * back to this state.
	 */
	private WallSlopeModel undoTrackingSlopeModel;
	/**
	 * Touch-down point after convertToPoint; all hit tests against notes, objects and handles use
	 * it rather than the raw pixel position.
	 */
	private CGPoint translatedStart;
	private boolean tapRecognizerStarted;

	/**
	 * Returns the popup anchor in wall units: with the flag, the middle of the wall length,
	 * otherwise 0. A wall 400 long with the flag gives 200.
	 */
	public float getWallPopupPositionX(boolean flag) {
		return flag ? (float) getWallSideModel().getWallSideLength() / 2.0F
				: 0.0F;
	}

	/**
	 * With the flag, anchors at the full measured height above the origin, otherwise at half of
	 * it. A height of 250 gives -250 or -125.
	 */
	public float getWallPopupPositionY(boolean flag) {
		float f = (float) getWallSideModel().getMeasureHeight();
		return flag ? -(float) getWallSideModel().getMeasureHeight()
				: -(f / 2.0F);
	}

	/**
	 * True when a note or object is selected, except that a selected TextBox note cannot be
	 * deleted here.
	 */
	public boolean canDelete() {
		return (getSelectedNote() == null || getSelectedNote().getNoteType() != NoteType.TextBox)
				&& (getSelectedObject() != null || getSelectedNote() != null);
	}

	/**
	 * Ignores a delegate that is already registered, so each listener is called once per event.
	 */
	public void addWallDrawViewDelegate(WallDrawViewDelegate delegate) {
		if (!wallDrawViewDelegates.contains(delegate))
			wallDrawViewDelegates.add(delegate);
	}

	/**
	 * The for loop's update clause does the work: each step takes the next delegate and calls it,
	 * leaving an empty body. Every delegate helper below uses this pattern.
	 */
	private void delegateShowWallHeightWarning() {
		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates
				.iterator(); iterator.hasNext(); iterator
				.next().showWallHeightWarning())
			;
	}

	/**
	 * dragStart holds the pre-drag model position of a dragged note or object. dragOffset holds
	 * either the grab offset from the touch to that position or, when panning, the translation at
	 * drag start.
	 */
	private CGPoint dragStart;
	private CGSize dragOffset;
	private ArrayList<WallDrawViewDelegate> wallDrawViewDelegates;
	private boolean tapRecognizerEnabled;
	/**
	 * Per-sequence state machine: Start on touch-down, Began once the sequence is classified,
	 * Changed while it continues, and Ended on up or cancel.
	 */
	private UIGestureRecognizerState recognizerState;
	private CGPoint touchStart;
	private static final int TAP_RECOGNIZER = 3;
	private static final int DRAG_RECOGNIZER = 2;
	/**
	 * Hit radius in wall units for finding a note near the touch.
	 */
	private static final float CONST_NOTE_TOUCH_DISTANCE = 250f;

	/**
	 * Consumes every event by returning true. A sequence stays in Start until it is classified.
	 * Any non-move action arriving first, such as a quick up, makes it a tap. A move of at least
	 * 20 pixels from touch-down on either axis makes it a drag. Smaller moves leave it undecided,
	 * so a slight jitter followed by lifting still counts as a tap.
	 */
	public boolean dispatchTouchEvent(MotionEvent motionEvent) {

		float x = motionEvent.getX();
		float y = motionEvent.getY();

		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

			// Each new touch clears both recognizers. Start is left only once per sequence, so at
			// most one recognizer becomes active.
			this.tapRecognizerStarted = false;
			this.dragRecognizerStarted = false;
			this.touchStart.set(x, y);
			recognizerState = UIGestureRecognizerState.Start;
			this.translatedStart.set(this.touchStart);

			// The return value is not used here; later code reads translatedStart as a wall-space
			// point.
			convertToPoint(this.translatedStart);

			// Reset in place because these buffers are reused across sequences.
			this.dragStart.set(0, 0);
			dragOffset.set(0, 0);

		} else {

			// Distance is measured from touch-down and truncated to whole pixels, so the 20-pixel
			// threshold applies to total movement, not to each event.
			int deltaX = (int) Math.abs(x - this.touchStart.x);
			int deltaY = (int) Math.abs(y - this.touchStart.y);

			if (recognizerState == UIGestureRecognizerState.Start) {

				if (motionEvent.getAction() != MotionEvent.ACTION_MOVE) {

					recognizerState = UIGestureRecognizerState.Began;
					this.tapRecognizerStarted = gestureRecognizerShouldBegin(
							motionEvent, TAP_RECOGNIZER);
				} else if (deltaX >= 20 || deltaY >= 20) {

					recognizerState = UIGestureRecognizerState.Began;
					this.dragRecognizerStarted = gestureRecognizerShouldBegin(
							motionEvent, DRAG_RECOGNIZER);
				}
			}
			// Runs for the current state first. On an up event this lets a drag apply the final
			// finger position as a Changed step before Ended is delivered.
			handleGesture(this.recognizerState, motionEvent);
			if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL
					|| motionEvent.getAction() == MotionEvent.ACTION_UP) {
				this.recognizerState = UIGestureRecognizerState.Ended;
				handleGesture(this.recognizerState, motionEvent);
			}
			// Began lasts for exactly one dispatch, so the Began setup in handleDragGesture runs
			// once per drag.
			if (this.recognizerState == UIGestureRecognizerState.Began) {
				this.recognizerState = UIGestureRecognizerState.Changed;
			}
		}
		return true;
	}

	/**
	 * For DRAG, decides whether the drag is accepted and what it will move, selecting the target
	 * as a side effect. The order is: a slope handle in Select mode, then an armed height
	 * adjustment, then the already selected note or object, then a note or object under the touch.
	 * Multi-touch drags are refused. For TAP, it accepts only single-pointer taps when taps are
	 * enabled; other combinations return true.
	 */
	private boolean gestureRecognizerShouldBegin(MotionEvent event, int type) {

		if (type == DRAG_RECOGNIZER) {

			WallViewPointModel wallviewpointmodel = wallViewPointMatchingPoint(
					this.translatedStart, new ArrayList<WallViewPointModel>());
			if (actionMode == WallActionMode.Select
					&& wallviewpointmodel != null) {

				this.currentDraggingPoint = wallviewpointmodel;
				setSelectedNote(null);
				setSelectedObject(null);
				// Snapshots the slope with undo registration off, so creating the copy adds
				// nothing to the undo stack.
				WallSlopeModel wallslopemodel = new WallSlopeModel(
						getWallSideModel().getUndoManager());
				getWallSideModel().getUndoManager().disableUndoRegistration();
				wallslopemodel.updateFromSlopeModel(getWallSideModel()
						.getSlopeModel());
				getWallSideModel().getUndoManager().enableUndoRegistration();
				this.undoTrackingSlopeModel = wallslopemodel;
				return true;
			}

			if (event.getPointerCount() == 1) {
				if (actionMode == WallActionMode.Select
						&& canDragForHeightAdjustment)
					return true;

				if (((actionMode == WallActionMode.Select) || (actionMode == WallActionMode.Notes))
						&& getSelectedNote() != null
						&& getWallSideModel().isPosition(this.translatedStart,
								getSelectedNote(), CONST_NOTE_TOUCH_DISTANCE))
					return true;

				if (((actionMode == WallActionMode.Select) || (actionMode == WallActionMode.Object))
						&& getSelectedObject() != null
						&& getWallSideModel().isPosition(this.translatedStart,
								getSelectedObject())) {
					return true;
				}

				{
					NoteModel notemodel;
					ObjectModel objectmodel;

					if (actionMode == WallActionMode.Select
							|| actionMode == WallActionMode.Notes) {

						notemodel = getWallSideModel().noteFromPosition(
								this.translatedStart,
								CONST_NOTE_TOUCH_DISTANCE);
						if (notemodel != null
								&& getWallSideModel().isPositionInside(
										pointByConsideringTopSuspensionSpace(this.translatedStart))) {
							if (getSelectedNote() != notemodel)
								setSelectedNote(notemodel);
							return true;
						}
					}

					if (actionMode == WallActionMode.Select
							|| actionMode == WallActionMode.Object) {

						objectmodel = getWallSideModel().objectFromPosition(
								pointByConsideringTopSuspensionSpace(this.translatedStart));
						if (objectmodel != null
								&& getWallSideModel().isPositionInside(
										pointByConsideringTopSuspensionSpace(this.translatedStart))) {
							if (getSelectedObject() != objectmodel) {
								setSelectedObject(objectmodel);
							}
							return true;
						}
					}
					// A touch on empty space pans only when the scaled wall plus 100 does not fit:
					// wider than half the view width (integer half) or taller than the view.
					// Example: a width of 1080 gives 540; a wall 400 long at scale 1 needs 500, so
					// if its height also fits, the drag is refused.
					boolean isEmptyTouch = ((double) (getWidth() / 2) < getWallSideModel()
							.getWallSideLength()
							* (double) scaleFactor + 100D)
							|| ((double) getHeight() < getWallSideModel()
									.getMeasureHeight()
									* (double) scaleFactor
									+ 100D);
					// Starting a pan on empty space drops any selection.
					if (isEmptyTouch) {
						setSelectedNote(null);
						setSelectedObject(null);
					}
					return isEmptyTouch;
				}
			}
			return false;
		}

		if (tapRecognizerEnabled && type == TAP_RECOGNIZER) {
			if (event.getPointerCount() == 1)
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	/**
	 * Note and object positions are compared in a frame shifted down by the top suspended space.
	 * Slope handles and the note-distance check use translatedStart unshifted.
	 */
	private CGPoint pointByConsideringTopSuspensionSpace(CGPoint point) {
		return CGPoint.Make(point.x,
				point.y + getWallSideModel().getTopSuspendedSpace());
	}

	/**
	 * Applies one drag step. Began prepares the target and hides popups. Changed moves the handle,
	 * note, object, height or view. Ended commits the change as an undo step and notifies
	 * delegates.
	 */
	private void handleDragGesture(UIGestureRecognizerState recognizerState,
			MotionEvent event) {
		switch (recognizerState) {
		case Began: {
			// Hides both ceiling popups and the top wall-height popup so none stays open during
			// the drag.
			delegateOnShowCeilingHeightPopup(false, touchStart.y, false);
			delegateOnShowCeilingHeightPopup(false, touchStart.y, true);
			delegateOnShowWallHeightPopup(false, false, touchStart.x,
					touchStart.y);
			CGPoint cgpoint = translatedStart;
			if (currentDraggingPoint != null) {
				currentDraggingPoint.setSelected(true);
				if (getSelectedNote() != null) {
					setSelectedNote(null);
				}
				if (getSelectedObject() != null) {
					setSelectedObject(null);
				}
				// Diagonal movement is allowed only for a center handle whose x() and y() are both
				// below 40.
				isVerticalMovementPossible = ((currentDraggingPoint == getWallSideModel()
						.getSlopeModel().getRightCenterPoint()) || (currentDraggingPoint == getWallSideModel()
						.getSlopeModel().getLeftCenterPoint()))
						&& currentDraggingPoint.x() < MMWallSlopVerticalMovementMinimumPoint
						&& currentDraggingPoint.y() < MMWallSlopVerticalMovementMinimumPoint;
			} else if (getSelectedNote() != null
					&& getWallSideModel()
							.isPositionInside(
									pointByConsideringTopSuspensionSpace(this.translatedStart))) {
				dragStart = getWallSideModel().positionFromNote(
						getSelectedNote());
				// Stores where the note sits relative to the finger so it keeps its grab offset.
				// Example: a note at (300,200) touched at (320,210) gives (-20,-10); moving the
				// finger to (420,260) then places the note at (400,250).
				dragOffset = CGSize.Make(dragStart.x - cgpoint.x, dragStart.y
						- cgpoint.y);
				delegateOnDraggingObject();
			} else if (getSelectedObject() != null
					&& getWallSideModel()
							.isPositionInside(
									pointByConsideringTopSuspensionSpace(this.translatedStart))) {
				dragStart = getWallSideModel().positionFromObject(
						getSelectedObject());
				dragOffset = CGSize.Make(dragStart.x - cgpoint.x, dragStart.y
						- cgpoint.y);
				delegateOnDraggingObject();
			} else {
				// Panning: remembers the translation at drag start so each step adds the finger
				// displacement to it.
				dragOffset.set(getTranslation());
			}
			delegateOnDragStarted();
			break;
		}
		case Changed: {

			// touchPosition is a reused buffer; the result of convertToPoint is the finger
			// position in wall space.
			touchPosition.set(event.getX(), event.getY());
			CGPoint point = convertToPoint(touchPosition);

			boolean hasDraggedForHeightAdjusted = canDragForHeightAdjustment
					&& (point.y < -getWallSideModel().getTopSuspendedSpace()
							+ MMWallConstWallTouchDistance || point.y > -getWallSideModel()
							.getTopSuspendedSpace()
							- MMWallConstWallTouchDistance);

			if (hasDraggedForHeightAdjusted) {
				double suspendedSpace = getWallSideModel().getTopSuspendedSpace();

				// The new height is the distance from the finger to the wall's bottom. Example: a
				// height of 250, no top suspended space and the finger at y = -30 give 280.
				float deltaHeightValue = (float) ((getWallSideModel()
						.getMeasureHeight() - suspendedSpace) - point.y);
				// Heights that do not exceed the suspended spaces plus 5 are ignored, so the last
				// valid height stays in place.
				if (deltaHeightValue > Math.abs(getWallSideModel()
						.getTopSuspendedSpace())
						+ getWallSideModel().getBottomSuspendedSpace() + 5D) {
					// Live updates are not recorded; Ended records one step from
					// initialHeightOnDragging to the final height.
					getWallSideModel().getUndoManager()
							.disableUndoRegistration();
					getWallSideModel().setMeasureHeight(deltaHeightValue, null);
					getWallSideModel()
							.getSlopeModel()
							.checkAndAdjustSlopePointsForHeightChange(
									deltaHeightValue);
					getWallSideModel().getUndoManager().enableUndoRegistration();
					updateScreenScale(true);
				}
			} else {
				// Leaving the height branch ends height adjustment for the rest of this drag.
				canDragForHeightAdjustment = false;
				if (currentDraggingPoint != null) {

					getWallSideModel().getUndoManager().disableUndoRegistration();

					// Clamps the finger to the wall and converts it to the handle's offset from
					// its edge. An all-zero result counts as no usable movement for this handle.
					CGPoint cgpoint1 = findReferenceToEdgePointFor(
							currentDraggingPoint, point);
					boolean hasDraggedForSlope = MathUtils.CGPointEqualToPoint(
							CGPoint.Make(0, 0), cgpoint1);

					// This handle cannot move this way, so the drag is passed to another handle
					// overlapping the touch-down point, if there is one.
					if (!isVerticalMovementPossible && hasDraggedForSlope) {

						ArrayList<WallViewPointModel> pointVector = new ArrayList<>();
						pointVector.add(currentDraggingPoint);
						findMatchingPointForPosition(point, pointVector);

					} else {
						// A center handle near its corner pulls its top and bottom neighbours to
						// twice its offset. Example: left center at (30,30) puts left top at
						// (60,0) and left bottom at (0,60).
						if (isVerticalMovementPossible
								|| (cgpoint1.x < MMWallSlopVerticalMovementMinimumPoint
								&& cgpoint1.y < MMWallSlopVerticalMovementMinimumPoint)) {

							if (currentDraggingPoint == getWallSideModel()
									.getSlopeModel().getLeftCenterPoint()) {
								getWallSideModel()
										.getSlopeModel()
										.getLeftTopPoint()
										.setReferencePositionToEdge(
												CGPoint.Make(
														cgpoint1.x / 0.5F,
														0.0F));
								getWallSideModel()
										.getSlopeModel()
										.getLeftBottomPoint()
										.setReferencePositionToEdge(
												CGPoint.Make(
														0.0F,
														cgpoint1.y / 0.5F));
								isVerticalMovementPossible = true;
							} else if (currentDraggingPoint == getWallSideModel()
									.getSlopeModel().getRightCenterPoint()) {
								getWallSideModel()
										.getSlopeModel()
										.getRightTopPoint()
										.setReferencePositionToEdge(
												CGPoint.Make(
														cgpoint1.x / 0.5F,
														0.0F));
								getWallSideModel()
										.getSlopeModel()
										.getRightBottomPoint()
										.setReferencePositionToEdge(
												CGPoint.Make(
														0.0F,
														cgpoint1.y / 0.5F));
								isVerticalMovementPossible = true;
							}

						}
						currentDraggingPoint.setReferencePositionToEdge(cgpoint1);
					}
					getWallSideModel().getUndoManager().enableUndoRegistration();

				} else {

					// Re-applies the grab offset from Began so the item does not jump to the
					// finger.
					point.x += dragOffset.getWidth();
					point.y += dragOffset.getHeight();

					// Moves are not recorded while dragging; Ended records a single move from
					// dragStart.
					if (getSelectedNote() != null) {

						getWallSideModel().getUndoManager()
								.disableUndoRegistration();
						getWallSideModel().setPosition(point,
								getSelectedNote());
						getWallSideModel().getUndoManager()
								.enableUndoRegistration();

					} else if (getSelectedObject() != null) {

						getWallSideModel().getUndoManager()
								.disableUndoRegistration();

						getWallSideModel().setPosition(point,
								getSelectedObject());

						getWallSideModel().getUndoManager()
								.enableUndoRegistration();
					} else {

						// Horizontal panning is clamped only when the scaled wall plus 180 is
						// wider than the view minus 200; otherwise the current x translation is
						// kept.
						double wallSideWidth = getWallSideModel()
								.getWallSideLength() * scaleFactor;

						double offset = 180D;
						double requiredWidth = wallSideWidth + offset;
						int viewWidth = getWidth();
						float x = (float) getTranslation().getWidth();

						if ((viewWidth - 200) < requiredWidth) {
							// The drag-start translation plus the finger displacement is bounded
							// below by view width minus required width and above by 650 scaled; 30
							// is added after clamping. Example: scale 1, wall 1500, view 1080 give
							// a required width of 1680. A -300 drag from 0 gives max(-600,-300) =
							// -300, then min(650,-300) + 30 = -270.
							double totalTranslation = dragOffset.getWidth()
									+ (double) event.getX() - (double) touchStart.x;
							double maxLimited = scaleFactor * 650.0F;
							double minLimited = Math
									.max((double) viewWidth - requiredWidth,
											(float) totalTranslation);

							x = (float) Math.min(maxLimited, minLimited) + 30F;

						}

						// The extra vertical room the wall needs depends on phone or tablet and on
						// orientation; phones add ConstantsUtils.WALL_ADDITTIONAL_SCALE_FACTOR.
						float actualOffset;
						if (!DeviceUtils.isTablet(getContext())) {

							if (DeviceUtils.isLandscape(getContext())) {

								actualOffset = scaleFactor * 300.0F
										+ ConstantsUtils.WALL_ADDITTIONAL_SCALE_FACTOR;

							} else {

								actualOffset = scaleFactor * 900F
										+ ConstantsUtils.WALL_ADDITTIONAL_SCALE_FACTOR;
							}
						} else {

							if (DeviceUtils.isLandscape(getContext())) {

								actualOffset = scaleFactor * 800.0F;
							} else {

								actualOffset = scaleFactor * 850.0F;
							}
						}
						double wallHeight = getWallSideModel().getMeasureHeight()
								* (double) scaleFactor;
						double requiredHeight = wallHeight + actualOffset;
						float y = (float) getTranslation().getHeight();
						double viewHeight = getHeight();
						// Vertical panning uses the same clamp as horizontal, but both bounds are
						// raised by the scaled top suspended space and no constant is added.
						if (viewHeight < requiredHeight) {
							double totalTranslation = dragOffset
									.getHeight() + (double) event.getY()
									- (double) touchStart.y;
							double maxLimited = (scaleFactor * 600.0F - 20.0F)
									+ Math.abs(getWallSideModel()
											.getTopSuspendedSpace()) * (double) scaleFactor;
							double minLimited = (Math.max((viewHeight - requiredHeight)
									+ Math.abs(getWallSideModel()
											.getTopSuspendedSpace()) * (double) scaleFactor,
									(float) totalTranslation));
							y = (float) Math.min(maxLimited, minLimited);
						}
						// Goes through the override below, which also notifies delegates to
						// scroll.
						setTranslation(x, y);
					}
				}
			}
			invalidate();
			delegateOnDragging();
			break;
		}
		// Ended commits each kind of drag as one undo step: it silently puts the model back to its
		// pre-drag state, then reapplies the final state with registration on.
		case Ended:
			if (canDragForHeightAdjustment) {
				canDragForHeightAdjustment = false;
				double heightValue = getWallSideModel().getMeasureHeight();
				// A true answer from the delegates rejects the new height: the wall returns to its
				// initial height and the screen scale is refreshed.
				if (!delegateCheckForObjectDimensionWithInWall(
						getWallSideModel(), heightValue)) {
					getWallSideModel().getUndoManager().disableUndoRegistration();
					getWallSideModel().setMeasureHeight(initialHeightOnDragging,
							null);
					getWallSideModel().getUndoManager()
							.enableUndoRegistration();
					// Grouping the height change with the recalculated positions makes one undo
					// restore both.
					getWallSideModel().getUndoManager().beginUndoGrouping();
					getWallSideModel().setMeasureHeight(heightValue, null);
					getWallSideModel().getWall().calculatePreviousPositions(
							getWallSideModel().getMeasureHeight(), true);
					getWallSideModel().getUndoManager().endUndoGrouping();
				} else {
					getWallSideModel().getUndoManager()
							.disableUndoRegistration();
					getWallSideModel().setMeasureHeight(initialHeightOnDragging,
							null);
					getWallSideModel().getUndoManager()
							.enableUndoRegistration();
					updateScreenScale(false);
				}
			}
			if (getSelectedNote() != null) {
				CGPoint cgpoint;
				// The final position is read first. The note is then silently moved back to
				// dragStart and moved to the final position with undo on, so undo returns it to
				// where the drag began.
				cgpoint = getWallSideModel().positionFromNote(getSelectedNote());
				getWallSideModel().getUndoManager().disableUndoRegistration();
				getWallSideModel().setPosition(dragStart, getSelectedNote());
				getWallSideModel().getUndoManager().enableUndoRegistration();
				getWallSideModel().setPosition(cgpoint, getSelectedNote());
				deselectNote();
			} else if (getSelectedObject() != null) {
				CGPoint cgpoint1 = getWallSideModel().positionFromObject(
						getSelectedObject());
				getWallSideModel().getUndoManager().disableUndoRegistration();
				getWallSideModel().setPosition(dragStart,
						getSelectedObject());
				getWallSideModel().getUndoManager().enableUndoRegistration();
				getWallSideModel().setPosition(cgpoint1,
						getSelectedObject());
				// A dragged object is deselected at the end of the drag.
				setSelectedObject(null);
			} else if (currentDraggingPoint != null) {
				if (undoTrackingSlopeModel != null) {

					// Saves the dragged slope, silently restores the pre-drag snapshot, then
					// reapplies the saved slope inside an undo group. Undo therefore restores the
					// whole slope as it was before the drag.
					WallSlopeModel wallSlopeModel = new WallSlopeModel(getWallSideModel().getUndoManager());
					getWallSideModel().getUndoManager().disableUndoRegistration();
					wallSlopeModel.updateFromSlopeModel(getWallSideModel().getSlopeModel());
					getWallSideModel().getUndoManager().enableUndoRegistration();
					
					getWallSideModel().getUndoManager().disableUndoRegistration();
					getWallSideModel().getSlopeModel().updateFromSlopeModel(undoTrackingSlopeModel);
					getWallSideModel().getUndoManager().enableUndoRegistration();
					
					getWallSideModel().getUndoManager().beginUndoGrouping();
					getWallSideModel().getSlopeModel().updateFromSlopeModel(wallSlopeModel);
					
					getWallSideModel().getUndoManager().endUndoGrouping();
				}
				if (isVerticalMovementPossible) {
					isVerticalMovementPossible = false;
				}
				currentDraggingPoint.setSelected(false);
				currentDraggingPoint = null;
			}

			// The wall, and its plan when it has one, are flagged as modified after every drag,
			// including pans.
			if (getWallSideModel().getPlan() != null) {
				getWallSideModel().getPlan().setModified(true);
			}
			canDragForHeightAdjustment = false;
			getWallSideModel().getWall().setModified(true);
			delegateOnDragEnded();
			invalidate();
			break;
		default:
			invalidate();
			break;
		}
	}

	/**
	 * At most one recognizer flag is set per sequence, so a gesture goes either to the drag
	 * handler or to the tap handler.
	 */
	private void handleGesture(UIGestureRecognizerState recognizerstate,
			MotionEvent event) {
		if (dragRecognizerStarted)
			handleDragGesture(recognizerstate, event);
		if (tapRecognizerStarted)
			handleTapGesture(recognizerstate, event);
	}

	/**
	 * Passes the drag to another handle under the touch-down point. Each candidate found is added
	 * to recursivePoints so it is not tried again. The first one giving a non-zero edge offset
	 * becomes currentDraggingPoint and receives that offset. With six handles the recursion ends
	 * after at most six tries, returning null if none can move.
	 */
	private WallViewPointModel findMatchingPointForPosition(CGPoint point,
			ArrayList<WallViewPointModel> recursivePoints) {
		if (recursivePoints == null) {
			recursivePoints = new ArrayList<>();
		}
		// Candidates are matched against the touch-down point, not the current finger position.
		WallViewPointModel wallviewpoint = wallViewPointMatchingPoint(
				translatedStart, recursivePoints);
		if (wallviewpoint != null) {
			recursivePoints.add(wallviewpoint);
			CGPoint cgpoint = findReferenceToEdgePointFor(wallviewpoint, point);
			if (!MathUtils.CGPointEqualToPoint(CGPoint.Make(0, 0), cgpoint)) {
				currentDraggingPoint = wallviewpoint;
				currentDraggingPoint.setReferencePositionToEdge(cgpoint);
			} else {
				wallviewpoint = findMatchingPointForPosition(point,
						recursivePoints);
			}
		}
		return wallviewpoint;
	}

	/**
	 * Acts only on Ended. It checks the ceiling icons first, then handles the tap by action mode,
	 * then decides which wall-height popup to show.
	 */
	private void handleTapGesture(UIGestureRecognizerState recognizerstate,
			MotionEvent event) {

		if (recognizerstate == UIGestureRecognizerState.Ended) {

			canDragForHeightAdjustment = false;

			float wallSideDimension = (float) getWallSideModel()
					.getWallSideLength();
			float wallMeasureHeightDimension = (float) getWallSideModel()
					.getMeasureHeight();

			boolean isCeilingUpPopupVisible;
			boolean isCeilingDownPopupVisible;
			// set when the tap selected or hit a note or an object
			boolean isItemTouched = false;

			Bitmap ceilingUpImage = getImage(R.drawable.ic_ceiling_up_plan);
			// Icon rectangles are built in wall units by dividing the bitmap size by scaleFactor.
			// Example: scale 0.5 and a 48-pixel icon give 96 units; on a wall 400 long with no top
			// suspended space, the up icon spans x 152 to 248 and starts at y -24.
			double wallSideCenterUpX = (wallSideDimension - ceilingUpImage.getHeight()
					/ scaleFactor) / 2.0F;
			double wallSideCenterUpY = -getWallSideModel().getTopSuspendedSpace()
					- ceilingUpImage.getHeight() / scaleFactor * 1.0F / 4.0F;

			RectF touchableAreaForCeilingUp = MathUtils.CGRectMake(wallSideCenterUpX,
					wallSideCenterUpY, ceilingUpImage.getWidth() / scaleFactor,
					ceilingUpImage.getHeight() / scaleFactor);

			Bitmap ceilingDownImage = getImage(R.drawable.ic_ceiling_down_plan);
			double wallSideCenterDownX = (wallSideDimension - ceilingDownImage
					.getHeight() / scaleFactor) / 2.0F;
			double wallSideCenterDownY = (wallMeasureHeightDimension - ceilingDownImage
					.getHeight() / scaleFactor * 3.0F / 4.0F)
					- getWallSideModel().getTopSuspendedSpace();

			RectF touchableAreaForCeilingDowm = MathUtils.CGRectMake(wallSideCenterDownX,
					wallSideCenterDownY, ceilingDownImage.getHeight() / scaleFactor,
					ceilingDownImage.getHeight() / scaleFactor);

			// The bottom icon is tested first, so it wins where both areas overlap.
			if (touchableAreaForCeilingDowm.contains(translatedStart.x,
						translatedStart.y)) {
				isCeilingDownPopupVisible = true;
				isCeilingUpPopupVisible = false;
				canDragForHeightAdjustment = false;
				delegateOnShowCeilingHeightPopup(
						true, touchStart.y, false);

			} else if (touchableAreaForCeilingUp.contains(translatedStart.x,
						translatedStart.y)) {
				isCeilingDownPopupVisible = false;
				isCeilingUpPopupVisible = true;
				canDragForHeightAdjustment = false;
				delegateOnShowCeilingHeightPopup(
						true, touchStart.y, true);

			} else {

				isCeilingDownPopupVisible = false;
				isCeilingUpPopupVisible = false;

				if (actionMode == WallActionMode.Select) {

					boolean isObjectDeselected = false;

					NoteModel notemodelTouchedAt = getWallSideModel()
							.noteFromPosition(translatedStart,
									CONST_NOTE_TOUCH_DISTANCE);
					
					// When no note is hit and a note is selected, that note is deselected unless
					// it is a TextBox. When no note is selected, a tap on the selected object
					// deselects it, a tap on another object selects that one, and a tap elsewhere
					// clears both selections.
					if (notemodelTouchedAt == null
								|| !getWallSideModel()
										.isPositionInside(
												pointByConsideringTopSuspensionSpace(translatedStart))) {

						if (getSelectedNote() != null) {
							if (!getSelectedNote().getNoteType().equals(NoteType.TextBox))
								deselectNote();
						} else if (getSelectedNote() != null
								&& getWallSideModel().isPosition(
										translatedStart, getSelectedNote(),
										CONST_NOTE_TOUCH_DISTANCE)
								&& getWallSideModel()
										.isPositionInside(
												pointByConsideringTopSuspensionSpace(translatedStart))) {

							if (getSelectedNote().getNoteType().equals(NoteType.TextBox)) {
								WallViewActivity.showNoteDialog = true;
							}

							setSelectedNote(getSelectedNote());
							isItemTouched = true;

						} else if (getSelectedObject() != null
								&& getWallSideModel().isPosition(
										pointByConsideringTopSuspensionSpace(translatedStart),
										getSelectedObject())
								&& getWallSideModel().isPositionInside(
										pointByConsideringTopSuspensionSpace(translatedStart))) {
							setSelectedObject(null);
							isObjectDeselected = true;
							isItemTouched = true;
						} else {

							ObjectModel objectTouchedAt = getWallSideModel()
									.objectFromPosition(
											pointByConsideringTopSuspensionSpace(translatedStart));
							if (objectTouchedAt != null
									&& getWallSideModel()
											.isPositionInside(
													pointByConsideringTopSuspensionSpace(translatedStart))) {
								setSelectedObject(objectTouchedAt);
								isItemTouched = true;
							} else {

								setSelectedNote(null);
								setSelectedObject(null);
							}
						}

					} else {
						// TextBox notes raise the activity's static showNoteDialog flag so the
						// note dialog opens.
						if (notemodelTouchedAt.getNoteType().equals(NoteType.TextBox)) {
							WallViewActivity.showNoteDialog = true;
						}
						
						// When the wall belongs to a plan, the note is tied to that plan's
						// identifier and images folder before it is selected.
						if (getWallSideModel().getPlan() != null) {
							notemodelTouchedAt.setAttachedIdentifier(getWallSideModel()
									.getPlan().getIdentifier());
							notemodelTouchedAt.setImagesFolder(getWallSideModel()
									.getPlan().getImagesFolder());
						}
						setSelectedNote(notemodelTouchedAt);
						isItemTouched = true;
					}

					// a tap close to the top edge of the wall enables dragging to adjust its height
					if (translatedStart.x > 0.0F
							&& translatedStart.x < getWallSideModel().getWallSideLength()
							&& translatedStart.y < -getWallSideModel().getTopSuspendedSpace()
									+ MMWallConstWallTouchDistance
							&& translatedStart.y > -getWallSideModel().getTopSuspendedSpace()
									- MMWallConstWallTouchDistance
							&& getSelectedNote() == null && !isObjectDeselected) {
						// Example: with no top suspended space, a tap at y = 100 within the wall
						// length lies inside (-250, 250) and arms the height drag. The real
						// measured height is kept for the Ended step.
						canDragForHeightAdjustment = true;
						initialHeightOnDragging = getWallSideModel().getMeasureHeightReal();
						setSelectedNote(null);
						setSelectedObject(null);
					}
				} else if (actionMode == WallActionMode.Object) {
					canDragForHeightAdjustment = false;
					ObjectModel objectTouchedAt = null;

					// In Object mode, a tap on the selected object keeps it selected. Otherwise
					// the tap selects an existing object or creates one of the current objectType
					// inside the wall.
					if (getSelectedObject() != null
							&& getWallSideModel().isPosition(translatedStart,
									getSelectedObject())) {
						setSelectedObject(getSelectedObject());
						isItemTouched = true;
					} else {

						objectTouchedAt = getWallSideModel().objectFromPosition(
								pointByConsideringTopSuspensionSpace(translatedStart));
						if (objectTouchedAt == null && objectType != ObjectType.None
								&& getWallSideModel().isPositionInside(
										pointByConsideringTopSuspensionSpace(translatedStart))) {

							objectTouchedAt = getWallSideModel()
									.createObjectAtPosition(pointByConsideringTopSuspensionSpace(translatedStart),
											objectType);

							if (objectTouchedAt != null) {
								// A new object is added only when the wall is taller than its
								// type's default height, after which the mode returns to Select.
								// Otherwise the object is dropped and delegates show a height
								// warning; for example, a wall 180 high and a default height of
								// 200 give the warning.
								if (wallMeasureHeightDimension > objectTouchedAt
										.defaultSizeForType(objectType).getHeight()) {

									getWallSideModel().getWall().addObject(objectTouchedAt);
									delegateSetWallActionMode(WallActionMode.Select);
								} else {

									objectTouchedAt = null;
									delegateShowWallHeightWarning();
								}
							}
						}

						if (objectTouchedAt != null) {
							isItemTouched = true;
							setSelectedObject(objectTouchedAt);
						}
					}
				} else if (actionMode == WallActionMode.Notes) {

					NoteModel noteModel = null;

					// In Notes mode, a tap on the selected note within the touch distance keeps it
					// selected.
					if (getSelectedNote() != null
							&& getWallSideModel().isPosition(translatedStart,
									getSelectedNote(), CONST_NOTE_TOUCH_DISTANCE)) {

						if (getSelectedNote().getNoteType().equals(NoteType.TextBox)) {
							WallViewActivity.showNoteDialog = true;
						}
						setSelectedNote(getSelectedNote());
						isItemTouched = true;
					} else {

						noteModel = getWallSideModel().noteFromPosition(
								translatedStart, CONST_NOTE_TOUCH_DISTANCE);
						if (noteModel == null
								&& getWallSideModel()
										.isPositionInside(
												pointByConsideringTopSuspensionSpace(translatedStart))) {

							if (noteType == NoteType.Todos) {

								noteModel = getWallSideModel()
										.createNoteAtPosition(
												getResources().getString(
														R.string.to_do),
												pointByConsideringTopSuspensionSpace(translatedStart),
												noteType);
							} else if (noteType == NoteType.TextBox) {

								noteModel = getWallSideModel()
										.createTextBoxAtPosition(
												getResources().getString(
														R.string.note),
												pointByConsideringTopSuspensionSpace(translatedStart),
												noteType);
							} else {

								noteModel = getWallSideModel()
										.createNoteAtPosition(
												getResources().getString(
														R.string.note),
												pointByConsideringTopSuspensionSpace(translatedStart),
												noteType);
							}

							// TextBox notes are added through addEmptyTextNote without an undo
							// group. Other notes are added and selected inside one undo group, so
							// undo removes the note and its selection together.
							if (noteType == NoteType.TextBox) {
								getWallSideModel().getWall().addEmptyTextNote(noteModel);
							} else {
								getWallSideModel().getUndoManager()
										.beginUndoGrouping();
								getWallSideModel().getWall().addNote(noteModel);

							}

							if (noteType != NoteType.TextBox) {
								setSelectedNote(noteModel);
								getWallSideModel().getUndoManager().endUndoGrouping();
							}
							// After a note is created the view returns to Select mode.
							delegateSetWallActionMode(WallActionMode.Select);
						} else {
							deselectNote();
						}
						// Reached with a new note or with an existing note under the touch. The
						// note is selected and the dialog flag is raised; the return skips the
						// invalidate and popup handling below.
						if (noteModel != null) {
							WallViewActivity.showNoteDialog = true;
							setSelectedNote(noteModel);
							return;
						}
					}
				} else if (actionMode == WallActionMode.Texture) {
					// The touch zone covers the visible wall face: from the top edge at minus the
					// top suspended space, across the full length and measured height.
					RectF touchZoneRect = MathUtils.CGRectMake(0d,
							-getWallSideModel().getTopSuspendedSpace(),
							getWallSideModel().getWallSideLength(),
							getWallSideModel().getMeasureHeight());
					if (touchZoneRect.contains(translatedStart.x,
							translatedStart.y)) {
						delegateGetPicture(getWallSideModel());
						// The returned file name is not used here.
						delegateGetFileName();
					}
				}
			}

			invalidate();

			// When no ceiling popup was opened, the ceiling popup is hidden. If no item was
			// tapped, a tap near the left edge within the wall's height shows the side height
			// popup, and a tap near the bottom edge shows the bottom popup for walls not in a
			// plan; otherwise both are hidden.
			if (!isCeilingUpPopupVisible && !isCeilingDownPopupVisible) {

				delegateOnShowCeilingHeightPopup(false, touchStart.y, false);
				if (!isItemTouched
						&& (double) translatedStart.x < 80D
						&& (double) translatedStart.x > -5D
								* (double) ceilingDownImage.getHeight()
						&& (double) translatedStart.y > -getWallSideModel()
								.getTopSuspendedSpace()
						&& (double) translatedStart.y < (double) wallMeasureHeightDimension
								- getWallSideModel().getTopSuspendedSpace()) {
					delegateOnShowWallHeightPopup(true, false,
							touchStart.x, touchStart.y);
					return;
				}
				if (!isItemTouched
						&& (double) translatedStart.x < (double) wallSideDimension + 80D
						&& (double) translatedStart.x > -80D
						&& (double) translatedStart.y < (4D * (double) ceilingDownImage
								.getHeight())
								- getWallSideModel().getTopSuspendedSpace()
								+ (double) wallMeasureHeightDimension
						&& (double) translatedStart.y > (-getWallSideModel()
								.getTopSuspendedSpace())
								+ (double) wallMeasureHeightDimension - 80D
						&& getWallSideModel().getPlan() == null) {
					delegateOnShowWallHeightPopup(true, true,
							touchStart.x, touchStart.y);
				} else {
					delegateOnShowWallHeightPopup(false,
							false, touchStart.x, touchStart.y);
					delegateOnShowWallHeightPopup(false, true,
							touchStart.x, touchStart.y);
				}
			}
		}
	}

	/**
	 * Does nothing without a selection; otherwise clears it, redraws and reports the change along
	 * with the previous note.
	 */
	public void deselectNote() {

		if (getSelectedNote() == null)
			return;

		NoteModel oldSelectedNote = getSelectedNote();

		setSelectedNote(null);
		invalidate();

		delegateOnSelectedNoteChanged(getSelectedNote(), oldSelectedNote);
	}

	/**
	 * Converts a finger position into the handle's offset from its wall edge. The point is clamped
	 * to the wall length and to the visible height (measured height minus both suspended spaces),
	 * and the clamped values are written back into the caller's point. Top handles keep only x and
	 * bottom handles only y. Right-side handles measure x from the right edge, and any other
	 * handle yields (0,0).
	 */
	private CGPoint findReferenceToEdgePointFor(
			WallViewPointModel measuringpoint, CGPoint point) {

		CGPoint cgpoint = CGPoint.Make(0.0F, 0.0F);

		float sideLength = (float) getWallSideModel().getWallSideLength();

		if (point.x > sideLength)
			point.x = sideLength;
		else if (point.x < 0.0F)
			point.x = 0.0F;

		float actualHeightVisible = (float) (getWallSideModel().getMeasureHeight()
				- getWallSideModel().getTopSuspendedSpace() - getWallSideModel()
				.getBottomSuspendedSpace());
		if (point.y > actualHeightVisible)
			point.y = actualHeightVisible;
		else if (point.y < 0.0F)
			point.y = 0.0F;

		if (measuringpoint == getWallSideModel().getSlopeModel()
				.getLeftCenterPoint()) {

			if (isVerticalMovementPossible) {

				// In diagonal mode both offsets take the larger value, so the handle slides along
				// the 45-degree line from its corner. Example: (30,50) becomes (50,50).
				float diagonal = Math.max(point.x, point.y);
				point = CGPoint.Make(diagonal, diagonal);
			}
		} else if (measuringpoint == getWallSideModel().getSlopeModel()
				.getLeftTopPoint())
			point = CGPoint.Make(point.x, 0.0F);
		else if (measuringpoint == getWallSideModel().getSlopeModel()
				.getLeftBottomPoint())
			point = CGPoint.Make(0.0F, point.y);
		else if (measuringpoint == getWallSideModel().getSlopeModel()
				.getRightCenterPoint()) {
			if (isVerticalMovementPossible) {
				float diagonal = Math.max(sideLength - point.x, point.y);
				point = CGPoint.Make(diagonal, diagonal);
			} else {
				point = CGPoint.Make(sideLength - point.x, point.y);
			}
		} else if (measuringpoint == getWallSideModel().getSlopeModel()
				.getRightTopPoint()) {

			point = CGPoint.Make(sideLength - point.x, 0.0F);
		} else if (measuringpoint == getWallSideModel().getSlopeModel()
				.getRightBottomPoint()) {

			point = CGPoint.Make(0.0F, point.y);
		} else {
			point = cgpoint;
		}

		// Keeps the handles of one side from crossing the other side. A diagonal move whose
		// doubled offset breaches the limit or the visible height keeps the handle's previous
		// offset. Any other move past the limit is pulled back to 100 inside it; for example, a
		// left limit of 200 sends a left handle dragged to x 250 to 100.
		if (currentDraggingPoint != null) {

			if (Arrays.asList(leftSidePoints()).contains(currentDraggingPoint)) {
				float leftPointsLimitX = leftPointsLimitX();
				if (isVerticalMovementPossible
						&& ((point.x / 0.5F + 100F) > leftPointsLimitX || (point.y / 0.5F
								> getWallSideModel().getMeasureHeight()
								- getWallSideModel().getTopSuspendedSpace()
								- getWallSideModel().getBottomSuspendedSpace()))) {
					point = currentDraggingPoint.getReferencePositionToEdge();
				} else if (point.x > leftPointsLimitX) {
					point.x = leftPointsLimitX - 100F;
				}
			} else {
				// Right-side offsets are measured from the right edge, so the limit is converted
				// into the same frame.
				float rightPointsLimitX = sideLength - rightPointsLimitX();
				if (isVerticalMovementPossible
						&& ((point.x / 0.5F + 100F) > rightPointsLimitX || (point.y / 0.5F
								> getWallSideModel().getMeasureHeight()
								- getWallSideModel().getTopSuspendedSpace()
								- getWallSideModel().getBottomSuspendedSpace()))) {
					point = currentDraggingPoint.getReferencePositionToEdge();
				} else if (point.x > rightPointsLimitX) {
					point.x = rightPointsLimitX - 100F;
				}
			}
		}
		return point;
	}

	/**
	 * The handle order, bottom, center, top, is the order in which the limit scans below visit
	 * them.
	 */
	private WallViewPointModel[] rightSidePoints() {

		return (new WallViewPointModel[] {
				getWallSideModel().getSlopeModel().getRightBottomPoint(),
				getWallSideModel().getSlopeModel().getRightCenterPoint(),
				getWallSideModel().getSlopeModel().getRightTopPoint() });
	}

	private WallViewPointModel[] leftSidePoints() {
		return (new WallViewPointModel[] {
				getWallSideModel().getSlopeModel().getLeftBottomPoint(),
				getWallSideModel().getSlopeModel().getLeftCenterPoint(),
				getWallSideModel().getSlopeModel().getLeftTopPoint() });
	}

	/**
	 * Limit for right handles, as an x from the left edge. It starts at 0 and scans the left
	 * handles bottom to top. A handle replaces the limit only when its x reaches the current
	 * limit; the limit then becomes that x plus 100, capped at the wall length. Example: x values
	 * 50, 120, 300 give 150, then 120 is skipped, then 400.
	 */
	private float rightPointsLimitX() {
		float limitX = 0.0F;
		float sideLength = (float) getWallSideModel().getWallSideLength();
		WallViewPointModel[] leftPoints = leftSidePoints();
		int count = leftPoints.length;

		for (int j = 0; j < count; j++) {

			WallViewPointModel wallViewPoint = leftPoints[j];
			CGPoint referencePosition = getWallSideModel().getSlopeModel()
					.actualPositionForPoint(wallViewPoint, 1.0F);
			if (referencePosition.x >= limitX) {
				limitX = 100F + referencePosition.x;
				if (limitX > sideLength)
					limitX = sideLength;
			}
		}
		return limitX;
	}

	/**
	 * Mirror of rightPointsLimitX. It starts at the wall length and scans the right handles; a
	 * handle at or below the limit sets it to its x minus 100, floored at 0. Example on a wall 500
	 * long: x values 450, 420, 300 give 350, then 420 is skipped, then 200.
	 */
	private float leftPointsLimitX() {
		float limitX = (float) getWallSideModel().getWallSideLength();
		WallViewPointModel[] rightPoints = rightSidePoints();
		int count = rightPoints.length;
		for (int j = 0; j < count; j++) {
			WallViewPointModel wallviewpoint = rightPoints[j];
			CGPoint referencePoint = getWallSideModel().getSlopeModel()
					.actualPositionForPoint(wallviewpoint, 1.0F);
			if (referencePoint.x <= limitX) {
				limitX = referencePoint.x - 100F;
				if (limitX < 0.0F)
					limitX = 0.0F;
			}
		}
		return limitX;
	}

	/**
	 * Returns the first handle that is not excluded and whose touch box contains the point. The
	 * check order is right center, left center, right top, right bottom, left top, left bottom, so
	 * center handles win where boxes overlap.
	 */
	private WallViewPointModel wallViewPointMatchingPoint(CGPoint point, ArrayList<WallViewPointModel> recursivePoints) {
		if (rightCenterTouchArea().contains(point.x, point.y) && !recursivePoints.contains(getWallSideModel().getSlopeModel()
				.getRightCenterPoint())) {
			return getWallSideModel().getSlopeModel().getRightCenterPoint();
		} else if (leftCenterTouchArea().contains(point.x, point.y) && !recursivePoints
				.contains(getWallSideModel().getSlopeModel().getLeftCenterPoint())) {
			return getWallSideModel().getSlopeModel().getLeftCenterPoint();
		} else if (!recursivePoints.contains(getWallSideModel().getSlopeModel()
				.getRightTopPoint())
				&& rightTopTouchArea().contains(point.x, point.y)) {
			return getWallSideModel().getSlopeModel().getRightTopPoint();
		} else if (!recursivePoints.contains(getWallSideModel().getSlopeModel()
				.getRightBottomPoint())
				&& rightBottomTouchArea().contains(point.x, point.y)) {
			return getWallSideModel().getSlopeModel().getRightBottomPoint();
		} else if (leftTopTouchArea().contains(point.x, point.y) && !recursivePoints
				.contains(getWallSideModel().getSlopeModel().getLeftTopPoint())) {
			return getWallSideModel().getSlopeModel().getLeftTopPoint();
		} else if (leftBottomTouchArea().contains(point.x, point.y) && !recursivePoints
				.contains(getWallSideModel().getSlopeModel().getLeftBottomPoint())) {
			return getWallSideModel().getSlopeModel().getLeftBottomPoint();
		}
		return null;
	}

	private RectF rightTopTouchArea() {
		return touchAreaForPoint(getWallSideModel().getSlopeModel()
				.getRightTopPoint());
	}

	private RectF rightBottomTouchArea() {
		return touchAreaForPoint(getWallSideModel().getSlopeModel()
				.getRightBottomPoint());
	}

	private RectF rightCenterTouchArea() {
		return touchAreaForPoint(getWallSideModel().getSlopeModel()
				.getRightCenterPoint());
	}

	private RectF leftTopTouchArea() {
		return touchAreaForPoint(getWallSideModel().getSlopeModel()
				.getLeftTopPoint());
	}

	private RectF leftBottomTouchArea() {
		return touchAreaForPoint(getWallSideModel().getSlopeModel()
				.getLeftBottomPoint());
	}

	private RectF leftCenterTouchArea() {
		return touchAreaForPoint(getWallSideModel().getSlopeModel()
				.getLeftCenterPoint());
	}

	/**
	 * The touch box is 200 wall units square, centered on the handle's actual position at scale
	 * 1.0.
	 */
	private RectF touchAreaForPoint(WallViewPointModel point) {
		CGPoint position = getWallSideModel().getSlopeModel()
				.actualPositionForPoint(point, 1.0F);
		float x = position.x;
		float y = position.y;
		return new RectF(x - 100F, y - 100F, x + 100F, y + 100F);
	}

	/**
	 * Listener contract for the host of this view. Every method is called on all registered
	 * delegates except getFileName, which only the first one answers.
	 */
	public interface WallDrawViewDelegate {

		/**
		 * Returning true rejects the new wall height at the end of a height drag.
		 */
		boolean checkForObjectDimensionWithInWall(WallSideModel sideModel, double heightValue);
		String getFileName();
		void getPicture(WallSideModel sideModel);
		void doScrolling(float scaleFactor);
		void onDragEnded();
		void onDragObject();
		void onDragging();
		void onDragStarted();
		void onSelectedNoteChanged(NoteModel newNote, NoteModel previousNote);
		void onSelectedObjectChanged(ObjectModel newObject,ObjectModel previousObject);
		void onShowCeilingHeightPopover(boolean show, float y,boolean isCeiling);
		void onShowWallHeightPopover(boolean show, boolean isBottom, float x, float y);
		void setWallActionMode(WallActionMode wallActionMode);
		void showWallHeightWarning();

	}

	/**
	 * Every translation change, including pans during a drag, notifies delegates with the current
	 * scale.
	 */
	@Override
	public void setTranslation(float x, float y) {

		super.setTranslation(x, y);
		delegateDoScrolling(scaleFactor);
	}

	/**
	 * Syncs the slope model to the new wall side, then turns on tap recognition, after which taps
	 * with more than one pointer are refused.
	 */
	@Override
	public void setWallSideModel(WallSideModel wallSideModel) {

		super.setWallSideModel(wallSideModel);
		getWallSideModel().getSlopeModel().updateWithWallSideModel(getWallSideModel());

		tapRecognizerEnabled = true;
	}

	/**
	 * Keeps note and object selection exclusive: selecting a note first drops any selected object,
	 * then delegates receive the new and previous note.
	 */
	public void setSelectedNote(NoteModel notemodel) {

		if (notemodel != null && getSelectedObject() != null) {
			setSelectedObject(null);
		}
		NoteModel oldSelectedNote = getSelectedNote();
		super.setSelectedNote(notemodel);
		delegateOnSelectedNoteChanged(getSelectedNote(), oldSelectedNote);
	}

	/**
	 * Same exclusivity in the other direction: selecting an object first drops any selected note.
	 */
	public void setSelectedObject(ObjectModel objectmodel) {

		if (objectmodel != null && getSelectedNote() != null) {
			setSelectedNote(null);
		}
		ObjectModel oldSelectedObject = getSelectedObject();
		super.setSelectedObject(objectmodel);
		delegateOnSelectedObjectChanged(getSelectedObject(),oldSelectedObject);
	}

	/**
	 * Validates the slope model's points against the current wall side.
	 */
	public void undoStackChanged() {
		getWallSideModel().getSlopeModel().validateSlopePoints();
	}

	/**
	 * Allocates the reusable point and size buffers and the delegate list that dispatchTouchEvent
	 * and the delegate helpers write into, before the base init runs.
	 */
	@Override
	protected void init(Context context) {
		translatedStart = new CGPoint();
		touchPosition = new CGPoint();
		touchStart = new CGPoint();
		dragStart = new CGPoint();
		dragOffset = new CGSize();
		wallDrawViewDelegates = new ArrayList<>();

		super.init(context);
	}

	private void delegateOnSelectedObjectChanged(
			ObjectModel newObject, ObjectModel previousObject) {

		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates
				.iterator(); iterator.hasNext(); iterator
				.next().onSelectedObjectChanged(newObject, previousObject))
			;
	}

	private void delegateOnSelectedNoteChanged(NoteModel newNote,
			NoteModel previousNote) {

		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates
				.iterator(); iterator.hasNext(); iterator
				.next().onSelectedNoteChanged(newNote, previousNote))
			;
	}
	
	private void delegateOnShowCeilingHeightPopup(boolean show, float y, boolean isCeiling) {

		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates
				.iterator(); iterator.hasNext(); iterator
				.next().onShowCeilingHeightPopover(show, y, isCeiling))
			;
	}
	
	private void delegateOnShowWallHeightPopup(boolean show, boolean isBottom,
			float x, float y) {
		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates.iterator(); iterator.hasNext(); iterator.next().onShowWallHeightPopover(show, isBottom, x, y))
			;
	}

	private void delegateOnDragging() {

		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates.iterator(); iterator.hasNext(); iterator.next().onDragging())
			;
	}

	private void delegateOnDraggingObject() {
		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates.iterator(); iterator.hasNext(); iterator.next().onDragObject())
			;
		
	}

	private void delegateOnDragEnded() {
		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates.iterator(); iterator.hasNext(); iterator.next().onDragEnded())
			;
		
	}

	private void delegateOnDragStarted() {
		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates.iterator(); iterator.hasNext(); iterator.next().onDragStarted())
			;
		
	}

	private void delegateDoScrolling(float scaleFactor) {
		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates.iterator(); iterator.hasNext(); iterator.next().doScrolling(scaleFactor))
			;
	}

	private void delegateSetWallActionMode(WallActionMode wallactionmode) {
		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates.iterator(); iterator.hasNext(); iterator.next().setWallActionMode(wallactionmode))
			;
		
	}
	
	/**
	 * Every delegate is asked, but only the last one's answer is returned. With no delegates the
	 * result is false, so the height is accepted.
	 */
	private boolean delegateCheckForObjectDimensionWithInWall(WallSideModel wallSideModel,double heightValue) {
		boolean invalid = false;
		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates.iterator(); iterator.hasNext();) 
			invalid = iterator.next().checkForObjectDimensionWithInWall(wallSideModel, heightValue);
		return invalid;
	}
	
	private void delegateGetPicture(WallSideModel wallSideModel) {
		for (Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates.iterator(); iterator.hasNext(); iterator.next().getPicture(wallSideModel))
			;
	}
	
	/**
	 * Only the first registered delegate supplies the file name; the result is null when none is
	 * registered.
	 */
	private String delegateGetFileName() {
		Iterator<WallDrawViewDelegate> iterator = wallDrawViewDelegates.iterator();
		if (iterator.hasNext())
			return iterator.next().getFileName();
		return null;
	}

	public void removeWallDrawViewDelegate(WallDrawViewDelegate delegate) {
		wallDrawViewDelegates.remove(delegate);
	}

	public WallDrawView(Context context) {
		super(context);
		
	}

	public WallDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WallDrawView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
