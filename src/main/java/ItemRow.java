/*
 * Row element that cycles through a list of entries, each made of left, centre and right border
 * images plus a content element or contact. addItem fills the four vectors in step, so one index
 * selects a whole entry. isUpdating advances that index at most once a second. refresh, called
 * before painting or measuring, loads the selected entry and turns a contact into its plain item.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemRow extends BaseElement
{
    public Vector leftParts;
    public Vector rightParts;
    public Vector centerParts;
    public Vector contents;
    private ImageItem leftPart;
    private ImageItem rightPart;
    private ImageItem centerPart;
    public BaseElement current;
    private int index;
    private int count;
    private long lastSwitchTime;
    
    public ItemRow() {
        this.leftParts = new Vector();
        this.rightParts = new Vector();
        this.centerParts = new Vector();
        this.contents = new Vector();
        this.index = 0;
        this.count = 0;
    }
    
    public final void refresh() {
        // Needs at least one added entry, since elementAt on an empty vector throws.
        this.leftPart = (ImageItem)this.leftParts.elementAt(this.index);
        this.centerPart = (ImageItem)this.centerParts.elementAt(this.index);
        this.rightPart = (ImageItem)this.rightParts.elementAt(this.index);
        final Object obj = this.contents.elementAt(this.index);
        if (obj instanceof Contact) {
            this.current = ((Contact)obj).getPlainItem();
        }
        else {
            this.current = (BaseElement)this.contents.elementAt(this.index);
        }
        MemoryUtil.collectGarbageIfDue();
    }
    
    public final void addItem(final ImageItem left, final ImageItem center, final ImageItem right, final BaseElement element) {
        this.leftParts.addElement(left);
        this.centerParts.addElement(center);
        this.rightParts.addElement(right);
        this.contents.addElement(element);
        ++this.count;
    }
    
    public final void addItem(final ImageItem left, final ImageItem center, final ImageItem right, final Contact contact) {
        this.leftParts.addElement(left);
        this.centerParts.addElement(center);
        this.rightParts.addElement(right);
        this.contents.addElement(contact);
        ++this.count;
    }
    
    public final void layoutContent(final int width, final int height) {
    }
    
    public final void paintContent(final int x, final int y, final int clipLeft, final int clipRight, final Graphics graphics) {
        this.refresh();
        this.leftPart.paintItem(x, y, clipLeft, clipRight, graphics);
        // Content is always measured against a fixed 60 by 60 area, matching the 60 px clip width
        // used to paint it.
        final int preferredWidth = this.current.getPreferredWidth(60, 60);
        // The centre image is drawn once per column across 4 + content width columns. With content
        // 40 wide that is x+2 to x+45, and the right part lands at x+46.
        for (int i = 0; i < 4 + preferredWidth; ++i) {
            this.centerPart.paintItem(x + 2 + i, y, clipLeft, clipRight, graphics);
        }
        // Content sits 4 px in from x and is shifted down by the device layout mode offset.
        this.current.paintItem(x + 2 + 2, y + 2 + DeviceProfile.layoutMode, x + 2 + 2, x + 2 + 2 + 60, graphics);
        this.rightPart.paintItem(x + 2 + preferredWidth + 4, y, clipLeft, clipRight, graphics);
        this.preferredWidth = 4 + preferredWidth + 4;
    }
    
    public final int getPreferredWidth(final int width, final int height) {
        this.refresh();
        // For content 40 wide this returns 48, the same value paintContent stores.
        return this.preferredWidth = 4 + this.current.getPreferredWidth(60, 60) + 4;
    }
    
    // switches to the next item at most once per second
    public final boolean isUpdating() {
        // With one entry or none, nothing rotates and the caller gets false.
        if (this.count > 1) {
            final long currentTimeMillis = System.currentTimeMillis();
            // lastSwitchTime starts at 0, so the first call with two or more entries switches at
            // once.
            if (currentTimeMillis - this.lastSwitchTime < 1000L) {
                return false;
            }
            // Wraps around, so with three entries the index runs 0, 1, 2, 0.
            this.index = (this.index + 1) % this.count;
            this.lastSwitchTime = currentTimeMillis;
            return true;
        }
        return false;
    }
    
    public final String getLabel() {
        return null;
    }
}
