/*
 * Holds one floor plan: walls and wall lines keyed by identifier, measure lines, plan objects,
 * notes, draft image settings, view state and dates. Edits register their inverse as an UndoEntry
 * on a lazily created UndoManager, and the entry's execute later calls the matching method on this
 * same plan. fromJSON rebuilds a plan with undo registration switched off, and toJSON writes the
 * same keys back out. Geometry helpers compute bounds, thumbnails, snap positions, splits and
 * merges of walls, and the rescaling that follows a typed measurement. A
 * ShowBracketsNotificationListener, when set, supplies AppSettings and receives the bracket and
 * unlock notices.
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
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.LineTouchPos;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.enums.PlanObjectType;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.enums.WallTouchPos;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.formatter.ImageFormatter;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.Screen;
import com.bosch.measuringmaster.utils.UndoManager;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pdfjet.Font;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both UndoManager callbacks: closing an undo group records an undo-date entry, and any
 * change of the undo stack drops the cached room detection.
 */
public class PlanModel extends BasePlanModel implements Comparable<PlanModel>,
		UndoManager.UndoManagerWillCloseUndoGroupNotification,
		UndoManager.UndoManagerUndoStackChangedNotification, Serializable {

	/**
	 * Supplied from outside through setShowBracketsNotificationListener. getAppSettings is the
	 * only source of AppSettings in this class, so with no listener set, setMeasureLength skips
	 * parallel-wall propagation and no notices are sent.
	 */
	public interface ShowBracketsNotificationListener {
		public void onShowBracketsNotification(float value);

		public void onShowUnlockNotification();

		public AppSettings getAppSettings();
	}

	/**
	 * One reversible step on the undo stack. action selects which PlanModel method execute calls,
	 * and data holds that method's arguments in parameter order. execute casts the entries
	 * blindly, so the payload types must match the chosen action or a ClassCastException is
	 * thrown.
	 */
	public static class UndoEntry implements UndoManager.IUndoEntry {

		/**
		 * Each code names the method that execute will call, which is the inverse of the user's
		 * step. For example, addMeasureLine registers removeMeasureLine, so undoing the add
		 * removes the line again.
		 */
		public static final int removeMeasureLine = 1;
		public static final int removeNote = 2;
		public static final int removeWall = 3;
		public static final int addMeasureLine = 4;
		public static final int addNote = 5;
		public static final int addWall = 6;
		public static final int replaceAllWalls = 7;
		public static final int setUndoDate = 8;
		public static final int removePlanObject = 9;
		public static final int addPlanObject = 10;
		public static final int removePoint = 11;
		public static final int addOnlyWall = 12;
		public static final int removeWallLine = 13;
		public static final int removeOnlyWall = 14;
		public static final int addWallLine = 15;

		private final int action;
		private final PlanModel target;
		private final String actionName;
		private final Object[] data;

		/**
		 * objData is kept as passed. Most callers pass one object; the addWall branch of execute
		 * also accepts a five-wall payload.
		 */
		public UndoEntry(PlanModel target, String actionName, int action, Object... objData) {
			super();
			this.action = action;
			this.actionName = actionName;
			this.target = target;
			this.data = objData;
		}

		@Override
		public void execute() {
			// A code not listed below matches no case and does nothing. The called methods
			// register their own inverse when registration is enabled, so replaying an entry can
			// push the opposite entry.
			switch (action) {

			case removeMeasureLine:
				target.removeMeasureLine((MeasureLineModel) data[0]);
				break;

			case removeNote:
				target.removeNote((NoteModel) data[0]);
				break;

			case removeWall:
				target.removeWall((WallModel) data[0]);
				break;

			case addMeasureLine:
				target.addMeasureLine((MeasureLineModel) data[0]);
				break;

			case addNote:
				target.addNote((NoteModel) data[0]);
				break;

			case addWall:
				// A one-element payload re-adds a single wall. Any other length is read as the
				// five walls of the snapping addWall overload, in its parameter order.
				if (data.length == 1) {
					target.addWall((WallModel) data[0]);
				} else {
					target.addWall((WallModel) data[0], (WallModel) data[1], (WallModel) data[2], (WallModel) data[3],
							(WallModel) data[4]);
				}
				break;

			case replaceAllWalls:
				// Unchecked cast: replaceAllWalls stores a copied list of the walls it is about to
				// drop, so replaying it restores that earlier set.
				target.replaceAllWalls((List<WallModel>) data[0]);
				break;

			case setUndoDate:
				target.setUndoDate((Date) data[0]);
				break;

			case removePlanObject:
				target.removePlanObject((PlanObjectModel) data[0]);
				break;

			case addPlanObject:
				target.addPlanObject((PlanObjectModel) data[0]);
				break;

			case removePoint:
				target.removePoint((PointModel) data[0]);
				break;

			case addOnlyWall:
				target.addOnlyWall((WallModel) data[0]);
				break;

			case removeWallLine:
				target.removeWallLine((WallLineModel) data[0]);
				break;

			case removeOnlyWall:
				target.removeOnlyWall((WallModel) data[0]);
				break;

			case addWallLine:
				target.addWallLine((WallLineModel) data[0]);
				break;

			}
		}

		@Override
		public String getActionName() {
			return actionName;
		}

	}

	/**
	 * Bitmap handed in from outside for the info view. This class only keeps the reference.
	 */
	private Bitmap infoPlanImage;

	/**
	 * Only the reference changes. The previous bitmap is not recycled here, so whoever created it
	 * stays responsible for freeing it.
	 */
	public void setInfoPlanImage(Bitmap infoPlanImage) {
		if (this.infoPlanImage != null && this.infoPlanImage != infoPlanImage) {
			this.infoPlanImage = null;
		}
		this.infoPlanImage = infoPlanImage;
	}

	@Override
	public boolean hasNotes() {
		return allNotes != null && allNotes.size() > 0;
	}

	public Bitmap getInfoPlanImage() {
		return infoPlanImage;
	}


	/**
	 * Undo target for registerUndoForRemovePoint. The search uses threshold 0 and excludes p, so
	 * only a point at exactly the same position is found. A point 0.5 away first passes the start
	 * value of 1, but the final test rejects it because 0.5 > 0. When a match exists, every wall
	 * on p is rewired onto it; p's flags are then cleared.
	 */
	private void removePoint(PointModel p) {
		PointModel existingP = findNearestPoint(p.getPosition(), 0, p);

		if (existingP != null) {
			exchangeAllPoints(p, existingP);
		}

		p.resetFlags();
	}

	/**
	 * Registers the entry without changing anything now. When it is undone, removePoint folds the
	 * point into a coincident one, and nothing happens if no point shares its position.
	 */
	public void registerUndoForRemovePoint(PointModel p) {
		if (getUndoManager().isUndoRegistrationEnabled()) {
			getUndoManager().registerUndoWithTarget(new UndoEntry(this, "Add point", UndoEntry.removePoint, p));
		}
	}

	public Font getThermalHeader() {
		return thermalHeader;
	}

	public void setThermalHeader(Font thermalHeader) {
		this.thermalHeader = thermalHeader;
	}

	public boolean isFromFloorPlan() {
		return fromFloorPlan;
	}

	public void setFromFloorPlan(boolean fromFloorPlan) {
		this.fromFloorPlan = fromFloorPlan;
	}

	/**
	 * Written by toJSON, and assigned to version at the end of fromJSON. A loaded plan therefore
	 * reports the current format whatever the file contained.
	 */
	private static final int CONST_PLAN_DATA_VERSION = 1;
	private static final long serialVersionUID = 1L;
	private static final String TAG = "PlanModel";
	/**
	 * While fromJSON runs, this holds the file's version (default 1) and is handed to every
	 * element parser.
	 */
	public int version;
	public float scaleFactor = 0.1f;
	/**
	 * getComparator accepts these codes positive or negative. The sign flips the sort direction.
	 */
	public final static int SORT_BY_NAME = 1;
	public final static int SORT_BY_CREATED = 2;
	public final static int SORT_BY_MODIFIED = 3;

	/**
	 * Returns null for a null dict, and also when the required "identifier" key is missing: the
	 * JSONException is logged and swallowed. Every other key is optional and falls back to a
	 * default. Registration is disabled on the new plan's own manager before any element is built.
	 * This keeps the load off the undo stack.
	 */
	public static PlanModel fromJSON(JSONObject dict, float screenScale, boolean fromFloorPlan) {
		if (dict == null) {
			return null;
		}


		try {
			PlanModel plan = new PlanModel();
			final UndoManager undoManager = plan.getUndoManager();
			undoManager.disableUndoRegistration();

			plan.identifier = dict.getString("identifier");
			// Defaults to 1 when absent; the parsers below read their own format through it.
			plan.version = dict.optInt("version", 1);
			plan.name = dict.optString("name");
			plan.createdDate = JsonUtils.dateFromRfc3339(dict.optString("createdDate"));
			plan.modifiedDate = JsonUtils.dateFromRfc3339(dict.optString("modifiedDate"));
			// undoDate starts equal to the stored modified date, as it does for a new plan.
			plan.undoDate = plan.modifiedDate;
			plan.setModifiedDate(plan.modifiedDate);

			JSONArray pointsArr = dict.optJSONArray("points");
			// Maps point identifiers to parsed points so WallModel.fromJSON can resolve its
			// endpoint references. Walls that name the same identifier then share one PointModel.
			// Entries that fail to parse are skipped.
			HashMap<String, PointModel> allPoints = new HashMap<String, PointModel>();
			if (pointsArr != null) {
				for (int i = 0; i < pointsArr.length(); i++) {
					PointModel pt = PointModel.fromJSON(pointsArr.optJSONObject(i), undoManager, plan.version);
					if (pt != null) {
						allPoints.put(pt.getIdentifier(), pt);
					}
				}
			}

			// The stored flag is read first. The argument can only switch it on, never off.
			plan.fromFloorPlan = dict.optBoolean("fromFloorPlan", false);
			if (fromFloorPlan){
				plan.setFromFloorPlan(fromFloorPlan);
			}

			JSONArray wallsArr = dict.optJSONArray("walls");
			if (wallsArr != null) {
				for (int i = 0; i < wallsArr.length(); i++) {
					// For a floor-plan import, each wall gets the same fixed content offset that
					// newInstance uses for the plan, and a fresh WallSlopeModel on the plan's undo
					// manager.
					WallModel w = WallModel.fromJSON(wallsArr.optJSONObject(i), undoManager, plan.version, allPoints,plan.wallsContainer,fromFloorPlan);
					if (fromFloorPlan) {
						w.setContentOffset(new CGPoint(1443, 1020));
						WallSlopeModel wallSlopeModel=new WallSlopeModel(undoManager);
						w.setWallSlopeInfoModel(wallSlopeModel);
					}
					plan.allWalls.put(w.getIdentifier(), w);
				}
			}

			// wall lines are not restored from JSON
			JSONArray wallLinesArr = dict.optJSONArray("wall_lines");
			// The array is read, but the loop body is empty, so allWallLines stays empty after
			// loading.
			if (wallLinesArr != null) {
				for (int i = 0; i < wallLinesArr.length(); i++) {
				}
			}

			plan.gridVisible = dict.optBoolean("gridVisible", false);

			plan.isQuickSketch = dict.optBoolean("quickSketch", false);

			plan.isPicture = dict.optBoolean("picture", false);

			// screenScale defaults to 0, while zoomScale defaults to 1, the same value the
			// constructor sets.
			plan.screenScale = (float) dict.optDouble("screenScale", 0.0);
			plan.zoomScale = (float) dict.optDouble("zoomScale", 1.0);
			plan.previewRotationAngle = (float) dict.optDouble("previewRotationAngle", 0);
			// Stored as a string by JsonUtils.pointToString in toJSON, so it is parsed back from
			// string form.
			plan.contentOffset = JsonUtils.CGPointFromString(dict.optString("contentOffset"));

			// toJSON writes this object only when both sides are positive. When it is absent,
			// width and height keep their initial 0.
			JSONObject contentSize = dict.optJSONObject("contentSize");
			if (contentSize != null) {
				plan.contentWidth = (float) contentSize.optDouble("width", 0);
				plan.contentHeight = (float) contentSize.optDouble("height", 0);
			}


			plan.draftImageIdentifier = dict.optString("draftImageIdentifier");
			// Draft settings are read only when a draft identifier exists. draftScale is read
			// before the position because the legacy conversion multiplies by it. Files with
			// "draftOffset" but no "draftPosition" are converted. For example, offset (10, 20)
			// with draftScale 2 and screenScale 1.5 becomes (30, 60).
			if (!TextUtils.isEmpty(plan.draftImageIdentifier)) {
				plan.draftVisibility = (float) dict.optDouble("draftVisibility", 0);
				plan.draftScale = (float) dict.optDouble("draftScale", 1);
				if (!dict.has("draftPosition") && dict.has("draftOffset")) {
					plan.setDraftPosition(plan.convertOffsetToPosition(
									JsonUtils.CGPointFromJson(dict.optJSONObject("draftOffset")), screenScale));
				} else {
					plan.setDraftPosition(JsonUtils.CGPointFromJson(dict.optJSONObject("draftPosition")));
				}
			}

			JSONArray notesArr = dict.optJSONArray("notes");
			if (notesArr != null) {
				for (int i = 0; i < notesArr.length(); i++) {
					// Floor-plan notes use a parser that takes the images folder. On a freshly
					// created plan that folder is still null at this point. setImagesFolder later
					// pushes the real folder to every loaded note.
					if (fromFloorPlan) {
						NoteModel n = NoteModel.fromFloorPlanJSON(notesArr.optJSONObject(i), undoManager,
								plan.getImagesFolder());
						if (n != null) {
							plan.allNotes.add(n);
						}
					} else {
						NoteModel n = NoteModel.fromJSON(notesArr.optJSONObject(i), undoManager, plan.version);
						if (n != null) {
							plan.allNotes.add(n);
						}
					}
				}
			}

			JSONArray objectsArr = dict.optJSONArray("objects");
			if (objectsArr != null) {
				for (int i = 0; i < objectsArr.length(); i++) {
					PlanObjectModel o = PlanObjectModel.fromJSON(objectsArr.optJSONObject(i), undoManager, plan.version);
					if (o != null) {
						plan.allPlanObjects.add(o);
					}
				}
			}

			JSONArray measureLinesArr = dict.optJSONArray("measureLines");
			if (measureLinesArr != null) {
				for (int i = 0; i < measureLinesArr.length(); i++) {
					MeasureLineModel ml = MeasureLineModel.fromJSON(measureLinesArr.optJSONObject(i), undoManager,
							plan.version);
					if (ml != null) {
						plan.allMeasureLines.add(ml);
					}
				}
			}
			// Registration is switched back on only after every element exists, so the loaded
			// state is the bottom of the undo stack.
			undoManager.enableUndoRegistration();
			plan.version = CONST_PLAN_DATA_VERSION;
			// optBoolean without a default yields false when the key is missing. toJSON writes the
			// key only when it is true.
			plan.dontShowBracketsMessage = dict.optBoolean("dontShowBracketsMessage");

			return plan;
		} catch (JSONException e) {
			Log.e(TAG + " ", "JSONException ", e);
			return null;
		}

	}

	/**
	 * setModified(true) stamps modifiedDate with the current time. createdDate and undoDate then
	 * copy that same instance, so all three start equal. A blank name is ignored by setName and
	 * leaves name null, which getName reports as "".
	 */
	public static PlanModel newInstance(String name, boolean quickSketch) {
		PlanModel plan = new PlanModel();
		plan.setName(name);
		plan.setModified(true);
		plan.setQuickSketch(quickSketch);
		plan.setCreatedDate(plan.getModifiedDate());
		plan.setContentOffset(new CGPoint(1443, 1020));
		plan.undoDate = plan.modifiedDate;
		return plan;
	}

	/**
	 * Screen density factor loaded from and saved to JSON, also passed separately to fromJSON for
	 * converting legacy draft offsets.
	 */
	private float screenScale;

	private Font thermalHeader;

	private boolean fromFloorPlan;

	/**
	 * Wall lines currently being drawn. setInsertWallLines replaces its contents in place.
	 */
	private final List<WallLineModel> insertWallLines;

	private final List<MeasureLineModel> allMeasureLines;

	private final List<PlanObjectModel> allPlanObjects;

	/**
	 * Built around the same allWalls and insertWalls instances. Lookups by identifier, room
	 * detection and interior/exterior detection all go through it.
	 */
	public final WallsContainer wallsContainer;

	private boolean gridVisible;

	private boolean isQuickSketch;

	private boolean isPicture;

	private float zoomScale;

	private CGPoint contentOffset;

	private float draftVisibility;

	/**
	 * Cache flag for draftSize. resetDraftImageSize clears it whenever the draft image changes.
	 */
	private boolean draftSizeDetermined;

	/**
	 * final: setDraftPosition copies into this instance instead of replacing it, so a reference
	 * returned by getDraftPosition stays current.
	 */
	private final CGPoint draftPosition;

	private float draftScale;

	private String draftImageIdentifier;

	private final CGSize draftSize;

	private float contentWidth;

	private float contentHeight;

	private float previewRotationAngle;

	private String projectIdentifier;

	private String name;

	/**
	 * A fresh identifier is generated for every instance. fromJSON and setIdentifier overwrite it.
	 */
	private String identifier = JsonUtils.createIdentifier();

	/**
	 * Snapshot date stored in undo entries. Undo restores the previous value through setUndoDate.
	 */
	private Date undoDate;

	private Date createdDate;

	private Date modifiedDate;

	public boolean dontShowBracketsMessage;

	private ShowBracketsNotificationListener showBracketsNotificationListener;

	/**
	 * Created lazily by getUndoManager. addPlanObject, removePlanObject, addOnlyWall,
	 * removeOnlyWall, splitWall, mergeWall and removeWall read this field directly, so
	 * getUndoManager must have run before they are called.
	 */
	private UndoManager undoManager;

	/**
	 * Separate lazily created manager that reports to the same two callbacks as the main one.
	 */
	private UndoManager noteUndoManager;

	private boolean modified;

	private boolean isDeleted;

	private File imagesFolder;

	private File audioFolder;

	/**
	 * File to hold the currently selected image
	 */
	private File imageFile;

	/**
	 * The measure line currently being inserted.
	 */
	private MeasureLineModel insertMeasureLine;

	/**
	 * The thumbnail bitmap
	 */
	private Bitmap thumbImage;

	/**
	 * allWalls and insertWalls are declared at the end of the class, but their initializers run
	 * before this body. wallsContainer therefore receives the live collections, not nulls.
	 */
	public PlanModel() {
        insertWallLines = new ArrayList<>();
		allMeasureLines = new ArrayList<>();
		allNotes = new ArrayList<>();
		allPlanObjects = new ArrayList<>();
        draftPosition = new CGPoint();
		draftSize = new CGSize();
		draftVisibility = 0.0f;
		zoomScale = 1;
		gridVisible = false;
		wallsContainer = new WallsContainer(allWalls, insertWalls);
		contentOffset = new CGPoint();
		isQuickSketch = false;
		previewRotationAngle = 0.0f;
		scaleFactor = 0.1f;
	}

	public float getPreviewRotationAngle() {
		return previewRotationAngle;
	}

	public void setPreviewRotationAngle(float previewRotationAngle) {
		this.previewRotationAngle = previewRotationAngle;
	}

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File aFile) {
		this.imageFile = aFile;
	}

	public boolean isPicture() {
		return isPicture;
	}

	public void setIsPicture(boolean isPicture) {
		this.isPicture = isPicture;
	}

	/**
	 * A line already present (by equals) is ignored, so adding twice registers only one undo
	 * entry. The inverse entry is registered before the list changes.
	 */
	public void addMeasureLine(MeasureLineModel measureLine) {
		if (allMeasureLines.contains(measureLine)) {
			return;
		}
		UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Add measure line",
					UndoEntry.removeMeasureLine, measureLine));
		}
		allMeasureLines.add(measureLine);

	}

	/**
	 * Delegates to the inherited list helper, which returns the list to keep. The field is
	 * reassigned from that result.
	 */
	public void addNote(NoteModel note) {
		UndoManager undoManager = getUndoManager();
        allNotes =  addNote(allNotes,note,undoManager,null,this);
 	}

	public void saveEmptyNote(NoteModel note) {
		final UndoManager undoManager = getUndoManager();
		allNotes = saveEmptyNote(allNotes, note, undoManager, null, this);
	}

	/**
	 * Same threshold-based search as the inherited helper, applied to this plan's notes.
	 */
	public NoteModel hitNoteTest(CGPoint position, float threshold, WallSideSelection noteSelectionPosition) {
		return hitNoteTest(allNotes, position, threshold, noteSelectionPosition);
	}

	public void removeTextNote(NoteModel note) {
		allNotes =  removeTextNote(allNotes,note);
	}

	public void addEmptyTextNote(NoteModel emptyNote) {
		allNotes= addEmptyTextNote(allNotes,emptyNote);
	}

	/**
	 * Identity check first, then an undo entry that removes the object again. Uses the undoManager
	 * field directly.
	 */
	public void addPlanObject(PlanObjectModel planObject) {
		if (allPlanObjects.contains(planObject)) {
			return;
		}
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Add object",
					UndoEntry.removePlanObject, planObject));
		}
		allPlanObjects.add(planObject);
	}

	/**
	 * Wall lines are keyed by identifier, so a second line with the same identifier is ignored.
	 * Attaching to the points first makes the line visible to point-based lookups.
	 */
	public void addWallLine(WallLineModel wallLine) {
		if (allWallLines.containsKey(wallLine.getIdentifier())) {
			return;
		}
		UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Add Line", UndoEntry.removeWallLine,
					wallLine));
		}
		wallLine.attachWallToPoints();
		allWallLines.put(wallLine.getIdentifier(), wallLine);
	}
 
	/**
	 * Clears the delete flag that removeOnlyWall sets, so a wall re-added by undo is live again.
	 * It is attached to its points before being stored by identifier.
	 */
	public void addWall(WallModel wall) {
		if (allWalls.containsKey(wall.getIdentifier())) {
			return;
		}
		UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Add wall", UndoEntry.removeWall, wall));
		}
		wall.setDeleteFlag(false);
		wall.attachWallToPoints();
		allWalls.put(wall.getIdentifier(), wall);
	}

	/**
	 * Splits up to two existing walls where the new wall's endpoints land on them, then adds the
	 * new wall without any merging. Everything sits in one group named "Add wall and split", so a
	 * single undo reverts the splits and the add together.
	 */
	public void addWall(final WallModel wall, final WallModel wallStartSplit, final WallModel wallEndSplit) {
		if (allWalls.get(wall.getIdentifier()) != null) {
			return;
		}
		UndoManager undoManager = getUndoManager();
		undoManager.beginUndoGrouping();
		if (wallStartSplit != null) {
			splitWall(wallStartSplit, wall.getStartPoint());
		}
		if (wallEndSplit != null) {
			splitWall(wallEndSplit, wall.getEndPoint());
		}
		this.addOnlyWall(wall);
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.setActionName("Add wall and split");
		}
		undoManager.endUndoGrouping();
	}

	/**
	 * Registration is off while wallCreate is reconnected to wall1's start and wallJoin1 to
	 * wall2's start, and while wall1 and wall2 are added. Only the final addWall(wallToSnap) is
	 * recorded. The measured lengths are zeroed because the moved endpoints change those walls'
	 * lengths.
	 */
	public void addWall(WallModel wallToSnap, WallModel wallCreate, WallModel wall1, WallModel wallJoin1, WallModel wall2) {
		if (allWalls.get(wallToSnap.getIdentifier()) != null) {
			return;
		}
		UndoManager undoManager = getUndoManager();
		undoManager.disableUndoRegistration();
		if (wallCreate != null && wall1 != null) {
			wallCreate.setMeasureLength1(0, null);
			wallCreate.setMeasureLength2(0, null);
			wallCreate.setEndPoint(wall1.getStartPoint());
			this.addWall(wall1);
		}
        if (wallJoin1 != null && wall2 != null) {
			wallJoin1.setMeasureLength1(0, null);
			wallJoin1.setMeasureLength2(0, null);
			wallJoin1.setEndPoint(wall2.getStartPoint());
			this.addWall(wall2);
		}
		undoManager.enableUndoRegistration();
		addWall(wallToSnap);
	}

	/**
	 * Calculates all wall corner points.
	 */
	public void calculateAllWallCorners() {
		// Recomputes each wall's outline. setMeasureLength calls this after moving points and
		// before reading side lengths.
		for (WallModel w : allWalls.values()) {
			w.calculatePath();
		}
	}

	/**
	 * Does nothing when no undo manager has been created yet.
	 */
	public void clearUndoStack() {
		if (undoManager != null) {
			undoManager.disableUndoRegistration();
			setUndoDate(modifiedDate);
			undoManager.enableUndoRegistration();
		}
	}

	@Override
	public int compareTo(PlanModel another) {
		// A null argument sorts before this plan. Names are compared directly, so both plans need
		// a non-null name.
		return another != null ? this.name.compareTo(another.name) : 1;
	}

	/**
	 * The sign of sortBy sets the direction. For example, +1 multiplies the name comparison by -1,
	 * giving descending names, and -1 gives ascending. SORT_BY_CREATED compares obj2 to obj1, so
	 * +2 lists the newest first. +3 also lists the newest modified first. Any other code makes
	 * every pair equal.
	 */
	public static Comparator<PlanModel> getComparator(final int sortBy) {
		Comparator<PlanModel> comp = new Comparator<PlanModel>() {
			@Override
			public int compare(PlanModel obj1, PlanModel obj2) {
				int result = 0;
				switch (Math.abs(sortBy)) {
				case SORT_BY_NAME:
					result = obj1.name.compareTo(obj2.name);
					result = result * (sortBy > 0 ? -1 : 1);
					break;
				case SORT_BY_CREATED:
					result = obj2.createdDate.compareTo(obj1.createdDate);
					result = result * (sortBy > 0 ? 1 : -1);
					break;
				case SORT_BY_MODIFIED:
					result = obj1.modifiedDate.compareTo(obj2.modifiedDate);
					result = result * (sortBy > 0 ? -1 : 1);
					break;
				default:
				}
				return result;
			}
		};
		return comp;
	}

	/**
	 * The factory methods below pass this plan's undo manager, so edits on the created elements
	 * join the plan's undo stack.
	 */
	public MeasureLineModel createMeasureLineWithStartPoint(CGPoint p1, CGPoint p2) {
		return new MeasureLineModel(p1, p2, getUndoManager());
	}

	public NoteModel createNoteAtPosition(String noteUuid, CGPoint position,
			NoteType noteType) {
		return new NoteModel(noteUuid, position, noteType, getUndoManager(), imagesFolder, audioFolder, getIdentifier());
	}

    public NoteModel createTextBoxAtPosition(String noteUuid, CGPoint position, NoteType noteType) {
        // Unlike createNoteAtPosition, no audio folder is passed, so the text box gets none.
        return new NoteModel(noteUuid, position, noteType,getUndoManager(),imagesFolder, null,getIdentifier());
    }

	public PlanObjectModel createPlanObjectAtPosition(CGPoint position, PlanObjectType objectType) {
		return new PlanObjectModel(position, objectType, getUndoManager());
	}

	public PointModel createPointWithPosition(CGPoint position) {
		return new PointModel(position, getUndoManager());
	}

	/**
	 * The bitmap is aWidth wide and aWidth / 1.414 high. For example, 300 gives 300 x 212. Scaling
	 * by width alone fills it because calculateBounds has already widened the bounds to the same
	 * √2 ratio. The picture is rotated by the negative preview angle. Both intermediate bitmaps
	 * are recycled and only the rotated one is returned; its size can differ from w x h for angles
	 * other than multiples of 90.
	 */
	public Bitmap createThumbImage(float aWidth,boolean isBorder) {
		final Path path = new Path();
		final RectF bounds = calculateBoundsAndPath(path,isBorder);
		float scale = aWidth / bounds.width();
		final Matrix matrix = new Matrix();
		matrix.preScale(scale, scale);

		matrix.preTranslate(-bounds.left, -bounds.top);
		path.transform(matrix);

		int w = (int)aWidth;
		int h = (int)((aWidth)/1.414F);
		Bitmap bitmap =Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(isBorder ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(2);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(isBorder ? 0xFF202020 : 0xFFE8E8E8);
		canvas.drawPath(path, paint);
		Matrix mat = new Matrix();
		mat.postRotate(-getPreviewRotationAngle());
		Bitmap bmp2WithoutRotate = Bitmap.createScaledBitmap(bitmap,w,h,true);
		Bitmap rotated = Bitmap.createBitmap(bmp2WithoutRotate, 0, 0, bmp2WithoutRotate.getWidth(),
				bmp2WithoutRotate.getHeight(), mat, true);
		bitmap.recycle();
		bmp2WithoutRotate.recycle();
		return rotated;
	}

	/**
	 * Uses a square bitmap. The scale maps the longer side of the bounds to 90% of aWidth. Bounds
	 * come from the first path only, and the second path is mapped with the same matrix so both
	 * line up. infoId decides which of the two paths is drawn dark and which blue; both use a 3 dp
	 * stroke.
	 */
	public Bitmap createThumbImageInteriorExterior(float aWidth,boolean isBorder,int infoId) {
		final Path path = new Path();
		final RectF bounds = calculateBoundsAndPathInteriorExterior(path,true,isBorder,false);
		float w=aWidth;
		float h=aWidth/1.0F;
		float scale = 0.9F*aWidth / (bounds.width()>bounds.height()?bounds.width():bounds.height());
		final Matrix matrix = new Matrix();
		matrix.preScale(scale,scale);
       	matrix.preTranslate(-bounds.left, -bounds.top);
		path.transform(matrix);
 		Bitmap bitmap =Bitmap.createBitmap((int)w,(int)h, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		if(infoId==R.id.info_interior_plan){
			paint.setColor(0xFF202020);
			paint.setStrokeWidth(Screen.dip2px(3f));
		}else{
			paint.setColor(0xFF0A94FE);
			paint.setStrokeWidth(Screen.dip2px(3f));
		}
		canvas.drawPath(path, paint);
		Path exteriorPath = new Path();
		calculateBoundsAndPathInteriorExterior(exteriorPath,true,isBorder,true);
		exteriorPath.transform(matrix);
		Paint paintExterior = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintExterior.setStyle(Paint.Style.STROKE);
		paintExterior.setStrokeCap(Paint.Cap.ROUND);
		paintExterior.setStrokeJoin(Paint.Join.ROUND);
		if(infoId==R.id.info_exterior_plan){
			paintExterior.setColor(0xFF202020);
			paintExterior.setStrokeWidth(Screen.dip2px(3f));
		}else{
			paintExterior.setColor(0xFF0A94FE);
			paintExterior.setStrokeWidth(Screen.dip2px(3f));
		}
 		canvas.drawPath(exteriorPath, paintExterior);
        Matrix mat = new Matrix();
		mat.postRotate(-getPreviewRotationAngle());
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), mat, true);
		bitmap.recycle();
		return rotated;
	}

	/**
	 * The path is reset first so repeated calls do not pile up geometry. isExterior true draws the
	 * list stored under "interiorWalls", and false draws the "externalWall" list. Nothing is drawn
	 * unless both lists are non-null and isDrawingBounds is set; the bounds of an empty path are
	 * zero-sized.
	 */
	private RectF calculateBoundsAndPathInteriorExterior(Path path, boolean isDrawingBounds,
			boolean isBorder, boolean isExterior){
		if (path == null) {
			path = new Path();
		} else {
			path.reset();
		}

		HashMap<String,ArrayList<AddExteriorOrInteriorWall>> interiorExteriorWalls=getRecognisedExteriorInteriorWalls();
		ArrayList<AddExteriorOrInteriorWall> interiorWalls=null;
		ArrayList<AddExteriorOrInteriorWall> exteriorWalls=null;
		if(interiorExteriorWalls!=null && (interiorExteriorWalls.get("interiorWalls")!=null
				|| interiorExteriorWalls.get("externalWall")!=null)){
			interiorWalls=interiorExteriorWalls.get("interiorWalls");
			exteriorWalls=interiorExteriorWalls.get("externalWall");
		}
		if (isDrawingBounds) {
		    if (interiorWalls!=null && exteriorWalls!=null) {
		        if (interiorWalls.size() > 0 || exteriorWalls.size() > 0) {
		            if (isExterior) {
		                for (int i = 0; i < interiorWalls.size(); i++) {
		                    path.moveTo(interiorWalls.get(i).getStartPoint().x, interiorWalls.get(i).getStartPoint().y);
		                    path.lineTo(interiorWalls.get(i).getEndPoint().x, interiorWalls.get(i).getEndPoint().y);
		                }
		            } else {
		                for (int i = 0; i < exteriorWalls.size(); i++) {
		                    path.moveTo(exteriorWalls.get(i).getStartPoint().x, exteriorWalls.get(i).getStartPoint().y);
		                    path.lineTo(exteriorWalls.get(i).getEndPoint().x, exteriorWalls.get(i).getEndPoint().y);
		                }
		            }
				}
			}
		}
		final RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		return bounds;
	}

	/**
	 * Creates a new wall for the plan with start and endpoint.
	 *
	 * @param pt1       - Start point of the new wall.
	 * @param pt2       - End point of the new wall.
	 * @param connected Flag for connecting type.
	 * @return - The new wall.
	 */
	public WallModel createWallWithStartPoint(PointModel pt1, PointModel pt2, boolean connected,
											  int wallColor, float wallThickness) {
		// The wall is created selected and connected but not added to the plan. The caller still
		// has to pass it to one of the add methods.
		WallModel w = new WallModel(pt1, pt2, connected, getUndoManager(), wallsContainer);
		w.setSelected(true);
		w.setConnected(true);
		w.setWallColor(wallColor);
		w.setWallThickness(wallThickness, null);
		return w;
	}

	/**
	 * Delete the draft image file if exists
	 */
	public void deleteDraftImageFile() {
		// The identifier is cleared even when no folder is set. Clearing it makes the next
		// getDraftImageFile generate a new name, and the cached size is reset too.
		if (imagesFolder != null && !TextUtils.isEmpty(draftImageIdentifier)) {
			BitmapUtils.deleteImageFiles(getDraftImageFile());
		}
		draftImageIdentifier = null;
		resetDraftImageSize();
	}

	public void displayDraftImage(ImageView imgView, ImageLoadingListener loadingListener) {
		ImageFormatter.displayImage(imagesFolder, draftImageIdentifier, imgView, loadingListener);
	}

	/**
	 * Method to exchange all points with one single point.
	 *
	 * @param originalPoint - Points to exchange.
	 * @param newPoint      - Points to exchange.
	 */
	public void exchangeAllPoints(PointModel originalPoint, PointModel newPoint) {
		// The connected walls are collected before any exchange, so rewiring does not change the
		// list being walked. A wall that is no longer valid afterwards goes through removeWall,
		// which may merge its neighbours. All of this forms one undo group.
		if (originalPoint == newPoint || newPoint == null) {
			return;
		}
		UndoManager undoManager = getUndoManager();
		undoManager.beginUndoGrouping();
		final List<WallModel> connectedWalls = getConnectedWallsForPoint(originalPoint, null);
		for (WallModel w : connectedWalls) {
			w.exchangeAllPoints(originalPoint, newPoint);
			if (!w.isValid()) {
				removeWall(w);
			}
		}
		undoManager.endUndoGrouping();
	}

	public PointModel findNearestPoint(CGPoint position, float threshold, PointModel except) {
		return findNearestPoint(position.x, position.y, threshold, except);
	}

	/**
	 * Method to find the nearest point the point can connect to.
	 *
	 * @param x         - The x position
	 * @param y         - The y position
	 * @param threshold - The threshold distance
	 * @return The nearest point, <i>nil</i> if nothing is in reach.
	 */
	public PointModel findNearestPoint(float x, float y, float threshold, PointModel except) {
		// Starting the minimum at threshold + 1 lets any endpoint within reach win. The final test
		// then rejects results beyond threshold. Example: threshold 10 with endpoints at 12 and 7
		// gives 7 < 11, kept, and 7 ≤ 10, so that point is returned. Only endpoints of walls in
		// allWalls are searched. On a tie the first one found stays.
		PointModel pResult = null;
		double minLenght = threshold + 1;
		for (WallModel w : allWalls.values()) {
			double tmpLenght;
			if (w.getStartPoint() != except) {
				tmpLenght = w.getStartPoint().distanceToPosition(x, y);
				if (tmpLenght < minLenght) {
					minLenght = tmpLenght;
					pResult = w.getStartPoint();
				}
			}
			if (w.getEndPoint() != except) {
				tmpLenght = w.getEndPoint().distanceToPosition(x, y);
				if (tmpLenght < minLenght) {
					minLenght = tmpLenght;
					pResult = w.getEndPoint();
				}
			}
		}
		return (minLenght > threshold) ? null : pResult;
	}

	/**
	 * Method to find the nearest wall that can be connected to.
	 *
	 * @param pos       - The position
	 * @param threshold - The threshold distance
	 * @return The nearest wall, <i>nil</i> if nothing is in reach.
	 */
	public WallModel findNearestWall(final CGPoint pos, final float threshold, PointModel except) {
		return findNearestWall(pos.x, pos.y, threshold, except);
	}

	/**
	 * Method to find the nearest wall that can be connected to.
	 *
	 * @param x         - The x position
	 * @param y         - The y position
	 * @param threshold - The threshold distance
	 * @return The nearest wall, <i>nil</i> if nothing is in reach.
	 */
	public WallModel findNearestWall(float x, float y, float threshold, PointModel except) {
		// Only distances strictly below threshold count. Walls returned by
		// dependedWallsForPoint(except) are skipped, which means the walls on except and their
		// neighbours at both ends. A null except skips nothing.
		WallModel wallResult = null;
		double minLenght = threshold;
		List<WallModel> list = dependedWallsForPoint(except);
		for (WallModel w : allWalls.values()) {
			if (list == null || !list.contains(w)) {
				double tmpLenght = w.getDistanceFromPoint(x, y);
				if (tmpLenght < minLenght) {
					minLenght = tmpLenght;
					wallResult = w;
				}
			}
		}
		return wallResult;
	}

	/**
	 * Computed on first use and cached. Only undoStackChangedNotification clears the cache, so
	 * changes made outside the undo stack keep the old rooms.
	 */
	public List<RoomModel> getAllDetectedRooms() {
		if (allDetectedRooms == null) {
			allDetectedRooms = wallsContainer.roomDetection();
		}
		return allDetectedRooms;
	}

	/**
	 * Not cached: each call runs detection again on the container.
	 */
	public HashMap<String,ArrayList<AddExteriorOrInteriorWall>> getRecognisedExteriorInteriorWalls(){
		final HashMap<String,ArrayList<AddExteriorOrInteriorWall>> interiorExteriorWalls=
				wallsContainer.wallDetection();
		return interiorExteriorWalls;
	}

	public List<MeasureLineModel> getAllMeasureLines() {
		return allMeasureLines;
	}

	/**
	 * Linear search over getAllPoints, so points of walls still being inserted are found as well.
	 */
	public PointModel getPointByID(String pointID) {
		for (PointModel point: getAllPoints()){
			if (point.getIdentifier().equals(pointID)){
				return point;
			}
		}
		return null;
	}

	public List<PlanObjectModel> getAllPlanObjects() {
		return allPlanObjects;
	}

	/**
	 * Deduplicates by identifier. Points of allWalls are put after those of insertWalls, so for a
	 * shared identifier the allWalls instance is the one kept. A HashMap's values view is not a
	 * List, so a new ArrayList is returned in unspecified order.
	 */
	public List<PointModel> getAllPoints() {
		final Map<String, PointModel> mapPoint = new HashMap<String, PointModel>();
		for (WallModel w : insertWalls) {
			if (w != null) {
				PointModel p = w.getStartPoint();
				mapPoint.put(p.getIdentifier(), p);
				p = w.getEndPoint();
				mapPoint.put(p.getIdentifier(), p);
			}
		}
		for (WallModel w : allWalls.values()) {
			if (w != null) {
				PointModel p = w.getStartPoint();
				mapPoint.put(p.getIdentifier(), p);
				p = w.getEndPoint();
				mapPoint.put(p.getIdentifier(), p);
			}
		}
		final Collection<PointModel> valCol = mapPoint.values();
		return (valCol instanceof List<?>) ? ((List<PointModel>) valCol) : new ArrayList<PointModel>(valCol);
	}

	/**
	 * LinkedHashMap values are not a List either, so callers get a copy in insertion order.
	 * Changing the returned list does not change the plan.
	 */
	public List<WallModel> getAllWalls() {
		final Collection<WallModel> valCol = allWalls.values();
		return (valCol instanceof List<?>) ? ((List<WallModel>) valCol) : new ArrayList<WallModel>(valCol);
	}

	/**
	 * Method to get the bounds of the plan.
	 *
	 * @return The bounds.
	 */
	public RectF getBoundsWithExportSettings(ExportSettings settings) {
		final Path path = new Path();
		final RectF rect = new RectF();

		path.addRect(getPlainBounds(), Path.Direction.CW);

		for (PlanObjectModel o : allPlanObjects) {
			if (o.getPlanObjectType() != PlanObjectType.Stairs) {
				continue;
			}
			Matrix rotate = new Matrix();
			double floatdir = o.getDirection();
			floatdir = floatdir * Math.PI;
			floatdir = floatdir / 180;
			rotate.setRotate((float) Math.toDegrees(floatdir));
			Matrix translate = new Matrix();
			translate.setTranslate(o.getPosition().x, o.getPosition().y);

			CGSize size = o.getSize();
			MathUtils.CGRectMake(rect, -size.getWidth() / 2.0, -size.getHeight() / 2.0, size.getWidth(),
					size.getHeight());
			Path objectPath = new Path();
			objectPath.addRect(rect, Path.Direction.CW);
			objectPath.transform(rotate);
			objectPath.transform(translate);
			path.addPath(objectPath);
		}

		for (NoteModel m : allNotes) {
			if ((m.getNoteType() == NoteType.Image && settings.isExportPictures())
					|| (m.getNoteType() == NoteType.Todos && settings.isExportTodos())
					|| (m.getNoteType() == NoteType.Text && settings.isExportNotes())) {

				MathUtils.CGRectMake(rect, m.getPosition().x - 25, m.getPosition().y - 25, 50, 50);
				path.addRect(rect, Path.Direction.CW);
			}
		}

		path.computeBounds(rect, true);

		return rect;
	}

	/**
	 * Method to get the bounds of the plan.
	 *
	 * @return The bounds.
	 */
	public RectF getBounds() {
		// Padded and widened to the √2 ratio by calculateBounds, using fill paths plus stairs.
		return calculateBoundsAndPath(null,false);
	}

	/**
	 * Method to get the connected walls for a point.
	 *
	 * @param pt   - The point
	 * @param wall - Exception wall
	 * @return The list with the walls connected to the point.
	 */
	public List<WallModel> getConnectedWallsForPoint(PointModel pt, WallModel wall) {
		// Walks the identifiers recorded on the point, skips the excepted wall, and drops
		// identifiers that the container cannot resolve.
		final List<WallModel> walls = new ArrayList<WallModel>();
		for (String wallId : pt.getWallIdentifiers()) {
			if (wall != null && wall.getIdentifier().equals(wallId)) {
				continue;
			}
			final WallModel tmpWall = wallsContainer.getWallWithIdentifier(wallId);
			if (tmpWall != null) {
				walls.add(tmpWall);
			}
		}
		return walls;
	}

	public List<WallModel> getConnectedWallsForWall(WallModel wall) {
		// The map removes duplicates, so a wall sharing both endpoints with this one appears once.
		// The wall itself is excluded, and the result order follows HashMap iteration.
		final Map<String, String> mapped = new HashMap<String, String>();
		for (String keyValue : wall.getStartPoint().getWallIdentifiers()) {
			if (!keyValue.equals(wall.getIdentifier())) {
				mapped.put(keyValue, keyValue);
			}
		}

		for (String keyValue : wall.getEndPoint().getWallIdentifiers()) {
			if (!keyValue.equals(wall.getIdentifier())) {
				mapped.put(keyValue, keyValue);
			}
		}

        final List<WallModel> connectedWalls = new ArrayList<WallModel>();
		for (String key : mapped.values()) {
			final WallModel w = wallsContainer.getWallWithIdentifier(key);
			if (w != null) {
				connectedWalls.add(w);
			}
		}

		return connectedWalls;
	}

	/**
	 * Only neighbours at the start point count, and of those only walls aligned horizontally or
	 * vertically.
	 */
	public List<WallModel> getConnectedWallsForWallStart(WallModel wall) {
		final Map<String, String> mapped = new HashMap<String, String>();
		for (String keyValue : wall.getStartPoint().getWallIdentifiers()) {
			if (!keyValue.equals(wall.getIdentifier())) {
				mapped.put(keyValue, keyValue);
			}
		}

		final List<WallModel> connectedWalls = new ArrayList<WallModel>();
		for (String key : mapped.values()) {
			final WallModel w = wallsContainer.getWallWithIdentifier(key);
			if (w != null) {
				if (w.isAlignedHorizontal() || w.isAlignedVertical()) {
					connectedWalls.add(w);
				}
			}
		}

		return connectedWalls;
	}

	public CGPoint getContentOffset() {
		return contentOffset;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	/**
	 * Get the draft image file
	 *
	 * @return draft image file
	 */
	public File getDraftImageFile() {
		// Has side effects. When the identifier is empty, a new one is generated, and toJSON will
		// then write it. The images folder is also created. With a null folder, the returned file
		// is just the bare name.
		if (TextUtils.isEmpty(draftImageIdentifier)) {
			draftImageIdentifier = JsonUtils.createIdentifier();
		}
		if (imagesFolder != null) {
			imagesFolder.mkdirs();
		}
		return new File(imagesFolder, draftImageIdentifier + ".jpg");
	}

	public String getDraftImageIdentifier() {
		return draftImageIdentifier;
	}

	/**
	 * Gets the absolute file path of the draft image
	 *
	 * @return absolute file path as String
	 */
	public String getDraftImageFilename() {
		return getDraftImageFile().getAbsolutePath();
	}

	/**
	 * Gets the size (width and height) of the draft image
	 *
	 * @return the size of the draft image
	 */
	public CGSize getDraftImageSize() {
		// The size is read from the file once and then served from cache until
		// resetDraftImageSize. The same mutable CGSize instance is returned on each call. With no
		// file, it stays at 0 x 0 after a reset.
		if (hasDraftImage()) {
			if (!draftSizeDetermined) {
				BitmapUtils.getImageSize(draftSize, getDraftImageFilename());
				draftSizeDetermined = true;
			}
		}
		return draftSize;
	}

	/**
	 * Method to get the draft position.
	 *
	 * @return The draft position.
	 */
	public CGPoint getDraftPosition() {
		return draftPosition;
	}

	public float getDraftScale() {
		return draftScale;
	}

	public float getScreenScale() {
		return screenScale;
	}

	/**
	 * Method to get the draft visibility.
	 *
	 * @return The draft visibility.
	 */
	public float getDraftVisibility() {
		return draftVisibility;
	}

	public String getIdentifier() {
		return identifier;
	}

	public File getImagesFolder() {
		return imagesFolder;
	}

	public File getAudioFolder() {
	    // The directory is created on every call when a folder is set.
	    if (audioFolder!=null) {
            audioFolder.mkdirs();
        }
		return audioFolder;
	}

	public MeasureLineModel getInsertMeasureLine() {
		return insertMeasureLine;
	}

	/**
	 * Method to get the inserted walls without exception.
	 *
	 * @return The walls list.
	 */
	public List<WallModel> getInsertWalls() {
		return insertWalls;
	}

	/**
	 * Method to get the inserted wall lines without exception.
	 *
	 * @return The wallLines list.
	 */
	public List<WallLineModel> getInsertWallLines() {
		return insertWallLines;
	}

	/**
	 * Method to get the wall identifiers and sides locked with measure value.
	 *
	 * @return Wall ids in {id, side} array.
	 */
	public List<Object[]> getLockedMeasureBrackets() {
		// Returns one {identifier, side} pair per wall side with a positive measured length that
		// is both locked and showing brackets. A wall can contribute two pairs, side 1 and side 2.
		final List<Object[]> list = new ArrayList<Object[]>();
		for (WallModel w : allWalls.values()) {
			if (w.getMeasureLength1() > 0 && w.isMeasureLock1() && w.isShowBrackets1()) {
				list.add(new Object[]{w.getIdentifier(), 1});
			}
			if (w.getMeasureLength2() > 0 && w.isMeasureLock2() && w.isShowBrackets2()) {
				list.add(new Object[]{w.getIdentifier(), 2});
			}
		}
		return list;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public String getName() {
		return name == null ? "" : name;
	}

	/**
	 * Bounds of the wall fill paths with no padding. getBoundsWithExportSettings starts from it.
	 */
	public RectF getPlainBounds() {
		final Path path = new Path();

		for (WallModel w : getAllWalls()) {
			w.drawWallFillPath(path,null);
		}

		final RectF rect = new RectF();

		path.computeBounds(rect, true);

		return rect;
	}

	public String getProjectIdentifier() {
		return projectIdentifier;
	}

	/**
	 * Method to get a snapped position for a moving point.
	 *
	 * @param pos             - the new position.
	 * @param threshold       - rect side length.
	 * @param movePoint       - the moving point.
	 * @param wall            - the moving wall.
	 * @param snapToConnected - whether to snap to the walls connected to the moving point.
	 * @param guideWall       - wall whose line the result is constrained to, may be null.
	 * @return the snapped position.
	 */
	public CGPoint getSnapPosition(CGPoint pos, float threshold, PointModel movePoint, WallModel wall,
			boolean snapToConnected, WallModel guideWall) {
		return getSnapPosition(pos.x, pos.y, threshold, movePoint, wall, snapToConnected, guideWall);
	}

	/**
	 * Method to get a snapped position for a moving point.
	 *
	 * @param posX            - the new position X.
	 * @param posY            - the new position Y.
	 * @param threshold       - rect side length.
	 * @param movePoint       - the moving point.
	 * @param wall            - the moving wall.
	 * @param snapToConnected - whether to snap to the walls connected to the moving point.
	 * @param guideWall       - wall whose line the result is constrained to, may be null.
	 * @return the snapped position.
	 */
	public CGPoint getSnapPosition(float posX, float posY, float threshold, PointModel movePoint,
			WallModel wall, boolean snapToConnected, WallModel guideWall) {
		// For each wall connected to movePoint, pt is its other end. Three snap kinds are tested
		// against it: equal y, equal x, and the 45° diagonals where |dx| and |dy| agree. Each kind
		// keeps its own running minimum, so the nearest candidate wins. Diagonal 1 is used when dx
		// and dy have opposite signs, diagonal 2 otherwise. With a guideWall, each distance is
		// measured to the candidate point on the guide wall's line instead.
		CGVector nvHoriz = new CGVector(1, 0);
		CGVector nvVert = new CGVector(0, 1);
		CGVector nvDia1 = new CGVector(-(float) Math.sqrt(0.5), (float) Math.sqrt(0.5));
		CGVector nvDia2 = new CGVector((float) Math.sqrt(0.5), (float) Math.sqrt(0.5));
		CGPoint ptDia1 = new CGPoint();
		CGPoint ptDia2 = new CGPoint();
		CGPoint intersection = new CGPoint(posX, posY);
		double minLength = threshold;
		boolean hadHorizontalSnap = false;
		boolean hadVerticalSnap = false;
		boolean hadDiagonal1Snap = false;
		boolean hadDiagonal2Snap = false;
		if (snapToConnected) {
			final List<WallModel> connectedWalls = getConnectedWallsForPoint(movePoint, wall);
			double tmpLength1 = minLength;
			double tmpLength2 = minLength;
			double tmpLength3 = minLength;
			double tmpLength4 = minLength;

			for (WallModel w : connectedWalls) {
				final PointModel pt = (movePoint != w.getStartPoint()) ? w.getStartPoint() : w
						.getEndPoint();
				double y = Math.abs(posY - pt.getY());
				double x = Math.abs(posX - pt.getX());

				boolean isInverted1 = posX - pt.getX() < 0;
				boolean isInverted2 = posY - pt.getY() < 0;
				if ((y < tmpLength1) && (guideWall != null)) {
					CGPoint snappedPt = MathUtils.CGPointLineLineIntersection(guideWall
							.getStartPoint().getPosition(), guideWall.getNormalizedVector(), posX, pt
							.getY(), nvHoriz);
					double dx = Math.abs(snappedPt.x - posX);
					double dy = Math.abs(snappedPt.y - posY);
					y = Math.sqrt(dx * dx + dy * dy);
				}
				// A close y match sets the result's y and is recorded as hadVerticalSnap. The
				// close x match below sets x and is recorded as hadHorizontalSnap.
				if (y < tmpLength1) {
					hadVerticalSnap = true;
					intersection.y = pt.getY();
					tmpLength1 = y;
				}
				if ((x < tmpLength2) && (guideWall != null)) {
					CGPoint snappedPt = MathUtils.CGPointLineLineIntersection(guideWall
							.getStartPoint().getPosition(), guideWall.getNormalizedVector(), pt
							.getX(), posY, nvVert);

					double dx = Math.abs(snappedPt.x - posX);
					double dy = Math.abs(snappedPt.y - posY);
					x = Math.sqrt(dx * dx + dy * dy);
				}
				if (x < tmpLength2) {
					hadHorizontalSnap = true;
					intersection.x = pt.getX();
					tmpLength2 = x;
				}

				double z = Math.abs(Math.abs(posX - pt.getX()) - Math.abs(posY - pt.getY()));

				if ((guideWall != null) && (z < ((isInverted1 != isInverted2) ? tmpLength3 : tmpLength4))) {
					CGVector nv = (isInverted1 != isInverted2) ? nvDia1 : nvDia2;
					CGPoint snappedPt = MathUtils.CGPointLineLineIntersection(guideWall
							.getStartPoint().getPosition(), guideWall.getNormalizedVector(), pt
							.getPosition(), nv);
					double dx = Math.abs(snappedPt.x - posX);
					double dy = Math.abs(snappedPt.y - posY);
					z = Math.sqrt(dx * dx + dy * dy);
				}

				if ((isInverted1 != isInverted2) && (z < tmpLength3)) {
					ptDia1.set(pt.getPosition());
					hadDiagonal1Snap = true;
					tmpLength3 = z;
				} else if ((isInverted1 == isInverted2) && (z < tmpLength4)) {
					ptDia2.set(pt.getPosition());
					hadDiagonal2Snap = true;
					tmpLength4 = z;
				}
			}
		}

		// With a guide wall only one snap applies, in priority order: y match, x match, diagonal
		// 1, diagonal 2. With none of them, the guide wall's perpendicular is used.
		if (guideWall != null) {
			if (hadVerticalSnap) {
				intersection = MathUtils.CGPointLineLineIntersection(guideWall.getStartPoint()
						.getPosition(), guideWall.getNormalizedVector(), intersection, nvHoriz);
			} else {
				if (hadHorizontalSnap) {
					intersection = MathUtils.CGPointLineLineIntersection(guideWall.getStartPoint()
							.getPosition(), guideWall.getNormalizedVector(), intersection, nvVert);
				} else {
					if (hadDiagonal1Snap) {
						intersection = MathUtils.CGPointLineLineIntersection(guideWall
								.getStartPoint().getPosition(), guideWall.getNormalizedVector(), ptDia1,
								nvDia1);
					} else {
						if (hadDiagonal2Snap) {
							intersection = MathUtils.CGPointLineLineIntersection(guideWall
									.getStartPoint().getPosition(), guideWall.getNormalizedVector(), ptDia2,
									nvDia2);
						} else {
							intersection = MathUtils.CGPointLineLineIntersection(guideWall
									.getStartPoint().getPosition(), guideWall.getNormalizedVector(), intersection,
									MathUtils.CGVectorPerpendicular(guideWall.getNormalizedVector()));
						}
					}
				}
			}
		} else {
			// Without a guide, a diagonal snap replaces the axis result. Example: pos (103, 52),
			// threshold 5, pt (100, 50) gives y 2, x 3 and z 1 with equal signs. All three snaps
			// are found, so the last diagonal-2 branch runs and the x and y snaps are discarded.
			// With no diagonal snap, the axis-snapped point is returned as it is.
			if (hadDiagonal1Snap) {
				if (hadVerticalSnap && !hadHorizontalSnap) {
					intersection = MathUtils.CGPointLineLineIntersection(ptDia1, nvDia1, intersection, nvHoriz);
				} else {
					if (!hadVerticalSnap && hadHorizontalSnap) {
						intersection = MathUtils.CGPointLineLineIntersection(ptDia1, nvDia1, intersection, nvVert);
					} else {
						if (hadDiagonal2Snap) {
							intersection = MathUtils.CGPointLineLineIntersection(ptDia1, nvDia1, ptDia2, nvDia2);
						} else {
							intersection = MathUtils.CGPointLineLineIntersection(ptDia1, nvDia1, posX, posY, nvDia2);
						}
					}
				}
			} else {
				if (hadDiagonal2Snap) {
					if (hadVerticalSnap && !hadHorizontalSnap) {
						intersection = MathUtils.CGPointLineLineIntersection(ptDia2, nvDia2, intersection, nvHoriz);
					} else {
						if (!hadVerticalSnap && hadHorizontalSnap) {
							intersection = MathUtils.CGPointLineLineIntersection(ptDia2, nvDia2, intersection, nvVert);
						} else {
							intersection = MathUtils.CGPointLineLineIntersection(ptDia2, nvDia2, posX, posY, nvDia1);
						}
					}
				}
			}
		}

		return intersection;
	}

	/**
	 * Method to get the thumb image.
	 *
	 * @return The thumb image.
	 */
	public Bitmap getThumbImage() {
		return thumbImage;
	}

	/**
	 * Gets the thumbnail path.
	 *
	 * @param path the path
	 */
	public void getThumbnailPath(final Path path) {
		// rewind keeps the path's allocated storage while emptying it. Notes add only moveTo
		// operations, with no drawn segments.
		path.rewind();
		for (WallModel wall : getAllWalls()) {
			wall.drawThumbnailToPath(path);
		}

		for (NoteModel note : getAllNotes()) {
			path.moveTo(note.getPosition().x, note.getPosition().y);
		}
	}

	/**
	 * Method to get the undoManager.
	 *
	 * @return The undo manager.
	 */
	public UndoManager getUndoManager() {
		// Created lazily, and this plan is registered for both notifications at creation time.
		if (undoManager == null) {
			undoManager = new UndoManager();
			undoManager.registerWillCloseUndoGroupNotification(this);
			undoManager.registerUndoStackChangedNotification(this);
		}
		return undoManager;
	}

	public UndoManager getNoteUndoManager() {
		if (noteUndoManager == null) {
			noteUndoManager = new UndoManager();
			noteUndoManager.registerWillCloseUndoGroupNotification(this);
			noteUndoManager.registerUndoStackChangedNotification(this);
		}

		return noteUndoManager;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Method to get the wall with identifier.
	 *
	 * @param wallId - Identifier.
	 * @return The wall for the identifier. <i>nil</i> if id is not valid.
	 */
	public WallModel getWallById(String wallId) {
		return allWalls.get(wallId);
	}

	public PlanObjectModel getPlanObjectById(String planObjectId) {
		for (PlanObjectModel planObject : allPlanObjects) {
			if (planObject.getIdentifier().equals(planObjectId)) {
				return planObject;
			}
		}
		return null;
	}

	public float getZoomScale() {
		return zoomScale;
	}

	public boolean hasDraftImage() {
		// Goes through getDraftImageFile, so even a failed check can generate an identifier and
		// create the folder.
		File file = getDraftImageFile();
		return file.exists();
	}

	public boolean hasWallMeasureLength() {
		for (WallModel w : allWalls.values()) {
			if (w.getMeasureLength1() > 0 || w.getMeasureLength2() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Method to check if the plan has at least one wall.
	 *
	 * @return True if the plan has at least one wall.
	 */
	public boolean hasWalls() {
		return (allWalls != null && allWalls.size() > 0);
	}

	/**
	 * Method to check if the plan has at least one wall-line.
	 *
	 * @return True if the plan has at least one wall-line.
	 */
	public boolean hasWallLines() {
		return (allWallLines != null && allWallLines.size() > 0);
	}

	/**
	 * Method do a hit test for a measure line.
	 *
	 * @param position            - The position.
	 * @param length              - The hit test size for every wall line.
	 * @param firstPassCheckEndPt Flag to check endpoint first.
	 * @return The measure line at given position.
	 */
	public MeasureLineModel hitMeasureLineTest(CGPoint position, float length, boolean firstPassCheckEndPt) {
		// With firstPassCheckEndPt, endpoint hits on any line come before center hits. An endpoint
		// of a later line therefore beats the center of an earlier one. Otherwise, the first line
		// hit in any way is returned.
		if (firstPassCheckEndPt) {
			for (MeasureLineModel ml : allMeasureLines) {
				if (ml.hitTest(position, length, true) != LineTouchPos.None) {
					return ml;
				}
			}
			for (MeasureLineModel ml : allMeasureLines) {
				if (ml.hitTest(position, length, false) == LineTouchPos.Center) {
					return ml;
				}
			}
		} else {
			for (MeasureLineModel ml : allMeasureLines) {
				if (ml.hitTest(position, length, false) != LineTouchPos.None) {
					return ml;
				}
			}
		}
		return null;
	}

	/**
	 * Method do a hit test for a plan-object.
	 *
	 * @param position - The position.
	 * @param length   - The hit test size for every plan-object.
	 * @return The plan-object at given position.
	 */
	public PlanObjectModel hitPlanObjectTest(CGPoint position, float length) {
		for (PlanObjectModel o : allPlanObjects) {
			if (o.hitTest(position, length)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Method do a hit test for a note.
	 *
	 * @param position - The position.
	 * @param length   - The hit test size for every wall line.
	 * @return The note at given position.
	 */
	public NoteModel hitTest(CGPoint position, float length) {

		// Returns the first hit in list order. Notes added later are found only if no earlier note
		// matches.
		for (NoteModel n : allNotes) {
			if (n.hitTest(position, length)) {
				return n;
			}
		}

		return null;
	}

	/**
	 * Method do a hit test for every wall.
	 *
	 * @param position            - The position.
	 * @param threshold           - The hit test size for every wall.
	 * @param firstPassCheckEndPt Flag to check endpoint first.
	 * @return The wall at given position.
	 */
	public WallModel hitTest(CGPoint position, float threshold, boolean firstPassCheckEndPt) {
		// Same two-pass order as hitMeasureLineTest, applied to walls in insertion order.
		if (firstPassCheckEndPt) {
			for (WallModel w : allWalls.values()) {
				if (w.hitTest(position, threshold, true) != WallTouchPos.None) {
					return w;
				}
			}
			for (WallModel w : allWalls.values()) {
				if (w.hitTest(position, threshold, false) == WallTouchPos.Wall) {
					return w;
				}
			}
		} else {
			for (WallModel w : allWalls.values()) {
				if (w.hitTest(position, threshold, false) != WallTouchPos.None) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * Method do a hit test for every wall.
	 *
	 * @param position            - The position.
	 * @param threshold           - The hit test size for every wall.
	 * @param firstPassCheckEndPt Flag to check endpoint first.
	 * @return The wall at given position.
	 */
	public WallModel hitWallTest(CGPoint position, float threshold, boolean firstPassCheckEndPt) {
		final Collection<WallModel> values = allWalls.values();
		if (firstPassCheckEndPt) {
			for (WallModel w : values) {
				if (w.hitTest(position, threshold, true) != WallTouchPos.None) {
					return w;
				}
			}
			for (WallModel w : values) {
				if (w.hitTest(position, threshold, false) == WallTouchPos.Wall) {
					return w;
				}
			}
		} else {
			for (WallModel w : values) {
				if (w.hitTest(position, threshold, false) != WallTouchPos.None) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * Method do a hit test for a wall-line.
	 *
	 * @param position            - The position.
	 * @param length              - The hit test size for every wall line.
	 * @param firstPassCheckEndPt Flag to check endpoint first.
	 * @return The wall line at given position.
	 */
	public WallLineModel hitLineTest(CGPoint position, float length, boolean firstPassCheckEndPt) {
		// Same two-pass order, applied to wall lines.
		if (firstPassCheckEndPt) {
			for (WallLineModel w : allWallLines.values()) {
				if (w.hitTest(position, length, true) != WallTouchPos.None) {
					return w;
				}
			}
			for (WallLineModel w : allWallLines.values()) {
				if (w.hitTest(position, length, false) == WallTouchPos.Wall) {
					return w;
				}
			}
		} else {
			for (WallLineModel w : allWallLines.values()) {
				if (w.hitTest(position, length, false) != WallTouchPos.None) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * Method to invalidate all wall-line corners.
	 */
	public void invalidateAllWallLineCorners() {
		for (WallLineModel w : allWallLines.values()) {
			w.invalidateCorners();
		}
	}

	/**
	 * Method to invalidate all wall corners.
	 */
	public void invalidateAllWallCorners() {
		for (WallModel w : allWalls.values()) {
			w.invalidateCorners();
		}

	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public boolean isDontShowBracketsMessage() {
		return dontShowBracketsMessage;
	}

	public boolean isGridVisible() {
		return gridVisible;
	}

	public boolean isQuickSketch() {
		return isQuickSketch;
	}

	public boolean isModified() {
		return modified;
	}

	public MeasureLineModel measureLineWithIdentifier(String measureLineId) {
		for (MeasureLineModel ml : allMeasureLines) {
			if (ml.getIdentifier().equals(measureLineId)) {
				return ml;
			}
		}
		return null;
	}

	/**
	 * Method to merge the moved wall.
	 *
	 * @param mergeWall - Wall to merge.
	 * @param keepWall  - Wall to merge to.
	 */
	public void mergeWall(WallModel mergeWall, WallModel keepWall) {
		// Extends mergeWall to keepWall's end, carries keepWall's objects and notes over, then
		// removes keepWall, all in one undo group. moveDist is the length gained; lenDelta is the
		// old mergeWall length. Example: 300 + 200 collinear gives moveDist 200. First-side items
		// on mergeWall shift by 200, and second-side items on keepWall shift by 300. Measured gaps
		// are zeroed because distances change.
		if (mergeWall == null || keepWall == null || mergeWall == keepWall) {
			return;
		}
		undoManager.beginUndoGrouping();

		final double lenDelta = mergeWall.getWallLength();
		mergeWall.setMeasureLength1(0, null);
		mergeWall.setMeasureLength2(0, null);
		mergeWall.setEndPoint(keepWall.getEndPoint());

		final double lenNew = mergeWall.getWallLength();
		final double moveDist = lenNew - lenDelta;

		final List<ObjectModel> objects1 = mergeWall.getAllWallObjects();
		for (ObjectModel object : objects1) {
			if (object.getObjectType() == ObjectType.Breakthrough) {
				continue;
			}
			final WallSideSelection side = object.wallSide;
			if (side == WallSideSelection.First) {
				object.setMeasureLeft1(0f, null);
				object.setMeasureRight2(0f, null);
				object.setPosition((float) (object.getPosition().x + moveDist), object.getPosition().y);
			} else if (side == WallSideSelection.Second) {
				object.setMeasureLeft2(0f, null);
				object.setMeasureRight1(0f, null);
			}
		}

		final List<ObjectModel> objects2 = keepWall.getAllWallObjects();
		for (ObjectModel object : objects2) {
			if (object.getObjectType() == ObjectType.Breakthrough) {
				continue;
			}

			final WallSideSelection side = object.wallSide;
			if (side == WallSideSelection.First) {
				object.setMeasureLeft2(0f, null);
				object.setMeasureRight1(0f, null);
			} else if (side == WallSideSelection.Second) {
				object.setMeasureLeft1(0f, null);
				object.setMeasureRight2(0f, null);
				object.setPosition((float) (object.getPosition().x + lenDelta), object.getPosition().y);
			}
		}

		// Breakthroughs use leftReferenceToWall, and their sides are the mirror of ordinary
		// objects: second-side references on mergeWall shift by moveDist, and first-side
		// references on keepWall shift by lenDelta.
		for (ObjectModel object : objects1) {
			if (object.getObjectType() != ObjectType.Breakthrough) {
				continue;
			}

			final WallSideSelection side = object.wallSide;
			if (side == WallSideSelection.Second) {
				object.setMeasureLeft1(0f, null);
				object.setMeasureRight2(0f, null);
				object.setLeftReferenceToWall((float) (object.getLeftReferenceToWall() + moveDist));
			} else if (side == WallSideSelection.First) {
				object.setMeasureLeft2(0f, null);
				object.setMeasureRight1(0f, null);
			}
		}

		final List<ObjectModel> objects3 = keepWall.getAllWallObjects();
		for (ObjectModel object : objects3) {
			if (object.getObjectType() != ObjectType.Breakthrough) {
				continue;
			}

			final WallSideSelection side = object.wallSide;
			if (side == WallSideSelection.Second) {
				object.setMeasureLeft2(0f, null);
				object.setMeasureRight1(0f, null);
			} else if (side == WallSideSelection.First) {

				object.setMeasureLeft1(0f, null);
				object.setMeasureRight2(0f, null);
				object.setLeftReferenceToWall((float) (object.getLeftReferenceToWall() + lenDelta));
			}
		}

		// A copy is iterated because moveObject takes objects out of keepWall's own list.
		ArrayList<ObjectModel> chodelObjects2 = new ArrayList<ObjectModel>(objects3.size());
		chodelObjects2.addAll(objects3);
		for (ObjectModel obj : chodelObjects2) {
			keepWall.moveObject(obj, mergeWall);
		}


		// The cast requires getAllNotes to return an ArrayList. First-side notes move by the
		// gained length, like first-side objects.
		ArrayList<NoteModel> notes2 = (ArrayList<NoteModel>) mergeWall.getAllNotes();
		for (NoteModel objo : notes2) {
			if (objo.getWallSide() == WallSideSelection.First) {
				objo.setPosition((float) (objo.getPosition().x + moveDist), objo.getPosition().y);
			}
		}

		ArrayList<NoteModel> notes1 = (ArrayList<NoteModel>) keepWall.getAllNotes();
		for (NoteModel objo : notes1) {
			if (objo.getWallSide() == WallSideSelection.Second) {
				objo.setPosition((float) (objo.getPosition().x + lenDelta), objo.getPosition().y);
			}
		}

		ArrayList<NoteModel> chodelNotes1 = new ArrayList<>(notes1.size());
		chodelNotes1.addAll(notes1);
		for (NoteModel objo : chodelNotes1) {
			keepWall.moveNote(objo, mergeWall);
		}

		// keepWall is removed without merging, after its contents have moved over, so nothing of
		// its content is lost.
		removeOnlyWall(keepWall);

		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.setActionName("Merge wall");
		}
		undoManager.endUndoGrouping();
	}

	public PlanObjectModel planObjectWithIdentifier(String planObjectId) {
		for (PlanObjectModel o : allPlanObjects) {
			if (o.getIdentifier().equals(planObjectId)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Goes through replaceAllWalls with an empty list, so one undo entry holding every old wall
	 * restores them all.
	 */
	public void removeAllWalls() {
		if (allWalls.size() == 0) {
			return;
		}
		List<WallModel> walls = new ArrayList<WallModel>();
		replaceAllWalls(walls);
	}

	public void removeMeasureLine(MeasureLineModel measureLine) {
		if (!allMeasureLines.contains(measureLine)) {
			return;
		}
		UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove measure line",
					UndoEntry.addMeasureLine, measureLine));
		}
		allMeasureLines.remove(measureLine);

	}

	public void removeNote(NoteModel noteModel) {
		UndoManager undoManager = getUndoManager();
		allNotes = removeNote(allNotes, noteModel, undoManager, null, this);
	}


	/**
	 * Method to remove a wall from plan, but do not merge neighbours.
	 *
	 * @param wall - The wall to remove
	 */
	public void removeOnlyWall(WallModel wall) {
		// Marks the wall deleted, tells both endpoints to recompute corners, detaches it and drops
		// it from the map. Objects and notes on the wall stay with the wall object.
		if (!allWalls.containsKey(wall.getIdentifier())) {
			return;
		}
		UndoManager undoManager = this.undoManager;
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove only wall",
					UndoEntry.addOnlyWall, wall));
		}
		wall.setDeleteFlag(true);
		wall.getEndPoint().postInvalidateCornersNotification();
		wall.getStartPoint().postInvalidateCornersNotification();
		wall.resetFlags();
		wall.detachWallFromPoints();
		allWalls.remove(wall.getIdentifier());
	}

	public void removePlanObject(PlanObjectModel planObject) {
		if (!allPlanObjects.contains(planObject)) {
			return;
		}
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Remove object",
					UndoEntry.addPlanObject, planObject));
		}
		allPlanObjects.remove(planObject);
	}

	public void removeWall(WallModel wall) {
		if (!allWalls.containsKey(wall.getIdentifier())) {
			return;
		}


		undoManager.beginUndoGrouping();
		// An endpoint with three wall identifiers means this wall plus two others. If those two
		// match in color, thickness and arc (within 0.01) and meet end-to-start at the point, they
		// are merged into one wall so the junction disappears once this wall goes.
		if (wall.getStartPoint().getWallIdentifiers().size() == 3) {
			List<WallModel> pointToWalls = getConnectedWallsForPoint(wall.getStartPoint(), wall);
			if (pointToWalls.size() > 0) {
				if (pointToWalls.get(0) != null && pointToWalls.get(pointToWalls.size() - 1) != null) {
					WallModel connectedWall1 = pointToWalls.get(0);
					WallModel connectedWall2 = pointToWalls.get(pointToWalls.size() - 1);

					if (connectedWall1 != connectedWall2 && connectedWall2 != null && connectedWall1.getWallColor() == connectedWall2.getWallColor()
							&& connectedWall1.getWallThickness() == connectedWall2.getWallThickness() &&
							Math.abs(connectedWall1.getWallArc() - connectedWall2.getWallArc()) < 0.01) {
						if (connectedWall1.getEndPoint() == wall.getStartPoint() && connectedWall2.getStartPoint() == wall.getStartPoint()) {
							mergeWall(connectedWall1, connectedWall2);
						} else if (connectedWall2.getEndPoint() == wall.getStartPoint() && connectedWall1.getStartPoint() == wall.getStartPoint()) {
							mergeWall(connectedWall2, connectedWall1);
						}
					}
				}
			}
		}
		if (wall.getEndPoint().getWallIdentifiers().size() == 3) {
			List<WallModel> pointToWalls = getConnectedWallsForPoint(wall.getEndPoint(), wall);

			if (pointToWalls.size() > 0) {
				if (pointToWalls.get(0) != null && pointToWalls.get(pointToWalls.size() - 1) != null) {
					WallModel connectedWall1 = pointToWalls.get(0);
					WallModel connectedWall2 = pointToWalls.get(pointToWalls.size() - 1);

					if (connectedWall1 != connectedWall2 && connectedWall2 != null && connectedWall1.getWallColor() == connectedWall2.getWallColor()
							&& connectedWall1.getWallThickness() == connectedWall2.getWallThickness() &&
							Math.abs(connectedWall1.getWallArc() - connectedWall2.getWallArc()) < 0.01) {
						if (connectedWall1.getEndPoint() == wall.getEndPoint() && connectedWall2.getStartPoint() == wall.getEndPoint()) {
							mergeWall(connectedWall1, connectedWall2);
						} else if (connectedWall2.getEndPoint() == wall.getEndPoint() && connectedWall1.getStartPoint() == wall.getEndPoint()) {
							mergeWall(connectedWall2, connectedWall1);
						}
					}
				}
			}

		}
		removeOnlyWall(wall);
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.setActionName("Remove wall and merge connected walls");
		}
		undoManager.endUndoGrouping();
	}

	/**
	 * Unlike the other removals, the inverse is registered through prepareWithInvocationTarget,
	 * and registration is then switched off while the line is detached and dropped. Registration
	 * is switched back on only if it was on before.
	 */
	public void removeWallLine(WallLineModel wallLine) {
		if (!allWallLines.containsKey(wallLine.getIdentifier())) {
			return;
		}

		List<WallLineModel> wallLines = new ArrayList<WallLineModel>();
		wallLines.add(wallLine);

		UndoManager undoManager = getUndoManager();
		boolean undoEnabled = undoManager.isUndoRegistrationEnabled();
		if (undoEnabled) {
			undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Remove Wall", UndoEntry.addWallLine,
					wallLine));
			undoManager.disableUndoRegistration();
		}

		for (WallLineModel w : wallLines) {
			w.getEndPoint().postInvalidateCornersNotification();
			w.getStartPoint().postInvalidateCornersNotification();
			w.resetFlags();
			w.detachWallFromPoints();
			allWallLines.remove(w.getIdentifier());
		}

		if (undoEnabled) {
			undoManager.enableUndoRegistration();
		}
	}

	/**
	 * Method to reset the modified flags.
	 */
	public void resetFlags() {
		for (WallModel w : allWalls.values()) {
			w.resetFlags();
		}
	}

	/**
	 * Method to resize the whole plan. The plan content stays in the middle.
	 *
	 * @param factor - The factor to resize.
	 */
	public void resizePlan(double factor) {
		// Scales about the plan centre: new = p·factor − (factor − 1)·c, rounded. Example: factor
		// 2, centre (100, 50), point (120, 60) gives (240 − 100, 120 − 50) = (140, 70), while the
		// centre itself stays at (100, 50). Points, notes and plan objects are all moved this way.
		if (!hasWalls()) {
			return;
		}

		RectF bounds = getBounds();
		CGPoint planCenter = new CGPoint(bounds.centerX(), bounds.centerY());
		double offsetX = Math.round((factor - 1) * planCenter.x);
		double offsetY = Math.round((factor - 1) * planCenter.y);
		CGPoint tempPoint = new CGPoint();

		List<PointModel> points = getAllPoints();
		for (PointModel p : points) {
			CGPoint pt = p.getPosition();
			tempPoint.x = (float) Math.round(pt.x * factor - offsetX);
			tempPoint.y = (float) Math.round(pt.y * factor - offsetY);
			p.setPosition(tempPoint);
		}

		for (NoteModel notes : allNotes) {
			CGPoint pt = notes.getPosition();
			tempPoint.x = (float) Math.round(pt.x * factor - offsetX);
			tempPoint.y = (float) Math.round(pt.y * factor - offsetY);
			notes.setPosition(tempPoint);
		}

		for (PlanObjectModel plan : allPlanObjects) {
			CGPoint pt = plan.position;
			tempPoint.x = (float) Math.round(pt.x * factor - offsetX);
			tempPoint.y = (float) Math.round(pt.y * factor - offsetY);
			plan.setPosition(tempPoint.x, tempPoint.y);
		}

		// The draft image uses an offset divided by 15 without rounding, and its scale is
		// multiplied by the same factor.
		if (!TextUtils.isEmpty(draftImageIdentifier)) {
			CGPoint draftPos = this.draftPosition;
			tempPoint.x = (float) (draftPos.x * factor - offsetX / 15.0F);
			tempPoint.y = (float) (draftPos.y * factor - offsetY / 15.0F);
			this.draftPosition.set(tempPoint);
			draftScale *= factor;
		}
	}

	/**
	 * w keeps its start and ends at pt; the new wall runs from pt to the old end. Example: length
	 * 500 split at 300 gives moveDist 200. A first-side object at 350 stays on w at 150, and one
	 * at 120 moves to the new wall unchanged. A second-side object at 400 moves to the new wall at
	 * 100, and one at 250 stays.
	 */
	public void splitWall(WallModel w, PointModel pt) {
		if (w == null || pt == null) {
			return;
		}
		if (pt == w.getStartPoint() || pt == w.getEndPoint()) {
			return;
		}
		UndoManager undoManager = this.undoManager;
		undoManager.beginUndoGrouping();
		double origLength = w.getWallLength();
		WallModel wNew = new WallModel(pt, w.getEndPoint(), false, undoManager,
				wallsContainer);
		wNew.setWallColor(w.getWallColor());
		wNew.setWallThickness(w.getWallThickness(), null);
		this.addOnlyWall(wNew);
		w.setMeasureLength1(0, null);
		w.setMeasureLength2(0, null);
		w.setEndPoint(pt);
		double newOrigLength = w.getWallLength();
		double moveDist = origLength - newOrigLength;

		// Copied because moveObject changes w's object list during the loop.
		List<ObjectModel> objects = new ArrayList<ObjectModel>(w.getAllWallObjects());
		for (ObjectModel o : objects) {
			if (o.getObjectType() == ObjectType.Breakthrough) {
				continue;
			}
			float posX = o.getPosition().x;
			float posY = o.getPosition().y;
			WallSideSelection side = o.getWallSide();
			if (side == WallSideSelection.First) {
				if (posX > moveDist) {
					o.setMeasureLeft1(0f, null);
					o.setMeasureRight2(0f, null);

					o.setPosition((float) (posX - moveDist), posY);
				} else {
					o.setMeasureLeft2(0f, null);
					o.setMeasureRight1(0f, null);
					w.moveObject(o, wNew);
				}
			} else if (side == WallSideSelection.Second) {
				if (posX > newOrigLength) {
					o.setMeasureLeft1(0f, null);
					o.setMeasureRight2(0f, null);

					o.setPosition((float) (posX - newOrigLength), posY);
					w.moveObject(o, wNew);
				} else {
					o.setMeasureLeft2(0f, null);
					o.setMeasureRight1(0f, null);
				}
			}
		}

		// Breakthroughs use the mirrored side rule with leftReferenceToWall: second side is
		// compared to moveDist, first side to newOrigLength.
		for (ObjectModel o : objects) {
			if (o.getObjectType() != ObjectType.Breakthrough) {
				continue;
			}
			float reference = o.getLeftReferenceToWall();
			WallSideSelection side = o.getWallSide();
			if (side == WallSideSelection.Second) {
				if (reference > moveDist) {
					o.setMeasureLeft1(0f, null);
					o.setMeasureRight2(0f, null);

					o.setLeftReferenceToWall((float) (reference - moveDist));
				} else {
					o.setMeasureLeft2(0f, null);
					o.setMeasureRight1(0f, null);
					w.moveObject(o, wNew);
				}
			} else if (side == WallSideSelection.First) {
				if (reference > newOrigLength) {
					o.setMeasureLeft1(0f, null);
					o.setMeasureRight2(0f, null);

					o.setLeftReferenceToWall((float) (reference - newOrigLength));
					w.moveObject(o, wNew);
				} else {
					o.setMeasureLeft2(0f, null);
					o.setMeasureRight1(0f, null);
				}
			}
		}

		// Notes follow the object rule. A second-side note at or before newOrigLength stays where
		// it is.
		List<NoteModel> objects2 = new ArrayList<>(w.getAllNotes());
		for (NoteModel o : objects2) {
			float posX = o.getPosition().x;
			float posY = o.getPosition().y;
			WallSideSelection side = o.getWallSide();
			if (side == WallSideSelection.First) {
				if (posX > moveDist) {
					o.setPosition((float) (posX - moveDist), posY);
				} else {
					w.moveNote(o, wNew);
				}
			} else if (side == WallSideSelection.Second) {
				if (posX > newOrigLength) {
					o.setPosition((float) (posX - newOrigLength), posY);
					w.moveNote(o, wNew);
				}
			}
		}
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.setActionName("Split wall");
		}
		undoManager.endUndoGrouping();
	}

	/**
	 * Adds without the merge or split side effects of the other add paths. Its inverse is
	 * removeOnlyWall, so undo also skips merging.
	 */
	public void addOnlyWall(WallModel wall) {
		if (allWalls.containsKey(wall.getIdentifier())) {
			return;
		}
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager
					.registerUndoWithTarget(new UndoEntry(this, "Add only wall",
							UndoEntry.removeOnlyWall, wall));
		}
		wall.setDeleteFlag(false);
		wall.attachWallToPoints();
		allWalls.put(wall.getIdentifier(), wall);
	}

	public void setContentOffset(CGPoint draft) {
		// Stores a copy, so later changes to the caller's point do not move the plan. null is
		// accepted.
		this.contentOffset = draft != null ? draft.copy() : null;

	}

	public void setContentSize(float width, float height) {
		contentWidth = width;
		contentHeight = height;
	}

	public float getContentWidth() {
		return contentWidth;
	}

	public float getContentHeight() {
		return contentHeight;
	}

	public void setCreatedDate(Date created) {
		this.createdDate = created;
	}

	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public void setDontShowBracketsMessage(boolean dontShow) {
		this.dontShowBracketsMessage = dontShow;
	}

	/**
	 * The old file is deleted first so getDraftImageFile creates a fresh name, then the picked
	 * content is copied into it. The copy is decoded and rewritten rotated as JPEG. Since && binds
	 * tighter than ||, the first branch runs for landscape at 0° or any 180° rotation. Example:
	 * portrait at 0° with a 4000 x 3000 image reaches the last branch and rotates 90°.
	 */
	public void setDraftImage(Context context, Uri uri) {
		if (uri == null) {
			return;
		}
		deleteDraftImageFile();
		File file = getDraftImageFile();

		ContentResolver resolver = context.getContentResolver();
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = resolver.openInputStream(uri);
			outputStream = new FileOutputStream(file);
			IOUtils.copy(inputStream, outputStream);
			try {
				Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

				int rotation = 0;//set default rot angle to be zero.
				Matrix matrix = new Matrix();
				if (DeviceUtils.isLandscape(context) &&  DeviceUtils.getScreenRotationAngle(context) == 0 || DeviceUtils.getScreenRotationAngle(context) == 180) {
					rotation = DeviceUtils.getScreenRotationAngle(context) == 180 ? 180 : 0;
				} else if (!DeviceUtils.isLandscape(context) && DeviceUtils.getScreenRotationAngle(context) == 90 || DeviceUtils.getScreenRotationAngle(context) == -90) {
					rotation = DeviceUtils.getScreenRotationAngle(context) == 90 ? 180 : 0;
				} else {
					rotation = myBitmap.getWidth() > myBitmap.getHeight() ? 90 : 0;
				}
				matrix.postRotate(rotation);
				Bitmap bitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
				if (bitmap != null) {
					saveBitmap(bitmap, file);
				}
			} catch (Exception e) {
			}
			// The cached size is cleared so the next getDraftImageSize reads the new file.
			resetDraftImageSize();
		} catch (IOException e) {
			Log.e(TAG + " ", "JSONException ", e);
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outputStream);
		}
	}

	/**
	 * Method to set the origin for the draft.
	 *
	 * @param pos The new draft position
	 */
	public void setDraftPosition(CGPoint pos) {
		// Copies into the final draftPosition instance.
		this.draftPosition.set(pos);
	}

	/**
	 * Method to set the origin for the draft.
	 *
	 * @param x The x position
	 * @param y The y position
	 */
	public void setDraftPosition(float x, float y) {
		this.draftPosition.set(x, y);
	}

	/**
	 * Method to set the scale factor.
	 *
	 * @param draft The draft scale
	 */
	public void setDraftScale(float draft) {
		this.draftScale = draft;
	}

	public void setScreenScale(float screenScale) {
		this.screenScale = screenScale;
	}

	/**
	 * Method to set the draft visibility.
	 *
	 * @param draft The draft visibility.
	 */
	public void setDraftVisibility(float draft) {
		this.draftVisibility = draft;
	}

	public void setGridVisible(boolean gridVisible) {
		this.gridVisible = gridVisible;
	}

	public void setQuickSketch(boolean isQuickSketch) {
		this.isQuickSketch = isQuickSketch;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * Pushed to existing notes. Notes created later get the folder from createNoteAtPosition.
	 */
	public void setImagesFolder(File imagesFolder) {
		this.imagesFolder = imagesFolder;
		for (NoteModel noteModel : allNotes) {
			noteModel.setImagesFolder(this.imagesFolder);
		}
	}

	public void setAudioFolder(File audioFolder) {
		this.audioFolder = audioFolder;
		for (NoteModel noteModel : allNotes) {
			noteModel.setAudioFolder(this.audioFolder);
		}
	}

	public void setInsertMeasureLine(MeasureLineModel insertMeasureLine) {
		this.insertMeasureLine = insertMeasureLine;
	}

	/**
	 * Method to set the wall to exclude.
	 *
	 * @param walls - The walls to exclude.
	 */
	public void setInsertWalls(WallModel... walls) {
		// Contents are replaced in place because wallsContainer holds this same list instance.
		insertWalls.clear();
		insertWalls.addAll(Arrays.asList(walls));
	}

	/**
	 * Method to set the wall-line to exclude.
	 *
	 * @param wallLines - The wall-lines to exclude.
	 */
	public void setInsertWallLines(WallLineModel... wallLines) {
		insertWallLines.clear();
		insertWallLines.addAll(Arrays.asList(wallLines));
	}

	/**
	 * dist is the side length on the chosen side of the wall. With no measured wall yet, the whole
	 * plan is scaled. Example: centre length 400, side 380, typed 500 gives factor (500 + 20) /
	 * 400 = 1.3, so the centre becomes 520 and, with the same offset, the side 500.
	 */
	public void setMeasureLength(float length, WallModel wall, boolean firstSide, DistanceMeasurement distanceMeasurement) {
		double dist = 0;
		if (firstSide) {
			dist = MathUtils.DistanceBetweenPoints(wall.getPs1(), wall.getPe1());
		} else {
			dist = MathUtils.DistanceBetweenPoints(wall.getPs2(), wall.getPe2());
		}

		AppSettings appSettings = getAppSettings();

		UndoManager undoManager = getUndoManager();
		if (!hasWallMeasureLength()) {
			undoManager.beginUndoGrouping();
			double perimeter = wall.getWallLength();
			double sideDelta = dist - perimeter;
			double newPercentage = (length - sideDelta) / perimeter;
			resizePlan(newPercentage);
			if (firstSide) {
				wall.setMeasureLength1(length, distanceMeasurement);
				wall.setMeasureLock1(true);
			} else {
				wall.setMeasureLength2(length, distanceMeasurement);
				wall.setMeasureLock2(true);
			}
			calculateAllWallCorners();

			// Walls with the same direction (arc mod π within 0.00001) and a side length within
			// 0.1 of this side receive the same value, locked, unless that side is already
			// measured.
			if (appSettings != null && appSettings.useMeasuresForSameParallelWallLength()) {
				double orientationLength = wall.getWallSideLength(firstSide ? WallSideSelection.First : WallSideSelection.Second);
				double angle = wall.getWallArc() % Math.PI;
				for (WallModel w :  allWalls.values()) {
					if (Math.abs((w.getWallArc() % Math.PI) - angle) > 0.00001) {
						continue;
					}
					double samelength1 = w.getWallSideLength(WallSideSelection.First);
					double samelength2 = w.getWallSideLength(WallSideSelection.Second);
					if (w.getMeasureLength1() <= 0 && Math.abs(orientationLength - samelength1) < 0.1) {
						w.setMeasureLength1(length, distanceMeasurement);
						w.setMeasureLock1(true);
					}
					if (w.getMeasureLength2() <= 0 && Math.abs(orientationLength - samelength2) < 0.1) {
						w.setMeasureLength2(length, distanceMeasurement);
						w.setMeasureLock2(true);
					}
				}
			}

			undoManager.endUndoGrouping();
			invalidateAllWallCorners();
		} else {
			// Otherwise only this wall is stretched. length2 is the extra length. The start stays
			// fixed unless the arc lies in (3π/4, 7π/4); then the ends swap and the direction is
			// flipped.
			double oldLenght = wall.getWallLength();
			double length2 = length - dist;

			PointModel fixPoint = wall.getStartPoint();
			PointModel movePoint = wall.getEndPoint();

			CGVector lengthVector = wall.getWallVector();

			double t = wall.getWallArc();

			if (t > 3 * Math.PI / 4 && t < 7 * Math.PI / 4) {
				fixPoint = wall.getEndPoint();
				movePoint = wall.getStartPoint();
				lengthVector = CGVector.Make(-lengthVector.dx, -lengthVector.dy);
				t -= Math.PI;
			}
			// Maps positions into a frame where the fixed point is the origin and the wall runs
			// along +x. This makes the tests below simple x comparisons.
			Matrix inverseRotationMat = new Matrix();

			inverseRotationMat.preRotate((float) Math.toDegrees(-t));
			inverseRotationMat.preTranslate(-fixPoint.getX(), -fixPoint.getY());
			float[] mappedPnt = new float[]{movePoint.getX(), movePoint.getY()};
			inverseRotationMat.mapPoints(mappedPnt);
			CGVector normVec = new CGVector(lengthVector);
			MathUtils.CGVectorNormalize(normVec);
			CGVector moveVector = new CGVector(normVec);
			MathUtils.CGVectorMultiply(moveVector, length2);

			List<PointModel> allPoints = getAllPoints();

			CGVector vecToMove;
			undoManager.beginUndoGrouping();

			// Points behind the fixed end (x < 0) stay put. Points at or beyond the moving end
			// shift by the full length2. Points between shift proportionally: with old length 400
			// and length2 100, a point at x = 200 shifts 50.
			for (PointModel s : allPoints) {
				if (s == fixPoint) {
					continue;
				}
				float[] mappedPos = new float[]{s.getX(), s.getY()};
				inverseRotationMat.mapPoints(mappedPos);
				if (mappedPos[0] < 0) {
					continue;
				}

				if (s == movePoint || mappedPos[0] >= mappedPnt[0]) {
					vecToMove = moveVector;
				} else {
					vecToMove = new CGVector(normVec);
					MathUtils.CGVectorMultiply(vecToMove, mappedPos[0] / oldLenght * length2);
				}

				s.setPosition(Math.round(s.getX() + vecToMove.dx), Math.round(s
						.getY()
						+ vecToMove.dy));
			}

			// Notes and plan objects use the same rule as the points.
			for (NoteModel n : allNotes) {
				float[] mappedPos = new float[]{n.getPosition().x, n.getPosition().y};
				inverseRotationMat.mapPoints(mappedPos);
				if (mappedPos[0] < 0) {
					continue;
				}

				if (mappedPos[0] >= mappedPnt[0]) {
					vecToMove = moveVector;
				} else {
					vecToMove = new CGVector(normVec);
					MathUtils.CGVectorMultiply(vecToMove, mappedPos[0] / oldLenght * length2);
				}

				n.setPosition(Math.round(n.getPosition().x + vecToMove.dx), Math.round(n
						.getPosition().y
						+ vecToMove.dy));

			}

			for (PlanObjectModel o : allPlanObjects) {
				float[] mappedPos = new float[]{o.getPosition().x, o.getPosition().y};
				inverseRotationMat.mapPoints(mappedPos);
				if (mappedPos[0] < 0) {
					continue;
				}

				if (mappedPos[0] >= mappedPnt[0]) {
					vecToMove = moveVector;
				} else {
					vecToMove = new CGVector(normVec);
					MathUtils.CGVectorMultiply(vecToMove, mappedPos[0] / oldLenght * length2);
				}

				o.setPosition(Math.round(o.getPosition().x + vecToMove.dx), Math.round(o
						.getPosition().y
						+ vecToMove.dy));

			}

			if (firstSide) {
				wall.setMeasureLength1(length, distanceMeasurement);
				wall.setMeasureLock1(true);
			} else {
				wall.setMeasureLength2(length, distanceMeasurement);
				wall.setMeasureLock2(true);
			}
			calculateAllWallCorners();
			boolean result = true;

			// If exactly one bracket is locked and this side shows brackets, the new lock on this
			// side is released. The stretch is kept, and parallel propagation is skipped.
			List<Object[]> lockedBrackets = getLockedMeasureBrackets();
			if (lockedBrackets != null && lockedBrackets.size() == 1 && (firstSide ? wall.isShowBrackets1() : wall.isShowBrackets2())) {
				if (firstSide) {
					wall.setMeasureLock1(false);
				} else {
					wall.setMeasureLock2(false);
				}
				result = false;
				lockedBrackets = null;
				invalidateAllWallCorners();
			}


			// If other locked brackets remain, the stretch group is closed and undone. The length
			// is then stored again unlocked in a new group, and the listener is told unless the
			// user turned that message off.
			if (lockedBrackets != null && lockedBrackets.size() > 0) {
				result = false;

				undoManager.endUndoGrouping();
				undoManager.undo();
				undoManager.beginUndoGrouping();

				if (firstSide) {
					wall.setMeasureLength1(length, distanceMeasurement);
					wall.setMeasureLock1(false);
				} else {
					wall.setMeasureLength2(length, distanceMeasurement);
					wall.setMeasureLock2(false);
				}

				invalidateAllWallCorners();
				if (!isDontShowBracketsMessage()) {
					sendShowBracketsNotificationForValue(length);
				}
			}

			if (appSettings != null && appSettings.useMeasuresForSameParallelWallLength() && result) {
				double orientationLength = wall.getWallSideLength(firstSide ? WallSideSelection.First : WallSideSelection.Second);
				double angle = wall.getWallArc() % Math.PI;
				for (WallModel w :  allWalls.values()) {
					if (Math.abs((w.getWallArc() % Math.PI) - angle) > 0.00001) {
						continue;
					}
					double samelength1 = w.getWallSideLength(WallSideSelection.First);
					double samelength2 = w.getWallSideLength(WallSideSelection.Second);
					if (w.getMeasureLength1() <= 0 && Math.abs(orientationLength - samelength1) < 0.1) {
						w.setMeasureLength1(length, distanceMeasurement);
						w.setMeasureLock1(true);
					}
					if (w.getMeasureLength2() <= 0 && Math.abs(orientationLength - samelength2) < 0.1) {
						w.setMeasureLength2(length, distanceMeasurement);
						w.setMeasureLock2(true);
					}
				}
			}

			undoManager.endUndoGrouping();
		}
	}

	/**
	 * Only true stamps a new modified date. false leaves the previous date as it is.
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
		if (modified) {
			modifiedDate = new Date();
		}
	}

	public void setModifiedDate(Date modified) {
		this.modifiedDate = modified;
	}

	public void setName(String name) {

		// Blank or whitespace-only names are ignored and the previous name is kept.
		if (!name.trim().equals("")) {
			this.name = name;
		}

	}

	public void setProjectIdentifier(String projectIdentifier) {
		this.projectIdentifier = projectIdentifier;
	}

	public void setShowBracketsNotificationListener(ShowBracketsNotificationListener showBracketsNotificationListener) {
		this.showBracketsNotificationListener = showBracketsNotificationListener;
	}

	/**
	 * Method to set the thumb image and delete the old.
	 *
	 * @param thumbImage The thumb image
	 */
	public void setThumbImage(Bitmap thumbImage) {

		// Only the reference changes; the previous bitmap is not recycled here.
		if (this.thumbImage != null && this.thumbImage != thumbImage) {
			this.thumbImage = null;
		}
		this.thumbImage = thumbImage;
	}

	/**
	 * Registers the previous date so undo restores it. Nothing happens when the same Date instance
	 * is passed or registration is off.
	 */
	public void setUndoDate(Date date) {
		UndoManager undoManager = getUndoManager();
		if (undoDate != date && undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "set undo date",
					UndoEntry.setUndoDate, undoDate));
			undoDate = date;
		}
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setZoomScale(float zoomScale) {
		this.zoomScale = zoomScale;
	}

	/**
	 * Endpoints of walls and wall lines are collected into one map by identifier and written once
	 * under "points". Walls refer to them by identifier, the form fromJSON resolves. The notes,
	 * objects and measure-line arrays are written only when non-empty. A JSONException is logged
	 * and the partly filled object is still returned.
	 */
	public JSONObject toJSON() {
		JSONObject dict = new JSONObject();

		final JSONArray wallsArr = new JSONArray();
		final JSONArray wallLinesArr = new JSONArray();
		final JSONArray pointsArr = new JSONArray();

		final Map<String, PointModel> allPoints = new HashMap<String, PointModel>();

		for (WallModel w : allWalls.values()) {
			PointModel pt = w.getStartPoint();
			allPoints.put(pt.getIdentifier(), pt);
			pt = w.getEndPoint();
			allPoints.put(pt.getIdentifier(), pt);
			wallsArr.put(w.toJSON());
		}

		for (WallLineModel l : allWallLines.values()) {
			PointModel pt = l.getStartPoint();
			allPoints.put(pt.getIdentifier(), pt);
			pt = l.getEndPoint();
			allPoints.put(pt.getIdentifier(), pt);
			wallLinesArr.put(l.toJSON());
		}

		for (PointModel p : allPoints.values()) {
			pointsArr.put(p.toJSON());
		}
		try {
			dict.put("version", CONST_PLAN_DATA_VERSION);
			dict.put("identifier", identifier);
			dict.put("name", name);
			dict.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
			dict.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));
			dict.put("walls", wallsArr);
			dict.put("wall_lines", wallLinesArr);
			dict.put("points", pointsArr);
			dict.put("gridVisible", gridVisible);
			dict.put("quickSketch", isQuickSketch);
			dict.put("picture", isPicture);
			dict.put("screenScale", screenScale);
			dict.put("zoomScale", zoomScale);
			dict.put("previewRotationAngle", previewRotationAngle);
			dict.put("contentOffset", JsonUtils.pointToString(contentOffset));

			// contentSize is written only when both sides are positive, matching the 0 defaults in
			// fromJSON.
			if (contentWidth > 0 && contentHeight > 0) {
				JSONObject content = new JSONObject();
				content.put("width", contentWidth);
				content.put("height", contentHeight);
				dict.put("contentSize", content);
			}

			if (!TextUtils.isEmpty(draftImageIdentifier)) {
				dict.put("draftImageIdentifier", draftImageIdentifier);
				dict.put("draftVisibility", draftVisibility);
				dict.put("draftScale", draftScale);
				dict.put("draftPosition", JsonUtils.pointToJson(draftPosition));
			}

			if (allNotes.size() > 0) {
				JSONArray notes = new JSONArray();
				for (NoteModel n : allNotes) {
					notes.put(n.toJSON());
				}
				dict.put("notes", notes);
			}

			if (allPlanObjects.size() > 0) {
				JSONArray objects = new JSONArray();
				for (PlanObjectModel o : allPlanObjects) {
					objects.put(o.toJSON());
				}
				dict.put("objects", objects);
			}

			if (allMeasureLines.size() > 0) {
				JSONArray measureLines = new JSONArray();
				for (MeasureLineModel m : allMeasureLines) {
					measureLines.put(m.toJSON());
				}
				dict.put("measureLines", measureLines);
			}

			if (dontShowBracketsMessage) {
				dict.put("dontShowBracketsMessage", dontShowBracketsMessage);
			}
			dict.put("fromFloorPlan", isFromFloorPlan());
		} catch (JSONException e) {
			Log.e(TAG + " ", "JSONException ", e);
		}

		return dict;
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Method to generate a snapshot when the undo manager gets locked.
	 */
	@Override
	public void undoManagerWillCloseUndoGroupNotification() {
		// Each closing group gets an entry that restores the previous undoDate, and then undoDate
		// is set to now. undoDate therefore tracks when the last group closed.
		final UndoManager undo = getUndoManager();
		if (undo.isUndoRegistrationEnabled()) {
			undo.registerUndoWithTarget(new UndoEntry(this, "Set Undo date",
					UndoEntry.setUndoDate, undoDate));
			undoDate = new Date();
		}
	}

	/**
	 * Reset allDetectedRooms when undo stack has changed
	 */
	@Override
	public void undoStackChangedNotification() {
		// Clearing the cache makes the next getAllDetectedRooms run room detection again on the
		// changed walls.
		if (allDetectedRooms != null) {
			allDetectedRooms.clear();
			allDetectedRooms = null;
		}
	}

	/**
	 * Unlocks each side returned by getLockedMeasureBrackets; pair value 1 means side 1, any other
	 * value side 2. A single unlock notice is sent if anything changed, and the return value tells
	 * the caller the same.
	 */
	public boolean validateMeasureLocks() {

		boolean hadInvalidMeasurement = false;
		for (Object[] arr : getLockedMeasureBrackets()) {
			String wallId = (String) arr[0];
			int wallSide = (Integer) arr[1] == 1 ? 1 : 0;
			WallModel w = wallsContainer.getWallWithIdentifier(wallId);
			if (wallSide != 0) {
				if (w.isMeasureLock1() && w.isShowBrackets1()) {
					w.setMeasureLock1(false);
					hadInvalidMeasurement = true;
				}
			} else if (w.isMeasureLock2() && w.isShowBrackets2()) {
				w.setMeasureLock2(false);
				hadInvalidMeasurement = true;
			}
		}
		if (hadInvalidMeasurement) {
			sendShowUnlockNotification();
		}
		return hadInvalidMeasurement;
	}

	/**
	 * Resets the caller's path so it holds only plan geometry; createThumbImage then draws exactly
	 * that path. The border variant uses thumbnail outlines only. The fill variant adds rotated
	 * stairs rectangles, converting direction the same way as getBoundsWithExportSettings.
	 */
	private RectF calculateBoundsAndPath(Path path, boolean isBorder) {
		if (path == null) {
			path = new Path();
		} else {
			path.reset();
		}

		if (isBorder) {
			for (WallModel w : getAllWalls()) {
				w.drawThumbnailToPath(path);
			}
		} else {
			for (WallModel w : getAllWalls()) {
				w.drawWallFillPath(path, null);
			}

			final RectF rect = new RectF();
			for (PlanObjectModel o : allPlanObjects) {
				if (o.getPlanObjectType() != PlanObjectType.Stairs) {
					continue;
				}
				Matrix rotate = new Matrix();
				double floatdir = o.getDirection();
				floatdir = floatdir * Math.PI;
				floatdir = floatdir / 180;
				rotate.setRotate((float) Math.toDegrees(floatdir));
				Matrix translate = new Matrix();
				translate.setTranslate(o.getPosition().x, o.getPosition().y);

				CGSize size = o.getSize();
				MathUtils.CGRectMake(rect, -size.getWidth() / 2.0, -size.getHeight() / 2.0, size.getWidth(),
						size.getHeight());
				Path objectPath = new Path();
				objectPath.addRect(rect, Path.Direction.CW);
				objectPath.transform(rotate);
				objectPath.transform(translate);
				path.addPath(objectPath);
			}
		}

		return calculateBounds(path);
	}

	/**
	 * Pads each side by 2% plus 5, then widens the shorter dimension to a width:height ratio of
	 * √2. Example: 200 x 100 becomes 218 x 114. The ratio 1.91 is too wide, so the height grows to
	 * about 154.2, split evenly above and below. An empty path still gives a 10 x 10 box widened
	 * to about 14.14 x 10.
	 */
	private RectF calculateBounds(Path path) {
		final RectF bounds = new RectF();
		path.computeBounds(bounds, true);
		bounds.inset(-(bounds.width() * 0.02f + 5), -(bounds.height() * 0.02f + 5));

		// widen the bounds to the A4 aspect ratio
		float ar = bounds.width() / bounds.height();
		if (1.4142135F < ar) {
			float h = bounds.height();
			h *= ar;
			h /= 1.4142135F;
			final float diff = (h - bounds.height()) / 2;
			bounds.top -= diff;
			bounds.bottom = bounds.top + h;
		} else if (1.4142135F > ar) {
			float w = bounds.width();
			w *= 1.4142135F;
			w /= ar;
			final float diff = (w - bounds.width()) / 2;
			bounds.left -= diff;
			bounds.right = bounds.left + w;
		}

		return bounds;
	}

	/**
	 * Changes the passed point in place and returns that same object.
	 */
	private CGPoint convertOffsetToPosition(CGPoint draftOffset, float screenScale) {
		draftOffset.x *= this.draftScale;
		draftOffset.y *= this.draftScale;
		draftOffset.x *= screenScale;
		draftOffset.y *= screenScale;

		return draftOffset;
	}

	/**
	 * null when no listener is set; callers check for that.
	 */
	private AppSettings getAppSettings() {
		return showBracketsNotificationListener != null ? showBracketsNotificationListener.getAppSettings()
				: null;
	}

	/**
	 * Collects the walls on pt plus every wall touching either end of those walls, without
	 * duplicates. findNearestWall skips this set.
	 */
	private List<WallModel> dependedWallsForPoint(PointModel pt) {
		if (pt == null) {
			return null;
		}

		final Map<String, String> mapped = new HashMap<String, String>();
		for (String wallId : pt.getWallIdentifiers()) {
			final WallModel w = wallsContainer.getWallWithIdentifier(wallId);
			if (w != null) {
				for (String keyValue : w.getStartPoint().getWallIdentifiers()) {
					mapped.put(keyValue, keyValue);
				}
				for (String keyValue : w.getEndPoint().getWallIdentifiers()) {
					mapped.put(keyValue, keyValue);
				}
			}
		}

		final List<WallModel> connectedWalls = new ArrayList<WallModel>();
		for (String key : mapped.values()) {
			final WallModel w = wallsContainer.getWallWithIdentifier(key);
			if (w != null) {
				connectedWalls.add(w);
			}
		}

		return connectedWalls;
	}

	/**
	 * Compares formatted text, so a difference that vanishes at display precision does not count
	 * as a bracket. Returns false when no settings are available.
	 */
	private boolean hasMeasureBrackets() {
		final AppSettings appSettings = showBracketsNotificationListener != null ? showBracketsNotificationListener
				.getAppSettings() : null;
		if (appSettings == null) {
			return false;
		}

		for (final WallModel w : allWalls.values()) {
			if (w.getMeasureLength1() > 0) {
				final String valueDelta = appSettings.getFormattedUnitValue(
						MathUtils.DistanceBetweenPoints(w.getPs1(), w.getPe1()), true, true);
				final String value = appSettings.getFormattedUnitValue(w.getMeasureLength1(), true, true);
				if (!valueDelta.equals(value)) {
					return true;
				}
			}
			if (w.getMeasureLength2() > 0) {
				final String valueDelta = appSettings.getFormattedUnitValue(
						MathUtils.DistanceBetweenPoints(w.getPs2(), w.getPe2()), true, true);
				final String value = appSettings.getFormattedUnitValue(w.getMeasureLength2(), true, true);
				if (!valueDelta.equals(value)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The old walls are copied before clearing so the undo entry can restore them. They are
	 * detached before the map is cleared so points drop their references, and the new walls are
	 * attached as they are stored.
	 */
	private void replaceAllWalls(List<WallModel> walls) {
		final List<WallModel> oldWalls = new ArrayList<WallModel>(allWalls.values());
		UndoManager undoManager = getUndoManager();
		if (undoManager.isUndoRegistrationEnabled()) {
			undoManager.registerUndoWithTarget(new UndoEntry(this, "Replace all walls",
					UndoEntry.replaceAllWalls, oldWalls));
		}
		for (WallModel w : oldWalls) {
			w.resetFlags();
			w.detachWallFromPoints();
		}
		allWalls.clear();
		for (WallModel w : walls) {
			w.attachWallToPoints();
			allWalls.put(w.getIdentifier(), w);
		}
	}

	/**
	 * Resets the cache flag and zeroes the shared CGSize in place.
	 */
	private void resetDraftImageSize() {
		draftSizeDetermined = false;
		draftSize.set(0, 0);
	}

	private void sendShowBracketsNotificationForValue(float value) {
		if (showBracketsNotificationListener != null) {
			showBracketsNotificationListener.onShowBracketsNotification(value);
		}
	}

	private void sendShowUnlockNotification() {
		if (showBracketsNotificationListener != null) {
			showBracketsNotificationListener.onShowUnlockNotification();
		}
	}

	/**
	 * Overwrites the file with JPEG at quality 80. Errors are caught here and not reported to the
	 * caller.
	 */
	private static void saveBitmap(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (FileNotFoundException e) {
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Wall lines of this plan, keyed by identifier.
	 */
	private final LinkedHashMap<String, WallLineModel> allWallLines =new LinkedHashMap<String, WallLineModel>();
	/**
	 * Walls of this plan, keyed by identifier.
	 */
	private final LinkedHashMap<String, WallModel> allWalls = new LinkedHashMap<String, WallModel>();
	/**
	 * Rooms cached by getAllDetectedRooms; null means not computed yet.
	 */
	private List<RoomModel> allDetectedRooms;
	/**
	 * Walls being drawn. They are included in getAllPoints and shared with wallsContainer.
	 */
	private final List<WallModel> insertWalls = new ArrayList<WallModel>();
}
