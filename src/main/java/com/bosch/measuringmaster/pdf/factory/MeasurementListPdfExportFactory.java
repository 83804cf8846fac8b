/*
 * Draws the active project's distance measurements into a PDF as a paginated table, one row per
 * measurement. addMeasurementList loads export settings, fonts and the measurement list through
 * MeasuringMasterApp, opens the first list page with addNewPage when there is at least one
 * measurement, sorts the list and calls addMeasurementData for each index. addMeasurementData
 * formats the values for each result type and draws a one-line or two-line row at the inherited
 * cursor mCurrentPosition, then advances it. The totalmeasure and count fields decide when
 * addNewPage starts another page. drawMeasurementValues draws a value whose unit text needs a
 * separate font, swapping the inherited font fields and restoring them afterwards.
 */
package com.bosch.measuringmaster.pdf.factory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.measurement.IMeasurementManager;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.measurement.DistanceMeasurement;
import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.impl.PdfExportBase;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.pdfjet.Font;
import com.pdfjet.PDF;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The MeasurementListPdfExportFactory class is responsible for creating list of measurement
 * type pages.
 */
public class MeasurementListPdfExportFactory extends PdfExportBase {

    /**
     * Page template created by the most recent addNewPage call; its createSketchPage result
     * becomes the inherited mPdfPage that every row is drawn on.
     */
    private PageProvider exportPage;
    /**
     * Starts as an empty list and is replaced by the measurement manager's list in
     * addMeasurementList, so the sort and the loop still have a list when no manager is available.
     */
    private List<DistanceMeasurement> measurementList = new ArrayList<>();
    private IMeasurementManager measurementMgr;
    private boolean measurementExist = false;
    /**
     * totalmeasure counts row units on the current page (a one-line row adds 1, a two-line row
     * adds 2) and is reset on each page break; count holds how many measurements remain to be
     * drawn after the current one.
     */
    private int totalmeasure = 0, count = 0;

    /**
     * MeasurementListPdfExportFactory parameterized constructor
     *
     * @param mContext
     */
    public MeasurementListPdfExportFactory(Context mContext) {
        super(mContext);
    }

    /**
     * Add measurement list data to the pdf.
     *
     * @param mPdf          _pdfview instance used to add the items to the pdf
     * @param ctx           Activity Object
     * @param status        not used
     * @param mPdfFont      Pdf fontType
     * @param setEnglishFont language based pdf Font
     * @param pageCounter   pdf page counter
     * @param project       current active project
     * @return pageCounter latest pageCounter
     * @throws Exception
     */
    @Override
    public int addMeasurementList(PDF mPdf, Context ctx, boolean status, Font mPdfFont, String setEnglishFont, int pageCounter, ProjectModel project) throws Exception {

        Activity mActivity = MeasuringMasterApp.getActivity();
        expSettings = MeasuringMasterApp.getSettingsManager(mActivity).getExportSettings();
        appSettings = MeasuringMasterApp.getSettingsManager(mActivity).getAppSettings();
        // When the export settings are not marked as modified, the export unit is copied from the
        // app settings, so the list uses the same unit as the app.
        if (expSettings != null) {
            if (!expSettings.isSettingsModified()) {
                expSettings.setUnit(appSettings.getUnit());
            }
        }
        //pageCounter value is set to the mPageCounter.
        setPageCounter(pageCounter);
        //Assigning default values to font properties
        mPdfFont = (mPdfFont == null) ? mPdfFontMeasurement : mPdfFont;
        // The resolved font name is also stored in the field because drawMeasurementValues
        // restores the fonts from this.setEnglishFont after each mixed-font value.
        setEnglishFont = (setEnglishFont == null) ? this.setEnglishFont : setEnglishFont;
        this.setEnglishFont = setEnglishFont;
        // The name "AdobeMingStd" selects setEnglishPDFFonts, which also receives the document;
        // any other name goes to setPDFFont.
        if (this.setEnglishFont.equals("AdobeMingStd")) {
            setEnglishPDFFonts(mPdf, this.setEnglishFont);
        } else {
            setPDFFont(this.setEnglishFont);
        }
        // The list is replaced only when a manager is returned; otherwise the field keeps its
        // current list, initially empty.
        this.measurementMgr = MeasuringMasterApp.getMeasurementManager(MeasuringMasterApp.getActivity());
        if (measurementMgr != null) {
            measurementList = this.measurementMgr.getMeasurements();
        }

        // The header page is opened only when there is at least one measurement; with an empty
        // list no page is added and the loop below draws nothing.
        measurementExist = (measurementList != null && !measurementList.isEmpty() && measurementList.size() > 0) ? true : false;
        if (measurementExist) {
            addNewPage(ctx.getResources().getString(R.string.measurement_list) + " : ", mPdfFont, setEnglishFont, mPdf,
                    ctx, project);
        }
        // Sorting happens before count is taken and before any row is drawn, so rows appear in the
        // order the comparator defines.
        Collections.sort(measurementList, DistanceMeasurement.getComparator(2));
        // addMeasurementData decrements count before drawing, so with 3 measurements it holds 2, 1
        // and 0 during the three calls, and 0 marks the last row.
        count = measurementList.size();
        for (int i = 0; i < measurementList.size(); i++) {
            // Each call draws at the shared cursor and may start a new page; exceptions are caught
            // inside each call, so one failing row does not stop the loop.
            addMeasurementData(mPdf, measurementList, i, expSettings, ctx, mPdfFont, setEnglishFont, project);
        }
        return getPageCounter();
    }

