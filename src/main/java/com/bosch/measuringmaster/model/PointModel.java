/*
 * Represents a corner point on a plan, with an identifier, a position, four display flags, and the
 * identifiers of the walls attached to it. Attaching a wall also registers that wall as a
 * listener, and the point notifies these listeners when it moves. Position changes can be undone
 * through the UndoManager. Points are read from and written to JSON, and legacy files (version 0)
 * are scaled up by 15 when loaded. attachWall and detachWall keep the identifier list and the
 * listener list in step, and detaching the last wall clears every flag.
 */
package com.bosch.measuringmaster.model;

import android.util.Log;

import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PointModel implements Serializable {
    /**
     * Fixed ID for Java serialization; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 241034200422969838L;
    /**
     * attachWall adds the wall itself to this listener list, so WallModel and WallLineModel must
     * implement this interface.
     */
    public static interface OnPointChangeListener {
        void onInvalidateCorners(PointModel model);
        void onPositionChanged(PointModel model);
    }

    /**
     * Returns null for null input or when "identifier" is missing; missing coordinates default to
     * 0. With examineVersion 0, a stored (10, 2.5) loads as (150, 37.5).
     */
    public static PointModel fromJSON(JSONObject json, UndoManager undoManager, int examineVersion) {
        if (json == null) {
            return null;
        }

        try {
            // Built with the constructor that takes only the UndoManager, and the fields are then
            // set directly, so loading registers no undo entry and notifies no listeners.
            PointModel model = new PointModel(undoManager);

            model.identifier = json.getString("identifier");

            model.position = new CGPoint();
            model.position.x = (float) json.optDouble("position.x", 0.0);
            model.position.y = (float) json.optDouble("position.y", 0.0);

            // Legacy files store positions in a smaller scale
            if (examineVersion == 0) {
                model.position.x *= 15.0;
                model.position.y *= 15.0;
            }

            return model;
        } catch (JSONException e) {
            Log.e("PointModel ", "JSONException ", e);
        }
        return null;
    }

    private String					identifier;
    private final UndoManager		undoManager;
    private CGPoint					position;
    private boolean					highlighted;
    private boolean					connected;
    private boolean					selected;
    private boolean					nearby;
    /**
     * Identifiers of the attached walls with no duplicates, kept in step with
     * mOnPointChangeListeners by attachWall and detachWall.
     */
    private final List<String>		wallIdentifiers;
    private final ArrayList<OnPointChangeListener> mOnPointChangeListeners;

    /**
     * Leaves position and identifier null; callers must assign them, as fromJSON does, before
     * calling any method that reads position.
     */
    public PointModel(UndoManager undoManager) {
        this.undoManager = undoManager;
        this.highlighted = false;
        this.connected = false;
        this.selected = false;
        this.nearby = false;
        mOnPointChangeListeners = new ArrayList<OnPointChangeListener>();
        wallIdentifiers = new ArrayList<String>();
    }

    /**
     * The copy gets the same coordinates but a fresh identifier, no attached walls or listeners,
     * and cleared flags.
     */
    public PointModel copy() {
        return new PointModel(position, undoManager);
    }

    public PointModel(CGPoint position, UndoManager undoManager) {
        this(undoManager);
        // Creates its own CGPoint instead of keeping the caller's instance.
        this.position = new CGPoint(position);
        this.identifier = JsonUtils.createIdentifier();
    }

    /**
     * Null is ignored, and a wall whose identifier is already attached is not added a second time,
     * so each wall is a listener at most once.
     */
    public void attachWall(WallModel wall) {
        if(wall != null){
            if(!this.wallIdentifiers.contains(wall.getIdentifier())){
                this.wallIdentifiers.add(wall.getIdentifier());
                mOnPointChangeListeners.add(wall);
            }
        }
    }

    /**
     * Removing the last attached wall calls resetFlags, so a free-standing point shows no
     * selected, connected, highlighted or nearby state.
     */
    public void detachWall(WallModel wall) {
        if(wall != null){
            if(this.wallIdentifiers.contains(wall.getIdentifier())){
                this.wallIdentifiers.remove(wall.getIdentifier());
                this.mOnPointChangeListeners.remove(wall);
                if(this.wallIdentifiers.size() == 0){
                    this.resetFlags();
                }
            }
        }
    }

    /**
     * Same rules as the WallModel overload; both wall kinds share one identifier list and one
     * listener list.
     */
    public void attachWall(WallLineModel wall) {
        if(wall != null){
            if(!this.wallIdentifiers.contains(wall.getIdentifier())){
                this.wallIdentifiers.add(wall.getIdentifier());
                mOnPointChangeListeners.add(wall);
            }
        }
    }

    public void detachWall(WallLineModel wall) {
        if(wall != null){
            if(this.wallIdentifiers.contains(wall.getIdentifier())){
                this.wallIdentifiers.remove(wall.getIdentifier());
                this.mOnPointChangeListeners.remove(wall);
                if(this.wallIdentifiers.size() == 0){
                    this.resetFlags();
                }
            }
        }
    }

    public double distanceToPoint(PointModel point) {
        return MathUtils.DistanceBetweenPoints(this.position, point.position);
    }

    public double distanceToPosition(CGPoint point) {
        return MathUtils.DistanceBetweenPoints(this.position, point);
    }

    public double distanceToPosition(float x, float y) {
        return MathUtils.DistanceBetweenPoints(this.position.x, this.position.y, x, y);
    }

    public String getDescription() {
        return String.format("<BPTPointModel: %s %s>", identifier, MathUtils.StringFromCGPoint(position));
    }

    public String getIdentifier() {
        return identifier;
    }

    public CGPoint getPosition() {
        return position;
    }

    public List<String> getWallIdentifiers() {
        return wallIdentifiers;
    }

    public float getX() {
        return position.x;
    }

    public float getY() {
        return position.y;
    }

    /**
     * True when the two points share at least one attached wall identifier; a null point gives
     * false.
     */
    public boolean hasWallToPoint(PointModel point) {
        if(point != null){
            for(String wall : point.getWallIdentifiers()) {
                if(this.wallIdentifiers.contains(wall)){
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isNearby() {
        return nearby;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Listeners are called in the order they were attached; they must not attach or detach walls
     * on this point during the callback, because changing an ArrayList while iterating it throws
     * ConcurrentModificationException.
     */
    public void postInvalidateCornersNotification() {
        for (OnPointChangeListener listener : mOnPointChangeListeners) {
            listener.onInvalidateCorners(this);
        }
    }

    public void postPositionChangedNotification() {
        for (OnPointChangeListener listener : mOnPointChangeListeners) {
            listener.onPositionChanged(this);
        }
    }

    public void resetFlags() {
        this.selected = false;
        this.connected = false;
        this.highlighted = false;
        this.nearby = false;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setNearby(boolean nearby) {
        this.nearby = nearby;
    }

    public void setPosition(CGPoint position) {
        setPosition(position, true);
    }

    /**
     * Passing false moves the point without notifying listeners, though the undo entry is still
     * registered.
     */
    public void setPosition(CGPoint position, boolean triggerPositionChanged) {
        setPosition(position.x, position.y, triggerPositionChanged);
    }

    public void setPosition(float x, float y) {
        setPosition(x, y, true);
    }

    /**
     * Unchanged coordinates return early, with no undo entry and no notification. A null
     * undoManager is allowed here and simply skips undo registration.
     */
    public void setPosition(float x, float y, boolean triggerPositionChanged) {
        if (this.position.x == x && this.position.y == y) {
            return;
        }

        if (undoManager != null && undoManager.isUndoRegistrationEnabled()) {
            undoManager.prepareWithInvocationTarget(new UndoEntry(this, "Move position", UndoEntry.setPosition, this.position.copy()));
        }

        this.position.set(x, y);

        if (triggerPositionChanged) {
            this.postPositionChangedNotification();
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public JSONObject toJSON() {
        JSONObject result = new JSONObject();

        try {
            result.put("identifier", identifier);

            result.put("position.x", position.x);
            result.put("position.y", position.y);
        } catch (JSONException e) {
            Log.e("PointModel ", "JSONException ", e);
        }
        return result;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    protected void setIdentifier(String identifier){
        this.identifier = identifier;
    }

    /**
     * Undo goes through the one-argument setPosition, so restoring a position also notifies the
     * attached walls.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {

        public static final int setPosition = 1;

        private final PointModel target;
        private final String actionName;
        private final int action;
        private final Object data;

        public UndoEntry(PointModel target, String actionName, int action, Object data) {
            this.target = target;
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
                case setPosition:
                    target.setPosition((CGPoint)data);
                    break;
            }
        }
    }
}
