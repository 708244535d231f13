/*
 * Covers the main menu rows and shortcuts that need no server data beyond a connected login:
 * contacts, chats, search, status, help, about, the hidden log and exit. Each test starts at the
 * connected main menu and checks that leaving a screen returns there, that is, to
 * defaultDisplayable.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The main menu and the screens it opens that need no server: help, about, log, exit. */
public class MenuTest extends MidletHarness {
    @Before
    public void start() throws Exception {
        startStandIns();
        startMidlet();
        waitForText("po raz pierwszy");
        // Logging in during setup means every test starts at the connected main menu.
        logInConnected("1001", "tajne1");
    }


    @Test
    public void menuRowsOpenTheirScreensAndHashAndMenuGlowneComeBack() throws Exception {
        menu("KONTAKTY");
        waitForText("[tab] Kontakty");
        choose("Menu Główne");
        menu("ROZMOWY");
        // With no chat open, ROZMOWY shows only the contacts tab.
        waitForText("[tab] Kontakty");
        waitPainted();
        // The hash key returns to the main menu, as the help text describes.
        keys("#");
        menu("SZUKAJ");
        waitForText("Miejscowość");
        choose("Anuluj");
        menu("TWÓJ STATUS");
        waitForText("Zmień status");
        choose("Anuluj");
        waitUntil("the main menu", () -> current() == JGGCMidlet.defaultDisplayable);
        waitPainted();
        // The star key opens the status change screen directly.
        keys("*");
        waitForText("Zmień status");
    }

    @Test
    public void helpExplainsTheShortcuts() throws Exception {
        menu("POMOC");
        waitForText("* oznacza przejście do zmiany statusu, # oznacza powrót do głównego menu");
        choose("Powrót");
        waitUntil("the main menu", () -> current() == JGGCMidlet.defaultDisplayable);
    }

    @Test
    public void aboutShowsTheVersionFromTheDescriptor() throws Exception {
        menu("O PROGRAMIE");
        waitForText("Wersja 1.0");
        choose("Powrót");
        waitUntil("the main menu", () -> current() == JGGCMidlet.defaultDisplayable);
    }

    @Test
    public void hash963HashOpensTheLog() throws Exception {
        waitPainted();
        // The key sequence #963# opens the log form, which already holds the connection line.
        keys("#963#");
        waitUntil("the log", () -> current() instanceof Form);
        assertTrue(shown(), shown().contains("[cm] wvconn"));
        choose("Ok");
        waitUntil("the main menu", () -> current() == JGGCMidlet.defaultDisplayable);
    }

    @Test
    public void exitAsksFirstThenLogsOutAndCloses() throws Exception {
        menu("WYJŚCIE");
        choose("Nie");
        waitUntil("the main menu", () -> current() == JGGCMidlet.defaultDisplayable);
        // Answering Nie must send no logout to the gateway.
        assertFalse(standIns.log.contains("[gw] 1001 Logout-Request"));
        menu("WYJŚCIE");
        choose("Tak");
        waitUntil("the logout", () -> standIns.log.contains("[gw] 1001 Logout-Request"));
        // Answering Tak logs out first, then ends the MIDlet.
        waitUntil("the end of the MIDlet", () -> JGGCMidlet.pollingThread == null);
    }
}
