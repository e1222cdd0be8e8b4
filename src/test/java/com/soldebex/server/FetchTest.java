/*
 * Drives fetch requests through a WebSocket Client against the running server and checks what
 * TestServer's loopback document server recorded: the request headers in sSeen and the hit counts
 * in sHits. Each test serves its documents under names of its own. sFiles, sHits, sSeen and
 * sRedirects are static maps shared by every test in the JVM, so a reused name would carry its
 * counts into another test. Redirects are placed in sRedirects before the request that meets them.
 */
package com.soldebex.server;

import static com.soldebex.server.TestServer.*;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 15 to 17: fetching, conversion and uploaded documents, through the running server. */
public class FetchTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	/**
	 * A one-page PDF, 200 wide and 100 high, whose page text is its name, so firstWidth reads 200
	 * from its answer.
	 */
	static String pdfDoc(String name) throws Exception {
		return serve(name, pdf(name, new float[] {200, 100}));
	}

	static int firstWidth(JsonObject pages) {
		return pages.getAsJsonArray("pages").get(0).getAsJsonObject().get("w").getAsInt();
	}

	@Test
	public void fetchSendsCustomHeadersAndOrigin() throws Exception {
		String uri = pdfDoc("headers.pdf");
		// The c object carries custom headers for the fetch and, under internal, an Origin, which
		// gets through only because Main sets the restricted-headers property before the server
		// starts.
		new Client().request("pages", uri, ",\"c\":{\"headers\":{\"X-Token\":\"t0k\"},\"internal\":{\"Origin\":\"http://viewer.test\"}}");
		assertEquals("t0k", sSeen.get("headers.pdf").getFirst("X-Token"));
		assertEquals("http://viewer.test", sSeen.get("headers.pdf").getFirst("Origin"));
	}

	@Test
	public void forceFetchFetchesACachedDocumentAgain() throws Exception {
		Client client = new Client();
		String uri = pdfDoc("force.pdf");
		client.request("pdf", uri, "");
		client.request("pdf", uri, "");
		// The second plain request is answered from the cache, so the document server still counts
		// a single hit.
		assertEquals(1, (int) sHits.get("force.pdf"));
		// a request that comes while the first fetch task still makes its thumbnail joins that task
		for (int i = 0; i < 20 && sHits.get("force.pdf") < 2; ++i) {
			// Each pass waits 100 ms and sends forceFetch again, up to 20 passes (about 2 s),
			// until a forced request arrives after the first task has finished and causes a second
			// hit.
			Thread.sleep(100);
			client.request("pdf", uri, ",\"c\":{\"internal\":{\"forceFetch\":\"true\"}}");
		}
		assertEquals(2, (int) sHits.get("force.pdf"));
	}

	@Test
	public void redirectIsFollowed() throws Exception {
		pdfDoc("target.pdf");
		// moved.pdf answers 302 with a Location pointing at target.pdf, and the width 200 shows
		// that the target's page came back.
		sRedirects.put("moved.pdf", DOCS + "target.pdf");
		assertEquals(200, firstWidth(new Client().request("pages", DOCS + "moved.pdf", "")));
	}

	@Test
	public void httpsIsDowngradedAndRelativeUriUsesDefaultBase() throws Exception {
		Client client = new Client();
		pdfDoc("secure.pdf");
		// The https form of the address must still reach the plain-http loopback server.
		assertEquals(200, firstWidth(client.request("pages", DOCS.replace("http:", "https:") + "secure.pdf", "")));
		pdfDoc("relative.pdf");
		// A bare name is resolved against the default base, the loopback /docs/ address, and
		// fetched once.
		assertEquals(200, firstWidth(client.request("pages", "relative.pdf", "")));
		assertEquals(1, (int) sHits.get("relative.pdf"));
	}

	@Test
	public void failedDownloadAnswersErrorNamingIt() throws Exception {
		// missing.pdf is not in sFiles, so the document server answers 404 and the error is
		// expected to name both the uri and that status.
		String err = new Client().send("{\"t\":\"pages\",\"uri\":\"" + DOCS + "missing.pdf\"}").next("pages").get("err").getAsString();
		assertTrue(err, err.contains("unable to complete fetch of " + DOCS + "missing.pdf") && err.contains("HTTP failure 404"));
		sRedirects.put("nowhere.pdf", "");	// a redirect without a Location
		err = new Client().send("{\"t\":\"pages\",\"uri\":\"" + DOCS + "nowhere.pdf\"}").next("pages").get("err").getAsString();
		assertTrue(err, err.contains("HTTP failure 302"));
	}

	@Test
	public void imageIsConvertedOthersNeedTheLicence() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", png);
		Client client = new Client();
		// A 300 by 150 PNG is expected to become one page of the same size.
		JsonObject pages = client.request("pages", serve("photo.png", png.toByteArray()), "");
		assertEquals(300, firstWidth(pages));
		assertEquals(150, pages.getAsJsonArray("pages").get(0).getAsJsonObject().get("h").getAsInt());

		// These two types are expected to be refused by the licence check, while txt is refused
		// with an error that names its type.
		for (String name : new String[] {"sheet.xls", "page.html"}) {
			String err = client.send("{\"t\":\"pages\",\"uri\":\"" + serve(name, "a,b".getBytes()) + "\"}").next("pages").get("err").getAsString();
			assertTrue(err, err.contains("Licence check refused"));
		}
		String err = client.send("{\"t\":\"pages\",\"uri\":\"" + serve("notes.txt", "a".getBytes()) + "\"}").next("pages").get("err").getAsString();
		assertTrue(err, err.contains("type 'txt'"));
	}

	@Test
	public void uploadedDocumentIsReadFromUploadedFolder() throws Exception {
		// The 22 characters before .pdf are expected to be left out of the name that the pdf
		// answer gives.
		String name = "upload" + "0123456789abcdefghijkl" + ".pdf";
		File uploaded = new File(Util.mapToStaticLocation("Uploaded/" + name));
		uploaded.getParentFile().mkdirs();
		Files.write(uploaded.toPath(), pdf("up", new float[] {250, 250}));
		Client client = new Client();
		assertEquals(250, firstWidth(client.request("pages", "cid://" + name, "")));
		assertEquals("upload.pdf", client.request("pdf", "cid://" + name, "").get("name").getAsString());
		assertFalse(sHits.containsKey(name));
	}
}
