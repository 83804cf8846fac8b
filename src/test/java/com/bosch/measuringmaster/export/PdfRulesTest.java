/*
 * Exports a project with 13 walls to PDF through the export chooser and reads the file back as
 * plain text, one string per page. It checks the page count, that the contents list runs onto its
 * second page with the right page numbers, and where each wall's side page lands. It also checks
 * the material calculation pages, including the total wall area and how the walls are spread
 * across them.
 */
package com.bosch.measuringmaster.export;

import com.bosch.measuringmaster.AppFlow;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PdfRulesTest {

    @Test
    public void contentsListContinuesOnTheSecondContentsPage() throws Exception {
        ExportFlow.deviceStorage();
        ExportFlow.installPdfViewer();
        RetrieveCustomerData project = AppFlow.createProject(AppFlow.start(), "Flat 7", "Alice");
        // Thirteen walls fill the first contents page, so the material calculator entry moves to
        // the second one.
        ExportFlow.addWalls(project, 13);
        PdfText read = ExportFlow.exportPdf(project);
        // Contents (2 pages: 13 walls and their header fill the first), 2 sides per wall, then the
        // material list: the totals and two walls per page.
        assertEquals(2 + 26 + 7, read.pages);
        // Pages are separated by form feeds in the extracted text, so pages[k] is page k + 1.
        String[] pages = read.text.split("\f");
        // Each contents line is "1.<n> Wall <n>", followed on the next line by its page number.
        Matcher line = Pattern.compile("1\\.(\\d+) (Wall \\d+)\n(\\d+)\n").matcher(pages[0]);
        for (int i = 1; i <= 13; i++) {
            assertTrue(pages[0], line.find());
            // Wall i is listed on page 2i + 1, which is pages[2i]. Wall 1 is on page 3, that is
            // pages[2], and wall 13 is on page 27.
            assertEquals(i + " " + (2 * i + 1), line.group(1) + " " + line.group(3));
            assertEquals("Walls : \n" + line.group(2) + "\n" + (2 * i + 1) + "\n", pages[2 * i]);
        }
        // Page 2 continues the contents with section 2 on page 29. Page 29 is pages[28], the first
        // material page after the 26 wall-side pages.
        assertEquals("Measuring App\n2. Material calculator\n29\n", pages[1]);
        assertTrue(pages[28], pages[28].startsWith("Material calculation\n29\n Unattached walls \n"));
        // 26 sides of 2450 x 2450 mm: 1679.87 sq ft (past 1000 ft the feet are decimal).
        assertTrue(pages[28], pages[28].contains(" Total wall area \n 1679.87 \n  ft² \n"));
        // Each wall's entry counts one " Wall area side 1 " marker, and the totals add one more.
        // Across the seven pages, 29 to 35, the assertion expects 1 + 13.
        int walls = 0;
        for (int page = 28; page < 35; page++) {
            // Every material page begins with the section title and its own page number.
            assertTrue(pages[page], pages[page].startsWith("Material calculation\n" + (page + 1) + "\n"));
            walls += pages[page].split(" Wall area side 1 ").length - 1;
        }
        assertEquals(1 + 13, walls);
    }
}
