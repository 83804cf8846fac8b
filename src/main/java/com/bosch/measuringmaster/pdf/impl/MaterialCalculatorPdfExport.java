/*
 * Builds the material-calculation pages of a PDF export. addMaterialCalculator turns the selected
 * plan and wall ids into plan and wall lists, keeps only plans with detected rooms, sorts both
 * lists and draws tables two to a page, opening pages through addNewPage. When more than one plan
 * (or wall) is selected, an overview table filled from MaterialCalculatorUtils totals comes first,
 * followed by one table per item; a single item gets only its own table. Each table method first
 * calls its compute method, which fills shared fields with object counts and formatted area
 * labels, then draws rows from those fields and zeroes the per-item counters so one table's counts
 * do not add into the next. The vertical cursor mCurrentPosition and the page counter come from
 * the base class and advance as tables and pages are added.
 */
package com.bosch.measuringmaster.pdf.impl;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.model.MaterialCalculatorOverview;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.PlanObjectModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.MaterialCalculatorUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws through PdfExportBase's page, font, cursor and colour state (mPdfPage, mPDF,
 * mCurrentPosition, rgb_*). One instance keeps its lists, labels and flags between calls, and
 * addMaterialCalculator reassigns the lists only when a project is passed.
 */
public class MaterialCalculatorPdfExport extends PdfExportBase
{
	/**
	 * Font used for the unit text in Taiwanese-foot rows and as addNewPage's fallback header font.
	 * setPDFFontMaterialCalculator and setEnglishPDFFontMaterialCalculator replace it with a new
	 * Font on each call.
	 */
	private Font mPdfFontProjectName;
	private Font mPdfFontModeName;
	/**
	 * Page template from the most recent addNewPage; every new page builds a fresh one.
	 */
	private PageProvider exportPage;

	private boolean isNewPage = false;
	/**
	 * Plans and walls resolved in the last call that had a project. The table methods index into
	 * them by position, so their sorted order is the print order.
	 */
	List<PlanModel> planList = null;
	List<WallModel> wallList = null;

	/**
	 * In wall rows, chooses between the total label and the per-wall label when picking the unit
	 * font; nothing in this class sets it to true.
	 */
	private boolean isPlanOne = false;
	/**
	 * True when the first plan table is the multi-plan overview; passed to addTableForPlan as
	 * isTotal.
	 */
	private boolean isPlan = false;
	/**
	 * Export settings fetched on each call. Their unit supplies the area factor and the short name
	 * that is compared with the Taiwanese foot string.
	 */
	private ExportSettings expSettings;
	/**
	 * Formatted labels for the current wall (side 1, side 2, total) and the current plan (floor,
	 * interior, exterior). computeWallObjects and computePlanObjects write them just before the
	 * table that draws them.
	 */
	private String areaSide1Label;
	private String areaSide2Label;
	private String toalWallAreaLabel;
	private String planAreaLabel;
	private String interiorWallAreaLabel;
	private String exteriorWallAreaLAbel;
	private String totalExteriorWallAreaLabel;
	private String totalInteriorWallAreaLabel;
	/**
	 * The unattached counters are summed per wall by computeWallObjects and the attached ones over
	 * all walls of a plan by computePlanObjects; each table method zeroes its per-item counters
	 * after drawing. The total counters are copied from the first overview entry.
	 */
	private int unattachedWallDoorCount = 0,
			unattachedWallWindowCount = 0,
			unattachedWallEnergyCount = 0,
			totalUnattachedWallDoorCount = 0,
			totalUnattachedWallWindowCount = 0,
			totalUnattachedWallEnergyCount = 0,
			attachedWallDoorCount = 0,
			attachedWallWindowCount = 0,
			attachedWallEnergyCount = 0,
			planObjectsCount = 0,
			totalAttachedWallEnergyCount,
			totalAttachedWallDoorCount,
			totalAttachedWallWindowCount,
			totalAttachedWallStairsCount;

	private AppSettings appSettings;

	public MaterialCalculatorPdfExport(Context context)
	{
		super(context);
	}

