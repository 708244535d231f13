/*
 * Runs one user's session with the Gadu-Gadu server through a ServerSession built from the given
 * controller and sender. Most requests carry the current sessionId and a fresh id from
 * nextTransactionId, and every request method catches IOException, logs it and returns normally.
 * Logging in takes several steps. resumeLogin stores the credentials in AppState and asks
 * updateChecker for the account. On success, onLoginResult calls login, which saves the main
 * record and requests the subscription state. When onSubscriptionError reports success, it calls
 * connectToServer, which moves login and password into AppState. The on* callbacks read success
 * from result.enabled, and most of them do nothing once JGGCMidlet.disconnectRequested is set.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GaduSession {
    /**
     * Stays null until set outside this class; after a successful poll in disconnect it becomes an
     * empty string.
     */
    public String sessionId = null;
    public ServerSession protocol;
    /**
     * login and password hold the credentials between login and connectToServer, which copies them
     * to AppState and nulls both; onSubscriptionError and onUinChanged test login for null.
     */
    public String login;
    public String password;
    /**
     * Fallback listener for connectToServer when it is called with null.
     */
    public CommandListener listener;
    /**
     * Return target for several failure alerts; set by login, startPasswordChange and
     * onUinChanged.
     */
    public Displayable screen;
    public boolean loggedIn = false;
    /**
     * pendingLogin and pendingPassword are set only by startPasswordChange and read by
     * onAccountChanged to log in again with the new password.
     */
    private String pendingPassword;
    private String pendingLogin;

    public GaduSession(ContactListController controller, RequestSender sender) {
        this.sessionId = null;
        this.protocol = new ServerSession(controller, sender);
    }

    /**
     * The status goes into the shared dataCache before sending, so a later sendLogin without
     * setStatus sends the same status again.
     */
    public final void setStatus(int statusIndex, String description, boolean force) {
        JGGCMidlet.dataCache.pendingStatusIndex = statusIndex;
        JGGCMidlet.dataCache.pendingStatusDescription = description;
        this.sendLogin(force);
    }

    public final void sendLogin(boolean force) {
        try {
            // An index of 0 is replaced by AppState.statusCode and AppState.mobileAccessText, and
            // the cache keeps the replacement for later calls.
            if (JGGCMidlet.dataCache.pendingStatusIndex == 0) {
                JGGCMidlet.dataCache.pendingStatusIndex = AppState.statusCode;
                JGGCMidlet.dataCache.pendingStatusDescription = AppState.mobileAccessText;
            }
            this.protocol.sendPresence(this.sessionId, this.protocol.nextTransactionId(), JGGCMidlet.dataCache.pendingStatusIndex, JGGCMidlet.dataCache.pendingStatusDescription, force);
        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
            e.printStackTrace();
        }
    }

    public final void loadContacts() {
        JGGCMidlet.logger.logLine("[cm] loading contacts");

        try {
            this.protocol.sendSubscribe(this.sessionId, this.protocol.nextTransactionId(), "eragg");
        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
            e.printStackTrace();
        }
    }

    public final void searchContacts(String name, String surname, String pseudo, String city, String minBirthYear, String maxBirthYear, String gender, String filter, String activeOnly, String maxCount) {
        // The id is taken once because it is both written into the query text and passed to
        // sendMessage, so both carry the same value.
        String transactionId = this.protocol.nextTransactionId();

        // Semicolon-separated key=value pairs; name, surname, pseudo and city pass through
        // TextEscaper.escape, while the birth years, gender, filter, activeOnly and maxCount are
        // appended as given.
        StringBuffer query;
        (query = new StringBuffer()).append("type=search;name=");
        query.append(TextEscaper.escape(name));
        query.append("");
        query.append(transactionId);
        query.append(";surname=");
        query.append(TextEscaper.escape(surname));
        query.append(";pseudo=");
        query.append(TextEscaper.escape(pseudo));
        query.append(";city=");
        query.append(TextEscaper.escape(city));
        query.append(";minbirthyear=");
        query.append(minBirthYear);
        query.append(";maxbirthyear=");
        query.append(maxBirthYear);
        query.append(";gender=");
        query.append(gender);
        query.append("");
        query.append(filter);
        query.append(";activeonly=");
        query.append(activeOnly);
        query.append(";maxcount=");
        query.append(maxCount);

        try {
            // Sent as a message from AppState.userName to a fixed recipient, with the numeric
            // arguments 2 and 0; changeStatus sends with 1 and 0.
            this.protocol.sendMessage(this.sessionId, transactionId, "wv:gg.kontakt.example", AppState.userName, query.toString(), 2, 0);
        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
            e.printStackTrace();
        }
    }

    public final void updateContact(String contactId, String nick) {
        try {
            // Sends the contact id with its nick through sendContactAdd.
            this.protocol.sendContactAdd(this.sessionId, this.protocol.nextTransactionId(), "eragg", contactId, nick);
        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
            e.printStackTrace();
        }
    }

    public final void deleteContact(String contactId) {
        try {
            // Sends only the contact id, through sendContactUpdate.
            this.protocol.sendContactUpdate(this.sessionId, this.protocol.nextTransactionId(), "eragg", contactId);
        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
            e.printStackTrace();
        }
    }

    public final void login(String userName, String userPassword, CommandListener commandListener) {
        // Ignored once a disconnect has been requested; otherwise the credentials go both into the
        // fields and into AppState.
        if (!JGGCMidlet.disconnectRequested) {
            JGGCMidlet.offlineMode = true;
            this.login = userName;
            this.password = userPassword;
            this.listener = commandListener;
            // Built over the currently saved displayable; later subscription alerts return to this
            // screen.
            this.screen = AppScreen.createLoginScreen(JGGCMidlet.getSavedDisplayable());
            AppState.userName = userName;
            AppState.userPassword = userPassword;

            try {
                // A failure to save is only printed, and the login continues to the subscription
                // request.
                ScreenStore.saveMainRecord();
            } catch (RecordStoreNotOpenException error) {
                RecordStoreNotOpenException cause = error;
                error.printStackTrace();
            } catch (RecordStoreException error) {
                RecordStoreException cause = error;
                error.printStackTrace();
            }

            // The wait screen is set as the contacts screen before the asynchronous request, so it
            // shows until a callback replaces it.
            JGGCMidlet.dataCache.contactsScreen = AppScreen.createWaitScreen("Pobieranie informacji o subskrypcjach...", commandListener);
            JGGCMidlet.instance.updateChecker.getSubsState();
        }
    }

    public final void logout(CommandListener commandListener) {
        this.loggedIn = false;
        // The wait screen replaces the contacts screen before the poll is sent, and it stays even
        // if sending fails.
        JGGCMidlet.dataCache.contactsScreen = AppScreen.createWaitScreen("Trwa wylogowywanie...", commandListener);

        try {
            this.protocol.sendPoll(this.sessionId, this.protocol.nextTransactionId());
        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
            e.printStackTrace();
        }
    }

    public final void disconnect() {
        this.loggedIn = true;

        try {
            this.protocol.sendPoll(this.sessionId, this.protocol.nextTransactionId());
            // Cleared only after the poll was sent; on IOException the old session id is kept.
            this.sessionId = "";
        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
            e.printStackTrace();
        }
    }

    public final void changeStatus(String from, String to, String text) {
        try {
            // Sends text as a message from `from` to `to`; TextBoxScreen uses this to deliver
            // typed text.
            this.protocol.sendMessage(this.sessionId, this.protocol.nextTransactionId(), to, from, text, 1, 0);
            // The sync backoff resets only when the send did not throw.
            SyncThread.resetBackoff();
        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
            e.printStackTrace();
        }
    }

    public final void acknowledge(String contactId) {
        try {
            // Sends the contact id through sendListRemove.
            this.protocol.sendListRemove(this.sessionId, this.protocol.nextTransactionId(), contactId);
        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
            e.printStackTrace();
        }
    }

    public final void refreshSession() {
        try {
            // Calls the protocol's sendLogin with the current session id; this differs from this
            // class's own sendLogin, which sends presence.
            this.protocol.sendLogin(this.sessionId, this.protocol.nextTransactionId());
        } catch (IOException e) {
            JGGCMidlet.logger.logException(e);
            e.printStackTrace();
        }
    }

    public final void resumeLogin(String userLogin, String userPassword, CommandListener commandListener) {
        JGGCMidlet.offlineMode = true;
        this.listener = commandListener;
        // The fields are cleared here and refilled by login when onLoginResult succeeds; the raw
        // credentials stay in AppState.
        this.login = null;
        this.password = null;

        AppState.login = userLogin;
        AppState.password = userPassword;
        AppState.ownUin = userLogin;
        // Only the encoded password goes to updateChecker.
        String encodedPassword = JGGCMidlet.encodeString(userPassword);
        JGGCMidlet.dataCache.contactsScreen = AppScreen.createWaitScreen(" Sprawdzanie konta Gadu-Gadu...", commandListener);
        JGGCMidlet.instance.updateChecker.giveWvAccount(userLogin, encodedPassword);
    }

    public final void onLoginResult(String userName, String userPassword, boolean remember, Bundle bundle, ListHolder result) {
        if (!JGGCMidlet.disconnectRequested) {
            if (!result.enabled) {
                // The failure alert returns to the saved screen, or to its returnScreen when that
                // screen is an AppScreen that has one.
                Displayable returnTo = JGGCMidlet.getSavedDisplayable();
                if (returnTo instanceof AppScreen) {
                    AppScreen current = (AppScreen) returnTo;
                    if (current.returnScreen != null) {
                        returnTo = current.returnScreen;
                    }
                }

                String message = " Nie udało się zalogować do Gadu-Gadu.";
                // code is checked for null before intValue; only code 208 adds the second sentence
                // to the message.
                if (result.code != null && result.code.intValue() == 208) {
                    message = message + " Podano niepoprawne dane konta. Podaj jeszcze raz prawidłowe dane.";
                }

                AppScreen alert = AppScreen.showAlert("Błąd sieciowy", message, returnTo, true, AppResources.iconWarning, AppResources.reloginCommand, AppResources.changePasswordCommand, true);
                alert.addCommand(AppResources.retryCommand3);
                alert.addCommand(AppResources.exitCommand2);
                JGGCMidlet.logger.logLine("[cm] err wvacc: " + result.items);
            } else {
                // On success the login is the user name plus a fixed domain suffix, and the
                // listener is the one stored by resumeLogin.
                this.login(userName + "@kontakt.example", userPassword, this.listener);
            }
        }
    }

    public final void onSubscriptionsLoaded(Vector names, Vector prices, Vector descriptions, Vector types, Bundle bundle, ListHolder result) {
        if (!JGGCMidlet.disconnectRequested) {
            if (!result.enabled) {
                AppScreen.showAlert("Błąd sieciowy",
                        "Wystąpił błąd podczas pobierania informacji o dostępnych subskrypcjach.\n\nKomunikator Gadu-Gadu nie może działać bez aktywnej subskrypcji. Czy chcesz spróbować ponownie?",
                        this.screen, true, AppResources.iconWarning, AppResources.retryCommand, AppResources.exitCommand2, true);
                JGGCMidlet.logger.logLine("[cm] err subs: " + result.items);
            } else {
                int trialIndex = -1;

                // Finds the first entry whose type parses to 1; entries that fail to parse are
                // skipped by the empty catch. For example, types ["2","x","1","1"] gives
                // trialIndex 2.
                for (int index = 0; index < types.size(); index++) {
                    try {
                        if (Integer.parseInt((String) types.elementAt(index)) == 1) {
                            trialIndex = index;
                            break;
                        }
                    } catch (Exception e) {
                    }
                }

                // The four vectors are parallel by index; with no trial they are passed on as they
                // are.
                Vector shownNames = names;
                Vector shownPrices = prices;
                Vector shownDescriptions = descriptions;
                Vector shownTypes = types;
                // a trial subscription, when offered, is the only one listed
                if (trialIndex > -1) {
                    JGGCMidlet.logger.logLine("[subs] trial");
                    shownNames = new Vector();
                    shownPrices = new Vector();
                    shownDescriptions = new Vector();
                    shownTypes = new Vector();
                    shownNames.addElement(names.elementAt(trialIndex));
                    shownPrices.addElement(prices.elementAt(trialIndex));
                    shownDescriptions.addElement(descriptions.elementAt(trialIndex));
                    shownTypes.addElement(types.elementAt(trialIndex));
                }

                AppScreen subscriptionMenu;
                JGGCMidlet.showScreen(subscriptionMenu = AppScreen.createSubscriptionMenu(shownNames, shownPrices, shownDescriptions, shownTypes));
            }
        }
    }

    public final void onSubscriptionError(Bundle bundle, ListHolder result) {
        if (!JGGCMidlet.disconnectRequested) {
            String message = null;
            if (!result.enabled) {
                // result.code is checked for null first. Codes 206 and 207 set a non-null message,
                // so they get a dismissable alert returning to screen. Any other failure sets
                // disconnectRequested and shows an exit-only alert, after which the guarded
                // callbacks do nothing.
                if (result.code != null && result.code.intValue() == 206) {
                    message = "";
                } else if (result.code != null && result.code.intValue() == 207) {
                    message = "";
                }

                if (message == null) {
                    JGGCMidlet.disconnectRequested = true;
                    AppScreen.showAlert("Błąd sieciowy",
                            "",
                            null, false, AppResources.iconWarning, AppResources.exitCommand2, null, true);
                    JGGCMidlet.logger.logLine("[cm] err bsub: " + result.items);
                } else {
                    AppScreen.showAlert("Błąd sieciowy", message, this.screen, false, AppResources.iconWarning, AppResources.okCommand4, null, true);
                }
            } else if (this.login != null) {
                this.connectToServer(null);
            } else {
                this.login = AppState.userName;
                this.password = AppState.userPassword;
                this.connectToServer(null);
            }
        }
    }

    public final void onVersionChecked(int minVersion, int latestVersion, String downloadUrl, Bundle bundle, ListHolder result) {
        if (!JGGCMidlet.disconnectRequested) {
            String appVersion;
            // MIDlet-Version comes from the application descriptor. The checks run in order: a
            // failed result or any negative version is fatal, a minimum above the current version
            // forces an update, a newer latest version offers one, and otherwise the app
            // reconnects. With current 5: min 6 means required; min 4 with latest 6 means
            // optional; min 4 with latest 5 means reconnect.
            int currentVersion = StringUtil.parseVersion(appVersion = JGGCMidlet.instance.getAppProperty("MIDlet-Version"));
            JGGCMidlet.logger.logLine("" + currentVersion + ", min: " + minVersion + "" + latestVersion);
            if (!result.enabled || minVersion < 0 || latestVersion < 0) {
                JGGCMidlet.disconnectRequested = true;
                AppScreen.showAlert("Błąd sieciowy",
                        "",
                        JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, AppResources.exitCommand2, null, true);
                JGGCMidlet.logger.logLine("[cm] err wersja: " + result.items);
            } else if (minVersion > currentVersion) {
                AppScreen requiredUpdate;
                (requiredUpdate = AppScreen.showAlert("Aktualizacja",
                        "",
                        JGGCMidlet.getSavedDisplayable(), true, AppResources.iconWarning, AppResources.nextCommand4, AppResources.cancelCommand5, false)).items = new Vector();
                requiredUpdate.items.addElement(downloadUrl);
                requiredUpdate.items.addElement(AppResources.cancelCommand5);
            } else if (latestVersion > currentVersion) {
                AppScreen optionalUpdate;
                (optionalUpdate = AppScreen.showAlert("Aktualizacja",
                        " Jest już nowsza wersja komunikatora Gadu-Gadu. Proponujemy pobranie nowej wersji.",
                        JGGCMidlet.getSavedDisplayable(), true, AppResources.iconWarning, AppResources.nextCommand4, AppResources.cancelCommand6, false)).items = new Vector();
                optionalUpdate.items.addElement(downloadUrl);
                optionalUpdate.items.addElement(AppResources.cancelCommand6);
            } else {
                JGGCMidlet.instance.reconnect(true);
            }
        }
    }

    public final void onBannerLoaded(String encodedImage, int kind, String target, String caption, Bundle bundle, ListHolder result) {
        // Unlike the other callbacks, this one does not check disconnectRequested; it acts only on
        // success with a non-blank image string.
        if (result.enabled) {
            if (StringUtil.isBlank(encodedImage)) {
                return;
            }

            try {
                byte[] encodedBytes = encodedImage.getBytes();
                // The string reference is dropped and garbage collected before decoding, to make
                // room for the decoded array.
                encodedImage = null;
                MemoryUtil.collectGarbage();
                byte[] imageData = JGGCMidlet.base64Decode(encodedBytes);
                JGGCMidlet.logger.logLine("[b] size: " + imageData.length);
                ByteArrayInputStream stream;
                Image image = DeviceProfile.loadImageFromStream(stream = new ByteArrayInputStream(imageData));
                Banner banner;
                // Replaces the shared banner as soon as the image decodes, drawn in the empty
                // style.
                AppScreen.banner = banner = new Banner(image, kind, target, caption, Styles.emptyStyle);
                // saved with the new banner's texts and action, once its image has decoded
                AppState.bannerImage = imageData;

                try {
                    ScreenStore.saveImageAndState();
                } catch (RecordStoreException error) {
                    RecordStoreException cause = error;
                    error.printStackTrace();
                }

                // The bytes are released again after the save, and needsLayout is set so screens
                // lay out around the new banner.
                AppState.bannerImage = null;
                encodedImage = null;
                MemoryUtil.collectGarbage();
                AppScreen.needsLayout = true;
                JGGCMidlet.logger.logLine("[cm] got banner");
            } catch (IOException e) {
                JGGCMidlet.logger.logLine("" + e.getClass().getName() + ": " + e.getMessage());
            } catch (RuntimeException e) {
                JGGCMidlet.logger.logLine("" + e.getClass().getName() + ": " + e.getMessage());
            } catch (OutOfMemoryError e) {
                JGGCMidlet.logger.logLine("" + (encodedImage != null ? encodedImage.length() : -1));
                MemoryUtil.collectGarbage();
            }
        }
    }

    public final void onAccountChanged(Bundle bundle, ListHolder result) {
        if (!JGGCMidlet.disconnectRequested) {
            if (!result.enabled) {
                AppScreen alert = AppScreen.showAlert("",
                        " Zmiana hasła nie powiodła się. Spróbuj jeszcze raz. Sprawdź, czy podane dane są prawidłowe.",
                        this.screen, false, AppResources.iconWarning, AppResources.reloginCommand, AppResources.changePasswordCommand, false);
                alert.addCommand(AppResources.retryCommand3);
                alert.addCommand(AppResources.exitCommand2);
                JGGCMidlet.logger.logLine("" + result.items);
            } else {
                // On success, logs in again with the login and new password saved by
                // startPasswordChange, using the MIDlet as listener.
                this.resumeLogin(this.pendingLogin, this.pendingPassword, JGGCMidlet.instance);
            }
        }
    }

    public final void onUinChanged(String value, int code, String message, Bundle bundle, ListHolder result) {
        if (!JGGCMidlet.disconnectRequested) {
            if (!result.enabled) {
                AppScreen.showAlert("Błąd sieciowy",
                        "",
                        this.screen, true, AppResources.iconWarning, AppResources.retryCommand2, AppResources.cancelCommand8, true);
                JGGCMidlet.logger.logLine("[cm] err subst: " + result.items);
            } else {
                // A null value, a value that fails to parse, or a value below 1 leads to the
                // maintenance alert. For example, "0" gives 0 and null gives -1.
                long number = -1L;
                if (value != null) {
                    try {
                        number = Long.parseLong(value);
                    } catch (NumberFormatException e) {
                    }
                }

                if (number < 1L) {
                    this.screen = JGGCMidlet.getSavedDisplayable();
                    this.showMaintenance(this.listener);
                    return;
                }

                // Connects only while credentials are still held; otherwise nothing further
                // happens.
                if (this.login != null) {
                    this.connectToServer(null);
                }
            }
        }
    }

    public final void connectToServer(CommandListener commandListener) {
        // A null listener falls back to the stored one, which is also cleared at the end of a
        // successful call.
        if (commandListener == null) {
            commandListener = this.listener;
        }

        if (!JGGCMidlet.disconnectRequested) {
            try {
                SyncThread.resetBackoff();
                JGGCMidlet.offlineMode = true;
                JGGCMidlet.dataCache.contactsScreen = AppScreen.createWaitScreen("Łączenie z serwerem Gadu-Gadu...", commandListener);
                // Cached contacts are cleared and the list is reloaded before connecting, and the
                // selector is marked uninitialized; the cast requires contactsPanel.screen to be a
                // T9Selector.
                JGGCMidlet.dataCache.clearContacts();
                JGGCMidlet.dataCache.contactList.clear();
                JGGCMidlet.dataCache.contactList.reloadContacts();
                ((T9Selector) JGGCMidlet.dataCache.contactsPanel.screen).initialized = false;
                WrappedTextItem placeholder = new WrappedTextItem(null, "Nie pobrano jeszcze listy kontaktów.", Styles.smallTextStyle);
                // Shows a placeholder text item until a contact list arrives.
                JGGCMidlet.dataCache.contactList.append(placeholder);
                // The credentials move to AppState only after the nick request was sent; on
                // IOException the method returns with login, password and listener still set, so a
                // retry can reuse them.
                this.protocol.sendNickRequest(this.protocol.nextTransactionId(), this.login, "");
                AppState.userName = this.login;
                AppState.userPassword = this.password;
                this.login = null;
                this.password = null;
                this.listener = null;
            } catch (IOException e) {
                JGGCMidlet.logger.logException(e);
                return;
            }
        }
    }

    public final void sendLoginHash(CommandListener commandListener, String userLogin, String newPassword) {
        if (!JGGCMidlet.disconnectRequested) {
            try {
                // Sends the login and new password through sendStatusRequest without a session id.
                this.protocol.sendStatusRequest(this.protocol.nextTransactionId(), userLogin, newPassword);
            } catch (IOException e) {
                JGGCMidlet.logger.logException(e);
            }
        }
    }

    public final void showMaintenance(CommandListener commandListener) {
        this.listener = commandListener;
        // Sets the shared awaitingReply flag before showing an alert over the saved screen with
        // exit and OK commands.
        JGGCMidlet.awaitingReply = true;
        AppScreen.showAlert("",
                "",
                JGGCMidlet.getSavedDisplayable(), true, AppResources.iconWarning, AppResources.exitCommand2, AppResources.okCommand4, false);
    }

    public final void startPasswordChange(String userLogin, String oldPassword, String newPassword, Displayable returnScreen) {
        // The return screen and the new credentials are kept for onAccountChanged, which logs in
        // again only if the change succeeds.
        this.screen = returnScreen;
        this.pendingLogin = userLogin;
        this.pendingPassword = newPassword;
        String encodedOld = JGGCMidlet.encodeString(oldPassword);
        String encodedNew = JGGCMidlet.encodeString(newPassword);
        JGGCMidlet.showingDialog = true;
        JGGCMidlet.dataCache.contactsScreen = AppScreen.createWaitScreen(" Trwa zmiana hasła...", JGGCMidlet.instance);
        // Note the argument order: the encoded new password comes before the encoded old one.
        JGGCMidlet.instance.updateChecker.setGgPass(userLogin, encodedNew, encodedOld);
    }
}
