/*
 * Exposes two public compile-time constants that identify the server build.
 */
package com.soldebex.server;

public class Version {
	/**
	 * Java inlines these constants into the classes that use them, so those classes must be
	 * recompiled after a change.
	 */
	public static final long versionNum = 65529;
	public static final long  buildDate  = 1526063774;
}
