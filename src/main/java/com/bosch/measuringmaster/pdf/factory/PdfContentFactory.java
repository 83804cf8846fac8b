/*
 * Maps an export-type name to a new PDF export object built with the caller's Context. It only
 * creates export content, so its page-template method returns null for every input. Names are
 * compared case-insensitively against a fixed chain of ten names, and null or an unmatched name
 * gives null, which callers have to check before use.
 */
package com.bosch.measuringmaster.pdf.factory;

import android.content.Context;

import com.bosch.measuringmaster.pdf.PageProvider;
import com.bosch.measuringmaster.pdf.PdfExport;
import com.bosch.measuringmaster.pdf.impl.AreaCalculatorPdfExport;
import com.bosch.measuringmaster.pdf.impl.MaterialCalculatorPdfExport;
import com.bosch.measuringmaster.pdf.impl.NotesAndTodosExportFactory;
import com.bosch.measuringmaster.pdf.impl.PicturePdfExportFactory;
import com.bosch.measuringmaster.pdf.impl.PlanPdfExportFactory;
import com.bosch.measuringmaster.pdf.impl.ProjectPDFExportFactory;
import com.bosch.measuringmaster.pdf.impl.ThermalPdfExportFactory;
import com.bosch.measuringmaster.pdf.impl.ThermoPdfExportFactory;
import com.bosch.measuringmaster.pdf.impl.WallPdfExportFactory;

public class PdfContentFactory extends AbstractFactory {

	@Override
	public PdfExport createExportContent(String contentType, Context context) {
		
		// Checking null first keeps equalsIgnoreCase from being called on a null receiver.
		if (contentType == null) {
			return null;
		}
		
		// Each branch builds a fresh exporter on every call and nothing is cached, so two calls
		// with "PLAN" return two distinct objects that share only the Context passed in.
		if (contentType.equalsIgnoreCase("PLAN")) {
			return new PlanPdfExportFactory(context);
		} else if (contentType.equalsIgnoreCase("WALL")) {
			return new WallPdfExportFactory(context);
		} else if (contentType.equalsIgnoreCase("PICTURE")) {
			return new PicturePdfExportFactory(context);
		} else if (contentType.equalsIgnoreCase("THERMO")) {
			return new ThermoPdfExportFactory(context);
		} else if (contentType.equalsIgnoreCase("THERMAL")) {
			return new ThermalPdfExportFactory(context);
		} else if (contentType.equalsIgnoreCase("MATERIAL_CALC")) {
			return new MaterialCalculatorPdfExport(context);
		} else if (contentType.equalsIgnoreCase("AREA_CALC")) {
			return new AreaCalculatorPdfExport(context); 
		} else if (contentType.equalsIgnoreCase("PROJECT")) {
			return new ProjectPDFExportFactory(context);	
		} else if (contentType.equalsIgnoreCase("MEASUREMENT_LIST")) {
			return new MeasurementListPdfExportFactory(context);
		} else if (contentType.equalsIgnoreCase("NOTES")) {
			return new NotesAndTodosExportFactory(context);
		} 
		
		// Any unrecognised name, for example "plans" or a name with extra spaces, reaches this
		// line and yields null.
		return null;
	}

	/**
	 * Page templates are not produced by this factory; the override exists only to satisfy the
	 * abstract contract and returns null.
	 */
	@Override
	public PageProvider createPageTemplate(String contentType) {
		return null;
	}
}
