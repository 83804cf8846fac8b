/*
 * Keeps six slope points on a wall side, three on the left and three on the right, plus two saved
 * sets of the same six, and maps between them as the wall changes. updateWithWallLength or
 * updateWithWallSideModel store the wall length and selected side.
 * updateSlopePointsBasedOnWallSide then rebuilds the live points from the saved set chosen by that
 * side, scaling x by wallLength over referenceWallLength and capping y at the usable wall height.
 * updateOriginalSlopePointsBasedOnWallSide writes the live points back into the same set and
 * resets the reference length, so the two calls act as a save and restore pair. The saved sets and
 * reference length round-trip through toJSON and fromJSON, and length changes are recorded on the
 * undo manager through a private entry class.
 */
package com.bosch.measuringmaster.model;

import android.util.Log;

import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.utils.UndoManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both undo manager notification interfaces so getUndoManager can register this model
 * on a manager it creates itself; both callbacks are empty.
 */
public class WallSlopeModel implements UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification {

    /**
     * Wall length at which the saved sets were last written. A value of 0 means unset, and the
     * next updateWith call adopts the current wall length, which gives a scale factor of 1.
     */
    private float referenceWallLength;
    /**
     * Current wall length; divided by referenceWallLength to give the x scale factor, for example
     * 5000 over 4000 gives 1.25.
     */
    private float wallLength;
    /**
     * Live points that callers read and move; getAllPoints, both validate methods and the actual
     * position methods all work on these six.
     */
    private WallViewPointModel rightCenterPoint;
    private WallViewPointModel rightTopPoint;
    private WallViewPointModel rightBottomPoint;

    private WallViewPointModel leftCenterPoint;
    private WallViewPointModel leftTopPoint;
    private WallViewPointModel leftBottomPoint;

    /**
     * Chooses which saved set feeds the live points; it must be non-null before either update
     * method for the wall side runs, because both call equals on it.
     */
    private WallSideSelection currentWallSide;

    /**
     * Saved set used when currentWallSide is Second; toJSON writes it under the plain key names.
     */
    private WallViewPointModel originalRightCenterPoint;
    private WallViewPointModel originalRightTopPoint;
    private WallViewPointModel originalRightBottomPoint;

    private WallViewPointModel originalLeftCenterPoint;
    private WallViewPointModel originalLeftTopPoint;
    private WallViewPointModel originalLeftBottomPoint;

    /**
     * Saved set used for any side other than Second; toJSON writes it under the keys ending in
     * Second.
     */
    private WallViewPointModel originalRightCenterPointSecond;
    private WallViewPointModel originalRightTopPointSecond;
    private WallViewPointModel originalRightBottomPointSecond;

    private WallViewPointModel originalLeftCenterPointSecond;
    private WallViewPointModel originalLeftTopPointSecond;
    private WallViewPointModel originalLeftBottomPointSecond;

    /**
     * Supplies the measured height, both suspended spaces, the wall side length and the undo
     * manager used by the setters. It stays null until updateWithWallSideModel or setWallSideModel
     * runs; the scaling, mirroring and undo-recording methods read it without a check.
     */
    WallSideModel wallSideModel;
    /**
     * Used to suspend registration while the live points are rebuilt and then handed to each live
     * point; getUndoManager creates one on demand when this is null.
     */
    private UndoManager undoManager;

    /**
     * Creates all eighteen points as new instances on the given manager. referenceWallLength
     * starts at 0, so the first wall length supplied later becomes the reference.
     */
    public WallSlopeModel(UndoManager undoManager)  {
        setUndoManager(undoManager);
        createSlopePoints(undoManager);

        originalRightCenterPoint = new WallViewPointModel(undoManager);
        originalRightTopPoint = new WallViewPointModel(undoManager);
        originalRightBottomPoint = new WallViewPointModel(undoManager);

        originalLeftCenterPoint = new WallViewPointModel(undoManager);
        originalLeftTopPoint = new WallViewPointModel(undoManager);
        originalLeftBottomPoint = new WallViewPointModel(undoManager);

        originalRightCenterPointSecond = new WallViewPointModel(undoManager);
        originalRightTopPointSecond = new WallViewPointModel(undoManager);
        originalRightBottomPointSecond = new WallViewPointModel(undoManager);

        originalLeftCenterPointSecond = new WallViewPointModel(undoManager);
        originalLeftTopPointSecond = new WallViewPointModel(undoManager);
        originalLeftBottomPointSecond = new WallViewPointModel(undoManager);

        referenceWallLength = 0;

    }

