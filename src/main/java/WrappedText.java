/*
 * Lays out and draws a string from a bitmap font sheet. The constructor turns character indices
 * into per-character sheet offsets and widths and measures the lines split at hard breaks. wrap
 * may then add soft breaks at spaces and set alignment and spacing, and draw walks the widths,
 * starting a new line at each break. Callers place the text using lineHeight, totalHeight and
 * maxLineWidth.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WrappedText
{

	/**
	 * charIds index offsets and advances; a -1 character keeps width 0 and draw skips it. Three
	 * lines at height 10 give totalHeight 3 * 11 - 1 = 32, using the default spacing of 1.
	 */
	public WrappedText(Image image, int charIds[], short offsets[], byte advances[], int height, 
			int spaceIndex, int options)
	{
		sheet = image;
        charCodes = charIds;
        charAdvances = advances;
        this.spaceIndex = spaceIndex;
        lineWidths = new short[20];
        spacing = 1;

		lineHeight = height;
        glyphOffsets = new short[charIds.length];
        glyphWidths = new byte[charIds.length];
        short width = 0;
        short maxWidth = 0;
        short line = 0;
        // -2 is a line break, -1 a character without a glyph
        for(int n = 0; n < charIds.length; n++)
            if(charIds[n] == -2)
            {
                if(width > maxWidth)
                	maxWidth = width;
                lineWidths[line] = width;
                width = 0;
                glyphWidths[n] = -2;
                if(++line >= lineWidths.length)
                	lineWidths = growArray(lineWidths, (byte)10);
            } else
            if(charIds[n] != -1)
            {
                glyphOffsets[n] = offsets[charIds[n]];
                byte advance = advances[charIds[n]];
                glyphWidths[n] = advance;
                width += advance;
            }

        lineWidths[line] = width;
        if(width > maxWidth)
        	maxWidth = width;
        lineCount = line + 1;
        totalHeight = lineCount * (height + 1) - 1;
        maxLineWidth = maxWidth;
	}

	public final void draw(int x, int y, Graphics graphics)
	{
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int clipRight = clipX + clipWidth;
        int startX = x;
        // Alignment 1 centres each line on x and 8 right-aligns it at x, the same values as
        // Graphics.HCENTER and Graphics.RIGHT; any other value is left-aligned.
        boolean rightAligned = alignment == 8;
        boolean centered = alignment == 1;
        int line = 0;
        if(centered)
        	x -= lineWidths[0] / 2;
        else
        if(rightAligned)
        	x -= lineWidths[0];
        for(int n = 0; n < glyphOffsets.length; n++)
            if(glyphWidths[n] != 0)
            {
                // negative widths mark hard or wrapped line breaks
                if(glyphWidths[n] < 0)
                {
                    line++;
                    if(centered)
                    	x = startX - lineWidths[line] / 2;
                    else
                    if(rightAligned)
                    	x = startX - lineWidths[line];
                    else
                    	x = startX;
                    y += lineHeight + spacing;
                } else
                if(x < clipRight)
                {
                	// Each glyph is drawn by clipping to its cell and drawing the whole sheet
                	// shifted left by the glyph's offset; the caller's clip is then restored.
                	graphics.clipRect(x, y, glyphWidths[n], lineHeight);
                    int imageX = x - glyphOffsets[n];
                    graphics.drawImage(sheet, imageX, y, Graphics.TOP | Graphics.LEFT);
                    x += glyphWidths[n];
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }

	}

	/**
	 * limit bounds the first line. Breaks happen only at a space after the line start, so a single
	 * word wider than the limit overflows.
	 */
	public final void wrap(int limit, int nextLimit, int lineSpacing, int align)
	{
        int line = 0;
        short width = 0;
        short maxWidth = 0;
        int breakAt = -1;
        short widthBeforeBreak = 0;
        int lineStart = 0;
        alignment = align;
        spacing = lineSpacing;
        for(int n = 0; n < glyphWidths.length; n++)
        {
            // -3 marks a break left by an earlier wrap; restore its width
            if(glyphWidths[n] == -3)
            {
                // A space turned into a soft break by an earlier wrap gets its width back, then
                // falls through and counts as a break candidate again, so wrap can be called
                // repeatedly.
                glyphWidths[n] = charAdvances[charCodes[n]];
            } else
            if(glyphWidths[n] == -2)
            {
                lineWidths[line] = width;
                if(width > maxWidth)
                	maxWidth = width;
                lineStart = n + 1;
                line++;
                if(line >= lineWidths.length)
                	lineWidths = growArray(lineWidths, (byte)10);
                width = 0;
                // every later line uses nextLimit
                limit = nextLimit;
                continue;
            }
            // Spaces are the break candidates; the last one seen on
            // the line is used.
            if(charCodes[n] == spaceIndex)
            {
                breakAt = n;
                widthBeforeBreak = width;
            }
            width += glyphWidths[n];
            if(width > limit && breakAt > lineStart)
            {
            	glyphWidths[breakAt] = -3;
                lineStart = breakAt + 1;
                lineWidths[line] = widthBeforeBreak;
                if(widthBeforeBreak > maxWidth)
                	maxWidth = widthBeforeBreak;
                width -= widthBeforeBreak + charAdvances[spaceIndex];
                line++;
                if(line >= lineWidths.length)
                	lineWidths = growArray(lineWidths, (byte)10);
                limit = nextLimit;
            }
        }

        lineWidths[line] = width;
        if(width > maxWidth)
        	maxWidth = width;
        lineCount = line + 1;
        maxLineWidth = maxWidth;
        // The same formula as the constructor, using the given spacing in place of 1.
        totalHeight = lineCount * (lineHeight + lineSpacing) - lineSpacing;
	}

	/**
	 * Grows the array by ten entries, keeping the existing line widths.
	 */
	private static short[] growArray(short array[], byte step)
	{
        short grown[] = new short[array.length + 10];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
	}

    private final Image sheet;
    /**
     * Horizontal position of each glyph within the sheet.
     */
    private final short glyphOffsets[];
    /**
     * Positive widths are drawn, 0 is skipped, -2 is a hard break and -3 a soft break from wrap.
     */
    private final byte glyphWidths[];
    public final int lineHeight;
    private int spacing;
    private final int spaceIndex;
    public int totalHeight;
    public int maxLineWidth;
    private int lineCount;
    private short lineWidths[];
    private final int charCodes[];
    private final byte charAdvances[];
    private int alignment;
}
