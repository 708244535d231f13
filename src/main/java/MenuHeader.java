/*
 * Menu title strip built from three images: a per-instance left image, a shared middle image
 * repeated column by column, and a shared right image. The title text sits to the right of the
 * left image. The shared images are loaded once into static fields. The strip is width pixels wide
 * and centred in the clip range.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuHeader extends BaseElement
{
    private static Image rightImage;
    private static Image midImage;
    private Image leftImage;
    private WrappedTextItem titleLabel;
    private int width;
    
    public MenuHeader(final Image leftImage, final String title, final Style style) {
        super(style);
        this.width = 160;
        loadImages();
        this.setContent(leftImage, title);
    }
    
    private void setContent(final Image leftImage, final String title) {
        this.leftImage = leftImage;
        this.titleLabel = new WrappedTextItem(null, title, Styles.menuHeaderTitleStyle);
    }
    
    private static void loadImages() {
        // Only the middle image is tested, so after a failed load the next constructor tries
        // again.
        if (MenuHeader.midImage == null) {
            try {
                MenuHeader.rightImage = DeviceProfile.loadImage("/menu_header_right.PNG");
                MenuHeader.midImage = DeviceProfile.loadImage("/menu_header_mid.PNG");
            }
            catch (IOException ex) {
                AppScreen.showAlert("Błąd sieciowy", new StringBuffer().append("Błąd ładowania obrazka nagłówka menu: ").append(ex.getMessage()).toString(), JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, AppResources.exitCommand2, null, true);
            }
        }
    }
    
    public final void layoutContent(final int width, final int height) {
    }
    
    public final void paintContent(final int x, final int y, final int clipLeft, final int clipRight, final Graphics graphics) {
        // the header is centred within the available width
        final int offset = (clipRight - clipLeft - this.width) / 2;
        final int top = y + 2;
        graphics.drawImage(this.leftImage, x + offset, top, 0);
        int i;
        // Example with width 160, offset 8, a 20 px left image and a 10 px right image: middle
        // columns 28 to 157, right image at 158, so the strip ends at 168.
        for (i = offset + this.leftImage.getWidth(); i < this.width - MenuHeader.rightImage.getWidth() + offset; ++i) {
            graphics.drawImage(MenuHeader.midImage, x + i, top, 0);
        }
        graphics.drawImage(MenuHeader.rightImage, x + i, top, 0);
        this.titleLabel.paintItem(x + offset + this.leftImage.getWidth() + 5, top + 5 + DeviceProfile.layoutMode, x + offset + this.leftImage.getWidth() + 5, clipRight - offset - 2, graphics);
        this.preferredWidth = clipRight - clipLeft;
    }
    
    public final int getPreferredHeight(final int width, final int height) {
        // Three pixels taller than the left image; the title does not affect the height.
        this.preferredHeight = this.leftImage.getHeight() + 3;
        return this.preferredHeight;
    }
    
    public final String getLabel() {
        return null;
    }
    
    /**
     * Also forces the title onto a single line.
     */
    public final void setWidth(final int width) {
        this.width = width;
        this.titleLabel.singleLine = true;
    }
}
