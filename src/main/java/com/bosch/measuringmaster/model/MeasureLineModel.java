/*
 * Model of one measured line on a plan: start and end points, a derived center, length and angles,
 * and an optional measured length with the measurement it came from. Setting a point records the
 * old value with the shared UndoManager when registration is on, then stores the new value. For
 * start and end it also recomputes the derived values through calculateInternals, while moving the
 * center shifts both end points by the same amount. hitTest picks the end, start or body of the
 * line within a tap radius, using distanceFromPoint for the body. fromJSON and toJSON convert the
 * identifier, points and measured length to and from flat JSON keys.
 */
package com.bosch.measuringmaster.model;

import android.util.Log;

import com.bosch.measuringmaster.enums.LineTouchPos;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasureLineModel {

    /**
     * Undo record holding the target model, a display name, an action code and the value to
     * restore. execute reapplies that value through the normal setter, so it passes the same
     * change check and undo registration as a user edit.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        private static final int setStartPoint = 1;
        private static final int setCenterPoint = 2;
        private static final int setEndPoint = 3;
        public static final int setMeasureLength = 4;

        private final MeasureLineModel target;
        private final String actionName;
        private final int action;
        /**
         * For point actions data[0] holds the old point. For the length action data[0] is the old
         * float length and data[1] the old DistanceMeasurement, which is null before any
         * measurement was set.
         */
        private final Object[] data;

        public UndoEntry(MeasureLineModel target, String actionName, int action, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            switch (action) {
                case setStartPoint:
                    target.setStartPoint((CGPoint) data[0]);
                    break;
                case setCenterPoint:
                    target.setCenterPoint((CGPoint) data[0]);
                    break;
                case setEndPoint:
                    target.setEndPoint((CGPoint) data[0]);
                    break;
                case setMeasureLength:
                    // The float was boxed when passed through the Object varargs, so this cast
                    // unboxes it back.
                    target.setMeasureLength((float)data[0], (DistanceMeasurement)data[1]);
                    break;
            }
        }

        @Override
        public String getActionName() {
            return this.actionName;
        }

    }

    /**
     * The point fields are the model's own objects, created once by the undo-manager constructor
     * and then changed in place with set. Getters return them directly, so writing to a returned
     * point skips undo registration and leaves length and arcs stale.
     */
    CGPoint startPoint;
    CGPoint endPoint;
    CGPoint centerPoint;
    String identifier;
    /**
     * lineLength, lineArc and orientedArc are derived values, kept current only by
     * calculateInternals.
     */
    double lineLength;
    double lineArc;
    UndoManager undoManager;
    double orientedArc;
    float measureLength;
    DistanceMeasurement distanceMeasurement;

    /**
     * Copies the given coordinates into the point objects made by the other constructor, so the
     * caller's objects are not held, then derives center, length and arcs. No undo is registered
     * on this path.
     */
    public MeasureLineModel(CGPoint startPoint, CGPoint endPoint, UndoManager undoManager) {

        this(undoManager);

        this.startPoint.set(startPoint);
        this.endPoint.set(endPoint);

        this.calculateInternals();
    }

    public MeasureLineModel(UndoManager undoManager) {
        this.undoManager = undoManager;
        // Each new model gets a fresh identifier; fromJSON replaces it with the stored one.
        this.identifier = JsonUtils.createIdentifier();

        this.centerPoint = new CGPoint();
        this.startPoint = new CGPoint();
        this.endPoint = new CGPoint();
    }

    /**
     * Builds a model from flat keys such as "startPoint.x". A missing identifier or coordinate
     * throws inside, and the method logs the error and returns null. A missing measureLength reads
     * as 0. No undo is registered, because the fields are written directly.
     */
    public static MeasureLineModel fromJSON(JSONObject jsonMeasureLine, UndoManager undoManager, int baseUnit) {

        MeasureLineModel measureLine = new MeasureLineModel(undoManager);

        try {

            measureLine.identifier = jsonMeasureLine.getString("identifier");

            measureLine.startPoint.x = (float) jsonMeasureLine.getDouble("startPoint.x");
            measureLine.startPoint.y = (float) jsonMeasureLine.getDouble("startPoint.y");
            measureLine.endPoint.x = (float) jsonMeasureLine.getDouble("endPoint.x");
            measureLine.endPoint.y = (float) jsonMeasureLine.getDouble("endPoint.y");
            measureLine.measureLength = (float) jsonMeasureLine.optDouble("measureLength", 0);

            measureLine.calculateInternals();

        } catch (JSONException e) {
            measureLine = null;
            Log.e("MeasureLineModel ", "JSONException ", e);
        }

        return measureLine;
    }

    /**
     * Distance from a point to the segment, not to the infinite line. Pythagoras gives how far the
     * foot of the perpendicular lies along the line from an end point; if that is more than the
     * length, the point is past the other end and the distance to that end point is used. Example: a
     * line from (0,0) to (10,0) and the point (13,4) give a perpendicular distance of 4; the
     * projection from the start of about 13 is more than 10, so the distance to the end, 5, is
     * returned.
     */
    public double distanceFromPoint(CGPoint point) {

        double distanceFromLine = MathUtils.DistanceBetweenPointAndLine(point, this.startPoint, this.endPoint);
        distanceFromLine = Math.abs(distanceFromLine);

        double distanceFromEndPoint;

        // Handle non existing segments...
        // If the point projects beyond the line, use the distance to an end point
        double distanceFromStartPoint = MathUtils.DistanceBetweenPoints(this.startPoint, point);
        // Pythagoras on the distance to the start and the perpendicular distance gives the
        // projection length from the start. If rounding makes the difference negative, sqrt yields
        // NaN, the comparison is false, and the code moves on to the check from the end.
        if (Math.sqrt(distanceFromStartPoint * distanceFromStartPoint - distanceFromLine * distanceFromLine) > this.lineLength) {
            distanceFromLine = MathUtils.DistanceBetweenPoints(this.endPoint, point);
        } else {
            // Mirror check: a projection from the end that is longer than the line means the point
            // lies before the start, so the start distance is used.
            distanceFromEndPoint = MathUtils.DistanceBetweenPoints(this.endPoint, point);
            if (Math.sqrt(distanceFromEndPoint * distanceFromEndPoint - distanceFromLine * distanceFromLine) > this.lineLength) {
                distanceFromLine = distanceFromStartPoint;
            }
        }

        return distanceFromLine;
    }

    /**
     * @return the centerPoint
     */
    public CGPoint getCenterPoint() {
        return this.centerPoint;
    }

    /**
     * @return the endPoint
     */
    public CGPoint getEndPoint() {
        return this.endPoint;
    }

    /**
     * @return the identifier
     */
    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * @return the lineArc
     */
    public double getLineArc() {
        return this.lineArc;
    }

    /**
     * @return the lineLength
     */
    public double getLineLength() {
        return this.lineLength;
    }

    public float getMeasureLength() {
        return measureLength;
    }

    /**
     * @return the orientedArc
     */
    public double getOrientedArc() {
        return this.orientedArc;
    }

    /**
     * @return the startPoint
     */
    public CGPoint getStartPoint() {
        return this.startPoint;
    }

    public LineTouchPos hitTest(CGPoint point, float tapSize, boolean setLength) {

        float distance;
        float dx;
        float dy;

        // Comparing squared distances with the squared tap size avoids a square root per end
        // point. For example, tap 20 gives 400, and a point 12 and 16 away in x and y gives
        // 144+256=400, which counts as a hit.
        final float radius2 = tapSize * tapSize;

        // Hit test end point
        dx = this.endPoint.x - point.x;
        dy = this.endPoint.y - point.y;

        // Calculate distance
        distance = dx * dx + dy * dy;
        // The end point is tested before the start, so on a line shorter than the tap size a touch
        // near both reports End.
        if (distance <= radius2)
            return LineTouchPos.End;

        // Hit test start point
        dx = this.startPoint.x - point.x;
        dy = this.startPoint.y - point.y;

        // Calculate distance
        distance = dx * dx + dy * dy;
        if (distance <= radius2)
            return LineTouchPos.Start;

        // Hit test line
        double lineDistance = this.distanceFromPoint(point);
        // The body only counts after both end tests failed, so Center never hides a hit on an end
        // point.
        if (lineDistance <= tapSize) {
            return LineTouchPos.Center;
        }
        return LineTouchPos.None;
    }

    public boolean isValid() {
        // A line whose ends are 10 units apart or closer counts as invalid.
        return MathUtils.DistanceBetweenPoints(this.startPoint, this.endPoint) > 10.0f;
    }

    /**
     * @param centerPoint the centerPoint to set
     */
    public void setCenterPoint(CGPoint centerPoint) {
        this.setCenterPoint(centerPoint.x, centerPoint.y);
    }

    public void setCenterPoint(float x, float y) {

        // Has there been changes?
        if (MathUtils.CGPointEqualToPoint(this.centerPoint, x, y))
            return;

        // Half offsets are taken before the move so both ends keep their position relative to the
        // center. For example, start (0,0), end (10,4) and a new center (20,20) give start (15,18)
        // and end (25,22).
        float halfWidth = (this.endPoint.x - this.startPoint.x) / 2.0f;
        float halfHeight = (this.endPoint.y - this.startPoint.y) / 2.0f;

        // Register undo action
        if (this.undoManager.isUndoRegistrationEnabled()) {
            // The old center is passed through copy() rather than as the live object, which the
            // set below changes in place.
            this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "set center point", UndoEntry.setCenterPoint, this.centerPoint.copy()));
        }

        // No calculateInternals call follows: a pure shift keeps length and angles, and the center
        // is set directly.
        this.centerPoint.set(x, y);

        this.startPoint.set(CGPoint.Make(this.centerPoint.x - halfWidth, this.centerPoint.y - halfHeight));
        this.endPoint.set(CGPoint.Make(this.centerPoint.x + halfWidth, this.centerPoint.y + halfHeight));
    }

    /**
     * @param endPoint the endPoint to set
     */
    public void setEndPoint(CGPoint endPoint) {
        this.setEndPoint(endPoint.x, endPoint.y);
    }

    public void setEndPoint(float x, float y) {

        // Has there been changes?
        if (MathUtils.CGPointEqualToPoint(this.endPoint, x, y))
            return;

        // Register undo action
        if (this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "set end point", UndoEntry.setEndPoint, this.endPoint.copy()));
        }

        this.endPoint.set(x, y);

        // Recomputes center, length and arcs so hit testing sees the new geometry.
        this.calculateInternals();
    }

    public void setMeasureLength(float measureLength, DistanceMeasurement distanceMeasurement) {
        // Has there been changes?
        if (this.measureLength == measureLength)
            return;

        // Register undo action
        if (this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "set measure length", UndoEntry.setMeasureLength, this.measureLength, this.distanceMeasurement));

            // The key joins this line's identifier with a fixed suffix, giving each line its own
            // key.
            String keyString = this.getIdentifier() + "_MEASURE_LINE_LENGTH";
            this.undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, measureLength, this.measureLength, keyString);
        }
        this.measureLength = measureLength;
        this.distanceMeasurement = distanceMeasurement;
    }

    /**
     * @param startPoint the startPoint to set
     */
    public void setStartPoint(CGPoint startPoint) {
        this.setStartPoint(startPoint.x, startPoint.y);
    }

    public void setStartPoint(float x, float y) {

        // Has there been changes?
        if (MathUtils.CGPointEqualToPoint(this.startPoint, x, y))
            return;

        // Register undo action
        if (this.undoManager.isUndoRegistrationEnabled()) {
            this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "set start point", UndoEntry.setStartPoint, this.startPoint.copy()));
        }

        this.startPoint.set(x, y);

        this.calculateInternals();
    }

    public JSONObject toJSON() {
        JSONObject jsonLine = new JSONObject();

        try {

            jsonLine.put("identifier", this.identifier);

            jsonLine.put("startPoint.x", this.startPoint.x);
            jsonLine.put("startPoint.y", this.startPoint.y);

            jsonLine.put("endPoint.x", this.endPoint.x);
            jsonLine.put("endPoint.y", this.endPoint.y);

            // A zero or negative length is left out, and fromJSON reads a missing key back as 0.
            if (this.measureLength > 0f)
                jsonLine.put("measureLength", this.measureLength);

        } catch (JSONException e) {
            // The error is logged and the object built so far is still returned.
            Log.e("MeasureLineModel ", "JSONException ", e);
        }
        return jsonLine;
    }

    @Override
    public String toString() {
        return String.format("<MeasureLineModel: 0x%s %s - %s, %f.1mm %.1fmm>",
                identifier,
                MathUtils.StringFromCGPoint(this.startPoint),
                MathUtils.StringFromCGPoint(this.endPoint),
                lineLength, measureLength);
    }

    // Recomputes center, length and arcs from the start and end points
    private void calculateInternals() {

        // Vector from start to end; its length and direction drive all derived values.
        CGVector vLine = new CGVector(this.startPoint, this.endPoint);

        MathUtils.CGPointCenter(this.centerPoint, this.startPoint, this.endPoint);

        this.lineLength = MathUtils.CGVectorLength(vLine);

        // A zero-length line has no direction, so both arcs are set to 0 instead of being
        // computed.
        if (this.lineLength <= 0.0f) {
            this.lineArc = 0.0f;
            this.orientedArc = 0.0f;
        } else {

            this.lineArc = (this.lineLength > 0) ? MathUtils.ArcFromVector(vLine, this.lineLength) : 0.0f;
            this.orientedArc = this.lineArc;

            // Angles from π/2 up to 3π/2 are turned by half a turn, so for a lineArc within 0 to
            // 2π the oriented arc lands outside that range. For example, 2.0 becomes about 5.14,
            // 3.5 becomes about 0.36, and 1.0 stays 1.0.
            if (this.orientedArc >= Math.PI / 2 && this.orientedArc < Math.PI)
                this.orientedArc += Math.PI;
            else if (this.orientedArc >= Math.PI && this.orientedArc < 3.0 * Math.PI / 2)
                this.orientedArc -= Math.PI;
        }
    }

}
