/*
 * Compose screen for a message to one recipient. It builds a text box with send, back and emoticon
 * commands. On send it passes the text to the connection's changeStatus, adds it to the chat tabs
 * and returns to the main screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextBoxScreen implements CommandListener {
    public TextBox textBox;
    private String recipient;

    /**
     * Must run before commandAction or toString, which use textBox; each call replaces the box and
     * the recipient.
     */
    public final TextBox createTextBox(String recipient) {
        // Limited to 100 characters; constraint 0 is TextField.ANY.
        this.textBox = new TextBox(null, null, 100, 0);
        this.textBox.addCommand(AppResources.sendCommand);
        this.textBox.addCommand(AppResources.backCommand);
        this.textBox.addCommand(AppResources.addEmoticonCommand);
        this.textBox.setCommandListener(this);
        this.recipient = recipient;
        return this.textBox;
    }

    public final String toString() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(textBox.getString());
        buffer.append("\n");
        return buffer.toString();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == AppResources.backCommand) {
            JGGCMidlet.dataCache.showMainScreen();
        }

        // Both back and send end on the main screen; the send text is read before leaving.
        if (command == AppResources.sendCommand) {
            String text = this.textBox.getString();
            JGGCMidlet.connection.changeStatus(AppState.userName, this.recipient, text);
            JGGCMidlet.dataCache.chatTabs.appendNotice(text, this.recipient);
            JGGCMidlet.dataCache.showMainScreen();
        } else if (command == AppResources.addEmoticonCommand) {
            AppScreen emoticonScreen;
            // The caret position is passed so the emoticon screen can insert at the cursor in this
            // same text box.
            JGGCMidlet.showScreen(emoticonScreen = AppScreen.createEmoticonScreen(JGGCMidlet.getSavedDisplayable(), this.textBox, this.textBox.getCaretPosition()));
        }
    }
}