    /**
     * Draw the measurement list data onto the page.
     *
     * @param mPdf          _pdfview instance used to add the items to the pdf
     * @param measurementList  List
     * @param index            index
     * @param expSettings      ExportSetting Object
     * @param ctx              Activity Object
     * @param mPdfFont         Pdf fontType
     * @param setEnglishFont   language based pdf Font
     * @param project          current active project
     */
    private void addMeasurementData(PDF mPdf, List<DistanceMeasurement> measurementList, int index, ExportSettings expSettings, Context ctx,
                                    Font mPdfFont, String setEnglishFont, ProjectModel project) {
        try {
            String resultValue, resultValue1, resultValue2, resultValue3;
            // Decrementing first makes count the number of rows still to come, which the
            // page-break check below relies on to avoid a trailing empty page.
            count--;

            //Getting value for unit conversion.
            resultValue = appSettings.getFormattedUnitValue(measurementList.get(index).getResultValue().floatValue() * 1000, true, true, expSettings);
            resultValue1 = appSettings.getFormattedUnitValue(measurementList.get(index).getValue1().floatValue() * 1000, true, true, expSettings);
            resultValue2 = appSettings.getFormattedUnitValue(measurementList.get(index).getValue2().floatValue() * 1000, true, true, expSettings);
            resultValue3 = appSettings.getFormattedUnitValue(measurementList.get(index).getValue3().floatValue() * 1000, true, true, expSettings);
            // Result types 2 and 10 are formatted as areas, scaled by 1000 * 1000, the square of
            // the length factor.
            if (measurementList.get(index).getResultType() == 2 || measurementList.get(index).getResultType() == 10) {

                //Getting value for unit conversion.
                resultValue = appSettings.getFormattedUnitAreaVolume(
                        measurementList.get(index).getResultValue().floatValue() * 1000 * 1000, true, true, measurementList.get(index).getResultType(), expSettings.getUnit(), expSettings.getDecimalPlaces());
                if (expSettings.getUnit().getShortName(null).equals(ctx.getResources().getString(R.string.unit_taiwanese_foot))) {
                    resultValue = resultValue.replace(ctx.getResources().getString(R.string.unit_taiwanese_foot), "\u576a");
                } else {
                    resultValue = resultValue + "\u00b2";
                }
            } else if (measurementList.get(index).getResultType() == 3) {

                //Getting value for unit conversion.
                resultValue = appSettings.getFormattedUnitAreaVolume(
                        measurementList.get(index).getResultValue().floatValue() * 1000 * 1000 * 1000, true, true, measurementList.get(index).getResultType(), expSettings.getUnit(), expSettings.getDecimalPlaces());
                // For the Taiwanese foot unit, the volume is formatted again with
                // getFormattedUnitThaiwaneseAreaAndVolume and labelled with the unit_m string plus
                // a superscript three, instead of the selected unit.
                if (expSettings.getUnit().getShortName(null).equals(ctx.getResources().getString(R.string.unit_taiwanese_foot))) {
                    resultValue = appSettings.getFormattedUnitThaiwaneseAreaAndVolume(measurementList.get(index).getResultValue() * 1000 * 1000 * 1000, false, true, expSettings) +
                            " " + ctx.getResources().getString(R.string.unit_m) + "\u00b3";
                } else {
                    resultValue = resultValue + "\u00b3";
                }
            } else if (measurementList.get(index).getResultType() == 4) {
                // Angle values are not scaled: type 4 turns the result into an angle, types 7 and
                // 8 the second partial value, and type 9 the third, each with a degree sign.
                resultValue = PdfExportUtils.formatAngleValue(measurementList.get(index).getResultValue().floatValue()) + "°";
            } else if (measurementList.get(index).getResultType() == 7) {
                resultValue2 = PdfExportUtils.formatAngleValue(measurementList.get(index).getValue2().floatValue()) + "°";
            } else if (measurementList.get(index).getResultType() == 8) {
                resultValue2 = PdfExportUtils.formatAngleValue(measurementList.get(index).getValue2().floatValue()) + "°";
            } else if (measurementList.get(index).getResultType() == 9) {
                resultValue3 = PdfExportUtils.formatAngleValue(measurementList.get(index).getValue3().floatValue()) + "°";
            }
            // Empty part names get the default letters from resources; setName1, setName2 and
            // setName3 change the measurement objects held in the list, not just the drawn text.
            if (measurementList.get(index).getName1().equals("")) {
                measurementList.get(index).setName1(ctx.getResources().getString(R.string.a));
            }
            if (measurementList.get(index).getName2().equals("")) {
                measurementList.get(index).setName2(ctx.getResources().getString(R.string.b));
            }
            if (measurementList.get(index).getName3().equals("")) {
                measurementList.get(index).setName3(ctx.getResources().getString(R.string.c));
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // These eight result types get a two-line row 60 points high (result line plus partial
            // values); all other types get a single 30-point line.
            if (measurementList.get(index).getResultType() == 2
                    || measurementList.get(index).getResultType() == 7
                    || measurementList.get(index).getResultType() == 8
                    || measurementList.get(index).getResultType() == 6
                    || measurementList.get(index).getResultType() == 10
                    || measurementList.get(index).getResultType() == 3
                    || measurementList.get(index).getResultType() == 9
                    || measurementList.get(index).getResultType() == 14
                ) {

                //Draws the two-line measurement row box.
                PdfExportUtils.drawRectangularBox(20, mCurrentPosition, 799,
                        60, rgb_GreylightColor, mPdfPage, false, 4);

                //Draws the separator between the value and the name column.
                PdfExportUtils.drawVerticalLine(mPdfPage, (mPdfPage.getWidth() / 2 + 10),
                        mCurrentPosition, (mPdfPage.getWidth() / 2 + 10), (mCurrentPosition + 60), 3.0f, 1, rgb_GreylightColor);

                //Draws the separator before the date column.
                PdfExportUtils.drawVerticalLine(mPdfPage, (mPdfPage.getWidth() / 2 + 240),
                        mCurrentPosition, (mPdfPage.getWidth() / 2 + 240), (mCurrentPosition + 60), 3.0f, 1, rgb_GreylightColor);

                // The icon sits 5 below the row top and the text baseline 15 further down, 20
                // below the top, the same offset as a one-line row (2 + 18), so result lines align
                // in both layouts.
                int drawableID = PdfExportUtils.returnResourceIdBasedOnMeasurementType(measurementList.get(index).getResultType());
                mCurrentPosition = mCurrentPosition + 5;
                getMeasurementIconImage(mPdf, mPdfPage, 30, mCurrentPosition, drawableID, 25.92f, ctx, 240);

                mCurrentPosition = mCurrentPosition + 15;
                //Adds Result on the pdf.
                if (resultValue.contains(this.context.getResources().getString(R.string.unit_taiwanese_foot)) || resultValue.contains("\u576a")) {
                    drawMeasurementValues(resultValue, mPdfFont, 70, mCurrentPosition);
                } else {
                    PdfExportUtils.drawText(mPdfPage, resultValue, mPdfFont, 70, mCurrentPosition, rgb_Black);
                }

                // Columns: value at x 70, name (max 20 characters) 10 points right of the first
                // separator at width/2 + 10, and date 10 points right of the second separator at
                // width/2 + 240.
                PdfExportUtils.drawText(mPdfPage, truncate(measurementList.get(index).getResultName(), 20), mPdfFont,
                        (mPdfPage.getWidth() / 2 + 20), mCurrentPosition, rgb_Black);

                PdfExportUtils.drawText(mPdfPage, PdfExportUtils.formatTimestamp(ctx, measurementList.get(index).getCreatedDate()),
                        mPdfFont, mPdfPage.getWidth() / 2 + 250, mCurrentPosition, rgb_Black);

                //Adds the partial values and their names on the pdf.
                mCurrentPosition = mCurrentPosition + 25;
                // The partial line sits 25 below the result baseline, 45 below the row top; types
                // 2, 7, 8 and 6 show two partial values.
                if (measurementList.get(index).getResultType() == 2
                        || measurementList.get(index).getResultType() == 7
                        || measurementList.get(index).getResultType() == 8
                        || measurementList.get(index).getResultType() == 6) {
                    // In the mixed-font path, each piece is placed by hand at the measured text
                    // width plus 2 points per character. For example, an 8-character value1 of
                    // width w puts the multiplication sign at 70 + w + 16.
                    if (resultValue1.contains(this.context.getResources().getString(R.string.unit_taiwanese_foot)) || resultValue1.contains("\u576a")) {
                        drawMeasurementValues(resultValue1, mPdfFont, 70, mCurrentPosition);
                        PdfExportUtils.drawText(mPdfPage, " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ", mPdfFont, 70 +
                                calculateBounds(resultValue1).width() + resultValue1.length() * 2, mCurrentPosition, rgb_Black);
                        // For types 7 and 8, value2 is an angle with a degree sign and no
                        // Taiwanese unit, so it is drawn as plain text; for types 2 and 6 it goes
                        // through drawMeasurementValues and starts 5 points further right.
                        if (measurementList.get(index).getResultType() == 7 || measurementList.get(index).getResultType() == 8) {
                            PdfExportUtils.drawText(mPdfPage, resultValue2, mPdfFont, 70 +
                                    calculateBounds(resultValue1 + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ").width() + resultValue1.length() * 2
                                    + (" " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ").length() * 2, mCurrentPosition, rgb_Black);
                        } else {
                            drawMeasurementValues(resultValue2, mPdfFont, 75 +
                                            calculateBounds(resultValue1 + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ").width() + resultValue1.length() * 2
                                            + (" " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ").length() * 2,
                                    mCurrentPosition);
                        }
                    } else {
                        // Without the special unit, both partial values are drawn as one string
                        // joined by the keyboard_multiplication sign.
                        PdfExportUtils.drawText(mPdfPage, resultValue1 + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + resultValue2, mPdfFont,
                                70, mCurrentPosition, rgb_Black);

                    }
                    // Names are cut to 5 characters each so the name pair fits between the two
                    // separators.
                    PdfExportUtils.drawText(mPdfPage, truncate(measurementList.get(index).getName1(), 5) + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(measurementList.get(index).getName2(), 5),
                            mPdfFont, (mPdfPage.getWidth() / 2 + 20), mCurrentPosition, rgb_Black);
                    // Together with the increment after the inner branches, a two-line row adds 2
                    // units to totalmeasure.
                    totalmeasure++;
                    // The final 15 brings the total advance to 60 (5 + 15 + 25 + 15), matching the
                    // box height, so the next row starts directly below.
                    mCurrentPosition = mCurrentPosition + 15;
                } else if (measurementList.get(index).getResultType() == 10 ||
                        measurementList.get(index).getResultType() == 3 ||
                        measurementList.get(index).getResultType() == 9 ||
                        measurementList.get(index).getResultType() == 14) {
                    // Types 10, 3, 9 and 14 show three partial values; in the mixed-font path each
                    // one is cut to 12 characters and placed with the same
                    // width-plus-2-per-character spacing.
                    if (resultValue1.contains(this.context.getResources().getString(R.string.unit_taiwanese_foot)) || resultValue1.contains("\u576a")) {
                        drawMeasurementValues(truncate(resultValue1, 12), mPdfFont, 70, mCurrentPosition);
                        PdfExportUtils.drawText(mPdfPage, " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ", mPdfFont, 70 +
                                calculateBounds(truncate(resultValue1, 12)).width() + truncate(resultValue1, 12).length() * 2, mCurrentPosition, rgb_Black);
                        drawMeasurementValues(truncate(resultValue2, 12), mPdfFont, 70 +
                                        calculateBounds(truncate(resultValue1, 12) + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ").width() + truncate(resultValue1, 12).length() * 2
                                        + (" " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ").length() * 2,
                                mCurrentPosition);
                        PdfExportUtils.drawText(mPdfPage, " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ", mPdfFont, 73 +
                                calculateBounds(truncate(resultValue1, 12) + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(resultValue2, 12)).width()
                                + (truncate(resultValue1, 12).length() + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(resultValue2, 12)).length() * 2,
                                mCurrentPosition, rgb_Black);
                        // For type 9, value3 is an angle with a degree sign, so it is drawn as
                        // plain text rather than split into number and unit.
                        if (measurementList.get(index).getResultType() == 9) {
                            PdfExportUtils.drawText(mPdfPage, resultValue3, mPdfFont, 75 +
                                            calculateBounds(truncate(resultValue1, 12) + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(resultValue2, 12) + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ").width()
                                            + (truncate(resultValue1, 12).length() + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(resultValue2, 12).length() + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + resultValue3).length() * 2,
                                    mCurrentPosition, rgb_Black);
                        } else {
                            drawMeasurementValues(truncate(resultValue3, 12), mPdfFont, 75 +
                                            calculateBounds(truncate(resultValue1, 12) + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(resultValue2, 12) + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " ").width()
                                            + (truncate(resultValue1, 12).length() + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(resultValue2, 12).length() + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(resultValue3, 12)).length() * 2,
                                    mCurrentPosition);
                        }
                    } else {
                        // The plain path joins all three values into one string and cuts only the
                        // third one to 12 characters.
                        PdfExportUtils.drawText(mPdfPage, resultValue1 + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + resultValue2 + " " + ctx.getResources().getString(R.string.keyboard_multiplication)
                                        + " " + truncate(resultValue3, 12), mPdfFont,
                                70, mCurrentPosition, rgb_Black);
                    }
                    PdfExportUtils.drawText(mPdfPage, truncate(measurementList.get(index).getName1(), 5) + " " + ctx.getResources().getString(R.string.keyboard_multiplication) + " " + truncate(measurementList.get(index).getName2(), 5) + " " + ctx.getResources().getString(R.string.keyboard_multiplication)
                                    + " " + truncate(measurementList.get(index).getName3(), 5), mPdfFont,
                            (mPdfPage.getWidth() / 2 + 20), mCurrentPosition, rgb_Black);
                    totalmeasure++;
                    mCurrentPosition = mCurrentPosition + 15;
                }
                // Every two-line type falls into one of the two inner branches, so each two-line
                // row adds exactly 2 units here.
                totalmeasure++;
            } else {

                //Draws the single-line measurement row.
                PdfExportUtils.drawRectangularBox(20, mCurrentPosition, 799,
                        30, rgb_GreylightColor, mPdfPage, false, 4);
                PdfExportUtils.drawVerticalLine(mPdfPage, (mPdfPage.getWidth() / 2 + 10),
                        mCurrentPosition, (mPdfPage.getWidth() / 2 + 10), (mCurrentPosition + 30), 3.0f, 1, rgb_GreylightColor);
                PdfExportUtils.drawVerticalLine(mPdfPage, (mPdfPage.getWidth() / 2 + 240),
                        mCurrentPosition, (mPdfPage.getWidth() / 2 + 240), (mCurrentPosition + 30), 3.0f, 1, rgb_GreylightColor);
                // The single-line row places the icon 2 below the top, the baseline 18 further
                // down, then moves 10 more: 30 in total, the box height.
                int drawableID = PdfExportUtils.returnResourceIdBasedOnMeasurementType(measurementList.get(index).getResultType());
                mCurrentPosition = mCurrentPosition + 2;
                getMeasurementIconImage(mPdf, mPdfPage, 30, mCurrentPosition, drawableID, 25.92f, ctx, 240);

                mCurrentPosition = mCurrentPosition + 18;
                if (resultValue.contains(this.context.getResources().getString(R.string.unit_taiwanese_foot)) || resultValue.contains("\u576a")) {
                    drawMeasurementValues(resultValue, mPdfFont, 70, mCurrentPosition);
                } else {
                    PdfExportUtils.drawText(mPdfPage, resultValue, mPdfFont, 70, mCurrentPosition, rgb_Black);
                }
                PdfExportUtils.drawText(mPdfPage, truncate(measurementList.get(index).getResultName(), 20), mPdfFont,
                        (mPdfPage.getWidth() / 2 + 20), mCurrentPosition, rgb_Black);
                PdfExportUtils.drawText(mPdfPage, PdfExportUtils.formatTimestamp(ctx, measurementList.get(index).getCreatedDate()),
                        mPdfFont, mPdfPage.getWidth() / 2 + 250, mCurrentPosition, rgb_Black);
                // A one-line row counts as one unit toward the page-break check.
                totalmeasure++;
                mCurrentPosition = mCurrentPosition + 10;

            }
            //Starts a new page once the row counter reaches 15 or 16 and measurements remain.
            if (totalmeasure == 15 || totalmeasure == 16) {
                // Units grow by 1 or 2, so from 14 a two-line row jumps to 16 and skips 15;
                // checking both values catches either case. Rows start at 90, so 16 units of 30
                // end at 570, above the page number drawn at 588. The count check prevents an
                // empty page after the last measurement.
                if (count != 0) {
                    // Advances the inherited pageCounter before the new page is created;
                    // setPageCounter then stores whatever addNewPage returns.
                    pageCounter++;

                    int newPageCounter = addNewPage(ctx.getResources().getString(R.string.measurement_list) + " : ", mPdfFont, setEnglishFont, mPdf,
                            ctx, project);
                    setPageCounter(newPageCounter);
                    // Resetting the units starts the count for the new page; addNewPage has
                    // already moved mCurrentPosition back to 90.
                    totalmeasure = 0;
                }
            }
        } catch (Exception e) {
            // Any exception in this row is logged and swallowed, so the row may be partly drawn;
            // count has already been decremented, and the page-break check is skipped for this
            // row.
            Log.e("com.bosch.measuringmaster.service.project.PDFExportService", "OutOfMemoryError in sketch scaling", e);
        }
    }


    /**
     * Method is used to added measurement data in pdf
     *
     * @param resultValue  pass result value
     * @param mPdfFont     pdf font detail
     * @param xCoOrdinate  currentX position
     * @param yCoOrdinate  currentY position
     */
    private void drawMeasurementValues(String resultValue, Font mPdfFont, double xCoOrdinate, double yCoOrdinate) throws Exception {
        // The value is split at the first space: the number before it uses the passed font. A
        // value with no space makes indexOf return -1, and substring throws to the caller's catch.
        // Callers always pass mCurrentPosition as yCoOrdinate, so both parts share one baseline.
        PdfExportUtils.drawText(mPdfPage, resultValue.substring(0, resultValue.indexOf(" ")), mPdfFont, xCoOrdinate, mCurrentPosition, rgb_Black);
        // The unit part, including its leading space, is drawn in STHeitiSC-Light at size 10. It
        // starts after the number's width plus 1 point per character: "12.50" of width w at x 70
        // puts the unit at 70 + w + 5.
        setPDFFont("STHeitiSC-Light");
        mPdfFontProjectName.setSize(10f);
        PdfExportUtils.drawText(mPdfPage, resultValue.substring(resultValue.indexOf(" "),
                resultValue.length()), mPdfFontProjectName, xCoOrdinate + calculateBounds(resultValue.substring(0, resultValue.indexOf(" "))).width() +
                resultValue.substring(0, resultValue.indexOf(" ")).length(), yCoOrdinate, rgb_Black);
        // The font fields are rebuilt from the stored font name and mPdfFontProjectName is set
        // back to size 15, so later drawing does not keep the unit font.
        if (setEnglishFont.equals("AdobeMingStd")) {
            setEnglishPDFFontMeasurementList(setEnglishFont);
        } else {
            setPDFFontMeasurementList(setEnglishFont);
        }
        mPdfFontProjectName.setSize(15f);
    }

    /**
     * Add new page in pdf.
     *
     * @param headertxt     page header
     * @param mPdfFont      Pdf fontType
     * @param setEnglishFont language based pdf Font
     * @param mPdf          _pdfview instance used to add the items to the pdf
     * @param ctx           Activity Object
     * @param project       current active project
     * @return pageCounter latest pageCounter
     * @throws Exception
     */
    private int addNewPage(String headertxt, Font mPdfFont, String setEnglishFont, PDF mPdf, Context ctx, ProjectModel project) throws Exception {
        Font mProjectNameFont;
        try {

            //Creating new page for pdf.
            AbstractFactory pageFactory = FactoryProvider.getFactory("PAGE");
            // Without a page factory no page is drawn and 0 is returned instead of the page
            // counter.
            if (pageFactory == null) {
                return 0;
            }

            // List pages reuse the "SKETCH" page template for their frame.
            exportPage = pageFactory.createPageTemplate("SKETCH");

            //Assigning default values to font properties
            mProjectNameFont = (mPdfFont == null) ? mPdfFontProjectName : mPdfFont;
            setEnglishFont = (setEnglishFont == null) ? this.setEnglishFont : setEnglishFont;
            // setSize changes the font object itself, so when a caller's font is passed in, rows
            // drawn afterwards with that same font also use size 15.
            mProjectNameFont.setSize(15f);
            if (setEnglishFont == null) {
                setEnglishFont = this.setEnglishFont;
            }
            // Every new page starts its rows at 90, below the header bar that spans 22 to 57.
            mCurrentPosition = 90;
            // The caller's header already ends in " : ", so the measured text contains the
            // separator twice. The width w is only used to place the project name at 30 + w + w /
            // 4, for example 230 when w is 160.
            String heading = headertxt + " : ";
            Rect bounds;
            bounds = calculateBounds(heading);
            // The page is created with mPageCounter, the value set through setPageCounter by the
            // callers.
            mPdfPage = exportPage.createSketchPage(mPageCounter, mCurrentPosition, rgb_GreylightColor,
                    mProjectNameFont, mPdf, "", false);
            PdfExportUtils.drawRectangularBoxTable(20, 22, 800, 35, rgb_GreylightColor, mPdfPage);
            PdfExportUtils.drawText(mPdfPage, headertxt, mProjectNameFont, 30, 42, rgb_Blue);
            String projectName = truncate(project.getName(), 50);
            PdfExportUtils.drawTextProjectOverview(false, mPdfPage, projectName, mProjectNameFont,
                    30 + bounds.width() + (bounds.width()) / 4, 42, rgb_Black, ctx);
            // The page number goes in the bottom right corner, 30 points from the right edge at y
            // 588.
            PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(getPageCounter()),
                    mProjectNameFont, mPdfPage.getWidth() - 30, 588, rgb_Black);

        } catch (Exception e) {
            // Exceptions are only printed; getPageCounter is returned anyway, so the caller
            // continues drawing on whatever mPdfPage currently is.
            e.printStackTrace();
        }
        return getPageCounter();
    }

    /**
     * PDF Document Wrapper instance object
     *
     * @param tempFileName target file
     * @param mPdf         _pdfview instance used to add the items to the pdf
     * @throws Exception
     */
    @Override
    public void openDocument(File tempFileName, PDF mPdf) throws Exception {
        // Opening the document is left entirely to PdfExportBase.
        super.openDocument(tempFileName, mPdf);
    }

    /**
     * This helper function used to set the font family file
     * used for the pdf generation
     *
     * @param fontFile required font to be set
     */
    private void setPDFFontMeasurementList(String fontFile) throws Exception {
        // Replaces both font fields with pdfjet fonts created by name against the inherited mPDF
        // document, so text drawn afterwards with them uses this font.
        mPdfFontProjectName = new Font(mPDF, fontFile, -1);
        this.mPdfFontModeName = new Font(mPDF, fontFile, -1);
    }

    /**
     * This helper function used to set English font file
     * used for the pdf generation
     *
     * @param fontFile required font to be set
     */
    private void setEnglishPDFFontMeasurementList(String fontFile) throws Exception {
        // The fontFile argument is ignored: both fields are loaded from DroidFonts/DroidSans.ttf
        // through createInputStreat.
        mPdfFontProjectName = new Font(mPDF, createInputStreat("DroidFonts/DroidSans.ttf"), true);
        this.mPdfFontModeName = new Font(mPDF, createInputStreat("DroidFonts/DroidSans.ttf"), true);
    }
}
