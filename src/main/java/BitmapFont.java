/*
 * Lazily loads a bitmap font resource and turns strings into WrappedText glyph runs. The resource
 * starts with a case-sensitivity flag, a UTF charset string and one width byte per charset
 * character, followed by the encoded image that holds the glyph strip. The load method caches one
 * instance per path in a static table, so every caller asking for a path shares one image. The
 * first layout call reads the resource; a failed read leaves image null, so the next call tries
 * again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Shared by all callers of load; Hashtable methods are synchronized, so concurrent loads of
	 * one path see the same instance once it is stored.
	 */
	private static Hashtable fonts = new Hashtable();

	private String charset;
	private Image image;
	private String path;
	private byte[] charWidths;
	private short[] charOffsets;
	private int spaceIndex;
	private int imageHeight;
	private boolean caseSensitive;

	private BitmapFont(String path) {
		this.path = path;
	}

	/**
	 * Lays out a String as a WrappedText object, loading the font on first use
	 */
	public final WrappedText layout(String text) {
		if (image == null) {
			InputStream in = null;
			try {
				if ((in = getClass().getResourceAsStream(path)) == null) {
					return null;
				}
				DataInputStream dis = new DataInputStream(in);
				caseSensitive = dis.readBoolean();
				charset = dis.readUTF();
				// Stays -1 when the charset has no space character.
				spaceIndex = charset.indexOf(' ');
				int numChars = charset.length();
				charWidths = new byte[numChars];
				charOffsets = new short[numChars];
				short charOffset = 0;
				for (int charIndex = 0; charIndex < numChars; charIndex++) {
					byte charWidth = dis.readByte();
					charWidths[charIndex] = charWidth;
					// Offsets are running sums of widths, e.g. widths 3, 5, 4 give offsets 0, 3, 8
					// within the glyph strip.
					charOffsets[charIndex] = charOffset;
					charOffset += charWidth;
				}

				// load font image
				byte[] buffer;
				{
					ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
					buffer = new byte[3 * 1024];
					int bytesRead;
					// Everything after the width table, up to end of stream, is treated as image
					// data.
					while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
						imageBytes.write(buffer, 0, bytesRead);
					}
					buffer = imageBytes.toByteArray();
				}
				image = Image.createImage(buffer, 0, buffer.length);
				imageHeight = image.getHeight();
				// Only cleared after a successful load, so the error message below still shows the
				// path.
				path = null;

			} catch (IOException ioe) {
				System.out.println("Unable to load bitmap-font [" + path + "]" + ioe);
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ioe) {
						System.out.println("Unable to close bitmap-font stream" + ioe);
					}
				}
			}
		}

		// Lowercasing happens before the lookup, so a case-insensitive charset only needs
		// lowercase glyphs.
		if (!caseSensitive) {
			text = text.toLowerCase();
		}

		int numChars = text.length();
		int[] wrappedChars = new int[numChars];
		for (int i = numChars - 1; i >= 0; --i) {
			char c = text.charAt(i);
			if (c == '\n') {
				// line break marker
				wrappedChars[i] = -2;
			} else {
				// Characters absent from the charset get -1 from indexOf.
				wrappedChars[i] = charset.indexOf(c);
			}
		}

		return new WrappedText(image, wrappedChars, charOffsets, charWidths, imageHeight, spaceIndex, 1);
	}

	/**
	 * Returns the cached BitmapFont for a resource path, creating it if needed
	 * 
	 * @param path
	 *            the font resource path
	 * @return a BitmapFont
	 */
	public static BitmapFont load(String path) {
		BitmapFont font = (BitmapFont) fonts.get(path);
		if (font == null) {
			font = new BitmapFont(path);
			fonts.put(path, font);
		}
		return font;
	}

}
