import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Writes a small recording as the recorder does: a protocol line, a "Start" block and one UPLOAD block.
 */
class Recording {
	private final JsonObject upload = new JsonObject();

	private final JsonArray events = new JsonArray();

	private final JsonArray windows = new JsonArray();

	private final JsonArray stats = new JsonArray();

	private int sequence;

	Recording() {
		upload.addProperty("TYPE", "UPLOAD");
		upload.addProperty("UPLOAD_DELAY_MS", 250);
		upload.add("EVENT", events);
		upload.add("WINDOW", windows);
		upload.add("STAT1", stats);
	}

	private JsonObject item(JsonArray list, long time) {
		JsonObject o = new JsonObject();
		o.addProperty("INT_TIME_MILLIS", time);
		o.addProperty("EVENT_SEQ", ++sequence);
		list.add(o);
		return o;
	}

	/** An AWT input event in window 7: a key code or char, or a mouse button, at x/y. */
	Recording event(long time, int id, int value, int x, int y) {
		JsonObject o = item(events, time);
		o.addProperty("EVENT_ID", id);
		o.addProperty("WINDOW_ID", 7);
		o.addProperty("INT_VALUE", value);
		o.addProperty("MOUSEX", x);
		o.addProperty("MOUSEY", y);
		return this;
	}

	/** A snapshot of window 7, full or diff; png null for a closed window. */
	Recording window(long time, String title, byte[] png, boolean diff) {
		JsonObject o = item(windows, time);
		o.addProperty("WINDOW_ID", 7);
		o.addProperty("TITLE", title);
		o.addProperty("WINDOWX", 0);
		o.addProperty("WINDOWY", 0);
		o.addProperty("IS_DIFF", diff);
		if (png != null)
			o.addProperty("BIN_DATA", new String(png, 0, 0, png.length));
		o.addProperty("ZINDEX", 0);
		o.addProperty("LOCKTIME", 4);
		o.addProperty("PROCTIME", 10 + sequence);
		return this;
	}

	Recording stat(long time, String text) {
		item(stats, time).addProperty("TITLE", text);
		return this;
	}

	/** Leaves a sequence number out, as a lost upload does. */
	Recording gap() {
		sequence++;
		return this;
	}

	String block() {
		return upload.toString();
	}

	File write(File file) throws IOException {
		String block = block();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(("Protocol 1.0\n5:Start\n" + block.length() + ":" + block + "\n").getBytes("ISO-8859-1"));
		} finally {
			out.close();
		}
		return file;
	}

	/** A PNG of the given size in one colour, with a square of another colour at 40/40. */
	static byte[] png(int width, int height, Color color, Color square) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.setColor(square);
		g.fillRect(40, 40, 30, 30);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
