/*
 * Checks that the settings saved on the USTAWIENIA screen and the remembered account survive a
 * restart on the same record store. Both tests run changeSettingsAndExit, which leaves through
 * WYJŚCIE and returns the store after the gateway has logged the logout. They then reset the
 * statics and start again on that store. One test expects an automatic login with both settings
 * kept. The other changes the account's password in StandIns first and expects the gateway to
 * refuse the saved one.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.RecordStoreManager;

/** What the record store brings back on the next start: the settings and the saved account. */
public class RestartTest extends MidletHarness {
    @Before
    public void start() throws Exception {
        startStandIns();
        startMidlet();
        waitForText("po raz pierwszy");
    }


    /** Sound off and "remember password" on, saved, then WYJŚCIE and Tak. */
    private RecordStoreManager changeSettingsAndExit() throws Exception {
        logInConnected("1001", "tajne1");
        menu("USTAWIENIA");
        waitForText("Pamiętaj hasło");
        waitPainted();
        // The item vector is captured once so both waits watch the same boxes: index 0 must end
        // unchecked (sound) and index 2 checked (remember password), and the test below reads the
        // same indexes after the restart.
        final java.util.Vector<?> boxes = ((AppScreen) current()).items;
        choose("Zmień");
        waitUntil("sound off", () -> !((CheckItem) boxes.elementAt(0)).checked);
        select("Pamiętaj hasło");
        choose("Zmień");
        waitUntil("remember on", () -> ((CheckItem) boxes.elementAt(2)).checked);
        choose("Zapisz");
        waitUntil("the saved settings", () -> !AppState.soundEnabled && AppState.rememberPassword);
        menu("WYJŚCIE");
        choose("Tak");
        waitUntil("the logout", () -> standIns.log.contains("[gw] 1001 Logout-Request"));
        // The store is taken after the Logout-Request entry appears in the gateway log, and only
        // then does the test wait for the polling thread to end.
        RecordStoreManager kept = recordStore();
        waitUntil("the end of the MIDlet", () -> JGGCMidlet.pollingThread == null);
        return kept;
    }

    @Test
    public void settingsAndTheSavedAccountComeBackOnTheNextStart() throws Exception {
        RecordStoreManager kept = changeSettingsAndExit();
        freshStatics();
        startMidlet(kept);
        // An automatic login is shown by the connected bar together with the default screen,
        // without passing the first-run notice.
        waitUntil("the automatic login", () -> AppScreen.connectionBar.connected && current() == JGGCMidlet.defaultDisplayable);
        assertFalse(shown().contains("po raz pierwszy"));
        menu("USTAWIENIA");
        waitForText("Pamiętaj hasło");
        java.util.Vector<?> boxes = ((AppScreen) current()).items;
        assertFalse(((CheckItem) boxes.elementAt(0)).checked);
        assertTrue(((CheckItem) boxes.elementAt(2)).checked);
    }

    @Test
    public void aSavedPasswordChangedElsewhereIsRefusedByTheGateway() throws Exception {
        RecordStoreManager kept = changeSettingsAndExit();
        // Only the password held by StandIns changes, while the kept record store still has the
        // old one, so Gateway.login takes the wrong-password branch and logs it.
        standIns.accounts.get("1001").password = "inne";
        freshStatics();
        startMidlet(kept);
        waitForText("Nie udało się zalogować do serwera.");
        assertTrue(standIns.log.contains("[gw] 1001 wrong password"));
    }
}
