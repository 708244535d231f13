import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet the way the emulator does (MicroEmulator's Headless, with the built JAD) and
 * drives it by its keys; reads what the current screen shows.
 */
public abstract class MidletHarness {
    static JGGCMidlet midlet;
    static StandIns standIns;

    /** Starts the stand-ins on the port the JAD names (JGGC-Server). */
    static void startStandIns() throws Exception {
        standIns = new StandIns().start(18080);
    }

    /** Keys of the multi-tap keypad, as TextInputItem cycles them. */
    private static final String[] KEYPAD = {" 0", ".,!?:/@_-+1", "abcąćĄĆ2", "defęĘ3", "ghi4", "jklłŁ5",
            "mnońóŃÓ6", "pqrsśŚ7", "tuv8", "wxyzźżŹŻ9"};

    /**
     * Types lower-case text into the focused field with multi-tap; RIGHT commits a letter before
     * the next one on the same key. Digits go straight in when the field is in its 123 mode.
     */
    static void type(final String text, boolean digitsOnly) throws Exception {
        // A row may be a Panel nesting the field; following first down reaches the InputItem.
        BaseElement row = list().getSelectedItem();
        while (row instanceof Panel) {
            row = ((Panel) row).first;
        }
        final InputItem field = (InputItem) row;
        int last = -1;
        for (char c : text.toCharArray()) {
            if (digitsOnly) {
                keys(String.valueOf(c));
                continue;
            }
            // Each character must be on a key of KEYPAD; any other runs the index past the table
            // and throws ArrayIndexOutOfBoundsException.
            int key = 0;
            while (KEYPAD[key].indexOf(c) < 0) {
                key++;
            }
            // Two letters on the same key in a row would otherwise cycle one letter. For "ab": 2,
            // RIGHT, 2, 2.
            if (key == last) {
                press(ButtonName.RIGHT);
            }
            // A character at position p of its key takes p + 1 presses: 'c' is at 2 on key 2, so
            // three presses of "2".
            for (int i = 0; i <= KEYPAD[key].indexOf(c); i++) {
                keys(String.valueOf((char) ('0' + key)));
            }
            last = key;
        }
        // Commits the last letter, which otherwise stays pending and missing from getText.
        press(ButtonName.RIGHT);
        // endsWith rather than equals, as the field may already hold earlier text.
        waitUntil("typed " + text, () -> field.getText() != null && field.getText().endsWith(text));
    }

    static void startMidlet() throws Exception {
        freshStatics();
        startMidlet(null);
    }

    /**
     * On a phone each start of the MIDlet is a new process. Tests start it in one JVM, so the
     * static fields of these classes are set back to the values a fresh load gives them.
     */
    static void freshStatics() throws Exception {
        // The test classes are left out, so the fresh loader sees only the MIDlet's classes.
        List<URL> urls = new ArrayList<URL>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.endsWith("test-classes")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        // The parent is the system loader's parent, so these classes are loaded anew and their
        // static initialisers run again instead of being shared.
        URLClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        for (String name : new String[] {"AppState", "Tab", "AppScreen", "ContactListController", "JGGCMidlet"}) {
            for (Field f : Class.forName(name, true, fresh).getDeclaredFields()) {
                // Final fields cannot be set and are the same on every load anyway.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    Object value = f.get(null);
                    // Only nulls, strings and primitives are copied back; other objects are left
                    // as they are, so a static holding one is not reset.
                    if (value == null || value instanceof String || f.getType().isPrimitive()) {
                        Field own = Class.forName(name).getDeclaredField(f.getName());
                        own.setAccessible(true);
                        own.set(null, value);
                    }
                }
            }
        }
        fresh.close();
    }

    /**
     * Starts the MIDlet as Headless.main does; a record store kept from an earlier start makes it
     * a restart. Further emulator options (a device size) may follow.
     */
    static void startMidlet(RecordStoreManager kept, String... options) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // With an in-memory record store nothing outlives the JVM's emulator, so a restart has to
        // hand in the kept manager.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--quiet",
                "--appclassloader", "system", "--propertiesjad", "target/JGGCMidlet.jad"));
        params.addAll(Arrays.asList(options));
        // The MIDlet's class name goes after all options.
        params.add("JGGCMidlet");
        // Headless keeps its emulator in a private field, read here by reflection.
        Common emulator = (Common) field(new Headless(), "emulator");
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (kept != null) {
            // Set before initMIDlet so the MIDlet's first reads find the kept store.
            emulator.setRecordStoreManager(kept);
        }
        emulator.initMIDlet(true);
        midlet = (JGGCMidlet) MIDletBridge.getCurrentMIDlet();
        // soft keys and the emulator's menu act on the MIDlet of the calling thread's context
        MIDletBridge.setThreadMIDletContext(MIDletBridge.getMIDletContext(midlet));
    }

    /** From the first-run notice (or the update check) to a filled-in login screen. */
    static void toLoginScreen() throws Exception {
        // The notice appears only when no account is saved; otherwise the login screen comes next.
        if (shown().contains("po raz pierwszy")) {
            choose("Ok");
        }
        waitForText("Numer GG");
        waitPainted();
    }

    /** Waits until the current screen's list has been painted; it ignores keys until then. */
    static void waitPainted() throws Exception {
        // painted is a private field of the list, read by reflection.
        waitUntil("a painted screen", () -> current() instanceof AppScreen
                && Boolean.TRUE.equals(field(list(), "painted")));
    }

    /** The list of the current screen: its form, or the selected tab's list. */
    static FocusPanel list() {
        Object form = ((AppScreen) current()).currentForm;
        if (form instanceof ChatTabbedForm) {
            // On a tabbed form the keys act on the selected tab's menu.
            form = ((ChatTabbedForm) form).getSelectedTab().screen.menu;
        }
        return (FocusPanel) form;
    }

    /** Types the number and password on the login screen and chooses Zaloguj. */
    static void logIn(final String number, final String password) throws Exception {
        toLoginScreen();
        type(number, true);
        down();
        type(password, false);
        // The login form's items: 0 is the number, 1 the password.
        final java.util.Vector<?> fields = ((AppScreen) current()).items;
        waitUntil("the typed fields", () -> number.equals(((InputItem) fields.elementAt(0)).getText())
                && password.equals(((InputItem) fields.elementAt(1)).getText()));
        choose("Zaloguj");
    }

    /** Logs in with a subscription given and waits for the connected main menu. */
    static void logInConnected(String number, String password) throws Exception {
        standIns.giveSubscription(number);
        logIn(number, password);
        // Both must hold: the bar connected and the main menu showing.
        waitUntil("connected", () -> AppScreen.connectionBar.connected && current() == JGGCMidlet.defaultDisplayable);
    }

    /** The labels of the commands of the current screen, each followed by ';'. */
    static String commands() {
        StringBuilder out = new StringBuilder();
        for (Object c : commandsOf(current())) {
            // The ';' after each label keeps labels apart in the joined text.
            out.append(((Command) c).getLabel()).append(';');
        }
        return out.toString();
    }

    /** The text of the selected row of the current screen's list. */
    static String selected() {
        StringBuilder out = new StringBuilder();
        collect(list().getSelectedItem(), out, 0);
        return out.toString();
    }

    /** Moves the selection of the current list one row down. */
    static void down() throws Exception {
        move(ButtonName.DOWN);
    }

    private static void move(ButtonName key) throws Exception {
        final int before = list().selectedIndex;
        // -2 moves the selection down and -1 up, as select also uses them.
        int code = key == ButtonName.DOWN ? -2 : -1;
        display().keyPressed(code);
        display().keyReleased(code);
        waitUntil("the next row", () -> list().selectedIndex != before);
    }

    /**
     * Moves along the current list to the row that shows this text: down, then back up. The list
     * may reset its selection meanwhile (a contact's status changes), so it keeps trying.
     */
    static void select(final String text) throws Exception {
        waitPainted();
        boolean down = true;
        // Gives up after 15 s with the screen and list state in the message.
        for (long end = System.currentTimeMillis() + 15000; !selected().contains(text); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no row " + text + " in: " + shown() + state());
            }
            // Goes down until the last row, then up until row 0, then down again. With 3 rows at
            // index 2 it turns up.
            down = down ? list().selectedIndex < list().items.length - 1 : list().selectedIndex == 0;
            int code = down ? -2 : -1;
            display().keyPressed(code);
            display().keyReleased(code);
            // Gives the list time to apply the key before the row is read again.
            Thread.sleep(150);
        }
    }

    /** Chooses a row of the main menu. */
    static void menu(String row) throws Exception {
        waitUntil("the main menu", () -> current() == JGGCMidlet.defaultDisplayable);
        select(row);
        choose("Wybierz");
    }

    /** Closes the MIDlet as the emulator does when its window closes, and the stand-ins. */
    @After
    public void closeMidlet() throws Exception {
        try {
            // A MIDlet that already exited has cleared pollingThread and is not destroyed twice.
            if (JGGCMidlet.pollingThread != null) {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            }
        } finally {
            if (standIns != null) {
                standIns.stop();
                standIns = null;
            }
        }
        // the next start listens for wake-ups on the same port: give this one's a moment to close
        // (another program may hold it; the MIDlet then polls without wake-ups)
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end;) {
            try {
                // Binding succeeds only once the port is free; at most 3 s are spent trying.
                new java.net.DatagramSocket(56735).close();
                break;
            } catch (java.net.SocketException e) {
                Thread.sleep(50);
            }
        }
    }

    /**
     * Ends the MIDlet as a phone ends a killed process: nothing saved, its listeners and threads
     * gone. Returns its record store for the next start.
     */
    static RecordStoreManager kill() throws Exception {
        // The store is taken before anything stops, as the next start needs it.
        RecordStoreManager kept = recordStore();
        // With no transport nothing was started, so there are no threads to stop.
        if (JGGCMidlet.transport != null) {
            JGGCMidlet.transport.stop();
            JGGCMidlet.pollingThread.shutdown();
            JGGCMidlet.timerThread.shutdown();
            JGGCMidlet.sessionManager.shutdown();
        }
        return kept;
    }

    static RecordStoreManager recordStore() {
        return MIDletBridge.getMicroEmulator().getRecordStoreManager();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a button of the device, as a key of the window does. */
    static void press(ButtonName name) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getFunctionalName() == name) {
                // A button press carries no character here.
                im.buttonPressed(b, (char) 0);
                im.buttonReleased(b, (char) 0);
                return;
            }
        }
        throw new AssertionError("no button " + name);
    }

    /** Types keys such as "#963#" or digits on the keypad. */
    static void keys(String chars) {
        for (int i = 0; i < chars.length(); i++) {
            display().keyPressed(chars.charAt(i));
            display().keyReleased(chars.charAt(i));
        }
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, 15000, condition);
    }

    static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // holds turns a ClassCastException or NullPointerException into false, so a screen
        // half-way through a change only means "not yet".
        while (!Boolean.TRUE.equals(holds(condition))) {
            if (System.currentTimeMillis() > end) {
                String screen;
                try {
                    // Describing the screen may itself fail mid-change; the timeout is still
                    // reported.
                    screen = shown() + state();
                } catch (RuntimeException e) {
                    screen = "(no screen)";
                }
                throw new AssertionError("timed out waiting for " + what + "; screen shows: " + screen);
            }
            Thread.sleep(20);
        }
    }

    static String state() {
        try {
            FocusPanel l = list();
            return "[menuOpen=" + AppScreen.menuOpen + " active=" + l.active + " visible=" + l.visible + " truncated="
                    + l.truncated + " selected=" + l.selectedIndex + "/" + l.items.length + " commands=" + commands() + "]";
        } catch (RuntimeException e) {
            return "[" + current() + " commands=" + commands() + "]";
        }
    }

    /** A condition read while the screen is still changing may fail to apply: that's a "no". */
    private static Boolean holds(Callable<Boolean> condition) throws Exception {
        // Only these two exceptions count as "no"; any other fails the wait at once.
        try {
            return condition.call();
        } catch (ClassCastException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }

    static void waitForText(final String text) throws Exception {
        waitUntil("\"" + text + "\"", () -> shown().contains(text));
    }

    /** The texts the current screen shows, in order, one per line. */
    static String shown() {
        StringBuilder out = new StringBuilder();
        collect(current(), out, 0);
        return out.toString();
    }

    private static void collect(Object o, StringBuilder out, int depth) {
        // The depth limit stops the walk on fields that lead back to an earlier object.
        if (o == null || depth > 12) {
            return;
        }
        if (o instanceof WrappedTextItem) {
            // sourceText is used when set; otherwise the item's own text.
            Object source = field(o, "sourceText");
            out.append(source != null ? source : ((TextItem) o).text).append('\n');
        } else if (o instanceof TextItem) {
            out.append(((TextItem) o).text).append('\n');
        } else if (o instanceof javax.microedition.lcdui.TextBox) {
            out.append(((javax.microedition.lcdui.TextBox) o).getString()).append('\n');
        } else if (o instanceof javax.microedition.lcdui.Form) {
            javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) o;
            for (int i = 0; i < f.size(); i++) {
                // Every item of a Form is cast to StringItem, so a Form with any other item throws
                // here.
                out.append(((javax.microedition.lcdui.StringItem) f.get(i)).getText()).append('\n');
            }
        } else if (o instanceof ChatTabbedForm) {
            ChatTabbedForm form = (ChatTabbedForm) o;
            for (int i = 0; i < form.tabs.size(); i++) {
                out.append("[tab] ").append(((Tab) form.tabs.elementAt(i)).title).append('\n');
            }
            if (form.getSelectedTab() != null) {
                collect(form.getSelectedTab().screen, out, depth + 1);
                collect(form.getSelectedTab().screen.menu, out, depth + 1);
            }
        } else {
            // Only these field names are followed, and only into arrays and BaseElements; other
            // values are skipped.
            for (String name : new String[] {"currentForm", "message", "items", "first", "second", "third",
                    "titleLabel", "label", "primaryLabel", "secondaryLabel", "dateLabel", "copyrightLabel"}) {
                Object child = field(o, name);
                if (child instanceof Object[]) {
                    for (Object c : (Object[]) child) {
                        collect(c, out, depth + 1);
                    }
                } else if (child instanceof BaseElement) {
                    collect(child, out, depth + 1);
                }
            }
        }
    }

    static Object field(Object o, String name) {
        // Walks up the superclasses; a name found on none gives null rather than an error.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** The soft key that carries a command with this label, or null. */
    static J2SEButton softKey(String label) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (o instanceof SoftButton) {
                Command c = ((SoftButton) o).getCommand();
                if (c != null && c.getLabel().equals(label)) {
                    return (J2SEButton) o;
                }
            }
        }
        return null;
    }

    /**
     * Chooses a command of the current screen: with its soft key when it has one; a command in
     * the emulator's "Menu" list is handed to the screen as that list's Select does (the list is a
     * single one shared by all the emulator's starts in one JVM, and it changes under a test).
     */
    static void choose(final String label) throws Exception {
        // the soft keys follow the screen's commands a moment after they change: wait until they
        // have stood still for a while
        String before = null;
        // Waits for two equal readings 300 ms apart, at most 5 s, then carries on either way.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
            String now = current() + commands();
            if (now.equals(before)) {
                break;
            }
            before = now;
            Thread.sleep(300);
        }
        // Either a soft key carries the label or the screen has the command.
        waitUntil("command " + label, () -> softKey(label) != null || hasCommand(current(), label));
        J2SEButton key = softKey(label);
        if (key != null) {
            J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
            im.buttonPressed(key, (char) 0);
            im.buttonReleased(key, (char) 0);
            return;
        }
        Displayable screen = current();
        for (Object c : commandsOf(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                // Goes straight to the screen's listener, bypassing the emulator's shared Menu
                // list.
                display().commandAction((Command) c, screen);
                return;
            }
        }
    }

    private static boolean hasCommand(Displayable screen, String label) {
        for (Object c : commandsOf(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    static Vector<?> commandsOf(Displayable screen) {
        // getCommands copies the screen's list by index: when the MIDlet changes that list during
        // the copy, it throws, and the copy is taken again
        for (int tries = 1;; tries++) {
            // Up to 10 tries; the tenth failure fails the test.
            try {
                // getCommands is not public, hence reflection.
                Method m = Displayable.class.getDeclaredMethod("getCommands");
                m.setAccessible(true);
                return (Vector<?>) m.invoke(screen);
            } catch (InvocationTargetException e) {
                if (tries == 10) {
                    throw new AssertionError(e);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
