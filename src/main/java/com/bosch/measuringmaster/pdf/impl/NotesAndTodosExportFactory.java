package com.bosch.measuringmaster.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.factory.AbstractFactory;
import com.bosch.measuringmaster.pdf.factory.FactoryProvider;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Paragraph;
import com.pdfjet.Point;
import com.pdfjet.Text;
import com.pdfjet.TextLine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotesAndTodosExportFactory extends PdfExportBase {
    /**
     * Number of the next page to open. It is printed on each new page, then advanced by one and
     * handed back to the caller.
     */
    private int pageNo = 0;
    /**
     * When true and continued is false, drawNoteDetailUnattached prints the note name and date
     * above the text, then clears this flag so they appear only once per note.
     */
    private boolean firstTime = true;
    /**
     * Set while a note or to-do list is split over pages. It hides the note title and skips the
     * to-do header boxes for the carried-over part.
     */
    private boolean continued = false;
    /**
     * True when the next to-do drawn is the text remainder of a split to-do, so its done/undone
     * icon is not drawn a second time.
     */
    private boolean todoContinued = false;
    /**
     * Identifiers of to-dos fully drawn in the current calculateTodoSizeAndDraw call. It is
     * rebuilt on each call and decides which to-dos go into a carry-over model.
     */
    private ArrayList<String> doneTodos = null;
    /**
     * Column used for to-dos. It flips each time the to-do limit is passed, and a page is only
     * created when it flips to true, so left column then right column share one page.
     */
    private boolean isLeftSide = false;

    public NotesAndTodosExportFactory(Context context) {
        super(context);
    }

    /**
     * Keeps s if it has at most len characters, otherwise cuts it to len characters plus "...".
     * For example, truncate("Kitchen wall", 7) gives "Kitchen...".
     */
    public static String truncate(String s, int len) {
        return s.length() > len ? s.substring(0, len) + "..." : s;
    }

    @Override
    public int addNotesAndTodosPages(PDF pdf, List<NoteModel> notesList, List<NoteModel> doneTodosList, Context context, boolean z, Font mPDFFont, String projectName, int startPageNumber) {
        try {
            AbstractFactory factory = FactoryProvider.getFactory("PAGE");
            if (factory == null) {
                return startPageNumber;
            }
            PageProvider createPageTemplate = factory.createPageTemplate("SKETCH");
            setPageCounter(startPageNumber);
            if (mPDFFont == null) {
                // Fallback font, loaded from the bundled DroidSans asset when the caller passes
                // none.
                mPDFFont = new Font(this.mPDF, createInputStreat("DroidFonts/DroidSans.ttf"), true);
            }
            // 90 works as a sentinel: both helpers treat exactly 90 as "no page opened yet" and
            // start a new page.
            this.mCurrentPosition = 90.0d;
            if (notesList != null) {
                for (NoteModel noteModel : notesList) {
                    startPageNumber = getmPageCounterNotes(pdf, context, mPDFFont, startPageNumber, createPageTemplate, noteModel);
                    setPageCounter(startPageNumber);
                }
            }
            // If the last note left the cursor at or below 520, the first to-do list goes onto
            // that same page 20 points lower, in the right column, because isLeftSide starts
            // false.
            if (doneTodosList != null) {
                for (NoteModel noteModel2 : doneTodosList) {
                    startPageNumber = getmPageCounterTodos(pdf, context, mPDFFont, startPageNumber, createPageTemplate, noteModel2);
                    setPageCounter(startPageNumber);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getPageCounter();
    }

    /**
     * Opens a new page when the cursor is past 480 or at the 90 sentinel. It then draws the note
     * and recurses on any remainder the draw returns. The recursive call's return value is
     * dropped, but it updates the pageNo field, so the final return still includes the pages it
     * opened.
     */
    private int getmPageCounterNotes(PDF pdf, Context context, Font mPDFFont, int startPageNumber, PageProvider pageProvider, NoteModel curModel) throws Exception {
        this.pageNo = startPageNumber;
        if (this.mCurrentPosition > 480.0d || this.mCurrentPosition == 90.0d) {
            // New pages start drawing at y 70, below the 35-point title bar that begins at y 22.
            this.mCurrentPosition = 70.0d;
            this.mPdfPage = pageProvider.createSketchPage(this.pageNo, this.mCurrentPosition, this.rgb_GreylightColor, mPDFFont, pdf, "", false);
            PdfExportUtils.drawRectangularBoxTable(20.0d, 22.0d, 800.0d, 35.0d, this.rgbPdfTitle, this.mPdfPage);
            this.mPdfFontProjectName = new Font(pdf, createInputStreat("DroidFonts/DroidSans.ttf"), true);
            this.mPdfFontProjectName.setSize(16.0d);
            PdfExportUtils.drawText(this.mPdfPage, context.getResources().getString(R.string.notes), this.mPdfFontProjectName, 30.0d, 44.0d, this.rgb_Blue);
            mPDFFont.setSize(15.0d);
            // Page number goes bottom right: 20 points in from the right edge, at y 588.
            PdfExportUtils.drawText(this.mPdfPage, "" + String.valueOf(this.pageNo), mPDFFont, this.mPdfPage.getWidth() - 20.0d, 588.0d, this.rgb_Black);
            this.pageNo = this.pageNo + 1;
        }
        setPageCounter(this.pageNo);
        NoteModel calculateNoteSizeAndDraw = calculateNoteSizeAndDraw(curModel, mPDFFont, pdf);
        if (calculateNoteSizeAndDraw != null) {
            // The remainder continues on the page opened by this recursive call, or on the current
            // page if the cursor still fits.
            getmPageCounterNotes(pdf, context, mPDFFont, this.pageNo, pageProvider, calculateNoteSizeAndDraw);
        }
        // Reset so the next note starts fresh and prints its title and date again.
        this.continued = false;
        this.firstTime = true;
        return this.pageNo;
    }

    /**
     * Same scheme as the notes helper, with a 520 limit and two columns. When the cursor passes
     * the limit, it resets to 80 and the column flips; only the flip to the left column opens a
     * page. Otherwise a 20-point gap separates this list from the previous one. Any remainder is
     * drawn by recursion, and its page number is returned directly.
     */
    private int getmPageCounterTodos(PDF pdf, Context context, Font mPDFFont, int pageCounter, PageProvider pageTemplate, NoteModel curModel) throws Exception {
        this.pageNo = pageCounter;
        if (this.mCurrentPosition > 520.0d || this.mCurrentPosition == 90.0d) {
            this.mCurrentPosition = 80.0d;
            this.isLeftSide = !this.isLeftSide;
            if (this.isLeftSide) {
                this.mPdfPage = pageTemplate.createSketchPage(this.pageNo, this.mCurrentPosition, this.rgb_GreylightColor, mPDFFont, pdf, "", false);
                PdfExportUtils.drawRectangularBoxTable(20.0d, 22.0d, 800.0d, 35.0d, this.rgbPdfTitle, this.mPdfPage);
                this.mPdfFontProjectName = new Font(pdf, createInputStreat("DroidFonts/DroidSans.ttf"), true);
                this.mPdfFontProjectName.setSize(16.0d);
                PdfExportUtils.drawText(this.mPdfPage, context.getResources().getString(R.string.to_dos), this.mPdfFontProjectName, 30.0d, 44.0d, this.rgb_Blue);
                mPDFFont.setSize(15.0d);
                PdfExportUtils.drawText(this.mPdfPage, "" + String.valueOf(this.pageNo), mPDFFont, this.mPdfPage.getWidth() - 20.0d, 588.0d, this.rgb_Black);
                this.pageNo++;
            }
        } else {
            this.mCurrentPosition += 20.0d;
        }
        setPageCounter(this.pageNo);
        // A non-null result is either the unchanged model, when the header did not fit, or a
        // carry-over model of the undrawn to-dos.
        NoteModel calculateTodoSizeAndDraw = calculateTodoSizeAndDraw(curModel, mPDFFont, pdf);
        if (calculateTodoSizeAndDraw == null) {
            this.continued = false;
            return this.pageNo;
        }
        return getmPageCounterTodos(pdf, context, mPDFFont, this.pageNo, pageTemplate, calculateTodoSizeAndDraw);
    }

    /**
     * Returns null once all to-dos are drawn. It returns the same model when the header would
     * start below 430, or a new model that holds the undrawn to-dos, led by the text remainder of
     * a split one. The column x offset is 0 on the left side and half the page width minus 10 on
     * the right side.
     */
    private NoteModel calculateTodoSizeAndDraw(NoteModel curMiniModel, Font mPDFFont, PDF pdf) throws Exception {
        this.doneTodos = new ArrayList<>();
        int todoCount = curMiniModel.getTodos().size();
        mPDFFont.setSize(12.0d);
        // An empty list draws nothing here, but the caller has already moved the cursor or opened
        // a page for it.
        if (todoCount > 0) {
            if (!this.continued) {
                double headerPosition = this.mCurrentPosition;
                // The two 30-point header rows need room. Returning the model unchanged makes the
                // caller retry, adding 20 each time until it passes 520. For example, 440 becomes
                // 460, 480, 500, 520, then 540, and the list then starts in the next column at 80.
                if (this.mCurrentPosition > 430.0d) {
                    return curMiniModel;
                }
                PdfExportUtils.drawRectangularBox(this.mPdfPage, (this.isLeftSide ? 0.0d : (this.mPdfPage.getWidth() / 2.0d) - 10.0d) + 20.0d, this.mCurrentPosition, (this.mPdfPage.getWidth() / 2.0d) - 33.0d, 30.0d, this.rgbPdfTitle);
                PdfExportUtils.drawText(this.mPdfPage, " " + truncate(curMiniModel.getName(), 40) + " ", mPDFFont, (this.isLeftSide ? 0.0d : (this.mPdfPage.getWidth() / 2.0d) - 10.0d) + 30.0d, headerPosition + 20.0d, this.rgb_Black);
                // The date is drawn at the same point as the name, pushed right by a run of
                // spaces, so it shares the name's row.
                PdfExportUtils.drawText(this.mPdfPage, "                                                                                                    " + PdfExportUtils.formatTimestampToDate(this.context, curMiniModel.getCreatedDate()), mPDFFont, (this.isLeftSide ? 0.0d : (this.mPdfPage.getWidth() / 2.0d) - 10.0d) + 30.0d, headerPosition + 20.0d, this.rgb_Black);
                this.mCurrentPosition += 30.0d;
                double sideOffset = this.isLeftSide ? 0.0d : (this.mPdfPage.getWidth() / 2.0d) - 10.0d;
                StringBuilder sb = new StringBuilder();
                sb.append(todoCount);
                sb.append(" ");
                sb.append(this.context.getResources().getString(R.string.to_dos));
                PdfExportUtils.drawRectangularBox(this.mPdfPage, sideOffset + 20.0d, this.mCurrentPosition, (this.mPdfPage.getWidth() / 2.0d) - 33.0d, 30.0d, this.rgb_GreylightColor);
                PdfExportUtils.drawText(this.mPdfPage, " " + truncate(sb.toString(), 40) + " ", mPDFFont, (this.isLeftSide ? 0.0d : (this.mPdfPage.getWidth() / 2.0d) - 10.0d) + 30.0d, this.mCurrentPosition + 20.0d, this.rgb_Black);
                this.mCurrentPosition += 30.0d;
                // With the cursor now below both header rows, the negative height reaches back
                // over those 60 points to outline them.
                PdfExportUtils.drawRectangularBoxTable(20.0d + (this.isLeftSide ? 0.0d : (this.mPdfPage.getWidth() / 2.0d) - 10.0d), this.mCurrentPosition, (this.mPdfPage.getWidth() / 2.0d) - 33.0d, -60.0d, this.rgbPdfTitle, this.mPdfPage);
            }
            for (NoteTodoModel curitem : curMiniModel.getTodos()) {
                StringBuilder todoTextBuilder = new StringBuilder();
                double startPosition = this.mCurrentPosition;
                this.mCurrentPosition += 6.0d;
                // No room left for another to-do in this column. Every to-do not recorded in
                // doneTodos moves into a new model with no name or date, since continued=true
                // skips the header next time.
                if (this.mCurrentPosition >= 520.0d) {
                    // No room left on this page: carry over all todos not drawn yet
                    this.continued = true;
                    NoteModel nextModel = new NoteModel();
                    for (NoteTodoModel todo : curMiniModel.getTodos()) {
                        if (!this.doneTodos.contains(todo.getIdentifier())) {
                            nextModel.addTodoWithoutUndo(todo);
                        }
                    }
                    return nextModel;
                }
                // Rough number of lines that fit below the cursor, at 30 points per line. For
                // example, 300 points left gives 10.
                int todoThreshold = (int) ((this.mPdfPage.getHeight() - this.mCurrentPosition) / 30.0d);
                int lineCount = 0;
                int charCount = 0;
                String[] tempSpaceArr = curitem.getText().split(String.valueOf(' '));
                // Collect words while the estimated line count still fits on the page
                for (String eachWord : tempSpaceArr) {
                    if (lineCount <= todoThreshold) {
                        if (eachWord.contains("\n")) {
                            // Java's split drops trailing empty pieces, so a word such as "end\n"
                            // yields just "end", and that newline is not copied into the builder.
                            String[] tempNewLineArr = eachWord.split("\n");
                            int k;
                            for (k = 0; k < tempNewLineArr.length - 1; k++) {
                                if (lineCount <= todoThreshold) {
                                    todoTextBuilder.append(tempNewLineArr[k]);
                                    todoTextBuilder.append("\n");
                                    lineCount++;
                                }
                            }
                            if (lineCount <= todoThreshold) {
                                todoTextBuilder.append(tempNewLineArr[k]);
                                todoTextBuilder.append(" ");
                            }
                        } else {
                            todoTextBuilder.append(eachWord);
                            todoTextBuilder.append(" ");
                        }
                    }
                    charCount += eachWord.length();
                    if (charCount >= 50) {
                        lineCount++;
                        charCount = 0;
                    }
                }
                // The text is drawn 60 points right of the column start. This moves the cursor to
                // just below the text.
                drawTodoDetailUnattached(todoTextBuilder, curMiniModel, mPDFFont);
                this.mCurrentPosition += 6.0d;
                // Item height, including the 6-point padding above and below the text.
                double totalHeight = this.mCurrentPosition - startPosition;
                PdfExportUtils.drawRectangularBoxTable(20.0d + (this.isLeftSide ? 0.0d : (this.mPdfPage.getWidth() / 2.0d) - 10.0d), this.mCurrentPosition, (this.mPdfPage.getWidth() / 2.0d) - 33.0d, -totalHeight, this.rgbPdfTitle, this.mPdfPage);
                // Vertical divider 50 points from the column start, separating the icon area from
                // the text.
                PdfExportUtils.drawVerticalLine(this.mPdfPage, 50.0d + (this.isLeftSide ? 0.0d : (this.mPdfPage.getWidth() / 2.0d) - 10.0d), this.mCurrentPosition, 50.0d + (this.isLeftSide ? 0.0d : (this.mPdfPage.getWidth() / 2.0d) - 10.0d), this.mCurrentPosition - totalHeight, 4.0d, 1.0d, this.rgbPdfTitle);
                // The icon sits 3.5 points below the top of the item box, so a continued part of a
                // split to-do gets no icon.
                if (!this.todoContinued) {
                    if (curitem.isDone()) {
                        Page page = this.mPdfPage;
                        double width = this.mPdfPage.getWidth() / 2.0d;
                        double iconX = (this.isLeftSide ? 0.0d : width - 10.0d) + 23.0d;
                        getMeasurementIconImageWithoutScale(pdf, page, iconX, (this.mCurrentPosition + 3.5d) - totalHeight, R.drawable.completed_todo, 25, 25);
                    } else {
                        Page page2 = this.mPdfPage;
                        double width2 = this.mPdfPage.getWidth() / 2.0d;
                        double iconX2 = (this.isLeftSide ? 0.0d : width2 - 10.0d) + 23.0d;
                        getMeasurementIconImageWithoutScale(pdf, page2, iconX2, (this.mCurrentPosition + 3.5d) - totalHeight, R.drawable.incomplete_todo, 25, 25);
                    }
                }
                this.todoContinued = false;
                // The builder gets a trailing space after the last word, so length - 1 lands where
                // drawing stopped in the original text. For example, "aa bb cc" built as "aa bb "
                // (length 6) leaves substring(5) = " cc". A tail that is only whitespace is not
                // carried over.
                if (todoTextBuilder.length() != 0 && curitem.getText().length() > todoTextBuilder.length()) {
                    this.continued = true;
                    String sbString = curitem.getText().substring(todoTextBuilder.length() - 1);
                    if (!sbString.trim().isEmpty()) {
                        this.todoContinued = true;
                        NoteModel noteModel = new NoteModel();
                        noteModel.setCreatedDate(curMiniModel.getCreatedDate());
                        noteModel.setProjectIdentifier(curMiniModel.getProjectIdentifier());
                        noteModel.setIdentifier(curMiniModel.getIdentifier());
                        // The remainder keeps the identifier of the to-do it came from. It goes
                        // first, followed by every other to-do not yet drawn.
                        noteModel.addTodoWithoutUndo(new NoteTodoModel(curitem.getIdentifier(), sbString));
                        for (NoteTodoModel todo2 : curMiniModel.getTodos()) {
                            if (!this.doneTodos.contains(todo2.getIdentifier()) && todo2.getIdentifier() != curitem.getIdentifier()) {
                                noteModel.addTodoWithoutUndo(todo2);
                            }
                        }
                        return noteModel;
                    }
                }
                // Recorded as drawn, so no later carry-over model repeats it.
                this.doneTodos.add(curitem.getIdentifier());
                this.continued = false;
            }
            return null;
        }
        return null;
    }

    private Point drawTodoDetailUnattached(StringBuilder todoTextBuilder, NoteModel curMiniModel, Font mPDFFont) throws Exception {
        mPDFFont.setSize(12.0d);
        List<Paragraph> textColumn = new ArrayList<>();
        Paragraph paragraphText = new Paragraph();
        paragraphText.setAlignment(3);
        TextLine text = new TextLine(mPDFFont);
        text.setText(todoTextBuilder.toString());
        text.setColor(this.rgb_Black);
        paragraphText.add(text);
        textColumn.add(paragraphText);
        float[] end = new Text(textColumn).setLocation((float) ((this.isLeftSide ? 0.0d : (this.mPdfPage.getWidth() / 2.0d) - 10.0d) + 60.0d), (float) this.mCurrentPosition)
                .setWidth(325.0f).drawOn(this.mPdfPage, true);
        Point mPoint = new Point(end[0], end[1]);
        this.mCurrentPosition = mPoint.getY() + 2.0d;
        return mPoint;
    }

    /**
     * Returns null when every element is drawn. It returns a model with the elements not drawn yet
     * when an image element would start below mid-page + 30 or an element follows a full page, so
     * they move to a new page. Otherwise it returns a model with the undrawn remainder of the
     * element's text and the elements after it.
     */
    private NoteModel calculateNoteSizeAndDraw(NoteModel curMiniModel, Font mPDFFont, PDF pdf) throws Exception {
        // These hold the current element's text, image file and image flag for the code below.
        String noteText = null;
        boolean hasImage = false;
        File file = null;
        for (NoteElementModel curItem : curMiniModel.getNoteElements()) {
            // Elements with no image and only whitespace text are skipped without moving the
            // cursor.
            if (curItem.hasImage() || curItem.getElementText().trim().length() > 0) {
                if (curItem != null) {
                    noteText = curItem.getElementText();
                    file = curItem.getImageFile();
                    hasImage = curItem.hasImage();
                }
                StringBuilder noteTextBuilder = new StringBuilder();
                double lastPosition = this.mCurrentPosition;
                this.mCurrentPosition += 20.0d;
                // Lines that fit at 24 points each, minus 2 for the title and date row unless
                // continuing. For example, 240 points left gives 10 - 2 = 8.
                int noteThreshold = ((int) ((this.mPdfPage.getHeight() - this.mCurrentPosition) / 24.0d)) - (!this.continued ? 2 : 0);
                int lineCount = 0;
                int charCount = 0;
                String[] tempSpaceArr = noteText.split(String.valueOf(' '));
                // Collect words while the estimated line count still fits on the page
                for (String eachWord : tempSpaceArr) {
                    if (lineCount <= noteThreshold) {
                        if (eachWord.contains("\n")) {
                            String[] tempNewLineArr = eachWord.split("\n");
                            int k;
                            for (k = 0; k < tempNewLineArr.length - 1; k++) {
                                if (lineCount <= noteThreshold) {
                                    noteTextBuilder.append(tempNewLineArr[k]);
                                    noteTextBuilder.append("\n");
                                    lineCount++;
                                }
                            }
                            if (lineCount <= noteThreshold) {
                                noteTextBuilder.append(tempNewLineArr[k]);
                                noteTextBuilder.append(" ");
                            }
                        } else {
                            noteTextBuilder.append(eachWord);
                            noteTextBuilder.append(" ");
                        }
                    }
                    charCount += eachWord.length();
                    if (charCount >= 50) {
                        lineCount++;
                        charCount = 0;
                    }
                }
                final NoteElementModel noteElement = curItem;
                // Checked after the text is measured but before anything is drawn, so returning
                // here leaves the page untouched. The returned model starts at this element, as the
                // elements before it are drawn; an element after a full page moves on as well.
                if ((hasImage && this.mCurrentPosition > (this.mPdfPage.getHeight() / 2.0d) + 30.0d) || lastPosition >= 480.0d) {
                    NoteModel restModel = new NoteModel();
                    restModel.setImagesFolder(curMiniModel.getImagesFolder());
                    restModel.setName(curMiniModel.getName());
                    restModel.setCreatedDate(curMiniModel.getCreatedDate());
                    restModel.setProjectIdentifier(curMiniModel.getProjectIdentifier());
                    restModel.setIdentifier(curMiniModel.getIdentifier());
                    restModel.setNoteElements(new ArrayList<NoteElementModel>(curMiniModel.getNoteElements().subList(curMiniModel.getNoteElements().indexOf(curItem), curMiniModel.getNoteElements().size())));
                    return restModel;
                }
                Point mPoint = drawNoteDetailUnattached(noteTextBuilder, curMiniModel, mPDFFont);
                // Text-only elements set the cursor 4.8 points below their text. Image elements
                // set it further down from the box height.
                if (!hasImage) {
                    this.mCurrentPosition = mPoint.getY() + 4.8f;
                }
                double noteContentHeight = this.mCurrentPosition - lastPosition;
                if (hasImage) {
                    // The image box is half the page width minus 150 wide, and three quarters of
                    // that high. For example, a half width of 400 gives 250 by 187.5.
                    double imageHeight = (((this.mPdfPage.getWidth() / 2.0d) - 150.0d) * 3.0d) / 4.0d;
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                    double imageOffset;
                    // Portrait bitmaps are placed 135 points past mid-page, others 75, both offset
                    // from the page's horizontal midpoint.
                    if (bitmap.getHeight() > bitmap.getWidth()) {
                        imageOffset = 135.0d;
                    } else {
                        imageOffset = 75.0d;
                    }
                    int imageX = (int) ((this.mPdfPage.getWidth() / 2.0d) + imageOffset);
                    double drawnImageHeight = drawBgImage(this.mPdfPage, file.getPath(), imageX, lastPosition + 10.0d + 15.0d, (int) ((this.mPdfPage.getWidth() / 2.0d) - 150.0d), (int) imageHeight, 100, pdf);
                    double totalHeight = mPoint.getY() + 4.8f;
                    double noteBoxHeight = totalHeight - lastPosition;
                    double imageBoxHeight = drawnImageHeight + 30.0d;
                    // The left text box takes the taller of the text and image heights, so the
                    // cursor ends below both columns.
                    double boxHeight = Math.max(noteBoxHeight, imageBoxHeight);
                    PdfExportUtils.drawRectangularBoxTable((this.mPdfPage.getWidth() / 2.0d) + 10.0d, lastPosition + 10.0d, (this.mPdfPage.getWidth() / 2.0d) - 33.0d, imageBoxHeight, this.rgb_GreylightColor, this.mPdfPage);
                    PdfExportUtils.drawRectangularBoxTable(20.0d, lastPosition + 10.0d, (this.mPdfPage.getWidth() / 2.0d) - 33.0d, boxHeight, this.rgb_GreylightColor, this.mPdfPage);
                    this.mCurrentPosition = lastPosition + boxHeight;
                }
                if (!hasImage) {
                    PdfExportUtils.drawRectangularBoxTable(20.0d, lastPosition + 10.0d, (this.mPdfPage.getWidth() / 2.0d) - 33.0d, noteContentHeight, this.rgb_GreylightColor, this.mPdfPage);
                }
                // A 12-point gap follows each element.
                this.mCurrentPosition += 12.0d;
                // Splits when the text was cut short or the page is full.
                if (noteElement.getElementText().length() > noteTextBuilder.length() || this.mCurrentPosition >= 480.0d) {
                    this.firstTime = false;
                    this.continued = true;
                    // Page full but text complete: the flags are reset. The tail taken below is
                    // then at most the last character, so usually nothing is carried, and the next
                    // element hits the 480 check above and moves to a new page.
                    if (noteElement.getElementText().length() <= noteTextBuilder.length() && this.mCurrentPosition >= 480.0d) {
                        this.firstTime = true;
                        this.continued = false;
                    }
                    // Same length - 1 offset as for to-dos, because of the trailing space in the
                    // builder.
                    final String sbString = noteElement.getElementText().substring(noteTextBuilder.length() - 1);
                    if (!sbString.trim().isEmpty()) {
                        NoteModel noteModel = new NoteModel();
                        noteModel.setImagesFolder(curMiniModel.getImagesFolder());
                        noteModel.setName(curMiniModel.getName());
                        noteModel.setCreatedDate(curMiniModel.getCreatedDate());
                        noteModel.setProjectIdentifier(curMiniModel.getProjectIdentifier());
                        noteModel.setIdentifier(curMiniModel.getIdentifier());
                        // Carry-over model: the undrawn tail as a new first element, followed by
                        // the elements after this one.
                        noteModel.setNoteElements(new ArrayList<NoteElementModel>() {
                            {
                                add(new NoteElementModel(sbString, noteElement.getImageIdentifier(), null, null, noteElement.getImageFolder()));
                                addAll(curMiniModel.getNoteElements().subList(curMiniModel.getNoteElements().indexOf(noteElement) + 1, curMiniModel.getNoteElements().size()));
                            }
                        });
                        return noteModel;
                    }
                }
                // This element is finished, so the next one is not treated as a continuation.
                this.continued = false;
            }
        }
        // Null tells getmPageCounterNotes that the whole note is drawn.
        return null;
    }

    private Point drawNoteDetailUnattached(StringBuilder noteTextBuilder, NoteModel curMiniModel, Font mPDFFont) throws Exception {
        // Each line is drawn as its own Text block at x 50 and 325 wide. The trim test means the
        // array is never empty when the loop starts, so mPoint is set by the time it is returned.
        String[] spaceSplits = noteTextBuilder.toString().trim().contains("\n") ? noteTextBuilder.toString().split("\n") : new String[]{noteTextBuilder.toString()};
        Point mPoint = null;
        for (String aSpaceSplit : spaceSplits) {
            double lastYPosition = this.mCurrentPosition;
            mPDFFont.setSize(12.0d);
            List<Paragraph> textColumn = new ArrayList<>();
            Paragraph paragraphTitle = new Paragraph();
            paragraphTitle.setAlignment(0);
            Paragraph paragraphText = new Paragraph();
            paragraphText.setAlignment(0);
            paragraphText.setAlignment(3);
            TextLine title = new TextLine(mPDFFont);
            title.setText(truncate(curMiniModel.getName(), 30) + ":");
            title.setColor(this.rgb_Black);
            paragraphTitle.add(title);
            TextLine text = new TextLine(mPDFFont);
            text.setText(aSpaceSplit.toString());
            text.setColor(this.rgb_Black);
            paragraphText.add(text);
            // Only the first block of a fresh note gets the name, cut to 30 characters and
            // followed by a colon.
            if (!this.continued && this.firstTime) {
                textColumn.add(paragraphTitle);
            }
            textColumn.add(paragraphText);
            float[] end = new Text(textColumn).setLocation(50.0f, (float) this.mCurrentPosition).setWidth(325.0f).drawOn(this.mPdfPage, true);
            mPoint = new Point(end[0], end[1]);
            Log.d("com.bosch.measuringmaster.service.project.PDFExportService", "drawNoteDetailUnattached: continued: " + this.continued + " firsttime: " + this.firstTime + " string:" + aSpaceSplit);
            if (!this.continued && this.firstTime) {
                this.firstTime = false;
                Paragraph paragraph = new Paragraph();
                paragraph.setAlignment(2);
                TextLine date = new TextLine(mPDFFont);
                date.setText(PdfExportUtils.formatTimestampToDate(this.context, curMiniModel.getCreatedDate()));
                paragraph.add(date);
                List<Paragraph> mTextColumnHeader = new ArrayList<>();
                mTextColumnHeader.add(paragraph);
                // The date is drawn as a separate block starting at the same y as the first block,
                // so it shares the title's row.
                new Text(mTextColumnHeader).setLocation(50.0f, (float) lastYPosition).setWidth(325.0f).drawOn(this.mPdfPage, true);
            }
            // Each block starts 4 points below where the previous one ended.
            this.mCurrentPosition = mPoint.getY() + 4.0f;
        }
        return mPoint;
    }
}
