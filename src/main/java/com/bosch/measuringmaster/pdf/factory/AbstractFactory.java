package com.bosch.measuringmaster.pdf.factory;

import android.content.Context;

import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.PdfExport;

/**
 * Abstract factory for PDF page templates and export content
 * 
 *
 */
public abstract class AbstractFactory {

	/**
	 * The type string selects the page template; each concrete factory decides which values it
	 * accepts.
	 */
	public abstract PageProvider createPageTemplate(String type);
	/**
	 * Builds export content bound to the given context, chosen by the same kind of type string.
	 */
	public abstract PdfExport createExportContent(String type, Context mContext);
	
}
