/*
 * Models a three-point angle drawing. Point1 and Point3 end the two legs and Point2 is the shared
 * vertex. It also keeps measured lengths and an angle, a color, a thickness and dates. Geometry
 * derived from the Point1–Point2 leg (center, vector, length, arcs) is rebuilt by
 * calculateInternals whenever a point or measured value changes, including through the PointModel
 * change callbacks. Setters record the value they replace as an UndoEntry, whose execute calls the
 * same setter again with that old value. fromJSON and toJSON round-trip the state against a map of
 * shared PointModel objects, and calculatePath and hitTest serve drawing and touch handling.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.bosch.measuringmaster.enums.AngleTypeSelection;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.utils.Colors;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.Screen;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its points so that moves rebuild the geometry, orders itself by z-order for drawing,
 * and hooks into undo-group closing to stamp undoDate.
 */
public class WallDrawAngleModel
        implements PointModel.OnPointChangeListener, Comparable<WallDrawAngleModel>,
        UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification {

    /**
     * Serves as the default thickness in model units, and hitTest also reads it as a touch radius
     * in dp for the three points.
     */
    public static final float LINE_THICKNESS = 20;
    /**
     * Tolerance in dp within which a touch counts as hitting one of the two legs in hitTest.
     */
    public static final int DP_SHAPE_BOUND_DISTANCE = 15;

    public static int getDefaultWallColor() {
        return -14116612;
    }

    /**
     * Sort keys for getComparator; passing one of them negated reverses the order.
     */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED = 3;

    final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF rect;
    public static final int[] wallColors = Colors.array();
    /**
     * Cached drawing paths. Both are rewound by calculatePath and invalidateCorners, but only
     * strokePath receives segments.
     */
    private final Path fillPath;
    private final Path strokePath;
    private String identifier;
    private String projectIdentifier;
    private boolean modified;
    private Date createdDate;
    private Date modifiedDate;
    private Date undoDate;
    private String name;
    private Bitmap thumbImage;
    /**
     * Point1–Point2 is the first leg and Point2–Point3 the second; Point2 is the arc's center in
     * getArcPath and getAngle.
     */
    private PointModel Point1;
    private PointModel Point2;
    private PointModel Point3;
    /**
     * The fields from here to startArc are derived by calculateInternals from Point1 and Point2
     * only.
     */
    private CGVector wallVector;
    private double wallArc;
    /**
     * wallArc folded by half a turn when it points leftwards, so text or markers drawn along it
     * are not upside down; see calculateInternals.
     */
    private double orientedArc;
    private CGVector normalizedVector;
    private double endArc;
    private double startArc;
    private double wallLength;
    private double thickness;
    /**
     * Measured values, stored in JSON as measureValue1, measureValue2 and measureAngle.
     */
    private double measureLength1;
    private double measureLength2;
    private double measureAngle;
    /**
     * The three measure setters share this field, so it holds whichever measurement was passed
     * last.
     */
    private DistanceMeasurement distanceMeasurement;
    private double measureStartArc;
    private double measureEndArc;
    private double measureHeight1;
    private CGPoint centerPoint;
    private int color;
    private boolean isDeleted;
    private UndoManager undoManager;
    private boolean selected;
    private File imagesFolder;
    private boolean deleteFlag;
    private AngleTypeSelection sideSelection;
    private int measurementType = 4;
    private boolean circular;

    /**
     * Point fields stay null here, so calculateInternals is not run and the derived values keep
     * these neutral defaults.
     */
    public WallDrawAngleModel(UndoManager undoManager) {
        this.identifier = JsonUtils.createIdentifier();
        // Stamps modifiedDate with the current time as well as raising the flag.
        setModified(true);
        this.createdDate = new Date();
        this.undoManager = undoManager;
        thickness = LINE_THICKNESS;
        measureStartArc = 0;
        measureEndArc = 0;
        selected = false;
        this.wallLength = 0.0;
        this.wallArc = 0.0;
        this.orientedArc = 0.0;
        this.normalizedVector = new CGVector(1, 0);
        this.endArc = 0.0;
        this.startArc = 0.0;
        fillPath = new Path();
        strokePath = new Path();
        color = getDefaultWallColor();
    }

    /**
     * Sets a nominal wallLength with no points attached; normalizedVector stays null until
     * calculateInternals runs with both end points present.
     */
    public WallDrawAngleModel(String name, UndoManager undoManager) {
        this.identifier = JsonUtils.createIdentifier();
        setModified(true);
        this.createdDate = new Date();
        this.name = name;
        this.undoManager = undoManager;
        thickness = LINE_THICKNESS;
        wallLength = 2450;
        fillPath = new Path();
        strokePath = new Path();
        color = getDefaultWallColor();
    }

    /**
     * Rebuilds a wall from JSON, looking up its points by identifier in pointModels. A missing
     * identifier key makes getString throw, which is caught and yields null. A present key with no
     * matching PointModel gives a null point, and the method returns null only when Point1 or
     * Point2 is missing. Point3 is not checked.
     */
    public static WallDrawAngleModel fromJSON(JSONObject jsonWall, UndoManager undoManager, int orientation,
                                              HashMap<String, PointModel> pointModels) {
        if (jsonWall == null)
            return null;
        try {
            WallDrawAngleModel wall = new WallDrawAngleModel(undoManager);
            // Replaces the identifier generated by the constructor so references by identifier
            // survive a save and load.
            wall.identifier = jsonWall.getString("identifier");
            wall.Point1 = pointModels.get(jsonWall.getString("startPoint.identifier"));
            wall.Point2 = pointModels.get(jsonWall.getString("endPoint.identifier"));
            wall.Point3 = pointModels.get(jsonWall.getString("Point3.identifier"));
            wall.name = jsonWall.optString("name");
            wall.createdDate = JsonUtils.dateFromRfc3339(jsonWall.optString("createdDate"));
            wall.modifiedDate = JsonUtils.dateFromRfc3339(jsonWall.optString("modifiedDate"));
            if (wall.Point1 == null || wall.Point2 == null)
                return null;
            // The stored color, or the default when the key is absent, is passed through
            // Colors.opaque before use.
            wall.color = Colors.opaque(jsonWall.optInt("color", getDefaultWallColor()));
            wall.thickness = jsonWall.optDouble("thickness", wall.thickness);
            wall.measureLength1 = jsonWall.optDouble("measureValue1", 0);
            wall.measureLength2 = jsonWall.optDouble("measureValue2", 0);
            wall.measureAngle = jsonWall.optDouble("measureAngle", 0);
            wall.measureStartArc = jsonWall.optDouble("measureStartArc", 0);
            wall.measureEndArc = jsonWall.optDouble("measureEndArc", 0);
            wall.measureHeight1 = jsonWall.optDouble("measureHeight1", 0);
            wall.circular = jsonWall.optBoolean("circular");
            // With orientation 0 any stored thickness is discarded in favour of LINE_THICKNESS.
            if (orientation == 0)
                wall.thickness = LINE_THICKNESS;
            // Derives the center, vector, length and arcs from the loaded points before the wall
            // is handed out.
            wall.calculateInternals();
            return wall;
        } catch (JSONException e) {
            Log.e("WallDrawAngleModel ", "JSONException ", e);
            return null;
        }
    }

    /**
     * Creates a standalone wall with its own UndoManager. Created, modified and undo dates all end
     * up as the same instant.
     */
    public static WallDrawAngleModel newInstance(String name) {
        WallDrawAngleModel wallModel = new WallDrawAngleModel(name, new UndoManager());
        wallModel.setName(name);
        wallModel.setModified(true);
        wallModel.setCreatedDate(wallModel.getModifiedDate());
        // Assigned directly rather than through setUndoDate, so no undo entry is registered for
        // the initial value.
        wallModel.undoDate = wallModel.modifiedDate;
        return wallModel;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public Date getUndoDate() {
        return undoDate;
    }

    /**
     * Never returns null, so the name comparator can call compareTo safely on unnamed walls.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getThumbImage() {
        return thumbImage;
    }

    /**
     * Recycles the previous bitmap when a different one, or null, replaces it. Setting the same
     * instance again keeps it alive, and callers must not draw the old bitmap after replacing it.
     */
    public void setThumbImage(Bitmap thumbImage) {
        if (this.thumbImage != null && this.thumbImage != thumbImage) {
            this.thumbImage.recycle();
            this.thumbImage = null;
        }
        this.thumbImage = thumbImage;
    }

    public File getImagesFolder() {
        return imagesFolder;
    }

    public void setImagesFolder(File imagesFolder) {
        this.imagesFolder = imagesFolder;
    }

    public void setUndoDate(Date undoDate) {
        UndoManager undoManager = getUndoManager();
        // Compares references, not date values. When undo registration is disabled the call has no
        // effect at all.
        if (this.undoDate != undoDate && undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(
                    new UndoEntry(this, "set undo date", UndoEntry.setUndoDate, this.undoDate));
            this.undoDate = undoDate;
        }
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * modifiedDate is set to the current time on every call, whether the flag is raised or
     * cleared.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (modified)
            this.modifiedDate = new Date();
        setModifiedDate(new Date());
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    /**
     * Chains to the undo-manager constructor, then replaces the identifier and created date. A
     * null endPoint or thirdPoint becomes a copy of startPoint, so startPoint must be non-null in
     * that case. A copied Point2 sits on Point1, which keeps isValid false until one of them
     * moves.
     */
    public WallDrawAngleModel(PointModel startPoint, PointModel endPoint, PointModel thirdPoint, boolean deleteFlag,
                              UndoManager undoManager) {
        this(undoManager);
        this.identifier = JsonUtils.createIdentifier();
        setModified(true);
        this.createdDate = new Date();
        this.Point1 = startPoint;
        this.Point2 = endPoint == null ? startPoint.copy() : endPoint;
        this.Point3 = thirdPoint == null ? startPoint.copy() : thirdPoint;
        calculateInternals();
    }

    /**
     * Gives the leg direction as seen from aPoint. Any point other than Point1 gets the reverse
     * direction: wallArc 0.5 becomes 0.5 + π ≈ 3.64, and wallArc 4.0 becomes 4.0 − π ≈ 0.86.
     */
    public double arcFromPoint(PointModel aPoint) {
        if (aPoint == Point1) {
            return wallArc;
        } else {
            return wallArc + (wallArc < Math.PI ? Math.PI : -Math.PI);
        }
    }

    /**
     * Rewinds both cached paths and returns null when isValid fails. isValid checks only Point1
     * and Point2.
     */
    public Path calculatePath() {
        fillPath.rewind();
        strokePath.rewind();
        if (!isValid())
            return null;
        // The arc at the vertex goes in first, then the polyline Point1 → Point2 → Point3 is
        // appended to the same stroke path.
        strokePath.addPath(getArcPath());
        strokePath.moveTo(Point1.getX(), Point1.getY());
        strokePath.lineTo(Point2.getX(), Point2.getY());
        strokePath.lineTo(Point3.getX(), Point3.getY());
        return strokePath;
    }

    /**
     * Builds the angle marker as an arc on a square of side 2 × getArcRadius centered on Point2.
     * It starts at the direction of Point1 and sweeps getAngle. Path.arcTo reads both values as
     * degrees.
     */
    public Path getArcPath() {
        Path path = new Path();
        double startAngle = Screen.getAngleBetweenPoints(Point1.getPosition(), Point2.getPosition(), false);
        float radius = getArcRadius();
        RectF rectF = new RectF();
        rectF.set(Point2.getX() - radius, Point2.getY() - radius, Point2.getX() + radius,
                Point2.getY() + radius);
        path.arcTo(rectF, (float) startAngle, getAngle());
        return path;
    }

    /**
     * Radius is the larger of 40 dp and a quarter of the shorter leg. With legs of 400 and 200 px
     * and 40 dp = 120 px, 200 / 4 = 50 loses and 120 is used. With legs of 1000 and 800 px, 800 /
     * 4 = 200 wins.
     */
    public float getArcRadius() {
        float angleRadius = Screen.dpToPx(40f);
        float distRadius = (float) Math.min(Screen.getDistance(getPoint1().getPosition(), getPoint2().getPosition()),
                Screen.getDistance(getPoint3().getPosition(), getPoint2().getPosition())) / 4f;

        return angleRadius > distRadius ? angleRadius : distRadius;
    }

    /**
     * Sweep from the Point1 direction to the Point3 direction around Point2, kept in (0, 360]. a1
     * = 30 and a2 = 10 give −20, returned as 340. Equal directions give 0, returned as 360.
     */
    public float getAngle() {
        double a1 = Screen.getAngleBetweenPoints(Point1.getPosition(), Point2.getPosition(), false);
        double a2 = Screen.getAngleBetweenPoints(Point3.getPosition(), Point2.getPosition(), false);
        return (float) (0.0 >= (a2 - a1) ? 360.0 + (a2 - a1) : (a2 - a1));
    }

    /**
     * Builds a closed triangle with its tip on point2 and its base headSize back along the point1
     * → point2 direction, reaching headSize to each side. Corner coordinates are truncated to int.
     * Coincident points return an empty path, which avoids dividing by a zero norm.
     */
    protected Path createArrowHeadPath(CGPoint point1, CGPoint point2, float headSize) {
        Path path = new Path();

        if (point1.equals(point2)) {
            return path;
        }
        float dx = point2.x - point1.x;
        float dy = point2.y - point1.y;
        float norm = (float) Math.sqrt(dx * dx + dy * dy);

        float ADx = point2.x;
        float ADy = point2.y;
        float AEx = point2.x - headSize * dx / norm;
        float AEy = point2.y - headSize * dy / norm;

        path.moveTo(point2.x, point2.y);
        path.lineTo((int) (ADx - headSize * dx / norm - headSize * dy / norm), (int) (ADy - headSize * dy / norm + headSize * dx / norm));
        path.lineTo((int) (AEx + headSize * dy / norm), (int) (AEy - headSize * dx / norm));
        path.lineTo(point2.x, point2.y);
        path.close();

        return path;
    }


    /**
     * Orders by getZOrder ascending, so a sorted list puts selected walls last, on top when drawn
     * in order.
     */
    @Override
    public int compareTo(WallDrawAngleModel another) {
        int lhs = this.getZOrder();
        int rhs = another.getZOrder();
        if (lhs < rhs)
            return -1;
        if (lhs == rhs)
            return 0;
        return 1;
    }

    /**
     * Appends only the two leg lines, without the arc, and only when all three points exist.
     */
    public void drawThumbnailToPath(Path path) {
        if (Point1 != null && Point2 != null) {
            if (Point3 != null) {
                path.moveTo(Point1.getX(), Point1.getY());
                path.lineTo(Point2.getX(), Point2.getY());
                path.lineTo(getPoint3().getX(), getPoint3().getY());

            }
        }
    }

    /**
     * Copies the cached paths into the caller's paths. calculatePath is rerun whenever fillPath is
     * empty.
     */
    public void drawWallFillPath(Path fillPath2, Path strokePath2) {
        if (!isValid()) return;
        if (fillPath.isEmpty())
            calculatePath();
        if (fillPath2 != null)
            fillPath2.addPath(fillPath);
        if (strokePath2 != null)
            strokePath2.addPath(strokePath);

    }

    /**
     * Swaps references to theDeletePoint for theReplacePoint on Point1 and Point2 inside one undo
     * group, so a single undo restores both. Point3 is not replaced.
     */
    public void exchangeAllPoints(PointModel theDeletePoint, PointModel theReplacePoint) {
        if (theDeletePoint == theReplacePoint)
            return;
        if (theReplacePoint == null)
            return;
        // Grouping must start before the setters, because each setter registers its own undo
        // entry.
        undoManager.beginUndoGrouping();
        if (Point1 == theDeletePoint)
            setPoint1((theReplacePoint));
        if (Point2 == theDeletePoint)
            setPoint2((theReplacePoint));
        undoManager.endUndoGrouping();
    }

    public AngleTypeSelection getSideSelection() {
        return sideSelection;
    }

    public void setSideSelection(AngleTypeSelection sideSelection) {
        this.sideSelection = sideSelection;
    }

    public int getMeasurementType() {
        return measurementType;
    }

    public void setMeasurementType(int measurementType) {
        this.measurementType = measurementType;
    }

    /**
     * Considers Point1 and Point2 only, and a tie goes to Point1.
     */
    public PointModel findNearestPoint(CGPoint point) {
        return Point1.distanceToPosition(point) <= Point2.distanceToPosition(point) ? Point1 : Point2;
    }

    public void attachWallToPoints() {
    }

    public CGPoint getCenterPoint() {
        return centerPoint;
    }

    public double getDistanceFromPoint(CGPoint point) {
        return getDistanceFromPoint(point.x, point.y);
    }

    /**
     * The distance is to the infinite line through Point1 and Point2, reduced by half the
     * thickness. When the projection from one end runs past wallLength, the straight distance to
     * the other end point is returned instead.
     */
    public double getDistanceFromPoint(float px, float py) {
        double distance = Math.abs(MathUtils.DistanceBetweenPointAndLine(px, py, this.Point1.getPosition(), this.Point2.getPosition()));
        double dx = this.Point1.distanceToPosition(px, py);
        if (Math.sqrt(dx * dx - distance * distance) > this.wallLength)
            return this.Point2.distanceToPosition(px, py);
        dx = this.Point2.distanceToPosition(px, py);
        if (Math.sqrt(dx * dx - distance * distance) > this.wallLength)
            return this.Point1.distanceToPosition(px, py);
        dx = distance - this.thickness / 2;
        return dx;
    }

    public double getEndArc() {
        return endArc;
    }

    public PointModel getPoint2() {
        return Point2;
    }

    public CGPoint getEndPosition() {
        return Point2.getPosition();
    }

    /**
     * centerPoint is set only by calculateInternals, so this and the other center-based vectors
     * need the points to have been assigned first.
     */
    public CGVector getEndVector() {
        return new CGVector(centerPoint, Point2.getPosition());
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getMeasureEndArc() {
        return measureEndArc;
    }

    public double getMeasureHeight1() {
        return measureHeight1;
    }

    public double getMeasureLength1() {
        return measureLength1;
    }

    public double getMeasureLength2() {
        return measureLength2;
    }

    public double getMeasureAngle() {
        return measureAngle;
    }

    public double getMeasureStartArc() {
        return measureStartArc;
    }

    /**
     * For each wall from getWallsAtPoint, the turn from this wall's direction at point to the
     * other wall's is folded into [0, 2π). The smallest and largest turns are kept. Because of <=
     * and >=, a tie goes to the wall met later.
     */
    public WallDrawAngleModel[] getMinMaxWallsFromPoint(PointModel point) {
        double baseArc = arcFromPoint(point);
        WallDrawAngleModel minWall = null, maxWall = null;
        double maxArc = 0.0, minArc = Math.PI * 2;
        for (WallDrawAngleModel test : getWallsAtPoint(point)) {
            double delta = test.arcFromPoint(point) - baseArc;
            if (delta < 0.0)
                delta += Math.PI * 2;
            if (delta <= minArc) {
                minArc = delta;
                minWall = test;
            }
            if (delta >= maxArc) {
                maxArc = delta;
                maxWall = test;
            }
        }
        return new WallDrawAngleModel[]{minWall, maxWall};
    }

    public CGVector getNormalizedVector() {
        return normalizedVector;
    }

    public double getOrientedArc() {
        return orientedArc;
    }

    /**
     * Anything other than Point1, including Point3, maps to Point1.
     */
    public PointModel getOtherPoint(PointModel currentPoint) {
        return currentPoint == Point1 ? Point2 : Point1;
    }

    public double getStartArc() {
        return startArc;
    }

    public PointModel getPoint1() {
        return Point1;
    }

    public CGPoint getPosition1() {
        return Point1.getPosition();
    }

    public CGVector getStartVector() {
        return new CGVector(centerPoint, Point1.getPosition());
    }

    public CGVector getPoint2Vector() {
        return new CGVector(centerPoint, Point2.getPosition());
    }

    public CGVector getPoint3Vector() {
        return new CGVector(centerPoint, Point3.getPosition());
    }

    /**
     * Creates a manager lazily and registers this model for its notifications. A manager passed to
     * a constructor is not registered here.
     */
    public UndoManager getUndoManager() {
        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.registerWillCloseUndoGroupNotification(this);
            undoManager.registerUndoStackChangedNotification(this);
        }
        return undoManager;
    }

    /**
     * Before each undo group closes, the previous undoDate is registered for undo and the date is
     * stamped with now, so every closed group marks when the wall last changed.
     */
    public void undoManagerWillCloseUndoGroupNotification() {
        UndoManager undoManager = getUndoManager();
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set Undo date",
                    UndoEntry.setUndoDate, this.undoDate));
            this.undoDate = new Date();
        }
    }

    public double getWallArc() {
        return wallArc;
    }

    public int getWallColor() {
        return color;
    }

    public double getWallLength() {
        return wallLength;
    }

    public boolean isConnected() {
        return false;
    }

    public List<WallDrawAngleModel> getWallsAtPoint(PointModel point) {
        List<WallDrawAngleModel> walls = new ArrayList<>();
        for (String wallIdentifier : point.getWallIdentifiers())
            if (wallIdentifier.equals(identifier))
                continue;
        return walls;
    }

    public double getWallThickness() {
        return thickness;
    }

    public CGVector getWallVector() {
        return wallVector;
    }

    /**
     * Points win over legs and are tried in the order Point1, Point2, Point3 within LINE_THICKNESS
     * dp. Legs are tried next within DP_SHAPE_BOUND_DISTANCE dp. imagePos must be in the same
     * coordinates as the points. getDistance yields Integer.MAX_VALUE for a null point, so a
     * missing point is never hit.
     */
    public AngleTypeSelection hitTest(CGPoint imagePos, float scale, boolean testShape) {
        AngleTypeSelection angleTypeSelection = AngleTypeSelection.None;
        double touch = (float) Screen.dpToPx(LINE_THICKNESS);
        if (touch > getDistance(imagePos, getPoint1()))
            return AngleTypeSelection.Point1;
        if (touch > getDistance(imagePos, getPoint2()))
            return AngleTypeSelection.Point2;
        if (touch > getDistance(imagePos, getPoint3()))
            return AngleTypeSelection.Point3;
        if (this.Point1 != null || this.Point2 != null || this.Point3 != null) {
            double dist = getDistance(this.Point1, this.Point2, imagePos);
            double threshold = (float) Screen.dpToPx(DP_SHAPE_BOUND_DISTANCE);
            if (threshold > dist)
                angleTypeSelection = AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO;
            // The second leg is tested after the first and overwrites it, so a touch near both
            // legs close to the vertex reports STATE_TOUCH_LINE_TWO_THREE.
            dist = getDistance(this.Point2, this.Point3, imagePos);
            if (threshold > dist)
                angleTypeSelection = AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE;
        }

        return angleTypeSelection;
    }

    /**
     * Empties the cached paths so the next drawWallFillPath rebuilds them, and zeroes the corner
     * arcs. It reads wallVector, so it needs calculateInternals to have set one.
     */
    public void invalidateCorners() {
        fillPath.rewind();
        strokePath.rewind();
        float halfThick = (float) (thickness / 2.0);
        CGVector normalVector = MathUtils.CGVectorPerpendicular(wallVector);
        MathUtils.CGVectorWithLength(normalVector, halfThick);
        endArc = 0.0;
        startArc = 0.0;
    }

    /**
     * True when the leg is within 1 px of horizontal or vertical, or when |dx² − dy²| < 1, which
     * is near 45°. dx = 10 with dy = 10.04 gives about 0.8 and counts. dx = 10 with dy = 11 gives
     * 21 and does not.
     */
    public boolean isAligned() {
        float dx = Math.abs(Point1.getX() - Point2.getX());
        float dy = Math.abs(Point1.getY() - Point2.getY());
        boolean isAligned = dx < 1 || dy < 1;
        if (!isAligned) {
            double offset = Math.abs(dx * dx - dy * dy);
            isAligned = offset < 1;
        }
        return isAligned;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Point3 plays no part. Coincident Point1 and Point2 would give a zero-length leg with no
     * direction.
     */
    public boolean isValid() {
        return Point1 != null && Point2 != null
                && !Point1.getPosition().equals(Point2.getPosition());
    }

    /**
     * Called by a point when its neighbours' corners must be redrawn.
     */
    public void onInvalidateCorners(PointModel point) {
        invalidateCorners();
    }

    /**
     * Called by any attached point after it moves.
     */
    public void onPositionChanged(PointModel point) {
        calculateInternals();
    }

    public CGVector orientedVector() {
        // The reversed vector is a new object, so wallVector itself is left as it is.
        CGVector vec = wallVector;
        // The two arcs differ only when calculateInternals folded the direction by half a turn, so
        // the vector is flipped to match.
        if (wallArc != orientedArc) {
            vec = new CGVector(-vec.dx, -vec.dy);
        }
        return vec;
    }

    /**
     * Dereferences all three points, so each must be set.
     */
    public void resetFlags() {
        selected = false;
        Point1.resetFlags();
        Point2.resetFlags();
        getPoint3().resetFlags();
    }

    public void setCenterPoint(CGPoint point) {
        setCenterPoint(point.x, point.y);
    }

    /**
     * Moves the first leg so its midpoint lands on (x, y) while keeping its length and direction.
     * Point1 (0,0) and Point2 (100,0) with center (200,50) give half-offsets (50,0), so Point1
     * becomes (150,50) and Point2 (250,50). Point3 does not move but is notified. It needs
     * centerPoint already set, which it mutates in place.
     */
    public void setCenterPoint(float x, float y) {
        centerPoint.set(x, y);
        // Both point moves and the notifications share one undo group, so a single undo restores
        // the whole move.
        undoManager.beginUndoGrouping();
        float dx = (Point2.getX() - Point1.getX()) / 2;
        float dy = (Point2.getY() - Point1.getY()) / 2;
        Point1.setPosition(centerPoint.x - dx, centerPoint.y - dy, false);
        Point2.setPosition(centerPoint.x + dx, centerPoint.y + dy, false);
        Point1.postPositionChangedNotification();
        Point2.postPositionChangedNotification();
        Point3.postPositionChangedNotification();
        if (undoManager.isUndoRegistrationEnabled())
            undoManager.setActionName("Move center point");
        undoManager.endUndoGrouping();
    }

    /**
     * Applies only when all three points exist; otherwise nothing changes.
     */
    public void setConnected(boolean isConnected) {
        if (Point1 != null && Point2 != null && Point3 != null) {
            Point1.setConnected(isConnected);
            Point2.setConnected(isConnected);
            getPoint3().setConnected(isConnected);
        }

    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    /**
     * Registers the old vertex for undo under the setMidPoint code, then rebuilds the derived
     * geometry.
     */
    public void setPoint2(PointModel aPoint) {
        if (Point2 != aPoint) {
            if (undoManager.isUndoRegistrationEnabled())
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall Point2",
                        UndoEntry.setMidPoint, this.Point2));
            PointModel oldPoint = Point2;
            PointModel onePoint = Point1;
            Point2 = aPoint;
            calculateInternals();
        }
    }

    public void setMeasureEndArc(double arc) {
        // An equal value returns early, so no empty undo entries are recorded. The arcs do not
        // feed calculateInternals, so nothing is recomputed.
        if (arc == measureEndArc) return;
        if (undoManager.isUndoRegistrationEnabled())
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this,
                            "Set measureStartArc", UndoEntry.setMeasureEndArc,
                            this.measureEndArc));
        measureEndArc = arc;
    }


    public void setMeasureHeight1(double height) {
        if (measureHeight1 == height) return;
        if (undoManager.isUndoRegistrationEnabled())
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this,
                            "Set measureHeight1", UndoEntry.setMeasureHeight1,
                            this.measureHeight1));
        measureHeight1 = height;
    }

    /**
     * The previous length and its measurement are recorded together, so undo restores the pair.
     * undoMeasurementValue is keyed with identifier + "_START_LINE" and sits in the same group, so
     * one undo reverts both. Only the value is compared, so a new measurement with an equal value
     * is ignored.
     */
    public void setMeasureLength1(double height, DistanceMeasurement distMeasurement) {
        if (measureLength1 == height) return;
        undoManager.beginUndoGrouping();
        if (undoManager.isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this,
                    "Set measureLength1", UndoEntry.setMeasureLength1,
                    this.measureLength1, this.distanceMeasurement));
            String measuredIdentifier = getIdentifier() + "_START_LINE";
            getUndoManager().undoMeasurementValue(
                    distMeasurement,
                    this.distanceMeasurement,
                    height,
                    this.measureLength1,
                    measuredIdentifier);
        }
        measureLength1 = height;
        this.distanceMeasurement = distMeasurement;
        undoManager.endUndoGrouping();
        // Runs after the group has closed, so the recomputation is not part of the grouped change.
        calculateInternals();
    }

    /**
     * Same flow as setMeasureLength1, keyed with identifier + "_END_LINE".
     */
    public void setMeasureLength2(double length1, DistanceMeasurement  distMeasurement) {
        if (measureLength2 == length1) return;
        undoManager.beginUndoGrouping();
        if (undoManager.isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this,
                    "Set measureLength2", UndoEntry.setMeasureLength2,
                    this.measureLength2, this.distanceMeasurement));
            String measuredIdentifier = getIdentifier() + "_END_LINE";
            getUndoManager().undoMeasurementValue(
                    distMeasurement,
                    this.distanceMeasurement,
                    length1,
                    this.measureLength2,
                    measuredIdentifier);
        }
        measureLength2 = length1;
        this.distanceMeasurement = distMeasurement;
        undoManager.endUndoGrouping();
        calculateInternals();
    }


    /**
     * Same flow as the length setters, keyed with the plain identifier.
     */
    public void setMeasureAngle(double angle, DistanceMeasurement  distMeasurement) {
        if (measureAngle == angle) return;
        undoManager.beginUndoGrouping();
        if (undoManager.isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this,
                    "Set measureAngle", UndoEntry.setMeasureAngle,
                    this.measureAngle, this.distanceMeasurement));
            getUndoManager().undoMeasurementValue(
                    distMeasurement,
                    this.distanceMeasurement,
                    angle,
                    this.measureAngle,
                    getIdentifier());
        }
        measureAngle = angle;
        this.distanceMeasurement = distMeasurement;
        undoManager.endUndoGrouping();
        calculateInternals();
    }


    public void setMeasureStartArc(double arc) {
        if (arc == measureStartArc) return;
        if (undoManager.isUndoRegistrationEnabled())
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this,
                            "Set measureStartArc", UndoEntry.setMeasureStartArc,
                            this.measureStartArc));
        measureStartArc = arc;
    }

    /**
     * The value holds only until the next calculateInternals, which overwrites orientedArc.
     */
    public void setOrientedArc(double arc) {
        orientedArc = arc;
    }

    /**
     * The model flag is always set, but the points follow only when all three exist.
     */
    public void setSelected(boolean isSelected) {
        selected = isSelected;
        if (Point1 != null && Point2 != null && Point3 != null) {
            Point1.setSelected(selected);
            Point2.setSelected(selected);
            this.getPoint3().setSelected(selected);
        }
    }

    /**
     * Registers the old start point under setStartPoint, then rebuilds the derived geometry.
     */
    public void setPoint1(PointModel aPoint) {
        if (Point1 != aPoint) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall startPoint",
                        UndoEntry.setStartPoint, this.Point1));
            }
            PointModel oldOt = Point1;
            PointModel oldTwo = Point2;

            Point1 = aPoint;
            calculateInternals();
        }
    }

    /**
     * Records no undo entry, and it notifies all three points. Compare setWallThickness, which
     * records undo, skips equal values and notifies only Point1 and Point2.
     */
    public void setThickness(double thickness) {
        this.thickness = thickness;
        calculateInternals();
        Point1.postInvalidateCornersNotification();
        Point2.postInvalidateCornersNotification();
        getPoint3().postInvalidateCornersNotification();
    }

    /**
     * Geometry does not depend on color, so nothing is recomputed.
     */
    public void setWallColor(int color) {
        if (this.color == color)
            return;
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall color",
                    UndoEntry.setWallColor, this.color));
        }
        this.color = color;

    }

    public void setWallThickness(double value) {
        if (thickness == value)
            return;
        if (undoManager.isUndoRegistrationEnabled())
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this,
                    "Set wall thickness value", UndoEntry.setWallThickness,
                    this.thickness));
        this.thickness = value;
        calculateInternals();
        Point1.postInvalidateCornersNotification();
        Point2.postInvalidateCornersNotification();
    }

    /**
     * Writes the keys that fromJSON reads. With Point2 null a freshly generated identifier is
     * written, which matches no stored point. measureHeight1 is written only when positive and
     * circular only when true; fromJSON reads their absence as 0 and false. On a JSONException the
     * trace is printed and the partly filled object is still returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", identifier);
            json.put("startPoint.identifier", Point1.getIdentifier());
            json.put("endPoint.identifier", Point2 == null ? JsonUtils.createIdentifier() : Point2.getIdentifier());
            json.put("Point3.identifier", getPoint3().getIdentifier());
            json.put("color", this.color);
            json.put("thickness", this.thickness);
            json.put("name", this.name);
            json.put("createdDate", JsonUtils.dateToRfc3339(this.createdDate));
            json.put("modifiedDate", JsonUtils.dateToRfc3339(this.modifiedDate));
            json.put("measureValue1", this.measureLength1);
            json.put("measureValue2", this.measureLength2);
            json.put("measureAngle", this.measureAngle);
            if (measureHeight1 > 0)
                json.put("measureHeight1", this.measureHeight1);
            json.put("measureStartArc", this.measureStartArc);
            json.put("measureEndArc", this.measureEndArc);
            if (circular) {
                json.put("circular", circular);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        // Shows only Point1 and Point2; Point3 does not appear.
        return String.format("<WallLineModel: 0x%s %s - %s>", identifier,
                MathUtils.StringFromCGPoint(this.Point1.getPosition()), MathUtils.StringFromCGPoint(this.Point2.getPosition()));
    }

    public void undoStackChangedNotification() {
    }

    // recalculate the WallVector etc and recalc the corners
    private void calculateInternals() {
        // Without both leg end points nothing is derived, and the previous values remain.
        if (Point1 == null || Point2 == null)
            return;
        // Midpoint of the first leg, used by setCenterPoint and the center-based vectors.
        centerPoint = new CGPoint((Point1.getX() + Point2.getX()) / 2.0f,
                (Point1.getY() + Point2.getY()) / 2.0f);
        wallVector = new CGVector(Point1.getPosition(), Point2.getPosition());
        wallLength = MathUtils.CGVectorLength(this.wallVector);
        // A zero-length leg has no direction, so neutral arcs and a unit x vector are used in
        // place of a division by zero.
        if (wallLength <= 0) {
            this.wallArc = 0.0;
            this.orientedArc = 0.0;
            this.normalizedVector = new CGVector(1, 0);
        } else {
            this.normalizedVector = new CGVector(this.wallVector);
            // Scales the copy to unit length: (3,4) with length 5 becomes (0.6,0.8).
            MathUtils.CGVectorMultiply(this.normalizedVector, 1.0 / wallLength);
            this.wallArc = MathUtils.ArcFromVector(this.wallVector, wallLength);
            this.orientedArc = this.wallArc;
            // Leftward directions are turned by half a turn. wallArc 2.0 becomes about 5.14, 3.5
            // becomes about 0.36, and 1.0 stays as it is.
            if (orientedArc >= Math.PI / 2 && orientedArc < Math.PI)
                orientedArc += Math.PI;
            else if (this.wallArc >= Math.PI && this.wallArc < Math.PI * 1.5)
                this.orientedArc -= Math.PI;

        }
        // Runs last because it reads the wallVector just computed.
        invalidateCorners();
    }

    /**
     * Returns the folded direction of the Point2 → Point3 leg. As a side effect it overwrites
     * wallLength and wallArc with that leg's values until the next calculateInternals. Here every
     * arc from π upward is reduced by π, so 5.0 becomes about 1.86.
     */
    public double getOrientArc2() {
        CGVector point2Point3Vector = new CGVector(Point2.getPosition(), Point3.getPosition());
        this.wallLength = MathUtils.CGVectorLength(point2Point3Vector);
        double orientArc = MathUtils.ArcFromVector(point2Point3Vector, this.wallLength);
        wallArc = orientArc;
        if (orientArc >= Math.PI / 2 && orientArc < Math.PI)
            orientArc += Math.PI;
        else if (wallArc >= Math.PI)
            orientArc -= Math.PI;
        return orientArc;
    }

    /**
     * Same as getOrientArc2 for the Point1 → Point2 leg, also overwriting wallLength and wallArc.
     */
    public double getOrientArc1() {
        CGVector point1Point2Vector = new CGVector(Point1.getPosition(), Point2.getPosition());
        this.wallLength = MathUtils.CGVectorLength(point1Point2Vector);
        double orientArc = MathUtils.ArcFromVector(point1Point2Vector, this.wallLength);
        wallArc = orientArc;
        if (orientArc >= Math.PI / 2 && orientArc < Math.PI)
            orientArc += Math.PI;
        else if (wallArc >= Math.PI)
            orientArc -= Math.PI;
        return orientArc;
    }

    /**
     * isConnected returns false here, so the result is 3 for a selected wall and 0 otherwise.
     */
    private int getZOrder() {
        if (isSelected())
            return 3;
        if (isConnected() && isAligned())
            return 2;
        if (isConnected() && !isSelected())
            return 1;
        return 0;
    }

    // a negative sort order reverses the direction
    public static Comparator<WallDrawAngleModel> getComparator(final int sortOrder) {
        // Created dates compare rhs against lhs, so that key lists newest first before any
        // reversal. Names compare case-sensitively, and an unknown key yields 0. With
        // getComparator(-SORT_BY_NAME), "b" against "a" gives 1, flipped to −1, so "b" comes
        // first.
        return new Comparator<WallDrawAngleModel>() {
            @Override
            public int compare(WallDrawAngleModel lhs, WallDrawAngleModel rhs) {
                int result = 0;
                switch (Math.abs(sortOrder)) {
                    case SORT_BY_MODIFIED:
                        // Walls with a null modifiedDate throw NullPointerException here.
                        result = lhs.modifiedDate.compareTo(rhs.modifiedDate);
                        break;
                    case SORT_BY_NAME:
                        result = lhs.getName().compareTo(rhs.getName());
                        break;
                    case SORT_BY_CREATED:
                        result = rhs.createdDate.compareTo(lhs.createdDate);
                        break;
                }
                result *= sortOrder <= 0 ? -1 : 1;
                return result;
            }
        };
    }

    public PointModel getPoint3() {
        return Point3;
    }

    /**
     * Registers the old Point3 under the setEndPoint code. calculateInternals ignores Point3, but
     * it still clears the cached paths.
     */
    public void setPoint3(PointModel point3) {
        if (Point3 != point3) {
            if (undoManager.isUndoRegistrationEnabled())
                undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall Point3",
                        UndoEntry.setEndPoint, this.Point3));
            PointModel oldPoint = Point3;
            PointModel onePoint = Point1;
            Point3 = point3;
            calculateInternals();
        }

    }

    /**
     * Plain Euclidean distance. A null argument yields Integer.MAX_VALUE, so it never falls within
     * a touch threshold.
     */
    public static double getDistance(CGPoint point1, PointModel point2) {
        if (point1 == null || point2 == null) {
            return Integer.MAX_VALUE;
        }
        return (Math.sqrt((point1.x - point2.getX()) * (point1.x - point2.getX())
                + (point1.y - point2.getY()) * (point1.y - point2.getY())));
    }

    /**
     * Captures the target, a display name, an action code and the value being replaced. execute
     * restores it by calling the matching public setter, which registers its own entry while
     * registration is enabled. The codes need only be distinct within this class.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        public static final int setMidPoint = 7;
        public static final int setEndPoint = 8;
        public static final int setStartPoint = 9;
        public static final int setWallColor = 10;
        public static final int setMeasureStartArc = 11;
        public static final int setMeasureEndArc = 12;
        public static final int setMeasureHeight1 = 13;
        public static final int setMeasureAngle = 17;
        public static final int setMeasureLength1 = 1;
        public static final int setMeasureLength2 = 16;
        public static final int setUndoDate = 15;
        public static final int setWallThickness = 3;
        private final WallDrawAngleModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        public UndoEntry(WallDrawAngleModel target, String actionName, int action, Object... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            // The casts must match the boxed types the setters pass in: Integer for color, Double
            // for the numeric values, plus a DistanceMeasurement for the three measure setters.
            switch (action) {
                case setStartPoint:
                    target.setPoint1((PointModel) data[0]);
                    break;
                case setMidPoint:
                    target.setPoint2((PointModel) data[0]);
                    break;
                case setEndPoint:
                    target.setPoint3((PointModel) data[0]);
                    break;
                case setWallColor:
                    target.setWallColor((Integer) data[0]);
                    break;
                case setMeasureStartArc:
                    target.setMeasureStartArc((Double) data[0]);
                    break;
                case setMeasureEndArc:
                    target.setMeasureEndArc((Double) data[0]);
                    break;
                case setMeasureHeight1:
                    target.setMeasureHeight1((Double) data[0]);
                    break;
                case setMeasureLength1:
                    target.setMeasureLength1((Double) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureLength2:
                    target.setMeasureLength2((Double) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setMeasureAngle:
                    target.setMeasureAngle((Double) data[0], (DistanceMeasurement) data[1]);
                    break;
                case setWallThickness:
                    target.setWallThickness((Double) data[0]);
                    break;
                // Takes no action, so the undo date is left unchanged.
                case setUndoDate:
                    break;
            }
        }

        @Override
        public String getActionName() {
            return actionName;
        }
    }

    /**
     * Distance from point3 to the segment point1–point2. Behind point1 it is the distance to
     * point1; past point2 it is the distance to point2; otherwise it is the perpendicular
     * distance. With (0,0)–(10,0): (4,3) gives 3, (−2,0) gives 2, and (13,4) gives 5. A null end
     * point returns 0.0.
     */
    public static double getDistance(PointModel point1, PointModel point2, CGPoint point3) {
        if (point1 == null || point2 == null)
            return 0.0f;

        float x1 = point1.getX(), y1 = point1.getY(),
                x2 = 0.0f, y2 = 0.0f;

        if (point2 != null) {
            x2 = point2.getX();
            y2 = point2.getY();
        }

        float px = x2 - x1;
        float py = y2 - y1;

        float dx = point3.x - x1;
        float dy = point3.y - y1;
        float projSq = 0.0f;

        // beyond the start point: measure from the end point and remove the part along the segment
        if (dx * px + dy * py > 0) {
            dx = px - dx;
            dy = py - dy;
            float dot = dx * px + dy * py;
            if (dot > 0)
                projSq = dot * dot / (px * px + py * py);
        }

        float dist = dx * dx + dy * dy - projSq;
        // Rounding can push the float difference slightly below zero, and the clamp keeps
        // Math.sqrt from returning NaN.
        if (dist < 0)
            dist = 0;
        return (Math.sqrt(dist));

    }
}
