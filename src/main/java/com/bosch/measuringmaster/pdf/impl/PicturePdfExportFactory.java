package com.bosch.measuringmaster.pdf.impl;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Row layout lives in instance fields shared by the table-building methods and the continuation
 * page they open, so one instance can lay out only one picture at a time.
 */
public class PicturePdfExportFactory extends PicturePdfExportBaseFactory {

    /**
     * Offset of the table bottom after the last full table pass; the closing column lines are
     * drawn down to 85 plus this value.
     */
    private float lastrectanglebox = 0f;
    /**
     * Offset from the table top used for the row text and icon; it grows by 20 per row and returns
     * to 0 on a new page.
     */
    private float rectposy = 0f;
    /**
     * Offset from the table top used for the row box and the ends of the column lines; it moves in
     * step with rectposy.
     */
    private float l1ypos = 0f;
    private float l2ypos = 0f;
    /**
     * Rows drawn on the current page; reaching 24 triggers a continuation page.
     */
    private int totalmeasure = 0;

    public PicturePdfExportFactory(Context context) {
        super(context);
    }

    /**
     * finishedNotes here is the inherited field, not a parameter, so callers cannot pass their own
     * note list through this entry point.
     */
    @Override
    public int addPicturePage(PDF mPDF, PictureModel pictureModel, Context context, boolean fullpage, Font boldFont, String fontLanguage1, int pageCountdown, boolean isNote, boolean iAmTodoValue) throws Exception {
        return addNewPage(mPDF, pictureModel, context, fullpage, boldFont, fontLanguage1, pageCountdown, finishedNotes, isNote, iAmTodoValue);
    }

