/*
 * Declares a page-by-page PDF writer: callers add pages for pictures, plans, projects, thermo
 * images, walls or material lists, then call close and read the result from getPdfFile. Each add
 * method returns a boolean that reports whether its page was produced.
 */
package com.bosch.measuringmaster.ui.pdf;

import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.settings.ExportSettings;

import java.io.File;
import java.util.ArrayList;

public interface IPdfRenderer {

    public abstract boolean addPictureplan(PictureModel pictureplan,
            ExportSettings exportSettings, float customScale);

    public abstract boolean addPlanPage(PlanModel plan,
            ExportSettings exportSettings, float customScale);

    public abstract boolean addProjectPage(ProjectModel mModel);

    /**
     * Unlike the other add methods, this one declares a checked Exception, so callers must catch
     * or rethrow it.
     */
    public abstract boolean addThermoModel(ThermoModel model,
            ExportSettings exportSettings, float customScale) throws Exception;

    /**
     * In PdfRendererBitmap this flushes the document and then closes its file stream, so the file
     * from getPdfFile is complete only after this call.
     */
    public abstract void close();

    public abstract File getPdfFile();

    /**
     * The is_last_page flag tells the renderer whether further wall pages follow.
     */
    public abstract boolean addUnAttachedWall(WallModel wall,
            ExportSettings exportSettings, float custom_scale,
            boolean is_last_page);

    public abstract boolean addMaterialcalculator(
            ExportSettings exportSettings, float custom_scale,
            ArrayList<String> materials, ArrayList<String> listQuantity,
            ArrayList<String> listUnit, boolean addProjectDetails);

}