    private void createSlopePoints(UndoManager undoManager) {
        rightCenterPoint = new WallViewPointModel(undoManager);
        rightTopPoint = new WallViewPointModel(undoManager);
        rightBottomPoint = new WallViewPointModel(undoManager);

        leftCenterPoint = new WallViewPointModel(undoManager);
        leftTopPoint = new WallViewPointModel(undoManager);
        leftBottomPoint = new WallViewPointModel(undoManager);
    }


    /**
     * Copies only the six live positions into a new model on the same undo manager. The new
     * model's saved sets are new instances, and its wall side, side selection and wall length are
     * left unset, so it needs a wall side before anything that scales or mirrors.
     */
    public WallSlopeModel copyOfWallSlopeModel() {
        WallSlopeModel model = new WallSlopeModel(getUndoManager());
        model.leftBottomPoint.setReferencePositionToEdge(leftBottomPoint.getReferencePositionToEdge());
        model.leftCenterPoint.setReferencePositionToEdge(leftCenterPoint.getReferencePositionToEdge());
        model.leftTopPoint.setReferencePositionToEdge(leftTopPoint.getReferencePositionToEdge());
        model.rightBottomPoint.setReferencePositionToEdge(rightBottomPoint.getReferencePositionToEdge());
        model.rightTopPoint.setReferencePositionToEdge(rightTopPoint.getReferencePositionToEdge());
        model.rightCenterPoint.setReferencePositionToEdge(rightCenterPoint.getReferencePositionToEdge());
        return model;
    }

    /**
     * Pulls the six live positions from another model into this model's own point objects, so
     * anything holding these points sees the new values; the other model's saved sets and lengths
     * are not read.
     */
    public void updateFromSlopeModel(WallSlopeModel slopeModel) {
        leftBottomPoint.setReferencePositionToEdge(slopeModel.getLeftBottomPoint().getReferencePositionToEdge());
        leftCenterPoint.setReferencePositionToEdge(slopeModel.getLeftCenterPoint().getReferencePositionToEdge());
        leftTopPoint.setReferencePositionToEdge(slopeModel.getLeftTopPoint().getReferencePositionToEdge());
        rightBottomPoint.setReferencePositionToEdge(slopeModel.getRightBottomPoint().getReferencePositionToEdge());
        rightCenterPoint.setReferencePositionToEdge(slopeModel.getRightCenterPoint().getReferencePositionToEdge());
        rightTopPoint.setReferencePositionToEdge(slopeModel.getRightTopPoint().getReferencePositionToEdge());
    }

    /**
     * Sets the length and side, fixes the reference length on first use, then rebuilds the live
     * points. wallSideModel must already be set, because the rebuild reads its height and
     * suspended spaces.
     */
    public void updateWithWallLength(float length, WallSideSelection selectedWallSide) {
        wallLength = length;
        currentWallSide = selectedWallSide;

        if (referenceWallLength == 0) {
            referenceWallLength = wallLength;
        }

        updateSlopePointsBasedOnWallSide();
    }

    /**
     * Same flow as updateWithWallLength, but the length and side come from the given wall side
     * model, which is kept for later height, side length and undo lookups.
     */
    public void updateWithWallSideModel(WallSideModel model) {
        wallSideModel = model;
        wallLength = (float) model.getWall().getWallLength();
        currentWallSide = model.getWallSide();
        if (referenceWallLength == 0) {
            referenceWallLength = wallLength;
        }
        updateSlopePointsBasedOnWallSide();
    }

    /**
     * Reads straight from wallSideModel, so a wall side must be attached.
     */
    public float getWallTopSuspendedSpace() {
        return (float) wallSideModel.getTopSuspendedSpace();
    }

    /**
     * Scales a saved point's x by the length ratio and caps its y at the usable height, which is
     * the measured height minus both suspended spaces. y is only capped from above, and x is not
     * checked against the wall. Example: reference 4000, wall 5000, point (800, 2400), height 2500
     * with spaces 200 and 100 gives a cap of 2200 and the result (1000, 2200).
     */
    private CGPoint pointMultipliedByLengthFactor(WallViewPointModel wallViewPoint) {
        float calculatedWallTop = (float) (wallSideModel.getMeasureHeight() - wallSideModel.getTopSuspendedSpace() - wallSideModel.getBottomSuspendedSpace());
        // When referenceWallLength equals wallLength, as it does right after
        // updateOriginalSlopePointsBasedOnWallSide, the factor is 1 and x passes through
        // unchanged.
        float lengthFactor = wallLength / referenceWallLength;
        float calculatedSlopeHeight;
        if (wallViewPoint.getReferencePositionToEdge().y <= calculatedWallTop) {
            calculatedSlopeHeight = wallViewPoint.getReferencePositionToEdge().y;
        } else {
            calculatedSlopeHeight = calculatedWallTop;
        }
        return CGPoint.Make(wallViewPoint.getReferencePositionToEdge().x * lengthFactor, calculatedSlopeHeight);

    }

