/*
 * Builds a one-page PDF for one picture of the selected project on the service's worker thread,
 * then announces the file with a sticky broadcast. onHandleIntent wraps the application context in
 * the locale from the "language" extra and gets a "PICTURE" exporter from the "CONTENT" factory.
 * It reads the export flags and finds the picture by the "PlanId" extra in the project from
 * getCurrentProject. It then opens a FileOutputStream in the public Pictures directory, wraps it
 * in a PDF, and has the exporter open, fill and finish the document. All per-request state lives
 * in fields, which IntentService uses from one worker thread, one intent at a time.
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

public class GLMPicturePdfExportService extends IntentService {

    private static final String TAG = GLMPicturePdfExportService.class.getName();
    PictureModel picture;
    ProjectModel currentProject;

    protected AppSettings appSettings;
    private String mPlanId;

    boolean onlywalls;
    /**
     * These flags are reloaded from ExportSettings on each request; isNotesExport and
     * isTodosExport decide whether notes and to-dos go onto the picture page.
     */
    boolean isNotesExport, isTodosExport, quickskecthflag;
    boolean areas, angles, selfmeasured;

    private Paint paintFill;
    private Paint objFillPaint;

    private File pdfFile;
    private FileOutputStream mFileOutputStream;
    /**
     * The PDF writes into mFileOutputStream, so the stream and the document are created together
     * for each request.
     */
    private PDF mPDF;

    private Context context;

    private Typeface boschBoldFont;
    private TextPaint paintText;

    PdfExport exportContent;
    private ExportSettings expSettings;
    AbstractFactory abstractContentFactory;


    /**
     * The name given to IntentService names its worker thread.
     */
    public GLMPicturePdfExportService() {
        super("GLMPicturePdfExportService");
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onHandleIntent(Intent intent) {        //PDF file name is ProjectName_pictureName
        // Files land directly in the shared Pictures folder, named from the project and picture
        // names.
        File pdfFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        //Get Application context
        context = getApplicationContext();
        String lang = intent.getStringExtra("language");
        // The "language" extra must be present, because new Locale(null) throws a
        // NullPointerException before any file is touched.
        context = updateContext(context, lang);

        abstractContentFactory=FactoryProvider.getFactory("CONTENT");
        // Without a factory the request does nothing, and no broadcast is sent.
        if(abstractContentFactory!=null)
        {

            exportContent=abstractContentFactory.createExportContent("PICTURE",context);

            if (!pdfFolderPath.exists())
            {
                // mkdir creates only the last folder level; if it fails, the FileOutputStream
                // below throws FileNotFoundException, which is logged.
                pdfFolderPath.mkdir();
            }

            Log.e("Service Started", "service");

            //Get Plan id information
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
            objFillPaint.setAlpha(229); // 90%
            objFillPaint.setColor(Color.WHITE);


            //Get Current project
            currentProject = getCurrentProject();
            // With no selected project the request ends here, and listeners receive no broadcast.
            if (currentProject == null)
            {
                Log.e(TAG, "No current project found for PDF export");
                return;
            }

            //Get Plan details
            picture = currentProject.getPictureModelById(mPlanId);

            // Names longer than 80 characters are cut to 80 and get "..." appended, so a
            // 100-character name becomes 83 characters. The "PlanId" must match a picture in the
            // project.
            String pictureName = picture.getName().length() > 80 ? picture.getName().substring(0, 80) + "..." : picture.getName();

            // mPDF is a field; it is cleared here so each request creates its own document.
            mPDF = null;
            if (mPDF==null && currentProject != null)
            {
                try
                {
                    String pdfName = currentProject.getName();
                    pdfName = pdfName.length() > 80 ? pdfName.substring(0, 80) : pdfName;
                    // Example: project "Site A" and picture "Door #2" give "Site A_Door #2", and
                    // each non-word character becomes "_", giving "Site_A_Door__2.pdf". The dots
                    // of a truncated "..." also become underscores, and the same pair of names
                    // reuses the same file.
                    pdfFile = new File(pdfFolderPath, (pdfName + '_' + pictureName).trim().replaceAll("\\W", "_") + ".pdf");
                    mFileOutputStream = new FileOutputStream(pdfFile);
                    mPDF = new PDF(mFileOutputStream);
                }
                catch (FileNotFoundException e)
                {
                    // On failure mPDF stays null, so the export block is skipped and no broadcast
                    // is sent.
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "PDF Exception while creating a new page ", e);
                }
            }

            // Set only after addPicturePage returns, so a failing exporter leaves it false.
            boolean pageWritten = false;
            if (mPDF!=null) {
                try {
                    exportContent.openDocument(pdfFile, mPDF);
                    // The notes and to-do flags read above are passed as the last two arguments.
                    exportContent.addPicturePage(mPDF, picture, context, false, null, null, 1, isNotesExport, isTodosExport);
                    pageWritten = true;
                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while adding the picture page ", e);
                } finally {
                    // finishDocument runs on both paths, so the document is closed even when
                    // adding the page throws.
                    exportContent.finishDocument();
                }
            }
            // The broadcast is sent only when the page was written and the file exists.
            if (pageWritten && pdfFile.exists())
            {
                Intent pdf = new Intent("PROJECT_PDF_CREATED");
                pdf.putExtra("PROJECT_NAME",currentProject.getName());
                pdf.putExtra("PDF_FILE_PATH",pdfFile.getAbsolutePath());
                // A sticky broadcast stays available to receivers registered after it is sent; the
                // call is deprecated, which is why onHandleIntent suppresses the deprecation
                // warning.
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
        // Also stores the result in currentProject, so the field and the return value match.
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
        // The device configuration is copied so that only the locale changes; the returned context
        // resolves resources in that locale for the exporter.
        Configuration cfg = new Configuration(deviceCfg);
        cfg.setLocale(new Locale(localeName));

        return context.createConfigurationContext(cfg);
    }

}
