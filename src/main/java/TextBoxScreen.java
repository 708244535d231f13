import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextBoxScreen implements CommandListener {
    public TextBox textBox;
    private String recipient;

    public final TextBox createTextBox(String recipient) {
        this.textBox = new TextBox(null, null, 100, 0);
        this.textBox.addCommand(UiResources.sendCommand);
        this.textBox.addCommand(UiResources.backCommand);
        this.textBox.addCommand(UiResources.addEmoticonCommand);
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
        if (command == UiResources.backCommand) {
            JGGCMidlet.dataCache.showMainScreen();
        }

        if (command == UiResources.sendCommand) {
            String text = this.textBox.getString();
            JGGCMidlet.connection.sendNickRequest(Settings.userName, this.recipient, text);
            JGGCMidlet.dataCache.sessionManager.addContact(text, this.recipient);
            JGGCMidlet.dataCache.showMainScreen();
        } else if (command == UiResources.addEmoticonCommand) {
            AppScreen emoticonScreen;
            JGGCMidlet.showScreen(emoticonScreen = AppScreen.createEmoticonScreen(JGGCMidlet.getSavedDisplayable(), this.textBox, this.textBox.getCaretPosition()));
        }
    }
}
