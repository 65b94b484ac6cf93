import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GfxUtil {

	/**
	 * Breaks text into lines no wider than width in GameCanvas.font, and at every newline.
	 */
	static String[] wrapText(String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Carriage returns are dropped, so CRLF text breaks only at the '\n'.
			if (c == '\r') {
				continue;
			}
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
				continue;
			}
			// A char that would overflow starts a new line. The length check keeps at least one
			// char on every line, so a char wider than width still gets a line of its own.
			if (line.length() > 0 && GameCanvas.font.stringWidth(line.toString() + c) > width) {
				lines.addElement(line.toString());
				line.setLength(0);
			}
			line.append(c);
		}
		// The last line is always added: empty text gives one empty line, and a trailing newline
		// gives a trailing empty line.
		lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	static void drawText(Graphics g, String text, int x, int y) {
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawRegion(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform,
			int x, int y, int anchor) {
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor | Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The top-left width x height of the arrow image, turned by transform.
	 */
	static void drawArrow(Canvas canvas, Graphics g, Image image, int x, int y, int width, int height, int transform) {
		drawRegion(g, image, 0, 0, width, height, transform, x, y, 0);
	}

	/**
	 * Frame n of a horizontal strip of width x height cells.
	 */
	static void drawSprite(Canvas canvas, Graphics g, Image image, int x, int y, int width, int height, int frame) {
		// Frames sit side by side; frame 2 of 16-wide cells starts at x 32.
		drawRegion(g, image, frame * width, 0, width, height, 0, x, y, 0);
	}

	/**
	 * The image at path, or old when it can't be read.
	 */
	static Image loadImage(Image old, String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return old;
		}
	}

	/**
	 * Record 1 of the named store as text, or null when there is none.
	 */
	static String readRecord(String name) {
		byte[] data = readBytes(name);
		try {
			return data == null ? null : new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Record 1 of the named store, or null when there is none.
	 */
	static byte[] readBytes(String name) {
		try {
			// With false, a missing store throws and reads as null instead of being created empty.
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try {
				return rs.getRecord(1);
			} finally {
				// Closed in finally, so a missing record still releases the store.
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes data as record 1 of the named store, creating it when needed.
	 */
	static void writeRecord(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// In a new store the first added record gets id 1, matching the setRecord and
			// getRecord calls.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static int randomInt(Random random, int n) {
		return random.nextInt(n);
	}

	/**
	 * count numbers from fields[from] on.
	 */
	static int[] toInts(String[] fields, int from, int count) {
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			// A non-numeric field throws NumberFormatException, and a row with too few fields
			// throws an index exception.
			values[i] = Integer.parseInt(fields[from + i].trim());
		}
		return values;
	}

	/**
	 * The rows of a data table resource: one row a line, fields split at '|'.
	 */
	static String[][] readTable(String name) {
		// No text is that wide, so rows break only at newlines.
		String[] rows = wrapText(GameCore.canvas.readText(name), Integer.MAX_VALUE);
		Vector table = new Vector();
		for (int i = 0; i < rows.length; i++) {
			// Blank lines are skipped, so a row index counts only non-empty lines.
			if (rows[i].length() == 0) {
				continue;
			}
			Vector fields = new Vector();
			int start = 0;
			int end;
			while ((end = rows[i].indexOf('|', start)) >= 0) {
				fields.addElement(rows[i].substring(start, end));
				start = end + 1;
			}
			// The text after the last '|' is the last field; "a||b" gives three fields with an
			// empty middle one.
			fields.addElement(rows[i].substring(start));
			String[] row = new String[fields.size()];
			fields.copyInto(row);
			table.addElement(row);
		}
		String[][] result = new String[table.size()][];
		table.copyInto(result);
		return result;
	}
}
