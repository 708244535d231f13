/*
 * Keeps an on-screen, newest-first log of timestamped lines in a Form and shows it after a hidden
 * key sequence. Callers add lines through logLine or the two exception helpers. Key events go to
 * handleKey, which feeds handleDebugKey's state machine. When the sequence completes, handleKey
 * saves the current screen and switches to the log, and the form's OK command returns to that
 * saved screen.
 */
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// LogScreen - log browsing screen
//
public final class LogScreen implements CommandListener {
    /**
     * Newest entry sits at index 0, and logLine trims the form back to
     * DeviceProfile.getListLimit() items.
     */
    public Form logForm;
    /**
     * Last matched step of the '#', '9', '6', '3', '#' sequence, or 0 when no step has matched.
     */
    private char debugKeyState;
    /**
     * Screen to return to on OK; null until handleKey first opens the log.
     */
    private Displayable returnScreen;

    public LogScreen() {
        debugKeyState = 0;
        logForm = new Form((new StringBuffer()).append(JGGCMidlet.instance.getAppProperty("MIDlet-Name")).append(" ").append(JGGCMidlet.instance.getAppProperty("MIDlet-Version")).toString());
        logForm.addCommand(AppResources.okCommand2);
        logForm.setCommandListener(this);
    }

    /**
     * Prefixes the text with the time as six digits and no separators, so 9:05:07 gives "090507
     * text". Synchronized so that concurrent callers can't interleave one call's insert with
     * another's trim; each call adds one item and removes at most one.
     */
    public final synchronized void logLine(String text) {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        StringBuffer line = new StringBuffer("");
        line.append(StringUtil.padTwoDigits(now.get(Calendar.HOUR_OF_DAY)));
        line.append(StringUtil.padTwoDigits(now.get(Calendar.MINUTE)));
        line.append(StringUtil.padTwoDigits(now.get(Calendar.SECOND)));
        line.append(" ");
        line.append(text);
        logForm.insert(0, new StringItem("", line.toString()));
        if (logForm.size() > DeviceProfile.getListLimit())
            logForm.delete(logForm.size() - 1);
    }

    public final void logException(Exception e) {
        if (e != null)
            logLine((new StringBuffer()).append(e.getClass()).append(": ").append(e.getMessage()).toString());
        else
            logLine("null exception");
    }

    public final void logExceptionWithMessage(String message, Exception e) {
        if (e != null)
            logLine((new StringBuffer()).append(message).append(" ").append(e.getClass()).append(": ").append(e.getMessage()).toString());
        else
            logLine((new StringBuffer()).append(message).append(" null exception").toString());
    }

    public final boolean handleDebugKey(int keyCode) {
        // 35 is the '#' key code, and the digit key codes compare equal to their characters. A '#'
        // while already at the '#' step keeps that step, so repeated '#' presses still start the
        // sequence.
        if ((debugKeyState == 0 || debugKeyState == '#') && keyCode == 35) {
            debugKeyState = '#';
        } else if (debugKeyState == '#' && keyCode == '9') {
            debugKeyState = '9';
        } else if (debugKeyState == '9' && keyCode == '6') {
            debugKeyState = '6';
        } else if (debugKeyState == '6' && keyCode == '3') {
            debugKeyState = '3';
        } else if (debugKeyState == '3' && keyCode == 35) {
            // Completing the sequence logs the free heap in bytes, resets the state and returns
            // true.
            logLine((new StringBuffer()).append("[MEM]: ").append(Runtime.getRuntime().freeMemory()).toString());
            debugKeyState = 0;
            return true;
        } else {
            // Any unexpected key resets to 0 without starting a new attempt, including a '#' in
            // mid-sequence, so only the next '#' begins again.
            debugKeyState = 0;
        }

        return false;
    }

    /**
     * Returns true and shows the log only on the key that completes the sequence; returnTo is
     * stored first so OK can go back to it.
     */
    public final boolean handleKey(int keyCode, Displayable returnTo) {
        if (handleDebugKey(keyCode)) {
            returnScreen = returnTo;
            JGGCMidlet.showScreen(logForm);
            return true;
        } else {
            return false;
        }
    }

    public final void commandAction(Command c, Displayable displayable) {
        // Only the OK command is handled; it shows the screen saved by handleKey.
        if (c == AppResources.okCommand2)
            JGGCMidlet.showScreen(returnScreen);
    }
}
