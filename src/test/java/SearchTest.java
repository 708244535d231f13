/*
 * Exercises the directory search form, which the Gateway answers through its search bot at
 * GATEWAY_ID. The setup logs 1001 in and opens SZUKAJ. Each test fills fields, presses Szukaj and
 * waits for the results tab or a notice. The last test checks TextEscaper on its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Directory search with its results tab, logged in as 1001 against the stand-ins. */
public class SearchTest extends MidletHarness {
    @Before
    public void start() throws Exception {
        startStandIns();
        startMidlet();
        waitForText("po raz pierwszy");
        logInConnected("1001", "tajne1");
        menu("SZUKAJ");
        waitForText("Miejscowość");
    }

    @Test
    public void aSearchByCityListsTheMatchesWhichCanBeChattedWithAndAdded() throws Exception {
        select("Miejscowość");
        type("krak", false);
        choose("Szukaj");
        // Gateway.search matches the city as a case-insensitive substring, so "krak" finds every
        // account whose city contains it, and two such accounts are expected.
        waitForText("[tab] Wyniki: 2");
        assertTrue(shown(), shown().contains("Celina Wiśniewska(celina)") && shown().contains("Anna Nowak(ania)"));
        // The contacts panel's screen must still be the active chat while the results are listed.
        assertSame(JGGCMidlet.dataCache.contactsPanel.screen, JGGCMidlet.dataCache.activeChat);
        select("Celina");
        choose("Rozmowa");
        waitForText("[tab] celina");
        press(org.microemu.device.impl.ButtonName.LEFT);
        waitForText("[tab] Wyniki: 2");
        choose("Dodaj");
        waitForText("Dodaj kontakt");
        assertTrue(shown(), shown().contains("celina") && shown().contains("1003"));
    }

    @Test
    public void aSearchByNameFindsTheAccountAndItsTabCloses() throws Exception {
        type("bartosz", false);
        choose("Szukaj");
        // Gateway.search cuts the transaction id off the end of the name before matching, so
        // "bartosz" matches the first name alone.
        waitForText("[tab] Wyniki: 1");
        waitForText("Bartosz Kowalski(bartek)");
        choose("Zamknij");
        waitUntil("the results tab closed", () -> !shown().contains("Wyniki"));
    }

    @Test
    public void noMatchEndsInTheNotice() throws Exception {
        type("nikt", false);
        choose("Szukaj");
        waitForText("Nie znaleziono żadnego kontaktu spełniającego podane kryteria.");
    }

    @Test
    public void anEmptyFormIsNotSent() throws Exception {
        choose("Szukaj");
        waitForText("Należy podać przynajmniej jeden parametr wyszukiwania");
        // No search message may reach the gateway, so the query text must be absent from the whole
        // log.
        assertEquals(-1, standIns.log.toString().indexOf("type=search"));
    }

    @Test
    public void aFailedSearchEndsInItsNotice() throws Exception {
        type("anna", false);
        // This is set after typing and before Szukaj. With directory_down set, Gateway.sendMessage
        // answers any message to the search bot with 503 and queues no result.
        standIns.data.setProperty("directory_down", "true");
        choose("Szukaj");
        waitForText("Nie udało się wykonać operacji wyszukiwania kontaktów");
    }

    @Test
    public void aSemicolonInTheQueryIsEscapedOnce() {
        // Example: the input nowak;kowal\ski becomes nowak\;kowal\\ski, where ';' gains one
        // backslash and '\' is doubled, each exactly once.
        assertEquals("nowak\\;kowal\\\\ski", TextEscaper.escape("nowak;kowal\\ski"));
    }
}
