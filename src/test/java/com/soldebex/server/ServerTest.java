/*
 * Exercises the running server end to end: the WebSocket and poll entries, heartbeats and closing
 * of idle connections, the static data context with gzip, and each request type (pages, image,
 * text, annots, pdf, print, xod, tiles). It also covers echo and error answers and a ServerJob run
 * by hand. Requests go out through TestServer's Client, which waits for the answer of the same
 * type. The URLs it answers are then downloaded and decoded with ImageIO, PDFBox or ZipInputStream
 * to check sizes, page counts and content.
 */
package com.soldebex.server;

import static com.soldebex.server.TestServer.*;
import static org.junit.Assert.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 14: the server's entries and its document requests, through the running server. */
public class ServerTest {

	/**
	 * US Letter in PDF points, 612 by 792.
	 */
	static final float[] LETTER = {612, 792};

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	/**
	 * Two pages, Letter and then 300 by 400, with Hello and the name written on page 0.
	 */
	static String doc(String name) throws Exception {
		return serve(name, pdf("Hello " + name, LETTER, new float[] {300, 400}));
	}

	/**
	 * Downloads url, failing unless it answers 200, and decodes the body as an image.
	 */
	static BufferedImage image(String url) throws Exception {
		HttpResponse<byte[]> res = get(url);
		assertEquals(url, 200, res.statusCode());
		return ImageIO.read(new ByteArrayInputStream(res.body()));
	}

	static int pageCount(String url) throws Exception {
		try (PDDocument doc = Loader.loadPDF(get(url).body())) {
			return doc.getNumberOfPages();
		}
	}

	@Test
	public void startServesWebSocketPollAndData() throws Exception {
		// A GET without id opens a new poll connection and answers 200 with its first messages.
		assertEquals(200, get("blackbox/poll").statusCode());
		assertEquals(404, get("data/no/such/file.jpg").statusCode());
		assertNotNull(new Client().next("config"));
	}

	@Test
	public void webSocketSendsConfigThenAnswers() throws Exception {
		Client client = new Client();
		JsonObject config = client.next("config").getAsJsonObject("data");
		// Keys that the config message is expected to carry; unhealthy must be false on a freshly
		// started server.
		for (String key : new String[] {"id", "serverID", "hasPDF", "hasXOD", "sCookieName", "unhealthy"})
			assertTrue(key, config.has(key));
		assertFalse(config.get("unhealthy").getAsBoolean());
		assertEquals(2, client.request("pages", doc("ws.pdf"), "").getAsJsonArray("pages").size());
	}

	@Test
	public void pollOpensSendsAndWaits() throws Exception {
		String open = new String(get("blackbox/poll").body(), StandardCharsets.UTF_8);
		// The opening body is a JSON array that begins with the id message, followed by a config
		// whose id matches it.
		assertTrue(open, open.startsWith("[\n{\"id\":"));
		List<JsonObject> msgs = pollMessages(open);
		long id = msgs.get(0).get("id").getAsLong();
		assertEquals("config", type(msgs.get(1)));
		assertEquals(id, msgs.get(1).getAsJsonObject("data").get("id").getAsLong());

		// POST hands the request to connection id, and its answers arrive only through later GETs.
		assertEquals(200, post("blackbox/poll?id=" + id, "{\"t\":\"pages\",\"uri\":\"" + doc("poll.pdf") + "\"}").statusCode());
		JsonObject pages = null;
		// Each GET returns what was sent since the previous one, so polling continues until a
		// pages message turns up, passing over progress and other messages.
		while (pages == null)
			for (JsonObject msg : pollMessages(new String(get("blackbox/poll?id=" + id).body(), StandardCharsets.UTF_8)))
				if (type(msg).equals("pages"))
					pages = msg;
		// Page 0 is Letter size, so its height is 792.
		assertEquals(792, pages.getAsJsonObject("data").getAsJsonArray("pages").get(0).getAsJsonObject().get("h").getAsInt());

		// 12345 names no open connection, so getConnection sends 404 on both GET and POST.
		assertEquals(404, get("blackbox/poll?id=12345").statusCode());
		assertEquals(404, post("blackbox/poll?id=12345", "{}").statusCode());
	}

