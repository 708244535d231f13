import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/**
 * Contacts and chats, logged in as 1001 against the stand-ins; 1002 is played by the test (Peer).
 * 1001 lists bartek (1002, online), celina (1003) and ada (1004).
 */
public class ChatTest extends MidletHarness {
    /**
     * Account 1002, used through the gateway as a second client.
     */
    Peer peer;

    static String record(String nick) {
        return "name=;surname=;pseudo=" + nick + ";displayed=" + nick + ";cell_phone=;email=;old_uin=;export=1";
    }

    @Before
    public void start() throws Exception {
        startStandIns();
        // 1001 lists three contacts, and 1002 lists 1001. This second link lets the peer receive
        // 1001's messages and status.
        StandIns.Account me = standIns.accounts.get("1001");
        me.list.put("1002", new StandIns.Entry("wv:1002@kontakt.example", record("bartek")));
        me.list.put("1003", new StandIns.Entry("wv:1003@kontakt.example", record("celina")));
        me.list.put("1004", new StandIns.Entry("wv:1004@kontakt.example", record("ada")));
        standIns.accounts.get("1002").list.put("1001", new StandIns.Entry("wv:1001@kontakt.example", record("ania")));
        peer = new Peer("1002", "tajne2");
        // The seeding is done before the start, so the first list fetch already returns these
        // entries.
        startMidlet();
        waitForText("po raz pierwszy");
    }


    private void toContacts() throws Exception {
        logInConnected("1001", "tajne1");
        menu("KONTAKTY");
        // The waits go from the row's text, to the painted list, to the row's own command. The
        // Edytuj command shows that the selected row's commands are attached, so a later choose
        // can find them.
        waitForText("celina");
        waitPainted();
        waitUntil("the row's commands", () -> commands().contains("Edytuj"));
    }

    /** Rozmowa on a contact of the list, and its tab. */
    private void openChat(String nick) throws Exception {
        select(nick);
        choose("Rozmowa");
        waitForText("[tab] " + nick);
    }

    private ChatTabbedForm tabs() {
        // This is valid only while the chat screen is shown; on any other form the cast fails.
        return (ChatTabbedForm) ((AppScreen) current()).currentForm;
    }

