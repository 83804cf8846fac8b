package com.bosch.measuringmaster.pdf.factory;

/**
 * Factory provider to decide which type of factory has to be created and returned
 * 
 *
 */
public class FactoryProvider {

	/**
	 * The choice is compared ignoring case, so "page" and "Page" both give the page factory. A
	 * null choice throws NullPointerException.
	 */
	public static AbstractFactory getFactory( String choice ) {

		if ( choice.equalsIgnoreCase("CONTENT") ) {
			return new PdfContentFactory();
		} else if ( choice.equalsIgnoreCase("PAGE") ) {
			return new PageFactory();
		} else {
			// Any other choice yields null, which callers must check before use.
			return null;
		}
		
	} // getFactory

} // FactoryProvider