	/**
	 * Moves the connection's private lastActivity back by ms through reflection and runs one
	 * cleanup pass at once, so idle time can be tested without waiting.
	 */
	static void idleFor(long id, long ms) throws Exception {
		Field last = ConnectionService.Connection.class.getDeclaredField("lastActivity");
		last.setAccessible(true);
		last.setLong(ConnectionService.GetAnyConnection(id), System.currentTimeMillis() - ms);
		new ConnectionService.CleanupTask().run();
	}

	@Test
	public void idleConnectionGetsHeartbeatThenEnds() throws Exception {
		long id = pollMessages(new String(get("blackbox/poll").body(), StandardCharsets.UTF_8)).get(0).get("id").getAsLong();
		// 31 s idle is expected to produce only a heartbeat, sent as a single piece with no array
		// brackets.
		idleFor(id, 31 * 1000);
		String hb = new String(get("blackbox/poll?id=" + id).body(), StandardCharsets.UTF_8);
		assertEquals("{\"hb\":true,\"id\":" + id + "},\n", hb);

		// the client's next GET is waiting when the connection is closed
		CompletableFuture<HttpResponse<String>> waiting = sHttp.sendAsync(HttpRequest.newBuilder(
				URI.create(sBase + "blackbox/poll?id=" + id)).build(), HttpResponse.BodyHandlers.ofString());
		// Gives the asynchronous GET time to reach the server and block in waitForData before the
		// connection is closed.
		Thread.sleep(500);
		// 121 s idle is expected to close the connection, which answers the GET that is waiting.
		idleFor(id, 121 * 1000);
		String end = waiting.get(10, TimeUnit.SECONDS).body();
		// The closing body ends with the end message and the ] that closes the array opened by the
		// first GET.
		assertTrue(end, end.endsWith("{\"end\":true}\n]"));
		// A closed connection is no longer registered, so its id answers 404.
		assertEquals(404, get("blackbox/poll?id=" + id).statusCode());
	}

