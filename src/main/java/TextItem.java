/*
 * Draws a string either with a platform Font, wrapped into lines by TextSplitter, or with a bitmap
 * ImageFont when the applied style names one under key 38. paintContent relies on layoutContent
 * having filled lines or image, and layoutContent also sets the measured height and widest line.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem
    extends BaseElement
{
    public TextItem(String name, String text, Style style)
    {
        this(name, text, 0, style);
    }

    public TextItem(String name, String text, int flags, Style style)
    {
        super(name, 0, flags, style);
        this.text = text;
    }

    public void setText(String text)
    {
        this.text = text;
        // A new non-null text keeps the old lines until the next layoutContent.
        if(text == null)
            lines = null;
        invalidate();
    }

    public void paintContent(int x, int y, int left, int right, Graphics out)
    {
        if(text == null)
            return;

        if(image != null)
        {
            if(centered)
                x = left + (right - left) / 2;
            else if(alignedRight)
                x = right;
            image.draw(x, y, out);
            return;
        }

        out.setFont(font);
        out.setColor(color);
        // Each line advances y by the font height plus gap.
        int lineHeight = font.getHeight() + gap;
        int centerX = 0;
        if(centered)
            centerX = left + (right - left) / 2;

        for(int k = 0; k < lines.length; k++)
        {
            String s = lines[k];
            if(alignedRight)
                out.drawString(s, right, y, Graphics.TOP | Graphics.RIGHT);
            else
            if(centered)
                out.drawString(s, centerX, y, Graphics.TOP | Graphics.HCENTER);
            else
                out.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
            // lines after the first start at the left edge
            x = left;
            y += lineHeight;
        }
    }

    public void layoutContent(int i, int j)
    {
        if(text != null && font == null)
        {
            font = Font.getDefaultFont();
        }
        if(text == null)
        {
            minInnerHeight = 0;
            labelOffset = 0;
            return;
        }
        if(imageFactory != null)
        {
            // Alignment uses the Graphics anchor values: LEFT is 4, HCENTER 1 and RIGHT 8.
            int k = 4;
            if(centered)
                k = 1;
            else if(alignedRight)
                k = 8;
            image = imageFactory.layout(text);
            image.reflow(i, j, gap, k);
            minInnerHeight = image.totalHeight;
            labelOffset = image.maxLineWidth;
            return;
        }
        String as[] = TextSplitter.wrapText(text, font, i, j);
        int l = font.getHeight();
        // A gap is counted only between lines: three lines of a 12 pixel font with gap 2 give 3 *
        // 14 - 2 = 40.
        minInnerHeight = as.length * (l + gap) - gap;
        int widest = 0;
        for(int index = 0; index < as.length; index++)
        {
            String s = as[index];
            int width = font.stringWidth(s);
            if(width > widest)
                widest = width;
        }

        // labelOffset holds the widest wrapped line, as maxLineWidth does on the bitmap path.
        labelOffset = widest;
        lines = as;
    }

    public void applyStyle(Style style)
    {
        super.applyStyle(style);
        // The text colour is taken from the style's alignment field.
        color = style.alignment;
        font = style.font;
        String fontName = style.lookupString(38);
        if(fontName != null)
        {
            imageFactory = FontLoader.forResource(fontName);
        } else
        {
            // Without a font name both the factory and any laid-out image are dropped, so the next
            // layout uses the platform font.
            imageFactory = null;
            image = null;
        }
    }

    public String getLabel()
    {
        if(commandFlags == 2)
            return "button";
        if(commandFlags == 1)
            return "a";
        else
            return "p";
    }

    public String text;
    public String lines[];
    public Font font;
    public int color;
    public FontLoader imageFactory;
    public ImageFont image;
}
