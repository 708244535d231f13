/*
 * Loads bitmap fonts from resources and turns strings into glyph index arrays for ImageFont.
 * Loaders are cached in a static table by name. Each loader reads its resource lazily on the first
 * layout call. It then keeps the widths, offsets and glyph sheet for all later calls.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class FontLoader
{
    private static Hashtable fonts;
    private String resourcePath;
    private Image sheet;
    private boolean caseSensitive;
    public byte[] charWidths;
    /**
     * Start column of each glyph in the sheet, i.e. the running sum of the widths before it.
     */
    private short[] charOffsets;
    public String charset;
    private int glyphHeight;
    private int spaceIndex;
    
    static {
        FontLoader.fonts = new Hashtable();
    }
    
    private FontLoader(final String resourcePath) {
        this.resourcePath = resourcePath;
    }
    
    public final ImageFont layout(String string) {
        if (this.sheet == null) {
            InputStream stream = null;
            try {
                if ((stream = this.getClass().getResourceAsStream(this.resourcePath)) == null) {
                    return null;
                }
                // header: case flag, charset and one width byte per character, followed by the glyph image
                final DataInputStream dataInputStream = new DataInputStream(stream);
                this.caseSensitive = dataInputStream.readBoolean();
                this.charset = dataInputStream.readUTF();
                // -1 when the charset contains no space.
                this.spaceIndex = this.charset.indexOf(32);
                final int length = this.charset.length();
                this.charWidths = new byte[length];
                this.charOffsets = new short[length];
                // Widths 3, 5, 4 give offsets 0, 3, 8.
                short offset = 0;
                for (int i = 0; i < length; ++i) {
                    final byte width = dataInputStream.readByte();
                    this.charWidths[i] = width;
                    this.charOffsets[i] = offset;
                    offset += width;
                }
                this.sheet = Image.createImage(stream);
                this.glyphHeight = this.sheet.getHeight();
                // Only reached on a complete read. A missing resource or an IOException leaves
                // sheet null, so the next layout call tries again.
                this.resourcePath = null;
            }
            catch (IOException ex) {
                return null;
            }
            finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                }
                catch (IOException ex2) {}
            }
        }
        // The input is lowercased before lookup, so uppercase letters map to the entries of their
        // lowercase forms.
        if (!this.caseSensitive) {
            string = string.toLowerCase();
        }
        final int length;
        final byte[] array = new byte[length = string.length()];
        // Charset index 0 becomes -124 and index 251 becomes 127. A character missing from the
        // charset gives -1 - 124 = -125.
        for (int i = length - 1; i >= 0; --i) {
            final char c;
            if ((c = string.charAt(i)) == '\n') {
                // line break marker
                array[i] = -126;
            }
            else {
                // charset index shifted into the signed byte range
                array[i] = (byte)(this.charset.indexOf(c) - 124);
            }
        }
        return new ImageFont(this.sheet, array, this.charOffsets, this.charWidths, this.glyphHeight, this.spaceIndex, 1);
    }
    
    /**
     * Returns the cached loader for name, creating and caching one keyed by name if absent.
     */
    public static final FontLoader forResource(final String name) {
        FontLoader fontLoader;
        if ((fontLoader = (FontLoader)FontLoader.fonts.get(name)) == null) {
            fontLoader = new FontLoader(name);
            FontLoader.fonts.put(name, fontLoader);
        }
        return fontLoader;
    }
    
    /**
     * Lets one name point at a resource with a different path, unlike forResource, which uses the
     * name itself as the path.
     */
    public static final void register(final String name, final String resourcePath) {
        // Replaces any loader already stored under name.
        FontLoader.fonts.put(name, new FontLoader(resourcePath));
    }
}