    /**
     * Returns the page counter after drawing. If the page factory is missing it returns
     * pageCountdown unchanged. Any exception is printed and swallowed, so the current counter is
     * still returned and the page may be partly drawn.
     */
    public int addNewPage(PDF mPDF, PictureModel pictureModel, Context context, boolean fullpage, Font boldFont, String fontLanguage, int pageCountdown, List<NoteModel> finishedNotes, boolean isNote, boolean iAmTodoValue) {
        try {
            this.picture = pictureModel;
            PageProvider pageProvider = null;
            AbstractFactory pageFactory = FactoryProvider.getFactory("PAGE");
            if (pageFactory == null) {
                return pageCountdown;
            }

            // The template must exist before any drawing, because createThumbPage further down
            // supplies the page that every later draw call targets.
            pageProvider = pageFactory.createPageTemplate("THUMB");

            // Null fonts fall back to inherited defaults, so the table code can size and compare
            // them without null checks.
            if (boldFont == null) {
                boldFont = mPdfFontMeasurement;
            }
            if (fontLanguage == null) {
                fontLanguage = setEnglishFont;
            }

            // The counter is set before the page is created, because both the template and the
            // page number text read it through getPageCounter().
            setPageCounter(pageCountdown);
            setFonts(picture);

            //Draw top header section of floor plan

            mCurrentPosition = 90.0;

            // Replaces mPdfPage. Every later draw call in this class, including rows added after a
            // page break, lands on this page.
            mPdfPage = pageProvider.createThumbPage(getPageCounter(), mCurrentPosition, rgb_GreylightColor, false, picture.getThermalHeader(), mPDF, "", false);

            // fullpage true marks a continuation page: no picture image, no notes, and the table
            // pass below only draws the column lines.
            if (!fullpage)
                drawPictureImage(mPDF, finishedNotes, context);

            drawPictureHeader(picture, context);
            //Page number
            PdfExportUtils.drawText(mPdfPage, "" + String.valueOf(getPageCounter()), picture.getThermalHeader(), mPdfPage.getWidth() - 30.0, 588.0, rgb_Black);

            // checkforremaining is !fullpage. A continuation page therefore skips the row pass,
            // which would otherwise list every measurement again and start the page break all
            // over.
            drawMeasurementTables(mPDF, !fullpage, boldFont, fontLanguage, getPageCounter());
            if(!fullpage)
            addNotesAndTodos(mPDF, pictureModel, boldFont, isNote, iAmTodoValue);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return getPageCounter();
    }

    private void drawPictureImage(PDF mPDF, List<NoteModel> finishedNotes, Context context) {
        drawGLMPicture(mPDF, finishedNotes, finishedNotes, picture, context);
    }

    /**
     * When checkforremaining is true it resets the offsets and draws every measurement row. In
     * both cases it then draws two vertical column lines if lastVerticalLines is set. Errors,
     * including OutOfMemoryError, are logged and the table is left as far as it got.
     */
    private void drawMeasurementTables(PDF mPDF, boolean checkforremaining, Font boldFont, String fontLanguage, int pageCountdown) {
        try{
        if (checkforremaining) {
            // Starting at 0 puts the first row box at 85 on the page. drawMeasurementData adds 20
            // per row from there.
            rectposy = 0f;
            l1ypos = 0f;
            l2ypos = 0f;
            totalmeasure = 0;
            ArrayList<String> lengthvalue = new ArrayList<String>();
            ArrayList<String> areavalue = new ArrayList<String>();
            ArrayList<String> anglevalue = new ArrayList<String>();
            ArrayList<String> mLength1List = new ArrayList<String>();
            ArrayList<String> mLength2List = new ArrayList<String>();
            List<WallLineModel> wallLength = picture.getAllWallLines();
            List<WallLineModel> wallLengthImp = picture.getInsertWallLines();
            List<WallRectModel> wallArea = picture.getAllWallRects();
            List<WallRectModel> wallAreaImp = picture.getInsertWallRects();
            List<WallDrawAngleModel> wallAngle = picture.getAllWallAngles();
            List<WallDrawAngleModel> wallAngleImp = picture.getInsertWallAngles();

            // Inserted lines are appended to the list returned by getAllWallLines and then sorted
            // together with it, using WallLineModel's natural order. Any insert also enables the
            // closing column lines.
            if (wallLengthImp.size() > 0) {
                wallLength.addAll(wallLengthImp);
                lastVerticalLines = true; // Picture contains repeate or imported measurement
            }

            Collections.sort(wallLength);

            if (wallAreaImp.size() > 0) {
                wallArea.addAll(wallAreaImp);
                lastVerticalLines = true; // Picture contains repeate or imported measurement
            }

            Collections.sort(wallArea);

            if (wallAngleImp.size() > 0) {
                wallAngle.addAll(wallAngleImp);
                lastVerticalLines = true; // Picture contains repeate or imported measurement
            }
            Collections.sort(wallAngle);

            // Values are drawn at size 10. drawMeasurementData may shrink the same Font object to
            // 8 for the timestamp.
            boldFont.setSize(10.0);

            // An invalid line and a line whose length is not positive both give an empty string.
            // The drawing loop skips those entries, so each drawn row still matches wallLength at
            // the same index.
            for(WallLineModel length: wallLength){
                if(!length.isValid()){
                    lengthvalue.add("");
                    continue;
                }
                String lengthData = "";
                if (length.getMeasureLength1() > 0) {
                    lengthData = String.format("%s",
                            appSettings.getFormattedUnitValue(
                                    length.getMeasureLength1(), true, true,
                                    expSettings));
                }
                lengthvalue.add(lengthData);
            }

            // lengthvalue holds one entry, possibly empty, for each line. Invalid lines get an
            // empty entry, so index i matches wallLength.get(i).
            int size = lengthvalue.size();
            if (lengthvalue.size() > 0) {
                for (int i = 0; i < size; i++) {
                    if (!lengthvalue.get(i).isEmpty()) {
                        // Each row is stamped with its line's modified date and labelled as a
                        // distance. Its measurement type chooses the icon.
                        Date TimeStamp = wallLength.get(i).getModifiedDate();
                        String measureType = context.getResources().getString(R.string.measurement_type_distance);
                        int status = wallLength.get(i).getMeasurementType();
                        drawMeasurementData(mPDF, TimeStamp, lengthvalue, i, false, measureType, status, boldFont, fontLanguage, pageCountdown);
                    }
                }

            }

            // For an area, a stored result measurement takes priority over the rect's own first
            // length and type.
            for(WallRectModel rectModel: wallArea){
                if(!rectModel.isValid()){
                    areavalue.add("");
                    continue;
                }
                String areaString = "";
                int metricType;
                double areaVal;
                if (rectModel.getResultMeasurement() != null) {
                    areaVal = rectModel.getResultMeasurement().getResultValue().floatValue();
                    metricType = rectModel.getResultMeasurement().getResultType();
                } else {
                    areaVal = rectModel.getMeasureLength1();
                    metricType = rectModel.getMeasurementType();
                }
                if (areaVal > 0) {
                    // Types 2 and 10 count as surfaces and get a squared suffix. Every other type,
                    // including volume (3), gets a cubed suffix.
                    String unitSymbol = "\u00B3";  // superscript of 3
                    if (metricType == 2 || metricType == 10) {
                        unitSymbol = "\u00B2"; // superscript of 2
                    }
                    // Three formats apply. With the unit_taiwanese_foot setting, a surface is
                    // formatted without the unit and gets the 坪 suffix, and a cubed value uses the
                    // special volume formatter plus the metre symbol. Otherwise the unit is
                    // included and the superscript is appended, with the last flag true only for
                    // type 3.
                    if ((metricType == 2 || metricType == 10)
                            && expSettings.getUnit().getShortName(null).equals(context.getString(R.string.unit_taiwanese_foot))) {
                        areaString = appSettings.getFormattedUnitValueAreaAndVolume(
                                areaVal, false, true, expSettings, false) + " " + "坪";
                    } else if (expSettings.getUnit().getShortName(null).equals(context.getString(R.string.unit_taiwanese_foot)) && unitSymbol.equals("\u00B3")) {
                        areaString = appSettings
                                .getFormattedUnitThaiwaneseAreaAndVolume(areaVal, false, true,
                                        expSettings) + "  " + context.getString(R.string.unit_m) + " " + "\u00B3"; //3d display shown unit
                    } else {
                        areaString = appSettings.getFormattedUnitValueAreaAndVolume(
                                areaVal, true, true,
                                expSettings, metricType == 3) + unitSymbol;
                    }

                    // With the unit_taiwanese_foot setting, that unit's text is then removed from
                    // the formatted string, so only the 坪 or metre suffix appended above remains.
                    if (expSettings.getUnit().getShortName(null)
                            .equals(context.getString(R.string.unit_taiwanese_foot))) {
                        areaString = areaString.replace(
                                context.getString(R.string.unit_taiwanese_foot), "");
                    }
                }
                // An empty string is added when the value is not positive. This keeps areavalue
                // aligned with wallArea, and the empty entries are skipped when the rows are
                // drawn.
                areavalue.add(areaString);
            }

            int size1 = areavalue.size();

            if (areavalue.size() > 0) {
                for (int i = 0; i < size1; i++) {
                    if (!areavalue.get(i).isEmpty()) {
                        String measureType = context.getResources().getString(R.string
                                .measurement_type_area);

                        // The label follows the type: 10 is a wall area, 3 is a volume, and any
                        // other type is a plain area.
                        if (wallArea.get((i)).getMeasurementType() == 10) {
                            measureType = context.getResources().getString(R.string
                                    .measurement_type_wall_area);
                        } else if (wallArea.get((i)).getMeasurementType() == 3) {
                            measureType = context.getResources().getString(R.string
                                    .volume);
                        }
                        int type = wallArea.get((i)).getMeasurementType();
                        Date TimeStamp = wallArea.get(i).getModifiedDate();
                        drawMeasurementData(mPDF, TimeStamp, areavalue, i, false, measureType, type, boldFont, fontLanguage, pageCountdown);
                    }
                }
            }

            // Each angle fills three parallel lists at the same index. An empty entry means there
            // is nothing to draw, either because the angle is invalid or because the value is zero
            // or not positive.
            for(WallDrawAngleModel angle: wallAngle){
                if(!angle.isValid()){
                    mLength1List.add("");
                    mLength2List.add("");
                    anglevalue.add("");
                    continue;
                }
                String mlengthData1 = "";
                if (angle.getMeasureLength1() > 0) {
                    mlengthData1 = String.format("%s",
                            appSettings.getFormattedUnitValue(
                                    angle.getMeasureLength1(), true, true,
                                    expSettings));
                }
                String mlengthData2 = "";
                if (angle.getMeasureLength2() > 0) {
                    mlengthData2 = String.format("%s",
                            appSettings.getFormattedUnitValue(
                                    angle.getMeasureLength2(), true, true,
                                    expSettings));
                }
                String mitems = "";
                // The angle itself is kept only when it is non-zero and gets a degree sign. The
                // two lengths are kept only when they are positive.
                if (angle.getMeasureAngle() != 0) {
                    mitems = PdfExportUtils.formatAngleValue(angle.getMeasureAngle()) + "\u00B0";
                }
                mLength1List.add(mlengthData1);
                mLength2List.add(mlengthData2);
                anglevalue.add(mitems);
            }

            // The loop bound is wallAngle.size(), and the three lists hold one entry for every
            // angle, with empty entries for invalid angles.
            int angle_size = wallAngle.size();
            for (int i = 0; i < angle_size; i++) {
                // One angle can give up to three rows, in this order: the angle (type 4 icon),
                // then the first length and then the second length (type 1, distance label). Only
                // the angle row passes isDiagonal true, so it never takes the split-font path.
                if (!anglevalue.get(i).isEmpty()) {
                    Date TimeStamp = wallAngle.get(i).getModifiedDate();
                    String measureType = context.getResources().getString(R.string.angle);
                    int type = 4;
                    drawMeasurementData(mPDF, TimeStamp, anglevalue, i, true, measureType, type, boldFont, fontLanguage, pageCountdown);
                }
                if (!mLength1List.get(i).isEmpty()) {
                    Date TimeStamp = wallAngle.get(i).getModifiedDate();
                    String measureType = context.getResources().getString(R.string.measurement_type_distance);
                    int type = 1;
                    drawMeasurementData(mPDF, TimeStamp, mLength1List, i, false, measureType, type, boldFont, fontLanguage, pageCountdown);
                }
                if (!mLength2List.get(i).isEmpty()) {
                    Date TimeStamp = wallAngle.get(i).getModifiedDate();
                    String measureType = context.getResources().getString(R.string.measurement_type_distance);
                    int type = 1;
                    drawMeasurementData(mPDF, TimeStamp, mLength2List, i, false, measureType, type, boldFont, fontLanguage, pageCountdown);
                }
            }
            // Stores the bottom offset for the closing lines. l1ypos has been reset to 0 if the
            // last row started a new page.
            lastrectanglebox = l1ypos;
        }
        if(lastVerticalLines){
            // The two lines run from the table bottom, 85 plus lastrectanglebox, up to 105 at x
            // 630 and x 500. On a continuation page they reuse the value left over from the
            // previous pass.
            PdfExportUtils.drawVerticalLine(mPdfPage, 630.0, lastrectanglebox + 85f, 630.0, 105.0, 1.0f, 1, rgb_Black);
            PdfExportUtils.drawVerticalLine(mPdfPage, 500, lastrectanglebox + 85f, 500, 105, 1, 1, rgb_Black);
        }

        }catch(OutOfMemoryError err){
            Log.e("com.bosch.measuringmaster.service.project.PDFExportService", "OutOfMemoryError in sketch scaling", err);
        } catch (Exception exception) {
            Log.e("com.bosch.measuringmaster.service.project.PDFExportService", "Exception in sketch scaling", exception);
        }

    }

    /**
     * Draws the row for list entry i at the current offsets, then advances them by 20, then starts
     * a new page after the 24th row on this page.
     */
    private void drawMeasurementData(PDF mPDF, Date timeStamp, ArrayList<String> mlengthData1,
                                     int i, boolean isDiagonal, String measuringFor, int valuetype,
                                     Font boldFont, String fontLanguage, int pageCountdown) {
        try {

            // The box spans from the page centre to 22 points short of the right edge, is 20 high,
            // and has its top at l1ypos plus 85.
            PdfExportUtils.drawRectangularBox(mPdfPage.getWidth() / 2.0, l1ypos + 85f ,
                    (mPdfPage.getWidth() / 2.0 - 25.0) +3, 20.0 , rgb_GreylightColor, mPdfPage, false, 4.0);
            // The column separators at centre plus 150 and plus 280 split the value, label and
            // timestamp columns. Each row draws them again so they reach its own box.
            PdfExportUtils.drawVerticalLine(mPdfPage, mPdfPage.getWidth() / 2.0 + 150, l1ypos + 85f, mPdfPage.getWidth() / 2.0 + 150, 105, 3.0f, 1, rgb_GreylightColor);
            PdfExportUtils.drawVerticalLine(mPdfPage, mPdfPage.getWidth() / 2.0 + 280, l1ypos + 85f, mPdfPage.getWidth() / 2.0 + 280, 105, 3.0f, 1, rgb_GreylightColor);

            String mlength1 = mlengthData1.get(i);


            // The icon is chosen by measurement type, for example 4 for angles and 1 for
            // distances, and is drawn at 13.44 wide.
            int mResourceIconID = PdfExportUtils.returnResourceIdBasedOnMeasurementType(valuetype);
            Activity act = MeasuringMasterApp.getActivity();
            DisplayMetrics metrics = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            DeviceUtils.isTablet(context);
            if (metrics.scaledDensity <= 2.0f) {
                DeviceUtils.isTablet(mContext);
            }

            getMeasurementIconImage(mPDF, mPdfPage, mPdfPage.getWidth() / 2.0 + 5.0, rectposy+88.1, mResourceIconID, 13.44f, context, 240);

            if (!isDiagonal) {
                // A value containing the unit_taiwanese_foot text or 坪 is split at its first
                // space. The number is drawn in boldFont, and the rest in mPdfFontProjectName at
                // size 10, offset by the measured width of the number. For example "12.5 坪" draws
                // "12.5" at centre plus 30 and " 坪" at centre plus 22 plus width("12.5").
                if (mlength1.contains(context.getResources().getString(R.string.unit_taiwanese_foot)) || mlength1.contains("坪")) {

                    // Before the split text is drawn, the measurement-list fonts are rebuilt: from
                    // the bundled DroidSans file for one font name, otherwise from fontLanguage.
                    // They are rebuilt again afterwards with a different name check, and the size
                    // of mPdfFontProjectName is put back to 15.
                    if(fontLanguage.equals("STHeitiSC-Light")){
                        setEnglishPDFFontMeasurementList(fontLanguage);
                    } else {
                        setPDFFontMeasurementList(mPDF, fontLanguage);
                    }

                    setPDFFonts(mPDF, "STHeitiSC-Light");
                    PdfExportUtils.drawText(mPdfPage, mlength1.substring(0, mlength1.indexOf(' ')), boldFont, mPdfPage.getWidth() / 2.0 + 30.0, rectposy + 100.0f, rgb_Black);

                    setPDFFont("STHeitiSC-Light");
                    mPdfFontProjectName.setSize(10.0);
                    PdfExportUtils.drawText(mPdfPage, mlength1.substring(mlength1.indexOf(' '), mlength1.length()), mPdfFontProjectName, mPdfPage.getWidth() / 2.0 + 22 + calculateBounds(mlength1.substring(0, mlength1.indexOf(' '))).width(), rectposy + 100.0f, rgb_Black);

                    if(fontLanguage.equals("AdobeMingStd")){
                        setEnglishPDFFontMeasurementList(fontLanguage);
                    } else {
                        setPDFFontMeasurementList(mPDF, fontLanguage);
                    }
                    mPdfFontProjectName.setSize(15.0);
                } else {
                    PdfExportUtils.drawText(mPdfPage, mlength1, boldFont, mPdfPage.getWidth() / 2.0 + 30.0, rectposy + 100.0f, rgb_Black);
                }
            } else {
                PdfExportUtils.drawText(mPdfPage, mlength1, boldFont, mPdfPage.getWidth() / 2.0 + 30.0, rectposy + 100.0f, rgb_Black);
            }

            // Label column at centre plus 160, same baseline as the value.
            PdfExportUtils.drawText(mPdfPage, measuringFor, boldFont, mPdfPage.getWidth() / 2.0 + 160, rectposy + 100.0f, rgb_Black);


            // The timestamp shrinks boldFont to 8 unless fontLanguage is null or that one font
            // name. The Font object is shared, so the size stays for the rows that follow.
            if(fontLanguage == null  || fontLanguage.equals("AdobeMingStd")){
             //do nothing
            }else{
                boldFont.setSize(8.0);
            }
            PdfExportUtils.drawText(mPdfPage, PdfExportUtils.formatTimestamp(context, timeStamp), boldFont, mPdfPage.getWidth() / 2.0 + 290, rectposy + 100.0f, rgb_Black);

            // rectposy and l1ypos advance together. rectposy places the text and icon, and l1ypos
            // places the box and the column line ends.
            rectposy = rectposy + 20;
            l1ypos = l1ypos + 20;
            // mCurrentPosition also grows by 20 per row from the 90 set in addNewPage. For
            // example, after three rows it is 150.
            l2ypos = l2ypos + 20;
            totalmeasure++;
            mCurrentPosition = mCurrentPosition + 20.0;

            // Redrawing the separators with the advanced offset extends them down to the new
            // bottom of the table.
            PdfExportUtils.drawVerticalLine(mPdfPage, mPdfPage.getWidth()/2.0 + 150, l1ypos + 85f, mPdfPage.getWidth() / 2.0 + 150, 105, 3.0f, 1, rgb_GreylightColor);
            PdfExportUtils.drawVerticalLine(mPdfPage, mPdfPage.getWidth()/2.0 + 280, l1ypos + 85f, mPdfPage.getWidth() / 2.0 + 280, 105, 3.0f, 1, rgb_GreylightColor);
            // 24 rows of 20 fill offsets 0 to 480, so the last box spans 545 to 565 on the page
            // before the break.
            if (totalmeasure == 24) {

                PdfExportUtils.drawVerticalLine(mPdfPage, mPdfPage.getWidth()/2.0 + 280, l1ypos + 85f, mPdfPage.getWidth() / 2.0 + 280, 105, 3.0f, 1, rgb_GreylightColor);
                PdfExportUtils.drawVerticalLine(mPdfPage, mPdfPage.getWidth()/2.0 + 150, l1ypos + 85f, mPdfPage.getWidth() / 2.0 + 150, 105, 3.0f, 1, rgb_GreylightColor);
                // The counter is bumped before the call, so the continuation page is numbered one
                // higher. For example, a page numbered 3 that fills up opens page 4.
                pageCounter++;

                // fullpage true draws only the header, the page number and any closing column
                // lines. The call replaces mPdfPage, so the caller's remaining rows go onto the
                // new page.
                int cur_page = addPicturePage(mPDF, picture, mContext, true, boldFont, fontLanguage, getPageCounter(), false, false);

                setPageCounter(cur_page);
                // All offsets start again at the top of the new page, so its first row box is at
                // 85.
                rectposy = 0f;
                l1ypos = 0f;
                l2ypos = 0f;
                totalmeasure = 0;
            }
        }catch(OutOfMemoryError err){
            Log.e("com.bosch.measuringmaster.service.project.PDFExportService", "OutOfMemoryError in sketch scaling", err);
        } catch (Exception exception) {
            Log.e("com.bosch.measuringmaster.service.project.PDFExportService", "Exception in sketch scaling", exception);
        }

    }

    /**
     * Builds both measurement-list fonts by name from fontLanguage through the pdfjet Font(PDF,
     * String, int) constructor, and records this PDF in the mPDF field.
     */
    private void setPDFFontMeasurementList(PDF mPDF, String fontLanguage) throws Exception {
        this.mPDF = mPDF;
        mPdfFontProjectName = new Font(this.mPDF, fontLanguage, -1);
        mPdfFontModeName = new Font(this.mPDF, fontLanguage, -1);
    }
    /**
     * Loads both fonts from the bundled DroidSans.ttf through createInputStreat, whatever
     * fontLanguage is. It embeds them into the mPDF field, so that field must already hold the
     * document being written.
     */
    private void setEnglishPDFFontMeasurementList(String fontLanguage) throws Exception {
        mPdfFontProjectName = new Font(mPDF, this.createInputStreat("DroidFonts/DroidSans.ttf"), true);
        mPdfFontModeName = new Font(mPDF, this.createInputStreat("DroidFonts/DroidSans.ttf"), true);
    }
}
