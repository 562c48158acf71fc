package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the device's small system font, in its own light colour. Anchors are MIDP's bits,
 * placed here by hand, so HCENTER | VCENTER works too. Wrapped lines are UTF-8 byte arrays.
 */
public final class TextRenderer {

	private static Graphics graphics;

	private Font systemFont;

	public int lineHeight = 10;

	/**
	 * The system font needs no file, so the name is not read.
	 */
	public final void load(String name) {

		systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static void begin(Graphics g) {

		graphics = g;
	}

	public static DataInputStream openStream(InputStream in) {

		return new DataInputStream(in);
	}

	/**
	 * Draws over the whole screen, whatever clip the caller left.
	 */
	public final void draw(String text, int x, int y, int anchor) {

		graphics.setClip(0, 0, 176, 208);
		put(text, x, y, anchor);
	}

	private void put(String text, int x, int y, int anchor) {

		int width = systemFont.stringWidth(text);

		if ((anchor & Graphics.HCENTER) != 0) {

			x -= width / 2;
		}

		if ((anchor & Graphics.RIGHT) != 0) {

			x -= width;
		}

		if ((anchor & Graphics.VCENTER) != 0) {

			y -= systemFont.getHeight() / 2;
		}

		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {

			y -= systemFont.getHeight();
		}

		graphics.setFont(systemFont);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Breaks at '\n' and before a word that would pass the width; a single word wider than that
	 * stays whole.
	 */
	public final byte[][] wrap(String text, int width) {

		Vector lines = new Vector();
		String line = "";
		int start = 0;

		while (start <= text.length()) {

			int end = start;

			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {

				end++;
			}

			String word = text.substring(start, end);

			if (line.length() > 0 && systemFont.stringWidth(line + " " + word) > width) {

				lines.addElement(line);
				line = word;

			} else {

				line = line.length() > 0 ? line + " " + word : word;
			}

			if (end >= text.length() || text.charAt(end) == '\n') {

				lines.addElement(line);
				line = "";
			}
			start = end + 1;
		}

		byte[][] result = new byte[lines.size()][];

		for (int i = 0; i < result.length; i++) {

			result[i] = toBytes((String) lines.elementAt(i));
		}
		return result;
	}

	/**
	 * Draws the lines from top down, shifted by offset, inside a band of the given height when
	 * clip is set, then opens the clip to the screen. The anchor places each line across.
	 */
	public final void drawLines(byte[][] lines, int x, int y, int height, int offset, int anchor, boolean clip) {

		if (clip) {

			graphics.setClip(0, y, 176, height);
		}

		for (int i = 0; i < lines.length; i++) {

			put(fromBytes(lines[i]), x, y + offset + i * lineHeight, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
		}
		graphics.setClip(0, 0, 176, 208);
	}

	private static byte[] toBytes(String text) {

		try {
			return text.getBytes("UTF-8");

		} catch (Exception e) {

			return text.getBytes();
		}
	}

	private static String fromBytes(byte[] text) {

		try {
			return new String(text, "UTF-8");

		} catch (Exception e) {

			return new String(text);
		}
	}
}
