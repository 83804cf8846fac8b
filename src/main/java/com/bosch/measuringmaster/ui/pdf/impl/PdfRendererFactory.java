/*
 * Static factory for IPdfRenderer; both branches of the SDK check return PdfRendererBitmap.
 */
package com.bosch.measuringmaster.ui.pdf.impl;

import android.content.Context;
import android.os.Build;

import com.bosch.measuringmaster.ui.pdf.IPdfRenderer;

public class PdfRendererFactory {

    public static IPdfRenderer createPdfRenderer(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new PdfRendererBitmap(context);
        } else {
            return new PdfRendererBitmap(context);
        }
    };

    /**
     * Private constructor keeps the class static-only.
     */
    private PdfRendererFactory() {
    }

}
