package com.bosch.measuringmaster.service.project;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Path;
import android.os.Environment;
import android.util.Log;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallSideModel;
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

public class DetailedPlanPdfExportService extends IntentService {
    private static final String TAG = DetailedPlanPdfExportService.class.getSimpleName();
    PdfExport exportContent;
    PdfExport exportContentWall;
    AbstractFactory abstractContentFactory;
    Context context;
    protected AppSettings appSettings;
    private boolean isTodosExport;
    private File pdfFile;
    PlanModel plan;
    private PDF mPDF;
    /**
     * Reused path objects that plan.getThumbnailPath fills before each wall page, one for each
     * wall side.
     */
    private Path thumbPathSideOne;
    private Path thumbPathSideTwo;
    private boolean isNotesExport;
    private ExportSettings expSettings;
    boolean onlyWallsWithObjects;
    boolean quickskecthflag;

    ProjectModel currentProject;

    public DetailedPlanPdfExportService(String name) {
        super(name);
    }

    public DetailedPlanPdfExportService() {
        super("DetailedPlanPdfExportService");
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
            exportContent = abstractContentFactory.createExportContent("PLAN", context);
            exportContentWall = abstractContentFactory.createExportContent("WALL", context);
            if (!exportDir.exists()) {
                exportDir.mkdir();
            }
            // Settings are read fresh for every request, so changes made between exports apply to
            // the next one.
            expSettings = MeasuringMasterApp.getSettingsManager(MeasuringMasterApp.getActivity()).getExportSettings();
            Log.e("Service Started", "service");
            String planId = intent.getStringExtra("PlanId");
            quickskecthflag = intent.getBooleanExtra("QuickSketchFlag", false);
            onlyWallsWithObjects = expSettings.isExportWallsWithObjects();
            isNotesExport = expSettings.isExportNotes();
            isTodosExport = expSettings.isExportTodos();
            currentProject = getCurrentProject();
            // Without a project the request ends with only a log entry and sends no broadcast.
            if (currentProject == null) {
                Log.e(TAG, "No current project found for PDF export");
                return;
            }
            // The plan id must resolve here, since the plan's name is read right after with no
            // null check.
            plan = currentProject.getPlanById(planId);
            thumbPathSideOne = new Path();
            thumbPathSideTwo = new Path();
            WallSideModel wallSideOneModel;
            WallSideModel wallSideTwoModel;
            String planName = plan.getName();
            String PDFpagename = plan.getName();
            // Names over 80 characters are cut to 80 plus "...", so a 90-character name yields 83
            // characters; PDFpagename is only used to build the file name.
            if (planName.length() > 80) {
                PDFpagename = planName.substring(0, 80) + "...";
            } else {
                PDFpagename = plan.getName();
            }
            // Create a new PDF file object if there is no current object
            if (mPDF == null && currentProject != null) {
                // mPDF is set back to null in the finally block after each export, so this block
                // runs on every request that gets this far.
                try {
                    //Store projectName
                    String projectName = currentProject.getName();
                    if (projectName.length() > 80) {
                        projectName = projectName.substring(0, 80);
                    }
                    // Every character outside ASCII letters, digits and underscore becomes an
                    // underscore. For example, "Site A" and "Ground floor" give
                    // "Site_A_Ground_floor.pdf", and a file with the same name is overwritten.
                    String fileName = (projectName + "_" + PDFpagename).trim().replaceAll("\\W", "_") + ".pdf";

                    pdfFile = new File(exportDir, fileName);
                    FileOutputStream mFileOutputStream = new FileOutputStream(pdfFile);
                    mPDF = new PDF(mFileOutputStream);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);

                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while creating a new page ", e);
                }
            }


