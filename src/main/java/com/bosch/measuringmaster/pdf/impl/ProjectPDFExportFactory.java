package com.bosch.measuringmaster.pdf.impl;

import android.content.Context;
import android.graphics.Path;
import android.text.format.DateFormat;
import android.util.Pair;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.pdf.PdfExport;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.pdfjet.A4;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fills the base-class export fields (selection flags, current models, page counter) for one
 * project and keeps its own table-of-contents bookkeeping. addProjectDetailsPage resets totalCount
 * and the section lists, but the contents-page cursors declared below keep whatever values a
 * previous call left.
 */
public class ProjectPDFExportFactory extends PdfExportBase {
    private ProjectModel mCurrentProject;
    /**
     * Each entry is a Pair of an item label and the page number on which that item's pages start.
     * Entries are added while section pages are created and read back when the contents pages are
     * written.
     */
    private List<Pair> plansData;
    private List<Pair> quickSketchData;
    private List<Pair> wallsData;
    private List<Pair> thermoData;
    private List<Pair> thermalData;
    private List<Pair> glmPicturesData;
    private List<Pair> areaCalculatorsData;
    /**
     * Single label and start-page pair for the material calculator section; it is set only when
     * that page is actually created.
     */
    private Pair materialCalculatorData;
    private Pair measurementData;
    private Pair notesData;
    private Pair todosData;
    /**
     * Blank contents pages made before any section page, so they sit ahead of the sections; they
     * are written only after all sections exist.
     */
    private List<Page> contentsPages;
    private int totalCount;
    /**
     * Index into contentsPages of the page that is currently receiving lines.
     */
    private int pageNumberTobeWritten = 0;
    /**
     * Running section number printed before each header ("1.", "2.", ...). It is shared by all
     * write methods, so the numbering follows the order in updateContentPages.
     */
    private int tableOfContentsHeaderCounter = 0;
    /**
     * One-based line slot on the current contents page; a line's y coordinate is initialPosition +
     * DATA_LINE_SIZE * (slot - 1).
     */
    private int lineNumberInPdfPage = 1;
    /**
     * Item number within the current section; every list write method resets it to 0.
     */
    private int subSectionCounter = 0;
    /**
     * Stays true until more lines have been requested than the first contents page holds; after
     * that the other-page limits apply.
     */
    private boolean isFirstPage = true;
    /**
     * These three flags are set only while the contents is being counted. They decide both whether
     * the section's start page is recorded and whether its contents line is written.
     */
    private boolean isNotesDataPresent;
    private boolean isTodosDataPresent;
    private boolean isMeasurementDataPresent;
    /**
     * Lines handed out so far on the first contents page; the 15th line triggers the switch to the
     * other-page settings.
     */
    private int dataLinesInFirstContentsPage = 0;
    /**
     * Page that the next contents line is drawn on; it moves forward as pages fill.
     */
    private Page pdfPageForWritingContentsData;
    /**
     * The first contents page holds fewer lines because the project overview box fills its upper
     * part.
     */
    private final static int MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE = 14;
    private final static int MAX_DATA_LINES_IN_CONTENT_OTHER_PAGES = 28;
    /**
     * Line limit for the page being written; starts at the first-page value and becomes 28 once
     * the first page is full.
     */
    private int maxDataLinesInCurrentContentsPage = MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE;
    /**
     * First line sits below the contents header drawn at y 314. Example: the 14th line lands at
     * 337 + 13 * 16 = 545.
     */
    private final static int INITIAL_Y_POSITION_IN_CONTENT_FIRST_PAGE = 337;
    /**
     * On later pages the 28th line lands at 120 + 27 * 16 = 552.
     */
    private final static int INITIAL_Y_POSITION_IN_CONTENT_OTHER_PAGES = 120;
    private int initialPosition = INITIAL_Y_POSITION_IN_CONTENT_FIRST_PAGE;
    /**
     * Vertical distance between consecutive contents lines.
     */
    private int DATA_LINE_SIZE = 16;
    /**
     * True only when more than one plan id or more than one wall id was passed in. It gates both
     * the material calculator page and its contents line.
     */
    private boolean isPlanOrWallPresent = false;

