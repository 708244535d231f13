/*
 * Holds the MIDlet's shared user-interface resources as static members: the version label, mutable
 * timing and layout settings, fixed lists of timeouts, status codes, emoticons and letters, a
 * large set of LCDUI Command objects, and image fields. The constants are built when the class is
 * first used. The images stay null until loadImages runs. Other classes read these members
 * directly. Because most commands are separate objects, a listener that compares by reference can
 * tell apart two commands with the same label.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Centralized resources for the JGGC MIDlet 
 */
public final class AppResources {
    
    // ============================================
    // Configuration constants
    // ============================================
    public static final String appVersion = JGGCMidlet.instance.getAppProperty("MIDlet-Version");
    /**
     * appVersion is declared just above and so is set first, which means JGGCMidlet.instance must
     * already exist when this class is first touched. If the descriptor lacks the property, the
     * concatenation yields the text "null" after the prefix.
     */
    public static final String versionLabel = "Wersja " + appVersion;
    
    /**
     * Unlike the constants, this field is not final, so any code may change it at run time.
     */
    public static int maxChats = 10;
    
    public static int pollIntervalSeconds = 30;
    
    public static int refreshSeconds = 30;
    
    /**
     * Ascending millisecond values: 30000 is 30 seconds, 60000 is 1 minute, 180000 is 3 minutes,
     * 360000 is 6 minutes and 600000 is 10 minutes. The array reference is final, but its elements
     * can still be overwritten.
     */
    public static final long[] timeoutsMs = {30000, 60000, 180000, 360000, 600000};
    
    public static String splashPath = "/splash128n.png";
    /**
     * A mutable width shared by every reader of this field.
     */
    public static int tabLabelWidth = 60;
    
    /**
     * The status code of each row of the status list, in row order.
     */
    public static final int[] statusCodes = {1, 4, 8, 16};
    
    //  Commands 
    
    public static final Command closeDialogCommand = new Command("Zamknij", Command.CANCEL, 20);
    
    /**
     * This has the same label, type and priority as closeDialogCommand but is a different object,
     * so a commandAction check using == treats the two as different commands.
     */
    public static final Command closeScreenCommand = new Command("Zamknij", Command.CANCEL, 20);
    
    /**
     * In MIDP a lower priority number ranks higher, so 100 keeps this command behind the others of
     * its type when the device orders its softkeys and menus.
     */
    public static final Command exitCommand = new Command("Wyjście", Command.EXIT, 100);

    public static final Command writeCommand = new Command("Napisz", Command.OK, 10);
   
    /**
     * Priority 9 places this command ahead of the ITEM commands at 10 and 20 on the same screen.
     */
    public static final Command openChatCommand = new Command("Rozmowa", Command.ITEM, 9);

    public static final Command addCommand = new Command("Dodaj", Command.ITEM, 20);
    public static final Command searchCommand = new Command("Szukaj", Command.ITEM, 20);
    public static final Command openChatCommand2 = new Command("Rozmowa", Command.ITEM, 20);
    
    public static final Command addItemCommand = new Command("Dodaj", Command.ITEM, 10);
    public static final Command editCommand = new Command("Edytuj", Command.ITEM, 10);
    public static final Command removeCommand = new Command("Usuń", Command.ITEM, 100);

    public static final Command sendCommand = new Command("Wyślij", Command.OK, 10);
    
    public static final Command backCommand = new Command("Powrót", Command.BACK, 10);
    
    public static final Command addEmoticonCommand = new Command("Dodaj emotikonkę", Command.ITEM, 10);
    
    public static final Command cancelCommand = new Command("Anuluj", Command.BACK, 10);
    public static final Command okCommand = new Command("Ok", Command.OK, 10);
    public static final Command cancelCommand2 = new Command("Anuluj", Command.BACK, 10);
    public static final Command cancelCommand3 = new Command("Anuluj", Command.BACK, 10);
    public static final Command cancelCommand4 = new Command("Anuluj", Command.BACK, 10);

    /**
     * Although labelled Ok, this command has type BACK and priority 0, so the device places it as
     * a back action at the highest priority.
     */
    public static final Command okCommand2 = new Command("Ok", Command.BACK, 0);
    
    public static final Command exitCommand2 = new Command("Wyjście", Command.EXIT, 100);
   
    public static final Command mainMenuCommand = new Command("Menu Główne", Command.BACK, 100);

    /**
     * SCREEN type applies to the whole displayable rather than to a focused item.
     */
    public static final Command chooseCommand = new Command("Wybierz", Command.SCREEN, 0);

    public static final Command exitCommand3 = new Command("Wyjście", Command.EXIT, 100);
    
    public static final Command saveCommand = new Command("Zapisz", Command.OK, 100);
    
    public static final Command addCommand2 = new Command("Dodaj", Command.OK, 100);
    public static final Command saveCommand2 = new Command("Zapisz", Command.OK, 100);

    public static final Command changeCommand = new Command("Zmień", Command.OK, 0);

    public static final Command searchCommand2 = new Command("Szukaj", Command.OK, 100);

    /**
     * These three are declared as Object although they hold Command instances, so passing them to
     * addCommand or comparing them as commands needs a cast to Command.
     */
    public static final Object deleteItemCommand = new Command("Usuń", Command.ITEM, 10);    
    public static final Object clearCommand = new Command("Wyczyść", Command.ITEM, 100);
    public static final Object typeCommand = new Command("Wpisz", Command.ITEM, 10);
    
    public static final Command loginCommand = new Command("Zaloguj", Command.OK, 10);
    public static final Command changeCommand2 = new Command("Zmień", Command.OK, 10);
    
    public static final Command insertCommand = new Command("Wstaw", Command.OK, 10);
    
