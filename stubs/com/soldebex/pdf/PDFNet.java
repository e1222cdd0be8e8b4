// Stand-in for the PDF engine (com.soldebex.pdf, the maker's, not to be had): see BlackBoxContext.
package com.soldebex.pdf;

public class PDFNet {

	/** Any key or none is taken: the stand-in has no licence to check here. */
	public static void initialize(String key) {
	}

	/** The stand-in has no resources of its own to find. */
	public static void setResourcesPath(String path) {
	}

	public static void terminate() {
	}
}
