package com.bosch.measuringmaster.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.NoteType;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.NoteTodoModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.pdf.util.PdfExportUtils;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PicturePdfExportBaseFactory extends PdfExportBase {

    Context mContext;
    /**
     * Picture used for overflow pages. addNotesAndTodos does not assign it, because its picture
     * parameter shadows this field.
     */
    PictureModel picture;
    /**
     * Thermo model used for overflow pages when the isThermo argument is true.
     */
    ThermoModel thermo;
    int picturePageCounter;
    int leftOffset=0;
    /**
     * Picks addThermalImagePage or addPicturePage when a non-thermo list overflows;
     * addNotesAndTodos sets it from the picture before any page can be added.
     */
    private boolean isThermalPicture=false;

    /**
     * Notes drawn on the current page. The list is cleared on every new page and gets one entry
     * per drawn element, so a note appears once for each of its elements; it is handed to
     * writeNotesAndTodosDetails.
     */
    List<NoteModel> finishedNotes = new ArrayList<>();
    List<NoteModel> finishedTodos = new ArrayList<>();

    /**
     * Keeps the context for resource strings and overflow pages; the base class receives it as
     * well.
     */
    public PicturePdfExportBaseFactory(Context context) {
        super(context);
        this.mContext= context;
    }

    public void setThermalPicture(boolean thermalPicture) {
        isThermalPicture = thermalPicture;
    }

    /**
     * addNotesAndTodos passes this value on as pictPageCount.
     */
    public int getPicturePageCounter() {
        return picturePageCounter;
    }

    public void setPicturePageCounter(int picturePageCounter) {
        this.picturePageCounter = picturePageCounter;
    }

    void addNotesAndTodos(PDF pdf, PictureModel picture, Font font,boolean isDetailsHeader,boolean isDetailsFooter) {

        ArrayList<NoteModel> notes = new ArrayList<NoteModel>();
        ArrayList<NoteModel> todos = new ArrayList<NoteModel>();
        Boolean isContentAvailable = false;

        if (picture != null) {
            List<NoteModel> allNoteModels = picture.getAllNotes();

            for (NoteModel model : allNoteModels
                 ) {
                if (model.getNoteType() == NoteType.Text) {
                    notes.add(model);
                    if(model.getNoteElements()!=null && model.getNoteElements().size()>0)
                    {
                        if (model.getNoteElements().get(0).getElementText().trim().length() > 0 || model.getNoteElements().get(0).hasImage())
                        isContentAvailable = true;
                    }
                } else if (model.getNoteType() == NoteType.Todos) {
                    todos.add(model);
                    if(model.getTodos()!=null && model.getTodos().size()>0)
                    {
                        if (model.getTodos().get(0).getText().trim().length() > 0)
                        isContentAvailable = true;
                    }

                }
            }

            rect = new RectF();
            rect = new RectF();
            Path path = new Path();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            // This must be set before the page methods run, because overflow pages choose the
            // thermal or plain layout from this flag.
            setThermalPicture(picture.isThermalPicture());

            // Fills path with the thumbnail outline; the note methods later call computeBounds on
            // it to refresh rect.
            picture.getThumbnailPath(path);

            if (notes.size() > 0 || todos.size() > 0) {
                // The box is drawn only above position 455. For example, with a page 842 wide and
                // 595 high and a position of 100, it starts at x 421, y 115, and is 399 wide and
                // 455 high.
                if(isContentAvailable && mCurrentPosition<455)
                {
                    try {
                        PdfExportUtils.drawRectangularBoxTable(mPdfPage.getWidth()/2,
                                mCurrentPosition+15,
                                mPdfPage.getWidth()/2 - 25+3,
                                mPdfPage.getHeight()-mCurrentPosition-40,
                                rgb_GreylightColor, mPdfPage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The position advances by 25 even when no box was drawn or no note exists.
            mCurrentPosition = mCurrentPosition + 25;

            if (notes.size() > 0 && isDetailsHeader) {
                addTextNotePages(pdf, notes, path, font,  getPicturePageCounter(),false,isDetailsHeader,isDetailsFooter);
            }

            if (todos.size() > 0&&isDetailsFooter) {
                addTodoNotePages(pdf, todos, path, font,  getPicturePageCounter(),false,isDetailsHeader,isDetailsFooter);
            }
        }
    }

    /**
     * Draws each text note's non-empty elements as numbered blue diamonds followed by their
     * details. It works in passes that share a height budget, which starts at 58 and grows by
     * 18.13 per element. If no note's first element has text or an image, nothing is drawn and
     * mCurrentPosition is left unchanged.
     */
    public void addTextNotePages(PDF pdf, List<NoteModel> notes, Path thumbnailPath,
                                 Font font,  int pictPageCount,boolean isThermo,boolean isDetailsHeader,boolean isDetailsFooter) {
        // Works on a copy, so the caller's list keeps all notes while this one is consumed from
        // the front.
        ArrayList<NoteModel> notesToPrint = new ArrayList<NoteModel>(notes);

        boolean isNoteBODisplayed = false;
        for (int i = 0; i < notesToPrint.size(); i++) {
            if (notesToPrint.get(i).getNoteElements() != null
                    && notesToPrint.get(i).getNoteElements().size() > 0
                    && (notesToPrint.get(i).getNoteElements().get(0).hasImage()
                    || notesToPrint.get(i).getNoteElements().get(0)
                    .getElementText().trim().length() > 0)) {
                isNoteBODisplayed = true;
                break;
            }
        }
        if (isNoteBODisplayed) {
            int noteCounter = 0;
            NoteElementModel lastElementDrawn = null;
            // Each outer pass restarts the budget at 58. The inner loop carries the budget from
            // note to note until an element does not fit.
            while (notesToPrint.size() > 0) {
                CGSize currentIpadScreenSize = CGSize.Make(895, 578);

                boolean firstNote = true;

                float deltaIncreased = 58.0f;

                while (notesToPrint.size() > 0) {

                    // Notes are numbered from 1 in the order they are taken from the list.
                    noteCounter = noteCounter + 1;

                    if (firstNote) {
                        firstNote = false;
                    }

                    NoteModel currentTextNote = notesToPrint.get(0);

                    float labelIncreased = deltaIncreased;
                    for (NoteElementModel element : currentTextNote.getNoteElements()) {

                        // Elements with neither an image nor non-blank text are skipped and do not
                        // use any budget.
                        if (element.hasImage() || element.getElementText().trim().length() > 0) {
                                // Resume with the element that did not fit on the previous pass
                                if (lastElementDrawn != null && lastElementDrawn != element) {
                                    continue;
                                }
                                Log.e("com.bosch.measuringmaster.service.project.PDFExportService", "addTextNotePages: mCurrentPosition " + mCurrentPosition);
                                // A position past 480 starts a new page before this element. Here
                                // the box begins 10 above the position, whereas addNotesAndTodos
                                // places it 15 below.
                                if(mCurrentPosition>480) {
                                    finishedNotes.clear();
                                    try {
                                        // pageCounter is raised before the page is added, so the
                                        // new page gets the next number.
                                        pageCounter = getPageCounter() + 1;
                                        if (isThermo)
                                            addThermoPage(pdf, thermo, mContext, true, font, null, getPageCounter(), isDetailsHeader, isDetailsFooter);
                                        else {
                                            if (isThermalPicture)
                                                addThermalImagePage(pdf, picture, mContext, true, font, null, getPageCounter(), isDetailsHeader, isDetailsFooter);
                                            else
                                                addPicturePage(pdf, picture, mContext, true, font, null, getPageCounter(), isDetailsHeader, isDetailsFooter);
                                        }
                                        PdfExportUtils.drawRectangularBoxTable(mPdfPage.getWidth()/2,
                                                mCurrentPosition-10,
                                                mPdfPage.getWidth()/2 - 25+3,
                                                mPdfPage.getHeight()-mCurrentPosition-20,
                                                rgb_GreylightColor, mPdfPage);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            try {
                                // For numbers from 10 upward, the label origin moves 3 units left
                                // (13 past the middle instead of 16).
                                if (noteCounter > 9) {
                                    PdfExportUtils.drawDiamond(rgb_Blue, String.valueOf(noteCounter), mPdfPage.getWidth()/2+20, mCurrentPosition+10,mPdfPage.getWidth()/2+13, mCurrentPosition+15, 13,mPdfPage, 15.0f,false,rgb_White,font);
                                } else {
                                    PdfExportUtils.drawDiamond(rgb_Blue, String.valueOf(noteCounter), mPdfPage.getWidth()/2+20, mCurrentPosition+10,mPdfPage.getWidth()/2+16, mCurrentPosition+15, 13,mPdfPage, 15.0f,false,rgb_White,font);
                                }
                            } catch (Exception e) {
                                Log.e("com.bosch.measuringmaster.service.project.PDFExportService", " Exception in adding content to note page ", e);
                            }

                            // The element is deferred once the budget exceeds 509.87, which is 578
                            // minus 65 minus 3.13. Starting from 58, after 25 elements the budget
                            // is 511.25, so the 26th element of a pass becomes the resume marker.
                            if (currentIpadScreenSize.getHeight() - labelIncreased - 65.0 < 3.13f) {
                                lastElementDrawn = element;
                                break;
                            }

                            // This adds the note once for every element drawn.
                            finishedNotes.add(currentTextNote);
                            labelIncreased += 18.130001f;
                            try {
                                writeNotesAndTodosDetails(pdf, currentTextNote, element, null, true, noteCounter,
                                        false, isThermo, font, pdf, finishedNotes, finishedTodos,
                                        this.isThermalPicture, this.thermo, this.picture, this.mContext, this.leftOffset,
                                        this.plan, this.wall, null, "PICTURE",
                                        thumbnailPath, null, 0.0f,isDetailsHeader,isDetailsFooter);
                            } catch (Exception e) {
                                Log.e("com.bosch.measuringmaster.service.project.PDFExportService", " Exception in adding content to note page ", e);
                            }
                            // Clearing the marker after the element is drawn lets the note's later
                            // elements pass the skip check.
                            lastElementDrawn = null;
                        }
                    }

                    // Refreshes rect with the exact thumbnail bounds after each note.
                    thumbnailPath.computeBounds(rect,true);

                    // A note whose first element has text or an image advances the budget by at
                    // least 5.08, even if the resume check skipped its elements.
                    if(currentTextNote.getNoteElements().size()>0) {
                        if (currentTextNote.getNoteElements().get(0).getElementText().trim().length() > 0) {
                            labelIncreased = (float) Math.max(deltaIncreased + 3.08 + 2.0, labelIncreased);
                        } else if (currentTextNote.getNoteElements().get(0).hasImage()) {
                            labelIncreased = (float) Math.max(deltaIncreased + 3.08 + 2.0, labelIncreased);
                        }
                    }
                    // A finished note leaves the list and passes its budget to the next note. A
                    // pending element keeps the note at the head and breaks out, so the next outer
                    // pass resumes at that element.
                    if(lastElementDrawn==null) {
                        notesToPrint.remove(0);
                        deltaIncreased = labelIncreased;
                    } else {
                        break;
                    }

                }
                // Each pass ends by moving down 25.
                mCurrentPosition=mCurrentPosition+25;
            }
            // Positions from 421 to 479 are pushed to 481, so the next element drawn opens a new
            // page. For example, 450 becomes 481, while 420 and 480 stay as they are.
            if ((mCurrentPosition < 480&&mCurrentPosition >420)) {
                mCurrentPosition = 481;
            }

        }
    }

    public void addTodoNotePages(PDF pdf, List<NoteModel> todos, Path thumbnailPath,
                                 Font font, int pictPageCount,boolean isThermo,boolean isDetailsHeader,boolean isDetailsFooter) {
        // Works on a copy so the caller's list is not consumed.
        ArrayList<NoteModel> todosToPrint = new ArrayList<NoteModel>(todos);
        boolean isTodoBODisplayed = false;
        // A note whose first item is blank does not enable drawing, even if later items have text.
        for (int i = 0; i < todosToPrint.size(); i++) {
            if (todosToPrint.get(i).getTodos() != null
                    && todosToPrint.get(i).getTodos().size() > 0
                    && todosToPrint.get(i).getTodos().get(0)
                    .getText().trim().length() > 0) {
                isTodoBODisplayed = true;
                break;
            }
        }
        if (isTodoBODisplayed) {
            NoteTodoModel lastTodoElementDrawn = null;
            boolean isPictureChanged=false;
            int todoCounter = 0;

            // Between passes there is no extra vertical move, unlike the 25 in addTextNotePages.
            // Each pass restarts the budget at 33.
            while (todosToPrint.size() > 0) {

                CGSize currentIpadScreenSize = CGSize.Make(895, 578);

                boolean firstNote = true;

                float deltaIncreased = 33.0f;

                while (todosToPrint.size() > 0) {

                    todoCounter = todoCounter + 1;

                    if (firstNote) {
                        firstNote = false;
                    }

                    NoteModel currentTodo = todosToPrint.get(0);

                    // Todo header: new page if needed, then diamond and title
                    NoteTodoModel resumeTodoElement = lastTodoElementDrawn;
                    // The marker is saved just above because this loop clears it; it is put back
                    // after the loop so the item loops skip to the same item.
                    for (NoteTodoModel todoElement : currentTodo.getTodos()) {
                        // Resume logic: once an element has overflowed, elements before it are
                        // skipped. The item loop of its kind clears the marker once it is drawn,
                        // so later elements are drawn normally.
                        if (lastTodoElementDrawn != null && lastTodoElementDrawn != todoElement) {
                            continue;
                        }
                        // A page break in the header loop passes the caller's header and footer
                        // flags. It draws the box from 5 above the position, 25 short of the page
                        // bottom, and then moves down 5.
                        if (mCurrentPosition > 480) {
                            try {
                                finishedTodos.clear();
                                finishedNotes.clear();
                                isPictureChanged = !isPictureChanged;
                                thumbnailPath.computeBounds(rect, true);
                                pageCounter = getPageCounter() + 1;
                                if (isThermo)
                                    addThermoPage(pdf, thermo, mContext, true, font, null, getPageCounter(), isDetailsHeader, isDetailsFooter);
                                else {
                                    if (isThermalPicture)
                                        addThermalImagePage(pdf, picture, mContext, true, font, null, getPageCounter(), isDetailsHeader, isDetailsFooter);
                                    else
                                        addPicturePage(pdf, picture, mContext, true, font, null, getPageCounter(), isDetailsHeader, isDetailsFooter);
                                }
                                PdfExportUtils.drawRectangularBoxTable(mPdfPage.getWidth()/2.0 - leftOffset,
                                        mCurrentPosition-5,
                                        mPdfPage.getWidth()/2 - 25+3,
                                        mPdfPage.getHeight()-mCurrentPosition-25,
                                        rgb_GreylightColor, mPdfPage);
                                mCurrentPosition = mCurrentPosition + 5;
                                isPictureChanged = false;
                            } catch (Exception e) {
                                Log.e("com.bosch.measuringmaster.service.project.PDFExportService", " Exception in adding todo page ", e);
                            }
                        }
                        try {
                            if (todoCounter > 9) {
                                PdfExportUtils.drawDiamond(rgb_GreenTitle, String.valueOf(todoCounter), mPdfPage.getWidth()/2+20, mCurrentPosition+9,mPdfPage.getWidth()/2+13, mCurrentPosition+15, 13,mPdfPage, 12.0f,true,rgb_White,font);
                            } else {
                                PdfExportUtils.drawDiamond(rgb_GreenTitle, String.valueOf(todoCounter), mPdfPage.getWidth()/2+20, mCurrentPosition+9,mPdfPage.getWidth()/2+16, mCurrentPosition+15, 13,mPdfPage, 12.0f,true,rgb_White,font);
                            }
                            PdfExportUtils.drawText(mPdfPage, mContext.getResources().getString(R.string.to_do) + " "+String.valueOf(todoCounter)+" : ",
                                    font, mPdfPage.getWidth()/2+40, mCurrentPosition+12, rgb_Black);
                        } catch (Exception e) {
                            Log.e("com.bosch.measuringmaster.service.project.PDFExportService", " Exception in adding drawing diamond shape ", e);
                        }
                        lastTodoElementDrawn = null;
                    }
                    // Restoring the saved marker keeps the open and done loops from redrawing
                    // items already written in an earlier pass.
                    lastTodoElementDrawn = resumeTodoElement;

                    float labelIncreased = deltaIncreased;

                    // Open todo elements first
                    for (NoteTodoModel todoElement : currentTodo.getTodos()) {
                        // Open items are drawn before done items, and both loops use the same skip
                        // rule.
                        if (lastTodoElementDrawn != null && lastTodoElementDrawn != todoElement) {
                            continue;
                        }
                        if (!todoElement.isDone()) {
                            // An item is deferred once the budget exceeds 554.87, which is 578
                            // minus 20 minus 3.13. From 33, after 102 items the budget is 556.26,
                            // so the 103rd item of a pass becomes the marker.
                            if (currentIpadScreenSize.getHeight() - labelIncreased - 20.0 < 3.13f) {
                                lastTodoElementDrawn = todoElement;
                                break;
                            }
                            labelIncreased += 5.13f;
                            try {
                                // Page breaks started inside an item loop pass false for both the
                                // header and footer flags, whereas the header loop passes the
                                // caller's flags.
                                if (mCurrentPosition > 480) {
                                    try {
                                        finishedTodos.clear();
                                        finishedNotes.clear();
                                        isPictureChanged = !isPictureChanged;
                                        thumbnailPath.computeBounds(rect, true);
                                        pageCounter = getPageCounter() + 1;
                                        if (isThermo)
                                            addThermoPage(pdf, thermo, mContext, true, font, null, getPageCounter(), false, false);
                                        else {
                                            if (isThermalPicture)
                                                addThermalImagePage(pdf, picture, mContext, true, font, null, getPageCounter(), false, false);
                                            else
                                                addPicturePage(pdf, picture, mContext, true, font, null, getPageCounter(), false, false);
                                        }
                                        PdfExportUtils.drawRectangularBoxTable(mPdfPage.getWidth()/2.0 - leftOffset,
                                                mCurrentPosition-5,
                                                mPdfPage.getWidth()/2 - 25+3,
                                                mPdfPage.getHeight()-mCurrentPosition-25,
                                                rgb_GreylightColor, mPdfPage);
                                        mCurrentPosition = mCurrentPosition + 5;
                                        isPictureChanged = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // One entry is added per item drawn.
                                finishedTodos.add(currentTodo);
                                // The seventh argument is false here and true in the done loop;
                                // that is the only difference in how the two groups are written.
                                writeNotesAndTodosDetails(pdf, currentTodo, null, todoElement, false, todoCounter,
                                        false, isThermo, font, pdf, finishedNotes, finishedTodos,
                                        this.isThermalPicture, this.thermo, this.picture, this.mContext, this.leftOffset,
                                        this.plan, this.wall, null, "PICTURE",
                                        thumbnailPath, null, 0.0f,isDetailsHeader,isDetailsFooter);
                            } catch (Exception e) {
                                Log.e("com.bosch.measuringmaster.service.project.PDFExportService", " Exception in adding content to todo page ", e);
                            }
                            lastTodoElementDrawn = null;
                        }
                    }

                    // Then the done todo elements
                    for (NoteTodoModel todoElement : currentTodo.getTodos()) {
                        // If the pending item is open, this loop draws nothing, because the marker
                        // matches no done item and stays set. If the pending item is done, the
                        // open loop above drew nothing and left the marker for this loop.
                        if (lastTodoElementDrawn != null && lastTodoElementDrawn != todoElement) {
                            continue;
                        }
                        if (todoElement.isDone()) {
                            if (currentIpadScreenSize.getHeight() - labelIncreased - 20.0 < 3.13f) {
                                lastTodoElementDrawn = todoElement;
                                break;
                            }
                            labelIncreased += 5.13f;
                            try {
                                if (mCurrentPosition > 480) {
                                    try {
                                        finishedTodos.clear();
                                        finishedNotes.clear();
                                        isPictureChanged = !isPictureChanged;
                                        thumbnailPath.computeBounds(rect, true);
                                        pageCounter = getPageCounter() + 1;
                                        if (isThermo)
                                            addThermoPage(pdf, thermo, mContext, true, font, null, getPageCounter(), false, false);
                                        else {
                                            if (isThermalPicture)
                                                addThermalImagePage(pdf, picture, mContext, true, font, null, getPageCounter(), false, false);
                                            else
                                                addPicturePage(pdf, picture, mContext, true, font, null, getPageCounter(), false, false);
                                        }
                                        PdfExportUtils.drawRectangularBoxTable(mPdfPage.getWidth()/2.0 - leftOffset,
                                                mCurrentPosition-5,
                                                mPdfPage.getWidth()/2 - 25+3,
                                                mPdfPage.getHeight()-mCurrentPosition-25,
                                                rgb_GreylightColor, mPdfPage);
                                        mCurrentPosition = mCurrentPosition + 5;
                                        isPictureChanged = false;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                finishedTodos.add(currentTodo);
                                writeNotesAndTodosDetails(pdf, currentTodo, null, todoElement, false, todoCounter,
                                        true, isThermo, font, pdf, finishedNotes, finishedTodos,
                                        this.isThermalPicture, this.thermo, this.picture, this.mContext, this.leftOffset,
                                        this.plan, this.wall, null, "PICTURE",
                                        thumbnailPath, null, 0.0f,isDetailsHeader,isDetailsFooter);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            lastTodoElementDrawn = null;
                        }
                    }

                    // A pending item keeps the note at the head and starts a new pass. Otherwise
                    // the note is removed and its budget carries forward.
                    if (lastTodoElementDrawn != null) {
                        break;
                    } else {
                        if (currentTodo.getTodos().size() > 0) {
                            // A note with any items advances the budget by at least 5.08.
                            labelIncreased = (float) Math.max(deltaIncreased + 3.08 + 2.0, labelIncreased);
                        }

                        todosToPrint.remove(0);
                        deltaIncreased = labelIncreased;
                        thumbnailPath.computeBounds(rect, true);

                        mCurrentPosition=mCurrentPosition+15;
                    }
                }
            }
        }
    }

    /**
     * Draws a density-specific drawable at x and y on the page, scaled to the requested height. It
     * round-trips the bitmap through a PNG file in the cache directory so that pdfjet can read it
     * as an image.
     */
    @Override
    public void getMeasurementIconImage(PDF pdf, Page page, double x, double y, int drawableId, float height, Context context,int densityDpi) throws IOException {
        // The drawable must be a BitmapDrawable; any other drawable type makes this cast throw
        // ClassCastException.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawableForDensity(drawableId,densityDpi);
        Bitmap bitmap = bitmapDrawable.getBitmap();

        // The scale maps the bitmap height onto the requested height. For example, a height of 12
        // and a bitmap 48 pixels high give 0.25.
        double scaleValue = (height) / bitmap.getHeight();

        // Every call writes the same cache file, so calls must not run at the same time.
        File file1 = new File(this.context.getCacheDir(),"PDFImages.png");
        FileOutputStream os = new FileOutputStream(file1);

        // The bitmap is written as PNG so that it matches the ImageType used when the file is read
        // back.
        bitmap.compress(Bitmap.CompressFormat.PNG,100,os);
        os.flush();
        os.close();

        if(file1.exists())
        {
            String pathString = file1.getAbsolutePath();
            BitmapFactory.decodeFile(pathString);
            FileInputStream imageIS = new FileInputStream(file1);

            Image image ;
            try {
                // The image type matches the PNG data just written.
                // Failures while placing the image are ignored, so the icon is simply left out.
                image =new Image(pdf, imageIS, ImageType.PNG);
                // The position is set before scaling; scaleBy resizes both dimensions by the same
                // factor.
                image.setPosition(x,y);
                image.scaleBy(scaleValue);
                image.drawOn(page);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Delegates unchanged to the base implementation.
     */
    @Override
    public void openDocument(File pdfFile, PDF pdf) throws Exception {
        super.openDocument(pdfFile, pdf);
    }
}
