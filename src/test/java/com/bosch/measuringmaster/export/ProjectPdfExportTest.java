/*
 * Exports whole projects to one PDF and checks what comes out: each test builds a project through
 * the app's own screens, calls ExportFlow.exportPdf and reads the result as PdfText, whose raw
 * holds the file, text the extracted text with a form feed after each page, and pages the page
 * count. Every test calls ExportFlow.deviceStorage and installPdfViewer before the project is
 * created. The note tests share noteWithElements, which types the first element on the note screen
 * and then adds the others straight to the stored model, so that a note can hold several elements.
 * The first test also decodes the first embedded JPEG to measure the drawn wall.
 */
package com.bosch.measuringmaster.export;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.model.NoteElementModel;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.ui.activity.NoteActivity;
import com.bosch.measuringmaster.ui.activity.PlanActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.ToDoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProjectPdfExportTest {

    /**
     * Only this test renders with native graphics, because only it decodes and measures a page
     * image; the other tests check text and page counts alone.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportChooserWritesTheProjectPdfAndSharesIt() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        // The unit is metres, so the material calculation prints whole square metres ("6" and "12"
        // below).
        MeasuringMasterApp.getSettingsManager(project).getAppSettings().setUnit(Unit.m);
        AppFlow.addWall(project, "North wall", null);
        PdfText read = ExportFlow.exportPdf(project);
        assertTrue(read.raw.startsWith("%PDF"));
        // Project page, the wall's two sides, the material calculation.
        assertEquals(4, read.pages);
        // Splitting on the form feed gives one string per page; pages[0] is the project page with
        // the table of contents.
        String[] pages = read.text.split("\f");
        assertTrue(pages[0], pages[0].contains("Project: \nFlat 7\nContact: \nAlice\n"));
        // The table of contents gives each section's first page: walls at 2 (their two sides are
        // pages 2 and 3) and the material calculator at 4, which matches the four pages.
        assertTrue(pages[0], pages[0].endsWith("Table of contents\n1. Walls\n1.1 North wall\n2\n2. Material calculator\n4\n"));
        assertEquals("Walls : \nNorth wall\n2\n", pages[1]);
        assertEquals("Walls : \nNorth wall\n3\n", pages[2]);
        // 2450 x 2450 mm per side, in whole square metres as the export's decimals say.
        assertEquals("Material calculation\n4\n North wall \n Objects \n Wall area side 1 \n 6 \n  m² \n Sockets \n 0 \n"
                + " Wall area side 2 \n 6 \n  m² \n Window \n 0 \n Total wall area \n 12 \n  m² \n Door \n 0 \n", pages[3]);

        // The wall side is drawn at the chosen scale.
        Matcher image = Pattern.compile("/DCTDecode\\s[^>]*/Length (\\d+)\\s*>>\\s*stream\\n").matcher(read.raw);
        // The first DCTDecode stream is the first wall side's page image.
        assertTrue(image.find());
        // The Length group is the stream's byte count, read from the end of the match; encoding
        // the chars with ISO-8859-1 turns each one back into one byte, so the JPEG can be decoded.
        byte[] jpeg = read.raw.substring(image.end(), image.end() + Integer.parseInt(image.group(1))).getBytes(StandardCharsets.ISO_8859_1);
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The image spans the 297 mm width of a landscape A4 page, so for example 2970 px wide
        // gives 10 px per mm.
        double pxPerMm = page.getWidth() / 297.0;
        // The wall's left edge: the first column with ink above the scale bar; it runs the wall's height.
        int left = -1;
        int top = -1;
        int bottom = -1;
        // Columns are scanned from the left and the loop stops after the first column that holds
        // any ink; rows in the bottom 20 mm are skipped so that the scale bar is not taken for the
        // wall.
        for (int x = 0; x < page.getWidth() && left < 0; x++) {
            for (int y = 0; y < page.getHeight() - 20 * pxPerMm; y++) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    left = x;
                    // top keeps the first inked row of that column and bottom the last, so their
                    // difference is the wall edge's drawn height.
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
        }
        // A new wall, 2450 mm high, on A4 at 1 : 25 (the step for a wall of this size): 98 mm.
        assertEquals(98, (bottom - top) / pxPerMm, 2);
        // At 1 : 25 the 2450 mm wall is 98 mm wide, so adding 49 mm to its left edge gives its
        // centre, which must lie within 15 mm of the page's centre, 148.5 mm.
        assertEquals(297 / 2.0, (left + 49 * pxPerMm) / pxPerMm, 15);
    }

    /**
     * The project gets one item of each kind: a plan with two walls, a wall, a picture, a note and
     * a to-do list, so every section of the PDF appears.
     */
    @Test
    public void everyKindOfTheProjectGetsItsPages() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        PlanActivity plan = AppFlow.newPlan(project, "Ground floor");
        View draw = plan.findViewById(R.id.plan_draw_view);
        // The two drags draw two joined walls in the plan, which is why the count below expects 2
        // walls in the first plan.
        AppFlow.drag(draw, 60, 150, 260, 150);
        AppFlow.drag(draw, 260, 150, 260, 300);
        plan.onBackPressed();
        AppFlow.addWall(project, "North wall", null);
        SinglePdfExportTest.newPicture(project, "Window").onBackPressed();
        AppFlow.idle();
        // The note's create dialog is found under the tag "planDialog"; its name field and save
        // button are the note screen's own.
        AppFlow.saveNew(project, R.id.txt_notes, R.id.imageCreateIcon, "planDialog", R.id.note_edit_text, R.id.saveButton_note, "Site visit");
        NoteActivity note = AppFlow.follow(project, NoteActivity.class);
        ((TextView) ((ListView) note.findViewById(R.id.note_elements_list)).getChildAt(0).findViewById(R.id.note_edit_text)).setText("Tiles cracked");
        note.onBackPressed();
        AppFlow.idle();
        AppFlow.saveNew(project, R.id.txt_todo, R.id.imageCreateIcon, "planDialog", R.id.todo_edit_text, R.id.saveButton_todo, "Shopping");
        ToDoActivity todo = AppFlow.follow(project, ToDoActivity.class);
        AppFlow.type(todo, R.id.todo_input, "Buy paint");
        AppFlow.click(todo, R.id.todo_add_button);
        todo.onBackPressed();
        AppFlow.idle();
        AppFlow.click(project, R.id.txt_customer_data);
        // Checks, in this order, plans, walls in the first plan, project walls, pictures, notes
        // and to-do lists, so that the page count below rests on a known model.
        ProjectModel model = MeasuringMasterApp.getProjectManager(project).getProjectById(MeasuringMasterApp.getSelectedprojID());
        assertEquals("1 2 1 1 1 1", model.getPlans().size() + " " + model.getPlans().get(0).getAllWalls().size() + " " + model.getWalls().size()
                + " " + model.getPictures().size() + " " + model.getNote().size() + " " + model.getTodo().size());
        PdfText read = ExportFlow.exportPdf(project);
        // Contents, the picture, the wall's two sides, the plan, the material calculation, notes, to-dos.
        assertEquals(8, read.pages);
        String[] pages = read.text.split("\f");
        // The sections run picture, walls, plan, material calculator, notes, to-dos; the wall
        // takes two pages (3 and 4), so the plan starts on 5.
        assertTrue(pages[0], pages[0].endsWith("Table of contents\n1. Picture\n1.1 Window\n2\n2. Walls\n2.1 North wall\n3\n"
                + "3. Detailed plan\n3.1 Ground floor\n5\n4. Material calculator\n6\n5. Notes\n7\n6. To-dos\n8\n"));
        assertEquals("Picture : \nWindow\n2\n", pages[1]);
        // pages[3] is the wall's second side, numbered 4.
        assertEquals("Walls : \nNorth wall\n4\n", pages[3]);
        assertEquals("Plans : \nGround floor\n5\n", pages[4]);
        assertTrue(pages[5], pages[5].startsWith("Material calculation\n6\n North wall \n"));
        assertTrue(pages[6], pages[6].startsWith("Notes\n7\nSite visit:\nTiles cracked\n"));
        // The to-do page ends with its count line and the single item.
        assertTrue(pages[7], pages[7].startsWith("To-dos\n8\n Shopping \n") && pages[7].endsWith(" 1 To-dos \nBuy paint\n"));
    }

    @Test
    public void everyElementOfANoteIsExportedOnce() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        // Two elements in one note, both short enough to fit on one notes page.
        noteWithElements(project, "Tiles cracked", "Door sticks");
        String[] pages = ExportFlow.exportPdf(project).text.split("\f");
        // The title, the first element, the date, then the second element on its own.
        assertTrue(pages[1], pages[1].startsWith("Notes\n2\nSite visit:\nTiles cracked\n") && pages[1].endsWith("\nDoor sticks\n"));
    }

    @Test
    public void theElementsAfterACutElementFollowItsRest() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        // Two hundred words make the first element longer than one notes page, so it is cut and
        // its rest flows on.
        noteWithElements(project, String.join(" ", Collections.nCopies(200, "cracked")), "Door sticks");
        PdfText read = ExportFlow.exportPdf(project);
        // The first element fills the first notes page; its rest and the second element are on the next.
        assertEquals(3, read.pages);
        // Extracted text ends with the form feed of the last page, so the second element sits at
        // the end of the last page, right after the first element's rest.
        assertTrue(read.text, read.text.endsWith(" cracked\nDoor sticks\n\f"));
    }

    @Test
    public void anElementAfterAFullPageGoesOnTheNextPage() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        // Three hundred words fill the second notes page with the first element's rest, leaving no
        // room for the second element.
        noteWithElements(project, String.join(" ", Collections.nCopies(300, "cracked")), "Door sticks");
        PdfText read = ExportFlow.exportPdf(project);
        // The first element's rest fills the second notes page; the second element starts the third.
        assertEquals(4, read.pages);
        String[] pages = read.text.split("\f");
        assertTrue(pages[2], pages[2].endsWith(" cracked\n"));
        // The third notes page begins again with the notes heading, its page number 4 and the
        // note's title before the second element.
        assertTrue(pages[3], pages[3].startsWith("Notes\n4\nSite visit:\nDoor sticks\n"));
    }

    @Test
    public void thePictureOfANoteMovesToTheNextPageWithoutItsText() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        // Four text lines push the picture element that follows below the middle of the page.
        NoteModel note = noteWithElements(project, "1\n2\n3\n4 Tiles cracked");
        // A picture element below the text, past the middle of the page.
        NoteElementModel picture = new NoteElementModel("", "tiles", null, null, note.getImagesFolder());
        try (FileOutputStream out = new FileOutputStream(picture.getImageFile())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        note.addNoteElement(picture);
        // Saving the project stores the note with its added picture element before the export
        // reads it.
        MeasuringMasterApp.getProjectManager(project).saveProjectWithNote(MeasuringMasterApp.getProjectManager(project).getProjectById(MeasuringMasterApp.getSelectedprojID()));
        PdfText read = ExportFlow.exportPdf(project);
        // The picture gets the next notes page; the text stays once on the first.
        assertEquals(3, read.pages);
        // The same index from both ends means the text appears exactly once in the whole PDF.
        assertEquals(read.text.indexOf("4 Tiles cracked"), read.text.lastIndexOf("4 Tiles cracked"));
    }

    /** A project note "Site visit" with an element for each text, as a stored note can hold them. */
    private static NoteModel noteWithElements(RetrieveCustomerData project, String... texts) {
        // The new note opens on the note screen with one element at list position 0, which takes
        // texts[0]; texts therefore needs at least one entry.
        AppFlow.saveNew(project, R.id.txt_notes, R.id.imageCreateIcon, "planDialog", R.id.note_edit_text, R.id.saveButton_note, "Site visit");
        NoteActivity note = AppFlow.follow(project, NoteActivity.class);
        ((TextView) ((ListView) note.findViewById(R.id.note_elements_list)).getChildAt(0).findViewById(R.id.note_edit_text)).setText(texts[0]);
        // Leaving the note screen and idling comes before the model is read, so that the first
        // element's text is in the stored note.
        note.onBackPressed();
        AppFlow.idle();
        ProjectModel model = MeasuringMasterApp.getProjectManager(project).getProjectById(MeasuringMasterApp.getSelectedprojID());
        NoteModel saved = model.getNote().get(0);
        // The loop starts at 1 because texts[0] already went into the element typed on screen.
        for (int i = 1; i < texts.length; i++) {
            saved.addNoteElement(new NoteElementModel(texts[i], null, null, null, saved.getImagesFolder()));
        }
        // The elements added in the loop are only in the model until this save.
        MeasuringMasterApp.getProjectManager(project).saveProjectWithNote(model);
        // Returns to the project's details page, from where the tests start the export.
        AppFlow.click(project, R.id.txt_customer_data);
        return saved;
    }
}
