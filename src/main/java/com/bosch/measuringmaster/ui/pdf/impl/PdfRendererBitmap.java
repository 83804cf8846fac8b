/*
 * Renders each PDF page as a raster image rather than as vector drawing. createPdfPage opens the
 * PDFjet document and its output file on the first call, then hands the caller a white
 * bitmap-backed Canvas. endPage saves that bitmap as a JPEG in the public Pictures folder and
 * places the JPEG on a new A4 landscape page. close flushes the document and closes the stream.
 * Calls must alternate createPdfPage and endPage, ending with close.
 */
package com.bosch.measuringmaster.ui.pdf.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import com.bosch.measuringmaster.utils.BitmapUtils;
import com.pdfjet.A4;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PdfRendererBitmap extends PdfRendererBase {
    private File bitmapFile;
    private FileOutputStream fos;
    private PDF pdf;
    private File pdfFile;
    /**
     * Resolution reported to the base class; endPage scales by 70/dpi, so at 300 a 3000-pixel-wide
     * bitmap is drawn about 700 points wide.
     */
    private float dpi = 300.0f;
    private Bitmap bitmap;
    private String TAG = PdfRendererBitmap.class.getSimpleName();

    public PdfRendererBitmap(Context context) {
        super(context);
    }

    @Override
    public void close() {
        // The flush must come before the stream close so the document is written while the stream
        // is still open; each step logs its own failure so the close is still tried.
        if (pdf != null) {
            try {
                pdf.flush();
            } catch (Exception e) {
                Log.e(TAG, "PDF close failed", e);
            }
        }

        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, "PDF flush or FileOutputStream close failed", e);
            }
        }
    }

    /**
     * Null until createPdfPage first runs; later pages reuse the same file.
     */
    public File getPdfFile() {
        return pdfFile;
    }

    @Override
    protected Canvas createPdfPage(int width, int height, int pageNumber,
            String title) {
        Canvas canvas = null;
        File dirPic = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Only the first page opens the file, so titles passed for later pages do not rename it.
        if (pdf == null) {
            try {
                // Non-word characters become underscores, e.g. " My Plan 1 " gives
                // "My_Plan_1.pdf". Any exception here, including a null title, is only logged,
                // leaving pdf null and the canvas null.
                pdfFile = new File(dirPic, title.trim()
                        .replaceAll("\\W", "_") + ".pdf");
                fos = new FileOutputStream(pdfFile);

                pdf = new PDF(fos);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "PDF FileNotFoundException while creating a new page ", e);
            } catch (Exception e) {
                Log.e(TAG, "PDF Exception while creating a new page ", e);
            }
        }
        if (pdf != null) {
            // RGB_565 uses two bytes per pixel and has no alpha, so the canvas is first filled
            // white.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

            // One JPEG per page number; reusing a number overwrites that file.
            bitmapFile = new File(dirPic, "page" + pageNumber + ".jpg");
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
        }

        return canvas;
    }

    @Override
    protected boolean endPage() {
        super.endPage();
        BitmapUtils.saveBitmapAsImage(bitmapFile, bitmap);
        pdfContext = null;
        // The bitmap is freed before PDFjet reads the JPEG back, so the full-size pixels and the
        // image data are not held at the same time.
        bitmap.recycle();
        bitmap = null;
        System.gc();

        Page page = null;
        try {
            // Creating a PDFjet Page adds it to the document; the image is then drawn from the
            // top-left corner and any failure returns false.
            page = new Page(pdf, A4.LANDSCAPE);
            Image image = new Image(pdf, new FileInputStream(bitmapFile),
                    ImageType.JPG);
            image.setPosition(0.0, 0.0);
            image.scaleBy(70.0f / dpi);
            image.drawOn(page);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "PDF Exception while creating a new page ", e);
            return false;
        }
    }

    @Override
    protected float getDPI() {
        return dpi;
    }

    /**
     * Changes both the resolution reported through getDPI and the scale used in endPage.
     */
    protected void setDPI(float dpi) {
        this.dpi = dpi;
    }
}
