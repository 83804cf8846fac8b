/*
 * Builds a two-page PDF for one wall of the app's selected project on the IntentService worker
 * thread, then announces the file with a sticky broadcast. onHandleIntent reads the language, plan
 * id and wall id from the intent, localizes a context through updateContext, asks the content
 * factory for a wall exporter and resolves the project through getCurrentProject. It then opens a
 * pdfjet PDF in the public Pictures directory, adds one page per wall side, puts the wall's
 * original side model back, and finishes the document in a finally block. The fields carry the
 * state of the current request, and each call overwrites them.
 */
package com.bosch.measuringmaster.service.project;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.WallSlopeModel;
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

public class WallPdfExportService extends IntentService {

    private static final String TAG="WallPdfExportService";
    protected AppSettings appSettings;
    /**
     * Public no-argument constructor, which Android needs to create the service when an intent is
     * started.
     */
    public WallPdfExportService() {
        super("WallPdfExportService");
    }
    public WallPdfExportService(String name) {
        super(name);
    }
    ProjectModel currentProject;
    PlanModel plan;
    WallModel wall;
    private File pdfFile;
    private PDF mPDF;
    Context context;
    private boolean isNotesExport;
    private boolean isTodosExport;
    private ExportSettings expSettings;
    AbstractFactory abstractContentFactory;
    PdfExport exportContent;
    boolean quickskecthflag;
    @Override
    protected void onHandleIntent(Intent intent) {

        // Output goes to the shared Pictures directory; mkdir below creates only that last folder
        // if it is absent.
        File outputDocument = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String language;
        int pageNumber =0;
        context =  getApplicationContext();
        language = intent.getStringExtra("language");
        // Page text is built with this context, so its resources resolve strings in the language
        // passed by the caller rather than the device language.
        context= updateContext(context,language);
        // If no factory is returned, the whole export is skipped and no broadcast is sent.
        abstractContentFactory = FactoryProvider.getFactory("CONTENT");
        if(null != abstractContentFactory){
            exportContent = abstractContentFactory.createExportContent("WALL",context);
            if (!outputDocument.exists()) {
                outputDocument.mkdir();
            }
            expSettings = MeasuringMasterApp.getSettingsManager(MeasuringMasterApp.getActivity()).getExportSettings();
            isNotesExport = expSettings.isExportNotes();
            isTodosExport = expSettings.isExportTodos();
            Log.e("Service Started", "service");
            String planId = intent.getStringExtra("PlanId");
            quickskecthflag =intent.getBooleanExtra("QuickSketchFlag",false);
            String wallId = intent.getStringExtra("WallId");
            // The project is the one selected app-wide, not one named in the intent; without it
            // the service returns without writing a file or broadcasting.
            currentProject = getCurrentProject();
            if (currentProject == null) {
                Log.e(TAG, "No current project found for PDF export");
                return;
            }
            plan = currentProject.getPlanById(planId);
            wall = currentProject.getWallById(wallId);
            String wallName = wall.getName();
            // Example: a 100-character wall name keeps its first 80 characters plus "..."; the \W
            // replacement below later turns those dots into underscores in the file name.
            if (wallName.length() > 80) {
                wallName = wallName.substring(0, 80) + "...";
            }
            mPDF = null;
            pdfFile = null;
            if (mPDF == null && currentProject != null) {
                try {
                    String wrk_MeText = currentProject.getName();
                    if (wrk_MeText.length() > 80) {
                        wrk_MeText = wrk_MeText.substring(0, 80);
                    }
                    // Any character outside [A-Za-z0-9_] becomes an underscore, for example
                    // project "Flat 2" and wall "North wall" give "Flat_2_North_wall.pdf"; a file
                    // with the same name is overwritten.
                    String pdfName = (wrk_MeText + "_" + wallName).trim().replaceAll("\\W", "_");
                    pdfFile = new File(outputDocument, pdfName + ".pdf");
                    FileOutputStream pdfOutputStream = new FileOutputStream(pdfFile);
                    mPDF = new PDF(pdfOutputStream);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);
                } catch (Exception e) {
                    Log.e(TAG, "PDF Exception while creating a new page ", e);
                }
            }

            if (null != mPDF) {
                try {
                    exportContent.openDocument(pdfFile, mPDF);
                    if(wall != null)
                    {
                        // The wall's current side model and slope are kept so they can be restored
                        // after the temporary per-side models are used for the pages.
                        WallSideModel originalModel = wall.getWallSideModel();
                        WallSlopeModel originalSlopmModel = originalModel.getSlopeModel();
                        WallSideModel firstWallSideModel = new WallSideModel(wall, WallSideSelection.First);
                        // Links the slope model to this side and recomputes it from that side
                        // before the page is drawn.
                        firstWallSideModel.getSlopeModel().setWallSideModel(firstWallSideModel);
                        firstWallSideModel.getSlopeModel().updateWithWallSideModel(firstWallSideModel);
                        // The first side starts at page 1; the returned page number lets the
                        // second side continue at the next page.
                        pageNumber =  exportContent.addWallPage(mPDF,context,false,null,wall,firstWallSideModel,1,plan,null,isNotesExport,isTodosExport);
                        WallSideModel secondWallSideModel = new WallSideModel(wall, WallSideSelection.Second);
                        secondWallSideModel.getSlopeModel().setWallSideModel(secondWallSideModel);
                        secondWallSideModel.getSlopeModel().updateWithWallSideModel(secondWallSideModel);
                        exportContent.addWallPage(mPDF,context,false,null,wall,secondWallSideModel,pageNumber + 1,plan,null,isNotesExport,isTodosExport);
                        // Reattaches and recomputes the original slope, then sets the original
                        // side model back on the wall.
                        originalModel.setSlopeModel(originalSlopmModel);
                        originalSlopmModel.updateWithWallSideModel(originalModel);
                        wall.setWallSideModel(originalModel);
                    }
                } catch(Exception e){
                    Log.e(TAG, "PDF Exception while adding the wall pages ", e);
                    // Clearing pdfFile stops the success broadcast for a partly written export.
                    pdfFile = null;
                }
                finally {
                    // Runs on success and on failure, once the document has been opened.
                    exportContent.finishDocument();
                }
            }

            if (pdfFile != null && pdfFile.exists()) {
                // Receivers get the project name and the absolute path; being sticky, the last
                // broadcast is also delivered to receivers that register later.
                Intent i = new Intent("PROJECT_PDF_CREATED");
                i.putExtra("PROJECT_NAME",
                        currentProject.getName());
                i.putExtra("PDF_FILE_PATH",
                        pdfFile.getAbsolutePath());
                sendStickyBroadcast(i);
            }else{
                Log.e(TAG, "pdfFile does not exists ");
            }
        }
    }

    /**
     * Returns the current project.
     *
     * @return The current project.
     */
    private ProjectModel getCurrentProject() {
        // Also stores the result in the currentProject field as a side effect.
        currentProject =  MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                .getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    private Context updateContext(Context context, String language) {

        // Copies the application's configuration and swaps only the locale, leaving the rest
        // unchanged.
        Configuration cf = getApplicationContext().getResources().getConfiguration();
        Configuration newCf = new Configuration(cf);
        newCf.setLocale(new Locale(language));
        return context.createConfigurationContext(newCf);
    }
}
