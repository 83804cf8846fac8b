/*
 * Holds one thermal-picture document: the picture path, measurement cross hairs keyed by
 * identifier, notes, highlighter strokes and view state such as zoom, offsets and rotation. Edits
 * to cross hairs, notes and highlighters go through a lazily created UndoManager, which is also
 * handed to every child model created or restored here. toJSON and fromJSON round-trip this state
 * through org.json, and fromJSON suspends undo registration while it rebuilds the children.
 * createThermoThumbImage draws the picture, numbered cross-hair icons and highlighter strokes into
 * a bitmap sized to the available screen area and caches it.
 */
package com.bosch.measuringmaster.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.GISMeasurementColor;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.crosshair.CrossHairModel;
import com.bosch.measuringmaster.model.crosshair.CrossHairType;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.formatter.ImageFormatter;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.UndoManager;
import com.pdfjet.Font;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own undo listener, registering for both UndoManager notifications on the managers it
 * creates, and is ordered by name through compareTo or by a chosen field through getComparator.
 */
public class ThermoModel extends BasePictureModel
        implements Comparable<ThermoModel>, UndoManager.UndoManagerWillCloseUndoGroupNotification,
        UndoManager.UndoManagerUndoStackChangedNotification, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Always written as "version" by toJSON; fromJSON reads it back with a default of 1 and passes
     * it to every child's fromJSON.
     */
    private static final int CONST_PLAN_DATA_VERSION = 1;

    /**
     * Sort keys for getComparator; their absolute value picks the field and their sign picks the
     * direction.
     */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED = 3;
    public static final int WALL_COLOR = 0xFFFFFFFF;

    /**
     * Stays null until set; getCreatedDate and setCreatedDate both fall back to the current time
     * instead of exposing null.
     */
    private Date createdDate;
    /**
     * Refreshed to the current time whenever setModified(true) is called.
     */
    private Date modifiedDate;
    private Path fillPath;
    private String identifier;
    private String name;
    private float zoomScale;
    private String projectIdentifier;
    private String pathToPicture;
    /**
     * Decoded once from imageFile by getPlanImage and then reused, so later calls ignore their
     * width and height.
     */
    private Bitmap planImage;
    /**
     * Cached the same way as planImage, by getPlanThumb.
     */
    private Bitmap planThumb;
    /**
     * Cache filled by createThermoThumbImage; while it is non-null that method returns it without
     * redrawing.
     */
    private Bitmap thumbImage;
    private int version;
    private Rect bounds;
    private Paint objFillPaint;
    private CGPoint contentOffset;
    private boolean modified;
    private boolean isDeleted;
    private float screenScale;

    public Bitmap getThumbImage() {
        return thumbImage;
    }

    /**
     * Passing null here makes the next createThermoThumbImage call draw the thumbnail again.
     */
    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
    }

    /**
     * Source file for the lazily decoded planImage and planThumb.
     */
    private File imageFile;

    //Pdf export
    private RectF wallRect;
    /**
     * pdfjet font that is only stored and returned here.
     */
    private Font thermalHeader;

    public Font getThermalHeader() {
        return thermalHeader;
    }

    public void setThermalHeader(Font thermalHeader) {
        this.thermalHeader = thermalHeader;
    }

    /**
     * Handed to notes and cross hairs so they can resolve their image files; setImagesFolder also
     * pushes it to the existing children.
     */
    private File imagesFolder;
    /**
     * Loaded on first use by getExportSettings; once loaded, returnCrossHairNormal can pick the
     * export icon.
     */
    private ExportSettings expSettings;
    Canvas canvas;

    //Undo manager
    private UndoManager undoManager;
    /**
     * Kept apart from undoManager, so note edits recorded here have their own undo stack.
     */
    private UndoManager noteUndoManager;

    /**
     * Created on first call and registered with this model for both notifications, whose handlers
     * here do nothing.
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
     * setModified(true) stamps modifiedDate with the current time, and that same Date is then
     * copied into createdDate, so a new model starts with equal created and modified times.
     */
    public static ThermoModel newInstance(String name) {
        ThermoModel planModel = new ThermoModel();
        planModel.setName(name);
        planModel.setModified(true);
        planModel.setContentOffset(new CGPoint(340.0f, 600.0f));
        planModel.setCreatedDate(planModel.getModifiedDate());
        return planModel;
    }

    /**
     * Only createNoteAtPosition passes this to new notes; text boxes get null instead.
     */
    private File audioFolder;
    /**
     * Set once getDraftImageSize has read the file's dimensions; cleared by resetDraftImageSize so
     * the next call reads them again.
     */
    private boolean draftSizeDetermined;

    /**
     * One instance reused for every result, so callers of getDraftImageSize all share this object
     * and see it reset to 0 by 0.
     */
    private final CGSize draftSize = new CGSize();
    private int rotationAngle = 0;
    private int createRotationAngle = 0;
    /**
     * Changed only through setUndoDate, which records the previous value as an undo entry.
     */
    private Date undoDate;
    boolean taborientationCheck;
    private Drawable draftImage;
    /**
     * Keyed by each cross hair's identifier; the LinkedHashMap keeps insertion order, which
     * hitTest and toJSON follow, and the key stops the same cross hair being added twice.
     */
    public LinkedHashMap<String, CrossHairModel> allCrossHairs;
    private List<HighlighterModel> insertHighlighters;

    /**
     * Every model built this way gets a fresh random identifier; fromJSON later overwrites it with
     * the stored one.
     */
    public ThermoModel() {
        identifier = UUID.randomUUID().toString();
        init();
    }

    /**
     * Leaves identifier null until setIdentifier assigns one.
     */
    public ThermoModel(String name) {
        this.name = name;
        init();
    }

    /**
     * Returns the cached thumbnail if there is one. Otherwise it draws the picture, each
     * cross-hair icon and each highlighter stroke into a new bitmap the size of the available
     * screen area, caches it and returns it. Returns null with nothing cached when the picture
     * file cannot be decoded.
     */
    public Bitmap createThermoThumbImage(Context mContext) {
        if (getThumbImage() != null) {
            return getThumbImage();
        }

        Path fillPath = new Path();
        Matrix scaleMatrix = new Matrix();
        Paint objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas scalCanvas = new Canvas();
        DisplayMetrics metrics = new DisplayMetrics();
        // Reads display metrics through the app's current activity, so an activity must be
        // available when this runs.
        MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The first entry is the usable width and the second the usable height; the bitmap is
        // created at exactly that size.
        int[] dimension = DeviceUtils.getAvailableSpaceForPicture(metrics, mContext);
        int width = dimension[0];
        int height = dimension[1];
        Bitmap bitmap = null;
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        scalCanvas.setBitmap(bitmap);
        // Decodes the full picture from pathToPicture; a failed decode skips all drawing and leads
        // to the null return.
        Bitmap bitImage = BitmapFactory.decodeFile(getPathToPicture());
        if (bitImage != null) {
            int image_width = bitImage.getWidth();
            int image_height = bitImage.getHeight();
            // Fit the picture into the available space, centered
            float widthRatio = (float) width / (float) image_width;
            float heightRatio = (float) height / (float) image_height;
            float newscale = Math.min(widthRatio, heightRatio);
            float newwidth = newscale * image_width;
            float newheight = newscale * image_height;
            float left = (width - newwidth) / 2;
            float top = (height - newheight) / 2;
            RectF scaleArea = new RectF(left, top, newwidth + left, newheight + top);
            scalCanvas.save();
            scalCanvas.drawBitmap(bitImage, null, scaleArea, null);
            scalCanvas.restore();

            fillPath.transform(scaleMatrix);

            objFillPaint.setStyle(Paint.Style.STROKE);
            objFillPaint.setStrokeCap(Paint.Cap.ROUND);
            objFillPaint.setStrokeJoin(Paint.Join.ROUND);
            objFillPaint.setColor(-334806);

            // Increases only for cross hairs that carry a measurement, so the drawn labels run 1,
            // 2, 3 over measured cross hairs. Cross hairs without a measurement still get an icon
            // but no number.
            int count = 0;
            // getAllCrossHairs orders by measurement date, so the numbers follow that order rather
            // than insertion order.
            for (CrossHairModel crossHair : getAllCrossHairs()) {
                if (crossHair.getThermoMeasurement() != null)
                    count++;
                expSettings = getExportSettings(mContext);
                // DisplayMode.None is passed, so the export icon is never chosen here; only the
                // measurement colour, or the black default, decides the icon.
                int resourceId = returnCrossHairNormal(crossHair.getThermoMeasurement(), DisplayMode.None);
                Bitmap resources = BitmapFactory.decodeResource(mContext.getResources(),resourceId);
                CGPoint point = crossHair.getPosition();
                float[] fPoints = new float[]{point.x, point.y};

                // Positions are kept in draft screen coordinates, and the inverse scale maps them
                // onto the thumbnail; with a screen scale of 2, a point at (400, 300) is drawn at
                // (200, 150).
                float screenScale = getDraftScreenScale();

                Matrix mScaleMatrix = new Matrix();
                mScaleMatrix.preScale(1 / screenScale, 1 / screenScale);
                mScaleMatrix.mapPoints(fPoints);

                int normalImageWidth = resources.getWidth();
                int normalImageHeight = resources.getHeight();

                RectF rect = new RectF();
                Path outLinePath = new Path();

                // Centres an icon-sized rectangle on the point; the negative inset then grows it
                // by 5 on every side, so a 40x40 icon is drawn into a 50x50 area.
                rect.set(new RectF(fPoints[0] - normalImageWidth / 2f, fPoints[1] - normalImageHeight / 2f, fPoints[0] + normalImageWidth / 2f, fPoints[1] + normalImageHeight / 2f));
                outLinePath.rewind();
                rect.inset(-5f, -5f);
                outLinePath.addOval(rect, Path.Direction.CW);

                scalCanvas.save();
                scalCanvas.drawBitmap(resources, null, rect, null);
                scalCanvas.restore();
                if (crossHair.getThermoMeasurement() != null) {
                    // The number is drawn after the icon so it sits on top of it.
                    onAddingIndexMeasurement(scalCanvas, fPoints, crossHair.getThermoMeasurement(), count);
                }
            }

            // calculatePath rebuilds each stroke before drawing, and the strokes are drawn after
            // the cross hairs, so they lie over them at 4 px in the highlighter's own colour.
            for (HighlighterModel _highlighter : getAllHighlighters()) {
                _highlighter.calculatePath();
                Path oldPath = _highlighter.getStrokePath();
                objFillPaint.setColor(_highlighter.getColor());
                float lineWidth = 4f;
                objFillPaint.setStrokeWidth(lineWidth);
                scalCanvas.save();
                scalCanvas.drawPath(oldPath, objFillPaint);
                scalCanvas.restore();
            }
            setThumbImage(bitmap);
            return getThumbImage();
        }
        return null;
    }

    /**
     * Loads the settings only on the first call with a non-null context; the context is cast to
     * Activity, so it must be one.
     */
    private ExportSettings getExportSettings(Context mContext) {
        if (expSettings == null && mContext != null) {
            expSettings = MeasuringMasterApp.getSettingsManager((Activity) mContext).getExportSettings();
        }
        return expSettings;
    }

    /**
     * Centres the count on the position by measuring the text with the same style used to draw it.
     * For text bounds 26x17 at (100, 100), the integer halves 13 and 8 give a baseline at (87,
     * 108).
     */
    private void onAddingIndexMeasurement(final Canvas canvas, float[] position, ThermoMeasurement thermo, int count) {
        Paint paint = new Paint();
        paint.setTextSize(23f);//or could play with my dispay metrics
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        if (thermo != null) {
            Rect bounds = new Rect();
            getIndexFontPaint().getTextBounds(String.valueOf(count), 0, String.valueOf(count).length(), bounds);
            canvas.save();
            canvas.drawText(String.valueOf(count), position[0] - bounds.width() / 2, position[1] + bounds.height() / 2,
                    getIndexFontPaintAdapter());
            canvas.restore();
        }
    }

    /**
     * Builds the same 23 px bold white anti-aliased style as getIndexFontPaint, so the drawn text
     * matches the measured bounds.
     */
    private Paint getIndexFontPaintAdapter() {
        Paint paint = new Paint();
        paint.setTextSize(23f);//or could play with my dispay metrics
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        return paint;
    }

    /**
     * Used only for measuring text in onAddingIndexMeasurement.
     */
    private Paint getIndexFontPaint() {
        Paint paint = new Paint();
        paint.setTextSize(23f);//or could play with my dispay metrics
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        return paint;
    }

    /**
     * Starts from the black icon and switches to the grey export icon when export settings are
     * loaded and the mode is Export. A measurement's colour key then overrides either choice, and
     * a colour outside the four cases leaves the earlier choice in place.
     */
    public int returnCrossHairNormal(ThermoMeasurement thermo, DisplayMode display) {
        int resID = R.drawable.icon_crossline_black_normal;
        if (expSettings != null && display == DisplayMode.Export)
            resID = R.drawable.icon_cross_hair_grey_export;
        if (thermo != null) {
            GISMeasurementColor color = thermo.colorKeyForMeasurement();
            switch (color) {
                case GISMeasurementColorRed:
                    resID = R.drawable.icon_crossline_red_normal;
                    break;
                case GISMeasurementColorGreen:
                    resID = R.drawable.icon_crossline_green_normal;
                    break;
                case GISMeasurementColorOrange:
                    resID = R.drawable.icon_crossline_orange_normal;
                    break;
                case GISMeasurementColorDefault:
                    resID = R.drawable.icon_crossline_grey_normal;
                    break;
            }
        }
        return resID;
    }

    /**
     * Same colour mapping as returnCrossHairNormal but for the active icons, with no export
     * variant.
     */
    public int returnCrossHairActive(ThermoMeasurement thermo) {
        int resID = R.drawable.icon_crossline_black_active;
        if (thermo != null) {
            GISMeasurementColor color = thermo.colorKeyForMeasurement();
            switch (color) {
                case GISMeasurementColorRed:
                    resID = R.drawable.icon_crossline_red_active;
                    break;
                case GISMeasurementColorGreen:
                    resID = R.drawable.icon_crossline_green_active;
                    break;
                case GISMeasurementColorOrange:
                    resID = R.drawable.icon_crossline_orange_active;
                    break;
                case GISMeasurementColorDefault:
                    resID = R.drawable.icon_crossline_grey_active;
                    break;
            }
        }
        return resID;
    }

    /**
     * Shared by both constructors so that every collection exists before any add, remove or JSON
     * restore touches it; allNotes and allHighlighters come from BasePictureModel.
     */
    private void init() {
        zoomScale = 1.0f;
        contentOffset = new CGPoint();
        allNotes = new ArrayList<NoteModel>();
        draftVisibility = 0;
        allCrossHairs = new LinkedHashMap<String, CrossHairModel>();
        allHighlighters = new ArrayList<HighlighterModel>();
        insertHighlighters = new ArrayList<HighlighterModel>();
    }

    public Rect getBounds() {
        return bounds;
    }

    public CGPoint getContentOffset() {
        return contentOffset;
    }

    /**
     * While no date is set, this returns a new current time on every call, and toJSON stores that
     * time.
     */
    public Date getCreatedDate() {
        if (createdDate != null)
            return createdDate;
        else
            return new Date();
    }

    public Drawable getDraftImage() {
        return draftImage;
    }

    public String getIdentifier() {
        return identifier;
    }

    public File getImageFile() {
        return imageFile;
    }

    /**
     * The text box is tied to this model's undo manager and identifier but is not added to
     * allNotes; callers add it through addNote or addEmptyTextNote.
     */
    public NoteModel createTextBoxAtPosition(String text,
                                             CGPoint position, NoteType noteType) {
        return new NoteModel(text, position, noteType, getUndoManager(),
                imagesFolder, null, getIdentifier());
    }

    /**
     * Like createTextBoxAtPosition, but also passes audioFolder.
     */
    public NoteModel createNoteAtPosition(String text,
                                          CGPoint position, NoteType noteType) {
        return new NoteModel(text, position, noteType, getUndoManager(),
                imagesFolder, audioFolder, getIdentifier());
    }

    public File getImagesFolder() {
        return imagesFolder;
    }

    public File getAudioFolder() {
        return audioFolder;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getName() {
        return name;
    }

    public float getScreenScale() {
        return screenScale;
    }

    @Override
    public String getPathToPicture() {
        return pathToPicture;
    }

    /**
     * Decodes imageFile only when nothing is cached and both imageFile and context are non-null;
     * otherwise it returns the cached bitmap, which may be null.
     */
    public Bitmap getPlanImage(Context context, int width, int height) {
        if (planImage == null && imageFile != null && context != null) {
            planImage = BitmapUtils.getThumbImage(imageFile, width, height, false);
        }
        return planImage;
    }

    public Bitmap getPlanThumb(Context context, int width, int height) {
        if (planThumb == null && imageFile != null && context != null) {
            planThumb = BitmapUtils.getThumbImage(imageFile, width, height, false);
        }
        return planThumb;
    }

    public String getProjectIdentifier() {
        return projectIdentifier;
    }

    public int getVersion() {
        return version;
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isModified() {
        return modified;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public void setContentOffset(CGPoint contentOffset) {
        this.contentOffset = contentOffset;
    }

    /**
     * A null argument stores the current time, so createdDate is never null after this call.
     */
    public void setCreatedDate(Date createDate) {
        if (createDate != null) {
            this.createdDate = createDate;
        } else {
            this.createdDate = new Date();
        }
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public void setDraftImage(Drawable image) {
        draftImage = image;
    }

    /**
     * The base class returns the updated list and may record an undo entry; the field is replaced
     * with whatever list it returns.
     */
    public void addNote(NoteModel noteModel) {
        UndoManager undoManager = getUndoManager();
        this.allNotes = addNote(allNotes, noteModel, undoManager, this, null);
    }

    public void removeNote(NoteModel noteModel) {
        UndoManager undoManager = getUndoManager();
        this.allNotes = removeNote(allNotes, noteModel, undoManager, this, null);
    }

    /**
     * Recorded on this model's undo manager with this model as the undo target.
     */
    public void addHighlighter(HighlighterModel _highlighterModel) {
        super.addHighlighter(_highlighterModel, getUndoManager(), this);
    }

    public void removeHighlighter(HighlighterModel _highlighterModel) {
        super.removeHighlighter(_highlighterModel, getUndoManager(), this);
    }
    public void saveEmptyNote(NoteModel emptyNote) {
        UndoManager undoManager = getUndoManager();
        this.allNotes = saveEmptyNote(allNotes, emptyNote, undoManager, this, null);
    }

    /**
     * Pushes the folder to every note and every cross hair present now; cross hairs made later
     * receive it through createCrossHairAtPosition.
     */
    public void setImagesFolder(File imagesFolder) {
        this.imagesFolder = imagesFolder;
        super.setImagesFolder(this.allNotes,this.imagesFolder);
        for (CrossHairModel mCrossHair : allCrossHairs.values()) {
            mCrossHair.setImagesFolder(this.imagesFolder);
        }
    }

    /**
     * Only notes receive the audio folder; cross hairs do not.
     */
    public void setAudioFolder(File audioFolder) {
        this.audioFolder = audioFolder;
        super.setAudioFolder(this.allNotes,this.audioFolder);
    }

    public int getCreateRotationAngle() {
        return createRotationAngle;
    }

    public void setCreateRotationAngle(int createRotationAngle) {
        this.createRotationAngle = createRotationAngle;
    }

    public boolean isTaborientationCheck() {
        return taborientationCheck;
    }

    public void setTaborientationCheck(boolean taborientationCheck) {
        this.taborientationCheck = taborientationCheck;
    }

    public void setScreenScale(float screenScale) {
        this.screenScale = screenScale;
    }

    /**
     * The file is deleted only when both imagesFolder and draftImageIdentifier are set. The disk
     * cache is always cleared, and the identifier and cached size are always reset, so the next
     * getDraftImageSize reads the file again.
     */
    public void deleteDraftImageFile() {
        if (imagesFolder != null && !TextUtils.isEmpty(draftImageIdentifier))
            BitmapUtils.deleteImageFiles(getDraftImageFile());
        ImageFormatter.clearDiskCache();
        draftImageIdentifier = null;
        resetDraftImageSize();
    }

    private void resetDraftImageSize() {
        draftSizeDetermined = false;
        draftSize.set(0, 0);
    }

    /**
     * As a side effect, creates an upper-case random identifier when none is set. The returned
     * file is always thermo.jpg inside imagesFolder, whatever the identifier.
     */
    public File getDraftImageFile() {
        if (TextUtils.isEmpty(draftImageIdentifier)) {
            draftImageIdentifier = UUID.randomUUID().toString()
                    .toUpperCase(Locale.US);
        }

        return new File(imagesFolder, "thermo.jpg");
    }

    public String getDraftImageFilename() {
        File file = getDraftImageFile();
        return file.getAbsolutePath();
    }

    /**
     * Decodes bounds only, reading the dimensions without loading pixels, and caches them until
     * resetDraftImageSize. When no file exists it returns the shared size unchanged, which is 0 by
     * 0 after a reset.
     */
    public CGSize getDraftImageSize() {
        if (hasDraftImage() && !draftSizeDetermined) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(getDraftImageFilename(), options);
            draftSize.set(options.outWidth, options.outHeight);
            draftSizeDetermined = true;
        }
        return draftSize;
    }

    // Check whether the draft image file exists
    public boolean hasDraftImage() {
        File file = getDraftImageFile();
        return file.exists();
    }

    public void removeTextNote(NoteModel textBox) {
        this.allNotes = removeTextNote(allNotes, textBox);
    }

    public void addEmptyTextNote(NoteModel emptyTextNote) {
        this.allNotes = addEmptyTextNote(allNotes, emptyTextNote);
    }

    /**
     * Searches allNotes only; cross hairs have their own hitTest.
     */
    public NoteModel hitNoteTest(CGPoint point, float tolerance) {
        return hitNoteTest(allNotes, point, tolerance, null);
    }

    public void resetFlags() {
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    /**
     * Passing false clears the flag but leaves modifiedDate as it was.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (modified)
            this.modifiedDate = new Date();
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setPathToPicture(String pathToPicture) {
        this.pathToPicture = pathToPicture;
    }

    public void setProjectIdentifier(String projectIdentifier) {
        this.projectIdentifier = projectIdentifier;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setZoomScale(float zoomScale) {
        this.zoomScale = zoomScale;
    }

    public List<HighlighterModel> getInsertHighlighters() {
        return insertHighlighters;
    }

    /**
     * Refills the same list object, so a list obtained earlier from getInsertHighlighters sees the
     * new contents.
     */
    public void setInsertHighlighters(HighlighterModel... highlighterModels) {
        insertHighlighters.clear();
        insertHighlighters.addAll(Arrays.asList(highlighterModels));
    }

    /**
     * "wall_angles" and "points" are always written as empty arrays. "notes" and "cross_hairs"
     * appear only when they have entries, and "highlighters" appears whenever the list is
     * non-empty. A JSONException is logged, and the keys written so far are still returned.
     */
    public JSONObject toJSON() {
        JSONObject planModelObject = new JSONObject();
        JSONArray wallAnglesArray = new JSONArray();
        JSONArray allPointsArray = new JSONArray();

        try {
            planModelObject.put("version", CONST_PLAN_DATA_VERSION);
            planModelObject.put("identifier", identifier);
            planModelObject.put("name", name);
            planModelObject.put("createdDate", JsonUtils.dateToRfc3339(getCreatedDate()));
            planModelObject.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
            planModelObject.put("zoomScale", this.zoomScale);
            planModelObject.put("screenScale", this.screenScale);
            planModelObject.put("wall_angles", wallAnglesArray);
            planModelObject.put("points", allPointsArray);
            planModelObject.put("pathToPicture", getPathToPicture());

            planModelObject.put("contentOffset", JsonUtils.pointToString(contentOffset));
            planModelObject.put("draftScreenScale", draftScreenScale);
            planModelObject.put("draftScale", draftScale);
            planModelObject.put("draftSizeDetermined", draftSizeDetermined);
            planModelObject.put("draftViewHeight", draftViewHeight);
            planModelObject.put("draftViewWidth", draftViewWidth);
            planModelObject.put("isDeleted", isDeleted);
            planModelObject.put("draftVisibility", draftVisibility);
            planModelObject.put("modified", modified);
            planModelObject.put("imageFile", imageFile);
            planModelObject.put("imagesFolder", imagesFolder);
            planModelObject.put("rotationAngle", rotationAngle);
            planModelObject.put("createRotationAngle", createRotationAngle);
            planModelObject.put("taborientationCheck", taborientationCheck);

            // Left out when empty, so a model without a draft identifier has no such key.
            if (!TextUtils.isEmpty(draftImageIdentifier)) {
                planModelObject.put("draftImageIdentifier", draftImageIdentifier);
            }

            int noteCount = allNotes.size();
            if (noteCount > 0) {
                JSONArray notesArray = new JSONArray();
                for (NoteModel mNote : allNotes) {
                    notesArray.put(mNote.toJSON());
                }
                planModelObject.put("notes", notesArray);
            }

            if (allCrossHairs.size() > 0) {
                JSONArray crossHairArray = new JSONArray();
                for (CrossHairModel mCrossHair : allCrossHairs.values()) {
                    crossHairArray.put(mCrossHair.toJSON());
                }
                planModelObject.put("cross_hairs", crossHairArray);
            }

            if (allHighlighters.size() > 0) {
                JSONArray noteArray = new JSONArray();
                for (HighlighterModel _highlighter : allHighlighters) {
                    // Strokes with fewer than two points are left out, so the array can be empty
                    // even though the key is written.
                    if (_highlighter.getHighlighterPoints().size() > 1)
                        noteArray.put(_highlighter.toJSON());
                }
                planModelObject.put("highlighters", noteArray);
            }
            planModelObject.put("capturedImageOrientationAngle", capturedImageOrientationAngle);
            planModelObject.put("imageOrientationTypeLandscape", imageOrientationTypeLandscape);

        } catch (JSONException e) {
            Log.e("ThermoModel ", "JSONException ", e);
        }
        return planModelObject;
    }

    /**
     * Builds a new model and disables undo registration while it restores fields and children, so
     * loading records no undo entries. "identifier", "draftViewWidth" and "draftViewHeight" are
     * read with throwing getters. When one of them is missing, the exception skips the rest of the
     * block and the partly filled model is returned.
     */
    public static ThermoModel fromJSON(JSONObject planDataObject, float SDK_VERSION, UndoManager __undoManager) {
        if (planDataObject == null)
            return null;

        ThermoModel planModel = new ThermoModel();
        UndoManager undoManager = planModel.getUndoManager();
        undoManager.disableUndoRegistration();

        try {
            planModel.version = planDataObject.optInt("version", 1);
            planModel.identifier = planDataObject.getString("identifier");
            planModel.name = planDataObject.optString("name");
            planModel.createdDate = JsonUtils.dateFromRfc3339(planDataObject.optString("createdDate"));
            planModel.modifiedDate = JsonUtils.dateFromRfc3339(planDataObject.optString("modifiedDate"));
            planModel.setModifiedDate(planModel.modifiedDate);
            planModel.zoomScale = (float) planDataObject.optDouble("zoomScale", 1.0);
            planModel.screenScale = (float) planDataObject.optDouble("screenScale", 0.0);
            planModel.contentOffset = JsonUtils.CGPointFromString(planDataObject.optString("contentOffset"));
            // Missing key gives null, not an empty string.
            planModel.pathToPicture = planDataObject.optString("pathToPicture", null);
            planModel.draftScale = (float) planDataObject.optDouble("draftScale", 1.0);
            planModel.createRotationAngle = planDataObject.optInt("createRotationAngle");
            planModel.taborientationCheck = planDataObject.optBoolean("taborientationCheck");

            planModel.draftViewWidth = planDataObject.getInt("draftViewWidth");
            planModel.draftViewHeight = planDataObject.getInt("draftViewHeight");

            planModel.draftScreenScale = (float) planDataObject.optDouble("draftScreenScale", 1.0);
            planModel.rotationAngle = planDataObject.optInt("rotationAngle");

            final JSONArray allCrossHairArray = planDataObject
                    .optJSONArray("cross_hairs");
            if (allCrossHairArray != null) {
                for (int i = 0; i < allCrossHairArray.length(); i++) {
                    JSONObject crossHairJSON = allCrossHairArray.optJSONObject(i);
                    // Each child receives this model's undo manager and the stored data version;
                    // children whose fromJSON returns null are skipped.
                    CrossHairModel crossHairModel = CrossHairModel.fromJSON(crossHairJSON, undoManager, planModel.version);
                    if (crossHairModel != null) {
                        planModel.allCrossHairs.put(crossHairModel.getIdentifier(), crossHairModel);
                    }
                }
            }

            final JSONArray jsonArrayHighlighters = planDataObject.optJSONArray("highlighters");
            if (jsonArrayHighlighters != null) {
                for (int j = 0; j < jsonArrayHighlighters.length(); j++) {
                    JSONObject highlighterJSON = jsonArrayHighlighters.optJSONObject(j);
                    HighlighterModel _highlighter = HighlighterModel.fromJSON(
                            highlighterJSON, undoManager, planModel.version);
                    if (_highlighter != null)
                        planModel.allHighlighters.add(_highlighter);
                }
            }

            final JSONArray allNotesArray = planDataObject.optJSONArray("notes");
            if (allNotesArray != null) {
                for (int j = 0; j < allNotesArray.length(); j++) {
                    JSONObject noteJSON = allNotesArray.optJSONObject(j);
                    NoteModel noteModel = NoteModel.fromJSON(noteJSON, undoManager, planModel.version);
                    if (noteModel != null)
                        planModel.allNotes.add(noteModel);
                }
            }
            // Registration is turned back on only after all children are loaded. The orientation
            // fields are read afterwards, defaulting to -1 and false.
            undoManager.enableUndoRegistration();
            planModel.capturedImageOrientationAngle = planDataObject.optInt("capturedImageOrientationAngle", -1);
            planModel.imageOrientationTypeLandscape = planDataObject.optBoolean("imageOrientationTypeLandscape", false);
        } catch (JSONException e) {
            Log.e("ThermoModel ", "JSONException ", e);
        }
        return planModel;
    }

    public PointModel createPointWithPosition(CGPoint position) {
        return new PointModel(position, getUndoManager());
    }

    // Clear the Undo Stack
    public void clearUndoStack() {
        // Does nothing when no undo manager has been created yet.
        if (undoManager != null) {
            undoManager.disableUndoRegistration();
            setUndoDate(modifiedDate);
            undoManager.enableUndoRegistration();
        }
    }

    /**
     * Records an undo entry holding the previous date only when registration is enabled and the
     * new Date is a different object. The check compares references, so an equal date in a new
     * object still counts as a change.
     */
    public void setUndoDate(Date undoDate) {
        UndoManager undoManager = getUndoManager();
        if (this.undoDate != undoDate
                && undoManager.isUndoRegistrationEnabled()) {
            UndoEntry undoEntry = new UndoEntry(this, "set undo date", 5,
                    this.undoDate);
            undoManager.registerUndoWithTarget(undoEntry);
            this.undoDate = undoDate;
        }
    }

    @Override
    public void undoStackChangedNotification() {

    }

    /**
     * Created on first call and then shared: notes, points and restored children all receive this
     * same instance.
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
    public void undoManagerWillCloseUndoGroupNotification() {

    }

    /**
     * Orders by name; a null argument makes this model compare as greater.
     */
    @Override
    public int compareTo(ThermoModel another) {
        if (another != null)
            return name.compareTo(another.name);
        else
            return 1;
    }

    public PointModel findNearestPoint(CGPoint point, float tolerance, PointModel pointToIgnore) {
        return findNearestPoint(point.x, point.y, tolerance, pointToIgnore);
    }

    public List<PointModel> getAllPoints() {
        HashMap<String, PointModel> allPoints = new HashMap<String, PointModel>();

        Collection<PointModel> collection = allPoints.values();
        return (collection instanceof List<?>) ? (List<PointModel>) collection
                : new ArrayList<PointModel>(collection);
    }

    /**
     * A positive key reverses the base order. With key 1, names "a" and "b" compare as -1, which
     * becomes 1, so names sort descending, while -1 sorts them ascending. The created base order
     * is already newest-first, so +2 gives oldest-first. Any other absolute value treats all
     * models as equal.
     */
    public static Comparator<ThermoModel> getComparator(final int _sortBy) {
        return new Comparator<ThermoModel>() {
            @Override
            public int compare(ThermoModel o1, ThermoModel o2) {
                int result = 0;

                switch (Math.abs(_sortBy)) {
                    case ThermoModel.SORT_BY_NAME:
                        result = o1.name.compareTo(o2.name);
                        break;
                    case ThermoModel.SORT_BY_CREATED:
                        result = o2.createdDate.compareTo(o1.createdDate);
                        break;
                    case ThermoModel.SORT_BY_MODIFIED:
                        result = o1.modifiedDate.compareTo(o2.modifiedDate);
                        break;
                    default:
                        break;
                }
                // A positive sort order inverts the comparison result
                return result * ((_sortBy > 0) ? -1 : 1);
            }
        };
    }

    /**
     * Duplicates by identifier are ignored. When registration is enabled, an undo entry with code
     * 1 is recorded before the cross hair is inserted.
     */
    public void addCrossHair(CrossHairModel crossHair) {
        if (allCrossHairs.containsKey(crossHair.getIdentifier())) {
            return;
        }
        UndoManager undoManager = getUndoManager();

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Add thermo", 1, crossHair));
        }
        allCrossHairs.put(crossHair.getIdentifier(), crossHair);
    }

    /**
     * Returns a sorted list, oldest measurement first; a pair where either date is null compares
     * as equal.
     */
    public List<CrossHairModel> getAllCrossHairs() {
        Collection<CrossHairModel> collection = allCrossHairs.values();
        List<CrossHairModel> allValues = (collection instanceof List<?>) ? (List<CrossHairModel>) collection
                : new ArrayList<CrossHairModel>(collection);
        Collections.sort(allValues, new Comparator<CrossHairModel>() {
            public int compare(CrossHairModel A, CrossHairModel B) {
                if (A.getMeasurementDate() != null && B.getMeasurementDate() != null)
                    return (A.getMeasurementDate().getTime() > B.getMeasurementDate().getTime() ? 1 : -1);
                else
                    return 0;
            }
        });
        return allValues;
    }

    public CrossHairModel getCrossHairById(String identifier) {
        return allCrossHairs.get(identifier);
    }

    public boolean hasCrossHairs() {
        return allCrossHairs != null && allCrossHairs.size() > 0;
    }

    /**
     * Returns the first cross hair, in insertion order, whose own hitTest accepts the point;
     * otherwise returns null.
     */
    public CrossHairModel hitTest(CGPoint point, float tolerance) {
        for (CrossHairModel crossHair : allCrossHairs.values()) {
            if (crossHair.hitTest(point, tolerance))
                return crossHair;
        }
        return null;
    }

    /**
     * Identifiers not in the map are ignored. Removal is recorded through
     * prepareWithInvocationTarget with code 4, whereas addCrossHair uses registerUndoWithTarget.
     */
    public void removeCrossHair(CrossHairModel crossHairModelToRemove) {
        if (!allCrossHairs.containsKey(crossHairModelToRemove.getIdentifier())) {
            return;
        }

        UndoManager undoManager = getUndoManager();
        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this,
                    "Remove thermo", 4, crossHairModelToRemove));
        }
        allCrossHairs.remove(crossHairModelToRemove.getIdentifier());
    }

    /**
     * Passes the undoManager field as it stands, without the lazy creation done by getUndoManager,
     * and does not add the new cross hair to the map.
     */
    public CrossHairModel createCrossHairAtPosition(CGPoint position,
                                                    CrossHairType type) {
        return new CrossHairModel(position, type, imagesFolder, undoManager);
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(int rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public PointModel findNearestPoint(float x, float y, float tolerance, PointModel pointToIgnore) {
        float nearestDistance = tolerance + 1;

        return null;
    }

    public void getThumbnailPath(Path path) {

    }
}
