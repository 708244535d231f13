/*
 * Connects the tabbed chat screen to the network connection. The constructor builds the contacts
 * tab on the main display, commandAction turns menu commands into screens and alerts, and the on*
 * callbacks handle login, presence, incoming messages, contact-list replies, status changes and
 * disconnects. Contacts are kept in contactsByUin, keyed by descriptor at every call site here,
 * and mirrored as sorted items in contactList. Chat tabs use the same key as their tabName and in
 * chatsByUin. Presence that arrives before the list is buffered and applied when the list loads,
 * and onContactsListReceived applies pendingContact, pendingTarget or pendingDeleteUin only after
 * a list reply succeeds.
 */
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Only commandAction and onDisconnected are synchronized on this instance; the other callbacks
 * read and write the same fields without locking.
 */
public final class ContactListController implements CommandListener {

   /**
    * Checked when the contacts screen is cancelled and in onDisconnected, and both clear it; in
    * onDisconnected it also resets the status to 16 and opens the status screen.
    */
   public static boolean reconnecting;
   /**
    * One-shot flag consumed by onStatusSet, which then shows the main screen instead of setting
    * wasConnected.
    */
   public static boolean pendingReturnToMain;
   /**
    * Non-null while a search reply is awaited. onDataReceived parses service results only while it
    * is set, and result, failure, cancel and disconnect all clear it.
    */
   public static AppScreen searchDialog;
   /**
    * Set when onLoginResult succeeds and cleared when the service entry reports a status other
    * than 16. While set, codes 801 and 803 and a generic drop show login alerts, and onStatusSet
    * leaves the pending status untouched.
    */
   private boolean loginAttempted;
   public boolean openDialogAfterLogin;
   public ChatTabbedForm chatList;
   public T9Selector activeChat;
   public Tab contactsPanel;
   /**
    * Holds the most recent search tab so the next search can remove it before adding its own.
    */
   private Tab searchResultsPanel;
   public FocusPanel contactList;
   public ChatTabs chatTabs;
   public Hashtable chatsByUin;
   public Hashtable contactsByUin;
   /**
    * Becomes true only after a successful first list load. It gates the add command and stops
    * later list replies from being treated as a full reload.
    */
   private boolean contactsLoaded;
   /**
    * Private and set only once, after the first successful connection, so SyncThread.syncNow runs
    * at most once per controller.
    */
   private boolean hasNotifiedOffline;
   /**
    * Caps how many list entries are loaded and blocks add commands once that many contacts are
    * stored. It starts at 20, the server may replace it, and values below 1 fall back to 20.
    */
   private int contactLimit;
   /**
    * Set from the second parameter of the list reply; when true, a notice row is appended under
    * the loaded contacts.
    */
   private boolean listTooLong;
   /**
    * Contact applied by a successful list reply, as an update when pendingTarget is non-null and
    * as an add otherwise.
    */
   public Contact pendingContact;
   /**
    * Old key to remove when pendingContact replaces an existing entry.
    */
   public String pendingTarget;
   public Displayable returnScreen;
   public Screen contactsScreen;
   /**
    * Stored when the remove confirmation is shown; the contact is removed only when the next list
    * reply succeeds, or dropped on cancel.
    */
   public String pendingDeleteUin;
   /**
    * Presence seen for users not yet in contactsByUin; read when the list loads. Entries are never
    * removed in this class.
    */
   public Hashtable pendingStatusByUin;
   public Hashtable pendingDescriptionByUin;
   /**
    * Set by onStatusSet and cleared by onDisconnected; a reconnect prompt is offered only when it
    * was set before the drop.
    */
   public boolean wasConnected;
   public AppScreen mainDisplay;
   /**
    * Status waiting for the server to confirm it; zero means none, and onStatusSet resets it after
    * every reply it handles.
    */
   public int pendingStatusIndex;
   public String pendingStatusDescription;


   public final void showMainScreen() {
      JGGCMidlet.showScreen(this.mainDisplay);
   }

   /**
    * The name must match the tabName given to the contacts tab in the constructor, or the
    * selection does not change.
    */
   public final void openContacts() {
      this.chatList.selectTabByName("Kontakty");
      JGGCMidlet.showScreen(this.mainDisplay);
   }

   /**
    * Replaces any earlier result tab with a new one titled with count, fills it with each
    * contact's tooltip item and selects it, since it is appended last.
    */
   private void showSearchResults(int count, Vector results) {
      // The lookup uses the stored title, which equals its tabName; if the old tab can no longer
      // be found it is not removed.
      if (this.searchResultsPanel != null && this.chatList.selectTabByName(this.searchResultsPanel.title)) {
         this.chatList.removeSelectedTab();
      }

      Tab panel = new Tab();
      this.searchResultsPanel = panel;
      ItemRow row = new ItemRow();
      // The same title item is shared by the green and grey header rows, so both show the same
      // text.
      WrappedTextItem title = new WrappedTextItem(null, "Wyniki: " + count, Styles.smallTextStyle);
      row.addItem(new ImageItem("", AppResources.tabGreenLeft, 1, ""), new ImageItem("", AppResources.tabGreenMiddle, 1, ""), new ImageItem("", AppResources.tabGreenRight, 1, ""), title);
      panel.selectedHeader = row;
      (row = new ItemRow()).addItem(new ImageItem("", AppResources.tabGreyLeft, 1, ""), new ImageItem("", AppResources.tabGreyMiddle, 1, ""), new ImageItem("", AppResources.tabGreyRight, 1, ""), title);
      panel.header = row;
      (row = new ItemRow()).addItem((ImageItem)panel.header.leftParts.elementAt(0), (ImageItem)panel.header.centerParts.elementAt(0), (ImageItem)panel.header.rightParts.elementAt(0), (WrappedTextItem)panel.header.contents.elementAt(0));
      row.addItem((ImageItem)panel.selectedHeader.leftParts.elementAt(0), (ImageItem)panel.selectedHeader.centerParts.elementAt(0), (ImageItem)panel.selectedHeader.rightParts.elementAt(0), (WrappedTextItem)panel.selectedHeader.contents.elementAt(0));
      panel.unreadHeader = row;
      panel.title = "Wyniki: " + count;
      T9Selector screen;
      (screen = new T9Selector(false)).alternateMode = true;
      panel.screen = screen;
      FocusPanel resultsPanel;
      (resultsPanel = new FocusPanel(false)).owner = this.mainDisplay;
      resultsPanel.selectedIndex = 0;
      resultsPanel.scrollOffset = 0;
      resultsPanel.activate();
      // Uses the same flag value as the contacts tab screen in the constructor.
      panel.screen.setFlags(2049);
      panel.tabName = panel.title;
      panel.screen.screen = this.mainDisplay;
      panel.screen.menu = resultsPanel;
      panel.content = resultsPanel;
      panel.screen.refresh();
      // The tab is appended after the refresh, so selectTab(size - 1) below picks this tab.
      this.chatList.tabs.addElement(panel);
      resultsPanel.scrollOffset = 0;
      panel.screen.commands.addElement(AppResources.closeScreenCommand);
      panel.screen.commands.addElement(AppResources.searchCommand);

      for(int i = 0; i < results.size(); ++i) {
         Contact contact = (Contact)results.elementAt(i);
         resultsPanel.append(contact.getTooltipItem());
      }

      this.chatList.selectTab(this.chatList.tabs.size() - 1);
      AppScreen.needsRepaint = true;
   }

