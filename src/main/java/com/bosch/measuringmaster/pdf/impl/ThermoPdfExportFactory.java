package com.bosch.measuringmaster.pdf.impl;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.GISMeasurementColor;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.bosch.measuringmaster.settings.AppSettings;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Works on state inherited from PicturePdfExportBaseFactory (mPdfPage, mCurrentPosition,
 * measurementList, fonts, colors and the page counter). The methods read and move that state
 * rather than passing it along, so they only give correct layout when called in the order
 * addThermoPage sets up.
 */
public class ThermoPdfExportFactory extends PicturePdfExportBaseFactory {


    /**
     * Page template taken from the "PAGE" factory and replaced on every addThermoPage call; only
     * its createThumbPage is used here.
     */
    private PageProvider exportPage;


    public ThermoPdfExportFactory(Context context) {
        super(context);
    }


    /**
     * Returns the page counter after every page this call produced, including continuation pages
     * added from drawGISMeasurements. If the "PAGE" factory is null, nothing is drawn and the
     * passed pagecounter comes back unchanged. With continuePage true only the frame (picture,
     * header, number) is drawn, which is how the measurement loop gets a fresh page without
     * redrawing measurements or notes.
     */
    @Override
    public int addThermoPage(PDF pdf, ThermoModel thermo, Context context, boolean continuePage, Font mPdfFontMeasurement2, String setEnglishFont2, int pagecounter, boolean withTextNotes, boolean withTodoNotes) throws Exception {

        // Kept in the field so the recursive continuation call and the drawing helpers all work on
        // the same record.
        this.thermo = thermo;
        AbstractFactory factory = FactoryProvider.getFactory("PAGE");
        if (factory != null) {
            exportPage = factory.createPageTemplate("THUMB");

            // Set first because both the page number drawn below and the value returned at the end
            // are read back through getPageCounter().
            setPageCounter(pagecounter);

            // A null measurement font falls back to the instance default; this font is what the
            // measurement and note drawing receive.
            if (mPdfFontMeasurement2 == null) {
                mPdfFontMeasurement2 = this.mPdfFontMeasurement;
            }

            //get the english font
            if (setEnglishFont2 == null) {
                setEnglishFont2 = this.setEnglishFont;
            }
            setFonts(this.thermo);

            // Every later step on this page measures down from 90, including the first measurement
            // block on a continuation page.
            mCurrentPosition = 90;
            // Replaces mPdfPage, so all drawing after this line lands on the new page.
            mPdfPage = exportPage.createThumbPage(pagecounter, mCurrentPosition, rgb_GreylightColor, false, this.thermo.getThermalHeader(), pdf, "", false);

            //add combine PointsImage
            drawThermoImage(pdf, context);
            drawThermoHeader(this.thermo, mContext);


            //add page number
            PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(getPageCounter()), this.thermo.getThermalHeader(), mPdfPage.getWidth() - 30, 588, rgb_Black);

            //add measurements
            drawGISMeasurements(measurementList, !continuePage, pdf, mPdfFontMeasurement2);

            // Notes follow the last measurement block and are never added on continuation pages.
            if (!continuePage)
                //add notes
                addThermoNotesAndTodos(pdf, thermo, mPdfFontMeasurement2, withTextNotes, withTodoNotes);

            // Read back because drawGISMeasurements may have advanced the counter while adding
            // continuation pages.
            pagecounter = getPageCounter();


        }
        return pagecounter;
    }

    /**
     * Write the notes and todo on pdf file
     *
     * @param pdf                 PDF document
     * @param thermo              ThermoModel to use
     * @param itextFont           font to use
     * @param testNoteSelected    if true then whether to add text note in pdf
     * @param todoeNoteSelected   if true then whether to add the todo note in pdf
     */
    private void addThermoNotesAndTodos(PDF pdf, ThermoModel thermo, Font itextFont,
                                        boolean testNoteSelected, boolean todoeNoteSelected) {
        ArrayList<NoteModel> allTextNotes = new ArrayList<>();
        ArrayList<NoteModel> allTodos = new ArrayList<>();
        boolean isDrawRect = false;
        Boolean isAddNoteText = false;
        // A null model draws nothing and leaves the cursor unchanged.
        if (thermo != null) {
            for (NoteModel currentNote : thermo.getAllNotes()) {
                if (currentNote.getNoteType() == NoteType.Text) {
                    allTextNotes.add(currentNote);
                    if (currentNote.getNoteElements() != null &&
                            currentNote.getNoteElements().size() > 0 && (currentNote.getNoteElements().get(0).getElementText().trim().length() > 0 || currentNote.getNoteElements().get(0).hasImage())) {
                        isAddNoteText = true;
                    }
                } else if (currentNote.getNoteType() == NoteType.Todos) {
                    allTodos.add(currentNote);
                    if (currentNote.getTodos() != null && currentNote.getTodos().size() > 0 && currentNote.getTodos().get(0).getText().trim().length() > 0) {
                        isAddNoteText = true;
                    }
                }
            }


            //add thumbnail
            rect = new RectF();

            rect = new RectF();
            Path tempPath = new Path();
            Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint mPaint = mBitmapPaint;
            mPaint.setStyle(Paint.Style.STROKE);
            // Fills tempPath with the model's thumbnail path, which is handed to both note page
            // builders.
            thermo.getThumbnailPath(tempPath);

            // The box is drawn only when notes with content exist and there are either no
            // measurements or an odd number of them. Example with three measurements and the
            // cursor at P: +15 gives P+15, the odd count selects the box, -10 gives P+5, and the
            // box starts at P+20 with a fourth argument of page height - (P+5) - 40.
            if (allTextNotes.size() > 0 || allTodos.size() > 0) {
                if (isAddNoteText) {
                    if (measurementList.isEmpty()) {
                        isDrawRect = true;
                    } else {
                        mCurrentPosition = mCurrentPosition + 15;
                        if ((measurementList.size() % 2) != 0) {
                            isDrawRect = true;
                        }
                    }
                    if (isDrawRect) {
                        mCurrentPosition = mCurrentPosition - 10;

                        // A failure while drawing the box is printed and ignored, so the note
                        // pages are still added.
                        try {
                            //draw the notes box on the right half of the page
                            PdfExportUtils.drawRectangularBoxTable(((mPdfPage.getWidth() / 2) - leftOffset), (mCurrentPosition + 15), ((mPdfPage.getWidth() / 2) - 25 + 3), (mPdfPage.getHeight()) - mCurrentPosition - 40, rgb_GreylightColor, mPdfPage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }

            // The cursor moves 35 further down whether or not a box was drawn.
            mCurrentPosition = mCurrentPosition + 35;

            // Each kind of note page is added only when notes of that kind exist and the caller
            // selected it; both calls get the current page counter and both selection flags.
            if (allTextNotes.size() > 0 && testNoteSelected) {
                addTextNotePages(pdf, allTextNotes, tempPath, itextFont, getPageCounter(), true, testNoteSelected, todoeNoteSelected);

            }
            if (allTodos.size() > 0 && todoeNoteSelected) {
                addTodoNotePages(pdf, allTodos, tempPath, itextFont, getPageCounter(), true, testNoteSelected, todoeNoteSelected);

            }

        }
    }


    /**
     * Draw image on PDF
     * @param pdf      PDF document
     * @param context  context in which method is called
     *
     */
    private void drawThermoImage(PDF pdf, Context context) {

        // Delegates to the inherited drawGISPicture overload with the current model, passing
        // finishedNotes in two argument positions.
        drawGISPicture(pdf, context, finishedNotes, finishedNotes, this.thermo);


    }

    /**
     * Draw thermo measurements on PDF
     * @param measurementList    list of thermo measurements
     * @param collectingImage    if false nothing is drawn
     * @param pdf                PDF document
     * @param itextFont          font use in pdf
     *
     */
    private void drawGISMeasurements(Map<ThermoMeasurement, String> measurementList, boolean collectingImage, PDF pdf, Font itextFont) {
        // Blocks are numbered from 1 in the map's iteration order; the number is printed in the
        // colored circle, and its parity picks the box height at the end of each block.
        int count = 1;
        try {
            // An empty map or collectingImage false draws nothing; addThermoPage passes
            // !continuePage here, so continuation pages skip this.
            if (!measurementList.isEmpty() && collectingImage) {
                ThermoMeasurementUnit temperatureUnits;
                // A true temperature-unit setting selects Fahrenheit, otherwise Celsius; that
                // choice is used for every value formatted in the loop.
                if (appSettings.getTemperatureUnit()) {
                    temperatureUnits = ThermoMeasurementUnit.FAHRENHEIT;
                } else {
                    temperatureUnits = ThermoMeasurementUnit.CELSIUS;
                }
                for (Map.Entry<ThermoMeasurement, String> entry : measurementList.entrySet()) {

                    ThermoMeasurement thermoPoint = entry.getKey();
                    // Computed inside the loop because a continuation page can replace mPdfPage
                    // between entries.
                    int startX = (int)mPdfPage.getWidth()/2 + 10;
                    int[] colKey = getMeasurementWaringTextColor(thermoPoint.colorKeyForMeasurement());
                    //Set No space on below page for next Measurement then add those on next continue page
                    if (mCurrentPosition > mPdfPage.getHeight() - 50 - 200) {
                        // Incremented before the call, whose page number argument is then read
                        // back through getPageCounter().
                        pageCounter++;
                        addThermoPage(pdf, thermo, context, true, itextFont, setEnglishFont, getPageCounter(), false, false);
                    }
                    // Layout of one block, with M the cursor on entry: box top at M+3, header row
                    // (circle, number, timestamp) at M+18, mode row at M+33, picture and first
                    // value row at M+61, five more rows 28 apart, and the cursor leaves at M+239.
                    mCurrentPosition = mCurrentPosition + 18;

                    // top of this measurement's box, reused for the surrounding table below
                    double measurementTop = mCurrentPosition - 15;
                    // Draws the 25-high header strip across the measurement column, starting at
                    // the block's top.
                    PdfExportUtils.drawRectangularBox(((mPdfPage.getWidth() / 2) - leftOffset), measurementTop, ((mPdfPage.getWidth() / 2) - 25 + 3), 25, rgb_GreylightColor, mPdfPage, true, 1);
                    PdfExportUtils.drawCircle(mPdfPage, colKey, (mCurrentPosition));
                    // Two-digit numbers start three points further left than single digits.
                    if (count >= 10) {
                        PdfExportUtils.drawText(mPdfPage, count + " ", itextFont, startX + 1.7, mCurrentPosition, rgb_White);
                    } else {
                        PdfExportUtils.drawText(mPdfPage, count + " ", itextFont, startX + 4.7, mCurrentPosition, rgb_White);
                    }
                    //timestamp
                    Date timeStamp = thermoPoint.getModifiedDate();
                    // A measurement without a modified date shows the time of export instead.
                    if (timeStamp == null) {
                        timeStamp = new Date();
                    }


                    String formatedTime = PdfExportUtils.formatTimestampToDate(mContext, timeStamp);

                    //draw timestamp
                    PdfExportUtils.drawText(mPdfPage, formatedTime, itextFont, mPdfPage.getWidth() - 100, mCurrentPosition, rgb_Black);
                    mCurrentPosition = mCurrentPosition + 15;

                    //measurement mode
                    getMeasurementModeInfo(mPdfPage, thermoPoint, colKey, temperatureUnits, itextFont, pdf);
                    mCurrentPosition = mCurrentPosition + 28;

                    // A null or empty path skips the picture; drawGISPicture also skips a path
                    // whose file does not exist.
                    if (entry.getValue() != null && !entry.getValue().equals("")) {
                        //draw measurement picture
                        drawGISPicture(mPdfPage, entry.getValue(), pdf, mCurrentPosition);
                    }

                    String modeName;
                    String strValue;
                    float value;
                    //emission degree
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, R.drawable.icon_emissiondegree_big, 25f, context, 320);
                    // Each value row follows the same pattern: icon at startX, label truncated and
                    // followed by " : " at startX+30, value at startX+190, then the cursor moves
                    // 28.
                    modeName = context.getResources().getString(R.string.emission_value);
                    modeName = truncate(modeName, 23) + " : ";

                    PdfExportUtils.drawMeasurementText(mPdfPage, modeName, startX + 30, false, itextFont, mCurrentPosition);
                    value = thermoPoint.getEmissionDegree().floatValue();
                    strValue = AppSettings.formatThermoMeasurement(value, temperatureUnits, context, false, true);
                    // addUnit(NONE) yields an empty string, so the emission value gets no unit
                    // suffix.
                    strValue = strValue + addUnit(ThermoMeasurementUnit.NONE);
                    PdfExportUtils.drawMeasurementText(mPdfPage, strValue, startX + 190, true, itextFont, mCurrentPosition);
                    mCurrentPosition = mCurrentPosition + 28;
                    //humidity
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, R.drawable.icon_humidity_big, 25f, context, 320);
                    modeName = context.getResources().getString(R.string.general_humidity);
                    modeName = truncate(modeName, 23) + " : ";
                    PdfExportUtils.drawMeasurementText(mPdfPage, modeName, startX + 30, false, itextFont, mCurrentPosition);
                    // Humidity is formatted through the same call as the temperatures, but no unit
                    // is appended to it.
                    value = thermoPoint.getHumidity().floatValue();
                    strValue = AppSettings.formatThermoMeasurement(value, temperatureUnits, context, false, true);
                    PdfExportUtils.drawMeasurementText(mPdfPage, strValue, startX + 190, true, itextFont, mCurrentPosition);
                    mCurrentPosition = mCurrentPosition + 28;

                    //surface temp
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, R.drawable.icon_surfaceir_temp_big, 25f, context, 320);
                    modeName = context.getResources().getString(R.string.surface_temp);
                    modeName = truncate(modeName, 23) + " : ";
                    PdfExportUtils.drawMeasurementText(mPdfPage, modeName, startX + 30, false, itextFont, mCurrentPosition);
                    value = thermoPoint.getTempIR().floatValue();
                    strValue = AppSettings.formatThermoMeasurement(value, temperatureUnits, context, false, true);
                    strValue = strValue + addUnit(temperatureUnits);
                    PdfExportUtils.drawMeasurementText(mPdfPage, strValue, startX + 190, true, itextFont, mCurrentPosition);
                    mCurrentPosition = mCurrentPosition + 28;

                    //room temperature
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, R.drawable.icon_ambient_temp_big, 25f, context, 320);
                    modeName = context.getResources().getString(R.string.room_temp);
                    modeName = truncate(modeName, 23) + " : ";
                    PdfExportUtils.drawMeasurementText(mPdfPage, modeName, startX + 30, false, itextFont, mCurrentPosition);
                    value = thermoPoint.getTempAmb().floatValue();
                    strValue = AppSettings.formatThermoMeasurement(value, temperatureUnits, context, false, true);
                    strValue = strValue + addUnit(temperatureUnits);
                    PdfExportUtils.drawMeasurementText(mPdfPage, strValue, startX + 190, true, itextFont, mCurrentPosition);
                    mCurrentPosition = mCurrentPosition + 28;

                    //surface temp avg
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, R.drawable.icon_avg_surfaceir_temp_big, 25f, context, 320);
                    modeName = context.getResources().getString(R.string.surface_temp_avg);
                    modeName = truncate(modeName, 21) + " : ";
                    PdfExportUtils.drawMeasurementText(mPdfPage, modeName, startX + 30, false, itextFont, mCurrentPosition);
                    value = thermoPoint.getTempIRAvg().floatValue();
                    strValue = AppSettings.formatThermoMeasurement(value, temperatureUnits, context, false, true);
                    strValue = strValue + addUnit(temperatureUnits);
                    PdfExportUtils.drawMeasurementText(mPdfPage, strValue, startX + 190, true, itextFont, mCurrentPosition);
                    mCurrentPosition = mCurrentPosition + 28;

                    //dew point
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, R.drawable.icon_dew_point_big, 25f, context, 320);
                    modeName = context.getResources().getString(R.string.dew_point_temp);
                    modeName = truncate(modeName, 21) + " : ";
                    PdfExportUtils.drawMeasurementText(mPdfPage, modeName, startX + 30, false, itextFont, mCurrentPosition);
                    value = thermoPoint.getTempDewPoint().floatValue();
                    strValue = AppSettings.formatThermoMeasurement(value, temperatureUnits, context, false, true);
                    strValue = strValue + addUnit(temperatureUnits);
                    PdfExportUtils.drawMeasurementText(mPdfPage, strValue, startX + 190, true, itextFont, mCurrentPosition);
                    // The last row moves 38 instead of 28, leaving a gap before the next block.
                    mCurrentPosition = mCurrentPosition + 38;

                    // count is incremented before the test, so the first block (count now 2) uses
                    // the -95 offset and the second (count 3) uses -335. Starting at 90, the first
                    // block ends at 329 and gets 329 - 95 = 234; the second starts at 329, ends at
                    // 568 and gets 568 - 335 = 233, close to each block's 236 span from top to
                    // end.
                    count++;
                    if (count % 2 == 0) {
                        PdfExportUtils.drawRectangularBoxTable(((mPdfPage.getWidth() / 2) - leftOffset), measurementTop, ((mPdfPage.getWidth() / 2) - 25 + 3), mCurrentPosition - 95, rgb_GreylightColor, mPdfPage);
                    } else {
                        PdfExportUtils.drawRectangularBoxTable(((mPdfPage.getWidth() / 2) - leftOffset), measurementTop, ((mPdfPage.getWidth() / 2) - 25 + 3), mCurrentPosition - 335, rgb_GreylightColor, mPdfPage);
                    }
                }

            }
        } catch (Exception e) {
            // Any failure is printed, logged and rethrown unchecked, so it propagates to the
            // caller of addThermoPage instead of being swallowed here.
            e.printStackTrace();
            Log.e("Unable to draw GIS measurements", e.getLocalizedMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a space followed by the degree Celsius or Fahrenheit string. Null and any other
     * unit, such as NONE, give an empty string, so callers can append the result unconditionally.
     */
    private String addUnit(ThermoMeasurementUnit tempUnit) {
        String unitName = "";
        if (tempUnit != null) {
            switch (tempUnit) {
                case CELSIUS:
                    unitName = " " + context.getString(R.string.unit_degreeC);
                    break;
                case FAHRENHEIT:
                    unitName = " " + context.getString(R.string.unit_degreeF);
                    break;
            }
        }
        return unitName;
    }


    /**
     * Maps a color key to the RGB used for the block's circle and mode text. Green, orange and red
     * map to their own colors and any other key to grey, so the initial black is always replaced.
     * A null key throws NullPointerException from the enum switch.
     */
    private int[] getMeasurementWaringTextColor(GISMeasurementColor GISMeasurementColor) {
        int[] defaultColor = rgb_Black;

        switch (GISMeasurementColor) {
            case GISMeasurementColorGreen:
                defaultColor = rgb_Green;
                break;
            case GISMeasurementColorOrange:
                defaultColor = rgb_Orange;
                break;
            case GISMeasurementColorRed:
                defaultColor = rgb_Red;
                break;
            default:
                defaultColor = rgb_Grey;
                break;
        }


        return defaultColor;
    }

    /**
     * A missing file is skipped, so the measurement is drawn without its picture. The picture is
     * read as a JPEG.
     */
    private void drawGISPicture(Page page, String pathName, PDF pdf, double yPosition) throws Exception {


        File imgFile = new File(pathName);

        if (imgFile.exists()) {
            FileInputStream file = new FileInputStream(imgFile);
            Image pdfImage = new Image(pdf, file, ImageType.JPG);

            // Decoding only the bounds fills outWidth and outHeight without loading the bitmap's
            // pixels.
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bmpFactoryOptions);


            // Pictures go at a fixed x of 680, 10 above the row's y.
            pdfImage.setPosition(680, yPosition - 10);
            // scale the larger side of the picture to 125
            double imageScale = 125.0 / (125.0 / bmpFactoryOptions.outWidth < 125.0 / bmpFactoryOptions.outHeight ? bmpFactoryOptions.outWidth : bmpFactoryOptions.outHeight);
            pdfImage.scaleBy((float) imageScale);


            pdfImage.drawOn(page);

        }

    }


    /**
     * Draws the mode row: an icon, then the mode label and the mode's main value, both in the
     * measurement's color. Mode 0 shows surface temperature, 1 the thermal bridge delta, 2 the dew
     * point delta, and 3 or any other value the user-mode label with surface temperature. Returns
     * the truncated label; a null point draws nothing and returns the untruncated user-mode name.
     */
    private String getMeasurementModeInfo(Page mPdfpage2, ThermoMeasurement omgedGISPoint, int[] colKey,
                                          ThermoMeasurementUnit temperatureUnits, Font itextFont, PDF pdf) throws Exception {
        String modeName = context.getResources().getString(R.string.measurement_mode_user_mode);
        // Same x as the caller's startX; text sits 13 or 14 below the cursor, which this method
        // does not move.
        int startX = (int)(mPdfpage2.getWidth() / 2.0) + 10;
        if (omgedGISPoint != null) {
            switch (omgedGISPoint.getMeasMode()) {
                case 0:
                    modeName = context.getResources().getString(R.string.surface_temp);
                    modeName = truncate(modeName, 20);
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, getMeasurementWaringSurfaceTempMode(omgedGISPoint), 25f, context, 320);
                    PdfExportUtils.drawText(mPdfpage2, modeName + " : ", itextFont, startX + 30, mCurrentPosition + 13, colKey);
                    PdfExportUtils.drawText(mPdfpage2, AppSettings.formatThermoMeasurement(omgedGISPoint.getTempIR().floatValue(), temperatureUnits, context, false, true) + addUnit(temperatureUnits), itextFont, startX + 190, mCurrentPosition + 13, colKey);
                    break;
                case 1:
                    modeName = context.getResources().getString(R.string.measurement_mode_thermal_bridge);
                    modeName = truncate(modeName, 20);
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, getMeasurementWaringThermalBridgeMode(omgedGISPoint), 25f, context, 320);
                    PdfExportUtils.drawText(mPdfpage2, modeName + " : ", itextFont, startX + 30, mCurrentPosition + 14, colKey);
                    PdfExportUtils.drawText(mPdfpage2, AppSettings.formatThermoMeasurement(omgedGISPoint.getDeltaThermalBridge().floatValue(), temperatureUnits, context, false, true) + addUnit(temperatureUnits), itextFont, startX + 190, mCurrentPosition + 14, colKey);
                    break;
                case 2:
                    modeName = context.getResources().getString(R.string.measurement_mode_dew_point);
                    modeName = truncate(modeName, 20);
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, getMeasurementWaringDewPointMode(omgedGISPoint), 25f, context, 320);
                    PdfExportUtils.drawText(mPdfpage2, modeName + " : ", itextFont, startX + 30, mCurrentPosition + 14, colKey);
                    PdfExportUtils.drawText(mPdfpage2, AppSettings.formatThermoMeasurement(omgedGISPoint.getDeltaDewPoint().floatValue(), temperatureUnits, context, false, true) + addUnit(temperatureUnits), itextFont, startX + 190, mCurrentPosition + 14, colKey);
                    break;
                case 3:
                    modeName = context.getResources().getString(R.string.measurement_mode_user_mode);
                    modeName = truncate(modeName, 20);
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, getMeasurementWaringSurfaceTempMode(omgedGISPoint), 25f, context, 320);
                    PdfExportUtils.drawText(mPdfpage2, modeName + " : ", itextFont, startX + 30, mCurrentPosition + 13, colKey);
                    PdfExportUtils.drawText(mPdfpage2, AppSettings.formatThermoMeasurement(omgedGISPoint.getTempIR().floatValue(), temperatureUnits, context, false, true) + addUnit(temperatureUnits), itextFont, startX + 190, mCurrentPosition + 13, colKey);
                    break;
                default:
                    modeName = context.getResources().getString(R.string.measurement_mode_user_mode);
                    modeName = truncate(modeName, 20);
                    getMeasurementIconImage(pdf, mPdfPage, startX, mCurrentPosition, getMeasurementWaringSurfaceTempMode(omgedGISPoint), 25f, context, 320);
                    PdfExportUtils.drawText(mPdfpage2, modeName + " : ", itextFont, startX + 30, mCurrentPosition + 13, colKey);
                    PdfExportUtils.drawText(mPdfpage2, AppSettings.formatThermoMeasurement(omgedGISPoint.getTempIR().floatValue(), temperatureUnits, context, false, true) + addUnit(temperatureUnits), itextFont, startX + 190, mCurrentPosition + 13, colKey);
                    break;
            }
        }
        return modeName;

    }

    /**
     * Dew point icon for the mode row: a colored delta icon for green, orange or red keys, the
     * plain dew point icon for any other key, and 0 for a null point.
     */
    private int getMeasurementWaringDewPointMode(ThermoMeasurement omgedGISPoint) {
        int dewPointDrawable = R.drawable.icon_dew_point_big;
        GISMeasurementColor GISMeasurementColor;
        if (omgedGISPoint != null) {
            GISMeasurementColor = omgedGISPoint.colorKeyForMeasurement();
            switch (GISMeasurementColor) {
                case GISMeasurementColorGreen:
                    dewPointDrawable = R.drawable.icon_dew_point_delta_green_big;
                    break;
                case GISMeasurementColorOrange:
                    dewPointDrawable = R.drawable.icon_dew_point_delta_orange_big;
                    break;
                case GISMeasurementColorRed:
                    dewPointDrawable = R.drawable.icon_dew_point_delta_red_big;
                    break;
            }
        } else {
            dewPointDrawable = 0;
        }
        return dewPointDrawable;
    }

    /**
     * Thermal bridge icon for the mode row: a colored icon for green, orange or red keys, the
     * plain icon for any other key, and 0 for a null point.
     */
    private int getMeasurementWaringThermalBridgeMode(ThermoMeasurement omgedGISPoint) {
        int thermalBrigeDrawable = R.drawable.icon_thermal_leak_big;
        GISMeasurementColor GISMeasurementColor;
        if (omgedGISPoint != null) {
            GISMeasurementColor = omgedGISPoint.colorKeyForMeasurement();
            switch (GISMeasurementColor) {
                case GISMeasurementColorGreen:
                    thermalBrigeDrawable = R.drawable.icon_thermal_leak_green_big;
                    break;
                case GISMeasurementColorOrange:
                    thermalBrigeDrawable = R.drawable.icon_thermal_leak_orange_big;
                    break;
                case GISMeasurementColorRed:
                    thermalBrigeDrawable = R.drawable.icon_thermal_leak_red_big;
                    break;
            }

        } else {
            thermalBrigeDrawable = 0;
        }
        return thermalBrigeDrawable;
    }

    /**
     * Returns the plain surface temperature icon for every point, including null; the color key is
     * not consulted.
     */
    private int getMeasurementWaringSurfaceTempMode(ThermoMeasurement omgedGISPoint) {
        return R.drawable.icon_surfaceir_temp_big;

    }
}
