/*
 * Converts the document named by a DocReference into its local PDF path, choosing the engine by
 * file extension through ServerConfig. LibreOffice runs as a process, headless Chrome prints HTML
 * or internet-shortcut files, and the PDFNet convert operation handles everything else. The
 * LibreOffice and Chrome paths work on a temporary copy of the source in its own random directory,
 * write a PDF beside it, rename that into place, then delete leftovers. run reports failure only
 * by storing a message in m_error_string.
 */
package com.soldebex.server;

import com.soldebex.pdf.Convert;

import io.webfolder.cdp.Launcher;
import io.webfolder.cdp.session.Session;
import io.webfolder.cdp.session.SessionFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ConverterTask implements Runnable {

	public static final int CHROME_HTML_CONVERT = 1;
	public static final int CHROME_URL_CONVERT = 2;

	private final Logger logger = Logger.getLogger(getClass().getSimpleName());
	private final DocReference m_doc_ref;
	
	/**
	 * Stays null unless run catches an exception, in which case it holds that exception's message
	 * with a prefix.
	 */
	public String m_error_string = null;

	private static final Logger sLogger = Logger.getLogger("Conversion");

	public ConverterTask(DocReference doc_ref) {
		m_doc_ref = doc_ref;
	}

	public void run() {
		try {
			String ext = m_doc_ref.fileType();

			// The output directory is created before dispatch, so any engine can write there.
			m_doc_ref.localPDFFile().getParentFile().mkdirs();

			if (ServerConfig.shouldUseLibreOfficeForExt(ext)) {
				doLibreOfficeConvert();
			} else if(ServerConfig.shouldUseChromeHtmlToPDF(ext)) {
				doHtmlToPDFConvert(ext);
			} else 
				doPDFNetConvert();

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Thread interrupted", e);
			m_error_string = "Convert task exception: " + e.getMessage();
		}
	}

	private void doPDFNetConvert() throws Exception {

		sLogger.info("Starting PDFnet conversion from " + m_doc_ref.localPath() + " to " + m_doc_ref.localPDFPath());

		Convert.createBlackBoxContextConvert(m_doc_ref.localPath(), m_doc_ref.localPDFPath())
				.doOperation("{\"op\":\"convert\", \"args\":{}}");

		sLogger.info("Done conversion.");
	}

	private File copyFileToTemp(File src, String pretty_name) throws Exception {
		

		// replace the "real" name with the pretty name
		String base = Util.randomString(12);
		
		// Spaces become underscores because the LibreOffice command string is split on whitespace;
		// the random directory keeps copies of equally named documents apart.
		File file_binary = new File(Util.mapToInternalLocation(base + "/" + pretty_name.replace(" ", "_")));
		file_binary.getParentFile().mkdirs();
		
		OutputStream fos = null;
		InputStream fis = null;
		
		try {
			fos = new FileOutputStream(file_binary);

			fis = new FileInputStream(src);
			Util.copyStream(fis, fos, new byte[1024 * 64]);

		} finally {
			if(fos != null) fos.close();
			if(fis != null) fis.close();
		}
		
		return file_binary;
	}

	private void doLibreOfficeConvert() throws Exception {

		// The licence operation runs before any file is copied, so if it throws, nothing is
		// created.
		Convert.createBlackBoxContext("").doOperation("{\"op\":\"l\", \"args\":{\"perm\":\"office\"}}"); // check for license

		File local_doc_copy = copyFileToTemp(m_doc_ref.localFile(), m_doc_ref.getPrettyName());

		File pdffile = new File(FilenameUtils.removeExtension(local_doc_copy.toString()) + ".pdf");

		final String libreoffice_binary = ServerConfig.getLibreOfficeBinary();

		// Only the bare file name is passed. With the working directory set to the copy's folder,
		// LibreOffice writes the PDF next to it, so .../My_Report.docx becomes .../My_Report.pdf,
		// the pdffile path above.
		String callCmd = String.format("%s --headless --convert-to pdf %s", libreoffice_binary, local_doc_copy.getName());

		try {

			Process p = Runtime.getRuntime().exec(callCmd, null, local_doc_copy.getParentFile());

			// Blocks until the converter process exits, so the output is complete before it is
			// moved.
			p.waitFor();

			pdffile.renameTo(m_doc_ref.localPDFFile());

		} finally {
			// pdffile still exists here only when the rename did not happen, so this removes a
			// stray output; the source copy is removed too.
			if (pdffile.exists()) {
				// If we didn't succeed.... clean up anyway
				pdffile.delete();
			}
			if (local_doc_copy.exists()) {
				local_doc_copy.delete();
			}
		}
	}

	private void doHtmlToPDFConvert(String ext) throws Exception {

		Convert.createBlackBoxContext("").doOperation("{\"op\":\"l\", \"args\":{\"perm\":\"html2pdf\"}}"); // check for license

		File local_doc_copy = copyFileToTemp(m_doc_ref.localFile(), m_doc_ref.getPrettyName());

		File pdffile = new File(FilenameUtils.removeExtension(local_doc_copy.toString()) + ".pdf");

		String url = "";

		// Only url and html set a target; for url, the copied file is read as an internet
		// shortcut.
		switch (ext) {
		case "url":
			BufferedReader br = new BufferedReader(new FileReader(local_doc_copy));
			String st; 
			while ((st = br.readLine()) != null) {
				// The value comes from the line right after the section header, split at the first
				// equals sign only, so "URL=a=b" gives "a=b". A later header in the file overrides
				// an earlier one.
				if(st.equals("[InternetShortcut]")) {
					String url_pair = br.readLine();

					if(null != url_pair)
						url = url_pair.split("=", 2)[1];
				}
			}
			br.close();
			// the browser may only be pointed at web pages, not at local files
			if(!url.matches("(?i)https?://.*"))
				throw new Exception("Internet shortcut does not point to a web page: " + url);
			break;
		case "html":
			// Chrome opens the local temporary copy directly through a file URL.
			url = "file:///" + local_doc_copy;
			break;
		}

		Session session = null;
		SessionFactory factory = null;
		try {
			// Each conversion launches its own headless browser and a separate browser context,
			// both closed in the finally block.
			factory = new Launcher().launch(Arrays.asList("--headless", "--no-sandbox", "--disable-gpu"));
			session = factory.create(factory.createBrowserContext());

			session.navigate(url);
			session.waitDocumentReady();
			// After the document reports ready, the page gets one more second before printing.
			session.wait(1000);

			// US Letter, 8.5 by 11 inches, unscaled, with quarter-inch margins. The unlabelled
			// pair are the left and right margins, followed by the page-range and
			// ignore-invalid-ranges arguments.
			FileUtils.writeByteArrayToFile(pdffile,
					session.getCommand().getPage().printToPDF(
							false, /* landscape */
							false, /*displayHeaderFooter*/ 
							false, /* printBackground */
							1.0, /* scale */
							8.5, /* paperWidth */
							11.0, /* paperHeight */
							.25, /* marginTop */
							.25, /* marginBottom */
							.25,
							.25,
							"", false));

			pdffile.renameTo(m_doc_ref.localPDFFile());

		} finally {
			if (pdffile.exists()) {
				// If we didn't succeed.... clean up anyway
				pdffile.delete();
			}
			if (local_doc_copy.exists()) {
				local_doc_copy.delete();
			}
			// The browser session is closed before the factory that launched it.
			if(null != session) session.close();
			if(null != factory) factory.close();
		}
	}
}
