/*
 * Describes one landscape PDF page format, with its size in page drawing units and in millimetres.
 * From these it derives units per millimetre and a printable area inside a fixed 4 mm border.
 * Instances come from the static factories; pageInfoWithPdfSize supplies the A4, A3 and A2
 * presets. The two scale methods turn a scale value into a PdfScale step with a ratio, a bar width
 * and a label. One serves floor plans and the other serves walls, each with its own step ladder.
 */
package com.bosch.measuringmaster.pdf.util;

import com.bosch.measuringmaster.enums.PdfPageSize;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.model.CGSize;
import com.bosch.measuringmaster.settings.AppSettings;

/**
 * A PdfSizeInfo object stores all information about a certain page size
 */
public class PdfSizeInfo {

    public final String name;
    public final CGSize pageSize;
    public final CGSize pageSizeInMM;
    public final float pageBorderInMM;
    public final float pxPmm;
    public final float widthInMM;
    public final float heightInMM;

    public AppSettings appSettings;


    private PdfSizeInfo(String name, CGSize pageSize, CGSize pageSizeInMM) {
        this.name = name;

        this.pageSize = pageSize;
        this.pageSizeInMM = pageSizeInMM;
        this.pageBorderInMM = 4;
        // Derived from widths only. For A4, 842/297 ≈ 2.835 units per mm, close to the
        // height-based 595/210 ≈ 2.833.
        this.pxPmm = (float) (this.pageSize.getWidth() / this.pageSizeInMM.getWidth());
        // The border is subtracted on both sides, so A4 gives 297−8 = 289 mm by 210−8 = 202 mm.
        this.widthInMM = (float) (this.pageSizeInMM.getWidth() - this.pageBorderInMM * 2);
        this.heightInMM = (float) (this.pageSizeInMM.getHeight() - this.pageBorderInMM * 2);
    }

    /**
     * @param name         name of the page size
     * @param pageSize     pageSize all dimensions in pixels
     * @param pageSizeInMM PageSize all dimensions in MM
     * @return the page size info
     */
    public static PdfSizeInfo initWithName(String name, CGSize pageSize, CGSize pageSizeInMM) {
        return new PdfSizeInfo(name, pageSize, pageSizeInMM);
    }

    public static PdfSizeInfo pageInfoWithPdfSize(PdfPageSize pdfSize) {
        // A null pdfSize throws NullPointerException at the switch. Any enum value not listed
        // returns null. In every preset the width is larger than the height, so all pages are
        // landscape.
        switch (pdfSize) {
            case A4:
                return PdfSizeInfo.initWithName("A4",
                        CGSize.Make(842, 595),
                        CGSize.Make(297, 210));
            case A3:
                return PdfSizeInfo.initWithName("A3",
                        CGSize.Make(1191, 842),
                        CGSize.Make(420, 297));
            case A2:
                return PdfSizeInfo.initWithName("A2",
                        CGSize.Make(1684, 1191),
                        CGSize.Make(594, 420));
        }
        return null;
    }

    /**
     * how large needs the saved image be to match the given DPI?
     *
     * @param dpi dots per inch
     * @return scale relative to the page width in pixels
     */
    public double getScaleForDPI(float dpi) {
        // Taking fromMillimeter on Unit.in as the millimetre-to-inch conversion, this gives the
        // pixel width needed at this dpi. For example, A4's 297 mm is about 11.69 in, so 300 dpi
        // needs about 3508 px, and 3508/842 gives a scale of about 4.17.
        double documentWidthPerDpi =
                com.bosch.measuringmaster.enums.Unit.in.fromMillimeter(pageSizeInMM.getWidth(), 1) * dpi;
        double scale = documentWidthPerDpi / pageSize.getWidth();
        return scale;
    }

