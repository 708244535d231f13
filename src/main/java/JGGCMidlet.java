/*
 * Runs the MIDlet's lifecycle and holds the app's global state in static fields. On first start,
 * startApp resets state, sizes limits to the device, opens the record store, loads resources and
 * builds the UI; it then shows a first-run alert or starts the services and an update check. On
 * resume it only forces a redraw and resumes the request sender. showScreen saves each screen it
 * shows, while showTransientScreen locks its screen until showScreen or restoreSavedScreen clears
 * the lock. commandAction routes dialog commands by checking flags in order, and destroyApp logs
 * out before stopping the workers and closing the store; the class also carries base-64 codecs and
 * a reversible byte-scrambling string encoding.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class JGGCMidlet extends MIDlet implements CommandListener {

    /**
     * Assigned in initState, and every screen helper below dereferences it, so none of them may
     * run before startApp.
     */
    public static Display display = null;
    /**
     * The last screen shown through showScreen, after null has been mapped to the main menu;
     * showTransientScreen never updates it, so restoreSavedScreen always returns to a
     * non-transient screen.
     */
    private static Displayable savedDisplayable;
    /**
     * True while a transient screen is up; showTransientScreen refuses to replace a locked screen,
     * and showScreen, restoreSavedScreen and commandAction clear it.
     */
    public static boolean screenLocked = false;

    public static GaduSession connection = null;

    public ApiClient updateChecker;
    public static ContactListController dataCache = null;
    /**
     * Set in the constructor so static code such as showMainScreen and reconnect can pass the
     * midlet itself as a command listener.
     */
    public static JGGCMidlet instance = null;

    /**
     * Set by pauseApp; startApp reads it to tell a resume from the first start, and clears it in
     * both cases.
     */
    public boolean paused = false;
    /**
     * Set when the user confirms quitting; the next call to commandAction, for example after the
     * logout started on Yes, destroys the app before doing anything else.
     */
    public static boolean exitRequested = false;
    /**
     * When true, handleExit quits at once with no confirmation dialog.
     */
    public static boolean disconnectRequested = false;
    // services
    public static Transport transport;
    public static SmsSender smsSender;

    // ui
    public static Displayable defaultDisplayable;
    public static LogScreen logger;
    public static RequestSender sessionManager;
    public static PollingThread pollingThread;
    public static SyncThread timerThread;

    public static boolean forceReset = false;
    public static boolean awaitingReply = false;
    public static boolean offlineMode = false;
    public static boolean showingDialog = false;
    public static boolean subscriptionPending = false;

    /**
     * Collects record-store error text during startup; it is written to the log once, after the
     * logger exists.
     */
    public static String statusLog = "";

    /**
     * Shows the given screen (or the default one when null) and remembers it.
     */
    public static final void showScreen(Displayable screen) {

        // update the old screen
        if (display.getCurrent() instanceof AppScreen) {
            ((AppScreen) display.getCurrent()).currentForm.update();
        }

        // A null argument means going back to the main menu built in initUi.
        if (screen == null) {
            screen = defaultDisplayable;
        }

        // update the new screen's items
        if (screen instanceof AppScreen) {
            ((AppScreen) screen).refreshMenu();
        }

        // force screen update when screen is set
        AppScreen.needsRepaint = true;
        // These flags are static, so they apply to whichever AppScreen is painted next.
        AppScreen.needsLayout = true;

        display.setCurrent(screen);
        // Saved only after setCurrent, and the lock is released in every case, even if a transient
        // screen was showing.
        savedDisplayable = screen;

        screenLocked = false;

    }

    /**
     * Shows a transient screen and locks it until it is released.
     */
    public static final void showTransientScreen(Displayable displayable) {

        // update the old screen
        if (display.getCurrent() instanceof AppScreen) {
            ((AppScreen) display.getCurrent()).currentForm.update();
        }

        // update the new screen's items
        if (displayable instanceof AppScreen) {
            ((AppScreen) displayable).refreshMenu();
        }

        // don't replace a screen that is already locked
        if (screenLocked) {
            // A locked screen stays up, but the old screen's update and the new screen's menu
            // refresh above have already run.
            return;
        }        

        display.setCurrent(displayable);

        // force screen update
        AppScreen.needsRepaint = true;
        AppScreen.needsLayout = true;

        // The saved screen is left unchanged, so restoreSavedScreen can return to the screen that
        // was showing before this one.
        screenLocked = true;

    }

    /**
     * Returns the screen last set by showScreen.
     */
    public static final Displayable getSavedDisplayable() {
        return savedDisplayable;
    }

    /**
     * Returns the screen currently shown.
     */
    public static final Displayable getCurrentScreen() {
        return display.getCurrent();
    }

    /**
     * Shows the saved screen again and unlocks screen changes.
     */
    public static final void restoreSavedScreen() {
        display.setCurrent(savedDisplayable);
        screenLocked = false;
    }

    /**
     * Returns the current screen's height.
     */
    public static final int getScreenHeight() {
        return display.getCurrent().getHeight();
    }

    /**
     * Returns the current screen's width.
     */
    public static final int getScreenWidth() {
        return display.getCurrent().getWidth();
    }

    public JGGCMidlet() {
        instance = this;
    }

    public final void startApp() {

        // Runs before the paused check, so styles see a valid Display on resume as well as on
        // first start.
        Styles.display = Display.getDisplay(this);

        if (!paused) {
            // start the front-end

            this.initState();

            // detect platform and memory
            DeviceProfile.detectPlatform();

            // On devices reported as low on memory, at most 5 chats are allowed.
            if (DeviceProfile.isLowMemory()) {
                AppResources.maxChats = 5;
            }

            
            // Record-store failures do not stop startup; the more specific RMS exceptions are
            // subclasses of RecordStoreException, so they must be caught first.
            try {

                // open or create the record store
                ScreenStore.initialize();

            } catch (RecordStoreFullException e) {
                statusLog += "[jm]: rsfe " + e.getMessage();
            } catch (RecordStoreNotFoundException e) {
                statusLog += "[jm]: rsnfe " + e.getMessage();
            } catch (RecordStoreException e) {
                statusLog += e.getMessage();
            }

            // load images and fonts
            this.initStorage();

            // show splash screen
            final ProgressScreen splash = new ProgressScreen(
                AppResources.splashPath, getSavedDisplayable(), true, Styles.emptyStyle);

            // The logger can be used here because initState created it at the start of this
            // branch.
            logger.logLine("[j] platforma: " + DeviceProfile.platform + ", " + DeviceProfile.cachedTotalMemory + ", " + DeviceProfile.cachedFreeMemory);
            logger.logLine("[sminfo] stat " + statusLog);

            // initialize UI (screens)
            this.initUi();

            // On first run only the informational alert is shown, so startApp does not start the
            // services or the update check.
            try {
                if (AppState.firstRun) {
                    AppScreen.showAlert("Informacja",
                            " Komunikator Gadu-Gadu został uruchomiony po raz pierwszy.\n\n" +
                            "Aby się zalogować, musisz podać dane istniejącego konta Gadu-Gadu. " +
                            "Ten komunikator nie umożliwia stworzenia nowego konta.\n\n"
                            + "Uwaga: połączenia komunikatora z Internetem są bezpłatne "
                            + "(z wyjątkiem reklam i połączeń w roamingu), ale musisz mieć aktywną subskrypcję "
                            + "aby z niego korzystać.", 
                            getSavedDisplayable(), false, AppResources.iconSmile, AppResources.okCommand3, null, false);
                } else {
                    this.startUpdateCheck();
                }
            } catch (SecurityException e) {
                // The flag makes a later handleExit quit without asking, and the alert's commands
                // are routed back to commandAction.
                disconnectRequested = true;
                AppScreen thisIsDumb = AppScreen.showAlert("", "", null, false, AppResources.iconWarning, AppResources.exitCommand2, null, true);
                thisIsDumb.setCommandListener(this);
            }


        } else { // if the app is being resumed
            // On resume nothing is rebuilt; the screens are only forced to relayout and repaint.
            AppScreen.needsLayout = true;
            AppScreen.needsRepaint = true;
            if (sessionManager != null) {
                sessionManager.resume();
            }
        }
        // Cleared in both branches, so the next startApp after a pause is treated as a resume.
        paused = false;
    }

    /**
     * Initialize variables necessary for the first launch.
     */
    private void initState() {
        // Resets every global flag so that a fresh start does not inherit values left in the
        // static fields.
        display = Display.getDisplay(this);
        logger = new LogScreen();
        AppScreen.banner = null;
        AppScreen.connectionBar = null;
        disconnectRequested = false;
        forceReset = false;
        exitRequested = false;
        offlineMode = false;
        awaitingReply = false;
        showingDialog = false;
        savedDisplayable = null;
        screenLocked = false;
        connection = null;
        // host:port of the servers, when the descriptor names one
        AppState.serverHost = getAppProperty("JGGC-Server");
    }

    /**
     * Starts the services and the update check.
     */
    public final void startUpdateCheck() {
        // The services must be created first, because ApiClient receives the connection and
        // sessionManager they build; dataCache must already exist too, which initUi guarantees in
        // startApp.
        initServices();
        dataCache.contactsScreen = AppScreen.createWaitScreen("Pobieranie informacji o wersjach aplikacji...", this);
        updateChecker = new ApiClient(connection, sessionManager);
        updateChecker.askNewVer();
    }

    private void initStorage() {
        AppResources.loadImages();
        FontLoader.forResource("");
    }

    private void initUi() {

        defaultDisplayable = AppScreen.createMainMenu();
        // Created after the main menu and emptied right away, before any session can add contacts
        // to it.
        dataCache = new ContactListController();
        dataCache.clearContacts();

    }

    private void initServices() {
        sessionManager = new RequestSender();
        // sessionManager is created on the line above because GaduSession takes it, together with
        // dataCache, at construction.
        connection = new GaduSession(dataCache, sessionManager);
        timerThread = new SyncThread();
        pollingThread = new PollingThread();
        transport = new Transport();
        // smsSender refers to the transport's own sms field, so both names point to the same
        // object.
        smsSender = transport.sms;
        // The threads are started only after all service objects exist, so none of them can
        // observe a null field.
        timerThread.start();
        pollingThread.start();
        transport.start();
    }

    /**
     * Called when the midlet is paused.
     */
    public final void pauseApp() {
        paused = true;
    }

    /**
     * Called when the midlet is being closed. Disconnects, stops the
     * services and closes the record store.
     */
    public final void destroyApp(boolean unconditional) {

        // disconnect before the services are stopped
        showMainScreen();

        // Each service is checked for null, because destroyApp can run before initServices has
        // been called, for example on the first-run path.
        if (pollingThread != null) {
            pollingThread.shutdown();
        }
        if (timerThread != null) {
            timerThread.shutdown();
        }
        if (sessionManager != null) {
            sessionManager.shutdown();
        }
        if (transport != null) {
            transport.stop();
        }
        // Clearing the fields makes a second destroyApp call skip the shutdown calls.
        pollingThread = null;
        timerThread = null;
        sessionManager = null;
        transport = null;
        
        // close RMS
        try {
            // Errors while saving and closing the store are ignored, so shutdown always goes on to
            // collect garbage.
            ScreenStore.saveAndClose();
        } catch (RecordStoreNotOpenException recordStoreNotOpenException) {
        } catch (RecordStoreException ex) {
        }

        MemoryUtil.collectGarbage();
    }
    
    public final void handleExit() {
        // Quits directly: destroyApp logs out and stops the services, then the platform is told
        // the app has ended.
        if (disconnectRequested) {
            destroyApp(false);
            notifyDestroyed();
            connection.sessionId = "";
            AppScreen.connectionBar.connected = false;
            return;
        }
        // Otherwise a No/Yes dialog is shown that returns to the current screen, and commandAction
        // handles the choice: No goes back, Yes exits.
        AppScreen showQuitDialog = AppScreen.showAlert(
                "",
                "",
                this.getCurrentScreen(),
                true,
                AppResources.iconWarning,
                AppResources.noCommand,
                AppResources.yesCommand, false);
        showQuitDialog.setCommandListener(this);
    }

    /**
     * Disconnects the midlet's own session.
     */
    public static final void showMainScreen() {
        disconnectAndClear(instance);
    }      

    /**
     * Disconnects from server if a session is open and clears the
     * pending status data.
     */
    public static final void disconnectAndClear(CommandListener listener) {
        // Logs out only when a session id is present, and the listener passed in receives the
        // logout's commands.
        if (connection != null && !StringUtil.isBlank(connection.sessionId)) {
            logger.logLine("[cm] force disconnected");
            connection.logout(listener);
        }
        // The pending status and description maps are cleared even when no session was open.
        dataCache.pendingStatusByUin.clear();
        dataCache.pendingDescriptionByUin.clear();
    }

    /**
     * Decodes base-64 data, skipping characters outside the alphabet.
     * @throws IOException
     */
    public static final byte[] base64Decode(byte[] data) throws IOException {

        // Builds the standard base-64 alphabet, then a 128-entry reverse table that maps each
        // ASCII code to its 6-bit value or to -1.
        byte[] alphabet = new byte[64];
        int[] reverse = new int[128];
        int i;
        for (i = 0; i < 26; ++i) {
            alphabet[i] = (byte) ('A' + i);
        }
        for (i = 0; i < 26; ++i) {
            alphabet[26 + i] = (byte) ('a' + i);
        }
        for (i = 0; i < 10; ++i) {
            alphabet[52 + i] = (byte) ('0' + i);
        }
        alphabet[62] = '+';
        alphabet[63] = '/';
        for (i = 0; i < 128; ++i) {
            reverse[i] = -1;
        }
        for (i = 0; i < 64; ++i) {
            // Every alphabet byte is below 128, so it can index the reverse table directly.
            reverse[alphabet[i]] = i;
        }
        int outputByte = 0;
        int bitCount = 0;
        int thirdByte = 0;
        int charCount = 0;
        int decodedCharCount = 0;
        int dataLength;

        for (dataLength = data.length; dataLength % 4 == 0; ++dataLength);
        byte[] dataDecoded = new byte[(dataLength * 3) / 4];
        for (i = 0; i < data.length; i++) {

            byte dataChar;
            int currentChar;
            // dataChar is a signed byte, so the >= 0 test drops non-ASCII bytes; characters
            // outside the alphabet, such as '=' or line breaks, are skipped without advancing
            // charCount.
            if (((dataChar = data[i]) >= 0) && (dataChar < 128) && ((currentChar = reverse[dataChar]) != -1)) {
                // charCount mod 4 gives this character's slot in its quartet, and its 6 bits are
                // split across three output bytes. For "TWFu", T=19 and W=22 give
                // (19<<2)|(22>>4)=77 'M'; W and F=5 give 96|1=97 'a'; F and u=46 give 64|46=110
                // 'n'.
                if (charCount % 4 == 0) {
                    outputByte = currentChar << 2;
                } else if (charCount % 4 == 1) {
                    outputByte |= currentChar >> 4;
                    bitCount = (currentChar & 0x0F) << 4;
                } else if (charCount % 4 == 2) {
                    bitCount |= currentChar >> 2;
                    thirdByte = (currentChar & 0x03) << 6;
                } else {
                    thirdByte |= currentChar;
                }
                ++charCount;
                if (charCount % 4 == 0) {
                    dataDecoded[decodedCharCount++] = (byte) outputByte;
                    dataDecoded[decodedCharCount++] = (byte) bitCount;
                    dataDecoded[decodedCharCount++] = (byte) thirdByte;
                }
            }
        }
        // A leftover of 3 characters yields 2 bytes and a leftover of 2 yields 1; a single
        // leftover character yields nothing.
        if (charCount % 4 == 3) {
            dataDecoded[decodedCharCount++] = (byte) outputByte;
            dataDecoded[decodedCharCount++] = (byte) bitCount;
        } else if (charCount % 4 == 2) {
            dataDecoded[decodedCharCount++] = (byte) outputByte;
        }
        // The output is trimmed to the number of bytes actually decoded.
        final byte[] result = new byte[decodedCharCount];
        System.arraycopy(dataDecoded, 0, result, 0, decodedCharCount);
        return result;
    }

    /**
     * Encodes a byte array to a base-64 string.
     * @param byte array
     * @return encoded string
     */
    public static final String base64Encode(byte[] array) {
        // Index 64 is '=', the padding character, used for missing input bytes.
        final char[] CHAR_MAP = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
        // Four output characters per started group of three bytes; for example 5 bytes give
        // (7/3)*4 = 8 characters.
        char[] rv = new char[(array.length + 2) / 3 * 4];
        int idx = 0;
        int i = 0;

        while (i < array.length) {
            final int i0 = 0xff & array[i++];
            final int i1, i2;
            int hasOne = 0;
            int hasTwo = 0;
            if (i < array.length) {
                i1 = 0xff & array[i++];
                hasOne = 1;
            }
            else i1 = 0;

            // The three bytes form a 24-bit group, and absent bytes count as zero.
            int ix = i0 << 8 | i1;

            if (i < array.length) {
                i2 = 0xff & array[i++];
                hasTwo = 1;
            }
            else i2 = 0;

            ix = (ix << 8) | i2;

            // Characters are filled from the last one backward, 6 bits at a time. For the single
            // byte 0x4D: T, Q, then '=' twice, because hasOne and hasTwo are both 0.
            rv[idx + 3] = CHAR_MAP[hasTwo != 0 ? (ix & 0x3f) : 64];
            ix >>= 6;
            rv[idx + 2] = CHAR_MAP[hasOne != 0 ? (ix & 0x3f) : 64];
            ix >>= 6;
            rv[idx + 1] = CHAR_MAP[ix & 0x3f];
            ix >>= 6;
            rv[idx] = CHAR_MAP[ix & 0x3f];
            idx += 4;
        }
        return new String(rv);
    }

    /**
     * Szyfruje: inverts the UTF-8 bytes, adds 13 to each and
     * base-64 encodes the result.
     */
    public static final String encodeString(String s) {

        byte[] alphabet = new byte[64];

        for (int i3 = 0; i3 < 26; i3++) {
            alphabet[i3] = (byte) ('A' + i3);
        }
        for (int i4 = 0; i4 < 26; i4++) {
            alphabet[26 + i4] = (byte) ('a' + i4);
        }
        for (int i5 = 0; i5 < 10; i5++) {
            alphabet[52 + i5] = (byte) ('0' + i5);
        }
        alphabet[62] = '+';
        alphabet[63] = '/';
        byte[] c = null;
        try {
            // Falls back to the platform default encoding if UTF-8 is not supported.
            c = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logger.logLine("");
            c = s.getBytes();
        }

        System.out.println(c.length);
        final int[] unsigned = new int[c.length];

        for (int i = 0; i < c.length; i++) {
            // XOR with all ones is a bitwise NOT, then 13 is added with byte wraparound; 'A'
            // (0x41) becomes -66, then -53, stored as 203.
            c[i] ^= 0xffffffff;
            c[i] += 0xd;
            // The value is moved into the range 0..255 so the right shifts below never bring in
            // sign bits.
            if (c[i] < 0) {
                unsigned[i] = c[i] + 256;
            } else {
                unsigned[i] = c[i];
            }
        }
        int lineLength = 0;
        int padding = 0;
        int index = 0;

        String ret = "";

        // padding counts the bytes missing from the current group, and the loop ends after the
        // first group that reaches past the end. With 3 input bytes, one full group is written;
        // the next group has padding 3 and is dropped, so empty input returns "".
        while (padding == 0) {
            int b1, b2, b3;

            if (index >= unsigned.length) {
                padding++;
                b1 = 0;
            } else {
                b1 = unsigned[index];
            }
            if ((index + 1) >= unsigned.length) {
                padding++;
                b2 = 0;
            } else {
                b2 = unsigned[index + 1];
            }
            if ((index + 2) >= unsigned.length) {
                padding++;
                b3 = 0;
            } else {
                b3 = unsigned[index + 2];
            }
            index += 3;

            // The 24 bits are split into four 6-bit alphabet indices.
            int c1 = b1 >> 2;
            int c2 = ((0x3 & b1) << 4) | (b2 >> 4);
            int c3 = ((0xf & b2) << 2) | (b3 >> 6);
            int c4 = b3 & 0x3f;
            byte c11 = alphabet[c1];
            byte c22 = alphabet[c2];
            byte c33 = alphabet[c3];
            byte c44 = alphabet[c4];

            if (lineLength == 76) {
                lineLength = 0;
                ret = new StringBuffer().append(ret).append("").toString();
            }

            // One missing byte replaces the last character with '=', and two missing bytes replace
            // the last two; 1 input byte gives "xx==".
            if (padding >= 1) {
                c44 = '=';
            }
            if (padding == 2) {
                c33 = '=';
            }
            if (padding < 3) {
                ret = new StringBuffer().append(ret).append("").append(
                        (char) c11).append((char) c22).append((char) c33).append((char) c44).toString();
            }
            lineLength += 4;
        }

        return ret;

    }

    /**
     * Base-64 decodes a string and reverses the byte changes made by encodeString.
     * @throws IOException
     */
    public static final String decodeString(String s) throws IOException {

        // Decodes like base64Decode, but reads through a stream and collects output in a
        // ByteArrayOutputStream, so no buffer size is computed in advance.
        byte[] alphabet = new byte[64];
        int[] reverse = new int[128];

        for (int i = 0; i < 26; ++i) {
            alphabet[i] = (byte) ('A' + i);
        }

        for (int i2 = 0; i2 < 26; i2++) {
            alphabet[26 + i2] = (byte) ('a' + i2);
        }
        for (int i3 = 0; i3 < 10; i3++) {
            alphabet[52 + i3] = (byte) ('0' + i3);
        }
        alphabet[62] = '+';
        alphabet[63] = '/';
        for (int i4 = 0; i4 < 128; i4++) {
            reverse[i4] = -1;
        }
        for (int i5 = 0; i5 < 64; i5++) {
            reverse[alphabet[i5]] = i5;
        }
        int ch_int = 0;
        int outputByte = 0;
        int decodedCharCount = 0;
        int thirdByte = 0;
        int currentChar = 0;
        int w = 0;

        // The default encoding is enough here, because only ASCII characters map to alphabet
        // values.
        final byte[] dataBytes = s.getBytes();
        final InputStream buffer = new ByteArrayInputStream(dataBytes);
        final ByteArrayOutputStream data2 = new ByteArrayOutputStream();
        while (true) {
            // At end of stream read returns -1, which fails the >= 0 test, so nothing is decoded;
            // the check below then ends the loop.
            if (((ch_int = buffer.read()) >= 0) && (ch_int < 128) && ((currentChar = reverse[ch_int]) != -1)) {
                if (w % 4 == 0) {
                    outputByte = currentChar << 2;
                } else if (w % 4 == 1) {
                    outputByte |= currentChar >> 4;
                    decodedCharCount = (currentChar & 0x0F) << 4;
                } else if (w % 4 == 2) {
                    decodedCharCount |= currentChar >> 2;
                    thirdByte = (currentChar & 0x03) << 6;
                } else {
                    thirdByte |= currentChar;
                }
                ++w;
                if (w % 4 == 0) {
                    data2.write(outputByte);
                    data2.write(decodedCharCount);
                    data2.write(thirdByte);
                }
            }
            if (ch_int == -1) {
                break;
            }
        }
        if (w % 4 == 3) {
            data2.write(outputByte);
            data2.write(decodedCharCount);
        } else if (w % 4 == 2) {
            data2.write(outputByte);
        }
        data2.close();
        final byte[] finalcoded = data2.toByteArray();
        // Undoes encodeString in reverse order, subtracting 13 and then inverting: 203 as a byte
        // is -53, minus 13 gives -66, and inverting gives 65, which is 'A'.
        for (int i6 = 0; i6 < finalcoded.length; i6++) {
            finalcoded[i6] -= 13;
            finalcoded[i6] ^= 0xffffffff;
        }
        String ret = "";
        try {
            // The restored bytes are read as UTF-8, matching the encoding used by encodeString.
            ret = new String(finalcoded, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logger.logLine("");
            ret = new String(finalcoded);
        }
        return ret;
    }

    /**
     * Appends the contact domain to a user number.
     * @param uin user number
     * @return contact address
     */
    public static final String withGaduDomain(String uin) {
        String domain = "chat.example";
        // For example uin "123" gives "123@" followed by the fixed domain.
        return new StringBuffer().append("").append(uin).append("@").append(domain).toString();
    }
    
    /**
     * Handles all commands, including ones that result in destroying the app.
     */
    public final void commandAction(Command command, Displayable screen) {

        // Every command first cancels whatever request the request sender has in progress.
        sessionManager.cancelActive();

        // Set earlier by Yes; the command that arrives after logout completes the exit here.
        if (exitRequested) {
            destroyApp(false);
            notifyDestroyed();
            return;
        }

        // go back on No
        if (command == AppResources.noCommand) {
            // The screen is cast to AppScreen; returnScreen is the screen passed to showAlert,
            // which is the current screen when the dialog comes from handleExit.
            showScreen(((AppScreen) screen).returnScreen);
            return;
        }

        // exit on yes
        if (command == AppResources.yesCommand) {
            exitRequested = true;
            // With an open session, exit is deferred: logout reports back through this listener,
            // and the exitRequested check above then finishes.
            if (!StringUtil.isNullOrEmpty(connection.sessionId)) {
                // request disconnection and wait
                connection.logout(this);
                return;
            }

            destroyApp(false);
            notifyDestroyed();
            return;
        }

        // other commands close the current dialog
        disconnectRequested = true;
        // Any other command sets disconnectRequested; each special case below clears it again
        // before returning, so only the final generic alert leaves it set for handleExit.
        screenLocked = false;

        // The flags are checked in this order, and the first one that is set decides which dialog
        // comes next.
        if (awaitingReply) {
            connection.showMaintenance(this);
            disconnectRequested = false;
            return;
        }
        
        if (showingDialog) {
            showScreen(AppScreen.createChangePasswordScreen(connection.screen));
            disconnectRequested = false;
            return;
        }

        // The flag is cleared after the login-failed alert, so a second command does not show that
        // alert again.
        if (offlineMode) {
            AppScreen.createLoginFailedAlert();
            offlineMode = false;
            disconnectRequested = false;
            return;
        }

        AppScreen thisIsDumb2 = AppScreen.showAlert("", "", null, false, AppResources.iconWarning, AppResources.exitCommand2, null, true);

    }

    /**
     * Logs in with the saved session or the saved credentials,
     * or shows the login screen when neither is available.
     */
    public final void reconnect(boolean isSession) {

        // Set before any login attempt, so that a command arriving afterwards makes commandAction
        // show the login-failed alert.
        offlineMode = true;

        // Saved session credentials are tried first when isSession is true; otherwise the saved
        // login and password are used, and instance is the same object as this.
        if (isSession && !StringUtil.isBlank(AppState.userName) && !StringUtil.isBlank(AppState.userPassword)) {
            connection.login(AppState.userName, AppState.userPassword, this);
        } else if (!StringUtil.isBlank(AppState.login) && !StringUtil.isBlank(AppState.password)) {
            connection.resumeLogin(AppState.login, AppState.password, instance);
        } else {
            // With no usable credentials, the login screen is shown, built with the saved screen.
            showScreen(AppScreen.createLoginScreen(getSavedDisplayable()));
        }
    }
}
