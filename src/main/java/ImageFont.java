import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws strings using glyphs cut from a single image instead of a system font.
 */
public final class ImageFont {
    private short[] lineStarts;
    /**
     * This is continuous image of all letters
     */
    private final Image image;
    /**
     * Starting x position in image
     */
    private final short[] srcX;

    private final byte[] cellWidths;
    private final byte[] charWidths;
    /**
     * Encoded chars we're writing
     */
    private final byte[] sourceChars;

    /**
     * height of letters
     */
    public final int glyphHeight;

    private short[] lineWidths;
    /**
     * Space between lines
     */
    private int spacing;


    /**
     * Width of longest line
     */
    public int maxLineWidth;
    /**
     * total height of all lines
     */
    public int totalHeight;
    /**
     * number of lines
     */
    public int rowCount;

    /**
     * Special cell codes
     */
    private final static int NEWLINE = -2;

    private final static int UNDEFINED = -3;

    private int alignment;


    /**
     * Grows the per-line width and start tables by 10 entries when row is past their end, keeping
     * the existing entries.
     */
    private void ensureLineCapacity(int row) {
        if (row >= lineWidths.length) {
            short[] lw = new short[lineWidths.length + 10];
            short[] sw = new short[lineWidths.length + 10];

            // copy old widths and line starts
            System.arraycopy(lineWidths, 0, lw, 0, lineWidths.length);
            System.arraycopy(lineStarts, 0, sw, 0, lineWidths.length);

            lineWidths = lw;
            lineStarts = sw;
        }
    }


    /**
     * Create a font
     * @param image images
     * @param sourceChars source of chars
     * @param sourceX start x on cols
     * @param glyphWidths width of cols
     * @param glyphHeight height of chars
     * @param key unused
     * @param spacing space between lines
     */
    public ImageFont(Image image, byte[] sourceChars, short[] sourceX, byte[] glyphWidths, int glyphHeight, int key, int spacing) {

        this.image = image;
        this.sourceChars = sourceChars;
        this.charWidths = glyphWidths;

        lineWidths = new short[20];
        lineStarts = new short[20];

        short width = 0;
        short maxWidth = 0;

        // rowcount
        short l=0;

        this.spacing =spacing;

        // now we're going to calculate start points for each char
        srcX = new short[sourceChars.length];
        cellWidths = new byte[sourceChars.length];

        // calculate
        for (int i = 0; i < sourceChars.length; i++) {
            // Stored bytes are offset by -124, so adding 124 gives the table index. An index of -1
            // is skipped and -2 is a line break.
            int ch = sourceChars[i] + 124;

            // skipped char
            if (ch == -1) continue;

            if (ch == NEWLINE) {
                // remember max width for reference
                width = maxWidth > width ? maxWidth : width;
                // At each line break, the line's width and the index of its break cell are
                // recorded, and the running width is reset.
                ensureLineCapacity(l); lineWidths[l]=(short)maxWidth;
                lineStarts[l]=(short)i;
                maxWidth = 0;
                // The break cell stores NEWLINE as its width, and draw reads any negative width as
                // a row advance.
                cellWidths[i] = NEWLINE;
                l++;
            } else {
                int w = glyphWidths[ch];
                srcX[i] = sourceX[ch];

                // may be UNDEFINED until reflow
                cellWidths[i] = (byte) w;
                maxWidth += w;
            }

        }

        // if no enters, then that's width
        width = maxWidth > width ? maxWidth : width;
        ensureLineCapacity(l); lineWidths[l]=(short)maxWidth;
        // The last line ends at the end of the character array, so the skip in draw jumps past all
        // remaining cells.
        lineStarts[l]=(short)sourceChars.length;
        // rows are enter count +1
        rowCount = l+1;

        // There is no spacing after the final row. For example, 3 rows of 10 px with spacing 2
        // gives 34.
        totalHeight = rowCount * (glyphHeight + spacing) - spacing;

        this.maxLineWidth = width;
        this.glyphHeight = glyphHeight;
    }


