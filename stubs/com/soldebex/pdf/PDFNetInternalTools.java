// Stand-in for the PDF engine's logging controls (com.soldebex.pdf, the maker's, not to be had).
// Backend 1 is the file given by setLogLocation: while it is enabled, each operation appends a line to it.
package com.soldebex.pdf;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PDFNetInternalTools {

	private static File sLogFile = null;
	private static int sDefaultThreshold = 0;
	private static final Map<String, Integer> sStreamThresholds = new HashMap<>();
	private static final Set<Integer> sBackends = new HashSet<>();

	public static synchronized void setLogLocation(String dir, String name) {
		sLogFile = new File(dir, name);
	}

	public static synchronized void setThresholdForLogStream(String stream, int threshold) {
		sStreamThresholds.put(stream, threshold);
	}

	public static synchronized void setDefaultLogThreshold(int threshold) {
		sDefaultThreshold = threshold;
	}

	public static synchronized void enableLogBackend(int backend) {
		sBackends.add(backend);
	}

	public static synchronized void disableLogBackend(int backend) {
		sBackends.remove(backend);
	}

	static synchronized void log(String line) {
		if (sLogFile == null || !sBackends.contains(1))
			return;
		try (FileWriter out = new FileWriter(sLogFile, true)) {
			out.write(line + "\n");
		} catch (IOException e) {
			// logging must not break an operation
		}
	}
}
