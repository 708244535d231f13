import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem
        extends BaseElement {
    private Image image;
    private String text;
    private int color;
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

    public final void paint(int left, int top, int bottom, int right, Graphics graphics) {
        if (image != null) {
            if (!aligned) {
                graphics.drawImage(image, left, top, 20);
            } else if (centered) {
                graphics.drawImage(image, left + (right - left) / 2, top, 17);
            } else if (rightAligned) {
                graphics.drawImage(image, right, top, 24);
            } else {
                graphics.drawImage(image, left, top, 20);
            }
        } else if (text != null) {
            graphics.setColor(color);
            graphics.setFont(font);
            graphics.drawString(text, left, top, 20);
        }
    }

    public final void updateSize(int availableWidth, int availableHeight) {
        if (image != null) {
            this.height = image.getHeight();
            this.width = image.getWidth();
        } else if (text != null) {
            if (font == null) {
                font = Font.getDefaultFont();
            }
            this.height = font.getHeight();
            this.width = font.stringWidth(text);
        } else {
            this.height = 0;
            this.width = 0;
        }
    }

    public final String getKind() {
        return "img";
    }

    public final void applyStyle(Style style) {
        super.applyStyle(style);
        this.color = style.color;
        this.font = style.font;
    }
}