	@Test
	public void dataFilesServedWithGzipSiblings() throws Exception {
		// The text answer's URL lies under data/, where the gzip init parameter lets
		// DefaultServlet serve a .gz sibling.
		String url = new Client().request("text", doc("gzip.pdf"), ",\"p\":0").get("url").getAsString();
		HttpResponse<byte[]> zipped = get(url, "Accept-Encoding", "gzip");
		assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").orElse(null));
		// Once decompressed, the gzip body must read the same as the plain body.
		String text = new String(new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(text, new String(get(url).body(), StandardCharsets.UTF_8));
		assertTrue(text, text.contains("Hello gzip.pdf"));
	}

	@Test
	public void pagesAnswersSizesWithProgressAndRendersFirstPage() throws Exception {
		Client client = new Client();
		String uri = doc("pages.pdf");
		JsonArray pages = client.request("pages", uri, "").getAsJsonArray("pages");
		assertEquals(612, pages.get(0).getAsJsonObject().get("w").getAsInt());
		assertEquals(400, pages.get(1).getAsJsonObject().get("h").getAsInt());
		// Progress messages came before the pages answer, and next kept them in mSkipped.
		assertTrue(client.mSkipped.stream().anyMatch(m -> type(m).equals("progress")));

		// The page 0 image is rendered in the background after the answer, so its file is awaited.
		File first = new DocReference(uri, null, null).imageFile(0);
		assertTrue(awaitFile(first));
	}

	@Test
	public void imageGivesPageJpegAndThumbnail() throws Exception {
		Client client = new Client();
		String uri = doc("image.pdf");
		BufferedImage img = image(client.request("image", uri, ",\"p\":1").get("url").getAsString());
		// Page 1 is 300 by 400, so 960 by 1280 is 3.2 times its size.
		assertEquals(960, img.getWidth());
		assertEquals(1280, img.getHeight());

		// the fetch task makes a thumbnail after the image is answered; without one, the page 0 image becomes it
		String thumb = new DocReference(uri, null, null).thumbURL();
		File thumbFile = new File(Util.mapToStaticLocation(thumb));
		assertTrue(awaitFile(thumbFile));
		// thumb is a path relative to the static location, so prefixing data/ fetches it over
		// HTTP.
		assertEquals(395, image("data/" + thumb).getWidth());
		// With the thumbnail deleted, the next page 0 image request is expected to write its image
		// as the thumbnail, 989 wide.
		thumbFile.delete();
		client.request("image", uri, ",\"p\":0");
		assertEquals(989, ImageIO.read(thumbFile).getWidth());
	}

	@Test
	public void textGivesPageTextJson() throws Exception {
		JsonObject data = new Client().request("text", doc("text.pdf"), ",\"p\":0");
		// The answer echoes the page number that was asked for.
		assertEquals(0, data.get("p").getAsInt());
		JsonObject text = JsonParser.parseString(new String(get(data.get("url").getAsString()).body(), StandardCharsets.UTF_8)).getAsJsonObject();
		assertEquals("Hello text.pdf", text.get("text").getAsString().trim());
	}

	@Test
	public void annotsGivesXfdf() throws Exception {
		JsonObject data = new Client().request("annots", doc("annots.pdf"), "");
		assertEquals("annots.xfdf", data.get("name").getAsString());
		String xfdf = new String(get(data.get("url").getAsString()).body(), StandardCharsets.UTF_8);
		// The note's rectangle, made from x 10, y 10, width 20 and height 20, appears as the
		// corners 10,10,30,30, and its contents are XML-escaped.
		assertTrue(xfdf, xfdf.contains("<xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots><text page=\"0\" rect=\"10.0,10.0,30.0,30.0\">"
				+ "<contents>Check &lt;this&gt;</contents></text></annots>"));
	}

	@Test
	public void pdfGivesDownloadableCopy() throws Exception {
		String uri = doc("copy.pdf");
		JsonObject data = new Client().request("pdf", uri, "");
		assertEquals("copy.pdf", data.get("name").getAsString());
		String url = data.get("url").getAsString();
		// The download URL has a folder between Download and the file name.
		assertTrue(url, url.startsWith("data/Download/") && url.endsWith("/copy.pdf"));
		// The copy must be byte-identical to what the document server served.
		assertArrayEquals(sFiles.get("copy.pdf"), get(url).body());
	}

	@Test
	public void pdfAbove32MBIsLinearizedCopy() throws Exception {
		byte[] big = pdf("big", LETTER);
		// 33 MiB made of a PDF followed by spaces, which pushes the file past the 32 MB threshold
		// while it stays a one-page PDF.
		byte[] padded = new byte[33 * 1024 * 1024];
		System.arraycopy(big, 0, padded, 0, big.length);   // a PDF followed by spaces
		Arrays.fill(padded, big.length, padded.length, (byte) ' ');
		String url = new Client().request("pdf", serve("big.pdf", padded), "").get("url").getAsString();
		// A copy above the threshold is expected under Linearized/Fetched rather than Download,
		// and it must still parse with its single page.
		assertTrue(url, url.startsWith("data/Linearized/Fetched/"));
		assertEquals(1, pageCount(url));
	}

	@Test
	public void printGivesPrintablePdfAndMergeItsOwnFile() throws Exception {
		Client client = new Client();
		String uri = doc("print.pdf");
		String plain = client.request("print", uri, "").get("url").getAsString();
		// A merge list gives an output URL separate from the plain print, and both still hold the
		// document's two pages.
		String merged = client.request("print", uri, ",\"merge\":[\"a\",\"b\"]").get("url").getAsString();
		assertNotEquals(plain, merged);
		assertEquals(2, pageCount(plain));
		assertEquals(2, pageCount(merged));
		// lists whose elements join to the same text are different merges
		assertNotEquals(client.request("print", uri, ",\"merge\":[\"ab\",\"c\"]").get("url").getAsString(),
				client.request("print", uri, ",\"merge\":[\"a\",\"bc\"]").get("url").getAsString());
	}

	@Test
	public void xodNotFoundWithNoCreateThenCreated() throws Exception {
		Client client = new Client();
		String uri = doc("xod.pdf");
		// noCreate asks only for an XOD that already exists; none does yet, so notFound is set and
		// no url is given.
		JsonObject none = client.request("xod", uri, ",\"noCreate\":true");
		assertTrue(none.get("notFound").getAsBoolean());
		assertFalse(none.has("url"));

		String url = client.request("xod", uri, "").get("url").getAsString();
		// The created XOD is a ZIP, and exactly two entries are expected.
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(get(url).body()))) {
			assertNotNull(zip.getNextEntry());
			assertNotNull(zip.getNextEntry());
			assertNull(zip.getNextEntry());
		}
	}

	@Test
	public void tilesListsTilesOfThePart() throws Exception {
		// At zoom 2, the 400 by 300 region split into 256-pixel tiles gives 2 by 2 tiles, and rID
		// is echoed back.
		JsonObject data = new Client().request("tiles", doc("tiles.pdf"), ",\"p\":0,\"z\":2,\"size\":256,\"r\":[0,0,400,300],\"rID\":7");
		assertEquals(7, data.get("rID").getAsInt());
		JsonArray tiles = data.getAsJsonArray("tiles");
		assertEquals(4, tiles.size());
		// The last tile starts at x 256 and holds the remainder: 400 - 256 = 144 wide and 300 -
		// 256 = 44 high.
		JsonObject last = tiles.get(3).getAsJsonObject();
		assertEquals(256, last.get("x").getAsInt());
		assertEquals(144, last.get("w").getAsInt());
		assertEquals(44, last.get("h").getAsInt());
		BufferedImage tile = image("data/" + last.get("url").getAsString());
		assertEquals(144, tile.getWidth());
		assertEquals(44, tile.getHeight());
	}

	@Test
	public void tilesZoomRoundsUpToALevel() throws Exception {
		// Zoom 3 is expected to round up to level 4, which scales the 300 by 150 region by 4/3 to
		// 400 by 200, a single 512 tile.
		JsonObject data = new Client().request("tiles", doc("zoom.pdf"), ",\"p\":0,\"z\":3,\"size\":512,\"r\":[0,0,300,150],\"rID\":1");
		assertEquals(4, data.get("z").getAsInt());
		JsonObject tile = data.getAsJsonArray("tiles").get(0).getAsJsonObject();
		assertEquals(400, tile.get("w").getAsInt());
		assertEquals(200, tile.get("h").getAsInt());
	}

	@Test
	public void ignoreDroppedUnknownEchoedBadRequestsErr() throws Exception {
		Client client = new Client();
		client.next("config");
		// ignore sends nothing back, while nothing is an unknown type and is echoed whole.
		client.send("{\"t\":\"ignore\",\"uri\":\"x\"}").send("{\"t\":\"nothing\",\"v\":1}");
		JsonObject echo = client.next("echo");
		// Nothing arrived between the config and the echo, so the ignore request produced no
		// answer.
		assertTrue(client.mSkipped.isEmpty());
		assertEquals("nothing", echo.getAsJsonObject("echo").get("t").getAsString());
		// A message with no t is echoed as well.
		assertEquals(2, client.send("{\"v\":2}").next("echo").getAsJsonObject("echo").get("v").getAsInt());

		// JSON that cannot be parsed is answered by a message of type unknown that carries an err.
		assertTrue(client.send("{\"t\":\"pages\"").next("unknown").has("err"));
		// Valid JSON without a uri is answered under its own type, with an error naming the
		// missing field.
		String err = client.send("{\"t\":\"pages\"}").next("pages").get("err").getAsString();
		assertTrue(err, err.contains("no uri field"));
	}

	@Test
	public void jobThatFailsWithoutMessageAnswersError() throws Exception {
		// A job whose exception has no message, run on the test thread with a subscriber that
		// records which callback fired.
		ServerJob job = new ServerJob("no-message") {
			public String getType() { return "test"; }
			public void doWork() { throw new IllegalStateException(); }
			protected Result createResultObj() { return new Result(); }
		};
		String[] answer = new String[1];
		job.addSubscriber(new JobSubscriber() {
			public void onResult(String type, Object result) { answer[0] = "result"; }
			public void onError(String type, Object error, Object result) { answer[0] = "error: " + error; }
		});
		job.run();
		// onError must be called, and with no message the error text is expected to begin with the
		// exception's class name.
		assertTrue(answer[0], answer[0].startsWith("error: java.lang.IllegalStateException"));
	}
}
