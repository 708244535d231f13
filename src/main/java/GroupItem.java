/*
 * Draws a group header row as a label in the main-menu text style, with a tinted box and border
 * behind it while highlighted. reload turns the highlight on and clear turns it off. Height is the
 * label's height at the given width minus 28 pixels of padding. getEntries hands out the children
 * vector itself, and handleCommand declines every command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Pasek informacji o grupie.
 */
public final class GroupItem extends BaseElement implements CommandScreen {
    
    private WrappedTextItem label;
    public Vector children = new Vector();
    private boolean highlighted = false;

    public GroupItem(String groupName, Style style) {
        super(style);
        label = new WrappedTextItem(null, groupName, Styles.mainMenuTextStyle);
    }
        
    public final void layoutContent(int width, int height) {
    }
    
    public final void paintContent(int x, int y, int offsetX, int offsetY, Graphics g) {
        // Height is recomputed on every paint, using offsetY - offsetX minus 28 as the label
        // width. For example, 100 and 300 give a label width of 172, and the fill and border below
        // are sized from that height.
        minInnerHeight = label.getHeight(offsetY - offsetX - 28, offsetY - offsetX - 28) + 4;
        
        if (highlighted) {
            g.setColor(0xDDE7CD);
            g.fillRect(x + 11, y + 1, offsetY - offsetX - 2 - 20, minInnerHeight - 4);
            g.setColor(0x669900);
            g.drawRect(x + 10, y, offsetY - offsetX - 1 - 20, minInnerHeight - 3);
        }
        label.paintContent(x + 14, y + 2, offsetX + 14, offsetY - 14, g);
        labelOffset = offsetY - offsetX;
    }
    
    public final int getPreferredHeight(int maxWidth, int maxHeight) {
        // Adds 8 pixels to the label height, while paintContent stores label height plus 4 as
        // minInnerHeight.
        return label.getHeight(maxWidth - 28, maxHeight - 28) + 8;
    }
    
    public final String getLabel() {
        return null;
    }
    
    public final Vector getEntries() {
        return children;
    }

    public final void reload() {
        highlighted = true;
    }
    
    public final void clear() {
        highlighted = false;
    }
    
    public final boolean handleCommand(Command c) {
        return false;
    }
    
}
