// Stand-in for the PDF engine's context factory (com.soldebex.pdf, the maker's, not to be had): see BlackBoxContext.
package com.soldebex.pdf;

public class Convert {

	public static BlackBoxContext createBlackBoxContext(String pdfPath) {
		return new BlackBoxContext(pdfPath, null);
	}

	/** A context on dest that is first made from src, see BlackBoxContext. */
	public static BlackBoxContext createBlackBoxContextConvert(String src, String dest) {
		return new BlackBoxContext(dest, src);
	}
}