    /**
     * Picks the scale step for the given scale value
     *
     * @param scaleCM     scale value
     * @param isSmallRoom lowers the threshold of the 2.4m step
     * @return the chosen scale
     */
    public PdfScale scaleFromScaleRatio(float scaleCM, boolean isSmallRoom) {
        // isSmallRoom only moves the lower bound of the 2.4m step. For example, scaleCM 40 gives
        // 2.4m (ratio 120) for a small room, and 1.2m (ratio 60) otherwise.
        int min = isSmallRoom ? 32 : 50;

        PdfScale scale = new PdfScale();
        // Thresholds are checked from largest to smallest with strict >, so a value exactly on a
        // boundary takes the lower step (280 gives 8.4m). A NaN fails every test and ends in the
        // 60cm step. The bar width is 20 in every step.
        if (scaleCM > 280) {
            scale.ratio = 500;
            scale.width = 20;
            scale.string = "9.6m";
        } else if (scaleCM > 240) {
            scale.ratio = 420;
            scale.width = 20;
            scale.string = "8.4m";
        } else if (scaleCM > 200) {
            scale.ratio = 360;
            scale.width = 20;
            scale.string = "7.2m";
        } else if (scaleCM > 175) {
            scale.ratio = 300;
            scale.width = 20;
            scale.string = "6m";
        } else if (scaleCM > 150) {
            scale.ratio = 240;
            scale.width = 20;
            scale.string = "4.8m";
        } else if (scaleCM > 100) {
            scale.ratio = 180;
            scale.width = 20;
            scale.string = "3.6m";
        } else if (scaleCM > min) {
            scale.ratio = 120;
            scale.width = 20;
            scale.string = "2.4m";
        } else if (scaleCM > 25) {
            scale.ratio = 60;
            scale.width = 20;
            scale.string = "1.2m";
        } else {
            scale.ratio = 30;
            scale.width = 20;
            scale.string = "60cm";
        }
        return scale;
    }

    public PdfScale wallScaleFromScaleRatio(float scaleCM, boolean isSmallRoom) {

        PdfScale scale = new PdfScale();
        // The small-room branch uses the floor-plan ladder with the 2.4m bound at 50. The other
        // branch is coarser at the top, capping at 4m (ratio 200) for anything over 150, and adds
        // a 50cm step at 20 or below. For example, scaleCM 200 gives 6m (ratio 300) for a small
        // room but 4m otherwise.
        if (isSmallRoom) {
            if (scaleCM > 280) {
                scale.ratio = 500;
                scale.width = 20;
                scale.string = "9.6m";
            } else if (scaleCM > 240) {
                scale.ratio = 420;
                scale.width = 20;
                scale.string = "8.4m";
            } else if (scaleCM > 200) {
                scale.ratio = 360;
                scale.width = 20;
                scale.string = "7.2m";
            } else if (scaleCM > 175) {
                scale.ratio = 300;
                scale.width = 20;
                scale.string = "6m";
            } else if (scaleCM > 150) {
                scale.ratio = 240;
                scale.width = 20;
                scale.string = "4.8m";
            } else if (scaleCM > 100) {
                scale.ratio = 180;
                scale.width = 20;
                scale.string = "3.6m";
            } else if (scaleCM > 50) {
                scale.ratio = 120;
                scale.width = 20;
                scale.string = "2.4m";
            } else if (scaleCM > 25) {
                scale.ratio = 60;
                scale.width = 20;
                scale.string = "1.2m";
            } else {
                scale.ratio = 30;
                scale.width = 20;
                scale.string = "60cm";
            }
        } else {
            if (scaleCM > 150) {
                scale.ratio = 200;
                scale.width = 20;
                scale.string = "4m";
            } else if (scaleCM > 100) {
                scale.ratio = 150;
                scale.width = 20;
                scale.string = "3m";
            } else if (scaleCM > 50) {
                scale.ratio = 100;
                scale.width = 20;
                scale.string = "2m";
            } else if (scaleCM > 25) {
                scale.ratio = 50;
                scale.width = 20;
                scale.string = "1m";
            } else if (scaleCM > 20) {
                scale.ratio = 30;
                scale.width = 20;
                scale.string = "60cm";
            } else {
                scale.ratio = 25;
                scale.width = 20;
                scale.string = "50cm";
            }
        }
        return scale;
    }
}
