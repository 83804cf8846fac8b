/*
 * Runs in the background to render one area calculation of the selected project into a PDF in the
 * public Pictures directory, then announces the finished file with a sticky broadcast.
 * onHandleIntent does the whole job on the IntentService worker thread. It builds a context in the
 * requested language, finds the project through the app's project manager and the calculator by
 * the intent's "PlanId" extra, and opens a file stream wrapped in a pdfjet PDF. The content
 * exporter from the "CONTENT" factory then fills the document, and its openDocument,
 * addAreaCalculation and finishDocument calls run in that order on one PDF object.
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

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.pdf.PdfExport;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

public class AreaCalculatorExportService extends IntentService {
    private static final String TAG = AreaCalculatorExportService.class.getSimpleName();
    /**
     * Reset to null on every request, so a failed lookup cannot reuse the calculator from an
     * earlier intent.
     */
    CalculatorModel calculator = null;
    PdfExport exportContent;
    AbstractFactory abstractContentFactory;
    Context context;
    private PDF mPDF;
    private File pdfFile;
    private ProjectModel currentProject;
    private Paint objFillPaint;
    private FileOutputStream mFileOutputStream;
    /**
     * Display name of the calculator, also used as the second half of the file name.
     */
    private String calculatorName = null;
    private ExportSettings expSettings;
    private Typeface boschBoldFont;
    private TextPaint paintText;
    private Paint paintFill;

    /**
     * Lets a caller choose the worker thread name; the platform creates services through the
     * no-argument constructor below.
     */
    public AreaCalculatorExportService(String name) {
        super(name);
    }

    public AreaCalculatorExportService() {
        super("AreaCalculatorExportService");
    }

    /**
     * Returns a copy of mContext whose resources use the given language. It clones the application
     * configuration and replaces only its locale, so strings the exporter loads through this
     * context come out in that language.
     */
    private Context updateContext(Context mContext, String lang) {

        Configuration config = getApplicationContext().getResources().getConfiguration();
        Configuration newConfig = new Configuration(config);
        newConfig.setLocale(new Locale(lang));
        return mContext.createConfigurationContext(newConfig);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The Pictures directory is created below if it is missing, with mkdir, which makes only
        // the last path level.
        File exportDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        context = getApplicationContext();
        String language = intent.getStringExtra("language");
        context = updateContext(context, language);
        // If there is no "CONTENT" factory, the request does nothing at all, not even an error
        // broadcast.
        abstractContentFactory = FactoryProvider.getFactory("CONTENT");
        if (abstractContentFactory != null) {
            exportContent = abstractContentFactory.createExportContent("AREA_CALC", context);

            if (!exportDir.exists()) {
                exportDir.mkdir();
            }
            currentProject = getCurrentProject();
            Log.e("Service Started", "service");
            String calId = intent.getStringExtra("PlanId");
            // The project comes from the app-wide selected project id, not from anything in the
            // intent.
            currentProject = getCurrentProject();
            calculator = null;
            if (null != currentProject) {
                calculator = currentProject.getCalculatorById(calId);
            }
            // Without a calculator the request ends with only a log entry and sends no broadcast.
            if (calculator == null) {
                Log.e(TAG, "calculator not found");
                return;
            }

            // A 100-character name becomes its first 80 characters plus "...", 83 characters in
            // all.
            if (calculator.getName().length() > 80) {
                calculatorName = calculator.getName().substring(0, 80) + "...";
            }
            else {
                calculatorName = calculator.getName();
            }
            expSettings = MeasuringMasterApp.getSettingsManager(MeasuringMasterApp.getActivity()).getExportSettings();
            objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            objFillPaint.setStyle(Paint.Style.FILL);
            objFillPaint.setAlpha(229);
            objFillPaint.setColor(Color.WHITE);
            // Cleared per request so the block below always builds a fresh PDF and file instead of
            // reusing fields from the previous intent.
            mPDF = null;
            pdfFile = null;
            // Create a new PDF file object if there is no current object
            if (mPDF == null && currentProject != null) {
                try {
                    //Store projectName
                    String projectName = currentProject.getName();
                    // Unlike the calculator name, the project name is cut to 80 characters without
                    // an ellipsis.
                    if (projectName.length() > 80) {
                        projectName = projectName.substring(0, 80);
                    }
                    // Every character outside ASCII letters, digits and underscore becomes an
                    // underscore, including spaces, dots, slashes and accented letters. For
                    // example, project "My flat" and calculator "Room 1" give
                    // "My_flat_Room_1.pdf". An existing file with that name is overwritten by the
                    // FileOutputStream.
                    String fileName = (projectName + "_" + calculatorName).trim().replaceAll("\\W", "_") + ".pdf";

                    pdfFile = new File(exportDir, fileName);

                    mFileOutputStream = new FileOutputStream(pdfFile);
                    mPDF = new PDF(mFileOutputStream);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);

                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while creating a new page ", e);
                }
            }


            //Generate PDF report for the area calculation.
            if (null != mPDF) {
                // A failure while writing content is logged and the file is not announced, but
                // finishDocument still runs so the document is closed either way.
                try {
                    exportContent.openDocument(pdfFile, mPDF);
                    exportContent.addAreaCalculation(mPDF, calculator, context, false, null, null, 1);
                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while adding the area calculation ", e);
                    pdfFile = null;
                } finally {
                    exportContent.finishDocument();
                }
            }
            // The broadcast needs the file to be written in full; the sticky broadcast stays
            // available to receivers registered later.
            if (pdfFile != null && pdfFile.exists()) {
                // Receivers match the "PROJECT_PDF_CREATED" action and read the project name and
                // the absolute file path from the extras.
                Intent generatedPDFIntent = new Intent("PROJECT_PDF_CREATED");
                generatedPDFIntent.putExtra("PROJECT_NAME", currentProject.getName());
                generatedPDFIntent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                sendStickyBroadcast(generatedPDFIntent);
            } else {
                Log.e(TAG, "pdfFile doesnot exists ");
            }

            boschBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/bosan06l.ttf");

            paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            paintText.setTypeface(boschBoldFont);
            paintText.setTextAlign(Paint.Align.LEFT);

            paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintFill.setStyle(Paint.Style.FILL);

        }

    }

    /**
     * Looks up the project whose id the app marks as selected, through the project manager bound
     * to the app's current activity. It stores the result in currentProject as well as returning
     * it, and callers treat null as no project.
     */
    private ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                .getProjectById(MeasuringMasterApp.getSelectedprojID());

        return currentProject;

    }

}
