/*
 * Calls server classes directly rather than through a connection: DocReference fetching and
 * thumbnails driven by a fake request, JsonOutStream writing and SharedDriveCentralStorage
 * caching. The server is started first because fetches go to TestServer's loopback document server
 * and files land under the server's static and internal locations.
 */
package com.soldebex.server;

import static com.soldebex.server.TestServer.*;
import static org.junit.Assert.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 22 to 24: the calls that other code makes without an entry of their own. */
public class LibraryTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	/**
	 * A proxy request whose getHeader answers from the map and whose other methods all return
	 * null, which is enough for code that reads only headers.
	 */
	static HttpServletRequest request(Map<String, String> headers) {
		return (HttpServletRequest) Proxy.newProxyInstance(LibraryTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("getHeader") ? headers.get(args[0]) : null);
	}

	@Test
	public void requestFetchSendsHeadersAndMakesThumb() throws Exception {
		// SoldeBex-Custom carries extra request headers as JSON, Origin is passed on as is, and
		// SoldeBex-Internal carries internal options such as forceFetch.
		HttpServletRequest req = request(Map.of("SoldeBex-Custom", "{\"X-Lib\":\"yes\"}", "Origin", "http://lib.test",
				"SoldeBex-Internal", "{\"forceFetch\":\"1\"}"));
		DocReference ref = new DocReference(serve("lib.pdf", pdf("lib", new float[] {100, 200})), null, null);
		// Blocks until the document is local, so the header checks below can read what the
		// document server recorded.
		ref.fetchLocalBlocking(req);
		assertTrue(ref.localFile().exists());
		assertEquals("yes", sSeen.get("lib.pdf").getFirst("X-Lib"));
		assertEquals("http://lib.test", sSeen.get("lib.pdf").getFirst("Origin"));

		assertTrue(ref.generateThumb());
		// The thumb field is expected to hold the same path that thumbURL gives, relative to the
		// static location.
		assertEquals(ref.thumbURL(), ref.thumb);
		assertTrue(new File(Util.mapToStaticLocation(ref.thumb)).exists());
		File second = new File(Util.mapToInternalLocation("lib-page2.jpg"));
		DocReference twoPages = new DocReference(serve("lib2.pdf", pdf("lib2", new float[] {100, 200}, new float[] {400, 100})), null, null);
		twoPages.fetchLocalBlocking(req);
		// Page 2 is 400 by 100, so with 512 as the longest side the image comes out 512 by 128,
		// since 512 * 100 / 400 = 128.
		assertTrue(Util.makeThumb(twoPages, second, 512, "JPG", 2));
		assertEquals(128, ImageIO.read(second).getHeight());

		DocReference later = new DocReference(serve("later.pdf", pdf("later", new float[] {100, 200})), null, null);
		// initFetch returns before the file exists, so awaitFile polls for it.
		later.initFetch(req);
		assertTrue(awaitFile(later.localFile()));
	}

	@Test
	public void jsonOutStreamWritesOneArray() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JsonOutStream out = new JsonOutStream(bytes);
		// Out-of-range values are expected to be held within 0 to 1000: 2000 comes out as 1000 and
		// -5 as 0.
		out.sendStatus(500, 2000, -5);
		out.sendURI("data/x.pdf");
		out.sendDocReference(new DocReference(DOCS + "ref.pdf", null, null));
		out.sendEndSignal();
		out.close();
		// This is written after close and must not appear, so the array holds exactly the four
		// earlier elements.
		out.sendURI("after close");

		JsonArray all = JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonArray();
		assertEquals(4, all.size());
		JsonObject status = all.get(0).getAsJsonObject();
		assertEquals(500, status.get("fetch").getAsInt());
		assertEquals(1000, status.get("convert").getAsInt());
		assertEquals(0, status.get("thumb").getAsInt());
		assertEquals("data/x.pdf", all.get(1).getAsJsonObject().get("uri").getAsString());
		assertEquals(DOCS + "ref.pdf", all.get(2).getAsJsonObject().get("uri").getAsString());
		assertTrue(all.get(3).getAsJsonObject().get("end").getAsBoolean());

		bytes.reset();
		// A stream closed with nothing sent still writes an empty array that parses.
		new JsonOutStream(bytes).close();
		assertEquals(0, JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonArray().size());
	}

	@Test
	public void sharedDriveCachesFileAndGivesItsUrl() throws Exception {
		File root = new File(Util.mapToInternalLocation("shared-drive"));
		CentralStorage storage = new SharedDriveCentralStorage(root, "http://share.test/");
		File local = new File(Util.mapToInternalLocation("local.txt"));
		Files.write(local.toPath(), "cached".getBytes(StandardCharsets.UTF_8));

		// The answer is the base URL joined with the relative path, and the file is copied under
		// the root with its folders created.
		assertEquals("http://share.test/docs/a/local.txt", storage.cacheLocalFile(local, "docs/a/local.txt"));
		assertEquals("http://share.test/docs/a/local.txt", storage.getCachedURL("docs/a/local.txt"));
		assertEquals("cached", Files.readString(new File(root, "docs/a/local.txt").toPath()));
		// A path that was never cached answers null rather than a URL.
		assertNull(storage.getCachedURL("docs/never.txt"));

		// a copy that fails midway (reading this file fails at its first byte) is not cached
		assertNull(storage.cacheLocalFile(new File("/proc/self/mem"), "docs/unread.txt"));
		assertNull(storage.getCachedURL("docs/unread.txt"));
	}
}