    /**
     * Draw this string at x,y using the current alignment
     *
     * @param x left, center or right edge of text, depending on alignment
     * @param y top of text
     */
    public final void draw(int x,  int y, Graphics g) {

        // remember clip
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // right/bottom
        int cx2 = cx + cw;
        int cy2 = cy + ch;

        short[] lineLength = lineWidths;
        int x0 = x;




        boolean isRight = alignment==Graphics.RIGHT;
        boolean isCenter = alignment == Graphics.HCENTER;

        // The first row's x is set from alignment: centered shifts it left by half the row width,
        // right-aligned by the full row width.
        if (isCenter) x = x0 - lineLength[0] / 2;
        else if (isRight) x = x0 - lineLength[0];

        int row=0;

        // i is incremented at the top of the loop, so each continue still moves to the next cell.
        for (int i =-1; i < srcX.length - 1; ) {

            i++;

            // do nothing for this signs
            int ww = cellWidths[i];
            // Zero-width cells take up no space and are not drawn.
            if (ww == 0) {
                continue;
            }

            // if word starts from new row
            if (ww < 0) {
                row++;
                if (isCenter) x = x0 - lineLength[row] / 2;
                else if (isRight) x = x0 - lineLength[row];
                else x = x0;

                y += glyphHeight + spacing;
                continue;
            }

            // if we're over right limit (text can start below)
            // don't break because there can be newlines
            if (x < cx2) {

                // if we're below last visible y
                if ( y > cy2) return;

                // row above clip: skip to its end
                if ( y+glyphHeight < cy ) {
                    // A row fully above the clip is skipped by jumping to its end. The next cell
                    // is then the row's break, which advances y.
                    i= lineStarts[row]-1;
                    continue;
                }

                // The clip is narrowed to one glyph cell, and the strip image is shifted left by
                // srcX. Only that glyph is drawn, then the saved clip is restored.
                g.clipRect(x, y, ww, glyphHeight);
                int s0 = srcX[i];

                g.drawImage(image, x - s0, y, Graphics.TOP | Graphics.LEFT);
                x+=ww;
                // reset original clip
                g.setClip(cx, cy, cw, ch);
            }
        }
    }


    /**
     * Rebuilds line tables and sizes
     *
     * @param sp     line spacing
     * @param al     alignment used when drawing
     */
    public final void reflow(int ma, int lh, int sp, int al) {

        // Recomputes row widths, line starts, maxLineWidth and totalHeight under a new spacing and
        // alignment. ma and lh are not used.
        alignment = al;

        spacing = sp;

        short lineWidth = 0;

        /*
         * width of the longest line
         */
        short widest = 0;

        int l = 0;

        /*
         * loop through all chars and remember row lengths
         */
        for (int i = 0; i < cellWidths.length; i++) {

            byte w = cellWidths[i];

            // Cells marked UNDEFINED get their width from the glyph width table now, and the
            // result is cached back into cellWidths.
            if (w == UNDEFINED) {
                byte ch = sourceChars[i];
                w = (byte) charWidths[ch + 124];
                cellWidths[i] = w;
            }  else if ( w == NEWLINE ) {

                // NEWLINE has no width
                w = 0;

                ensureLineCapacity(l); lineStarts[l]=(short)i;

                lineWidths[l] = lineWidth;
                // make a compare to max width this image has
                if (lineWidth > widest) widest = lineWidth;

                // next row
                l++;
                // reset the row width
                lineWidth = 0;
            }

            lineWidth += w;
        }

        // for last line
        lineWidths[l] = lineWidth;
        if (lineWidth > widest) widest = lineWidth;

        // remember the stats
        rowCount = l + 1;

        totalHeight = rowCount * ( glyphHeight + spacing ) - spacing;
        maxLineWidth = widest;
    }






}
