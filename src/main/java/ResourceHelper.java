/*
 * Static helpers shared by the game: a string table loaded from a resource, word wrapping, random
 * numbers, images cached by name, screen-size suffix and transform, and little-endian shorts for
 * link packets. setDisplay must run before any scaled image is loaded or rotated, since it sets
 * the path prefix and suffix and the canvas that rotateImage checks. loadStrings must run before
 * getString, which reads the table directly. Images stay in one cache that nothing here empties.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ResourceHelper {
    private static String[] strings;
    private static Random random = null;
    private static String imageSuffix;
    private static String imagePrefix = null;
    /**
     * Grows by one message per failed image load; getLoadErrors returns it.
     */
    private static String loadErrors = "";
    private static Hashtable imageCache = new Hashtable();
    private static HockeyCanvas display;

    private static final int[] indexMap = { 3, 2, 0, 1 };
    

    // Reads '|'-separated entries into the string table, upper-casing them
    // and skipping whitespace that follows each separator.
    public static void loadStrings(String path, Object owner) {
        // Room for 181 entries; a file with fewer is reported on the console but still loaded.
        strings = new String[181];
        try {
            InputStream resourceAsStream = owner.getClass().getResourceAsStream(path);
            InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
            char[] buf = new char[1024];
            char[] buf2 = new char[1024];
            int len = 0;
            boolean skip_whitespace = false;
            int index = 0;
            // bufferCountOffset carries over between 1024-character reads, so an entry split
            // across two reads is joined in buf2.
            int bufferCountOffset = 0;
            readLoop:
            while ((len = inputStreamReader.read(buf, 0, 1024)) != -1) {
                int k = 0;
                // A whitespace run that reached the end of the last read continues here; a read
                // that is all whitespace ends loading.
                if (skip_whitespace && (k = skipWhitespace(buf, -1, len)) == len) {
                    break;
                }
                entryLoop:
                while (true) {
                    if (index == strings.length) {
                        System.out.println(new StringBuffer(String.valueOf(path)).append(" too many strings, ").append(index - 1).toString());
                    }
                    do {
                        // Only text followed by a '|' becomes an entry; characters after the final
                        // separator are never stored.
                        if (k >= len || buf[k] == '|') {
                            if (k < len) {
                                strings[index] = new String(buf2, 0, bufferCountOffset);
                                bufferCountOffset = 0;
                                index++;
                                // For A, '|', newline, space, B at indexes 0 to 4, k moves from
                                // the separator at 1 to the B at 4.
                                k = skipWhitespace(buf, k, len);
                                skip_whitespace = k == len;
                            }
                            if (k >= len) {
                                if (len == -1) {
                                    if (index != strings.length) {
                                        System.out.println(new StringBuffer(String.valueOf(path)).append(" has ").append(index).append(" entries").toString());
                                    }
                                    inputStreamReader.close();
                                    return;
                                }
                                continue readLoop;
                            }
                            continue entryLoop;
                        }
                        buf2[bufferCountOffset] = Character.toUpperCase(buf[k]);
                        k++;
                        bufferCountOffset++;
                    } while (bufferCountOffset < buf2.length - 1);
                    System.out.println(new StringBuffer(String.valueOf(path)).append(" buffer overflow, ").append(index - 1).toString());
                    inputStreamReader.close();
                    return;
                }
            }
            if (index != strings.length) {
                System.out.println(new StringBuffer(String.valueOf(path)).append(" has ").append(index).append(" entries").toString());
            }
            inputStreamReader.close();
        } catch (IOException e) {
            System.out.println("file not found!");
        }
    }

    /**
     * Starts one past k and stops at the first character other than newline, carriage return or
     * space, or at len.
     */
    private static int skipWhitespace(char[] chars, int k, int len) {
        char c;
        do {
            k++;
            if (k == len) {
                break;
            }
            c = chars[k];
        } while (c == '\n' || c == '\r' || c == ' ');
        return k;
    }

    public static String getString(int id) {
        if (id < 0) {
            return null;
        }
        // Ids past the 181-entry table return a fixed placeholder instead of throwing.
        if (id >= strings.length) {
            return "String missing, panic!";
        }
        return strings[id];
    }

    public static String getStringInSet(int set, int offset) {
        // Sets are 29 entries apart, in the order given by indexMap; for example set 0 and offset
        // 4 reads entry 29 * 3 + 4 = 91.
        return getString((29 * indexMap[set]) + offset);
    }

    /**
     * Splits text into lines no wider than max and stores, at the same index in wraps, the left
     * offset that centres each line, or 0 for a hard break inside a word. Widths come from laying
     * out each character on its own.
     */
    public static void wrapText(String text, BitmapFont font, int max, Vector result, Vector wraps) {
        if (max < 10) {
            throw new IllegalArgumentException("Width is too small!");
        }
        char[] chars = text.toCharArray();
        int total = 0;
        int line_start = 0;
        int last_space_index = -1;
        int last_space_total = 0;
        result.removeAllElements();
        wraps.removeAllElements();
        for (int line_index = 0; line_index < chars.length; line_index++) {
            char c = chars[line_index];
            total += font.layout(String.valueOf(c)).maxLineWidth;
            if (c == '\n') {
                result.addElement(new String(chars, line_start, line_index - line_start));
                // The newline's own width is already in total when the offset is taken.
                wraps.addElement(new Integer((max - total) >> 1));
                line_start = line_index + 1;
                total = 0;
                last_space_index = -1;
            } else {
                boolean is_white_space = c == ' ' || c == '\t';
                if (is_white_space) {
                    last_space_index = line_index;
                    last_space_total = total;
                }
                if (total >= max) {
                    // No space on this line: break before the current character and step back so
                    // that it starts the next line and is measured again.
                    if (last_space_index == -1) {
                        result.addElement(new String(chars, line_start, line_index - line_start));
                        wraps.addElement(new Integer(0));
                        line_start = line_index;
                        line_index--;
                        total = 0;
                    } else {
                        // Breaks at the last space. With every character 5 wide, max 20 and text
                        // ab cd, the space leaves total 15 and c brings it to 20. So ab is emitted
                        // with offset (20 - 15) >> 1 = 2, total drops to 5, and cd later ends with
                        // offset (20 - 10) >> 1 = 5.
                        total -= last_space_total;
                        wraps.addElement(new Integer((max - last_space_total) >> 1));
                        result.addElement(new String(chars, line_start, last_space_index - line_start));
                        line_start = last_space_index + 1;
                        last_space_index = -1;
                    }
                }
            }
        }
        if (chars.length - line_start > 0) {
            wraps.addElement(new Integer((max - total) >> 1));
            result.addElement(new String(chars, line_start, chars.length - line_start));
        }
    }

    public static int nextRandom(int offset) {
        // Offsets below 2, including 0 and negatives, are returned unchanged without touching the
        // generator.
        if (offset < 2) {
            return offset;
        }
        if (random == null) {
            // Seeded from the clock on first use.
            random = new Random(System.currentTimeMillis());
        }
        // The remainder lies strictly between -offset and offset, so its absolute value is 0 to
        // offset - 1.
        return Math.abs(random.nextInt() % offset);
    }

    public static Image getImage(String name) {
        return getImage(name, true);
    }

    /**
     * With scaled set, the cache key and file name include the size suffix from setDisplay, so
     * setDisplay must run first.
     */
    public static Image getImage(String name, boolean scaled) {
        String key = name;
        if (scaled) {
            key = new StringBuffer(String.valueOf(key)).append(imageSuffix).toString();
        }
        Image image = (Image) imageCache.get(key);
        // Failed loads are not cached, so a missing image is retried on every call.
        if (image == null) {
            image = loadImage(name, scaled);
            if (image != null) {
                imageCache.put(key, image);
            }
        }
        return image;
    }

    public static Image loadImage(String name) {
        return loadImage(name, true);
    }

    public static Image loadImage(String name, boolean scaled) {
        String path;
        if (scaled) {
            // For example column_1 on a 176-pixel-wide canvas loads /column_1_176.png.
            path = new StringBuffer(String.valueOf(imagePrefix)).append(name).append(imageSuffix).append(".png").toString();
        } else {
            path = new StringBuffer("/").append(name).append(".png").toString();
        }
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            // A missing file returns null and appends its path to loadErrors.
            loadErrors = new StringBuffer(String.valueOf(loadErrors)).append("couldn't load: ").append(path).toString();
        }
        return image;
    }

    public static Image getTile(String name, int rotation) {
        return getTile(name, Sprite.TRANS_MIRROR, true);
    }

    public static Image getTile(String name, int transform, boolean scaled) {
        // For column_1 mirrored and scaled at 176 wide the key is column_1t2_176, since
        // TRANS_MIRROR is 2.
        String key = new StringBuffer(String.valueOf(name)).append("t").append(transform).toString();
        if (scaled) {
            key = new StringBuffer(String.valueOf(key)).append(imageSuffix).toString();
        }
        Image tile = (Image) imageCache.get(key);
        if (tile == null) {
            Image image = getImage(name, scaled);
            // a missing base image is left to the load errors
            tile = image == null ? null : rotateImage(image, transform);
            if (tile != null) {
                imageCache.put(key, tile);
            }
        }
        return tile;
    }

    public static Image rotateImage(Image image, int rotation) {
        Image loadedImage = null;
        // On platform 1 with a 128-wide canvas the pixels are moved by hand; every other case uses
        // the MIDP transform copy.
        if (display.platform == 1 && display.getWidth() == 128) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] imageData = new int[(width * height)];
            int[] rotatedData = new int[(width * height)];
            image.getRGB(imageData, 0, width, 0, 0, width, height);
            int y;
            int x;
            if (rotation == Sprite.TRANS_MIRROR) {
                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++) {
                        // Mirror: pixel (x, y) moves to (width - 1 - x, y); with width 10, x 0
                        // lands at 9.
                        rotatedData[((y * width) + width) - x - 1] = imageData[(y * width) + x];
                    }
                }
            } else if (rotation == Sprite.TRANS_ROT180) {
                for (y = 0; y < height; y++) {
                    for (x = 0; x < width; x++) {
                        // Half turn: pixel (x, y) moves to (width - 1 - x, height - 1 - y).
                        rotatedData[(((height - y) - 1) * width) + width - x - 1] = imageData[(y * width) + x];
                    }
                }
            }
            loadedImage = Image.createRGBImage(rotatedData, width, height, true);
        } else {
            loadedImage = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), rotation);
        }
        return loadedImage;
    }

    public static void setDisplay(HockeyCanvas canvas) {
        display = canvas;
        imagePrefix = "/";
        // Width below 176 gives _128, 240 and up gives _240, and 176 to 239 gives _176.
        if (canvas.getWidth() < 176) {
            imageSuffix = "_128";
        } else if (canvas.getWidth() <= 128 || canvas.getWidth() >= 240) {
            imageSuffix = "_240";
        } else {
            imageSuffix = "_176";
        }
    }

    public static String getLoadErrors() {
        return loadErrors;
    }

    public static short readShort(byte[] buffer, int offset) {
        // Little-endian and signed: the low byte is masked to 0-255 and the high byte keeps its
        // sign, so bytes 0xFE, 0xFF give -256 + 254 = -2.
        return (short) ((buffer[offset + 1] << 8) + (buffer[offset] & 255));
    }

    public static int writeShort(byte[] buffer, int value, int offset) {
        // Low byte first, matching readShort; the returned offset lets calls chain.
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        return offset + 2;
    }

    public static void drawCheckerboard(Graphics graphics, int x, int y, int width, int height) {
        boolean oddRow = false;
        graphics.setColor(-586600376);
        for (int top = y; top < y + height; top++) {
            // Each row starts its alternation from its own parity, so lit pixels shift by one
            // between rows and form a checkerboard.
            oddRow = (top & 1) == 1;
            for (int left = x; left < x + width; left++) {
                if (oddRow) {
                    graphics.drawLine(left, top, left, top);
                }
                oddRow = !oddRow;
            }
        }
    }
}
