/*
 * Holds one freehand highlighter stroke: its ordered points, color, thickness, created and
 * modified timestamps and a deleted flag, plus Android Path objects built from the points for
 * drawing. calculatePath rebuilds strokePath as a chain of quadratic curves through the midpoints
 * of consecutive points, and getHighlighterBounds and offsetHighlighterBy call it so the path
 * follows the points. toJSON and fromJSON round-trip the stroke, and fromJSON rebuilds the path
 * only when at least two points load. Color changes go through an UndoManager whose entries replay
 * setColor with the earlier color. Comparators sort by date, and the natural order places selected
 * strokes after unselected ones.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.bosch.measuringmaster.utils.Colors;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MathUtils;
import com.bosch.measuringmaster.utils.UndoManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighlighterModel implements Comparable<HighlighterModel>, UndoManager.UndoManagerUndoStackChangedNotification {

    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_CREATED = 2;
    public static final int SORT_BY_MODIFIED = 3;

    private static final String TAG = HighlighterModel.class.getSimpleName();

    /**
     * Set by the public constructor or by fromJSON. If none is set, getUndoManager creates one on
     * first use and registers this stroke for stack-change notifications.
     */
    private UndoManager undoManager;
    private ArrayList<PointModel> highlighterPoints;
    /**
     * Derived from highlighterPoints by calculatePath, so it is out of date after addPoint until
     * calculatePath runs again.
     */
    private Path strokePath;
    private Path fillPath;
    private String identifier;
    private int color;
    private double thickness;
    private boolean isDeleted;
    private boolean modified;
    private Date createdDate;
    private Date modifiedDate;
    private Date undoDate;
    private boolean selected;

    /**
     * Records one reversible action against a target stroke. data holds the value to restore, and
     * execute dispatches on the action code. setWallColor is the only case handled, so any other
     * code does nothing.
     */
    private class UndoEntry implements UndoManager.IUndoEntry {
        public final static int setWallColor = 1;

        private final HighlighterModel target;
        private final String actionName;
        private final int action;
        private final Object[] data;

        public UndoEntry(HighlighterModel target, String actionName, int action, Object ... data) {
            this.target = target;
            this.actionName = actionName;
            this.action = action;
            this.data = data;
        }

        @Override
        public void execute() {
            switch(action) {
                case setWallColor:
                    // setColor registers its own entry holding the color being replaced, provided
                    // the manager has registration enabled at that moment.
                    target.setColor((Integer)data[0]);
                    break;
            }
        }

        @Override
        public String getActionName() {
            return this.actionName;
        }
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date date) {
        this.modifiedDate = date;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * The absolute value of sortOrder picks the key and its sign picks the direction. Any other
     * key, SORT_BY_NAME included, leaves the result at 0. Both strokes need a non-null date for
     * the chosen key, because compareTo is called on it.
     */
    public static Comparator<HighlighterModel> getComparator(final int sortOrder) {
        return new Comparator<HighlighterModel>() {
            @Override
            public int compare(HighlighterModel wall, HighlighterModel wallAnother) {
                int mapComparisonResult = 0;
                int ordering = Math.abs(sortOrder);
                switch (ordering) {
                    case SORT_BY_CREATED:
                        // The operands are reversed here. With sortOrder 2 the factor is -1, so an
                        // older stroke compared with a newer one gives -1 * 1 = -1 and the older
                        // stroke comes first. With sortOrder -2 the newer stroke comes first.
                        mapComparisonResult = wallAnother.createdDate.compareTo(wall.createdDate);
                        break;
                    case SORT_BY_MODIFIED:
                        // The operands are in natural order. With sortOrder 3, an older stroke
                        // gives -1 * -1 = 1, so the most recently modified stroke comes first.
                        // With sortOrder -3 the order is reversed.
                        mapComparisonResult = wall.modifiedDate.compareTo(wallAnother.modifiedDate);
                        break;
                }
                return (sortOrder > 0 ? -1 : 1) * mapComparisonResult;
            }
        };
    }

    /**
     * modifiedDate is set to the current time whether the flag is set or cleared. The two cases
     * differ only in the stored flag.
     */
    public void setModified(boolean modified) {
        this.modified = modified;
        if (modified) {
            modifiedDate = new Date();
        }
        setModifiedDate(new Date());
    }

    public Path getStrokePath() {
        return strokePath;
    }

    public void setStrokePath(Path strokePath) {
        this.strokePath = strokePath;
    }

    public Path getFillPath() {
        return fillPath;
    }

    public void setFillPath(Path fillPath) {
        this.fillPath = fillPath;
    }

    public UndoManager getUndoManager() {
        if (undoManager == null) {
            undoManager = new UndoManager();
            undoManager.registerUndoStackChangedNotification(this);
        }
        return undoManager;
    }

    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    public ArrayList<PointModel> getHighlighterPoints() {
        return highlighterPoints;
    }

    public void setHighlighterPoints(ArrayList<PointModel> highlighterPoints) {
        this.highlighterPoints = highlighterPoints;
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

    public void setCreatedDate(Date date) {
        this.createdDate = date;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getColor() {
        return color;
    }

    /**
     * An unchanged color returns early, so no undo entry is recorded for it. Otherwise the old
     * color is pushed before it is overwritten, which lets UndoEntry restore it. This needs a
     * non-null undoManager; the no-argument constructor does not set one, and fromJSON assigns it.
     */
    public void setColor(int color) {
        if (this.color == color) return;

        if (undoManager.isUndoRegistrationEnabled()) {
            undoManager.registerUndoWithTarget(new UndoEntry(this, "Set wall color", UndoEntry.setWallColor, this.color));
        }
        this.color = color;
    }

    public double getThickness() {
        return thickness;
    }

    /**
     * Throws on an empty point list. calculatePath, drawThumbnailToPath and offsetHighlighterBy
     * all read it, so each of them needs at least one point.
     */
    public PointModel getStartPoint() {
        return getHighlighterPoints().get(0);
    }

    public PointModel getEndPoint() {
        return getHighlighterPoints().get(getHighlighterPoints().size() - 1);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    /**
     * setModified(true) stamps modifiedDate first, and createdDate is copied from it, so a new
     * stroke starts with equal created and modified times.
     */
    public HighlighterModel(UndoManager undoManager) {
        identifier = JsonUtils.createIdentifier();
        setModified(true);
        this.createdDate = getModifiedDate();

        this.undoManager = undoManager;
        // A new stroke starts with the default color and an empty point list, so a point must be
        // added before the path is built.
        this.color = HighlighterModel.getDefaultHighlighterColor();
        this.strokePath = new Path();
        this.highlighterPoints = new ArrayList<>();
    }

    /**
     * Used by fromJSON, which fills in the remaining fields. Until then, identifier, dates and
     * highlighterPoints are null.
     */
    public HighlighterModel() {
        strokePath = new Path();
    }

    public void addPoint(PointModel point) {
        getHighlighterPoints().add(point);
    }

    @Override
    public void undoStackChangedNotification() {
    }


    /**
     * Each point except the last acts as a quadratic control point, and the curve ends at the
     * midpoint between that point and the next one. For example, points (0,0), (10,0) and (10,10)
     * give moveTo (0,0), then quadTo with control (0,0) to (5,0), then quadTo with control (10,0)
     * to (10,5), then lineTo (10,10). A single point adds only moveTo and a zero-length lineTo.
     */
    public void calculatePath() {
        // Without the reset, each rebuild would append to the previous stroke.
        strokePath.reset();
        strokePath.moveTo(getStartPoint().getX(), getStartPoint().getY());
        for (int i = 1; i <= getHighlighterPoints().size() - 1; i++) {
            float xc = (getHighlighterPoints().get(i).getX() + getHighlighterPoints().get(i - 1).getX()) / 2;
            float yc = (getHighlighterPoints().get(i).getY() + getHighlighterPoints().get(i - 1).getY()) / 2;
            strokePath.quadTo(getHighlighterPoints().get(i - 1).getX(), getHighlighterPoints().get(i - 1).getY(), xc, yc);
        }
        // straight segment to the last point
        strokePath.lineTo(getEndPoint().getX(), getEndPoint().getY());
    }

    /**
     * Appends the same curve as calculatePath to the caller's path without resetting it, so
     * several strokes can share one path. strokePath is left unchanged.
     */
    public void drawThumbnailToPath(Path strokePathToDraw) {

        strokePathToDraw.moveTo(getStartPoint().getX(), getStartPoint().getY());
        for (int i = 1; i <= getHighlighterPoints().size() - 1; i++) {
            float xc = (getHighlighterPoints().get(i).getX() + getHighlighterPoints().get(i - 1).getX()) / 2;
            float yc = (getHighlighterPoints().get(i).getY() + getHighlighterPoints().get(i - 1).getY()) / 2;
            strokePathToDraw.quadTo(getHighlighterPoints().get(i - 1).getX(), getHighlighterPoints().get(i - 1).getY(), xc, yc);
        }
        // straight segment to the last point
        strokePathToDraw.lineTo(getEndPoint().getX(), getEndPoint().getY());
    }

    /**
     * Measures the distance only to the stored points, not to the curve between them. It returns
     * true at the first point within margin (inclusive) and false for an empty list.
     */
    public boolean hitTest(CGPoint point, float margin) {
        for (PointModel p : getHighlighterPoints()) {
            if (MathUtils.DistanceBetweenPoints(point, p.getPosition()) <= margin) {
                return true;
            }
        }
        return false;
    }

    /**
     * The path is rebuilt first so the bounds match the current points. Android's computeBounds
     * includes control points, so the box can be larger than the drawn curve.
     */
    public RectF getHighlighterBounds() {
        calculatePath();

        RectF rect = new RectF();
        getStrokePath().computeBounds(rect, false);

        return rect;
    }

    /**
     * Missing dates are filled with the current time and kept on the model before being written as
     * RFC 3339 strings. Selection, paths and undo state are not saved, because the path is rebuilt
     * from the points on load. A JSONException leaves the object holding only the keys put so far.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("identifier", this.identifier);
            json.put("color", this.color);
            json.put("thickness", this.thickness);
            if (this.createdDate == null)
                this.createdDate = new Date();
            if (this.modifiedDate == null)
                this.modifiedDate = new Date();
            json.put("createdDate", JsonUtils.dateToRfc3339(this.createdDate));
            json.put("modifiedDate", JsonUtils.dateToRfc3339(this.modifiedDate));
            json.put("isDeleted", this.isDeleted);

            JSONArray jsonHighlighterPoints = new JSONArray();
            for (PointModel pointModel : getHighlighterPoints()) {
                jsonHighlighterPoints.put(pointModel.toJSON());
            }
            json.put("highlighterPoints", jsonHighlighterPoints);

        } catch (JSONException ex) {
            Log.e("NoteModel ", "JSONException ", ex);
        }
        return json;
    }

    /**
     * Returns null only for null input. A missing identifier or highlighterPoints throws inside
     * the try block, and because the exception is only logged, a partly filled model is returned.
     * Missing color falls back to the default, and missing thickness falls back to 0.
     */
    public static HighlighterModel fromJSON(JSONObject json, UndoManager undoManager, int projectVersion) {
        HighlighterModel highlighterModel = null;
        if(json != null) {
            try {
                highlighterModel = new HighlighterModel();
                highlighterModel.undoManager = undoManager;
                highlighterModel.identifier = json.getString("identifier");
                highlighterModel.createdDate = JsonUtils.dateFromRfc3339(json.optString("createdDate"));
                highlighterModel.modifiedDate = JsonUtils.dateFromRfc3339(json.optString("modifiedDate"));
                highlighterModel.setModifiedDate(highlighterModel.modifiedDate);
                highlighterModel.highlighterPoints = new ArrayList<>();
                highlighterModel.color = Colors.opaque(json.optInt("color", getDefaultHighlighterColor()));
                highlighterModel.thickness = json.optDouble("thickness", 0);

                JSONArray highlighterPoints = json.getJSONArray("highlighterPoints");
                PointModel pointModel;
                if (highlighterPoints != null) {
                    for (int i = 0; i < highlighterPoints.length(); i++) {
                        // Entries for which PointModel.fromJSON returns null are skipped, so one
                        // bad point does not stop the load.
                        pointModel = PointModel.fromJSON(highlighterPoints.optJSONObject(i), undoManager, projectVersion);
                        if(pointModel != null) {
                            highlighterModel.highlighterPoints.add(pointModel);
                        }
                    }
                }

                // The path is not built for fewer than two points. With no points, getStartPoint
                // would throw.
                if (highlighterModel.getHighlighterPoints().size() > 1) {
                    highlighterModel.calculatePath();
                }
            } catch (JSONException ex) {
                Log.e("HighlighterModel ", "JSONException ", ex);
            }
        }
        return highlighterModel;
    }

    @Override
    public int compareTo(HighlighterModel highlighter) {
        int mapComparisonResult = 0;
        int currZOrder = this.getZOrder();
        int passdZOrder = highlighter.getZOrder();
        if (currZOrder < passdZOrder)
            mapComparisonResult = -1;
        else if (currZOrder == passdZOrder)
            mapComparisonResult = 0;
        else
            mapComparisonResult = 1;

        return mapComparisonResult;
    }

    private int getZOrder() {
        int Zorder = 0;
        if (this.isSelected())
            Zorder = 1;
        return Zorder;
    }

    /**
     * Moves every point by (x, y) and then rebuilds the path from the moved points.
     */
    public void offsetHighlighterBy(float x, float y) {
        for (PointModel pointModel : highlighterPoints) {
            pointModel.setPosition(CGPoint.Make(pointModel.getX() + x, pointModel.getY() + y), true);
        }
        calculatePath();
    }

    public static final int highlighterColors[] = Colors.array();


    /**
     * @return Default highlighter color
     */
    public static int getDefaultHighlighterColor() {
        return 0xfffae42a;
    }
}
