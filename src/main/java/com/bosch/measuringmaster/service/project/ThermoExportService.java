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

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.pdf.PdfExport;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Creating the PDF of a single thermo
 */

public class ThermoExportService extends IntentService {

    private static final String TAG = "com.bosch.measuringmaster.service.project.GLMPicturePdfExportService";
    private File pdfFile;
    private FileOutputStream mFileOutputStream;
    private Paint paintFill, objFillPaint;
    private Typeface boschBoldFont;
    private TextPaint paintText;
    private com.pdfjet.PDF mPDF;
    /**
     * Id of the thermo to export, taken from the "PlanId" extra on every request.
     */
    private String mPlanId;


    private Context context;
    AbstractFactory abstractContentFactory;
    ProjectModel currentProject;
    PdfExport exportContent;
    private ExportSettings expSettings;
    /**
     * Read from the "QuickSketchFlag" extra, defaulting to false.
     */
    boolean    quickskecthflag;
    ThermoModel thermo ;
    protected AppSettings appSettings;
    boolean isNotesExport;
    boolean isTodosExport;

    /**
     * Export flags reloaded from ExportSettings on every request.
     */
    boolean
            selfmeasured,
            onlywalls,
            areas,
            angles;

    public ThermoExportService() {
        super("ThermoExportService");
    }

    public ThermoExportService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        context = getApplicationContext();
        String language = intent.getStringExtra("language");
        // A missing "language" extra makes new Locale(null) throw a NullPointerException.
        context = updateContext(context, language);
        abstractContentFactory = FactoryProvider.getFactory("CONTENT");
        // When the factory has no content factory, nothing is exported or broadcast.
        if (abstractContentFactory != null) {
            exportContent = abstractContentFactory.createExportContent("THERMO", context);
            if (!pictureDir.exists()) {
                pictureDir.mkdir();
            }


            Log.e("Service Started", "service");
            mPlanId = intent.getStringExtra("PlanId");
            quickskecthflag = intent.getBooleanExtra("QuickSketchFlag", false);
            expSettings = MeasuringMasterApp.getSettingsManager(MeasuringMasterApp.getActivity()).getExportSettings();
            isNotesExport = expSettings.isExportNotes();
            isTodosExport = expSettings.isExportTodos();

            onlywalls = expSettings.isExportWallsWithObjects();
            areas = expSettings.isExportAreas();
            angles = expSettings.isExportAngles();
            selfmeasured = expSettings.isExportOnlySelfMeasured();
            objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            objFillPaint.setStyle(Paint.Style.FILL);
            objFillPaint.setAlpha(229);
            objFillPaint.setColor(Color.WHITE);
            currentProject = this.getCurrentProject();
            // Returning here means no file is created and no broadcast is sent.
            if (currentProject == null) {
                Log.e(TAG, "No current project found for PDF export");
                return;
            }

                // thermo is used before any null check, so an unknown plan id throws here.
                thermo = currentProject.getThermoById(mPlanId);
                // Names longer than 80 characters are cut to 80 and get "..." appended; the dots
                // later turn into underscores.
                String thermoName = thermo.getName();
                if (thermo.getName().length() > 80) {
                    thermoName = thermo.getName().substring(0, 80) + "...";
                }
                // Each intent gets its own document, also when the service instance handles several.
                mPDF = null;
                if (mPDF == null && currentProject != null) {
                    try {
                        String projectName = currentProject.getName();
                        // The project name is cut to 80 characters without a suffix, so the base
                        // name is at most 80 + 1 + 83 = 164 characters before ".pdf".
                        if (projectName.length() > 80) {
                            projectName = projectName.substring(0, 80);
                        }
                        // trim acts on the joined string, so only spaces at the start of the
                        // project name or the end of the thermo name are removed; the remaining
                        // non-word characters become "_".
                        pdfFile = new File(pictureDir, (projectName + "_" + thermoName).trim().replaceAll("\\W", "_") + ".pdf");
                        // An existing file with the same name is overwritten.
                        mFileOutputStream = new FileOutputStream(pdfFile);
                        mPDF = new com.pdfjet.PDF(mFileOutputStream);
                    } catch (FileNotFoundException e) {
                        Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);
                    } catch (Exception e) {
                        Log.e(TAG, "PDF Exception while creating a new page ", e);
                    }
                }
                // finishDocument runs in finally, so the file is closed even when building the
                // page fails. That exception is logged and the file is removed.
                if ((mPDF != null)) {
                    boolean pageFailed = false;
                    try {
                        exportContent.openDocument(pdfFile, mPDF);
                        exportContent.addThermoPage(mPDF, thermo,context,false,null,null,1,isNotesExport,isTodosExport);
                    } catch (Exception ex) {
                        Log.e(TAG, "PDF Exception while adding the thermo page ", ex);
                        pageFailed = true;
                    } finally {
                        exportContent.finishDocument();
                    }
                    // The deletion runs after finishDocument, so the output is already closed when
                    // the file is removed.
                    if (pageFailed && pdfFile != null) {
                        pdfFile.delete();
                    }
                }
                // Also false after a failed page build, because the file was deleted above.
                if (pdfFile.exists()) {
                    Intent broadcastIntent = new Intent("PROJECT_PDF_CREATED");
                    broadcastIntent.putExtra("PROJECT_NAME", currentProject.getName());
                    broadcastIntent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                    sendStickyBroadcast(broadcastIntent);
                } else {
                    Log.e(TAG, "pdfFile doesnot exists ");
                }
            Typeface.createFromAsset(context.getAssets(), "fonts/bosan03l.ttf");
            boschBoldFont = android.graphics.Typeface.createFromAsset(context.getAssets(), "fonts/bosan06l.ttf");
            paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paintText.setTypeface(boschBoldFont);
            paintText.setTextAlign(android.graphics.Paint.Align.LEFT);
            paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintFill.setStyle(Paint.Style.FILL);
        }
    }


    /**
     * Reads the selected project id at call time and keeps the result in the field.
     */
    private ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Copies the current configuration and changes only its locale, returning a new context for
     * localized resources.
     */
    private Context updateContext(Context context, String language) {
        Configuration oldConfig = getApplicationContext().getResources().getConfiguration();
        Configuration newConfig = new Configuration(oldConfig);
        newConfig.setLocale(new Locale(language));
        return context.createConfigurationContext(newConfig);
    }
}
