package com.bosch.measuringmaster.pdf;

import com.pdfjet.Font;
import com.pdfjet.PDF;
import com.pdfjet.Page;

/**
 * Page builders used by the PDF export. Every method shares the page size array, header font and
 * target PDF; only createPage declares a checked exception, so the others must handle failures
 * internally.
 */
public interface PageProvider {
	
	/**
	 * Creates an image page
	 * 
	 * @param viewWidth
	 * @param viewScale
	 * @param pageSize
	 * @param mHeaderFont
	 * @param imageFile
	 * @param filename
	 * @param landscape
	 * @return Page
	 */
	public abstract Page createPage(
			int viewWidth, 
			double viewScale, 
			int[] pageSize, 
			Font mHeaderFont, 
			PDF imageFile, 
			String filename, boolean landscape) throws Exception;
	
	/**
	 * Creates a sketch page
	 * 
	 * @param viewWidth
	 * @param viewScale
	 * @param pageSize
	 * @param mHeaderFont
	 * @param imageFile
	 * @param filename
	 * @param landscape
	 * @return Page
	 */
	public abstract Page createSketchPage(
			int viewWidth, 
			double viewScale, 
			int[] pageSize, 
			Font mHeaderFont, 
			PDF imageFile, 
			String filename, boolean landscape);
	
	/**
	 * Tabular variant that also takes a comment text and a second, smaller font for the table
	 * body.
	 */
	public abstract Page createTabularPage(
			int viewWidth, 
			double viewScale, 
			int[] pageSize, 
			Font mHeaderFont, 
			PDF imageFile, 
			String filename, 
			String mComment, 
			Font smallFont, boolean landscape);
	
	/**
	 * Unlike the other builders, width is a caller-chosen value and two flags choose whether a
	 * table is drawn and whether the page is a thumbnail.
	 */
	public abstract Page createThumbPage(
			int customWidth, 
			double viewScale, 
			int[] pageSize, 
			boolean drawTable, 
			Font mHeaderFont, 
			PDF pdf, 
			String filename, 
			boolean thumb);

}