    /**
     * Forces all six live points back inside the wall side without recording undo. A y above the
     * usable height is lowered to it, and an x outside 0 to the side length becomes 0. With side
     * length 3000 and usable height 2200, (3200, 2300) becomes (0, 2200), while (1500, 900) is
     * rewritten unchanged. Nothing happens when no wall side is attached.
     */
    public void validateSlopePoints() {
        if (wallSideModel != null) {
            float calculatedWallTop = (float) (wallSideModel.getMeasureHeight() - wallSideModel.getTopSuspendedSpace() - wallSideModel.getBottomSuspendedSpace());
            float wallSideLength = (float) wallSideModel.getWallSideLength();
            float calculatedSlopeHeight;
            float calculatedSlopeX;
            for (WallViewPointModel wallViewPoint : getAllPoints()) {
                if (wallViewPoint.getReferencePositionToEdge().y <= calculatedWallTop) {
                    calculatedSlopeHeight = wallViewPoint.getReferencePositionToEdge().y;
                } else {
                    calculatedSlopeHeight = calculatedWallTop;
                }
                calculatedSlopeX = wallViewPoint.getReferencePositionToEdge().x;
                // points outside the wall side are moved back to the edge
                if (calculatedSlopeX < 0 || calculatedSlopeX > wallSideLength) {
                    calculatedSlopeX = 0;
                }
                // Registration is switched off on the wall side's manager around each single
                // write, so these corrections never become undo steps; it is switched back on
                // after every point.
                getWallSideModel().getUndoManager().disableUndoRegistration();
                wallViewPoint.setReferencePositionToEdge(CGPoint.Make(calculatedSlopeX, calculatedSlopeHeight));
                getWallSideModel().getUndoManager().enableUndoRegistration();
            }
        }
    }

    /**
     * Caps only y at the usable height and leaves x as it is. Registration is left in whatever
     * state it is in, so the point setter's undo handling applies. A y exactly equal to the usable
     * height is kept.
     */
    public void validateSlopePointsWithUndo() {
        if (wallSideModel != null) {
            float calculatedWallTop = (float) (wallSideModel.getMeasureHeight() - wallSideModel.getTopSuspendedSpace() - wallSideModel.getBottomSuspendedSpace());
            float calculatedSlopeHeight;
            for (WallViewPointModel wallViewPoint : getAllPoints()) {
                if (wallViewPoint.getReferencePositionToEdge().y <= calculatedWallTop) {
                    calculatedSlopeHeight = wallViewPoint.getReferencePositionToEdge().y;
                } else {
                    calculatedSlopeHeight = calculatedWallTop;
                }
                wallViewPoint.setReferencePositionToEdge(CGPoint.Make( wallViewPoint.getReferencePositionToEdge().x, calculatedSlopeHeight));
            }
        }
    }

