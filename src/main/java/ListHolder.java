/*
 * Collects names in a Vector that addItem creates on first use, alongside a code and an enabled
 * flag.
 */
import java.util.Vector;

public final class ListHolder {
    public Vector items;
    public Integer code;
    public boolean	enabled = true;

    public final void addItem(String name) {
        if (items == null) {
            items = new Vector();
        }
        items.addElement(name);
    }
}
