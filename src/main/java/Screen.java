/*
 * Abstract full-canvas screen that paints a header element, an optional subtitle, the subclass's
 * content and scroll arrows, in that order. showNotify and hideNotify keep Styles.currentScreen
 * pointing at the visible screen, which is what lets elements decide whether a repaint is needed.
 * The first showNotify chooses the screen's style and caption and, for the first screen shown,
 * creates and starts the shared repaint thread. Commands go through an inner listener that prefers
 * the command item and otherwise passes them on to the listener set by setCommandListener; on one
 * device family paint draws into a back buffer at a limited rate.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen extends Canvas {
    public BaseElement item;
    /**
     * How far below the top the subtitle and content start when a header item is set.
     */
    public int itemOffset;
    public Style style;
    public int screenHeight;
    /**
     * Height of the clip restored after the content is painted.
     */
    public int visibleHeight;
    public int screenWidth;
    public String caption;
    private ChainedCommandListener commandListener;
    public boolean initialized;
    /**
     * Polled by refreshDynamic; a repaint is requested only while its isUpdating returns true.
     */
    public BaseElement dynamicItem;
    private BaseElement commandItem;
    public boolean scrollIndicatorsVisible;
    public boolean upArrowVisible;
    public boolean downArrowVisible;
    public int arrowColor;
    /**
     * Top-left corner of the arrowSize square in which the scroll arrows are drawn.
     */
    public int arrowX;
    public int arrowY;
    public int arrowSize;
    public TextItem subtitleItem;
    public boolean hasSubtitle;
    public int subtitleHeight;

    public Image backBuffer = null;
    private long lastPaintTime = 0;
    public Graphics realGraphics = null;
    public Screen(String title, Style style, boolean flag) {
        this.screenHeight = this.getHeight();
        this.visibleHeight = this.screenHeight;
        this.screenWidth = this.getWidth();
        this.style = style;
        this.commandListener = new ChainedCommandListener();
        // Goes through super because this class's setCommandListener only sets the chained
        // listener.
        super.setCommandListener(this.commandListener);
        this.setTitle(title);
    }

    // Hands commands to the command item's listener first, otherwise to the chained listener.
    private final class ChainedCommandListener implements CommandListener {
        public CommandListener chained;
        private final Screen owner = Screen.this;

        public final void commandAction(Command cmd, Displayable displayable) {
            if (Screen.getCommandItem(this.owner) != null && Screen.getCommandItem(this.owner).listener != null) {
                BaseElement item = Screen.getCommandItem(this.owner);
                // Only commands registered on the command item go to its listener; any other
                // command falls through to the chained listener.
                if (item.commands.contains(cmd)) {
                    item.listener.handleCommand(cmd, item);
                    return;
                }
            }
            if (this.chained != null) {
                this.chained.commandAction(cmd, displayable);
            }
        }
    }

    /**
     * Runs once, from the first showNotify. The shared repaint thread is created by the first
     * screen and started only after this screen's caption, style and arrow position are set.
     */
    private void initialize() {
        boolean created = false;
        if (Styles.repaintThread == null) {
            Styles.repaintThread = new RepaintThread();
            created = true;
        }
        if (this.style != null) {
            this.style = this.style;
        }
        if (this.style == null) {
            this.caption = this.getDefaultCaption();
            this.style = Styles.findScreenStyle(this);
        } else {
            this.caption = this.style.label;
        }
        // Arrows sit in a 12-pixel square at the bottom-right corner. Example: on 240 by 320 the
        // square starts at x 228, y 307.
        this.arrowSize = 12;
        this.arrowX = this.screenWidth - this.arrowSize;
        this.arrowY = this.screenHeight - this.arrowSize - 1;
        if (created) {
            Styles.repaintThread.start();
        }
        this.initialized = true;
    }

    /**
     * Any exception during initialization or item setup is swallowed, so showing the screen never
     * fails here.
     */
    public void showNotify() {
        try {
            if (!this.initialized) {
                this.initialize();
            }
            Styles.currentScreen = this;
            // Each element returned by getItems gets this screen as its owner, so its repaints
            // reach this screen.
            BaseElement[] items = this.getItems();
            for (int ni = 0; ni < items.length; ni++) {
                BaseElement item = items[ni];
                item.owner = this;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * The reference is cleared only if it still points here, so a screen already shown in its
     * place keeps it.
     */
    public final void hideNotify() {
        if (Styles.currentScreen == this) {
            Styles.currentScreen = null;
        }
    }

    /**
     * Returns true only when it asked for a repaint: false before initialization, when the dynamic
     * item reports no update, or on an exception.
     */
    public boolean refreshDynamic() {
        if (!this.initialized) {
            return false;
        }
        try {
            boolean updated = false;
            if (this.dynamicItem != null) {
                updated |= this.dynamicItem.isUpdating();
            }
            if (!updated) {
                return false;
            }
            this.repaint();
        } catch (Exception exception) {
            return false;
        }
        return true;
    }

    public synchronized void paint(Graphics graphics) {
       // On these devices paint goes through a back buffer, at most once per 100 ms.
       if(DeviceProfile.isC75Family()){
         Graphics realGraphics = graphics;
        
        // Created on the first paint, and again whenever the canvas size changes.
        if(backBuffer==null || backBuffer.getWidth()!=this.getWidth() || backBuffer.getHeight()!=this.getHeight())
        backBuffer = Image.createImage(this.getWidth(),this.getHeight());

        // A paint within 100 ms of the last one draws nothing now and asks for another paint, so
        // the new state is shown once the 100 ms have passed.
        if(lastPaintTime+100>System.currentTimeMillis()){
        this.repaint();
        return;
        }

        lastPaintTime = System.currentTimeMillis();
            
        this.realGraphics = realGraphics;
        Graphics softBufferGr = backBuffer!=null ? backBuffer.getGraphics() : null; 
        if(softBufferGr!=null)
         graphics = softBufferGr;
        
       }

        // The whole screen is cleared to white before each frame.
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        int y = 0;
        if (this.item != null) {
            // The header is painted at the top across the full width; content then moves down by
            // itemOffset, not by the header's measured height.
            this.item.paintItem(0, 0, 0, this.screenWidth, graphics);
            y += this.itemOffset;
        }
        if (this.hasSubtitle) {
            this.subtitleItem.paintItem(0, y, 0, this.screenWidth, graphics);
            y += this.subtitleHeight;
        }
        // The content is clipped below the header and subtitle and translated so that subclasses
        // paint from y 0.
        graphics.setClip(0, y, this.screenWidth, this.screenHeight - y);
        graphics.translate(0, y);
        this.paintContent(graphics);
        graphics.translate(0, -y);
        graphics.setClip(0, 0, this.screenWidth, this.visibleHeight);
        if (this.scrollIndicatorsVisible) {
            graphics.setColor(this.arrowColor);
            int tx = this.arrowX;
            int ty = this.arrowY;
            int size = this.arrowSize;
            int half = size / 2;
            if (this.upArrowVisible) {
                // With size 12 the up triangle has its base at ty + 5 and apex at ty; the down
                // triangle has its base at ty + 7 and apex at ty + 12, leaving a gap of two pixels
                // between them.
                graphics.fillTriangle(tx, ty + half - 1, tx + size, ty + half - 1, tx + half, ty);
            }
            if (this.downArrowVisible) {
                graphics.fillTriangle(tx, ty + half + 1, tx + size, ty + half + 1, tx + half, ty + size);
            }
        }
      // Copies the finished back buffer to the real canvas in one draw.
      if(DeviceProfile.isC75Family() && graphics!=this.realGraphics){
          this.realGraphics.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
      }
    }

    public void paintContent(Graphics graphics) {
    }

    /**
     * A null string hides the subtitle and frees its height. Otherwise the height is measured with
     * the screen width passed as both arguments.
     */
    public final void setSubtitle(String string) {
        if (this.subtitleItem == null) {
            this.subtitleItem = new TextItem((String)null, string, Styles.defaultStyle);
        } else {
            this.subtitleItem.setText(string);
        }
        if (string == null) {
            this.subtitleHeight = 0;
            this.hasSubtitle = false;
        } else {
            this.subtitleHeight = this.subtitleItem.getPreferredHeight(this.screenWidth, this.screenWidth);
            this.hasSubtitle = true;
        }
    }

    /**
     * A repaint happens only when the subclass's handleAction reports the key as handled.
     */
    public final void keyPressed(int keyCode) {
        int action = 0;
        boolean handled = this.handleAction(keyCode, this.getGameAction(keyCode));
        if (handled) {
            this.repaint();
        }
    }

    /**
     * Held keys repeat the same handling as a new press.
     */
    public final void keyRepeated(int keyCode) {
        this.keyPressed(keyCode);
    }

    public abstract String getDefaultCaption();

    /**
     * Always an empty array, so showNotify's owner loop has no elements to visit.
     */
    public final BaseElement[] getItems() {
        return new BaseElement[0];
    }

    public boolean handleAction(int keyCode, int gameAction) {
        return false;
    }

    public final void setCommandListener(CommandListener cl) {
        this.commandListener.chained = cl;
    }

    public final void setFullScreenMode(boolean fullScreen) {
        super.setFullScreenMode(fullScreen);
        this.repaint();
    }

    /**
     * Only the height values and arrowY follow the new size; screenWidth and arrowX keep their
     * values from construction and initialize.
     */
    public final void sizeChanged(int width, int height) {
        this.screenHeight = height;
        this.visibleHeight = height;
        this.arrowY = this.screenHeight - this.arrowSize - 1;
        this.arrowY = height - this.arrowSize - 1;
    }

    /**
     * Static accessor through which the inner command listener reads the private command item.
     */
    public static final BaseElement getCommandItem(Screen screen) {
        return screen.commandItem;
    }
}