    /**
     * Rebuilds the six live points from one saved set chosen by currentWallSide, running each
     * through pointMultipliedByLengthFactor so saved x values follow any change in wall length
     * since the set was saved.
     */
    public void updateSlopePointsBasedOnWallSide() {
        // Registration is off while the points are overwritten, so the rebuild is not recorded as
        // undo steps on this manager.
        undoManager.disableUndoRegistration();

        // Because of the negated test, Second reads the plain set and every other side reads the
        // Second set, which matches where updateOriginalSlopePointsBasedOnWallSide saved them.
        if (!currentWallSide.equals(WallSideSelection.Second)) {
            leftCenterPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalLeftCenterPointSecond));
            leftTopPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalLeftTopPointSecond));
            leftBottomPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalLeftBottomPointSecond));

            rightCenterPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalRightCenterPointSecond));
            rightBottomPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalRightBottomPointSecond));
            rightTopPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalRightTopPointSecond));
        }
        else {
            leftCenterPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalLeftCenterPoint));
            leftTopPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalLeftTopPoint));
            leftBottomPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalLeftBottomPoint));

            rightCenterPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalRightCenterPoint));
            rightBottomPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalRightBottomPoint));
            rightTopPoint.setReferencePositionToEdge(pointMultipliedByLengthFactor(originalRightTopPoint));
        }
        undoManager.enableUndoRegistration();

        // Each live point is handed this model's manager only after registration has been switched
        // back on.
        leftCenterPoint.setUndoManager(undoManager);
        leftBottomPoint.setUndoManager(undoManager);
        leftTopPoint.setUndoManager(undoManager);

        rightCenterPoint.setUndoManager(undoManager);
        rightBottomPoint.setUndoManager(undoManager);
        rightTopPoint.setUndoManager(undoManager);
    }

    /**
     * Saves the live positions, unscaled, into the set chosen by the side. It then sets
     * referenceWallLength to the current length so the stored x values are relative to it. If the
     * wall is 5000 when saved and later 4000, the next rebuild scales them by 0.8.
     */
    public void updateOriginalSlopePointsBasedOnWallSide() {
        // Uses the same test as updateSlopePointsBasedOnWallSide, so saving and then rebuilding on
        // the same side and length returns the same positions, apart from the y cap.
        if (!currentWallSide.equals(WallSideSelection.Second)) {


            originalLeftCenterPointSecond.setReferencePositionToEdge(leftCenterPoint.getReferencePositionToEdge());
            originalLeftTopPointSecond.setReferencePositionToEdge(leftTopPoint.getReferencePositionToEdge());
            originalLeftBottomPointSecond.setReferencePositionToEdge(leftBottomPoint.getReferencePositionToEdge());

            originalRightCenterPointSecond.setReferencePositionToEdge(rightCenterPoint.getReferencePositionToEdge());
            originalRightBottomPointSecond.setReferencePositionToEdge(rightBottomPoint.getReferencePositionToEdge());
            originalRightTopPointSecond.setReferencePositionToEdge(rightTopPoint.getReferencePositionToEdge());

        }
        else {
            originalLeftCenterPoint.setReferencePositionToEdge(leftCenterPoint.getReferencePositionToEdge());
            originalLeftTopPoint.setReferencePositionToEdge(leftTopPoint.getReferencePositionToEdge());
            originalLeftBottomPoint.setReferencePositionToEdge(leftBottomPoint.getReferencePositionToEdge());

            originalRightCenterPoint.setReferencePositionToEdge(rightCenterPoint.getReferencePositionToEdge());
            originalRightBottomPoint.setReferencePositionToEdge(rightBottomPoint.getReferencePositionToEdge());
            originalRightTopPoint.setReferencePositionToEdge(rightTopPoint.getReferencePositionToEdge());

        }

        referenceWallLength = wallLength;
    }

    /**
     * Lowers the two bottom and two center points of the wall side's own slope model, which need
     * not be this instance, when their y exceeds the new height minus both suspended spaces. Top
     * points are left alone. With height 2400 and spaces 150 and 50 the limit is 2200, so y 2300
     * becomes 2200 and x stays. Writes go through the point setter with undo registration
     * untouched.
     */
    public void checkAndAdjustSlopePointsForHeightChange(float heightValue) {
        if (wallSideModel != null) {
            ArrayList<WallViewPointModel> possibleChanges = new ArrayList<>();
            possibleChanges.add(wallSideModel.getSlopeModel().leftBottomPoint);
            possibleChanges.add(wallSideModel.getSlopeModel().leftCenterPoint);
            possibleChanges.add(wallSideModel.getSlopeModel().rightCenterPoint);
            possibleChanges.add(wallSideModel.getSlopeModel().rightBottomPoint);


            double maxAllowedValue = (heightValue - wallSideModel.getTopSuspendedSpace() - wallSideModel.getBottomSuspendedSpace());

            for (WallViewPointModel point : possibleChanges) {
                // Strict comparison, so a y equal to the limit is left as it is.
                if (point.getReferencePositionToEdge().y > maxAllowedValue) {
                    point.setReferencePositionToEdge(CGPoint.Make(point.getReferencePositionToEdge().x, (float) maxAllowedValue));
                }
            }
        }
    }

    /**
     * Left positions are returned as stored; only the right-hand getters subtract x from the wall
     * side length.
     */
    public CGPoint actualCurrentLeftCenterPosition() {
        return leftCenterPoint.getReferencePositionToEdge();
    }

    public CGPoint actualCurrentLeftTopPosition() {
        return leftTopPoint.getReferencePositionToEdge();
    }

    public CGPoint actualCurrentLeftBottomPosition() {
        return leftBottomPoint.getReferencePositionToEdge();
    }

    /**
     * Turns the stored right x into a distance from the left edge by subtracting it from the wall
     * side length, so a side of 4000 and an x of 500 give 3500; y is unchanged.
     */
    public CGPoint actualCurrentRightCenterPosition() {
        return CGPoint.Make((float) (getWallSideModel().getWallSideLength() - this.rightCenterPoint.getReferencePositionToEdge().x),
                rightCenterPoint.getReferencePositionToEdge().y);
    }

    /**
     * Same mirroring as actualCurrentRightCenterPosition, applied to the top right point.
     */
    public CGPoint actualCurrentRightTopPosition() {
        return CGPoint.Make( (float)(getWallSideModel().getWallSideLength() - rightTopPoint.getReferencePositionToEdge().x),
                rightTopPoint.getReferencePositionToEdge().y);
    }

    /**
     * Same mirroring as actualCurrentRightCenterPosition, applied to the bottom right point.
     */
    public CGPoint actualCurrentRightBottomPosition() {
        return CGPoint.Make((float) (getWallSideModel().getWallSideLength() - rightBottomPoint.getReferencePositionToEdge().x),
                rightBottomPoint.getReferencePositionToEdge().y);
    }

    /**
     * Returns a new array on each call, in the order right center, top, bottom, then left center,
     * top, bottom; both validate methods iterate it.
     */
    public WallViewPointModel[] getAllPoints() {
        return new WallViewPointModel[]{this.rightCenterPoint, this.rightTopPoint, this.rightBottomPoint, this.leftCenterPoint, this.leftTopPoint, this.leftBottomPoint};
    }

    /**
     * Left points are recognised by reference identity, not equals, so any other point, including
     * one taken from another model, goes down the mirrored branch. Example with meterToMmFactor
     * 1000, side length 4 and a right x of 0.5: (4 - 0.5) * 1000 = 3500, and y is multiplied by
     * the same factor.
     */
    public CGPoint actualPositionForPoint(WallViewPointModel wallViewPoint, Float meterToMmFactor) {

        if (wallViewPoint == (leftCenterPoint) || wallViewPoint == leftTopPoint || wallViewPoint == leftBottomPoint) {
            return new CGPoint(wallViewPoint.getReferencePositionToEdge().x * meterToMmFactor, wallViewPoint.getReferencePositionToEdge().y * meterToMmFactor);
        }
        else {
            // right points are measured from the opposite edge of the wall side
            return new CGPoint((float) ((getWallSideModel().getWallSideLength() - wallViewPoint.getReferencePositionToEdge().x) * meterToMmFactor.doubleValue()), wallViewPoint.getReferencePositionToEdge().y * meterToMmFactor);
        }
    }

    /**
     * Both notification callbacks are empty, so registering this model on a manager only satisfies
     * the interfaces.
     */
    @Override
    public void undoManagerWillCloseUndoGroupNotification() {

    }

    @Override
    public void undoStackChangedNotification() {

    }

    /**
     * This undo action replays a stored float through setWallLength or setReferenceWallLength on
     * the target. Any other action code does nothing.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {

        public UndoEntry(WallSlopeModel target, String actionName, int action, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }
        /**
         * Action codes for execute. The setters put the value from before the change into data[0],
         * so executing an entry restores that old value.
         */
        public static final int setWallLength = 1;
        public static final int setReferenceWallLength = 2;

        private final WallSlopeModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        /**
         * data[0] was autoboxed to Float by the varargs constructor call, which is what the cast
         * expects. Restoring goes through the public setter, so its equal-value check and its
         * registration test run again.
         */
        @Override
        public void execute() {
            if (action == setWallLength) {
                target.setWallLength((Float) data[0]);
            } else if (action == setReferenceWallLength) {
                target.setReferenceWallLength((Float) data[0]);
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }

    }

    /**
     * Does not touch the points; updateSlopePointsBasedOnWallSide is what passes the manager on to
     * the live points.
     */
    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }


    /**
     * Writes only the twelve saved points and referenceWallLength. The live points, wallLength and
     * the side selection are not stored, because fromJSON rebuilds the live points from the saved
     * sets. On a JSONException the error is logged and the keys written so far are returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            // The plain keys hold the set used for side Second, and the keys ending in Second hold
            // the set for every other side.
            json.put("rightCenterPoint", originalRightCenterPoint.toJSON());
            json.put("rightTopPoint", originalRightTopPoint.toJSON());
            json.put("rightBottomPoint", originalRightBottomPoint.toJSON());

            json.put("leftCenterPoint", originalLeftCenterPoint.toJSON());
            json.put("leftTopPoint", originalLeftTopPoint.toJSON());
            json.put("leftBottomPoint", originalLeftBottomPoint.toJSON());

            json.put("rightCenterPointSecond", originalRightCenterPointSecond.toJSON());
            json.put("rightTopPointSecond", originalRightTopPointSecond.toJSON());
            json.put("rightBottomPointSecond", originalRightBottomPointSecond.toJSON());

            json.put("leftCenterPointSecond", originalLeftCenterPointSecond.toJSON());
            json.put("leftTopPointSecond", originalLeftTopPointSecond.toJSON());
            json.put("leftBottomPointSecond",originalLeftBottomPointSecond.toJSON());

            json.putOpt("referenceWallLength", referenceWallLength);

        } catch (JSONException e) {
            Log.e("WallSlopeModel ", "JSONException ", e);
        }


        return json;
    }

    /**
     * This builds a new model using this instance's undo manager and wall side. Any missing key
     * aborts the load and returns null.
     */
    public WallSlopeModel fromJSON(JSONObject jsonObject) {

        if (jsonObject == null) { return null; }

        try {
            // The constructor's new saved points are replaced one by one. A key holding something
            // other than an object, or a reference length that is not a number, also ends in the
            // catch and a null result.
            WallSlopeModel wallslopeModel = new WallSlopeModel(getUndoManager());
            wallslopeModel.originalRightCenterPoint = WallViewPointModel.fromJSON(jsonObject.getJSONObject("rightCenterPoint"), getUndoManager());
            wallslopeModel.originalRightTopPoint  = WallViewPointModel.fromJSON(jsonObject.getJSONObject("rightTopPoint"), getUndoManager());
            wallslopeModel.originalRightBottomPoint  = WallViewPointModel.fromJSON(jsonObject.getJSONObject("rightBottomPoint"), getUndoManager());

            wallslopeModel.originalLeftCenterPoint  = WallViewPointModel.fromJSON(jsonObject.getJSONObject("leftCenterPoint"), getUndoManager());
            wallslopeModel.originalLeftTopPoint  = WallViewPointModel.fromJSON(jsonObject.getJSONObject("leftTopPoint"), getUndoManager());
            wallslopeModel.originalLeftBottomPoint  = WallViewPointModel.fromJSON(jsonObject.getJSONObject("leftBottomPoint"), getUndoManager());

            wallslopeModel.originalRightCenterPointSecond  = WallViewPointModel.fromJSON(jsonObject.getJSONObject("rightCenterPointSecond"), getUndoManager());
            wallslopeModel.originalRightTopPointSecond  = WallViewPointModel.fromJSON(jsonObject.getJSONObject("rightTopPointSecond"), getUndoManager());
            wallslopeModel.originalRightBottomPointSecond = WallViewPointModel.fromJSON(jsonObject.getJSONObject("rightBottomPointSecond"), getUndoManager());

            wallslopeModel.originalLeftCenterPointSecond = WallViewPointModel.fromJSON(jsonObject.getJSONObject("leftCenterPointSecond"), getUndoManager());
            wallslopeModel.originalLeftTopPointSecond = WallViewPointModel.fromJSON(jsonObject.getJSONObject("leftTopPointSecond"), getUndoManager());
            wallslopeModel.originalLeftBottomPointSecond = WallViewPointModel.fromJSON(jsonObject.getJSONObject("leftBottomPointSecond"), getUndoManager());

            // A saved reference of 0 is replaced by the wall length during
            // updateWithWallSideModel. Any other value is kept, so the points scale by current
            // length over saved length, for example 5000 / 4000 = 1.25.
            wallslopeModel.referenceWallLength = (float) jsonObject.getDouble("referenceWallLength");

            // The new model's points are rebuilt on this instance's wall side; without one they
            // wait until a wall side is attached.
            if (wallSideModel != null)
                wallslopeModel.updateWithWallSideModel(wallSideModel);

            return wallslopeModel;
        } catch (JSONException e) {
            Log.e("WallSlopeModel ", "JSONException ", e);
        }

        return null;
    }

    /**
     * Builds a shallow copy. The live points, both saved sets and the wall side model are the same
     * objects as in the source, so moving a point in either model moves it in both. The eighteen
     * points the constructor made are discarded.
     */
    public static WallSlopeModel copySlopeModel(WallSlopeModel slopeModel) {
        WallSlopeModel model = new WallSlopeModel(slopeModel.getUndoManager());

        // Must come before setWallLength, which reads the wall side's undo manager whenever the
        // length differs from the new model's 0.
        model.setWallSideModel(slopeModel.getWallSideModel());
        model.setCurrentWallSide(slopeModel.getCurrentWallSide());

        model.setLeftBottomPoint(slopeModel.getLeftBottomPoint());
        model.setLeftCenterPoint(slopeModel.getLeftCenterPoint());
        model.setLeftTopPoint(slopeModel.getLeftTopPoint());

        model.setOriginalLeftBottomPoint(slopeModel.getOriginalLeftBottomPoint());
        model.setOriginalLeftBottomPointSecond(slopeModel.getOriginalLeftBottomPointSecond());

        model.setOriginalLeftCenterPoint(slopeModel.getOriginalLeftCenterPoint());
        model.setOriginalLeftCenterPointSecond(slopeModel.getOriginalLeftCenterPointSecond());

        model.setOriginalLeftTopPoint(slopeModel.getOriginalLeftTopPoint());
        model.setOriginalLeftTopPointSecond(slopeModel.getOriginalLeftTopPointSecond());

        model.setOriginalRightBottomPoint(slopeModel.getOriginalRightBottomPoint());
        model.setOriginalRightBottomPointSecond(slopeModel.getOriginalRightBottomPointSecond());

        model.setOriginalRightCenterPoint(slopeModel.getOriginalRightCenterPoint());
        model.setOriginalRightCenterPointSecond(slopeModel.getOriginalRightCenterPointSecond());

        model.setOriginalRightTopPoint(slopeModel.getOriginalRightTopPoint());
        model.setOriginalRightTopPointSecond(slopeModel.getOriginalRightTopPointSecond());

        // Set without undo so that copying adds no reference-length step; the wall length below
        // does go through the undo path.
        model.setReferenceWallLengthWithoutUndo(slopeModel.getReferenceWallLength());

        model.setRightBottomPoint(slopeModel.getRightBottomPoint());
        model.setRightCenterPoint(slopeModel.getRightCenterPoint());
        model.setRightTopPoint(slopeModel.getRightTopPoint());

        model.setWallLength(slopeModel.getWallLength());

        return model;
    }

    public WallSideModel getWallSideModel() {
        return wallSideModel;
    }

    public void setWallSideModel(WallSideModel wallSideModel) {
        this.wallSideModel = wallSideModel;
    }

    public WallViewPointModel getRightCenterPoint() {
        return rightCenterPoint;
    }

    public void setRightCenterPoint(WallViewPointModel rightCenterPoint) {
        this.rightCenterPoint = rightCenterPoint;
    }

    public WallViewPointModel getRightTopPoint() {
        return rightTopPoint;
    }

    public void setRightTopPoint(WallViewPointModel rightTopPoint) {
        this.rightTopPoint = rightTopPoint;
    }

    public WallViewPointModel getRightBottomPoint() {
        return rightBottomPoint;
    }

    public void setRightBottomPoint(WallViewPointModel rightBottomPoint) {
        this.rightBottomPoint = rightBottomPoint;
    }

    public WallViewPointModel getLeftCenterPoint() {
        return leftCenterPoint;
    }

    public void setLeftCenterPoint(WallViewPointModel leftCenterPoint) {
        this.leftCenterPoint = leftCenterPoint;
    }

    public WallViewPointModel getLeftTopPoint() {
        return leftTopPoint;
    }

    public void setLeftTopPoint(WallViewPointModel leftTopPoint) {
        this.leftTopPoint = leftTopPoint;
    }

    public WallViewPointModel getLeftBottomPoint() {
        return leftBottomPoint;
    }

    public void setLeftBottomPoint(WallViewPointModel leftBottomPoint) {
        this.leftBottomPoint = leftBottomPoint;
    }

    public float getWallLength() {
        return wallLength;
    }

    /**
     * Records the old length as an UndoEntry on the wall side's manager when registration is
     * enabled there, inside a group opened and closed on this model's own manager, then stores the
     * new value. It needs wallSideModel whenever the value changes; an equal value returns before
     * any undo work.
     */
    public void setWallLength(float wallLength) {
        if (this.wallLength == wallLength) {
            return;
        }

        getUndoManager().beginUndoGrouping();
        if (wallSideModel.getUndoManager().isUndoRegistrationEnabled()) {
            wallSideModel.getUndoManager().prepareWithInvocationTarget(new UndoEntry(this,
                    "Set slope wall length", UndoEntry.setWallLength, this.wallLength));
        }
        getUndoManager().endUndoGrouping();


        this.wallLength = wallLength;
    }

    public float getReferenceWallLength() {
        return referenceWallLength;
    }

    /**
     * This needs a wall side model. The undo entry uses the setReferenceWallLength action, so
     * undoing it restores the old value into referenceWallLength.
     */
    public void setReferenceWallLength(float referenceWallLength) {
        // Equal values return early, so no undo group is opened and no entry is recorded.
        if (this.referenceWallLength == referenceWallLength) {
            return;
        }

        wallSideModel.getUndoManager().beginUndoGrouping();
        if (wallSideModel.getUndoManager().isUndoRegistrationEnabled()) {
            wallSideModel.getUndoManager().prepareWithInvocationTarget(new UndoEntry(this,
                    "Set wall reference length", UndoEntry.setReferenceWallLength, this.referenceWallLength));
        }
        wallSideModel.getUndoManager().endUndoGrouping();

        this.referenceWallLength = referenceWallLength;
    }

    /**
     * Used by copySlopeModel to set the value without opening an undo group or needing a wall
     * side.
     */
    public void setReferenceWallLengthWithoutUndo(float referenceWallLength) {
        this.referenceWallLength = referenceWallLength;
    }

    public WallSideSelection getCurrentWallSide() {
        return currentWallSide;
    }

    public void setCurrentWallSide(WallSideSelection currentWallSide) {
        this.currentWallSide = currentWallSide;
    }

    public WallViewPointModel getOriginalRightCenterPoint() {
        return originalRightCenterPoint;
    }

    public void setOriginalRightCenterPoint(WallViewPointModel originalRightCenterPoint) {
        this.originalRightCenterPoint = originalRightCenterPoint;
    }

    public WallViewPointModel getOriginalRightTopPoint() {
        return originalRightTopPoint;
    }

    public void setOriginalRightTopPoint(WallViewPointModel originalRightTopPoint) {
        this.originalRightTopPoint = originalRightTopPoint;
    }

    public WallViewPointModel getOriginalRightBottomPoint() {
        return originalRightBottomPoint;
    }

    public void setOriginalRightBottomPoint(WallViewPointModel originalRightBottomPoint) {
        this.originalRightBottomPoint = originalRightBottomPoint;
    }

    public WallViewPointModel getOriginalLeftCenterPoint() {
        return originalLeftCenterPoint;
    }

    public void setOriginalLeftCenterPoint(WallViewPointModel originalLeftCenterPoint) {
        this.originalLeftCenterPoint = originalLeftCenterPoint;
    }

    public WallViewPointModel getOriginalLeftTopPoint() {
        return originalLeftTopPoint;
    }

    public void setOriginalLeftTopPoint(WallViewPointModel originalLeftTopPoint) {
        this.originalLeftTopPoint = originalLeftTopPoint;
    }

    public WallViewPointModel getOriginalLeftBottomPoint() {
        return originalLeftBottomPoint;
    }

    public void setOriginalLeftBottomPoint(WallViewPointModel originalLeftBottomPoint) {
        this.originalLeftBottomPoint = originalLeftBottomPoint;
    }


    public WallViewPointModel getOriginalRightCenterPointSecond()  {
        return originalRightCenterPointSecond;
    }

    public void setOriginalRightCenterPointSecond(WallViewPointModel originalRightCenterPointSecond) {
        this.originalRightCenterPointSecond = originalRightCenterPointSecond;
    }

    public WallViewPointModel getOriginalRightTopPointSecond() {
        return originalRightTopPointSecond;
    }

    public void setOriginalRightTopPointSecond(WallViewPointModel originalRightTopPointSecond) {
        this.originalRightTopPointSecond = originalRightTopPointSecond;
    }

    public WallViewPointModel getOriginalRightBottomPointSecond() {
        return originalRightBottomPointSecond;
    }

    public void setOriginalRightBottomPointSecond(WallViewPointModel originalRightBottomPointSecond) {
        this.originalRightBottomPointSecond = originalRightBottomPointSecond;
    }

    public WallViewPointModel getOriginalLeftCenterPointSecond() {
        return originalLeftCenterPointSecond;
    }

    public void setOriginalLeftCenterPointSecond(WallViewPointModel originalLeftCenterPointSecond) {
        this.originalLeftCenterPointSecond = originalLeftCenterPointSecond;
    }

    public WallViewPointModel getOriginalLeftTopPointSecond() {
        return originalLeftTopPointSecond;
    }

    public void setOriginalLeftTopPointSecond(WallViewPointModel originalLeftTopPointSecond) {
        this.originalLeftTopPointSecond = originalLeftTopPointSecond;
    }

    public WallViewPointModel getOriginalLeftBottomPointSecond() {
        return originalLeftBottomPointSecond;
    }

    public void setOriginalLeftBottomPointSecond(WallViewPointModel originalLeftBottomPointSecond) {
        this.originalLeftBottomPointSecond = originalLeftBottomPointSecond;
    }

    /**
     * Creates a manager on first use when none was given and registers this model for both
     * notifications. A manager supplied through the constructor or setUndoManager is returned as
     * it is, without that registration.
     */
    public UndoManager getUndoManager() {
        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.registerWillCloseUndoGroupNotification(this);
            undoManager.registerUndoStackChangedNotification(this);
        }

        return undoManager;
    }
}
