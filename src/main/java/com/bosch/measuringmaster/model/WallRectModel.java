/*
 * Models a rectangle or ellipse shape on a plan. The shape is defined by four shared corner
 * PointModels, and the class provides drawing paths, touch hit-testing, JSON persistence and
 * undoable edits. point1 and point4 are opposite corners: calculateInternals derives the centre,
 * vector, length and angles from them, then invalidateCorners rebuilds the offset points and
 * clears the cached paths, and the point listener callbacks rerun these steps. Most setters record
 * the previous value in an UndoEntry with the UndoManager when registration is enabled; executing
 * that entry calls the setter again. fromJSON resolves corners by identifier from a map of already
 * loaded points, while toJSON writes only those identifiers.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Bitmap;
import android.graphics.Paint;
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
 * The natural ordering sorts by getZOrder ascending, so a selected shape sorts after every
 * unselected one.
 */
public class WallRectModel implements PointModel.OnPointChangeListener, Comparable<WallRectModel>, UndoManager.UndoManagerWillCloseUndoGroupNotification,
		UndoManager.UndoManagerUndoStackChangedNotification {

	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_CREATED = 2;
	public static final int SORT_BY_MODIFIED = 3;
	/**
	 * Distance in dp for edge and outline hits in hitTest; it is converted with Screen.dpToPx at
	 * each check.
	 */
	public static final int DP_SHAPE_BOUND_DISTANCE = 15;

	/**
	 * Default for thickness in the constructors; fromJSON also forces 10 for version 0 data.
	 */
	public final static float LINE_THICKNESS = 10f;

	final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Cached outline paths, rewound by calculatePath and invalidateCorners; calculatePath writes
	 * only strokePath.
	 */
	private final Path fillPath;
	private final Path strokePath;

	RectF rect;

	private Bitmap thumbImage;

	private UndoManager undoManager;

	/**
	 * point1 and point4 are diagonal corners. setCenterPoint places point2 at (point4.x, point1.y)
	 * and point3 at (point1.x, point4.y), and the outline runs point1, point2, point4, point3.
	 */
	private PointModel point1;
	private PointModel point2;
	private PointModel point3;
	private PointModel point4;

	/**
	 * measureLength1 is persisted under the key "measureValue1".
	 */
	private double measureLength1;
	private double measureStartArc;
	private double measureEndArc;
	private double measureHeight1;

	/**
	 * These three fields are replaced together by setResultMeasurement and restored together by
	 * its undo entry.
	 */
	private DistanceMeasurement resultMeasurement;
	private DistanceMeasurement distanceMeasurement;
	private double measureValue;

	private boolean isManualEntry;
	private int measurementType = 2;

	/**
	 * Midpoint of point1 and point4, recomputed by calculateInternals; setCenterPoint mutates this
	 * object in place, so it must exist first.
	 */
	private CGPoint centerPoint;

	/**
	 * wallVector runs from point1 to point4; normalizedVector is its unit vector, or (1, 0) when
	 * the length is zero.
	 */
	private CGVector wallVector;
	private CGVector normalizedVector;

	private double wallLength;
	private double wallArc;
	private double orientedArc;
	private int color;
	private double thickness;

	/**
	 * ps1 and ps2 lie thickness/2 to either side of point1 along the perpendicular of wallVector;
	 * pe1 and pe2 are offset around point2 by the same vector.
	 */
	private CGPoint ps1;
	private CGPoint ps2;
	private CGPoint pe1;
	private CGPoint pe2;
	private double endArc;
	private double startArc;

	private boolean selected;
	private String identifier;
	private File imagesFolder;
	private Date createdDate;
	private Date modifiedDate;
	private String name;
	/**
	 * Date stamped when an undo group closes; the previous value is registered first so undoing
	 * the group can restore it.
	 */
	private Date undoDate;
	private boolean circular;

	private boolean isDeleted;
	private boolean modified;
	private String projectIdentifier;

	/**
	 * Holds a target, an action code and the old values. execute reapplies them through the
	 * target's public setters, and each of those setters registers the then-current value again
	 * when registration is enabled. data must follow the order used at registration: for
	 * setAllPoints that is point1 to point4, and for setResultMeasurement it is result, distance
	 * and a Double value.
	 */
	private class UndoEntry implements UndoManager.IUndoEntry {
		public static final int setMeasureLength1 = 1;
		public static final int setMeasureStartArc = 11;
		public static final int setMeasureEndArc = 12;
		public static final int setMeasureHeight1 = 13;

		public static final int setWallThickness = 3;
		public static final int setWallColor = 10;

		public static final int setStartPoint = 9;
		public static final int setEndPoint = 8;

		public static final int setPoint2 = 16;
		public static final int setPoint3 = 17;
		public static final int setPoint4 = 18;
		public static final int setAllPoints = 21;
		public static final int setResultMeasurement = 22;
		public static final int setIsManualEntry = 23;

		public static final int setUndoDate = 15;

		private final WallRectModel target;
		private final int action;
		private final Object[] data;
		private final String actionName;

		public UndoEntry(WallRectModel target, String actionName, int action,
				Object... data) {
			this.target = target;
			this.actionName = actionName;
			this.action = action;
			this.data = data;
		}

		@Override
		public void execute() {
			// A code with no case, such as setUndoDate, passes through the switch without effect.
			switch (action) {
			case setMeasureLength1: {
				// The casts unbox, so data[0] must be a non-null Double; a boxed Float or Integer
				// would throw ClassCastException.
				double measureLength1 = (Double) data[0];
				target.setMeasureLength1(measureLength1);
				break;
			}
			case setMeasureStartArc: {
				final double measureStartArc = (Double) data[0];
				target.setMeasureStartArc(measureStartArc);
				break;
			}
			case setMeasureEndArc: {
				final double measureEndArc = (Double) data[0];
				target.setMeasureEndArc(measureEndArc);
				break;
			}

			case setMeasureHeight1: {
				double measureHeight1 = (Double) data[0];
				target.setMeasureHeight1(measureHeight1);
				break;
			}

			case setStartPoint: {
				final PointModel startPoint = (PointModel) data[0];
				target.setStartPoint(startPoint);
				break;
			}

			case setEndPoint: {
				final PointModel endPoint = (PointModel) data[0];
				target.setEndPoint(endPoint);
				break;
			}

			case setAllPoints: {
				final PointModel newStartPoint = (PointModel) data[0];
				final PointModel newPoint2 = (PointModel) data[1];
				final PointModel newPoint3 = (PointModel) data[2];
				final PointModel newEndPoint = (PointModel) data[3];
				// Restores all four references in one call, and that call registers the current
				// four in turn.
				target.setRectPositions(newStartPoint, newPoint2, newPoint3,
						newEndPoint);
				break;
			}

			case setPoint2: {
				final PointModel endPoint = (PointModel) data[0];
				target.setPoint2(endPoint);
				break;
			}

			case setPoint3: {
				final PointModel endPoint = (PointModel) data[0];
				target.setPoint3(endPoint);
				break;
			}

			case setPoint4: {
				final PointModel endPoint = (PointModel) data[0];
				target.setPoint4(endPoint);
				break;
			}

			case setWallThickness:
				final double wallThickness = (Double) data[0];
				target.setWallThickness(wallThickness);
				break;
			case setWallColor: {
				final int color = (Integer) data[0];
				target.setWallColor(color);
				break;
			}

			case setResultMeasurement: {
				final DistanceMeasurement resultMeasurement = (DistanceMeasurement) data[0];
				final DistanceMeasurement distanceMeasurement = (DistanceMeasurement) data[1];
				final double measurementValue = (Double) data[2];
				// false is passed because setResultMeasurement stores nothing at all when skipUndo
				// is true.
				target.setResultMeasurement(resultMeasurement,
						distanceMeasurement, measurementValue, false);
				break;
			}
			case setIsManualEntry: {
				final boolean isManualEntry = (Boolean) data[0];
				target.setIsManualEntry(isManualEntry);
				break;
			}
			}
		}

		@Override
		public String getActionName() {
			return actionName;
		}
	}

	/**
	 * Corner identifiers are looked up in points, so the corners must already be parsed and in the
	 * map. A missing identifier key throws a JSONException, which is logged and yields null. An
	 * identifier absent from the map leaves that corner null.
	 */
	public static WallRectModel fromJSON(JSONObject json,
			UndoManager undoManager, int version,
			HashMap<String, PointModel> points) {
		if (json == null) {
			return null;
		}
		try {
			WallRectModel result = new WallRectModel(undoManager);
			result.identifier = json.getString("identifier");
			result.point1 = points.get(json.getString("point1.identifier"));
			result.point2 = points.get(json.getString("point2.identifier"));
			result.point3 = points.get(json.getString("point3.identifier"));
			result.point4 = points.get(json.getString("point4.identifier"));
			result.name = json.optString("name");
			result.createdDate = JsonUtils.dateFromRfc3339(json
					.optString("createdDate"));
			result.modifiedDate = JsonUtils.dateFromRfc3339(json
					.optString("modifiedDate"));

			// Only point1 and point2 are checked; point3 and point4 may still be null at this
			// point.
			if (result.point1 == null || result.getPoint2() == null) {
				return null;
			}

			// The stored colour, or the default when the key is absent, is passed through
			// Colors.opaque.
			result.color = Colors.opaque(json.optInt("color",
					getDefaultWallColor()));
			// When the key is absent, thickness keeps LINE_THICKNESS from the constructor.
			result.thickness = json.optDouble("thickness", result.thickness);
			result.measureLength1 = json.optDouble("measureValue1", 0d);
			result.measureStartArc = json.optDouble("measureStartArc", 0d);
			result.measureEndArc = json.optDouble("measureEndArc", 0d);
			result.measureHeight1 = json.optDouble("measureHeight1", 0d);
			result.circular = json.optBoolean("circular", false);
			result.measurementType = json.optInt("measurementType", 2);
			result.isManualEntry = json.optBoolean("isManualEntry", false);

			// A fresh DistanceMeasurement is rebuilt from the stored length (narrowed to float),
			// the type and the manual flag; distanceMeasurement and measureValue stay unset.
			DistanceMeasurement measurement = new DistanceMeasurement();
			measurement.setResultValue((float) result.measureLength1);
			measurement.setResultType(result.measurementType);
			measurement.setResultManual(result.isManualEntry);
			result.resultMeasurement = measurement;

			// version 0 always uses the default thickness
			if (version == 0) {
				result.thickness = 10d;
			}

			// Runs after the points and thickness are final, so the vector, arcs and corner
			// offsets match the loaded data; it reads point1 and point4.
			result.calculateInternals();
			return result;
		} catch (JSONException e) {
			Log.e("WallRectModel ", "JSONException ", e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}

	/**
	 * Gets its own new UndoManager. The name constructor creates no corners, so the result has no
	 * points until they are set. createdDate and undoDate share the same Date object as
	 * modifiedDate.
	 */
	public static WallRectModel newInstance(String name) {
		UndoManager undoManager = new UndoManager();
		WallRectModel rectModel = new WallRectModel(name, undoManager);
		rectModel.setName(name);
		rectModel.setModified(true);
		rectModel.setCreatedDate(rectModel.getModifiedDate());
		// Assigned directly rather than through setUndoDate, so no undo entry is registered for
		// the initial value.
		rectModel.undoDate = rectModel.modifiedDate;
		return rectModel;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	/**
	 * A null name is reported as empty, so the name comparator never calls compareTo on null.
	 */
	public String getName() {
		if (name == null) {
			return ""; //$NON-NLS-1$
		}
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Bitmap getThumbImage() {
		return thumbImage;
	}

	public File getImagesFolder() {
		return imagesFolder;
	}

	public void setImagesFolder(File imagesFolder) {
		this.imagesFolder = imagesFolder;
	}

	public void setUndoDate(Date undoDate) {
		UndoManager undoManager = getUndoManager();
		// Dates are compared by reference, not by equals. When registration is disabled the method
		// returns before assigning, so undoDate keeps its old value.
		if (this.undoDate == undoDate) {
			return;
		}

		if (!undoManager.isUndoRegistrationEnabled()) {
			return;
		}

		undoManager.registerUndoWithTarget(new UndoEntry(this, "set undo date", //$NON-NLS-1$
				UndoEntry.setUndoDate, this.undoDate));

		this.undoDate = undoDate;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
		// modifiedDate is replaced with a new Date on every call, whether modified is true or
		// false.
		if (modified) {
			this.modifiedDate = new Date();
		}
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
	 * Leaves all four corners null. undoManager is stored as given, without the notification
	 * registration that getUndoManager performs for a lazily created one.
	 */
	public WallRectModel(UndoManager undoManager) {
		identifier = JsonUtils.createIdentifier();
		setModified(true);
		createdDate = new Date();

		this.undoManager = undoManager;
		thickness = LINE_THICKNESS;
		measureLength1 = 0d;
		measureStartArc = 0d;
		measureEndArc = 0d;
		selected = false;
		wallLength = 0d;
		wallArc = 0d;
		orientedArc = 0d;
		normalizedVector = new CGVector(1d, 0d);
		endArc = 0d;
		startArc = 0d;

		fillPath = new Path();
		strokePath = new Path();
		color = getDefaultWallColor();
	}

	/**
	 * Starts wallLength at 2450 rather than 0. The measurement values, arcs and normalizedVector
	 * keep the Java defaults (zero or null), and no corners are created.
	 */
	public WallRectModel(String name, UndoManager undoManager) {
		identifier = JsonUtils.createIdentifier();
		setModified(true);
		createdDate = new Date();

		this.name = name;
		this.undoManager = undoManager;
		thickness = LINE_THICKNESS;
		wallLength = 2450d;
		fillPath = new Path();
		strokePath = new Path();
		color = getDefaultWallColor();
	}

	/**
	 * Chains to the first constructor, then creates a new identifier and new dates again. point1
	 * must be non-null, because missing corners become copies of point1 and calculateInternals
	 * reads point1 and point4.
	 */
	public WallRectModel(PointModel point1, PointModel point2,
			PointModel point3, PointModel point4, boolean circular,
			UndoManager undoManager) {
		this(undoManager);

		identifier = JsonUtils.createIdentifier();
		setModified(true);
		createdDate = new Date();

		this.point1 = point1;
		// Corners 2 to 4 go through their setters, so each assignment becomes an undo entry when
		// registration is enabled; point1 is assigned directly and records nothing.
		this.setPoint2(point2 != null ? point2 : point1.copy());
		this.setPoint3(point3 != null ? point3 : point1.copy());
		this.setPoint4(point4 != null ? point4 : point1.copy());
		this.circular = circular;
		calculateInternals();
	}

	public Path calculatePath() {
		// Both cached paths are rewound before the validity check, so an invalid shape returns
		// null with empty caches rather than a stale outline.
		fillPath.rewind();
		strokePath.rewind();
		if (!isValid()) {
			return null;
		}
		if (circular) {
			// The ellipse is inscribed in the box spanned by the diagonal corners point1 and
			// point4.
			RectF oval = new RectF(getPoint1().getX(), getPoint1().getY(),
					getPoint4().getX(), getPoint4().getY());
			strokePath.addOval(oval, Path.Direction.CCW);
			strokePath.close();
		} else if (getPoint1() != null && getPoint2() != null
				&& getPoint3() != null && getPoint4() != null) {
			// Visiting point1, point2, point4, point3 follows the perimeter, because point1 and
			// point4 are diagonal; the order 1,2,3,4 would cross itself.
			strokePath.moveTo(getPoint1().getX(), getPoint1().getY());
			strokePath.lineTo(getPoint2().getX(), getPoint2().getY());
			strokePath.lineTo(getPoint4().getX(), getPoint4().getY());
			strokePath.lineTo(getPoint3().getX(), getPoint3().getY());
			strokePath.close();
		}

		return strokePath;
	}

	@Override
	public int compareTo(WallRectModel o) {
		int z1 = getZOrder();
		int z2 = o.getZOrder();
		return (z1 < z2 ? -1 : (z1 == z2 ? 0 : 1));
	}

	/**
	 * Appends the same outline as calculatePath to the caller's path, without validity or null
	 * checks and without touching the cached paths, so every corner it reads must be set.
	 */
	public void drawThumbnailToPath(Path fillPathDestination) {
		if (circular) {
			RectF oval = new RectF(getPoint1().getX(), getPoint1().getY(),
					getPoint4().getX(), getPoint4().getY());
			fillPathDestination.addOval(oval, Path.Direction.CCW);
			fillPathDestination.close();
		} else {
			fillPathDestination.moveTo(getPoint1().getX(), getPoint1().getY());
			fillPathDestination.lineTo(getPoint2().getX(), getPoint2().getY());
			fillPathDestination.lineTo(getPoint4().getX(), getPoint4().getY());
			fillPathDestination.lineTo(getPoint3().getX(), getPoint3().getY());
			fillPathDestination.close();
		}
	}

	public void drawWallFillPath(Path fillPathDestination,
			Path strokePathDestination) {
		if (!isValid()) {
			return;
		}
		// An empty fill cache triggers calculatePath before copying; either destination may be
		// null to skip it.
		if (fillPath.isEmpty()) {
			calculatePath();
		}
		if (fillPathDestination != null) {
			fillPathDestination.addPath(fillPath);
		}
		if (strokePathDestination != null) {
			strokePathDestination.addPath(strokePath);
		}
	}

	/**
	 * Replaces by reference only point1 and point4. Both changes sit in one undo group, so they
	 * undo as a single step. An identical or null newPoint is ignored.
	 */
	public void exchangeAllPoints(PointModel oldPoint, final PointModel newPoint) {
		if (oldPoint == newPoint) {
			return;
		}
		if (newPoint == null) {
			return;
		}

		undoManager.beginUndoGrouping();
		if (point1 == oldPoint) {
			setStartPoint(newPoint);
		}

		if (point4 == oldPoint) {
			setEndPoint(newPoint);
		}
		undoManager.endUndoGrouping();
	}

	public PointModel findNearestPoint(CGPoint pos) {
		double dist1 = point1.distanceToPosition(pos);
		double dist2 = getPoint2().distanceToPosition(pos);
		// Only point1 and point2 are compared; on a tie point1 is returned.
		return (dist1 <= dist2 ? point1 : getPoint2());
	}

	public CGPoint getCenterPoint() {
		return centerPoint;
	}

	/**
	 * Measures along the point1-point2 line. If the projected foot falls beyond wallLength from
	 * either end, the straight distance to the other end is returned. Otherwise the perpendicular
	 * distance minus half the thickness is returned, which is negative inside the drawn band.
	 */
	public double getDistanceFromPoint(final float x, final float y) {
		final double d = Math.abs(MathUtils.DistanceBetweenPointAndLine(x, y,
				point1.getPosition(), getPoint2().getPosition()));
		double h = point1.distanceToPosition(x, y);
		// Example: point1 (0,0), point2 (100,0), touch at (50,5), thickness 10 and wallLength 100
		// give d 5, h² 2525 and a 50, both ends pass, and the result is 5 − 5 = 0.
		final double a = Math.sqrt(h * h - d * d);
		if (a > wallLength) {
			return getPoint2().distanceToPosition(x, y);
		}

		h = getPoint2().distanceToPosition(x, y);
		if (Math.sqrt(h * h - d * d) > wallLength) {
			return point1.distanceToPosition(x, y);
		}

		return (d - thickness / 2.0);
	}

	/**
	 * @return the point2
	 */
	public PointModel getPoint2() {
		return point2;
	}

	public String getIdentifier() {
		return identifier;
	}

	public double getMeasureHeight1() {
		return measureHeight1;
	}

	public double getMeasureLength1() {
		return measureLength1;
	}

	public DistanceMeasurement getResultMeasurement() {
		return resultMeasurement;
	}

	public boolean getIsManualEntry() {
		return isManualEntry;
	}

	public PointModel getPoint1() {
		return point1;
	}

	/**
	 * 
	 * @return position der Startewand
	 */
	public CGPoint getStartPosition() {
		return point1.getPosition();
	}

	public UndoManager getUndoManager() {
		// The manager is created lazily and subscribes this model to group-close and stack-change
		// notifications; a manager passed to a constructor gets no such subscription here.
		if (undoManager == null) {
			undoManager = new UndoManager();
			undoManager.registerWillCloseUndoGroupNotification(this);
			undoManager.registerUndoStackChangedNotification(this);
		}
		return undoManager;
	}

	@Override
	public void undoManagerWillCloseUndoGroupNotification() {
		UndoManager undoManager = getUndoManager();

		// The undoDate in effect is registered before stamping now, so undoing the closing group
		// restores the earlier date.
		if (!undoManager.isUndoRegistrationEnabled()) {
			return;
		}

		undoManager.registerUndoWithTarget(new UndoEntry(this,
				"Set Undo date", //$NON-NLS-1$
				UndoEntry.setUndoDate, undoDate));

		undoDate = new Date();
	}

	public double getWallArc() {
		return wallArc;
	}

	public int getWallColor() {
		return color;
	}

	/**
	 * 
	 * @return skalareLaenge
	 */
	public double getWallLength() {
		return wallLength;
	}

	public List<WallRectModel> getWallsAtPoint(PointModel point) {
		List<WallRectModel> result = new ArrayList<WallRectModel>();
		for (String wall : point.getWallIdentifiers()) {
			if (wall.equals(identifier)) {

			}
		}
		return result;
	}

	public double getWallThickness() {
		return thickness;
	}

	/**
	 * Samples the ellipse at every 20° from 0 to 360, where 0 and 360 coincide. The semi-axes are
	 * half the point1–point2 x span and half the point1–point4 y span; the centre x is taken from
	 * point1 and point2 and the centre y from point1 and point3. The first sample within 20dp of
	 * pos returns Wall.
	 */
	public WallTouchPos hitCircle(CGPoint pos) {
		WallTouchPos result = WallTouchPos.None;
		final float radius = Screen.dpToPx(20);
		for (int angle = 0; angle <= 360; angle += 20) {
			final float a = (point2.getX() - point1.getX()) / 2;
			final float b = (point4.getY() - point1.getY()) / 2;
			float x = (float) (a * Math.cos(Math.toRadians(angle)))
					+ (getPoint1().getX() + (getPoint2().getX() - getPoint1()
							.getX()) / 2);
			float y = (float) (b * Math.sin(Math.toRadians(angle)))
					+ (getPoint1().getY() + (getPoint3().getY() - getPoint1()
							.getY()) / 2);
			if (radius > getDistance(pos, new PointModel(new CGPoint(x, y),
					null))) {
				return WallTouchPos.Wall;
			}
		}
		return result;
	}

	public WallTouchPos hitTest(CGPoint pos, final float thickness,
			final boolean checkEdges) {
		WallTouchPos result = WallTouchPos.None;
		// ckeckEdges ignorieren
		float d = (float) Screen.dpToPx(20);
		// getDistance returns Integer.MAX_VALUE for a null corner, so a missing corner never
		// passes this test.
		if (d > getDistance(pos, getPoint1())) {
			result = WallTouchPos.Point1;
		} else if (d > getDistance(pos, getPoint2())) {
			result = WallTouchPos.Point2;
		} else if (d > getDistance(pos, getPoint3())) {
			result = WallTouchPos.Point3;
		} else if (d > getDistance(pos, getPoint4())) {
			result = WallTouchPos.Point4;
		} else if (getPoint1() != null || getPoint2() != null
				|| getPoint3() != null || getPoint4() != null) {
			// The four sides 1–2, 3–4, 1–3 and 2–4 are tested with segment distance; any side
			// within DP_SHAPE_BOUND_DISTANCE sets Wall.
			double distance = getDistance(getPoint1().getPosition(), getPoint2()
					.getPosition(), pos);
			if (Screen.dpToPx(DP_SHAPE_BOUND_DISTANCE) > distance) {
				result = WallTouchPos.Wall;
			}
			distance = getDistance(getPoint3().getPosition(), getPoint4()
					.getPosition(), pos);
			if (Screen.dpToPx(DP_SHAPE_BOUND_DISTANCE) > distance) {
				result = WallTouchPos.Wall;
			}
			distance = getDistance(getPoint1().getPosition(), getPoint3()
					.getPosition(), pos);
			if (Screen.dpToPx(DP_SHAPE_BOUND_DISTANCE) > distance) {
				result = WallTouchPos.Wall;
			}
			distance = getDistance(getPoint2().getPosition(), getPoint4()
					.getPosition(), pos);
			if (Screen.dpToPx(DP_SHAPE_BOUND_DISTANCE) > distance) {
				result = WallTouchPos.Wall;
			}
			// Circular shapes also match their outline, sampled more finely than in hitCircle, and
			// return on the first hit.
			if (isCircular()) {
				final CGPoint centerPoint = new CGPoint(getPoint1().getX()
						+ (getPoint2().getX() - getPoint1().getX()) / 2,
						getPoint1().getY()
								+ (getPoint3().getY() - getPoint1().getY()) / 2);
				// The outline is sampled every 5 degrees.
				for (int angle = 0; angle <= 360; angle += 5) {
					final float a = (point2.getX() - point1.getX()) / 2;
					final float b = (point4.getY() - point1.getY()) / 2;
					final float x = (float) (a * Math.cos(Math.toRadians(angle))) + centerPoint.x;
					final float y = (float) (b * Math.sin(Math.toRadians(angle))) + centerPoint.y;
					if (Screen.dpToPx(DP_SHAPE_BOUND_DISTANCE) > getDistance(
							pos, new PointModel(new CGPoint(x, y), null))) {
						return WallTouchPos.Wall;
					}
				}
			}
		}
		return result;
	}

	public void invalidateCorners() {
		// Clearing the caches makes the next drawWallFillPath rebuild the outline.
		fillPath.rewind();
		strokePath.rewind();
		// Example: thickness 10 and a wall along the x axis give a perpendicular of length 5 along
		// y, so ps1 and ps2 sit 5 units to either side of point1.
		final float radius = (float) (thickness / 2.0);
		final CGVector vector = MathUtils.CGVectorPerpendicular(wallVector);
		MathUtils.CGVectorWithLength(vector, radius);
		ps1 = MathUtils.CGPointFromPointAndVector(point1.getPosition(), vector);
		ps2 = MathUtils.CGPointFromPointSubVector(point1.getPosition(), vector);
		pe1 = MathUtils.CGPointFromPointAndVector(getPoint2().getPosition(),
				vector);
		pe2 = MathUtils.CGPointFromPointSubVector(getPoint2().getPosition(),
				vector);
		endArc = 0;
		startArc = 0;
	}

	public boolean isAligned() {
		boolean result;
		// dx or dy below 1 means horizontal or vertical. Otherwise |dx² − dy²| below 1 catches
		// near-45° lines, for example dx 3 and dy 3 give 0.
		final float dx = Math.abs(point1.getX() - getPoint2().getX());
		final float dy = Math.abs(point1.getY() - getPoint2().getY());
		result = ((dx < 1) || (dy < 1));
		if (!result) {
			final float delta = Math.abs((dx * dx) - (dy * dy));
			result = delta < 1;
		}
		return result;
	}

	public boolean isCircular() {
		return circular;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Zero means no measurement and never shows brackets.
	 */
	public boolean isShowBrackets1() {
		if (measureLength1 == 0d) {
			return false;
		}

		// ps1 and pe1 are offset by the same vector, so this equals the point1–point2 length;
		// brackets show when the measured value differs from it by more than 0.5.
		final double d = MathUtils.DistanceBetweenPoints(ps1, pe1);
		return Math.abs(measureLength1 - d) > 0.5d;
	}

	public boolean isValid() {
		// Needs point1 and point2 present and at different positions, using equals on positions;
		// point3 and point4 are not checked.
		return (point1 != null)
				&& (point2 != null)
				&& (!point1.getPosition().equals(getPoint2().getPosition()));
	}

	@Override
	public void onInvalidateCorners(PointModel pointModel) {
		invalidateCorners();
	}

	// PointModel.OnPointChangeListener implementation
	@Override
	public void onPositionChanged(PointModel pointModel) {
		// Any moved corner recomputes the centre, vector, arcs and corner offsets.
		calculateInternals();
	}

	/**
	 * Where the arcs differ, the reversed vector is a new object, so wallVector itself is left as
	 * it is.
	 */
	public CGVector orientedVector() {
		CGVector vector = wallVector;
		if (wallArc != orientedArc) {
			vector = new CGVector(-vector.dx, -vector.dy);
		}
		return vector;
	}

	public void resetFlags() {
		selected = false;
		// All four corners must be non-null here, unlike setSelected, which skips missing ones.
		point1.resetFlags();
		getPoint2().resetFlags();
		getPoint3().resetFlags();
		getPoint4().resetFlags();
	}

	public void setCenterPoint(CGPoint centerPoint) {
		setCenterPoint(centerPoint.x, centerPoint.y);
	}

	public void setCenterPoint(float x, float y) {
		// centerPoint must already exist from calculateInternals, since it is mutated in place.
		centerPoint.set(x, y);
		undoManager.beginUndoGrouping();
		// Example: point1 (0,0), point4 (10,6) and a new centre (20,20) give dx 5 and dy 3, so
		// point1 becomes (15,17), point4 (25,23), point3 (15,23) and point2 (25,17).
		final float dx = (getPoint4().getX() - point1.getX()) / 2;
		final float dy = (getPoint4().getY() - point1.getY()) / 2;

		// point1 and point4 move first, because point2 and point3 are rebuilt from their new
		// coordinates.
		point1.setPosition(centerPoint.x - dx, centerPoint.y - dy, false);
		point4.setPosition(centerPoint.x + dx, centerPoint.y + dy, false);
		point3.setPosition(point1.getX(), point4.getY());
		point2.setPosition(point4.getX(), point1.getY());

		// Notifications are posted only after all four corners are placed, so listeners see a
		// consistent rectangle.
		getPoint1().postPositionChangedNotification();
		getPoint2().postPositionChangedNotification();
		getPoint3().postPositionChangedNotification();
		getPoint4().postPositionChangedNotification();
		// The action name is set only while registration is enabled, and the group is closed
		// either way to match beginUndoGrouping.
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.setActionName("Move center point");
		}
		undoManager.endUndoGrouping();

	}

	public void setConnected(boolean b) {
		point1.setConnected(b);
		getPoint2().setConnected(b);
		getPoint3().setConnected(b);
		getPoint4().setConnected(b);
	}

	public void setEndPoint(PointModel newEndPoint) {
		// Only the old point4 is registered. setPoint4 registers its own entry as well when
		// registration is enabled, and calculateInternals then refreshes the geometry derived from
		// point4.
		if (getPoint4() == newEndPoint) {
			return;
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this,
					"Set Rect endPoint", //$NON-NLS-1$
					UndoEntry.setEndPoint, getPoint4()));
		}

		final PointModel oldEndPoint = getPoint4();
		final PointModel oldStartPoint = point1;

		this.setPoint4(newEndPoint);

		calculateInternals();
	}

	/**
	 * @param measureEndArc
	 *            the measureEndArc to set
	 */
	public void setMeasureEndArc(double measureEndArc) {
		// Equal values return early, so no undo entry is recorded for a no-op.
		if (measureEndArc == this.measureEndArc) {
			return;
		}
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.prepareWithInvocationTarget(new UndoEntry(this,
					"Set measureStartArc", //$NON-NLS-1$
					UndoEntry.setMeasureEndArc, this.measureEndArc));
		}
		this.measureEndArc = measureEndArc;
	}

	/**
	 * @param measureHeight1
	 *            the measureHeight1 to set
	 */
	public void setMeasureHeight1(double measureHeight1) {
		if (this.measureHeight1 == measureHeight1) {
			return;
		}
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.prepareWithInvocationTarget(new UndoEntry(this,
					"Set measureHeight1", //$NON-NLS-1$
					UndoEntry.setMeasureHeight1, this.measureHeight1));
		}
		this.measureHeight1 = measureHeight1;
	}

	/**
	 * @param measureLength1
	 *            the measureLength1 to set
	 */
	public void setMeasureLength1(double measureLength1) {
		// Unlike the arc and height setters, no undo entry is recorded here; only a changed value
		// is stored.
		if (this.measureLength1 == measureLength1) {
			return;
		}

		this.measureLength1 = measureLength1;
	}

	public void setIsManualEntry(boolean isManualEntry) {
		this.isManualEntry = isManualEntry;
	}

	/**
	 * 
	 * @param resultMeasurement
	 * @param distanceMeasurement
	 * @param value
	 * @param skipUndo
	 */
	public void setResultMeasurement(
			DistanceMeasurement resultMeasurement,
			DistanceMeasurement distanceMeasurement, double value,
			boolean skipUndo) {

		// When skipUndo is true, nothing is stored, not only the undo entry. A call with the same
		// resultMeasurement reference is also ignored.
		if ((skipUndo) || (this.resultMeasurement == resultMeasurement)) {
			return;
		}

		// The group brackets the entry and undoMeasurementValue, so one undo restores both.
		undoManager.beginUndoGrouping();

		// undo
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.prepareWithInvocationTarget(new UndoEntry(this,
					"Set resultMeasurement", //$NON-NLS-1$
					UndoEntry.setResultMeasurement, this.resultMeasurement,
					this.distanceMeasurement, this.measureValue));

			// The new and old distance measurements and values are passed together with this
			// shape's identifier.
			undoManager.undoMeasurementValue(distanceMeasurement,
					this.distanceMeasurement, value,
					this.measureValue, getIdentifier());

		}
		this.resultMeasurement = resultMeasurement;
		this.distanceMeasurement = distanceMeasurement;
		this.measureValue = value;

		undoManager.endUndoGrouping();
	}

	/**
	 * @param measureStartArc
	 *            the measureStartArc to set
	 */
	public void setMeasureStartArc(double measureStartArc) {
		if (measureStartArc == this.measureStartArc) {
			return;
		}
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.prepareWithInvocationTarget(new UndoEntry(this,
					"Set measureStartArc", //$NON-NLS-1$
					UndoEntry.setMeasureStartArc, this.measureStartArc));
		}
		this.measureStartArc = measureStartArc;
	}

	public void setOrientedArc(double orientedArc) {
		this.orientedArc = orientedArc;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		if (point1 != null)
			point1.setSelected(selected);
		if (getPoint2() != null)
			getPoint2().setSelected(selected);
		if (getPoint3() != null)
			getPoint3().setSelected(selected);
		if (getPoint4() != null)
			getPoint4().setSelected(selected);
	}

	public void setStartPoint(PointModel startPoint) {
		if (point1 == startPoint) {
			return;
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this,
					"Set Rect startPoint", //$NON-NLS-1$
					UndoEntry.setStartPoint, point1));
		}

		final PointModel oldStartPoint = point1;
		final PointModel oldEndPoint = getPoint2();
		this.point1 = startPoint;

		calculateInternals();
	}

	public void setThickness(double thickness) {
		// Unlike setWallThickness, this records no undo entry and does not skip an unchanged
		// value.
		this.thickness = thickness;
		calculateInternals();
		// Corners are told to invalidate after the internals are recomputed; all four must be
		// non-null.
		point1.postInvalidateCornersNotification();
		getPoint2().postInvalidateCornersNotification();
		getPoint3().postInvalidateCornersNotification();
		getPoint4().postInvalidateCornersNotification();
	}

	public void setWallColor(int color) {
		if (this.color == color) {
			return;
		}

		// The old colour is registered first, so undo restores it through this same setter.
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this,
					"Set wall color", //$NON-NLS-1$
					UndoEntry.setWallColor, this.color));
		}

		this.color = color;
	}

	public void setWallThickness(double wallThickness) {
		if (this.thickness == wallThickness) {
			return;
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			// The old thickness is stored so undo returns through this setter, which recomputes
			// the internals and notifies the corners again.
			undoManager.prepareWithInvocationTarget(new UndoEntry(this,
					"Set wall thickness value", //$NON-NLS-1$
					UndoEntry.setWallThickness, this.thickness));
		}
		this.thickness = wallThickness;

		calculateInternals();
		point1.postInvalidateCornersNotification();
		getPoint2().postInvalidateCornersNotification();
		getPoint3().postInvalidateCornersNotification();
		getPoint4().postInvalidateCornersNotification();
	}

	/**
	 * Corners are saved by identifier only, so fromJSON needs the same points in its map. The
	 * length and height keys are written only when positive, and reading defaults them to 0, so
	 * the value survives a round trip. "circular" is written only when true. On a JSONException
	 * the partly filled object is still returned.
	 */
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put("identifier", identifier);

			// point1
			String point1Id = point1.getIdentifier();
			result.put("point1.identifier", point1Id);

			// point2
			String point2Id = getPoint2().getIdentifier();
			result.put("point2.identifier", point2Id);

			// point3
			String point3Id = getPoint3().getIdentifier();
			result.put("point3.identifier", point3Id);

			// point4
			String point4Id = getPoint4().getIdentifier();
			result.put("point4.identifier", point4Id);

			result.put("color", color);
			result.put("thickness", thickness);

			if (name != null)
				result.put("name", name);

			result.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
			result.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
			if (measureLength1 > 0d)
				result.put("measureValue1", measureLength1);
			if (measureHeight1 > 0d)
				result.put("measureHeight1", measureHeight1);

			result.put("measureStartArc", measureStartArc);
			result.put("measureEndArc", measureEndArc);

			result.put("measurementType", measurementType);
			result.put("isManualEntry", isManualEntry);

			if (circular) {
				result.put("circular", circular);
			}

		} catch (JSONException e) {
			Log.e("WallRectModel ", "JSONException ", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	@Override
	public String toString() {
		// Shows the identifier with the positions of point1 and point3.
		return String.format("<WallRectModel: 0x%s %s - %s>", identifier,
				MathUtils.StringFromCGPoint(point1.getPosition()),
				MathUtils.StringFromCGPoint(point3.getPosition()));
	}

	private void calculateInternals() {
		// The centre and vector come from the diagonal point1–point4, so both must be set.
		centerPoint = new CGPoint((point1.getX() + point4.getX()) / 2,
				(point1.getY() + point4.getY()) / 2);
		wallVector = new CGVector(point1.getPosition(), point4.getPosition());
		wallLength = MathUtils.CGVectorLength(wallVector);
		// Zero length means point1 and point4 coincide; the defaults avoid dividing by zero in the
		// normalization.
		if (wallLength <= 0d) {
			wallArc = 0d;
			orientedArc = 0d;
			normalizedVector = new CGVector(1d, 0d);
		} else {
			normalizedVector = new CGVector(wallVector);
			MathUtils.CGVectorMultiply(normalizedVector, 1.0 / wallLength);
			wallArc = MathUtils.ArcFromVector(wallVector, wallLength);
			orientedArc = wallArc;
			// Folds angles in the second and third quadrants by half a turn so that orientedArc
			// never points leftward. Example: 3π/4 becomes 7π/4, and 5π/4 becomes π/4.
			// orientedVector() returns the wall vector reversed whenever the two angles differ.
			if ((orientedArc >= (Math.PI / 2.0)) && (orientedArc < Math.PI)) {
				orientedArc = orientedArc + Math.PI;
			} else if ((wallArc >= Math.PI) && (wallArc < 3.0 * Math.PI / 2.0)) {
				orientedArc = orientedArc - Math.PI;
			}
		}
		invalidateCorners();
	}

	private int getZOrder() {
		// Ranks 3 for selected, 2 for connected and aligned, 1 for connected and 0 otherwise; with
		// isConnected as declared in this class returning false, only 3 and 0 occur.
		if (isSelected()) {
			return 3;
		}
		if (isConnected() && isAligned()) {
			return 2;
		}
		if (isConnected() && !isSelected()) {
			return 1;
		}
		return 0;
	}

	/**
	 * A sortOrder of zero or less reverses the order, and the case is chosen by its absolute
	 * value. SORT_BY_CREATED compares rhs to lhs, so it puts the newest first by default. A null
	 * date throws.
	 */
	public static Comparator<WallRectModel> getComparator(final int sortOrder) {
		return new Comparator<WallRectModel>() {
			@Override
			public int compare(WallRectModel lhs, WallRectModel rhs) {
				int result = 0;
				// Example: sortOrder −1 sorts names from Z to A. A sortOrder of 0, or with an
				// absolute value above 3, matches no case and leaves every pair equal.
				switch (Math.abs(sortOrder)) {
				case SORT_BY_NAME:
					result = lhs.getName().compareTo(rhs.getName());
					break;
				case SORT_BY_CREATED:
					result = rhs.createdDate.compareTo(lhs.createdDate);
					break;
				case SORT_BY_MODIFIED:
					result = lhs.modifiedDate.compareTo(rhs.modifiedDate);
					break;
				}
				if (sortOrder <= 0) {
					result = -result;
				}
				return result;
			}
		};
	}

	public boolean isConnected() {
		return false;
	}

	@Override
	public void undoStackChangedNotification() {
	}

	/**
	 * @return the point3
	 */
	public PointModel getPoint3() {
		return point3;
	}

	/**
	 * @param point3
	 *            the point3 to set
	 */
	public void setPoint3(PointModel point3) {

		// Only the reference changes; the undo entry holds the old point and the derived geometry
		// is not recomputed.
		if (this.point3 == point3) {
			return;
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this,
					"Set Rect Point 3", //$NON-NLS-1$
					UndoEntry.setPoint3, this.point3));
		}

		this.point3 = point3;
	}

	public void setPoint1(PointModel point1) {

		if (this.point1 == point1) {
			return;
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			// Registered under the setStartPoint code, so undo goes through setStartPoint, which
			// also runs calculateInternals.
			undoManager.registerUndoWithTarget(new UndoEntry(this,
					"Set Rect Point 1", //$NON-NLS-1$
					UndoEntry.setStartPoint, this.point1));
		}

		this.point1 = point1;
	}

	/**
	 * @return the point4
	 */
	public PointModel getPoint4() {
		return point4;
	}

	/**
	 * @param point4
	 *            the point4 to set
	 */
	public void setPoint4(PointModel point4) {
		if (this.point4 == point4) {
			return;
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this,
					"Set Rect Point 4", //$NON-NLS-1$
					UndoEntry.setPoint4, this.point4));
		}

		this.point4 = point4;
	}

	public static double getDistance(CGPoint pt, PointModel p1) {

		// A null input yields Integer.MAX_VALUE, so any below-threshold test against it fails.
		if (pt == null || p1 == null)
			return Integer.MAX_VALUE;

		CGPoint p2 = new CGPoint(p1.getX(), p1.getY());

		double d = Math.sqrt((pt.x - p2.x) * (pt.x - p2.x) + (pt.y - p2.y)
				* (pt.y - p2.y));
		return d;
	}

	// distance between point pt and the line segment p1-p2
	public static double getDistance(CGPoint p1, CGPoint p2, CGPoint pt) {

		float ptX = pt.x;
		float ptY = pt.y;

		float x1, x2, y1, y2;
		x1 = p1.x;
		y1 = p1.y;

		// A null p2 is treated as the origin.
		if (p2 != null) {
			x2 = p2.x;
			y2 = p2.y;
		} else {
			x2 = 0;
			y2 = 0;
		}

		float A = ptX - x1;
		float B = ptY - y1;
		float C = x2 - x1;
		float D = y2 - y1;

		// A non-positive dot product at p1 means the foot lies before p1, so the distance is to
		// p1. If the dot at p2 is positive, the foot lies past p2 and the distance is to p2.
		// Otherwise the squared projection is subtracted to get the perpendicular distance.
		// Example: p1 (0,0), p2 (10,0), pt (5,3) gives param 2500/100 = 25 and √(25 + 9 − 25) = 3.
		float dot = A * C + B * D;
		// When p1 equals p2 the first dot is 0, so the division never runs with len_sq 0.
		float len_sq = C * C + D * D;
		float param = 0;
		if (dot > 0) {
			A = ptX - x2;
			B = ptY - y2;
			dot = A * C + B * D;
			if (dot > 0) {
				param = 0;
			} else {
				param = dot * dot / len_sq;
			}
		}

		float dx = A * A + B * B - param;
		// Float rounding can drive the difference slightly below zero; clamping keeps sqrt from
		// returning NaN.
		if (dx < 0)
			dx = 0;

		return Math.sqrt(dx);
	}

	private boolean isEdgeTouched(CGPoint pos, CGPoint p1, CGPoint p2,
			final float dasSlop) {
		double d = getDistance(pos, p1, p2);
		return dasSlop > d;
	}

	/**
	 * @param point
	 *            the point2 to set
	 */
	public void setPoint2(PointModel point) {
		if (point2 == point) {
			return;
		}

		// The old reference is registered for undo; no geometry is recomputed.
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this,
					"Set Rect Point 2", //$NON-NLS-1$
					UndoEntry.setPoint2, this.point2));
		}

		this.point2 = point;
	}

	public void setRectPositions(PointModel p1, PointModel p2, PointModel p3,
			PointModel p4) {
		// The same four references return without an undo entry. Otherwise the previous four are
		// registered, then the references are replaced without recomputing the derived geometry.
		if ((point1 == p1) && (point2 == p2) && (point3 == p3)
				&& (point4 == p4)) {
			return;
		}

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this,
					"Move Rect points", //$NON-NLS-1$
					UndoEntry.setAllPoints, this.point1, this.point2,
					this.point3, this.point4));
		}

		this.point1 = p1;
		this.point2 = p2;
		this.point3 = p3;
		this.point4 = p4;
	}

	public void attachWallToPoints() {
	}

	/**
	 * @return the measurementType
	 */
	public int getMeasurementType() {
		return measurementType;
	}

	/**
	 * @param measurementType
	 *            the measurementType to set
	 */
	public void setMeasurementType(int measurementType) {
		this.measurementType = measurementType;
	}

	/**
	 * Used by the constructors and as the fallback in fromJSON.
	 */
	public static int getDefaultWallColor() {
		return -334806;
	}
}