            //Generate detailed PDF report for sketches.
            if (null != mPDF) {
                try {

                    // Both exporters are opened on the same file and PDF, so wall pages are
                    // appended after the plan page in one document; only the plan exporter
                    // finishes it.
                    exportContent.openDocument(pdfFile, mPDF);
                    // The plan page starts at page 1, and the value it returns seeds the wall page
                    // numbering.
                    int pageNumber = exportContent.addPlanPage(mPDF, plan, context, false, null, null, 1, isNotesExport, isTodosExport);
                    exportContentWall.openDocument(pdfFile, mPDF);

                    for (WallModel wall : plan.getAllWalls()) {

                        // True for every side when onlyWallsWithObjects is off, whether or not the
                        // plan is a quick sketch. With the setting on, a side gets a page only on
                        // a plan that is not a quick sketch and only if that side has objects, so
                        // quick-sketch plans then get no wall pages.
                        if (((!plan.isQuickSketch()) && ((onlyWallsWithObjects) && wall.hasObjectsOnWallSide(WallSideSelection.First))) || !onlyWallsWithObjects) {
                            this.plan.getThumbnailPath(thumbPathSideOne);
                            // The slope model is linked back to its new wall side and refreshed
                            // from it before rendering, so the slope data on the page belongs to
                            // this side.
                            wallSideOneModel = new WallSideModel(plan, wall, WallSideSelection.First);
                            wallSideOneModel.getSlopeModel().setWallSideModel(wallSideOneModel);
                            wallSideOneModel.getSlopeModel().updateWithWallSideModel(wallSideOneModel);
                            // If the previous call returned 1, this side is numbered 2, and its
                            // own return value feeds the next side.
                            pageNumber = exportContentWall.addWallPage(mPDF, context, false, null, wall, wallSideOneModel, pageNumber + 1, plan, thumbPathSideOne, isNotesExport, isTodosExport);
                        }
                        // The same rule applies to the second side, so each wall contributes zero,
                        // one or two pages.
                        if (((!plan.isQuickSketch()) && (onlyWallsWithObjects && wall.hasObjectsOnWallSide(WallSideSelection.Second))) || !onlyWallsWithObjects) {
                            plan.getThumbnailPath(thumbPathSideTwo);
                            wallSideTwoModel = new WallSideModel(plan, wall, WallSideSelection.Second);
                            wallSideTwoModel.getSlopeModel().setWallSideModel(wallSideTwoModel);
                            wallSideTwoModel.getSlopeModel().updateWithWallSideModel(wallSideTwoModel);
                            pageNumber = exportContentWall.addWallPage(mPDF, context, false, null, wall, wallSideTwoModel, pageNumber + 1, plan, thumbPathSideTwo, isNotesExport, isTodosExport);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while adding the plan pages ", e);
                    // A failure part-way through clears pdfFile, so the partly written file is
                    // left on disk.
                    pdfFile = null;
                } finally {
                    exportContent.finishDocument();
                    // Clearing mPDF lets the next request build a new document.
                    mPDF = null;
                }
            }
            // A partial export is not announced.
            if (pdfFile != null && pdfFile.exists()) {
                Intent generatedPDFIntent = new Intent("PROJECT_PDF_CREATED");
                generatedPDFIntent.putExtra("PROJECT_NAME", currentProject.getName());
                generatedPDFIntent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
                sendStickyBroadcast(generatedPDFIntent);
            } else {
                Log.e(TAG, "pdfFile does not exists ");
            }


        }

    }

    /**
     * Looks up the project whose id the app marks as selected, through the project manager bound
     * to the app's current activity, and stores it in currentProject as well as returning it.
     */
    private ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                .getProjectById(MeasuringMasterApp.getSelectedprojID());

        return currentProject;

    }


    /**
     * Returns a copy of mContext in the given language, cloning the application configuration and
     * replacing only its locale.
     */
    private Context updateContext(Context mContext, String lang) {

        Configuration config = getApplicationContext().getResources().getConfiguration();
        Configuration newConfig = new Configuration(config);
        newConfig.setLocale(new Locale(lang));
        return mContext.createConfigurationContext(newConfig);

    }
}