   /**
    * Builds the three header rows of a chat tab with the contact itself as the text item,
    * following the same green, grey and combined pattern as the other tabs.
    */
   private void populateContactPanel(Contact contact, Tab panel) {
      ItemRow row;
      (row = new ItemRow()).addItem(new ImageItem("", AppResources.tabGreenLeft, 1, ""), new ImageItem("", AppResources.tabGreenMiddle, 1, ""), new ImageItem("", AppResources.tabGreenRight, 1, ""), contact);
      panel.selectedHeader = row;
      (row = new ItemRow()).addItem(new ImageItem("", AppResources.tabGreyLeft, 1, ""), new ImageItem("", AppResources.tabGreyMiddle, 1, ""), new ImageItem("", AppResources.tabGreyRight, 1, ""), contact);
      panel.header = row;
      (row = new ItemRow()).addItem((ImageItem)panel.header.leftParts.elementAt(0), (ImageItem)panel.header.centerParts.elementAt(0), (ImageItem)panel.header.rightParts.elementAt(0), (Contact)panel.header.contents.elementAt(0));
      row.addItem((ImageItem)panel.selectedHeader.leftParts.elementAt(0), (ImageItem)panel.selectedHeader.centerParts.elementAt(0), (ImageItem)panel.selectedHeader.rightParts.elementAt(0), (Contact)panel.selectedHeader.contents.elementAt(0));
      panel.unreadHeader = row;
   }

   /**
    * Opens a chat tab keyed by uin without selecting it; callers select the last tab afterwards
    * when they want it shown. The same key goes into chatsByUin so onDataReceived can later mark
    * it unread.
    */
   public final void openChatWindow(String title, String uin, Contact contact) {
      TabItem chatScreen = new TabItem(false);
      FocusPanel chatPanel;
      (chatPanel = this.chatTabs.openChat(uin)).preferredWidth = this.chatList.preferredWidth - 16;
      chatPanel.owner = this.mainDisplay;
      chatScreen.menu = chatPanel;
      chatScreen.screen = this.mainDisplay;
      chatScreen.commands.addElement(AppResources.writeCommand);
      chatScreen.commands.addElement(AppResources.closeDialogCommand);
      Tab tab;
      (tab = new Tab()).dirty = true;
      tab.content = chatPanel;
      // tabName is the key that selectTabByName, refreshChatPanels and the close path in
      // commandAction look up.
      tab.tabName = uin;
      tab.title = title;
      this.populateContactPanel(contact, tab);
      tab.screen = chatScreen;
      this.chatList.tabs.addElement(tab);
      this.chatsByUin.put(uin, tab);
      AppScreen.needsRepaint = true;
      this.mainDisplay.repaint();
   }

   /**
    * Builds the main display around chatTabs, registers this object as its command listener and
    * adds the contacts tab. It selects that tab only when the form has no selection yet.
    */
   public ContactListController() {
      this.pendingStatusByUin = new Hashtable();
      this.pendingDescriptionByUin = new Hashtable();
      this.chatTabs = new ChatTabs();
      this.chatsByUin = new Hashtable();
      this.contactsLoaded = false;
      this.hasNotifiedOffline = false;
      this.contactLimit = 20;
      this.pendingContact = null;
      this.pendingTarget = null;
      this.contactsScreen = null;
      this.pendingStatusIndex = 0;
      this.pendingStatusDescription = null;
      this.loginAttempted = false;
      this.wasConnected = false;
      this.contactsByUin = new Hashtable();
      this.mainDisplay = AppScreen.createChatScreen(this.chatTabs);
      // The cast relies on createChatScreen placing a ChatTabbedForm as the current form.
      this.chatList = (ChatTabbedForm)this.mainDisplay.currentForm;
      this.mainDisplay.setCommandListener(this);
      Tab panel = new Tab();
      ItemRow row = new ItemRow();
      WrappedTextItem title = new WrappedTextItem(null, "Kontakty", Styles.smallTextStyle);
      row.addItem(new ImageItem("", AppResources.tabGreenLeft, 1, ""), new ImageItem("", AppResources.tabGreenMiddle, 1, ""), new ImageItem("", AppResources.tabGreenRight, 1, ""), title);
      panel.selectedHeader = row;
      (row = new ItemRow()).addItem(new ImageItem("", AppResources.tabGreyLeft, 1, ""), new ImageItem("", AppResources.tabGreyMiddle, 1, ""), new ImageItem("", AppResources.tabGreyRight, 1, ""), title);
      panel.header = row;
      (row = new ItemRow()).addItem((ImageItem)panel.header.leftParts.elementAt(0), (ImageItem)panel.header.centerParts.elementAt(0), (ImageItem)panel.header.rightParts.elementAt(0), (WrappedTextItem)panel.header.contents.elementAt(0));
      row.addItem((ImageItem)panel.selectedHeader.leftParts.elementAt(0), (ImageItem)panel.selectedHeader.centerParts.elementAt(0), (ImageItem)panel.selectedHeader.rightParts.elementAt(0), (WrappedTextItem)panel.selectedHeader.contents.elementAt(0));
      panel.unreadHeader = row;
      panel.title = "Kontakty";
      T9Selector screen;
      (screen = new T9Selector(false)).keypadEnabled = true;
      panel.screen = screen;
      this.contactList = new FocusPanel(false);
      this.contactList.owner = this.mainDisplay;
      this.contactList.selectedIndex = 0;
      this.contactList.scrollOffset = 0;
      this.contactList.activate();
      panel.screen.setFlags(2049);
      panel.tabName = "Kontakty";
      panel.screen.screen = this.mainDisplay;
      panel.screen.menu = this.contactList;
      panel.screen.refresh();
      // addContact, removeContact and the presence handlers clear activeChat.initialized so the
      // contacts screen rebuilds itself.
      this.activeChat = (T9Selector)panel.screen;
      this.chatList.tabs.addElement(panel);
      this.contactList.scrollOffset = 0;
      panel.screen.commands.addElement(AppResources.addCommand);
      panel.screen.commands.addElement(AppResources.searchCommand);
      if (this.chatList.selectedIndex == -1) {
         this.chatList.selectTab(this.chatList.tabs.size() - 1);
      }

      this.contactsPanel = panel;
      this.mainDisplay.repaint();
   }