    public ProjectPDFExportFactory(final Context context) {
        super(context);
    }
    /**
     * add all the export information to the package.
     * call all the pdf module to add project details to the pdf
     *
     * @param pdf
     * @param expSettings
     * @param currentProject
     * @param projId
     * @param planIds
     * @param wallIds
     * @param picPlanIds
     * @param quickSketchIds
     * @param thermoIds
     * @param thermalIds
     * @param areaCalculatorIds
     * @param materialPickupIds
     * @param materialCalculatorIds
     * @param noteSelected
     * @param todoSelected
     * @param onlywallSelected
     * @param areaSelected
     * @param angleSelected
     * @param selfMeasSelected
     * @param materialCalcSelected
     * @param pageCounter
     * @param noteIds
     * @param todoIds
     * @param wallConstruction
     * @param buildingData
     * @throws Exception
     */
    @Override
    public void addProjectDetailsPage(PDF pdf, ExportSettings expSettings,
                                      ProjectModel currentProject, String projId, ArrayList<String> planIds, ArrayList<String> wallIds,
                                      ArrayList<String> picPlanIds, ArrayList<String> quickSketchIds, ArrayList<String> thermoIds,
                                      ArrayList<String> thermalIds, ArrayList<String> areaCalculatorIds, ArrayList<String> materialPickupIds,
                                      ArrayList<String> materialCalculatorIds, Boolean noteSelected, Boolean todoSelected,
                                      Boolean onlywallSelected, Boolean areaSelected, Boolean angleSelected, Boolean selfMeasSelected,
                                      Boolean materialCalcSelected, int pageCounter, ArrayList<String> noteIds, ArrayList<String> todoIds,
                                      Boolean wallConstruction, Boolean buildingData, boolean shouldAddTableOfContent,
                                      final ArrayList<String> measurementListIds) throws Exception {

        this.notes = noteSelected;
        this.todos = todoSelected;
        this.materialCalculation = materialCalcSelected;
        this.selfmeasured = selfMeasSelected;
        this.angles = angleSelected;
        this.onlywalls = onlywallSelected;
        this.areas = areaSelected;
        mProjectId = projId;
        this.expSettings = expSettings;
        mCurrentProject = currentProject;
        // The count and the section lists are rebuilt on every call, so entries from an earlier
        // export never appear in this contents.
        totalCount = 0;
        plansData = new ArrayList<>();
        quickSketchData = new ArrayList<>();
        wallsData = new ArrayList<>();
        thermoData = new ArrayList<>();
        thermalData = new ArrayList<>();
        glmPicturesData = new ArrayList<>();
        areaCalculatorsData = new ArrayList<>();
        //add table of contents page
        if (shouldAddTableOfContent) {
            // addPage records that the current list added at least one item, so the section gets
            // exactly one header line; it is cleared after each section.
            boolean addPage = false;
            // Only plans that resolve and have walls are counted, the same filter createPlanPages
            // uses, so each counted plan gets a contents line.
            for (String planId : planIds) {
                if (!planId.isEmpty() && planId != null) {
                    PlanModel plan = currentProject.getPlanById(planId);
                    if (plan != null && plan.hasWalls()) {
                        totalCount++;
                        addPage = true;
                    }
                }
            }
            // Example: three plans of which two have walls give 2 item lines plus 1 header, so
            // totalCount grows by 3.
            if (addPage) {
                totalCount++;
                addPage = false;
            }
            for (String quickSketchId : quickSketchIds) {
                if (!quickSketchId.isEmpty() && quickSketchId != null) {
                    PlanModel plan = currentProject.getPlanById(quickSketchId);
                    if (plan != null && plan.hasWalls()) {
                        totalCount++;
                        addPage = true;
                    }
                }
            }
            if (addPage) {
                totalCount++;
                addPage = false;
            }
            // Walls are counted for every non-empty id without looking the wall up.
            for (String wallsId : wallIds) {
                if (!wallsId.isEmpty() && wallsId != null) {
                    totalCount++;
                    addPage = true;
                }
            }
            if (addPage) {
                totalCount++;
                addPage = false;
            }
            for (String areaCalculatorId : areaCalculatorIds) {
                if (!areaCalculatorId.isEmpty() && areaCalculatorId != null) {
                    // Calculators without groups get no page in createAreaCalculatorPages, so they
                    // are left out of the count.
                    if (currentProject.getCalculatorById(areaCalculatorId).getItemCalculatorGroups().size() > 0) {
                        totalCount++;
                        addPage = true;
                    }
                }
            }
            if (addPage) {
                totalCount++;
                addPage = false;
            }
            // The material calculator takes a single line with its page number and no item lines;
            // here it is counted from the flag alone.
            if (this.materialCalculation) {
                totalCount++;
            }
            for (String thermoId : thermoIds) {
                if (!thermoId.isEmpty() && thermoId != null) {
                    totalCount++;
                    addPage = true;
                }
            }
            if (addPage) {
                totalCount++;
                addPage = false;
            }
            for (String thermalId : thermalIds) {
                if (!thermalId.isEmpty() && thermalId != null) {
                    totalCount++;
                    addPage = true;
                }
            }
            if (addPage) {
                totalCount++;
                addPage = false;
            }
            for (String picPlanId : picPlanIds) {
                if (!picPlanId.isEmpty() && picPlanId != null) {
                    totalCount++;
                    addPage = true;
                }
            }
            if (addPage) {
                totalCount++;
            }
            if (measurementListIds!=null && !measurementListIds.isEmpty()) {
                isMeasurementDataPresent = true;
                totalCount++;
            }
            if (noteIds != null && !noteIds.isEmpty()) {
                isNotesDataPresent = true;
                totalCount++;
            }
            if (todoIds != null && !todoIds.isEmpty()) {
                isTodosDataPresent = true;
                totalCount++;
            }
            // Must follow the counting, because the number of contents pages is derived from
            // totalCount.
            prepareTableOfContentsPage();
        }
        // Exporters are looked up by string key. Each one draws one kind of section and returns
        // the page counter after its pages.
        AbstractFactory abstractFactory = FactoryProvider.getFactory("CONTENT");

        //create the content exporters
        PdfExport planContent = abstractFactory.createExportContent("PLAN", context);
        PdfExport thermoContent = abstractFactory.createExportContent("THERMO", context);
        PdfExport picturePlanContent = abstractFactory.createExportContent("PICTURE", context);
        PdfExport thermalContent = abstractFactory.createExportContent("THERMAL", context);
        PdfExport wallContent = abstractFactory.createExportContent("WALL", context);
        PdfExport areaCalculatorContent = abstractFactory.createExportContent("AREA_CALC", context);
        PdfExport materialCalculatorContent = abstractFactory.createExportContent("MATERIAL_CALC", context);
        PdfExport measurementListContent = abstractFactory.createExportContent("MEASUREMENT_LIST", context);
        PdfExport notesContent = abstractFactory.createExportContent("NOTES", context);
        // Section pages are numbered after all contents pages.
        this.pageCounter += shouldAddTableOfContent ? contentsPages.size() : 1;
        // Example: one plan and no walls gives false, so no material calculator page is made even
        // when it was selected.
        isPlanOrWallPresent =  (planIds != null && planIds.size() > 1) || (wallIds != null && wallIds.size() > 1);
        // Sections are created in this order, and updateContentPages writes them in the same
        // order, so page numbers in the contents ascend.
        createPicturePages(picPlanIds,currentProject,picturePlanContent,wallConstruction,buildingData);
        createWallPages(wallIds,currentProject,wallContent,wallConstruction,buildingData);
        createAreaCalculatorPages(areaCalculatorIds,currentProject,areaCalculatorContent,wallConstruction,buildingData);
        createMeasurementListPages(measurementListIds,currentProject,measurementListContent);
        createPlanPages(planIds,currentProject,planContent,wallContent,wallConstruction,buildingData);
        createQuickSketchPages(quickSketchIds,currentProject,planContent,wallConstruction,buildingData);
        createMaterialCalculatorPages(pdf, planIds, wallIds,currentProject,materialCalculatorContent,wallConstruction,buildingData);
        createThermoPages(thermoIds,currentProject,thermoContent,wallConstruction,buildingData);
        createThermalPages(thermalIds,currentProject,thermalContent,wallConstruction,buildingData);
        createNotePages(noteIds,currentProject,notesContent);
        createToDoPages(todoIds,currentProject,notesContent);
        // The contents can only be written now, because each item's start page is known only after
        // every section has been created.
        if (shouldAddTableOfContent) {
            updateContentPages();
        }
    }
    /**
     * Adds a plan page for each plan that has walls, followed by wall side pages for the walls
     * that meet the side condition. Only the plan itself gets a contents entry.
     */
    private void createPlanPages(ArrayList<String> planIds,ProjectModel currentProject,PdfExport planContent, PdfExport wallContent, Boolean wallConstruction, Boolean buildingData){
        // add plan list pages
        for (final String planId : planIds) {
            if (!planId.isEmpty() && planId != null) {
                // Assigns the shared field from the base class. A null plan for a non-empty id is
                // skipped here.
                plan = currentProject.getPlanById(planId);
                // Fresh Path objects are made for every plan and filled by getThumbnailPath before
                // each side page that uses them.
                thumbPathSideOne = new Path();
                thumbPathSideTwo = new Path();
                if (plan != null && plan.hasWalls()) {
                    try {
                        plan.setThermalHeader(mPdfFontProjectName);
                        // The page number is recorded before the plan page is drawn, so the entry
                        // points at the plan's first page. Wall side pages under the plan get no
                        // entry of their own.
                        plansData.add(new Pair(plan.getName(),getPageCounter()));
                        setPageCounter(planContent.addPlanPage(mPDF, plan,
                                context, false, mPdfFontMeasurement, setEnglishFont, getPageCounter(), wallConstruction, buildingData));

                        for (WallModel wallModel : plan.getAllWalls()) {
                            wallModel.setThermalHeader(mPdfFontProjectName);
                            if (!plan.isQuickSketch() && onlywalls && wallModel.hasObjectsOnWallSide(WallSideSelection.First)
                                    || (notes || todos) && wallModel.hasNotesOnWallSide(WallSideSelection.First)) {
                                plan.getThumbnailPath(thumbPathSideOne);
                                WallSideModel wallSideOne = new WallSideModel(plan, wallModel, WallSideSelection.First);
                                // The slope model is linked back to its new side model and updated
                                // from it before the page is drawn.
                                wallSideOne.getSlopeModel().setWallSideModel(wallSideOne);
                                wallSideOne.getSlopeModel().updateWithWallSideModel(wallSideOne);

                                // The counter is advanced before each side page so that page
                                // starts on a new number after the previous page.
                                pageCounter++;
                                setPageCounter(wallContent.addWallPage(mPDF, context, false, mPdfFontMeasurement, wallModel, wallSideOne, getPageCounter(), plan, thumbPathSideOne, wallConstruction, buildingData));
                            }

                            if (!plan.isQuickSketch() && onlywalls && wallModel.hasObjectsOnWallSide(WallSideSelection.Second)
                                    || (notes || todos) && wallModel.hasNotesOnWallSide(WallSideSelection.Second)) {
                                plan.getThumbnailPath(thumbPathSideTwo);
                                WallSideModel wallSideTwo = new WallSideModel(plan, wallModel, WallSideSelection.Second);
                                wallSideTwo.getSlopeModel().setWallSideModel(wallSideTwo);
                                wallSideTwo.getSlopeModel().updateWithWallSideModel(wallSideTwo);

                                pageCounter++;
                                setPageCounter(wallContent.addWallPage(mPDF, context, false, mPdfFontMeasurement, wallModel, wallSideTwo, getPageCounter(), plan, thumbPathSideTwo, wallConstruction, buildingData));
                            }
                        }
                        // After the plan and its side pages, the counter is advanced again so the
                        // next item starts on a new number.
                        pageCounter++;
                        setPageCounter(pageCounter);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Adds one plan page per quick sketch with walls, with no wall side pages, using the same
     * filter as the count.
     */
    private void createQuickSketchPages(ArrayList<String> quickSketchIds,ProjectModel currentProject,PdfExport planContent, Boolean wallConstruction, Boolean buildingData){
        // add quick sketch pages
        for (final String quickSketchId : quickSketchIds) {
            if (!quickSketchId.isEmpty() && quickSketchId != null) {
                plan = currentProject.getPlanById(quickSketchId);
                if (plan != null && plan.hasWalls()) {
                    try {
                        plan.setThermalHeader(mPdfFontProjectName);
                        // Start page recorded before drawing, so the entry points at the sketch's
                        // page.
                        quickSketchData.add(new Pair(plan.getName(),getPageCounter()));
                        setPageCounter(planContent.addPlanPage(mPDF, plan,
                                context, false, mPdfFontMeasurement, setEnglishFont, getPageCounter(), wallConstruction, buildingData));
                        pageCounter++;
                        setPageCounter(pageCounter);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Adds two pages for each wall id that resolves, one per side. The single contents entry
     * points at the first side's page. An id that does not resolve adds no page and no entry.
     */
    private void createWallPages(ArrayList<String> wallIds,ProjectModel currentProject,PdfExport wallContent, Boolean wallConstruction, Boolean buildingData){
        // add wall list pages, each wall is added two time Side One and Two
        for (final String wallId : wallIds) {
            if (!wallId.isEmpty() && wallId != null) {
                wall = currentProject.getWallById(wallId);
                try {
                    if(wall != null)
                    {
                        wall.setThermalHeader(mPdfFontProjectName);
                        wallsData.add(new Pair(wall.getName(),getPageCounter()));
                        final WallSideModel currentWallSideOne = new WallSideModel(wall, WallSideSelection.First);
                        currentWallSideOne.getSlopeModel().setWallSideModel(currentWallSideOne);
                        currentWallSideOne.getSlopeModel().updateWithWallSideModel(currentWallSideOne);
                        // Standalone walls have no plan, so null is passed for the plan together
                        // with the base-class thumbPath.
                        setPageCounter(wallContent.addWallPage(this.mPDF, this.context, false,
                                this.mPdfFontMeasurement, wall, currentWallSideOne, getPageCounter(), null, thumbPath,wallConstruction, buildingData));
                        // Advancing after each side keeps the second side on its own page number.
                        pageCounter++;
                        setPageCounter(pageCounter);

                        final WallSideModel currentWallSideTwo = new WallSideModel(wall, WallSideSelection.Second);
                        currentWallSideTwo.getSlopeModel().setWallSideModel(currentWallSideTwo);
                        currentWallSideTwo.getSlopeModel().updateWithWallSideModel(currentWallSideTwo);
                        setPageCounter(wallContent.addWallPage(this.mPDF, this.context, false,
                                this.mPdfFontMeasurement, wall, currentWallSideTwo, getPageCounter(), null, thumbPath,wallConstruction, buildingData));
                        pageCounter++;
                        setPageCounter(pageCounter);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Only calculators with at least one group get a page and an entry, which matches how they
     * were counted.
     */
    private void createAreaCalculatorPages(ArrayList<String> areaCalculatorIds,ProjectModel currentProject,PdfExport areaCalculatorContent, Boolean wallConstruction, Boolean buildingData){
        // add area calculators
        for (final String areaCalculatorId : areaCalculatorIds) {
            if (!areaCalculatorId.isEmpty() && areaCalculatorId != null) {
                areaCalculator = currentProject.getCalculatorById(areaCalculatorId);
                try {
                    // The header font is set on the calculator before its groups are checked.
                    areaCalculator.setThermalHeader(mPdfFontProjectName);
                    if (!areaCalculator.getItemCalculatorGroups().isEmpty()) {
                        areaCalculatorsData.add(new Pair(areaCalculator.getName(),getPageCounter()));
                        setPageCounter(areaCalculatorContent.addAreaCalculation(mPDF, areaCalculator, context,
                                false, mPdfFontMeasurement, setEnglishFont, getPageCounter()));
                        pageCounter++;
                        setPageCounter(pageCounter);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds one page covering every plan and wall id at once. It runs only when the flag and
     * isPlanOrWallPresent both hold, which are the same conditions writeMaterialCalculatorData
     * checks before reading materialCalculatorData.
     */
    private void createMaterialCalculatorPages(PDF pdf, ArrayList<String> plans, ArrayList<String> walls,ProjectModel currentProject,PdfExport materialCalculatorContent, Boolean wallConstruction, Boolean buildingData) {
        if(materialCalculation && isPlanOrWallPresent) {
            try {
                materialCalculatorData = new Pair(context.getString(R.string.material_calculator), getPageCounter());
                // Uses the pdf argument passed in, while the other sections draw through the
                // base-class mPDF field.
                setPageCounter(materialCalculatorContent.addMaterialCalculator(pdf, plans, walls, context, false, mPdfFontMeasurement, setEnglishFont, getPageCounter(), currentProject));
                pageCounter++;
                setPageCounter(pageCounter);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one picture section per non-empty id and records each item's start page for the
     * contents.
     */
    private void createPicturePages(ArrayList<String> pictureIds,ProjectModel currentProject,PdfExport picturePlanContent, Boolean wallConstruction, Boolean buildingData){
        // add Pictures Measure pages
        for (final String picPlanId : pictureIds) {
            if (!picPlanId.isEmpty() && picPlanId != null) {
                picPlan = currentProject.getPictureModelById(picPlanId);
                try {
                    picPlan.setThermalHeader(mPdfFontProjectName);
                    glmPicturesData.add(new Pair(picPlan.getName(),getPageCounter()));
                    setPageCounter(picturePlanContent.addPicturePage(mPDF, picPlan, this.context,
                            false, mPdfFontMeasurement, setEnglishFont, getPageCounter(), wallConstruction, buildingData));
                    pageCounter++;
                    setPageCounter(pageCounter);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adds one thermo section per non-empty id and records each item's start page for the
     * contents.
     */
    private void createThermoPages(ArrayList<String> pictureIds,ProjectModel currentProject,PdfExport thermoContent, Boolean wallConstruction, Boolean buildingData){
        // add Thermo Measure pages
        for (final String thermoId : pictureIds) {
            if (!thermoId.isEmpty() && thermoId != null) {

                thermoPlan = currentProject.getThermoById(thermoId);
                try {
                    thermoPlan.setThermalHeader(mPdfFontProjectName);
                    thermoData.add(new Pair(thermoPlan.getName(),getPageCounter()));
                    setPageCounter(thermoContent.addThermoPage(mPDF, thermoPlan, this.context,
                            false, mPdfFontMeasurement, setEnglishFont, getPageCounter(), wallConstruction, buildingData));
                    pageCounter++;
                    setPageCounter(pageCounter);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Adds one thermal-image section per id, labelled in the contents by its thermal name when
     * that is set and by its plain name otherwise.
     */
    private void createThermalPages(ArrayList<String> pictureIds,ProjectModel currentProject, PdfExport thermalContent, Boolean wallConstruction, Boolean buildingData) {
        for (final String thermalId : pictureIds) {
            if (thermalId != null && !thermalId.isEmpty()) {
                picPlan = currentProject.getThermalImageById(thermalId);
                try {
                    picPlan.setThermalHeader(mPdfFontProjectName);
                    // Example: an image whose thermal name is empty is listed under getName().
                    if(picPlan != null && !picPlan.getThermalName().isEmpty()) {
                        thermalData.add(new Pair(picPlan.getThermalName(), getPageCounter()));
                    }else{
                        thermalData.add(new Pair(picPlan.getName(), getPageCounter()));
                    }
                    setPageCounter(thermalContent.addThermalImagePage(mPDF, picPlan, this.context,
                            false, mPdfFontMeasurement, setEnglishFont, getPageCounter(), wallConstruction, buildingData));
                    pageCounter++;
                    setPageCounter(pageCounter);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws the measurement list once for the whole project, whatever the number of ids, as long
     * as the list is not empty.
     */
    private void createMeasurementListPages(final ArrayList<String> measurementListIds,ProjectModel currentProject,PdfExport measurementListContent) {
        if ((measurementListIds != null) && !measurementListIds.isEmpty()) {
            // The start page is recorded only when contents counting set the flag, which is also
            // the only case in which writeMeasurementListData reads it.
            if (isMeasurementDataPresent) {
                measurementData = new Pair(context.getString(R.string.measurement_list), getPageCounter());
            }
            try {
                setPageCounter(measurementListContent.addMeasurementList(mPDF, context, false, mPdfFontMeasurement, setEnglishFont, getPageCounter(), currentProject));
                pageCounter++;
                setPageCounter(pageCounter);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gathers every selected note and draws them together in a single exporter call. Unlike the
     * other sections, the counter is not advanced again afterwards.
     */
    private void createNotePages(ArrayList<String> noteIds,ProjectModel currentProject,PdfExport notesContent){
        // add notes pages
        if (!noteIds.isEmpty()) {
            List<NoteModel> noteList = new ArrayList<NoteModel>();
            for (final String noteVectorId : noteIds) {
                final NoteModel scannedNote = currentProject.getNoteById(noteVectorId);
                scannedNote.setThermalHeader(mPdfFontProjectName);
                noteList.add(scannedNote);
            }
            if (isNotesDataPresent) {
                // The contents line points at the first notes page, taken before the exporter
                // runs.
                notesData = new Pair(context.getString(R.string.notes), getPageCounter());
            }
            setPageCounter(notesContent.addNotesAndTodosPages(mPDF, noteList, null, this.context, false,
                    mPdfFontMeasurement, setEnglishFont, getPageCounter()));
        }
    }

    private void createToDoPages(ArrayList<String> todoIds,ProjectModel currentProject,PdfExport notesContent){
        // add todos pages
        if (!todoIds.isEmpty()) {
            List<NoteModel> todoList = new ArrayList<NoteModel>();
            for (final String todoVectorId : todoIds) {
                final NoteModel todoNote = currentProject.getTodoById(todoVectorId);
                todoNote.setThermalHeader(mPdfFontProjectName);
                todoList.add(todoNote);
            }
            if (isTodosDataPresent) {
                todosData = new Pair(context.getString(R.string.to_dos), getPageCounter());
            }
            setPageCounter(notesContent.addNotesAndTodosPages(mPDF, null, todoList, this.context, false,
                    mPdfFontMeasurement, setEnglishFont, getPageCounter()));
        }
    }

    /**
     * Creates the empty Table of contents pages and keeps them for writing the section lines later
     */
    private void prepareTableOfContentsPage() {
        // The page count comes from totalCount: the first page holds 14 lines and each further
        // page holds 28.
        this.contentsPages = new ArrayList<>();
        int totalNoOfTableOfContentsPages = 1;
        int noOfSecondaryContentsPages;
        // Examples: 14 lines need 1 page; 40 lines leave 26 after the first page, so 26 / 28 = 0
        // plus 1 for the remainder gives 2 pages; 43 lines leave 29, so 1 + 1 + 1 = 3 pages.
        if (totalCount <= MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE) {
            noOfSecondaryContentsPages = totalCount;
        } else {
            noOfSecondaryContentsPages = totalCount - MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE;
            totalNoOfTableOfContentsPages += noOfSecondaryContentsPages / MAX_DATA_LINES_IN_CONTENT_OTHER_PAGES;
            if (noOfSecondaryContentsPages % MAX_DATA_LINES_IN_CONTENT_OTHER_PAGES > 0) {
                totalNoOfTableOfContentsPages++;
            }
        }
        // Each overview field is cut to a fixed character count so it fits its column in the
        // overview box.
        String formattedProjectName = truncate(mCurrentProject.getName(), 25);
        String formattedCustomerName = truncate(mCurrentProject.getCustomerName(), 32);
        String formattedStreetAndNumber = truncate(mCurrentProject.getStreet() +
                " " + mCurrentProject.getStreetNo(), 32);
        String formattedZipCodeAndCity = truncate(mCurrentProject.getZipCode() +
                " " + mCurrentProject.getCity(), 32);
        String formattedCountry = truncate(mCurrentProject.getCountry(), 14);
        String formattedPhone = truncate(mCurrentProject.getPhone(), 14);
        String formattedEmail = truncate(mCurrentProject.getEmail(), 32);

        DateFormat.getDateFormat(context);


        for (int i = 1; i <= totalNoOfTableOfContentsPages; i++) {
            try {

                // Landscape A4; its size is stored in the base-class page size fields.
                Page page = new Page(mPDF, A4.LANDSCAPE);

                mPageWidth = page.getWidth();
                mPageHeight = page.getHeight();
                mCurrentPosition = 90;
                //Page Header
                PdfExportUtils.drawRectangularBoxTable(20, 30, 800, 40, rgbPdfTitle, page);
                PdfExportUtils.drawText(page, context.getString(R.string.app_name), mPdfFontProjectTitle, 33, 56, rgb_Blue);
                // The logo is drawn only when export settings exist: the user's own image if
                // chosen, otherwise the bundled logo.
                if (expSettings != null) {
                    if (expSettings.isExportUseOwnLogo()) {
                        getCustomPDFImage(page, 700, 34, pathName, 0.15f);
                    } else {
                        getPDFImage(page, 700, 34, R.drawable.bosch_logo, 0.15f, mPDF);
                    }
                }
                // Only the first contents page carries the project overview and the contents
                // header; later pages get one tall empty box.
                if (i == 1) {
                    //Project Overview
                    PdfExportUtils.drawRectangularBoxTable(20, 95, 800, 160, rgbPdfTitle, page);

                    PdfExportUtils.drawTextProjectOverview(false, page, (truncate(context.getString(R.string.project), 11)) + ": ", mPdfFontProjectTitle, 45, 130, rgb_Black, context);
                    // A value's x position is the label's measured width, plus 3 per label
                    // character, plus the 45 left margin, so the value follows its label on the
                    // same line.
                    PdfExportUtils.drawTextProjectOverview(false, page, formattedProjectName, mPdfFontSizeSixteen, (calculateBounds(context.getString(R.string.project) + ": ").width()) +
                            (context.getString(R.string.project) + ": ").length() * 3 + 45, 130, rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, page, (truncate(context.getString(R.string.contact), 11)) + ": ", mPdfFontProjectTitle, 45, 152, rgb_Black, context);
                    PdfExportUtils.drawTextProjectOverview(false, page, formattedCustomerName, mPdfFontSizeSixteen, 45, 174, rgb_Black, context);
                    PdfExportUtils.drawTextProjectOverview(false, page, formattedStreetAndNumber, mPdfFontSizeSixteen, 45, 194, rgb_Black, context);
                    PdfExportUtils.drawTextProjectOverview(false, page, formattedZipCodeAndCity, mPdfFontSizeSixteen, 45, 214, rgb_Black, context);
                    PdfExportUtils.drawTextProjectOverview(false, page, formattedEmail, mPdfFontSizeSixteen, 45, 234, rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, page, (truncate(context.getString(R.string.date), 7)) + ": ", mPdfFontProjectTitle, 400, 130, rgb_Black, context);
                    // The right-hand column uses the same layout from x 400 instead of 45.
                    PdfExportUtils.drawTextProjectOverview(false, page, PdfExportUtils.formatTimestampToDate(context, new Date()), mPdfFontSizeSixteen, (calculateBounds(context.getString(R.string.date) + ": ").width()) +
                            (context.getString(R.string.date) + " : ").length() * 3 + 400, 130, rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, page, (truncate(context.getString(R.string.country), 11)) + ": ", mPdfFontProjectTitle, 400, 152, rgb_Black, context);
                    PdfExportUtils.drawTextProjectOverview(false, page, formattedCountry, mPdfFontSizeSixteen, (calculateBounds(context.getString(R.string.country) + ": ").width()) +
                            (context.getString(R.string.country) + " : ").length() * 3 + 400, 152, rgb_Black, context);

                    PdfExportUtils.drawTextProjectOverview(false, page, (truncate(context.getString(R.string.phone), 11)) + ": ", mPdfFontProjectTitle, 400, 174, rgb_Black, context);
                    PdfExportUtils.drawTextProjectOverview(false, page, formattedPhone, mPdfFontSizeSixteen, (calculateBounds(context.getString(R.string.phone) + ": ").width()) +
                            (context.getString(R.string.phone) + " : ").length() * 3 + 400, 174, rgb_Black, context);

                    // The project picture is placed in the right part of the overview box.
                    drawBgImage(page, mCurrentProject.getPathToPicture(), 625, 117, 175, 115, 100, mPDF);
                    //Table of Content
                    PdfExportUtils.drawRectangularBoxTable(20, 280, 800, 280, rgbPdfTitle, page);
                    //Table of Content Header
                    PdfExportUtils.drawTextProjectOverview(true, page, truncate(context.getString(R.string.table_of_content), 30), mPdfFontProjectTitle, 45,
                            314, rgb_Black, context);
                } else {
                    // The box spans from y 95 to 565, which holds the 28 lines that start at y
                    // 120.
                    PdfExportUtils.drawRectangularBoxTable(20, 95, 800, 470, rgbPdfTitle, page);
                }

                // A page is added only if all its drawing succeeded; when a page throws, it is
                // left out of contentsPages.
                contentsPages.add(page);

            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Writes the lines of all exported sections in the table of contents pages
     */
    private void updateContentPages() {
        // Starts writing on the page selected by pageNumberTobeWritten, the first page on a fresh
        // instance.
        if(!contentsPages.isEmpty()){
            pdfPageForWritingContentsData = contentsPages.get(pageNumberTobeWritten);
        }

        // This order matches the order in which the sections were created, so section numbers and
        // page numbers both ascend down the contents.
        writeGLMPictureData();
        writeWallsData();
        writeAreaCalculatorData();
        writeMeasurementListData();
        writePlansData();
        writeQuickSketchData();
        writeMaterialCalculatorData();
        writeThermoData();
        writeThermalData();
        writeNotesData();
        writeTodosData();
    }

    /**
     * Writes lines related to Detailed Plans
     */
    private void writePlansData() {
        // Writes a numbered header line for the section, then one line per plan with its start
        // page, and resets the item number so it restarts at 1.
        if (!plansData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, (truncate(context.getString(R.string.detailed_plan), 50)), lineNumberInPdfPage);
            subSectionCounter = 0;
            for (Pair data : plansData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(data.first), (int) data.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * Writes lines related to Quick Sketch on contents pages
     */
    private void writeQuickSketchData() {
        // Same pattern as writePlansData for quick sketches.
        if (!quickSketchData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, (truncate(context.getString(R.string.quick_sketch), 50)), lineNumberInPdfPage);
            subSectionCounter = 0;
            for (Pair data : quickSketchData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(data.first), (int) data.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * Writes lines related to Only walls
     */
    private void writeWallsData() {
        // Same header and item pattern; each wall has a single line pointing at its first side
        // page.
        if (!wallsData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, (truncate(context.getString(R.string.wall), 50)), lineNumberInPdfPage);
            subSectionCounter = 0;
            for (Pair data : wallsData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(data.first), (int) data.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * Writes lines related to  Area Calculator
     */
    private void writeAreaCalculatorData() {
        // Same header and item pattern for area calculators that had groups.
        if (!areaCalculatorsData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, (truncate(context.getString(R.string.area_calculator), 50)), lineNumberInPdfPage);
            subSectionCounter = 0;
            for (Pair date : areaCalculatorsData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(date.first), (int) date.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * Writes lines related to Material Calculator
     */
    private void writeMaterialCalculatorData() {
        // Checks the same conditions as createMaterialCalculatorPages, which are the conditions
        // under which materialCalculatorData was set.
        if(materialCalculation && isPlanOrWallPresent) {
            tableOfContentsHeaderCounter++;
            // One line showing the section number, label and page number, with no item lines.
            addSectionHeaderWithPageNumbers(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(String.valueOf(materialCalculatorData.first), 50), (int) materialCalculatorData.second, lineNumberInPdfPage);
        }
    }

    /**
     * Writes lines related to Thermo Image
     */
    private void writeThermoData() {
        // Same header and item pattern for thermo pages.
        if (!thermoData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, (truncate(context.getString(R.string.thermo_measuring), 50)), lineNumberInPdfPage);
            subSectionCounter = 0;
            for (Pair thermoDataVal : thermoData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(thermoDataVal.first), (int) thermoDataVal.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * Writes lines related to Thermal Image on contents pages
     */
    private void writeThermalData() {
        // Same header and item pattern for thermal images.
        if (!thermalData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, (truncate(context.getString(R.string.thermal_image), 50)), lineNumberInPdfPage);
            subSectionCounter = 0;
            for (Pair thermalDataVal : thermalData) {
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, subSectionCounter, String.valueOf(thermalDataVal.first), (int) thermalDataVal.second, lineNumberInPdfPage);
            }
        }
    }

    /**
     * Writes lines related to GLM Pictures on contents pages
     */
    private void writeGLMPictureData() {
        // Same header and item pattern for pictures.
        if (!glmPicturesData.isEmpty()) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderLine(pdfPageForWritingContentsData,tableOfContentsHeaderCounter, (truncate(context.getString(R.string.picture),50)),lineNumberInPdfPage);
            subSectionCounter = 0;
            for( Pair glmPictureData : glmPicturesData){
                subSectionCounter++;
                addSubSectionHeaderLine(pdfPageForWritingContentsData,tableOfContentsHeaderCounter,subSectionCounter,String.valueOf(glmPictureData.first), (int) glmPictureData.second,lineNumberInPdfPage);
            }
        }
    }

    /**
     * Writes lines related to Measurement List on contents pages
     */
    private void writeMeasurementListData() {
        // One line with its page number; measurementData is set under the same flag.
        if (isMeasurementDataPresent) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderWithPageNumbers(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(String.valueOf(measurementData.first), 50), (int) measurementData.second, lineNumberInPdfPage);
        }
    }

    /**
     * Writes lines related to Notes on contents pages
     */
    private void writeNotesData() {
        // One line with the page where the notes begin.
        if (isNotesDataPresent) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderWithPageNumbers(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(String.valueOf(notesData.first), 50), (int) notesData.second, lineNumberInPdfPage);
        }
    }

    /**
     * Writes lines related to Todos on contents pages
     */
    private void writeTodosData() {
        if (isTodosDataPresent) {
            tableOfContentsHeaderCounter++;
            addSectionHeaderWithPageNumbers(pdfPageForWritingContentsData, tableOfContentsHeaderCounter, truncate(String.valueOf(todosData.first), 50), (int) todosData.second, lineNumberInPdfPage);
        }
    }

    /**
     * Writes lines for exported sections on contents page
     *
     * @param page Selected page for writing section header
     * @param tableOfContentsHeaderCounter  index number of the table of contents section
     * @param headerData headerData values for the writing lines on contents pages
     */
    private void addSectionHeaderLine(Page page, int tableOfContentsHeaderCounter, String headerData, int lineNumberInPdfPage) {
        // Example: section 3 with the label "Walls" prints "3. Walls".
        String dataToWrite = String.valueOf(tableOfContentsHeaderCounter) + ". " + headerData;
        try {
            // Must run before the y coordinate is computed, so that the first line on the second
            // page already uses the other-page starting y.
            changeContentPageSettings();
            // Example: slot 4 on the first page gives y = 337 + 16 * 3 = 385.
            PdfExportUtils.drawTextProjectOverview(false, page, dataToWrite, mPdfFontFileHeader, 45, initialPosition + (float) (DATA_LINE_SIZE * (lineNumberInPdfPage-1)), rgb_Black, context);
            // Moves the shared cursor forward and, when the page is full, on to the next contents
            // page.
            incrementLineNumber(lineNumberInPdfPage);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes lines for section elements that was exported on contents page
     *
     * @param page Selected page for writing section elements
     * @param tableOfContentsHeaderCounter index number of the table of contents section
     * @param tableOfContentsSubHeaderCounter index number of the table of contents subsection
     * @param headerData headerData values for the writing lines on contents pages
     */
    private void addSubSectionHeaderLine(Page page, int tableOfContentsHeaderCounter, int tableOfContentsSubHeaderCounter, String headerData, int pageNo, int lineNumberInPdfPage) {
        // Example: the 3rd item of section 2 named Kitchen prints "2.3 Kitchen"; the text is cut
        // to 110 characters.
        String dataToWrite = truncate((String.valueOf(tableOfContentsHeaderCounter) + "." + String.valueOf(tableOfContentsSubHeaderCounter) + " " + headerData), 110);
        try {
            changeContentPageSettings();
            // Item text is indented to x 80 under the header's 45; the page number is right-hand
            // at x 785 on the same y.
            PdfExportUtils.drawText(page, dataToWrite, mPdfFontFileHeader, 80, initialPosition + (float) (DATA_LINE_SIZE * (lineNumberInPdfPage-1)), rgb_Black);
            PdfExportUtils.drawTextProjectOverview(false, page, String.valueOf(pageNo), mPdfFontFileHeader, 785, initialPosition + (float) (DATA_LINE_SIZE * (lineNumberInPdfPage-1)), rgb_Black, context);
            incrementLineNumber(lineNumberInPdfPage);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes all lines for exported sections that have common pagination on contents page
     *
     * @param page Selected page for writing sections
     * @param tableOfContentsHeaderCounter index number of the section in the contents page
     * @param headerData headerData values for the writing lines on contents pages
     * @param pageNo pagination value assigned to this section
     * @param lineNumberInPdfPage  position of the line-number on the contents page
     */
    private void addSectionHeaderWithPageNumbers(Page page, int tableOfContentsHeaderCounter, String headerData, int pageNo, int lineNumberInPdfPage) {
        // Used for sections that occupy a single contents line, so the header itself carries the
        // page number.
        String dataToWrite = String.valueOf(tableOfContentsHeaderCounter) + ". " + headerData;
        try {
            changeContentPageSettings();
            PdfExportUtils.drawTextProjectOverview(false, page, dataToWrite, mPdfFontFileHeader, 45, initialPosition + (float) (DATA_LINE_SIZE * (lineNumberInPdfPage-1)), rgb_Black, context);
            PdfExportUtils.drawTextProjectOverview(false, page, String.valueOf(pageNo), mPdfFontFileHeader, 785, initialPosition + (float) (DATA_LINE_SIZE * (lineNumberInPdfPage-1)), rgb_Black, context);
            incrementLineNumber(lineNumberInPdfPage);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Increments the line number for  a content page checks if it is time switch to next content page
     */
    private void incrementLineNumber(int lineNumberInPdfPage) {
        // Example: after slot 14 on the first page the slot becomes 15, which exceeds 14, so
        // writing moves to the next page and the slot resets to 1.
        this.lineNumberInPdfPage = lineNumberInPdfPage + 1;
        if (this.lineNumberInPdfPage > maxDataLinesInCurrentContentsPage) {
            this.pageNumberTobeWritten++;
            // If no further contents page exists, the current page stays selected.
            if(pageNumberTobeWritten < contentsPages.size()) {
                pdfPageForWritingContentsData = contentsPages.get(pageNumberTobeWritten);
            }
            this.lineNumberInPdfPage = 1;
        }
    }

    /**
     * Changes the content pages settings
     */
    private void changeContentPageSettings() {
        // Switch to the settings of the following content pages once the first content page is full
        if(isFirstPage){
            // Counts every line request. The 15th request switches the limit to 28 and the
            // starting y to 120, exactly when incrementLineNumber has just moved to the second
            // page.
            dataLinesInFirstContentsPage++;
            if(dataLinesInFirstContentsPage > MAX_DATA_LINES_IN_CONTENT_FIRST_PAGE){
                isFirstPage = false;
                this.maxDataLinesInCurrentContentsPage = MAX_DATA_LINES_IN_CONTENT_OTHER_PAGES;
                initialPosition =  INITIAL_Y_POSITION_IN_CONTENT_OTHER_PAGES;
            }
        }
    }
}
