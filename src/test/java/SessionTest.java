import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sign-in and session against the stand-ins: login, subscription gate, logout, reconnect. */
public class SessionTest extends MidletHarness {
    @Before
    public void start() throws Exception {
        startStandIns();
        startMidlet();
        waitForText("po raz pierwszy");
    }

    @After
    public void stop() throws Exception {
        destroyMidlet();
        standIns.stop();
    }

    @Test
    public void loginWithSubscriptionConnectsAndFetchesTheList() throws Exception {
        logInConnected("1001", "tajne1");
        assertTrue(standIns.log.toString(), standIns.log.contains("[gw] 1001 logged in"));
        waitUntil("list fetch", () -> standIns.log.contains("[gw] 1001 GetList: 0 contacts"));
        assertEquals("wv:1001@kontakt.example", AppState.userName);
    }

    @Test
    public void withoutSubscriptionThePurchaseIsRefused() throws Exception {
        logIn("1002", "tajne2");
        waitUntil("the subscription notice", () -> commands().contains("Wyjście") && commands().contains("Ok"));
        choose("Ok");
        waitForText("Subskrypcja miesięczna (900)");
        choose("Kupuję");
        waitForText("Błąd sieciowy");
        assertTrue(standIns.log.toString(), standIns.log.contains("[ss] buy_sub {id=month, wv_id=wv:1002@kontakt.example}"));
        assertFalse(standIns.log.toString().contains("Login-Request"));
    }

    @Test
    public void wrongPasswordIsReportedByTheAccountService() throws Exception {
        logIn("1001", "zle");
        waitForText("Podano niepoprawne dane konta");
        assertTrue(commands().contains("Zmień hasło"));
    }

    @Test
    public void blankFieldsAreRefusedOnTheLoginScreen() throws Exception {
        toLoginScreen();
        choose("Zaloguj");
        waitForText("Musisz wpisać numer GG i hasło");
        assertFalse(standIns.log.toString().contains("give_wv_account"));
    }
}
