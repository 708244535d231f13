public final class AppState2 {
    public TabItem screen;
    public ItemRow contactList;
    public ItemRow friendList;
    public ItemRow ignoreList;
    public boolean isLoading = false;
    public String lastError;
    public String tabName;
    public FocusPanel content;
    public boolean dirty = false;
    public static AppState2 instance = null;
}
