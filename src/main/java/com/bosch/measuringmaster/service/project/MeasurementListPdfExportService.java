/*
 * Creates a PDF of the selected project's measurement list and announces the finished file with a
 * sticky broadcast. onHandleIntent builds a context in the locale named by the "language" extra
 * and asks the factory for the measurement-list exporter. It fetches the project through
 * getCurrentProject and opens an output stream in the public Pictures directory. The exporter then
 * opens, fills and finishes the document in that order. IntentService handles queued intents one
 * at a time on a single worker thread, so the fields are overwritten for each request instead of
 * being shared by concurrent calls.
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

public class MeasurementListPdfExportService extends IntentService {
    private static final String TAG = MeasurementListPdfExportService.class.getSimpleName();
    /**
     * Target file of the current request; it is set back to null when adding the list fails, which
     * is what stops the broadcast.
     */
    private File pdfFile;
    private FileOutputStream mFileOutputStream;
    private Paint paintFill, objFillPaint;
    private Typeface boschBoldFont;
    private TextPaint paintText;
    /**
     * pdfjet document writing into mFileOutputStream; non-null means the output file could be
     * opened.
     */
    private com.pdfjet.PDF mPDF;

    Context context;
    private ProjectModel currentProject;
    PdfExport exportContent;
    private ExportSettings expSettings;

    public MeasurementListPdfExportService(String name) {
        super(name);
    }

    /**
     * Android creates services through this no-argument constructor; the string only names the
     * worker thread.
     */
    public MeasurementListPdfExportService() {
        super("MeasurementListPdfExportService");
    }

    AbstractFactory abstractContentFactory;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Resolved first; it is created later with a single-level mkdir only when it does not
        // already exist.
        File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        context = getApplicationContext();
        String language = intent.getStringExtra("language");
        // The localized context is the one handed to the exporter and used for resource lookups,
        // so the list title in the file name follows the requested language; a missing extra makes
        // new Locale(null) throw a NullPointerException.
        context = updateContext(context, language);
        // When the factory has no content factory, the whole export is skipped without a log entry
        // or broadcast.
        abstractContentFactory = FactoryProvider.getFactory("CONTENT");
        if (abstractContentFactory != null) {
            exportContent = abstractContentFactory.createExportContent("MEASUREMENT_LIST", context);
            if (!pictureDir.exists()) {
                pictureDir.mkdir();
            }

            currentProject = this.getCurrentProject();
            Log.e("Service Started", "service");
            expSettings = MeasuringMasterApp.getSettingsManager(MeasuringMasterApp.getActivity()).getExportSettings();

            objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            objFillPaint.setStyle(Paint.Style.FILL);
            objFillPaint.setAlpha(229);
            objFillPaint.setColor(Color.WHITE);

            // mPDF and pdfFile are fields, so they are cleared here and each intent handled by the
            // same service instance gets a new document object.
            mPDF = null;
            pdfFile = null;
            if (mPDF == null && currentProject != null) {
                try {
                    String projectName = currentProject.getName();
                    // Only the first 80 characters of the project name are used, e.g. a
                    // 100-character name keeps characters 0 to 79.
                    if (projectName.length() > 80) {
                        projectName = projectName.substring(0, 80);
                    }
                    // Only the localized title goes through replaceAll("\\W", "_"); the project
                    // name is used as it is.
                    pdfFile = new File(pictureDir, projectName + "_" + context.getResources().getString(R.string.measurement_list).replaceAll("\\W", "_") + ".pdf");
                    // FileOutputStream replaces an existing file with the same name, so a repeated
                    // export overwrites the previous PDF.
                    mFileOutputStream = new FileOutputStream(pdfFile);
                    mPDF = new com.pdfjet.PDF(mFileOutputStream);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);
                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while creating a new page ", e);
                }
            }
            // finishDocument runs even when adding the list fails, so the file is still closed and
            // a partial PDF may exist, but it is not broadcast below.
            if ((mPDF != null)) {
                try {
                    exportContent.openDocument(pdfFile, mPDF);
                    exportContent.addMeasurementList(mPDF, context, false, null, null, 1, currentProject);

                } catch (Exception ex) {
                    Log.e(TAG, "PDF Exception while adding the measurement list ", ex);
                    // Clearing the field suppresses the broadcast for this request.
                    pdfFile = null;
                } finally {
                    exportContent.finishDocument();
                }
            }
            // The broadcast depends on the file existing and the measurement list being added. The
            // extra MEASUREMENT_LIST_SINGLE_EXPORT tells receivers this came from the single list
            // export.
            if (pdfFile != null && pdfFile.exists()) {
                Intent broadcastIntent = new Intent("PROJECT_PDF_CREATED");
                broadcastIntent.putExtra("PROJECT_NAME", currentProject.getName());
                broadcastIntent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                broadcastIntent.putExtra("MEASUREMENT_LIST_SINGLE_EXPORT", true);
                broadcastIntent.putExtra("PDF_FILE_NAME", pdfFile.getName());
                Log.d(TAG, "onHandleIntent: " + pdfFile.getAbsolutePath());
                // A sticky broadcast stays available to receivers that register after it was sent.
                sendStickyBroadcast(broadcastIntent);

            } else {
                Log.e(TAG, "pdfFile doesnot exists ");
            }
            android.graphics.Typeface.createFromAsset(context.getAssets(), "fonts/bosan03l.ttf");
            boschBoldFont = android.graphics.Typeface.createFromAsset(context.getAssets(), "fonts/bosan06l.ttf");
            paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paintText.setTypeface(boschBoldFont);
            paintText.setTextAlign(android.graphics.Paint.Align.LEFT);
            paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintFill.setStyle(Paint.Style.FILL);
        }
    }


    /**
     * Reads the app-wide selected project id at call time and also stores the result in the field,
     * which the broadcast code reads later.
     */
    private ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Copies the app's current configuration so that everything except the locale stays the same;
     * createConfigurationContext returns a new context and leaves the service's own context
     * unchanged.
     */
    private Context updateContext(Context context, String language) {
        Configuration oldConfig = getApplicationContext().getResources().getConfiguration();
        Configuration newConfig = new Configuration(oldConfig);
        newConfig.setLocale(new Locale(language));
        return context.createConfigurationContext(newConfig);
    }
}
