/*
 * Reference-counts start-up and shutdown of the PDF library for the server. The first initialize()
 * sets up ServerConfig, passes the license key to PDFNet and points the library's logs at a
 * timestamped file under the internal data path; later calls only raise the counter. terminate()
 * lowers it and shuts PDFNet and ServerConfig down when it reaches zero, so each initialize()
 * needs a matching terminate().
 */
package com.soldebex.server;

import com.soldebex.pdf.PDFNet;
import com.soldebex.pdf.PDFNetInternalTools;

import java.io.File;
import java.util.Date;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SharedPDFNet {

	private static int sInitCount = 0;
	private static final Logger sLogger = Logger.getLogger("PDFNet");

	/**
	 * Prints to standard output the handler and formatter classes of a logger, then of each parent
	 * up the chain.
	 */
	private static void printHandlers(Logger l) {

		System.out.println("Logger: " + l.getClass().toString());
		Handler h[] = l.getHandlers();
		for (int i = 0; i < h.length; ++i) {
			System.out.println(h[i].getClass().toString() + ", " + h[i].getFormatter().getClass().toString());
		}

		Logger parent = l.getParent();
		if (parent != null)
			printHandlers(parent);
	}

	/**
	 * Must be called once per instantiation of the server
	 */
	public synchronized static void initialize() {
		// Logs the count before it is incremented, so the first call reports 0.
		sLogger.info("Initializing PDFNet for the " + sInitCount + " time");
		if (sInitCount != 0) {
			sInitCount++;
			return;
		}
		
		boolean initialized = false;
		try {
			ServerConfig.initialize();
			
			String key = ServerConfig.getPDFNetKey();
			if (key != null) {
				sLogger.info("PDFNet key provided (" + key.length() + " characters)");
				// A key shorter than 3 characters is passed on as null.
				if (key.length() < 3)
					key = null;
			}
			PDFNet.initialize(key);
			initialized = true;
			// The file name is the current time in milliseconds, so each start writes a new log
			// file.
			File logFile = new File(ServerConfig.getInternalDataPath() + "logs/" + new Date().getTime() + ".log");
			logFile.getParentFile().mkdirs();
			PDFNetInternalTools.setLogLocation(logFile.getParent(), logFile.getName());
			PDFNetInternalTools.setThresholdForLogStream("tracer", 0);
			PDFNetInternalTools.setThresholdForLogStream("fonts", 3);
			
			if (ServerConfig.inDebugMode()) {
				PDFNetInternalTools.setDefaultLogThreshold(1);
				PDFNetInternalTools.enableLogBackend(3);
			} else {
				PDFNetInternalTools.setDefaultLogThreshold(2);
				PDFNetInternalTools.disableLogBackend(3);
			}
			PDFNetInternalTools.disableLogBackend(0);
			PDFNetInternalTools.enableLogBackend(1);
			
		} catch (Exception ex) {
			sLogger.log(Level.SEVERE, "Init failure", ex);
		} finally {
			if (initialized)
				sLogger.log(Level.INFO, "PDFNet successfully initialized");
			else
				sLogger.log(Level.SEVERE, "PDFNet failed to initialize");
		}

		// Runs even when initialization failed, and the counter is still incremented, so a failed
		// start still needs terminate().
		PDFNet.setResourcesPath(ServerConfig.getInternalDataPath());
		
		sInitCount++;
	}

	/**
	 * Must be called once per instantiation of the server
	 */
	public synchronized static void terminate() {
		sInitCount--;
		if (sInitCount == 0) {
			PDFNet.terminate();
			ServerConfig.terminate();
		}
	}

}
