/*
 * Covers signing in and the session against both services run by StandIns: AccountService logs
 * "[ss]" lines for the account check, billing and update check, and Gateway logs "[gw]" lines for
 * the digest login, lists, presence and logout. Each test starts at the first-run notice. Tests
 * then assert on that log, on AppState and on the connection bar. Gateway.disconnect lets a test
 * make the gateway end a session with a chosen code on the client's next request.
 * StandIns.giveSubscription and the StandIns data properties change what the services answer
 * before the client asks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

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


    @Test
    public void loginWithSubscriptionConnectsAndFetchesTheList() throws Exception {
        logInConnected("1001", "tajne1");
        // Gateway.login writes this line only after the digest matched MD5 of the password and the
        // nonce.
        assertTrue(standIns.log.toString(), standIns.log.contains("[gw] 1001 logged in"));
        // Gateway.listManage logs the contact count on each GetList, and 1001's list is expected
        // to be empty here.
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
        // AccountService answers every buy_sub with 206, and the test expects the network-error
        // text for that refusal.
        assertTrue(standIns.log.toString(), standIns.log.contains("[ss] buy_sub {id=month, wv_id=wv:1002@kontakt.example}"));
        // No Login-Request reached the gateway, so the refused purchase stops the sign-in before
        // the gateway step.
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
        // Without a give_wv_account call in the log, the blank fields were refused before any
        // request left the client.
        assertFalse(standIns.log.toString().contains("give_wv_account"));
    }

    @Test
    public void aNewerVersionIsOfferedAndCanBeSkipped() throws Exception {
        // Changed before the first Ok, so the ask_new_ver answer that the Ok triggers already
        // carries this curr_ver.
        standIns.data.setProperty("curr_ver", "1001");
        choose("Ok");
        waitForText("Jest już nowsza wersja");
        choose("Anuluj");
        waitForText("Numer GG");
    }

    @Test
    public void aRequiredUpdateLeadsOnlyToTheDownload() throws Exception {
        // A min_ver of 2000 is expected to force the update path, which offers only Dalej and
        // never calls give_wv_account.
        standIns.data.setProperty("min_ver", "2000");
        choose("Ok");
        waitUntil("the update alert", () -> shown().contains("Aktualizacja") && commands().contains("Dalej"));
        choose("Dalej");
        waitForText("Zostaniesz przekierowany do przeglądarki");
        assertFalse(standIns.log.toString().contains("give_wv_account"));
    }

    @Test
    public void aDroppedSessionLogsInAgainOn901() throws Exception {
        logInConnected("1001", "tajne1");
        // Gateway.disconnect only marks the account and wakes it. The gateway then answers the
        // client's next request with Disconnect 901 and ends the session, and the test expects the
        // client to log in again without any key press.
        Gateway.disconnect(standIns, "1001", 901);
        // lastIndexOf exceeds indexOf only when the same entry appears at least twice, which shows
        // a second successful login.
        waitUntil("the second login", () -> standIns.log.lastIndexOf("[gw] 1001 logged in") > standIns.log.indexOf("[gw] 1001 logged in"));
        waitUntil("connected", () -> AppScreen.connectionBar.connected);
    }

    @Test
    public void aDisconnectOffersToConnectAgain() throws Exception {
        logInConnected("1001", "tajne1");
        // With code 600 the test expects the client to stay offline with a notice, and to
        // reconnect only after Ok is chosen.
        Gateway.disconnect(standIns, "1001", 600);
        waitForText("Rozłączono z serwerem.");
        assertFalse(AppScreen.connectionBar.connected);
        choose("Ok");
        waitUntil("the second login", () -> standIns.log.lastIndexOf("[gw] 1001 logged in") > standIns.log.indexOf("[gw] 1001 logged in"));
        waitUntil("connected", () -> AppScreen.connectionBar.connected);
    }

    @Test
    public void thePasswordIsChangedFromTheLoginFailure() throws Exception {
        // Given first, so get_subs_state reports time left and the connection can finish after the
        // password change.
        standIns.giveSubscription("1001");
        logIn("1001", "zle");
        waitForText("Podano niepoprawne dane konta");
        choose("Zmień hasło");
        waitForText("Poprzednie hasło");
        select("Poprzednie hasło");
        type("tajne1", false);
        down();
        type("nowe", false);
        choose("Zmień");
        waitUntil("connected", () -> AppScreen.connectionBar.connected);
        // set_gg_pass replaced the stored password only because the old one sent with the request
        // matched.
        assertEquals("nowe", standIns.accounts.get("1001").password);
    }

    @Test
    public void logoutFromTheMainMenuEndsAtTheLoginScreen() throws Exception {
        logInConnected("1001", "tajne1");
        menu("ZALOGUJ PONOWNIE");
        waitForText("Zostaniesz wylogowany.");
        choose("Wyloguj");
        waitForText("Numer GG");
        assertTrue(standIns.log.contains("[gw] 1001 Logout-Request"));
        assertFalse(AppScreen.connectionBar.connected);
    }

    @Test
    public void statusUnavailableLogsOutToTheStatusScreen() throws Exception {
        // Read before logging in, because the gateway must log exactly this description together
        // with NOT_AVAILABLE.
        String description = AppState.mobileAccessText;
        logInConnected("1001", "tajne1");
        menu("TWÓJ STATUS");
        select("Niedostępny");
        choose("Zmień");
        waitForText("Zostaniesz wylogowany.");
        choose("Wyloguj");
        waitUntil("the logout", () -> standIns.log.contains("[gw] 1001 Logout-Request"));
        waitForText("Zmień status");
        assertTrue(standIns.log.toString(), standIns.log.contains("[gw] 1001 UpdatePresence NOT_AVAILABLE \"" + description + "\""));
    }

    @Test
    public void ponowTriesTheSameAccountAgainAndPrzelogujGoesBackToTheLoginScreen() throws Exception {
        logIn("1001", "zle");
        waitForText("Podano niepoprawne dane konta");
        choose("Ponów");
        waitUntil("the second try", () -> standIns.log.lastIndexOf("[ss] give_wv_account {gg_id=1001, gg_pass=kqCn}") > standIns.log.indexOf("[ss] give_wv_account {gg_id=1001, gg_pass=kqCn}"));
        waitForText("Podano niepoprawne dane konta");
        choose("Przeloguj");
        waitForText("Numer GG");
    }

    @Test
    public void theQwertyEditorGetsTheRealPasswordAndKeepsItThroughCancel() throws Exception {
        toLoginScreen();
        down();
        type("tajne", false);
        // Index 1 is the field reached by down() from the first field, which is where "tajne" was
        // typed.
        final InputItem password = (InputItem) ((AppScreen) current()).items.elementAt(1);
        waitUntil("the typed password", () -> "tajne".equals(password.getText()));
        // Switched on only after typing. Key 2 must then open a TextBox that starts from the text
        // already in the field, after Cancel as well as after OK, and OK must leave the field
        // unchanged.
        AppState.qwertyInput = true;
        keys("2");
        waitUntil("the editor", () -> current() instanceof TextBox);
        assertEquals("tajne", ((TextBox) current()).getString());
        choose("Cancel");
        waitUntil("the login screen", () -> current() instanceof AppScreen);
        keys("2");
        waitUntil("the editor", () -> current() instanceof TextBox);
        assertEquals("tajne", ((TextBox) current()).getString());
        choose("OK");
        waitUntil("the login screen", () -> current() instanceof AppScreen);
        assertEquals("tajne", password.getText());
    }

    @Test
    public void theDirectoryGoingOfflineWithoutADescriptionMarksTheBarOffline() throws Exception {
        logInConnected("1001", "tajne1");
        // Status 16 is what Gateway.availability maps to NOT_AVAILABLE. Sent for the gateway's own
        // id with an empty description, it must turn the bar offline.
        JGGCMidlet.dataCache.onPresenceChanged(Gateway.GATEWAY_ID, 16, "", null, new TextSpan());
        assertFalse(AppScreen.connectionBar.connected);
    }
}
