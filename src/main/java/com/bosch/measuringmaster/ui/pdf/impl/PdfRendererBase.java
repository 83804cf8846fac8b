package com.bosch.measuringmaster.ui.pdf.impl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.GISMeasurementColor;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.enums.PdfPageSize;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.enums.WallActionMode;
import com.bosch.measuringmaster.enums.WallSideSelection;
import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.Measurement;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallDrawAngleModel;
import com.bosch.measuringmaster.model.WallLineModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.model.WallRectModel;
import com.bosch.measuringmaster.model.WallSideModel;
import com.bosch.measuringmaster.model.measurement.ThermoMeasurement;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.pdf.IPdfRenderer;
import com.bosch.measuringmaster.ui.view.PictureBaseView;
import com.bosch.measuringmaster.ui.view.PlanBaseView;
import com.bosch.measuringmaster.ui.view.WallBaseView;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.MathUtils;

import java.io.File;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply the page canvas through createPdfPage and the output resolution through getDPI
 * and setDPI. This class decides what goes on each page and where. Drawing calls are valid only
 * between a successful page begin and endPage, because pdfContext is null outside that window.
 */
public abstract  class PdfRendererBase implements IPdfRenderer {

    /**
     * -1 is the int form of opaque white (all ARGB bits set). It is the colour given to
     * objFillPaint.
     */
    public static final int WALL_COLOR = -1;
    /**
     * beginPageWithPdfSize draws a 15.5 mm band plus a 1.5 mm strip at the top, and together they
     * make these 17 mm. Wall and note pages subtract this from the content height and translate
     * past it, so changing the header drawing without changing this value makes content overlap
     * the header.
     */
    private static final float headerHeightInMM = 17.0f;
    private static final float magnifier = 100;
    /**
     * Static and rewritten on every formatTimestamp call, so it holds the locale of the last
     * timestamp formatted by any instance.
     */
    static Locale mLocale;

    private final Context context;
    /**
     * addPictureplan sets this to true before the measurement table and clears it after the
     * measurements bar is drawn, so the bar appears once per call.
     */
    private boolean isMeasurementHeading = true;
    private String TAG = " PdfRendererBase ";

    private final PlanBaseView planView;
    private final PictureBaseView pictureSketchView;

    /**
     * Passed to createPdfPage as the page number argument. No code shown here assigns it, so it
     * keeps its default of 0.
     */
    private int pageNumber;
    /**
     * Counts the pages begun so far; beginPageWithPdfSize and createEmptyPage increment it before
     * drawing the footer. Right after a page begins, pageNo + 1 is therefore the number the next
     * page will get, which the note sidebars use for their page references.
     */
    private int pageNo;

    /**
     * Bounds of the plan for the current export settings, stored by addPlanPage and used there to
     * choose the scale and centre the drawing.
     */
    RectF planBounds;
    ProjectModel projectNameModel;
    /**
     * sc, dx and dy hold the scale and offsets last passed to the plan view by addPlanPage: sc is
     * 6 divided by the chosen scale ratio, and dx and dy centre the plan bounds in the drawing
     * area.
     */
    float sc;
    float dx;
    float dy;
    double scaleRatio;
    private List<Measurement> mMeasurements;

    /**
     * Integer bounds filled by sizeWithFont from Paint.getTextBounds.
     */
    private final Rect rec;
    /**
     * Shared result object: drawBadge and sizeWithFont write into it and return it, so a caller
     * must read the width and height before the next badge or text measurement overwrites them.
     */
    private final CGSize size;
    /**
     * Scratch rectangle reused by almost every drawing step. Each use first sets it with
     * MathUtils.CGRectMake, so no step may rely on a value left by an earlier one.
     */
    private final RectF rect;
    /**
     * Scratch path for dashed grid lines, sidebar dividers and table separators, rewound or reset
     * before each use. addWallSidePage also stores the wall thumbnail path in it before passing it
     * to the note-page methods.
     */
    private final Path path;
    /**
     * Holds the plan thumbnail path filled by getThumbnailPath. It is also passed as the objects
     * path for unattached walls and to the dry-run note counting.
     */
    private final Path thumbPath;

    /**
     * Set only when the renderer is created with an Activity context and null otherwise. The
     * measurement-table code formats every value through it, so picture-plan exports need an
     * Activity context.
     */
    protected AppSettings appSettings;
    private  boolean debug;

    private final Matrix transform;

    /**
     * Dash pattern for sidebar and cover-page grid lines. It is set on paintStroke only for those
     * paths and removed right after them.
     */
    private final DashPathEffect dashPathEffect;
    /**
     * Shared fill paint: each rectangle, badge or bitmap draw sets its own colour first.
     */
    private final Paint paintFill;
    /**
     * Shared stroke paint. Colour, width and path effect are set just before each use, and the
     * dash effect is cleared again so later lines are solid.
     */
    private final Paint paintStroke;

    /**
     * Colours read from resources once in the constructor. The text-note, to-do and light colours
     * tint badges, header bars and alternating table rows.
     */
    private final int  boschBlueColor;
    private final int  boschPictureNoteColor;
    private final int boschTodoNoteColor;
    private final int  boschTextNoteColor;
    private final int  boschBlueLightColor;
    private final int boschGreylightColor;
    /**
     * Three typefaces loaded from bundled font assets. Regular is used for most body text, bold
     * for headings and labels, light for page numbers and small captions.
     */
    private final Typeface boschLightFont;
    private final Typeface  boschRegularFont;
    private final Typeface  boschBoldFont;
    /**
     * The single text paint behind all text drawing and measuring. Several loops call reset() on
     * it, which clears size, typeface, alignment and strike-through, so every user sets size,
     * typeface and alignment again before measuring or drawing.
     */
    private final TextPaint paintText;
    /**
     * Canvas of the page being built. It is non-null only between a successful page begin and
     * endPage, and its transform is left scaled to millimetres by the page-begin methods.
     */
    Canvas pdfContext;

    /**
     * Replaced at every page begin from the requested page size. The note-counting methods read
     * its width and height, so they must run after a page of the same size has begun.
     */
    private PdfSizeInfo sizeInfo;
    /**
     * Set to true by addTextNotePages and to false by addTodoNotePages.
     */
    private boolean isNote = false;
    /**
     * Fill paint given alpha 0xE5 and then the WALL_COLOR colour in the constructor.
     */
    private Paint objFillPaint;


    /**
     * Builds the off-screen plan and picture views used to paint drawings, resolves colours and
     * fonts once, and reads the app settings when the context is an Activity. addPictureplan later
     * casts the context to Activity to read display metrics, so creating this with any other
     * context fails there.
     */
    public PdfRendererBase(Context context) {
        this.context = context;

        planView = new PlanBaseView(context);
        pictureSketchView = new PictureBaseView(context);

        // Gives the off-screen picture view match-parent layout parameters before it is first
        // sized and drawn in addPictureplan.
        pictureSketchView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pageNo = 0;

        rec = new Rect();
        size = new CGSize();
        rect = new RectF();
        path = new Path();
        thumbPath = new Path();
        transform = new Matrix();
        // Two units on and 1.5 units off. The dash is applied in the page's millimetre space, so
        // it prints as 2 mm dashes with 1.5 mm gaps.
        float x[] = {2, 1.5f};
        dashPathEffect = new DashPathEffect(x, 0);
        paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFill.setStyle(Paint.Style.FILL);
        paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintStroke.setStyle(Paint.Style.STROKE);

        boschBlueColor=ContextCompat.getColor(context, R.color.boschBlueColor);
        boschPictureNoteColor = ContextCompat.getColor(context, R.color.boschPictureNoteColor);
        boschTodoNoteColor = ContextCompat.getColor(context, R.color.boschTodoNoteColor);
        boschTextNoteColor = ContextCompat.getColor(context, R.color.boschTextNoteColor);
        boschBlueLightColor = ContextCompat.getColor(context, R.color.boschBlue_light);
        boschGreylightColor = ContextCompat.getColor(context, R.color.boschlight_grey);
        // The three typefaces are created from font files in the app's assets; createFromAsset
        // fails if one of these paths is missing.
        boschLightFont = Typeface.createFromAsset(context.getAssets(), "fonts/bosan02l.ttf");
        boschRegularFont = Typeface.createFromAsset(context.getAssets(), "fonts/bosan03l.ttf");
        boschBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/bosan06l.ttf");

        // Default text style is bold and left-aligned. The drawText helpers override typeface,
        // size, colour and alignment on every call.
        paintText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paintText.setTypeface(boschBoldFont);
        paintText.setTextAlign(Paint.Align.LEFT);

        objFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        objFillPaint.setStyle(Paint.Style.FILL);
        objFillPaint.setAlpha(0xE5);
        objFillPaint.setColor(WALL_COLOR);

        // Reading settings needs an Activity to reach the settings manager, so other contexts
        // leave appSettings null.
        if (context instanceof Activity) {
            appSettings = MeasuringMasterApp.getSettingsManager((Activity) context).getAppSettings();
        }

    }

    /**
     * The interface overloads default to A4 and delegate to the sized variants below.
     */
    @Override
    public boolean addPlanPage(PlanModel plan, ExportSettings settings, float screenScale) {
        return addPlanPage(plan, PdfPageSize.A4, settings, screenScale);
    }

    @Override
    public boolean addPictureplan(PictureModel plan, ExportSettings settings, float screenScale) {
        return addPictureplan(plan, PdfPageSize.A4, settings, screenScale);
    }

    @Override
    public boolean addMaterialcalculator( ExportSettings settings, float screenScale,ArrayList<String> materialtotalvalues,ArrayList<String>  measuringtype_materials,ArrayList<String> materialdoorstairswindow_values,boolean measuringmaterial_splitscreen) {
        return addMaterialcalculator(PdfPageSize.A4, settings, screenScale,materialtotalvalues,measuringtype_materials,materialdoorstairswindow_values,measuringmaterial_splitscreen);
    }


    /**
     * Draws the cover page: a two-word title plus export header, then a framed box with dashed
     * rows holding the project name, contact, address, country, phone and today's date. It returns
     * false without drawing when no page canvas could be created.
     */
    @Override
    public boolean addProjectPage(ProjectModel project) {
        // The page file name comes from the project currently selected in the app, not from the
        // project argument, although the box is filled from the argument.
        if (beginPageWithPdfSize(PdfPageSize.A4, getCurrentProject().getName())) {


            // drawText returns the drawn width in millimetres, so this value is an x position:
            // "Measuring" starts at x = 5 and "Master" starts where it ended. The header string
            // follows at the next returned position.
            float height = 5f + drawText("Measuring", 5f, 2f, boschBoldFont, 8.5f, boschBlueColor);
            height += drawText("Master", height, 2f, boschRegularFont, 8.5f, boschBlueColor);
            drawText(" " + getString(R.string.pdf_export_header), height, 2f, boschRegularFont, 8.5f, Color.BLACK);

            // Outer frame 158.7 × 70.5 mm at (14.1, 67). It is filled once and then inset by 1.8
            // mm on every side and filled again, which leaves a 1.8 mm border.
            MathUtils.CGRectMake(rect, 14.1f, 67f, 158.7f, 70.5f);
            paintFill.setColor(0xFFD2DDE5);
            pdfContext.drawRect(rect, paintFill);
            rect.inset(1.8f, 1.8f);
            paintFill.setColor(0xFFF0F2F5);
            pdfContext.drawRect(rect, paintFill);

            // The clip and translation stay active until endPage. From here on, coordinates are
            // relative to the inner box's top-left corner, and anything drawn outside the box is
            // cut off.
            pdfContext.clipRect(rect);
            pdfContext.translate(rect.left, rect.top);

            // Four horizontal dashed rules at y = 13.4, 29.6, 45.9 and 62.1 separate the title row
            // from three field rows. Each field row sits just below one rule.
            path.rewind();
            path.moveTo(4.3f, 13.4f);
            path.lineTo(150, 13.4f);
            path.moveTo(4.3f, 29.6f);
            path.lineTo(150, 29.6f);
            path.moveTo(4.3f, 45.9f);
            path.lineTo(150, 45.9f);
            path.moveTo(4.3f, 62.1f);
            path.lineTo(150, 62.1f);
            // A vertical rule at x = 88 splits each of the three field rows into a left and a
            // right column. It is drawn as three segments, one per row.
            path.moveTo(88, 13.4f);
            path.lineTo(88, 29.6f);
            path.moveTo(88, 29.6f);
            path.lineTo(88, 45.9f);
            path.moveTo(88, 45.9f);
            path.lineTo(88, 62.1f);

            paintStroke.setPathEffect(dashPathEffect);
            paintStroke.setColor(0xFFD2DDE5);
            paintStroke.setStrokeWidth(0.35f);
            pdfContext.drawPath(path, paintStroke);

            // Clears the dash so strokes drawn later on other pages are solid.
            paintStroke.setPathEffect(null);

            // Field labels sit 1.1 mm below each rule in 2.82 mm bold red. The matching values are
            // drawn 5.3 mm lower (19.8, 36, 52.2) in 5 mm light black, with x = 4.3 for the left
            // column and 89.6 for the right.
            drawText(getString(R.string.contact_person), 4.3f, 14.5f, boschBoldFont, 2.82f, Color.RED);
            drawText(getString(R.string.street), 89.6f, 14.5f, boschBoldFont, 2.82f, Color.RED);
            drawText(getString(R.string.zip_city), 4.3f, 30.7f, boschBoldFont, 2.82f, Color.RED);
            drawText(getString(R.string.country), 89.6f, 30.7f, boschBoldFont, 2.82f, Color.RED);
            drawText(getString(R.string.phone), 4.3f, 46.9f, boschBoldFont, 2.82f, Color.RED);
            drawText(getString(R.string.pdf_creation_date), 89.6f, 46.9f, boschBoldFont, 2.82f, Color.RED);


           String projectname ;

             // The returned width of the "Project:" label plus a 4.2 mm gap gives the x position
             // of the project name on the same line.
             float    h = drawText(getString(R.string.project) + ": ", 4.2f, 2.9f, boschBoldFont, 6f, Color.RED);
                    h += 4.2f;



            ProjectModel     plan = project;
            // Each field is cut to a fixed character count so it fits its column. The name is cut
            // to 40 characters, so a 45-character name prints as its first 40 characters followed
            // by "...".
            projectname=    truncate(plan.getName(), 40);

            String contactPerson = truncate(plan.getCustomerName(), 30);
            // Street and number, and zip and city, are joined with a space before truncation. Java
            // string concatenation turns a null part into the text "null", while a null single
            // field such as the country makes truncate throw.
            String street = truncate(plan.getStreet() + " " + plan.getStreetNo(), 23);
            String zipCity = truncate(plan.getZipCode() + " " + plan.getCity(), 28);
            String country = truncate(plan.getCountry(), 18);
            String phone = truncate(plan.getPhone(), 25);

            drawText(projectname, h, 2.9f, boschRegularFont, 6f, Color.BLACK);
            drawText(contactPerson, 4.3f, 19.8f, boschLightFont, 5f, Color.BLACK);
            drawText(street, 89.6f, 19.8f, boschLightFont, 5f, Color.BLACK);
            drawText(zipCity, 4.3f, 36f, boschLightFont, 5f, Color.BLACK);
            drawText(country, 89.6f, 36f, boschLightFont, 5f, Color.BLACK);
            drawText(phone, 4.3f, 52.2f, boschLightFont, 5f, Color.BLACK);
            // Today's date is formatted with the device's short date format for the renderer's
            // context, not with formatTimestamp.
            java.text.DateFormat dateModified = DateFormat.getDateFormat(context);
            drawText(dateModified.format(new Date()), 89.6f, 52.2f, boschLightFont, 5f, Color.BLACK);

            endPage();
            return true;
        }
        return false;
    }
    /**
     * Cuts input longer than maxLength to its first maxLength characters and appends "...". Input
     * of exactly maxLength or fewer characters is returned unchanged, so ("abcdef", 3) gives
     * "abc..." and ("abc", 3) gives "abc". A null input throws because length() is called on it.
     */
    public static String truncate(String input, int maxLength) {
        if (input.length() > maxLength) {
            return input.substring(0, maxLength) + "...";
        } else {
            return input;
        }

    }

