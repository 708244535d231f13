/*
 * Layout style record holding margins, padding, border sizes, maximum width, alignment and font.
 * It also holds an optional image loaded at construction and extra properties stored as parallel
 * key and value arrays. The lookup methods scan the keys linearly and return the value at the
 * first matching position. They return null when there are no keys or no match.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Style
{
    public static final Boolean TRUE;
    public final String label;
    public int imageWidth;
    public int imageHeight;
    public Image image;
    public final Font font;
    public final int alignment;
    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingTop;
    public final int paddingBottom;
    public final int borderWidth;
    public final int borderHeight;
    public final int marginLeft;
    public final int marginRight;
    public final int marginTop;
    public final int marginBottom;
    public final int maxWidth;
    private final short[] keys;
    private final Object[] values;
    
    static {
        TRUE = new Boolean(true);
        new Boolean(false);
    }
    
    /**
     * Margins and padding are passed left, top, right, bottom, which differs from the field order,
     * so arguments must follow this signature.
     */
    public Style(final int marginLeft, final int marginTop, final int marginRight, final int marginBottom, final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom, final int borderWidth, final int borderHeight, final int maxWidth, final int alignment, final Font font, final Packet packet, final BaseNode baseNode, final String imagePath, final String label, final short[] keys, final Object[] values) {
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.borderWidth = borderWidth;
        this.borderHeight = borderHeight;
        this.maxWidth = maxWidth;
        this.alignment = alignment;
        this.font = font;
        // Any loading failure is swallowed; image then stays null and imageWidth and imageHeight
        // keep 0.
        if (imagePath != null) {
            try {
                this.image = Styles.loadImage(imagePath, this, true);
            }
            catch (Exception ex) {}
            if (this.image != null) {
                this.imageWidth = this.image.getWidth();
                this.imageHeight = this.image.getHeight();
            }
        }
        this.label = label;
        // values[i] belongs to keys[i], so values must be at least as long as keys.
        this.values = values;
        this.keys = keys;
    }
    
    public final String lookupString(final int key) {
        if (this.keys == null) {
            return null;
        }
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] == key) {
                // Any value type works here through toString. lookupInteger and lookupBoolean cast
                // instead and throw ClassCastException on a mismatched type.
                return this.values[i].toString();
            }
        }
        return null;
    }
    
    public final Integer lookupInteger(final int key) {
        if (this.keys == null) {
            return null;
        }
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] == key) {
                return (Integer)this.values[i];
            }
        }
        return null;
    }
    
    public final Boolean lookupBoolean(final int key) {
        if (this.keys == null) {
            return null;
        }
        for (int i = 0; i < this.keys.length; ++i) {
            if (this.keys[i] == key) {
                return (Boolean)this.values[i];
            }
        }
        return null;
    }
}
