/*
 * Shows a FocusPanel inside a tabbed screen and owns the commands that go with it: layout brings
 * the panel in, removes the ad command and adds these commands to the screen, while update does
 * the reverse and marks the item hidden. Painting and key handling are passed to the panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class TabItem extends Component {
    public TabItem(boolean visible) {
        super(visible);
    }

    public final void refresh() {
        super.invalidate();
    }

    public final void markDirty() {
        // 2050 | 1 gives 2051, which replaces every earlier flag bit before invalidating.
        flags = 2050 | 1;
        refresh();
    }

    public void paintContent(int x, int y, int left, int right, Graphics g) {
        // The panel takes this item's index before each paint.
        menu.index = index;
        menu.paintContent(x, y, left, right, g);
    }

    public void layoutContent(int width, int height) {
    }

    public final void setItemData(ChatTabbedForm data) {
        label = data.getLabel();
    }

    public final void update() {
        menu.update();
        if (commands != null) {
            int i = 0;
            int s = commands.size();
            while (i < s) {
                screen.removeCommand((Command) commands.elementAt(i));
                i++;
            }
        }
        visible = false;
    }

    public final void layout() {
        menu.layout();
        screen.removeCommand(AppResources.adCommand);
        if (commands != null) {
            int i = 0;
            int s = commands.size();
            while (i < s) {
                screen.addCommand((Command) commands.elementAt(i));
                i++;
            }
        }
        visible = true;
    }

    public boolean processKey(int x, int y) {
        // The non-short-circuit | runs both key handlers every time.
        return menu.processKey(x, y) | super.processKey(x, y);
    }

    public final void setState(int state) {
        menu.setState(state);
    }

    public final String getLabel() {
        return null;
    }

    public AppScreen screen;
    public FocusPanel menu = new FocusPanel(false);
    public Vector commands = new Vector();
}
