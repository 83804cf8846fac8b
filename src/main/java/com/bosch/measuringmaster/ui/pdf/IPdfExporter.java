/*
 * Declares the export operations that build a PDF from ExportSettings, optionally with string
 * lists for material or cut data, render it through an IPdfRenderer and pass it on from an
 * Activity.
 */
package com.bosch.measuringmaster.ui.pdf;

import android.app.Activity;

import com.bosch.measuringmaster.settings.ExportSettings;

import java.util.ArrayList;

public interface IPdfExporter {
    void exportPdfMaterial(ExportSettings exportSettings);

    void exportPdf(ExportSettings exportSettings);

    /**
     * Takes the cut-list data as separate string lists plus three Boolean flags that switch
     * off-cut, cut-direction and data sections on or off.
     */
    void exportPdf(Activity activity, ExportSettings exportSettings,
            ArrayList<String> titleModus, ArrayList<String> originalValue,
            ArrayList<String> units, ArrayList<String> sizeAsDataRefires,
            ArrayList<String> Cutdirections,
            ArrayList<String> NumberOfOutOfCuts, ArrayList<String> maxCount,
            Boolean showOffcuts, Boolean showCutDirections,
            Boolean showDataRefires, ArrayList<String> project,
            ArrayList<String> floor, ArrayList<String> room);

    boolean renderPdf(IPdfRenderer pdfRenderer, ExportSettings exportSettings);

    /**
     * The isProjectExport flag lets one call cover both a single material list and a list within a
     * project export.
     */
    boolean renderPdfMaterial(IPdfRenderer pdfRenderer,
            ExportSettings exportSettings, ArrayList<String> materials,
            ArrayList<String> listQuantity, ArrayList<String> listUnit,
            boolean isProjectExport);

    boolean sendPdf(Activity activity, IPdfRenderer pdfRenderer);
}
