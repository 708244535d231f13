/*
 * Contract for screens that expose a vector of entries, can be reloaded or cleared, and handle a
 * command themselves.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;

public interface CommandScreen {
    Vector getEntries();

    void reload();

    void clear();

    boolean handleCommand(Command command);
}
