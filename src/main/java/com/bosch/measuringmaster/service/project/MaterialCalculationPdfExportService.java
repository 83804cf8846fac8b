/*
 * Builds a material-calculation PDF for the selected project and announces it with a sticky
 * broadcast. onHandleIntent first makes a context localized to the language extra and gets an
 * export helper from the CONTENT factory. It then opens a stream to a file in the public Pictures
 * directory, named from the project name and a localized title. The selectedPlans and
 * selectedWalls id lists go to addMaterialCalculator, and finishDocument runs whenever a PDF was
 * opened. PROJECT_PDF_CREATED is sent only when the file exists and adding content threw nothing.
 */
package com.bosch.measuringmaster.service.project;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.pdf.PdfExport;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class MaterialCalculationPdfExportService extends IntentService {

    private static final String TAG = "MaterialCalculationPdfExportService";

    /**
     * Set by getCurrentProject from the app's selected project id; null when no project matches,
     * in which case no PDF is created.
     */
    private ProjectModel currentProject;
    /**
     * After onHandleIntent starts this holds the language-localized context, so strings and assets
     * resolve in the requested language.
     */
    Context context;
    private Typeface boschBoldFont;

    private TextPaint paintText;
    private Paint paintFill;
    private Paint objFillPaint;
    private ExportSettings expSettings;

    /**
     * Cleared when adding content fails, which is how the broadcast step below tells success from
     * failure.
     */
    private File pdfFile;
    private FileOutputStream mFileOutputStream;
    private PDF mPDF;

    private String mWallId;
    private ArrayList<String> selectedPlanIds;
    private ArrayList<String> selectedWallIds;
    AbstractFactory abstractContentFactory;
    PdfExport exportContent;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public MaterialCalculationPdfExportService(String name) {
        super(name);
    }

    public MaterialCalculationPdfExportService() {
        super("MaterialCalculationPdfExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Create and save the PDF in the public pictures directory
        File path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        context = getApplicationContext();
        String language = intent.getStringExtra("language");
        // For example, a language of "de" makes the file title below resolve from German
        // resources.
        context = updateContext(context,language);

        // With no CONTENT factory the whole method does nothing and sends no broadcast.
        abstractContentFactory = FactoryProvider.getFactory("CONTENT");
        if (abstractContentFactory != null) {

            exportContent = abstractContentFactory.createExportContent("MATERIAL_CALC", context);
            // mkdir creates only the last path segment, not missing parents.
            if (!path.exists()) {
                path.mkdir();
            }

            currentProject = getCurrentProject();

            Log.e("Service Started", "service");

            // These lists are passed unchanged to addMaterialCalculator and select which plans and
            // walls are included.
            selectedPlanIds = intent.getStringArrayListExtra("selectedPlans");
            selectedWallIds = intent.getStringArrayListExtra("selectedWalls");

            expSettings = MeasuringMasterApp.getSettingsManager(MeasuringMasterApp.getActivity()).getExportSettings();

            objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            objFillPaint.setStyle(Paint.Style.FILL);
            objFillPaint.setAlpha(229);
            objFillPaint.setColor(Color.WHITE);

            // An IntentService keeps one instance while intents are queued, so the document and
            // file of an earlier intent are cleared before a new one is created.
            mPDF = null;
            pdfFile = null;
            if (mPDF == null) {
                try {
                    if (currentProject != null) {
                        String projectName = currentProject.getName();
                        // Long names are cut to their first 80 characters; a 95-character name
                        // keeps characters 0 to 79.
                        if (projectName.length() > 80) {
                            projectName = projectName.substring(0, 80);
                        }
                        // Characters outside letters, digits and underscore in the localized title
                        // become underscores, so "Material calculation" gives
                        // "Material_calculation". The project name part is used as is.
                        pdfFile = new File(path, projectName + "_" +
                                context.getResources().getString(R.string.material_calcualtion).replaceAll("\\W", "_") + ".pdf");
                        mFileOutputStream = new FileOutputStream(pdfFile);
                        // The PDF writes into this stream, which must exist before openDocument.
                        mPDF = new PDF(mFileOutputStream);
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);
                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while creating a new page ", e);
                }
            }
            if (mPDF != null) {
                try {
                    // openDocument must precede addMaterialCalculator, and finishDocument must
                    // follow it.
                    exportContent.openDocument(pdfFile, mPDF);
                    exportContent.addMaterialCalculator(mPDF, selectedPlanIds, selectedWallIds, context, false,
                            null, null, 1, currentProject);


                } catch (Exception ex) {
                    Log.e(TAG, "PDF Exception while adding material calculation content ", ex);
                    pdfFile = null;
                } finally {
                    // Runs in finally so the document is finished even when adding content throws.
                    exportContent.finishDocument();
                }
            }

            // pdfFile is cleared when adding content fails, so a partly written file is not announced.
            if (pdfFile != null && pdfFile.exists()) {
                Intent pdfBroadcast = new Intent("PROJECT_PDF_CREATED");
                pdfBroadcast.putExtra("PROJECT_NAME", currentProject.getName());
                pdfBroadcast.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                // A sticky broadcast stays available after delivery, so a receiver registered
                // later still gets the last created file.
                sendStickyBroadcast(pdfBroadcast);
            } else {
                Log.e(TAG, "pdfFile doesnot exists ");
            }
            Typeface.createFromAsset(context.getAssets(), "fonts/bosan03l.ttf");
            boschBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/bosan06l.ttf");

            paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paintText.setTypeface(boschBoldFont);
            paintText.setTextAlign(Paint.Align.LEFT);

            paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintFill.setStyle(Paint.Style.FILL);
        }


    }

    /**
     * Stores the looked-up project in the field as well as returning it.
     */
    private ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp
                .getProjectManager(MeasuringMasterApp.getActivity())
                .getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * A copy of the current configuration is given the new locale, so the application's own
     * configuration stays unchanged; only the returned context resolves resources in that
     * language.
     */
    private Context updateContext(Context context, String language) {
        Configuration currentConfig = getApplicationContext().getResources().getConfiguration();
        Configuration configuration = new Configuration(currentConfig);
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }

}
