/*
 * Models a door, window, energy point or breakthrough placed on a wall, holding its position,
 * drawn size, opening subtype, wall side and a set of measured distances. A model is built either
 * by fromJSON, which reads the stored fields and then applies per-type defaults, or by the
 * position constructor, which chains to the base constructor for the type's default size and then
 * picks a starting subtype. The measure, subtype, position, size and left-reference setters each
 * skip unchanged values, then, when the shared UndoManager allows registration, record an
 * UndoEntry holding the old value before overwriting it. UndoEntry.execute replays the matching
 * setter with that old value, and toJSON writes the state back under the same keys fromJSON reads.
 */
package com.bosch.measuringmaster.model;

import android.content.Context;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.ObjectSubType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectModel {

    /**
     * Action codes that tell UndoEntry.execute which setter to replay; the twelve values 1 to 12
     * are distinct because each one is a case label in that switch.
     */
    private static final int setLeftReferenceToWall = 12;
    private static final int setMeasureBottom = 6;
    private static final int setMeasureHeight = 1;
    private static final int setMeasureLeft1 = 7;
    private static final int setMeasureLeft2 = 8;
    private static final int setMeasureRight1 = 9;
    private static final int setMeasureRight2 = 10;
    private static final int setMeasureTop = 11;
    private static final int setMeasureWidth = 2;
    private static final int setObjectSubType = 3;
    private static final int setPosition = 4;
    private static final int setSize = 5;
    /**
     * Plain public flags with no logic in this class.
     */
    public boolean isHighlighted;
    public boolean isSelected;
    /**
     * One field shared by every measure setter; it holds the measurement passed to whichever
     * measure setter changed a value last, not one per side.
     */
    private DistanceMeasurement distanceMeasurement;
    private float leftReferenceToWall;
    /**
     * Measured distances; a value of 0 or less counts as unset, so toJSON omits it and width and
     * height fall back to defaultSize.
     */
    private float measureBottom;
    private float measureHeight;
    private float measureLeft1;
    private float measureLeft2;
    private float measureRight1;
    private float measureRight2;
    private float measureTop;
    private float measureWidth;
    private String wallIdentifier;
    private String identifier;
    private final UndoManager undoManager;
    /**
     * Drawn position; setters change this object in place, which is why undo entries store a copy
     * of it.
     */
    private CGPoint position = new CGPoint();
    /**
     * size is the drawn size, while defaultSize is fixed per type by defaultSizeForType and serves
     * as the fallback whenever a measured width or height is not positive.
     */
    private final CGSize size;
    private final CGSize defaultSize;
    WallSideSelection wallSide;
    ObjectSubType objectSubType;
    ObjectType objectType;


    /**
     * Returns null when json is null or when a required key (objectType, identifier,
     * objectSubType) is missing or not convertible, logging the JSONException in that case.
     * Optional keys default to 0, and wallIdentifier falls back to parentWallIdentifier. The
     * measureTopRight parameter is not read here.
     */
    public static ObjectModel fromJSON(JSONObject json, UndoManager undoManager,
                                       int measureTopRight, String parentWallIdentifier) {

        if (json == null) {
            return null;
        }

        try {
            ObjectType objectType = ObjectType.fromValue(json.getInt("objectType"));
            ObjectModel model = new ObjectModel(undoManager, objectType);

            model.identifier = json.getString("identifier");
            // A missing wallSide key yields WallSideSelection.fromValue(2).
            model.wallSide = WallSideSelection.fromValue(json.optInt("wallSide", 2));

            model.objectSubType = ObjectSubType.fromValue(json.getInt("objectSubType"));
            model.position.x = (float) json.optDouble("position.x", 0d);
            model.position.y = (float) json.optDouble("position.y", 0d);
            // The stored size keys hold the measured values, not the drawn size; the drawn size is
            // derived from them after the type switch.
            model.measureWidth = (float) json.optDouble("size.width", 0d);
            model.measureHeight = (float) json.optDouble("size.height", 0d);
            model.measureTop = (float) json.optDouble("top", 0d);
            model.measureBottom = (float) json.optDouble("bottom", 0d);
            model.measureLeft1 = (float) json.optDouble("left1", 0d);
            model.measureRight1 = (float) json.optDouble("right1", 0d);
            model.measureLeft2 = (float) json.optDouble("left2", 0d);
            model.measureRight2 = (float) json.optDouble("right2", 0d);
            model.leftReferenceToWall = (float) json.optDouble("leftReferenceToWall", 0d);
            model.wallIdentifier = json.optString("wallIdentifier", parentWallIdentifier);

            // Applies per-type rules after reading: doors and windows without a subtype get
            // RightUp, energy points always drop their measured width and height so they draw at
            // the default 70 by 70, and the bottom distance of a door is cleared. The default
            // sizes set here match defaultSizeForType.
            switch (objectType) {
                case Door:
                    if (model.objectSubType == ObjectSubType.None) {
                        model.objectSubType = ObjectSubType.RightUp;
                    }
                    model.defaultSize.set(900.0, 1900.0);
                    model.measureBottom = 0f;
                    break;
                case Window:
                    if (model.objectSubType == ObjectSubType.None) {
                        model.objectSubType = ObjectSubType.RightUp;
                    }
                    model.defaultSize.set(1000.0, 1000.0);
                    break;
                case Energy:
                    model.defaultSize.set(70.0, 70.0);
                    model.objectSubType = ObjectSubType.None;
                    model.measureWidth = 0f;
                    model.measureHeight = 0f;
                    break;
                case Breakthrough:
                    model.defaultSize.set(896.0, 896.0);
                    model.objectSubType = ObjectSubType.None;
                    break;
                default:
                    model.defaultSize.set(0, 0);
                    model.objectSubType = ObjectSubType.None;
                    break;
            }

            // A non-positive measured value falls back to the default, for example a door stored
            // with size.width 0 and size.height 2100 is drawn 900 wide and 2100 high.
            model.size.setWidth(model.measureWidth > 0 ? model.measureWidth : model.defaultSize.getWidth());
            model.size.setHeight(model.measureHeight > 0 ? model.measureHeight : model.defaultSize.getHeight());

            return model;
        } catch (JSONException ex) {
            Log.e("ObjectModel ", "JSONException ", ex);
        }

        return null;
    }


    public float getLeftReferenceToWall() {
        return leftReferenceToWall;
    }

    /**
     * Float equality guard: setting the same value returns before any undo entry is recorded.
     */
    public void setLeftReferenceToWall(float leftReferenceToWall) {

        if (this.leftReferenceToWall == leftReferenceToWall) {
            return;
        }

        // The entry captures the old value before the assignment below; reversing the order would
        // record the new value and make undo a no-op.
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measure left1", setLeftReferenceToWall, this.leftReferenceToWall)
            );
        }

        this.leftReferenceToWall = leftReferenceToWall;
    }


    public String getWallIdentifier() {
        return wallIdentifier;
    }

    /**
     * setWallIdentifier, setObjectType and setWallSide assign directly, with no change check and
     * no undo entry.
     */
    public void setWallIdentifier(String wallIdentifier) {
        this.wallIdentifier = wallIdentifier;
    }

    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    /**
     * Places a new object at the given point on the given wall side and gives it a fresh
     * identifier. For a door the caller's y is replaced by half the default height, 1900 / 2 =
     * 950, so the door is vertically centred on its own height.
     */
    public ObjectModel(CGPoint position, ObjectType objectType, WallSideSelection side, UndoManager undoManager) {

        this(undoManager, objectType);
        // Coordinates are set on the model's own CGPoint created by the chained constructor, so
        // later in-place moves act on that object and not on the caller's point.
        this.position.set(position);
        this.wallSide = side;

        switch (objectType) {
            case Door:
                this.position.y = (float) (defaultSize.getHeight() / 2);
                this.objectSubType = ObjectSubType.RightUp;
                break;
            case Window:
                this.objectSubType = ObjectSubType.RightUp;
                break;
            case Energy:
                this.objectSubType = ObjectSubType.None;
                break;
            default:
                this.objectSubType = ObjectSubType.None;
                break;
        }

        // Runs after the chained constructor has filled defaultSize, so the new object starts at
        // its type's default size with all measured values at 0.
        this.size.set(defaultSize);
        this.identifier = JsonUtils.createIdentifier();

    }

    /**
     * Base constructor shared by fromJSON and the position constructor; it leaves identifier,
     * wallSide and objectSubType unset, so callers must fill them in.
     */
    public ObjectModel(UndoManager undoManager, ObjectType objectType) {

        this.undoManager = undoManager;
        this.objectType = objectType;
        this.position = new CGPoint();
        this.size = new CGSize();
        this.defaultSize = defaultSizeForType(objectType);
    }

    /**
     * Builds a new CGSize on each call; types not listed get 0 by 0.
     */
    public CGSize defaultSizeForType(ObjectType objectType) {

        CGSize defaultSize = new CGSize();
        switch (objectType) {
            case Door:
                defaultSize.set(900.0, 1900.0);
                break;
            case Window:
                defaultSize.set(1000.0, 1000.0);
                break;
            case Energy:
                defaultSize.set(70.0, 70.0);
                break;
            case Breakthrough:
                defaultSize.set(896.0, 896.0);
                break;
            default:
                defaultSize.set(0, 0);
        }

        return defaultSize;
    }

    public double getHeight() {
        return this.size.getHeight();
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns 0 for subtypes with no case here, such as None. Breakthrough picks its image from
     * this model's objectType, so a door and a window with the same subtype show different images.
     */
    public int getImageForObjectSubType(ObjectSubType objectSubType) {

        int image = 0;
        switch (objectSubType) {
            case LeftUp:
                image = R.drawable.ic_pop_opening_left_up;
                break;
            case RightDown:
                image = R.drawable.ic_pop_opening_right_down;
                break;
            case WingUp:
                image = R.drawable.ic_pop_opening_wing_up;
                break;
            case WingDown:
                image = R.drawable.ic_pop_opening_wing_down;
                break;
            case RightUp:
                image = R.drawable.ic_pop_opening_right_up;
                break;
            case LeftDown:
                image = R.drawable.ic_pop_opening_left_down;
                break;
            case Breakthrough:
                image = objectType == ObjectType.Door
                        ? R.drawable.ic_pop_door_breakthrough
                        : R.drawable.ic_pop_window_breakthrough;
                break;
        }

        return image;
    }

    public float getMeasureBottom() {
        return measureBottom;
    }

    public float getMeasureHeight() {
        return measureHeight;
    }

    public float getMeasureLeft1() {
        return measureLeft1;
    }

    public float getMeasureLeft2() {
        return measureLeft2;
    }

    public float getMeasureRight1() {
        return measureRight1;
    }

    public float getMeasureRight2() {
        return measureRight2;
    }

    public float getMeasureTop() {
        return measureTop;
    }

    public float getMeasureWidth() {
        return measureWidth;
    }

    /**
     * Mirroring swaps LeftUp with RightDown, WingUp with WingDown and RightUp with LeftDown; any
     * other subtype, and any request for the stored wall side, returns the stored value unchanged.
     * For example, a stored LeftUp read from the opposite side comes back as RightDown.
     */
    public ObjectSubType getObjectSubTypeForWallSide(WallSideSelection wallSide) {

        ObjectSubType objectSubType = this.objectSubType;
        // Seen from the other wall side, the opening direction is mirrored
        if (wallSide != this.wallSide) {
            switch (objectSubType) {
                case LeftUp:
                    objectSubType = ObjectSubType.RightDown;
                    break;
                case RightDown:
                    objectSubType = ObjectSubType.LeftUp;
                    break;
                case WingUp:
                    objectSubType = ObjectSubType.WingDown;
                    break;
                case WingDown:
                    objectSubType = ObjectSubType.WingUp;
                    break;
                case RightUp:
                    objectSubType = ObjectSubType.LeftDown;
                    break;
                case LeftDown:
                    objectSubType = ObjectSubType.RightUp;
                    break;
            }
        }

        return objectSubType;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    /**
     * Returns null for Breakthrough and any other type not listed, so callers must handle a
     * missing name.
     */
    public String getObjectTypeName(Context context) {

        switch (objectType) {
            case Door:
                return context.getString(R.string.door);
            case Window:
                return context.getString(R.string.window);
            case Energy:
                return context.getString(R.string.energy);
            default:
                return null;
        }
    }

    public CGPoint getPosition() {
        return position;
    }

    public CGSize getSize() {
        return size;
    }

    public WallSideSelection getWallSide() {
        return wallSide;
    }

    public void setWallSide(WallSideSelection wallSide) {
        this.wallSide = wallSide;
    }

    public double getWidth() {
        return this.size.getWidth();
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    /**
     * Like the other measure setters: skips an equal value, and when undo registration is enabled
     * records the old value with the old measurement, then passes both new and old measurement and
     * value to undoMeasurementValue under an ID formed from the identifier and a side-specific
     * suffix.
     */
    public void setMeasureBottom(float measureBottom, DistanceMeasurement measurement) {

        if (this.measureBottom == measureBottom) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {

            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measure bottom", setMeasureBottom, this.measureBottom, distanceMeasurement)
            );

            // Only Window gets the window suffix; every other type, a door included, gets the
            // energy suffix.
            String measurementID = getIdentifier() + (objectType == ObjectType.Window ?
                    "_WINDOW_BOTTOM" : "_ENERGY_BOTTOM");

            undoManager.undoMeasurementValue(measurement, this.distanceMeasurement,
                    measureBottom, this.measureBottom, measurementID);
        }

        this.measureBottom = measureBottom;
        // Replaces the shared measurement field, so the measurement linked to any earlier measure
        // setter is no longer held here.
        this.distanceMeasurement = measurement;
    }

    public void setMeasureHeight(float measureHeight, DistanceMeasurement measurement) {

        if (this.measureHeight == measureHeight) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set object height", setMeasureHeight, this.measureHeight, distanceMeasurement)
            );

            // Door gets the door suffix and every other type the window suffix.
            String measurementID = getIdentifier() + (objectType == ObjectType.Door ?
                    "_DOOR_HEIGHT" : "_WINDOW_HEIGHT");

            undoManager.undoMeasurementValue(measurement, this.distanceMeasurement,
                    measureHeight, this.measureHeight, measurementID);
        }

        this.measureHeight = measureHeight;
        this.distanceMeasurement = measurement;

        // Keeps the drawn height in step with the measured one. For example, measuring 2000 on a
        // door gives height 2000 and y 1000, and setting 0 restores height 1900 and y 950.
        this.size.setHeight(this.measureHeight > 0 ? this.measureHeight : defaultSize.getHeight());

        if (objectType == ObjectType.Door) {
            this.position.y = (float) (this.size.getHeight() / 2);
        }
    }

    public void setMeasureLeft1(float measureLeft1, DistanceMeasurement measurement) {

        if (this.measureLeft1 == measureLeft1) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measure left1", setMeasureLeft1, this.measureLeft1, distanceMeasurement)
            );

            // Energy, door and window each get their own suffix; any other type uses the bare
            // identifier as the measurement ID.
            String measurementID;
            switch (objectType) {
                case Door:
                    measurementID = getIdentifier() + "_DOOR_SIDE1_LEFT";
                    break;
                case Window:
                    measurementID = getIdentifier() + "_WINDOW_SIDE1_LEFT";
                    break;
                case Energy:
                    measurementID = getIdentifier() + "_ENERGY_SIDE1_LEFT";
                    break;
                default:
                    measurementID = getIdentifier();
            }

            undoManager.undoMeasurementValue(measurement, this.distanceMeasurement,
                    measureLeft1, this.measureLeft1, measurementID);
        }

        this.measureLeft1 = measureLeft1;
        this.distanceMeasurement = measurement;
    }

    public void setMeasureLeft2(float measureLeft2, DistanceMeasurement measurement) {

        if (this.measureLeft2 == measureLeft2) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measure left2", setMeasureLeft2, this.measureLeft2, distanceMeasurement)
            );

            // Same suffix scheme as setMeasureLeft1, with SIDE2 in place of SIDE1.
            String measurementID;
            switch (objectType) {
                case Door:
                    measurementID = getIdentifier() + "_DOOR_SIDE2_LEFT";
                    break;
                case Window:
                    measurementID = getIdentifier() + "_WINDOW_SIDE2_LEFT";
                    break;
                case Energy:
                    measurementID = getIdentifier() + "_ENERGY_SIDE2_LEFT";
                    break;
                default:
                    measurementID = getIdentifier();
            }
            undoManager.undoMeasurementValue(measurement, this.distanceMeasurement,
                    measureLeft2, this.measureLeft2, measurementID);
        }

        this.measureLeft2 = measureLeft2;
        this.distanceMeasurement = measurement;
    }

    public void setMeasureRight1(float measureRight1, DistanceMeasurement measurement) {

        if (this.measureRight1 == measureRight1) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measure right1", setMeasureRight1, this.measureRight1, distanceMeasurement)
            );

            // Same suffix scheme as setMeasureLeft1, with RIGHT in place of LEFT.
            String measurementID;
            switch (objectType) {
                case Door:
                    measurementID = getIdentifier() + "_DOOR_SIDE1_RIGHT";
                    break;
                case Window:
                    measurementID = getIdentifier() + "_WINDOW_SIDE1_RIGHT";
                    break;
                case Energy:
                    measurementID = getIdentifier() + "_ENERGY_SIDE1_RIGHT";
                    break;
                default:
                    measurementID = getIdentifier();
            }

            undoManager.undoMeasurementValue(measurement, this.distanceMeasurement,
                    measureRight1, this.measureRight1, measurementID);
        }

        this.measureRight1 = measureRight1;
        this.distanceMeasurement = measurement;
    }

    public void setMeasureRight2(float measureRight2, DistanceMeasurement measurement) {

        if (this.measureRight2 == measureRight2) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measure right2", setMeasureRight2, this.measureRight2, distanceMeasurement)
            );

            // Same suffix scheme as setMeasureRight1, with SIDE2 in place of SIDE1.
            String measurementID;
            switch (objectType) {
                case Door:
                    measurementID = getIdentifier() + "_DOOR_SIDE2_RIGHT";
                    break;
                case Window:
                    measurementID = getIdentifier() + "_WINDOW_SIDE2_RIGHT";
                    break;
                case Energy:
                    measurementID = getIdentifier() + "_ENERGY_SIDE2_RIGHT";
                    break;
                default:
                    measurementID = getIdentifier();
                    break;
            }

            undoManager.undoMeasurementValue(measurement, this.distanceMeasurement,
                    measureRight2, this.measureRight2, measurementID);
        }

        this.measureRight2 = measureRight2;
        this.distanceMeasurement = measurement;
    }

    public void setMeasureTop(float measureTop, DistanceMeasurement measurement) {

        if (this.measureTop == measureTop) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set measure top", setMeasureTop, this.measureTop, this.distanceMeasurement)
            );

            // Same suffix scheme as the side setters, with TOP as the suffix.
            String measurementID;
            switch (objectType) {
                case Door:
                    measurementID = getIdentifier() + "_DOOR_TOP";
                    break;
                case Window:
                    measurementID = getIdentifier() + "_WINDOW_TOP";
                    break;
                case Energy:
                    measurementID = getIdentifier() + "_ENERGY_TOP";
                    break;
                default:
                    measurementID = getIdentifier();
            }

            undoManager.undoMeasurementValue(measurement, this.distanceMeasurement,
                    measureTop, this.measureTop, measurementID);
        }

        this.measureTop = measureTop;
        this.distanceMeasurement = measurement;
    }

    public void setMeasureWidth(float measureWidth, DistanceMeasurement measurement) {

        if (this.measureWidth == measureWidth) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set object width", setMeasureWidth, this.measureWidth, this.distanceMeasurement)
            );

            // Door gets the door suffix and every other type the window suffix, as in
            // setMeasureHeight.
            String measurementID = getIdentifier() + (objectType == ObjectType.Door ?
                    "_DOOR_WIDTH" : "_WINDOW_WIDTH");

            undoManager.undoMeasurementValue(measurement, this.distanceMeasurement,
                    measureWidth, this.measureWidth, measurementID);
        }

        this.measureWidth = measureWidth;
        this.distanceMeasurement = measurement;

        // Unlike setMeasureHeight, width changes never move the object, and a width of 0 or less
        // restores the default width.
        this.size.setWidth(this.measureWidth > 0 ? this.measureWidth : defaultSize.getWidth());
    }

    /**
     * Stores the subtype as given, in the frame of the stored wall side; the undo entry replays
     * this one-argument form with the old stored value, so undo never mirrors again.
     */
    public void setObjectSubType(ObjectSubType objectSubType) {

        if (this.objectSubType == objectSubType) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set object subtype", setObjectSubType, this.objectSubType)
            );
        }

        this.objectSubType = objectSubType;
    }

    /**
     * Converts a subtype chosen on the given side into the stored side's frame, using the same
     * swaps as getObjectSubTypeForWallSide, and then delegates so the change check and undo entry
     * apply to the converted value.
     */
    public void setObjectSubType(ObjectSubType objectSubType, WallSideSelection side) {

        // Chosen from the other wall side, the opening direction is mirrored before storing
        if (side != wallSide) {
            switch (objectSubType) {
                case LeftUp:
                    objectSubType = ObjectSubType.RightDown;
                    break;
                case RightDown:
                    objectSubType = ObjectSubType.LeftUp;
                    break;
                case WingUp:
                    objectSubType = ObjectSubType.WingDown;
                    break;
                case WingDown:
                    objectSubType = ObjectSubType.WingUp;
                    break;
                case RightUp:
                    objectSubType = ObjectSubType.LeftDown;
                    break;
                case LeftDown:
                    objectSubType = ObjectSubType.RightUp;
                    break;
            }
        }
        this.setObjectSubType(objectSubType);
    }

    /**
     * Delegates so the equality check and undo entry of the float overload apply; this overload is
     * also what UndoEntry calls to restore a position.
     */
    public void setPosition(CGPoint position) {
        this.setPosition(position.x, position.y);
    }

    /**
     * Compares squared distances, which avoids a square root, and includes the boundary. For
     * example, with position (0, 0), point (3, 4) and radius 5, 9 + 16 = 25 is not more than 25,
     * so the hit counts.
     */
    public boolean hitTest(CGPoint coords, float radius) {

        float dx = this.position.x - coords.x;
        float dy = this.position.y - coords.y;

        return (dx * dx + dy * dy) <= (radius * radius);
    }

    public void setPosition(float x, float y) {

        // Returns early when the point already equals (x, y) as judged by MathUtils, so no undo
        // entry is made for a no-op move.
        if (MathUtils.CGPointEqualToPoint(this.position, x, y)) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            // The entry stores a separate copy of the point, because the set call below changes
            // this.position in place and would otherwise alter the recorded old position too.
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Move object position", setPosition, this.position.copy())
            );
        }

        this.position.set(x, y);
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    /**
     * Changes only the drawn size; the measured width and height and the default size stay as they
     * are, so a later measure setter can replace this size again.
     */
    public void setSize(double width, double height) {

        // Compares doubles exactly, so any tiny difference counts as a change and records an undo
        // entry.
        if (this.getWidth() == width && this.getHeight() == height) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(
                    new UndoEntry(this, "Set object size", setSize, this.size.copy())
            );
        }

        // A door is re-centred on its new height, for example height 2000 sets y to 1000; other
        // types keep their y.
        if (objectType == ObjectType.Door) {
            this.position.y = (float) (height / 2);
        }

        this.size.setWidth(width);
        this.size.setHeight(height);
    }

    /**
     * Writes the measured width and height rather than the drawn size, so a model sized only
     * through setSize reads back at its measured or default size. Distances of 0 or less are left
     * out, and fromJSON reads them back as 0. Returns null if any put throws.
     */
    public JSONObject toJSON() {

        JSONObject json = new JSONObject();

        try {
            json.put("identifier", identifier);
            json.put("wallIdentifier", wallIdentifier);

            json.put("objectType", objectType.getValue());
            // wallSide is written only when set; fromJSON then reads the default value.
            if (wallSide != null) {
                json.put("wallSide", wallSide.getValue());
            }
            // objectSubType must be non-null here; a null subtype would throw a
            // NullPointerException, which this catch block does not handle.
            json.put("objectSubType", objectSubType.getValue());

            json.put("size.width", measureWidth);
            json.put("size.height", measureHeight);

            json.put("position.x", position.x);
            json.put("position.y", position.y);

            if (measureTop > 0) {
                json.put("top", measureTop);
            }
            if (measureBottom > 0) {
                json.put("bottom", measureBottom);
            }
            if (measureLeft1 > 0) {
                json.put("left1", measureLeft1);
            }
            if (measureRight1 > 0) {
                json.put("right1", measureRight1);
            }
            if (measureLeft2 > 0) {
                json.put("left2", measureLeft2);
            }
            if (measureRight2 > 0) {
                json.put("right2", measureRight2);
            }

            if (leftReferenceToWall > 0) {
                json.put("leftReferenceToWall", leftReferenceToWall);
            }

            return json;
        } catch (JSONException ex) {
            Log.e("ObjectModel ", "JSONException ", ex);
        }

        return null;
    }

    @Override
    public String toString() {
        // Formats the identifier, the position through MathUtils and the enum names of the type
        // and side.
        return String.format("<BPTObjectModel: %s %s type:%s side:%s>",
                identifier, MathUtils.StringFromCGPoint(position), this.objectType, this.wallSide);
    }

    /**
     * Undo record that replays one setter on the target with the old data. data[0] holds the old
     * value; for the measure setters data[1] holds the old shared measurement. The casts in
     * execute depend on this layout and on the action code passed to the constructor.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {

        private final ObjectModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        public UndoEntry(ObjectModel target, String actionName, int action, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            switch (action) {
                case setLeftReferenceToWall:
                    target.setLeftReferenceToWall((float) data[0]);
                    break;
                case setMeasureBottom:
                    target.setMeasureBottom((float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureHeight:
                    target.setMeasureHeight((float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureLeft1:
                    target.setMeasureLeft1((float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureLeft2:
                    target.setMeasureLeft2((float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureRight1:
                    target.setMeasureRight1((float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureRight2:
                    target.setMeasureRight2((float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureTop:
                    target.setMeasureTop((float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureWidth:
                    target.setMeasureWidth((float) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setObjectSubType:
                    target.setObjectSubType((ObjectSubType) data[0]);
                    break;
                case setPosition:
                    target.setPosition((CGPoint) data[0]);
                    break;
                case setSize:
                    // The stored size is a copy taken before the change, so its width and height
                    // are the values to restore.
                    CGSize size = (CGSize) data[0];
                    target.setSize(size.getWidth(), size.getHeight());
                    break;
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }
    }
}
