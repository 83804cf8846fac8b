/*
 * Builds a one-page PDF from a thermal image of the selected project in the background and reports
 * it with a sticky broadcast. onHandleIntent localizes the context to the "language" extra and
 * asks the "CONTENT" factory for a "THERMAL" exporter. It reads export flags, finds the picture by
 * the "PlanId" extra, and names the file from the project name and the picture's thermal name, or
 * its plain name when the thermal name is null or empty. The exporter then opens the PDF, adds the
 * thermal page and finishes it. Fields hold the state of the current request and are reset or
 * overwritten for each intent.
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
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.pdf.PdfExport;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

public class GTCThermalPdfExportService extends IntentService {

    private static final String TAG = GTCThermalPdfExportService.class.getName();
    PictureModel picture;
    ProjectModel currentProject;

    protected AppSettings appSettings;
    private String mPlanId;

    boolean onlywalls;
    boolean isNotesExport, isTodosExport, quickskecthflag;
    boolean areas, angles, selfmeasured;

    private Paint paintFill;
    private Paint objFillPaint;

    private File pdfFile;
    private FileOutputStream mFileOutputStream;
    private PDF mPDF;

    private Context context;

    private Typeface boschBoldFont;
    private TextPaint paintText;

    PdfExport exportContent;
    private ExportSettings expSettings;
    AbstractFactory abstractContentFactory;


    public GTCThermalPdfExportService() {
        super("GTCThermalPdfExportService");
    }

    /**
     * Lets a subclass run the same handling on a worker thread with a different name.
     */
    public GTCThermalPdfExportService(String name) {
        super(name);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {        //PDF file name is ProjectName_pictureName
        // The output folder is the shared Pictures directory, the same place the picture export
        // writes to.
        File pdfFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        //Get Application context
        context = getApplicationContext();
        String lang = intent.getStringExtra("language");
        // The "language" extra must be set; a null value makes new Locale throw before any export
        // work.
        context = updateContext(context, lang);

        abstractContentFactory=FactoryProvider.getFactory("CONTENT");
        // A null factory makes the whole request a no-op, with neither a file nor a broadcast.
        if(abstractContentFactory!=null) {

            exportContent = abstractContentFactory.createExportContent("THERMAL",context);

            if (!pdfFolderPath.exists())
            {
                pdfFolderPath.mkdir();
            }

            Log.e("Service Started", "service");

            //Get Plan id information
            mPlanId = intent.getStringExtra("PlanId");
            quickskecthflag = intent.getBooleanExtra("QuickSketchFlag", false);

            expSettings = MeasuringMasterApp.getSettingsManager(MeasuringMasterApp.getActivity()).getExportSettings();
            // Only the notes and to-do flags reach the thermal page below; they are re-read on
            // every request.
            isNotesExport = expSettings.isExportNotes();
            isTodosExport = expSettings.isExportTodos();

            onlywalls = expSettings.isExportWallsWithObjects();
            areas = expSettings.isExportAreas();
            angles = expSettings.isExportAngles();
            selfmeasured = expSettings.isExportOnlySelfMeasured();

            objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            objFillPaint.setStyle(Paint.Style.FILL);
            objFillPaint.setAlpha(229); // 90%
            objFillPaint.setColor(Color.WHITE);

            //Get Current project
            currentProject = getCurrentProject();
            // Returning here sends no broadcast, so callers waiting for PROJECT_PDF_CREATED get
            // nothing.
            if (currentProject == null) {
                Log.e(TAG, "No current project found for PDF export");
                return;
            }

            //Get Plan details
            picture = currentProject.getPictureModelById(mPlanId);
            String pictureName = "";
            // The thermal name is preferred; an empty string counts like null and falls back to
            // getName(). Example: with a thermal name of "" and a name "Wall", pictureName becomes
            // "Wall".
            if(picture.getThermalName()!=null && !picture.getThermalName().isEmpty()) {
            // Either name is cut to 80 characters plus "...", so a 90-character thermal name
            // becomes 83 characters.
            pictureName = picture.getThermalName().length() > 80 ? picture.getThermalName().substring(0, 80) + "..." : picture.getThermalName();}
            else{
            pictureName = picture.getName().length() > 80 ? picture.getName().substring(0, 80) + "..." : picture.getName();
            }

            // mPDF is reset for each intent, so every request in the same service instance
            // creates a new PDF.
            mPDF = null;
            if (mPDF==null && currentProject != null) {
                try {
                    String pdfName = currentProject.getName();
                    pdfName = pdfName.length() > 80 ? pdfName.substring(0, 80) : pdfName;
                    // Non-word characters, including the spaces and the "..." dots, become "_";
                    // e.g. "Lab 1" and "IR-3" give "Lab_1_IR_3.pdf". A later export with the same
                    // names overwrites that file.
                    pdfFile = new File(pdfFolderPath, (pdfName + '_' + pictureName).trim().replaceAll("\\W", "_") + ".pdf");
                    // Opening the stream creates or truncates the file before any page is written.
                    mFileOutputStream = new FileOutputStream(pdfFile);
                    mPDF = new PDF(mFileOutputStream);

                } catch (FileNotFoundException e) {
                    // If creating the file or the PDF fails, mPDF stays null and the page step is
                    // skipped.
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);
                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while creating a new page ", e);
                }
            }


            // pageFailed stays false when mPDF was never created, so in that case only
            // pdfFile.exists() decides whether the broadcast goes out.
            boolean pageFailed = false;
            if (mPDF!=null) {
                try {
                    exportContent.openDocument(pdfFile, mPDF);
                    // The last two arguments carry the notes and to-do export flags.
                    exportContent.addThermalImagePage(mPDF, picture, context, false, null, null, 1, isNotesExport, isTodosExport);
                } catch (Exception e) {
                    pageFailed = true;
                    Log.e(TAG, "PDF Exception while adding the thermal image page ", e);
                } finally {
                    // finishDocument runs whether or not addThermalImagePage threw, closing the
                    // document in both cases.
                    exportContent.finishDocument();
                }
            }

            if (!pageFailed && pdfFile.exists())
            {
                Intent pdf = new Intent("PROJECT_PDF_CREATED");
                pdf.putExtra("PROJECT_NAME",currentProject.getName());
                pdf.putExtra("PDF_FILE_PATH",pdfFile.getAbsolutePath());
                // Sticky, so a receiver registered after the export still gets the project name
                // and absolute file path.
                sendStickyBroadcast(pdf);
            }else
            {
                Log.e(TAG,"pdfFile doesnot exists ");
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
     * Get the currently selected project
     *
     * @return The current selected project
     */
    private ProjectModel getCurrentProject() {
        // Looks up the project by the id selected in the application and keeps it in the
        // currentProject field.
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity()).getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Updates context and configuration for supporting alternate locales
     *
     * @param context    The context to wrap up
     * @param localeName The locale to use
     * @return The configuration context
     */
    private Context updateContext(Context context, String localeName) {
        Configuration deviceCfg = getApplicationContext().getResources().getConfiguration();
        // Only the locale of a copy of the device configuration changes, so the device's own
        // settings stay as they were.
        Configuration cfg = new Configuration(deviceCfg);
        cfg.setLocale(new Locale(localeName));

        return context.createConfigurationContext(cfg);
    }

}
