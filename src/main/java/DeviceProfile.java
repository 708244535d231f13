import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Detects the device platform, memory and screen size and derives layout values from them.
 */
public final class DeviceProfile {
    public static String platform = null;
    private static int screenMode;
    public static int screenWidth;
    public static int screenHeight;

    public static long cachedTotalMemory = -1L;
    public static long cachedFreeMemory = -1L;

    private static int maxTextHeight = 60;
    private static int minTextHeight = 25;
    public static int titleFontSize = 12;
    public static int textFontSize = 10;
    public static int topOffset = 0;
    public static int bottomOffset = 30;
    public static int layoutMode;

    public final static boolean isJ2me() {
        // A missing, empty or generic platform string counts as J2ME; detectPlatform then probes
        // for vendor classes.
        return (platform == null || "".equals(platform) || platform.indexOf("j2me") > -1 || platform.indexOf("microedition.platform") > -1);
    }

    public final static boolean isNokiaE6x() {
        if (platform == null) return false;
        if (platform.indexOf("NokiaE61") > -1 || platform.indexOf("NokiaE70") > -1 || platform.indexOf("Intent JTE") > -1)
            return true;
        return false;
    }

    public final static boolean isSonyEricssonC75() {
        if (platform == null) return false;
        if (platform.indexOf("ME75") > -1 || platform.indexOf("C75") > -1 || platform.indexOf("CX75") > -1 || platform.indexOf("CXT70") > -1
                || platform.indexOf("CXT65") > -1 || platform.indexOf("CX70") > -1 || platform.indexOf("CX65") > -1
                || platform.indexOf("M65") > -1 || platform.indexOf("S65") > -1)
            return true;
        return false;
    }

    public final static boolean isSonyEricsson() {
        if (platform == null) return false;
        if (platform.indexOf("SonyEricsson") > -1) return true;
        return false;
    }

    public final static boolean isMotorola() {
        if (platform == null) return false;
        if (platform.indexOf("Motorola") > -1) return true;
        return false;
    }

    public final static boolean isC75Family() {
        return isSonyEricssonC75();
    }

    /**
     * @return true if the device is no Sony Ericsson and either belongs to the C75 family or has low memory
     */
    public final static boolean isOtherSmallDevice() {
        return (!isSonyEricsson() && (isSonyEricssonC75() || isLowMemory()));
    }

    /**
     * @return true when the total memory of the device is lower than 600000 bytes
     */
    public final static boolean isLowMemory() {

        // Memory is read once and cached; the -1 start value marks it as not yet read.
        if (cachedTotalMemory < 0L) {
            cachedTotalMemory = Runtime.getRuntime().totalMemory();
            cachedFreeMemory = Runtime.getRuntime().freeMemory();
        }
        if (cachedTotalMemory < 600000) {
            return true;
        }
        return false;
    }

    /**
     * returns true if the device is a motorola; images are then loaded with
     * a garbage collection before and after Image.createImage()
     */
    public final static boolean needsMemoryGuard() {
        return isMotorola();
    }

    /**
     * @return true if the screen mode is the small one
     */
    public final static boolean isSmallScreen() {
        // Uses the cached mode; if none is set yet it is detected from the midlet's screen size.
        if (detectScreenMode((Graphics) null) == MODE_SMALL) {
            return true;
        }
        return false;
    }

    public final static Image loadImage(String name) throws IOException {

        if (needsMemoryGuard()) {
            MemoryUtil.collectGarbage();
            Image img = Image.createImage(name);
            MemoryUtil.collectGarbage();
            return img;

        } else {
            return Image.createImage(name);
        }
    }

    public final static Image loadImageFromStream(ByteArrayInputStream bis) throws IOException {

        if (needsMemoryGuard()) {
            MemoryUtil.collectGarbage();
            Image img = Image.createImage(bis);
            MemoryUtil.collectGarbage();
            return img;

        } else {
            return Image.createImage(bis);
        }
    }

    /**
     * reads the memory amount and the platform name of the device
     */
    public final static void detectPlatform() {

        // Caches the memory readings first, before anything else in this method runs.
        isLowMemory();

        platform = System.getProperty("microedition.platform");

        if (DeviceProfile.isJ2me()) {
            // no specific platform name: probe for Motorola classes
            try {
                // Either of these classes being present marks the device as Motorola, which
                // enables the memory guard when loading images.
                Class.forName("com.motorola.funlight.FunLight");
                platform = "Motorola";
            } catch (ClassNotFoundException moerr) {
                try {
                    Class.forName("com.motorola.pim.Contact");
                    platform = "Motorola";
                } catch (ClassNotFoundException err) {
                }
            }
        }
    }

    public static final int MODE_FAT = 3;
    public static final int MODE_HUGE = 2;
    public static final int MODE_SMALL = 1;

    /**
     * detects the screen mode once from the clip size or the midlet's screen size and caches it
     */
    public final static int detectScreenMode(Graphics g) {

        // Zero means not detected yet; once set, the mode and screen size never change for later
        // calls.
        if (screenMode != 0) return screenMode; //cached

        if (g != null) {
            screenWidth = g.getClipWidth();
            screenHeight = g.getClipHeight();
        } else {
            screenWidth = JGGCMidlet.getScreenWidth();
            screenHeight = JGGCMidlet.getScreenHeight();
        }

        // FAT needs a width of at least 240 and a height of at least 180 (240 - 60).
        if (screenWidth >= 240 && screenHeight >= 240 - DeviceProfile.maxTextHeight) {
            screenMode = MODE_FAT;

        } else if (screenWidth <= 128 && screenHeight <= 160 - DeviceProfile.minTextHeight) {
            screenMode = MODE_SMALL;

        } else {
            screenMode = MODE_HUGE;
        }

        int factor = 3;
        // Three tenths of the height, for example 320 gives 32 * 3 = 96; it replaces the poll
        // interval only when above refreshSeconds.
        int limit = screenHeight / 10 * factor;
        JGGCMidlet.logger.logLine("[ds]: limit: " + limit + " h: " + screenHeight + ", w: " + screenWidth);
        if (limit > AppResources.refreshSeconds) AppResources.pollIntervalSeconds = limit;
        return screenMode;
    }

    /**
     * sets fonts, font sizes and offsets for the detected screen mode
     */
    public static final void applyLayout(Graphics g) {

        // Only the FAT layout loads the bitmap fonts; the other modes keep the ones already set.
        if (detectScreenMode(g) == MODE_FAT){

            FontLoader.register("/vera8black.bmf", "/vera12black.bmf");
            FontLoader.register("/vera9green.bmf", "/verab13green.bmf");

            DeviceProfile.titleFontSize = 15;
            DeviceProfile.textFontSize = 12;
            DeviceProfile.topOffset = 28;
            DeviceProfile.bottomOffset = 41;
            DeviceProfile.layoutMode = -1;

        } else if (detectScreenMode(g) ==  MODE_HUGE) {

            DeviceProfile.titleFontSize = 12;
            DeviceProfile.textFontSize = 10;
            DeviceProfile.topOffset = 24;
            DeviceProfile.bottomOffset = 30;
            DeviceProfile.layoutMode = 2;

        } else {
            DeviceProfile.titleFontSize = 9;
            DeviceProfile.textFontSize = 8;
            DeviceProfile.topOffset = 0;
            DeviceProfile.bottomOffset = 20;
            DeviceProfile.layoutMode = 2;
        }
    }

    /**
     * @return the list limit for the detected screen mode
     */
    public final static int getListLimit() {

        if (detectScreenMode((Graphics) null) == MODE_FAT ) return 100;

        return 20;
    }
}
