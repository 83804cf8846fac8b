package com.bosch.measuringmaster.pdf;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.pdfjet.Font;
import com.pdfjet.PDF;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface PdfExport {

	/**
	 * OpenDocument
	 * 
	 * @param file
	 * @param pdf
	 */
	public abstract void openDocument(File file, PDF pdf) throws Exception;

	/**
	 * Draws measurementList on page number pageIndex
	 * 
	 * @param pdf       	    The PDF file instance
	 * @param context           The context
	 * @param landscape         Flag for page-mode landscape
	 * @param headerFont        Header font
	 * @param filename          Filename for export
	 * @param pageIndex         Current page index
	 * @param project           Current used project
	 * @return                  Next free page index
	 */
	public int addMeasurementList(PDF pdf, Context context, boolean landscape, Font headerFont, String filename, int pageIndex, ProjectModel project) throws Exception;

	/**
	 * Draws areaList on page number pageIndex
	 * 
	 * @param pdf       	    The PDF file instance
	 * @param context           The context
	 * @param landscape         Flag for page-mode landscape
	 * @param headerFont        Header font
	 * @param filename          Filename for export
	 * @param pageIndex         Current page index 
	 * @param project
	 * @return                  Next free page index
	 */
	public int addAreaCalculation(PDF pdf, CalculatorModel project, Context context, boolean landscape, Font headerFont, String filename, int pageIndex) throws Exception;

	/**
	 * Draws material calculator or plaster guide on page number pageIndex
	 * 
	 * @param pdf            The PDF file instance
	 * @param postProductionLabels      The post-process information (Strings)
	 * @param postProductionValues      The post-process information (Numbers as Strings)
	 * @param context           The context
	 * @param landscape         Flag for page-mode landscape
	 * @param mFont26           Header font
	 * @param title             The page title
	 * @param pageIndex         Page index
	 * @param mProject          The project
	 * @return                  Next free page index
	 */
	public int addMaterialCalculator(PDF pdf,
			ArrayList<String> postProductionLabels,
			ArrayList<String> postProductionValues,
			Context context,
			boolean landscape,
			Font mFont26,
			String title,
			int pageIndex, ProjectModel mProject) throws Exception;

	/**
	 * Draws plan on page number pageIndex
	 * 
	 * @param pdf       				The pdf object
	 * @param plan                  	The plan
	 * @param context                   The context
	 * @param landscape                 Flag for page-mode landscape
	 * @param headerFont                Header font
	 * @param title                     The page title
	 * @param pageNumber                Current page index
	 * @param exportNotes               Flag for export notes
	 * @param includeTemperature        Flag for include temperature on thermal image
	 * @return                          Next free page index
	 */
	int addPlanPage(PDF pdf, PlanModel plan, Context context, boolean landscape,
			Font headerFont, String title, int pageNumber,
			boolean exportNotes, boolean includeTemperature) throws Exception;

	/**
	 * Draws wall on page number pageIndex
	 * 
	 * @param pdf       	    The pdf object
	 * @param context           current app context 
	 * @param landscape         Flag for page-mode landscape
	 * @param headerFont        Header font
	 * @param wall              the wall
	 * @param wallSide          the wall side
	 * @param pageNumber        Page index
	 * @param plan              the plan
	 * @param wallSketchPath    path of the wall sketch
	 * @param exportNotes       Flag for export notes
	 * @param includeTemperature        Flag for include temperature on thermal image
	 * @return                  Next free page index
	 */
	int addWallPage(PDF pdf, Context context, boolean landscape, Font headerFont,
			WallModel wall, WallSideModel wallSide, int pageNumber, PlanModel plan, Path wallSketchPath,
			boolean exportNotes, boolean includeTemperature) throws Exception;

	/**
	 * Draws picture on page number pageIndex
	 * 
	 * @param pdf       	    The pdf object
	 * @param picture			The standalone or in a list 
	 * @param context           Current app context 
	 * @param landscape         Flag for page-mode landscape
	 * @param headerFont        Header font
	 * @param title 			The page title
	 * @param pageIndex         Page index
	 * @param exportNotes       Flag for export notes
	 * @param includeTemperature        Flag for include temperature on thermal image
	 * @return                  Next free page index
	 */
	int addPicturePage(PDF pdf, PictureModel picture, Context context,
			boolean landscape, Font headerFont, String title, int pageIndex,
			boolean exportNotes, boolean includeTemperature) throws Exception;
	
	/**
	 * Draws thermal image on page number pageIndex
	 * 
	 * @param pdf       	    The pdf object
	 * @param picture			The standalone or in a list 
	 * @param context           Current app context 
	 * @param landscape         Flag for page-mode landscape
	 * @param headerFont        Header font
	 * @param title 			The page title
	 * @param pageIndex         Page index
	 * @param exportNotes       Flag for export notes
	 * @param includeTemperature        Flag for include temperature on thermal image
	 * @return                  Next free page index
	 */
	int addThermalImagePage(PDF pdf, PictureModel picture, Context context,
			boolean landscape, Font headerFont, String title, int pageIndex,
			boolean exportNotes, boolean includeTemperature) throws Exception;
	
	/**
	 * Draws a thermal comfort page
	 * 
	 * @param pdf       	    The pdf object
	 * @param thermo            The thermo model
	 * @param context           The current app context 
	 * @param landscape         Flag for page-mode landscape
	 * @param headerFont        Header font
	 * @param title             Page title
	 * @param pageIndex         Page index
	 * @param exportNotes       Flag for export notes
	 * @param includeTemperature Flag for include temperature
	 * @return                  Next free page index
	 */
	int addThermoPage(PDF pdf, ThermoModel thermo, Context context,
			boolean landscape, Font headerFont, String title, int pageIndex,
			boolean exportNotes, boolean includeTemperature) throws Exception;

	/**
	 * Draws project details on page number pageIndex
	 * 
	 * @param pdf       			The pdf object
	 * @param exportSettings        The exportSettings 
	 * @param project               The project
	 * @param projectId             The project id
	 * @param planIds
	 * @param wallIds
	 * @param pictureIds
	 * @param quickSketchIds
	 * @param thermoIds
	 * @param thermalIds
	 * @param areaCalculatorIds
	 * @param materialPickupIds
	 * @param materialCalculatorIds
	 * @param noteSelected
	 * @param todoSelected
	 * @param onlyWallsSelected
	 * @param areaSelected
	 * @param angleSelected
	 * @param selfMeasuredSelected
	 * @param materialCalcSelected
	 * @param pageCounter
	 * @param noteIds
	 * @param todoIds
	 * @param wallConstruction
	 * @param buildingData
	 * @param shouldAddTableOfContent Flag for adding a table of contents
	 * @param measurementListIds
	 */
	void addProjectDetailsPage(PDF pdf, ExportSettings exportSettings,
			ProjectModel project, String projectId,
			ArrayList<String> planIds,
			ArrayList<String> wallIds,
			ArrayList<String> pictureIds,
			ArrayList<String> quickSketchIds,
			ArrayList<String> thermoIds,
			ArrayList<String> thermalIds,
			ArrayList<String> areaCalculatorIds,
			ArrayList<String> materialPickupIds,
			ArrayList<String> materialCalculatorIds,
			Boolean noteSelected,
			Boolean todoSelected,
			Boolean onlyWallsSelected,
			Boolean areaSelected,
			Boolean angleSelected,
			Boolean selfMeasuredSelected,
			Boolean materialCalcSelected,
			int pageCounter,
			ArrayList<String> noteIds,
			ArrayList<String> todoIds,
			Boolean wallConstruction,
			Boolean buildingData,
			boolean shouldAddTableOfContent, ArrayList<String> measurementListIds) throws Exception;
	
	/**
	 * Draws notes and todo on page
	 * 
	 * @param pdf     			    The PDF file instance
	 * @param mNotes                Notes object
	 * @param mTodos                Todo object
	 * @param context               The context
	 * @param isLandscape           Flag for page-mode landscape
	 * @param mFont                 Font
	 * @param string                The title 
	 * @param pageNumber            Page index
	 * @return                      Next free page index
	 */
	int addNotesAndTodosPages(PDF pdf, List<NoteModel> mNotes, List<NoteModel> mTodos,
			Context context, boolean isLandscape, Font mFont,
			String string, int pageNumber);
	
	/**
	 * Draws a wall sketch
	 * 
	 * @param lineWithHoles     path of the wall line with holes
	 * @param maskLine          mask line
	 * @param boundBox          bounding box
	 * @param noteList          notes
	 * @param width             width of wall
	 * @param wallSide          the wall side
	 * @param wallSideLeft      the left wall side
	 * @param height            height of wall
	 * @param wallWidthInCM     wallwidth in cm
	 * @param drawDimensions    flag for drawing dimensions
	 * @param includeTemperature flag for include temperature
	 * @param exportNotes       flag for export notes
	 * @param model             the thermo model
	 * @param exportSettings    the current export settings
	 * @param mPictureModel     the picture model
	 * @param mThermalImageProcessing flag for thermal image processing
	 * @param strokeWidth       the stroke width
	 * @return                  The size of wall
	 */
	CGSize drawWallSketch(Path lineWithHoles, Path maskLine, RectF boundBox, ArrayList<NoteModel> noteList, int width, 
			WallSideModel wallSide, WallSideModel wallSideLeft, int height, float wallWidthInCM, boolean drawDimensions,
			boolean includeTemperature, boolean exportNotes, ThermoModel model,
			ExportSettings exportSettings, PictureModel mPictureModel, boolean mThermalImageProcessing, float strokeWidth);
	
	/**
	 * Finish and close the document
	 * 
	 */
	public void finishDocument();
		
		
}
