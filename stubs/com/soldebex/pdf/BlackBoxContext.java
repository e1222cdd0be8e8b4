// Stand-in for the PDF engine (com.soldebex.pdf, the maker's, not to be had): a small replacement on
// Apache PDFBox for the operations that the server sends. Each call opens the context's document and
// closes it before returning. It does not linearize, merge print jobs, or write the engine's own XOD
// format (its "xod" is a zip of page JPEGs), and its licence check ("l") always refuses.
package com.soldebex.pdf;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

public class BlackBoxContext {

	private final String mPath;
	private final String mSource;	// document to convert to mPath, or null

	BlackBoxContext(String path, String source) {
		mPath = path;
		mSource = source;
	}

	public String doOperation(String json) throws Exception {
		JsonObject req = JsonParser.parseString(json).getAsJsonObject();
		String op = req.get("op").getAsString();
		JsonObject args = req.has("args") ? req.getAsJsonObject("args") : new JsonObject();
		PDFNetInternalTools.log(op + " " + mPath);

		switch (op) {
		case "l":
			throw new Exception("Licence check refused: no licence for permission '" + args.get("perm").getAsString() + "'");
		case "crash_test":
			Runtime.getRuntime().halt(134);
			return "{}";
		case "eat_cpu":
			long end = System.currentTimeMillis() + (long) (args.get("time").getAsDouble() * 1000);
			while (System.currentTimeMillis() < end) {
				// keep one core busy
			}
			return "{}";
		default:
			break;
		}

		if (mSource != null && (op.equals("convert") || !new File(mPath).exists()))
			convert();
		if (op.equals("convert"))
			return "{}";

		try (PDDocument doc = Loader.loadPDF(new File(mPath))) {
			switch (op) {
			case "pages":
				return pages(doc);
			case "image":
				renderPage(doc, args.get("p").getAsInt(), args.get("size").getAsInt(), new File(str(args, "dest")));
				return "{}";
			case "text":
				return text(doc, args);
			case "annots":
				return annots(doc, args);
			case "print":
			case "linearize":
				writeAtomic(new File(str(args, "dest")), doc::save);
				return "{}";
			case "xod":
				return xod(doc, args);
			case "tiles":
				return tiles(doc, args);
			default:
				throw new Exception("Unknown operation: " + op);
			}
		}
	}

	private static String str(JsonObject args, String name) {
		return args.get(name).getAsString();
	}

