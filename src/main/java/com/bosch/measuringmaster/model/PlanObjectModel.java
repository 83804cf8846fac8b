/*
 * Models a single object placed on a plan, such as a staircase, with a center position, a rotation
 * in degrees, optional measured width and length, and a stage count. Objects are loaded from and
 * saved to JSON. Each setter records the old value with the UndoManager before it assigns the new
 * one. The effective size uses a measured side when it is positive and otherwise falls back to a
 * default size chosen by the object type. init() must run after planObjectType is set and before
 * size is built, because it is what fills defaultSize.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.bosch.measuringmaster.enums.PlanObjectType;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanObjectModel {

    /**
     * A JSONException from the constructor, for example a missing "objectType" or "identifier"
     * key, is logged and turned into a null result, so callers must check for null; examineVersion
     * is passed on but the constructor does not read it.
     */
    public static PlanObjectModel fromJSON(JSONObject json, UndoManager undoManager, int examineVersion) {
        try {
            return new PlanObjectModel(json, undoManager, examineVersion);
        } catch (JSONException e) {
            Log.e("PlanObjectModel ", "JSONException ", e);
        }
        return null;
    }

    /**
     * Center of the object: hitTest and getStaircaseToPreview both center their rectangle on this
     * point.
     */
    CGPoint position;

    /**
     * Filled by init() from the object type; it supplies each side of size whenever the matching
     * measured value is not above zero.
     */
    CGSize defaultSize;
    /**
     * Effective size: width comes from measureWidth and height from measureLength when they are
     * above zero, otherwise from defaultSize.
     */
    CGSize size;
    PlanObjectType planObjectType;
    String identifier;
    /**
     * Zero means not measured; toJSON leaves out both measured values unless they are above zero.
     */
    float measureWidth;
    float measureLength;
    /**
     * Rotation in degrees; hitTest turns it into a matrix rotation of -direction degrees.
     */
    float direction;
    int stages;

    /**
     * Created lazily and reused; hitTest and getStaircaseToPreview both overwrite it on every
     * call.
     */
    private RectF rect;
    private Matrix matrix;
    /**
     * Last measurement passed to a dimension or direction setter; undo entries store it as the
     * previous measurement to restore.
     */
    private DistanceMeasurement distanceMeasurement;
    UndoManager undoManager;

    /**
     * Creates a new object with a fresh identifier and zero direction; the measured values stay
     * zero, so size starts equal to the type's default, for example 800 x 1800 for Stairs.
     */
    public PlanObjectModel(CGPoint position, PlanObjectType planObjectType, UndoManager undoManager) {
        this.planObjectType = planObjectType;
        this.position = position;
        this.undoManager = undoManager;
        this.identifier = JsonUtils.createIdentifier();
        this.direction = 0.0f;

        // Must come before the size block, because defaultSize is still unset until init runs.
        init();

        this.size = new CGSize();
        this.size.setWidth(measureWidth > 0 ? measureWidth : defaultSize.getWidth());
        this.size.setHeight(measureLength > 0 ? measureLength : defaultSize.getHeight());
    }

    /**
     * "objectType" and "identifier" are required, because getInt and getString throw when they are
     * missing; the other keys are optional.
     */
    public PlanObjectModel(JSONObject json, UndoManager undoManager, int examineVersion) throws JSONException {
        this.planObjectType = PlanObjectType.fromValue(json.getInt("objectType"));

        // init also sets stages, but the value read at the "stages" key below replaces it.
        init();

        this.undoManager = undoManager;
        this.identifier = json.getString("identifier");

        this.position = new CGPoint();
        this.position.x = (float) json.optDouble("position.x");
        this.position.y = (float) json.optDouble("position.y");

        // optDouble returns NaN for a missing key; NaN fails the > 0 tests below, so a missing
        // measured side falls back to the default size.
        this.measureWidth = (float) json.optDouble("measureWidth");
        this.measureLength = (float) json.optDouble("measureLength");
        this.direction = (float) json.optDouble("direction");
        // When the key is absent, stages becomes 12 for every object type, not the 1 that init
        // gives non-stair types.
        this.stages = json.optInt("stages", 12);

        this.size = new CGSize();
        this.size.setWidth(measureWidth > 0 ? measureWidth : defaultSize.getWidth());
        this.size.setHeight(measureLength > 0 ? measureLength : defaultSize.getHeight());
    }

    public CGSize getDefaultSize() {
        return defaultSize;
    }

    public float getDirection() {
        return direction;
    }

    public String getIdentifier() {
        return identifier;
    }

    public float getMeasureLength() {
        return measureLength;
    }

    public float getMeasureWidth() {
        return measureWidth;
    }

    public PlanObjectType getPlanObjectType() {
        return planObjectType;
    }

    public CGPoint getPosition() {
        return position;
    }

    public CGSize getSize() {
        return size;
    }

    public int getStages() {
        return stages;
    }

    /**
     * Maps the point into the object's local frame, with its origin at position and no rotation,
     * and then tests it against a rectangle centered on that origin. Example: size 800 x 1800 with
     * tolerance 20 gives a box from -410 to 410 by -910 to 910, so a point 400 to the right of an
     * unrotated object is a hit.
     */
    public boolean hitTest(CGPoint point, float tolerance) {
        double width;
        double height;
        if (matrix == null)
            matrix = new Matrix();
        else
            matrix.reset();
        // toDegrees(-direction * PI / 180) works out to exactly -direction, so this undoes the
        // object's rotation of direction degrees.
        matrix.setRotate((float)Math.toDegrees(-direction * (Math.PI) / 180));
        // preTranslate keeps the rotation set on the line above, so mapPoints first moves the
        // point relative to the center and then rotates it.
        matrix.preTranslate(-position.x, -position.y);

        float[] convertedPoint = new float[] {point.x, point.y };

        matrix.mapPoints(convertedPoint);

        width = size.getWidth() + tolerance;
        height = size.getHeight() + tolerance;

        if (rect == null)
            rect = new RectF();

        // Tolerance is added to the full width and height, so each edge moves out by half of it.
        MathUtils.CGRectMake(rect, -width / 2, -height / 2, width, height);

        return rect.contains(convertedPoint[0], convertedPoint[1]);
    }

    /**
     * Does nothing if the value is unchanged. When undo registration is enabled, it first
     * registers an entry holding the old direction and old measurement, then reports the
     * measurement change under a tag built from this object's identifier, and only after that
     * stores the new values.
     */
    public void setDirection(float direction, DistanceMeasurement m) {
        if (this.direction == direction) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            // The old values must be captured here, before the assignments below; if the order
            // were swapped, undo would restore the new value.
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object direction", UndoEntry.setDirection, this.direction, distanceMeasurement));

            // Each setter uses its own suffix, so rotation, height and width are tracked under
            // separate tags for the same object.
            String angleTagStr_id = getIdentifier() + "_STAIRCASE_ROTATION";
            undoManager.undoMeasurementValue(m, distanceMeasurement, direction, this.direction, angleTagStr_id);
        }

        this.direction = direction;
        distanceMeasurement = m;
    }

    /**
     * Same undo pattern as setDirection, except that the length drives the height of size.
     */
    public void setMeasureLength(float measureLength, DistanceMeasurement m) {
        if (this.measureLength == measureLength) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object height", UndoEntry.setMeasureLength, this.measureLength, distanceMeasurement));

            String heightTagStr_id = getIdentifier() + "_STAIRCASE_HEIGHT";
            undoManager.undoMeasurementValue(m, distanceMeasurement, measureLength, this.measureLength, heightTagStr_id);
        }

        this.measureLength = measureLength;
        distanceMeasurement = m;

        // A zero or negative length resets the height to the default, for example 1800 for Stairs.
        size.setHeight(measureLength > 0 ? measureLength : defaultSize.getHeight());
    }

    public void setMeasureWidth(float measureWidth, DistanceMeasurement m) {
        if (this.measureWidth == measureWidth) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object width", UndoEntry.setMeasureWidth, this.measureWidth, distanceMeasurement));

            String widthTagStr_id = getIdentifier() + "_STAIRCASE_WIDTH";
            undoManager.undoMeasurementValue(m, distanceMeasurement, measureWidth, this.measureWidth, widthTagStr_id);
        }

        this.measureWidth = measureWidth;
        distanceMeasurement = m;

        // A zero or negative width resets the width to the default, for example 800 for Stairs.
        size.setWidth(measureWidth > 0 ? measureWidth : defaultSize.getWidth());
    }

    public void setPosition(CGPoint position) {
        setPosition(position.x, position.y);
    }

    /**
     * Returns early when both coordinates are unchanged, so no undo entry is registered; otherwise
     * the old position is recorded and the existing CGPoint is updated through set rather than
     * replaced.
     */
    public void setPosition(float x, float y) {
        if (position.x == x && position.y == y) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move staircase position", UndoEntry.setPosition, position.copy()));
        }

        position.set(x, y);
    }

    /**
     * Counts below 1 and unchanged counts are ignored without any undo entry; the old count is
     * stored boxed as an Integer, which execute casts back.
     */
    public void setStages(int stages) {
        if (this.stages == stages || stages < 1) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set object stages", UndoEntry.setStages, this.stages));
        }

        this.stages = stages;
    }

    /**
     * Writes the keys the JSON constructor reads. Measured sides that are not positive are
     * omitted, and on reload they come back as NaN and fall back to the default size. A
     * JSONException is logged and the partly filled object is still returned.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            result.put("identifier", identifier);
            result.put("objectType", planObjectType.getValue());

            if (measureWidth > 0)
                result.put("measureWidth", measureWidth);

            if (measureLength > 0)
                result.put("measureLength", measureLength);

            result.put("position.x", position.x);
            result.put("position.y", position.y);
            result.put("direction", direction);
            result.put("stages", stages);
        } catch (JSONException e) {
            Log.e("PlanObjectModel ", "JSONException ", e);
        }
        return result;
    }

    /**
     * planObjectType must already be set, because a switch on a null enum throws
     * NullPointerException.
     */
    private void init(){
        switch(planObjectType){
            case Stairs:{
                defaultSize = CGSize.Make(800, 1800);
                stages = 12;
                break;
            }
            default:{
                // Non-stair types get an empty CGSize as their default.
                defaultSize = new CGSize();
                stages = 1;
                break;
            }
        }
    }

    /**
     * Replays one recorded setter call on target. Because it goes through the public setters,
     * their equality checks and undo registration apply just as they do for a direct call.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {

        /**
         * Action codes select the setter in execute. Layout of data: setPosition holds [CGPoint];
         * width, length and direction hold [Float old value, DistanceMeasurement]; setStages holds
         * [Integer].
         */
        public static final int setPosition = 1;
        public static final int setMeasureWidth = 2;
        public static final int setMeasureLength = 3;
        public static final int setDirection = 4;
        public static final int setStages = 5;

        private final PlanObjectModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        public UndoEntry(PlanObjectModel target, String actionName, int action, Object ... data) {
            this.action = action;
            this.actionName = actionName;
            this.target = target;
            this.data = data;
        }

        @Override
        public void execute() {
            switch (action) {
                case setPosition:
                    target.setPosition((CGPoint)data[0]);
                    break;
                case setMeasureWidth:
                    // The float passed to the Object varargs was boxed to Float, and this cast
                    // unboxes it.
                    target.setMeasureWidth((float)data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureLength:
                    target.setMeasureLength((float)data[0],(DistanceMeasurement) data[1]);
                    break;
                case setDirection:
                    target.setDirection((float)data[0], (DistanceMeasurement) data[1]);
                    break;
                case setStages:
                    target.setStages((Integer)data[0]);
                    break;
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }
    }

    /**
     * Builds a rectangle 3 units larger than size and moves the path's current point to two
     * corners offset from position by the full rectangle width and height. Example: size 800 x
     * 1800 at (x, y) moves to (x - 803, y - 1803) and then to (x + 803, y + 1803).
     */
    public void getStaircaseToPreview(Path path) {
        double width;
        double height;

        width = size.getWidth() + 3;
        height = size.getHeight() + 3;

        if (rect == null)
            rect = new RectF();

        MathUtils.CGRectMake(rect, -width / 2, -height / 2, width, height);

        path.moveTo(position.x - rect.width(), position.y - rect.height());
        path.moveTo(position.x + rect.width(), position.y + rect.height());
    }
}
