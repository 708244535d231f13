import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.RecordStoreManager;
import org.microemu.device.impl.ButtonName;

/** The banner from the account service: shown after connecting, kept, and its action by type. */
public class BannerTest extends MidletHarness {
    @Before
    public void start() throws Exception {
        startStandIns();
        startMidlet();
        waitForText("po raz pierwszy");
    }

    /** Logs in, waits for the new banner and opens it with UP at the top of the main menu. */
    private void openBanner() throws Exception {
        logInConnected("1001", "tajne1");
        // The link text changes from its default only once the banner reply has been handled.
        waitUntil("the new banner", () -> "Baner testowy".equals(AppScreen.banner.linkText));
        // The list ignores keys until it has been painted, so without this wait the UP press could
        // be lost.
        waitPainted();
        press(ButtonName.UP);
        choose("Reklama");
    }

    @Test
    public void aLinkBannerOpensTheBrowserAndClosesTheMidlet() throws Exception {
        openBanner();
        waitForText("Baner testowy\n\nCzy otworzyć okno przeglądarki internetowej");
        choose("Dalej");
        // A null pollingThread is the sign that the MIDlet has been destroyed.
        waitUntil("the end of the MIDlet", () -> JGGCMidlet.pollingThread == null);
    }

    @Test
    public void anSmsBannerSendsThroughSmsSenderWhichFailsInTheEmulator() throws Exception {
        standIns.data.setProperty("adv_type", "1");
        standIns.data.setProperty("adv_info", "+48000000000+GG TAK");
        openBanner();
        waitForText("SMS na numer +48000000000");
        choose("Dalej");
        // The emulator offers no SMS connection, so the test passes on the failure line that the
        // MIDlet writes to its log.
        waitUntil("the failed send", () -> JGGCMidlet.logger.logForm.size() > 0
                && logText().contains("sendingConn is null"));
    }

    @Test
    public void aCallBannerDialsItsNumber() throws Exception {
        standIns.data.setProperty("adv_type", "2");
        standIns.data.setProperty("adv_info", "+48000000000");
        openBanner();
        waitForText("połączenie głosowe na numer +48000000000");
        choose("Dalej");
        // After dialling, the MIDlet shows its main menu again.
        waitUntil("back from the call", () -> current() == JGGCMidlet.defaultDisplayable);
    }

    @Test
    public void theBannerIsKeptForTheNextStart() throws Exception {
        logInConnected("1001", "tajne1");
        waitUntil("the new banner", () -> "Baner testowy".equals(AppScreen.banner.linkText));
        // kill saves nothing, and freshStatics clears the static fields. After the restart, the
        // banner can only have come from the kept record store.
        RecordStoreManager kept = kill();
        freshStatics();
        startMidlet(kept);
        assertEquals("Baner testowy", AppScreen.banner.linkText);
        assertEquals("http://wap.portal.example", AppScreen.banner.url);
    }

    @Test
    public void aBannerThatDoesNotDecodeIsNeitherShownNorKept() throws Exception {
        // The image is replaced by data that does not decode. The log line then shows only that
        // the reply was handled.
        standIns.data.setProperty("adv_img", "aGVsbG8=");
        logInConnected("1001", "tajne1");
        waitUntil("the banner reply", () -> logText().contains("[b] size: 5"));
        // The default text stays in place. Record 1 of the store is null, which shows that nothing
        // was written for this banner.
        assertTrue(AppScreen.banner.linkText.startsWith("Wejdź na"));
        assertNull(RecordStore.openRecordStore("jggc", false).getRecord(1));
    }

    private static String logText() {
        // Every entry of the logger's form is cast to StringItem, and their texts are joined one
        // per line.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < JGGCMidlet.logger.logForm.size(); i++) {
            out.append(((javax.microedition.lcdui.StringItem) JGGCMidlet.logger.logForm.get(i)).getText()).append('\n');
        }
        return out.toString();
    }
}
