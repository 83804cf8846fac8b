/*
 * Callback contract a plan drawing view uses to tell its host about mode changes, touch enabling,
 * which wall, object, note, wall angle or measure line is selected, drag progress and scroll
 * speed.
 */
package com.bosch.measuringmaster.ui.view;

import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.MeasureLineModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.WallAngleModel;
import com.bosch.measuringmaster.model.WallModel;

public interface DrawPlanViewDelegate {
    void setPlanActionMode(PlanActionMode mode);
    void setActionMode(PlanActionMode mode);
    void onUserTouchEnable(boolean userTouchEnable);
    /**
     * The previous selection comes first and the new one second.
     */
    void onSelectedWallChanged(WallModel oldWall, WallModel newWall);
    void onSelectedPlanObjectChanged(PlanObjectModel oldPlanObject, PlanObjectModel newPlanObject);
    void onSelectedObjectChanged(ObjectModel newObject);
    /**
     * Unlike the wall and plan object callbacks, the new note comes first and the previous one
     * second.
     */
    void onSelectedNoteChanged(NoteModel newNote, NoteModel previousNote);
    void onSelectedWallAngleChanged(WallAngleModel wallAngleModel);
    void onSelectedMeasureLineChanged(MeasureLineModel measureLineModel);
    void onDragStarted();
    void onDragging();
    void onDragEnded();
    void doScrolling(float speed);
    void endScrolling(float speed);
}