	private void convert() throws Exception {
		String ext = mSource.substring(mSource.lastIndexOf('.') + 1).toLowerCase();
		if (!ext.matches("jpg|jpeg|png|gif|bmp"))
			throw new Exception("Cannot convert files of type '" + ext + "' to PDF");
		BufferedImage img = ImageIO.read(new File(mSource));
		if (img == null)
			throw new Exception("Unable to read image " + mSource);
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(new PDRectangle(img.getWidth(), img.getHeight()));
			doc.addPage(page);
			PDImageXObject xobj = LosslessFactory.createFromImage(doc, img);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				content.drawImage(xobj, 0, 0, img.getWidth(), img.getHeight());
			}
			writeAtomic(new File(mPath), doc::save);
		}
	}

	private interface Writer {
		void write(File temp) throws Exception;
	}

	/** Writes a file beside dest and moves it over dest, so that dest never stands half-written. */
	private static void writeAtomic(File dest, Writer writer) throws Exception {
		File temp = new File(dest.getPath() + "." + System.nanoTime() + ".tmp");
		writer.write(temp);
		Files.move(temp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static void writeText(File dest, String text) throws Exception {
		writeAtomic(dest, temp -> Files.write(temp.toPath(), text.getBytes(StandardCharsets.UTF_8)));
	}

	private static void writeJpeg(BufferedImage img, File dest) throws Exception {
		writeAtomic(dest, temp -> ImageIO.write(img, "jpg", temp));
	}

	private static String pages(PDDocument doc) {
		JsonArray pages = new JsonArray();
		for (PDPage page : doc.getPages()) {
			JsonObject info = new JsonObject();
			info.addProperty("w", page.getCropBox().getWidth());
			info.addProperty("h", page.getCropBox().getHeight());
			info.addProperty("r", page.getRotation());
			pages.add(info);
		}
		JsonObject ret = new JsonObject();
		ret.add("pages", pages);
		return ret.toString();
	}

	/** Renders page p with its longer side size pixels, as JPEG at dest. */
	private static BufferedImage renderPage(PDDocument doc, int p, int size, File dest) throws Exception {
		PDRectangle box = doc.getPage(p).getCropBox();
		float scale = size / Math.max(box.getWidth(), box.getHeight());
		BufferedImage img = new PDFRenderer(doc).renderImage(p, scale, ImageType.RGB);
		if (dest != null)
			writeJpeg(img, dest);
		return img;
	}

	private static String text(PDDocument doc, JsonObject args) throws Exception {
		int p = args.get("p").getAsInt();
		PDFTextStripper stripper = new PDFTextStripper();
		stripper.setStartPage(p + 1);
		stripper.setEndPage(p + 1);
		JsonObject text = new JsonObject();
		text.addProperty("text", stripper.getText(doc));
		writeText(new File(str(args, "dest")), text.toString());
		return "{}";
	}

	private static String annots(PDDocument doc, JsonObject args) throws Exception {
		StringBuilder xfdf = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xfdf xmlns=\"http://ns.adobe.com/xfdf/\"><annots>");
		for (int p = 0; p < doc.getNumberOfPages(); ++p) {
			for (PDAnnotation annot : doc.getPage(p).getAnnotations()) {
				PDRectangle r = annot.getRectangle();
				xfdf.append('<').append(annot.getSubtype().toLowerCase()).append(" page=\"").append(p)
						.append("\" rect=\"").append(r.getLowerLeftX()).append(',').append(r.getLowerLeftY())
						.append(',').append(r.getUpperRightX()).append(',').append(r.getUpperRightY()).append("\">");
				if (annot.getContents() != null)
					xfdf.append("<contents>").append(escape(annot.getContents())).append("</contents>");
				xfdf.append("</").append(annot.getSubtype().toLowerCase()).append('>');
			}
		}
		xfdf.append("</annots></xfdf>\n");
		writeText(new File(str(args, "dest")), xfdf.toString());
		return "{}";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String xod(PDDocument doc, JsonObject args) throws Exception {
		File dest = new File(str(args, "dest"));
		if (args.get("noCreate").getAsBoolean() && !dest.exists())
			return "{}";
		writeAtomic(dest, temp -> {
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
				for (int p = 0; p < doc.getNumberOfPages(); ++p) {
					zip.putNextEntry(new ZipEntry("Pages/pageimg" + p + ".jpg"));
					ImageIO.write(renderPage(doc, p, 1280, null), "jpg", zip);
					zip.closeEntry();
				}
			}
		});
		return "{}";
	}

	/** The part r of page p, rendered at z x 72 dpi and cut into size x size JPEG tiles beside dest. */
	private static String tiles(PDDocument doc, JsonObject args) throws Exception {
		int p = args.get("p").getAsInt();
		int z = args.get("z").getAsInt();
		int size = args.get("size").getAsInt();
		JsonArray r = args.getAsJsonArray("r");
		int x1 = r.get(0).getAsInt(), y1 = r.get(1).getAsInt(), x2 = r.get(2).getAsInt(), y2 = r.get(3).getAsInt();
		Path root = Paths.get(str(args, "root"));
		Path dir = Paths.get(str(args, "dest")).getParent();
		PDFRenderer renderer = new PDFRenderer(doc);

		JsonArray tiles = new JsonArray();
		for (int y = y1; y < y2; y += size) {
			for (int x = x1; x < x2; x += size) {
				int w = Math.min(size, x2 - x), h = Math.min(size, y2 - y);
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setBackground(Color.WHITE);
				g.clearRect(0, 0, w, h);
				g.translate(-x, -y);
				renderer.renderPageToGraphics(p, g, z);
				g.dispose();
				Path tile = dir.resolve("t" + p + "_" + z + "_" + x + "_" + y + ".jpg");
				writeJpeg(img, tile.toFile());

				JsonObject info = new JsonObject();
				info.addProperty("x", x);
				info.addProperty("y", y);
				info.addProperty("w", w);
				info.addProperty("h", h);
				info.addProperty("url", root.relativize(tile).toString().replace('\\', '/'));
				tiles.add(info);
			}
		}
		JsonObject ret = new JsonObject();
		ret.add("tiles", tiles);
		return ret.toString();
	}
}
