/*
 * Clickable advertising banner image whose action field decides what performAction does with url.
 * Action 0 opens the url through the platform browser and then asks the MIDlet to exit. Action 1
 * splits the url at a '+' into a prefix and a suffix and queues a text message. Action 2 dials the
 * url as a tel: URI. The constructors without an image load the bundled splash image and default
 * to action 0 with a fixed address and link text. If the browser or call request fails, an alert
 * is shown that returns to the displayable passed in.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class Banner extends ImageItem
{
    public int action;
    public String url;
    public String linkText;
    
    public Banner() throws IOException {
        super(null, DeviceProfile.loadImage("/splash128.png"), 3, "banner");
        this.action = 0;
        this.url = "http://wap.portal.example";
        this.linkText = "Wejdź na wap.portal.example";
    }
    
    public Banner(final Style style) throws IOException {
        super(null, DeviceProfile.loadImage("/splash128.png"), 3, "banner", style);
        this.action = 0;
        this.url = "http://wap.portal.example";
        this.linkText = "Wejdź na wap.portal.example";
    }
    
    public Banner(final Image image, final String url, final String linkText, final Style style) {
        super(null, image, 3, "banner", style);
        this.action = 0;
        this.url = url;
        this.linkText = linkText;
    }
    
    /**
     * Delegates to the four-argument constructor, which sets action to 0, then overwrites it with
     * the given value.
     */
    public Banner(final Image image, final int action, final String url, final String linkText, final Style style) {
        this(image, url, linkText, style);
        this.action = action;
    }
    
    // a '+' at the very start belongs to the number, so the separator is searched after it
    public final String getSuffix() {
        int prefixEnd;
        if ((prefixEnd = this.url.indexOf("+")) == 0) {
            prefixEnd = this.url.indexOf("+", 1);
        }
        if (prefixEnd < 0) {
            return "";
        }
        return this.url.substring(prefixEnd + 1, this.url.length());
    }
    
    /**
     * Uses the same separator search as getSuffix, so "+48123+TEXT" gives "+48123". Without a
     * separator the whole url is returned.
     */
    public final String getPrefix() {
        int prefixEnd;
        if ((prefixEnd = this.url.indexOf("+")) == 0) {
            prefixEnd = this.url.indexOf("+", 1);
        }
        if (prefixEnd < 0) {
            prefixEnd = this.url.length();
        }
        return this.url.substring(0, prefixEnd);
    }
    
    public final String getTelUri() {
        return new StringBuffer().append("tel:").append(this.url).toString();
    }
    
    /**
     * Any action value other than 0, 1 or 2 does nothing.
     */
    public final void performAction(final Displayable next) {
        switch (this.action) {
            case 0: {
                try {
                    JGGCMidlet.instance.platformRequest(this.url);
                    // Exit is requested only after platformRequest returned without throwing. On
                    // failure the alert shows the url so it can be opened by hand instead.
                    JGGCMidlet.disconnectRequested = true;
                    JGGCMidlet.instance.handleExit();
                }
                catch (ConnectionNotFoundException ex) {
                    AppScreen.showAlert("Błąd sieciowy", new StringBuffer().append("Błąd przy uruchamianiu przeglądarki internetowej. Możesz wyłączyć aplikację i otworzyć w przeglądarce podany adres: \n\n").append(this.url).toString(), next, false, AppResources.iconWarning, AppResources.exitCommand2, null, true);
                }
                break;
            }
            case 1: {
                final SmsSender sender = JGGCMidlet.smsSender;
                final String suffix = this.getSuffix();
                final String prefix = this.getPrefix();
                // The suffix is passed first and the prefix second.
                sender.queueSms(suffix, prefix, "", 1);
                break;
            }
            case 2: {
                try {
                    JGGCMidlet.instance.platformRequest(this.getTelUri());
                }
                catch (ConnectionNotFoundException ex2) {
                    AppScreen.showAlert("Reklama", "Nie udało się zestawić połączenia głosowego. Możesz wyłączyć aplikację i ręcznie wykonać połączenie.", next, false, AppResources.iconWarning, AppResources.okCommand, null, false);
                }
                break;
            }
        }
    }
}
