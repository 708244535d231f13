/*
 * Shows a vertical list of BaseElement rows in a clipped viewport whose height is the inherited
 * index, with a selection, a proportional scrollbar and the selected row's commands on the owner.
 * processKey either hands a key to the selected row or changes selectedIndex and scrollOffset and
 * sets AppScreen.needsRepaint, and paintContent later draws from those values. Row heights come
 * from each row's getPreferredHeight through itemHeight, and measureRange sums them with the same
 * one-pixel gaps (when not inverted) that paintContent leaves, so scroll arithmetic and drawing
 * agree. Commands move through removeItemCommands before a selection change and updateCommands
 * after it; with rebuilding set, the first only records the old row and the second swaps commands
 * by difference.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FocusPanel extends Component
{
    /**
     * Rows in display order; every edit builds a new array instead of resizing this one.
     */
    public BaseElement[] items = new BaseElement[0];
    /**
     * Scrollbar thumb pieces: top cap, bottom cap and a one-pixel slice repeated between them;
     * paintContent draws them without a null check, so they must be set before content is painted.
     */
    public static Image thumbTopImage;
    public static Image thumbBottomImage;
    public static Image thumbMiddleImage;
    /**
     * Pixels of content scrolled above the viewport top; paintContent starts the rows at y minus
     * this value.
     */
    public int scrollOffset = 0;
    /**
     * Row whose commands are on the owner; -1 when there is none, as set by clear, deactivate and
     * removeAt.
     */
    public int selectedIndex = 0;
    /**
     * Summed row height from the last paint or updateScroll, raised to at least index, so
     * contentHeight - index is not negative.
     */
    private int contentHeight;
    /**
     * While false, UP and DOWN scroll the content freely and no row is selected or highlighted.
     */
    public boolean active = false;
    /**
     * Set when the last row is the notice appended by reloadContacts; DOWN then scrolls to the end
     * instead of selecting it.
     */
    public boolean truncated = false;
    /**
     * Inverted rows are laid out without the one-pixel gaps and each gets its own filled
     * background instead of a selection highlight.
     */
    public boolean inverted = false;
    private int savedClipX;
    private int savedClipY;
    private int savedClipHeight;
    private int savedClipWidth;
    /**
     * Thumb span in screen pixels, recomputed on each paint from scrollOffset and contentHeight.
     */
    private int thumbTop;
    private int thumbBottom;
    private int rowHeight;
    private int lineEnd;
    /**
     * While true, removeItemCommands only records the selected row and updateCommands replaces
     * commands by difference.
     */
    public boolean rebuilding = false;
    /**
     * Row selected before a rebuilding change; updateCommands reads it and resets it to null.
     */
    private BaseElement previousItem;
    /**
     * When set, every row after the first is measured 10 pixels narrower and painted 5 pixels
     * further in from each side.
     */
    public boolean headerRow = false;
    /**
     * False until the first paintContent; processKey reports every key as handled until then.
     */
    private boolean painted = false;
    
    public FocusPanel(boolean focusable)
    {
        super(focusable);
        // Width starts at the full screen until paintContent takes it from the bounds it is given.
        preferredWidth = AppScreen.screenWidth;
    }
    
    public FocusPanel(boolean focusable, Style style)
    {
        super(focusable, style);
        preferredWidth = AppScreen.screenWidth;
    }
    
    public final void setInverted()
    {
        inverted = true;
    }
    
    /**
     * Selects the first row, scrolls to the top and puts that row's commands on the owner when the
     * list is not empty.
     */
    public final synchronized void activate()
    {
        active = true;
        selectedIndex = 0;
        scrollOffset = 0;
        if (items != null && items.length > 0) updateCommands();
    }
    
    private int selectedHeight()
    {
        return this.itemHeight(this.selectedIndex);
    }

    /**
     * Asks the row for its height at the width it will be painted with: the panel width less 10,
     * or less 20 for rows indented under headerRow. A -1 position, the empty selection, yields -1
     * without reading items.
     */
    private int itemHeight(int position)
    {
        if(position == -1)
            return -1;
        if(headerRow && position > 0)
        {
            return this.items[position].getPreferredHeight(this.preferredWidth - 20, this.preferredWidth - 20);
        }
        return this.items[position].getPreferredHeight(this.preferredWidth - 10, this.preferredWidth - 10);
    }
    
    /**
     * Saves the caller's clip, paints the scrollbar and the visible rows, then restores the clip.
     * An index of 0 paints nothing but still sets painted, which lets processKey start handling
     * keys.
     */
    public final synchronized void paintContent(int x, int y, int left, int right, Graphics screen)
    {
        // The caller's clip is saved because rows are painted inside a narrower clip set further
        // down.
        this.savedClipX = screen.getClipX();
        this.savedClipY = screen.getClipY();
        this.savedClipHeight = screen.getClipHeight();
        this.savedClipWidth = screen.getClipWidth();
        // index is the viewport height; the panel reports it as its own height and takes its width
        // from the given bounds.
        this.preferredHeight = this.index;
        this.preferredWidth = right - left;
        if (this.index != 0)
        {
            // Content shorter than the viewport counts as exactly filling it, which keeps the
            // thumb inside the track and keeps the divisor below nonzero.
            this.contentHeight = this.totalHeight(this.preferredWidth - 10);
            if (this.contentHeight < this.index)
            {
                this.contentHeight = this.index;
            }
            // scrollbar thumb bounds, computed in thousandths and rounded
            this.thumbTop = y * 1000 + 1000 + (int)(1000L * (this.index - 2) * this.scrollOffset / this.contentHeight);
            this.thumbBottom = y * 1000 + 1000 + (int)(1000L * (this.index - 2) * (this.scrollOffset + this.index) / this.contentHeight);
            // Example with y 0, index 100, contentHeight 400, scrollOffset 100: thumbTop is 1000 +
            // 98*100*1000/400 = 25500, which rounds up to 26, and thumbBottom is 1000 +
            // 98*200*1000/400 = 50000, giving 50.
            if (this.thumbTop % 1000 >= 500)
            {
                this.thumbTop = this.thumbTop / 1000 + 1;
            }
            else
            {
                this.thumbTop = this.thumbTop / 1000;
            }
            if (this.thumbBottom % 1000 >= 500)
            {
                this.thumbBottom = this.thumbBottom / 1000 + 1;
            }
            else
            {
                this.thumbBottom = this.thumbBottom / 1000;
            }

            // Track and thumb are drawn only when the content overflows the viewport; the track is
            // an 8-pixel column at the right edge.
            if (this.contentHeight > this.index)
            {
                screen.setColor(6723840);
                screen.drawRect(right - 8, y, 8, this.index);
                screen.setColor(0);
                if (this.contentHeight > this.index)
                {
                    // A thumb spanning 3 or more pixels gets both caps with middle slices between
                    // them; a 2-pixel span gets two middle slices, and anything shorter a single
                    // slice.
                    if (this.thumbBottom - this.thumbTop >= 3)
                    {
                        screen.drawImage(thumbTopImage, right - 7, this.thumbTop, Graphics.TOP | Graphics.LEFT);
                        screen.drawImage(thumbBottomImage, right - 7, this.thumbBottom, Graphics.TOP | Graphics.LEFT);
                        for (int i = this.thumbTop + 1; i < this.thumbBottom; i++)
                        {
                            screen.drawImage(thumbMiddleImage, right - 7, i, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    else if (this.thumbBottom - this.thumbTop == 2)
                    {
                        screen.drawImage(thumbMiddleImage, right - 7, this.thumbTop, Graphics.TOP | Graphics.LEFT);
                        screen.drawImage(thumbMiddleImage, right - 7, this.thumbTop + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        screen.drawImage(thumbMiddleImage, right - 7, this.thumbTop, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Rows are clipped to the viewport, leaving out the scrollbar column when it is shown.
            if (this.contentHeight > this.index)
            {
                screen.setClip(1, y, right - 9, this.index);
            }
            else
            {
                screen.setClip(1, y, right - 2, this.index);
            }
            // Rows are shifted one pixel down; the translation is undone after the loop so the
            // caller's coordinates are unchanged.
            screen.translate(0, 1);
            // rowY follows the same sums as measureRange: one leading pixel, then one gap pixel
            // before each row, both only when not inverted.
            int rowY = y - scrollOffset;
            if (!inverted)
            {
                rowY += 1;
            }
            for (int i = 0; i < items.length; i++)
            {
                rowHeight = this.itemHeight(i);
                if (!inverted)
                {
                    rowY += 1;
                }
                // Rows wholly above or below the viewport are not painted, but their heights still
                // advance rowY.
                if (this.isVisible(rowY, rowHeight))
                {
                    if (!inverted)
                    {
                        // The selected row is marked by lines just above and below it in color
                        // 6723840 and a white fill, both narrowed by 10 pixels when the scrollbar
                        // is shown.
                        if (active && visible && i == selectedIndex)
                        {
                            screen.setColor(6723840);
                            lineEnd = right - left;
                            if (this.contentHeight > this.index)
                            {
                                lineEnd -= 10;
                            }
                            screen.drawLine(1, rowY - 2, lineEnd, rowY - 2);
                            screen.drawLine(1, rowY + rowHeight - 1, lineEnd, rowY + rowHeight - 1);
                            screen.setColor(16777215);
                            if (this.contentHeight > this.index)
                            {
                                screen.fillRect(1, rowY - 1, right - left - 10, rowHeight);
                            }
                            else
                            {
                                screen.fillRect(1, rowY - 1, right - left, rowHeight);
                            }
                        }
                    }
                    else
                    {
                        // Each inverted row fills its own background: a selectable
                        // WrappedTextItem's backgroundColor, otherwise white.
                        if (items[i] instanceof WrappedTextItem && ((WrappedTextItem) items[i]).selectable)
                        {
                            screen.setColor(((WrappedTextItem) items[i]).backgroundColor);
                        }
                        else
                        {
                            screen.setColor(16777215);
                        }
                        if (this.contentHeight > this.index)
                        {
                            screen.fillRect(1, rowY, right - left - 10, rowHeight);
                        }
                        else
                        {
                            screen.fillRect(1, rowY, right - left, rowHeight);
                        }
                    }
                    // These widths equal those itemHeight measured with (width less 20, or less
                    // 10), so painted rows take the heights used for scrolling.
                    if (headerRow && i > 0)
                    {
                        items[i].paintNow(6, rowY, left + 6, right - 14, screen);
                    }
                    else
                    {
                        items[i].paintNow(1, rowY, left + 1, right - 9, screen);
                    }
                }
                rowY += rowHeight;
            }

            screen.translate(0, -1);
        }

        screen.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        this.painted = true;
    }
    
    /**
     * Tests a row against 0 to index, the viewport in panel coordinates; a row touching either
     * edge counts as visible.
     */
    private boolean isVisible(int top, int height)
    {
        if (top + height < 0)
        {
            return false;
        }
        if (top > index)
        {
            return false;
        }
        return true;
    }
    
    public final void layoutContent(int availableWidth, int availableHeight)
    {
        // Reserves the viewport height as the minimum inner height; the sizes passed in are not
        // used.
        this.minInnerHeight = this.index;
    }
    
    public final synchronized int totalHeight(int width)
    {
        return measureRange(0, items.length - 1, width);
    }
    
    /**
     * Sums rows from to to inclusive plus the gaps paintContent leaves. Example, not inverted,
     * heights 20 and 30: 1 + (1+20) + (1+30) = 53. An empty range on a nonempty list still gives
     * the leading 1, but an empty list gives 0.
     */
    public final synchronized int measureRange(int from, int to, int width)
    {
        int total = 0;
        if (!inverted)
        {
            total += 1;
        }
        if (items != null && items.length != 0)
        {
            for (int i = from; i <= to; i++)
            {
                if (!inverted)
                {
                    total += 1;
                }
                total += itemHeight(i);
            }
            return total;
        }
        return 0;
    }
    
    /**
     * Moves the selection to newIndex, which must be a valid row since selectedHeight reads
     * items[newIndex], swaps the commands and scrolls as little as needed: up to the row's top
     * when that top is above the viewport, otherwise down until its bottom plus 2 pixels shows.
     * Does nothing while inactive or empty.
     */
    public final synchronized void setState(int newIndex)
    {
        if(items.length > 0 && active)
        {
            preferredWidth = AppScreen.screenWidth;
            removeItemCommands();
            selectedIndex = newIndex;
            updateCommands();
            if(scrollOffset > heightAboveSelection())
            {
                scrollOffset = heightAboveSelection();
            }
            else
            {
                int height = selectedHeight();
                if(scrollOffset + index < heightAboveSelection() + height)
                {
                    // Example: index 100, 150 pixels above the row, row height 30, scrollOffset
                    // 50: 50 + 100 is below 180, so scrollOffset becomes 150 + 30 - 100 + 2 = 82.
                    scrollOffset = heightAboveSelection() + height - index + 2;
                }
            }
            AppScreen.needsRepaint = true;
        }
    }
    
    /**
     * Every key counts as handled before the first paint. The 2 and 8 keys always go to the
     * selected item, or to super when there is none, even when the panel is inactive.
     */
    public final synchronized boolean processKey(int keyCode, int action)
    {
        int selHeight;
        int aboveHeight;
        if(!painted)
        {
            return true;
        }
        if(this.index == 0)
        {
            return super.processKey(keyCode, action);
        }
        if((active && items.length > 0 && action != Canvas.UP && action != Canvas.DOWN) || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8)
        {
            if(getSelectedItem() != null)
            {
                return getSelectedItem().handleKeyAction(keyCode, action);
            }
            else
            {
                return super.processKey(keyCode, action);
            }
        }
        if((active && items.length > 0))
        {
            // A selected row taller than the viewport is scrolled through in 10-pixel steps before
            // the selection moves off it.
            if((selHeight = selectedHeight()) > this.index)
            {
                aboveHeight = heightAboveSelection();
                if(action == Canvas.UP)
                {
                    if(scrollOffset > aboveHeight)
                    {
                        this.scrollOffset -= 10;
                        // The step is clamped so the row's top lands exactly at the viewport top.
                        if(scrollOffset <= aboveHeight)
                        {
                            this.scrollOffset = aboveHeight;
                        }
                        AppScreen.needsRepaint = true;
                        return true;
                    }
                }
                else if(action == Canvas.DOWN)
                {
                    if(aboveHeight + selHeight > this.scrollOffset + this.index)
                    {
                        this.scrollOffset += 10;
                        if(aboveHeight + selHeight <= this.scrollOffset + this.index)
                        {
                            // Once the row's bottom is in view the offset is pinned to leave 2
                            // pixels below it; e.g. 200 above, height 150 and index 100 give 252.
                            this.scrollOffset = aboveHeight - this.index + selHeight + 2;
                        }
                        AppScreen.needsRepaint = true;
                        return true;
                    }
                }
            }
            // Otherwise the selection moves one row; rebuilding wraps the swap so commands shared
            // by both rows stay on the owner.
            if(action == Canvas.UP)
            {
                if(selectedIndex > 0)
                {
                    rebuilding = true;
                    removeItemCommands();
                    selectedIndex--;
                    updateCommands();
                    rebuilding = false;
                    int newSelHeight;
                    // A fitting row is brought into view only if its top lies above the viewport;
                    // a taller row is shown from its bottom, ready to be scrolled up through.
                    if((newSelHeight = selectedHeight()) <= this.index)
                    {
                        if(this.scrollOffset > this.heightAboveSelection())
                        {
                            this.scrollOffset = this.heightAboveSelection();
                        }
                    }
                    else
                    {
                        this.scrollOffset = this.heightAboveSelection() - this.index + newSelHeight;
                    }
                    AppScreen.needsRepaint = true;
                    return true;
                }
            }
            else if(action == Canvas.DOWN)
            {
                if(selectedIndex < this.items.length - 1)
                {
                    // The last row is the notice from reloadContacts, so it is not selected; the
                    // view just scrolls to the end of the content.
                    if(truncated && selectedIndex + 1 == this.items.length - 1)
                    {
                        int fullHeight;
                        if((fullHeight = this.totalHeight(preferredWidth - 10)) < this.index)
                        {
                            fullHeight = this.index;
                        }
                        this.scrollOffset = fullHeight - this.index;
                        AppScreen.needsRepaint = true;
                        return true;
                    }
                    rebuilding = true;
                    removeItemCommands();
                    ++this.selectedIndex;
                    updateCommands();
                    rebuilding = false;
                    int newSelHeight;
                    // A fitting row is revealed with 2 pixels below it only if its bottom is past
                    // the viewport; a taller row is shown from its top.
                    if((newSelHeight = selectedHeight()) <= this.index)
                    {
                        if(this.scrollOffset + this.index < this.heightAboveSelection() + newSelHeight)
                        {
                            this.scrollOffset = this.heightAboveSelection() + newSelHeight - this.index + 2;
                        }
                    }
                    else
                    {
                        this.scrollOffset = this.heightAboveSelection();
                    }
                    AppScreen.needsRepaint = true;
                    return true;
                }
            }
        }
        else if(action == Canvas.DOWN)
        {
            // An inactive panel scrolls by 10 pixels, bounded by contentHeight from the last
            // paint; DOWN reports handled even at the end, while UP at the top returns false.
            this.scrollOffset += 10;
            if(this.scrollOffset + this.index > this.contentHeight)
            {
                this.scrollOffset = this.contentHeight - this.index;
            }
            AppScreen.needsRepaint = true;
            return true;
        }
        else if(action == Canvas.UP)
        {
            if(this.scrollOffset > 0)
            {
                this.scrollOffset -= 10;
                if(this.scrollOffset <= 0)
                {
                    this.scrollOffset = 0;
                }
                AppScreen.needsRepaint = true;
                return true;
            }
            return false;
        }
        // Also reached when an active selection is already on the first or last row.
        return false;
    }
    
    public final synchronized void updateCommands()
    {
        // Nothing happens while update has hidden the panel; layout shows it again and calls here.
        if(!visible)
        {
            return;
        }
        // After a rebuilding change the old row is cleared, commands only it had are removed,
        // commands only the new row has are added, shared ones stay in place, and the new row is
        // reloaded.
        if(rebuilding && previousItem instanceof CommandScreen)
        {
            BaseElement current = getSelectedItem();
            CommandScreen previousScreen;
            (previousScreen = (CommandScreen)previousItem).clear();
            Vector oldCommands = previousScreen.getEntries();
            Vector newCommands;
            int idx;
            Command command;
            if(current instanceof CommandScreen)
            {
                CommandScreen newScreen;
                newCommands = (newScreen = (CommandScreen)current).getEntries();
                if(oldCommands == null)
                {
                    oldCommands = new Vector();
                }
                if(newCommands == null)
                {
                    newCommands = new Vector();
                }
                for(idx = 0; idx < oldCommands.size(); ++idx)
                {
                    if(!newCommands.contains(command = (Command)oldCommands.elementAt(idx)))
                    {
                        owner.removeCommand(command);
                    }
                }
                for(idx = 0; idx < newCommands.size(); ++idx)
                {
                    if(!oldCommands.contains(command = (Command)newCommands.elementAt(idx)))
                    {
                        owner.addCommand(command);
                    }
                }
                newScreen.reload();
            }
            else if(oldCommands != null)
            {
                // The new row has no commands, so every old one is removed.
                for(idx = 0; idx < oldCommands.size(); ++idx)
                {
                    owner.removeCommand((Command)oldCommands.elementAt(idx));
                }
            }
        }
        else if(active && items.length > 0 && items[selectedIndex] instanceof CommandScreen)
        {
            // Plain case: reload the selected row and add all of its commands.
            CommandScreen screen;
            (screen = (CommandScreen)items[selectedIndex]).reload();
            Vector commands;
            if((commands = screen.getEntries()) != null)
            {
                for(int idx = 0; idx < commands.size(); ++idx)
                {
                    owner.addCommand((Command)commands.elementAt(idx));
                }
            }
        }
        AppScreen.needsRepaint = true;
        // Reset so a later call does not diff against a stale row.
        previousItem = null;
    }
    
    public final synchronized void removeItemCommands()
    {
        // Removal is deferred: updateCommands diffs this recorded row against the new selection.
        if(rebuilding)
        {
            previousItem = getSelectedItem();
            return;
        }
        // Clears the selected row and takes all of its commands off the owner.
        if(active && items.length > 0 && items[selectedIndex] instanceof CommandScreen)
        {
            CommandScreen screen;
            (screen = (CommandScreen)items[selectedIndex]).clear();
            Vector commands;
            if((commands = screen.getEntries()) != null)
            {
                for(int idx = 0; idx < commands.size(); ++idx)
                {
                    owner.removeCommand((Command)commands.elementAt(idx));
                }
            }
        }
        AppScreen.needsRepaint = true;
    }
    
    public final synchronized void resetItems()
    {
        // Every row must be a WrappedTextItem, or the cast throws ClassCastException.
        for(int idx = 0; idx < this.items.length; ++idx)
        {
            ((WrappedTextItem)this.getItem(idx)).clear();
        }
    }
    
    public final synchronized int heightAboveSelection()
    {
        // Top of the selected row in content pixels, the value scrolling compares scrollOffset
        // with; with selectedIndex 0 it is 1 when not inverted, from the leading gap.
        return this.measureRange(0, this.selectedIndex - 1, preferredWidth - 10);
    }
    
    public final synchronized BaseElement getSelectedItem()
    {
        // Null also for the -1 selection left by clear or deactivate.
        if(!active || items.length <= 0 || selectedIndex < 0)
        {
            return null;
        }
        return items[selectedIndex];
    }
    
    public final int getPreferredHeight(int availableWidth, int width)
    {
        // Reports index as the height whatever the rows need; the width argument becomes the panel
        // width.
        preferredHeight = index;
        preferredWidth = width;
        return index;
    }
    
    public final synchronized boolean isUpdating()
    {
        boolean b = false;
        if(active && items.length > 0 && getSelectedItem() != null)
        {
            b = getSelectedItem().isUpdating();
        }
        return b;
    }
    
    public final synchronized void update()
    {
        // Hides the panel and takes the selected row's commands off; while visible is false,
        // updateCommands and the selection highlight are skipped until layout runs.
        if(active && items.length > 0)
        {
            removeItemCommands();
            visible = false;
        }
        AppScreen.needsRepaint = true;
    }
    
    public final synchronized void layout()
    {
        // Removes AppResources.adCommand from the owner, turns a -1 selection back into the first
        // row and shows the panel with that row's commands.
        this.owner.removeCommand(AppResources.adCommand);
        if(active && items.length > 0)
        {
            if(selectedIndex == -1)
            {
                selectedIndex = 0;
            }
            visible = true;
            updateCommands();
        }
        AppScreen.needsRepaint = true;
    }
    
    public final String getLabel()
    {
        return null;
    }
    
    public final synchronized void clear()
    {
        // Commands are taken off first, while items still holds the selected row; once the array
        // is replaced there is no row to find them on.
        if(items.length > 0 && selectedIndex != -1)
        {
            removeItemCommands();
        }
        items = new BaseElement[0];
        selectedIndex = -1;
        // Any notice row is gone with the rest, so the last row is selectable again.
        truncated = false;
    }
    
    public final synchronized void remove(BaseElement element)
    {
        // Matches by identity and removes only the first occurrence; an element not in the list is
        // ignored.
        for(int idx = 0; idx < items.length; ++idx)
        {
            if(items[idx] == element)
            {
                removeAt(idx);
                AppScreen.needsRepaint = true;
                return;
            }
        }
    }
    
    public final synchronized int itemCount()
    {
        return items.length;
    }
    
    public final void deactivate()
    {
        // Leaves any commands on the owner as they are.
        active = false;
        selectedIndex = -1;
        scrollOffset = 0;
    }
    
    public final void updateScroll()
    {
        // For an inactive panel, scrolls to the end of the content; e.g. content 250 and index 100
        // give scrollOffset 150, and content shorter than the viewport gives 0.
        if(!active)
        {
            this.contentHeight = this.totalHeight(preferredWidth - 10);
            if(this.contentHeight < this.index)
            {
                this.contentHeight = this.index;
            }
            this.scrollOffset = this.contentHeight - this.index;
        }
    }
    
    public final void reloadContacts()
    {
        // The form is flagged hidden while the list is rebuilt and shown again afterwards.
        AppScreen.formHidden = true;
        JGGCMidlet.dataCache.activeChat.initialized = false;
        int oldCount = itemCount();
        // With rebuilding set, the removeItemCommands calls inside clear and insertSorted only
        // record the selected row, so commands are swapped by difference instead of dropped and
        // added again.
        rebuilding = true;
        clear();
        Enumeration enumeration = JGGCMidlet.dataCache.contactsByUin.elements();
        while (enumeration.hasMoreElements())
        {
            Contact contact;
            (contact = (Contact)enumeration.nextElement()).clearCache();
            // Each contact's cache is cleared before its main row is taken and placed at its
            // sorted position.
            insertSorted(contact.getMainItem(), contact);
        }
        rebuilding = false;
        AppScreen.formHidden = false;
        MemoryUtil.collectGarbage();
        // Fewer rows than before means the list was cut short: a notice row with the new count is
        // appended and truncated is set so DOWN does not select it.
        if (oldCount > itemCount() && oldCount > 1)
        {
            Contact contact;
            (contact = new Contact()).markDeleted();
            WrappedTextItem notice;
            (notice = new WrappedTextItem(null, new StringBuffer().append("Lista za d\u0142uga (max. ").append(itemCount()).append(" kontakt\u00f3w).").toString(), Styles.smallTextStyle)).contact = contact;
            append(notice);
            truncated = true;
            return;
        }
        // A single old row turning into none appends a notice to dataCache.contactList instead.
        if (oldCount == 1 && itemCount() == 0)
        {
            WrappedTextItem notice = new WrappedTextItem(null, "Nie pobrano jeszcze listy kontakt\u00f3w.", Styles.smallTextStyle);
            JGGCMidlet.dataCache.contactList.append(notice);
        }
    }
    
    public final synchronized int countContacts()
    {
        // Adds getFontDescent of every WrappedTextItem row; other rows add nothing.
        int total = 0;
        for (int i = 0; i < itemCount(); i++)
        {
            if (items[i] instanceof WrappedTextItem)
            {
                this.totalHeight(AppScreen.screenWidth - 10);
                total += ((WrappedTextItem)items[i]).getFontDescent();
            }
        }
        return total;
    }
    
    public final synchronized void append(BaseElement element)
    {
        // Adds at the end through insert; when this makes the only row of an active panel, that
        // row is selected at the top with its commands.
        this.insert(items.length, element);
        if(active && items.length == 1)
        {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.updateCommands();
        }
        AppScreen.needsRepaint = true;
    }
    
    /**
     * Places element before the first existing row whose contact's sortsBefore(contact) returns
     * true, or at the end when none does; every existing row must be a WrappedTextItem with a
     * contact. selectedIndex keeps its number, so updateCommands then serves whatever row sits
     * there now.
     */
    public final synchronized void insertSorted(BaseElement element, Contact contact)
    {
        if(active)
        {
            // The selected row's commands are taken off before the array changes, while that row
            // can still be found.
            if(selectedIndex >= 0)
            {
                removeItemCommands();
            }
        }
        BaseElement[] grown = new BaseElement[items.length + 1];
        boolean inserted = false;
        if(grown.length == 1)
        {
            grown[0] = element;
        }
        else
        {
            int idx1 = 0;
            int idx2 = 0;
            while(idx1 < items.length)
            {
                Contact existing;
                if(!inserted && (existing = ((WrappedTextItem)items[idx1]).contact).sortsBefore(contact))
                {
                    inserted = true;
                    grown[idx2++] = element;
                }
                grown[idx2] = items[idx1];
                ++idx1;
                ++idx2;
            }
        }
        if(!inserted)
        {
            grown[grown.length - 1] = element;
        }
        items = grown;
        if(active)
        {
            if(items.length == 1)
            {
                selectedIndex = 0;
                scrollOffset = 0;
            }
            updateCommands();
        }
        AppScreen.needsRepaint = true;
    }
    
    /**
     * position must be 0 to items.length. Example: [A, B, C] with position 1 copies A to slot 0,
     * skips slot 1 for the new element, then B to 2 and C to 3.
     */
    public final synchronized void insert(int position, BaseElement element)
    {
        if(active)
        {
            // Commands are swapped only when the new element takes the selected position;
            // selectedIndex keeps its number either way.
            if(selectedIndex == position)
            {
                removeItemCommands();
            }
        }
        BaseElement[] array;
        int i;
        int j;
        (array = new BaseElement[items.length + 1])[position] = element;
        for (j = 0, i = 0; i < items.length; j++, i++)
        {
            if (i == position)
            {
                ++j;
            }
            array[j] = items[i];
        }

        items = array;
        if(active && items.length == 1)
        {
            selectedIndex = 0;
            scrollOffset = 0;
            updateCommands();
        }
        else if(selectedIndex == position && active)
        {
            updateCommands();
        }
        AppScreen.needsRepaint = true;
    }
    
    public final synchronized BaseElement getItem(int position)
    {
        return items[position];
    }
    
    /**
     * Example: [A, B, C] with position 1 skips B when idx2 reaches 1, giving [A, C].
     */
    public final synchronized BaseElement removeAt(int position)
    {
        if(active && position == selectedIndex)
        {
            removeItemCommands();
        }
        if(items.length == 0)
        {
            return null;
        }
        BaseElement[] shrunk = new BaseElement[items.length - 1];
        int idx1 = 0;
        int idx2 = 0;
        if(shrunk.length > 0)
        {
            while(idx2 < shrunk.length)
            {
                if(idx2 == position)
                {
                    ++idx1;
                }
                shrunk[idx2] = items[idx1];
                ++idx2;
                ++idx1;
            }
        }
        BaseElement removed;
        removed = items[position];
        items = shrunk;
        // A row removed above the selection moves the selection up with its item.
        if(position < selectedIndex)
        {
            --selectedIndex;
        }
        if(items.length == 0)
        {
            selectedIndex = -1;
        }
        // A selection on the removed last row moves to the new last row; e.g. selected 2 of 3,
        // remove 2, selection becomes 1.
        if(selectedIndex >= shrunk.length)
        {
            --selectedIndex;
        }
        // Commands are restored only for an active panel with a row left.
        if(active && selectedIndex >= 0)
        {
            updateCommands();
        }
        AppScreen.needsRepaint = true;
        return removed;
    }

    public final int sameValue(int flag1, int flag2)
    {
        // Returns the second argument; the first is ignored.
        return flag2;
    }
}
