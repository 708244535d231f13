/**
 * Public, mutable state of one chat tab: its screen, header rows, title and name, content, unread
 * and dirty flags, and the last selected tab.
 */
public final class Tab {
    public TabItem screen;
    public ItemRow selectedHeader;
    public ItemRow header;
    public ItemRow unreadHeader;
    public boolean unread = false;
    public String title;
    public String tabName;
    public FocusPanel content;
    public boolean dirty = false;
    public static Tab lastSelected = null;
}
