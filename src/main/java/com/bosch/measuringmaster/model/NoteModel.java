package com.bosch.measuringmaster.model;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.UndoManager;
import com.pdfjet.Font;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Natural ordering is by name only, while `getComparator` offers name, created-date and
 * modified-date orders in either direction.
 */
public class NoteModel implements Comparable<NoteModel> 
{
	public String identifier;

	public String name;
	public File imagesFolder;
	public File audioFolder;
	/**
	 * Mutated in place rather than replaced, and a value of (0,0) is treated as "not yet set" by
	 * `setPreviousPosition`.
	 */
	private final CGPoint previousPosition;
	private final CGPoint position;
	private List<NoteTodoModel> todos;	
	private String attachedIdentifier;
	public Date createdDate;
	/**
	 * Holds content for Text notes; the full constructor creates it only for that type.
	 */
	private List<NoteElementModel> noteElements;		
	/**
	 * Created empty by every constructor and only handed out by `getAllNotes`; this class never
	 * adds to it.
	 */
	public final List<NoteModel> allNotes;
	private String wallIdentifier;
	private WallSideSelection wallSide = WallSideSelection.None;
	public NoteType noteType;
	private UndoManager undoManager;
	/**
	 * Half of this height is subtracted in `distanceFromPoint`, so touches inside the label's
	 * thickness give a distance of zero or less.
	 */
	private float txtLbl_height;
	/**
	 * Filled by `setBounds` as left, top, right and bottom, then used to build the label segment
	 * in `distanceFromPoint`.
	 */
	private RectF mBounds = new RectF();
	/**
	 * A value of 90 or -90 makes the hit segment vertical; any other value keeps it horizontal.
	 */
	private int deviceangle;
	public Date modifiedDate;
	private boolean isDeleted;
	private String projectIdentifier;
	/**
	 * `getComparator` takes the absolute value of its argument to pick one of these keys, and uses
	 * the sign to pick the direction.
	 */
	public static final int SORT_BY_NAME = 1;
	public static final int SORT_BY_CREATED = 2;
	public static final int SORT_BY_MODIFIED = 3;
	private double xFromWall;
	private double yFromWall;
	private Font thermalHeader;
	private UndoManager todoUndoManager;
	private OnTodoChangedListener mTodoListener;
	private boolean modified;
	/**
	 * Written to JSON under the key "isDeleted", and separate from the `isDeleted` field that
	 * `setAttachedNoteAsDeleted` toggles.
	 */
	private boolean deleteFlag;
	private List<NoteTextBoxModel> noteTextBoxElements;

	private static void addTodo (NoteModel noteModel, NoteTodoModel todo) 
	{
		noteModel.todos.add(todo);

		todo.setNoteIdentifier(noteModel.identifier);
		todo.setWallIdentifier(noteModel.wallIdentifier);
		todo.setWallSide(noteModel.wallSide);
	}

	/**
	 * Loader helper that skips the type and duplicate checks of `addNoteTextBoxElement`.
	 */
	private static void addNoteTextBox (NoteModel noteModel, NoteTextBoxModel element) 
	{
		noteModel.noteTextBoxElements.add(element);
	}

	/**
	 * Loader helper that skips the type and duplicate checks of the public `addNoteElement`, so
	 * elements can be added before `noteType` settles.
	 */
	private static void addNoteElement  (NoteModel noteModel, NoteElementModel element) 
	{
		noteModel.noteElements.add(element);
	}	

	public UndoManager getUndoManager() 
	{
		return undoManager;
	}

	public void setUndoManager(UndoManager undoManager)
	{
		this.undoManager = undoManager;
	}

	public NoteModel() 
	{
		position = new CGPoint();
		wallSide = WallSideSelection.None;
		allNotes = new ArrayList<NoteModel>();
		previousPosition = new CGPoint();
		todos = new ArrayList<NoteTodoModel>();
	}

	public NoteModel(String aName) 
	{
		position = new CGPoint();
		wallSide = WallSideSelection.None;
		allNotes = new ArrayList<NoteModel>();
		noteElements = new ArrayList<NoteElementModel>();
		previousPosition = new CGPoint();
	}

