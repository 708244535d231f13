public final class AppState2 {
    public TabItem screen;
    public BaseElement contactList;
    public BaseElement friendList;
    public BaseElement ignoreList;
    public boolean isLoading = false;
    public String lastError;
    public String lastInfo;
    public FocusPanel session;
    public boolean dirty = false;
    public static AppState2 instance = null;
}
