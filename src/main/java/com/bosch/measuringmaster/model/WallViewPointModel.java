/*
 * Keeps a position relative to the project edge, a selection flag and an undo date, and records
 * changes with an UndoManager. Setting the position opens an undo group, registers an entry
 * holding the old position, stores the new one and closes the group; running that entry calls the
 * setter again with the old value. When this object creates its own manager in getUndoManager it
 * also subscribes to the manager's notifications, and on each group close it registers the
 * previous date and stamps the current time. toJSON and fromJSON write and read only the
 * position's x and y under two fixed keys.
 */
package com.bosch.measuringmaster.model;

import android.util.Log;

import com.bosch.measuringmaster.utils.UndoManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WallViewPointModel implements UndoManager.UndoManagerWillCloseUndoGroupNotification, UndoManager.UndoManagerUndoStackChangedNotification
{
	private UndoManager undoManager;
	private CGPoint referencePositionToEdge;			// Position des Punktes, relative zur Projektrand [Ursprung bei Projektrand]
	private Date undoDate;
	private boolean selected;

	/** @return the selected */
	public boolean isSelected()
	{
		return selected;
	}

	/** @param selected the selected to set */
	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public void setUndoDate(Date _undoDate)
	{
		UndoManager um = getUndoManager();

		// Dates are compared by reference, so an equal but distinct Date still counts as a change;
		// while registration is disabled the date is not changed at all.
		if ((undoDate != _undoDate) && um.isUndoRegistrationEnabled())
		{
			UndoEntry entry = new UndoEntry(this, "set undo date", UndoEntry.setUndoDate, undoDate);
			um.registerUndoWithTarget(entry);

			undoDate = _undoDate;
		}
	}

	public Date getUndoDate()
	{
		return undoDate;
	}

	/**
	 * Creates a manager on first use and subscribes this object to it; a manager given through the
	 * constructor or setUndoManager is not subscribed here.
	 */
	public UndoManager getUndoManager()
	{
		if (undoManager == null)
		{
			undoManager = new UndoManager();
			undoManager.registerWillCloseUndoGroupNotification(this);
			undoManager.registerUndoStackChangedNotification(this);
		}

		return undoManager;
	}

	public CGPoint getReferencePositionToEdge()
	{
		return referencePositionToEdge;
	}

	public void setReferencePositionToEdge(CGPoint _newPosition)
	{
		// An equal position returns at once, so no undo group or entry is made for a no-op change.
		if (referencePositionToEdge.equals(_newPosition))
			return;

		// Uses the field directly, so a manager must already be present, from the constructor,
		// setUndoManager or getUndoManager, before this call.
		undoManager.beginUndoGrouping();

		// Add own entry into the undo manager
		if (undoManager.isUndoRegistrationEnabled())
		{
			// The entry captures the position being replaced; when undo runs it, the setter is
			// called with that value and registers the position it replaces in turn.
			UndoEntry undoEntry = new UndoEntry(this, "Set ReferencePositionToEdge", UndoEntry.setReferencePositionToEdge, referencePositionToEdge);
			undoManager.prepareWithInvocationTarget(undoEntry);
		}

		// Stores the caller's CGPoint object as it is, so later changes to that object move this
		// position too.
		referencePositionToEdge = _newPosition;

		undoManager.endUndoGrouping();
	}

	public WallViewPointModel(UndoManager _undoManager)
	{
		undoManager = _undoManager;
		// Starts at the edge origin, which also keeps the equals check in the setter from meeting
		// a null position.
		referencePositionToEdge = new CGPoint(0.0f, 0.0f);
	}

	/** @param undoManager the undoManager to set */
	public void setUndoManager(UndoManager undoManager)
	{
		this.undoManager = undoManager;
	}

	/**
	 * @return the x
	 */
	public float x()
	{
		return referencePositionToEdge.x;
	}

	/**
	 * @return the y
	 */
	public float y()
	{
		return referencePositionToEdge.y;
	}

	// MARK: JSON Methods
	public JSONObject toJSON()
	{

		JSONObject json = new JSONObject();

		try
		{
			json.put("MMWallViewPointModelPositionX", referencePositionToEdge.x);
			json.put("MMWallViewPointModelPositionY", referencePositionToEdge.y);
		}
		catch (JSONException e)
		{
			Log.e("WallViewPointModel ", "JSONException ", e);
		}

		return json;
	}

	/**
	 * A null object gives null; a missing or non-numeric coordinate falls back to 0 through
	 * optDouble.
	 */
	public static WallViewPointModel fromJSON(JSONObject json, UndoManager undoManager)
	{
		if (json == null)
		{
			return null;
		}

		WallViewPointModel wvp = new WallViewPointModel(undoManager);

		// Replaces the point made by the constructor, so the object read here is not shared with
		// any other model.
		wvp.referencePositionToEdge = new CGPoint();
		wvp.referencePositionToEdge.x = (float) json.optDouble("MMWallViewPointModelPositionX", 0);
		wvp.referencePositionToEdge.y = (float) json.optDouble("MMWallViewPointModelPositionY", 0);

		return wvp;
	}

	/**
	 * Undo record: action picks the setter to call, and data holds the value captured before the
	 * change, which execute casts to the type that setter takes.
	 */
	private class UndoEntry implements UndoManager.IUndoEntry
	{
		public static final int setReferencePositionToEdge = 1;
		public static final int setUndoDate = 2;

		private final WallViewPointModel target;
		private final String actionName;
		private final int action;
		private final Object[] data;

		public UndoEntry(WallViewPointModel _target, String _actionName, int _action, Object... _data)
		{
			target = _target;
			actionName = _actionName;
			action = _action;
			data = _data;
		}

		@Override
		public void execute()
		{
			switch (action)
			{
				case setReferencePositionToEdge:
					target.setReferencePositionToEdge((CGPoint) data[0]);
					break;
			}
		}

		@Override
		public String getActionName()
		{
			return actionName;
		}
	}

	/**
	 * Registers the date from before this group, so undoing the group restores it, and then marks
	 * the group with the current time.
	 */
	@Override
	public void undoManagerWillCloseUndoGroupNotification()
	{
		UndoManager um = getUndoManager();

		if (um.isUndoRegistrationEnabled())
		{
			UndoEntry entry = new UndoEntry(this, "Set Undo date", UndoEntry.setUndoDate, undoDate);
			um.registerUndoWithTarget(entry);

			undoDate = new Date();
		}
	}

	@Override
	public void undoStackChangedNotification()
	{
	}

}
