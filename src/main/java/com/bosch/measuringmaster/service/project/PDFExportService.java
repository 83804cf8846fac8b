package com.bosch.measuringmaster.service.project;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;
import android.view.WindowManager;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.pdf.PdfExport;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.FileUtils;
import com.pdfjet.PDF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class PDFExportService extends IntentService {

    private Context context;

    AbstractFactory abstractFactory;
    ProjectModel currentProject;
    PdfExport export;
    private ExportSettings expSettings;
    private PDF mPDF;
    private File pdfFile;
    private TextPaint paintText;

    /**
     * Constructor
     */
    public PDFExportService() {
        super("PDFExportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The activity is used only to reach the settings manager.
        Activity mActivity = MeasuringMasterApp.getActivity();
        context = getApplicationContext();
        String language = intent.getStringExtra("language");
        context = updateContext(context, language);
        expSettings = MeasuringMasterApp.getSettingsManager(mActivity).getExportSettings();
        // The current rotation of the default display is passed through to the page builder.
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        abstractFactory = FactoryProvider.getFactory("CONTENT");
        if(abstractFactory!=null){
            export = abstractFactory.createExportContent("PROJECT", context);
            // Passed to the exporter as an id only; the project object itself always comes from
            // the app's selected project id.
            String mProjectId = intent.getStringExtra("ProjectID");
            // getStringArrayListExtra returns null for an extra that is absent, and these lists
            // are passed on as they arrive.
            ArrayList<String> sortedPlans = intent.getStringArrayListExtra("SortedPlans");
            ArrayList<String> sortedQuickSketch = intent.getStringArrayListExtra("SortedQuickSketch");
            ArrayList<String> sortedWalls = intent.getStringArrayListExtra("SORTED_WALLS");
            ArrayList<String> sortedPictures = intent.getStringArrayListExtra("SortedPictures");
            ArrayList<String> sortedThermos = intent.getStringArrayListExtra("SortedThermos");
            ArrayList<String> sortedThermalImages = intent.getStringArrayListExtra("SortedThermalImages");
            // A missing flag defaults to false, as do the other boolean extras below.
            Boolean isMaterialCalculator = intent.getBooleanExtra("MaterialCalculator", false);
            ArrayList<String> areaCalculators = intent.getStringArrayListExtra("AreaCalculator");
            ArrayList<String> selectedAreas = intent.getStringArrayListExtra("SELECTED_AREAS");
            ArrayList<String> selectedAreaNames = intent.getStringArrayListExtra("SELECTED_NAMES");
            ArrayList<String> sortedNotes = intent.getStringArrayListExtra("sortedNotes");
            ArrayList<String> sortedTodos = intent.getStringArrayListExtra("sortedTodos");
            ArrayList<String> sortedMeasurements = intent.getStringArrayListExtra("sortedMeasurements");

            currentProject = this.getCurrentProject();
            File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!pictureDir.exists()) {
                pictureDir.mkdir();
            }

            currentProject = this.getCurrentProject();
            Boolean isNotesExport = intent.getBooleanExtra("notescheck", false);
            Boolean isTodosExport = intent.getBooleanExtra("todocheck", false);

            // Defaults to false when the extra is absent.
            boolean isProjectLevelExport = intent.getBooleanExtra("isProjectLevelExport", false);

            // These flags come from ExportSettings, not from the intent, so they reflect the
            // stored preferences at export time.
            Boolean onlywalls = expSettings.isExportWallsWithObjects();
            Boolean areas = expSettings.isExportAreas();
            Boolean angles = expSettings.isExportAngles();
            Boolean selfmeasured = expSettings.isExportOnlySelfMeasured();
            Boolean notesExportFlag=expSettings.isExportNotes();
            Boolean todoExportFlag=expSettings.isExportTodos();

            // mPDF and pdfFile are cleared for each intent, so every request creates a new file.
            mPDF = null;
            pdfFile = null;
            if (mPDF == null && currentProject != null) {
                try {
                    String projectName = currentProject.getName();
                    // The name is cut to 80 characters, then trimmed, and every non-word character
                    // becomes "_". For example, "My Flat (2)" gives "My_Flat__2_.pdf", and because
                    // \W is ASCII-only here, "Küche" gives "K_che".
                    if (projectName.length() > 80) {
                        projectName = projectName.substring(0, 80);
                    }

                    pdfFile = new File(pictureDir, projectName.trim().replaceAll("\\W", "_") + ".pdf");

                    // Removes the file from an earlier export with the same name before the new
                    // output stream is opened.
                    if (pdfFile.exists()) {
                        pdfFile.delete();
                    }
                    pdfFile = new File(pictureDir, projectName.trim().replaceAll("\\W", "_") + ".pdf");
                    FileOutputStream mFileOutputStream = new FileOutputStream(pdfFile);
                    // This service writes through DeferredPagesPDF, while the other export
                    // services in this package use the plain pdfjet PDF class.
                    mPDF = new com.bosch.measuringmaster.pdf.util.DeferredPagesPDF(mFileOutputStream);

                } catch (FileNotFoundException e) {
                    Log.e(FileUtils.TAG, "PDF FileNotFoundException while creating a new page ", e);
                } catch (Exception e) {
                    Log.e(FileUtils.TAG, "PDF Exception while creating a new page ", e);
                }
            }
            if ((mPDF != null)) {
                // Recorded so that the deletion can run after finishDocument has closed the
                // output.
                boolean pageBuildFailed = false;
                try {
                    // finishDocument always runs in finally, so the output is closed even when
                    // page building throws; the error is printed and the partial file deleted.
                    export.openDocument(pdfFile, mPDF);
                    export.addProjectDetailsPage(mPDF, expSettings, currentProject, mProjectId, sortedPlans, sortedWalls, sortedPictures, sortedQuickSketch, sortedThermos, sortedThermalImages,areaCalculators,selectedAreas,selectedAreaNames,isNotesExport,isTodosExport,onlywalls, areas,angles,selfmeasured,isMaterialCalculator, rotation,sortedNotes,sortedTodos,notesExportFlag, todoExportFlag ,isProjectLevelExport,sortedMeasurements);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    pageBuildFailed = true;
                } finally {
                    export.finishDocument();
                }
                if (pageBuildFailed) {
                    // After deletion exists() is false, so the check below skips both broadcasts.
                    pdfFile.delete();
                }
            }
            if (pdfFile != null && pdfFile.exists()) {
                Intent broadcastIntent = new Intent("PROJECT_PDF_CREATED");
                broadcastIntent.putExtra("PROJECT_NAME", currentProject.getName());
                broadcastIntent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                // On every successful export this intent is sent as a normal broadcast just before
                // the sticky PROJECT_PDF_CREATED.
                Intent pdfIntent = new Intent("TEMPLATE_LOGO__CREATE_ERROR");
                sendBroadcast(pdfIntent);
                sendStickyBroadcast(broadcastIntent);
            } else {
                Log.e(FileUtils.TAG, "pdfFile doesnot exists ");
            }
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
     * Builds a context whose resources resolve in the given locale while the rest of the
     * configuration stays the same.
     */
    private Context updateContext(Context context, String language) {
        Configuration oldConfig = getApplicationContext().getResources().getConfiguration();
        Configuration newConfig = new Configuration(oldConfig);
        newConfig.setLocale(new Locale(language));
        return context.createConfigurationContext(newConfig);
    }
}
