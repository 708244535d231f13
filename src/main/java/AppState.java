/**
 * Stan aplikacji (zmienne globalne).
 */
public final class AppState {
    
    public static boolean soundEnabled = true;
    /**
     * Set from DeviceProfile.isNokiaE6x() once, when the class is first initialized.
     */
    public static boolean qwertyInput = DeviceProfile.isNokiaE6x();
    
    public static boolean rememberPassword = false;
    public static String userName = null;
    public static String userPassword = null;
    public static byte[] bannerImage = null;
    public static int errorCode;
    public static int statusCode;
    public static int protocolVersion = 1;
    public static String mobileAccessText = "Dost\u0119p mobilny EraGG";
    public static String ownUin = "";
    public static boolean loggedIn = false;
    public static String serverHost = null;
    public static String lastMessage = null;
    public static String login = null;
    public static String password = null;
    public static boolean firstRun = false;
    public static boolean requiresLogin = false;
    public static boolean loginInProgress = false;

    /**
     * Gives url with its host replaced by serverHost, when the descriptor names one.
     */
    public static String onServerHost(String url) {
        return serverHost == null ? url : "http://" + serverHost + url.substring(url.indexOf('/', 7));
    }
    
}
