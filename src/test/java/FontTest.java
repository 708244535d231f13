/*
 * Checks that text on the screens is laid out with the bitmap fonts from the jar. A helper reads a
 * font file's own width table and sums the widths of the characters, which is how lines are
 * compared with the list's preferred width. Other cases switch the layout to a larger screen and
 * check glyph heights, and wrap a word in a column narrower than any character.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The bitmap fonts shipped in the jar, as the screens lay their text out with them. */
public class FontTest extends MidletHarness {
    @Before
    public void start() throws Exception {
        startStandIns();
        startMidlet();
        waitForText("po raz pierwszy");
        // The list has its layout and preferred width only after it has been painted.
        waitPainted();
    }

    /** A character's width as the shipped font file gives it. */
    private static int width(String font, String text) throws Exception {
        DataInputStream in = new DataInputStream(FontTest.class.getResourceAsStream(font));
        // The file begins with a boolean, then a UTF charset, then one width byte per charset
        // character in the same order.
        in.readBoolean();
        String charset = in.readUTF();
        byte[] widths = new byte[charset.length()];
        in.readFully(widths);
        int total = 0;
        for (char c : text.toCharArray()) {
            // A character missing from the charset gives an index of -1, and the array access
            // throws. The sum for "ab" is the width of a plus the width of b.
            total += widths[charset.indexOf(c)];
        }
        return total;
    }

    @Test
    public void aLongLineWrapsByTheFontsWidthsAndAShortOneDoesNot() throws Exception {
        // Item 1 is the first-run notice. Each of its lines, trimmed, must fit the list's
        // preferred width.
        WrappedTextItem notice = (WrappedTextItem) list().items[1];
        String[] lines = notice.text.split("\n");
        assertTrue(lines.length > 5);
        for (String line : lines) {
            assertTrue(line, width("/vera8black.bmf", line.trim()) <= list().preferredWidth);
        }
        assertEquals(width("/vera8black.bmf", "Komunikator"), notice.measureWidth("Komunikator"));
        WrappedTextItem title = (WrappedTextItem) field(list().items[0], "titleLabel");
        // The title is short enough that it is not wrapped.
        assertFalse(title.text.contains("\n"));
    }

    @Test
    public void screensOf240By180AndMoreUseTheLargerFonts() throws Exception {
        Field mode = DeviceProfile.class.getDeclaredField("screenMode");
        mode.setAccessible(true);
        // screenMode is private and static, so it is set through reflection before applyLayout
        // picks the fonts for a 240 by 320 surface.
        mode.setInt(null, 0);
        try {
            DeviceProfile.applyLayout(Image.createImage(240, 320).getGraphics());
            assertEquals(15, FontLoader.forResource("/vera8black.bmf").layout("").glyphHeight);
            assertEquals(17, FontLoader.forResource("/vera9green.bmf").layout("").glyphHeight);
        } finally {
            // The default fonts and the layout of the emulator's own screen, for the cases after this.
            FontLoader.register("/vera8black.bmf", "/vera8black.bmf");
            FontLoader.register("/vera9green.bmf", "/vera9green.bmf");
            // These steps restore the default fonts and layout, so later cases in the same JVM
            // measure with them.
            mode.setInt(null, 0);
            DeviceProfile.applyLayout(null);
        }
    }

    @Test(timeout = 20000)
    public void aWordWiderThanItsColumnIsCutAfterEachCharacter() {
        // A column one pixel wide forces a cut after every character, so "abcdefgh" gives 8
        // one-character lines. The timeout makes a wrap that never ends fail instead of hang.
        String[] lines = TextSplitter.wrapText("abcdefgh", javax.microedition.lcdui.Font.getDefaultFont(), 1, 1);
        assertEquals("abcdefgh", String.join("", lines));
        assertEquals(8, lines.length);
    }
}