	@Override
	public int addMaterialCalculator(PDF mPDF, ArrayList<String> selectedPlanIds, ArrayList<String> selectedWallIds,
			Context context, boolean addOverviewTotal, Font mPdfFontMeasurement, String setEnglishFont, int pageCounter,
			ProjectModel project) throws Exception
	{
		// Settings are looked up through the app's current activity, not through the context
		// argument.
		Activity activity = MeasuringMasterApp.getActivity();
		this.expSettings = MeasuringMasterApp.getSettingsManager(activity).getExportSettings();
		appSettings = MeasuringMasterApp.getSettingsManager(activity).getAppSettings();

		// Unless the user changed the export settings, the export uses the app's current unit.
		if (expSettings != null && !expSettings.isSettingsModified())
		{
			expSettings.setUnit(appSettings.getUnit());
		}
		setPageCounter(pageCounter);

		// A null font or font name falls back to the value the base class already holds.
		if (mPdfFontMeasurement == null)
		{
			mPdfFontMeasurement = this.mPdfFontMeasurement;
		}

		if (setEnglishFont == null)
		{
			setEnglishFont = this.setEnglishFont;
		}

		if (project != null)
		{
			// The lists are rebuilt from the ids on every call with a project. Without a project,
			// the lists from an earlier call are used, or null on a new instance.
			planList = new ArrayList<>();
			if (planList != null)
			{
				planList.clear();
			}

			// Ids that resolve to no plan, empty ids and repeated plans are skipped; otherwise the
			// id order is kept.
			for (String planId : selectedPlanIds)
			{
				PlanModel currentPlan = project.getPlanById(planId);

				if (currentPlan != null)
				{
					if (!planList.contains(currentPlan) && currentPlan != null)
					{
						if (planId != null && !planId.isEmpty())
						{
							planList.add(currentPlan);
						}
					}

				}
			}

			// Drops plans without detected rooms; the i-- makes up for the shift after remove.
			// Example: for [A without rooms, B], A is removed at i=0, i becomes -1, then i=0
			// checks B.
			for (int i = 0; i < planList.size(); i++)
			{
				boolean roomExist = false;
				if (planList.get(i).getAllDetectedRooms().size() > 0)
				{
					roomExist = true;
				}

				if (roomExist == false)
				{
					planList.remove(planList.get(i));
					i--;
				}
			}

			wallList = new ArrayList<>();

			if (wallList != null)
			{
				wallList.clear();
			}
			// Walls follow the same rule: ids that resolve to no wall and repeated walls are
			// skipped.
			for (String wallId : selectedWallIds)
			{
				WallModel currentWall = project.getWallById(wallId);

				if (!wallList.contains(currentWall) && currentWall != null)
				{
					wallList.add(currentWall);
				}
			}
		}

		if (this.planList != null)
		{
			// Comparator mode 2 of each model class sets the order in which the tables are
			// printed.
			Collections.sort(planList, PlanModel.getComparator(2));

		}

		if (this.wallList != null)
		{
			Collections.sort(wallList, WallModel.getComparator(2));

		}

		// The first page opens only when at least one plan or wall will be drawn, so an empty
		// selection adds no page and returns the counter as it was passed in.
		if (this.planList == null || this.planList.isEmpty())
		{
			if (wallList != null && !wallList.isEmpty())
			{
				addNewPage(context.getResources().getString(R.string.material_calcualtion), mPdfFontMeasurement, setEnglishFont, mPDF, context);
			}
		}
		else
		{
			addNewPage(context.getResources().getString(R.string.material_calcualtion), mPdfFontMeasurement, setEnglishFont, mPDF, context);
		}

		// The resolved name is kept on the instance because the table methods and the font
		// restores read this.setEnglishFont. AdobeMingStd goes through the English-font loader;
		// any other name is used directly.
		this.setEnglishFont = setEnglishFont;

		if (this.setEnglishFont.equals("AdobeMingStd"))
		{
			setEnglishPDFFonts(mPDF, this.setEnglishFont);
		}
		else
		{
			setPDFFont(this.setEnglishFont);
		}

		// count is the number of tables drawn so far and drives paging. Two tables share a page,
		// so a new page opens before any table drawn at an even count, except the very first
		// table.
		int count = 0, i = 0;

		// Add Plan Table
		if (planList != null && !planList.isEmpty())
		{
			// With two or more plans, an overview table built from totals comes first. With
			// exactly one plan, that plan's own table is drawn here and the per-plan loop below is
			// skipped.
			if (this.planList.size() == 1 || this.planList.size() > 1)
			{
				if (this.planList.size() > 1)
				{

					if (planList != null && planList.size() > 0)
					{

						// This is the same call as for walls below, but with the first flag set to
						// true. The table methods read only element 0 of the result.
						selectedOverviewPlanDetails = MaterialCalculatorUtils
								.computeTotalOverviewCalculations(this.planList, this.wallList, selectedPlanIds, project, appSettings,
										expSettings, context, true, true);
					}
					isPlan = true;
				}
				else if (this.planList.size() == 1 && this.wallList.size() == 0)
				{
					isPlan = false;
				}

				// count is 0 here, so the index argument points at the first plan.
				addTableForPlan(mPdfFontMeasurement, setEnglishFont, count, true, isPlan, context);

				count++;
			}

			if (this.planList.size() != 1)
			{
				// Trace with three plans: the overview at count 0 and plan 0 at count 1 share page
				// one; plan 1 at count 2 opens page two, and plan 2 at count 3 shares it.
				for (i = 0; i < planList.size(); i++)
				{
					if (count % 2 != 0)
					{
						isNewPage = false;
					}
					else
					{
						isNewPage = true;
						if (isNewPage)
						{
							{
								// The counter is raised before addNewPage so the new page's header
								// prints its own number.
								this.pageCounter++;
							}
							addNewPage(context.getResources().getString(R.string.material_calcualtion), mPdfFontMeasurement, setEnglishFont, mPDF, context);
						}
					}

					// Per-plan tables always pass isTotal false, so they draw the plan's own
					// labels and counts.
					addTableForPlan(mPdfFontMeasurement, setEnglishFont, i, false, false, context);
					count++;
				}
			}
		}

		// Add Wall Table
		if (wallList != null && !wallList.isEmpty())
		{
			// Walls follow the plan pattern: an overview from totals when more than one wall is
			// selected, otherwise only the single wall's table.
			if (this.wallList.size() == 1 || this.wallList.size() > 1)
			{
				if (this.wallList.size() > 1)
				{

					if (wallList != null && wallList.size() > 0)
					{

						selectedOverviewWallDetails = MaterialCalculatorUtils
								.computeTotalOverviewCalculations(this.planList, this.wallList, selectedPlanIds, project, appSettings,
										expSettings, context, false, true);
					}

					isWall = true;
				}
				else if (this.wallList.size() == 1 && this.planList.size() == 0)
				{
					isWall = false;
				}

				// The overview wall table checks count > 0, so it stays on the first page when no
				// plan table was drawn. After an overview and two plans, count is 3, so it shares
				// the second plan's page.
				if (count > 0 && count % 2 == 0)
				{
					this.pageCounter++;
					addNewPage(context.getResources().getString(R.string.material_calcualtion), mPdfFontMeasurement, setEnglishFont, mPDF, context);
				}
				// Index 0 is passed, so computeWallObjects runs on the first wall even for the
				// overview; the counts it adds are cleared at the end of the table.
				addTableForWall(mPdfFontMeasurement, setEnglishFont, 0, true, isWall, context);

				count++;

			}

			if (this.wallList.size() != 1)
			{
				for (i = 0; i < wallList.size(); i++)
				{
					Log.d("com.bosch.measuringmaster.service.project.PDFExportService", "addMaterialCalculator: " + wallList.get(i).getName());
					if (count % 2 != 0)
					{
						isNewPage = false;
					}
					else
					{
						isNewPage = true;
						if (isNewPage)
						{
							{
								this.pageCounter++;
							}
							addNewPage(context.getResources().getString(R.string.material_calcualtion), mPdfFontMeasurement, setEnglishFont, mPDF, context);
						}
					}
					// Same paging as the plan loop: each even count opens a page before the wall
					// table is drawn.
					addTableForWall(mPdfFontMeasurement, setEnglishFont, i, false, false, context);
					count++;
				}
			}
		}
		// Returns the counter after all increments so the caller can keep numbering the pages that
		// follow.
		return getPageCounter();
	}