   /**
    * Returns null when the key is unknown; callers such as onDataReceived and onPresenceChanged
    * branch on that.
    */
   public final Contact getContact(Object uin) {
      return (Contact)this.contactsByUin.get(uin);
   }

   /**
    * The cancel check does not return, so a cancel on the contacts screen can still match the
    * later branches. Every command other than the two close commands returns inside the block that
    * begins with the close check, so only those two reach the tab-closing code at the end.
    */
   public final synchronized void commandAction(Command command, Displayable displayable) {
      // Cancelling the contacts screen aborts the active session request, drops any pending search
      // and delete, and returns to the saved screen, or the default one when none was saved.
      if (displayable == this.contactsScreen && command == AppResources.cancelCommand) {
         JGGCMidlet.sessionManager.cancelActive();
         searchDialog = null;
         this.pendingDeleteUin = null;
         if (this.returnScreen != null) {
            JGGCMidlet.showScreen(this.returnScreen);
         } else {
            JGGCMidlet.showScreen(JGGCMidlet.defaultDisplayable);
         }

         this.returnScreen = null;
         // A cancel during a reconnect or a forced reset also drops the session so the list is
         // redrawn as disconnected.
         if (reconnecting) {
            JGGCMidlet.connection.sessionId = "";
            AppScreen.connectionBar.connected = false;
            this.contactList.reloadContacts();
            reconnecting = false;
         }

         if (JGGCMidlet.forceReset) {
            JGGCMidlet.connection.sessionId = "";
            AppScreen.connectionBar.connected = false;
            this.contactList.reloadContacts();
            JGGCMidlet.forceReset = false;
         }
      }

      if (command == AppResources.mainMenuCommand) {
         JGGCMidlet.showScreen(JGGCMidlet.defaultDisplayable);
         return;
      }

      if (command == AppResources.exitCommand3) {
         JGGCMidlet.instance.handleExit();
      } else if (command == AppResources.addCommand) {
         if (!AppScreen.connectionBar.connected) {
            AppScreen.showDefaultAlert("Błąd połączenia", "Musisz być połączony z serwerem Gadu-Gadu.", JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
         } else if (!this.contactsLoaded) {
            AppScreen.showDefaultAlert("Błąd połączenia", "Twoja lista kontaktów nie została jeszcze pobrana", JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
         } else if (this.contactLimit > 0 && this.contactsByUin.size() >= this.contactLimit) {
            AppScreen.showAlert("Informacja", "Przekroczono maksymalną liczbę kontaktów na liście (" + this.contactLimit + ").", this.mainDisplay, false, AppResources.iconWarning, AppResources.okCommand, null, false);
         } else {
            AppScreen contactForm;
            JGGCMidlet.showScreen(contactForm = AppScreen.createContactForm(this.mainDisplay, null, true));
         }
      } else if (command == AppResources.searchCommand) {
         if (!AppScreen.connectionBar.connected) {
            AppScreen.showDefaultAlert("Błąd połączenia", "Musisz być połączony z serwerem Gadu-Gadu.", JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
         } else {
            AppScreen searchScreen;
            JGGCMidlet.showScreen(searchScreen = AppScreen.createSearchScreen(this.mainDisplay));
         }
      } else if (command == AppResources.addItemCommand) {
         if (!AppScreen.connectionBar.connected) {
            AppScreen.showDefaultAlert("Błąd połączenia", "Musisz być połączony z serwerem Gadu-Gadu.", JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
         } else if (this.contactLimit > 0 && this.contactsByUin.size() >= this.contactLimit) {
            AppScreen.showAlert("Informacja", "Przekroczono maksymalną liczbę kontaktów na liście (" + this.contactLimit + ").", this.mainDisplay, false, AppResources.iconWarning, AppResources.okCommand, null, false);
         } else {
            // Adds the contact behind the selected item of the current tab, which lets a search
            // result be added; the item is cast to WrappedTextItem.
            FocusPanel tabContent = this.chatList.getSelectedTab().content;
            WrappedTextItem selectedItem = (WrappedTextItem)tabContent.getSelectedItem();
            AppScreen contactForm;
            JGGCMidlet.showScreen(contactForm = AppScreen.createContactForm(this.mainDisplay, selectedItem.contact, true));
         }
      } else if (command == AppResources.openChatCommand2) {
         if (!AppScreen.connectionBar.connected) {
            AppScreen.showDefaultAlert("Błąd połączenia", "Musisz być połączony z serwerem Gadu-Gadu.", JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
         } else {
            WrappedTextItem selectedItem = (WrappedTextItem)this.chatList.getSelectedTab().content.getSelectedItem();
            Contact contact = selectedItem.contact;
            // An already open chat is only brought to front; a new tab is opened only when none
            // has that descriptor as its name and the chat count is below the cap.
            if (!this.chatList.selectTabByName(contact.descriptor)) {
               // The number of open chats is capped by AppResources.maxChats.
               if (this.chatTabs.chatCount() >= AppResources.maxChats) {
                  AppScreen.showAlert("Informacja", "Maksymalna liczba rozmów (" + AppResources.maxChats + ") została przekroczona. Aby rozpocząć nową rozmowę zamknij jedną z aktualnie otwartych.", this.mainDisplay, false, AppResources.iconSmile, AppResources.okCommand, null, false);
               } else {
                  this.openChatWindow(contact.getDisplayName(), contact.descriptor, contact);
                  this.chatList.selectTab(this.chatList.tabs.size() - 1);
               }
            }
         }
      } else if (command == AppResources.removeCommand || command == AppResources.editCommand) {
         if (!AppScreen.connectionBar.connected) {
            AppScreen.showDefaultAlert("Błąd połączenia", "Musisz być połączony z serwerem Gadu-Gadu.", JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
         } else {
            // Edit and remove act on the selection in the contacts list, whatever tab is showing.
            WrappedTextItem selectedItem = (WrappedTextItem)this.contactList.getSelectedItem();
            Contact contact = null;
            if (selectedItem != null) {
               contact = selectedItem.contact;
            }

            if (contact == null) {
               return;
            }

            String uin = contact.descriptor;
            if (command == AppResources.removeCommand) {
               // The alert offers removeCommand again as confirmation; the uin is only stored here
               // and is removed when the list reply succeeds.
               AppScreen.showAlert("Informacja", "Wybrany użytkownik zostanie usunięty z listy kontaktów. Czy na pewno wykonać operację?", this.mainDisplay, true, AppResources.iconWarning, AppResources.removeCommand, AppResources.cancelCommand3, false);
               this.pendingDeleteUin = uin;
               return;
            }

            if (command == AppResources.editCommand) {
               AppScreen contactForm;
               JGGCMidlet.showScreen(contactForm = AppScreen.createContactForm(this.mainDisplay, contact, false));
            }
         }
      }

      if (command == AppResources.writeCommand) {
         if (AppScreen.connectionBar.connected) {
            TextBoxScreen textBoxScreen;
            (textBoxScreen = new TextBoxScreen()).createTextBox(this.chatList.getSelectedTab().tabName);
            JGGCMidlet.showScreen(textBoxScreen.textBox);
            return;
         }

         AppScreen.showDefaultAlert("Błąd połączenia", "Musisz być połączony z serwerem Gadu-Gadu.", JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
      }

      // From here, every command other than the two close commands ends in a return, whether or
      // not it was handled.
      if (command != AppResources.closeScreenCommand && command != AppResources.closeDialogCommand) {
         if (command == AppResources.adCommand) {
            AppScreen.showAdvert(this.mainDisplay);
         }

         if (command == AppResources.openChatCommand) {
            if (!AppScreen.connectionBar.connected) {
               AppScreen.showDefaultAlert("Błąd połączenia", "Musisz być połączony z serwerem Gadu-Gadu.", JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
               return;
            }

            WrappedTextItem selectedItem = (WrappedTextItem)this.contactList.getSelectedItem();
            Contact contact = null;
            if (selectedItem != null) {
               contact = selectedItem.contact;
            }

            if (contact != null) {
               String uin = contact.descriptor;
               if (!this.chatList.selectTabByName(uin)) {
                  if (this.chatTabs.chatCount() >= AppResources.maxChats) {
                     AppScreen.showAlert("Informacja", "Maksymalna liczba rozmów (" + AppResources.maxChats + ") została przekroczona. Aby rozpocząć nową rozmowę zamknij jedną z aktualnie otwartych.", this.mainDisplay, false, AppResources.iconSmile, AppResources.okCommand, null, false);
                     return;
                  }

                  this.openChatWindow(contact.getDisplayName(), contact.descriptor, contact);
                  this.chatList.selectTab(this.chatList.tabs.size() - 1);
               }

               return;
            }

            return;
         }

         if (command.getLabel().equals("Delete")) {
            return;
         }

         return;
      }

      // Removes whichever tab is selected and closes the chat with that name; for a search tab the
      // name matches no chat.
      String tabName = this.chatList.getSelectedTab().tabName;
      this.chatList.removeSelectedTab();
      this.chatTabs.closeChat(tabName);
   }

   /**
    * Empties the map and the list and resets the selection; contactsLoaded is set false so the
    * next list reply is treated as a full load.
    */
   public final void clearContacts() {
      if (this.contactsByUin != null) {
         this.contactsByUin.clear();
      }

      if (this.contactList != null) {
         this.contactList.selectedIndex = 0;
         this.contactList.scrollOffset = 0;
         this.contactList.clear();
      }

      this.contactsLoaded = false;
   }

   /**
    * Stores the contact and inserts its main item in sorted order. The first contact also resets
    * the list items and loads labels into activeChat.
    */
   public final void addContact(String uin, Contact contact) {
      // the user's own entry shows the user's own status and description
      if (contact.uin.compareTo(AppState.ownUin) == 0) {
         contact.avatarPath = AppState.mobileAccessText;
         contact.status = AppState.statusCode;
      }

      this.contactsByUin.put(uin, contact);
      WrappedTextItem item = (WrappedTextItem)contact.getMainItem();
      this.contactList.insertSorted(item, contact);
      // Only the first insertion, when the map size becomes 1, triggers the reset and label load.
      if (this.contactsByUin.size() == 1) {
         this.contactList.resetItems();
         item.reload();
         this.activeChat.loadLabels(contact);
      }

      this.activeChat.initialized = false;
   }

   /**
    * Does nothing for an unknown key. Otherwise it removes the main item, moves the selection to
    * the first remaining item and then drops the map entry.
    */
   public final void removeContact(String uin) {
      if (!this.contactsByUin.containsKey(uin)) {
         return;
      }

      Contact contact = this.getContact(uin);
      this.contactList.remove(contact.getMainItem());
      // With the list empty, the selection and scroll position are left as they were.
      if (this.contactList.itemCount() > 0) {
         this.contactList.resetItems();
         WrappedTextItem firstItem = (WrappedTextItem)this.contactList.getItem(0);
         firstItem.reload();
         this.contactList.selectedIndex = 0;
         this.contactList.scrollOffset = 0;
      }

      // The map entry is removed last because getContact above still needs it.
      this.contactsByUin.remove(uin);
      this.activeChat.initialized = false;
   }

   /**
    * Replaces an entry by removing oldUin and adding under uin; passing the same key twice
    * refreshes an entry in place. formHidden stays true between the two steps.
    */
   public final void updateContact(String uin, String oldUin, Contact contact) {
      AppScreen.formHidden = true;
      this.removeContact(oldUin);
      // The cache is cleared so the re-added item is rebuilt from the contact's current fields.
      contact.clearCache();
      this.addContact(uin, contact);
      AppScreen.formHidden = false;
   }

   /**
    * Only result code 200 is treated as success; any other code logs and shows the login-failed
    * alert. When a disconnect was requested, the result is ignored and the connection is closed.
    */
   public final void onLoginResult(String message, TextSpan result) {
      if (!JGGCMidlet.disconnectRequested) {
         if (result.startIndex == 200) {
            AppState.loginInProgress = false;
            JGGCMidlet.connection.screen = null;
            // The session ID comes from the text of the result span.
            JGGCMidlet.connection.sessionId = result.text;
            JGGCMidlet.logger.logLine("[cm] wvconn");
            // Status 16 is replaced with 1 before the login is sent.
            if (AppState.statusCode == 16) {
               AppState.statusCode = 1;
            }

            // Set before sendLogin so the presence replies that follow are read as login results.
            this.loginAttempted = true;
            JGGCMidlet.connection.sendLogin(false);
            return;
         }

         JGGCMidlet.logger.logLine(new StringBuffer().append("[cm]: login fail: ").append(result.startIndex).append(", ").append(message).toString());
         AppScreen.createLoginFailedAlert();
         return;
      }

      JGGCMidlet.connection.disconnect();
   }

   /**
    * Appends the salt to the stored password, hashes the bytes with MD5, Base64-encodes the
    * 16-byte digest and sends it with the user name. Only the salt argument is used.
    */
   public final void sendPasswordHash(String unused, String unusedId, String salt, TextSpan result) {
      String userName = AppState.userName;
      String hashInput = AppState.userPassword;
      hashInput = hashInput + salt;
      Md5 md5 = new Md5();
      // getBytes uses the platform default encoding, so non-ASCII passwords hash according to the
      // device charset.
      hashInput = JGGCMidlet.base64Encode(md5.digest(hashInput.getBytes()));
      JGGCMidlet.connection.sendLoginHash(null, userName, hashInput);
   }

   /**
    * Handles one incoming message. Messages from the service entry are acknowledged and, while a
    * search is pending, parsed as search results. Any other sender's text goes into that sender's
    * chat tab, opening one if the cap allows.
    */
   public final void onDataReceived(String messageId, String sender, String text, TextSpan result) {
      // escaped semicolons are swapped for a placeholder so they survive splitting
      String unescaped = TextEscaper.replaceAll(text, "\\;", "\u0390");
      // Service messages return early, so they never reach the chat, sound or backoff code below.
      if (sender != null && sender.indexOf("wv:gg.kontakt.example") > -1) {
         JGGCMidlet.connection.acknowledge(messageId);
         if (searchDialog != null) {
            Vector lines = StringUtil.split(unescaped, "\n");
            // Resetting the pending message ID here happens before parsing, so it is cleared even
            // when no results are found.
            JGGCMidlet.connection.protocol.pendingMessageId = -1;
            int resultCount = 0;
            if (lines != null && lines.size() > 0) {
               // The first line is a header of key=value pairs separated by ';'. Values are
               // URL-decoded, and only the key count is read.
               Vector headerFields = StringUtil.split((String)lines.elementAt(0), ";");

               for(int i = 0; i < headerFields.size(); ++i) {
                  String field;
                  int separator;
                  if ((separator = (field = (String)headerFields.elementAt(i)).indexOf('=')) != -1) {
                     String key = field.substring(0, separator);
                     field = StringUtil.decodeUrl(field.substring(separator + 1));
                     if ("count".equals(key)) {
                        resultCount = StringUtil.toIntOrDefault(field);
                     }
                  }
               }
            }

            Vector found = new Vector();
            // A missing or unparsable count leaves zero, which shows the not-found alert.
            if (resultCount == 0) {
               AppScreen.showDefaultAlert("Szukaj", "Nie znaleziono żadnego kontaktu spełniającego podane kryteria. Spróbuj jeszcze raz według innych kryteriów.", searchDialog, false, AppResources.iconWarning, false);
               searchDialog = null;
            } else {
               for(int line = 1; line < Math.min(resultCount + 1, lines.size()); ++line) {
                  Vector fields = StringUtil.split((String)lines.elementAt(line), ";");
                  Contact contact = new Contact();
                  found.addElement(contact);

                  for(int column = 0; column < fields.size(); ++column) {
                     String raw;
                     String value = TextEscaper.unescape(raw = (String)fields.elementAt(column));
                     // Columns map by position to name, pseudo, region, age, UIN and status flags;
                     // any further columns are ignored.
                     switch(column) {
                     case 0:
                        contact.name = value;
                        break;
                     case 1:
                        contact.pseudo = value;
                        break;
                     case 2:
                        contact.region = value;
                        break;
                     case 3:
                        // the server sends the birth year; the age is shown
                        int birthYear;
                        // Calendar field 1 is Calendar.YEAR, so a birth year 30 less than the
                        // current year stores "30". A zero or unparsable year stores an empty
                        // string.
                        if ((birthYear = StringUtil.toIntOrDefault(value)) > 0) {
                           Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                           contact.city = "" + (calendar.get(1) - birthYear);
                        } else {
                           contact.city = "";
                        }
                        break;
                     case 4:
                        contact.uin = value;
                        // descriptor is the key form used for chats and contactsByUin.
                        contact.descriptor = JGGCMidlet.withGaduDomain(contact.uin);
                        break;
                     case 5:
                        int statusFlags;
                        // Flags of 16 or more set the description to a single space. The low four
                        // bits then choose the status, so flags 18 give 18 & 15 = 2 and status 2,
                        // and low bits 0 or 5 to 15 give 16.
                        if ((statusFlags = StringUtil.toIntOrDefault(value)) >= 16) {
                           contact.avatarPath = " ";
                        }

                        switch(statusFlags & 15) {
                        case 1:
                           contact.status = 16;
                           break;
                        case 2:
                           contact.status = 2;
                           break;
                        case 3:
                           contact.status = 4;
                           break;
                        case 4:
                           contact.status = 8;
                           break;
                        default:
                           contact.status = 16;
                        }
                        break;
                     default:
                        break;
                     }
                  }
               }

               // The result tab is shown even when fewer rows than the count arrived, using the
               // number of contacts actually built.
               this.showSearchResults(found.size(), found);
               searchDialog = null;
               JGGCMidlet.showScreen(this.mainDisplay);
            }
         }
         return;
      }

      int delivered;
      // delivered records whether the text reached a tab; only delivered messages are marked
      // unread and acknowledged.
      if (this.chatTabs.hasChat(sender)) {
         this.chatTabs.appendLine(unescaped, sender);
         delivered = 1;
      } else if (this.chatTabs.chatCount() >= AppResources.maxChats) {
         AppScreen.showAlert("Informacja", "Nadeszła nowa wiadomość, ale maksymalna liczba rozmów (" + AppResources.maxChats + ") została przekroczona. Aby odebrać wiadomość zamknij jedną z aktualnie otwartych zakładek.", JGGCMidlet.getCurrentScreen(), false, AppResources.iconSmile, AppResources.okCommand, null, false);
         delivered = 0;
      } else {
         Contact contact;
         if ((contact = this.getContact(sender)) == null) {
            // Unknown senders get a temporary contact with an empty name; it is not added to
            // contactsByUin.
            contact = new Contact("", sender);
         }

         this.openChatWindow(contact.getDisplayName(), sender, contact);
         this.chatTabs.appendLine(unescaped, sender);
         delivered = 1;
      }

      if (delivered != 0) {
         ((Tab)this.chatsByUin.get(sender)).unread = true;
         // The bar's controls are shown when the message arrived in a tab that is not selected, or
         // while another screen is on display.
         if (!this.chatList.getSelectedTab().tabName.equals(sender) || JGGCMidlet.getCurrentScreen() != this.mainDisplay) {
            AppScreen.connectionBar.showControls = true;
         }

         JGGCMidlet.connection.acknowledge(messageId);
         if (AppState.soundEnabled) {
            try {
               // Arguments are note, duration in milliseconds and volume; a media failure is
               // logged and the message is still handled.
               Manager.playTone(60, 500, 100);
            } catch (MediaException e) {
               JGGCMidlet.logger.logException(e);
            }
         }
      }

      // Runs for every non-service message, including one dropped at the chat cap.
      SyncThread.decreaseBackoff();
   }

   /**
    * Presence from the service entry drives the connection state and login outcome; presence from
    * anyone else updates a known contact or is buffered until the list loads.
    */
   public final void onPresenceChanged(String userId, int status, String description, String extra, TextSpan result) {
      if (userId != null && userId.indexOf("wv:gg.kontakt.example") > -1) {
         JGGCMidlet.logger.logLine(new StringBuffer().append("[cm] ggtr: ").append(status).toString());
         // Status 16 from the service entry marks the connection as down; any other status marks
         // it as up.
         if (status == 16) {
            // A pending search is failed first so its dialog gets an error alert.
            if (searchDialog != null) {
               (new TextSpan()).startIndex = -1;
               this.onSearchFailed(result);
            }

            AppScreen.connectionBar.connected = false;
            if (description != null && description.length() > 0) {
               // The error code is the text before the first '*'. When parsing fails errorCode
               // stays 0, so none of the numbered branches match.
               String codeText = description.substring(0, description.indexOf('*') > 0 ? description.indexOf('*') : description.length() - 1);
               int errorCode = 0;
               try {
                  errorCode = Integer.parseInt(codeText);
                  new StringBuffer().append("error code found: ").append(errorCode).toString();
               } catch (NumberFormatException e) {
                  new StringBuffer().append("no error code found: ").append(description).toString();
               }

               // Codes 801 and 803 raise an alert only during a login attempt. The alert carries
               // relogin, change-password, retry and exit commands, and loginAttempted is left
               // set.
               if (this.loginAttempted && errorCode == 801) {
                  JGGCMidlet.logger.logLine("[cm] inv pass");
                  AppScreen alert;
                  (alert = AppScreen.showAlert("Logowanie", "Nie udało się zalogować do serwera - podano błędne hasło Gadu-Gadu", JGGCMidlet.connection.screen, true, AppResources.iconWarning, AppResources.reloginCommand, AppResources.changePasswordCommand, true)).returnScreen = alert;
                  alert.addCommand(AppResources.retryCommand3);
                  alert.addCommand(AppResources.exitCommand2);
                  return;
               }

               if (this.loginAttempted && errorCode == 803) {
                  JGGCMidlet.logger.logLine("[cm] blocked acc");
                  AppScreen alert;
                  (alert = AppScreen.showAlert("Logowanie", "Nie udało się zalogować do serwera - Twoje konto zostało chwilowo zablokowane.", JGGCMidlet.connection.screen, true, AppResources.iconWarning, AppResources.reloginCommand, AppResources.changePasswordCommand, true)).returnScreen = alert;
                  alert.addCommand(AppResources.retryCommand3);
                  alert.addCommand(AppResources.exitCommand2);
                  return;
               }

               // Code 802 is handled whether or not a login is in progress; it clears the session
               // and offers a reconnect.
               if (errorCode == 802) {
                  Displayable previous;
                  // The contacts screen is not used as the return target, so the default screen is
                  // shown beneath the prompt instead.
                  if ((previous = JGGCMidlet.getSavedDisplayable()) == this.contactsScreen) {
                     previous = JGGCMidlet.defaultDisplayable;
                  }

                  AppScreen.showAlert("Błąd", "Rozłączono z serwerem.\n\n Czy chcesz ponownie nawiązać połączenie?", previous, true, AppResources.iconWarning, AppResources.cancelCommand4, AppResources.okCommand5, true);
                  JGGCMidlet.logger.logLine("[cm] dupl");
                  JGGCMidlet.connection.sessionId = "";
                  AppScreen.connectionBar.connected = false;
                  this.contactList.reloadContacts();
                  return;
               }
            }

            // During a login attempt, any other drop shows the unavailable alert and returns
            // before the list is reloaded.
            if (this.loginAttempted) {
               JGGCMidlet.logger.logLine(new StringBuffer().append("[cm] ggoffline: ").append(result.startIndex).append(", ").append(description).toString());
               AppScreen.showAlert("Logowanie", "Serwer Gadu-Gadu jest tymczasowo niedostępny.", JGGCMidlet.connection.screen, true, AppResources.iconWarning, AppResources.retryCommand3, AppResources.exitCommand2, true);
               return;
            }
         } else {
            // The first up-status after a login leaves the login screens, going to the status
            // screen when openDialogAfterLogin was set, and enables shortcuts.
            AppScreen.connectionBar.connected = true;
            if (this.loginAttempted) {
               this.loginAttempted = false;
               if (!this.openDialogAfterLogin) {
                  JGGCMidlet.showScreen(JGGCMidlet.defaultDisplayable);
               } else {
                  JGGCMidlet.showScreen(AppScreen.createStatusScreen(JGGCMidlet.defaultDisplayable));
               }

               this.openDialogAfterLogin = false;
               AppScreen.shortcutsEnabled = true;
            }

            // The list is requested on each up-status until one load succeeds.
            if (!this.contactsLoaded) {
               JGGCMidlet.connection.loadContacts();
            }

            if (!this.hasNotifiedOffline) {
               SyncThread.syncNow();
               this.hasNotifiedOffline = true;
            }
         }

         // The contact list is redrawn after every service presence that does not return early.
         this.contactList.reloadContacts();
         return;
      }

      Contact contact;
      // The known-contact path rebuilds the entry in place through updateContact with the same
      // key.
      if ((contact = this.getContact(userId)) != null) {
         contact.status = status;
         contact.avatarPath = description;
         this.updateContact(contact.descriptor, contact.descriptor, contact);
         this.activeChat.initialized = false;
         return;
      }

      // the list is not loaded yet; the presence is applied when it arrives
      this.pendingStatusByUin.put(userId, new Integer(status));
      if (description != null) {
         this.pendingDescriptionByUin.put(userId, description);
      }
   }

   /**
    * Passes the interval from the notification to the polling thread's dequeue; the other
    * arguments are not read.
    */
   public final void onNotify(String unused, String unusedId, TextSpan result, int interval) {
      JGGCMidlet.pollingThread.dequeue(interval);
   }

   /**
    * Handles three cases: the first full list load; a failed modification once loaded; and a
    * successful modification, which applies the pending add, update or delete and returns to the
    * main display.
    */
   public final void onContactsListReceived(Vector vector, String params, TextSpan endSpan) {
      if (!this.contactsLoaded) {
         // The first load succeeds only with a non-null list and code 200. Otherwise the session
         // is dropped, an alert is shown and the connection is closed.
         if (vector != null && endSpan.startIndex == 200) {
            this.listTooLong = false;
            Vector paramParts;
            // params holds '*'-separated key=value parts whose keys are not checked. For
            // "a=50*b=1" the limit becomes 50 and listTooLong becomes true.
            if (params != null && (paramParts = StringUtil.split(params, "*")) != null && paramParts.size() > 0) {
               Vector kv;
               if ((kv = StringUtil.split((String)paramParts.elementAt(0), "=")) != null && kv.size() > 1) {
                  this.contactLimit = StringUtil.toIntOrDefault(kv.elementAt(1));
               }

               if (paramParts.size() > 1 && (kv = StringUtil.split((String)paramParts.elementAt(1), "=")) != null && kv.size() > 1) {
                  this.listTooLong = StringUtil.toIntOrDefault(kv.elementAt(1)) == 1;
               }
            }

            // A zero, negative or unparsable limit falls back to 20.
            if (this.contactLimit < 1) {
               this.contactLimit = 20;
            }

            JGGCMidlet.logger.logLine(new StringBuffer().append("[cm] contacts retr: ").append(vector.size()).append(", ").append(this.contactLimit).append(", ").append(this.listTooLong).toString());
            // formHidden stays true while the list is cleared and refilled, and is reset once the
            // chat panels are refreshed.
            AppScreen.formHidden = true;
            this.clearContacts();
            if (vector != null) {
               // The cap counts raw entries, so a skipped service entry still uses up one of the
               // limit's slots.
               int count = Math.min(vector.size(), this.contactLimit);

               for(int i = 0; i < count; ++i) {
                  Hashtable entry;
                  String name = (String)(entry = (Hashtable)vector.elementAt(i)).get("Name");
                  String userId;
                  // The service entry is never added as a contact.
                  if (!(userId = (String)entry.get("UserID")).equals("wv:gg.kontakt.example")) {
                     Contact contact = new Contact(name, userId);
                     // Buffered presence from onPresenceChanged is copied onto the new contact,
                     // but the buffer entries are kept.
                     if (this.pendingStatusByUin.get(userId) != null) {
                        contact.status = ((Integer)this.pendingStatusByUin.get(userId)).intValue();
                     }

                     if (this.pendingDescriptionByUin.get(userId) != null) {
                        contact.avatarPath = (String)this.pendingDescriptionByUin.get(userId);
                     }

                     // Duplicate IDs in the reply keep the first occurrence.
                     if (this.contactsByUin.get(contact.descriptor) == null) {
                        this.addContact(contact.descriptor, contact);
                     }
                  }
               }

               this.contactsLoaded = true;
            }

            this.activeChat.initialized = false;
            this.contactList.activate();
            // The notice row carries a contact marked deleted, so the list holds an item with a
            // contact attached even though it is not a real entry.
            if (this.listTooLong) {
               Contact placeholder;
               (placeholder = new Contact()).markDeleted();
               WrappedTextItem notice;
               (notice = new WrappedTextItem(null, "Lista za długa (max. " + this.contactLimit + " kontaktów).", Styles.smallTextStyle)).contact = placeholder;
               this.contactList.append(notice);
               this.contactList.truncated = true;
            } else {
               this.contactList.truncated = false;
            }

            this.refreshChatPanels();
            AppScreen.formHidden = false;
            JGGCMidlet.offlineMode = false;
            return;
         }

         JGGCMidlet.connection.sessionId = "";
         AppScreen.connectionBar.connected = false;
         JGGCMidlet.logger.logLine(new StringBuffer().append("[cm] contacts retr failed: ").append(endSpan.startIndex).append(", ").append(endSpan.endIndex).toString());
         AppScreen.showDefaultAlert("Błąd", "Nie udało się pobrać listy kontaktów, spróbuj zalogować się ponownie.", JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, true);
         JGGCMidlet.connection.disconnect();
      } else if (endSpan.startIndex != 200) {
         JGGCMidlet.logger.logLine(new StringBuffer().append("[cm] contacts mod failed: ").append(endSpan.startIndex).toString());
         AppScreen.showDefaultAlert("Błąd", "Nie udało się wykonać operacji na liście kontaktów, spróbuj ponownie później.", JGGCMidlet.dataCache.mainDisplay, false, AppResources.iconWarning, false);
      } else {
         // A pending delete takes priority: it is applied and every pending field is cleared, even
         // when a pending contact was also set.
         if (this.pendingContact != null || this.pendingDeleteUin != null) {
            if (this.pendingDeleteUin != null) {
               this.removeContact(this.pendingDeleteUin);
               this.pendingDeleteUin = null;
               this.pendingTarget = null;
               this.pendingContact = null;
               JGGCMidlet.showScreen(JGGCMidlet.dataCache.mainDisplay);
               return;
            }

            this.pendingDeleteUin = null;
            // A non-null pendingTarget replaces the entry under that old key; otherwise the
            // contact is added as new.
            if (this.pendingTarget != null) {
               this.updateContact(this.pendingContact.descriptor, this.pendingTarget, this.pendingContact);
            } else {
               this.addContact(this.pendingContact.descriptor, this.pendingContact);
            }

            this.pendingTarget = null;
            this.pendingContact = null;
            this.refreshChatPanels();
         }

         JGGCMidlet.showScreen(JGGCMidlet.dataCache.mainDisplay);
      }

   }

   /**
    * Refreshes the title and headers of every tab whose name is a stored contact key, so open
    * chats show the current display name after a list load or edit.
    */
   private void refreshChatPanels() {
      for(int i = 0; i < this.chatList.tabs.size(); ++i) {
         Tab tab = (Tab)this.chatList.tabs.elementAt(i);
         if (this.contactsByUin.containsKey(tab.tabName)) {
            Contact contact = (Contact)this.contactsByUin.get(tab.tabName);
            tab.title = contact.getDisplayName();
            this.populateContactPanel(contact, tab);
         }
      }

   }

   /**
    * Alerts only when a return screen is set, and shows the alert over that screen.
    */
   public final void onContactsModFailed(TextSpan result) {
      if (this.returnScreen != null) {
         JGGCMidlet.logger.logLine(new StringBuffer().append("[cm] unable contacts mod: ").append(result.startIndex).toString());
         AppScreen.showDefaultAlert("Błąd", "Nie udało się wykonać operacji na liście kontaktów, spróbuj ponownie później.", this.returnScreen, false, AppResources.iconWarning, false);
      }

   }

   /**
    * Clears the session and connection flags, then chooses what to show: the status screen during
    * a reconnect, app shutdown on exit, a silent reload when the connection was logged in, the
    * login screen on a forced reset, an automatic reconnect on code 901, or a reconnect prompt.
    */
   public final synchronized void onDisconnected(TextSpan result) {
      JGGCMidlet.logger.logLine(new StringBuffer().append("[cm] disconn: ").append(result.startIndex).toString());
      // Must be computed before the next lines clear sessionId, wasConnected and the connected
      // flag, or the prompt would never be offered.
      boolean offerReconnect = AppState.statusCode != 16 && !StringUtil.isBlank(JGGCMidlet.connection.sessionId) && this.wasConnected && AppScreen.connectionBar.connected;
      this.wasConnected = false;
      JGGCMidlet.connection.sessionId = "";
      AppScreen.connectionBar.connected = false;
      searchDialog = null;
      if (reconnecting) {
         reconnecting = false;
         AppState.statusCode = 16;
         this.contactList.reloadContacts();
         JGGCMidlet.showScreen(AppScreen.createStatusScreen(JGGCMidlet.defaultDisplayable));
      } else if (JGGCMidlet.exitRequested) {
         JGGCMidlet.instance.destroyApp(false);
         JGGCMidlet.instance.notifyDestroyed();
      } else {
         // A connection that still reports loggedIn gets that flag cleared and only reloads the
         // list, with no alert.
         if (JGGCMidlet.connection.loggedIn) {
            JGGCMidlet.connection.loggedIn = false;
            this.contactList.reloadContacts();
            return;
         }

         if (JGGCMidlet.forceReset) {
            JGGCMidlet.forceReset = false;
            AppScreen loginScreen;
            JGGCMidlet.showScreen(loginScreen = AppScreen.createLoginScreen(JGGCMidlet.defaultDisplayable));
            return;
         }

         this.contactList.reloadContacts();
         // Code 901 reconnects at once with the stored user name and password, returning to the
         // saved screen afterwards.
         if (result.startIndex == 901) {
            JGGCMidlet.connection.screen = JGGCMidlet.getSavedDisplayable();
            JGGCMidlet.connection.login = AppState.userName;
            JGGCMidlet.connection.password = AppState.userPassword;
            JGGCMidlet.connection.connectToServer(JGGCMidlet.connection.listener);
            return;
         }

         // A prompt is shown only when a non-16 status was confirmed and the link was up with a
         // session just before the drop.
         if (offerReconnect) {
            Displayable previous;
            if ((previous = JGGCMidlet.getSavedDisplayable()) == this.contactsScreen) {
               previous = JGGCMidlet.defaultDisplayable;
            }

            AppScreen.showAlert("Błąd", "Rozłączono z serwerem.\n\n Czy chcesz ponownie nawiązać połączenie?", previous, true, AppResources.iconWarning, AppResources.cancelCommand4, AppResources.okCommand5, true);
            return;
         }
      }

   }

   /**
    * Unless an exit is in progress, only clears the session and the connected flag; during an exit
    * it marks the disconnect as requested and finishes the exit.
    */
   public final void onConnectionClosed(TextSpan result) {
      if (!JGGCMidlet.exitRequested) {
         JGGCMidlet.connection.sessionId = "";
         AppScreen.connectionBar.connected = false;
      } else {
         JGGCMidlet.disconnectRequested = true;
         JGGCMidlet.instance.handleExit();
      }
   }

   /**
    * Applies a pending status change. On code 200 the status and description are stored in
    * AppState and the user's own entry is rebuilt to show them. On failure an alert is shown only
    * with a return screen or no connection. The pending values are cleared in both cases.
    */
   public final void onStatusSet(TextSpan result) {
      if (this.pendingStatusIndex > 0 && !this.loginAttempted) {
         if (result.startIndex == 200) {
            AppState.statusCode = this.pendingStatusIndex;
            AppState.mobileAccessText = this.pendingStatusDescription;
            if (this.pendingStatusIndex > 0 && this.contactsScreen == JGGCMidlet.getSavedDisplayable()) {
               JGGCMidlet.showScreen(AppScreen.createStatusScreen(JGGCMidlet.defaultDisplayable));
            }

            // Every stored entry is checked, and any whose UIN equals the user's own is rebuilt,
            // so addContact applies the new status and description.
            Enumeration contacts = this.contactsByUin.elements();

            while(contacts.hasMoreElements()) {
               Contact contact;
               if ((contact = (Contact)contacts.nextElement()).uin.compareTo(AppState.ownUin) == 0) {
                  this.updateContact(contact.descriptor, contact.descriptor, contact);
               }
            }
         } else if (this.returnScreen != null || !AppScreen.connectionBar.connected) {
            AppScreen.showDefaultAlert("Błąd", "Nie udało się ustawić statusu, spróbuj ustawić status ponownie.", AppScreen.createStatusScreen(JGGCMidlet.defaultDisplayable), false, AppResources.iconWarning, false);
         }

         // Reset whether or not the change succeeded, so a later reply with no pending status
         // skips this block.
         this.pendingStatusIndex = 0;
         this.pendingStatusDescription = null;
      }

      // Either returns to the main screen once or records that a status was confirmed, which
      // onDisconnected uses when deciding on a reconnect prompt.
      if (pendingReturnToMain) {
         pendingReturnToMain = false;
         JGGCMidlet.showMainScreen();
      } else {
         this.wasConnected = true;
      }
   }

   /**
    * Always resets the protocol's pending message ID, but alerts and clears searchDialog only
    * while a search is pending.
    */
   public final void onSearchFailed(TextSpan result) {
      JGGCMidlet.connection.protocol.pendingMessageId = -1;
      if (searchDialog != null) {
         JGGCMidlet.logger.logLine(new StringBuffer().append("[cm] unable contacts search: ").append(result.startIndex).toString());
         AppScreen.showDefaultAlert("Błąd", "Nie udało się wykonać operacji wyszukiwania kontaktów, spróbuj ponownie później.", searchDialog, false, AppResources.iconWarning, false);
         searchDialog = null;
      }

   }
}