    /**
     * Counts how many pages addTextNotePages would produce for these notes by repeating its layout
     * rules without drawing: the same start y, text measurement, 65 mm bottom reserve, image
     * height and badge spacing. Changing either method's layout without the other makes the
     * predicted page numbers in the sidebars wrong.
     */
    private int calculateTextNotePagesSize(List<NoteModel> notes, Path path, Path objectsPath, String filename,
                                           WallSideModel wallSideModel, PdfPageSize pdfPageSize, ExportSettings exportSettings) {
        // Works on a copy because notes are removed from the head as they are placed, and the
        // caller's list must stay intact.
        final ArrayList<NoteModel> noteList = new ArrayList<>(notes);
        int pages = 0;
        NoteElementModel lastPageNoteElement = null;

        // Each pass of the outer loop stands for one page. It ends when the inner loop breaks on
        // an element that must move to the next page, or when every note is placed.
        while (noteList.size()>0) {
            paintText.setTextSize(2.5f * 100);
            paintText.setTypeface(boschRegularFont);
            paintText.setTextAlign(Paint.Align.LEFT);

            // Usable height is the page height inside the border minus the 17 mm header. For A4
            // that is 202 − 17 = 185 mm.
            final CGSize drawArea = CGSize.Make(sizeInfo.widthInMM, sizeInfo.heightInMM - headerHeightInMM);


            // 28 mm equals the 20 mm header position, the 6 mm bar height returned by
            // drawNoteHeader and a 2 mm gap, which is the start y that addTextNotePages computes.
            final float pageHeaderHeight = 28;
            float y = pageHeaderHeight;
            final List<NoteModel> noteDrawList = new ArrayList<>();

            while (noteList.size() > 0) {

                NoteModel noteModel = noteList.get(0);
                float noteY = y;
                for (NoteElementModel noteElementModel : noteModel.getNoteElements()) {
                    // Skips elements that have neither an image nor non-blank text. While resuming
                    // after a page break, it also skips every element before the one that did not
                    // fit on the previous page.
                    if ((!noteElementModel.hasImage() && noteElementModel.getElementText().trim().length() <= 0)
                            || (lastPageNoteElement != null && lastPageNoteElement != noteElementModel)) {
                        continue;
                    }
                    // measure text part
                    paintText.setTextSize(2.5f * 100);
                    paintText.setTypeface(boschRegularFont);
                    paintText.setTextAlign(Paint.Align.LEFT);
                    // Text is laid out at 100 times scale: a 250-unit font stands for 2.5 mm and
                    // an 18000-unit width for 180 mm. Dividing the layout height by 100 gives
                    // millimetres.
                    final StaticLayout staticLayout = new StaticLayout(noteElementModel.getElementText(), paintText, 18000,
                            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                    float textheight = staticLayout.getHeight() / 100f;
                    // An element that would end within 65 mm of the bottom of the drawing area is
                    // pushed to the next page and becomes the resume point, unless the page is still empty.
                    if (textheight > drawArea.getHeight() - noteY - 65 && (!noteDrawList.isEmpty() || noteY > y)) {
                        // Stores the element that did not fit, so the next page skips this note's
                        // earlier elements and continues from here.
                        lastPageNoteElement = noteElementModel;
                        break;
                    }

                    paintText.setTextSize(2.5f * 100);
                    paintText.setTypeface(boschRegularFont);
                    paintText.setTextAlign(Paint.Align.LEFT);
                    paintText.setColor(Color.BLACK);
                    // The text block plus a 2 mm gap advances this note's y before any image part
                    // is added.
                    noteY += textheight + 2;

                    // measure image part
                    final CGSize imgSize = noteElementModel.getImageSize();
                    // An element with an image adds its text height again plus a 75 mm image box,
                    // the same amount addTextNotePages adds after drawing the image.
                    if (imgSize != null) {
                        rect.inset(3.0f, 3.0f);
                        float tmpwidth = (float) imgSize.getWidth();
                        float tmpheight = (float) imgSize.getHeight();
                        float radio = rect.width() / tmpwidth;
                        float imgHeight = radio * tmpheight;
                        if (imgHeight > rect.height())
                            imgHeight = rect.height();
                        noteY += (textheight + 75f);
                    }
                    // Clearing the resume marker after any element is placed means the skip rule
                    // applies only until the remembered element is reached.
                    lastPageNoteElement = null;
                }

                // A note whose elements have run out moves y to whichever is lower, the content
                // end or the badge bottom (3.08 mm badge plus 2 mm), and is removed from the
                // queue. A note that broke stays at the head and is counted again on the next
                // page.
                noteDrawList.add(noteModel);
                if (noteModel.getNoteElements().size()> 0) {
                    if (lastPageNoteElement != null) {
                        break;
                    }
                    // leave room for the badge (3.08mm high)
                    y = (float) Math.max(y + 3.08 + 2.0, noteY);
                    noteList.remove(0);
                } else if (lastPageNoteElement != null) {
                    break;
                } else {
                    noteList.remove(0);
                    y = noteY;
                }
                // Resetting the paint here is why size and typeface are set again at the start of
                // each measurement.
                paintText.reset();
            }

            // Every pass counts as a page, so a non-empty note list always yields at least one
            // page.
            pages++;
        }
        return pages;
    }

    /**
     * Counts the pages a to-do list would take, using the same 2.5 mm text layout and a 20 mm
     * bottom reserve as addTodoNotePages. Unlike the drawing method, it measures every note from y
     * = 28 mm rather than stacking notes on a page.
     */
    private int calculateTodoNotePagessize(List<NoteModel> notes, String filename, ExportSettings exportSettings) {
        final ArrayList<NoteModel> noteList = new ArrayList<>(notes);
        int pages = 0;
        NoteTodoModel lastPageNoteTodo = null;
        while (noteList.size() > 0) {
            paintText.setTextSize(2.5f * 100);
            paintText.setTypeface(boschRegularFont);
            paintText.setTextAlign(Paint.Align.LEFT);
            CGSize drawArea = CGSize.Make(sizeInfo.widthInMM, sizeInfo.heightInMM - headerHeightInMM);

            final List<NoteModel> noteDrawList = new ArrayList<>();

            while (noteList.size() > 0) {
                NoteModel noteModel = noteList.get(0);
                // y starts at the 28 mm content start for each note, so only a single note's
                // to-dos are compared with the page height.
                float y = 28;
                for (NoteTodoModel noteTodoModel : noteModel.getTodos()) {
                    if (lastPageNoteTodo != null && lastPageNoteTodo != noteTodoModel) {
                        continue;
                    }

                    StaticLayout staticLayout = new StaticLayout(noteTodoModel.getText(), paintText, 18000,
                            Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                    float textheight = staticLayout.getHeight() / 100f;
                    // With the 185 mm A4 content height, a to-do starting at y = 28 is moved on
                    // when its text is taller than 185 − 28 − 20 = 137 mm.
                    if (textheight > drawArea.getHeight() - y - 20) {
                        lastPageNoteTodo = noteTodoModel;
                        break;
                    }
                    y += textheight + 2;
                    lastPageNoteTodo = null;
                }
                noteDrawList.add(noteModel);

                // A to-do that did not fit keeps its note at the head of the queue, and the outer
                // loop counts another page for it.
                if (lastPageNoteTodo != null) {

                    break;

                } else {
                    noteList.remove(0);
                }

            }

            pages++;
        }
        return pages;
    }

    /**
     * Draws the text-note pages: a "notes" header bar, then each note's numbered badge at x = 84
     * mm with its text at x = 92 mm and any picture in a 75 mm box below. A note that runs past
     * the bottom reserve continues on a new page from the element that did not fit. Nothing is
     * drawn unless at least one note's first element has an image or non-empty text.
     */
    private void addTextNotePages(List<NoteModel> notes,
                                  Path path, Path objectsPath, String filename,
                                  WallSideModel wallSideModel, PdfPageSize pdfPageSize, ExportSettings exportSettings, boolean isWallNote, boolean isWall, ThermoModel thermoModel, PictureModel pictureModel, boolean isPictureNotes) {
        isNote = true;

        // The list is copied because notes are removed from its head as they are finished.
        final ArrayList<NoteModel> noteList = new ArrayList<>(notes);
        boolean hasNotes=false;
        // Only each note's first element is checked to decide whether any page is produced at all.
        // Blank later elements are filtered inside the drawing loop.
        for (int index1 = 0; index1 < noteList.size(); index1++) {
            if (( noteList.get(index1).getNoteElements()) != null && ( noteList.get(index1).getNoteElements()).size() > 0 &&
                    (( noteList.get(index1).getNoteElements().get(0)).hasImage() || (( noteList.get(index1).getNoteElements().get(0)).getElementText()).length() > 0)) {
                hasNotes = true;
                break;

            }
        }
        if (hasNotes) {
            // Badge numbers run across all pages of this call, so a note that continues keeps its
            // number on the next page.
            int badgePosition = 1;
            NoteElementModel lastPageNoteElement = null;
            while (noteList.size()>0) {
                // Note the argument order: the drawing name shown in the page header is the file
                // name passed in, and the page itself is created with an empty file name. The
                // returned size is the content area below the header, and the canvas is already
                // translated to it.
                CGSize drawArea = beginNotesPageWithPdfSize(pdfPageSize, filename, "");
                paintText.setTextSize(2.5f * 100);
                paintText.setTypeface(boschRegularFont);
                paintText.setTextAlign(Paint.Align.LEFT);
                // drawNoteHeader returns the fixed bar height of 6, so content starts at 6 + 2 +
                // 20 = 28 mm, the value calculateTextNotePagesSize assumes.
                float y = drawNoteHeader(getString(R.string.notes), boschTextNoteColor, 20f) + 2 + 20;

                final List<NoteModel> noteDrawList = new ArrayList<>();
                while (noteList.size()>0) {
                    NoteModel noteModel = noteList.get(0);
                    float noteY = y;

                    for (NoteElementModel noteElementModel : noteModel.getNoteElements()) {
                        // Elements with no image and only whitespace text take no space and get no
                        // badge height.
                        if (!noteElementModel.hasImage() && noteElementModel.getElementText().trim().length() <= 0) {
                            continue;
                        }
                        // While resuming, every element before the one that overflowed the
                        // previous page was already drawn, so it is skipped.
                        if (lastPageNoteElement != null && lastPageNoteElement != noteElementModel) {
                            continue;
                        }
                        // draw text part
                        paintText.setTextSize(2.5f * 100);
                        paintText.setTypeface(boschRegularFont);
                        paintText.setTextAlign(Paint.Align.LEFT);
                        final StaticLayout staticLayout = new StaticLayout(noteElementModel.getElementText(), paintText, 18000,
                                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        float textheight = staticLayout.getHeight() / 100f;
                        // The bottom 65 mm are kept free. On A4 (185 mm content), an element
                        // starting at y = 28 moves to the next page only if its text is taller
                        // than 92 mm. The second condition keeps the first element of an empty
                        // page, however tall, so the loop always makes progress.
                        if (textheight > drawArea.getHeight() - noteY - 65 && (!noteDrawList.isEmpty() || noteY > y)) {
                            lastPageNoteElement = noteElementModel;
                            break;
                        }
                        // The canvas is saved, moved to the text position and scaled to 1/100 so
                        // the layout measured in hundredths prints at 2.5 mm. It is then restored
                        // so later millimetre coordinates are unchanged.
                        pdfContext.save();
                        paintText.setTextSize(2.5f * 100);
                        paintText.setTypeface(boschRegularFont);
                        paintText.setTextAlign(Paint.Align.LEFT);
                        paintText.setColor(Color.BLACK);
                        pdfContext.translate(92f, noteY);
                        pdfContext.scale(0.01f, 0.01f);
                        staticLayout.draw(pdfContext);
                        pdfContext.restore();
                        noteY += (textheight + 2);

                        // draw image part
                        final CGSize imgSize = noteElementModel.getImageSize();
                        // A picture gets a fixed 75 × 75 mm light frame at x = 84 below its text.
                        // Inside a 1 mm inset, the bitmap is scaled to fit while keeping its
                        // aspect ratio, and then centred.
                        if (imgSize != null) {

                            MathUtils.CGRectMake(rect, 84, noteY, 75, 75);
                            paintFill.setColor(0xFFF8F8F8);
                            pdfContext.drawRect(rect, paintFill);
                            rect.inset(1, 1);
                            float tmpwidth = (float) imgSize.getWidth();
                            float tmpheight = (float) imgSize.getHeight();
                            // Fit example: a 400 × 200 image in the 73 mm inner square gives ratio
                            // 73 / 400 = 0.1825 and a height of 36.5 mm, which fits. It is drawn
                            // 73 × 36.5 mm, 18.25 mm below the inner top. A taller image switches
                            // to the height ratio instead.
                            float radio = rect.width() / tmpwidth;
                            if (tmpheight * radio > rect.height()) {
                                radio = rect.height() / tmpheight;
                            }
                            float rectwidth = tmpwidth * radio;
                            float rectheight = tmpheight * radio;
                            MathUtils.CGRectMake(rect, rect.left + (rect.width() - rectwidth) / 2.0f,
                                    rect.top + (rect.height() - rectheight) / 2f,
                                    rectwidth, rectheight);
                            // The file is decoded near 400 × 400 pixels to limit memory, drawn
                            // into the fitted rect and recycled at once. A file that fails to load
                            // leaves only the empty frame.
                            Bitmap bm = BitmapUtils.loadImageNearSize(noteElementModel.getImageFile(), 400, 400);
                            if (bm != null) {
                                pdfContext.drawBitmap(bm, null, rect, null);
                                bm.recycle();
                            }
                            // After a picture, y advances by the text height again plus the 75 mm
                            // frame, matching the counting method.
                            noteY += (textheight + 75f);
                        }
                        lastPageNoteElement = null;
                    }

                    noteDrawList.add(noteModel);
                    if (noteModel.getNoteElements().size() > 0) {
                        // A badge is drawn only when the first element has non-blank text or an
                        // image. Either way the next note starts no higher than the badge bottom
                        // plus 2 mm.
                        if (( noteModel.getNoteElements().get(0)).getElementText().trim().length() > 0) {
                            noteY = Math.max(y + (float) drawBadge(badgePosition, boschTextNoteColor, 84f, y, Paint.Align.LEFT).getHeight() + 2, noteY);
                        } else if (( noteModel.getNoteElements().get(0)).hasImage()) {
                            noteY = Math.max(y + (float) drawBadge(badgePosition, boschTextNoteColor, 84f, y, Paint.Align.LEFT).getHeight() + 2, noteY);
                        }
                        // Breaking here leaves the note at the head of the queue and skips the
                        // badge-number increment below, so the continuation on the next page shows
                        // the same number.
                        if (lastPageNoteElement != null) {
                            break;
                        }
                        noteList.remove(0);
                    } else if (lastPageNoteElement != null) {
                        break;
                    } else {
                        noteList.remove(0);
                    }
                    // Each finished note takes the next badge number, and the next note starts
                    // where this one's content or badge ended.
                    badgePosition++;
                    y = noteY;
                    paintText.reset();

                }

                path.computeBounds(rect, true);

                // Each page is closed before the outer loop begins the next one.
                endPage();
            }

        }
    }

    /**
     * Draws the to-do pages: a "to-dos" header bar, then for each note a badge and its open to-dos
     * followed by its done to-dos struck through, all in a 2.5 mm text column at x = 92 mm. A
     * to-do that would go past the 20 mm bottom reserve is carried to a new page with its note.
     */
    private void addTodoNotePages(List<NoteModel> notes,
                                  Path path, Path objectsPath, String filename,
                                  WallSideModel wallSideModel, PdfPageSize pdfPageSize, ExportSettings exportSettings, boolean isWallNote, boolean isWall, ThermoModel thermoModel, PictureModel pictureModel, boolean isPictureNotes) {

        isNote = false;

        final ArrayList<NoteModel> noteList = new ArrayList<>(notes);
        boolean hasTodos = false;
        // Pages are produced only if some note's first to-do has non-empty text.
        for (int index1 = 0; index1 < noteList.size(); index1++) {
            if (( noteList.get(index1).getTodos()) != null && ( noteList.get(index1).getTodos()).size() > 0 &&
                    (( noteList.get(index1).getTodos().get(0)).getText()).length() > 0) {
                hasTodos = true;
                break;
            }
        }

        if (hasTodos) {
            // Badge numbering and the resume marker persist across pages, as in addTextNotePages.
            int badgePosition = 1;
            NoteTodoModel lastPageNoteTodo = null;

            while (noteList.size() > 0) {
                paintText.setTextSize(2.5f * 100);
                paintText.setTypeface(boschRegularFont);
                paintText.setTextAlign(Paint.Align.LEFT);
                final CGSize drawArea = beginNotesPageWithPdfSize(pdfPageSize, filename, "");
                float y = drawNoteHeader(context.getString(R.string.to_dos), boschTodoNoteColor, 20f) + 2 + 20;

                final List<NoteModel> noteDrawList = new ArrayList<>();
                // Set only when an open to-do overflows, so the done pass of that note is skipped
                // and a new page begins with the same note.
                boolean needsNewPage = false;
                while (noteList.size() > 0) {
                    NoteModel noteModel = noteList.get(0);
                    float noteY = y;
                    // open todos first
                    for (NoteTodoModel noteTodoModel : noteModel.getTodos()) {
                        if (lastPageNoteTodo != null && lastPageNoteTodo != noteTodoModel) {
                            continue;
                        }
                        paintText.setTextSize(2.5f * 100);
                        paintText.setTypeface(boschRegularFont);
                        paintText.setTextAlign(Paint.Align.LEFT);
                        // The first pass draws only unfinished to-dos. Done items are reached here
                        // only to clear the resume marker.
                        if (!noteTodoModel.isDone()) {
                            final StaticLayout staticLayout = new StaticLayout(noteTodoModel.getText(), paintText, 18000,
                                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                            float textheight = staticLayout.getHeight() / 100f;
                            // With 185 mm content height, an open to-do at y = 100 moves on when
                            // taller than 65 mm. Unlike text notes there is no empty-page
                            // exception.
                            if (textheight > drawArea.getHeight() - noteY - 20) {
                                lastPageNoteTodo = noteTodoModel;
                                needsNewPage = true;
                                break;
                            }
                            pdfContext.save();
                            paintText.setTextSize(2.5f * 100);
                            paintText.setTypeface(boschRegularFont);
                            paintText.setTextAlign(Paint.Align.LEFT);
                            paintText.setColor(Color.BLACK);

                            pdfContext.translate(92f, noteY);
                            pdfContext.scale(0.01f, 0.01f);
                            staticLayout.draw(pdfContext);
                            pdfContext.restore();

                            noteY += (textheight + 2);
                        }
                        // The marker is cleared for every to-do reached in this pass, done ones
                        // included, so resuming stops skipping as soon as the remembered item is
                        // found.
                        lastPageNoteTodo = null;

                    }

                    // Resetting the paint also removes any strike-through left from a previous
                    // note.
                    paintText.reset();
                    // An open to-do that did not fit ends this page before the done items are
                    // drawn. The outer loop then starts a new page and resumes from that to-do.
                    if (needsNewPage) {
                        break;
                    }
                    // then the done todos, struck through
                    for (NoteTodoModel noteTodoModel : noteModel.getTodos()) {
                        // The done pass applies the same resume skip, so a page that broke on a
                        // done to-do continues from it.
                        if (lastPageNoteTodo != null && lastPageNoteTodo != noteTodoModel) {
                            continue;
                        }
                        paintText.setTextSize(2.5f * 100);
                        paintText.setTypeface(boschRegularFont);
                        paintText.setTextAlign(Paint.Align.LEFT);
                        if (noteTodoModel.isDone()) {
                            // Strike-through is switched on only for done items. The reset at the
                            // end of the note turns it off again.
                            paintText.setStrikeThruText(noteTodoModel.isDone());

                            final StaticLayout staticLayout = new StaticLayout(noteTodoModel.getText(), paintText, 18000,
                                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                            float textheight = staticLayout.getHeight() / 100f;
                            // A done to-do that does not fit records the resume point but does not
                            // set needsNewPage. The check after this loop breaks the page because
                            // the marker is non-null.
                            if (textheight > drawArea.getHeight() - noteY - 20) {
                                lastPageNoteTodo = noteTodoModel;
                                break;
                            }
                            pdfContext.save();
                            paintText.setTextSize(2.5f * 100);
                            paintText.setTypeface(boschRegularFont);
                            paintText.setTextAlign(Paint.Align.LEFT);
                            paintText.setColor(Color.BLACK);

                            pdfContext.translate(92f, noteY);
                            pdfContext.scale(0.01f, 0.01f);
                            staticLayout.draw(pdfContext);
                            pdfContext.restore();

                            noteY += textheight + 2;

                            lastPageNoteTodo = null;
                        } else {
                            lastPageNoteTodo = null;
                        }

                    }

                    // The badge is drawn at the note's starting y in every case, including the
                    // page break case, where the continued note is drawn again with its badge on
                    // the next page.
                    noteDrawList.add(noteModel);
                    if (noteModel.getTodos().size() > 0) {
                        paintText.reset();
                        CGSize badgeRect = drawBadge(badgePosition, boschTodoNoteColor, 84f, y, Paint.Align.LEFT);
                        if (lastPageNoteTodo != null) {
                            break;
                        } else {
                            // A finished note moves y to whichever is lower, the badge bottom plus
                            // 2 mm or the end of the last to-do, and is removed from the queue.
                            noteY = Math.max(y + (float) badgeRect.getHeight() + 2, noteY);
                            noteList.remove(0);
                        }
                    } else if (lastPageNoteTodo != null) {
                        break;
                    } else {
                        noteList.remove(0);
                    }
                    // Badge numbers advance only for notes that finished on this page.
                    badgePosition++;
                    y = noteY;
                    paintText.reset();

                }

                path.computeBounds(rect, true);

                endPage();
            }

        }
    }

    /**
     * Interface overload that exports an unattached wall on A4. The slope flag is passed through
     * but not used by the sized variant.
     */
    @Override
    public boolean addUnAttachedWall(WallModel unattachedWallModel, ExportSettings settings, float screenScale, boolean isSlope) {
        return addUnAttachedWall(unattachedWallModel, PdfPageSize.A4, settings, screenScale, isSlope);
    }

    /**
     * Draws a picture stored next to the measurement's picture file, named by the given suffix
     * plus ".jpeg", into a fixed area of the page. Nothing is drawn if the file cannot be decoded.
     */
    private void drawGISPicture(ThermoModel measurement, String addSuffix) {
        File gisFile = new File(measurement.getPathToPicture());
        // Replaces the file name and keeps only the directory of the measurement's picture path.
        gisFile = new File(gisFile.getParent(), addSuffix + ".jpeg");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The whole absolute path is lower-cased before decoding, so on a case-sensitive file
        // system a directory or file name containing capitals is not found.
        Bitmap bmp = BitmapFactory.decodeFile(gisFile.getAbsolutePath().toLowerCase(), opts);
        if (bmp != null) {
            // RectF takes left, top, right and bottom, so the picture fills an 80 × 60 mm area
            // from (190, 70), stretched to that shape.
            pdfContext.drawBitmap(bmp, null, new RectF(190f,70f,270f,130f), paintFill);
        }
    }
    /**
     * Scales a bitmap so its longer side becomes maxSize and keeps the aspect ratio. For example,
     * 800 × 400 with maxSize 200 gives ratio 2 and 200 × 100. A square falls into the else branch
     * and becomes 200 × 200.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int maxSize) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float ratio = (float) width / (float) height;
        final int finalWidth = maxSize;
        final int finalHeight = maxSize;
        if (ratio > 1) {
            width = finalWidth;
            height = (int) ((float) finalHeight / ratio);
        } else {
            height = finalHeight;
            width = (int) ((float) finalWidth * ratio);
        }

        return Bitmap.createScaledBitmap(bm, width, height, true);
    }
    /**
     * Stretches a bitmap to exactly the requested size without keeping its aspect ratio. The
     * height argument comes first, so (bmp, 20, 40) on a 100 × 50 bitmap gives x scale 0.4 and y
     * scale 0.4, a 40 × 20 result.
     */
    public Bitmap get_Resized_Bitmap(Bitmap bmp, int newHeight, int newWidth) {

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        float scaleX = newWidth / (float) width;
        float scaleY = newHeight / (float) height;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scaleX, scaleY);

        // Bitmap.createBitmap with a matrix applies the scale; filtering is off, so enlarged
        // output shows hard pixel edges.
        return Bitmap.createBitmap(bmp, 0, 0, width, height, scaleMatrix, false);

    }
    /**
     * Exports both sides of a wall that is not attached to a plan, one page per side, each
     * followed by its note pages because the wall-note flag is true. A null wall produces nothing
     * and returns false.
     */
    public boolean addUnAttachedWall(WallModel wallModel, PdfPageSize pdfPageSize, ExportSettings exportSettings, float screenScale, boolean isSlope) {
        if (wallModel != null) {
                WallSideModel wallsideModel = new WallSideModel(wallModel, WallSideSelection.First);
                // The slope model is pointed back at this side and refreshed before the page is
                // drawn, so the wall view draws slope data for the correct side.
                wallsideModel.getSlopeModel().setWallSideModel(wallsideModel);
                wallsideModel.getSlopeModel().updateWithWallSideModel(wallsideModel);
                addWallSidePage(wallsideModel, thumbPath, pdfPageSize, exportSettings, true);
                // The second side gets a new side model and the same slope set-up before its page.
                wallsideModel = new WallSideModel(wallModel, WallSideSelection.Second);
                wallsideModel.getSlopeModel().setWallSideModel(wallsideModel);
                wallsideModel.getSlopeModel().updateWithWallSideModel(wallsideModel);
                addWallSidePage(wallsideModel, thumbPath, pdfPageSize, exportSettings, true);
            return true;
        }
        return false;
    }
    /**
     * Draws one wall side scaled into the page below the header. When notes on that side are
     * exported, it also draws a sidebar with badge counts and the page numbers their note pages
     * will get. When called for a standalone wall (isWallNote), it then appends the side's
     * text-note and to-do pages.
     */
    private void addWallSidePage(WallSideModel wallSideModel, Path objectsPath, PdfPageSize pdfPageSize, ExportSettings exportSettings, boolean isWallNote) {

        boolean bTextNotes = exportSettings.isExportNotes();
        boolean bTodoNotes = exportSettings.isExportTodos();
        boolean bPictureNotes = exportSettings.isExportPictures();


        // The flag chooses both the page header text and whether note pages follow the wall page.
        boolean notesFilterNotes = isWallNote;

        //  Prefilter for todos and notes
        final ArrayList<NoteModel> textNotes = new ArrayList<>();
        final ArrayList<NoteModel> todoNotes = new ArrayList<>();
        final ArrayList<NoteModel> pictureNotes = new ArrayList<>();
        // Notes are kept only if they belong to this side and their type is enabled in the export
        // settings. Image notes are collected but no picture pages are produced from them here.
        for (NoteModel noteModel : wallSideModel.getWall().getAllNotes()) {
            if (noteModel.getWallSide() == wallSideModel.getWallSide()) {
                if (noteModel.getNoteType() == NoteType.Text) {
                    if (bTextNotes) {
                        textNotes.add(noteModel);
                    }
                } else if (noteModel.getNoteType() == NoteType.Todos) {
                    if (bTodoNotes) {
                        todoNotes.add(noteModel);
                    }
                } else if (noteModel.getNoteType() == NoteType.Image) {
                    if (bPictureNotes) {
                        pictureNotes.add(noteModel);
                    }
                }
            }
        }

        // The page is named after the wall. The header shows the wall name for standalone walls
        // and the change-view label otherwise.
        beginPageWithPdfSize(pdfPageSize, wallSideModel.getWall().getName());
        drawText(getString(R.string.drawing) + ":", 5f, 2f, boschRegularFont, 4.6f, Color.BLACK);
           if (notesFilterNotes) {
                drawText( wallSideModel.getWall().getName(), 33f, 2f, boschRegularFont, 4.6f, Color.BLACK);
            } else {
                drawText( getString(R.string.change_view), 33f, 2f, boschRegularFont, 4.6f, Color.BLACK);
            }

        // Sidebar anchor: 15 mm from the right and 3.1 mm above the bottom of the bordered area.
        // Plan pages use 10.1 mm, leaving room for their scale bar.
        float offsetRight = sizeInfo.widthInMM - 15;
        float offsetTop = sizeInfo.heightInMM - 3.1f;
        float badgePosY;
        int textSize = 0;
        int todoSize = 0;
        int pictureSize = 0;
        // These counts include every note on this side regardless of the export flags. They size
        // the sidebar and appear in the badges.
        for (NoteModel noteModel : wallSideModel.getWall().getAllNotes()) {
            if (noteModel.getWallSide() == wallSideModel.getWallSide()) {
                if (noteModel.getNoteType() == NoteType.Image) {
                    pictureSize++;
                } else if (noteModel.getNoteType() == NoteType.Todos) {
                    todoSize++;
                } else if (noteModel.getNoteType() == NoteType.Text) {
                    textSize++;
                }
            }
        }
        //  Pdf Todos
        boolean hasTodos = false;
         // Sidebar entries need content: a to-do note counts only if its first to-do has text, and
         // a text note only if its first element has an image or text.
         for (NoteModel noteModel : todoNotes) {
            if ((noteModel.getTodos()) != null && (noteModel.getTodos()).size() > 0) {
                if (noteModel.getTodos().get(0).getText().length() > 0) {
                    hasTodos = true;
                    break;
                }
            }
        }
        //pdf TextNotes

        boolean hasTextNotes = false;
        for (NoteModel noteModel : textNotes) {
            if ( (noteModel.getNoteElements()) != null && (noteModel.getNoteElements()).size() > 0 &&
                   (( noteModel.getNoteElements().get(0)).hasImage() || (( noteModel.getNoteElements().get(0)).getElementText()).length() > 0))  {
                hasTextNotes = true;
                break;
            }
        }


            // The sidebar appears when some exported note has content and at least one enabled
            // note type has notes on this side.
            if ((hasTodos || hasTextNotes) && (( exportSettings.isExportPictures() && pictureSize > 0) || (exportSettings.isExportTodos() && todoSize > 0) || ( exportSettings.isExportNotes() && textSize > 0))) {
                path.rewind();
                // Both note kinds get a 55.7 × 35.5 mm box starting 50 mm above the anchor. A
                // single kind gets a 15.5 mm box starting 35 mm above it. The box is filled twice
                // to leave a 1.5 mm border.
                if ( textSize > 0 && todoSize > 0) {
                    MathUtils.CGRectMake(rect, offsetRight - 40, offsetTop - 50, 55.7f, 35.5f);
                } else if ( todoSize > 0||textSize > 0) {
                    MathUtils.CGRectMake(rect, offsetRight - 40, offsetTop - 35, 55.7f, 15.5f);
                }
                paintFill.setColor(0xFFD2DDE5);
                pdfContext.drawRect(rect, paintFill);
                rect.inset(1.5f, 1.5f);
                paintFill.setColor(0xFFffffff);
                pdfContext.drawRect(rect, paintFill);


                    // The first label row is placed 25 mm above the anchor. drawPDFLabel returns
                    // the y for the row above it.
                    badgePosY = offsetTop - 25;

                if (hasTodos && exportSettings.isExportTodos() && todoSize > 0) {
                    int textPages = 0;

                    if ( hasTextNotes && textSize > 0) {
                        // Text-note pages come before to-do pages, so their count is needed to
                        // predict the first to-do page. This dry run overwrites the shared rect
                        // and paint, which is why the drawing below sets them again.
                        textPages = calculateTextNotePagesSize(textNotes, thumbPath, null, wallSideModel.getWall().getName(), null, pdfPageSize, exportSettings);


                    }

                    // The to-dos label and badge are drawn, and the y for the next label is
                    // returned, sitting the label height and the badge height plus 2 mm higher.
                    badgePosY = drawPDFLabel(getString(R.string.to_dos), todoSize, boschTodoNoteColor, offsetRight - 30, badgePosY);
                    // A dashed divider separates the to-dos row from the notes row when both kinds
                    // exist.
                    if (textSize > 0) {
                        path.moveTo(offsetRight - 35, badgePosY + 10);
                        path.lineTo(offsetRight + 10, badgePosY + 10);
                    }
                    // pageNo already counts this wall page, so pageNo + 1 is the first note page.
                    // For example, if this is page 3 and text notes take 2 pages, notes are
                    // labelled Page 4 and to-dos Page 6.
                    drawPageNumberText(String.valueOf( "Page " + (pageNo + 1 + textPages)), boschTextNoteColor, offsetRight + 2, badgePosY + 8);
                    if (hasTodos) {
                        calculateTodoNotePagessize(todoNotes, wallSideModel.getWall().getName(), exportSettings);
                    }
                }

                // The notes label goes above the to-dos label, or at the start row when there are
                // no to-dos, and points to the page right after this one.
                if (hasTextNotes && exportSettings.isExportNotes() && textSize > 0) {
                    float labelPosY = drawPDFLabel(getString(R.string.note), textSize, boschTextNoteColor, offsetRight - 30, badgePosY);
                    if (todoSize > 0) {
                        path.moveTo(offsetRight - 35, labelPosY + 10);
                        path.lineTo(offsetRight + 10, labelPosY + 10);
                    }
                    drawPageNumberText(String.valueOf( "Page " + (pageNo + 1)), boschTextNoteColor, offsetRight + 2, labelPosY + 8);

                }
                // Both dividers are stroked together in the dashed style. The dash is cleared
                // right after.
                paintStroke.setPathEffect(dashPathEffect);
                paintStroke.setColor(0xFFD2DDE5);
                paintStroke.setStrokeWidth(0.55f);
                pdfContext.drawPath(path, paintStroke);
                paintStroke.setPathEffect(null);

        }
        // Content area below the header: on A4, 289 × 185 mm.
        float xScale = sizeInfo.widthInMM;
        float yScale = sizeInfo.heightInMM - headerHeightInMM;

        // The translation and clip inside this save are undone by the restore below, so only the
        // margin values computed in between take effect.
        pdfContext.save();
        pdfContext.translate(0, headerHeightInMM);
        pdfContext.clipRect(0, -20, xScale, yScale);

        objectsPath.computeBounds(new RectF(), true);

        // Standalone walls use 20 mm margins, and walls exported with a plan use 80 mm.
        int horizontalmargin = 80;
        float verticalmargin = 80.0f;
        if (isWallNote) {
            horizontalmargin = 20;
            verticalmargin = 20;
        }
        // Available drawing size: on A4 with 80 mm margins, 289 − 80 = 209 mm wide and 185 − 10 =
        // 175 mm high.
        float xscale = xScale - horizontalmargin;
        float yscale = yScale - 10;
        // After the restore, the wall is drawn from (margin, 20) relative to the bordered page
        // origin, which lies 3 mm above the bottom of the 17 mm header, and is clipped to the
        // available size from 20 mm above that point.
        pdfContext.restore();
        // From here the wall view is drawn below the header, with margins of 20 mm for wall-note
        // pages and 80 mm otherwise.
        pdfContext.translate(verticalmargin, 20);
        pdfContext.clipRect(0, -20, xscale, yscale);

        // Side length and measured height are in the wall model's units. The view adds 240 and 200
        // of those units around them as margin.
        double length = wallSideModel.getWallSideLength();
        double height = wallSideModel.getMeasureHeight();
        // A fresh view is built for each side and fixed to the export scale, so its drawing does
        // not depend on the device screen scale.
        WallBaseView wallView = new WallBaseView(context);
        wallView.setFixScreenScale(true);
        wallView.setWallSideModel(wallSideModel);

        // view size with margin around the wall side
        double viewWidth = length + 240;
        double viewHeight = height + 200;
        // The view size is cut to whole units before drawing.
        wallView.setSize((int) viewWidth, (int) viewHeight);
        wallView.setExportSettings(exportSettings);
        wallView.setTranslation(20f, 20f);
        wallView.setActionMode(WallActionMode.None);
        // Standalone walls fill half of the limiting dimension and plan walls 80 %. Example: a
        // 4000 × 2500 side gives a 4240 × 2700 view; with 209 × 175 mm available, min(0.0493,
        // 0.0648) × 0.8 ≈ 0.0394 mm per unit.
        double fillFactor = isWallNote ? 0.5 : 0.8;
        float wallScale = (float) (Math.min(xscale / viewWidth, yscale / viewHeight) * fillFactor);
        pdfContext.scale(wallScale, wallScale);
        // The view draws into the page canvas with the scale and clip above still applied.
        wallView.draw(pdfContext);

        // The wall page is closed before any note page begins.
        endPage();

        // The side's thumbnail is written into the shared path, which is then handed to the
        // note-page methods.
        wallSideModel.getThumbnailPath(path);

        Path wallPath1 = wallSideModel.getObjectsThumbnailPath(new Path());

        // Note pages follow only for standalone walls. For plan exports, addPlanPage adds the
        // plan's note pages itself.
        if (notesFilterNotes) {

            if (textNotes.size() > 0) {
                addTextNotePages(textNotes, path, wallPath1, wallSideModel.getWall().getName(), wallSideModel, pdfPageSize, exportSettings, true, false, null, null, false);
            }

            Path wallPath = wallSideModel.getObjectsThumbnailPath(new Path());

            if (todoNotes.size() > 0) {
                addTodoNotePages(todoNotes, path, wallPath, wallSideModel.getWall().getName(), wallSideModel, pdfPageSize, exportSettings, true, false, null, null, false);
            }
        }

    }

    /**
     * Begins a note page: standard header, the drawing label with the given name, and then a
     * translation and clip so (0, 0) is the top-left of the area below the header. Returns that
     * area's size, for A4 289 × 185 mm. The boolean from beginPageWithPdfSize is not checked, so
     * drawing here assumes a canvas was created.
     */
    private CGSize beginNotesPageWithPdfSize(PdfPageSize pdfPageSize, String drawingname, String filename) {
        beginPageWithPdfSize(pdfPageSize, filename);
        drawText(getString(R.string.drawing) + ":", 5f, 2f, boschRegularFont, 4.6f, Color.BLACK);
        drawText(drawingname, 33f, 2f, boschRegularFont, 4.6f, Color.BLACK);
        float xScale = sizeInfo.widthInMM;
        float yScale = sizeInfo.heightInMM - headerHeightInMM;
        CGSize scaledSize = CGSize.Make(xScale, yScale);
        pdfContext.translate(0, headerHeightInMM);
        MathUtils.CGRectMake(rect, 0, 0, scaledSize.getWidth(), scaledSize.getHeight());
        pdfContext.clipRect(rect);
        return scaledSize;
    }

    /**
     * Creates a page canvas at the subclass DPI, retries once at half resolution on
     * OutOfMemoryError, and then sets up millimetre coordinates, the header band, the logo and the
     * footer page number. Returns false, without counting a page, when no canvas was returned.
     */
    private boolean beginPageWithPdfSize(PdfPageSize pdfPageSize, String filename) {

        // Page geometry is looked up again for every page, so one export can mix sizes. A size
        // without a table entry gives null and fails at the next line.
        sizeInfo = PdfSizeInfo.pageInfoWithPdfSize(pdfPageSize);

        // Pixels per PDF point: the page width converted by the project's Unit enum, times the
        // DPI, divided by the width in points. If 297 mm converts to 11.69 in, 150 dpi gives 11.69
        // × 150 / 842 ≈ 2.08.
        float width = getDPI();
        double contextScale = sizeInfo.getScaleForDPI(width);

        // Canvas size in pixels: for A4 at that scale, about 842 × 2.08 ≈ 1753 by 595 × 2.08 ≈
        // 1239.
        int pageWidth = (int) (sizeInfo.pageSize.getWidth() * contextScale);
        int pageHeight = (int) (sizeInfo.pageSize.getHeight() * contextScale);

        try {
            pdfContext = createPdfPage(pageWidth, pageHeight, pageNumber, filename);

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "PDF OutOfMemoryError ", e);
            // retry with half the resolution
            float newDPI =  width/2;
            // The halved DPI is handed to setDPI before the page size is recomputed, so a 300 dpi
            // request retries at 150 dpi with each pixel dimension halved. The retry is not
            // wrapped in another catch.
            setDPI(newDPI);
            contextScale = sizeInfo.getScaleForDPI(newDPI);

             pageWidth = (int) (sizeInfo.pageSize.getWidth() * contextScale);
             pageHeight = (int) (sizeInfo.pageSize.getHeight() * contextScale);
            pdfContext = createPdfPage(pageWidth, pageHeight, pageNumber, filename);
        } if(!(pdfContext == null)) {

            // Multiplying by points per millimetre (about 2.835 for A4) makes one canvas unit one
            // millimetre, which every layout constant in this class assumes.
            contextScale *= sizeInfo.pxPmm;

            pdfContext.scale((float) contextScale, (float) contextScale);

            // Clips to the page minus the 4 mm border and moves the origin to the border corner,
            // so x runs 0 to widthInMM and y runs 0 to heightInMM.
            MathUtils.CGRectMake(rect, sizeInfo.pageBorderInMM, sizeInfo.pageBorderInMM, sizeInfo.widthInMM, sizeInfo.heightInMM);
            pdfContext.clipRect(rect);

            pdfContext.translate(sizeInfo.pageBorderInMM, sizeInfo.pageBorderInMM);

            // Header band 15.5 mm tall across the page, followed by a second strip drawn from y =
            // 15.5 for 1.5 mm, which together account for headerHeightInMM.
            paintFill.setColor(0xFFD2DDE5);
            MathUtils.CGRectMake(rect, 0, 0, sizeInfo.widthInMM, 15.5f);
            pdfContext.drawRect(rect, paintFill);
            paintFill.setColor(0xFFE8ECF0);
            MathUtils.CGRectMake(rect, 0, 15.5f, sizeInfo.width, 1.5f);
            pdfContext.drawRect(rect, paintFill);

            // The logo is scaled to 12.5 mm high with its aspect ratio kept, right-aligned 3 mm
            // from the edge and centred in the top 15 mm: (15 − 12.5) / 2 = 1.25 mm from the top.
            Bitmap logo = planView.getImage(R.drawable.bosch_logo);
            CGSize bitmapSize = CGSize.Make(logo.getWidth() / (float) logo.getHeight() * 12.5f, 12.5f);
            MathUtils.CGRectMake(rect, sizeInfo.widthInMM - bitmapSize.getWidth() - 3,
                    (15 - bitmapSize.getHeight()) / 2, bitmapSize.getWidth(), bitmapSize.getHeight());
            pdfContext.drawBitmap(logo, null, rect, null);

            // The counter is incremented before the footer is drawn, so the first page shows 1.
            pageNo++;
            drawPageNumber();

            return true;
        }
        return false;
    }

    /**
     * Same canvas creation, half-resolution retry, millimetre scaling, header band, logo and page
     * number as beginPageWithPdfSize. Used for the material-calculation pages.
     */
    private boolean createEmptyPage(PdfPageSize pdfPageSize, String filename) {

        sizeInfo = PdfSizeInfo.pageInfoWithPdfSize(pdfPageSize);

        float width = getDPI();
        double contextScale = sizeInfo.getScaleForDPI(width);

        int pageWidth = (int) (sizeInfo.pageSize.getWidth() * contextScale);
        int pageHeight = (int) (sizeInfo.pageSize.getHeight() * contextScale);

        try {
        pdfContext = createPdfPage(pageWidth, pageHeight, pageNumber, filename);
         } catch (OutOfMemoryError e) {
                Log.e(TAG, "PDF OutOfMemoryError ", e);
                float newDPI =  width/2;
                setDPI(newDPI);
                contextScale = sizeInfo.getScaleForDPI(newDPI);

             pageWidth = (int) (sizeInfo.pageSize.getWidth() * contextScale);
             pageHeight = (int) (sizeInfo.pageSize.getHeight() * contextScale);
             pdfContext = createPdfPage(pageWidth, pageHeight, pageNumber, filename);
          } if(!(pdfContext == null)) {

        contextScale *= sizeInfo.pxPmm;

        pdfContext.scale((float) contextScale, (float) contextScale);

        MathUtils.CGRectMake(rect, sizeInfo.pageBorderInMM, sizeInfo.pageBorderInMM, sizeInfo.widthInMM, sizeInfo.heightInMM);
        pdfContext.clipRect(rect);

        pdfContext.translate(sizeInfo.pageBorderInMM, sizeInfo.pageBorderInMM);

        paintFill.setColor(0xFFD2DDE5);
        MathUtils.CGRectMake(rect, 0, 0, sizeInfo.widthInMM, 15.5f);
        pdfContext.drawRect(rect, paintFill);
        paintFill.setColor(0xFFE8ECF0);
        MathUtils.CGRectMake(rect, 0, 15.5f, sizeInfo.width, 1.5f);
        pdfContext.drawRect(rect, paintFill);

        Bitmap logo = planView.getImage(R.drawable.bosch_logo);
        CGSize bitmapSize = CGSize.Make(logo.getWidth() / (float) logo.getHeight() * 12.5f, 12.5f);
        MathUtils.CGRectMake(rect, sizeInfo.widthInMM - bitmapSize.getWidth() - 3,
                (15 - bitmapSize.getHeight()) / 2, bitmapSize.getWidth(), bitmapSize.getHeight());
        pdfContext.drawBitmap(logo, null, rect, null);

        pageNo++;
        drawPageNumber();


        return true;
          } return false;
    }

    /**
     * Draws a rounded badge with a white centred number and returns its size in millimetres in the
     * shared size object. Internally it works in hundredths of a millimetre: 2.2 mm text in a 3.08
     * mm high badge.
     */
    private CGSize drawBadge(int position, int backgroundColor, float x, float y, Paint.Align align) {
        String text = String.format("%d", position);

        // Converting to hundredths lets the fill and text be drawn under a 0.01 scale with the
        // paint sized 220.
        x = x * 100 ;
        y = y * 100 ;
        paintText.setTextSize(220);
        paintText.setTypeface(boschRegularFont);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setColor(Color.WHITE);
        float textWidth = paintText.measureText (text);
        // The width is the larger of the height and the text width plus half the height. One digit
        // about 120 units wide gives 120 + 154 = 274, so the badge stays a 308-unit circle; two
        // digits about 240 wide give 394, a pill shape.
        size.set(textWidth, 308);
        size.setWidth(Math.max(size.getHeight(), size.getWidth() + size.getHeight() / 2));

        // LEFT keeps x as the left edge, CENTER shifts by half the width, and RIGHT shifts by the
        // full width plus one unit, so the badge ends 0.01 mm before x.
        if (align != Paint.Align.LEFT) {
            double center;
            if (align == Paint.Align.CENTER) {
                center = size.getWidth() / 2;
            } else {
                center = size.getWidth() + 1;
            }

            x = (float) (x - center);
        }

        MathUtils.CGRectMake(rect, x, y, (float) size.getWidth(), (float) size.getHeight());
        // A corner radius of half the height gives fully round ends.
        float corner = (float) (size.getHeight() / 2);
        paintFill.setColor(backgroundColor);

        pdfContext.save();
        pdfContext.scale(0.01f, 0.01f);
        pdfContext.drawRoundRect(rect, corner, corner, paintFill);
        // The number is centred horizontally and its baseline placed at three quarters of the
        // badge height.
        pdfContext.drawText(text, x + (float) size.getWidth() / 2, rect.top + (float) size.getHeight() * 0.75f, paintText);
        pdfContext.restore();

        // Converts the shared size back to millimetres. Callers such as drawPDFLabel read it
        // immediately, because the next badge or text measurement overwrites it.
        size.set(size.getWidth() / 100, size.getHeight() / 100);
        return size;
    }
/**
 * Same badge as drawBadge, but the canvas is rotated 90° about the text anchor first, so both the
 * fill and the number come out turned a quarter turn around that point.
 */
private CGSize drawBadgeThumbnailOrientation(int position, int backgroundColor, float x, float y, Paint.Align align) {
        String text = String.format("%d", position);

        x = x * 100 ;
        y = y * 100 ;
        paintText.setTextSize(220);
        paintText.setTypeface(boschRegularFont);
        paintText.setTextAlign(Paint.Align.CENTER);
        paintText.setColor(Color.WHITE);
        float textWidth = paintText.measureText (text);
        size.set(textWidth, 308);
        size.setWidth(Math.max(size.getHeight(), size.getWidth() + size.getHeight() / 2));

        if (align != Paint.Align.LEFT) {
            double center;
            if (align == Paint.Align.CENTER) {
                center = size.getWidth() / 2;
            } else {
                center = size.getWidth() + 1;
            }

            x = (float) (x - center);
        }

        MathUtils.CGRectMake(rect, x, y, (float) size.getWidth(), (float) size.getHeight());
        float corner = (float) (size.getHeight() / 2);
        paintFill.setColor(backgroundColor);

        pdfContext.save();
        pdfContext.scale(0.01f, 0.01f);
        pdfContext.rotate(90, x + (float) size.getWidth() / 2, rect.top + (float) size.getHeight() * 0.75f);
        pdfContext.drawRoundRect(rect, corner, corner, paintFill);
        pdfContext.drawText(text, x + (float) size.getWidth() / 2, rect.top + (float) size.getHeight() * 0.75f, paintText);
        pdfContext.restore();

        size.set(size.getWidth() / 100, size.getHeight() / 100);
        return size;
    }

    /**
     * Draws a 190 × 6 mm coloured bar at x = 84 with the name centred in white 4 mm text, and
     * returns the fixed height 6 so callers can place content below it.
     */
    private float drawNoteHeader(String headerName, int headerColor, float startY) {
        MathUtils.CGRectMake(rect, 84, startY, 190, 6);
        paintFill.setColor(headerColor);
        pdfContext.drawRect(rect, paintFill);
        // The 1 × 0.5 mm inset only shifts the text baseline. The text itself is centred on the
        // bar.
        rect.inset(1f, 0.5f);
        drawText(headerName, rect.centerX(), rect.top + 0.1f, boschRegularFont, 4, Color.WHITE, Paint.Align.CENTER);
        return 6;
    }

    /**
     * Draws a 268 × 7 mm section bar from x = 10 with the name left-aligned in white, and returns
     * the fixed height 7.
     */
    private float drawMeasurements(String headerName, int headerColor, float startY) {
        MathUtils.CGRectMake(rect, 10, startY, 268, 7);
        paintFill.setColor(headerColor);
        pdfContext.drawRect(rect, paintFill);
        rect.inset(1f, 0.5f);
        drawText(headerName, rect.left, rect.top + 0.1f, boschRegularFont, 4, Color.WHITE, Paint.Align.LEFT);
        return 7;
    }



    /**
     * Draws one sidebar row: a light 2.2 mm label and, to its left, a badge with the count,
     * right-aligned at offsetRight. Returns the y for the next row up. Example: badgePosY 166.9
     * and a 1.6 mm label give labelTop 164.3, and with the 3.08 mm badge the next row is at 164.3
     * − 5.08 = 159.22.
     */
    private float drawPDFLabel(String labelName, int value, int labelColor, float offsetRight, float badgePosY) {

        // The label's ink height decides the gap above the row; sizeWithFont returns it in the
        // shared size object, which drawBadge overwrites below.
        CGSize labelNameSize = sizeWithFont(labelName, boschLightFont, 2.2f);
        float labelTop = (float) (badgePosY - (labelNameSize.getHeight() + 1));
        MathUtils.CGRectMake(rect, offsetRight + 0.1, labelTop, labelNameSize.getWidth(), labelNameSize.getHeight() + 2);
        drawText(labelName, rect.centerX() + 2, rect.top + 0.1f, boschLightFont, 2.2f, Color.BLACK, Paint.Align.CENTER);

        CGSize todoRectBadge = drawBadge(value, labelColor, offsetRight, labelTop, Paint.Align.RIGHT);
        return (float) (labelTop - (todoRectBadge.getHeight() + 2));
    }


    /**
     * Draws a page reference caption in the same 2.2 mm light style as the labels. Its top sits
     * its own height plus 1 mm above the given y.
     */
    private void drawPageNumberText(String labelName, int labelColor, float offsetRight, float badgePosY) {
        CGSize labelNameSize = sizeWithFont(labelName, boschLightFont, 2.2f);
        MathUtils.CGRectMake(rect, offsetRight + 0.1, (float) (badgePosY - (labelNameSize.getHeight() + 1)), labelNameSize.getWidth(), labelNameSize.getHeight() + 2);
        drawText(labelName, rect.centerX(), rect.top + 0.1f, boschLightFont, 2.2f, Color.BLACK, Paint.Align.CENTER);
    }

    /**
     * Footer: the localized page word and the current pageNo, right-aligned at the right edge and
     * 3 mm above the bottom of the bordered area.
     */
    private void drawPageNumber() {
        drawText(String.format("%s %d", getString(R.string.page), pageNo), sizeInfo.widthInMM, sizeInfo.heightInMM - 3,
                boschLightFont, 2.5f, Color.BLACK, Paint.Align.RIGHT);
    }

    /**
     * A null string draws nothing and returns width 0, which keeps the width-chaining on the cover
     * page working when a field is missing.
     */
    private float drawText(String string, float x, float y, Typeface font, float size, int color) {
        if (string != null) {
            return drawText(string, x, y, font, size, color, Paint.Align.LEFT);
        }
        return 0;
    }

    /**
     * Draws text whose top is at y, using size as the font height in millimetres, and returns the
     * advance width in millimetres. The canvas is scaled by 0.01 and all values by 100, so the
     * paint works with sizes in the hundreds.
     */
    private float drawText(String string, float x, float y, Typeface font, float size, int color, Paint.Align align) {
        pdfContext.save();
        pdfContext.scale(0.01f, 0.01f);
        paintText.setTextSize(size * 100);
        paintText.setTextAlign(align);
        paintText.setTypeface(font);
        paintText.setColor(color);
        // Adding size to y turns the given top into a baseline, so (y = 2, size = 4.2) puts the
        // baseline at 6.2 mm.
        pdfContext.drawText(string, x * 100, (y + size) * 100, paintText);
        pdfContext.restore();
        // Measured with the paint state just used, so the width matches the font, size and
        // alignment of this call.
        return paintText.measureText(string) / 100f;
    }



    private String getString(int stringId) {
        return context.getString(stringId);
    }

    /**
     * Returns the ink bounds of the text (not the advance width) in millimetres, measured at 100
     * times scale. The result is the shared size object.
     */
    private CGSize sizeWithFont(String text, Typeface font, float size) {
        paintText.setTextSize(size * 100);
        paintText.setTypeface(font);
        paintText.getTextBounds(text, 0, text.length(), rec);
        this.size.set(rec.width() / 100f, rec.height() / 100f);
        return this.size;
    }

    // Fits the path bounds to the A-series aspect ratio (sqrt 2) and scales it to 70mm width.
    private Path translatedPath(Path path, RectF pathRect, Matrix mx) {
        // The matrix is reset first, so a path returned unchanged for empty bounds comes with an
        // identity matrix.
        mx.reset();
        // A zero-width or zero-height bounding box, for example a single straight line, cannot be
        // fitted, and the original path is returned.
        if (!(pathRect.width() > 0.0f) || !(pathRect.height() > 0.0f)) {
            return path;
        }
        float ratio = pathRect.width() / pathRect.height();
        // Wider than √2: the bottom is extended so height = width / √2. For 200 × 100, ratio 2
        // gives a new height of 100 × 2 / 1.414 ≈ 141.4, so the box becomes 200 × 141.4.
        if (1.4142135623730951 < ratio) {
            float height = pathRect.height();
            float top = pathRect.top;
            pathRect.bottom = top + (float) (height * ratio / 1.4142135623730951);

        } else if (1.4142135623730951 > ratio) {
            float width = pathRect.width();
            float left = pathRect.left;
            pathRect.right = left + (float) (width * 1.4142135623730951 / ratio);

            pathRect.left -= (pathRect.width() - width) / 2f;
        }


        // pathRect was changed in place above, so the caller's rectangle now holds the expanded
        // box.
        float scale = 70 / pathRect.width();

        // With preScale followed by preTranslate, the translation is applied to points first: the
        // box's top-left moves to the origin and is then scaled, so the box spans 0 to 70
        // horizontally.
        mx.preScale(scale, scale);
        mx.preTranslate(-pathRect.left, -pathRect.top);
        // The input path is left untouched; a transformed copy is returned.
        Path newpath = new Path(path);
        newpath.transform(mx);
        return newpath;

    }

    /**
     * Exports a picture plan: one page with the sketch drawn in a fixed 1:50 frame, a scale bar,
     * an optional note sidebar, and a table of every length, area and angle measurement at 30 rows
     * per page. The text-note and to-do pages follow. Returns false only for a null plan.
     */
    protected boolean addPictureplan(PictureModel plan, PdfPageSize pdfPageSize, ExportSettings exportSettings, float screenScale) {

        boolean bTextNotes = exportSettings.isExportNotes();
        boolean bTodoNotes = exportSettings.isExportTodos();
        boolean bPictureNotes = exportSettings.isExportPictures();

        // Notes are split by type and kept only when that type is enabled. Image notes are
        // collected but produce no pages here.
        final ArrayList<NoteModel> textNotes = new ArrayList<>();
        final ArrayList<NoteModel> todoNotes = new ArrayList<>();
        final ArrayList<NoteModel> pictureNotes = new ArrayList<>();
        final ArrayList<WallSideModel> wallSideModels = new ArrayList<>();

        if (plan != null) {
            for (NoteModel noteModel : plan.getAllNotes()) {
                if (noteModel.getNoteType() == NoteType.Text) {
                    if (bTextNotes) {
                        textNotes.add(noteModel);
                    }
                } else if (noteModel.getNoteType() == NoteType.Todos) {
                    if (bTodoNotes) {
                        todoNotes.add(noteModel);
                    }
                } else if (noteModel.getNoteType() == NoteType.Image) {
                    if (bPictureNotes) {
                        pictureNotes.add(noteModel);
                    }
                }
            }

            if (beginPageWithPdfSize(pdfPageSize, plan.getName())) {

                // Drawing frame: the content area minus 6 mm on every side, for A4 289 − 12 = 277
                // by 202 − 17 − 12 = 173 mm.
                CGSize scaledSize = CGSize.Make(sizeInfo.widthInMM - 2 * 6, sizeInfo.heightInMM - headerHeightInMM - 2 * 6);

                // The fixed ratio passed here falls in the band above 25 and up to 50, so picture
                // plans are always labelled 1:50, with a bar segment of 20 × pxPmm ≈ 56.7 on A4.
                Scale scale = sizeInfo.scaleFromScaleRatio(36.294796f, 1);

                Typeface font = boschRegularFont;
                // Locale.US keeps the digits ASCII, giving text such as "1 : 50  (A4 print)", with
                // the localized print word.
                String scaleText = String.format(Locale.US, "1 : %d  (%s %s)", (int) scale.ratio, sizeInfo.name, getString(R.string.print));

                drawText(getString(R.string.drawing) + ":", 4.9f, 2.1f, font, 4.2f, Color.BLACK);
                drawText(getString(R.string.scale_ratio) + ":", 4.9f, 7.1f, font, 4.2f, Color.BLACK);
                drawText(plan.getName(), 29.6f, 2.1f, font, 4.2f, Color.BLACK);
                drawText(scaleText, 29.6f, 7.1f, font, 4.2f, Color.BLACK);
                // Debug overlay: a millimetre ruler under the header with taller ticks every 10
                // mm, an outline of the content area, and the 6 mm-inset drawing frame.
                if (debug) {
                    path.rewind();
                    int x = 0;
                    while (x <= sizeInfo.widthInMM) {
                        boolean bigtick = x % 10 == 0;
                        path.moveTo(x, 17.5f);
                        path.lineTo(x, bigtick ? 18.9f : 18.3f);
                        x++;
                    }
                    paintStroke.setColor(Color.BLACK);
                    paintStroke.setStrokeWidth(0.18f);
                    pdfContext.drawPath(path, paintStroke);

                    paintStroke.setColor(0xffa0a0a0);
                    paintStroke.setStrokeWidth(0.09f);
                    MathUtils.CGRectMake(rect, 0, headerHeightInMM, sizeInfo.widthInMM, sizeInfo.heightInMM - headerHeightInMM);
                    pdfContext.drawRect(rect, paintStroke);

                    paintStroke.setColor(0xFFA0A0A0);
                    paintStroke.setStrokeWidth(0.09f);
                    MathUtils.CGRectMake(rect, 6.0, 23.0, scaledSize.getWidth(), scaledSize.getHeight());
                    pdfContext.drawRect(rect, paintStroke);
                }

                // Scale bar at the bottom: a three-segment outline 2.5 mm high with the first and
                // third segments filled, the usual alternating pattern.
                paintStroke.setStrokeWidth(0.09f);

                paintFill.setColor(0xFF606060);
                paintStroke.setColor(0xFF606060);
                MathUtils.CGRectMake(rect, 0, sizeInfo.heightInMM - 2.5f, scale.width * 3f, 2.5f);
                pdfContext.drawRect(rect, paintStroke);
                MathUtils.CGRectMake(rect, 0, sizeInfo.heightInMM - 2.5f, scale.width, 2.5f);
                pdfContext.drawRect(rect, paintFill);
                MathUtils.CGRectMake(rect, scale.width * 2, sizeInfo.heightInMM - 2.5f, scale.width, 2.5f);
                pdfContext.drawRect(rect, paintFill);

                // Bar captions depend on the export unit, matched by comparing the unit's string
                // form with localized unit names. They sit at x = 2, 58 and 115, near the segment
                // boundaries (56.7 and 113.4 mm on A4). A unit matching none of the names gets no
                // captions.
                if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.meter))) {
                    drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("1" + getString(R.string.unit_m), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("2" + getString(R.string.unit_m), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.millimeter))) {
                    drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("1000" + getString(R.string.mm), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("2000" + getString(R.string.mm), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.centimeter))) {
                    drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("100" + getString(R.string.unit_cm), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("200" + getString(R.string.unit_cm), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.foot))) {
                    drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("5" + getString(R.string.unit_ft), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("10" + getString(R.string.unit_ft), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.inch))) {
                    drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("50" + getString(R.string.unit_in), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("100" + getString(R.string.unit_in), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.foot_inch_fractions))) {
                    drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("5" + getString(R.string.unit_ft), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("10" + getString(R.string.unit_ft), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.inch_fractions))) {
                    drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("50" + getString(R.string.unit_in), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("100"+ getString(R.string.unit_in), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.yards))) {
                    drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("1" + getString(R.string.unit_yd), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("2" + getString(R.string.unit_yd), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.taiwanese_foot))) {
                    // Only this unit puts its unit label after the zero caption as well.
                    drawText("0" + getString(R.string.unit_taiwanese_foot), 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("5" + getString(R.string.unit_taiwanese_foot), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    drawText("10" + getString(R.string.unit_taiwanese_foot), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                }

                // Sidebar anchor 15 mm from the right and 10.1 mm above the bottom, leaving room
                // for the scale bar.
                float offsetRight = sizeInfo.widthInMM - 15;
                float offsetTop = sizeInfo.heightInMM - 10.1f;
                float badgePosY;
                int textSize = 0;
                int todoSize = 0;
                int pictureSize = 0;
                // Counts every note in the plan by type, ignoring export flags. The totals appear
                // in the sidebar badges.
                for (NoteModel noteModel : plan.getAllNotes()) {
                    if (noteModel.getNoteType() == NoteType.Image) {
                        pictureSize++;
                    } else if (noteModel.getNoteType() == NoteType.Todos) {
                        todoSize++;
                    } else if (noteModel.getNoteType() == NoteType.Text) {
                        textSize++;
                    }
                }

                // pages taken by the measurement list (30 rows per page)
                int measurepages = calcluatemeaurements(plan,  exportSettings) / 30;

                //  Pdf Todos
                boolean hasTodos = false;
                // Only each note's first to-do, or first element, is checked when deciding whether
                // the sidebar has anything to point to.
                for (int i = 0; i < todoNotes.size(); i++) {
                    if (( todoNotes.get(i).getTodos()) != null && ( todoNotes.get(i).getTodos()).size() > 0) {
                        if (( todoNotes.get(i).getTodos().get(0)).getText().length() > 0) {
                            hasTodos = true;
                            break;
                        }
                    }
                }

                //pdf TextNotes
                boolean hasTextNotes = false;
                for (int i = 0; i < textNotes.size(); i++) {
                    if (( textNotes.get(i).getNoteElements()) != null && ( textNotes.get(i).getNoteElements()).size() > 0) {
                        if (( textNotes.get(i).getNoteElements().get(0)).hasImage() || (( textNotes.get(i).getNoteElements().get(0)).getElementText()).length() > 0) {
                            hasTextNotes = true;
                            break;
                        }
                    }
                }

                // Same sidebar layout as the wall and plan pages: a two-row box when both kinds
                // exist and a one-row box otherwise.
                if ((hasTodos || hasTextNotes) && (( exportSettings.isExportPictures() && pictureSize > 0) || (exportSettings.isExportTodos() && todoSize > 0) || ( exportSettings.isExportNotes() && textSize > 0))) {
                    path.rewind();
                    if (textSize > 0 && todoSize > 0) {
                        MathUtils.CGRectMake(rect, offsetRight - 40, offsetTop - 50, 55.7f, 35.5f);
                    } else if (todoSize > 0 || textSize > 0) {
                        MathUtils.CGRectMake(rect, offsetRight - 40, offsetTop - 35, 55.7f, 15.5f);
                    }
                    paintFill.setColor(0xFFD2DDE5);
                    pdfContext.drawRect(rect, paintFill);
                    rect.inset(1.5f, 1.5f);
                    paintFill.setColor(0xFFffffff);
                    pdfContext.drawRect(rect, paintFill);


                    badgePosY = offsetTop - 25;

                    if (hasTodos && exportSettings.isExportTodos() && todoSize > 0) {

                        int textPages = 0;
                        if (hasTextNotes && textSize > 0) {
                            // Dry run of the text-note layout, used only to know how many pages
                            // come before the to-do pages.
                            textPages = calculateTextNotePagesSize(textNotes, thumbPath, null, plan.getName(), null, pdfPageSize, exportSettings);
                        }

                        badgePosY = drawPDFLabel(getString(R.string.to_dos), todoSize, boschTodoNoteColor, offsetRight - 30, badgePosY);

                        if (textSize > 0) {
                            path.moveTo(offsetRight - 35, badgePosY + 10);
                            path.lineTo(offsetRight + 10, badgePosY + 10);
                        }

                        // The to-do page number skips the current page, the measurement pages that
                        // follow it and the text-note pages. With pageNo 2, 45 table rows (45 / 30
                        // = 1 page) and 2 text-note pages, it prints Page 6.
                        drawPageNumberText(String.valueOf(getString(R.string.page) + " " + (measurepages + pageNo + 1 + textPages)), boschTextNoteColor, offsetRight + 2, badgePosY + 8);

                        if (hasTodos) {
                            calculateTodoNotePagessize(todoNotes, plan.getName(), exportSettings);
                        }

                    }

                    if (hasTextNotes && exportSettings.isExportNotes() && textSize > 0) {
                        float labelPosY = drawPDFLabel(getString(R.string.note), textSize, boschTextNoteColor, offsetRight - 30, badgePosY);
                        if (todoSize > 0) {
                            path.moveTo(offsetRight - 35, labelPosY + 10);
                            path.lineTo(offsetRight + 10, labelPosY + 10);
                        }
                        // Text notes follow this page and the measurement pages: with pageNo 2 and
                        // one measurement page, Page 4.
                        drawPageNumberText(String.valueOf(getString(R.string.page) + " " + (measurepages + pageNo + 1)), boschTextNoteColor, offsetRight + 2, labelPosY + 8);
                    }

                    paintStroke.setPathEffect(dashPathEffect);
                    paintStroke.setColor(0xFFD2DDE5);
                    paintStroke.setStrokeWidth(0.55f);
                    pdfContext.drawPath(path, paintStroke);
                    paintStroke.setPathEffect(null);

                }
                // Translation scale for the sketch view: 6 / 50 = 0.12, matching the 6-times view
                // size set below.
                float extra = 6f/scale.ratio;
                // Re-armed so the measurements bar is drawn again on this export's first page.
                isMeasurementHeading = true;
                // The save is matched by the restore after the sketch is drawn, so the rotation
                // and scale below do not leak into the table.
                pdfContext.save();
                // place the picture sketch depending on device type and the rotation it was created in
                if (DeviceUtils.isTablet(context)) {
                    // The placement depends on the rotation code the sketch was created with (0 to
                    // 3 as tested here) and on a tablet flag stored with the plan. Each case picks
                    // its own offset, scale and quarter-turn rotation so the sketch appears
                    // upright in the frame.
                    if (plan.isTaborientationCheck()) {
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        Log.d("density---------density tab", "density---" + metrics);
                        // On these tablets, code 1 rotates −90° and any other odd code rotates
                        // +90° at a smaller scale. Code 2 turns the sketch half a turn, and code 0
                        // only scales and moves it.
                        if (plan.getCreateRotationAngle() != 0 && plan.getCreateRotationAngle() != 2) {
                            if (plan.getCreateRotationAngle() == 1) {
                                pdfContext.translate(10f, 123f);
                                pdfContext.scale(0.033333335f, 0.033333335f);
                                pdfContext.rotate(-90f);
                            } else {
                                pdfContext.translate(50f, 23f);
                                pdfContext.scale(0.025f, 0.025f);
                                pdfContext.rotate(90f);
                            }
                        } else if (plan.getCreateRotationAngle() == 2) {
                            pdfContext.translate(70f, 118f);
                            pdfContext.scale(0.028333334f, 0.028333334f);
                            pdfContext.rotate(-180f);
                        } else {
                            pdfContext.translate(0f, 23f);
                            pdfContext.scale(0.025f, 0.025f);
                        }
                    } else if (plan.getCreateRotationAngle() != 0 && plan.getCreateRotationAngle() != 2) {
                        if (plan.getCreateRotationAngle() == 3) {
                            pdfContext.translate(75f, 33f);
                            pdfContext.scale(0.033333335f, 0.033333335f);
                            pdfContext.rotate(90f);
                        } else {
                            pdfContext.translate(10f, 78f);
                            pdfContext.scale(0.033333335f, 0.033333335f);
                            pdfContext.rotate(-90f);
                        }
                    } else if (plan.getCreateRotationAngle() == 2) {
                        pdfContext.translate(60f, 98f);
                        pdfContext.scale(0.033333335f, 0.033333335f);
                        pdfContext.rotate(-180f);
                    } else {
                        pdfContext.translate(5f, 23f);
                        pdfContext.scale(0.033333335f, 0.033333335f);
                    }
                } else {
                    // On phones, the context must be an Activity because display metrics are read
                    // through its window manager.
                    String manufacturer = Build.MANUFACTURER;
                    Log.d("angle----------", "angle---" + plan.getCreateRotationAngle() + manufacturer);
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // One manufacturer gets its own table of offsets; all other phones share the
                    // branch below.
                    if (manufacturer.equals("samsung")) {
                        Log.d("insode if----------", "insode if---" + plan.getCreateRotationAngle() + manufacturer);
                        Log.d("display metrics", "display metrics" + metrics);
                        if (plan.getCreateRotationAngle() == 3) {
                            pdfContext.translate(75f, 33f);
                            // Screens with a scaled density of 2 or less use the larger scale
                            // factor in every phone case.
                            if (metrics.scaledDensity <= 2f) {
                                pdfContext.scale(0.058333334f, 0.058333334f);
                            } else {
                                pdfContext.scale(0.033333335f, 0.033333335f);
                            }
                            pdfContext.rotate(90f);
                        } else if (plan.getCreateRotationAngle() == 1) {
                            pdfContext.translate(0f, 68f);
                            if (metrics.scaledDensity <= 2f) {
                                pdfContext.scale(0.058333334f, 0.058333334f);
                            } else {
                                pdfContext.scale(0.030000001f, 0.030000001f);
                            }
                            pdfContext.rotate(270f);
                        } else {
                            pdfContext.translate(7f, 23f);
                            if (metrics.scaledDensity <= 2f) {
                                pdfContext.scale(0.058333334f, 0.058333334f);
                            } else {
                                pdfContext.scale(0.05f, 0.05f);
                            }
                        }
                    } else {
                        Log.d("insode else----------", "insode else---" + plan.getCreateRotationAngle() + manufacturer);
                        // Other phones treat codes 1 and 3 the same, rotating 270° after moving
                        // down 68 mm. Every other code is drawn unrotated.
                        if (plan.getCreateRotationAngle() != 3 && plan.getCreateRotationAngle() != 1) {
                            pdfContext.translate(7f, 23f);
                            if (metrics.scaledDensity <= 2f) {
                                pdfContext.scale(0.058333334f, 0.058333334f);
                            } else {
                                pdfContext.scale(0.05f, 0.05f);
                            }
                        } else {
                            Log.d("angle---------not-samsung", "angle---" + plan.getCreateRotationAngle());
                            pdfContext.translate(0f, 68f);
                            if (metrics.scaledDensity <= 2f) {
                                pdfContext.scale(0.058333334f, 0.058333334f);
                            } else {
                                pdfContext.scale(0.030000001f, 0.030000001f);
                            }
                            pdfContext.rotate(270f);
                        }
                    }
                }
                // The view is sized 6 times the frame in millimetres (1662 × 1038 for A4) and
                // drawn under the canvas scale chosen above. The fixed translation offsets place
                // the sketch inside that frame.
                pictureSketchView.setTranslation(extra * pictureSketchView.getScreenScale(), -502.02f, -700.98f);
                pictureSketchView.setSize((float) scaledSize.getWidth() * 6, (float) scaledSize.getHeight() * 6);
                pictureSketchView.setPlan(plan);
                pictureSketchView.setExportSettings(exportSettings);
                pictureSketchView.setDisplayMode(DisplayMode.Export);
                pictureSketchView.setActionMode(PlanActionMode.Draw);
                // The view's own rotation is cleared so only the canvas transform above decides
                // the orientation.
                pictureSketchView.setRotation(0f);
                pictureSketchView.draw(pdfContext);
                // Restores the millimetre page transform, so the table below is laid out in page
                // millimetres.
                pdfContext.restore();

                List<String> lineTexts = new ArrayList<>();
                List<String> areaTexts = new ArrayList<>();
                List<String> angleTexts = new ArrayList<>();
                List<String> angleLength1Texts = new ArrayList<>();
                List<String> angleLength2Texts = new ArrayList<>();
                // The measurements bar uses the note header layout: x = 84, y = 20, 6 mm high.
                if (isMeasurementHeading) {
                    drawNoteHeader(context.getString(R.string.measurements), boschTextNoteColor, 20f);
                    isMeasurementHeading = false;
                }

                // Each kind of measurement is the plan's own list with the inserted items
                // appended, then sorted by the models' natural order. The row order in the table
                // follows that order.
                List<WallLineModel> slines = plan.getAllWallLines();
                List<WallLineModel> lines = plan.getInsertWallLines();
                List<WallRectModel> srects = plan.getAllWallRects();
                List<WallRectModel> rects = plan.getInsertWallRects();
                List<WallDrawAngleModel> sangles = plan.getAllWallAngles();
                List<WallDrawAngleModel> angles = plan.getInsertWallAngles();
                if (lines.size() > 0) {
                    slines.addAll(lines);
                }
                Collections.sort(slines);
                if (rects.size() > 0) {
                    srects.addAll(rects);
                }
                Collections.sort(srects);
                if (angles.size() > 0) {
                    sangles.addAll(angles);
                }
                Collections.sort(sangles);

                // The text list is kept parallel to slines by adding an empty string for invalid
                // lines, because the rows below look up the timestamp with the same index.
                for (WallLineModel sline : slines) {
                    if (!sline.isValid()) {
                        lineTexts.add("");
                        continue;
                    }
                    double n = sline.getMeasureLength1();
                    String displayText;
                    if (n > 0) {
                        displayText = String.format("%s", appSettings.getFormattedUnitValue(n, true, true, exportSettings));
                        // For the Taiwanese foot unit, the unit label in the text is replaced by
                        // "坪".
                        if (exportSettings.getUnit().getShortName(null).equals(context.getString(R.string.unit_taiwanese_foot))) {
                            displayText = displayText.replace(context.getString(R.string.unit_taiwanese_foot), "坪");
                        }
                    } else {
                        displayText = "";
                    }
                    lineTexts.add(displayText);
                }

                // measurement rows: 30 rows per page, continued on new pages
                boolean pageEnded = false;
                // Rows count across lengths, areas and angles, so the table continues on the same
                // page between kinds and breaks after every 30 rows.
                int rowCount = 0;
                float rowY = 0;
                float line1Y = 0;
                float line2Y = 0;
                // rowY, line1Y and line2Y advance together by 5 mm per row and reset when a new
                // table page begins.
                int lineCount = lineTexts.size();
                for (int index = 0; index < lineCount; index++) {
                    if (!lineTexts.get(index).isEmpty()) {
                        // A new page starts only when a previous page was closed at 30 rows and
                        // another non-empty row remains. The continuation page gets a bold
                        // "Measurements:" label at (85, 23) instead of the header bar.
                        if (pageEnded && rowCount == 0) {
                            beginPageWithPdfSize(pdfPageSize, plan.getName());
                            drawText(context.getResources().getString(R.string.measurements) + ":", 85f, 23f, boschBoldFont, 4.2f, Color.BLACK);
                            rowY = 0;
                            line1Y = 0;
                            line2Y = 0;
                        }
                        // Rows start 30 mm below the top of the bordered area, 4 mm under the
                        // measurements bar.
                        float textY = rowY + 30;
                        // Each row is a 137.7 × 5.5 mm black box from x = 85 filled white inside a
                        // 0.5 mm inset. Rows are 5 mm apart, so consecutive boxes overlap by 0.5
                        // mm and share one border line.
                        MathUtils.CGRectMake(rect, 85f, textY, 137.7f, 5.5f);
                        paintFill.setColor(Color.BLACK);
                        pdfContext.drawRect(rect, paintFill);
                        rect.inset(0.5f, 0.5f);
                        paintFill.setColor(Color.WHITE);
                        pdfContext.drawRect(rect, paintFill);
                        path.rewind();
                        // Column separators at x = 128 and 178 split the row into timestamp, value
                        // and type columns.
                        path.moveTo(128f, line1Y + 30);
                        path.lineTo(128f, line1Y + 35);
                        // The timestamp comes from the model at the same index, which is why
                        // invalid entries keep an empty placeholder in the text list.
                        drawText(formatTimestamp(context, slines.get(index).getModifiedDate()), 89f, rowY + 30.5f, boschRegularFont, 3.5f, Color.BLACK);
                        path.moveTo(178f, line2Y + 30);
                        path.lineTo(178f, line2Y + 35);
                        drawText(lineTexts.get(index), 148f, textY, boschRegularFont, 3.8f, Color.BLACK);
                        // The type column text is drawn at x = 190.
                        drawText(context.getResources().getString(R.string.measurement_type_distance), 190f, textY, boschRegularFont, 3.8f, Color.BLACK);
                        paintStroke.setColor(Color.BLACK);
                        paintStroke.setStrokeWidth(0.35f);
                        pdfContext.drawPath(path, paintStroke);
                        paintStroke.setPathEffect(null);
                        // The text paint is reset after every row, so each drawText call sets its
                        // own style again.
                        paintText.reset();
                        path.reset();
                        rowY += 5;
                        line1Y += 5;
                        line2Y += 5;
                        rowCount++;
                        // After 30 rows, at y = 30 to 180, the page is closed. The next non-empty
                        // row of any kind opens a continuation page.
                        if (rowCount == 30) {
                            endPage();
                            pageEnded = true;
                            rowCount = 0;
                        }
                    }
                }

                // Areas and volumes are formatted into a list parallel to srects, with empty
                // strings for invalid or non-positive entries.
                for (WallRectModel sobj : srects) {
                    if (!sobj.isValid()) {
                        areaTexts.add("");
                        continue;
                    }
                    double value;
                    int type;
                    // A result measurement, when present, overrides the rectangle's own first
                    // length and measurement type.
                    if (sobj.getResultMeasurement() != null) {
                        value = sobj.getResultMeasurement().getResultValue().floatValue();
                        type = sobj.getResultMeasurement().getResultType();
                    } else {
                        value = sobj.getMeasureLength1();
                        type = sobj.getMeasurementType();
                    }
                    String strText;
                    if (value > 0) {
                        // Types 2 and 10 are treated as areas with a squared exponent; every other
                        // type is treated as a volume with a cubed exponent.
                        String tExp = type != 2 && type != 10 ? "³" : "²";
                        // Areas with the Taiwanese foot display unit are formatted with the final
                        // flag false and suffixed with "坪". All other values get the unit and
                        // exponent.
                        if (type != 2 && type != 10 || !exportSettings.getUnit().getDisplayName(context).equals(context.getString(R.string.taiwanese_foot))) {
                            strText = appSettings.getFormattedUnitValueAreaAndVolume(value, true, true, exportSettings, true) + tExp;
                        } else {
                            strText = appSettings.getFormattedUnitValueAreaAndVolume(value, true, true, exportSettings, false) + "坪";
                        }
                        // When the short unit name is the Taiwanese foot label, that label is
                        // removed and the exponent replaced by "坪", so no value carries both.
                        if (exportSettings.getUnit().getShortName(null).equals(context.getString(R.string.unit_taiwanese_foot))) {
                            strText = strText.replace(context.getString(R.string.unit_taiwanese_foot), "").replace(tExp, "坪");
                        }
                    } else {
                        strText = "";
                    }
                    areaTexts.add(strText);
                }
                int areaCount = areaTexts.size();
                // Area rows use the same box, separators and page counter as the length rows. The
                // type column shows the area label for volumes too.
                for (int index = 0; index < areaCount; index++) {
                    if (!areaTexts.get(index).isEmpty()) {
                        if (pageEnded && rowCount == 0) {
                            beginPageWithPdfSize(pdfPageSize, plan.getName());
                            drawText(context.getResources().getString(R.string.measurements) + ":", 85f, 23f, boschBoldFont, 4.2f, Color.BLACK);
                            rowY = 0;
                            line1Y = 0;
                            line2Y = 0;
                        }
                        float textY = rowY + 30;
                        MathUtils.CGRectMake(rect, 85f, textY, 137.7f, 5.5f);
                        paintFill.setColor(Color.BLACK);
                        pdfContext.drawRect(rect, paintFill);
                        rect.inset(0.5f, 0.5f);
                        paintFill.setColor(Color.WHITE);
                        pdfContext.drawRect(rect, paintFill);
                        path.rewind();
                        path.moveTo(128f, line1Y + 30);
                        path.lineTo(128f, line1Y + 35);
                        drawText(formatTimestamp(context, srects.get(index).getModifiedDate()), 89f, rowY + 30.5f, boschRegularFont, 3.5f, Color.BLACK);
                        path.moveTo(178f, line2Y + 30);
                        path.lineTo(178f, line2Y + 35);
                        drawText(areaTexts.get(index), 148f, textY, boschRegularFont, 3.8f, Color.BLACK);
                        drawText(context.getResources().getString(R.string.measurement_type_area), 190f, textY, boschRegularFont, 3.8f, Color.BLACK);
                        paintStroke.setColor(Color.BLACK);
                        paintStroke.setStrokeWidth(0.35f);
                        pdfContext.drawPath(path, paintStroke);
                        paintStroke.setPathEffect(null);
                        paintText.reset();
                        path.reset();
                        rowY += 5;
                        line1Y += 5;
                        line2Y += 5;
                        rowCount++;
                        if (rowCount == 30) {
                            endPage();
                            pageEnded = true;
                            rowCount = 0;
                        }
                    }
                }

                // Each angle yields three parallel texts: the angle and its two side lengths. An
                // invalid angle adds empty strings to all three so indexes stay aligned.
                for (WallDrawAngleModel sobj : sangles) {
                    if (!sobj.isValid()) {
                        angleLength1Texts.add("");
                        angleLength2Texts.add("");
                        angleTexts.add("");
                        continue;
                    }
                    double n = sobj.getMeasureLength1();
                    String length1Text;
                    if (n > 0) {
                        length1Text = String.format("%s", appSettings.getFormattedUnitValue(n, true, true, exportSettings));
                        if (exportSettings.getUnit().getShortName(null).equals(context.getString(R.string.unit_taiwanese_foot))) {
                            length1Text = length1Text.replace(context.getString(R.string.unit_taiwanese_foot), "坪");
                        }
                    } else {
                        length1Text = "";
                    }
                    n = sobj.getMeasureLength2();
                    String length2Text;
                    if (n > 0) {
                        length2Text = String.format("%s", appSettings.getFormattedUnitValue(n, true, true, exportSettings));
                        if (exportSettings.getUnit().getShortName(null).equals(context.getString(R.string.unit_taiwanese_foot))) {
                            length2Text = length2Text.replace(context.getString(R.string.unit_taiwanese_foot), "坪");
                        }
                    } else {
                        length2Text = "";
                    }
                    double measureAngle = sobj.getMeasureAngle();
                    // A zero angle prints no angle row. Otherwise the value has at most one
                    // decimal, so 90.0 prints as "90°".
                    String angleText = measureAngle == 0.0 ? "" : formatAngleValue(measureAngle) + "°";
                    angleLength1Texts.add(length1Text);
                    angleLength2Texts.add(length2Text);
                    angleTexts.add(angleText);
                }
                int angleCount = angleTexts.size();
                // For each angle the table can take up to three rows in order: the angle, then the
                // first and second lengths as distances. Each row is skipped when its text is
                // empty, and each counts toward the 30-row page limit.
                for (int index = 0; index < angleCount; index++) {
                    if (!angleTexts.get(index).isEmpty()) {
                        if (pageEnded && rowCount == 0) {
                            beginPageWithPdfSize(pdfPageSize, plan.getName());
                            drawText(context.getResources().getString(R.string.measurements) + ":", 85f, 23f, boschBoldFont, 4.2f, Color.BLACK);
                            rowY = 0;
                            line1Y = 0;
                            line2Y = 0;
                        }
                        float textY = rowY + 30;
                        MathUtils.CGRectMake(rect, 85f, textY, 137.7f, 5.5f);
                        paintFill.setColor(Color.BLACK);
                        pdfContext.drawRect(rect, paintFill);
                        rect.inset(0.5f, 0.5f);
                        paintFill.setColor(Color.WHITE);
                        pdfContext.drawRect(rect, paintFill);
                        path.rewind();
                        path.moveTo(128f, line1Y + 30);
                        path.lineTo(128f, line1Y + 35);
                        drawText(formatTimestamp(context, sangles.get(index).getModifiedDate()), 89f, rowY + 30.5f, boschRegularFont, 3.5f, Color.BLACK);
                        path.moveTo(178f, line2Y + 30);
                        path.lineTo(178f, line2Y + 35);
                        drawText(angleTexts.get(index), 148f, textY, boschRegularFont, 3.8f, Color.BLACK);
                        drawText(context.getResources().getString(R.string.measurement_type_angle), 190f, textY, boschRegularFont, 3.8f, Color.BLACK);
                        paintStroke.setColor(Color.BLACK);
                        paintStroke.setStrokeWidth(0.35f);
                        pdfContext.drawPath(path, paintStroke);
                        paintStroke.setPathEffect(null);
                        paintText.reset();
                        path.reset();
                        rowY += 5;
                        line1Y += 5;
                        line2Y += 5;
                        rowCount++;
                        if (rowCount == 30) {
                            endPage();
                            rowCount = 0;
                            pageEnded = true;
                        }
                    }
                    {
                        // The length rows carry the same timestamp as their angle.
                        if (!angleLength1Texts.get(index).isEmpty()) {
                            if (pageEnded && rowCount == 0) {
                                beginPageWithPdfSize(pdfPageSize, plan.getName());
                                drawText(context.getResources().getString(R.string.measurements) + ":", 85f, 23f, boschBoldFont, 4.2f, Color.BLACK);
                                rowY = 0;
                                line1Y = 0;
                                line2Y = 0;
                            }
                            float textY = rowY + 30;
                            MathUtils.CGRectMake(rect, 85f, textY, 137.7f, 5.5f);
                            paintFill.setColor(Color.BLACK);
                            pdfContext.drawRect(rect, paintFill);
                            rect.inset(0.5f, 0.5f);
                            paintFill.setColor(Color.WHITE);
                            pdfContext.drawRect(rect, paintFill);
                            path.rewind();
                            path.moveTo(128f, line1Y + 30);
                            path.lineTo(128f, line1Y + 35);
                            drawText(formatTimestamp(context, sangles.get(index).getModifiedDate()), 89f, rowY + 30.5f, boschRegularFont, 3.5f, Color.BLACK);
                            path.moveTo(178f, line2Y + 30);
                            path.lineTo(178f, line2Y + 35);
                            drawText(angleLength1Texts.get(index), 148f, textY, boschRegularFont, 3.8f, Color.BLACK);
                            drawText(context.getResources().getString(R.string.measurement_type_distance), 190f, textY, boschRegularFont, 3.8f, Color.BLACK);
                            paintStroke.setColor(Color.BLACK);
                            paintStroke.setStrokeWidth(0.35f);
                            pdfContext.drawPath(path, paintStroke);
                            paintStroke.setPathEffect(null);
                            paintText.reset();
                            path.reset();
                            rowY += 5;
                            line1Y += 5;
                            line2Y += 5;
                            rowCount++;
                            if (rowCount == 30) {
                                endPage();
                                pageEnded = true;
                                rowCount = 0;
                            }
                        }
                        if (!angleLength2Texts.get(index).isEmpty()) {
                            if (pageEnded && rowCount == 0) {
                                beginPageWithPdfSize(pdfPageSize, plan.getName());
                                drawText(context.getResources().getString(R.string.measurements) + ":", 85f, 23f, boschBoldFont, 4.2f, Color.BLACK);
                                rowY = 0;
                                line1Y = 0;
                                line2Y = 0;
                            }
                            float textY = rowY + 30;
                            MathUtils.CGRectMake(rect, 85f, textY, 137.7f, 5.5f);
                            paintFill.setColor(Color.BLACK);
                            pdfContext.drawRect(rect, paintFill);
                            rect.inset(0.5f, 0.5f);
                            paintFill.setColor(Color.WHITE);
                            pdfContext.drawRect(rect, paintFill);
                            path.rewind();
                            path.moveTo(128f, line1Y + 30);
                            path.lineTo(128f, line1Y + 35);
                            drawText(formatTimestamp(context, sangles.get(index).getModifiedDate()), 89f, rowY + 30.5f, boschRegularFont, 3.5f, Color.BLACK);
                            path.moveTo(178f, line2Y + 30);
                            path.lineTo(178f, line2Y + 35);
                            drawText(angleLength2Texts.get(index), 148f, textY, boschRegularFont, 3.8f, Color.BLACK);
                            drawText(context.getResources().getString(R.string.measurement_type_distance), 190f, textY, boschRegularFont, 3.8f, Color.BLACK);
                            paintStroke.setColor(Color.BLACK);
                            paintStroke.setStrokeWidth(0.35f);
                            pdfContext.drawPath(path, paintStroke);
                            paintStroke.setPathEffect(null);
                            paintText.reset();
                            path.reset();
                            rowY += 5;
                            line1Y += 5;
                            line2Y += 5;
                            rowCount++;
                            if (rowCount == 30) {
                                endPage();
                                pageEnded = true;
                                rowCount = 0;
                            }
                        }
                    }
                }
                // Closes the last table page. When the final row had just completed a 30-row page,
                // that page was already closed and this call only clears the canvas again.
                endPage();
            }

            // The plan thumbnail is stored in thumbPath for the note pages, which run after the
            // table whether or not a page was begun.
            plan.getThumbnailPath(thumbPath);

            // With no exported notes there is nothing to append. wallSideModels is never filled
            // here, so this check depends only on the three note lists.
            if (textNotes.size() == 0 && todoNotes.size() == 0 && pictureNotes.size() == 0 && wallSideModels.size() == 0) {
                return true;
            }
            // Text-note pages come before to-do pages, the order the sidebar page numbers assume.
            if (textNotes.size() > 0) {
                addTextNotePages(textNotes, thumbPath, null, plan.getName(), null, pdfPageSize, exportSettings, false, false, null, plan, true);
            }
            if (todoNotes.size() > 0) {
                addTodoNotePages(todoNotes, thumbPath, null, plan.getName(), null, pdfPageSize, exportSettings, false, false, null, plan, true);
            }
            return true;
        }
        return false;

    }

    /**
     * Formats a date as day/month/two-digit year, then the localized "at" word, then the time.
     * English uses a 12-hour clock with AM/PM and other languages a 24-hour clock. Only the
     * language of the resource configuration is used, and it falls back to English when empty.
     */
    public static String formatTimestamp(Context context, Date date) {
        // The language is read from the app resources' configuration rather than from
        // Locale.getDefault().
        String language = context.getResources().getConfiguration().locale.getLanguage();
        if (language != null && !language.equals("")) {
            mLocale = new Locale(language);
        } else {
            mLocale = new Locale("en");
        }
        // The date pattern is the same for every language; only the time pattern changes.
        String pattern = "dd/MM/yy";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, mLocale);
        String date1 = simpleDateFormat.format(date);
        if (mLocale.getLanguage().equalsIgnoreCase("en")) {
            simpleDateFormat = new SimpleDateFormat("hh:mm a", mLocale);
        } else {
            simpleDateFormat = new SimpleDateFormat("HH:mm", mLocale);
        }

        String time1 = simpleDateFormat.format(date);
        return date1 + " " + context.getResources().getString(R.string.at) + " " + time1;
    }

    /**
     * Creates the list on first access, so callers never receive null.
     */
    public List<Measurement> getMeasurements() {
        if (this.mMeasurements == null) {
            this.mMeasurements = new ArrayList<Measurement>();
        }
        return mMeasurements;
    }

    /**
     * Counts the table rows addPictureplan will draw: non-empty length texts, non-empty area
     * texts, and for each angle up to three rows. The caller divides this by 30 to predict how
     * many extra table pages the sidebar page numbers must skip.
     */
    private int calcluatemeaurements (PictureModel model,  ExportSettings exportSettings) {
        List<String> texts = new ArrayList<>();
        List<String> area_texts = new ArrayList<>();
        List<String> angle_texts = new ArrayList<String>();
        List<String> angle_texts_Length1 = new ArrayList<String>();
        List<String> angle_texts_Length2 = new ArrayList<String>();
        int measurement_Count = 0;

        // The same merged and sorted lists as the table are built here, so the count follows the
        // same entries.
        List<WallLineModel> slines = model.getAllWallLines();
        List<WallLineModel> lines=model.getInsertWallLines();

        List<WallRectModel> srects = model.getAllWallRects();
        List<WallRectModel> rects=model.getInsertWallRects();

        List<WallDrawAngleModel> sangles = model.getAllWallAngles();
        List<WallDrawAngleModel> angles=model.getInsertWallAngles();


        // The inserted items are appended to the list returned by the model before sorting, just
        // as in addPictureplan.
        if(lines.size()>0){
            slines.addAll(lines);
        }

        Collections.sort(slines);
        if(rects.size()>0){
            srects.addAll(rects);
        }

        Collections.sort(srects);
        if(angles.size()>0){
            sangles.addAll(angles);
        }

        Collections.sort(sangles);



        // Invalid lines are skipped instead of getting placeholders, since only the count matters
        // here.
        for (WallLineModel sline : slines) {
            if (!sline.isValid()) {
                continue;
            }
            double n = sline.getMeasureLength1();
            String displayText = "";
            if (n > 0) {
                displayText = String.format("%s", appSettings.getFormattedUnitValue(n, true, true,  exportSettings));
            }
            texts.add(displayText);
        }
        if (texts.size() > 0) {
            for (String s : texts) {
                if(!s.isEmpty()) {
                    measurement_Count++;
                }
            }
        }
        // Any positive area or volume counts as one row, whatever unit text it would get.
        for (WallRectModel sobj : srects) {
            if (!sobj.isValid()) {
                continue;
            }

            String tExp = "";

            double value;
            int type;
            if (sobj.getResultMeasurement() != null) {
                value = sobj.getResultMeasurement().getResultValue().floatValue();
                type = sobj.getResultMeasurement().getResultType();
            } else {
                value = sobj.getMeasureLength1();
                type = sobj.getMeasurementType();
            }


            if (value > 0) {
                if (type == 2) {
                    tExp = "²";
                } else if (type == 10) {
                    tExp = "²";
                } else {
                    tExp = "³";
                }

                String strText;

                // Unlike the table, this test uses the app's unit rather than the export unit. The
                // text is still non-empty for any positive value, so the count does not depend on
                // this choice.
                if ((type == 2 || type == 10) && appSettings.getUnit().getDisplayName(context).equals(context.getString(R.string.taiwanese_foot))) {
                    strText = appSettings.getFormattedUnitValueAreaAndVolume(value, false, true, exportSettings, false) + "坪";
                } else {
                    strText = appSettings.getFormattedUnitValueAreaAndVolume(value, true, true, exportSettings, true) + tExp;
                }

                area_texts.add(strText);
            } else {
                area_texts.add("");
            }
        }
        if (area_texts.size() > 0) {
            for (String sobj : area_texts) {
                if(!sobj.isEmpty()) {
                    measurement_Count++;
                }
            }

        }
        // Each valid angle adds three texts. The angle text is empty when the angle is 0, and each
        // length text is empty when that length is not positive.
        for (WallDrawAngleModel sobj : sangles) {
            if (!sobj.isValid()) {
                continue;
            }

            String displayText = "";
            double n = sobj.getMeasureLength1();
            if (n > 0) {
                displayText = String.format("%s", appSettings.getFormattedUnitValue(n, true, true, exportSettings));
            }
            angle_texts_Length1.add(displayText);

            n = sobj.getMeasureLength2();
            if (n > 0) {
                displayText = String.format("%s", appSettings.getFormattedUnitValue(n, true, true,  exportSettings));
            } else {
                displayText = "";
            }
            angle_texts_Length2.add(displayText);

            double measureAngle = sobj.getMeasureAngle();
            if (measureAngle == 0.0) {
                displayText = "";
            } else {
                displayText = formatAngleValue(measureAngle) + "°";
            }
            angle_texts.add(displayText);



        }
        // Each non-empty text of the three parallel lists counts as one row, matching the
        // up-to-three rows per angle in the table.
        int length = angle_texts.size();
        if (sangles != null)
            for (int j = 0; j < length; j++) {
                if(!angle_texts.get(j).isEmpty()) {
                    measurement_Count++;
                }
                if(!angle_texts_Length1.get(j).isEmpty()) {
                    measurement_Count++;
                }
                if(!angle_texts_Length2.get(j).isEmpty()) {
                    measurement_Count++;
                }


            }
        return measurement_Count;
    }

    /**
     * Formats an angle in the default locale with at most one decimal, at least one integer digit
     * and no grouping: 0.5 becomes "0.5" and 1234.0 becomes "1234".
     */
    private String formatAngleValue(double value) {
        NumberFormat fmt = NumberFormat.getInstance(Locale.getDefault());
        fmt.setMaximumFractionDigits(1);
        fmt.setGroupingUsed(false);
        fmt.setMinimumIntegerDigits(1);
        return fmt.format(value);
    }
    /**
     * Shortens a string to a maximum length and appends "..." unless it is strictly shorter. "ab"
     * with 3 stays "ab", while both "abc" and "abcd" with 3 become "abc...". A null or empty input
     * is returned as is.
     */
    public String returnAllowedSubstring(String inputString, int maximumNumberOfCharacters) {
        String returnString = inputString;
        boolean appendDots = true;
        if (!TextUtils.isEmpty(inputString)) {
            int length = inputString.length();
            // Only a strictly shorter string avoids the dots, because the length is compared with
            // "<", not "<=".
            if (length < maximumNumberOfCharacters) {
                appendDots = false;
                maximumNumberOfCharacters = length;
            }
            returnString = inputString.substring(0, maximumNumberOfCharacters);
            if (appendDots) {
                returnString = returnString.concat("...");
            }
        }
        return returnString;
    }

    /**
     * Exports a floor plan: one page with the plan scaled to a standard ratio and centred, a scale
     * bar and the note sidebar. It then appends text-note pages, to-do pages and one page per
     * selected wall side. Returns false for a null plan or a plan without walls.
     */
    protected boolean addPlanPage(PlanModel plan, PdfPageSize pdfPageSize, ExportSettings exportSettings, float screenScale) {

        boolean bTextNotes = exportSettings.isExportNotes();
        boolean bTodoNotes = exportSettings.isExportTodos();
        boolean bPictureNotes = exportSettings.isExportPictures();
        // Wall sides with objects are exported only when this setting is on and the plan is not a
        // quick sketch.
        boolean addWalls = exportSettings.isExportWallsWithObjects();

        final ArrayList<NoteModel> textNotes = new ArrayList<>();
        final ArrayList<NoteModel> todoNotes = new ArrayList<>();
        final ArrayList<NoteModel> pictureNotes = new ArrayList<>();
        final ArrayList<WallSideModel> wallSideModels = new ArrayList<>();

        if (plan != null) {
            for (NoteModel noteModel : plan.getAllNotes()) {
                if (noteModel.getNoteType() == NoteType.Text) {
                    if (bTextNotes) {
                        textNotes.add(noteModel);
                    }
                } else if (noteModel.getNoteType() == NoteType.Todos) {
                    if (bTodoNotes) {
                        todoNotes.add(noteModel);
                    }
                } else if (noteModel.getNoteType() == NoteType.Image) {
                    if (bPictureNotes) {
                        pictureNotes.add(noteModel);
                    }
                }
            }


            // A side is added when it has objects and walls-with-objects export applies, or when
            // any note type is exported and that side has notes.
            for (WallModel wallModel : plan.getAllWalls()) {
                if ((!plan.isQuickSketch() && addWalls && (wallModel.hasObjectsOnWallSide(WallSideSelection.First))) ||
                        ((bTextNotes || bTodoNotes || bPictureNotes) && (wallModel.hasNotesOnWallSide(WallSideSelection.First)))
                        ) {
                    wallSideModels.add(new WallSideModel(plan, wallModel, WallSideSelection.First));
                }

                if ((!plan.isQuickSketch() && addWalls && (wallModel.hasObjectsOnWallSide(WallSideSelection.Second))) ||
                        ((bTextNotes || bTodoNotes || bPictureNotes) && (wallModel.hasNotesOnWallSide(WallSideSelection.Second)))
                        ) {
                    wallSideModels.add(new WallSideModel(plan, wallModel, WallSideSelection.Second));
                }
            }

            boolean hasWalls = plan.hasWalls();

            if (hasWalls) {

                // The page file name joins the selected project's name and the plan name with an
                // underscore.
                if (beginPageWithPdfSize(pdfPageSize, getCurrentProject().getName() + "_" + plan.getName())) {

                    // Drawing frame: the content area minus 6 mm on each side, 277 × 173 mm on A4.
                    CGSize scaledSize = CGSize.Make(sizeInfo.widthInMM - 2 * 6, sizeInfo.heightInMM - headerHeightInMM - 2 * 6);

                    planBounds = plan.getBoundsWithExportSettings(exportSettings);

                    // The needed ratio is plan units per frame millimetre in the limiting
                    // direction. A plan 8000 × 5000 in a 277 × 173 frame gives about 28.9 in both
                    // directions, which falls into the 1:50 band.
                    double rx = planBounds.width() / scaledSize.getWidth();
                    double ry = planBounds.height() / scaledSize.getHeight();

                    double r = Math.max(rx, ry);
                    // The band lookup rounds up to 10, 25, 50, 100, 150 or 200. Any ratio above
                    // 150 maps to 200.
                    Scale scale = sizeInfo.scaleFromScaleRatio((float) r, 1);

                    Typeface font = boschRegularFont;
                    String scaleText = String.format(Locale.US, "1 : %d  (%s %s)", (int) scale.ratio, sizeInfo.name, getString(R.string.print));

                    drawText(getString(R.string.drawing) + ":", 4.9f, 2.1f, font, 4.2f, Color.BLACK);
                    drawText(getString(R.string.scale_ratio) + ":", 4.9f, 7.1f, font, 4.2f, Color.BLACK);
                    drawText(plan.getName(), 29.6f, 2.1f, font, 4.2f, Color.BLACK);
                    drawText(scaleText, 29.6f, 7.1f, font, 4.2f, Color.BLACK);
                    if (debug) {
                        path.rewind();
                        int x = 0;
                        while (x <= sizeInfo.widthInMM) {
                            boolean bigtick = x % 10 == 0;
                            path.moveTo(x, 17.5f);
                            path.lineTo(x, bigtick ? 18.9f : 18.3f);
                            x++;
                        }
                        paintStroke.setColor(Color.BLACK);
                        paintStroke.setStrokeWidth(0.18f);
                        pdfContext.drawPath(path, paintStroke);

                        paintStroke.setColor(0xffa0a0a0);
                        paintStroke.setStrokeWidth(0.09f);
                        MathUtils.CGRectMake(rect, 0, headerHeightInMM, sizeInfo.widthInMM, sizeInfo.heightInMM - headerHeightInMM);
                        pdfContext.drawRect(rect, paintStroke);

                        paintStroke.setColor(0xFFA0A0A0);
                        paintStroke.setStrokeWidth(0.09f);
                        MathUtils.CGRectMake(rect, 6.0, 23.0, scaledSize.getWidth(), scaledSize.getHeight());
                        pdfContext.drawRect(rect, paintStroke);
                    }

                    paintStroke.setStrokeWidth(0.09f);

                    paintFill.setColor(0xFF606060);
                    paintStroke.setColor(0xFF606060);
                    MathUtils.CGRectMake(rect, 0, sizeInfo.heightInMM - 2.5f, scale.width * 3f, 2.5f);
                    pdfContext.drawRect(rect, paintStroke);
                    MathUtils.CGRectMake(rect, 0, sizeInfo.heightInMM - 2.5f, scale.width, 2.5f);
                    pdfContext.drawRect(rect, paintFill);
                    MathUtils.CGRectMake(rect, scale.width * 2, sizeInfo.heightInMM - 2.5f, scale.width, 2.5f);
                    pdfContext.drawRect(rect, paintFill);

                    // The scale bar captions use the same unit table as picture plans, at fixed x
                    // positions.
                    if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.meter))) {
                        drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("1" + getString(R.string.unit_m), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("2" + getString(R.string.unit_m), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.millimeter))) {
                        drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("1000" + getString(R.string.mm), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("2000" + getString(R.string.mm), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.centimeter))) {
                        drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("100" + getString(R.string.unit_cm), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("200" + getString(R.string.unit_cm), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.foot))) {
                        drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("5" + getString(R.string.unit_ft), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("10" + getString(R.string.unit_ft), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.inch))) {
                        drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("50" + getString(R.string.unit_in), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("100" + getString(R.string.unit_in), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.foot_inch_fractions))) {
                        drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("5" + getString(R.string.unit_ft), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("10" + getString(R.string.unit_ft), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.inch_fractions))) {
                        drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("50" + getString(R.string.unit_in), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("100"+ getString(R.string.unit_in), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.yards))) {
                        drawText("0", 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("1" + getString(R.string.unit_yd), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("2" + getString(R.string.unit_yd), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    } else if ((String.valueOf(exportSettings.getUnit())).equals(getString(R.string.taiwanese_foot))) {
                        drawText("0" + getString(R.string.unit_taiwanese_foot), 2f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("5" + getString(R.string.unit_taiwanese_foot), 58f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                        drawText("10" + getString(R.string.unit_taiwanese_foot), 115f, sizeInfo.heightInMM - 5.5f, boschRegularFont, 2f, 0xFF606060);
                    }

                    // Sidebar anchor and counts as on picture-plan pages.
                    float offsetRight = sizeInfo.widthInMM - 15;
                    float offsetTop = sizeInfo.heightInMM - 10.1f;
                    float badgePosY;
                    int textSize = 0;
                    int todoSize = 0;
                    int pictureSize = 0;
                    for (NoteModel noteModel : plan.getAllNotes()) {
                        if (noteModel.getNoteType() == NoteType.Image) {
                            pictureSize++;
                        } else if (noteModel.getNoteType() == NoteType.Todos) {
                            todoSize++;
                        } else if (noteModel.getNoteType() == NoteType.Text) {
                            textSize++;
                        }
                    }

                    //  Pdf Todos
                    boolean hasTodos = false;
                    for (int i = 0; i < todoNotes.size(); i++) {
                        if (( todoNotes.get(i).getTodos()) != null && ( todoNotes.get(i).getTodos()).size() > 0) {
                            if (( todoNotes.get(i).getTodos().get(0)).getText().length() > 0) {
                                hasTodos = true;
                                break;
                            }
                        }
                    }

                    //pdf TextNotes
                    boolean hasTextNotes = false;
                    for (int i = 0; i < textNotes.size(); i++) {
                        if (( textNotes.get(i).getNoteElements()) != null && ( textNotes.get(i).getNoteElements()).size() > 0) {
                            if (( textNotes.get(i).getNoteElements().get(0)).hasImage() || (( textNotes.get(i).getNoteElements().get(0)).getElementText()).length() > 0) {
                                hasTextNotes = true;
                                break;
                            }
                        }
                    }

                    if ((hasTodos || hasTextNotes) && (( exportSettings.isExportPictures() && pictureSize > 0) || (exportSettings.isExportTodos() && todoSize > 0) || ( exportSettings.isExportNotes() && textSize > 0))) {
                        path.rewind();
                        if (textSize > 0 && todoSize > 0) {
                            MathUtils.CGRectMake(rect, offsetRight - 40, offsetTop - 50, 55.7f, 35.5f);
                        } else if (todoSize > 0 || textSize > 0) {
                            MathUtils.CGRectMake(rect, offsetRight - 40, offsetTop - 35, 55.7f, 15.5f);
                        }
                        paintFill.setColor(0xFFD2DDE5);
                        pdfContext.drawRect(rect, paintFill);
                        rect.inset(1.5f, 1.5f);
                        paintFill.setColor(0xFFffffff);
                        pdfContext.drawRect(rect, paintFill);


                        badgePosY = offsetTop - 25;

                        if (hasTodos && exportSettings.isExportTodos() && todoSize > 0) {

                            int textPages = 0;
                            if (hasTextNotes && textSize > 0) {
                                // Dry run of the text-note layout, so the to-do page reference can
                                // skip the text-note pages.
                                textPages = calculateTextNotePagesSize(textNotes, thumbPath, null, plan.getName(), null, pdfPageSize, exportSettings);
                            }

                            badgePosY = drawPDFLabel(getString(R.string.to_dos), todoSize, boschTodoNoteColor, offsetRight - 30, badgePosY);

                            if (textSize > 0) {
                                path.moveTo(offsetRight - 35, badgePosY + 10);
                                path.lineTo(offsetRight + 10, badgePosY + 10);
                            }

                            // The to-do page number is the page after this one plus the text-note
                            // pages. Example: pageNo 1 and 3 text-note pages give Page 5.
                            drawPageNumberText(String.valueOf(getString(R.string.page) + " " + (pageNo + 1 + textPages)), boschTextNoteColor, offsetRight + 2, badgePosY + 8);

                            if (hasTodos) {
                                calculateTodoNotePagessize(todoNotes, plan.getName(), exportSettings);
                            }

                        }

                        if (hasTextNotes && exportSettings.isExportNotes() && textSize > 0) {
                            float labelPosY = drawPDFLabel(getString(R.string.note), textSize, boschTextNoteColor, offsetRight - 30, badgePosY);
                            if (todoSize > 0) {
                                path.moveTo(offsetRight - 35, labelPosY + 10);
                                path.lineTo(offsetRight + 10, labelPosY + 10);
                            }
                            // Text notes start on the page directly after the plan page.
                            drawPageNumberText(String.valueOf(getString(R.string.page) + " " + (pageNo + 1)), boschTextNoteColor, offsetRight + 2, labelPosY + 8);
                        }

                        paintStroke.setPathEffect(dashPathEffect);
                        paintStroke.setColor(0xFFD2DDE5);
                        paintStroke.setStrokeWidth(0.55f);
                        pdfContext.drawPath(path, paintStroke);
                        paintStroke.setPathEffect(null);

                    }

                    // The plan view draws off-screen at 6 times the frame size in millimetres, so
                    // the 0.1 canvas scale below, with the other factors of the plan-view
                    // transform, maps it onto the page.
                    this.planView.setDeviceScreenScale(screenScale);
                    this.planView.setSize((float)scaledSize.getWidth()*6, (float)scaledSize.getHeight()*6);
                    this.planView.setPlan(plan);
                    this.planView.setExportSettings(exportSettings);
                    this.planView.setDisplayMode(DisplayMode.Export);
                    this.planView.setActionMode(PlanActionMode.Draw);

                    // center the plan bounds in the drawing area
                    this.sc = 6f / scale.ratio;
                    // The offsets centre the plan bounds in the frame, measured in plan units, and
                    // then convert by sc. Example: ratio 50, frame width 277 → 13850 units; bounds
                    // left 0 and width 8000 give (13850 − 8000) / 2 = 2925 units, and × 0.12 = 351
                    // view units.
                    this.dx = (float) ((-planBounds.left + (scaledSize.getWidth() * scale.ratio - planBounds.width()) / 2.0)) * this.sc;
                    this.dy = (float) ((-planBounds.top + (scaledSize.getHeight() * scale.ratio - planBounds.height()) / 2.0)) * this.sc;

                    // The view combines the computed scale with its own screen scale and adds
                    // fixed offsets to the centring values.
                    this.planView.setTranslation(this.sc * planView.getScreenScale(), this.dx + 240f, this.dy + 120f);

                    // The canvas is turned a quarter turn counter-clockwise and moved so the frame
                    // lands in the content area. The clip in that rotated space keeps the plan
                    // inside the 277 × 173 mm frame.
                    pdfContext.rotate(-90);
                    pdfContext.translate(-214, 41);
                    pdfContext.clipRect(MathUtils.CGRectMake(rect, 0,0, scaledSize.getWidth(), scaledSize.getHeight()));
                    pdfContext.scale(0.1f,0.1f);

                    // drawPlan paints the plan with the export display and draw modes set above.
                    this.planView.drawPlan(pdfContext);
                    // The plan page is closed before any note page begins, so their page numbers
                    // follow it directly.
                    endPage();

                    // Without exported notes or wall sides, the export ends after the plan page.
                    if (textNotes.size() == 0 && todoNotes.size() == 0 && pictureNotes.size() == 0 && wallSideModels.size() == 0) {

                        return true;
                    }
                    // The thumbnail path is filled before the note pages, which receive it.
                    plan.getThumbnailPath(thumbPath);

                        if (textNotes.size() > 0) {
                            addTextNotePages(textNotes, thumbPath, null, plan.getName(), null, pdfPageSize, exportSettings, false, false, null, null,false);
                        }
                        if (todoNotes.size() > 0) {
                            addTodoNotePages(todoNotes, thumbPath, null, plan.getName(), null, pdfPageSize, exportSettings, false, false, null, null,false);
                        }

                    // Each selected wall side gets its slope model linked and refreshed, then its
                    // own page. With the wall-note flag false, no note pages follow it.
                    for (WallSideModel wallSideModel : wallSideModels) {
                        wallSideModel.getSlopeModel().setWallSideModel(wallSideModel);
                        wallSideModel.getSlopeModel().updateWithWallSideModel(wallSideModel);
                        addWallSidePage(wallSideModel, thumbPath, pdfPageSize, exportSettings, false);
                    }

                    return true;
                }
                // Returns true even when the plan page could not be begun, as long as the plan has
                // walls.
                return true;
            }
        }
        return false;

    }

    /**
     * Looks up the project selected in the app through the project manager on every call and keeps
     * it in projectNameModel. It is used to build page file names.
     */
    public ProjectModel getCurrentProject() {
        projectNameModel = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                .getProjectById(MeasuringMasterApp.getSelectedprojID());
        return projectNameModel;
    }

    /**
     * Draws the icon, the mode name and the main value for a thermal measurement at fixed
     * positions (icon at 88, 60; text at x 101 and 161), and returns the mode name. A null
     * measurement draws nothing and returns the user-mode label.
     */
    private String getMeasurementModeInfo(ThermoMeasurement measurement, ThermoMeasurementUnit unit, int textColor) {
        String modeName = getString(R.string.measurement_mode_user_mode);
        if (measurement != null) {
            Bitmap icon;
            // Mode 0 shows the average surface temperature, 1 the thermal bridge delta, 2 the dew
            // point delta, and any other mode the average temperature under the user-mode label.
            switch (measurement.getMeasMode()) {
                case 0:
                    icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_surfaceir_temp_big);
                    pdfContext.drawBitmap(icon, null, MathUtils.CGRectMake(88f, 60f, 10f, 10f), paintFill);
                    modeName = getString(R.string.surface_temp);
                    drawText(modeName + " : ", 101f, 62f, boschRegularFont, 4f, textColor);
                    drawText(String.valueOf(AppSettings.formatThermoMeasurement(measurement.getTempIRAvg().floatValue(),
                            unit, context, false, true) + addUnit(unit)), 161f, 62f, boschRegularFont, 4f, textColor);
                    break;
                case 1:
                    // The thermal bridge and dew point icons are chosen by the measurement's
                    // colour key, so the icon shows the warning level.
                    icon = BitmapFactory.decodeResource(context.getResources(), getMeasurementWaringThermalBridgeMode(measurement));
                    pdfContext.drawBitmap(icon, null, MathUtils.CGRectMake(88f, 60f, 10f, 10f), paintFill);
                    modeName = getString(R.string.measurement_mode_thermal_bridge);
                    // The thermal bridge delta is formatted with the fourth flag true, unlike the
                    // other modes.
                    drawText(modeName + " : ", 101f, 62f, boschRegularFont, 4f, textColor);
                    drawText(String.valueOf(AppSettings.formatThermoMeasurement(measurement.getDeltaThermalBridge().floatValue(),
                            unit, context, true, true) + addUnit(unit)), 161f, 62f, boschRegularFont, 4f, textColor);
                    break;
                case 2:
                    icon = BitmapFactory.decodeResource(context.getResources(), getMeasurementWaringDewPointMode(measurement));
                    pdfContext.drawBitmap(icon, null, MathUtils.CGRectMake(88f, 60f, 10f, 10f), paintFill);
                    modeName = getString(R.string.measurement_mode_dew_point);
                    drawText(modeName + " : ", 101f, 62f, boschRegularFont, 4f, textColor);
                    // The dew point delta is shown as an absolute value.
                    drawText(String.valueOf(AppSettings.formatThermoMeasurement(Math.abs(measurement.getDeltaDewPoint().floatValue()),
                            unit, context, false, true) + addUnit(unit)), 161f, 62f, boschRegularFont, 4f, textColor);
                    break;
                default:
                    icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_surfaceir_temp_big);
                    pdfContext.drawBitmap(icon, null, MathUtils.CGRectMake(88f, 60f, 10f, 10f), paintFill);
                    modeName = getString(R.string.measurement_mode_user_mode);
                    drawText(modeName + " : ", 101f, 62f, boschRegularFont, 4f, textColor);
                    drawText(String.valueOf(AppSettings.formatThermoMeasurement(measurement.getTempIRAvg().floatValue(),
                            unit, context, false, true) + addUnit(unit)), 161f, 62f, boschRegularFont, 4f, textColor);
                    break;
            }
        }
        return modeName;
    }

    /**
     * Maps a measurement's colour key to the matching dew point icon. Keys other than green,
     * orange or red keep the plain icon, and a null measurement gives 0, which is not a resource
     * id.
     */
    private int getMeasurementWaringDewPointMode(ThermoMeasurement measurement) {
        int result = R.drawable.icon_dew_point_big;
        if (measurement != null) {
            switch (measurement.colorKeyForMeasurement()) {
                case GISMeasurementColorGreen:
                    result = R.drawable.icon_dew_point_delta_green_big;
                    break;
                case GISMeasurementColorOrange:
                    result = R.drawable.icon_dew_point_delta_orange_big;
                    break;
                case GISMeasurementColorRed:
                    result = R.drawable.icon_dew_point_delta_red_big;
                    break;
                default:
                    break;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Maps the colour key to the thermal leak icon of the same colour, with the same fallbacks as
     * the dew point mapping.
     */
    private int getMeasurementWaringThermalBridgeMode(ThermoMeasurement measurement) {
        int result = R.drawable.icon_thermal_leak_big;
        if (measurement != null) {
            switch (measurement.colorKeyForMeasurement()) {
                case GISMeasurementColorGreen:
                    result = R.drawable.icon_thermal_leak_green_big;
                    break;
                case GISMeasurementColorOrange:
                    result = R.drawable.icon_thermal_leak_orange_big;
                    break;
                case GISMeasurementColorRed:
                    result = R.drawable.icon_thermal_leak_red_big;
                    break;
                default:
                    break;
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Returns a leading space plus the localized symbol for Celsius or Fahrenheit, and an empty
     * string for any other unit or null.
     */
    private String addUnit(ThermoMeasurementUnit unit) {
        if (unit != null) {
            switch (unit) {
                case CELSIUS:
                    return " " + getString(R.string.unit_degreeC);
                case FAHRENHEIT:
                    return " " + getString(R.string.unit_degreeF);
                default:
                    break;
            }
        }
        return "";
    }

    /**
     * Draws the material calculation tables: a total-area section for the floor and wall entries,
     * a section listing single rooms in alternating row colours, and an objects list for sockets,
     * windows, doors and stairs. The two lists are parallel: label k describes value k, so the
     * label list must be at least as long as the value list. Split-screen exports use different
     * offsets and a single-room heading drawn up front.
     */
    protected boolean addMaterialcalculator(PdfPageSize pdfPageSize, ExportSettings settings, float screenScale, ArrayList<String> materialtotalvalues, ArrayList<String>  measuring_materialvalues, ArrayList<String> materialdoorstairswindow_values,boolean measuringmaterial_splitscreen) {
        // m is the running row offset in millimetres for room rows. It grows by 7 mm per room row
        // and is set to 5 on each new page.
        int m=0;
        if(measuringmaterial_splitscreen == false){
            // The page is named after the project plus the localized material-calculation title.
            // It has the standard header but no drawing label.
            if(createEmptyPage(pdfPageSize,getCurrentProject().getName() + "_" + getString(R.string.material_calcualtion))){
                if (materialtotalvalues != null) {
                    // count counts table entries toward the 27-entry page limit; val is the y of
                    // the current section; startY tracks the value text y for room rows. The two
                    // flags record whether the total and single-room headings have been drawn.
                    int count = 0;
                    float val = 20.0f;
                    int singleroomflag = 0;
                    int wallfloorflag = 0;
                    float startY = 7.5f;

                    for (int k = 0; k < materialtotalvalues.size(); k++) {


                        // Floor and wall labels form the total-area section. Its heading is drawn
                        // once at y = 20, and val then moves past it to 30.
                        if (measuring_materialvalues.get(k) == context.getString(R.string.floor) || measuring_materialvalues.get(k) == context.getString(R.string.wall)) {

                            if(wallfloorflag == 0){
                                drawMeasurements(context.getResources().getString(R.string.material_total_area), boschTextNoteColor, val);
                                val = val + 10f;
                                count++;
                                wallfloorflag = 1;
                            }

                            // The floor row always sits at a fixed y of 20 (bar from 26 to 34,
                            // value at 27), and val advances 12 mm. Flag value 2 tells a later
                            // wall entry that a floor row exists.
                            if (measuring_materialvalues.get(k) == context.getString(R.string.floor)){
                                drawMeasurementsHeaders(measuring_materialvalues.get(k),boschGreylightColor,10,20f);
                                drawText(materialtotalvalues.get(k), 235, 27, boschRegularFont, 3.8f , Color.BLACK);
                                val = val + 12f;
                                count++;
                                wallfloorflag = 2;
                            }
                            // After a floor row, the wall row goes one row lower (bar from 33,
                            // value at 34). Without a floor, the wall takes the floor's slot at y
                            // = 20.
                            if(wallfloorflag == 2){
                                if (measuring_materialvalues.get(k) == context.getString(R.string.wall)) {
                                    drawMeasurementsHeaders(measuring_materialvalues.get(k), boschBlueLightColor, 10, 27f);
                                    drawText(materialtotalvalues.get(k), 235, 34, boschRegularFont, 3.8f, Color.BLACK);
                                    val = val + 7f;
                                    count++;
                                }
                            }else{
                                if (measuring_materialvalues.get(k) == context.getString(R.string.wall)) {
                                    drawMeasurementsHeaders(measuring_materialvalues.get(k), boschGreylightColor, 10, 20f);
                                    drawText(materialtotalvalues.get(k), 235, 27, boschRegularFont, 3.8f, Color.BLACK);
                                    val = val + 12f;
                                    count++;
                                }
                            }

                        }

                        // single rooms only: skip objects, floor and wall entries
                        if (k % 2 == 0) {
                            // Even indexes get grey bars and odd indexes light blue, giving
                            // alternating stripes.
                            if (measuring_materialvalues.get(k) == context.getResources().getString(R.string.sockets) || (measuring_materialvalues.get(k) == context.getResources().getString(R.string.door) || measuring_materialvalues.get(k) == context.getResources().getString(R.string.window) || measuring_materialvalues.get(k) == context.getString(R.string.floor) || measuring_materialvalues.get(k) == context.getString(R.string.wall) || measuring_materialvalues.get(k) == context.getString(R.string.stairs))) {

                            } else {
                                // The single-room heading is drawn once, at the current val. After
                                // a floor and a wall on the first page, val is 20 + 10 + 12 + 7 =
                                // 49.
                                if(singleroomflag == 0){
                                    drawMeasurements(context.getResources().getString(R.string.material_single_room_area), boschTextNoteColor, val);
                                    singleroomflag = 1;
                                }
                                // Room bar at m + val + 6 and value text at startY + val. With val
                                // 49 the first room's bar starts at 55 and its value at 56.5; each
                                // later room is 7 mm lower. Labels are cut to 90 characters.
                                drawMeasurementsHeaders(truncate(measuring_materialvalues.get(k), 90), boschGreylightColor, 10, m + val);
                                drawText(materialtotalvalues.get(k), 235, startY + val, boschRegularFont, 3.8f, Color.BLACK);
                                m += 7;
                                startY = startY + 7f;
                                paintText.reset();
                                path.reset();
                            }
                        } else {
                            if (measuring_materialvalues.get(k) == context.getResources().getString(R.string.sockets) || (measuring_materialvalues.get(k) == context.getResources().getString(R.string.door) || measuring_materialvalues.get(k) == context.getResources().getString(R.string.window) || measuring_materialvalues.get(k) == context.getString(R.string.floor) || measuring_materialvalues.get(k) == context.getString(R.string.wall) || measuring_materialvalues.get(k) == context.getString(R.string.stairs))) {

                            } else {
                                if(singleroomflag == 0){
                                    drawMeasurements(context.getResources().getString(R.string.material_single_room_area), boschTextNoteColor, val);
                                    singleroomflag = 1;
                                }
                                drawMeasurementsHeaders(truncate(measuring_materialvalues.get(k), 90), boschBlueLightColor, 10, m + val);
                                drawText(materialtotalvalues.get(k), 235, startY + val, boschRegularFont, 3.8f, Color.BLACK);
                                m += 7;
                                startY = startY + 7f;
                                paintText.reset();
                                path.reset();
                            }
                        }
                        // Every entry counts toward the limit, including those not drawn, and
                        // floor and wall entries also counted extra above. At 27, a new page
                        // begins and rows restart at val 10 with m 5, so the next room bar starts
                        // at y 21.
                        count++;
                        if(count == 27){
                            endPage();
                            createEmptyPage(pdfPageSize,getCurrentProject().getName() + "_" + getString(R.string.material_calcualtion));
                            val = 10f;
                            m = 5;
                            count = 0;
                            startY = 11f;
                        }
                    }

                    // After all rooms, the objects list starts 15 mm below the last room position,
                    // with its heading at m + val + 15. Its rows use the same alternating colours
                    // and no page limit.
                    boolean wallsObjectsFlag = false;
                    int wallStartPointY = 15;
                    for (int i = 0; i < materialtotalvalues.size(); i++) {
                        if (measuring_materialvalues.get(i) == context.getString(R.string.sockets) || measuring_materialvalues.get(i) == context.getString(R.string.window) || measuring_materialvalues.get(i) == context.getString(R.string.door) ||measuring_materialvalues.get(i) == context.getString(R.string.stairs) ) {
                            if(wallsObjectsFlag == false){
                                drawMeasurements(context.getResources().getString(R.string.material_objects_list), boschTextNoteColor, m+val+wallStartPointY);
                                wallsObjectsFlag = true;
                            }
                            if (i % 2 == 0) {
                                drawMeasurementsHeaders(measuring_materialvalues.get(i), boschGreylightColor, 10, m + val + wallStartPointY);
                                // The last character of each object value is dropped before
                                // printing, so each object value must be at least one character
                                // long.
                                drawText(materialtotalvalues.get(i).substring(0, materialtotalvalues.get(i).length() - 1), 235, m + val + wallStartPointY + 7f, boschRegularFont, 3.8f, Color.BLACK);
                                wallStartPointY +=7;
                            }else{
                                drawMeasurementsHeaders(measuring_materialvalues.get(i), boschBlueLightColor, 10, val + m + wallStartPointY);
                                drawText(materialtotalvalues.get(i).substring(0, materialtotalvalues.get(i).length() - 1), 235, m + val + wallStartPointY + 7f, boschRegularFont, 3.8f, Color.BLACK);
                                wallStartPointY +=7;
                            }
                        }


                    }
                }
            }
            // Ends the last page, whether or not the value list was null.
            endPage();
        }else{
            // Split-screen layout: the same parallel lists and 27-entry page limit, with the
            // single-room heading placed 30 mm below the current section and room rows drawn 5 mm
            // higher.
            if(createEmptyPage(pdfPageSize,getCurrentProject().getName() + "_" + getString(R.string.material_calcualtion))){
                if (materialtotalvalues != null) {
                    int count = 0;
                    float val = 20.0f;
                    int singleroomflag = 0;
                    int wallfloorflag = 0;
                    float startY = 7.5f;

            for (int k = 0; k < materialtotalvalues.size(); k++) {

                        if (measuring_materialvalues.get(k) == context.getString(R.string.floor) || measuring_materialvalues.get(k) == context.getString(R.string.wall)) {

                            if(wallfloorflag == 0){
                                drawMeasurements(context.getResources().getString(R.string.material_total_area), boschTextNoteColor, val);
                                val = val + 10f;
                                count++;
                                wallfloorflag = 1;
                            }

                            if (measuring_materialvalues.get(k) == context.getString(R.string.floor)){
                                drawMeasurementsHeaders(measuring_materialvalues.get(k),boschGreylightColor,10,20f);
                                drawText(materialtotalvalues.get(k), 235, 27, boschRegularFont, 3.8f , Color.BLACK);
                                val = val + 12f;
                                count++;
                                wallfloorflag = 2;
                            }
                            if(wallfloorflag == 2){
                                if (measuring_materialvalues.get(k) == context.getString(R.string.wall)) {
                                    drawMeasurementsHeaders(measuring_materialvalues.get(k), boschBlueLightColor, 10, 27f);
                                    drawText(materialtotalvalues.get(k), 235, 34, boschRegularFont, 3.8f, Color.BLACK);
                                    val = val + 7f;
                                    count++;
                                }
                            }else{
                                if (measuring_materialvalues.get(k) == context.getString(R.string.wall)) {
                                    drawMeasurementsHeaders(measuring_materialvalues.get(k), boschGreylightColor, 10, 20f);
                                    drawText(materialtotalvalues.get(k), 235, 27, boschRegularFont, 3.8f, Color.BLACK);
                                    val = val + 12f;
                                    count++;
                                }
                            }

                        }

                        // single rooms only: skip objects, floor and wall entries
                      if(singleroomflag == 0){
                            // The single-room heading is drawn on the first entry, before any room
                            // row, at val + 30.
                            drawMeasurements(context.getResources().getString(R.string.material_single_room_area), boschTextNoteColor, val+30);
                            singleroomflag = 1;
                      }
                        if (k % 2 == 0) {
                            if (measuring_materialvalues.get(k) == context.getResources().getString(R.string.sockets) || (measuring_materialvalues.get(k) == context.getResources().getString(R.string.door) || measuring_materialvalues.get(k) == context.getResources().getString(R.string.window) || measuring_materialvalues.get(k) == context.getString(R.string.floor) || measuring_materialvalues.get(k) == context.getString(R.string.wall) || measuring_materialvalues.get(k) == context.getString(R.string.stairs))) {

                            } else {
                                // Labels equal to the section titles are skipped, so heading
                                // entries in the label list are not drawn as rooms.
                                if(measuring_materialvalues.get(k) != context.getResources().getString(R.string.material_single_room_area) && measuring_materialvalues.get(k) != context.getResources().getString(R.string.material_objects_list)) {
                                    // Room bars start at m + val + 1 and values at startY + val −
                                    // 5, then move 7 mm down per room.
                                    drawMeasurementsHeaders(measuring_materialvalues.get(k), boschGreylightColor, 10, m + val - 5);
                                    drawText(materialtotalvalues.get(k), 235, startY + val - 5, boschRegularFont, 3.8f, Color.BLACK);
                                    m += 7;
                                    startY = startY + 7f;
                                    paintText.reset();
                                    path.reset();
                                }
                            }
                        } else {
                            if (measuring_materialvalues.get(k) == context.getResources().getString(R.string.sockets) || (measuring_materialvalues.get(k) == context.getResources().getString(R.string.door) || measuring_materialvalues.get(k) == context.getResources().getString(R.string.window) || measuring_materialvalues.get(k) == context.getString(R.string.floor) || measuring_materialvalues.get(k) == context.getString(R.string.wall) || measuring_materialvalues.get(k) == context.getString(R.string.stairs))) {

                            } else {
                                if(measuring_materialvalues.get(k) != context.getResources().getString(R.string.material_single_room_area) && measuring_materialvalues.get(k) != context.getResources().getString(R.string.material_objects_list)) {
                                    drawMeasurementsHeaders(measuring_materialvalues.get(k), boschBlueLightColor, 10, m + val - 5);
                                    drawText(materialtotalvalues.get(k), 235, startY + val - 5, boschRegularFont, 3.8f, Color.BLACK);
                                    m += 7;
                                    startY = startY + 7f;
                                    paintText.reset();
                                    path.reset();
                                }
                            }
                        }
                        // The same 27-entry page break as the non-split layout.
                        count++;
                        if(count == 27){
                            endPage();
                            createEmptyPage(pdfPageSize,getCurrentProject().getName() + "_" + getString(R.string.material_calcualtion));
                            val = 10f;
                            m = 5;
                            count = 0;
                            startY = 11f;
                        }
                    }

                    // The objects list is placed and coloured as in the non-split layout.
                    boolean wallsObjectsFlag = false;
                    int wallStartPointY = 15;
                    for (int i = 0; i < materialtotalvalues.size(); i++) {
                        if (measuring_materialvalues.get(i) == context.getString(R.string.sockets) || measuring_materialvalues.get(i) == context.getString(R.string.window) || measuring_materialvalues.get(i) == context.getString(R.string.door) ||measuring_materialvalues.get(i) == context.getString(R.string.stairs) ) {
                            if(wallsObjectsFlag == false){
                                drawMeasurements(context.getResources().getString(R.string.material_objects_list), boschTextNoteColor, m+val+wallStartPointY);
                                wallsObjectsFlag = true;
                            }
                            if (i % 2 == 0) {
                                drawMeasurementsHeaders(measuring_materialvalues.get(i), boschGreylightColor, 10, m + val + wallStartPointY);
                                drawText(materialtotalvalues.get(i).substring(0, materialtotalvalues.get(i).length() - 1), 235, m + val + wallStartPointY + 7f, boschRegularFont, 3.8f, Color.BLACK);
                                wallStartPointY +=7;
                            }else{
                                drawMeasurementsHeaders(measuring_materialvalues.get(i), boschBlueLightColor, 10, m + val + wallStartPointY);
                                drawText(materialtotalvalues.get(i).substring(0, materialtotalvalues.get(i).length() - 1), 235, m + val + wallStartPointY + 7f, boschRegularFont, 3.8f, Color.BLACK);
                                wallStartPointY +=7;
                            }
                        }


                    }
                }
            }
            // Closes the last split-screen page.
            endPage();
        }
        // Always reports success, even when no page could be created.
        return true;
    }

    /**
     * Maps a colour key to the green, orange or red list colour from resources. Any other key
     * stays black.
     */
    private int getMeasurementWaringTextColor(GISMeasurementColor colorKeyForMeasurement) {
        int result = Color.BLACK;
        switch (colorKeyForMeasurement) {
            case GISMeasurementColorGreen:
                result = ContextCompat.getColor(context, R.color.tm_measurement_list_green);
                break;
            case GISMeasurementColorOrange:
                result = ContextCompat.getColor(context, R.color.tm_measurement_list_orange);
                break;
            case GISMeasurementColorRed:
                result = ContextCompat.getColor(context, R.color.tm_measurement_list_red);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Draws a 268 × 8 mm coloured row bar from x = m, starting 6 mm below startY, with the label
     * left-aligned in black 4 mm text. The material tables use it for every row.
     */
    private void drawMeasurementsHeaders(String headerName, int headerColor, float m, float startY) {
        MathUtils.CGRectMake(rect, m, startY + 6, 268, 8);
        paintFill.setColor(headerColor);
        pdfContext.drawRect(rect, paintFill);
        rect.inset(1f, 0.5f);
        drawText(headerName, rect.left, rect.top + 0.1f, boschRegularFont, 4, Color.BLACK, Paint.Align.LEFT);
    }

    /**
     * Ends the current page by dropping the canvas reference. Drawing calls fail until the next
     * page begins. Subclasses can override it to finish the page.
     */
    protected boolean endPage() {
        pdfContext = null;
        return true;
    }

    /**
     * The base renderer adds nothing for thermal models and reports success.
     */
    @Override
    public boolean addThermoModel(ThermoModel thermoModel, ExportSettings settings, float screenScale) throws Exception {
        return true;
    }

    /**
     * Must return a canvas of the given pixel size for a new page, or null when none can be made;
     * the page-begin methods then return false. It may throw OutOfMemoryError, which the callers
     * catch once and retry at half resolution.
     */
    protected abstract Canvas createPdfPage(int pageWidth, int pageHeight, int pageNumber, String nt);

    /**
     * Resolution in dots per inch, used to convert the page size in points into canvas pixels.
     */
    protected abstract float getDPI();

    /**
     * Called with half the previous DPI when creating a page runs out of memory.
     */
    protected abstract void setDPI(float value);

    public enum ScalingType {CROP, FIT}

    /**
     * Geometry for one paper size: name, size in PDF points and millimetres, a fixed 4 mm border,
     * points per millimetre, the usable width and height in millimetres, and the usable width in
     * points.
     */
    protected static class PdfSizeInfo {
        protected AppSettings appSettings;
        private final String name;
        private final CGSize pageSize;
        private final CGSize pageSizeInMM;
        private final float pageBorderInMM;
        private final float pxPmm;
        private final float widthInMM;
        private final float heightInMM;
        private final float width;

        public static PdfSizeInfo initWithName(String name, CGSize pageSize, CGSize pageSizeInMM) {
            return new PdfSizeInfo(name, pageSize, pageSizeInMM);
        }

        /**
         * Maps the export page size to landscape dimensions. A4 is 842 × 595 points for 297 × 210
         * mm, and A3 and A2 double the area in turn. Any other value returns null.
         */
        public static PdfSizeInfo pageInfoWithPdfSize(PdfPageSize pdfPageSize) {
            PdfSizeInfo sizeInfo = null;
            switch (pdfPageSize) {
                case A4:
                    sizeInfo = initWithName("A4", CGSize.Make(842, 595), CGSize.Make(297, 210));
                    break;
                case A3:
                    sizeInfo = initWithName("A3", CGSize.Make(1191, 842), CGSize.Make(420, 297));
                    break;
                case A2:
                    sizeInfo = initWithName("A2", CGSize.Make(1684, 1191), CGSize.Make(594, 420));
                    break;
            }
            return sizeInfo;
        }

        /**
         * Derives all values from the point and millimetre sizes. For A4, pxPmm = 842 / 297 ≈
         * 2.835, widthInMM = 297 − 8 = 289, heightInMM = 210 − 8 = 202, and width ≈ 289 × 2.835 ≈
         * 819.3.
         */
        private PdfSizeInfo(String name, CGSize pageSize, CGSize pageSizeInMM) {
            super();

            this.name = name;
            this.pageSize = pageSize;
            this.pageSizeInMM = pageSizeInMM;
            // The 4 mm border applies on every side, so it is subtracted twice from each
            // dimension.
            this.pageBorderInMM = 4;

            pxPmm = (float) (this.pageSize.getWidth() / this.pageSizeInMM.getWidth());

            widthInMM = (float) (this.pageSizeInMM.getWidth() - pageBorderInMM * 2);
            heightInMM = (float) (this.pageSizeInMM.getHeight() - pageBorderInMM * 2);
            width = widthInMM * pxPmm;
        }

        /**
         * Converts the page width with the project's Unit enum, multiplies by the DPI and divides
         * by the width in points, giving pixels per point. Multiplying the point size by it gives
         * the canvas size in pixels.
         */
        public double getScaleForDPI(float dpi) {
            return Unit.in.fromMillimeter(this.pageSizeInMM.getWidth(), 1) * dpi / this.pageSize.getWidth();
        }

        /**
         * Rounds a needed ratio up to the nearest standard scale and gives a bar segment width in
         * page units. Above 150 → 1:200 (10 × pxPmm); above 100 → 1:150 (13.33 × pxPmm); above 50,
         * 25 or 10 → 1:100, 1:50 or 1:25 (20 × pxPmm); anything else → 1:10. On A4, 20 × pxPmm ≈
         * 56.7.
         */
        private Scale scaleFromScaleRatio(float ratio, float width) {
            Scale scale = new Scale();
            if (ratio > 150) {
                scale.ratio = 200;
                scale.width = 10 * pxPmm;
            } else if (ratio > 100) {
                scale.ratio = 150;
                scale.width = 13.33f * pxPmm;
            } else if (ratio > 50) {
                scale.ratio = 100;
                scale.width = 20 * pxPmm;
            } else if (ratio > 25) {
                scale.ratio = 50;
                scale.width = 20 * pxPmm;
            } else if (ratio > 10) {
                scale.ratio = 25;
                scale.width = 20 * pxPmm;
            } else {
                scale.ratio = 10;
                scale.width = 20 * pxPmm;
            }
            return scale;
        }

    }

    /**
     * Result of the ratio lookup: the printed scale denominator and the width of one scale bar
     * segment.
     */
    private static class Scale {
        float ratio;
        float width;
    }

}