    /**
     * Priority 0 ranks this above every OK command here with priority 9 or 10.
     */
    public static final Command adCommand = new Command("Reklama", Command.OK, 0);
    public static final Command nextCommand = new Command("Dalej", Command.OK, 10);
    public static final Command nextCommand2 = new Command("Dalej", Command.OK, 10);
    public static final Command nextCommand3 = new Command("Dalej", Command.OK, 10);
    public static final Command backCommand2 = new Command("Powrót", Command.BACK, 10);
    
    public static final Command nextCommand4 = new Command("Dalej", Command.OK, 9);
    public static final Command cancelCommand5 = new Command("Anuluj", Command.CANCEL, 9);
    public static final Command cancelCommand6 = new Command("Anuluj", Command.CANCEL, 9);   
    public static final Command nextCommand5 = new Command("Dalej", Command.OK, 9);
    public static final Command okCommand3 = new Command("Ok", Command.OK, 9);

    public static final Command buyCommand = new Command("Kupuję", Command.OK, 9);
    
    public static final Command cancelCommand7 = new Command("Anuluj", Command.CANCEL, 10);
    
    public static final Command retryCommand = new Command("Ponów", Command.OK, 10);
    
    public static final Command retryCommand2 = new Command("Ponów", Command.OK, 10);
    
    public static final Command cancelCommand8 = new Command("Anuluj", Command.BACK, 10);
    
    public static final Command okCommand4 = new Command("Ok", Command.OK, 10);
    
    public static final Command okCommand5 = new Command("Ok", Command.OK, 10);
    
    public static final Command changeCommand3 = new Command("Zmień", Command.OK, 10);
    
    /**
     * Typed CANCEL, so the device may place it where cancel actions go, even though its label is
     * not a cancel.
     */
    public static final Command changePasswordCommand = new Command("Zmień hasło", Command.CANCEL, 20);
    
    public static final Command yesCommand = new Command("Tak", Command.OK, 10);
    public static final Command noCommand = new Command("Nie", Command.BACK, 10);
    
    public static final Command logoutCommand = new Command("Wyloguj", Command.OK, 10);
    public static final Command logoutCommand2 = new Command("Wyloguj", Command.OK, 10);
    public static final Command reloginCommand = new Command("Przeloguj", Command.CANCEL, 10);
    public static final Command retryCommand3 = new Command("Ponów", Command.OK, 10);
    public static final Command backToLoginCommand = new Command("Powrót", Command.BACK, 10);

    // GUI elements
    public static Image panelFrameHorizontal;
    public static Image panelFrameVertical;

    public static Image iconSmile;
    public static Image iconWarning;
    public static Image iconQuestion;

    public static Image eragLogo;
    
    public static Image tabGreenLeft;
    public static Image tabGreenMiddle;
    public static Image tabGreenRight;
    
    public static Image tabGreyLeft;
    public static Image tabGreyMiddle;
    public static Image tabGreyRight;

    public static String[] emoticons = {
        ":)", ":]", ":(", ";)", ":P", ":O", "??", "!!", "<lol>", "<rotfl>", ":/"
    };

    public static String[] greekLetters = {
        "Α", "Β", "Γ", "Δ", "Ε", "Ζ", "Θ", "Ι", "Κ", "Λ", "Η"
    };
    
    /**
     * Loads all graphic resources
     */
    public static final void loadImages() {
        // Every load shares one try block. The first IOException skips every load after it, and
        // the fields for those images stay null. When iconSmile or iconWarning is the failing
        // load, the alert below gets a null iconWarning.
        try {
            // Icons
            iconSmile = DeviceProfile.loadImage("/ikonka_sloneczko.png");
            iconWarning = DeviceProfile.loadImage("/ikonka_wykrzyknik.png");
            iconQuestion = DeviceProfile.loadImage("/ikonka_znakzapytania.png");
            
            // Logo
            eragLogo = DeviceProfile.loadImage("/eragg_logo.PNG");
            
            // Tabs
            tabGreenLeft = DeviceProfile.loadImage("/zakladki_zielona_lewo.png");
            // Each tab colour uses a left, middle and right image, so all three pieces of a colour
            // are loaded together.
            tabGreenMiddle = DeviceProfile.loadImage("/zakladki_zielona_srodek.png");
            tabGreenRight = DeviceProfile.loadImage("/zakladki_zielona_prawo.png");

            tabGreyLeft = DeviceProfile.loadImage("/zakladki_szara_lewo.png");
            tabGreyMiddle = DeviceProfile.loadImage("/zakladki_szara_srodek.png");
            tabGreyRight = DeviceProfile.loadImage("/zakladki_szara_prawo.png");
            
            // Banner frames
            panelFrameHorizontal = DeviceProfile.loadImage("/banner_ramka_poziomo.png");
            panelFrameVertical = DeviceProfile.loadImage("/banner_ramka_pionowo.PNG");
            
            // Scrollbar graphics
            FocusPanel.thumbTopImage = DeviceProfile.loadImage("/scroll_top.png");
            FocusPanel.thumbBottomImage = DeviceProfile.loadImage("/scroll_bottom.png");
            FocusPanel.thumbMiddleImage = DeviceProfile.loadImage("/scroll_mid.png");
            
        } catch (IOException ex) {
            // Report the failure to load images
            AppScreen.showAlert(
                    "Błąd sieciowy",
                    "Błąd ładowania obrazków: " + ex.getMessage(),
                    JGGCMidlet.getSavedDisplayable(),
                    false,
                    iconWarning,
                    exitCommand2,
                    null,
                    true
            );
            
            // Exit is requested right after the alert is handed to showAlert, whether the failure
            // came from the first image or the last.
            JGGCMidlet.instance.handleExit();
        }
    }
}
