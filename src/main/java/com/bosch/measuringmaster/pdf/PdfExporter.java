package com.bosch.measuringmaster.pdf;

import android.app.Activity;

import com.bosch.measuringmaster.settings.ExportSettings;

public interface PdfExporter {

  /**
   * Entry point that runs a whole export from the given settings; it reports no result, unlike
   * renderPdf and sendPdf, which return booleans.
   */
  public abstract void exportPdf(ExportSettings exportSettings);

  /**
   * Sends PDF Document
   * 
   * @param activity
   * @param exporter
   */
  public abstract boolean sendPdf(Activity activity, PdfExport exporter);

  /**
   * Renders PDF Document
   * 
   * @param exporter
   * @param exportSettings
   */
  public abstract boolean renderPdf(PdfExport exporter, ExportSettings exportSettings);

}
