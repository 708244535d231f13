/*
 * UI element base class for a canvas-drawn screen: it holds an optional label, spacing values
 * copied from a Style, alignment flags, an optional right-hand image and a list of commands, and
 * leaves content sizing, drawing and label lookup to subclasses. Size is computed lazily:
 * getPreferredWidth, getPreferredHeight and paintItem call layout only while layoutValid is false,
 * and the result stays cached until setLabelText, applyStyle or invalidate clears the flag.
 * Repaints go through the owning screen, found directly or through the root of the parent chain,
 * and only happen while that screen is Styles.currentScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseElement {
    /**
     * Alignment bits read by applyStyle: value 3 centres, bit 2 alone right-aligns, and bit 2048
     * stretches the element to the full width limit.
     */
    public int flags;
    public TextInputItem listener;
    public Command command;
    public int spacing;
    public int minWidth;
    /**
     * Cache flag for preferredWidth and preferredHeight; while it is true, layout is skipped and
     * the width and height arguments of later calls are ignored.
     */
    public boolean layoutValid;
    public Style style;
    public int preferredWidth;
    public int preferredHeight;
    public int paddingRight;
    public int paddingBottom;
    public int iconGap;
    public int borderLeft;
    public int borderTop;
    public int borderRight;
    public int paddingLeft;
    public int paddingTop;
    public int bottomGap;
    public int extraSpace;
    /**
     * layout adds this to the horizontal padding to form preferredWidth.
     */
    public int labelOffset;
    /**
     * Content height that layout starts from; the image height replaces it when larger, and
     * paintItem centres the shorter of the two against the other.
     */
    public int minInnerHeight;
    /**
     * Counted twice on each axis, once on each side, in the layout and paint sums.
     */
    public int gap;
    public int commandFlags;
    public Screen owner;
    public String label;
    public boolean styleApplied;
    public BaseElement parent;
    public ObjectList commands;
    public boolean centered;
    public boolean fullWidth;
    public boolean alignedRight;
    public boolean selectable;
    /**
     * Set by layout: true draws the label to the left of the content, false draws it above.
     */
    private boolean imageAfterText;
    /**
     * Horizontal space reserved at the right for the style image: its width plus borderRight, or 0
     * without an image.
     */
    private int imageOffsetX;
    private int imageHeight;
    private Image image;
    public Style defaultStyle = Styles.labelStyle;
    public TextItem text;

    public BaseElement() {
        this(null, 0, 0, null);
    }

    public BaseElement(Style style) {
        this(null, 0, 0, style);
    }

    /**
     * The label item is built only for non-empty text. With a null style, layout later calls
     * ensureStyle to look one up; a given style is marked unapplied so the first layout applies
     * it.
     */
    public BaseElement(String text, int flags, int commandFlags, Style style) {
        this.style = style;
        this.flags = flags;
        this.commandFlags = commandFlags;
        if (text != null && text.length() != 0) {
            this.setLabelText(text);
        }
        if (style == null) {
            this.flags = flags;
        } else {
            this.style = style;
            this.styleApplied = false;
        }
    }

    /**
     * The label item is created once, lazily, with this element as its parent. A repaint is
     * requested only when a laid-out size was already showing; the layout is dropped in both cases
     * so the next size query measures the new text.
     */
    public final void setLabelText(String value) {
        if (this.text == null) {
            this.text = new TextItem((String)null, value, this.defaultStyle);
            this.text.parent = this;
        }
        this.text.setText(value);
        if (this.layoutValid) {
            this.requestRepaint();
        }
        this.layoutValid = false;
    }

    public void setFlags(int flagValue) {
        this.flags = flagValue;
    }

    /**
     * Unless the style is Styles.defaultStyle, its maxWidth replaces flags, and the alignment
     * booleans are derived from the resulting bits. Example: flags 3 gives centered, 2 gives
     * alignedRight, 1 gives neither.
     */
    public void applyStyle(Style style) {
        this.layoutValid = false;
        this.styleApplied = true;
        this.style = style;
        if (style != Styles.defaultStyle) {
            this.flags = style.maxWidth;
        }
        if ((this.flags & 3) == 3) {
            this.centered = true;
            this.alignedRight = false;
        } else {
            this.centered = false;
            if ((this.flags & 2) == 2) {
                this.alignedRight = true;
            } else {
                this.alignedRight = false;
            }
        }
        if ((this.flags & 2048) == 2048) {
            this.fullWidth = true;
        } else {
            this.fullWidth = false;
        }
        // Each of the ten style spacing values is copied into the element field shown here; layout
        // and paintItem read only the element fields, so the pairing of names decides where each
        // value takes effect.
        this.paddingRight = style.paddingLeft;
        this.iconGap = style.paddingTop;
        this.paddingBottom = style.paddingRight;
        this.borderLeft = style.paddingBottom;
        this.borderTop = style.borderWidth;
        this.borderRight = style.borderHeight;
        this.paddingLeft = style.marginLeft;
        this.bottomGap = style.marginTop;
        this.paddingTop = style.marginRight;
        this.extraSpace = style.marginBottom;
        if (style.image != null) {
            this.imageOffsetX = style.imageWidth + this.borderRight;
            this.imageHeight = style.imageHeight;
        } else {
            this.imageOffsetX = 0;
            this.imageHeight = 0;
        }
        this.image = style.image;
        // The label is always restyled with the shared label style, whatever style the element
        // itself got.
        this.defaultStyle = Styles.labelStyle;
        if (this.text != null) {
            this.text.applyStyle(this.defaultStyle);
        }
    }

    /**
     * layout takes the width limit as its second argument, so here height is the value
     * preferredWidth is clamped to.
     */
    public int getPreferredWidth(int width, int height) {
        if (!this.layoutValid) {
            this.layout(width, height);
        }
        return this.preferredWidth;
    }

    public int getPreferredHeight(int width, int height) {
        if (!this.layoutValid) {
            this.layout(width, height);
        }
        return this.preferredHeight;
    }

    /**
     * A command already in the list is ignored. The first command sets commandFlags to 1 if it was
     * 0; a repaint is requested but the layout is kept.
     */
    public final void addCommand(Command command) {
        if (this.commands == null) {
            this.commands = new ObjectList();
        }
        if (!this.commands.contains(command)) {
            this.commands.add(command);
            if (this.commandFlags == 0) {
                this.commandFlags = 1;
            }
            if (this.layoutValid) {
                this.requestRepaint();
            }
        }
    }

    /**
     * Repainting a screen that is not the one currently shown would be wasted, so those requests
     * are dropped.
     */
    public void requestRepaint() {
        Screen ownerScreen;
        if ((ownerScreen = this.getOwner()) != null && ownerScreen == Styles.currentScreen) {
            ownerScreen.repaint();
        }
    }

    /**
     * Every ancestor is invalidated even when this element already was, so a parent re-measures
     * around a changed child; only the first call on a valid element requests a repaint.
     */
    public final void invalidate() {
        for (BaseElement ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            ancestor.layoutValid = false;
        }
        if (this.layoutValid) {
            this.layoutValid = false;
            this.requestRepaint();
        }
    }

    /**
     * Intermediate ancestors' owners are not consulted: only this element's own owner or the
     * root's owner counts, and null comes back when neither is set.
     */
    public final Screen getOwner() {
        if (this.owner != null) {
            return this.owner;
        }
        if (this.parent != null) {
            BaseElement root;
            for (root = this.parent; root.parent != null; root = root.parent) {
            }
            return root.owner;
        }
        return null;
    }

    /**
     * Lays out on demand with clipRight - x as the first argument and the clip width as the width
     * limit, places the label, shrinks the clip by the padding and image space, applies alignment,
     * then hands the content origin to paintContent.
     */
    public final void paintItem(int x, int y, int clipLeft, int clipRight, Graphics graphics) {
        int width = clipRight - clipLeft;
        if (!this.layoutValid) {
            this.layout(clipRight - x, width);
        }
        if (this.text != null) {
            if (this.imageAfterText) {
                // Label beside content: its clip ends preferredWidth before the right edge, and x
                // and clipLeft then move right by the label width so content starts after it.
                this.text.paintItem(x, y, clipLeft, clipRight - this.preferredWidth, graphics);
                x += this.text.preferredWidth;
                clipLeft += this.text.preferredWidth;
            } else {
                this.text.paintItem(x, y, clipLeft, clipRight, graphics);
                y += this.text.preferredHeight;
            }
        }
        clipLeft += this.paddingLeft + this.gap + this.paddingRight;
        clipRight -= this.bottomGap + this.gap + this.iconGap;
        // The image sits at the right edge, inside the right-side padding.
        int iconLeft = clipRight - this.imageOffsetX;
     
        // Centring wins over right alignment. Example: clip width 200, preferredWidth 120 gives x
        // += 40 when centred, x += 80 when right-aligned.
        if (this.centered && width > this.preferredWidth) {
            x += (width - this.preferredWidth) / 2;
        } else if (this.alignedRight && width > this.preferredWidth) {
            x += width - this.preferredWidth;
        }
        int contentLeft = x + this.paddingLeft;
        int contentTop = y + this.paddingTop;
        // Despite its name this is the x where content starts, and contentBottom is the y where
        // content starts.
        int contentRight = contentLeft + this.gap + this.paddingRight;
        int contentBottom = contentTop + this.gap + this.paddingBottom;
        if (this.image != null) {
            int imageTop = contentBottom;
            // The shorter of image and content is centred against the taller. Example:
            // minInnerHeight 20, imageHeight 12 moves the image down by 4; with those reversed the
            // content moves down by 4 instead.
            if (this.imageHeight < this.minInnerHeight) {
                imageTop += (this.minInnerHeight - this.imageHeight) / 2;
            } else {
                contentBottom += (this.imageHeight - this.minInnerHeight) / 2;
            }
            graphics.drawImage(this.image, iconLeft, imageTop, Graphics.TOP | Graphics.LEFT);
        }
        // Content is clipped horizontally between the padded left edge and the image's left edge.
        this.paintContent(contentRight, contentBottom, clipLeft, iconLeft, graphics);
    }

    /**
     * Second argument is the width limit: preferredWidth is compared with it, clamped to it, and
     * set to it for full-width elements.
     */
    public final void layout(int width, int height) {
        if (this.style != null && !this.styleApplied) {
            this.applyStyle(this.style);
        } else if (this.style == null) {
            this.ensureStyle();
        }
        int textWidth = 0;
        int textHeight = 0;
        if (this.text != null) {
            if (!this.text.layoutValid) {
                this.text.layout(width, height);
            }
            textWidth = this.text.preferredWidth;
            textHeight = this.text.preferredHeight;
        }
        // Horizontal space taken by padding, the two gaps, iconGap and bottomGap; the image offset
        // is added next. The same amount is subtracted from both sizes passed to layoutContent.
        int paddingTotal = this.paddingLeft + this.gap + this.paddingRight + this.iconGap + this.gap + this.bottomGap;
        int paddingWithImage = paddingTotal + this.imageOffsetX;
        this.layoutContent(width - paddingWithImage, height - paddingWithImage);
        this.preferredWidth = paddingWithImage + this.labelOffset;
        int minHeight = this.minInnerHeight;
        if (this.minInnerHeight < this.imageHeight) {
            minHeight = this.imageHeight;
        }
        int paddingHeight = this.paddingTop + this.gap + this.paddingBottom + this.borderLeft + this.gap + this.extraSpace;
        // The label goes beside the content when it fits in the limit. Example: padding and image
        // 30, labelOffset 50, label 60 wide, limit 176 gives 140, so it fits and preferredWidth
        // becomes 140.
        if (this.preferredWidth + textWidth <= height) {
            this.preferredWidth += textWidth;
            this.imageAfterText = true;
            // Label flag 512 forces the label above the content while its width stays counted in
            // preferredWidth.
            if (this.text != null && (this.text.flags & 512) != 0) {
                this.imageAfterText = false;
                minHeight += textHeight;
            }
            // Beside the content, the element is made at least as tall as the label.
            if (minHeight + paddingHeight < textHeight) {
                minHeight = textHeight - paddingHeight;
            }
        } else {
            this.imageAfterText = false;
            minHeight += textHeight;
        }
        if (this.fullWidth) {
            this.preferredWidth = height;
        } else if (this.preferredWidth > height) {
            this.preferredWidth = height;
        }
        this.preferredHeight = minHeight + paddingHeight;
        this.layoutValid = true;
    }

    /**
     * Fills in a missing owner first: the root ancestor's owner when there is a parent, else the
     * currently shown screen. Owner and label are set before this element is handed to
     * Styles.findStyle.
     */
    public final void ensureStyle() {
        if (this.owner == null) {
            if (this.parent != null) {
                this.owner = this.getOwner();
            } else {
                this.owner = Styles.currentScreen;
            }
        }
        if (this.style == null) {
            this.label = this.getLabel();
            this.applyStyle(Styles.findStyle(this));
        } else {
            this.label = this.style.label;
        }
        this.styleApplied = true;
    }

    public abstract void layoutContent(int width, int height);

    /**
     * Calls the subclass hook directly, with no style step, padding or layout cache.
     */
    public final void layoutContentNow(int width, int height) {
        this.layoutContent(width, height);
    }

    public abstract void paintContent(int x, int y, int clipLeft, int clipRight, Graphics graphics);

    /**
     * Draws only the subclass content at the given origin, with no label, padding, alignment or
     * image.
     */
    public final void paintNow(int x, int y, int clipLeft, int clipRight, Graphics graphics) {
        this.paintContent(x, y, clipLeft, clipRight, graphics);
    }

    public abstract String getLabel();

    public boolean handleKey(int keyCode, int gameAction) {
        boolean handled;
        // Only the FIRE action fires the element's command, and only when both command and
        // listener are set.
        if (gameAction == Canvas.FIRE && this.command != null && this.listener != null) {
            this.listener.handleCommand(this.command, this);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    public final boolean handleKeyAction(int keyCode, int gameAction) {
        return this.handleKey(keyCode, gameAction);
    }

    /**
     * Screen.refreshDynamic polls this on its dynamicItem; false means no repaint is requested for
     * it.
     */
    public boolean isUpdating() {
        return false;
    }
}
