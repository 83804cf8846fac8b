/*
 * Models one wall of a plan as a segment between two PointModel endpoints that other walls can
 * share. The wall also holds a thickness, per-side measurements, texture names, attached objects
 * and notes, and reads and writes all of it as JSON. Geometry flows one way: endpoint changes
 * through setStartPoint, setEndPoint or onPositionChanged, and thickness changes, run
 * calculateInternals. That derives centre, vector, length and angles, then resets the four corners
 * and both cached paths. calculatePath later cuts the ends against neighbouring walls found
 * through the WallsContainer, and drawWallFillPath reruns it lazily. Walls at a joint read each
 * other's corner fields, so one wall's outline depends on the corners its neighbours hold at that
 * moment.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.Log;

import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.enums.WallTouchPos;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.utils.Colors;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.UndoManager;
import com.pdfjet.Font;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallModel extends BasePlanModel
        implements PointModel.OnPointChangeListener,
        Comparable<WallModel>,
        UndoManager.UndoManagerWillCloseUndoGroupNotification,
        UndoManager.UndoManagerUndoStackChangedNotification {

    private static final String TAG = "WallModel";
    /**
     * Shared paints used only when drawing energy objects into a thumbnail; drawObject sets their
     * alpha each time, and drawObjectEnergy sets their width and colours on each use, so their
     * state carries over between calls.
     */
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint paintFont = new TextPaint();
    /**
     * Sort keys for getComparator; the caller passes one of these, positive or negated, to choose
     * both the key and the direction.
     */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED = 3;
    /**
     * Palette the wall colour starts from; getDefaultWallColor takes element 0, so the array must
     * not be empty.
     */
    public static final int[] wallColors = Colors.array();

    private PointModel endPoint;
    private CGPoint centerPoint;
    private CGVector wallVector;
    private CGVector normalizedVector;
    private Date createdDate;
    private Date modifiedDate;
    /**
     * Timestamp carried through undo: undoManagerWillCloseUndoGroupNotification stamps the current
     * time when a group closes and records the previous value, so undoing the group also rolls
     * this date back.
     */
    private Date undoDate;
    private String identifier;
    private String name;
    private String projectIdentifier;
    private boolean fromFloorPlan;
    /**
     * Angle of wallVector as returned by MathUtils.ArcFromVector; arcFromPoint and the corner code
     * treat this value and the value turned by π as the two directions of the wall.
     */
    private double wallArc;
    private double wallLength;
    /**
     * wallArc folded out of the range from π/2 up to 3π/2: angles from π/2 up to π get π added,
     * angles from π up to 3π/2 get π subtracted, so 3π/4 becomes 7π/4 and 5π/4 becomes π/4.
     * orientedVector flips the wall vector whenever this differs from wallArc.
     */
    private double orientedArc;
    private double thickness;
    /**
     * Entered lengths for side 1 and side 2; 0 means no measurement, which switches off the lock
     * in isMeasureLock1/2, the bracket test in isShowBrackets1/2 and the key in toJSON.
     */
    private double measureLength1;
    private double measureLength2;
    private double measureHeight1;
    private double measureHeight2;
    /**
     * Suspended heights per side, top and bottom; fromJSON and fromWallJSON round them through
     * float on load, and toJSON writes only positive values.
     */
    private double suspendedHeightTop1;
    private double suspendedHeightTop2;
    private double suspendedHeightBottom1;
    private double suspendedHeightBottom2;
    private String wallTextureImageName1;
    private String wallTextureImageName2;
    /**
     * Lock flags per side; they only count while the matching entered length is positive, which
     * both isMeasureLock1/2 and toJSON check.
     */
    private boolean measureLock1;
    private boolean measureLock2;
    private double measureStartArc;
    private double measureEndArc;
    /**
     * selected and connected feed getZOrder, and setSelected and setConnected copy them onto both
     * endpoints.
     */
    private boolean selected;
    private boolean connected;
    private boolean circular;
    private boolean modified;
    private Bitmap thumbImage;
    private CGPoint contentOffset;
    private File imagesFolder;
    private File audioFolder;
    // coordinates from the intersection of two walls
    private CGPoint ps1;
    /**
     * ps1 and pe1 lie on the face reached by adding the perpendicular of wallVector to the
     * endpoints, ps2 and pe2 on the face reached by subtracting it; invalidateCorners sets them
     * square and calculatePath may move them onto the faces of neighbouring walls.
     */
    private CGPoint pe1;
    private CGPoint ps2;
    private CGPoint pe2;
    /**
     * Cached outlines; invalidateCorners rewinds both, and an empty fillPath is what tells
     * drawWallFillPath to rebuild them through calculatePath.
     */
    private final Path fillPath;
    private final Path strokePath;
    /**
     * Angle between this wall and its widest neighbour at each end, made non-negative by
     * calculatePath; invalidateCorners resets both to 0.
     */
    private double startArc;
    private double endArc;
    private int color;


    private WallSideModel wallSideModel;
    private boolean isDeleted;
    private PointModel startPoint;
    private UndoManager undoManager;
    private UndoManager noteUndoManager;
    /**
     * Lookup that turns the wall identifiers stored on a point into WallModel objects;
     * getWallsAtPoint and getMaxWallThicknessOfWallsFromPoint dereference it whenever a point
     * lists a wall other than this one.
     */
    private WallsContainer wallsContainer;
    private DistanceMeasurement distanceMeasurement;
    private boolean isWallDrag;
    private Font thermalHeader;
    /**
     * Scratch rectangle for the thumbnail code: createWallThumbImage draws the background with it,
     * then each door, window and energy drawing overwrites it.
     */
    private RectF rect;
    private boolean deleteFlag;
    private WallSlopeModel wallSlopeInfoModel;
    private CGPoint originalLeftCenterPoint;
    private CGPoint originalLeftTopPoint;
    private CGPoint originalLeftBottomPoint;
    private CGPoint originalRightCenterPoint;
    private CGPoint originalRightTopPoint;
    private CGPoint originalRightBottomPoint;

    /**
     * Stores each note's offsets from the wall: x is copied and y is measured back from d. For d =
     * 2500 and a note at y = 2000, the stored y offset is 500. refreshNotePositions and
     * calculatePreviousPositions later use these offsets.
     */
    public void calculateNotePositions(double d) {
        for (NoteModel next : getAllNotes()) {
            next.setyFromWall(d - ((double) next.getPosition().y));
            next.setxFromWall(next.getPosition().x);
        }
    }

    public Font getThermalHeader() {
        return this.thermalHeader;
    }

    public void setThermalHeader(Font font) {
        this.thermalHeader = font;
    }

    public boolean isFromFloorPlan() {
        return this.fromFloorPlan;
    }

    public void setFromFloorPlan(boolean z) {
        this.fromFloorPlan = z;
    }

    private final ArrayList<ObjectModel> allWallObjects;

    /**
     * Rebuilds a wall from its toJSON form and resolves its endpoints by identifier in pointsMap.
     * Returns null when the object is null, when identifier or either endpoint identifier is
     * missing (getString throws), or when an endpoint identifier is not in the map. Optional keys
     * fall back to the constructor's values or to 0. Before returning, the wall is attached to
     * both points and its geometry is computed.
     */
    public static WallModel fromJSON(JSONObject jsonObject, UndoManager undoManager, int version, HashMap<String, PointModel> pointsMap, WallsContainer wallsContainer, boolean fromFloorPlan) {
        if (jsonObject == null) {
            return null;
        }
        try {
            WallModel wallModel = new WallModel(undoManager);
            wallModel.undoManager = undoManager;
            wallModel.identifier = jsonObject.getString("identifier");
            wallModel.startPoint = pointsMap.get(jsonObject.getString("startPoint.identifier"));
            wallModel.endPoint = pointsMap.get(jsonObject.getString("endPoint.identifier"));
            wallModel.name = jsonObject.optString("name");
            if (wallModel.startPoint == null || wallModel.endPoint == null) {
                return null;
            }
            // Colours are forced opaque by Colors.opaque; a missing key takes the first palette
            // entry.
            wallModel.color = Colors.opaque(jsonObject.optInt("color", getDefaultWallColor()));
            // Passing the field as the fallback keeps the constructor's thickness of 200 when the
            // key is absent.
            wallModel.thickness = jsonObject.optDouble("thickness", wallModel.thickness);
            wallModel.measureLength1 = jsonObject.optDouble("measureValue1", 0.0d);
            wallModel.measureLength2 = jsonObject.optDouble("measureValue2", 0.0d);
            wallModel.measureStartArc = jsonObject.optDouble("measureStartArc", 0.0d);
            wallModel.measureEndArc = jsonObject.optDouble("measureEndArc", 0.0d);
            wallModel.measureHeight1 = jsonObject.optDouble("measureHeight1", 0.0d);
            wallModel.measureHeight2 = jsonObject.optDouble("measureHeight2", 0.0d);
            // Suspended heights pass through float, so after loading they carry only float
            // precision although the fields are double.
            wallModel.suspendedHeightTop1 = (double) ((float) jsonObject.optDouble("suspendedHeightTop1", 0.0d));
            wallModel.suspendedHeightTop2 = (double) ((float) jsonObject.optDouble("suspendedHeightTop2", 0.0d));
            wallModel.suspendedHeightBottom1 = (double) ((float) jsonObject.optDouble("suspendedHeightBottom1", 0.0d));
            wallModel.suspendedHeightBottom2 = (double) ((float) jsonObject.optDouble("suspendedHeightBottom2", 0.0d));
            wallModel.setWallTextureImageNameForSide1WithoutUndo(jsonObject.optString("wallTextureImageNameSide1"));
            wallModel.setWallTextureImageNameForSide2WithoutUndo(jsonObject.optString("wallTextureImageNameSide2"));
            wallModel.measureLock1 = jsonObject.optBoolean("measureLock1");
            wallModel.measureLock2 = jsonObject.optBoolean("measureLock2");
            // The WallModel(UndoManager) constructor always creates both helper models, so these
            // blocks run on every load; a missing key hands optDouble's NaN to the setter.
            if (wallModel.wallSideModel != null) {
                wallModel.wallSideModel.setWallSideLengthWithoutUndo(jsonObject.optDouble("wallSideLength"));
                wallModel.wallSideModel.setWallSideLeftOffset(jsonObject.optDouble("wallLeftOffset"));
                wallModel.wallSideModel.setWallSideRightOffset(jsonObject.optDouble("wallRightOffset"));
                wallModel.wallSideModel.setWallSideLeftOffset2(jsonObject.optDouble("wallLeftOffset2"));
                wallModel.wallSideModel.setWallSideRightOffset2(jsonObject.optDouble("wallRightOffset2"));
            }
            if (wallModel.wallSlopeInfoModel != null) {
                // optJSONObject yields null both for a missing key and for the empty string toJSON
                // writes in place of an absent point, so WallViewPointModel.fromJSON may be handed
                // null here.
                wallModel.wallSlopeInfoModel.setOriginalRightCenterPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightCenterPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalRightTopPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightTopPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalRightBottomPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightBottomPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftCenterPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftCenterPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftTopPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftTopPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftBottomPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftBottomPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalRightCenterPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightCenterPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalRightTopPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightTopPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalRightBottomPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightBottomPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftCenterPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftCenterPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftTopPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftTopPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftBottomPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftBottomPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setReferenceWallLengthWithoutUndo((float) jsonObject.optDouble("referenceWallLength"));
            }
            wallModel.circular = jsonObject.optBoolean("circular");
            // Objects come from the objects array and, only when that key is absent or not an
            // array, from allObjects; entries whose parse returns null are dropped.
            JSONArray objectsArray = jsonObject.optJSONArray("objects");
            if (objectsArray == null) {
                objectsArray = jsonObject.optJSONArray("allObjects");
            }
            if (objectsArray != null) {
                for (int index = 0; index < objectsArray.length(); index++) {
                    ObjectModel objectModel = ObjectModel.fromJSON(objectsArray.optJSONObject(index), undoManager, version, wallModel.identifier);
                    if (objectModel != null) {
                        wallModel.allWallObjects.add(objectModel);
                    }
                }
            }
            // The stored flag is read first and then forced to true when the caller loads from a
            // floor plan; a false argument never clears a stored true.
            wallModel.fromFloorPlan = jsonObject.optBoolean("fromFloorPlan", false);
            if (fromFloorPlan) {
                wallModel.setFromFloorPlan(fromFloorPlan);
            }
            JSONArray notesArray = jsonObject.optJSONArray("notes");
            if (notesArray != null) {
                for (int index = 0; index < notesArray.length(); index++) {
                    JSONObject noteObject = notesArray.optJSONObject(index);
                    NoteModel noteModel;
                    // Floor-plan notes go through a separate parser that also takes the images
                    // folder; other notes are parsed with the file version.
                    if (fromFloorPlan) {
                        noteModel = NoteModel.fromFloorPlanJSON(noteObject, undoManager, wallModel.getImagesFolder());
                    } else {
                        noteModel = NoteModel.fromJSON(noteObject, undoManager, version);
                    }
                    if (noteModel != null) {
                        // Each note, and each to-do inside a to-do note, is stamped with this
                        // wall's identifier.
                        noteModel.setWallIdentifier(wallModel.identifier);
                        wallModel.allNotes.add(noteModel);
                        if (noteModel.getNoteType() == NoteType.Todos) {
                            for (NoteTodoModel todo : noteModel.getTodos()) {
                                todo.setWallIdentifier(wallModel.identifier);
                            }
                        }
                    }
                }
            }
            // Version 0 data always gets thickness 200, overriding any stored thickness.
            if (version == 0) {
                wallModel.thickness = 200.0d;
            }
            // Attachment to the shared points comes after the getString calls that can throw, so a
            // JSONException from them leaves the points untouched.
            wallModel.wallsContainer = wallsContainer;
            wallModel.startPoint.attachWall(wallModel);
            wallModel.endPoint.attachWall(wallModel);
            // Only the vector, length, angles and square corners exist after this; the cut outline
            // is built on the first draw.
            wallModel.calculateInternals();
            return wallModel;
        } catch (JSONException e) {
            Log.e("WallModel ", "JSONException ", e);
            return null;
        }
    }

    /**
     * Loads a wall on its own, without a plan. The endpoints are two new points from (500,200) to
     * (1672,200), a horizontal wall 1172 units long, and wallsContainer stays null. Unlike
     * fromJSON, it reads the created and modified dates and sets undoDate to the modified date. It
     * ignores colour, locks, circular and fromFloorPlan, and parses objects and notes as version
     * 0.
     */
    public static WallModel fromWallJSON(JSONObject jsonObject, UndoManager undoManager) {
        if (jsonObject == null) {
            return null;
        }
        try {
            WallModel wallModel = new WallModel(undoManager);
            wallModel.identifier = jsonObject.getString("identifier");
            wallModel.name = jsonObject.optString("name");
            wallModel.suspendedHeightTop1 = (double) ((float) jsonObject.optDouble("suspendedHeightTop1", 0.0d));
            wallModel.suspendedHeightTop2 = (double) ((float) jsonObject.optDouble("suspendedHeightTop2", 0.0d));
            wallModel.suspendedHeightBottom1 = (double) ((float) jsonObject.optDouble("suspendedHeightBottom1", 0.0d));
            wallModel.suspendedHeightBottom2 = (double) ((float) jsonObject.optDouble("suspendedHeightBottom2", 0.0d));
            wallModel.startPoint = new PointModel(new CGPoint(500.0f, 200.0f), null);
            wallModel.endPoint = new PointModel(new CGPoint(1672.0f, 200.0f), null);
            wallModel.createdDate = JsonUtils.dateFromRfc3339(jsonObject.optString("createdDate"));
            wallModel.modifiedDate = JsonUtils.dateFromRfc3339(jsonObject.optString("modifiedDate"));
            wallModel.undoDate = wallModel.modifiedDate;
            wallModel.thickness = jsonObject.optDouble("thickness", wallModel.thickness);
            wallModel.measureLength1 = jsonObject.optDouble("measureValue1", 0.0d);
            wallModel.measureLength2 = jsonObject.optDouble("measureValue2", 0.0d);
            wallModel.measureStartArc = jsonObject.optDouble("measureStartArc", 0.0d);
            wallModel.measureEndArc = jsonObject.optDouble("measureEndArc", 0.0d);
            wallModel.measureHeight1 = jsonObject.optDouble("measureHeight1", 0.0d);
            wallModel.measureHeight2 = jsonObject.optDouble("measureHeight2", 0.0d);
            wallModel.setWallTextureImageNameForSide1WithoutUndo(jsonObject.optString("wallTextureImageNameSide1"));
            wallModel.setWallTextureImageNameForSide2WithoutUndo(jsonObject.optString("wallTextureImageNameSide2"));
            if (wallModel.wallSideModel != null) {
                wallModel.wallSideModel.setWallSideLengthWithoutUndo(jsonObject.optDouble("wallSideLength"));
                wallModel.wallSideModel.setWallSideLeftOffset(jsonObject.optDouble("wallLeftOffset"));
                wallModel.wallSideModel.setWallSideRightOffset(jsonObject.optDouble("wallRightOffset"));
                wallModel.wallSideModel.setWallSideLeftOffset2(jsonObject.optDouble("wallLeftOffset2"));
                wallModel.wallSideModel.setWallSideRightOffset2(jsonObject.optDouble("wallRightOffset2"));
            }
            if (wallModel.wallSlopeInfoModel != null) {
                wallModel.wallSlopeInfoModel.setOriginalRightCenterPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightCenterPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalRightTopPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightTopPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalRightBottomPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightBottomPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftCenterPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftCenterPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftTopPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftTopPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftBottomPoint(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftBottomPoint"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalRightCenterPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightCenterPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalRightTopPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightTopPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalRightBottomPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("rightBottomPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftCenterPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftCenterPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftTopPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftTopPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setOriginalLeftBottomPointSecond(WallViewPointModel.fromJSON(jsonObject.optJSONObject("leftBottomPointSecond"), undoManager));
                wallModel.wallSlopeInfoModel.setReferenceWallLengthWithoutUndo((float) jsonObject.optDouble("referenceWallLength"));
            }
            JSONArray objectsArray = jsonObject.optJSONArray("objects");
            if (objectsArray == null) {
                objectsArray = jsonObject.optJSONArray("allObjects");
            }
            if (objectsArray != null) {
                for (int i = 0; i < objectsArray.length(); i++) {
                    ObjectModel objectModel = ObjectModel.fromJSON(objectsArray.optJSONObject(i), undoManager, 0, wallModel.identifier);
                    if (objectModel != null) {
                        wallModel.allWallObjects.add(objectModel);
                    }
                }
            }
            JSONArray notesArray = jsonObject.optJSONArray("notes");
            if (notesArray != null) {
                for (int i = 0; i < notesArray.length(); i++) {
                    NoteModel noteModel = NoteModel.fromJSON(notesArray.optJSONObject(i), undoManager, 0);
                    if (noteModel != null) {
                        noteModel.setWallIdentifier(wallModel.identifier);
                        wallModel.allNotes.add(noteModel);
                        if (noteModel.getNoteType() == NoteType.Todos) {
                            for (NoteTodoModel todo : noteModel.getTodos()) {
                                todo.setWallIdentifier(wallModel.identifier);
                            }
                        }
                    }
                }
            }
            // Only this wall is attached to these new points, so corner calculation finds no
            // neighbours and never needs the missing container; the wall keeps square ends.
            wallModel.startPoint.attachWall(wallModel);
            wallModel.endPoint.attachWall(wallModel);
            wallModel.calculateInternals();
            return wallModel;
        } catch (JSONException e) {
            Log.e("WallModel ", "JSONException ", e);
            return null;
        }
    }

    /**
     * First palette entry, used by fromJSON and by both standalone constructors.
     */
    public static int getDefaultWallColor() {
        return wallColors[0];
    }

    /**
     * Creates a named wall with a new UndoManager, marked modified, with createdDate and undoDate
     * pointing at the same Date as modifiedDate. It uses the name constructor, which leaves
     * endpoints, vectors and corners unset, so endpoints must be assigned before any geometry
     * method runs.
     */
    static public WallModel newInstance(String name) {
        final WallModel wall = new WallModel(name, new UndoManager());
        wall.setName(name);
        wall.setModified(true);
        wall.setCreatedDate(wall.getModifiedDate());
        wall.setContentOffset(new CGPoint(1443f, 1020f));
        // Replaces the slope model made by the constructor with one bound to the same undo
        // manager, fetched through getUndoManager.
        wall.setWallSlopeInfoModel(new WallSlopeModel(wall.getUndoManager()));
        wall.undoDate = wall.modifiedDate;
        return wall;
    }

    public String getWallTextureImageName1() {
        return wallTextureImageName1;
    }

    public String getWallTextureImageName2() {
        return wallTextureImageName2;
    }

    /**
     * Records the previous name for undo, then assigns. The early return compares references, so
     * an equal string held in a different object still records an entry. With registration
     * disabled the name still changes, but no entry is kept.
     */
    public void setWallTextureImageNameForSide1(String imageName) {
        if (wallTextureImageName1 == imageName) {
            return;
        }
        getUndoManager().beginUndoGrouping();
        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this, "Set imageNameSide1", UndoEntry.setWallTextureForSide1, wallTextureImageName1));
        }
        getUndoManager().endUndoGrouping();
        wallTextureImageName1 = imageName;
    }

    public boolean isWallDrag() {
        return isWallDrag;
    }

    public void setWallDrag(boolean wallDrag) {
        isWallDrag = wallDrag;
    }

    /**
     * Loading path: sets the name without touching the undo manager, so reading a file leaves
     * nothing on the undo stack.
     */
    public void setWallTextureImageNameForSide1WithoutUndo(String imageName) {
        wallTextureImageName1 = imageName;
    }

    /**
     * Side 2 counterpart of setWallTextureImageNameForSide1, with its own undo action code.
     */
    public void setWallTextureImageNameForSide2(String imageName) {
        if (wallTextureImageName2 == imageName) {
            return;
        }
        getUndoManager().beginUndoGrouping();
        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this, "Set imageNameSide2", UndoEntry.setWallTextureForSide2, wallTextureImageName2));
        }
        getUndoManager().endUndoGrouping();
        wallTextureImageName2 = imageName;
    }

    public void setWallTextureImageNameForSide2WithoutUndo(String imageName) {
        wallTextureImageName2 = imageName;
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

    public WallSideModel getWallSideModel() {
        return wallSideModel;
    }

    public void setWallSideModel(WallSideModel wallSideModel) {
        this.wallSideModel = wallSideModel;
    }

    public String getName() {
        // Never returns null, which lets getComparator compare names without a null check.
        if (name == null) {
            return "";
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getThumbImage() {
        return thumbImage;
    }

    public void setThumbImage(Bitmap image) {
        if (this.thumbImage != null && this.thumbImage != image) {
            this.thumbImage = null;
        }

        thumbImage = image;
    }

    public CGPoint getContentOffset() {
        return contentOffset;
    }

    public void setContentOffset(CGPoint contentOffset) {
        this.contentOffset = contentOffset != null ? contentOffset.copy() : null;
    }

    public File getImagesFolder() {
        return imagesFolder;
    }

    public File getAudioFolder() {
        return audioFolder;
    }

    /**
     * Pushes the folder to every note present now; notes added later are not updated by this call.
     */
    public void setImagesFolder(File folder) {
        imagesFolder = folder;
        for (NoteModel note : allNotes) {
            note.setImagesFolder(imagesFolder);
        }
    }

    /**
     * Same as setImagesFolder, but for the audio folder.
     */
    public void setAudioFolder(File folder) {
        audioFolder = folder;
        for (NoteModel note : allNotes) {
            note.setAudioFolder(audioFolder);
        }
    }

    /**
     * Changes the date only while undo registration is enabled and the value differs, recording
     * the old date first; with registration disabled the call does nothing.
     */
    public void setUndoDate(Date undoDate) {
        final UndoManager undoMgr = getUndoManager();

        if (this.undoDate != undoDate && undoMgr.isUndoRegistrationEnabled()) {
            final UndoEntry undoEntry = new UndoEntry(this, "set undo date", UndoEntry.setUndoDate, this.undoDate);
            undoMgr.registerUndoWithTarget(undoEntry);
            this.undoDate = undoDate;
        }
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * modifiedDate is set to the current time on every call, including when the flag is cleared.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (modified) {
            modifiedDate = new Date();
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
     * Creates a wall between two points and attaches it to both. A null endPt becomes a copy of
     * startPt, giving a zero-length wall that isValid reports as invalid until the end moves; for
     * that wall, calculateInternals sets the angles to 0 and the unit vector to (1,0).
     */
    public WallModel(final PointModel startPt, final PointModel endPt, boolean splitWall, final UndoManager undoMgr,
                     final WallsContainer wallsContainer) {

        this(undoMgr);

        identifier = JsonUtils.createIdentifier();
        startPoint = startPt;
        wallSideModel = new WallSideModel();
        wallSideModel.setWall(this);
        // New side and slope models replace the ones the delegated constructor already made.
        wallSlopeInfoModel = new WallSlopeModel(undoMgr);
        startPoint.attachWall(this);

        PointModel endPoint1 = endPt;
        if (endPt == null) {
            endPoint1 = startPoint.copy();
        }

        endPoint = endPoint1;
        endPoint.attachWall(this);

        this.wallsContainer = wallsContainer;

        calculateInternals();
    }

    public WallSlopeModel getWallSlopeInfoModel() {
        return wallSlopeInfoModel;
    }

    public void setWallSlopeInfoModel(WallSlopeModel slopeModel) {
        this.wallSlopeInfoModel = slopeModel;
    }


    /**
     * Base constructor: thickness 200, zero measurements, unit vector (1,0), empty paths and
     * lists, and linked side and slope models, but no endpoints. Callers must set startPoint and
     * endPoint before any geometry call.
     */
    public WallModel(UndoManager undoMgr) {
        identifier = JsonUtils.createIdentifier();
        undoManager = undoMgr;
        thickness = 200;
        measureLength1 = 0;
        measureLength2 = 0;
        measureStartArc = 0;
        measureEndArc = 0;
        selected = false;
        connected = false;
        wallSlopeInfoModel = new WallSlopeModel(undoMgr);
        wallSideModel = new WallSideModel();
        wallSideModel.setWall(this);
        wallLength = 0;
        wallArc = 0;
        orientedArc = 0;
        normalizedVector = new CGVector(1, 0);
        endArc = 0;
        startArc = 0;
        fillPath = new Path();
        strokePath = new Path();
        color = getDefaultWallColor();
        allWallObjects = new ArrayList<>();
        allNotes = new ArrayList<>();
    }

    /**
     * Constructor used by newInstance: name, thickness 200, a stored length of 2450 and zeroed
     * suspended heights; endpoints, vectors and corners stay unset.
     */
    public WallModel(String name, UndoManager undoManager) {
        identifier = JsonUtils.createIdentifier();
        this.name = name;
        this.undoManager = undoManager;

        thickness = 200;
        wallLength = 2450;
        suspendedHeightTop1 = suspendedHeightTop2 = suspendedHeightBottom1 = suspendedHeightBottom2 = 0.0;

        fillPath = new Path();
        strokePath = new Path();
        wallSlopeInfoModel = new WallSlopeModel(undoManager);
        wallSideModel = new WallSideModel();
        color = getDefaultWallColor();
        allWallObjects = new ArrayList<>();
        allNotes = new ArrayList<>();
    }

    /**
     * Appends the cached outline to the caller's paths, rebuilding it first when invalidateCorners
     * has emptied it. A zero-length wall adds nothing, and either target may be null to skip it.
     */
    public void drawWallFillPath(final Path fillPathTarget, final Path strokePathTarget) {
        if (!isValid()) {
            return;
        }
        if (fillPath.isEmpty()) {
            calculatePath();
        }

        if (fillPathTarget != null) {
            fillPathTarget.addPath(fillPath);
        }

        if (strokePathTarget != null) {
            strokePathTarget.addPath(strokePath);
        }
    }

    /**
     * Rebuilds the fill and stroke outlines, cutting each end against the neighbouring walls. It
     * reads the neighbours' current ps/pe fields, so whatever corners they hold at call time shape
     * this wall's ends.
     */
    public void calculatePath() {
        fillPath.rewind();
        strokePath.rewind();
        if (!isValid()) {
            return;
        }

        // I compute:
        // 1) direzione corrente del muro
        // 2) p1-p2:   coordinate vere del muro
        // 3) computo i muri adiacenti ad ogni estremo del muro, quindi
        //     walls[0] muro con arco minimo, e walls[1] muro con arco massimo
        // 4) startArc,endArc: oltre che a p1-p2 mi calcolo i valori utili
        // 5) discriminazione corretta per sviluppare il path visto che p1,p2
        //     possono non apprartenere allo muro, vedi commenti dove svolgo 3)
        final WallModel[] wallStart = getMinMaxWallsFromPoint(startPoint); // muri a quell'endpoint
        final WallModel[] wallEnd = getMinMaxWallsFromPoint(endPoint);
        // Index 0 is the neighbour at the smallest angle from this wall, index 1 the one at the
        // largest; both are null when the point joins no other wall.
        final WallModel startMinWall = wallStart[0];
        final WallModel startMaxWall = wallStart[1];
        final WallModel endMinWall = wallEnd[0];
        final WallModel endMaxWall = wallEnd[1];

        // 1) stabilisco la tickness e i due punti del muri, e le direzioni del muro...
        final float offset = (float) (thickness / 2);
        // currentVect is the half-thickness offset across the wall; wallDirection is a 1000-unit
        // step along it, used to push reference points far past each end.
        final CGVector currentVect = MathUtils.CGVectorPerpendicular(wallVector);
        MathUtils.CGVectorWithLength(currentVect, offset);
        final CGVector wallDirection = wallVector.copy();
        MathUtils.CGVectorWithLength(wallDirection, 1000);  // 1000 arbitrario
        final CGPoint npsPoint = MathUtils.CGPointFromPointAndVector(startPoint.getPosition(), currentVect);  // p1 ps ovvero muro reale start1
        final CGPoint pspsPoint = MathUtils.CGPointFromPointSubVector(startPoint.getPosition(), currentVect); // p2 ps ovvero muro reale start2
        // psPoint and psPoint2 sit 1000 units behind the start on the two faces, peNpPoint and
        // peNpPoint2 1000 units beyond the end. The line through each pair bounds the band the cut
        // corners must fall inside.
        final CGPoint psPoint = MathUtils.CGPointFromPointSubVector(npsPoint, wallDirection); // muro 1 path infinito start1
        final CGPoint psPoint2 = MathUtils.CGPointFromPointSubVector(pspsPoint, wallDirection); // muro 1 path infinito start2

        final CGPoint pePoint = MathUtils.CGPointFromPointAndVector(endPoint.getPosition(), currentVect); // p3 pe ovvero muro reale end1
        final CGPoint pepePoint = MathUtils.CGPointFromPointSubVector(endPoint.getPosition(), currentVect); // p4 pe ovvero muro reale end2
        final CGPoint peNpPoint = MathUtils.CGPointFromPointAndVector(pePoint, wallDirection); // muro 2 path infinito end1
        final CGPoint peNpPoint2 = MathUtils.CGPointFromPointAndVector(pepePoint, wallDirection);  // muro 2 path infinito end2

        // Both pairs differ by the same doubled offset, so they are vertical together or not at
        // all. Only then are x1 and x2 set, and the band test below compares x values instead of
        // using slopes.
        double x1 = 0, x2 = 0;
        // muro perfettamente orizzontale o verticale
        if ((psPoint2.x - psPoint.x) == 0) {
            x1 = psPoint.x;
        }
        // muro perfettamente orizzontale o verticale
        if ((peNpPoint2.x - peNpPoint.x) == 0) {
            x2 = peNpPoint.x;
        }

        // i1 and i2 describe the two bounding lines in the slope-intercept form MathUtils returns.
        final CGPoint i1 = MathUtils.getSlopeInterceptFromPoints(psPoint, psPoint2);
        final CGPoint i2 = MathUtils.getSlopeInterceptFromPoints(peNpPoint, peNpPoint2);

        boolean startPassed = true;
        boolean endPassed = true;
        // 2) computo i due estremi del muro
        if (startMinWall != null && startMaxWall != null) {

            // 3) calcolo le intersezioni da cui poi realizzare il fillPath...
            //    ovvero 2 intersezioni in corrispondenza a questo estremo del muro
            final CGPoint startP2 = (startPoint == startMinWall.startPoint ? startMinWall.ps1 : startMinWall.pe2);
            // Each neighbour contributes the corner it holds at the shared point: ps1 or ps2 when
            // it starts there, pe2 or pe1 when it ends there.
            final CGPoint startP3 = (startPoint == startMaxWall.startPoint ? startMaxWall.ps2 : startMaxWall.pe1);
            // Before this step, ps1 and ps2 still hold the square corners from invalidateCorners.
            // Each intersection runs a line along this wall's direction through the old corner
            // until it meets the neighbour's face: ps1 meets the widest neighbour, ps2 the
            // narrowest.
            ps1 = MathUtils.CGPointLineLineIntersection(ps1, normalizedVector, startP3, startMaxWall.normalizedVector);
            ps2 = MathUtils.CGPointLineLineIntersection(ps2, normalizedVector, startP2, startMinWall.normalizedVector);

            // A false result means an intersection fell outside the band, as can happen at
            // crossings; the corners at that end then revert to square further down.
            if ((peNpPoint2.x - peNpPoint.x) != 0 && (psPoint2.x - psPoint.x) != 0) {
                startPassed = MathUtils.calculatePointBetweenParallelLines(ps1, ps2, i1, i2);
            } else {

                startPassed = ((ps1.x) <= Math.max(x2, x1)) && (ps1.x > Math.min(x2, x1)) && ((ps2.x) <= Math.max(x2, x1)) && (ps2.x > Math.min(x2, x1));
            }


            // 4) Calcolo l'arco relativamente all'arc maggiore...percio' prima aggiusto l'arco relativamente alla struttura del muro
            double maxAngle = startMaxWall.wallArc;
            // The neighbour's arc is turned by π unless it starts at this point, so that, like
            // this wall's own arc, it points away from the joint.
            if (startPoint != startMaxWall.startPoint) {
                maxAngle = (maxAngle >= Math.PI ? maxAngle - Math.PI : maxAngle + Math.PI);
            }
            // Example: wallArc 0 and a neighbour leaving the joint at π/2 give -π/2, which the
            // wrap turns into 3π/2.
            startArc = wallArc - maxAngle;
            if (startArc < 0) {
                startArc += 2 * Math.PI;
            }
        }


        if (endMinWall != null && endMaxWall != null) {
            // At the end the roles swap: pe1 meets the narrowest neighbour and pe2 the widest.
            final CGPoint endP2 = (endPoint == endMinWall.startPoint ? endMinWall.ps1 : endMinWall.pe2);
            final CGPoint endP3 = (endPoint == endMaxWall.startPoint ? endMaxWall.ps2 : endMaxWall.pe1);
            pe1 = MathUtils.CGPointLineLineIntersection(pe1, normalizedVector, endP2, endMinWall.normalizedVector);
            pe2 = MathUtils.CGPointLineLineIntersection(pe2, normalizedVector, endP3, endMaxWall.normalizedVector);

            if ((peNpPoint2.x - peNpPoint.x) != 0 && (psPoint2.x - psPoint.x) != 0) {
                endPassed = MathUtils.calculatePointBetweenParallelLines(pe1, pe2, i1, i2);
            } else {
                endPassed = ((pe1.x) <= Math.max(x2, x1)) && (pe1.x > Math.min(x2, x1)) && ((pe2.x) <= Math.max(x2, x1)) && (pe2.x > Math.min(x2, x1));
            }
            double maxAngle = endMaxWall.wallArc;
            // Here the neighbour's arc is kept only when its own end point is the joint; otherwise
            // it is turned by π.
            if (endPoint != endMaxWall.endPoint) {
                maxAngle = (maxAngle >= Math.PI ? maxAngle - Math.PI : maxAngle + Math.PI);
            }
            endArc = wallArc - maxAngle;
            if (endArc < 0) {
                endArc += 2 * Math.PI;
            }
        }

        // discriminazione utile in strutture del tipo
        // X crossed. or IT Structures

        if (!startPassed) {
            // A failed band test replaces both corners at that end with the square ones, dropping
            // the cut.
            ps1 = npsPoint;
            ps2 = pspsPoint;
        }

        if (!endPassed) {
            pe1 = pePoint;
            pe2 = pepePoint;
        }
        // 5) custruisco il fill path ctx
        fillPath.moveTo(startPoint.getX(), startPoint.getY());

        // The fill runs through both endpoints as well as the four corners, giving a six-point
        // outline: start, ps1, pe1, end, pe2, ps2.
        fillPath.lineTo(ps1.x, ps1.y);
        fillPath.lineTo(pe1.x, pe1.y);
        fillPath.lineTo(endPoint.getX(), endPoint.getY());
        fillPath.lineTo(pe2.x, pe2.y);
        fillPath.lineTo(ps2.x, ps2.y);
        fillPath.close();

        // 6) custruisco lo stroke path ctx
        strokePath.moveTo(ps1.x, ps1.y);
        strokePath.lineTo(pe1.x, pe1.y);
        // An end with neighbours stays open in the stroke, because the moveTo skips the cap, so no
        // line is drawn across a joint; a free end gets its cap.
        if (endMinWall == null) {
            strokePath.lineTo(pe2.x, pe2.y);
        } else {
            strokePath.moveTo(pe2.x, pe2.y);
        }
        strokePath.lineTo(ps2.x, ps2.y);
        if (startMinWall == null) {
            strokePath.lineTo(ps1.x, ps1.y);
        }
    }

    /**
     * Direction of the wall as seen leaving the given point: wallArc from the start and the
     * opposite direction from any other point. Example: wallArc π/4 gives 5π/4 from the end;
     * wallArc 3π/2 gives π/2.
     */
    public double arcFromPoint(final PointModel point) {
        if (point == startPoint) {
            return wallArc;
        }
        return wallArc + (wallArc < Math.PI ? Math.PI : -Math.PI);
    }

    public void attachWallToPoints() {
        startPoint.attachWall(this);
        endPoint.attachWall(this);
    }

    /**
     * Orders walls by getZOrder alone, so walls with equal rank compare as 0 whatever their
     * identity; an ascending sort puts selected walls last.
     */
    public int compareTo(WallModel wall) {
        final int zOrder = getZOrder();
        final int otherZOrder = wall.getZOrder();
        return (zOrder < otherZOrder ? -1 : (zOrder == otherZOrder ? 0 : 1));
    }

    /**
     * Builds the second half of a split: a new wall from point to this wall's end point, sharing
     * its undo manager and container, with colour and thickness copied while registration is off.
     * This method leaves this wall's own end point unchanged.
     */
    public WallModel createSplitWallAtPoint(final PointModel point) {
        final WallModel wall = new WallModel(point, endPoint, false, undoManager, wallsContainer);
        undoManager.disableUndoRegistration();
        wall.color = color;
        wall.thickness = thickness;
        undoManager.enableUndoRegistration();
        return wall;
    }

    public void detachWallFromPoints() {
        startPoint.detachWall(this);
        endPoint.detachWall(this);
    }

    public void drawHelpLinesToPath(final Path helpPath) {

    }

    /**
     * Centre line only, from start to end; thickness is ignored.
     */
    public void drawThumbnailToPath(final Path thumbPath) {
        thumbPath.moveTo(startPoint.getX(), startPoint.getY());
        thumbPath.lineTo(endPoint.getX(), endPoint.getY());
    }

    /**
     * Draws the face through the 2 corners, whatever the last invalidateCorners or calculatePath
     * left in ps2 and pe2.
     */
    public void drawThumbnailToPathExterior(Path path) {
        path.moveTo(ps2.x, ps2.y);
        path.lineTo(pe2.x, pe2.y);
    }

    /**
     * Draws the face through the 1 corners, whatever the last invalidateCorners or calculatePath
     * left in ps1 and pe1.
     */
    public void drawThumbnailToPathInterior(Path path) {
        path.moveTo(ps1.x, ps1.y);
        path.lineTo(pe1.x, pe1.y);
    }

    /**
     * Replaces oldPoint at whichever ends hold it, as one undo group; if both ends hold it, both
     * are replaced. Each setter detaches, attaches and recomputes.
     */
    public void exchangeAllPoints(PointModel oldPoint, PointModel newPoint) {
        if (oldPoint == newPoint || newPoint == null) {
            return;
        }
        undoManager.beginUndoGrouping();
        if(this.startPoint == oldPoint) this.setStartPoint(newPoint) ;
        if(this.endPoint == oldPoint) this.setEndPoint(newPoint) ;

        undoManager.endUndoGrouping();
    }

    /**
     * Ties go to the start point.
     */
    public PointModel findNearestPoint(final CGPoint pos) {
        final double d1 = startPoint.distanceToPosition(pos);
        final double d2 = endPoint.distanceToPosition(pos);
        return (d1 <= d2 ? startPoint : endPoint);
    }

    public List<ObjectModel> getAllObjects() {
        return allWallObjects;
    }

    /**
     * Gathers the open to-dos of every note into a list created here.
     */
    public List<NoteTodoModel> getAllOpenTodos() {

        final List<NoteTodoModel> openTodos = new ArrayList<>();

        for (final NoteModel note : allNotes) {
            openTodos.addAll(note.getAllOpenTodos());
        }

        return openTodos;
    }

    public List<NoteTodoModel> getAllTodos() {

        final List<NoteTodoModel> openTodos = new ArrayList<>();

        for (final NoteModel note : allNotes) {
            if (note.getNoteType() == NoteType.Todos) {
                openTodos.addAll(note.getTodos());
            }
        }

        return openTodos;
    }

    /**
     * Returns the live list, as getAllObjects does; changes made through it bypass the undo
     * entries that addObject and removeObject record.
     */
    public List<ObjectModel> getAllWallObjects() {
        return allWallObjects;
    }

    public CGPoint getCenterPoint() {
        return centerPoint;
    }

    public double getDistanceFromPoint(final CGPoint pos) {
        return getDistanceFromPoint(pos.x, pos.y);
    }

    /**
     * Measures the distance from a point to the wall body. Beyond either end it returns the
     * straight distance to the near endpoint. Otherwise it returns the perpendicular distance minus
     * half the thickness, so it is negative inside the wall.
     */
    public double getDistanceFromPoint(final float x, final float y) {

        // d is the perpendicular distance to the infinite line through the endpoints, and sqrt(r1²
        // - d²) is how far along that line the point projects from the start. Example: wall
        // (0,0)-(100,0) with thickness 200. Point (150,0) projects to 150 > 100 and returns its
        // distance 50 to the end; point (50,30) has d 30 and returns 30 - 100 = -70.
        final double d = Math.abs(MathUtils.DistanceBetweenPointAndLine(x, y, startPoint.getPosition(), endPoint.getPosition()));
        final double r1 = startPoint.distanceToPosition(x, y);
        final double dd = d * d;
        if (Math.sqrt(r1 * r1 - dd) > wallLength) {
            return endPoint.distanceToPosition(x, y);
        }
        final double r2 = endPoint.distanceToPosition(x, y);

        if (Math.sqrt(r2 * r2 - dd) > wallLength) {
            return r1;
        }

        return d - (thickness / 2);
    }

    public double getEndArc() {
        return endArc;
    }

    public PointModel getEndPoint() {
        return endPoint;
    }

    public CGPoint getEndPosition() {
        return endPoint.getPosition();
    }

    public CGVector getEndVector() {
        return new CGVector(centerPoint, endPoint.getPosition());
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

    public double getMeasureHeight2() {
        return measureHeight2;
    }

    public double getMeasureLength1() {
        return measureLength1;
    }

    public double getMeasureLength2() {
        return measureLength2;
    }

    public double getMeasureStartArc() {
        return measureStartArc;
    }

    public double getSuspendedHeightTop2() {
        return suspendedHeightTop2;
    }

    public double getSuspendedHeightBottom1() {
        return suspendedHeightBottom1;
    }

    public double getSuspendedHeightBottom2() {
        return suspendedHeightBottom2;
    }

    public double getSuspendedHeightTop1() {
        return suspendedHeightTop1;
    }

    /**
     * Measures each other wall's direction at the point relative to this wall's direction there,
     * wraps negatives by 2π, and keeps the smallest and largest. Ties go to the later wall because
     * of <= and >=. Example: this wall leaving at 0 with others at π/2 and 3π/2 gives min = the
     * π/2 wall and max = the 3π/2 wall. A point with no other wall gives {null, null}.
     */
    public WallModel[] getMinMaxWallsFromPoint(final PointModel point) {

        final double arcPoint = arcFromPoint(point);

        WallModel minWall = null;
        WallModel maxWall = null;
        double minArc = 2 * Math.PI;
        double maxArc = 0;

        for (final WallModel w : getWallsAtPoint(point)) {
            double a = w.arcFromPoint(point) - arcPoint;
            if (a < 0) {
                a += 2 * Math.PI;
            }
            if (a <= minArc) {
                minArc = a;
                minWall = w;
            }
            if (a >= maxArc) {
                maxArc = a;
                maxWall = w;
            }
        }

        return new WallModel[]{minWall, maxWall};
    }

    public CGVector getNormalizedVector() {
        return normalizedVector;
    }

    public double getOrientedArc() {
        return orientedArc;
    }

    /**
     * Any point that is not the start, including one not on this wall, returns the start.
     */
    public PointModel getOtherPoint(PointModel point) {
        if (point == startPoint) {
            return endPoint;
        } else {
            return startPoint;
        }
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

    /**
     * Returns the other wall at the point with the largest angle from this wall. Returns null when
     * the point lists at most one wall, or when none of its identifiers resolve.
     */
    public WallModel getRightmostWallFromPoint(final PointModel point) {

        if (point.getWallIdentifiers().size() <= 1) {
            return null;
        }

        final List<WallModel> walls = getWallsAtPoint(point);

        // getWallsAtPoint already excludes this wall, so a single entry is returned without
        // measuring angles.
        if (walls.size() == 1) {
            return walls.iterator().next();
        }

        final double arcPoint = arcFromPoint(point);

        WallModel wall = null;
        double maxArc = 0;

        for (final WallModel w : walls) {
            double a = w.arcFromPoint(point) - arcPoint;
            if (a < 0) {
                a += 2 * Math.PI;
            }
            if (a >= maxArc) {
                maxArc = a;
                wall = w;
            }
        }

        return (wall);
    }

    public double getStartArc() {
        return startArc;
    }

    public PointModel getStartPoint() {
        return startPoint;
    }

    public CGPoint getStartPosition() {
        return startPoint.getPosition();
    }

    public CGVector getStartVector() {
        return new CGVector(centerPoint, startPoint.getPosition());
    }

    /**
     * Lazily creates a manager when none is set and registers this wall for its group-closing and
     * stack-change notices; a manager passed in through a constructor or setUndoManager is not
     * registered here.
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
     * Separate, lazily created manager for note edits, registered with this wall the same way.
     */
    public UndoManager getNoteUndoManager() {
        if (noteUndoManager == null) {
            noteUndoManager = new UndoManager();
            noteUndoManager.registerWillCloseUndoGroupNotification(this);
            noteUndoManager.registerUndoStackChangedNotification(this);
        }
        return noteUndoManager;
    }

    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    /**
     * Runs as an undo group closes: records the current undoDate as an entry, then stamps the
     * current time, so undoing the group brings the earlier date back. It registers on
     * getUndoManager() even when the notice came from the note manager.
     */
    @Override
    public void undoManagerWillCloseUndoGroupNotification() {
        UndoManager undoMgr = getUndoManager();
        if (undoMgr.isUndoRegistrationEnabled()) {
            undoMgr.registerUndoWithTarget(new UndoEntry(this, "Set Undo date", UndoEntry.setUndoDate, this.undoDate));
            this.undoDate = new Date();
        }
    }

    @Override
    public void undoStackChangedNotification() {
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

    /**
     * Resolves the point's wall identifiers through wallsContainer, skipping this wall and any
     * identifier the container does not know; the result is a new list.
     */
    public List<WallModel> getWallsAtPoint(final PointModel point) {
        ArrayList<WallModel> wallsArray = new ArrayList<>();
        for (final String ident : point.getWallIdentifiers()) {
            if (ident.equals(identifier)) {
                continue;
            }
            WallModel wall = wallsContainer.getWallWithIdentifier(ident);
            if (wall != null) {
                wallsArray.add(wall);
            }
        }
        return wallsArray;
    }

    /**
     * Largest thickness among the other walls at the point, or 0 when there are none.
     */
    public double getMaxWallThicknessOfWallsFromPoint(final PointModel point) {
        double maxWallThickness = 0;
        for (final String ident : point.getWallIdentifiers()) {
            if (ident.equals(identifier)) {
                continue;
            }
            WallModel wall = wallsContainer.getWallWithIdentifier(ident);
            if (wall != null) {
                if (wall.getWallThickness() > maxWallThickness) {
                    maxWallThickness = wall.getWallThickness();
                }
            }
        }
        return maxWallThickness;
    }

    /**
     * First is the ps1-pe1 face and Second the ps2-pe2 face; any other selection gives the
     * midpoint of the centre line.
     */
    public CGPoint getWallSideCenter(WallSideSelection side) {
        CGPoint p1, p2;

        if (side == WallSideSelection.First) {
            p1 = ps1;
            p2 = pe1;
        } else if (side == WallSideSelection.Second) {
            p1 = ps2;
            p2 = pe2;
        } else {
            return centerPoint;
        }

        return MathUtils.CGPointCenter(p1, p2);
    }

    /**
     * Because preTranslate is called after preRotate, the Matrix applies the translation first:
     * for side First the end point moves to the origin, then the frame turns by π minus wallArc.
     * The negated x of pe1 in that frame is returned. Side Second uses the start point and ps2
     * with a turn of minus wallArc, and other selections give 0.
     */
    public double getWallSideLeftOffset(WallSideSelection side) {
        double xVal = 0;
        if (side == WallSideSelection.First) {
            Matrix mtx = new Matrix();
            mtx.preRotate((float) Math.toDegrees(-wallArc + Math.PI));
            mtx.preTranslate(-getEndPoint().getX(), -getEndPoint().getY());
            float[] f = new float[]{pe1.x, pe1.y};
            mtx.mapPoints(f);
            xVal = f[0];
        } else if (side == WallSideSelection.Second) {
            Matrix mtx = new Matrix();
            mtx.preRotate((float) Math.toDegrees(-wallArc));
            mtx.preTranslate(-getStartPoint().getX(), -getStartPoint().getY());
            float[] f = new float[]{ps2.x, ps2.y};
            mtx.mapPoints(f);
            xVal = f[0];
        } else {
            return 0;
        }
        return -xVal;
    }

    /**
     * Length of the chosen face between its current corners; once the ends are cut this can differ
     * from the centre-line length returned for other selections.
     */
    public double getWallSideLength(WallSideSelection side) {
        CGPoint p1, p2;

        if (side == WallSideSelection.First) {
            p1 = ps1;
            p2 = pe1;
        } else if (side == WallSideSelection.Second) {
            p1 = ps2;
            p2 = pe2;
        } else {
            return wallLength;
        }

        return MathUtils.DistanceBetweenPoints(p1, p2);
    }

    /**
     * Counterpart of getWallSideLeftOffset. Side First maps ps1 relative to the start point,
     * turned by minus wallArc; side Second maps pe2 relative to the end point, turned by π minus
     * wallArc.
     */
    public double getWallSideRightOffset(WallSideSelection side) {
        double xVal = 0;
        if (side == WallSideSelection.First) {
            Matrix mtx = new Matrix();
            mtx.preRotate((float) Math.toDegrees(-wallArc));
            mtx.preTranslate(-getStartPoint().getX(), -getStartPoint().getY());
            float[] f = new float[]{ps1.x, ps1.y};
            mtx.mapPoints(f);
            xVal = f[0];
        } else if (side == WallSideSelection.Second) {
            Matrix mtx = new Matrix();
            mtx.preRotate((float) Math.toDegrees(-wallArc + Math.PI));
            mtx.preTranslate(-getEndPoint().getX(), -getEndPoint().getY());
            float[] f = new float[]{pe2.x, pe2.y};
            mtx.mapPoints(f);
            xVal = f[0];
        } else {
            return 0;
        }
        return -xVal;
    }

    public double getWallThickness() {
        return thickness;
    }

    public CGVector getWallVector() {
        return wallVector;
    }

    public boolean hasNotesOnWallSide(WallSideSelection wallSide) {
        for (final NoteModel note : allNotes) {
            if (note.getWallSide() == wallSide) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only Energy objects are filtered by side; any object of another type makes the result true
     * for every side.
     */
    public boolean hasObjectsOnWallSide(WallSideSelection wallSide) {
        for (final ObjectModel object : allWallObjects) {
            if (object.getObjectType() == ObjectType.Energy) {
                if (object.getWallSide() == wallSide) {
                    return true;
                }
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the first object, in list order, whose rectangle from breakThroughRectForObject lies
     * within tol of pt; objects of other types are tested against the empty rectangle that method
     * gives them.
     */
    public ObjectModel hitBreakThroughTest(final CGPoint pt, final float tol) {
        for (final ObjectModel object : allWallObjects) {
            final RectF rect = breakThroughRectForObject(object);
            final boolean b = (float) MathUtils.distanceBetweenRectAndPoint(rect, pt) <= tol;
            if (b) {
                return object;
            }
        }

        return null;
    }

    /**
     * For a breakthrough, places a rectangle across the wall at getLeftReferenceToWall from
     * leftOrBottomMostPoint: as long as the object's width along the wall, and as wide as the
     * thickness plus 10 on each side across it. Example: a vertical wall at x 500 with thickness
     * 200 gives left 390 and width 220. Other types get an empty RectF.
     */
    public RectF breakThroughRectForObject(final ObjectModel object) {
        RectF rect = new RectF();
        if (object.getObjectType() == ObjectType.Breakthrough) {
            final PointModel pt = leftOrBottomMostPoint();
            if (isWallVertical()) {
                final double y = pt.getY() - object.getLeftReferenceToWall();
                final CGPoint pos = CGPoint.Make(getStartPoint().getX(), (float) y);
                rect = MathUtils.CGRectMake(pos.x - (getWallThickness() / 2) - 10, pos.y - (object.getSize().getWidth() / 2), getWallThickness() + 20, object.getSize().getWidth());
            } else {
                // Any wall that is not vertical is treated as running along the start point's y.
                final double x = pt.getX() - object.getLeftReferenceToWall();
                final CGPoint pos = CGPoint.Make((float) x, getStartPoint().getY());
                rect = MathUtils.CGRectMake(pos.x - (object.getSize().getWidth() / 2), pos.y - (getWallThickness() / 2) - 10, object.getSize().getWidth(), getWallThickness() + 20);
            }
        }

        return rect;
    }

    /**
     * Compares rounded coordinates: start (10.4, 0) and end (9.6, 50) both round x to 10 and count
     * as vertical.
     */
    public boolean isWallVertical() {
        return (isValid()) &&
                (Math.round(startPoint.getX()) == Math.round(endPoint.getX()) &&
                        Math.round(startPoint.getY()) != Math.round(endPoint.getY()));
    }

    public boolean isWallHorizontal() {
        return (isValid()) &&
                (Math.round(startPoint.getX()) != Math.round(endPoint.getX()) &&
                        Math.round(startPoint.getY()) == Math.round(endPoint.getY()));
    }

    /**
     * For a horizontal wall, returns the endpoint with the larger x; otherwise the one with the
     * larger y. Ties return the end point.
     */
    public PointModel leftOrBottomMostPoint() {
        if (isWallHorizontal()) {
            if (startPoint.getX() > endPoint.getX()) {
                return startPoint;
            } else {
                return endPoint;
            }
        } else {
            if (startPoint.getY() > endPoint.getY()) {
                return startPoint;
            } else {
                return endPoint;
            }
        }
    }

    public ObjectModel hitObjectTest(CGPoint pt, float tolerance) {
        for (final ObjectModel objectModel : allWallObjects) {
            if (objectModel.hitTest(pt, tolerance)) {
                return objectModel;
            }
        }
        return null;
    }

    //
    //  Returns WallTouchPos.End, WallTouchPos.Start, WallTouchPos.Wall or WallTouchPos.None
    //
    public WallTouchPos hitTest(CGPoint pt, float tolerance, boolean startEndOnly) {
        // Squared distances are compared with tolerance squared, which avoids a square root. The
        // end is tested first, so on a wall shorter than the tolerance a touch near both ends
        // reports End. Example: tolerance 20 and a touch 15 from the start (and farther from the
        // end) gives 225 <= 400 and reports Start.
        float dx = endPoint.getX() - pt.x;
        float dy = endPoint.getY() - pt.y;
        float dist = dx * dx + dy * dy;
        float limit = tolerance * tolerance;
        if (dist <= limit) {
            return WallTouchPos.End;
        }

        dx = startPoint.getX() - pt.x;
        dy = startPoint.getY() - pt.y;
        dist = dx * dx + dy * dy;
        if (dist <= limit) {
            return WallTouchPos.Start;
        }

        // Unless startEndOnly is set, a touch within tolerance of the body reports Wall, including
        // one inside the thickness, where getDistanceFromPoint is negative.
        if (!startEndOnly) {
            if (getDistanceFromPoint(pt) <= tolerance) {
                return WallTouchPos.Wall;
            }
        }

        return WallTouchPos.None;
    }

    /**
     * Discards the cut outline: empties both paths, puts the four corners half the thickness to
     * either side of the endpoints, and zeroes startArc and endArc; drawWallFillPath rebuilds on
     * its next call.
     */
    public void invalidateCorners() {
        fillPath.rewind();
        strokePath.rewind();

        // Example: thickness 200 on a wall from (0,0) to (100,0) puts the corners 100 units to
        // each side of (0,0) and (100,0). Which side is "1" follows CGVectorPerpendicular.
        final float halfThickness = (float) (thickness / 2);
        final CGVector currentVect = MathUtils.CGVectorPerpendicular(wallVector);

        MathUtils.CGVectorWithLength(currentVect, halfThickness);
        ps1 = MathUtils.CGPointFromPointAndVector(startPoint.getPosition(), currentVect);
        ps2 = MathUtils.CGPointFromPointSubVector(startPoint.getPosition(), currentVect);
        pe1 = MathUtils.CGPointFromPointAndVector(endPoint.getPosition(), currentVect);
        pe2 = MathUtils.CGPointFromPointSubVector(endPoint.getPosition(), currentVect);
        endArc = startArc = 0;
    }

    /**
     * True when the wall is within 1 unit of horizontal or vertical, or when dx² and dy² differ by
     * less than 1, which is a diagonal at about 45 degrees. Example: dx 30 and dy 30 give 0 and
     * count; dx 30 and dy 30.02 give about 1.2 and do not.
     */
    public boolean isAligned() {
        final boolean aligned1 = (Math.abs(startPoint.getX() - endPoint.getX()) < 1 || Math.abs(startPoint.getY() - endPoint.getY()) < 1);
        boolean aligned2 = false;
        if (!aligned1) {
            final float dx = Math.abs(startPoint.getX() - endPoint.getX());
            final float dy = Math.abs(startPoint.getY() - endPoint.getY());

            final float diff = Math.abs(dx * dx - dy * dy);
            if (diff < 1) {
                aligned2 = true;
            }
        }
        return aligned1 || aligned2;
    }

    /**
     * Compares y coordinates only, to within 1 unit; isAlignedHorizontal below compares x
     * coordinates.
     */
    public boolean isAlignedVertical() {
        return (Math.abs(startPoint.getY() - endPoint.getY()) < 1);
    }

    public boolean isAlignedHorizontal() {
        return (Math.abs(startPoint.getX() - endPoint.getX()) < 1);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Walls are connected when they share a PointModel object at any end; coinciding positions on
     * distinct points do not count. Null gives false.
     */
    public boolean isConnectedWall(final WallModel wall) {
        if (wall != null) {
            if (startPoint == wall.startPoint || startPoint == wall.endPoint) {
                return true;
            } else {
                return (endPoint == wall.startPoint || endPoint == wall.endPoint);
            }
        }

        return false;
    }


    public boolean isMeasureLock1() {
        return (measureLength1 > 0) && measureLock1;
    }

    public boolean isMeasureLock2() {
        return (measureLength2 > 0) && measureLock2;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Compares the entered side 1 length with the current ps1-pe1 face and reports, and logs, a
     * gap above 1 unit. Example: entered 2500 against a face of 2450 gives true. A length of 0
     * means nothing was entered and gives false.
     */
    public boolean isShowBrackets1() {
        if (measureLength1 == 0) {
            return false;
        }
        double d = MathUtils.DistanceBetweenPoints(ps1, pe1);
        final boolean yesno = Math.abs(measureLength1 - d) > 1;
        if (yesno) {
            Log.d(TAG, String.format("showBrackets1: measure:%f - length:%f", measureLength1, d));
        }
        return yesno;
    }

    /**
     * Side 2 counterpart of isShowBrackets1, using the ps2-pe2 face.
     */
    public boolean isShowBrackets2() {
        if (measureLength2 == 0) {
            return false;
        }
        final double d = MathUtils.DistanceBetweenPoints(ps2, pe2);
        final boolean yesno = Math.abs(measureLength2 - d) > 1;
        if (yesno) {
            Log.d(TAG, String.format("showBrackets2: measure:%f - length:%f", measureLength2, d));
        }
        return yesno;
    }

    /**
     * Valid only when the endpoints are at different positions; invalid walls get no outline and
     * fail the vertical and horizontal tests.
     */
    public boolean isValid() {
        return !startPoint.getPosition().equals(endPoint.getPosition());
    }

    /**
     * Moves a note to another wall as one undo entry. Registration on this wall's manager is off
     * while the target adds the note, so a shared manager keeps only the moveNote entry. That
     * entry targets the destination with this wall as data, so replaying it calls moveNote back
     * toward here. Nothing happens if the note is not on this wall or the target is null.
     */
    public void moveNote(NoteModel note1, WallModel wall) {
        if (!allNotes.contains(note1) || wall == null) {
            return;
        }

        undoManager.disableUndoRegistration();
        wall.addNote(note1);
        undoManager.enableUndoRegistration();

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new WallModel.UndoEntry(wall, "Move note", UndoEntry.moveNote, note1, this));
        }
        // Removal comes after the entry is prepared, so for that moment the note is listed on both
        // walls.
        allNotes.remove(note1);
    }

    /**
     * Same pattern as moveNote, but for objects; only breakthrough objects are restamped with the
     * destination wall's identifier.
     */
    public void moveObject(ObjectModel object1, WallModel wallModel) {
        if (!allWallObjects.contains(object1) || wallModel == null) {
            return;
        }
        undoManager.disableUndoRegistration();
        wallModel.addObject(object1);
        undoManager.enableUndoRegistration();

        if (object1.getObjectType() == ObjectType.Breakthrough) {
            object1.setWallIdentifier(wallModel.getIdentifier());
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new WallModel.UndoEntry(wallModel, "Move object", UndoEntry.moveObject, object1, this));
        }
        allWallObjects.remove(object1);
    }

    /**
     * Linear search; returns null when no note has the identifier.
     */
    public NoteModel noteWithIdentifier(final String ident) {
        for (final NoteModel note : allNotes) {
            if (note.getIdentifier().equals(ident)) {
                return note;
            }
        }

        return null;
    }

    /**
     * Point callback that only resets corners and paths; vector, length and angles stay as they
     * are, whereas onPositionChanged recomputes those too.
     */
    public void onInvalidateCorners(final PointModel point) {
        invalidateCorners();
    }

    /**
     * An endpoint moved: recompute everything derived from the endpoints, which also resets the
     * corners.
     */
    public void onPositionChanged(final PointModel point) {
        calculateInternals();
    }

    /**
     * Returns the wall's own vector object, or a reversed copy of it when orientedArc differs from
     * wallArc, so the stored vector is not flipped.
     */
    public CGVector orientedVector() {
        // Example: wallArc 3π/4 gives orientedArc 7π/4, so a reversed copy is returned.
        CGVector vect = wallVector;
        if (wallArc != orientedArc) {
            vect = new CGVector(-vect.dx, -vect.dy);
        }
        return vect;
    }

    /**
     * Each note helper here assigns the list returned by the inherited helper back to allNotes.
     */
    public void removeNote(NoteModel note1) {
        UndoManager undoMgr = getUndoManager();
        allNotes = removeNote(allNotes, note1, undoMgr, null, this);
    }

    public NoteModel hitNoteTest(final CGPoint pt, float tol, final WallSideSelection wallSide) {
        return hitNoteTest(allNotes, pt, tol, wallSide);
    }

    public void removeTextNote(final NoteModel note) {
        allNotes = removeTextNote(allNotes, note);
    }

    public void addEmptyTextNote(final NoteModel note) {
        allNotes = addEmptyTextNote(allNotes, note);
    }

    public void addNote(final NoteModel note) {
        UndoManager undoMgr = getUndoManager();
        allNotes = addNote(allNotes, note, undoMgr, null, this);
    }

    public void saveEmptyNote(final NoteModel note) {
        UndoManager undoMgr = getUndoManager();
        allNotes = saveEmptyNote(allNotes, note, undoMgr, null, this);
    }


    /**
     * Ignores an object already on the wall; otherwise records a removeObject entry so undo takes
     * it off again.
     */
    public void addObject(ObjectModel object1) {
        if (allWallObjects.contains(object1)) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new WallModel.UndoEntry(this, "Add object", UndoEntry.removeObject, object1));
        }
        allWallObjects.add(object1);
    }

    /**
     * Ignores an object not on the wall; otherwise records an addObject entry, and undo appends
     * the object at the end of the list, not at its old index.
     */
    public void removeObject(ObjectModel object1) {
        if (!allWallObjects.contains(object1)) {
            return;
        }

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new WallModel.UndoEntry(this, "Remove object", UndoEntry.addObject, object1));
        }

        allWallObjects.remove(object1);
    }

    /**
     * Clears selection and connection on the wall and on both endpoints, without undo.
     */
    public void resetFlags() {
        selected = false;
        connected = false;

        startPoint.resetFlags();
        endPoint.resetFlags();
    }

    public void setCenterPoint(final CGPoint newCenterPoint) {
        setCenterPoint(newCenterPoint.x, newCenterPoint.y);
    }

    /**
     * Moves the wall so its midpoint lands on (x, y), keeping its length and direction. Example:
     * start (0,0), end (100,0) and a new centre (200,50) give start (150,50) and end (250,50). The
     * moves form one undo group named Move center point.
     */
    public void setCenterPoint(final float x, final float y) {
        // centerPoint is set before the points move, so both new positions are computed around the
        // target centre.
        centerPoint.set(x, y);

        // the position is calculated while maintaining the original length
        undoManager.beginUndoGrouping();

        final float dx = (endPoint.getX() - startPoint.getX()) / 2;
        final float dy = (endPoint.getY() - startPoint.getY()) / 2;

        startPoint.setPosition(centerPoint.x - dx, centerPoint.y - dy, false);
        endPoint.setPosition(centerPoint.x + dx, centerPoint.y + dy, false);

        // Notifications are posted only after both points hold their new positions, so whatever
        // handles the first one already sees the second point moved.
        startPoint.postPositionChangedNotification();
        endPoint.postPositionChangedNotification();

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.setActionName("Move center point");
        }
        undoManager.endUndoGrouping();
    }

    /**
     * Copies the flag onto both endpoints as well.
     */
    public void setConnected(boolean connected1) {
        connected = connected1;
        startPoint.setConnected(connected1);
        endPoint.setConnected(connected1);
    }

    public void setDeleteFlag(boolean deleteFlag) {
        this.deleteFlag = deleteFlag;
    }


    /**
     * Swaps the end point and records the old one for undo. The old point is detached only when it
     * is not also the start, so a wall whose two ends are the same point stays attached there.
     * Then the new point is attached and the geometry recomputed.
     */
    public void setEndPoint(final PointModel point) {
        if (endPoint != point) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new WallModel.UndoEntry(this, "Set wall endPoint", UndoEntry.setEndPoint, endPoint));
            }
            if (endPoint != startPoint) {
                endPoint.detachWall(this);
            }
            endPoint = point;
            endPoint.attachWall(this);
            calculateInternals();
        }
    }

    /**
     * Sets side 1's height, recording the old height and old measurement for undo and passing old
     * and new values to undoMeasurementValue under a key built from the wall identifier. Notes on
     * the currently selected side are then re-placed.
     */
    public void setMeasureHeight1(double value, DistanceMeasurement distanceMeasurement) {
        if (measureHeight1 == value) {
            return;
        }
        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this, "Set measureHeight1", UndoEntry.setMeasureHeight1, measureHeight1, this.distanceMeasurement));
            String uuid = getIdentifier() + "_SIDE_1_HEIGHT";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, value, measureHeight1, uuid);
        }
        measureHeight1 = value;
        this.distanceMeasurement = distanceMeasurement;
        refreshNotePositions();
    }

    /**
     * Re-places each note on the side currently chosen in wallSideModel from its stored xFromWall
     * and yFromWall, with registration off so nothing lands on the undo stack. Notes on the other
     * side are left alone.
     */
    private void refreshNotePositions() {
        getUndoManager().disableUndoRegistration();
        if (getWallSideModel() != null && getWallSideModel().getWall() != null) {
            for (NoteModel noteModel : getWallSideModel().getWall().getAllNotes()) {
                if (noteModel.getWallSide() == getWallSideModel().getWallSide()) {
                    // update the objectModel in the ui instance
                    CGPoint p = CGPoint.Make(noteModel.getxFromWall(), noteModel.getyFromWall());
                    getWallSideModel().setPositionWithoutRefreshingRelativePosition(p, noteModel);
                }
            }
        }
        getUndoManager().enableUndoRegistration();
    }

    public void setMeasureHeight2(double value, DistanceMeasurement distanceMeasurement) {
        if (measureHeight2 == value) {
            return;
        }
        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this, "Set measureHeight2", UndoEntry.setMeasureHeight2, measureHeight2, this.distanceMeasurement));
            String uuid = getIdentifier() + "_SIDE_2_HEIGHT";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, value, measureHeight2, uuid);
        }
        measureHeight2 = value;
        this.distanceMeasurement = distanceMeasurement;
        refreshNotePositions();
    }

    /**
     * Sets both sides' entered lengths to one value in a single undo group; each setWallLength
     * entry holds one side's old length, and replaying it sets both sides to that value. Only side
     * 1's current length decides the early return. A value of 0 or less also unlocks both sides.
     */
    public void changeWallLength(double value, DistanceMeasurement distanceMeasurement) {
        if (measureLength1 == value) {
            return;
        }

        getUndoManager().beginUndoGrouping();

        if (value <= 0) {
            setMeasureLock1(false);
            setMeasureLock2(false);
        }

        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this, "Set measureLength1", UndoEntry.setWallLength, measureLength1, this.distanceMeasurement));
            String uuid = getIdentifier() + "_WALL_SIDE1_LENGTH";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, value, measureLength1, uuid);

        }

        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this, "Set measureLength2", UndoEntry.setWallLength, measureLength2, this.distanceMeasurement));
            String uuid = getIdentifier() + "_WALL_SIDE2_LENGTH";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, value, measureLength2, uuid);

        }
        measureLength1 = value;
        measureLength2 = value;
        this.distanceMeasurement = distanceMeasurement;

        getUndoManager().endUndoGrouping();
    }

    /**
     * Sets side 1's length inside one undo group, together with the unlock that a value of 0 or
     * less causes, so undo restores the lock along with the length.
     */
    public void setMeasureLength1(double value, DistanceMeasurement distanceMeasurement) {
        if (measureLength1 == value) {
            return;
        }

        getUndoManager().beginUndoGrouping();

        if (value <= 0) {
            setMeasureLock1(false);
        }

        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this, "Set measureLength1", UndoEntry.setMeasureLength1, measureLength1, this.distanceMeasurement));
            String uuid = getIdentifier() + "_WALL_SIDE1_LENGTH";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, value, measureLength1, uuid);
        }
        measureLength1 = value;
        this.distanceMeasurement = distanceMeasurement;
        getUndoManager().endUndoGrouping();
    }

    /**
     * Side 2 counterpart of setMeasureLength1.
     */
    public void setMeasureLength2(double value, DistanceMeasurement distanceMeasurement) {
        if (measureLength2 == value) {
            return;
        }
        getUndoManager().beginUndoGrouping();
        if (value <= 0) {
            setMeasureLock2(false);
        }
        if (getUndoManager().isUndoRegistrationEnabled()) {
            getUndoManager().prepareWithInvocationTarget(new UndoEntry(this, "Set measureLength2", UndoEntry.setMeasureLength2, measureLength2, this.distanceMeasurement));
            String uuid = getIdentifier() + "_WALL_SIDE2_LENGTH";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, value, measureLength2, uuid);
        }
        measureLength2 = value;
        this.distanceMeasurement = distanceMeasurement;
        getUndoManager().endUndoGrouping();
    }

    /**
     * Records the old lock state for undo before changing it; an unchanged value records nothing.
     */
    public void setMeasureLock1(boolean measureLock1) {
        if (this.measureLock1 == measureLock1) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureLock1", UndoEntry.setMeasureLock1, this.measureLock1));
        }
        this.measureLock1 = measureLock1;
    }

    public void setMeasureLock2(boolean measureLock2) {
        if (this.measureLock2 == measureLock2) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureLock2", UndoEntry.setMeasureLock2, this.measureLock2));
        }
        this.measureLock2 = measureLock2;
    }

    /**
     * Records the previous angle for undo; an unchanged value records nothing.
     */
    public void setMeasureStartArc(double measureStartArc) {
        if (measureStartArc == this.measureStartArc) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureStartArc", UndoEntry.setMeasureStartArc, this.measureStartArc));
        }
        this.measureStartArc = measureStartArc;
    }

    public void setMeasureEndArc(double measureEndArc) {
        if (measureEndArc == this.measureEndArc) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set measureStartArc", UndoEntry.setMeasureEndArc, this.measureEndArc));
        }
        this.measureEndArc = measureEndArc;
    }

    /**
     * Each suspended-height setter records the old value and old measurement for undo and reports
     * both to undoMeasurementValue under its own key.
     */
    public void setSuspendedHeightTop2(double value, DistanceMeasurement distanceMeasurement) {
        if (suspendedHeightTop2 == value) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set Suspended Height", UndoEntry.setSuspendedHeightTop2, suspendedHeightTop2, this.distanceMeasurement));
            String uuid = getIdentifier() + "_WALL_SIDE2_SUSPENSION_TOP";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, value, suspendedHeightTop2, uuid);
        }
        suspendedHeightTop2 = value;
        this.distanceMeasurement = distanceMeasurement;
    }

    public void setSuspendedHeightBottom1(double value, DistanceMeasurement distanceMeasurement) {
        if (suspendedHeightBottom1 == value) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set Suspended Height", UndoEntry.setSuspendedHeightBottom1, suspendedHeightBottom1, this.distanceMeasurement));
            String uuid = getIdentifier() + "_WALL_SIDE1_SUSPENSION_BOTTOM";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, value, suspendedHeightBottom1, uuid);
        }
        // Bottom 1 and bottom 2 both take the new value.
        suspendedHeightBottom1 = suspendedHeightBottom2 = value;
        this.distanceMeasurement = distanceMeasurement;
    }

    public void setSuspendedHeightBottom2(double value, DistanceMeasurement distanceMeasurement) {
        if (suspendedHeightBottom2 == value) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set Suspended Height", UndoEntry.setSuspendedHeightBottom2, suspendedHeightBottom2, this.distanceMeasurement));
            String uuid = getIdentifier() + "_WALL_SIDE2_SUSPENSION_BOTTOM";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, value, suspendedHeightBottom2, uuid);
        }
        suspendedHeightBottom2 = value;
        this.distanceMeasurement = distanceMeasurement;
    }

    public void setSuspendedHeightTop1(double value, DistanceMeasurement distanceMeasurement) {
        if (suspendedHeightTop1 == value) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set Suspended Height", UndoEntry.setSuspendedHeightTop1, suspendedHeightTop1, this.distanceMeasurement));
            String uuid = getIdentifier() + "_WALL_SIDE1_SUSPENSION_TOP";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, value, suspendedHeightTop1, uuid);
        }
        suspendedHeightTop1 = value;
        this.distanceMeasurement = distanceMeasurement;
    }

    /**
     * Copies the flag onto both endpoints as well.
     */
    public void setSelected(boolean selected1) {
        selected = selected1;
        startPoint.setSelected(selected1);
        endPoint.setSelected(selected1);
    }


    /**
     * Mirror of setEndPoint for the start; the old start is kept attached when it is also the end.
     */
    public void setStartPoint(final PointModel point) {
        if (startPoint != point) {
            if (undoManager.isUndoRegistrationEnabled()) {
                undoManager.registerUndoWithTarget(new WallModel.UndoEntry(this, "Set wall startPoint", UndoEntry.setStartPoint, startPoint));
            }
            if (startPoint != endPoint) {
                startPoint.detachWall(this);
            }
            startPoint = point;
            startPoint.attachWall(this);
            calculateInternals();
        }
    }

    /**
     * Changes thickness without undo, recomputes this wall, and has both endpoints post a
     * corner-invalidation notice, which onInvalidateCorners receives on walls listening to those
     * points.
     */
    public void setThickness(double thickness1) {
        thickness = thickness1;
        calculateInternals();

        startPoint.postInvalidateCornersNotification();
        endPoint.postInvalidateCornersNotification();
    }

    /**
     * Records the old colour for undo; an unchanged colour records nothing.
     */
    public void setWallColor(int clr) {
        if (this.color == clr) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall color", UndoEntry.setWallColor, this.color));
        }
        this.color = clr;
    }


    /**
     * Undoable form of setThickness that also keeps the measurement; the geometry steps afterwards
     * are the same.
     */
    public void setWallThickness(double thickness1, DistanceMeasurement distanceMeasurement) {
        if (this.thickness == thickness1) {
            return;
        }
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set wall thickness value", UndoEntry.setWallThickness, this.thickness, this.distanceMeasurement));
            String uuid = getIdentifier() + "_WALL_THICKNESS";
            undoManager.undoMeasurementValue(distanceMeasurement, this.distanceMeasurement, thickness1, this.thickness, uuid);
        }
        this.thickness = thickness1;
        this.distanceMeasurement = distanceMeasurement;
        calculateInternals();

        startPoint.postInvalidateCornersNotification();
        endPoint.postInvalidateCornersNotification();
    }

    /**
     * Writes the plan form that fromJSON reads: endpoints by identifier, colour, thickness, side
     * offsets, textures, measurements, slope points, arcs, objects and notes. Measurements that
     * are not positive are left out and read back as 0. A JSONException is logged, and the object
     * built so far is returned.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("identifier", identifier);
            jsonObject.put("startPoint.identifier", startPoint.getIdentifier());
            jsonObject.put("endPoint.identifier", endPoint.getIdentifier());
            jsonObject.put("color", color);
            jsonObject.put("thickness", thickness);
            jsonObject.put("name", name);
            if (wallSideModel != null) {
                jsonObject.put("wallLeftOffset", wallSideModel.getWallSideLeftOffset());
                jsonObject.put("wallRightOffset", wallSideModel.getWallSideRightOffset());
                jsonObject.put("wallLeftOffset2", wallSideModel.getWallSideLeftOffset2());
                jsonObject.put("wallRightOffset2", wallSideModel.getWallSideRightOffset2());
                jsonObject.put("wallSideLength", wallSideModel.getWallSideLength());
            }

            if (getWallTextureImageName1() != null && !getWallTextureImageName1().isEmpty()) {
                jsonObject.put("wallTextureImageNameSide1", getWallTextureImageName1());
            }
            if (getWallTextureImageName2() != null && !getWallTextureImageName2().isEmpty()) {
                jsonObject.put("wallTextureImageNameSide2", getWallTextureImageName2());
            }
            if (measureLength1 > 0) {
                jsonObject.put("measureValue1", measureLength1);
            }
            if (measureLength2 > 0) {
                jsonObject.put("measureValue2", measureLength2);
            }
            if (measureHeight1 > 0) {
                jsonObject.put("measureHeight1", measureHeight1);
            }
            if (measureHeight2 > 0) {
                jsonObject.put("measureHeight2", measureHeight2);
            }

            if (getSuspendedHeightTop1() > 0) {
                jsonObject.put("suspendedHeightTop1", getSuspendedHeightTop1());
            }

            if (getSuspendedHeightTop2() > 0) {
                jsonObject.put("suspendedHeightTop2", getSuspendedHeightTop2());
            }

            if (getSuspendedHeightBottom1() > 0) {
                jsonObject.put("suspendedHeightBottom1", getSuspendedHeightBottom1());
            }

            if (getSuspendedHeightBottom2() > 0) {
                jsonObject.put("suspendedHeightBottom2", getSuspendedHeightBottom2());
            }
            // Locks are written only together with a positive length, matching isMeasureLock1 and
            // isMeasureLock2.
            if (measureLength1 > 0 && measureLock1) {
                jsonObject.put("measureLock1", true);
            }
            if (measureLength2 > 0 && measureLock2) {
                jsonObject.put("measureLock2", true);
            }
            if (wallSlopeInfoModel != null) {
                // A missing slope point is written as an empty string, which fromJSON's
                // optJSONObject reads back as null.
                jsonObject.put("rightCenterPoint", (wallSlopeInfoModel.getOriginalRightCenterPoint() != null) ? wallSlopeInfoModel.getOriginalRightCenterPoint().toJSON() : "");
                jsonObject.put("rightTopPoint", (wallSlopeInfoModel.getOriginalRightTopPoint() != null) ? wallSlopeInfoModel.getOriginalRightTopPoint().toJSON() : "");
                jsonObject.put("rightBottomPoint", (wallSlopeInfoModel.getOriginalRightBottomPoint() != null) ? wallSlopeInfoModel.getOriginalRightBottomPoint().toJSON() : "");
                jsonObject.put("leftCenterPoint", (wallSlopeInfoModel.getOriginalLeftCenterPoint() != null) ? wallSlopeInfoModel.getOriginalLeftCenterPoint().toJSON() : "");
                jsonObject.put("leftTopPoint", (wallSlopeInfoModel.getOriginalLeftTopPoint() != null) ? wallSlopeInfoModel.getOriginalLeftTopPoint().toJSON() : "");
                jsonObject.put("leftBottomPoint", (wallSlopeInfoModel.getOriginalLeftBottomPoint() != null) ? wallSlopeInfoModel.getOriginalLeftBottomPoint().toJSON() : "");
                jsonObject.put("rightCenterPointSecond", (wallSlopeInfoModel.getOriginalRightCenterPointSecond() != null) ? wallSlopeInfoModel.getOriginalRightCenterPointSecond().toJSON() : "");
                jsonObject.put("rightTopPointSecond", (wallSlopeInfoModel.getOriginalRightTopPointSecond() != null) ? wallSlopeInfoModel.getOriginalRightTopPointSecond().toJSON() : "");
                jsonObject.put("rightBottomPointSecond", (wallSlopeInfoModel.getOriginalRightBottomPointSecond() != null) ? wallSlopeInfoModel.getOriginalRightBottomPointSecond().toJSON() : "");
                jsonObject.put("leftCenterPointSecond", (wallSlopeInfoModel.getOriginalLeftCenterPointSecond() != null) ? wallSlopeInfoModel.getOriginalLeftCenterPointSecond().toJSON() : "");
                jsonObject.put("leftTopPointSecond", (wallSlopeInfoModel.getOriginalLeftTopPointSecond() != null) ? wallSlopeInfoModel.getOriginalLeftTopPointSecond().toJSON() : "");
                jsonObject.put("leftBottomPointSecond", (wallSlopeInfoModel.getOriginalLeftBottomPointSecond() != null) ? wallSlopeInfoModel.getOriginalLeftBottomPointSecond().toJSON() : "");
                // org.json rejects NaN numbers, so a NaN reference length is written as 0.
                jsonObject.putOpt("referenceWallLength", !Float.isNaN(wallSlopeInfoModel.getReferenceWallLength()) ? wallSlopeInfoModel.getReferenceWallLength() : 0.0f);
            }

            jsonObject.put("measureStartArc", measureStartArc);
            jsonObject.put("measureEndArc", measureEndArc);

            if (circular) {
                jsonObject.put("circular", circular);
            }

            // Empty object and note lists are left out; fromJSON treats a missing array as empty.
            if (allWallObjects.size() > 0) {
                final JSONArray objectsArray = new JSONArray();
                for (final ObjectModel it : allWallObjects) {
                    objectsArray.put(it.toJSON());
                }
                jsonObject.put("objects", objectsArray);
            }

            if (allNotes.size() > 0) {
                final JSONArray notes = new JSONArray();
                for (final NoteModel note : allNotes) {
                    notes.put(note.toJSON());
                }
                jsonObject.put("notes", notes);
            }
            jsonObject.put("fromFloorPlan", isFromFloorPlan());
        } catch (JSONException ex) {
            Log.e("WallModel ", "JSONException ", ex);
        }
        return jsonObject;
    }

    /**
     * Writes the standalone form that fromWallJSON reads; it adds created and modified dates and
     * leaves out colour, locks, circular and fromFloorPlan. Slope points are written without null
     * checks, so this form needs every slope point set.
     */
    public JSONObject toWallJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            startPoint = new PointModel(new CGPoint(500, 200), null);
            endPoint = new PointModel(new CGPoint(1672, 200), null);

            wallSideModel = getWallSideModel();
            if (wallSideModel != null) {
                jsonObject.put("wallLeftOffset", wallSideModel.getWallSideLeftOffset());
                jsonObject.put("wallRightOffset", wallSideModel.getWallSideRightOffset());
                jsonObject.put("wallLeftOffset2", wallSideModel.getWallSideLeftOffset2());
                jsonObject.put("wallRightOffset2", wallSideModel.getWallSideRightOffset2());
                jsonObject.put("wallSideLength", wallSideModel.getWallSideLength());
            }

            if (wallSlopeInfoModel != null) {
                jsonObject.put("rightCenterPoint", wallSlopeInfoModel.getOriginalRightCenterPoint().toJSON());
                jsonObject.put("rightTopPoint", wallSlopeInfoModel.getOriginalRightTopPoint().toJSON());
                jsonObject.put("rightBottomPoint", wallSlopeInfoModel.getOriginalRightBottomPoint().toJSON());
                jsonObject.put("leftCenterPoint", wallSlopeInfoModel.getOriginalLeftCenterPoint().toJSON());
                jsonObject.put("leftTopPoint", wallSlopeInfoModel.getOriginalLeftTopPoint().toJSON());
                jsonObject.put("leftBottomPoint", wallSlopeInfoModel.getOriginalLeftBottomPoint().toJSON());
                jsonObject.put("rightCenterPointSecond", wallSlopeInfoModel.getOriginalRightCenterPointSecond().toJSON());
                jsonObject.put("rightTopPointSecond", wallSlopeInfoModel.getOriginalRightTopPointSecond().toJSON());
                jsonObject.put("rightBottomPointSecond", wallSlopeInfoModel.getOriginalRightBottomPointSecond().toJSON());
                jsonObject.put("leftCenterPointSecond", wallSlopeInfoModel.getOriginalLeftCenterPointSecond().toJSON());
                jsonObject.put("leftTopPointSecond", wallSlopeInfoModel.getOriginalLeftTopPointSecond().toJSON());
                jsonObject.put("leftBottomPointSecond", wallSlopeInfoModel.getOriginalLeftBottomPointSecond().toJSON());
                jsonObject.putOpt("referenceWallLength", wallSlopeInfoModel.getReferenceWallLength());
            }
            jsonObject.put("startPoint.identifier", startPoint.getIdentifier());
            jsonObject.put("endPoint.identifier", endPoint.getIdentifier());
            jsonObject.put("identifier", identifier);
            jsonObject.put("thickness", thickness);
            jsonObject.put("name", name);

            if (getWallTextureImageName1() != null && !getWallTextureImageName1().isEmpty()) {
                jsonObject.put("wallTextureImageNameSide1", getWallTextureImageName1());
            }
            if (getWallTextureImageName2() != null && !getWallTextureImageName2().isEmpty()) {
                jsonObject.put("wallTextureImageNameSide2", getWallTextureImageName2());
            }

            if (measureLength1 > 0) {
                jsonObject.put("measureValue1", measureLength1);
            }
            if (measureLength2 > 0) {
                jsonObject.put("measureValue2", measureLength2);
            }
            if (measureHeight1 > 0) {
                jsonObject.put("measureHeight1", getMeasureHeight1());
            }
            if (measureHeight2 > 0) {
                jsonObject.put("measureHeight2", getMeasureHeight2());
            }

            if (getSuspendedHeightTop1() > 0) {
                jsonObject.put("suspendedHeightTop1", getSuspendedHeightTop1());
            }

            if (getSuspendedHeightTop2() > 0) {
                jsonObject.put("suspendedHeightTop2", getSuspendedHeightTop2());
            }

            if (getSuspendedHeightBottom1() > 0) {
                jsonObject.put("suspendedHeightBottom1", getSuspendedHeightBottom1());
            }

            if (getSuspendedHeightBottom2() > 0) {
                jsonObject.put("suspendedHeightBottom2", getSuspendedHeightBottom2());
            }

            jsonObject.put("measureStartArc", measureStartArc);
            jsonObject.put("measureEndArc", measureEndArc);

            // Dates are written as RFC 3339 text, the format fromWallJSON parses.
            jsonObject.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
            jsonObject.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));

            if (allWallObjects.size() > 0) {
                final JSONArray objectsArray = new JSONArray();
                for (final ObjectModel it : allWallObjects) {
                    objectsArray.put(it.toJSON());
                }
                jsonObject.put("objects", objectsArray);
            }

            if (allNotes.size() > 0) {
                final JSONArray notes = new JSONArray();
                for (final NoteModel note : allNotes) {
                    notes.put(note.toJSON());
                }
                jsonObject.put("notes", notes);
            }
        } catch (JSONException ex) {
            Log.e("WallModel ", "JSONException ", ex);
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return String.format(
                "<WallModel: 0x%s %s - %s>", identifier, MathUtils.StringFromCGPoint(startPoint.getPosition()), MathUtils.StringFromCGPoint(endPoint.getPosition()));
    }

    /**
     * Derives everything that depends on the endpoints: midpoint, vector, length, unit vector,
     * wallArc and orientedArc, then resets corners and paths. A zero-length wall gets angles of 0
     * and unit vector (1,0), so nothing is divided by a zero length.
     */
    private void calculateInternals() {
        centerPoint = new CGPoint(
                ((startPoint.getX() + endPoint.getX()) / 2),
                ((startPoint.getY() + endPoint.getY()) / 2));

        wallVector = new CGVector(startPoint.getPosition(), endPoint.getPosition());
        wallLength = MathUtils.CGVectorLength(wallVector);

        if (wallLength <= 0) {
            wallArc = 0;
            orientedArc = 0;
            normalizedVector = new CGVector(1, 0);
        } else {
            normalizedVector = new CGVector(wallVector);
            MathUtils.CGVectorMultiply(normalizedVector, 1 / wallLength);
            wallArc = MathUtils.ArcFromVector(wallVector, wallLength);

            orientedArc = wallArc;
            if ((orientedArc >= (Math.PI / 2)) && (orientedArc < Math.PI)) {
                orientedArc += Math.PI;
            } else if ((wallArc >= Math.PI) && (wallArc < (3 * Math.PI / 2))) {
                orientedArc -= Math.PI;
            }
        }

        invalidateCorners();
    }

    /**
     * Selected walls rank 3; connected walls aligned to an axis or to 45 degrees rank 2; other
     * connected walls rank 1; the rest rank 0.
     */
    private int getZOrder() {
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
     * Draws side First as an elevation thumbnail: a white rectangle with a black border, sized
     * from the side length and measured height times scaleFactor, with objects on top. The
     * selected side is switched to First for the drawing and restored afterwards. Returns null
     * without a side model. Bitmap.createBitmap rejects a zero width or height, so a side that
     * scales below one pixel throws.
     */
    public Bitmap createWallThumbImage(final float scaleFactor) {

        if (wallSideModel != null) {

            final WallSideSelection preSide = wallSideModel.getWallSide();

            if (preSide != WallSideSelection.First) {
                wallSideModel.setWallSide(WallSideSelection.First);
            }
            Bitmap image;

            image = Bitmap.createBitmap((int) (wallSideModel.getWallSideLength() * scaleFactor), (int) (wallSideModel.getMeasureHeight() * scaleFactor),
                    Bitmap.Config.ARGB_8888);
            Canvas offscreenContext = new Canvas(image);
            offscreenContext.save();

            double imageWidth = wallSideModel.getWallSideLength();
            double imageHeight = wallSideModel.getMeasureHeight();

            rect = new RectF();
            MathUtils.CGRectMake(rect, 0f, 0f, (float) (imageWidth * scaleFactor), (float) (imageHeight * scaleFactor));

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(4);
            paint.setColor(Color.WHITE);
            offscreenContext.drawRect(rect, paint);

            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4.0f);
            offscreenContext.drawRect(rect, paint);

            // Doors and windows are drawn whatever their side; energy objects only when they
            // belong to side First, the side selected during this drawing.
            for (ObjectModel object : wallSideModel.getWall().getAllObjects()) {
                // Drawing the Object here.
                drawObject(object, offscreenContext, scaleFactor);
            }

            offscreenContext.restore();
            wallSideModel.setWallSide(preSide);
            return image;
        }
        return null;
    }

    /**
     * Sets the shared paints to half alpha before dispatch; only the energy drawing uses them,
     * since doors and windows build their own Paint. Other object types are not drawn.
     */
    private void drawObject(ObjectModel objectModel, Canvas offscreenContext, float scaleFactor) {
        paintFill.setAlpha(128);
        paintStroke.setAlpha(128);
        paintFont.setAlpha(128);
        switch (objectModel.getObjectType()) {
            case Door:
                drawObjectDoor(objectModel, offscreenContext, scaleFactor);
                break;
            case Window:
                drawObjectWindow(objectModel, offscreenContext, scaleFactor);
                break;
            case Energy:
                if (objectModel.getWallSide() == wallSideModel.getWallSide()) {
                    drawObjectEnergy(objectModel, offscreenContext, scaleFactor);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scales the object's rectangle from the side model by scaleFactor into the shared rect, then
     * draws it filled white with a 2-unit black border.
     */
    private void drawObjectDoor(ObjectModel objectModel, Canvas offscreenContext, float scaleFactor) {
        RectF rectFFromObject = wallSideModel.rectFromObject(objectModel);
        Matrix matrix = new Matrix();
        matrix.preScale(scaleFactor, scaleFactor);

        matrix.mapRect(rect, rectFFromObject);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        offscreenContext.drawRect(rect, paint);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        offscreenContext.drawRect(rect, paint);
    }

    /**
     * Drawn the same way as a door.
     */
    private void drawObjectWindow(ObjectModel objectModel, Canvas offscreenContext, float scaleFactor) {
        RectF rectFFromObject = wallSideModel.rectFromObject(objectModel);
        Matrix matrix = new Matrix();
        matrix.preScale(scaleFactor, scaleFactor);

        matrix.mapRect(rect, rectFFromObject);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        paint.setColor(Color.WHITE);
        offscreenContext.drawRect(rect, paint);

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        offscreenContext.drawRect(rect, paint);
    }

    /**
     * Marks an energy object with a filled circle of radius 8 at its scaled position. A cross
     * reaching 10 each way is then added to the same path, and circle and cross are stroked
     * together.
     */
    private void drawObjectEnergy(ObjectModel objectModel, Canvas offscreenContext, float scaleFactor) {
        CGPoint p = wallSideModel.positionFromObject(objectModel);
        float x = p.x * scaleFactor;
        float y = p.y * scaleFactor;
        final float offset = 8;

        Path pathToFill = new Path();
        pathToFill.rewind();

        rect.set(x - offset, y - offset, x + offset, y + offset);
        pathToFill.addOval(rect, Path.Direction.CW);  // Direction.CW - draws in a clock wise direction.

        paintStroke.setStrokeWidth(0.5f);
        paintFill.setColor(0xffe8e8e8);
        paintStroke.setColor(0xff707070);
        offscreenContext.drawPath(pathToFill, paintFill);

        float length = 10;
        pathToFill.moveTo(x, y - length);
        pathToFill.lineTo(x, y + length);
        pathToFill.moveTo(x - length, y);
        pathToFill.lineTo(x + length, y);
        offscreenContext.drawPath(pathToFill, paintStroke);
    }

    /**
     * Pads the path's exact bounds by 2% plus 5 units per side, then grows the shorter dimension
     * evenly about the centre until width over height is 1.4142135. Example: bounds of 200 by 100
     * pad to 218 by 114, a ratio near 1.91, so the height grows to about 154, with about 20 added
     * above and below. An empty path pads to 10 by 10 and is then widened.
     */
    public RectF calculateWallBoundsAndPath(Path pathToFill) {
        RectF bounds = new RectF();
        pathToFill.computeBounds(bounds, true /* bounds is exact */);

        bounds.inset(-(bounds.width() * 0.02f + 5), -(bounds.height() * 0.02f + 5));

        final float ratio = bounds.width() / bounds.height();
        if (1.4142135f < ratio) {
            float newHeight = bounds.height() * ratio / 1.4142135f;
            bounds.top -= (newHeight - bounds.height()) / 2;
            bounds.bottom = bounds.top + newHeight;
        } else if (1.4142135f > ratio) {
            float newWidth = bounds.width() * 1.4142135f / ratio;
            bounds.left -= (newWidth - bounds.width()) / 2;
            bounds.right = bounds.left + newWidth;
        }
        return bounds;
    }

    /**
     * Fills pathToFill with the centre line or the wall outline, then applies the same padding and
     * ratio as calculateWallBoundsAndPath. A Path created here because the argument was null is
     * not seen by the caller.
     */
    private RectF calculateBoundsAndPath(Path pathToFill, boolean isThumb) {
        if (pathToFill == null) {
            pathToFill = new Path();
        } else {
            pathToFill.reset();
        }

        if (isThumb) {
            drawThumbnailToPath(pathToFill);
        } else {
            drawWallFillPath(pathToFill, null);
        }

        RectF bounds = new RectF();
        pathToFill.computeBounds(bounds, true /* bounds is exact */);

        bounds.inset(-(bounds.width() * 0.02f + 5), -(bounds.height() * 0.02f + 5));

        final float ratio = bounds.width() / bounds.height();
        if (1.4142135f < ratio) {
            float newHeight = bounds.height() * ratio / 1.4142135f;
            bounds.top -= (newHeight - bounds.height()) / 2;
            bounds.bottom = bounds.top + newHeight;
        } else if (1.4142135f > ratio) {
            float newWidth = bounds.width() * 1.4142135f / ratio;
            bounds.left -= (newWidth - bounds.width()) / 2;
            bounds.right = bounds.left + newWidth;
        }
        return bounds;
    }

    /**
     * The absolute value of sortOrder picks the key. A positive value sorts descending and a
     * negative value ascending. Unknown keys compare as equal. Name sorting uses getName(), so a
     * wall without a name sorts as an empty string.
     */
    public static Comparator<WallModel> getComparator(final int sortOrder) {
        // Both walls need non-null dates for the date keys, because Date.compareTo throws on null.
        // For created dates, swapping the operands gives the same order as negating.
        return new Comparator<WallModel>() {
            @Override
            public int compare(WallModel lhs, WallModel rhs) {
                int comp = 0;

                switch (Math.abs(sortOrder)) {
                    case WallModel.SORT_BY_NAME:
                        comp = lhs.getName().compareTo(rhs.getName());
                        return (sortOrder > 0 ? -comp : comp);
                    case WallModel.SORT_BY_MODIFIED:
                        comp = lhs.modifiedDate.compareTo(rhs.modifiedDate);
                        return (sortOrder > 0 ? -comp : comp);
                    case WallModel.SORT_BY_CREATED:
                        return (sortOrder > 0 ? rhs.createdDate.compareTo(lhs.createdDate) : lhs.createdDate.compareTo(rhs.createdDate));
                    default:
                        break;
                }
                return comp;
            }
        };
    }

    /**
     * Same result as getWallSideLength, computed inline from the corner coordinates.
     */
    public double getWallSideLengthBasedOnWallSide(WallSideSelection selection) {
        double d = 0;
        if (selection == WallSideSelection.First) {
            double dx = ps1.x - pe1.x;
            double dy = ps1.y - pe1.y;
            d = Math.sqrt(dx * dx + dy * dy);
        } else if (selection == WallSideSelection.Second) {
            double dx = ps2.x - pe2.x;
            double dy = ps2.y - pe2.y;
            d = Math.sqrt(dx * dx + dy * dy);
        } else {
            d = wallLength;
        }
        return d;
    }

    /**
     * With boolValue true, saves each note's position as its previous position. With false, moves
     * each note back to that saved position and recomputes its offsets against measureHeight, with
     * registration off; this branch relies on an earlier true call having stored the positions.
     */
    public void calculatePreviousPositions(double measureHeight, boolean boolValue) {
        for (final NoteModel note : allNotes) {
            if (boolValue) {
                CGPoint nextPoint = CGPoint.Make(note.getPosition().x, note.getPosition().y);
                note.setPreviousPosition(nextPoint.x, nextPoint.y);
            } else {
                undoManager.disableUndoRegistration();

                // restore the previously saved position
                note.setPosition(CGPoint.Make(note.getPreviousPosition().x, note.getPreviousPosition().y));

                // update the distances from the wall
                note.setyFromWall(measureHeight - note.getPosition().y);
                note.setxFromWall(note.getPosition().x);
                undoManager.enableUndoRegistration();
            }
        }
    }

    /**
     * One recorded edit: the target wall, an action code and the values the matching setter needs.
     * execute calls that setter on the target, so replaying an entry goes through the same
     * undo-recording path as the original edit.
     */
    public static class UndoEntry implements UndoManager.IUndoEntry {

        // list of actions
        public static final int setMeasureLength1 = 1;
        public static final int setMeasureLength2 = 2;
        public static final int setWallThickness = 3;
        public static final int removeNote = 4;
        public static final int removeObject = 5;
        public static final int addNote = 6;
        public static final int addObject = 7;
        public static final int setEndPoint = 8;
        public static final int setStartPoint = 9;
        public static final int setWallColor = 10;
        public static final int setMeasureStartArc = 11;
        public static final int setMeasureEndArc = 12;
        public static final int setMeasureHeight1 = 13;
        public static final int setMeasureHeight2 = 14;
        public static final int setUndoDate = 15;
        public static final int moveObject = 16;
        public static final int setMeasureLock1 = 17;
        public static final int setMeasureLock2 = 18;
        public static final int moveNote = 19;
        public static final int setSuspendedHeightTop1 = 20;
        public static final int setSuspendedHeightTop2 = 21;
        public static final int setSuspendedHeightBottom1 = 22;
        public static final int setSuspendedHeightBottom2 = 23;
        public static final int setRightCenterPoint = 24;
        public static final int setRightTopPoint = 25;
        public static final int setRightBottomoint = 26;
        public static final int setLeftCenterPoint = 27;
        public static final int setLeftTopPoint = 28;
        public static final int setLeftBottomPoint = 29;
        public static final int setWallLength = 30;
        public static final int setWallTextureForSide1 = 31;
        public static final int setWallTextureForSide2 = 32;

        private final String actionName;
        private final WallModel target;
        private final int action;
        /**
         * Values in the order the setter takes them; execute casts by position, so each action
         * code must be built with matching types, such as (Double, DistanceMeasurement) for
         * measurements.
         */
        private final Object[] data;

        public UndoEntry(final WallModel targetObject,
                         final String actionName,
                         final int action,
                         final Object... data) {

            target = targetObject;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public String getActionName() {
            return actionName;
        }

        @Override
        public void execute() {

            switch (action) {
                case setMeasureLength1:
                    target.setMeasureLength1((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setMeasureLength2:
                    target.setMeasureLength2((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setWallThickness:
                    target.setWallThickness((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case removeNote:
                    target.removeNote((NoteModel) data[0]);
                    break;

                case removeObject:
                    target.removeObject((ObjectModel) data[0]);
                    break;

                case addNote:
                    target.addNote((NoteModel) data[0]);
                    break;

                case addObject:
                    target.addObject((ObjectModel) data[0]);
                    break;

                case setEndPoint:
                    target.setEndPoint((PointModel) data[0]);
                    break;

                case setStartPoint:
                    target.setStartPoint((PointModel) data[0]);
                    break;

                case setWallColor:
                    target.setWallColor((int) data[0]);
                    break;

                case setMeasureStartArc:
                    target.setMeasureStartArc((double) data[0]);
                    break;

                case setMeasureEndArc:
                    target.setMeasureEndArc((double) data[0]);
                    break;

                case setMeasureHeight1:
                    target.setMeasureHeight1((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setMeasureHeight2:
                    target.setMeasureHeight2((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                // Move entries run on the wall they target and move the item to the wall given in
                // data[1].
                case moveObject:
                    target.moveObject((ObjectModel) data[0], (WallModel) data[1]);
                    break;

                case setMeasureLock1:
                    target.setMeasureLock1((boolean) data[0]);
                    break;

                case setMeasureLock2:
                    target.setMeasureLock2((boolean) data[0]);
                    break;

                case moveNote:
                    target.moveNote((NoteModel) data[0], (WallModel) data[1]);
                    break;

                case setSuspendedHeightTop1:
                    target.setSuspendedHeightTop1((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setSuspendedHeightTop2:
                    target.setSuspendedHeightTop2((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setSuspendedHeightBottom1:
                    target.setSuspendedHeightBottom1((double) data[0], (DistanceMeasurement) data[1]);
                    break;

                case setSuspendedHeightBottom2:
                    target.setSuspendedHeightBottom2((double) data[0], (DistanceMeasurement) data[1]);
                    break;
                // Restores both sides to the one stored length, each through its own undo group.
                case WallModel.UndoEntry.setWallLength:
                    target.setMeasureLength1((double) data[0], (DistanceMeasurement) data[1]);
                    target.setMeasureLength2((double) data[0], (DistanceMeasurement) data[1]);
                    break;
                case WallModel.UndoEntry.setWallTextureForSide1:
                    target.setWallTextureImageNameForSide1((String) data[0]);
                    break;
                case WallModel.UndoEntry.setWallTextureForSide2:
                    target.setWallTextureImageNameForSide2((String) data[0]);
                    break;
                default:
                    break;
            }

        }
    }

}
