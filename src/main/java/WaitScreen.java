/*
 * Full-screen waiting view: a white background, an hourglass image, a caption image near the
 * bottom and a wrapped text message. The two images are static and loaded on the first
 * construction only, so later WaitScreens reuse them. If loading throws IOException, an alert is
 * shown instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen with an hourglass image and a caption, shown while the
 * application is waiting.
 */

public final class WaitScreen extends Screen {

    /* Text painted on the screen. */
    public WrappedTextItem message;

    private static Image hourglassImage;
    private static Image captionImage;

    public final String getDefaultCaption() {
	return null;
    }

    /**
     * The name parameter is not used.
     */
    public WaitScreen(String message, String name, Style style) {
	super(null, style, false);
	if (hourglassImage == null) {
	    try {
		hourglassImage = DeviceProfile.loadImage("/czekanie_klepsydra.PNG");
		captionImage = DeviceProfile.loadImage("/czekanie_napis.PNG");
	    } catch (IOException except) {
		AppScreen.showAlert("B\u0142\u0105d sieciowy",
				    "B\u0142\u0105d \u0142adowania obrazka czekania: "
				    + except.getMessage(),
				    JGGCMidlet.getSavedDisplayable(),
				    false,
				    AppResources.iconWarning, AppResources.exitCommand2,
				    null, true);
	    }
	}
	// The message parameter shadows the field here, so this. is needed to assign it.
	this.message = new WrappedTextItem(null, message, Styles.waitTextStyle);

	if (DeviceProfile.isSonyEricssonC75()) {
	    this.setTitle("ChatMobile");
	}

    }

    public final synchronized void paint(Graphics g) {

	g.setColor(0xffffff);
	g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

	// Layout from the bottom up: the caption sits 10 pixels above the bottom, the hourglass 10
	// pixels above the caption. With a 320-pixel clip, a 20-pixel caption and a 100-pixel
	// hourglass, title_y is 290 and klep_y is 180.
	int middle_x = (g.getClipWidth() - hourglassImage.getWidth()) / 2;
	int title_x = (g.getClipWidth() - captionImage.getWidth()) / 2;
	int title_y = g.getClipHeight() - captionImage.getHeight() - 10;
	int klep_y = title_y - hourglassImage.getHeight() - 10;

        // The hourglass is skipped on small screens and on that device; the caption and message
        // are still drawn.
        if (!(DeviceProfile.isSmallScreen() || DeviceProfile.isSonyEricssonC75())) {
	    // In screen mode 3 the hourglass is centred vertically and the caption moves just below
	    // it: with the numbers above, klep_y is 110 and title_y is 220.
	    if (DeviceProfile.detectScreenMode(null) == 3) {
		int imgH = hourglassImage.getHeight();
		klep_y = (g.getClipHeight() - imgH) / 2;
		g.drawImage(hourglassImage, middle_x, klep_y,
			    Graphics.LEFT | Graphics.TOP);
		title_y = klep_y + hourglassImage.getHeight() + 10;

	    } else {
		g.drawImage(hourglassImage, middle_x, klep_y, 
			    Graphics.LEFT | Graphics.TOP);
	    }
	}

	g.drawImage(captionImage, title_x, title_y, Graphics.LEFT | Graphics.TOP);

	message.paintContent(5, 10, 5, g.getClipWidth() - 5, g);
	
    }

}

// Local variables:
// indent-tabs-mode: nil
// c-basic-offset: 4
// tab-stop-list: '(8 16 24 32 40 48 56 64 72 80)
// End:
