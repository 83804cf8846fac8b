/*
 * Holds one annotated picture: the path of its image, its view state, its thermal readings and the
 * shapes drawn on it (wall lines, rectangles, circle markers, angles, notes and highlighters). The
 * shapes are kept in maps or lists keyed by identifier. fromJSON and toJSON turn the whole model
 * into a JSON object and back, and they store point models by identifier so that several shapes
 * can share one PointModel instance. The add and remove methods register undo entries on a single
 * UndoManager, created on first use, and the same manager is handed to every child model this
 * class builds or loads. Hit tests, the nearest-point search and the path builders walk the maps
 * in insertion order to answer touches, draw thumbnails and compute page bounds.
 */
package com.bosch.measuringmaster.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.AngleTypeSelection;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.WallTouchPos;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.formatter.ImageFormatter;
import com.bosch.measuringmaster.ui.view.PictureBaseView;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.UndoManager;
import com.pdfjet.Font;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural ordering compares names. The two notification interfaces let the undo managers created
 * by getUndoManager and getNoteUndoManager call back into this model.
 */
public class PictureModel extends BasePictureModel implements
        Comparable<PictureModel>, UndoManager.UndoManagerWillCloseUndoGroupNotification,
        UndoManager.UndoManagerUndoStackChangedNotification, Serializable {


  private static final String TAG = "Picture Model";

  /**
   * Sort criteria for getComparator. A caller passes one of these values or its negation, and the
   * sign of the argument flips the direction of that criterion.
   */
  public static final int SORT_BY_NAME = 1;
  public static final int SORT_BY_CREATED = 2;
  public static final int SORT_BY_MODIFIED = 3;

  /**
   * Written as the version of every saved model. fromJSON falls back to it when the key is missing
   * and passes the loaded value on to each child fromJSON.
   */
  private static final int CONST_PLAN_DATA_VERSION = 1;
  private static final float PICTURE_THUMB_WIDTH = 200f;
  private static final long serialVersionUID = 1L;
  private double gtcMinTempValueLabel, gtcMaxTempValueLabel;
  private float gtcCenterTempValueLabel;
  /**
   * Each new model starts with a random identifier. fromJSON and setIdentifier replace it, and
   * createNoteAtPosition and createTextBoxAtPosition stamp new notes with it.
   */
  private String identifier = UUID.randomUUID().toString();
  private float zoomScale = 1.0f;
  private float screenScale;
  private CGPoint contentOffset;
  private boolean modified;
  private int rotationAngle;
  private int createRotationAngle;
  private boolean isLandscape;
  private String deviceName;
  private double opacity;
  private boolean taborientationCheck;
  private int version;
  private File imageFile;
  private File imagesFolder;
  private File audioFolder;
  private String projectIdentifier;
  private boolean isDeleted;
  private Date createdDate;
  private Date modifiedDate;
  private Date undoDate;
  private String name;
  private float hotSpotX, hotSpotY, coldSpotX, coldSpotY;
  private boolean isHotSpot, isColdSpot, isThermalPicture;
  /**
   * Cached thumbnail. While it is set, createPictureThermoImage returns it at once without
   * redrawing, so it has to be cleared through setThumbImage(null) before a fresh render can
   * happen.
   */
  private Bitmap thumbImage;
  private boolean isCenterSpot;
  /**
   * undoManager records shape edits and is created by the first getUndoManager call.
   * noteUndoManager is a separate stack, created only by getNoteUndoManager and not used by any of
   * the add or remove methods shown here.
   */
  private UndoManager undoManager, noteUndoManager;
  private float draftScale;
  private CGPoint draftOffset = new CGPoint();
  private Rect bounds;
  /**
   * draftSizeDetermined and draftSize are reset together by resetDraftImageSize whenever the draft
   * image is copied in or deleted.
   */
  private boolean draftSizeDetermined;
  private final CGSize draftSize = new CGSize();
  private String thermalName;
  private float draftVisibility;
  private int pdfPageCounter;
  /**
   * Committed shapes keyed by identifier. Because a LinkedHashMap keeps insertion order, it fixes
   * the order of hit tests, drawing and serialization, and a second shape with the same identifier
   * cannot be stored.
   */
  final private LinkedHashMap<String, WallLineModel> allWallLines;
  final private LinkedHashMap<String, WallRectModel> allWallRects;
  final private LinkedHashMap<String, WallDrawAngleModel> allWallAngles;
  /**
   * Temporary shapes kept apart from the committed maps. Each setInsert method replaces its whole
   * list, and getAllPoints also reads the points of insertWallLines.
   */
  final private List<WallLineModel> insertWallLines;
  final private List<HighlighterModel> insertHighlighters;
  final private List<WallRectModel> insertWallRects;
  final private List<WallDrawAngleModel> insertWallAngles;
  final private List<WallRectModel> insertCircleMarkers;
  /**
   * Circle markers reuse WallRectModel but are stored, hit-tested and saved separately from
   * allWallRects, under the JSON key circle_markers.
   */
  final private LinkedHashMap<String, WallRectModel> allCircleMarkers;
  private Font thermalHeader;


  /**
   * getAppSettings gets its AppSettings only through this listener, so it returns null until a
   * listener is set.
   */
  public void setShowBracketsNotificationListener(ShowBracketsNotificationListener showBracketsNotificationListener) {
    this.showBracketsNotificationListener = showBracketsNotificationListener;
  }

  ShowBracketsNotificationListener showBracketsNotificationListener;

  /**
   * Builds every collection up front, so the final maps and lists exist for the whole life of the
   * model. allNotes and allHighlighters are fields of the base class and start as empty lists
   * here.
   */
  public PictureModel() {
    allNotes = new ArrayList<>();
    allHighlighters = new ArrayList<>();
    contentOffset = new CGPoint();
    draftVisibility = 0f;
    allWallLines = new LinkedHashMap<>();
    allWallRects = new LinkedHashMap<>();
    allWallAngles = new LinkedHashMap<>();
    insertWallLines = new ArrayList<>();
    insertHighlighters = new ArrayList<>();
    insertWallRects = new ArrayList<>();
    insertWallAngles = new ArrayList<>();
    insertCircleMarkers = new ArrayList<>();
    allCircleMarkers = new LinkedHashMap<>();
  }

  /**
   * Both callbacks are registered on each undo manager by its getter, but neither does anything in
   * this class.
   */
  @Override
  public void undoStackChangedNotification() {
  }

  @Override
  public void undoManagerWillCloseUndoGroupNotification() {

  }

  public void resetFlags() {
  }

  /**
   * The only source of AppSettings for this model. The private getAppSettings forwards to it and
   * returns null when no listener is attached.
   */
  public interface ShowBracketsNotificationListener {

    AppSettings getAppSettings();
  }

  public double getOpacity() {
    return opacity;
  }

  public void setOpacity(double opacity) {
    this.opacity = opacity;
  }

  public boolean isCenterSpot() {
    return isCenterSpot;
  }

  public void setCenterSpot(boolean centerSpot) {
    isCenterSpot = centerSpot;
  }

  public String getThermalName() {
    return thermalName;
  }

  public void setThermalName(String thermalName) {
    this.thermalName = thermalName;
  }

  /**
   * setModified(true) stamps modifiedDate with the current time. For an ordinary picture that same
   * Date also becomes createdDate, so the two dates match, and the content offset starts at a
   * fixed point. A thermal picture keeps the createdDate the caller passes, and setCreatedDate
   * turns a null into the current time.
   */
  public static PictureModel newInstance(String name, Date createdDate, boolean isThermal) {
    PictureModel pictureModel = new PictureModel();
    pictureModel.setName(name);
    pictureModel.setModified(true);
    pictureModel.setThermalPicture(isThermal);
    if (!pictureModel.isThermalPicture()) {
      pictureModel.setContentOffset(new CGPoint(340f, 600f));
    }
    pictureModel.setCreatedDate(!isThermal ? pictureModel.getModifiedDate() : createdDate);
    return pictureModel;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public double getGtcMinTempValueLabel() {
    return gtcMinTempValueLabel;
  }

  public void setGtcMinTempValueLabel(double gtcMinTempValueLabel) {
    this.gtcMinTempValueLabel = gtcMinTempValueLabel;
  }

  public double getGtcMaxTempValueLabel() {
    return gtcMaxTempValueLabel;
  }

  public void setGtcMaxTempValueLabel(double gtcMaxTempValueLabel) {
    this.gtcMaxTempValueLabel = gtcMaxTempValueLabel;
  }

  public float getGtcCenterTempValueLabel() {
    return gtcCenterTempValueLabel;
  }

  public void setGtcCenterTempValueLabel(float gtcCenterTempValueLabel) {
    this.gtcCenterTempValueLabel = gtcCenterTempValueLabel;
  }

  /**
   * Create a picture model from a json object
   */
  public static PictureModel fromJSON(JSONObject item, float screenScale) {

    // A null object yields null instead of an empty model, so callers must check the result.
    if (item == null) {
      return null;
    }

    PictureModel pictureModel = new PictureModel();
    // Getting the manager here creates it, so every point, wall, marker, angle, note and
    // highlighter loaded below shares the picture's single undo stack rather than the note undo
    // manager.
    UndoManager undoManager = pictureModel.getUndoManager();

    try {
      // A missing version falls back to the current data version, and the value is passed to each
      // child fromJSON so that the children can read the same format.
      pictureModel.version = item.optInt("version", CONST_PLAN_DATA_VERSION);
      // getString throws when the identifier is missing. The catch at the end logs the error and
      // the model is still returned: it keeps its random identifier, any fields already read stay
      // set, and all fields after this point keep their defaults.
      pictureModel.identifier = item.getString("identifier");
      pictureModel.name = item.optString("name");
      pictureModel.createdDate = JsonUtils.dateFromRfc3339(item
          .optString("createdDate"));
      pictureModel.modifiedDate = JsonUtils.dateFromRfc3339(item
          .optString("modifiedDate"));

      pictureModel.setModifiedDate(pictureModel.modifiedDate);

      pictureModel.zoomScale = (float) item.optDouble("zoomScale", 1.0d);
      // screenScale defaults to 0 when absent, while zoomScale and draftScale default to 1. The
      // screenScale argument of this method plays no part in the result.
      pictureModel.screenScale = (float) item.optDouble("screenScale", 0d);
      pictureModel.contentOffset = JsonUtils.CGPointFromString(item
          .optString("contentOffset"));
      pictureModel.pathToPicture = item.optString("pathToPicture", "");
      pictureModel.draftScale = (float) item.optDouble("draftScale", 1.0);
      pictureModel.rotationAngle = item.optInt("rotationAngle");
      pictureModel.createRotationAngle = item.optInt("createRotationAngle");
      pictureModel.taborientationCheck = item.optBoolean("taborientationCheck");
      pictureModel.isLandscape = item.optBoolean("landscape");
      pictureModel.draftViewWidth = item.optInt("draftViewWidth");
      pictureModel.draftViewHeight = item.optInt("draftViewHeight");
      pictureModel.isThermalPicture = item.optBoolean("thermalPicture", false);
      JSONArray points = item.optJSONArray("points");
      pictureModel.opacity = item.optDouble("opacity", 0.0d);
      pictureModel.gtcMinTempValueLabel = item.optDouble("gtc_min_temp", 0d);
      pictureModel.gtcMaxTempValueLabel = item.optDouble("gtc_max_temp", 0d);
      pictureModel.deviceName = item.optString("deviceName", "");

      // Start loading point models and caching them so they can be shared by the
      // wall models
      HashMap<String, PointModel> pointHash = new HashMap<String, PointModel>();
      if (points != null) {
        for (int ii = 0; ii < points.length(); ii += 1) {
          // Null results are skipped. A later point that has the same identifier as an earlier one
          // replaces it in the hash, so shapes always resolve that identifier to the last point
          // read.
          PointModel pointModel = PointModel.fromJSON(points.optJSONObject(ii),
              undoManager, pictureModel.version);
          if (pointModel != null) {
            pointHash.put(pointModel.getIdentifier(), pointModel);
          }
        }
      }

      // Load wall line models
      JSONArray wallLines = item.optJSONArray("wall_lines");
      if (wallLines != null) {

        for (int ii = 0; ii < wallLines.length(); ii += 1) {

          // Shapes find their corner points by identifier in pointHash, so the points must be
          // loaded first. Otherwise two walls that meet at one corner would not share a single
          // PointModel.
          WallLineModel wallLineModel = WallLineModel.fromJSON(
              wallLines.optJSONObject(ii), undoManager, pictureModel.version,
              pointHash);
          if (wallLineModel != null) {

            pictureModel.allWallLines.put(wallLineModel.getIdentifier(),
                wallLineModel);
          }
        }
      }

      // Load wall rect models
      JSONArray wallRects = item.optJSONArray("wall_rects");
      if (wallRects != null) {

        for (int ii = 0; ii < wallRects.length(); ii += 1) {

          WallRectModel wallRectModel = WallRectModel.fromJSON(
              wallRects.optJSONObject(ii), undoManager, pictureModel.version,
              pointHash);
          if (wallRectModel != null) {

            pictureModel.allWallRects.put(wallRectModel.getIdentifier(),
                wallRectModel);
          }
        }
      }

      // Load circle Markers model
      JSONArray wallCircleMarker = item.optJSONArray("circle_markers");
      if (wallCircleMarker != null) {

        for (int ii = 0; ii < wallCircleMarker.length(); ii += 1) {

          // Circle markers are parsed with WallRectModel, like rectangles, but go into
          // allCircleMarkers, so they never show up in getAllWallRects or hitRectTest.
          WallRectModel wallRectModel = WallRectModel.fromJSON(
              wallCircleMarker.optJSONObject(ii), undoManager, pictureModel.version,
              pointHash);
          if (wallRectModel != null) {

            pictureModel.allCircleMarkers.put(wallRectModel.getIdentifier(),
                wallRectModel);
          }
        }
      }


      // Load wall angles models
      JSONArray wallAngles = item.optJSONArray("wall_angles");
      if (wallAngles != null) {

        for (int ii = 0; ii < wallAngles.length(); ii += 1) {

          // Angles get the same pointHash, so an angle can share points with walls or rectangles
          // saved in the same picture.
          WallDrawAngleModel wallAngleModel = WallDrawAngleModel.fromJSON(
              wallAngles.optJSONObject(ii), undoManager, pictureModel.version,
              pointHash);
          if (wallAngleModel != null) {

            pictureModel.allWallAngles.put(wallAngleModel.getIdentifier(),
                wallAngleModel);
          }
        }
      }

      JSONArray notes = item.optJSONArray("notes");
      if (notes != null) {

        for (int ii = 0; ii < notes.length(); ii += 1) {

          // Notes are tied to the shape undo manager. Unlike the shapes they do not use pointHash,
          // and a note that comes back null is dropped.
          NoteModel noteModel = NoteModel.fromJSON(notes.optJSONObject(ii),
              undoManager, pictureModel.version);
          if (noteModel != null) {
            pictureModel.allNotes.add(noteModel);
          }
        }
      }

      JSONArray highlighterNotes = item.optJSONArray("highlighters");
      if (highlighterNotes != null) {

        for (int ii = 0; ii < highlighterNotes.length(); ii += 1) {

          // Highlighters load into allHighlighters in array order. toJSON saves only the ones with
          // at least two points, so one-point strokes never reach this loop.
          HighlighterModel noteModel = HighlighterModel.fromJSON
              (highlighterNotes.optJSONObject(ii),
                  undoManager, pictureModel.version);
          if (noteModel != null) {
            pictureModel.allHighlighters.add(noteModel);
          }
        }
      }


      // Defaults to -1 when the key is absent. createPictureThermoImage passes this value,
      // together with the landscape flag, to the rotation calculation.
      pictureModel.capturedImageOrientationAngle = item.optInt("capturedImageOrientationAngle", -1);

      pictureModel.imageOrientationTypeLandscape = item.optBoolean("imageOrientationTypeLandscape", false);

      pictureModel.thermalName = item.optString("thermalName", "");

    } catch (JSONException e) {
      Log.e("PictureModel ", "JSONException ", e);
    }

    return pictureModel;
  }

  public Bitmap getThumbImage() {
    return thumbImage;
  }

  public boolean isHotSpot() {
    return isHotSpot;
  }

  public void setHotSpot(boolean hotSpot) {
    isHotSpot = hotSpot;
  }

  public boolean isColdSpot() {
    return isColdSpot;
  }

  public void setColdSpot(boolean coldSpot) {
    isColdSpot = coldSpot;
  }

  public float getHotSpotX() {
    return hotSpotX;
  }

  public void setHotSpotX(float hotSpotX) {
    this.hotSpotX = hotSpotX;
  }

  public float getHotSpotY() {
    return hotSpotY;
  }

  public void setHotSpotY(float hotSpotY) {
    this.hotSpotY = hotSpotY;
  }

  public float getColdSpotX() {
    return coldSpotX;
  }

  public void setColdSpotX(float coldSpotX) {
    this.coldSpotX = coldSpotX;
  }

  public float getColdSpotY() {
    return coldSpotY;
  }

  public void setColdSpotY(float coldSpotY) {
    this.coldSpotY = coldSpotY;
  }

  public Font getThermalHeader() {
    return thermalHeader;
  }

  public void setThermalHeader(Font thermalHeader) {
    this.thermalHeader = thermalHeader;
  }

  public void setThumbImage(Bitmap thumbImage) {
    this.thumbImage = thumbImage;
  }

  public boolean isThermalPicture() {
    return isThermalPicture;
  }

  public boolean isTaborientationCheck() {
    return taborientationCheck;
  }

  public void setTaborientationCheck(boolean taborientationCheck) {
    this.taborientationCheck = taborientationCheck;
  }

  public int getCreateRotationAngle() {
    return createRotationAngle;
  }

  public void setCreateRotationAngle(int createRotationAngle) {
    this.createRotationAngle = createRotationAngle;
  }

  /**
   * @return the bounds
   */
  public Rect getBounds() {
    return bounds;
  }

  /**
   * @return the contentOffset
   */
  public CGPoint getContentOffset() {
    return contentOffset;
  }

  /**
   * @return the createdDate
   */
  public Date getCreatedDate() {
    // When createdDate is null, each call builds a fresh Date, so two calls can return different
    // times. toJSON saves whatever this method returns.
    if (createdDate != null) {
      return createdDate;
    } else {
      return new Date();
    }
  }

  private AppSettings getAppSettings() {
    if (showBracketsNotificationListener != null) {
      return showBracketsNotificationListener.getAppSettings();
    }
    return null;
  }

  /**
   * @return the identifier
   */
  public String getIdentifier() {
    return identifier;
  }

  /**
   * @return the imageFile
   */
  public File getImageFile() {
    return imageFile;
  }

  /**
   * Hands the shared undo manager to the base-class helper and replaces allNotes with the list the
   * helper returns. saveEmptyNote and addNote below follow the same pattern.
   */
  public void removeNote(NoteModel note) {

    UndoManager undoManager = getUndoManager();
    this.allNotes = removeNote(allNotes, note, undoManager, this, null);
  }

  /**
   * Works like removeNote but leaves the list handling to the base class, which receives this
   * model and the shared undo manager.
   */
  public void removeHighlighter(HighlighterModel note) {
    super.removeHighlighter(note, getUndoManager(), this);
  }

  public void saveEmptyNote(NoteModel note) {

    UndoManager undoManager = getUndoManager();
    this.allNotes = saveEmptyNote(allNotes, note, undoManager, this, null);
  }

  public void addNote(NoteModel note) {

    UndoManager undoManager = getUndoManager();
    this.allNotes = addNote(allNotes, note, undoManager, this, null);
  }

  public void addHighlighter(HighlighterModel note) {

    super.addHighlighter(note, getUndoManager(), this);
  }

  /**
   * @return the imagesFolder
   */
  public File getImagesFolder() {
    return imagesFolder;
  }

  /**
   * @return the audioFolder
   */
  public File getAudioFolder() {
    return audioFolder;
  }

  /**
   * @return the modifiedDate
   */
  public Date getModifiedDate() {
    return modifiedDate;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the screenScale
   */
  public float getScreenScale() {
    return screenScale;
  }

  /**
   * @return the projectIdentifier
   */
  public String getProjectIdentifier() {
    return projectIdentifier;
  }

  /**
   * @return the version
   */
  public int getVersion() {
    return version;
  }

  /**
   * @return the zoomScale
   */
  public float getZoomScale() {
    return zoomScale;
  }

  /**
   * @return the isDeleted
   */
  public boolean isDeleted() {
    return isDeleted;
  }

  /**
   * @return the modified
   */
  public boolean isModified() {
    return modified;
  }

  /**
   * @param bounds the bounds to set
   */
  public void setBounds(Rect bounds) {
    this.bounds = bounds;
  }

  /**
   * @param contentOffset the contentOffset to set
   */
  public void setContentOffset(CGPoint contentOffset) {
    this.contentOffset = contentOffset;
  }

  /**
   * @param createdDate the createdDate to set
   */
  public void setCreatedDate(Date createdDate) {
    // A null argument is replaced by the current time, so after this call createdDate is never
    // null.
    if (createdDate != null) {
      this.createdDate = createdDate;
    } else {
      this.createdDate = new Date();
    }
  }

  /**
   * @param isDeleted the isDeleted to set
   */
  public void setDeleted(boolean isDeleted) {
    this.isDeleted = isDeleted;
  }

  /**
   * @param screenScale the screenScale to set
   */
  public void setScreenScale(float screenScale) {
    this.screenScale = screenScale;
  }

  /**
   * @param sourceImageUrl URL
   */
  public void setDraftImage(Context context, Uri sourceImageUrl) {

    if (sourceImageUrl == null) {
      return;
    }

    // Clears the disk image cache and draftImageIdentifier in every case. It deletes the file at
    // pathToPicture only when imagesFolder is set and an identifier exists. That is the same file
    // dst points to next.
    deleteDraftImageFile();

    // dst is built from pathToPicture, so the copied image overwrites whatever file is at the
    // current picture path.
    File dst = getDraftImageFile();
    ContentResolver resolver = context
        .getContentResolver();

    InputStream is = null;
    OutputStream output = null;
    try {
      is = resolver.openInputStream(sourceImageUrl);

      output = new FileOutputStream(dst);

      // Copies the whole stream into dst. The draft size is reset only after a successful copy,
      // which puts draftSizeDetermined back to false and draftSize back to 0 by 0.
      IOUtils.copy(is, output);

      resetDraftImageSize();

    } catch (IOException e) {
      // Copy failures are ignored
    } finally {

      try {

        is.close();
        output.close();

        IOUtils.closeQuietly(is);
        IOUtils.closeQuietly(output);
      } catch (Exception e) {
        // Close failures are ignored
      }

    }
  }

  public void setThermalPicture(boolean thermalPicture) {
    isThermalPicture = thermalPicture;
  }

  @Override
  public void displayDraftImage(ImageView imageView) {

    // Shows the image at this model's own picture path. The overload below takes the path as an
    // argument, and both pass draftImageIdentifier to the formatter.
    ImageFormatter.displayImage(getPathToPicture(),
        draftImageIdentifier, imageView);
  }

  public void deleteDraftImageFile() {

    if (imagesFolder != null && !TextUtils.isEmpty(draftImageIdentifier)) {
      BitmapUtils.deleteImageFiles(getDraftImageFile());
    }

    // Clear all cached images on the disk.
    ImageFormatter.clearDiskCache();
    draftImageIdentifier = null;

    // Reset the draft image size
    resetDraftImageSize();
  }

  /**
   * Called after a successful copy in setDraftImage and at the end of deleteDraftImageFile, so the
   * size state always matches the current file.
   */
  private void resetDraftImageSize() {
    draftSizeDetermined = false;
    draftSize.set(0, 0);
  }

  /**
   * @param draftOffset the draftOffset to set
   */
  public void setDraftOffset(CGPoint draftOffset) {
    this.draftOffset.set(draftOffset);
  }

  /**
   * @param draftOffsetX the x coordinate of the draftOffset to set
   * @param draftOffsetY the y coordinate of the draftOffset to set
   */
  @Override
  public void setDraftOffset(float draftOffsetX, float draftOffsetY) {
    draftOffset.set(draftOffsetX, draftOffsetY);
  }

  // Draft methods

  /**
   * @return the draftImageFile
   */
  public File getDraftImageFile() {
    // Builds a new File from pathToPicture on every call and does not check whether the file
    // exists. hasDraftImage adds that check.
    return new File(pathToPicture);
  }

  /**
   * @return the absolute path of the draftImageFile
   */
  public String getDraftImageFilename() {
    return getDraftImageFile().getAbsolutePath();
  }

  /**
   * @return the draftOffset
   */
  @Override
  public CGPoint getDraftOffset() {
    return draftOffset;
  }

  /**
   * @return the draftScale
   */
  @Override
  public float getDraftScale() {
    return draftScale;
  }

  @Override
  public float getDraftVisibility() {
    return draftVisibility;
  }

  public boolean hasDraftImage() {
    // Returns false when no path is set, without touching the file system. Otherwise the result
    // depends on whether the file exists on disk right now.
    if (pathToPicture == null) {
      return false;
    } else {
      return getDraftImageFile().exists();
    }
  }

  /**
   * @param scale the new draft scale
   */
  @Override
  public void setDraftScale(float scale) {
    draftScale = scale;

  }

  /**
   * @param visibility the new draft visibility
   */
  @Override
  public void setDraftVisibility(float visibility) {
    draftVisibility = visibility;

  }




  /**
   * @param identifier the identifier to set
   */
  public void setIdentifier(final String identifier) {
    this.identifier = identifier;
  }

  /**
   * @param imageFile the imageFile to set
   */
  public void setImageFile(File imageFile) {
    this.imageFile = imageFile;
  }

  public void removeTextNote(NoteModel note) {

    this.allNotes = removeTextNote(allNotes, note);
  }

  public void addEmptyTextNote(NoteModel note) {

    this.allNotes = addEmptyTextNote(allNotes, note);
  }

  /**
   * Passes allNotes to the base-class hit test with null as the last argument. The result is the
   * note that helper finds within wallDistance of the position, or null.
   */
  public NoteModel hitNoteTest(CGPoint scenePosition, float wallDistance) {
    return hitNoteTest(allNotes, scenePosition, wallDistance, null);
  }

  /**
   * @param imagesFolder the imagesFolder to set
   */
  public void setImagesFolder(final File imagesFolder) {
    // Stores the folder and pushes it to every current note through the base class. Notes created
    // later get imagesFolder from createNoteAtPosition or createTextBoxAtPosition.
    this.imagesFolder = imagesFolder;
    super.setImagesFolder(allNotes, imagesFolder);
  }

  /**
   * @param audioFolder the audioFolder to set
   */
  public void setAudioFolder(final File audioFolder) {
    this.audioFolder = audioFolder;
    // Same propagation as setImagesFolder, but for the audio folder. createTextBoxAtPosition
    // deliberately passes null here, so text boxes get no audio folder.
    super.setAudioFolder(allNotes, audioFolder);
  }

  /**
   * @param modified the modified to set
   */
  public void setModified(final boolean modified) {
    // true also sets modifiedDate to the current time. false clears the flag but leaves the date
    // as it was, so the last change time stays recorded.
    this.modified = modified;

    if (modified) {
      modifiedDate = new Date();
    }

  }

  /**
   * @param identifier
   * @return the wall model with the given identifier
   */
  public WallLineModel getWallLineById(final String identifier) {

    return allWallLines.get(identifier);
  }

  /**
   * sets the image for the target
   *
   * @param pathToPicture the path of the picture to display
   * @param targetView    the view showing the picture
   */
  @Override
  public void displayDraftImage(final String pathToPicture,
                                ImageView targetView) {


    ImageFormatter.displayImage(pathToPicture, draftImageIdentifier, targetView);
  }


  /**
   * @param identifier
   * @return the wall model with the given identifier
   */
  public WallRectModel getWallRectById(final String identifier) {

    return allWallRects.get(identifier);
  }

  /**
   * @param identifier
   * @return the wall angle model with the given identifier
   */
  public WallDrawAngleModel getWallAngleById(final String identifier) {

    return allWallAngles.get(identifier);
  }

  /**
   * @param modifiedDate the modifiedDate to set
   */
  public void setModifiedDate(final Date modifiedDate) {
    this.modifiedDate = modifiedDate;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @param projectIdentifier the projectIdentifier to set
   */
  public void setProjectIdentifier(final String projectIdentifier) {
    this.projectIdentifier = projectIdentifier;
  }

  /**
   * @param version the version to set
   */
  public void setVersion(final int version) {
    this.version = version;
  }

  /**
   * @param zoomScale the zoomScale to set
   */
  public void setZoomScale(float zoomScale) {
    this.zoomScale = zoomScale;
  }

  public List<WallLineModel> getInsertWallLines() {
    return insertWallLines;
  }

  public List<HighlighterModel> getInsertHighlighters() {
    return insertHighlighters;
  }

  public List<WallRectModel> getInsertCircleMarkers() {
    return insertCircleMarkers;
  }

  public List<WallRectModel> getInsertWallRects() {
    return insertWallRects;
  }

  public List<WallDrawAngleModel> getInsertWallAngles() {
    return insertWallAngles;
  }

  /**
   * Replaces the list instead of appending to it. A call with no arguments leaves the list empty.
   * The three setters below behave the same way for their own lists.
   */
  public void setInsertWallLines(final WallLineModel... wallLines) {

    insertWallLines.clear();

    insertWallLines.addAll(Arrays.asList(wallLines));
  }

  public void setInsertHighlighters(final HighlighterModel... wallLines) {

    insertHighlighters.clear();
    insertHighlighters.addAll(Arrays.asList(wallLines));
  }

  public void setInsertWallRect(final WallRectModel... wallRects) {

    insertWallRects.clear();
    insertWallRects.addAll(Arrays.asList(wallRects));
  }

  public WallRectModel getCircleMarkerById(String identifier) {
    return allCircleMarkers.get(identifier);
  }

  public void setInsertWallAngles(final WallDrawAngleModel... wallAngles) {

    insertWallAngles.clear();
    insertWallAngles.addAll(Arrays.asList(wallAngles));
  }

  public void setInsertCircleMarkers(final WallRectModel... wallAngles) {

    insertCircleMarkers.clear();
    insertCircleMarkers.addAll(Arrays.asList(wallAngles));
  }

  /**
   * Produces the JSON object that fromJSON reads. Shapes are written as arrays, and their points
   * are collected into one deduplicated points array. fromJSON reads back only some of the keys
   * written here, so the key strings must stay identical in both methods.
   */
  public JSONObject toJSON() {

    JSONObject item = new JSONObject();

    JSONArray wallLineList = new JSONArray();
    JSONArray wallRectList = new JSONArray();
    JSONArray circleMarkerList = new JSONArray();
    JSONArray wallAngleList = new JSONArray();
    JSONArray pointList = new JSONArray();
    // Points are collected by identifier, so a corner shared by two walls is written once.
    // fromJSON rebuilds this hash first and links every shape back to the same instance.
    HashMap<String, PointModel> pointHash = new HashMap<String, PointModel>();

    // Add all line models to the model hash
    for (WallLineModel wallLineModel : allWallLines.values()) {
      PointModel pointModel;

      pointModel = wallLineModel.getStartPoint();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      pointModel = wallLineModel.getEndPoint();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      JSONObject wallLineItem = wallLineModel.toJSON();
      wallLineList.put(wallLineItem);
    }

    // Add all rect models to the model hash
    for (WallRectModel wallRectModel : allWallRects.values()) {

      PointModel pointModel;

      pointModel = wallRectModel.getPoint1();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      pointModel = wallRectModel.getPoint2();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      pointModel = wallRectModel.getPoint3();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      pointModel = wallRectModel.getPoint4();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      JSONObject wallRectItem = wallRectModel.toJSON();
      wallRectList.put(wallRectItem);
    }

    // Add all circle marker models to the model hash
    for (WallRectModel wallRectModel : allCircleMarkers.values()) {

      PointModel pointModel;

      pointModel = wallRectModel.getPoint1();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      pointModel = wallRectModel.getPoint2();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      pointModel = wallRectModel.getPoint3();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      pointModel = wallRectModel.getPoint4();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      JSONObject wallRectItem = wallRectModel.toJSON();
      circleMarkerList.put(wallRectItem);
    }

    // Add all angle models to the model hash
    for (WallDrawAngleModel wallAngleModel : allWallAngles.values()) {

      PointModel pointModel;

      pointModel = wallAngleModel.getPoint1();
      // An angle point may be null. In that case a fresh identifier becomes the key so the put
      // still works, and the null value is skipped when the points array is built below.
      pointHash.put(pointModel != null ? pointModel.getIdentifier() : JsonUtils
              .createIdentifier(),
          pointModel);

      pointModel = wallAngleModel.getPoint2();
      pointHash.put(pointModel != null ? pointModel.getIdentifier() : JsonUtils
              .createIdentifier(),
          pointModel);

      pointModel = wallAngleModel.getPoint3();
      pointHash.put(pointModel != null ? pointModel.getIdentifier() : JsonUtils
              .createIdentifier(),
          pointModel);

      JSONObject wallAngleItem = wallAngleModel.toJSON();
      wallAngleList.put(wallAngleItem);
    }

    // HashMap order is not defined, so the order of the points array can change from one save to
    // the next. That is fine, because fromJSON looks points up by identifier and not by position.
    for (PointModel model : pointHash.values()) {

      if (model != null) {
        pointList.put(model.toJSON());
      }
    }

    try {
      // Always the current data version, whatever version this model was loaded with. A load
      // followed by a save therefore upgrades the stored version number.
      item.put("version", CONST_PLAN_DATA_VERSION);
      item.put("identifier", identifier);
      item.put("name", name);
      // Goes through getCreatedDate, so a model with no created date is saved with the time of the
      // save instead of an empty value.
      item.put("createdDate", JsonUtils.dateToRfc3339(getCreatedDate()));
      item.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
      item.put("zoomScale", zoomScale);
      item.put("screenScale", screenScale);
      item.put("wall_lines", wallLineList);
      item.put("wall_rects", wallRectList);
      item.put("wall_angles", wallAngleList);
      item.put("circle_markers", circleMarkerList);
      item.put("points", pointList);
      item.put("pathToPicture", getPathToPicture());
      item.put("contentOffset", JsonUtils.pointToString(contentOffset));
      item.put("draftScreenScale", draftScreenScale);
      item.put("draftScale", draftScale);
      item.put("draftSizeDetermined", draftSizeDetermined);
      item.put("draftViewHeight", draftViewHeight);
      item.put("draftViewWidth", draftViewWidth);
      item.put("isDeleted", isDeleted);
      item.put("draftVisibility", draftVisibility);
      item.put("modified", modified);
      item.put("imageFile", imageFile);
      item.put("imagesFolder", imagesFolder);
      item.put("audioFolder", audioFolder);
      item.put("rotationAngle", rotationAngle);
      item.put("createRotationAngle", createRotationAngle);
      item.put("taborientationCheck", taborientationCheck);
      item.put("thermalPicture", isThermalPicture);

      item.put("opacity", opacity);
      item.put("gtc_min_temp", gtcMinTempValueLabel);
      item.put("gtc_max_temp", gtcMaxTempValueLabel);
      item.put("deviceName", deviceName);

      // The key is left out when the identifier is null or empty.
      if (!TextUtils.isEmpty(draftImageIdentifier)) {
        item.put("draftImageIdentifier", draftImageIdentifier);
      }

      // The notes key is written only when there are notes. fromJSON treats a missing array as an
      // empty one, so both forms load the same way.
      if (allNotes.size() > 0) {
        JSONArray notes = new JSONArray();
        for (NoteModel noteModel : allNotes) {
          notes.put(noteModel.toJSON());
        }
        item.put("notes", notes);
      }

      if (allHighlighters.size() > 0) {
        JSONArray highlighters = new JSONArray();
        for (HighlighterModel noteModel : allHighlighters) {
          // Highlighters with fewer than two points are skipped. The highlighters key is still
          // written whenever the list is non-empty, so if every entry is skipped the result is an
          // empty array.
          if (noteModel.getHighlighterPoints().size() > 1) {
            highlighters.put(noteModel.toJSON());
          }
        }
        item.put("highlighters", highlighters);
      }

      item.put("capturedImageOrientationAngle", capturedImageOrientationAngle);

      item.put("imageOrientationTypeLandscape", imageOrientationTypeLandscape);

      item.put("thermalName", thermalName);

    } catch (JSONException e) {
      // org.json rejects numbers that are not finite, for example a NaN zoomScale. When that
      // happens the error is logged and the object is returned with only the keys written before
      // the failure.
      Log.e("PictureModel ", "JSONException ", e);
    }

    return item;
  }


  /**
   * Only wall lines are invalidated. Rectangles and angles have no corner state here and are
   * rebuilt by calculateAllRectCorners and calculateAllAngleCorners.
   */
  public void invalidateAllWallCorners() {

    for (WallLineModel wallLine : allWallLines.values()) {
      wallLine.invalidateCorners();
    }
  }

  public void calculateAllHighlighterPaths() {

    for (HighlighterModel highlighter : allHighlighters) {
      highlighter.calculatePath();
    }
  }

  public void calculateAllWallCorners() {

    for (WallLineModel wallLine : allWallLines.values()) {
      wallLine.calculatePath();
    }
  }

  public List<WallDrawAngleModel> getAllWallAngles() {
    // The values view of a LinkedHashMap is not a List, so the else branch runs. It returns a new
    // ArrayList snapshot in insertion order, and changes to that snapshot do not reach the map.
    // The other getAll methods work the same way.
    final Collection<WallDrawAngleModel> values = allWallAngles.values();
    if (values instanceof List<?>) {
      return (List<WallDrawAngleModel>) values;
    } else {
      return new ArrayList<WallDrawAngleModel>(values);
    }
  }

  public List<WallRectModel> getAllWallRects() {
    final Collection<WallRectModel> values = allWallRects.values();
    if (values instanceof List<?>) {
      return (List<WallRectModel>) values;
    } else {
      return new ArrayList<WallRectModel>(values);
    }
  }

  public List<WallRectModel> getAllCircleMarkers() {
    final Collection<WallRectModel> values = allCircleMarkers.values();
    if (values instanceof List<?>) {
      return (List<WallRectModel>) values;
    } else {
      return new ArrayList<WallRectModel>(values);
    }
  }

  /**
   * Returns true at the first wall line whose first measured length is positive, and false when
   * there are no lines. Zero or negative lengths count as unmeasured.
   */
  public boolean hasWallMeasureLength() {
    for (WallLineModel wallLine : allWallLines.values()) {
      if (wallLine.getMeasureLength1() > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param wallLine add new WallLine
   */
  public void addWallLine(WallLineModel wallLine) {

    // Null input and a line already in the map are ignored. A duplicate therefore adds no undo
    // entry and is not attached a second time.
    if (allWallLines == null || wallLine == null) {
      return;
    }

    // Check if the wall line is already in the list
    if (allWallLines.containsKey(wallLine.getIdentifier())) {
      return;
    }

    UndoManager undoManager = getUndoManager();
    // The undo entry carries this model as target and the added line, and it is registered before
    // the map changes. When registration is disabled, for example during an undo replay, no entry
    // is recorded.
    if (undoManager.isUndoRegistrationEnabled()) {

      UndoEntry undoObject = new UndoEntry(this, "Add Wall Line",
          11, wallLine);
      undoManager.registerUndoWithTarget(undoObject);
    }

    // Runs before the put, so the line is fully set up by the time hit tests, drawing or
    // serialization can reach it through the map.
    wallLine.attachWallToPoints();

    allWallLines.put(wallLine.getIdentifier(), wallLine);
  }

  /**
   * Adds only the first wall line; the other wall lines are ignored.
   *
   * @param wallLine1 first wall line
   */
  public void addWallLines(WallLineModel wallLine1, WallLineModel wallLine2,
                           WallLineModel connectingWallLine) {

    // Returns at once if the first line is already stored. Otherwise undo registration is switched
    // off and straight back on, so it is enabled when addWallLine runs and the add is recorded.
    if (allWallLines != null && wallLine1 != null
        && allWallLines.get(wallLine1.getIdentifier()) != null) {
      return;
    }

    UndoManager undoManager = getUndoManager();
    undoManager.disableUndoRegistration();
    undoManager.enableUndoRegistration();

    addWallLine(wallLine1);
  }

  /**
   * gets the all wall lines
   */
  public List<WallLineModel> getAllWallLines() {
    final Collection<WallLineModel> values = allWallLines.values();
    if (values instanceof List<?>) {
      return (List<WallLineModel>) values;
    } else {
      return new ArrayList<WallLineModel>(values);
    }
  }

  public void addWallRect(WallRectModel wallRect) {

    if (allWallRects == null || wallRect == null) {
      return;
    }

    // Check if the wall rect is already in the list
    if (allWallRects.containsKey(wallRect.getIdentifier())) {
      return;
    }

    // Same guard, undo registration and attach sequence as addWallLine, with this method's own
    // action code and target.
    UndoManager undoManager = getUndoManager();
    if (undoManager.isUndoRegistrationEnabled()) {

      UndoEntry undoObject = new UndoEntry(this, "Add Rect ",
          12, wallRect);
      undoManager.registerUndoWithTarget(undoObject);
    }

    wallRect.attachWallToPoints();
    allWallRects.put(wallRect.getIdentifier(), wallRect);
  }


  public void addCircleMarker(WallRectModel wallRect) {

    if (allCircleMarkers == null || wallRect == null) {
      return;
    }

    // Check if the circle marker is already in the list
    if (allCircleMarkers.containsKey(wallRect.getIdentifier())) {
      return;
    }

    // A marker goes only into allCircleMarkers. Its own action code keeps its undo entries apart
    // from those of ordinary rectangles, even though both use WallRectModel.
    UndoManager undoManager = getUndoManager();
    if (undoManager.isUndoRegistrationEnabled()) {

      UndoEntry undoObject = new UndoEntry(this, "Add CircleMarker ",
          15, wallRect);
      undoManager.registerUndoWithTarget(undoObject);
    }

    wallRect.attachWallToPoints();
    allCircleMarkers.put(wallRect.getIdentifier(), wallRect);
  }


  public void addWallAngles(WallDrawAngleModel wallAngle1) {

    if (allWallAngles == null || wallAngle1 == null) {
      return;
    }

    // Check if the wall angle is already in the list
    if (allWallAngles.containsKey(wallAngle1.getIdentifier())) {
      return;
    }

    // Same sequence as the other add methods. The argument is the angle itself, and
    // attachWallToPoints runs before it becomes visible in allWallAngles.
    UndoManager undoManager = getUndoManager();
    if (undoManager.isUndoRegistrationEnabled()) {

      UndoEntry undoObject = new UndoEntry(this, "Add Angle ",
          13, wallAngle1);
      undoManager.registerUndoWithTarget(undoObject);
    }

    wallAngle1.attachWallToPoints();
    allWallAngles.put(wallAngle1.getIdentifier(), wallAngle1);
  }

  /**
   * Sets the undo date to the modified date while undo registration is disabled
   */
  public void clearUndoStack() {

    // Reads the field directly instead of calling getUndoManager, so nothing happens if no undo
    // manager has been created yet. Registration is enabled again before returning.
    if (undoManager != null) {

      undoManager.disableUndoRegistration();
      setUndoDate(modifiedDate);
      undoManager.enableUndoRegistration();
    }

  }

  public NoteModel createNoteAtPosition(String text, CGPoint scenePosition,
                                        NoteType type) {

    // Note with both folders, for media attachments. createTextBoxAtPosition below builds the same
    // kind of NoteModel but passes null for the audio folder.
    return new NoteModel(text, scenePosition, type, getUndoManager(),
        imagesFolder, audioFolder, getIdentifier());
  }

  public NoteModel createTextBoxAtPosition(String text, CGPoint scenePosition,
                                           NoteType type) {

    return new NoteModel(text, scenePosition, type, getUndoManager(),
        imagesFolder, null, getIdentifier());
  }

  /**
   * @param startPoint The hit point convert to a new WallLine with start point
   */
  public WallLineModel createLineWithStartPoint(PointModel startPoint, PointModel endPoint,
                                                boolean isThermal, int wallColor,
                                                float wallThickness) {

    // The line comes back selected and connected but is not yet in allWallLines. The caller must
    // pass it to addWallLine for it to be stored, saved and hit-tested.
    WallLineModel wallLineModel = new WallLineModel(startPoint, endPoint,
        isThermal, getUndoManager(), isThermalPicture());
    wallLineModel.setSelected(true);
    wallLineModel.setConnected(true);
    wallLineModel.setWallColor(wallColor);
    wallLineModel.setWallThickness(wallThickness);
    return wallLineModel;
  }

  /**
   * @param startPoint The hit point convert to a new WallRect with start point
   */
  public WallRectModel createRectWithStartPoint(PointModel startPoint, PointModel endPoint,
                                                PointModel startPoint1,
                                                PointModel startPoint2,
                                                boolean isThermal, int wallColor,
                                                float wallThickness) {

    // Like createLineWithStartPoint, this builds a rectangle from four points without adding it to
    // a map. The same method serves allWallRects or allCircleMarkers, depending on which add
    // method the caller then uses.
    WallRectModel wallRectModel = new WallRectModel(startPoint, endPoint,
        startPoint1, startPoint2, isThermal, getUndoManager());
    wallRectModel.setSelected(true);
    wallRectModel.setConnected(true);
    wallRectModel.setWallColor(wallColor);
    wallRectModel.setWallThickness(wallThickness);
    return wallRectModel;
  }

  /**
   * @param startPoint, endPoint The hit point convert to a new WallAngle with start point
   */
  public WallDrawAngleModel createAngleWithStartPoint(PointModel startPoint, PointModel endPoint,
                                                      PointModel startPoint1,
                                                      boolean isThermal,
                                                      int wallColor,
                                                      float wallThickness) {

    // Three-point angle, returned selected and connected with the given color and thickness. The
    // caller must still pass it to addWallAngles to store it.
    WallDrawAngleModel wallAngleModel = new WallDrawAngleModel(startPoint, endPoint,
        startPoint1, isThermal, getUndoManager());
    wallAngleModel.setSelected(true);
    wallAngleModel.setConnected(true);
    wallAngleModel.setWallColor(wallColor);
    wallAngleModel.setWallThickness(wallThickness);
    return wallAngleModel;
  }

  /**
   * updates the undo date
   */
  public void setUndoDate(Date undoDate) {

    UndoManager undoManager = getUndoManager();
    // Compares Date references, not time values. The new date is stored only when registration is
    // enabled, together with an undo entry that holds the previous date. When registration is
    // disabled the field stays unchanged.
    if (this.undoDate != undoDate && undoManager.isUndoRegistrationEnabled()) {

      UndoEntry undoObject = new UndoEntry(this, "set undo date",
          5, this.undoDate);
      undoManager.registerUndoWithTarget(undoObject);
      this.undoDate = undoDate;
    }
  }

  /**
   * Get undo manager
   *
   * @return undo manager
   */
  public UndoManager getUndoManager() {

    // Created on first use and registered for both notifications. fromJSON and every create method
    // call this getter, so they all share one instance.
    if (undoManager == null) {
      undoManager = new UndoManager();
      undoManager.registerWillCloseUndoGroupNotification(this);
      undoManager.registerUndoStackChangedNotification(this);
    }

    return undoManager;
  }

  /**
   * Get note undo manager
   *
   * @return undo manager
   */
  public UndoManager getNoteUndoManager() {

    if (noteUndoManager == null) {
      noteUndoManager = new UndoManager();
      noteUndoManager.registerWillCloseUndoGroupNotification(this);
      noteUndoManager.registerUndoStackChangedNotification(this);

    }

    return noteUndoManager;
  }

  /**
   * Set undo manager
   *
   * @param undoManager undo manager
   */
  public void setUndoManager(UndoManager undoManager) {
    // Replaces the shared manager. Unlike the lazily created one, the new manager is not
    // registered for this model's notifications.
    this.undoManager = undoManager;
  }

  /**
   * Sort picture models by name
   */
  @Override
  public int compareTo(PictureModel that) {

    // Orders by name. Any model sorts after a null argument, because the method returns 1 for it.
    if (that != null) {
      return name.compareTo(that.name);
    } else {
      return 1;
    }
  }

  public WallLineModel hitLineTest(CGPoint scenePosition, float wallDistance,
                                   boolean preferWall) {

    // With preferWall, a first pass looks for corner hits on every line, and only then does a
    // second pass accept plain wall hits. This way a corner beats a wall body it overlaps. Within
    // a pass, the first line in insertion order wins.
    if (preferWall) {

      // Try to hit the corner first
      for (WallLineModel wallLine : allWallLines.values()) {
        if (wallLine.hitTest(scenePosition, wallDistance, true) != WallTouchPos.None) {
          return wallLine;
        }
      }

      // Hit wall only on second try
      for (WallLineModel wallLine : allWallLines.values()) {
        if (wallLine.hitTest(scenePosition, wallDistance, false) == WallTouchPos.Wall) {
          return wallLine;
        }
      }

    } else {

      // Hit anything on first try
      for (WallLineModel wallLine : allWallLines.values()) {
        if (wallLine.hitTest(scenePosition, wallDistance, false) != WallTouchPos.None) {
          return wallLine;
        }
      }
    }
    return null;
  }

  /**
   * Same two-pass priority as hitLineTest, applied to committed rectangles only. Circle markers
   * are tested by hitCircleRectTest.
   */
  public WallRectModel hitRectTest(CGPoint scenePosition, float wallDistance,
                                   boolean preferWall) {

    if (preferWall) {

      // Try to hit the corner first
      for (WallRectModel wallRect : allWallRects.values()) {
        if (wallRect.hitTest(scenePosition, wallDistance, true) != WallTouchPos.None) {
          return wallRect;
        }
      }

      // Hit wall only on second try
      for (WallRectModel wallRect : allWallRects.values()) {
        if (wallRect.hitTest(scenePosition, wallDistance, false) == WallTouchPos.Wall) {
          return wallRect;
        }
      }

    } else {

      // Hit anything on first try
      for (WallRectModel wallRect : allWallRects.values()) {
        if (wallRect.hitTest(scenePosition, wallDistance, false) != WallTouchPos.None) {
          return wallRect;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first note in list order whose own hit test succeeds. Notes added later are
   * checked later, so an earlier note wins where two overlap.
   */
  public NoteModel hitTest(CGPoint scenePosition, float wallDistance) {

    for (NoteModel note : allNotes) {
      if (note.hitTest(scenePosition, wallDistance)) {
        return note;
      }
    }
    return null;
  }

  public WallRectModel hitCircleRectTest(CGPoint scenePosition, float wallDistance,
                                         boolean preferWall) {

      // Checks the circle markers in insertion order with hitCircle at the scene position and
      // returns the first one it reports as touched.
      for (WallRectModel wallRect : allCircleMarkers.values()) {
        if (wallRect.hitCircle(scenePosition) != WallTouchPos.None) {
          return wallRect;
        }
      }

      return null;
  }

  public WallDrawAngleModel hitAngleTest(CGPoint scenePosition, float wallDistance,
                                         boolean preferWall) {

    // Unlike the other hit tests, this one changes the angle it returns by recording which side
    // was touched. The corner pass accepts any non-None result, while the second pass accepts only
    // the two line-touch states.
    if (preferWall) {

      // Try to hit the corner first
      AngleTypeSelection sidehit = null;
      for (WallDrawAngleModel wallAngle : allWallAngles.values()) {
        sidehit = wallAngle.hitTest(scenePosition, wallDistance, true);
        if (sidehit != AngleTypeSelection.None) {
          wallAngle.setSideSelection(sidehit);
          return wallAngle;
        }
      }

      // Hit wall only on second try
      for (WallDrawAngleModel wallAngle : allWallAngles.values()) {
        sidehit = wallAngle.hitTest(scenePosition, wallDistance, false);

        if (sidehit == AngleTypeSelection.STATE_TOUCH_LINE_ONE_TWO ||
            sidehit == AngleTypeSelection.STATE_TOUCH_LINE_TWO_THREE) {
          wallAngle.setSideSelection(sidehit);
          return wallAngle;
        }
      }

    } else {

      // Hit anything on first try
      AngleTypeSelection sidehit = null;
      for (WallDrawAngleModel wallAngle : allWallAngles.values()) {
        sidehit = wallAngle.hitTest(scenePosition, wallDistance, false);
        if (sidehit != AngleTypeSelection.None) {
          wallAngle.setSideSelection(sidehit);
          return wallAngle;
        }
      }
    }
    return null;
  }

  /**
   * The new point shares the picture's undo manager but is not attached to any shape until one is
   * built with it.
   */
  public PointModel createPointWithPosition(CGPoint scenePosition) {

    return new PointModel(scenePosition, getUndoManager());
  }

  /**
   * @param position
   * @param maxSearchDistance
   * @param excludePoint point that is never returned
   * @return the nearest wall line end point within the search distance, or null
   */
  public PointModel findNearestPoint(CGPoint position, float maxSearchDistance,
                                     PointModel excludePoint) {

    return findNearestPoint(position.x, position.y, maxSearchDistance,
        excludePoint);
  }

  /**
   * @param cursorX
   * @param cursorY
   * @param maxSearchDistance
   * @param excludePoint point that is never returned
   * @return the nearest wall line end point within the search distance, or null
   */
  public PointModel findNearestPoint(float cursorX, float cursorY,
                                     float maxSearchDistance, PointModel excludePoint) {

    PointModel nearestPoint = null;
    // Starting one unit above the limit lets any point within the limit win the first comparison.
    // For example, with a limit of 20 and end points at distances 25, 10 and 12, the point at 10
    // is returned. A tie keeps the point found first.
    double minimumDistance = maxSearchDistance + 1;

    // Check all line models
    for (WallLineModel wallLine : allWallLines.values()) {

      // The excluded point is compared by reference. This lets the end point being dragged be
      // skipped while another point with equal coordinates can still be found.
      if (wallLine.getStartPoint() != excludePoint) {

        double distance = wallLine.getStartPoint().distanceToPosition(cursorX,
            cursorY);
        if (distance < minimumDistance) {

          nearestPoint = wallLine.getStartPoint();
          minimumDistance = distance;
        }

      }

      if (wallLine.getEndPoint() != excludePoint) {

        double distance = wallLine.getEndPoint().distanceToPosition(cursorX,
            cursorY);
        if (distance < minimumDistance) {

          nearestPoint = wallLine.getEndPoint();
          minimumDistance = distance;
        }
      }
    }

    // Rejects the case where no point came within the limit. nearestPoint may still hold an
    // earlier candidate then, but it is discarded here.
    if (minimumDistance <= maxSearchDistance) {
      return nearestPoint;
    } else {
      return null;
    }
  }

  public void calculateAllRectCorners() {

    for (WallRectModel wallRect : allWallRects.values()) {
      wallRect.calculatePath();
    }
  }

  public void calculateAllAngleCorners() {

    for (WallDrawAngleModel wallAngle : allWallAngles.values()) {
      wallAngle.calculatePath();
    }
  }

  /**
   * @return All point models of the wall lines
   */
  public List<PointModel> getAllPoints() {

    // Deduplicates by identifier, and the temporary lines go in first, so a committed line's point
    // replaces a temporary point with the same identifier. The result comes from a HashMap and has
    // no defined order.
    HashMap<String, PointModel> pointHash = new HashMap<String, PointModel>();

    // Add all point models from the temporary lines
    for (WallLineModel wallLine : insertWallLines) {

      PointModel pointModel;

      pointModel = wallLine.getStartPoint();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      pointModel = wallLine.getEndPoint();
      pointHash.put(pointModel.getIdentifier(), pointModel);

    }

    // Add all point models from the wall lines
    for (WallLineModel wallLine : allWallLines.values()) {

      PointModel pointModel;

      pointModel = wallLine.getStartPoint();
      pointHash.put(pointModel.getIdentifier(), pointModel);

      pointModel = wallLine.getEndPoint();
      pointHash.put(pointModel.getIdentifier(), pointModel);
    }


    final Collection<PointModel> values = pointHash.values();
    if (values instanceof List<?>) {
      return (List<PointModel>) values;
    } else {
      return new ArrayList<PointModel>(values);
    }
  }

  public Bitmap createPictureThermoImage(Context context) {

    // A cached thumbnail is returned as is. Only the non-thermal branch below fills this cache, so
    // thermal pictures are redrawn on every call.
    if (getThumbImage() != null) {
      return getThumbImage();
    }

    Path contentPath = new Path();
    Matrix transform = new Matrix();
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Canvas canvas = new Canvas();
    Bitmap drawBitmap = null;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    // Reads the display metrics through the app's current activity, so this needs an activity to
    // be available. The available picture area then sets the bitmap size.
    MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int measuredWidth = 0;
    int measuredHeight = 0;

    int[] backgroundImageSize = DeviceUtils.getAvailableSpaceForPicture(displayMetrics, context);
    measuredWidth = backgroundImageSize[0];
    measuredHeight = backgroundImageSize[1];

    try {

      // Fills contentPath with the thumbnail outlines of all shapes. The bounds it returns are not
      // used here.
      calculatePictureBoundsAndPath(contentPath, true);

      Bitmap backgroundImage = BitmapFactory.decodeFile(getPathToPicture());

      // The target bitmap is allocated before the background is decoded. A file that cannot be
      // decoded makes the method return null without caching anything.
      drawBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_4444);
      canvas.setBitmap(drawBitmap);

      if (backgroundImage == null) {
        return null;
      }

      final int imageWidth = backgroundImage.getWidth();
      final int imageHeight = backgroundImage.getHeight();

      /**
       * To preserve the aspect ratio we take the smallest of
       * both ratios to make sure the whole image will be visible.
       */
      final float aspectRatio = Math.min((float) measuredWidth
          / imageWidth, (float) measuredHeight / imageHeight);
      final float finalWidth = aspectRatio * imageWidth;
      final float finalHeight = aspectRatio * imageHeight;

      // Centers the scaled image. In the example above the horizontal offset is 0 and the vertical
      // offset is (800 - 750) / 2 = 25.
      final float offsetX = (measuredWidth - finalWidth) / 2;
      final float offsetY = (measuredHeight - finalHeight) / 2;

      final RectF destinationRectangle = new RectF(offsetX, offsetY,
          offsetX + finalWidth, offsetY + finalHeight);

      canvas.save();
      canvas.drawBitmap(backgroundImage, null,
          destinationRectangle, null);

      contentPath.transform(transform);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setColor(0xFFFAE42A);
      if (DeviceUtils.isTablet(context)) {
        paint.setStrokeWidth(8f);
      } else {
        paint.setStrokeWidth(5f);
      }

      // For ordinary pictures a PictureBaseView set up for export draws the plan onto the canvas.
      // The canvas then already holds the scaled background drawn above.
      if (!isThermalPicture()) {
        PictureBaseView pictureView = new PictureBaseView(context);
        pictureView.setPlan(this);

        pictureView.setDisplayMode(DisplayMode.Export);
        pictureView.setJpegExport(false);
        pictureView.setPicturePdfExport(true);
        pictureView.setDrawImageFlag(true);
        pictureView.setPictureThumbnail(true);
        pictureView.setThumbNailDrawing(false);
        pictureView.setActionMode(PlanActionMode.Draw);
        pictureView.setRotation(0);

        pictureView.setDrawImageFlag(true);
        pictureView.draw(canvas);

        Matrix mat = new Matrix();

        // The angle comes from the captured orientation, the landscape flag and the rotation at
        // creation time, and it rotates the copy made below.
        int drawAngle = DeviceUtils.retrieveRotationAngleInDegrees(context, getCapturedImageOrientationAngle(), isImageOrientationTypeLandscape(), getCreateRotationAngle());
        mat.postRotate(drawAngle);

        Canvas canvasView = new Canvas(drawBitmap);


        Bitmap bitmapFinal = null;
        // Crops to the draft view size, clamped to the bitmap size. For example, a 1080 by 1500
        // bitmap with a draft view of 1000 by 1600 is cropped to 1000 by 1500 before rotation. A
        // zero draft dimension keeps the full bitmap.
        if (getDraftViewWidth() != 0 && getDraftViewHeight() != 0) {
          bitmapFinal = Bitmap.createBitmap(drawBitmap, 0, 0, drawBitmap.getWidth() < getDraftViewWidth() ? drawBitmap.getWidth()
              : getDraftViewWidth(), drawBitmap.getHeight() < getDraftViewHeight() ? drawBitmap.getHeight() : getDraftViewHeight(), mat, true);
        } else {
          bitmapFinal = Bitmap.createBitmap(drawBitmap, 0, 0, drawBitmap.getWidth(), drawBitmap.getHeight(), mat, true);
        }

        Paint thermalPaint = new Paint();
        // Draws the rotated copy back into drawBitmap inside the same centered rectangle. The copy
        // itself, not drawBitmap, is what gets cached and returned.
        canvasView.drawBitmap(bitmapFinal, null, destinationRectangle, thermalPaint);

        setThumbImage(bitmapFinal);
        return getThumbImage();
      }

      // Thermal branch: each overlay kind is drawn straight onto the canvas in its own color at a
      // stroke width of 4. Highlighters go first, and walls, rectangles, markers and angles are
      // drawn over them in that order.
      HighlighterModel highlighterModel = null;
      for (int index = 0; index < this.getAllHighlighters().size(); index++) {
        highlighterModel = getAllHighlighters().get(index);
        highlighterModel.calculatePath();
        Path path1 = highlighterModel.getStrokePath();
        paint.setColor(highlighterModel.getColor());
        paint.setStrokeWidth(4f);
        canvas.save();
        if (path1 != null) {
          canvas.drawPath(path1, paint);
        }
        canvas.restore();
      }

      for (WallLineModel wall : this.getAllWallLines()) {
        Path path1 = wall.calculatePath();
        paint.setColor(wall.getWallColor());
        paint.setStrokeWidth(4f);
        canvas.save();
        if (path1 != null) {
          canvas.drawPath(path1, paint);
        }
        canvas.restore();
      }

      for (WallRectModel wall : this.getAllWallRects()) {
        Path path1 = wall.calculatePath();
        paint.setColor(wall.getWallColor());
        paint.setStrokeWidth(4f);
        canvas.save();
        if (path1 != null) {
          canvas.drawPath(path1, paint);
        }
        canvas.restore();
      }

      for (WallRectModel wall : this.getAllCircleMarkers()) {
        Path path1 = wall.calculatePath();
        paint.setColor(wall.getWallColor());
        paint.setStrokeWidth(4f);
        canvas.save();
        if (path1 != null) {
          canvas.drawPath(path1, paint);
        }
        canvas.restore();
      }

      for (WallDrawAngleModel wall : this.getAllWallAngles()) {
        Path path1 = wall.calculatePath();
        paint.setColor(wall.getWallColor());
        paint.setStrokeWidth(4f);
        canvas.save();
        if (path1 != null) {
          canvas.drawPath(path1, paint);
        }
        canvas.restore();
      }

    } finally {

    }

    // For thermal pictures this is the canvas bitmap with background and overlays. It is not
    // stored in thumbImage.
    return drawBitmap;
  }

  public RectF calculatePictureBoundsAndPath(Path outputPath, boolean forThumbnail) {

    // When null is passed, the path built here is not visible to the caller, so only the returned
    // bounds are useful.
    if (outputPath == null) {
      outputPath = new Path();
    } else {
      outputPath.reset();
    }

    final float cornerInset = 25f;
    final float borderInset = 0.02f;
    RectF pathBounds = null;

    // Create a single path that contains all the wall lines
    if (forThumbnail) {

      for (WallLineModel wallLine : getAllWallLines()) {
        wallLine.drawThumbnailToPath(outputPath);
      }

      for (WallRectModel wallRect : getAllWallRects()) {
        wallRect.drawThumbnailToPath(outputPath);
      }

      for (WallRectModel wallRect : getAllCircleMarkers()) {
        wallRect.drawThumbnailToPath(outputPath);
      }


      for (WallDrawAngleModel wallAngle : getAllWallAngles()) {
        wallAngle.drawThumbnailToPath(outputPath);
      }

      for (HighlighterModel wallAngle : getAllHighlighters()) {
        wallAngle.drawThumbnailToPath(outputPath);
      }

      for (WallRectModel wallRect : getAllCircleMarkers()) {
        wallRect.drawThumbnailToPath(outputPath);
      }

    } else {

      for (WallLineModel wallLine : getAllWallLines()) {
        wallLine.drawWallFillPath(outputPath, null);
      }

      for (WallRectModel wallRect : getAllWallRects()) {
        wallRect.drawWallFillPath(outputPath, null);
      }

      for (WallDrawAngleModel wallAngle : getAllWallAngles()) {
        wallAngle.drawWallFillPath(outputPath, null);
      }

    }

    // Compute the path bounds
    pathBounds = new RectF();
    outputPath.computeBounds(pathBounds, true);

    // Resize the dimensions of the bounds to include add an inset for the border
    pathBounds.inset(
        -(pathBounds.width() * borderInset + cornerInset),
        -(pathBounds.height() * borderInset + cornerInset));

    // Adjust the height and width of the bounds to the page aspect ratio (sqrt 2)
    final float pageAspectRatio = 1.4142135f;
    // The inset above makes the height at least 50, so this division never divides by zero. An
    // empty path gives bounds of -25 to 25 on each axis and a ratio of 1.
    final float pictureAspectRatio = pathBounds.width() / pathBounds.height();
    // The shorter side is widened around its center until width over height equals the page ratio.
    // In the empty-path case the width becomes 50 times 1.414, about 70.7, and left moves from -25
    // to about -35.4.
    if (pageAspectRatio < pictureAspectRatio) {

      float height = pathBounds.height();
      height *= pictureAspectRatio / pageAspectRatio;

      pathBounds.top -= (height - pathBounds.height()) / 2.0f;
      pathBounds.bottom = pathBounds.top + height;

    } else if (pageAspectRatio > pictureAspectRatio) {

      float width = pathBounds.width();
      width *= pageAspectRatio / pictureAspectRatio;

      pathBounds.left -= (width - pathBounds.width()) / 2.0f;
      pathBounds.right = pathBounds.left + width;
    }

    return pathBounds;

  }

  public boolean hasWallLines() {
    return (allWallLines != null && allWallLines.size() > 0);
  }

  public boolean hasWallRects() {
    return (allWallRects != null && allWallRects.size() > 0);
  }

  public boolean hasCircleMarkers() {
    return (allCircleMarkers != null && allCircleMarkers.size() > 0);
  }

  public boolean hasWallAngles() {
    return (allWallAngles != null && allWallAngles.size() > 0);
  }

  /**
   * @param sortBy sort criterion; its sign selects the direction
   */
  static public Comparator<PictureModel> getComparator(final int sortBy) {

    // Values other than the three criteria make every pair compare as equal. Each criterion reads
    // its field directly, so the models being sorted need a name or the matching date.
    return new Comparator<PictureModel>() {

      @Override
      public int compare(PictureModel item1, PictureModel item2) {

        int result = 0;

        switch (Math.abs(sortBy)) {

          case SORT_BY_NAME:
            // A positive sortBy gives reverse alphabetical order. For example, with SORT_BY_NAME,
            // "A" against "B" gives a negative result times -1, which is positive, so "B" sorts
            // first.
            result = item1.name.compareTo(item2.name) * (sortBy > 0 ? -1 : 1);
            break;

          case SORT_BY_CREATED:
            // The operands are swapped, so a positive sortBy puts the newest created date first
            // and a negative one puts the oldest first.
            result = item2.createdDate.compareTo(item1.createdDate) * (sortBy > 0 ? 1 : -1);
            break;

          case SORT_BY_MODIFIED:
            // A positive sortBy negates the natural order, so the most recently modified model
            // comes first, the same direction as the created-date sort.
            result = item1.modifiedDate.compareTo(item2.modifiedDate) * (sortBy > 0 ? -1 : 1);
            break;
        }

        return result;
      }
    };
  }

  /**
   * @param wallLineModel line model, which will be removed
   */
  public void removeWallLine(WallLineModel wallLineModel) {

    // Null input and shapes that are not stored return quietly, so removing twice records only one
    // undo entry.
    if (allWallLines == null || wallLineModel == null) {
      return;
    }

    // Check if the wall line is in the list
    if (!allWallLines.containsKey(wallLineModel.getIdentifier())) {
      return;
    }

    UndoManager undoManager = getUndoManager();
    // The entry holding the removed line is registered before it leaves the map. The line's points
    // are not changed here.
    if (undoManager.isUndoRegistrationEnabled()) {

      UndoEntry undoObject = new UndoEntry(this, "Remove line model",
          8, wallLineModel);
      undoManager.registerUndoWithTarget(undoObject);
    }

    allWallLines.remove(wallLineModel.getIdentifier());
  }

  /**
   * @param wallRectModel rect model, which will be removed
   */
  public void removeWallRect(WallRectModel wallRectModel) {

    if (allWallRects == null || wallRectModel == null) {
      return;
    }

    // Check if the wall rect is in the list
    if (!allWallRects.containsKey(wallRectModel.getIdentifier())) {
      return;
    }

    UndoManager undoManager = getUndoManager();
    // Same order as removeWallLine: a guard, then the undo entry with this method's own action
    // code, then removal by identifier.
    if (undoManager.isUndoRegistrationEnabled()) {

      UndoEntry undoObject = new UndoEntry(this, "Remove Rect model",
          9, wallRectModel);
      undoManager.registerUndoWithTarget(undoObject);
    }

    allWallRects.remove(wallRectModel.getIdentifier());
  }

  /**
   * @param wallRectModel circle marker model, which will be removed
   */
  public void removeCircleMarker(WallRectModel wallRectModel) {

    if (allCircleMarkers == null || wallRectModel == null) {
      return;
    }

    // Check if the circle marker is in the list
    if (!allCircleMarkers.containsKey(wallRectModel.getIdentifier())) {
      return;
    }


    UndoManager undoManager = getUndoManager();
    // A marker is removed only from allCircleMarkers. A rectangle with the same identifier in
    // allWallRects stays where it is.
    if (undoManager.isUndoRegistrationEnabled()) {

      UndoEntry undoObject = new UndoEntry(this, "Remove CircleMarker",
          14, wallRectModel);
      undoManager.registerUndoWithTarget(undoObject);
    }

    allCircleMarkers.remove(wallRectModel.getIdentifier());
  }

  /**
   * @param wallAngleModel angle model, which will be removed
   */
  public void removeWallAngle(WallDrawAngleModel wallAngleModel) {

    if (allWallAngles == null || wallAngleModel == null) {
      return;
    }

    // Check if the wall angle is in the list
    if (!allWallAngles.containsKey(wallAngleModel.getIdentifier())) {
      return;
    }

    UndoManager undoManager = getUndoManager();
    // Removes the angle from allWallAngles after recording its undo entry. Its side selection and
    // points are left untouched.
    if (undoManager.isUndoRegistrationEnabled()) {

      UndoEntry undoObject = new UndoEntry(this, "Remove Angle model",
          10, wallAngleModel);
      undoManager.registerUndoWithTarget(undoObject);
    }


    allWallAngles.remove(wallAngleModel.getIdentifier());
  }

  /**
   * Rewinds the caller's path and adds rectangles, lines and angles, in that order. Unlike the
   * thumbnail mode of calculatePictureBoundsAndPath, it leaves out circle markers and
   * highlighters.
   */
  public void getThumbnailPath(Path thumbPath) {


    thumbPath.rewind();
    for (WallRectModel wall : this.getAllWallRects()) {
      wall.drawThumbnailToPath(thumbPath);
    }

    for (WallLineModel wall : this.getAllWallLines()) {
      WallLineModel wallLine = wall;
      wallLine.drawThumbnailToPath(thumbPath);
    }

    for (WallDrawAngleModel wall : this.getAllWallAngles()) {
      wall.drawThumbnailToPath(thumbPath);
    }

  }

  public int getRotationAngle() {
    return rotationAngle;
  }

  public void setRotationAngle(int rotationAngle) {
    this.rotationAngle = rotationAngle;
  }

  /**
   * Only fromJSON sets this flag, from the landscape key.
   */
  public boolean isLandscape() {
    return isLandscape;
  }
}
