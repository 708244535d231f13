import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the MIDlet the way the emulator does (MicroEmulator's Headless, with the built JAD) and
 * drives it by its keys; reads what the current screen shows.
 */
public abstract class MidletHarness {
    static JGGCMidlet midlet;

    static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--quiet", "--appclassloader", "system",
                "--propertiesjad", "target/JGGCMidlet.jad", "JGGCMidlet"});
        midlet = (JGGCMidlet) MIDletBridge.getCurrentMIDlet();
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
        long end = System.currentTimeMillis() + 15000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; screen shows: " + shown());
            }
            Thread.sleep(20);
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
        if (o == null || depth > 12) {
            return;
        }
        if (o instanceof WrappedTextItem) {
            Object source = field(o, "text2");
            out.append(source != null ? source : ((TextItem) o).text).append('\n');
        } else if (o instanceof TextItem) {
            out.append(((TextItem) o).text).append('\n');
        } else if (o instanceof javax.microedition.lcdui.TextBox) {
            out.append(((javax.microedition.lcdui.TextBox) o).getString()).append('\n');
        } else if (o instanceof javax.microedition.lcdui.Form) {
            javax.microedition.lcdui.Form f = (javax.microedition.lcdui.Form) o;
            for (int i = 0; i < f.size(); i++) {
                out.append(((javax.microedition.lcdui.StringItem) f.get(i)).getText()).append('\n');
            }
        } else if (o instanceof ChatTabbedForm) {
            ChatTabbedForm form = (ChatTabbedForm) o;
            for (int i = 0; i < form.tabs.size(); i++) {
                out.append("[tab] ").append(((AppState2) form.tabs.elementAt(i)).lastError).append('\n');
            }
            if (form.getSelectedTab() != null) {
                collect(form.getSelectedTab().screen.menu, out, depth + 1);
            }
        } else {
            for (String name : new String[] {"currentForm", "message", "items", "first", "second", "third",
                    "titleLabel", "label", "primaryLabel", "secondaryLabel"}) {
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
     * Chooses a command of the current screen with the soft keys: its own soft key, or the
     * emulator's Menu list, moved through with DOWN and taken with Select.
     */
    static void choose(final String label) throws Exception {
        waitUntil("command " + label, () -> softKey(label) != null || softKey("Menu") != null
                && hasCommand(current(), label));
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton key = softKey(label);
        if (key == null) {
            key = softKey("Menu");
            im.buttonPressed(key, (char) 0);
            im.buttonReleased(key, (char) 0);
            waitUntil("the menu", () -> current() instanceof List);
            List menu = (List) current();
            int index = 0;
            while (!menu.getString(index).equals(label)) {
                index++;
            }
            for (int i = 0; i < index; i++) {
                press(ButtonName.DOWN);
            }
            waitUntil("menu row " + label, () -> menu.getSelectedIndex() == menu.size() - 1
                    || label.equals(menu.getString(menu.getSelectedIndex())));
            key = softKey("Select");
        }
        im.buttonPressed(key, (char) 0);
        im.buttonReleased(key, (char) 0);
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
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