    /** What the peer got: the texts of its new messages. */
    private String peerMessages() throws Exception {
        StringBuilder out = new StringBuilder();
        for (Hashtable<?, ?> t : peer.poll()) {
            // Only newMessage entries count. Their ContentData values are joined one per line.
            if ("newMessage".equals(t.get("cmd"))) {
                out.append(t.get("ContentData")).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void theListShowsOnlineContactsFirstWithTheBandOfTheSelectedOne() throws Exception {
        toContacts();
        String list = shown();
        // The indexOf order checks that the online contact comes first and the other two follow by
        // nick. The prefixes that the list draws before the online nick and before the others
        // differ.
        assertTrue(list, list.indexOf("ά bartek") < list.indexOf("ε ada") && list.indexOf("ε ada") < list.indexOf("ε celina"));
        // The band of the selected row shows that contact's number and status text.
        waitForText("#1002");
        waitForText("jestem");
    }

    @Test
    public void digitsJumpToTheFirstContactFromThatLetter() throws Exception {
        toContacts();
        // Key 2 carries a, b and c, so the selection jumps to the first nick starting with one of
        // them. No nick starts with w, x, y or z, so key 9 ends on the last row.
        keys("2");
        waitUntil("ada", () -> selected().contains("ada"));
        keys("9");
        waitUntil("the last row", () -> selected().contains("celina"));
    }

    @Test
    public void aListLongerThanTheLimitIsCutWithANotice() throws Exception {
        // With a limit of 2 and three entries on the account, the cache keeps only two contacts.
        standIns.data.setProperty("list_limit", "2");
        toContacts();
        waitForText("Lista za długa (max. 2 kontaktów).");
        assertEquals(2, JGGCMidlet.dataCache.contactsByUin.size());
    }

    @Test
    public void chatTabsOpenSwitchCloseAndComeBack() throws Exception {
        toContacts();
        openChat("celina");
        choose("Menu Główne");
        menu("KONTAKTY");
        openChat("bartek");
        // Index 0 is the Kontakty tab and index 1 is the chat opened first, so the second chat
        // opened is at index 2.
        assertEquals(2, tabs().selectedIndex);
        press(ButtonName.LEFT);
        waitUntil("the celina tab", () -> tabs().selectedIndex == 1);
        press(ButtonName.RIGHT);
        waitUntil("the bartek tab", () -> tabs().selectedIndex == 2);
        choose("Zamknij");
        // Closing the selected tab leaves the contacts tab and the first chat.
        waitUntil("two tabs", () -> tabs().tabs.size() == 2 && !shown().contains("[tab] bartek"));
        choose("Menu Główne");
        menu("ROZMOWY");
        // ROZMOWY selects the remaining chat tab, identified by its wv tab name.
        waitUntil("the last chat", () -> tabs().getSelectedTab().tabName.equals("wv:1003@kontakt.example"));
    }

    @Test
    public void theNumberOfOpenChatsIsLimited() throws Exception {
        // AppResources is not among the classes that freshStatics resets. The finally block
        // restores 10 so that later tests in the same JVM are not affected.
        AppResources.maxChats = 1;
        try {
            toContacts();
            openChat("celina");
            choose("Menu Główne");
            menu("KONTAKTY");
            select("bartek");
            choose("Rozmowa");
            // With a limit of 1, one chat is already open, so the second one is refused.
            waitForText("Maksymalna liczba rozmów (1) została przekroczona.");
        } finally {
            AppResources.maxChats = 10;
        }
    }

    @Test
    public void aMessageWithAnEmoticonIsSentAndAnswered() throws Exception {
        toContacts();
        openChat("bartek");
        choose("Napisz");
        waitUntil("the text box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString("czesc ");
        choose("Dodaj emotikonkę");
        waitForText("Wybierz emotikonkę");
        choose("Wstaw");
        waitUntil("the text box", () -> current() instanceof TextBox);
        // Wstaw inserts the emoticon's text form after the existing text.
        assertEquals("czesc :)", ((TextBox) current()).getString());
        choose("Wyślij");
        // The chat line draws the emoticon as a glyph, while the peer receives the text form.
        waitForText("] czesc Α");
        assertEquals("czesc :)\n", peerMessages());
        // The polling thread's private pending table empties once the gateway has answered the
        // send.
        waitUntil("the answer to the send", () -> ((Hashtable<?, ?>) field(JGGCMidlet.pollingThread, "pending")).isEmpty());
    }

    @Test
    public void aMessageFromAContactOpensItsTabAndIsAcked() throws Exception {
        logInConnected("1001", "tajne1");
        peer.send("wv:1001@kontakt.example", "hej");
        // at once on the gateway's UDP wake-up, or at the latest on SyncThread's first poll
        waitUntil("the new tab", 40000, () -> JGGCMidlet.dataCache.chatsByUin.get("wv:1002@kontakt.example") != null);
        assertTrue(AppScreen.connectionBar.showControls);
        assertTrue(((Tab) JGGCMidlet.dataCache.chatsByUin.get("wv:1002@kontakt.example")).unread);
        waitUntil("the ack", () -> standIns.log.contains("[gw] 1001 MessageDelivered 1"));
        menu("KONTAKTY");
        waitPainted();
        // RIGHT from the contacts tab moves to the new chat tab, which shows the message.
        press(ButtonName.RIGHT);
        waitForText("] hej");
    }

    @Test
    public void anInvisibleStatusWithADescriptionReachesTheAccountsThatListThisOne() throws Exception {
        // The MIDlet puts mobileAccessText in front of the typed description, so the gateway and
        // the peer both see the prefixed text.
        String description = AppState.mobileAccessText + "zajety";
        logInConnected("1001", "tajne1");
        // The peer polls once before the change, so the last element of the later poll can be
        // taken as the presence update.
        peer.poll();
        menu("TWÓJ STATUS");
        select("Opis");
        type("zajety", false);
        select("Niewidoczny");
        choose("Zmień");
        waitUntil("the status", () -> standIns.log.contains("[gw] 1001 UpdatePresence INV \"" + description + "\""));
        Vector<Hashtable<?, ?>> got = peer.poll();
        assertEquals("INV", got.lastElement().get("UserAvailability0"));
        assertEquals(description, got.lastElement().get("UserStatusText0"));
    }

    @Test
    public void aContactIsAddedEditedAndRemoved() throws Exception {
        // Number 1004 is removed from the seeded list so the test can add it itself.
        standIns.accounts.get("1001").list.remove("1004");
        toContacts();
        choose("Dodaj");
        waitForText("Dodaj kontakt");
        // Adding with an empty nick fails validation and leaves the form open after Ok.
        choose("Dodaj");
        waitForText("W polu \"Nick\" podano błędne dane.");
        choose("Ok");
        waitForText("Dodaj kontakt");
        type("darek", false);
        select("Nr GG");
        // The number field accepts digits directly.
        type("1004", true);
        choose("Dodaj");
        waitForText("ε darek");
        assertTrue(standIns.accounts.get("1001").list.containsKey("1004"));

        select("darek");
        choose("Edytuj");
        waitForText("Edytuj kontakt");
        select("Nazwa wyświetlana");
        type("x", false);
        choose("Zapisz");
        waitForText("ε darekx");
        assertTrue(standIns.accounts.get("1001").list.get("1004").record.contains("displayed=darekx"));

        select("darekx");
        choose("Usuń");
        waitForText("Wybrany użytkownik zostanie usunięty z listy kontaktów.");
        choose("Usuń");
        // After confirming, the MIDlet returns to the main display, and the row is gone.
        waitUntil("the removal", () -> current() == JGGCMidlet.dataCache.mainDisplay && !shown().contains("darekx"));
        assertFalse(standIns.accounts.get("1001").list.containsKey("1004"));
    }

    @Test
    public void aNumberAlreadyOnTheListIsNotAddedTwice() throws Exception {
        standIns.accounts.get("1001").list.remove("1004");
        toContacts();
        choose("Dodaj");
        waitForText("Dodaj kontakt");
        type("ada", false);
        select("Nr GG");
        type("1004", true);
        choose("Dodaj");
        waitForText("ε ada");
        choose("Dodaj");
        waitForText("Dodaj kontakt");
        type("ada", false);
        select("Nr GG");
        type("1004", true);
        choose("Dodaj");
        waitForText("Istnieje już wpis o podanym numerze GG.");
    }

    @Test
    public void aListChangeTheGatewayRefusesIsReported() throws Exception {
        toContacts();
        choose("Dodaj");
        waitForText("Dodaj kontakt");
        type("nikt", false);
        select("Nr GG");
        // The gateway refuses this number, so the cache must not gain an entry for it.
        type("9999", true);
        choose("Dodaj");
        waitForText("Nie udało się wykonać operacji na liście kontaktów");
        assertFalse(JGGCMidlet.dataCache.contactsByUin.containsKey("9999@chat.example"));
    }

    @Test
    public void anUnansweredMessageIsSentAgainFiveMinutesLater() throws Exception {
        toContacts();
        openChat("bartek");
        choose("Napisz");
        waitUntil("the text box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString("halo");
        standIns.stop();
        choose("Wyślij");
        final Hashtable<?, ?> pending = (Hashtable<?, ?>) field(JGGCMidlet.pollingThread, "pending");
        waitUntil("the unanswered send", () -> pending.size() == 1);
        startStandIns();
        Object entry = pending.elements().nextElement();
        java.lang.reflect.Field queuedAt = entry.getClass().getDeclaredField("enqueuedAt");
        queuedAt.setAccessible(true);
        // Moving enqueuedAt back by 300000 ms, which is five minutes, makes the entry old enough
        // to expire. purgeExpired is then called directly instead of waiting on the thread.
        queuedAt.setLong(entry, System.currentTimeMillis() - 300000L);
        java.lang.reflect.Method purge = PollingThread.class.getDeclaredMethod("purgeExpired");
        purge.setAccessible(true);
        purge.invoke(JGGCMidlet.pollingThread);
        waitUntil("the resend", () -> standIns.log.toString().contains("(request 6/23)"));
    }

    @Test
    public void removingARowAboveTheSelectionKeepsTheSelectedRow() throws Exception {
        toContacts();
        select("ada");
        FocusPanel list = JGGCMidlet.dataCache.contactList;
        BaseElement ada = list.getSelectedItem();
        // Removing row 0, above the selection, must shift the selected index so that the same row
        // stays selected.
        list.removeAt(0);
        assertSame(ada, list.getSelectedItem());
    }
}