	/**
	 * Draws one wall table: a header, then three 30-point rows for side 1 area, side 2 area and
	 * total area, with socket, window and door counts on the right. Text before an area label's
	 * first space is drawn as the value at x 280, and the rest is drawn as the unit at x 375.
	 */
	private void addTableForWall(Font mPdfFontMeasurement, String setEnglishFont, int i, boolean addOverviewTotal, boolean isTotal,
			Context context) throws Exception
	{
		PdfExportUtils.drawRectangularBox(mPdfPage, 18.0, mCurrentPosition, 802.0, 30.0, rgb_BlueLightColor);
		// The overview shows the unattached-walls string instead of a wall name; truncate limits
		// either to 40.
		PdfExportUtils.drawText(mPdfPage, " " +
				truncate(((addOverviewTotal && isTotal) ?
						context.getResources().getString(R.string.unattached_walls) :
						wallList.get(i).getName()) + " ", 40), mPdfFontMeasurement, 30.0,
				mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawText(mPdfPage, " Objects ", mPdfFontMeasurement, 435.0, mCurrentPosition + 20, rgb_Black);
		expSettings.getUnit().toString();
		// The header advance is 20 here plus 10 below, matching the 30 used for plan headers. The
		// whole wall table uses 20 + 10 + 3×30 + 30 = 150 points of height.
		mCurrentPosition += 20;
		this.setEnglishFont = setEnglishFont;
		// Fonts are set again before the rows because an earlier unit cell may have replaced
		// mPdfFontProjectName.
		if (this.setEnglishFont.equals("AdobeMingStd"))
		{
			setEnglishPDFFonts(mPDF, this.setEnglishFont);
		}
		else
		{
			setPDFFont(this.setEnglishFont);
		}

		// Runs before the totals are copied, so the per-wall labels exist even when a total row is
		// drawn.
		computeWallObjects(wallList.get(i), expSettings, appSettings);
		mCurrentPosition += 10;
		// Total rows read the first overview entry filled in addMaterialCalculator, which is
		// filled only when more than one wall is selected.
		if (isTotal)
		{
			this.totalAreaSide1Label = selectedOverviewWallDetails.get(0).getTotalAreaSide1Label();
			this.totalAreaSide2Label = selectedOverviewWallDetails.get(0).getTotalAreaSide2Label();
			this.totalWallAreaLabel = selectedOverviewWallDetails.get(0).getTotalWallAreaLabel();
			totalUnattachedWallDoorCount = selectedOverviewWallDetails.get(0).getTotalUnattachedWallDoorCount();
			totalUnattachedWallWindowCount = selectedOverviewWallDetails.get(0).getTotalUnattachedWallWindowCount();
			totalUnattachedWallEnergyCount = selectedOverviewWallDetails.get(0).getTotalUnattachedWallEnergyCount();
		}

		// Each row is a filled box plus a blue outline. The dividers at x 269, 425 and 750 run
		// from 30 above the row's top to its bottom, so they also cover the header or previous
		// row.
		PdfExportUtils.drawRectangularBox(mPdfPage, 20.0, mCurrentPosition, 798.0, 30.0, rgb_GreyLightColor);
		PdfExportUtils.drawRectangularBox(20.0, mCurrentPosition, 798.0, 30.0, rgb_BlueLightColor, mPdfPage, false, 4.0);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.wall_area_side_1) + " ", mPdfFontMeasurement, 30.0,
				mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 269.0, mCurrentPosition - 30, 269.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
				number(totalAreaSide1Label) :
				number(areaSide1Label)) + " ", mPdfFontMeasurement, 280.0,
				mCurrentPosition + 20, rgb_Black);

		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			// Since isPlanOne stays false, the per-wall label decides the font even when total
			// values are drawn.
			if ((this.isPlanOne) ?
					(totalAreaSide1Label.contains("\u576A")) :
					(areaSide1Label.contains("\u576A")))
			{
				setPDFFontMaterialCalculator("STHeitiSC-Light");
				mPdfFontProjectName.setSize(10);
			}
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalAreaSide1Label) :
							unit(areaSide1Label)) + " ", mPdfFontProjectName, 375.0,
					mCurrentPosition + 20, rgb_Black);
			if (this.setEnglishFont.equals("AdobeMingStd"))
			{
				setEnglishPDFFontMaterialCalculator(this.setEnglishFont);
			}
			else
			{
				setPDFFontMaterialCalculator(this.setEnglishFont);
			}
			mPdfFontMeasurement.setSize(15);
		}
		else
		{
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalAreaSide1Label) :
							unit(areaSide1Label)) + " ", mPdfFontMeasurement, 375.0,
					mCurrentPosition + 20, rgb_Black);
		}
		PdfExportUtils.drawVerticalLine(mPdfPage, 425.0, mCurrentPosition - 30, 425.0, mCurrentPosition + 30, 8.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.sockets) + " ", mPdfFontMeasurement, 435.0, mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 750.0, mCurrentPosition - 30, 750.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		// The sockets row shows the count of energy objects.
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						totalUnattachedWallEnergyCount :
						unattachedWallEnergyCount) + " ", mPdfFontMeasurement, 760.0, mCurrentPosition + 20,
				rgb_Black);
		mCurrentPosition += 30;

		PdfExportUtils.drawRectangularBox(mPdfPage, 20.0, mCurrentPosition, 798.0, 30.0, rgb_White);
		PdfExportUtils.drawRectangularBox(20.0, mCurrentPosition, 798.0, 30.0, rgb_BlueLightColor, mPdfPage, false, 4.0);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.wall_area_side_2) + " ", mPdfFontMeasurement, 30.0,
				mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 269.0, mCurrentPosition - 30, 269.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						number(totalAreaSide2Label) :
						number(areaSide2Label)) + " ", mPdfFontMeasurement, 280.0,
				mCurrentPosition + 20, rgb_Black);
		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			if ((this.isPlanOne) ?
					(totalAreaSide2Label.contains("\u576A")) :
					(areaSide2Label.contains("\u576A")))
			{
				setPDFFontMaterialCalculator("STHeitiSC-Light");
				mPdfFontProjectName.setSize(10);
			}
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalAreaSide2Label) :
							unit(areaSide2Label)) + " ", mPdfFontProjectName, 375.0,
					mCurrentPosition + 20, rgb_Black);
			if (this.setEnglishFont.equals("AdobeMingStd"))
			{
				setEnglishPDFFontMaterialCalculator(this.setEnglishFont);
			}
			else
			{
				setPDFFontMaterialCalculator(this.setEnglishFont);
			}
			mPdfFontMeasurement.setSize(15);
		}
		else
		{
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalAreaSide2Label) :
							unit(areaSide2Label)) + " ", mPdfFontMeasurement, 375.0,
					mCurrentPosition + 20, rgb_Black);
		}
		PdfExportUtils.drawVerticalLine(mPdfPage, 425.0, mCurrentPosition - 30, 425.0, mCurrentPosition + 30, 8.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.window) + " ", mPdfFontMeasurement, 435.0, mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 750.0, mCurrentPosition - 30, 750.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		// The window count is the overview total or this wall's own count, following isTotal like
		// the area cells.
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						totalUnattachedWallWindowCount :
						unattachedWallWindowCount) + " ", mPdfFontMeasurement, 760.0, mCurrentPosition + 20,
				rgb_Black);
		mCurrentPosition += 30;

		PdfExportUtils.drawRectangularBox(mPdfPage, 20.0, mCurrentPosition, 798.0, 30.0, rgb_GreyLightColor);
		PdfExportUtils.drawRectangularBox(20.0, mCurrentPosition, 798.0, 30.0, rgb_BlueLightColor, mPdfPage, false, 4.0);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.total_wall_area) + " ", mPdfFontMeasurement, 30.0,
				mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 269.0, mCurrentPosition - 30, 269.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						number(totalWallAreaLabel) :
						number(toalWallAreaLabel)) + " ", mPdfFontMeasurement, 280,
				mCurrentPosition + 20, rgb_Black);

		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			if ((this.isPlanOne) ?
					(totalWallAreaLabel.contains("\u576A")) :
					(toalWallAreaLabel.contains("\u576A")))
			{
				setPDFFontMaterialCalculator("STHeitiSC-Light");
				mPdfFontProjectName.setSize(10);
			}
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalWallAreaLabel) :
							unit(toalWallAreaLabel)) + " ", mPdfFontProjectName, 375.0,
					mCurrentPosition + 20, rgb_Black);
			if (this.setEnglishFont.equals("AdobeMingStd"))
			{
				setEnglishPDFFontMaterialCalculator(this.setEnglishFont);
			}
			else
			{
				setPDFFontMaterialCalculator(this.setEnglishFont);
			}
			mPdfFontMeasurement.setSize(15);
		}
		else
		{
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalWallAreaLabel) :
							unit(toalWallAreaLabel)) + " ", mPdfFontMeasurement, 375,
					mCurrentPosition + 20, rgb_Black);
		}

		PdfExportUtils.drawVerticalLine(mPdfPage, 425.0, mCurrentPosition - 30, 425.0, mCurrentPosition + 30, 8.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.door) + " ", mPdfFontMeasurement, 435.0, mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 750.0, mCurrentPosition - 30, 750.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						totalUnattachedWallDoorCount :
						unattachedWallDoorCount) + " ", mPdfFontMeasurement, 760.0, mCurrentPosition + 20,
				rgb_Black);
		// The second advance leaves a 30-point gap before the next table.
		mCurrentPosition += 30;
		mCurrentPosition += 30;
		// Zeroing here is required because computeWallObjects adds to these counters instead of
		// resetting them.
		unattachedWallDoorCount = 0;
		unattachedWallWindowCount = 0;
		unattachedWallEnergyCount = 0;
	}

	/**
	 * Draws one plan table: a header, then four rows pairing floor, total wall, interior and
	 * exterior wall area with socket, window, door and stairs counts. It uses 30 + 4×30 + 30 = 180
	 * points of height.
	 */
	private void addTableForPlan(Font mPdfFontMeasurement, String setEnglishFont, int i, boolean addOverviewTotal,
			boolean isTotal, Context context) throws Exception
	{
		PdfExportUtils.drawRectangularBox(mPdfPage, 18.0, mCurrentPosition, 803.0, 30.0, rgb_BlueLightColor);
		// The overview uses the total-area string as its title; a plan table uses the plan name,
		// cut to 40.
		PdfExportUtils.drawText(mPdfPage, " " + truncate((addOverviewTotal && isTotal) ?
						context.getResources().getString(R.string.material_total_area) :
						planList.get(i).getName(), 40) + " ",
				mPdfFontMeasurement, 30.0, mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawText(mPdfPage, " Objects ", mPdfFontMeasurement, 435.00, mCurrentPosition + 20, rgb_Black);
		mCurrentPosition += 30;

		// Fills the counts, areas and labels for plan i; for the overview, i is 0.
		computePlanObjects(planList.get(i), expSettings, appSettings, planList);

		// Totals come from element 0 of the plan overview, which is computed only when more than
		// one plan is selected.
		if (isTotal)
		{
			this.totalPlanAreaLabel = selectedOverviewPlanDetails.get(0).getTotalPlanAreaLabel();
			this.totalWallAreaPlanLabel = selectedOverviewPlanDetails.get(0).getTotalWallAreaPlanLabel();
			this.totalInteriorWallAreaLabel = selectedOverviewPlanDetails.get(0).getTotalInteriorWallAreaLabel();
			this.totalExteriorWallAreaLabel = selectedOverviewPlanDetails.get(0).getTotalExteriorWallAreaLabel();
			totalAttachedWallEnergyCount = selectedOverviewPlanDetails.get(0).getTotalAttachedWallEnergyCount();
			totalAttachedWallDoorCount = selectedOverviewPlanDetails.get(0).getTotalAttachedWallDoorCount();
			totalAttachedWallWindowCount = selectedOverviewPlanDetails.get(0).getTotalAttachedWallWindowCount();
			totalAttachedWallStairsCount = selectedOverviewPlanDetails.get(0).getTotalAttachedWallStairsCount();
		}

		// The per-plan total wall area is the sum of the interior and exterior areas that
		// computePlanObjects just set. For example, 20 + 35 gives 55 before the unit factor is
		// applied.
		double totalwallarea = (interiorWallArea + exteriorWallArea);
		total_wall_area_plan_label = appSettings
				.getFormattedUnitValue(totalwallarea * expSettings.getUnit().getFactor(), true,
						true, expSettings);

		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			total_wall_area_plan_label = total_wall_area_plan_label.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "\u576A");
		}
		else
		{
			total_wall_area_plan_label = total_wall_area_plan_label + "\u00B2";
		}

		PdfExportUtils.drawRectangularBox(mPdfPage, 20.0, mCurrentPosition, 799.0, 30.0, rgb_GreyLightColor);
		PdfExportUtils.drawRectangularBox(20.0, mCurrentPosition, 799.0, 30.0, rgb_BlueLightColor, mPdfPage, false, 4.0);

		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.floor) + " ", mPdfFontMeasurement, 30.0, mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 269.0, mCurrentPosition - 30, 269.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						number(totalPlanAreaLabel) :
						number(planAreaLabel)) + " ",
				mPdfFontMeasurement, 280, mCurrentPosition + 20, rgb_Black);

		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			// Unlike the wall table, the total flag here chooses which label is tested for the CJK
			// font.
			if ((isTotal) ?
					(totalPlanAreaLabel.contains("\u576A")) :
					(planAreaLabel.contains("\u576A")))
			{
				setPDFFontMaterialCalculator("STHeitiSC-Light");
				mPdfFontProjectName.setSize(10);
			}
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalPlanAreaLabel) :
							unit(planAreaLabel)) + " ", mPdfFontProjectName, 375.0,
					mCurrentPosition + 20, rgb_Black);
			// The font is restored from the parameter, not from the instance field.
			if (setEnglishFont.equals("AdobeMingStd"))
			{
				setEnglishPDFFontMaterialCalculator(setEnglishFont);
			}
			else
			{
				setPDFFontMaterialCalculator(setEnglishFont);
			}
			mPdfFontMeasurement.setSize(15);
		}
		else
		{
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalPlanAreaLabel) :
							unit(planAreaLabel)) + " ", mPdfFontMeasurement, 375,
					mCurrentPosition + 20, rgb_Black);
		}

		PdfExportUtils.drawVerticalLine(mPdfPage, 425.0, mCurrentPosition - 30, 425.0, mCurrentPosition + 30, 8.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.sockets) + " ", mPdfFontMeasurement, 435.0, mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 750.0, mCurrentPosition - 30, 750.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		// The sockets row shows energy objects counted over all walls of the plan.
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						totalAttachedWallEnergyCount :
						attachedWallEnergyCount) + " ", mPdfFontMeasurement, 760.0, mCurrentPosition + 20,
				rgb_Black);
		mCurrentPosition += 30;

		PdfExportUtils.drawRectangularBox(mPdfPage, 20.0, mCurrentPosition, 799.0, 30.0, rgb_White);
		PdfExportUtils.drawRectangularBox(20.0, mCurrentPosition, 799.0, 30.0, rgb_BlueLightColor, mPdfPage, false, 4.0);

		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.total_wall_area) + " ", mPdfFontMeasurement, 30.0, mCurrentPosition + 20,
				rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 269.0, mCurrentPosition - 30, 269.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						number(totalWallAreaPlanLabel) :
						number(total_wall_area_plan_label)) + " ",
				mPdfFontMeasurement, 280.0, mCurrentPosition + 20, rgb_Black);
		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			if ((isTotal) ?
					(totalWallAreaPlanLabel.contains("\u576A")) :
					(total_wall_area_plan_label.contains("\u576A")))
			{
				setPDFFontMaterialCalculator("STHeitiSC-Light");
				mPdfFontProjectName.setSize(10);
			}
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalWallAreaPlanLabel) :
							unit(total_wall_area_plan_label)) + " ",
					mPdfFontProjectName, 375.0, mCurrentPosition + 20, rgb_Black);
			if (setEnglishFont.equals("AdobeMingStd"))
			{
				setEnglishPDFFontMaterialCalculator(setEnglishFont);
			}
			else
			{
				setPDFFontMaterialCalculator(setEnglishFont);
			}
			mPdfFontMeasurement.setSize(15);
		}
		else
		{
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalWallAreaPlanLabel) :
							unit(total_wall_area_plan_label)) + " ",
					mPdfFontMeasurement, 375.0, mCurrentPosition + 20, rgb_Black);
		}

		PdfExportUtils.drawVerticalLine(mPdfPage, 425.0, mCurrentPosition - 30, 425.0, mCurrentPosition + 30, 8.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.window) + " ", mPdfFontMeasurement, 435.0, mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 750.0, mCurrentPosition - 30, 750.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						totalAttachedWallWindowCount :
						attachedWallWindowCount) + " ", mPdfFontMeasurement, 760.0, mCurrentPosition + 20,
				rgb_Black);
		mCurrentPosition += 30;

		PdfExportUtils.drawRectangularBox(mPdfPage, 20.0, mCurrentPosition, 799.0, 30.0, rgb_GreyLightColor);
		PdfExportUtils.drawRectangularBox(20.0, mCurrentPosition, 799.0, 30.0, rgb_BlueLightColor, mPdfPage, false, 4.0);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.wall_area_interior) + " ", mPdfFontMeasurement, 30.0, mCurrentPosition + 20,
				rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 269.0, mCurrentPosition - 30, 269.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						number(totalInteriorWallAreaLabel) :
						number(interiorWallAreaLabel)) + " ",
				mPdfFontMeasurement, 280.0, mCurrentPosition + 20, rgb_Black);
		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			if ((isTotal) ?
					(totalInteriorWallAreaLabel.contains("\u576A")) :
					(interiorWallAreaLabel.contains("\u576A")))
			{
				setPDFFontMaterialCalculator("STHeitiSC-Light");
				mPdfFontProjectName.setSize(10);
			}
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalInteriorWallAreaLabel) :
							unit(interiorWallAreaLabel)) + " ",
					mPdfFontProjectName, 375.0, mCurrentPosition + 20, rgb_Black);
			if (setEnglishFont.equals("AdobeMingStd"))
			{
				setEnglishPDFFontMaterialCalculator(setEnglishFont);
			}
			else
			{
				setPDFFontMaterialCalculator(setEnglishFont);
			}
			mPdfFontMeasurement.setSize(15);
		}
		else
		{
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalInteriorWallAreaLabel) :
							unit(interiorWallAreaLabel)) + " ", mPdfFontMeasurement, 375.0,
					mCurrentPosition + 20, rgb_Black);
		}
		PdfExportUtils.drawVerticalLine(mPdfPage, 425.0, mCurrentPosition - 30, 425.0, mCurrentPosition + 30, 8.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.door) + " ", mPdfFontMeasurement, 435.0, mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 750.0, mCurrentPosition - 30, 750.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						totalAttachedWallDoorCount :
						attachedWallDoorCount) + " ", mPdfFontMeasurement, 760.0, mCurrentPosition + 20,
				rgb_Black);
		mCurrentPosition += 30;

		PdfExportUtils.drawRectangularBox(mPdfPage, 20.0, mCurrentPosition, 799.0, 30.0, rgb_White);
		PdfExportUtils.drawRectangularBox(20.0, mCurrentPosition, 799.0, 30.0, rgb_BlueLightColor, mPdfPage, false, 4.0);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.wall_area_exterior) + " ", mPdfFontMeasurement, 30.0, mCurrentPosition + 20,
				rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 269.0, mCurrentPosition - 30, 269.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						number(totalExteriorWallAreaLabel) :
						number(exteriorWallAreaLAbel)) + " ",
				mPdfFontMeasurement, 280.0, mCurrentPosition + 20, rgb_Black);

		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			if ((isTotal) ?
					(totalExteriorWallAreaLabel.contains("\u576A")) :
					(exteriorWallAreaLAbel.contains("\u576A")))
			{
				setPDFFontMaterialCalculator("STHeitiSC-Light");
				mPdfFontProjectName.setSize(10);
			}
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalExteriorWallAreaLabel) :
							unit(exteriorWallAreaLAbel)) + " ", mPdfFontProjectName, 375.0,
					mCurrentPosition + 20, rgb_Black);
			if (setEnglishFont.equals("AdobeMingStd"))
			{
				setEnglishPDFFontMaterialCalculator(setEnglishFont);
			}
			else
			{
				setPDFFontMaterialCalculator(setEnglishFont);
			}
			mPdfFontMeasurement.setSize(15);
		}
		else
		{
			PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
							unit(totalExteriorWallAreaLabel) :
							unit(exteriorWallAreaLAbel)) + " ", mPdfFontMeasurement, 375.0,
					mCurrentPosition + 20, rgb_Black);
		}
		PdfExportUtils.drawVerticalLine(mPdfPage, 425.0, mCurrentPosition - 30, 425.0, mCurrentPosition + 30, 8.0, 1.0, rgb_BlueLightColor);
		PdfExportUtils.drawText(mPdfPage, " " + context.getResources().getString(R.string.stairs) + " ", mPdfFontMeasurement, 435.0, mCurrentPosition + 20, rgb_Black);
		PdfExportUtils.drawVerticalLine(mPdfPage, 750.0, mCurrentPosition - 30, 750.0, mCurrentPosition + 30, 4.0, 1.0, rgb_BlueLightColor);
		// The stairs cell shows the number of all plan objects of the plan, or the stairs total
		// for the overview.
		PdfExportUtils.drawText(mPdfPage, " " + (isTotal ?
						totalAttachedWallStairsCount :
						planObjectsCount) + " ", mPdfFontMeasurement, 760.0, mCurrentPosition + 20,
				rgb_Black);
		mCurrentPosition += 30;
		mCurrentPosition += 30;
		// Cleared because computePlanObjects adds to the wall-object counters rather than
		// resetting them.
		attachedWallDoorCount = 0;
		attachedWallEnergyCount = 0;
		planObjectsCount = 0;
		attachedWallWindowCount = 0;

	}

	/**
	 * Starts a page: a header bar with the title, the page number near the lower right, and the
	 * cursor reset to 90 so tables begin below the header.
	 */
	private void addNewPage(String header, Font mPdfFontProjectName, String setEnglishFont, PDF mPDF, Context context)
			throws Exception
	{
		try
		{
			// Without a PAGE factory no page is created, and drawing continues on the current
			// page.
			final AbstractFactory pf = FactoryProvider.getFactory("PAGE");
			if (pf == null)
			{
				return;
			}
			exportPage = pf.createPageTemplate("SKETCH");

			if (mPdfFontProjectName == null)
			{
				mPdfFontProjectName = this.mPdfFontProjectName;
			}
			// Setting size 15 changes the Font object passed in. Callers pass the measurement
			// font, so text after a page break is drawn at size 15.
			mPdfFontProjectName.setSize(15);

			if (setEnglishFont == null)
			{
				setEnglishFont = this.setEnglishFont;
			}
			// Reset before createSketchPage, which receives it as the start position.
			mCurrentPosition = 90.0;
			mPdfPage = exportPage
					.createSketchPage(mPageCounter, mCurrentPosition, rgb_GreylightColor, mPdfFontProjectName, mPDF, "", false);

			PdfExportUtils.drawRectangularBoxTable(20.0, 22.0, 800.0, 35.0, rgb_GreylightColor, mPdfPage);
			PdfExportUtils.drawText(mPdfPage, header, mPdfFontProjectName, 30.0, 42, rgb_Blue);
			// The page number is drawn 30 points from the right edge at y 588.
			PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(getPageCounter()), mPdfFontProjectName, mPdfPage.getWidth() - 30, 588,
					rgb_Black);

		}
		catch (Exception ex)
		{
			// Failures are only printed. If the page was not yet created, mPdfPage still points at
			// the previous page and drawing goes on there.
			ex.printStackTrace();
		}
	}

	/**
	 * Adds the wall's door, window and energy counts to the unattached counters, then formats its
	 * two side areas and their total as labels.
	 */
	private void computeWallObjects(WallModel wallModel, ExportSettings expSettings, AppSettings appSettings)
	{
		if (wallModel != null)
		{
			List<ObjectModel> objectModelsList = wallModel.getAllObjects();
			for (ObjectModel objectModel : objectModelsList)
			{
				if (objectModel.getObjectType().equals(ObjectType.Door))
					unattachedWallDoorCount++;
				if (objectModel.getObjectType().equals(ObjectType.Window))
					unattachedWallWindowCount++;
				if (objectModel.getObjectType().equals(ObjectType.Energy))
					unattachedWallEnergyCount++;
			}
		}
		// Results come back through the areaSide1, areaSide2 and area fields.
		computeWallArea(wallModel);
		// The area is scaled by the export unit factor before formatting; the resource lookups use
		// the base class's context. If the formatter returned 12.50 m, the label becomes 12.50 m²,
		// and number and unit later split it at the space.
		areaSide1Label = appSettings.getFormattedUnitValue(areaSide1 * expSettings.getUnit().getFactor(), true, true, expSettings);
		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			areaSide1Label = areaSide1Label.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "\u576A");
		}
		else
		{
			areaSide1Label = areaSide1Label + "\u00B2";
		}
		areaSide2Label = appSettings.getFormattedUnitValue(areaSide2 * expSettings.getUnit().getFactor(), true, true, expSettings);
		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			areaSide2Label = areaSide2Label.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "\u576A");
		}
		else
		{
			areaSide2Label = areaSide2Label + "\u00B2";
		}

		toalWallAreaLabel = appSettings.getFormattedUnitValue(area * expSettings.getUnit().getFactor(), true, true, expSettings);
		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			toalWallAreaLabel = toalWallAreaLabel.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "\u576A");
		}
		else
		{
			toalWallAreaLabel = toalWallAreaLabel + "\u00B2";
		}
	}

	/**
	 * Results of the last computeWallArea call, in the wall model's measurement units, before the
	 * export factor is applied.
	 */
	private double areaSide1 = 0, areaSide2 = 0, area = 0;

	/**
	 * Computes the area of both wall sides and their sum, excluding doors, windows and suspended parts.
	 *
	 * @param wall model
	 */
	public void computeWallArea(WallModel wall)
	{
		double wallHeightSide1 = wall.getMeasureHeight1();
		double wallLengthSide1 = wall.getMeasureLength1();
		// Non-positive measurements fall back to 2450.0, so an unmeasured side still gets an area:
		// with both values missing, 2450 × 2450 = 6,002,500.
		if (wallHeightSide1 <= 0)
		{
			wallHeightSide1 = 2450.0;
		}
		if (wallLengthSide1 <= 0)
		{
			wallLengthSide1 = 2450.0;
		}
		double wallHeightSide2 = wall.getMeasureHeight2();
		double wallLengthSide2 = wall.getMeasureLength2();
		if (wallHeightSide2 <= 0)
		{
			wallHeightSide2 = 2450.0;
		}
		if (wallLengthSide2 <= 0)
		{
			wallLengthSide2 = 2450.0;
		}
		// Example: side 1 at 2500 × 4000 gives 10,000,000.
		areaSide1 = wallHeightSide1 * wallLengthSide1;
		areaSide2 = wallHeightSide2 * wallLengthSide2;

		List<ObjectModel> objectmodelList = wall.getAllObjects();
		for (ObjectModel objectModel : objectmodelList)
		{
			// Each door or window is subtracted from both sides, so a 900 × 2000 door takes
			// 1,800,000 off each side, leaving 8,200,000 in the example. Energy objects are not
			// subtracted.
			if (objectModel.getObjectType().equals(ObjectType.Door))
			{
				areaSide1 = areaSide1 - (objectModel.getWidth() * objectModel.getHeight());
				areaSide2 = areaSide2 - (objectModel.getWidth() * objectModel.getHeight());
			}
			if (objectModel.getObjectType().equals(ObjectType.Window))
			{
				areaSide1 = areaSide1 - (objectModel.getWidth() * objectModel.getHeight());
				areaSide2 = areaSide2 - (objectModel.getWidth() * objectModel.getHeight());
			}
		}

		double sTHSide1 = wall.getSuspendedHeightTop1();
		double sTHSide2 = wall.getSuspendedHeightTop2();
		double sBHSide1 = wall.getSuspendedHeightBottom1();
		double sBHSide2 = wall.getSuspendedHeightBottom2();

		// Suspended heights become areas by multiplying with the side's length. A top height of
		// 100 on the 4000 length removes 400,000, giving 7,800,000 before the slope step.
		sTHSide1 *= wallLengthSide1;
		sTHSide2 *= wallLengthSide2;
		sBHSide1 *= wallLengthSide1;
		sBHSide2 *= wallLengthSide2;

		areaSide1 = areaSide1 - sTHSide1 - sBHSide1;
		// The slope correction is applied to each side after all subtractions.
		areaSide1 = MaterialCalculatorUtils.calculateTotalSlopeAreaSide1(wall, areaSide1);
		areaSide2 = areaSide2 - sTHSide2 - sBHSide2;
		areaSide2 = MaterialCalculatorUtils.calculateTotalSlopeAreaSide2(wall, areaSide2);
		area = areaSide1 + areaSide2;
	}

	/**
	 * Overview results from MaterialCalculatorUtils; the table methods read only index 0.
	 */
	private ArrayList<MaterialCalculatorOverview> selectedOverviewPlanDetails = new ArrayList<MaterialCalculatorOverview>();
	private ArrayList<MaterialCalculatorOverview> selectedOverviewWallDetails = new ArrayList<MaterialCalculatorOverview>();
	/**
	 * Interior and exterior wall areas of the current plan, set by computePlanObjects and summed
	 * in addTableForPlan.
	 */
	private double interiorWallArea = 0;
	private double exteriorWallArea = 0;
	/**
	 * True when the wall overview table is drawn; passed to addTableForWall as isTotal.
	 */
	private boolean isWall = false;
	private String totalWallAreaLabel;
	private String totalWallAreaPlanLabel;
	/**
	 * Per-plan total wall area label built in addTableForPlan; totalWallAreaPlanLabel holds the
	 * overview value.
	 */
	private String total_wall_area_plan_label;
	private Double planArea = 0.0;
	private String totalPlanAreaLabel;
	private String totalAreaSide1Label;
	private String totalAreaSide2Label;

	/**
	 * Sets planObjectsCount and adds door, window and energy counts over all walls of the plan,
	 * then computes the plan, interior and exterior areas and formats their labels.
	 */
	private void computePlanObjects(PlanModel plansModel, ExportSettings expSettings, AppSettings appSettings,
			List<PlanModel> plans)
	{
		if (plansModel != null)
		{
			// Only the plan-object count is reset here; the wall-object counters depend on
			// addTableForPlan zeroing them.
			planObjectsCount = 0;
			List<PlanObjectModel> planObjectModels = plansModel.getAllPlanObjects();
			planObjectsCount = planObjectsCount + planObjectModels.size();

			List<WallModel> wallModelsList = plansModel.getAllWalls();

			for (WallModel wallModel : wallModelsList)
			{
				if (wallModel != null)
				{
					List<ObjectModel> objectModelsList = wallModel.getAllObjects();
					for (ObjectModel objectModel : objectModelsList)
					{
						if (objectModel.getObjectType().equals(ObjectType.Door))
							attachedWallDoorCount++;
						if (objectModel.getObjectType().equals(ObjectType.Window))
							attachedWallWindowCount++;
						if (objectModel.getObjectType().equals(ObjectType.Energy))
							attachedWallEnergyCount++;
					}
				}
			}
		}

		// The plan-area helper also receives the whole plan list, not just this plan.
		planArea = MaterialCalculatorUtils.computePlanArea(plansModel, expSettings, appSettings, plans);
		interiorWallArea = MaterialCalculatorUtils.calculateTotalInteriorWallArea(plansModel);
		exteriorWallArea = MaterialCalculatorUtils.calculateTotalExteriorWallArea(plansModel);
		interiorWallAreaLabel = appSettings
				.getFormattedUnitValue(interiorWallArea * expSettings.getUnit().getFactor(), true, true, expSettings);
		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			interiorWallAreaLabel = interiorWallAreaLabel.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "\u576A");
		}
		else
		{
			interiorWallAreaLabel = interiorWallAreaLabel + "\u00B2";
		}
		exteriorWallAreaLAbel = appSettings
				.getFormattedUnitValue(exteriorWallArea * expSettings.getUnit().getFactor(), true, true, expSettings);
		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			exteriorWallAreaLAbel = exteriorWallAreaLAbel.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "\u576A");
		}
		else
		{
			exteriorWallAreaLAbel = exteriorWallAreaLAbel + "\u00B2";
		}

		planAreaLabel = appSettings
				.getFormattedUnitValue(planArea * expSettings.getUnit().getFactor(), true, true, expSettings);
		if (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)))
		{
			planAreaLabel = planAreaLabel.replace(context.getResources().getString(R.string.unit_taiwanese_foot), "\u576A");
		}
		else
		{
			planAreaLabel = planAreaLabel + "\u00B2";
		}

	}

	@Override
	public void openDocument(File mFile, PDF mPDF) throws Exception
	{
		super.openDocument(mFile, mPDF);
	}

	/**
	 * Rebuilds both fonts on this.mPDF under the given name. Unit cells draw with
	 * mPdfFontProjectName, so the font in effect for later rows depends on the last call.
	 */
	private void setPDFFontMaterialCalculator(String setEnglishFont) throws Exception
	{
		this.mPdfFontProjectName = new Font(this.mPDF, setEnglishFont, -1);
		this.mPdfFontModeName = new Font(this.mPDF, setEnglishFont, -1);
	}

	/**
	 * The number part of an area label "number unit"; a label without a space (e.g. whole feet and
	 * inches, 1679′10″²) is all number.
	 */
	private static String number(String label)
	{
		// Example: 12.50 m² has its first space at index 5, so the number is 12.50.
		int space = label.indexOf(" ");
		return space < 0 ? label : label.substring(0, space);
	}

	/**
	 * The unit part of an area label, from its first space on; empty when the label has none.
	 */
	private static String unit(String label)
	{
		// The unit keeps its leading space, so 12.50 m² gives " m²".
		int space = label.indexOf(" ");
		return space < 0 ? "" : label.substring(space);
	}

	/**
	 * The name argument is not used; both fonts are loaded from DroidSans.ttf through
	 * createInputStreat.
	 */
	private void setEnglishPDFFontMaterialCalculator(String setEnglishFont) throws Exception
	{
		this.mPdfFontProjectName = new Font(this.mPDF, createInputStreat("DroidFonts/DroidSans.ttf"), true);
		this.mPdfFontModeName = new Font(this.mPDF, createInputStreat("DroidFonts/DroidSans.ttf"), true);
	}

}