	/**
	 * Builds `position` and `previousPosition` as separate CGPoint objects from `aPosition`, gives
	 * the note a fresh identifier, and stores `aManId` as the attached identifier.
	 */
	public NoteModel(String aName, CGPoint aPosition, NoteType noteType, UndoManager undoManager, File imagesFolder, File audioFolder, String aManId) 
	{				
		wallSide = WallSideSelection.None;
		this.position = new CGPoint(aPosition);
		this.previousPosition = new CGPoint(aPosition);
		this.noteType = noteType;
		this.undoManager = undoManager;
		this.imagesFolder = imagesFolder;
		this.audioFolder = audioFolder;
		this.identifier = JsonUtils.createIdentifier();
		this.name = aName;

		this.attachedIdentifier = aManId;
		// Must run before `setCreatedDate`, because the created date is taken from the modified
		// date stamped here. Both fields then refer to the same Date object.
		setModified(true);
		setCreatedDate(getModifiedDate());
		this.allNotes = new ArrayList<NoteModel>();
		if(this.noteType == NoteType.Todos) 
		{
			this.todos = new ArrayList<NoteTodoModel>();
		}
		else if (this.noteType == NoteType.Text) 
		{
			this.noteElements = new ArrayList<NoteElementModel>();
			// Relies on `noteType` and `noteElements` already being set just above. Otherwise
			// `addEmptyNoteElement` would return early or add to a null list.
			this.addEmptyNoteElement();
		}
		else if(this.noteType == NoteType.TextBox)
		{
			this.noteTextBoxElements = new ArrayList<NoteTextBoxModel>();
		}
	}	

	public void setIdentifier(String Identifier)
	{
		this.identifier = Identifier;
	}

	public static NoteModel fromFloorPlanJSON(JSONObject jsonObject, UndoManager undoManager, File imageFolder) 
	{			
		NoteModel noteModel = null;
		if(jsonObject != null) 
		{
			try 
			{
				noteModel = new NoteModel();
				noteModel.undoManager = undoManager;

				noteModel.identifier = jsonObject.getString("identifier");
				noteModel.noteType = NoteType.fromOrdinal(jsonObject.getInt("noteType"));
				// Position is stored under literal flat keys containing a dot, not as a nested
				// object; missing values default to 0.
				noteModel.position.x = (float)jsonObject.optDouble("position.x", 0);
				noteModel.position.y = (float)jsonObject.optDouble("position.y", 0);
				noteModel.name = jsonObject.optString("name");

				// An empty or absent date string leaves the field null. `toJSON` later replaces a
				// null date with the current time.
				if(!jsonObject.optString("createdDate").equals(""))
				{
					noteModel.createdDate = JsonUtils.dateFromRfc3339(jsonObject.optString("createdDate"));
				}

				if(!jsonObject.optString("modifiedDate").equals(""))
				{
					noteModel.modifiedDate = JsonUtils.dateFromRfc3339(jsonObject.optString("modifiedDate"));
					noteModel.setModifiedDate(noteModel.modifiedDate);
				}

				noteModel.wallSide = WallSideSelection.fromValue(jsonObject.optInt("wallSide"));
				if(jsonObject.optString("audioFolder") != null)
				{
					noteModel.audioFolder = new File(jsonObject.optString("audioFolder"));
				}

				if(noteModel.noteType == NoteType.Text || noteModel.noteType == NoteType.Image) 
				{
					JSONArray noteElementJSONArray = jsonObject.optJSONArray("noteElements");
					// An old format with no element array is turned into one element built from
					// the top-level text and image fields. If the array is present, its elements
					// are loaded from it.
					if(noteElementJSONArray == null) 
					{
						noteModel.noteElements = new ArrayList<NoteElementModel>();

						NoteElementModel elementModel = new NoteElementModel(undoManager);
						// This reads the same top-level "identifier" key as the note itself, so
						// the element gets the note's identifier.
						elementModel.identifier = jsonObject.optString("identifier", JsonUtils.createIdentifier());
						elementModel.elementText = jsonObject.optString("text");

						if(noteModel.noteType == NoteType.Image)
						{
							elementModel.imageIdentifier = jsonObject.optString("imageIdentifier");
							elementModel.imageFolder = imageFolder;

							// The type is switched only after the Image check above has read the
							// image fields, so the note continues as a Text note that carries the
							// image in its element.
							noteModel.noteType = NoteType.Text;
						}

						if(elementModel.created == null)
						{
							elementModel.created = new Date();
						}

						addNoteElement(noteModel, elementModel);
					}
					else
					{
						noteModel.noteElements = new ArrayList<NoteElementModel>();
						for (int index = 0; index < noteElementJSONArray.length(); index++)
						{
							// Entries that fail to parse come back null and are skipped, so the
							// list can be shorter than the array.
							NoteElementModel noteElementModel = NoteElementModel.fromJSON(noteElementJSONArray.optJSONObject(index), undoManager);
							if(noteElementModel != null)
							{
								addNoteElement(noteModel, noteElementModel);
							}
						}
					}
				} 
				else if(noteModel.noteType == NoteType.TextBox) 
				{
					// floor plan text boxes are imported as todo notes
					noteModel.noteType = NoteType.Todos;
					noteModel.todos = new ArrayList<NoteTodoModel>();

					JSONArray todoJSONArray = jsonObject.optJSONArray("todos");
					if(todoJSONArray != null) 
					{
						NoteTodoModel todoModel;
						for(int index = 0 ; index < todoJSONArray.length(); index++) 
						{
							todoModel = NoteTodoModel.fromJSON(todoJSONArray.optJSONObject(index));
							if(todoModel != null) 
							{
								addTodo(noteModel, todoModel);
							}
						}
					}
				}

				// An empty or absent attached identifier is stored as the string "0" instead of
				// null.
				if(jsonObject.optString("attachedIdentifier").equals(""))
				{
					noteModel.attachedIdentifier = "0";
				}
				else
				{
					noteModel.attachedIdentifier = jsonObject.optString("attachedIdentifier");
				}
			} 
			catch (JSONException exception) 
			{
				Log.e("NoteModel ", "JSONException ", exception);
			}
		}
		return noteModel;
	}

