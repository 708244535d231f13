import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressScreen extends Screen implements CommandListener
{
    private Displayable nextScreen;
    private Image logo;
    private BaseElement titleLabel;
    private BaseElement dateLabel;
    private BaseElement copyrightLabel;
    private boolean labelsReady;
    
    /**
     * With wait true the constructor blocks for 3 s and then shows next. Otherwise the screen stays
     * until a command arrives.
     */
    public ProgressScreen(final String logoPath, final Displayable next, final boolean wait, final Style style) {
        super(null, style, false);
        this.labelsReady = false;
        this.nextScreen = next;
        try {
            this.logo = DeviceProfile.loadImage(logoPath);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Shown before the wait so that the logo is visible during the three seconds.
        JGGCMidlet.showScreen(this);
        this.repaint();
        if (wait) {
            MemoryUtil.sleep(3000);
            // A null next leaves this screen current, now blank because the logo is cleared.
            if (next != null) {
                JGGCMidlet.showScreen(next);
            }
            this.logo = null;
            return;
        }
        this.setCommandListener(this);
        this.addCommand(AppResources.backCommand2);
    }
    
    public final void paintContent(final Graphics graphics) {
        if (this.logo == null) {
            return;
        }
        if (!this.labelsReady) {
            DeviceProfile.applyLayout(graphics);
            (this.titleLabel = new WrappedTextItem(null, AppResources.versionLabel, Styles.splashTextStyle)).setFlags(3);
            (this.dateLabel = new WrappedTextItem(null, "Data generacji: 23/01/2007", Styles.splashTextStyle)).setFlags(3);
            (this.copyrightLabel = new WrappedTextItem(null, "Copyright (c) Example Telecom 2006", Styles.splashTextStyle)).setFlags(3);
        }
        // Worked case: screen 208 high, logo 60, each label 15. This gives titleTop 90, dateTop
        // 105 and totalHeight 135, so drawing starts at (208 - 135) / 2 + 10 = 46.
        final int titleTop = 10 + this.logo.getHeight() + 20;
        final int dateTop = titleTop + this.titleLabel.getPreferredHeight(this.getWidth(), this.getWidth());
        final int totalHeight = dateTop + this.dateLabel.getPreferredHeight(this.getWidth(), this.getWidth()) + this.copyrightLabel.getPreferredHeight(this.getWidth(), this.getWidth());
        int top = (this.getHeight() - totalHeight) / 2 + 10;
        // Only the logo is centred here; the labels are painted across the full width starting at
        // x 0.
        final int logoLeft = (this.getWidth() - this.logo.getWidth()) / 2;
        graphics.drawImage(this.logo, logoLeft, top, Graphics.TOP | Graphics.LEFT);
        top += this.logo.getHeight();
        this.titleLabel.paintItem(0, top, 0, this.getWidth(), graphics);
        // Advances by the stored preferredHeight field rather than calling getPreferredHeight
        // again.
        top += this.titleLabel.preferredHeight;
        this.dateLabel.paintItem(0, top, 0, this.getWidth(), graphics);
        top += this.dateLabel.preferredHeight;
        this.copyrightLabel.paintItem(0, top, 0, this.getWidth(), graphics);
    }
    
    /**
     * Any command, not only back, leads to nextScreen.
     */
    public final void commandAction(final Command command, final Displayable nextDisplayable) {
        JGGCMidlet.showScreen(this.nextScreen);
        this.logo = null;
    }
    
    public final String getDefaultCaption() {
        return null;
    }
    
    /**
     * The logger sees keys first. '*' opens the status screen and '#' goes to the default screen.
     */
    public final boolean handleAction(final int keyCode, final int gameAction) {
        if (JGGCMidlet.logger.handleKey(keyCode, JGGCMidlet.getSavedDisplayable())) {
            return true;
        }
        // Shortcuts still fall through to the superclass handler, whose result is returned.
        if (AppScreen.shortcutsEnabled) {
            if (keyCode == KEY_STAR) {
                JGGCMidlet.showScreen(AppScreen.createStatusScreen(this));
            }
            else if (keyCode == KEY_POUND) {
                JGGCMidlet.showScreen(JGGCMidlet.defaultDisplayable);
            }
        }
        return super.handleAction(keyCode, gameAction);
    }
}
