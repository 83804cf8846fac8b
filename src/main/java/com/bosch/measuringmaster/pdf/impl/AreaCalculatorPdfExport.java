/*
 * Renders an area calculator's item groups into PDF pages as rows of width × height × quantity =
 * area and returns the page counter reached. addAreaCalculation aligns the export unit with the
 * app unit, opens the first page through addCalculatorPage, then draws one header per group with
 * its summed area and one striped row per item, opening continuation pages as rows pile up. A sum
 * row follows only when compareQuantity finds one shared group quantity label. Page, drawing
 * position and fonts are inherited fields that addCalculatorPage sets before rows are drawn.
 */
package com.bosch.measuringmaster.pdf.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.ItemCalculator;
import com.bosch.measuringmaster.model.ItemCalculatorGroup;
import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.TextLine;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class AreaCalculatorPdfExport extends PdfExportBase {

	/**
	 * Template from the page factory; replaced each time addCalculatorPage opens a page.
	 */
	private PageProvider exportPage;
	/**
	 * Assigned at the start of addAreaCalculation; every area, parsing and formatting helper below
	 * reads its unit and formatter, so they depend on that call having run first.
	 */
	private ExportSettings expSettings;

	public AreaCalculatorPdfExport(Context context) {
		super(context);
	}

	/**
	 * The counter is set to pageNumStart and incremented just before each continuation page, so
	 * the returned value is pageNumStart plus the number of extra pages opened. Errors while
	 * drawing, including OutOfMemoryError, are printed and swallowed, and the counter reached so
	 * far is still returned.
	 */
	@Override
	public int addAreaCalculation(PDF mPDF, CalculatorModel calculator,
			Context context, boolean isEnglish, Font pdfFontContext,
			String setFontContext, int pageNumStart) throws Exception {

		Activity activity = MeasuringMasterApp.getActivity();

		expSettings = MeasuringMasterApp.getSettingsManager(activity).getExportSettings();
		appSettings = MeasuringMasterApp.getSettingsManager(activity).getAppSettings();
		
		// While the user has not modified export settings, the export follows the app's current
		// unit; modified settings keep their own unit.
		if (expSettings != null && expSettings.isSettingsModified() == false) {
			expSettings.setUnit(appSettings.getUnit());
		}

		setPageCounter(pageNumStart);

		// The counter is already set, so a null calculator returns pageNumStart and draws nothing.
		if (calculator == null) {
			return getPageCounter();
		}

		try {
			// With no groups nothing is drawn, not even the first page or the sum row.
			if (calculator.getItemCalculatorGroups().size() > 0) {
				/*
				 * For printing 1 or multiple pages, first we add a page before
				 * adding the content, this will initialize the various elements
				 * of the page like footer, background etc.
				 */
				addCalculatorPage(
						context.getResources().getString(
								R.string.area_calculation)
								+ " : ", calculator, pdfFontContext, setFontContext, mPDF,
								context);

				// Fonts passed in override the defaults; the font name then picks the loader, with
				// "AdobeMingStd" going through setEnglishPDFFonts and any other name through
				// setPDFFont.
				Font pdfFontModeName = pdfFontContext != null ? pdfFontContext : mPdfFontMeasurement;                       
            	setEnglishFont = setFontContext != null ? setFontContext : setEnglishFont;
				
            	if (setEnglishFont.equals("AdobeMingStd")) {
					setEnglishPDFFonts(mPDF, setEnglishFont);
				} else {
					setPDFFont(setEnglishFont);
				}

				// Rows drawn on the current page. Each item adds 1 and each group end adds 2, and
				// a continuation page opens once it exceeds 13; e.g. one group of 12 items reaches
				// 12, then 14 after the group gap, which triggers a new page.
				int drawCounter = 0;

				for (ItemCalculatorGroup itemGroup : calculator
						.getItemCalculatorGroups()) {
					// The header is drawn just before a group's first item, so a group with no
					// items gets no header but still takes the 30-point gap and 2 counter units
					// below.
					boolean isGroupHeaderRequired = true;
					int lineCount = 0;

					for (ItemCalculator calculatorItem : itemGroup
							.getItemCalculators()) {

						if (isGroupHeaderRequired) {
							// Header band: a 30-high box, text baseline 20 below its top, then 10
							// more, so each header advances mCurrentPosition by 30.
							PdfExportUtils.drawRectangularBox(mPdfPage, 18,
									mCurrentPosition, 802, 30,
									rgb_BlueLightColor);
							mCurrentPosition += 20;

							// With the "AdobeMingStd" font name an empty group name is replaced by
							// the localized group label and the limit is 60; otherwise the raw
							// name is truncated with limit 37.
							String groupName = setEnglishFont
									.equals("AdobeMingStd") ? truncate(
									itemGroup.getGroupName().equals("") ? context
											.getResources().getString(
													R.string.group)
											: itemGroup.getGroupName(), 60)
									: truncate(itemGroup.getGroupName(), 37);

							PdfExportUtils.drawText(mPdfPage,
									groupName,
									calculator.getThermalHeader(), 30,
									mCurrentPosition, rgb_Black);

							String groupQuantityValue = getGroupArea(
									itemGroup, context);

							// The group quantity label is cut to its first 4 characters, e.g.
							// "abcdef" becomes "abcd", and drawn in the right-hand column at x
							// 775.
							PdfExportUtils
									.drawText(mPdfPage,
											" "+ (itemGroup.getQuantity().length() > 4 ? itemGroup.getQuantity().substring(0, 4) 
													: itemGroup.getQuantity()),
											mPdfFontModeName, 775, mCurrentPosition, rgb_Black);

							// formatUnit always puts a space between number and unit, so cutting
							// at the first space keeps only the number, e.g. "12.5 m²" draws
							// "12.5".
							PdfExportUtils.drawText(mPdfPage, groupQuantityValue.substring(0,groupQuantityValue.indexOf(" ")), mPdfFontModeName, 635, mCurrentPosition,
									rgb_Black);

							mCurrentPosition += 10;
							isGroupHeaderRequired = false;
						}

						// Even rows get a grey fill and odd rows white, each with a blue outline;
						// lineCount restarts per group, so striping starts grey in every group.
						if (lineCount % 2 == 0) {
							PdfExportUtils.drawRectangularBox(mPdfPage, 20,
									mCurrentPosition, 798, 30, rgb_GreyLightColor);

							PdfExportUtils.drawRectangularBox(20,
									mCurrentPosition, 798, 30,
									rgb_BlueLightColor, mPdfPage, false, 4f);

							mCurrentPosition += 20;
						} else {
							PdfExportUtils.drawRectangularBox(mPdfPage, 20,
									mCurrentPosition, 798, 30, rgb_White);
							PdfExportUtils.drawRectangularBox(20,
									mCurrentPosition, 798, 30,
									rgb_BlueLightColor, mPdfPage, false, 4f);
							mCurrentPosition += 20;
						}

						String itemName = setEnglishFont
								.equals("AdobeMingStd") ? truncate(
								calculatorItem.getName(), 20) : truncate(
								calculatorItem.getName(), 15);

						PdfExportUtils.drawText(mPdfPage,
						itemName,
								calculator.getThermalHeader(), 30,
								mCurrentPosition, rgb_Black);

						// An empty width or height shows as "0"; otherwise the text is parsed and
						// reformatted through convertValueFormatter, which returns "" when the
						// converted value is not positive.
						String widthValue = calculatorItem.getWidth()
								.equals("") ? "0" : convertValueFormatter(numberConvertor(calculatorItem
								.getWidth()));

						String heighValue = calculatorItem.getHeight().equals(
								"") ? "0" : convertValueFormatter(numberConvertor(calculatorItem
								.getHeight()));

						String itemQuantity = getItemArea(calculatorItem,
								context);

						// Passing false makes a zero or negative quantity render as an empty
						// string.
						String quantityValue = formatValueQty(
								calculatorItem.getQuantity(), false);
						
						// Character limit handed to truncate for the width, height and quantity
						// columns.
						String areaCalculationMaxDataLimit = "10";
						
						// With the Taiwanese-foot unit the cells go through drawCalculatorValue so
						// the number and the unit text are drawn in different fonts; for other
						// units each cell is one text run in the mode font.
						if(expSettings.getUnit().getShortName(context.getApplicationContext()).equals(context.getResources().getString(R.string.unit_taiwanese_foot))){
							drawCalculatorValue(
									mPdfPage,
									truncate(widthValue, Integer.parseInt(areaCalculationMaxDataLimit)) + " "	+ expSettings.getUnit().getShortName(context.getApplicationContext()), 
									pdfFontModeName, setEnglishFont, 250, mCurrentPosition,	rgb_Black, false, context);
							
							drawCalculatorValue(
									mPdfPage,
									truncate(heighValue, Integer.parseInt(areaCalculationMaxDataLimit)) + " "
											+ expSettings.getUnit().getShortName(context.getApplicationContext()), 
											pdfFontModeName, setEnglishFont, 370, mCurrentPosition, rgb_Black,false, context);
							
							// The quantity cell reads like " 2 abcd/坪": quantity, the group label
							// cut to 4 characters, a slash and the area unit.
							drawCalculatorValue(
									mPdfPage,
									" "+  truncate(quantityValue, Integer.parseInt(areaCalculationMaxDataLimit)) + " " + (itemGroup.getQuantity().length() > 4 ? itemGroup.getQuantity().substring(0, 4) 
									: itemGroup.getQuantity()) + "/" + formatUnit(context) , 
									pdfFontModeName, setEnglishFont, 490, mCurrentPosition, rgb_Black,false, context);
						}else{
							PdfExportUtils
							.drawText(
									mPdfPage,
									truncate(widthValue, Integer.parseInt(areaCalculationMaxDataLimit)) + " "+  
											expSettings.getUnit().getShortName(context.getApplicationContext()),
									mPdfFontModeName, 250, mCurrentPosition, rgb_Black);
						
							PdfExportUtils
							.drawText(
									mPdfPage,
									truncate(heighValue, Integer.parseInt(areaCalculationMaxDataLimit)) + " "+  
											expSettings.getUnit().getShortName(context.getApplicationContext()),
									mPdfFontModeName, 370, mCurrentPosition, rgb_Black);
						
							PdfExportUtils.drawText(mPdfPage, 
									"" + truncate(quantityValue, Integer.parseInt(areaCalculationMaxDataLimit)) + " " + (itemGroup.getQuantity().length() > 4 ? itemGroup.getQuantity().substring(0, 4) 
									: itemGroup.getQuantity()) + "/" + formatUnit(context), mPdfFontModeName, 490, mCurrentPosition, rgb_Black);
						}												
						
						// Multiplication signs sit between the width (x 250), height (x 370) and
						// quantity (x 490) columns, and "=" at x 600 precedes the area column.
						PdfExportUtils.drawText(
								mPdfPage,
								" "
										+ context.getResources()
												.getString(
														R.string.keyboard_multiplication) 
								+ " ",calculator.getThermalHeader(), 350, mCurrentPosition,
								rgb_Black);

						PdfExportUtils.drawText(
								mPdfPage,
								" "
										+ context.getResources()
												.getString(
														R.string.keyboard_multiplication) 
								+ " ",calculator.getThermalHeader(), 470, mCurrentPosition,
								rgb_Black);

						PdfExportUtils.drawText(mPdfPage, "=",
								calculator.getThermalHeader(), 600, mCurrentPosition,
								rgb_Black);

	
						// Divider from 30 above to 10 below the baseline, spanning the row box, to
						// the left of the area column at x 635.
						PdfExportUtils.drawVerticalLine(mPdfPage, 620, mCurrentPosition - 30, 620, mCurrentPosition + 10, 4, 1, rgb_BlueLightColor);
						
						// Same cut as the group header: only the number before the first space of
						// the formatted area is drawn.
						PdfExportUtils.drawText(mPdfPage, itemQuantity.substring(0,itemQuantity.indexOf(" ")),
								mPdfFontModeName, 635, mCurrentPosition,
								rgb_Black);
						
						PdfExportUtils.drawText(mPdfPage, " " + (itemGroup.getQuantity().length() > 4 ? itemGroup.getQuantity().substring(0, 4) 
								: itemGroup.getQuantity()), mPdfFontModeName, 775, mCurrentPosition,
								rgb_Black);
						
						mCurrentPosition += 10;

						lineCount++;
						// drawCounter carries across groups and is only reset when a new page
						// opens, unlike lineCount.
						drawCounter++;

						/********* Handling of page duplication *********/
						if (drawCounter > 13) {																									
							// Incremented before the new page so addCalculatorPage prints the next
							// page number on it.
							pageCounter += 1;
							addCalculatorPage(
									context.getResources().getString(
											R.string.area_calculation)
											+ " : ", calculator, pdfFontModeName, setEnglishFont, mPDF,
									context);
							drawCounter = 0;
						}
						/*************************************************/
					} // End of for items
					// Gap after each group; it counts as two rows toward the page limit.
					mCurrentPosition += 30;
					/**************  Handling of page duplication *********/
					drawCounter += 2;
					if (drawCounter > 13) {																									
						pageCounter += 1;
						addCalculatorPage(
								context.getResources().getString(
										R.string.area_calculation)
										+ " : ", calculator, pdfFontModeName, setEnglishFont, mPDF,
								context);
						drawCounter = 0;
					}
					/*************************************************/
				} // End of for groups
								
				// The sum row is drawn only when compareQuantity returns a label, which happens
				// when every group carries the same quantity label.
				String quantityMatch = compareQuantity(calculator);
				if (quantityMatch != null) {
					String sumQuantityValue = getSumArea(calculator, context);
					PdfExportUtils.drawRectangularBox(mPdfPage, 18,
							mCurrentPosition, 802, 30, rgb_BlueLightColor);

					mCurrentPosition += 20;
					PdfExportUtils.drawText(mPdfPage, context.getResources().getString(R.string.sum).toUpperCase(Locale.getDefault()),
							calculator.getThermalHeader(), 30, mCurrentPosition,
							rgb_Black);
					PdfExportUtils.drawText(mPdfPage, " " + quantityMatch,
							mPdfFontModeName, 775, mCurrentPosition,
							rgb_Black);
					// The total uses the same number-before-the-space cut as the group and item
					// area cells.
					PdfExportUtils.drawText(mPdfPage, sumQuantityValue.substring(0, sumQuantityValue.indexOf(" ")),
							mPdfFontModeName, 635, mCurrentPosition,
							rgb_Black);
				}
				
				mCurrentPosition += 10;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return getPageCounter();
	}

	/**
	 * Opens a page from the "SKETCH" template, draws the grey title bar with the message, the
	 * calculator name truncated with limit 50 beside it, and the page number near the bottom-right
	 * at x width minus 30, y 588. It resets mCurrentPosition to 90 so rows start below the title.
	 * If the "PAGE" factory is missing it returns without a new page; other exceptions are printed
	 * and swallowed.
	 */
	private void addCalculatorPage(String message, CalculatorModel calculator,
			Font pdfFont, String setEnglishFont, PDF mPDF, Context context)
			throws Exception {

		try {
			areaCalculator = calculator;

			AbstractFactory exportPdfFactory = FactoryProvider
					.getFactory("PAGE");
			if (exportPdfFactory == null) {
				return;
			}

			exportPage = exportPdfFactory.createPageTemplate("SKETCH");
			
			Font pdfFontContext = pdfFont != null ? pdfFont : mPdfFontProjectName;                 
			setEnglishFont = setEnglishFont != null  ? setEnglishFont : this.setEnglishFont;
			
			// Later text calls use calculator.getThermalHeader() as their font, so the calculator
			// gets the project-name font here when it has none.
			setFonts(areaCalculator);
			
			mCurrentPosition = 90;

			// Adding Page as per the template to the PDF document.
			mPdfPage = exportPage.createSketchPage(getPageCounter(), mCurrentPosition,
					rgb_GreylightColor, pdfFontContext, mPDF, "" , false);

			// The title width positions the project name at 30 + width + width / 4, e.g. a
			// 120-wide title puts the name at x 180.
			Rect boundTitle = calculateBounds(message + " : ");

			PdfExportUtils.drawRectangularBoxTable(20, 22, 800, 35,
					rgb_GreylightColor, mPdfPage);
			PdfExportUtils.drawText(mPdfPage, message,
					areaCalculator.getThermalHeader(), 30, 42,
					rgb_Blue);
			String projectName = truncate(areaCalculator.getName(), 50);
			PdfExportUtils.drawTextProjectOverview(false, mPdfPage, projectName,
					areaCalculator.getThermalHeader(), boundTitle.width() + 30
							+ boundTitle.width() / 4, 42, rgb_Black, context);
			
			PdfExportUtils.drawText(mPdfPage,
					"" + String.valueOf(getPageCounter()), areaCalculator.getThermalHeader(), mPdfPage.getWidth() - 30,
					588, rgb_Black);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Draws a cell in up to two runs so the number and the unit text can use different fonts: the
	 * second run starts at x plus the measured width of the first and uses a font loaded by name
	 * at size 10. Whatever branch runs, fonts are restored at the end according to setEnglishFont.
	 */
	public void drawCalculatorValue(Page page, String text, Font pdfFontContext, 
			String setFontContext, double x, double y, int[] rgb, boolean isEnglish, 
			Context context) throws Exception{
		
		// Cells built as number, space, unit name split at the first space, so the number is the
		// first run and " " plus the unit name the second.
		if(text.contains(context.getResources().getString(R.string.unit_taiwanese_foot))){
			setEnglishPDFFontAreaCalculator("AdobeMingStd");
			String text1 = text.substring(0, text.indexOf(" " ));
			TextLine textLine = new TextLine(mPdfFontModeName, text1);
			textLine.setPosition(x, y);
			textLine.setColor(rgb);
			textLine.drawOn(page);
			double width = x + textLine.getWidth();
			setPDFFontAreaCalculator("STHeitiSC-Light");
			mPdfFontModeName.setSize(10);			
			String text2 = text.substring(text.indexOf(" "), text.length());
			textLine = new TextLine(mPdfFontModeName, text2);
			textLine.setPosition(width, y);
			textLine.setColor(rgb);
			textLine.drawOn(page);
			setEnglishPDFFontAreaCalculator("AdobeMingStd");
		}else if(text.contains("坪")){
			setEnglishPDFFontAreaCalculator("AdobeMingStd");
			String text1 = text.substring(0, text.indexOf("/"));
			// With isEnglish true the first run uses the project-name font instead of the mode
			// font.
			TextLine textLine = new TextLine(isEnglish ? mPdfFontProjectName : mPdfFontModeName, text1);
			textLine.setPosition(x, y);
			textLine.setColor(rgb);
			textLine.drawOn(page);
			double width = x + textLine.getWidth();
			setPDFFontAreaCalculator("STHeitiSC-Light");
			mPdfFontModeName.setSize(10);
			String text2 = text.substring(text.indexOf("/"), text.length());
			textLine = new TextLine(mPdfFontModeName, text2);
			textLine.setPosition(width, y);
			textLine.setColor(rgb);
			textLine.drawOn(page);
			setEnglishPDFFontAreaCalculator("AdobeMingStd");
		} else{
			setEnglishPDFFontAreaCalculator("AdobeMingStd");
			 PdfExportUtils.drawText(page, text , mPdfFontModeName, x, y, rgb);
			 
			 if(setEnglishFont.equals("AdobeMingStd")){
				 setEnglishPDFFontAreaCalculator(setEnglishFont);
			 }else{
				 setPDFFontAreaCalculator(setEnglishFont);
			 }			 
		}
		
		// Restores the font pair chosen by setEnglishFont so later drawText calls on the page use
		// the expected fonts.
		if(setEnglishFont.equals("AdobeMingStd")){
			 setEnglishPDFFontAreaCalculator(setEnglishFont);
		 }else{
			 setPDFFontAreaCalculator(setEnglishFont);
		 }
	}
	
	/**
	 * Rebuilds both working fonts by name; every call creates new Font objects for the current
	 * mPDF.
	 */
	private void setPDFFontAreaCalculator(String setFont) throws Exception{
		mPdfFontProjectName = new Font(mPDF, setFont, -1);
		mPdfFontModeName = new Font(mPDF, setFont, -1);
	}
	
	/**
	 * Both fonts are built from the DroidSans TrueType asset read through createInputStreat.
	 */
	private void setEnglishPDFFontAreaCalculator(String setFont) throws Exception{
		mPdfFontProjectName = new Font(mPDF,createInputStreat("DroidFonts/DroidSans.ttf"), true);
		mPdfFontModeName = new Font(mPDF,createInputStreat("DroidFonts/DroidSans.ttf"), true);
	}
	
	/**
	 * Only fills a missing header font; an existing one is kept, and nothing is set while
	 * mPdfFontProjectName is still null.
	 */
	public void setFonts(CalculatorModel areaCalculator) {
		if (areaCalculator.getThermalHeader() == null && mPdfFontProjectName != null) {
			areaCalculator.setThermalHeader(mPdfFontProjectName);
		}
	}

	/**
	 * Positive quantities use the export unit formatter; zero or negative give "0" when shortValue
	 * is true and "" otherwise.
	 */
	public String formatValueQty(double qty, boolean shortValue) {

		boolean displayZero = shortValue;
		if (qty > 0) {
			return expSettings.getUnitFormatter().format(qty);
		}

		return displayZero ? "0" : "";
	}
	
	/**
	 * Area is converted width × converted height × quantity, e.g. 2 and 3 with quantity 2 give 12
	 * before formatting; an empty dimension or a quantity of zero or less contributes 0.
	 */
	public String getItemArea(ItemCalculator item, Context context) {
		double measurementArea = 0;

		if (item.getWidth().length() > 0 && item.getHeight().length() > 0
				&& item.getQuantity() > 0) {
			measurementArea = expSettings.getUnit().fromValue(numberConvertor(item.getWidth())) * expSettings.getUnit().fromValue(numberConvertor(item.getHeight())) * item.getQuantity();
		}

		return formatUnit(measurementArea, context);

	}
	
	/**
	 * Same per-item area formula as getItemArea, summed over the group's items and formatted once.
	 */
	public String getGroupArea(ItemCalculatorGroup groupItem, Context context) {

		double groupQuantity = 0;

		for (ItemCalculator item : groupItem.getItemCalculators()) {
			double measurementArea = 0;

			if (item.getWidth().length() > 0 && item.getHeight().length() > 0
					&& item.getQuantity() > 0) {
				measurementArea = expSettings.getUnit().fromValue(numberConvertor(item.getWidth())) * expSettings.getUnit().fromValue(numberConvertor(item.getHeight())) * item.getQuantity();
			}

			groupQuantity += measurementArea;
		}

		return formatUnit(groupQuantity, context);

	}
	
	/**
	 * Sums the per-item areas over every group and formats only the final total, so individual
	 * items are not rounded before adding.
	 */
	public String getSumArea(CalculatorModel areaModel, Context context) {
		String sumQuantity = "";
		double qty = 0;

		for (int k = 0; k < areaModel.getItemCalculatorGroups().size(); k++) {
			for (ItemCalculator item : areaModel.getItemCalculatorGroups()
					.get(k).getItemCalculators()) {
				double measurementArea = 0;

				if (item.getWidth().length() > 0
						&& item.getHeight().length() > 0
						&& item.getQuantity() > 0) {
					measurementArea = expSettings.getUnit().fromValue(numberConvertor(item.getWidth())) * expSettings.getUnit().fromValue(numberConvertor(item.getHeight())) * item.getQuantity();
				}

				qty += measurementArea;
			}
		}

		sumQuantity = formatUnit(qty, context);

		return sumQuantity;

	}
	
	/**
	 * Parses with the export unit's formatter; unparseable text is logged and yields 0, and an
	 * empty string yields 0 without parsing.
	 */
	@Override
	public double numberConvertor(String number) {
		Number num = null;

		if (!number.equals("")) {
			try {
				expSettings.setDecimalPlaces(expSettings.getDecimalPlaces());
				num = expSettings.getUnitFormatter().parse(number);
			} catch (ParseException e) {
				Log.e("CalculatorListAdapter", "ParseException ", e);
			}

			return num != null ? num.doubleValue() : 0;
		}

		return 0;
	}
	
	/**
	 * Uses the app locale and the export decimal places without grouping, e.g. 1234.567 with 2
	 * places in a comma-decimal locale gives "1234,57".
	 */
	@Override
	public String formatValue(double value) {
    	final NumberFormat decimalFormat = NumberFormat.getInstance(appSettings.getLocale());    	
    	decimalFormat.setMaximumFractionDigits(expSettings.getDecimalPlaces());
    	decimalFormat.setGroupingUsed(false);        	
    	
    	String strValue = decimalFormat.format(value);
    	
    	return strValue;
	}
	
	/**
	 * Suffix only: "坪" when the unit's short name equals the Taiwanese-foot string, otherwise the
	 * short name with "²".
	 */
	private String formatUnit(Context context) throws Exception {
		return (expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)) ? "坪" : expSettings.getUnit().getShortName(context.getApplicationContext()).toString() + "²"); 
		
	}
	
	/**
	 * Returns the formatted value, a space and the suffix, e.g. 12.5 with short name "m" gives
	 * "12.5 m²"; callers cut the number at that space.
	 */
	private String formatUnit(double value, Context context) {
		String unit = expSettings.getUnit().getShortName(null).equals(context.getResources().getString(R.string.unit_taiwanese_foot)) ? "坪" : expSettings.getUnit().getShortName(context.getApplicationContext()) + "²";

		String strValue = formatValue(value);
		strValue = strValue.concat(" " + unit);

		return strValue;
	}
	
	
	/**
	 * Applies the unit's fromValue, then formats; a result of zero or less returns "" rather than
	 * "0".
	 */
	public String convertValueFormatter(double convertValue) {

		double text = expSettings.getUnit().fromValue(convertValue);

		String numericValue = "";

		if (text > 0) {
			numericValue = expSettings.getUnitFormatter().format(text);
		}

		return numericValue;
	}
	
	/**
	 * Returns the shared group quantity label cut to 3 characters, or null when labels differ or
	 * there are no groups; e.g. "abcd","abcd" gives "abc" and "ab","cd" gives null.
	 */
	public String compareQuantity(CalculatorModel areaCalculator) {

		String groupQuantityZerothIndex = null;
		String newTitle = null;
		boolean newTitleFlag = false;

			if ( areaCalculator != null && areaCalculator.getItemCalculatorGroups().size() > 0 
					&& areaCalculator.getItemCalculatorGroups().size() == 1) {
				groupQuantityZerothIndex = areaCalculator.getItemCalculatorGroups().get(0).getQuantity();
		} else {

			if ( areaCalculator != null && areaCalculator.getItemCalculatorGroups().size() > 0 ) {

				for ( int i = 0; i <= areaCalculator.getItemCalculatorGroups().size(); i++ ) {

					// The guard keeps i + 1 in range, so only adjacent pairs are compared; equal
					// neighbours throughout mean one label for all groups.
					if (i + 1 < areaCalculator.getItemCalculatorGroups().size()) {
						String quantityFirst = areaCalculator
								.getItemCalculatorGroups().get(i).getQuantity();
						String quantitySecond = areaCalculator
								.getItemCalculatorGroups().get(i + 1).getQuantity();

						if (quantityFirst.compareTo(quantitySecond) != 0) {
							newTitleFlag = true;
						}
					}

				}
			}
		}

		// For a single group or all-equal labels the first group's label is taken as the common
		// one.
		if (newTitleFlag == false) {
			if (areaCalculator != null
					&& areaCalculator.getItemCalculatorGroups().size() > 0) {
				groupQuantityZerothIndex = areaCalculator
						.getItemCalculatorGroups().get(0).getQuantity();
			}
			
		}
		
		// restricting the group quantity to 3 characters
		if (newTitleFlag == false) {
			if (groupQuantityZerothIndex != null) {
				newTitle = groupQuantityZerothIndex.length() > 3 ? groupQuantityZerothIndex
						.substring(0, 3) : groupQuantityZerothIndex;
			}
		} else {
			newTitle = null;
		}

		return newTitle;
	}

	
}
