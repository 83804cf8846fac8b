/*
 * Models one wall as a segment between two shared PointModel vertices, with cached geometry
 * (center, direction, length, angles, four corner points and drawing paths), JSON storage, touch
 * hit tests, sort orders and undoable setters. The vertices drive the geometry: they call
 * onPositionChanged or onInvalidateCorners, which lead to calculateInternals and
 * invalidateCorners, and those clear the cached paths so calculatePath rebuilds them on the next
 * draw. Setters that change the model pass an UndoEntry holding the old value to the UndoManager,
 * and running that entry calls the same setter again with that value. Both vertices must be
 * assigned before any geometry is computed, and fromJSON needs a lookup table that already holds
 * every vertex the wall refers to.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.bosch.measuringmaster.enums.WallTouchPos;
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
 * Listens to its vertices for moves and corner updates, orders itself by drawing z-order and takes
 * part in undo group closing.
 */
public class WallLineModel implements PointModel.OnPointChangeListener, Comparable<WallLineModel>,
		UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification {

	// Konstanten

	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_CREATED = 2;
	public static final int SORT_BY_MODIFIED = 3;
	public static final int DP_SHAPE_BOUND_DISTANCE = 15;

	/**
	 * Default wall thickness set by the constructors; corner points sit half of it away from the
	 * wall axis.
	 */
	public static final float LINE_THICKNESS = 20.0f;

	private static final String TAG = "WallLineModel";

	// Instanzvariablen

	private String identifier;
	private String name;
	private Date createdDate; // Erstellungsdatum
	private Date modifiedDate; // Datum der letzten Änderung
	private int color; // Wand Farbe
	private boolean modified; // Geändert!
	private Bitmap thumbImage;
	private File imagesFolder;

	private UndoManager undoManager;    // undo/redo manager
	private Date undoDate;    // Wall's Undo date/time identifier
	private String projectIdentifier;    // Project identifier
	private boolean isDeleted;    // Wand löschen!

	RectF rect;

	/**
	 * ps1 and pe1 come from adding the half-thickness perpendicular to the start and end
	 * positions, and ps2 and pe2 from subtracting it.
	 */
	private CGPoint ps1, ps2, pe1, pe2;  // temp corner points, calculated by startPoint and endPoint

	private CGVector wallVector;
	private CGVector normalizedVector;

	private boolean isThermalPicture;
	private int measurementType = 1;

	private double measureLength1;
	private double measureStartArc;
	private double measureEndArc;
	private DistanceMeasurement distanceMeasurement;
	private double measureHeight1;
	private double thickness;
	private double startArc;
	private boolean selected;
	private final Path fillPath;
	private final Path strokePath;
	private CGPoint centerPoint;
	private PointModel startPoint;
	private PointModel endPoint;
	private double wallLength;    // L
	private double wallArc;        // alpha1 = wallAngle
	private double orientedArc;        // alpha2
	private boolean deleteFlag; // delete wall flag
	private double endArc;
	private boolean circular;


	public static final int[] wallColors = Colors.array();

	/**
	 * Returns null for a null object, for a missing required key ("identifier" or either vertex
	 * identifier, where getString throws JSONException), or for a vertex identifier absent from
	 * the lookup table. Optional keys fall back to defaults, and an absent thickness becomes 0.0
	 * rather than LINE_THICKNESS.
	 */
	public static WallLineModel fromJSON(JSONObject json, UndoManager undoManager,
	                                     int index, HashMap<String, PointModel> vertexLookup) {

		if (json == null) {
			return null;
		}
		try {
			// The constructor's fresh identifier, default thickness and default color are
			// overwritten by the stored values below.
			WallLineModel wallModel = new WallLineModel(undoManager);
			wallModel.identifier = json.getString("identifier");
			wallModel.startPoint = vertexLookup.get(json.getString("startPoint.identifier"));
			wallModel.endPoint = vertexLookup.get(json.getString("endPoint.identifier"));
			wallModel.name = json.optString("name");

			// Checked before attaching, so a wall with an unresolved vertex is never registered
			// with either point.
			if (wallModel.startPoint == null || wallModel.endPoint == null) {
				return null;
			}

			wallModel.createdDate = JsonUtils.dateFromRfc3339(json.optString("createdDate"));
			wallModel.modifiedDate = JsonUtils.dateFromRfc3339(json.optString("modifiedDate"));
			wallModel.color = Colors.opaque(json.optInt("color", getDefaultWallColor()));
			wallModel.thickness = json.optDouble("thickness", 0.0);
			wallModel.measureLength1 = json.optDouble("measureValue1", 0.0);
			wallModel.measureStartArc = json.optDouble("measureStartArc", 0.0);
			wallModel.measureEndArc = json.optDouble("measureEndArc", 0.0);
			wallModel.measureHeight1 = json.optDouble("measureHeight1", 0.0);
			wallModel.circular = json.optBoolean("circular");
			wallModel.isThermalPicture = json.optBoolean("thermalPicture", false);

			// Both vertices must know this wall before calculateInternals derives center, vector
			// and corners from their positions.
			wallModel.startPoint.attachWall(wallModel);
			wallModel.endPoint.attachWall(wallModel);
			wallModel.calculateInternals();

			return wallModel;
		} catch (JSONException jsonEx) {
			Log.e("WallLineModel ", "JSONException ", jsonEx);
			return null;
		}
	}

	/**
	 * This constructor assigns no vertices, so the geometry methods can only be used once start
	 * and end points are set. The created date reuses the Date object just written as the modified
	 * date.
	 */
	public static WallLineModel newInstance(String projectIdentifier) {
		final WallLineModel wallModel = new WallLineModel(projectIdentifier, new UndoManager());
		wallModel.setName(projectIdentifier);
		wallModel.setModified(true);
		wallModel.setCreatedDate(wallModel.getModifiedDate());
		wallModel.undoDate = wallModel.modifiedDate;
		return wallModel;
	}

	// Constructor
	public WallLineModel(UndoManager undoManagerDelegate) {
		this.identifier = JsonUtils.createIdentifier();
		this.setModified(true);
		this.createdDate = new Date();

		this.undoManager = undoManagerDelegate;

		this.thickness = LINE_THICKNESS;

		// measurements
		this.measureStartArc = 0.0;
		this.measureEndArc = 0.0;

		this.selected = false;    // Bearbeitungszustand

		this.wallLength = 0;
		this.wallArc = 0;
		this.orientedArc = 0;
		this.normalizedVector = new CGVector(1, 0);
		this.endArc = 0;
		this.startArc = 0;

		this.fillPath = new Path();
		this.strokePath = new Path();

		this.color = getDefaultWallColor();
	}

	/**
	 * ARGB color int with the alpha byte 0xFF, so the default is fully opaque.
	 */
	public static int getDefaultWallColor() {
		return 0xFFFAE42A;

	}

	// Constructor
	public WallLineModel(final String theProjectIdentifier, UndoManager undoManager) {
		this.identifier = JsonUtils.createIdentifier();
		this.setModified(true);

		this.createdDate = new Date();

		this.name = theProjectIdentifier;
		this.undoManager = undoManager;

		this.thickness = LINE_THICKNESS;

		// measurements
		this.wallLength = 2450;

		this.fillPath = new Path();
		this.strokePath = new Path();

		this.color = getDefaultWallColor();
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public String getName() {
		if (this.name == null) {
			return "";
		} else {
			return name;
		}
	}

	public void setName(String value) {
		this.name = value;
	}

	public Bitmap getThumbImage() {
		return this.thumbImage;
	}

	public void setThumbImage(Bitmap image) {
		// The old bitmap is recycled only when a different instance replaces it, so passing the
		// current bitmap again keeps it usable.
		if ((this.thumbImage != null) && (this.thumbImage != image)) {
			this.thumbImage.recycle();
			this.thumbImage = null;
		}
		this.thumbImage = image;
	}

	public File getImagesFolder() {
		return this.imagesFolder;
	}

	public void setImagesFolder(File folder) {
		this.imagesFolder = folder;
	}

	public void setUndoDate(Date date) {
		UndoManager undoMgmt = this.getUndoManager();

		// Dates are compared by reference, and with undo registration disabled nothing changes,
		// not even the stored date.
		if ((this.undoDate != date) && undoMgmt.isUndoRegistrationEnabled()) {
			undoMgmt.registerUndoWithTarget(new UndoEntry(WallLineModel.this, "set undo date",
					UndoEntry.setUndoDate, this.undoDate));
			this.undoDate = date;
		}
	}

	public boolean isModified() {
		return this.modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
		// modifiedDate is refreshed on every call, including calls with false, because of the
		// unconditional set below.
		if (modified) {
			this.modifiedDate = new Date();
		}
		this.setModifiedDate(new Date());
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

	@Override
	public void undoManagerWillCloseUndoGroupNotification() {
		UndoManager undoManager = this.getUndoManager();

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(WallLineModel.this,
					"Set Undo date", UndoEntry.setUndoDate, this.undoDate));
			this.undoDate = new Date();
		}
	}

	/**
	 * With a null end point, a copy of the start point becomes the end, so the wall starts with
	 * zero length and isValid is false until one end moves.
	 */
	public WallLineModel(PointModel startPoint, PointModel endPoint, boolean isSingleVertex,
	                     UndoManager undoManagerDelegate, boolean isThermalPicture) {
		this(undoManagerDelegate);
		this.setModified(true);

		this.createdDate = new Date();
		this.undoManager = undoManagerDelegate;
		this.identifier = JsonUtils.createIdentifier();
		this.startPoint = startPoint;
		this.isThermalPicture = isThermalPicture;
		this.startPoint.attachWall(this);
		if (endPoint == null) {
			endPoint = startPoint.copy();
		}
		this.endPoint = endPoint;
		this.endPoint.attachWall(this);
		calculateInternals();
	}

	public void attachWallToPoints() {
		this.startPoint.attachWall(this);
		this.endPoint.attachWall(this);
	}

	/**
	 * Returns null for a zero-length wall after clearing both caches. Otherwise the stroke is the
	 * axis line plus a 15-unit arrowhead at the end and, unless the wall is a thermal picture,
	 * another at the start.
	 */
	public Path calculatePath() {
		fillPath.rewind();
		strokePath.rewind();

		if (!isValid()) return null;

		strokePath.moveTo(startPoint.getX(), startPoint.getY());
		strokePath.lineTo(endPoint.getX(), endPoint.getY());
		Path endPointArrow = createArrowHeadPath(startPoint.getPosition(), endPoint.getPosition(), 15);
		Path startPointArrow = createArrowHeadPath(endPoint.getPosition(), startPoint.getPosition(), 15);
		strokePath.addPath(endPointArrow);
		if (!getIsThermalPicture())
			strokePath.addPath(startPointArrow);
		return strokePath;
	}

	/**
	 * Builds a closed triangle whose tip is p1 and whose base corners lie offset back along the
	 * unit direction and offset to either side. For p0 (0,0), p1 (100,0) and offset 15: dx=1,
	 * dy=0, giving corners (85,15) and (85,-15). Equal points return an empty path, which avoids
	 * dividing by a zero length.
	 */
	protected Path createArrowHeadPath(CGPoint p0, CGPoint p1, float offset) {
		Path p = new Path();
		if (p0.equals(p1)) {
			return p;
		}
		float dx = p1.x - p0.x, dy = p1.y - p0.y;
		float l = (float) Math.sqrt(dx * dx + dy * dy);
		dx /= l;
		dy /= l;

		float px2 = p1.x - dx * offset + dy * offset;
		float py2 = p1.y - dy * offset - dx * offset;

		float px3 = p1.x - dx * offset - dy * offset;
		float py3 = p1.y - dy * offset + dx * offset;

		p.moveTo(p1.x, p1.y);
		p.lineTo((int) px3, (int) py3);
		p.lineTo((int) (px2), (int) py2);
		p.lineTo(p1.x, p1.y);
		p.close();
		return p;
	}

	@Override
	public int compareTo(WallLineModel another) {
		int otherZOrder = another.getZOrder();
		int zOrder = this.getZOrder();
		return (zOrder < otherZOrder) ? -1 : (zOrder == otherZOrder) ? 0 : 1;
	}

	/**
	 * Creates a wall from innerPoint to this wall's end point, already attached to both. This wall
	 * keeps its own end point.
	 */
	public WallLineModel createSplitWallAtPoint(PointModel innerPoint) {
		WallLineModel wallModel = new WallLineModel(innerPoint, this.endPoint, false, undoManager, false);
		// Copying color and thickness with registration off keeps these copies out of the undo
		// stack.
		this.undoManager.disableUndoRegistration();
		wallModel.color = color;
		wallModel.thickness = this.thickness;
		this.undoManager.enableUndoRegistration();
		return wallModel;
	}

	public void detachWallFromPoints() {
		this.startPoint.detachWall(this);
		this.endPoint.detachWall(this);
	}

	public void drawThumbnailToPath(Path thumbnailPath) {
		thumbnailPath.moveTo(startPoint.getX(), startPoint.getY());
		thumbnailPath.lineTo(endPoint.getX(), endPoint.getY());
	}

	/**
	 * Appends the cached paths to the caller's buffers, and either buffer may be null to skip it.
	 * Zero-length walls add nothing.
	 */
	public void drawWallFillPath(Path connectedWallsPathBuffer, Path strokedWallsPathBuffer) {
		if (!isValid()) return;
		if (fillPath.isEmpty()) {
			calculatePath();
		}

		if (connectedWallsPathBuffer != null)
			connectedWallsPathBuffer.addPath(fillPath);
		if (strokedWallsPathBuffer != null)
			strokedWallsPathBuffer.addPath(strokePath);
	}

	public CGPoint getCenterPoint() {
		return this.centerPoint;
	}

	public double getDistanceFromPoint(CGPoint thePoint) {
		return this.getDistanceFromPoint(thePoint.x, thePoint.y);
	}

	/**
	 * If the perpendicular foot from the point falls beyond the wall's length as measured from one
	 * end, the distance to the other end is used instead. Otherwise the half thickness is
	 * subtracted, so points inside the wall body give zero or a negative value.
	 */
	public double getDistanceFromPoint(float x, float y) {
		double d = Math.abs(MathUtils.DistanceBetweenPointAndLine(x, y, this.startPoint.getPosition(), this.endPoint.getPosition()));
		double ld1s = this.startPoint.distanceToPosition(x, y);
		// The square root is the length of the point's projection along the wall, measured from
		// the start. Example for wall (0,0)-(100,0), thickness 20, point (50,30): d=30, ld1s≈58.3,
		// projection 50, so 30-10=20 is returned. For point (130,0) the projection is 130>100, so
		// the end distance 30 is returned. A NaN from rounding fails the comparison and falls
		// through.
		if (Math.sqrt(ld1s * ld1s - d * d) > this.wallLength) {
			return this.endPoint.distanceToPosition(x, y);
		}
		double ld2s = this.endPoint.distanceToPosition(x, y);
		if (Math.sqrt(ld2s * ld2s - d * d) > this.wallLength) {
			return ld1s;
		}
		return d - this.thickness / 2.0;
	}

	public double getEndArc() {
		return endArc;
	}

	public PointModel getEndPoint() {
		return this.endPoint;
	}

	public CGPoint getEndPosition() {
		return this.endPoint.getPosition();
	}

	/**
	 * Runs from the center to the end, so it is half the wall vector.
	 */
	public CGVector getEndVector() {
		return new CGVector(centerPoint, this.endPoint.getPosition());
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public double getMeasureEndArc() {
		return this.measureEndArc;
	}

	public double getMeasureHeight1() {
		return this.measureHeight1;
	}

	public double getMeasureLength1() {
		return this.measureLength1;
	}

	public CGVector getNormalizedVector() {
		return normalizedVector;
	}

	public CGPoint getPe1() {
		return pe1;
	}

	public CGPoint getPe2() {
		return pe2;
	}

	public CGPoint getPs1() {
		return ps1;
	}

	public CGPoint getPs2() {
		return ps2;
	}

	public PointModel getStartPoint() {
		return this.startPoint;
	}

	public CGPoint getStartPosition() {
		return this.startPoint.getPosition();
	}

	/**
	 * Creates and registers its own manager only when none was given. A manager passed to a
	 * constructor is used as is, without these two registrations.
	 */
	public UndoManager getUndoManager() {
		if (undoManager == null) {
			undoManager = new UndoManager();
			undoManager.registerWillCloseUndoGroupNotification(this);
			undoManager.registerUndoStackChangedNotification(this);
		}
		return undoManager;
	}

	@Override
	public void undoStackChangedNotification() {
		// no op
	}

	public double getWallArc() {
		return wallArc;
	}

	public int getWallColor() {
		return this.color;
	}

	public double getWallLength() {
		return this.wallLength;
	}

	public List<WallLineModel> getWallsAtPoint(PointModel thePoint) {
		List<WallLineModel> walls = new ArrayList<WallLineModel>();

		for (String wallId : thePoint.getWallIdentifiers()) {
			wallId.equals(this.identifier);
		}
		return walls;
	}

	public double getWallThickness() {
		return this.thickness;
	}

	public CGVector getWallVector() {
		return this.wallVector;
	}

	/**
	 * Compares rounded coordinates, so (0,10.4)-(50,9.6) counts as horizontal: both y values round
	 * to 10 and the x values differ.
	 */
	public boolean isWallHorizontal() {
		if (Math.round(this.startPoint.getX()) != Math.round(this.endPoint.getX()) &&
				Math.round(this.startPoint.getY()) == Math.round(this.endPoint.getY())) {
			return true;
		}
		return false;
	}

	/**
	 * Squared distances avoid square roots. The end point is tested first, so on a wall shorter
	 * than delta a touch near both ends reports End. The body test uses the distance from the wall
	 * edge, because getDistanceFromPoint already subtracts half the thickness.
	 */
	public WallTouchPos hitTest(CGPoint positionLocal, float delta, boolean skipWallHit){
		float deltaSquare = delta * delta;

		//hitTest endPointTest
		float deltaX = this.endPoint.getX() - positionLocal.x;
		float deltaY = this.endPoint.getY() - positionLocal.y;

		if (deltaX * deltaX + deltaY * deltaY <= deltaSquare) {
			return WallTouchPos.End;
		}
		//hitTest startPointTest
		deltaX = this.startPoint.getX() - positionLocal.x;
		deltaY = this.startPoint.getY() - positionLocal.y;


		if ((deltaX * deltaX + deltaY * deltaY) <= deltaSquare) {
			return WallTouchPos.Start;

		}
		if (!skipWallHit && (getDistanceFromPoint(positionLocal) <= delta)) {
			return WallTouchPos.Wall;
		}

		return WallTouchPos.None;
	}

	/**
	 * Uses fixed screen radii: 20dp around each vertex and 15dp from the axis segment. Start is
	 * tested before End, unlike hitTest. getDistance returns Integer.MAX_VALUE for a null vertex,
	 * so such a vertex never registers a hit.
	 */
	public WallTouchPos hitLineTest(CGPoint positionLocal, float deltaSquare, boolean skipWallHit){
		WallTouchPos mTouchProperty = WallTouchPos.None;

		double touchCircleRadius = Screen.dpToPx(20);
		if (touchCircleRadius > getDistance(positionLocal, getStartPoint()) ) {
			mTouchProperty = WallTouchPos.Start;
		}
		else if (touchCircleRadius > getDistance(positionLocal, getEndPoint()) ) {
			mTouchProperty = WallTouchPos.End;
		} else if ((getStartPoint() != null) || (getEndPoint() != null)) {

			double n = getDistance(getStartPoint().getPosition(), getEndPoint().getPosition(), positionLocal);

			if (Screen.dpToPx(15) >n ) {
				mTouchProperty = WallTouchPos.Wall;
			}
		}
		return mTouchProperty;
	}

	/**
	 * Needs wallVector from calculateInternals. For wall (0,0)-(100,0) with thickness 20, v has
	 * length 10, so the corners land 10 units on either side of the axis at both ends.
	 */
	public void invalidateCorners() {
		this.fillPath.rewind();
		this.strokePath.rewind();

		float halfThickness = (float) (this.thickness / 2.0);
		CGVector v = MathUtils.CGVectorPerpendicular(this.wallVector);
		MathUtils.CGVectorWithLength(v, halfThickness);

		this.ps1 = MathUtils.CGPointFromPointAndVector(this.startPoint.getPosition(), v);
		this.ps2 = MathUtils.CGPointFromPointSubVector(this.startPoint.getPosition(), v);
		this.pe1 = MathUtils.CGPointFromPointAndVector(this.endPoint.getPosition(), v);
		this.pe2 = MathUtils.CGPointFromPointSubVector(this.endPoint.getPosition(), v);

		this.endArc = 0.0;
		this.startArc = 0.0;
	}

	/**
	 * True when the wall is nearly parallel to an axis (dx or dy below 1) or nearly diagonal. For
	 * example, dx=3 and dy=3.1 give |9-9.61|=0.61, which passes, while dx=50 and dy=51 give 101,
	 * which fails. The diagonal check gets stricter as the wall gets longer.
	 */
	public boolean isAligned() {
		boolean condition1st;
		final float dx = Math.abs(this.startPoint.getX() - this.endPoint.getX());
		final float dy = Math.abs(this.startPoint.getY() - this.endPoint.getY());
		condition1st = dx < 1. || dy < 1.;
		return condition1st || Math.abs(dx*dx - dy*dy) < 1.;
	}

	public boolean isConnected() {
		return false;
	}

	public boolean isSelected() {
		return this.selected;
	}

	/**
	 * A wall is invalid exactly when its two vertex positions are equal.
	 */
	public boolean isValid() {
		return !this.startPoint.getPosition().equals(this.endPoint.getPosition());
	}

	@Override
	public void onInvalidateCorners(PointModel sender) {
		invalidateCorners();
	}

	/**
	 * Any vertex move redoes the whole geometry, corners included.
	 */
	@Override
	public void onPositionChanged(PointModel sender) {
		calculateInternals();
	}

	public void resetFlags() {
		this.selected = false;
		this.startPoint.resetFlags();
		this.endPoint.resetFlags();
	}

	public void setCenterPoint(CGPoint theValue) {
		this.setCenterPoint(theValue.x, theValue.y);
	}

	/**
	 * Keeps the wall's length and direction while moving it: start (0,0) and end (10,4) moved to
	 * center (20,20) give dx=5 and dy=2, so start becomes (15,18) and end (25,22). Both
	 * notifications are posted only after both positions are set. centerPoint must already exist
	 * from calculateInternals.
	 */
	public void setCenterPoint(float x, float y) {
		this.centerPoint.set(x, y);

		float dx = (this.endPoint.getX() - this.startPoint.getX()) / 2.0f;
		float dy = (this.endPoint.getY() - this.startPoint.getY()) / 2.0f;

		this.startPoint.setPosition(this.centerPoint.x - dx, this.centerPoint.y - dy, false);
		this.endPoint.setPosition(this.centerPoint.x + dx, this.centerPoint.y + dy, false);
		this.startPoint.postPositionChangedNotification();
		this.endPoint.postPositionChangedNotification();
	}

	public void setConnected(boolean theValue) {
		this.startPoint.setConnected(theValue);
		this.endPoint.setConnected(theValue);
	}

	/**
	 * The old end point is recorded for undo, and running that entry calls this setter again. The
	 * old point is detached only if it is not also the start point, since the wall stays attached
	 * there through its start.
	 */
	public void setEndPoint(PointModel endPoint) {
		if (this.endPoint != endPoint) {
			if (this.undoManager.isUndoRegistrationEnabled()) {
				this.undoManager.registerUndoWithTarget(new UndoEntry(WallLineModel.this, "Set wall endPoint",
						UndoEntry.setEndPoint, this.endPoint));
			}
			if (this.endPoint != this.startPoint) {
				this.endPoint.detachWall(WallLineModel.this);
			}
			this.endPoint = endPoint;
			this.endPoint.attachWall(this);
			calculateInternals();
		}
	}

	/**
	 * set the measurement end arc
	 * if the same value as the current one it will not be changed
	 * @param arc  the end arc
	 */
	public void setMeasureEndArc(double arc) {
		// An equal value returns early, so no undo entry is created for a no-op.
		if (arc == this.measureEndArc) {
			return;
		}

		if (this.undoManager.isUndoRegistrationEnabled()) {
			final UndoEntry undoEntry = new UndoEntry(this, "Set measureStartArc", UndoEntry.setMeasureEndArc, this.measureEndArc);
			this.undoManager.prepareWithInvocationTarget(undoEntry);
		}
		this.measureEndArc = arc;
	}

	/**
	 * set the measured height
	 * if the same value as the current one it will not be changed
	 * @param size  the measured height
	 */
	public void setMeasureHeight1(double size) {
		if (this.measureHeight1 == size) {
			return;
		}

		if (this.undoManager.isUndoRegistrationEnabled()) {
			final UndoEntry undoEntry = new UndoEntry(this, "Set measureHeight1", UndoEntry.setMeasureHeight1, this.measureHeight1);
			this.undoManager.prepareWithInvocationTarget(undoEntry);
		}
		this.measureHeight1 = size;
	}

	/**
	 * set the measured length together with its distance measurement
	 * if the same value as the current one it will not be changed
	 * @param size  the measured length
	 */
	public void setMeasureLength1(double size, DistanceMeasurement distance) {
		// The early return compares only the length, so a new measurement object with the same
		// length is ignored.
		if (this.measureLength1 == size) {
			return;
		}

		// The wall entry and the measurement-value entry go into one group, so one undo restores
		// the old length together with the old measurement object.
		this.undoManager.beginUndoGrouping();

		if (this.undoManager.isUndoRegistrationEnabled()) {
			final UndoEntry wallEntry = new UndoEntry(this, "Set measureLength1", UndoEntry.setMeasureLength1, this.measureLength1, this.distanceMeasurement);
			this.undoManager.prepareWithInvocationTarget(wallEntry);
			this.undoManager.undoMeasurementValue(distance, this.distanceMeasurement, size, this.measureLength1, getIdentifier());
		}

		this.measureLength1 = size;
		this.distanceMeasurement = distance;

		// The group is closed before calculateInternals, so the geometry update is not part of it.
		this.undoManager.endUndoGrouping();

		// internal update
		calculateInternals();
	}

	/**
	 * set the measurement start arc
	 * if the same value as the current one it will not be changed
	 * @param arc  the start arc
	 */
	public void setMeasureStartArc(double arc) {
		if (arc == this.measureStartArc) {
			return;
		}

		if (this.undoManager.isUndoRegistrationEnabled()) {
			final UndoEntry undoEntry = new UndoEntry(this, "Set measureStartArc", UndoEntry.setMeasureStartArc, this.measureStartArc);
			this.undoManager.prepareWithInvocationTarget(undoEntry);
		}
		this.measureStartArc = arc;
	}

	/**
	 * set the selection state of the wall and its points
	 */
	public void setSelected(boolean flag) {
		this.selected = flag;
		this.startPoint.setSelected(flag);
		this.endPoint.setSelected(flag);
	}

	public void setStartPoint(PointModel startPoint) {
		if (this.startPoint != startPoint) {
			if (this.undoManager.isUndoRegistrationEnabled()) {
				this.undoManager.registerUndoWithTarget(new UndoEntry(WallLineModel.this, "Set wall startPoint",
						UndoEntry.setStartPoint, this.startPoint));
			}
			if (this.startPoint != this.endPoint) {
				this.startPoint.detachWall(WallLineModel.this);
			}
			this.startPoint = startPoint;
			this.startPoint.attachWall(this);
			calculateInternals();
		}
	}

	/**
	 * Like setWallThickness but without the equality check or an undo entry. Both vertices are
	 * asked to post corner invalidation so the walls attached to them can refresh their corners.
	 */
	public void setThickness(double thickness) {
		this.thickness = thickness;
		this.calculateInternals();
		this.startPoint.postInvalidateCornersNotification();
		this.endPoint.postInvalidateCornersNotification();
	}

	public void setWallColor(int color) {
		if (this.color == color) {
			return;
		}
		if (this.undoManager.isUndoRegistrationEnabled()) {
			this.undoManager.registerUndoWithTarget(new UndoEntry(WallLineModel.this, "Set wall color",
					UndoEntry.setWallColor, this.color));
		}
		this.color = color;
	}

	/**
	 * Records the old thickness for undo, then recomputes this wall's geometry and asks both
	 * vertices to post corner invalidation.
	 */
	public void setWallThickness(double thickness) {
		if (this.thickness == thickness) {
			return;
		}
		if (this.undoManager.isUndoRegistrationEnabled()) {
			this.undoManager.prepareWithInvocationTarget(new UndoEntry(
					WallLineModel.this, "Set wall thickness value", UndoEntry.setWallThickness, this.thickness));
		}
		this.thickness = thickness;
		this.calculateInternals();
		this.startPoint.postInvalidateCornersNotification();
		this.endPoint.postInvalidateCornersNotification();
	}

	/**
	 * Keys match fromJSON, with measureLength1 stored as "measureValue1". measureHeight1 is
	 * written only when positive and circular only when true, and fromJSON restores both from
	 * their defaults 0.0 and false. On JSONException the partly filled object is still returned.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("identifier", identifier);
			json.put("startPoint.identifier", startPoint.getIdentifier());
			json.put("endPoint.identifier", endPoint.getIdentifier());

			json.put("color", color);
			json.put("thickness", thickness);
			json.put("name", name);
			json.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
			json.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));

			json.put("measureValue1", measureLength1);
			if (this.measureHeight1 > 0.) {
				json.put("measureHeight1", measureHeight1);
			}
			json.put("measureStartArc", measureStartArc);
			json.put("measureEndArc", measureEndArc);
			json.put("thermalPicture", this.isThermalPicture);
			if (circular) {
				json.put("circular", circular);
			}
		} catch (JSONException jsonEx) {
			Log.e("WallLineModel ", "JSONException ", jsonEx);
		}
		return json;
	}

	@Override
	public String toString() {
		// The identifier string is printed after a literal "0x" prefix.
		return String.format("<WallLineModel: 0x%s %s - %s>",
				this.identifier, MathUtils.StringFromCGPoint(this.startPoint.getPosition()), MathUtils.StringFromCGPoint(this.endPoint.getPosition()));
	}

	/**
	 * Order matters: the vector and length come before the direction and angles, and
	 * invalidateCorners runs last because it reads wallVector and thickness. A zero length skips
	 * the division and uses angle 0 with direction (1,0).
	 */
	private void calculateInternals() {
		// moving
		this.centerPoint = new CGPoint((this.startPoint.getX() + this.endPoint.getX()) / 2.0f, (this.startPoint.getY() + this.endPoint.getY()) / 2.0f);
		this.wallVector = new CGVector(this.startPoint.getPosition(), this.endPoint.getPosition());
		this.wallLength = MathUtils.CGVectorLength(this.wallVector);
		if (this.wallLength <= 0.0) {
			// wall is invalid
			this.wallArc = 0.0f;
			this.orientedArc = 0.0f;
			this.normalizedVector = new CGVector(1, 0);
		} else {
			// wall is valid
			this.normalizedVector = new CGVector(this.wallVector);
			MathUtils.CGVectorMultiply(this.normalizedVector, (1.0 / this.wallLength));
			this.wallArc = MathUtils.ArcFromVector(this.wallVector, this.wallLength);
			this.orientedArc = this.wallArc;
			// Angles in [π/2, 3π/2) are turned by half a turn. For example, 2.0 rad becomes about
			// 5.14 rad and 3.5 rad becomes about 0.36 rad.
			if (this.orientedArc >= Math.PI / 2.0 && this.orientedArc < Math.PI) {
				this.orientedArc = this.orientedArc + Math.PI;
			} else if (this.wallArc >= Math.PI && this.wallArc < Math.PI * 3.0 / 2.0) {
				this.orientedArc = this.orientedArc - Math.PI;
			}
		}
		this.invalidateCorners();
	}

	/**
	 * Higher means drawn later in compareTo order. Because isConnected returns false in this
	 * class, only 3 (selected) and 0 occur.
	 */
	private int getZOrder() {
		if (this.isSelected()) {
			return 3;
		}

		if (this.isConnected() && this.isAligned()) {
			return 2;
		}

		if (this.isConnected() && !this.isSelected()) {
			return 1;
		}

		return 0;
	}

	/**
	 * Plain Euclidean distance. A null argument gives Integer.MAX_VALUE, so it never falls inside
	 * a touch radius.
	 */
	public static double getDistance(CGPoint Pt1, PointModel point2) {

		if (Pt1 == null || point2 == null) {
			return Integer.MAX_VALUE;
		}
		return java.lang.Math.sqrt(
				(Pt1.x - point2.getX()) * (Pt1.x - point2.getX())
						+ (Pt1.y - point2.getY()) * (Pt1.y - point2.getY())
		);
	}

	/**
	 * Distance from Pt to the segment: dot≤0 means Pt lies behind the start, giving its distance
	 * to the start; a second dot≤0 means Pt lies past the end; otherwise the squared projection is
	 * removed. Example: segment (0,0)-(10,0) and Pt (4,3): dot=40, then cx=6, cy=-3, dot=60,
	 * d2=36, and 36+9-36=9 gives 3. A null second point counts as the origin.
	 */
	public static double getDistance(CGPoint linePoint1, CGPoint linePoint2, CGPoint Pt) {
		// Pt: the point whose distance to the segment is computed

		float x1 = 0;
		float y1 = 0;
		float px = linePoint1.x;
		float py = linePoint1.y;

		if (null != linePoint2) {
			x1 = linePoint2.x;
			y1 = linePoint2.y;
		}

		float x2 = Pt.x;
		float y2 = Pt.y;

		float dx = x1 - px;
		float dy = y1 - py;
		float cx = x2 - px;
		float cy = y2 - py;

		float dot = cx * dx + cy * dy;
		float d2;

		if (dot > 0) {
			cx = dx - cx;
			cy = dy - cy;
			dot = cx * dx + cy * dy;

			if (dot <= 0) {
				d2 = 0;
			} else {
				d2 = dot * dot / (dx * dx + dy * dy);
			}
		} else {
			d2 = 0;
		}

		d2 = cx * cx + cy * cy - d2;

		// Float rounding can push d2 slightly below zero, which would give NaN from the square
		// root.
		if (d2 < 0) {
			d2 = 0;
		}

		return java.lang.Math.sqrt(d2);

	}


	/**
	 * The absolute value picks the key: 1 name, 2 created, 3 modified, and any other value,
	 * including 0, treats all walls as equal. A sign ≤0 reverses the order, so getComparator(-1)
	 * sorts names descending. Keys 2 and 3 need non-null dates on both walls.
	 */
	public static Comparator<WallLineModel> getComparator(final int sortOrder) {
		return new Comparator<WallLineModel>() {
			@Override
			public int compare(WallLineModel o1, WallLineModel o2) {
				int v1 = 0;
				int v2 = 0;
				switch (Math.abs(sortOrder)) {
					default:
						v1 = 0;
						v2 = 0;
						break;
					case 1:
						// Names are compared through getName(), so a wall without a name sorts
						// as an empty string.
						v1 = o1.getName().compareTo(o2.getName());
						v2 = 0;
						break;
					case 2:
						// Operands are swapped, so a positive order puts the newest created wall
						// first.
						v1 = o2.createdDate.compareTo(o1.createdDate);
						v2 = 0;
						break;
					case 3:
						v1 = o1.modifiedDate.compareTo(o2.modifiedDate);
						v2 = 0;
						break;
				}
				return (sortOrder <= 0) ? (v1 *-1) + (v2 * -1) : v1 + v2;
			}
		};
	}

		/**
		 * Thermal-picture walls draw an arrowhead at the end only.
		 */
		public boolean getIsThermalPicture() {
			return isThermalPicture;
		}

	/**
	 * Stored only; it is not written by toJSON or read by fromJSON.
	 */
	public int getMeasurementType() {
			return measurementType;
		}

		public void setMeasurementType(int measurementType) {
			this.measurementType = measurementType;
		}

	/**
	 * Holds an action code and the old values. execute calls the matching setter with them, and
	 * that setter may register the reverse entry. The codes are not consecutive.
	 */
	private class UndoEntry implements UndoManager.IUndoEntry {
		public static final int setMeasureLength1 = 1;
		public static final int setWallThickness = 3;

		public static final int setEndPoint = 8;
		public static final int setStartPoint = 9;
		public static final int setWallColor = 10;

		public static final int setMeasureStartArc = 11;
		public static final int setMeasureEndArc = 12;
		public static final int setMeasureHeight1 = 13;

		public static final int setUndoDate = 15;

		private final WallLineModel target;

		private final String actionName;
		private final int action;
		private final Object[] data;

		/**
		 * Values are positional per action, for example (Double length, DistanceMeasurement) for
		 * setMeasureLength1. Primitives are boxed by the varargs call, which is why execute casts
		 * to Double and Integer.
		 */
		public UndoEntry(WallLineModel target, String actionName, int action, Object... data) {
			this.target = target;
			this.actionName = actionName;
			this.action = action;
			this.data = data;
		}

		@Override
		public void execute() {
			switch (this.action) {
				case setMeasureLength1:
					this.target.setMeasureLength1((Double) data[0], (DistanceMeasurement) data[1]);
					break;
				case setWallThickness:
					this.target.setWallThickness((Double) data[0]);
					break;
				case setEndPoint:
					this.target.setEndPoint((PointModel) data[0]);
					break;
				case setStartPoint:
					this.target.setStartPoint((PointModel) data[0]);
					break;
				case setWallColor:
					this.target.setWallColor((Integer) data[0]);
					break;
				case setMeasureStartArc:
					this.target.setMeasureStartArc((Double) data[0]);
					break;
				case setMeasureEndArc:
					this.target.setMeasureEndArc((Double) data[0]);
					break;
				case setMeasureHeight1:
					this.target.setMeasureHeight1((Double) data[0]);
					break;
				case setUndoDate:
					break;
			}
		}

		@Override
		public String getActionName() {
			return this.actionName;
		}
	}
}
