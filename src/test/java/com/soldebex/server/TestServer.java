package com.soldebex.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;

/**
 * The server as Main starts it, once per test JVM, and a loopback document server on 127.0.0.1:18765
 * (the TRN_FETCH_DEFAULT_BASE_ADDR of the build) that serves /docs/NAME and records what it was sent.
 */
class TestServer {

	static final String DOCS = "http://127.0.0.1:18765/docs/";
	static final Map<String, byte[]> sFiles = new ConcurrentHashMap<>();
	static final Map<String, String> sRedirects = new ConcurrentHashMap<>();
	static final Map<String, Headers> sSeen = new ConcurrentHashMap<>();
	static final Map<String, Integer> sHits = new ConcurrentHashMap<>();
	static final HttpClient sHttp = HttpClient.newHttpClient();
	/**
	 * Null until start has run; once set it marks the servers as started.
	 */
	static String sBase = null;

	/**
	 * Every test class and each Client call this; synchronized so only the first call starts the
	 * servers.
	 */
	static synchronized void start() throws Exception {
		if (sBase != null)
			return;
		// a run that ended mid-operation leaves crash markers behind: start each run afresh
		FileUtils.deleteDirectory(new File(System.getenv("TRN_DATA_STORAGE_DIR")));
		FileUtils.deleteDirectory(new File(System.getenv("TRN_INTERNAL_DATA_DIR")));
		HttpServer docs = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
		docs.createContext("/docs/", exchange -> {
			// Strips "/docs/", six characters, leaving NAME.
			String name = exchange.getRequestURI().getPath().substring(6);
			// Only the latest request's headers are kept per name.
			sSeen.put(name, exchange.getRequestHeaders());
			sHits.merge(name, 1, Integer::sum);
			byte[] body = sFiles.get(name);
			// Redirects are checked before files, so a name in both maps is redirected; an empty
			// target answers 302 with no Location.
			if (sRedirects.containsKey(name)) {
				if (!sRedirects.get(name).isEmpty())
					exchange.getResponseHeaders().add("Location", sRedirects.get(name));
				// A length of -1 sends no body.
				exchange.sendResponseHeaders(302, -1);
			} else if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		docs.start();
		// Port 0 lets the server take any free port; sBase is built from the one it got.
		sBase = "http://127.0.0.1:" + Main.start(0).getConnector().getLocalPort() + "/";
	}

	/** Waits up to 10 s for a file that the server makes in the background; answers whether it exists. */
	static boolean awaitFile(File file) throws Exception {
		// 100 tries at 100 ms give the 10 s.
		for (int i = 0; i < 100 && !file.exists(); ++i)
			Thread.sleep(100);
		return file.exists();
	}

	/** Serves content at /docs/name and answers its uri. */
	static String serve(String name, byte[] content) {
		sFiles.put(name, content);
		return DOCS + name;
	}

	/** A PDF with one page per size {w, h}; page 0 says text and carries a note annotation. */
	static byte[] pdf(String text, float[]... sizes) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (float[] size : sizes)
				doc.addPage(new PDPage(new PDRectangle(size[0], size[1])));
			// sizes must not be empty: page 0 always gets the text and the note.
			try (PDPageContentStream content = new PDPageContentStream(doc, doc.getPage(0))) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 20);
				content.newLineAtOffset(50, 50);
				content.showText(text);
				content.endText();
			}
			PDAnnotationText note = new PDAnnotationText();
			// The rectangle is x, y, width, height, so the note spans 10,10 to 30,30.
			note.setRectangle(new PDRectangle(10, 10, 20, 20));
			note.setContents("Check <this>");
			doc.getPage(0).getAnnotations().add(note);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	static HttpResponse<byte[]> get(String url, String... headers) throws Exception {
		// A URL not starting with "http" is taken relative to the server's base.
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : sBase + url));
		if (headers.length > 0)
			req.headers(headers);
		return sHttp.send(req.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	static HttpResponse<String> post(String url, String body) throws Exception {
		return sHttp.send(HttpRequest.newBuilder(URI.create(sBase + url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** The message's type: its "t", else its first member ("echo", "hb", "end", "id"). */
	static String type(JsonObject msg) {
		// Gson keeps members in the order of the text, so the first member is the first one
		// written; an empty object throws.
		return msg.has("t") ? msg.get("t").getAsString() : msg.keySet().iterator().next();
	}

	/** A polyfill body (pieces each followed by ",\n", maybe opened by "[" or closed by "]") as a list. */
	static List<JsonObject> pollMessages(String body) {
		String s = body.trim();
		// Strips an opening "[", then a closing "]", then one trailing comma, leaving pieces that
		// join into one JSON array.
		if (s.startsWith("["))
			s = s.substring(1);
		if (s.endsWith("]"))
			s = s.substring(0, s.length() - 1).trim();
		if (s.endsWith(","))
			s = s.substring(0, s.length() - 1);
		List<JsonObject> ret = new ArrayList<>();
		for (JsonElement e : JsonParser.parseString("[" + s + "]").getAsJsonArray())
			ret.add(e.getAsJsonObject());
		return ret;
	}

	/** A WebSocket client of /blackbox/ws. */
	static class Client implements WebSocket.Listener {
		final BlockingQueue<JsonObject> mMessages = new LinkedBlockingQueue<>();
		/**
		 * Filled only by next, on the test's thread.
		 */
		final List<JsonObject> mSkipped = new ArrayList<>();
		final StringBuilder mPartial = new StringBuilder();
		final WebSocket mSocket;

		Client() throws Exception {
			start();
			mSocket = sHttp.newWebSocketBuilder().buildAsync(URI.create(sBase.replace("http", "ws") + "blackbox/ws"), this)
					.get(10, TimeUnit.SECONDS);
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			// A message may arrive in several frames; text is gathered until the last one.
			mPartial.append(data);
			if (last) {
				mMessages.add(JsonParser.parseString(mPartial.toString()).getAsJsonObject());
				mPartial.setLength(0);
			}
			// Asks for the next message; without this the socket delivers no more.
			ws.request(1);
			return null;
		}

		Client send(String json) {
			mSocket.sendText(json, true).join();
			return this;
		}

		/** The next message of the given type; the ones before it are kept in mSkipped. */
		JsonObject next(String type) throws Exception {
			while (true) {
				// Waits up to 60 s for each message.
				JsonObject msg = mMessages.poll(60, TimeUnit.SECONDS);
				if (msg == null)
					throw new AssertionError("no " + type + " message");
				if (type(msg).equals(type))
					return msg;
				mSkipped.add(msg);
			}
		}

		/** Sends {"t":type, "uri":uri, more...} and answers the data of its answer, failing on an error. */
		JsonObject request(String type, String uri, String more) throws Exception {
			send("{\"t\":\"" + type + "\",\"uri\":\"" + uri + "\"" + more + "}");
			JsonObject answer = next(type);
			// A success may carry "err" as JSON null.
			if (answer.has("err") && !answer.get("err").isJsonNull())
				throw new AssertionError(answer.toString());
			return answer.getAsJsonObject("data");
		}
	}
}