	public static NoteModel fromJSON(JSONObject jsonObject, UndoManager undoManager,int noteVersion) 
	{
		NoteModel noteModel = null;
		if(jsonObject != null) 
		{
			try 
			{
				noteModel = new NoteModel();
				noteModel.undoManager = undoManager;

				noteModel.identifier = jsonObject.getString("identifier");
				noteModel.noteType = NoteType.fromOrdinal(jsonObject.getInt("noteType"));
				noteModel.position.x = (float)jsonObject.optDouble("position.x", 0);
				noteModel.position.y = (float)jsonObject.optDouble("position.y", 0);
				noteModel.name = jsonObject.optString("name");
				noteModel.createdDate = JsonUtils.dateFromRfc3339(jsonObject.optString("createdDate"));
				noteModel.modifiedDate = JsonUtils.dateFromRfc3339(jsonObject.optString("modifiedDate"));

				noteModel.setModifiedDate(noteModel.modifiedDate);
				noteModel.wallSide = WallSideSelection.fromValue(jsonObject.optInt("wallSide"));
				if(jsonObject.optString("audioFolder") != null)
				{
					noteModel.audioFolder = new File(jsonObject.optString("audioFolder"));
				}
				if(noteModel.noteType == NoteType.Text) 
				{
					noteModel.noteElements = new ArrayList<NoteElementModel>();
					JSONArray noteElementsJSONArray = jsonObject.getJSONArray("noteElements");
					if(noteElementsJSONArray != null) 
					{
						NoteElementModel noteElementModel;

						for (int index = 0; index < noteElementsJSONArray.length(); index++) 
						{
							noteElementModel = NoteElementModel.fromJSON(noteElementsJSONArray.optJSONObject(index), noteModel.undoManager);
							if(noteElementModel != null) 
							{
								addNoteElement(noteModel, noteElementModel);
							}
						}
					}
				} 
				else if(noteModel.noteType == NoteType.Todos) 
				{
					noteModel.todos = new ArrayList<NoteTodoModel>();

					JSONArray todoJSONArray = jsonObject.getJSONArray("todos");
					if(todoJSONArray != null) 
					{
						NoteTodoModel todoModel;
						for(int index = 0 ; index < todoJSONArray.length(); index++) 
						{
							todoModel = NoteTodoModel.fromJSON(todoJSONArray.optJSONObject(index));
							if(todoModel != null) 
							{
								addTodo(noteModel, todoModel);
							}
						}
					}
				}
				else if(noteModel.noteType == NoteType.TextBox) 
				{					
					noteModel.noteTextBoxElements = new ArrayList<NoteTextBoxModel>();

					// "noteTextBoxes" matches the key `toJSON` uses for TextBox notes.
					JSONArray todoJSONArray = jsonObject.getJSONArray("noteTextBoxes");
					if(todoJSONArray != null) 
					{
						NoteTextBoxModel textBoxModel;
						for(int index = 0 ; index < todoJSONArray.length(); index++) 
						{
							textBoxModel = NoteTextBoxModel.fromJSON(todoJSONArray.optJSONObject(index), undoManager);
							if(textBoxModel != null) 
							{
								addNoteTextBox(noteModel, textBoxModel);
							}
						}
					}
				}

				noteModel.attachedIdentifier = jsonObject.getString("attachedIdentifier");
			} 
			catch (JSONException exception) 
			{
				Log.e("NoteModel ", "JSONException ", exception);
			}
		}
		return noteModel;
	}

