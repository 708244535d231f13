/*
 * A text entry row: getPreferredHeight lays out an empty line to size the box, and paintContent
 * frames it, keeps the end of long text in view and, in multi-tap mode, shows the current
 * letter-case label beside it. As a CommandScreen it offers Delete and Clear in multi-tap mode or
 * Type otherwise, and FocusPanel's reload and clear calls mark it selectable or not. A pending
 * multi-tap character is committed by clear and before any command runs. With AppState.qwertyInput
 * set, keys and the Type command both go to show().
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class InputItem extends TextInputItem implements CommandScreen
{
    /**
     * Inset on each side of the box in paintContent.
     */
    private static int PADDING = 6;
    private Vector commands = new Vector();
    /**
     * Labels indexed by caseMode, which must be 0 to 3 when the label is painted.
     */
    public static WrappedTextItem[] inputModeLabels = new WrappedTextItem[4];
    private static int modeWidth;
    /**
     * When positive, caps the box width in paintContent at this many pixels; 0 means no cap.
     */
    public int maxHeight = 0;
    
    static
    {
        inputModeLabels[0] = new WrappedTextItem(null, "abc", Styles.smallTextStyle);
        inputModeLabels[1] = new WrappedTextItem(null, "Abc", Styles.smallTextStyle);
        inputModeLabels[2] = new WrappedTextItem(null, "ABC", Styles.smallTextStyle);
        inputModeLabels[3] = new WrappedTextItem(null, "123", Styles.smallTextStyle);
        // The mode column fits the label measured on "ABC", plus 2 pixels.
        modeWidth = InputItem.inputModeLabels[3].measureWidth("ABC") + 2;
    }
    
    public InputItem(String label, String text, int maxSize, int constraints, Style style)
    {
        // A null text is stored as the empty string.
        super(label, text == null ? "" : text, maxSize, constraints, style);
        multiTap = true;
        // With AppState.qwertyInput set, multiTap is off and the Type command replaces Delete and Clear.
        if(AppState.qwertyInput)
        {
            multiTap = false;
        }
        if(multiTap)
        {
            commands.addElement(AppResources.deleteItemCommand);
            commands.addElement(AppResources.clearCommand);
        }
        else
        {
            commands.addElement(AppResources.typeCommand);
        }
    }
    
    public final synchronized boolean handleKey(int keyCode, int action)
    {
        boolean handled;
        // With AppState.qwertyInput set, every key opens show() and is consumed.
        if(AppState.qwertyInput)
        {
            multiTap = false;
            this.show();
            return true;
        }
        handled = super.handleKey(keyCode, action);
        // The star key is consumed whatever super returns.
        if(keyCode == Canvas.KEY_STAR)
        {
            return true;
        }
        return handled;
    }

    public final synchronized int sameValue(int flag1, int flag2)
    {
        return flag2;
    }
    
    /**
     * Builds the layout lazily from style string 38 and an empty line; paintContent reads image
     * without a null check, so this must run first. The box adds 10 pixels to the text height.
     */
    public final synchronized int getPreferredHeight(int availableWidth, int width)
    {
        if(image == null)
        {
            if(imageFactory == null)
            {
                imageFactory = FontLoader.forResource(style.lookupString(38));
            }
            image = imageFactory.layout("");
        }
        return image.totalHeight + 10;
    }
    
    public final synchronized void paintContent(int x, int y, int left, int right, Graphics g)
    {
        if(AppState.qwertyInput)
        {
            multiTap = false;
        }
        int boxX = x + InputItem.PADDING;
        left += PADDING;
        // The text box ends where the mode column starts, unless maxHeight caps it earlier.
        int modeLeft = right -= PADDING;
        if(multiTap)
        {
            modeLeft -= InputItem.modeWidth;
        }
        int fieldRight;
        if(maxHeight > 0 && right - left > maxHeight)
        {
            fieldRight = left + maxHeight;
        }
        else
        {
            fieldRight = modeLeft;
        }
        image.reflow(10000, 10000, 0, 20);
        int lineWidth = image.maxLineWidth;
        int textHeight = image.totalHeight;
        if(!multiTap)
        {
            // Without multi-tap the caret sits at the end of the text.
            caretX = lineWidth;
        }
        g.setColor(6723840);
        g.drawRect(boxX + 3, y + 1, fieldRight - left - 4, textHeight + 4);
        if(selectable)
        {
            g.drawRect(boxX + 2, y, fieldRight - left - 2, textHeight + 6);
        }
        g.setColor(6723840);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int clipWidth = g.getClipWidth();
        int boxY = y + 3;
        int boxHeight = textHeight + 10;
        // The box is cut to the caller's clip. Example: y 10, text height 12, clip from 20 down to
        // 30: boxY moves from 13 to 20 and boxHeight shrinks from 22 to 10. With nothing left, no
        // text or label is drawn.
        if(clipY > boxY)
        {
            boxHeight = textHeight + 10 - (clipY - boxY);
            boxY = clipY;
        }
        if(clipY + clipHeight < boxY + boxHeight)
        {
            boxHeight = clipY + clipHeight - boxY;
        }
        if(boxHeight > 0)
        {
            g.setClip(boxX + 3 + 3, boxY, fieldRight - left, boxHeight);
            // scroll long text left so the end stays visible
            if(lineWidth > fieldRight - left - 20)
            {
                // Example: a field 100 wide and text 130 wide shift the text left by 130 - 80 =
                // 50.
                g.translate(0 - (lineWidth - (fieldRight - left - 20)), 0);
            }
            this.layout(10000, 10000);
            g.translate(3, 0);
            super.paintContent(boxX + 3, y + 3, left + 3, fieldRight - 3 - 3, g);
            g.translate(0 - 3, 0);
            // The same shift is undone before the clip is restored and the label drawn.
            if(lineWidth > fieldRight - left - 20)
            {
                g.translate(lineWidth - (fieldRight - left - 20), 0);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // The case label is drawn only while the field is selectable and in multi-tap mode,
            // clipped to its own column.
            if(selectable && multiTap)
            {
                g.setClip(modeLeft, boxY, InputItem.modeWidth, boxHeight);
                InputItem.inputModeLabels[caseMode].paintContent(modeLeft + 2, y + 3, modeLeft + 2, modeLeft + InputItem.modeWidth, g);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        // The height is set after drawing with the same 10-pixel padding getPreferredHeight uses.
        preferredHeight = textHeight + 10;
    }
    
    public final Vector getEntries()
    {
        return commands;
    }
    
    public final synchronized void reload()
    {
        // Called by FocusPanel.updateCommands when this row becomes the selection.
        selectable = true;
    }
    
    public final synchronized void clear()
    {
        selectable = false;
        // A character still pending from multi-tap is committed so leaving the row keeps it.
        if(pendingChar != idleChar)
        {
            insertChar();
        }
    }
    
    public final synchronized boolean handleCommand(Command command)
    {
        // The pending character is committed first, so the command acts on the full text.
        if(pendingChar != idleChar)
        {
            insertChar();
        }
        if(command == AppResources.deleteItemCommand)
        {
            deleteChar();
            return true;
        }
        else if(command == AppResources.clearCommand)
        {
            setInputText("");
            return true;
        }
        else if(command == AppResources.typeCommand)
        {
            show();
            return true;
        }
        return false;
    }
    
    public final synchronized boolean isUpdating()
    {
        return super.isUpdating();
    }
}
