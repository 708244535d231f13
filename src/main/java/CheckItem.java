/*
 * Form element that draws a square check box followed by a wrapped text label, toggled by its
 * single change command. The box side equals the label font's ascent, so box and text scale
 * together. reload and clear switch a second, larger outline on and off. handleCommand flips
 * checked and asks for a repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class CheckItem extends BaseElement implements CommandScreen
{
    private int boxSize;
    private Vector commands;
    public boolean checked;
    private boolean highlighted;
    private WrappedTextItem label;
    
    public CheckItem(final String text, final Style style) {
        super(style);
        this.commands = new Vector();
        this.checked = false;
        this.highlighted = false;
        this.label = new WrappedTextItem(null, text, Styles.formTextStyle);
        this.commands.addElement(AppResources.changeCommand);
        // Fixed at construction; every paint offset and the preferred height are derived from it.
        this.boxSize = this.label.getFontAscent();
    }
    
    public final void layoutContent(final int width, final int height) {
    }
    
    public final void paintContent(final int x, final int y, final int clipLeft, final int clipRight, final Graphics graphics) {
        final int boxX = x + 10;
        graphics.setColor(0x669900);
        // The box is drawn 10 px right of x.
        graphics.drawRect(boxX + 2, y + 4, this.boxSize - 1, this.boxSize - 1);
        if (this.highlighted) {
            graphics.drawRect(boxX + 1, y + 3, this.boxSize + 1, this.boxSize + 1);
        }
        graphics.setColor(0);
        if (this.checked) {
            graphics.drawLine(boxX + 2, y + 4, boxX + this.boxSize + 1, y + this.boxSize + 3);
            graphics.drawLine(boxX + this.boxSize + 1, y + 4, boxX + 2, y + this.boxSize + 3);
        }
        // The label starts two box widths past the box origin. With boxSize 10 and x 0, the box
        // spans 12 to 21 and the text starts at 32.
        this.label.paintItem(boxX + 2 * (this.boxSize + 1), y + 1, boxX + 2 * (this.boxSize + 1), clipRight, graphics);
    }
    
    public final int getPreferredHeight(int width, final int n) {
        // Subtracts the box area and the 10 px left indent, e.g. 176 - 22 - 10 = 144 for boxSize
        // 10. The returned height is never less than boxSize + 10.
        width = width - 2 * (this.boxSize + 1) - 10;
        return Math.max(this.boxSize + 10, 1 + this.label.getPreferredHeight(width, n - 2 * (this.boxSize + 1) - 10));
    }
    
    public final String getLabel() {
        return null;
    }
    
    public final Vector getEntries() {
        return this.commands;
    }
    
    public final void reload() {
        this.highlighted = true;
    }
    
    public final void clear() {
        this.highlighted = false;
    }
    
    /**
     * Returns false for every other command so that the caller can handle it.
     */
    public final boolean handleCommand(final Command command) {
        if (command == AppResources.changeCommand) {
            this.checked = !this.checked;
            this.requestRepaint();
            return true;
        }
        return false;
    }
}
