/*
 * Represents one side of a wall for editing: it reads that side's length, heights, suspended
 * spaces and end offsets from the WallModel, and creates, hit-tests and moves notes and objects on
 * it. Points are converted between the side's drawing space and the model space stored on notes
 * and objects by flipping y about the side's measure height. Objects that belong to the other side
 * are mirrored along x, and on attached walls the differences between the two sides' offsets shift
 * that mirror. Edits are grouped in the wall's UndoManager, while follow-up repositioning runs
 * with undo registration disabled.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Path;
import android.graphics.RectF;

import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.UndoManager;

public class WallSideModel {
    private PlanModel plan;
    private WallModel wall;
    private WallSlopeModel slopeModel;

    private DistanceMeasurement distanceMeasurement;

    /**
     * Cached length of this side; changed through setWallSideLength, which also records undo and
     * repositions notes.
     */
    private double wallSideLength;
    private double wallSideLeftOffset;
    private double wallSideRightOffset;

    /**
     * Offsets of the opposite side, stored crosswise: the constructor puts the opposite right
     * offset here, so offsetDiff in positionFromObject and setPosition compares this side's left
     * end with the opposite side's right end.
     */
    private double wallSideLeftOffset2;
    private double wallSideRightOffset2;

    private WallSideSelection wallSide;

    /**
     * Only set through setHasObjects and read by isHasObjects; hasObjects() asks the wall instead.
     */
    private boolean hasObjects;
    /**
     * When true, positionFromObject and setPosition ignore the offsets and use the plain x or a
     * plain mirror about the side length.
     */
    private boolean unAttachedWall = false;

    public static WallSideModel createWithPlan(PlanModel planModel, WallModel wallModel, WallSideSelection wallSideSelection) {
        return new WallSideModel(planModel, wallModel, wallSideSelection);
    }

    public static WallSideModel createWithoutPlan(WallModel wallModel, WallSideSelection wallSideSelection) {
        return new WallSideModel(wallModel, wallSideSelection);
    }

    public WallSideModel() {
        super();
    }

    /**
     * Reads the side-specific length and offsets from the wall once, so later changes on the wall
     * are not seen until setters on this model are called.
     */
    public WallSideModel(PlanModel planModel, WallModel wallModel, WallSideSelection wallSideSelection) {
        super();
        plan = planModel;
        wall = wallModel;
        wallSide = wallSideSelection;
        wallSideLength = wallModel.getWallSideLengthBasedOnWallSide(wallSide);

        wallSideLeftOffset = wallModel.getWallSideLeftOffset(wallSide);
        wallSideRightOffset = wallModel.getWallSideRightOffset(wallSide);

        // The slope model is taken from the wall and pointed at this side; the reference
        // comparison then gives it the wall's undo manager, so slope edits join the same undo
        // stack.
        slopeModel = wallModel.getWallSlopeInfoModel();
        slopeModel.setCurrentWallSide(wallSideSelection);
        if (slopeModel.getUndoManager() != getUndoManager()) {
            slopeModel.setUndoManager(getUndoManager());
        }
        WallSideSelection opposite = WallSideSelection.First == wallSide ? WallSideSelection.Second : WallSideSelection.First;
        // The crosswise assignment pairs the opposite right offset with this side's left offset,
        // and the opposite left offset with this side's right offset.
        wallSideLeftOffset2 = wallModel.getWallSideRightOffset(opposite);
        wallSideRightOffset2 = wallModel.getWallSideLeftOffset(opposite);
    }

    /**
     * Builds a side without a plan; it is marked unattached at the end, which makes
     * positionFromObject and setPosition skip the offsets.
     */
    public WallSideModel(WallModel wallModel, WallSideSelection wallSideSelection) {
        super();
        wall = wallModel;
        wallSide = wallSideSelection;

        slopeModel = wallModel.getWallSlopeInfoModel();
        slopeModel.setCurrentWallSide(wallSideSelection);
        if (slopeModel.getUndoManager() != getUndoManager()) {
            slopeModel.setUndoManager(getUndoManager());
        }

        // Uses the first-side length whichever side is selected.
        wallSideLength = wallModel.getMeasureLength1();

        // Fixed offsets; since the model is unattached, the object conversions below never read
        // them.
        wallSideLeftOffset = -25;
        wallSideRightOffset = -10;
        wallSideLeftOffset2 = -25.5;
        wallSideRightOffset2 = -10.5;
        setUnAttachedWall(true);
    }


    public WallSlopeModel getSlopeModel() {
        return slopeModel;
    }

    public void setSlopeModel(WallSlopeModel slopeModel) {
        this.slopeModel = slopeModel;
    }

    public boolean isUnAttachedWall() {
        return unAttachedWall;
    }

    public void setUnAttachedWall(boolean unAttachedWall) {
        this.unAttachedWall = unAttachedWall;
    }

    /**
     * The note is placed at the clamped model-space point; images folder and identifier come from
     * the plan when one is set, otherwise from the wall.
     */
    public NoteModel createNoteAtPosition(String text, CGPoint position, NoteType noteType) {
        NoteModel note;


        CGPoint pos = positionToNotes(position);
        if (plan == null)
            note = new NoteModel(text, pos, noteType, wall.getUndoManager(), wall.getImagesFolder(), wall.getAudioFolder(), wall.getIdentifier());
        else
            note = new NoteModel(text, pos, noteType, wall.getUndoManager(), plan.getImagesFolder(), wall.getAudioFolder(), plan.getIdentifier());
        note.setWallIdentifier(wall.getIdentifier());
        note.setWallSide(wallSide);
        // The previous position is recorded first, then xFromWall and yFromWall are derived from
        // the same clamped point.
        calculatePreviousNoteRelativePosition(note);
        calculateNoteRelativePosition(note);
        return note;
    }

    /**
     * Builds the note the same way as createNoteAtPosition, passing getUndoManager(), which
     * returns the wall's manager.
     */
    public NoteModel createTextBoxAtPosition(String text, CGPoint position, NoteType noteType) {
        NoteModel note;
        CGPoint pos = positionToNotes(position);
        if (plan == null)
            note = new NoteModel(text, pos, noteType, getUndoManager(), wall.getImagesFolder(), wall.getAudioFolder(), wall.getIdentifier());
        else
            note = new NoteModel(text, pos, noteType, getUndoManager(), plan.getImagesFolder(), wall.getAudioFolder(), plan.getIdentifier());
        note.setWallIdentifier(wall.getIdentifier());
        note.setWallSide(wallSide);
        calculatePreviousNoteRelativePosition(note);
        calculateNoteRelativePosition(note);
        return note;
    }

    /**
     * Turns the model position back into drawing space: with height 2450 and note y 800, yFromWall
     * is 1650; refreshNotePositionsForLength later feeds these values back through
     * positionToNotes.
     */
    private void calculateNoteRelativePosition(NoteModel noteModel) {
        noteModel.setyFromWall(getMeasureHeight() - noteModel.getPosition().y);
        noteModel.setxFromWall(noteModel.getPosition().x);
    }

    private void calculatePreviousNoteRelativePosition(NoteModel note) {
        // Records the current coordinates as a separately made point.
        note.setPreviousPosition(CGPoint.Make(note.getPosition().x, note.getPosition().y));
    }


    /**
     * The object is built at the clamped note-space point, then placed properly by setPosition
     * from the raw drawing position; registration is off during that call so the initial placement
     * adds no undo step.
     */
    public ObjectModel createObjectAtPosition(CGPoint position, ObjectType objectType) {

        ObjectModel object;
        CGPoint pos = positionToNotes(position);
        object = new ObjectModel(pos, objectType, wallSide, getUndoManager());
        getUndoManager().disableUndoRegistration();
        setPosition(position, object);
        getUndoManager().enableUndoRegistration();
        return object;
    }

    public float getMeasureBottomFromObject(ObjectModel object) {
        return object.getMeasureBottom();
    }

    /**
     * Selects the top suspended height of the side this model shows.
     */
    public double getTopSuspendedSpace() {
        if (wallSide == WallSideSelection.First)
            return wall.getSuspendedHeightTop1();
        else
            return wall.getSuspendedHeightTop2();
    }

    public double getBottomSuspendedSpace() {
        if (wallSide == WallSideSelection.First)
            return wall.getSuspendedHeightBottom1();
        else
            return wall.getSuspendedHeightBottom2();
    }

    /**
     * Falls back to 2450 when no wall is set or the stored height is zero or negative, so
     * conversions and clamps always have a positive height.
     */
    public double getMeasureHeight() {
        double value = 0;
        if (wall != null) {

            if (wallSide == WallSideSelection.First) {
                value = wall.getMeasureHeight1();
            } else {

                value = wall.getMeasureHeight2();
            }

        }

        return value <= 0 ? 2450 : value;
    }


    /**
     * Unlike getMeasureHeight there is no fallback, so zero or negative stored values are returned
     * as they are and a wall must be set.
     */
    public double getMeasureHeightReal() {
        if (wallSide == WallSideSelection.First) {
            return wall.getMeasureHeight1();
        } else {
            return wall.getMeasureHeight2();
        }
    }

    /**
     * Reads the first side's height whatever side is selected, with the same 2450 fallback.
     */
    public double getMeasureHeight1() {
        double value = wall.getMeasureHeight1();
        return value <= 0 ? 2450 : value;

    }

    public double getMeasureHeight2() {
        double value = wall.getMeasureHeight2();
        return value <= 0 ? 2450 : value;

    }

    /**
     * An object's own side reads its left1 value; from the other side the left2 value is used
     * instead.
     */
    public float getMeasureLeftFromObject(ObjectModel object) {
        if (wallSide == object.getWallSide()) {
            return object.getMeasureLeft1();
        } else {
            return object.getMeasureLeft2();
        }
    }

    /**
     * No fallback: a zero stored length is returned as zero, unlike getWallSideLength.
     */
    public double getMeasureLength() {
        double value;
        if (wallSide == WallSideSelection.First) {
            value = wall.getMeasureLength1();
        } else {
            value = wall.getMeasureLength2();
        }
        return value;
    }

    public float getMeasureRightFromObject(ObjectModel object) {
        if (wallSide == object.wallSide) {
            return object.getMeasureRight1();
        } else {
            return object.getMeasureRight2();
        }
    }

    public float getMeasureTopFromObject(ObjectModel object) {
        return object.getMeasureTop();
    }

    /**
     * Rebuilds the path from scratch: energy objects of the other side are skipped, other objects
     * are drawn at their possibly mirrored rectangle, as rectangles except energy objects, which
     * become ovals; null is returned when nothing was added.
     */
    public Path getObjectsThumbnailPath(Path path) {
        path.rewind();
        for (ObjectModel object : wall.getAllObjects()) {
            if (object.getObjectType() == ObjectType.Energy && object.getWallSide() != wallSide)
                continue;
            RectF objectFrame = rectFromObject(object);
            if (object.objectType != ObjectType.Energy)
                path.addRect(objectFrame, Path.Direction.CW);
            else
                path.addOval(objectFrame, Path.Direction.CW);
        }
        return path.isEmpty() ? null : path;
    }

    public PlanModel getPlan() {
        return plan;
    }

    /**
     * Outline of the side in drawing space, using the fallback length and height.
     */
    public Path getThumbnailPath(Path path) {
        path.rewind();
        path.addRect(0, 0, (float) getWallSideLength(), (float) getMeasureHeight(), Path.Direction.CW);
        return path;
    }


    /**
     * Returns null without a wall; the undo-grouping methods below call methods on the result
     * directly, so they need a wall.
     */
    public UndoManager getUndoManager() {
        if (wall != null)
            return wall.getUndoManager();
        else return null;
    }

    public WallModel getWall() {
        return wall;
    }

    public WallSideSelection getWallSide() {
        return wallSide;
    }

    public double getWallSideLeftOffset() {
        return wallSideLeftOffset;
    }

    public double getWallSideLeftOffset2() {
        return wallSideLeftOffset2;
    }

    /**
     * Only exactly zero falls back to 2450; a negative length is returned unchanged.
     */
    public double getWallSideLength() {
        return wallSideLength == 0d ? 2450 : wallSideLength;
    }

    public double getWallSideRightOffset() {
        return wallSideRightOffset;
    }


    public double getWallSideRightOffset2() {
        return wallSideRightOffset2;
    }

    public boolean hasNotes() {
        return wall.hasNotesOnWallSide(wallSide);
    }

    public boolean hasObjects() {
        return wall.hasObjectsOnWallSide(wallSide);
    }

    public boolean isHasObjects() {
        return hasObjects;
    }

    /**
     * The drawing point is flipped and clamped with positionToNotes before the note's own hit
     * test.
     */
    public boolean isPosition(CGPoint position, NoteModel note, float hitTestSize) {
        CGPoint pos = positionToNotes(position);
        return note.hitTest(pos, hitTestSize);
    }

    /**
     * Energy objects are only hit from their own side; everything else is tested in drawing space
     * against rectFromObject.
     */
    public boolean isPosition(CGPoint position, ObjectModel object) {
        if (object.objectType == ObjectType.Energy && object.wallSide != wallSide) {
            return false;
        }
        return rectFromObject(object).contains(position.x, position.y);
    }

    /**
     * Bounds are inclusive on all four edges and use the fallback length and height.
     */
    public boolean isPositionInside(CGPoint position) {
        return position.x >= 0 && position.x <= getWallSideLength() && position.y >= 0 && position.y <= getMeasureHeight();

    }

    /**
     * Uses positionOfNotes, which also subtracts the top suspended space and does not clamp,
     * unlike isPosition for notes.
     */
    public NoteModel noteFromPosition(CGPoint position, float hitTestSize) {
        CGPoint pos = positionOfNotes(position);
        NoteModel note = wall.hitNoteTest(pos, hitTestSize, wallSide);

        return note;
    }

    /**
     * Example: height 2450, top suspended 200, input y 300 gives model y 1950; x passes through.
     */
    public CGPoint positionOfNotes(CGPoint position) {
        return CGPoint.Make(position.x, getMeasureHeight() - getTopSuspendedSpace() - position.y);
    }

    /**
     * Returns the first hit in the wall's object order, so overlapping objects resolve to the
     * earlier one.
     */
    public ObjectModel objectFromPosition(CGPoint position) {

        for (ObjectModel object : wall.getAllObjects()) {
            if (isPosition(position, object))
                return object;
        }
        return null;
    }

    /**
     * Flips y back to drawing space with no clamping, the inverse of the flip in positionToNotes.
     */
    public CGPoint positionFromNote(NoteModel note) {
        return CGPoint.Make(note.getPosition().x, (float) (getMeasureHeight() - note.getPosition().y));
    }


    /**
     * Converts an object's stored center to drawing space; y is always height minus object y,
     * while x depends on which side owns the object and whether the wall is attached.
     */
    public CGPoint positionFromObject(ObjectModel object) {
        double offsetDiff = (getWallSideLeftOffset() - getWallSideLeftOffset2());
        double offsetDiff1 = (getWallSideRightOffset() - getWallSideRightOffset2());

        CGPoint ret = CGPoint.Zero;
        ret = new CGPoint(0, (float) (getMeasureHeight() - object.getY()));

        if (wallSide == object.getWallSide()) {
            if (!isUnAttachedWall()) {
                double param = offsetDiff > 0 ? offsetDiff : 0d;

                // Only positive offset differences shift the object: offsetDiff 100, offsetDiff1
                // -50, length 3000, x 500, width 200 gives min(600, 2900) = 600.
                ret.x = (float) (Math.min(param + object.getX(), getWallSideLength() - (offsetDiff1 > 0 ? offsetDiff1 : 0d) - object.getWidth() / 2d));

            } else {

                ret.x = object.getX();
            }

        } else {
            // Object on the opposite side: mirror x, corrected by the offset differences of both sides
            if (!isUnAttachedWall()) {
                // The branch is chosen by the signs of both differences; when a difference is
                // exactly zero several conditions match and the first one in order is taken.
                if (offsetDiff <= 0 && offsetDiff1 >= 0) {
                    ret.x = (float) Math.min(Math.max((object.getWidth() / 2d), (getWallSideLength() - Math.abs(offsetDiff1)) - object.getX()), (getWallSideLength() - Math.abs(offsetDiff1)) - object.getWidth() / 2d);
                } else if (offsetDiff <= 0 && offsetDiff1 <= 0) {
                    // Both differences non-positive: a plain mirror, capped only at the right so
                    // the object keeps half its width inside.
                    ret.x = (float) Math.min((getWallSideLength() - object.getX()), getWallSideLength() - object.getWidth() / 2d);
                } else if (offsetDiff >= 0 && offsetDiff1 >= 0) {
                    // Example: offsetDiff 100, offsetDiff1 50, length 3000, x 500, width 200 gives
                    // max(200, 2450) = 2450, then min(2450, 2850) = 2450.
                    ret.x = (float) Math.min(Math.max(offsetDiff + (object.getWidth() / 2d), (getWallSideLength() - object.getX() - Math.abs(offsetDiff1))), (getWallSideLength() - Math.abs(offsetDiff1)) - object.getWidth() / 2d);

                } else if (offsetDiff >= 0 && offsetDiff1 <= 0) {
                    ret.x = (float) Math.min(Math.max(offsetDiff + (object.getWidth() / 2d), (getWallSideLength() - object.getX())), getWallSideLength() - object.getWidth() / 2d);
                }


            } else {
                // Unattached walls mirror with no offset correction.
                ret.x = (float) (getWallSideLength() - object.getX());
            }
        }


        return ret;
    }

    /**
     * Flips y and keeps the point 80 units from every edge; x is limited by the length of the
     * wall's own side model. Example: length 3000, height 2450, input (20, 100) gives y 2350 and x
     * 80.
     */
    public CGPoint positionToNotes(CGPoint position) {
        CGPoint pos = CGPoint.Make(position.x, (float) (getMeasureHeight() - position.y));
        pos.x = (float) Math.max(80, Math.min((wall.getWallSideModel().getWallSideLength() - 80), pos.x));
        pos.y = (float) Math.max(80, Math.min((getMeasureHeight() - 80), pos.y));
        return pos;
    }

    /**
     * Performs the same flip and clamping as positionToNotes;
     * setPositionWithoutRefreshingRelativePositionForX goes through it.
     */
    public CGPoint positionToNotesForX(CGPoint position) {
        CGPoint pos = CGPoint.Make(position.x, (float) (getMeasureHeight() - position.y));
        pos.x = (float) Math.max(80, Math.min((wall.getWallSideModel().getWallSideLength() - 80), pos.x));
        pos.y = (float) Math.max(80, Math.min((getMeasureHeight() - 80), pos.y));
        return pos;
    }

    /**
     * Energy objects always use a 120 by 120 box; others use their own size, centered on the
     * drawing position from positionFromObject.
     */
    public RectF rectFromObject(ObjectModel object) {
        CGSize size;
        if (object.getObjectType() != ObjectType.Energy) {
            size = object.getSize();
        } else {
            size = new CGSize(120, 120);
        }
        CGPoint pos = positionFromObject(object);
        return MathUtils.CGRectMake(pos.x - size.getWidth() / 2d, pos.y - size.getHeight() / 2d, size.getWidth(), size.getHeight());
    }

    public void setHasObjects(boolean hasObjects) {
        this.hasObjects = hasObjects;
    }

    /**
     * The measurement and the resulting move share one undo group; a zero or negative value stores
     * the measurement but leaves the object where it is.
     */
    public void setMeasureBottom(float measureBottom, ObjectModel object, DistanceMeasurement measurement) {
        getUndoManager().beginUndoGrouping();
        object.setMeasureBottom(measureBottom, measurement);
        if (measureBottom > 0) {
            CGPoint pos = positionFromObject(object);
            // Drawing-space center from the bottom distance: height 2450, bottom 300, object
            // height 200 gives y 2050, which setPosition flips back to a model center of 400.
            pos.y = (float) (getMeasureHeight() - (measureBottom + object.getHeight() / 2d));
            setPosition(pos, object);
        }
        getUndoManager().endUndoGrouping();
    }

    public void setMeasureHeight(double measureHeight, DistanceMeasurement measurement) {

        // Clamped into 0 to 6000 before it reaches the wall.
        if (measureHeight < 0) measureHeight = 0;
        if (measureHeight > 6000) measureHeight = 6000;
        if (wallSide == WallSideSelection.First) {
            wall.setMeasureHeight1(measureHeight, measurement);
        } else {
            wall.setMeasureHeight2(measureHeight, measurement);
        }
    }

    /**
     * Stored without clamping, on the wall's value for this side.
     */
    public void setTopSuspendedMeasureHeight(double measureHeight, DistanceMeasurement measureTypeTop) {
        if (wallSide == WallSideSelection.First) {
            wall.setSuspendedHeightTop1(measureHeight, measureTypeTop);
        } else {
            wall.setSuspendedHeightTop2(measureHeight, measureTypeTop);
        }
    }

    public void setBottomSuspendedMeasureHeight(double measureHeight, DistanceMeasurement measureTypeBottom) {
        if (wallSide == WallSideSelection.First) {
            wall.setSuspendedHeightBottom1(measureHeight, measureTypeBottom);
        } else {
            wall.setSuspendedHeightBottom2(measureHeight, measureTypeBottom);
        }
    }

    /**
     * The value goes to left1 on the object's own side and left2 otherwise; a positive value also
     * moves the object so its left edge sits at that distance, e.g. left 300, width 200 gives
     * drawing x 400.
     */
    public void setMeasureLeft(float measureLeft, ObjectModel object, DistanceMeasurement measurement) {
        getUndoManager().beginUndoGrouping();
        if (wallSide == object.wallSide) {
            object.setMeasureLeft1(measureLeft, measurement);
        } else {
            object.setMeasureLeft2(measureLeft, measurement);
        }
        if (measureLeft > 0) {
            CGPoint position = positionFromObject(object);
            position.x = (float) (measureLeft + object.getWidth() / 2d);
            setPosition(position, object);
        }
        getUndoManager().endUndoGrouping();
    }

    /**
     * A positive right distance sets drawing x to length minus (right plus half width): length
     * 3000, right 300, width 200 gives 2600.
     */
    public void setMeasureRight(float measureRight, ObjectModel object, DistanceMeasurement measurement) {
        getUndoManager().beginUndoGrouping();
        if (wallSide == object.wallSide) {
            object.setMeasureRight1(measureRight, measurement);
        } else {
            object.setMeasureRight2(measureRight, measurement);
        }
        if (measureRight > 0) {
            CGPoint position = positionFromObject(object);
            position.x = (float) (getWallSideLength() - (measureRight + object.getWidth() / 2d));
            setPosition(position, object);
        }
        getUndoManager().endUndoGrouping();
    }

    /**
     * A positive top distance sets drawing y to top plus half height, measured from the top edge.
     */
    public void setMeasureTop(float measureTop, ObjectModel object, DistanceMeasurement measurement) {
        getUndoManager().beginUndoGrouping();
        object.setMeasureTop(measureTop, measurement);
        if (measureTop > 0) {
            CGPoint position = positionFromObject(object);
            position.y = (float) (measureTop + object.getHeight() / 2d);
            setPosition(position, object);
        }
        getUndoManager().endUndoGrouping();
    }

    public void setPlan(PlanModel plan) {
        this.plan = plan;
    }

    /**
     * Moves a note inside one undo group and then refreshes its previous position and its
     * xFromWall and yFromWall.
     */
    public void setPosition(CGPoint position, NoteModel note) {
        getUndoManager().beginUndoGrouping();
        CGPoint pos = positionToNotes(position);
        note.setPosition(pos);

        calculatePreviousNoteRelativePosition(note);
        calculateNoteRelativePosition(note);
        getUndoManager().endUndoGrouping();
    }

    /**
     * Moves without undo registration and keeps xFromWall and yFromWall, so a later refresh can
     * restore the stored position.
     */
    public void setPositionWithoutRefreshingRelativePosition(CGPoint position, NoteModel note) {
        CGPoint pos = positionToNotes(position);
        getUndoManager().disableUndoRegistration();
        note.setPosition(pos);
        getUndoManager().enableUndoRegistration();
    }

    /**
     * Used when the side length changes: the note is placed again from its stored coordinates
     * without touching them or the undo stack.
     */
    public void setPositionWithoutRefreshingRelativePositionForX(CGPoint position, NoteModel note) {
        getUndoManager().disableUndoRegistration();
        note.setPosition(positionToNotesForX(position));
        getUndoManager().enableUndoRegistration();
    }

    /**
     * Inverse of positionFromObject: converts a drawing-space center into the stored model center
     * and clamps it.
     */
    public void setPosition(CGPoint position, ObjectModel object) {
        float tempY = (float) (getMeasureHeight() - position.y);

        double offsetDiff = getWallSideLeftOffset() - getWallSideLeftOffset2();
        double offsetDiff1 = getWallSideRightOffset() - getWallSideRightOffset2();
        // Same side, attached: x minus the positive left difference; other side: mirrored and
        // reduced by the positive right difference; unattached: plain x or a mirror about the
        // wall's side model length.
        float tempX = wallSide == object.wallSide ?
                (float) (!isUnAttachedWall() ? (position.x - (offsetDiff > 0 ? offsetDiff : 0)) : position.x) :
                (float) (!isUnAttachedWall() ? (getWallSideLength() - position.x + (offsetDiff1 > 0 ? -Math.abs(offsetDiff1) : 0d)) : wall.getWallSideModel().getWallSideLength() - position.x);

        // Keeps half the object's width inside the length of the wall's own side model.
        tempX = (float) Math.max(object.getWidth() / 2d, Math.min(wall.getWallSideModel().getWallSideLength() - object.getWidth() / 2d, tempX));

        if (object.objectType != ObjectType.Door)
            tempY = (float) Math.max(object.getHeight() / 2d, Math.min(getMeasureHeight() - object.getHeight() / 2d, tempY));
        else {
            // Doors stand on the bottom suspended space
            float height = object.getObjectType() != ObjectType.Energy ? (float) object.getSize().getHeight() : 120;
            // For doors the condition always holds, so y becomes half the height above the bottom
            // suspended space, e.g. height 2000 and bottom space 100 give 1100.
            if (object.getPosition().y < (height / 2f + wall.getWallSideModel().getBottomSuspendedSpace()) || object.getObjectType() == ObjectType.Door) {
                object.setPosition(CGPoint.Make(object.getPosition().x, height / 2f + wall.getWallSideModel().getBottomSuspendedSpace()));
                tempY = (float) (height / 2f + wall.getWallSideModel().getBottomSuspendedSpace());
            }

        }
        // Final placement with the clamped values.
        object.setPosition(tempX, tempY);
    }

    public void setWall(WallModel wall) {
        this.wall = wall;
    }

    public void setWallSide(WallSideSelection wallSide) {
        this.wallSide = wallSide;
    }

    public void setWallSideLeftOffset(double wallSideLeftOffset) {
        this.wallSideLeftOffset = wallSideLeftOffset;
    }

    public void setWallSideLeftOffset2(double wallSideLeftOffset2) {
        this.wallSideLeftOffset2 = wallSideLeftOffset2;
    }

    /**
     * Equal values return early and record nothing; otherwise, when registration is enabled, an
     * UndoEntry holding the old length and measurement is registered, and the measurement undo is
     * keyed by the wall identifier plus "_WALL_LENGTH".
     */
    public void setWallSideLength(double length, DistanceMeasurement measurement) {
            if (this.wallSideLength == length)
                return;
            wall.getUndoManager().beginUndoGrouping();
            if (getUndoManager().isUndoRegistrationEnabled()) {
                getUndoManager()
                        .prepareWithInvocationTarget(new UndoEntry(this,
                                "Set side measureLength1", UndoEntry.setWallLength,
                                wallSideLength, distanceMeasurement));
                String key = wall.getIdentifier() + "_" + "WALL_LENGTH";
                wall.getUndoManager()
                        .undoMeasurementValue(measurement, distanceMeasurement, length, wallSideLength, key);
            }

            wall.getUndoManager().endUndoGrouping();
            // The new values are stored after the undo group is closed, then notes are placed
            // again within the new length.
            wallSideLength = length;
            distanceMeasurement = measurement;
            refreshNotePositionsForLength();
    }

    /**
     * Replays each note of this side from its stored xFromWall and yFromWall through the clamping
     * of positionToNotesForX, so notes stay within the new bounds; no undo steps are recorded.
     */
    public void refreshNotePositionsForLength() {
        getUndoManager().disableUndoRegistration();
        if (getWall() != null) {
            for (NoteModel note : getWall().getAllNotes()) {
                if (note.getWallSide() == getWallSide())
                    setPositionWithoutRefreshingRelativePositionForX(CGPoint.Make(note.getxFromWall(), note.getyFromWall()), note);
            }
        }
        getUndoManager().enableUndoRegistration();
    }

    /**
     * Changes the cached length only: no undo entry, no measurement and no note refresh.
     */
    public void setWallSideLengthWithoutUndo(double wallSideLength) {
        this.wallSideLength = wallSideLength;
    }

    public void setWallSideRightOffset(double wallSideRightOffset) {
        this.wallSideRightOffset = wallSideRightOffset;
    }

    public void setWallSideRightOffset2(double wallSideRightOffset2) {
        this.wallSideRightOffset2 = wallSideRightOffset2;
    }


    /**
     * Undo record for this side; execute applies the stored values again.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {

        /**
         * The only action code execute handles.
         */
        public static final int setWallLength = 1;

        private final int action;
        private final Object[] data;

        private final WallSideModel target;

        private final String actionName;

        /**
         * For setWallLength, data holds the old length first and the old DistanceMeasurement
         * second.
         */
        public UndoEntry(WallSideModel target, String actionName, int action, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            if (this.action == setWallLength) {
                this.target.setWallSideLength((double) this.data[0], (DistanceMeasurement) this.data[1]);
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }
    }
}