	public double getxFromWall() 
	{
		return xFromWall;
	}

	public void setxFromWall(double xFromWall) 
	{
		if(this.xFromWall == xFromWall)
		{
			return;
		}

		this.xFromWall = xFromWall;
	}

	public double getyFromWall() 
	{
		return yFromWall;
	}

	public void setyFromWall(double yFromWall) 
	{
		if(this.yFromWall == yFromWall)
		{
			return;
		}

		this.yFromWall = yFromWall;
	}

	public String getAttachedIdentifier() 
	{
		return attachedIdentifier;
	}

	public void setAttachedIdentifier(String attachedIdentifier) 
	{
		this.attachedIdentifier = attachedIdentifier;
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public Date getCreatedDate() 
	{
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) 
	{
		this.createdDate = createdDate;
	}

	public Date getModifiedDate() 
	{
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) 
	{
		this.modifiedDate = modifiedDate;
	}

	public boolean isDeleted() 
	{
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted) 
	{
		this.isDeleted = isDeleted;
	}

	public void setToDoUndoManager(UndoManager undoManager) 
	{
		this.todoUndoManager = undoManager;
	}

	public boolean isModified()
	{
		return modified;
	}

	/**
	 * Passing true stamps `modifiedDate` with the current time; passing false leaves the last
	 * stamp in place.
	 */
	public void setModified(boolean modified) 
	{
		this.modified = modified;
		if(modified) 
		{
			this.modifiedDate = new Date();
		}
	}

	public String getProjectIdentifier() 
	{
		return projectIdentifier;
	}

	public void setProjectIdentifier(String projectIdentifier) 
	{
		this.projectIdentifier = projectIdentifier;
	}

	/**
	 * The context must implement `OnTodoChangedListener`, or the cast throws ClassCastException.
	 */
	public void setTodoListener(Context context) 
	{
		mTodoListener = (OnTodoChangedListener) context;
	}

	public void setAttachedNoteAsDeleted(boolean isDeleted) 
	{
		if(this.isDeleted == isDeleted)
		{
			return;
		}

		if(undoManager.isUndoRegistrationEnabled())
		{
			// The entry stores the old flag, so undo replays this method with the previous value.
			undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Set attached note as deleted", UndoEntry.SET_ATTACHED_NOTE_AS_DELETED, this.isDeleted));
		}

		this.isDeleted = isDeleted;

		if(isDeleted == false)
		{
			if(getNoteType() == NoteType.Todos)
			{
				MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID()).addTodo(this);
			}
			else
			{
				MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID()).addNote(this);
			}

			MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID()).setModified(false);	
		}
		else
		{
			if(getNoteType() == NoteType.Todos)
			{
				MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID()).removeTodo(this);
			}
			else
			{
				MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID()).removeNote(this);
			}

			MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID()).setModified(true);	
		}
	}

	public void setNoteElements(List<NoteElementModel> noteElements) 
	{
		this.noteElements = noteElements;
	}

	public Font getThermalHeader() 
	{
		return thermalHeader;
	}

	public void setThermalHeader(Font thermalHeader) 
	{
		this.thermalHeader = thermalHeader;
	}

	public void addTodo(NoteTodoModel todoModel) 
	{
		if(noteType == NoteType.Todos && todos.contains(todoModel) == false) 
		{
			if(this.todoUndoManager != null && todoUndoManager.isUndoRegistrationEnabled()) 
			{
				// undoing an add removes the todo again
				todoUndoManager.prepareWithInvocationTarget(new UndoEntry(this, "add todo", UndoEntry.REMOVE_TO_DO, todoModel));
			}

			todos.add(0, todoModel);

			todoModel.setNoteIdentifier(this.identifier);
			todoModel.setWallIdentifier(wallIdentifier);
			todoModel.setWallSide(this.wallSide);

			if(mTodoListener != null) 
			{
				mTodoListener.onTodoUpdate();
			}
		}
	}	

	public List<NoteTextBoxModel> getNoteTextBoxElements() 
	{
		return noteTextBoxElements;
	}

	public void setNoteTextBoxElements(List<NoteTextBoxModel> noteTextBoxElements) 
	{
		this.noteTextBoxElements = noteTextBoxElements;
	}

	/**
	 * Appends with no type check, duplicate check, stamping, undo entry or listener call.
	 */
	public void addTodoWithoutUndo(NoteTodoModel todoModel) 
	{
		todos.add(todoModel);
	}

	/**
	 * Adds a blank element through the public `addNoteElement`, which repeats the Text check and
	 * rejects duplicates.
	 */
	public void addEmptyNoteElement()
	{
		if (noteType != NoteType.Text)
			return;

		NoteElementModel elementModel = new NoteElementModel("", null, null, getUndoManager(), null);
		addNoteElement(elementModel);
	}

	/**
	 * TextBox notes are hit when the distance to their label segment is within half of `aWidth`.
	 * Other notes use a circle of radius `aWidth`, comparing squared values to avoid a square
	 * root. For example, position (10,10), touch (13,14) and width 5 give 9+16=25 ≤ 25, which is a
	 * hit.
	 */
	public boolean hitTest(CGPoint aPoint, float aWidth) 
	{		
		if(noteType == NoteType.TextBox)
		{
			return (distanceFromPoint(aPoint) <= aWidth / 2);
		}
		else
		{	
			float deltaX;		
			float deltaY;		
			deltaX = position.x - aPoint.x;
			deltaY = position.y - aPoint.y;    	

			return deltaX * deltaX + deltaY * deltaY <= aWidth * aWidth;
		}
	}

	/**
	 * Ignored unless this is a TextBox note and the element is not already in the list.
	 */
	public void addNoteTextBoxElement(NoteTextBoxModel elementModel) 
	{
		if(noteType == NoteType.TextBox && this.noteTextBoxElements.contains(elementModel) == false) 
		{
			this.noteTextBoxElements.add(elementModel);
		}
	}	

	/**
	 * Ignored unless this is a Text note and the element is not already in the list; no undo entry
	 * is recorded here.
	 */
	public void addNoteElement(NoteElementModel elementModel) 
	{		
		if(noteType == NoteType.Text && noteElements.contains(elementModel) == false) 
		{
			noteElements.add(elementModel);
		}
	}

	/**
	 * Builds a segment through `position` across `mBounds`: vertical between top and bottom at
	 * angles of ±90, otherwise horizontal between left and right. Using the line distance and
	 * Pythagoras, it finds how far along the segment the point projects. If that is past either
	 * end, the distance to that end point is returned. With start (0,0), end (10,0) and point
	 * (13,4), the line distance is 4, √(185−16)=13 > 10, so the method returns the distance to the
	 * end, which is 5.
	 */
	public double distanceFromPoint(CGPoint aPoint)
	{    	
		CGPoint start, end;
		if( deviceangle == 90|| deviceangle == -90)
		{
			start = CGPoint.Make(position.x, mBounds.top);
			end = CGPoint.Make(position.x, mBounds.bottom);
		}
		else
		{
			start = CGPoint.Make(mBounds.left,position.y);
			end = CGPoint.Make(mBounds.right, position.y);
		}

		CGVector lineVector = new CGVector(start,end);

		double lineLength = MathUtils.CGVectorLength(lineVector);

		double distance = Math.abs(MathUtils.DistanceBetweenPointAndLine(aPoint, start, end));

		double startDistance = MathUtils.DistanceBetweenPoints(start, aPoint);
		double originDistanceSquared = (startDistance * startDistance) - (distance * distance);

		if(Math.sqrt(originDistanceSquared) > lineLength) 
		{
			// If that distance runs past the segment's length the point lies beyond the end, and
			// the distance to end is returned.
			return MathUtils.DistanceBetweenPoints(end, aPoint);
		}

		double endDistance = MathUtils.DistanceBetweenPoints(end, aPoint);
		// The same check from the other end catches points lying before `start`.
		originDistanceSquared = (endDistance * endDistance) - (distance * distance);
		if(Math.sqrt(originDistanceSquared) > lineLength) 
		{
			return startDistance;
		}

		// Inside the segment's span, the result is the line distance minus half the label height,
		// which can be zero or negative on the label itself.
		return distance-(this.txtLbl_height / 2);	
	}

	public List<NoteTodoModel> getAllOpenTodos() 
	{
		List<NoteTodoModel> nOpenTodoList = new ArrayList<NoteTodoModel>();

		if(noteType == NoteType.Todos) 
		{
			for(NoteTodoModel todo : todos) 
			{
				if(todo.isDone() == false) 
				{
					nOpenTodoList.add(todo);
				}
			}
		}
		return nOpenTodoList;
	}

	public List<NoteTodoModel> getAllDoneTodos() 
	{
		List<NoteTodoModel> nDoneTodoList = new ArrayList<NoteTodoModel>();

		if(noteType == NoteType.Todos) 
		{
			for(NoteTodoModel todo : todos) 
			{
				if(todo.isDone()) 
				{
					nDoneTodoList.add(todo);
				}
			}
		}
		return nDoneTodoList;
	}

	public String getIdentifier() 
	{
		return identifier;
	}

	public File getImagesFolder() 
	{
		return imagesFolder;
	}

	public File getAudioFolder() 
	{
		return audioFolder;
	}

	public NoteType getNoteType() 
	{
		return noteType;
	}

	public CGPoint getPreviousPosition()
	{
		return previousPosition;
	}

	public CGPoint getPosition() 
	{
		// Returns the live object, which `setPosition` mutates in place, so callers see later
		// moves.
		return position;
	}

	public List<NoteTodoModel> getTodos() 
	{
		return todos;
	}

	public List<NoteElementModel> getNoteElements() 
	{
		return noteElements;
	}

	public String getWallIdentifier() 
	{
		return wallIdentifier;
	}

	public WallSideSelection getWallSide() 
	{
		return wallSide;
	}

	public void setNoteType(NoteType noteType) 
	{
		this.noteType = noteType;
	}

	/**
	 * The array must hold at least four values, in the order left, top, right, bottom.
	 */
	public void setBounds(float[] aPoint,int deviceangle, float txtLbl_height) 
	{
		mBounds.set(aPoint[0],aPoint[1],aPoint[2], aPoint[3]);
		this.deviceangle=deviceangle;
		this.txtLbl_height = txtLbl_height;
	}

	public void removeTodo(NoteTodoModel todo) 
	{
		if(noteType == NoteType.Todos && todos.contains(todo)) 
		{
			if(todoUndoManager != null && todoUndoManager.isUndoRegistrationEnabled())
			{
				// undoing a removal adds the todo again
				todoUndoManager.prepareWithInvocationTarget(new UndoEntry(this, "remove todo", UndoEntry.ADD_TO_DO, todo));
			}
			todos.remove(todo);
			if(mTodoListener != null) 
			{
				mTodoListener.onTodoUpdate();
			}
		}
	}

	public void setPosition(CGPoint aPoint) 
	{				
		setPosition(aPoint.x, aPoint.y);
	}

	public void removeNoteTextBox(NoteTextBoxModel noteTextBoxModel) 
	{
		if(noteType == NoteType.TextBox && this.noteTextBoxElements.contains(noteTextBoxModel)) 
		{
			this.noteTextBoxElements.remove(noteTextBoxModel);
		}
	}

	/**
	 * Does nothing for an unchanged position. Otherwise it records a copy of the old point for
	 * undo before changing `position` in place.
	 */
	public void setPosition(float aX, float aY) 
	{		
		if(this.position.x == aX && this.position.y == aY)
		{
			return;
		}

		if(this.undoManager.isUndoRegistrationEnabled()) 
		{
			this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move note position", UndoEntry.SET_POSITION, this.position.copy()));
		}

		this.position.set(aX, aY);
	}

	/**
	 * Only deletes the element's image file; the element itself stays in `noteElements`.
	 */
	public void removeNoteElementImage(NoteElementModel elementModel) 
	{
		if(noteType == NoteType.Text && noteElements.contains(elementModel)) 
		{
			elementModel.deleteImageFile(true);
		}
	}

	public void setDeleteFlag(boolean aStatus) 
	{
		this.deleteFlag = aStatus;
	}

	public void setImagesFolder(File imagesFolder) 
	{
		this.imagesFolder = imagesFolder;
	}

	public void setAudioFolder(File audioFolder) 
	{
		this.audioFolder = audioFolder;
	}

	/**
	 * The first call after (0,0) just stores the point without an undo entry, so a real previous
	 * position at the origin is treated as unset. Later changes record the old point for undo.
	 */
	public void setPreviousPosition(float aX, float aY)
	{			
		if(previousPosition.x == 0 && previousPosition.y == 0) 
		{
			previousPosition.set(aX, aY);
			return;
		}

		if(previousPosition.x == aX && previousPosition.y == aY)
		{
			return;
		}

		if(this.undoManager.isUndoRegistrationEnabled()) 
		{
			this.undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move note prevposition", UndoEntry.SET_PREVIOUS_POSITION, this.previousPosition.copy()));
		}

		this.previousPosition.set(aX, aY);
	}

	public void setTodo(NoteTodoModel todo, boolean condition) 
	{
		if(this.noteType == NoteType.Todos && todos.contains(todo)) 
		{
			if(todoUndoManager != null && todoUndoManager.isUndoRegistrationEnabled()) 
			{
				this.todoUndoManager.prepareWithInvocationTarget(new UndoEntry(this, "set todo state", UndoEntry.SET_TO_DO_COMPLETED, todo, condition));
			}

			todo.setDone(condition);

			if(mTodoListener != null) 
			{
				mTodoListener.onTodoUpdate();
			}
		}
	}

	public void setPreviousPosition(CGPoint aPoint)
	{
		setPreviousPosition(aPoint.x, aPoint.y);
	}

	/**
	 * Serialises the note, filling a null created or modified date with the current time and
	 * writing that back to the field. The attached identifier is omitted when null, and the wall
	 * side is omitted when it is None. Only the content list for the current type is written. A
	 * JSONException is logged, and whatever was put so far is returned.
	 */
	public JSONObject toJSON() 
	{
		JSONObject noteJSONObject = new JSONObject();
		try 
		{
			noteJSONObject.put("identifier", identifier);

			if(attachedIdentifier!=null)
				noteJSONObject.put("attachedIdentifier", attachedIdentifier);

			noteJSONObject.put("noteType", noteType.ordinal());
			// These flat dotted keys are the ones both loaders read back.
			noteJSONObject.put("position.x", position.x);
			noteJSONObject.put("position.y", position.y);
			noteJSONObject.put("name", name);

			if(createdDate == null)
			{
				createdDate = new Date();
			}

			if(modifiedDate == null)
			{
				modifiedDate = new Date();
			}

			noteJSONObject.put("createdDate", JsonUtils.dateToRfc3339(createdDate));
			noteJSONObject.put("modifiedDate", JsonUtils.dateToRfc3339(modifiedDate));

			noteJSONObject.put("isDeleted", deleteFlag);

			if(audioFolder != null)
			{
				noteJSONObject.put("audioFolder", audioFolder.getPath());
			}

			if(noteType == NoteType.Text) 
			{
				JSONArray jsonArray = new JSONArray();
				for(NoteElementModel elementModel : noteElements) 
				{
					jsonArray.put(elementModel.toJSON());
				}
				noteJSONObject.put("noteElements", jsonArray);
			}
			else if(noteType == NoteType.Todos) 
			{
				JSONArray jsonArray = new JSONArray();
				if(todos != null) 
				{
					for(NoteTodoModel todoModel : todos) 
					{
						jsonArray.put(todoModel.toJSON());
					}
				}
				noteJSONObject.put("todos", jsonArray);
			}
			else if(noteType == NoteType.TextBox) 
			{
				JSONArray jsonArray = new JSONArray();
				if(noteTextBoxElements != null) 
				{
					for(NoteTextBoxModel todoModel : noteTextBoxElements) 
					{
						jsonArray.put(todoModel.toJSON());
					}
				}
				noteJSONObject.put("noteTextBoxes", jsonArray);
			}

			if(wallSide != WallSideSelection.None) 
			{
				noteJSONObject.put("wallSide", wallSide.getValue());
			}
		} 
		catch (JSONException jsonException) 
		{
			Log.e("NoteModel ", "JSONException ", jsonException);
		}
		return noteJSONObject;
	}

	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
	}

	public void setWallIdentifier(String wallIdentifier) 
	{
		this.wallIdentifier = wallIdentifier;
	}

	public void setWallSide(WallSideSelection wallSide) 
	{
		this.wallSide = wallSide;
	}

	public String toString()
	{
		if(noteType==NoteType.Text)
			return "Note Model id = "+identifier;
		else if(noteType==NoteType.TextBox)
			return "Text Note Model id = "+identifier;
		else if(noteType==NoteType.Todos)
			return "To Do Model id = "+identifier;
		else
			return "None";
	}

	/**
	 * A null argument makes this note sort after it; equal names compare as 0.
	 */
	public int compareTo(NoteModel aNote) 
	{
		return aNote != null ? this.name.compareTo(aNote.name) : 1;
	}

	/**
	 * Stores a target, an action code and its arguments, and `execute` replays the matching public
	 * method with them. When registration is enabled, those methods record their own entries in
	 * turn.
	 */
	private class UndoEntry implements UndoManager.IUndoEntry 
	{
		private static final int SET_POSITION = 1;
		private static final int SET_PREVIOUS_POSITION=4;
		private static final int ADD_NOTE_ELEMENT = 2;
		private static final int ADD_NOTE_TEXT_BOX_ELEMENT = 3;
		private static final int SET_ATTACHED_NOTE_AS_DELETED=5;
		private static final int ADD_TO_DO = 6;
		private static final int REMOVE_TO_DO = 7;
		private static final int SET_TO_DO_COMPLETED = 8;

		private final NoteModel target;
		private final String actionName;
		private final int action;
		private final Object[] data;

		public UndoEntry(NoteModel target, String actionName, int action, Object... data) 
		{
			this.target = target;
			this.actionName = actionName;
			this.action = action;
			this.data = data;
		}

		public void execute() 
		{
			switch (action) 
			{
			case  SET_POSITION:
				target.setPosition((CGPoint)data[0]);
				break;

			case ADD_NOTE_ELEMENT:
				target.addNoteElement((NoteElementModel)data[0]);
				break;

			case ADD_NOTE_TEXT_BOX_ELEMENT:
				target.addNoteTextBoxElement((NoteTextBoxModel)data[0]);
				break;

			case SET_PREVIOUS_POSITION:
				target.setPreviousPosition((CGPoint)data[0]);
				break;	

			case SET_ATTACHED_NOTE_AS_DELETED:
				target.setAttachedNoteAsDeleted((Boolean)data[0]);
				break;	

			case ADD_TO_DO:
				target.addTodo((NoteTodoModel)data[0]);
				break;	

			case REMOVE_TO_DO:
				target.removeTodo((NoteTodoModel)data[0]);
				break;	

			case SET_TO_DO_COMPLETED:
				// The stored value is the state that was set, so negating it restores the opposite
				// state.
				target.setTodo((NoteTodoModel)data[0], !((Boolean)data[1]));
				break;	
			}
		}

		public String getActionName() 
		{
			return actionName;
		}
	}

	/**
	 * The absolute value of `sortType` picks the field. A positive sign sorts descending for all
	 * three keys: Z before A, and newest first. A negative sign sorts ascending. Other values
	 * return 0, leaving the order to the sort. The chosen field must be non-null on every note
	 * compared.
	 */
	public static Comparator<NoteModel> getComparator(final int sortType) 
	{ 
		return new Comparator<NoteModel>() 
		{
			public int compare(NoteModel noteModel1, NoteModel noteModel2) 
			{
				int returnValue = 0;
				switch (Math.abs(sortType)) 
				{
				case SORT_BY_NAME: 
					returnValue = noteModel1.name.compareTo(noteModel2.name) * (sortType > 0 ? -1 : 1);
					break;

				case SORT_BY_CREATED:

					returnValue = noteModel2.createdDate.compareTo(noteModel1.createdDate) * (sortType > 0 ? 1 : -1);
					break;

				case SORT_BY_MODIFIED:
					returnValue = noteModel1.modifiedDate.compareTo(noteModel2.modifiedDate) * (sortType > 0 ? -1 : 1);
					break;
				}

				return returnValue;
			}
		};
	}

	public List<NoteModel> getAllNotes() 
	{
		return allNotes;
	}

	public interface OnTodoChangedListener 
	{
		public void onTodoUpdate();
	}

	/**
	 * Replaces the list with a new empty one, so a list obtained earlier from `getNoteElements`
	 * keeps its old content.
	 */
	public void resetNoteElements() 
	{
		noteElements = new ArrayList<NoteElementModel>();
	}

	public void resetNoteTextBoxElements() 
	{
		noteTextBoxElements = new ArrayList<NoteTextBoxModel>();
	}
}
