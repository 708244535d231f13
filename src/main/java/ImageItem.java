/*
 * Draws either an image or, only when there is no image, one line of text, and sizes itself from
 * whichever one it shows, so layoutContent and paintContent apply the same precedence.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem
        extends BaseElement {
    private Image image;
    private String text;
    private int color;
    /**
     * May stay null until layoutContent fills in the default font.
     */
    private Font font;

    public ImageItem(String name, Image image, int id, String text) {
        this(name, image, id, text, 0, null);
    }

    public ImageItem(String name, Image image, int id, String text, Style style) {
        this(name, image, id, text, 0, style);
    }

    public ImageItem(String name, Image image, int id, String text, int flags, Style style) {
        super(name, id, flags, style);
        this.image = image;
        this.text = text;
    }

    /**
     * Centering wins over right alignment. With left 10 and right 110, a centered image is
     * anchored with HCENTER at x 60, and a right-aligned one is anchored at 110. Text is always
     * drawn at the top-left corner.
     */
    public final void paintContent(int left, int top, int clipLeft, int right, Graphics graphics) {
        if (image != null) {
            if (!(centered || alignedRight)) {
                graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            } else if (centered) {
                graphics.drawImage(image, left + (right - left) / 2, top, Graphics.TOP | Graphics.HCENTER);
            } else if (alignedRight) {
                graphics.drawImage(image, right, top, Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            }
        } else if (text != null) {
            graphics.setColor(color);
            graphics.setFont(font);
            graphics.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void layoutContent(int availableWidth, int availableHeight) {
        if (image != null) {
            // A 16x12 image gives minInnerHeight 12 and labelOffset 16; with neither image nor
            // text, both are 0.
            this.minInnerHeight = image.getHeight();
            this.labelOffset = image.getWidth();
        } else if (text != null) {
            if (font == null) {
                // The default font is stored rather than only used, so the text is painted in the
                // same font it was measured with.
                font = Font.getDefaultFont();
            }
            this.minInnerHeight = font.getHeight();
            this.labelOffset = font.stringWidth(text);
        } else {
            this.minInnerHeight = 0;
            this.labelOffset = 0;
        }
    }

    public final String getLabel() {
        // Every instance returns the same label.
        return "img";
    }

    /**
     * Runs the base style handling first, then copies a colour value and the font from the style;
     * a null font is filled in at the next layout.
     */
    public final void applyStyle(Style style) {
        super.applyStyle(style);
        this.color = style.alignment;
        this.font = style.font;
    }
}
