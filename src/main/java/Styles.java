import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Contains the declarations of the styles and the table used to look
 * them up by name.
 */

public final class Styles {

    public static Hashtable/*<Image>*/ imageCache;

    /**
     * Font.getFont(0,0,0) is system face, plain style, medium size.
     */
    public final static Font baseFont = Font.getFont(0, 0, 0);
    public final static Packet defaultBorder = null;
    public final static BaseNode defaultBackground = null;

    /* The default style. */
    public final static Style defaultStyle =
	new Style(0,   0,   0,   0, 1, 1, 1, 1, 1, 1, 0, 0,
		  baseFont, defaultBorder, defaultBackground, null, "default",
		  null, null);

    /** Style for main menu text. */

    public final static Style mainMenuTextStyle =
	new Style(0,   0,   0,   0, 0, 0, 0, 0, 0, 0, 2051, 0,
		  Font.getDefaultFont(), null, null, null, "mainmenutext",
		  new short[] { 38 }, 
		  new Object[] { "/vera9green.bmf" });

    /** Style for splash screen text. */

    public final static Style splashTextStyle =
	new Style(0,   0,   0,   0, 1, 1, 2, 1, 1, 1, 0x0003, 0,
		  Font.getDefaultFont(), null, null, null, "splashtext",
		  new short[] { 38 }, 
		  new Object[] { "/vera8black.bmf" });

    /** Style for the wait screen text. */

    public final static Style waitTextStyle =
	new Style(0,   0,   0,  0, 1, 1, 2, 1, 1, 1, 0x0003, 0,
		  Font.getDefaultFont(), null, null, null, "waittext",
		  new short[] { 38 },
		  new Object[] { "/vera8black.bmf" });

    /** Style for the message input field. */

    public final static Style messageInputStyle =
      new Style(0,   0,   0,  0, 1, 1, 1, 1, 1, 1, 2049, 0,
		Font.getDefaultFont(), null, null, null,
		"messageinput",
		new short[] { 27, 28, 29, 30, 32, 31, 38 },
		new Object[] { new Integer(128), new Integer(10), 
                               Style.TRUE, 
			       new Integer(0x00ff0000), Style.TRUE,
                               "|", "/vera8black.bmf" });

    /** Used by the chat messages. */

    public final static Style smallTextStyle =
	new Style(0,   0,   0,   0, 0, 0, 1, 1, 1, 1, 0, 0,
		  Font.getDefaultFont(), null,
		  defaultBackground, null, "vera10", 
		  new short[] { 38 }, 
		  new Object[] { "/vera8black.bmf" });

    /* Tab styles; they are built but not kept. */
    static {
	// These styles are constructed for their side effects only, because no reference is stored.
	new Style(0,   0,   0,   0, 10, 8, 1, 1, 1, 1, 0, 0x00649C03,
		  Font.getFont(0, 1, 0), new PaddingStyle(0xcae555, 8, 8),
		  null, null, "activetab", null, null);
	new Style(2,   2,   0,   0, 6, 4, 1, 1, 1, 1, 0, 0x808080,
		  Font.getDefaultFont(), new PaddingStyle(0xc0c0c0, 8, 8),
		  null, null, "inactivetab", null, null);
    }

    /** Style for menu header title. */

    public final static Style menuHeaderTitleStyle =
	new Style(0,   0,   0,   0, 1, 1, 1, 1, 1, 1, 0, 0,
		  Font.getDefaultFont(), null, null, null, "menuheadertitle",
		  new short[] { 38 }, 
		  new Object[] { "/vera9green.bmf" });

    /** Text in an alert panel. */

    public final static Style alertTextStyle =
	new Style(0,   0,   0,   0, 5, 5, 10, 1, 1, 1, 0x0800, 0,
		  Font.getDefaultFont(), null,
		  null, null, "alerttext",
		  new short[] { 38 },
		  new Object[] { "/vera8black.bmf" });

    /** Text in regular MIDP forms. */

    public final static Style formTextStyle =
	new Style(0,   0,   0,   0, 1, 1, 2, 1, 1, 1, 0x0800, 0,
		  Font.getDefaultFont(), null,
		  null, null, "formtext", 
		  new short[] { 38 },
		  new Object[] { "/vera8black.bmf" });

    /**
     * An empty style without padding.
     */

    public final static Style emptyStyle =
	new Style(0,   0,   0,   0, 0, 0, 0, 0, 0, 0, 0,
		  0, baseFont, defaultBorder, new SimpleNode(0, 0),
		  null, "empty", null, null);

    /** Label text. */

    public final static Style labelStyle =
	new Style(0,   0,   0,   0, 1, 1, 1, 1, 1, 1, 0, 0x00649C03,
		  Font.getFont(0, 1, 0), defaultBorder,
		  defaultBackground, null, "label", null, null);

    /* Style for the focused element; built but not kept. */
    static {
	new Style(0,   0,   0,   0, 1, 1, 1, 1, 1, 1, 0, 0,
		  baseFont, defaultBorder, defaultBackground, null, "focused",
		  null, null);
    }

    public final static Style alertStyle =
	new Style(0,   0,   0,   0, 10, 10, 10, 10, 10, 10, 0, 
		  0x0300, Font.getDefaultFont(),
		  new TextEntry(768, "/bg_alert.png", -1, 3), null,
		  null, "alert", null, null);

    /** Small size variant of the tab bar. */

    public final static Style tabBarSmallStyle =
	new Style(0,   0,   0,   0,  1, 1, 1, 0, 1, 1, 0x0800, 0, (Font) baseFont, 
		  new TypedPacket(0xDDE7CD), null,
		  null, "tabbarsmall", new short[] { 47 },
		  new Object[] { new Integer(0xf5f5f5) });

    /** Small size variant of the alert panel. */

    public final static Style alertSmallStyle =
	new Style(0,   0,   0,   0,  10, 10, 10, 10, 10, 10, 0, 0x0300, (Font) Font.getDefaultFont(), 
		  new TypedPacket(0xf5f5f5), null,
		  null, "alertsmall", null, null);

    /**
     * Holds the named styles and also caches findStyle results under selector keys. It grows by
     * one entry for each distinct key looked up.
     */
    public final static Hashtable stylesByName =
	new Hashtable(17);
    static {
	stylesByName.put("alert", alertStyle);
	stylesByName.put("tabbarsmall", tabBarSmallStyle);
	stylesByName.put("alertsmall", alertSmallStyle);
    }

    /* Reference to the current screen. */
    public static Screen currentScreen;
    public static Display display;

    public static RepaintThread repaintThread;

    public final static Command okCommand = 
       new Command("OK", Command.OK, 2);

    public final static Command cancelCommand = 
       new Command("Cancel", Command.CANCEL, 3);

    /**
     * Returns a cached image for url if there is one, even when cacheable is false. Only cacheable
     * loads are stored, and the cache is created lazily.
     */
    public static final Image loadImage(String url, Object sender, boolean cacheable)
    throws IOException {

	if (imageCache != null) {
	    Image cachedImage;
	    cachedImage = (Image) imageCache.get(url);
	    if (cachedImage != null) {
		return cachedImage;
	    }
	}

	Image result = Image.createImage(url);
	if (cacheable) {
	    if (imageCache == null) {
		imageCache = new Hashtable();
	    }
	    imageCache.put(url, result);
	}
	return result;
    }

    /**
     * Find the style for a certain node.
     * @param node Node to look styles up for.
     * @return The matching style, or the default style if none matches.
     */
    public static final Style findStyle(BaseElement node) {
	Style result = null;
	String nodeName = node.label;

	// The caption of the screen it is shown on, when it has one.
	String docName = node.getOwner() == null ? null : node.getOwner().caption;
	StringBuffer buffer = new StringBuffer();
	String hash = null;

	buffer.append(docName);

	// For a root node, tries "doc>name" and then "doc name".
	if (node.parent == null) {
	    // [STYLE] [RULE] If the parent is null, we
	    // use the [DOCNAME]>[TAGNAME] syntax.
	    buffer.append('>').append(nodeName);
	    hash = buffer.toString();
	    result = (Style) stylesByName.get(hash);
	    if (result != null) {
		return result;
	    }
	    result = (Style) stylesByName.get(docName + " " + nodeName);
	} else if (node.parent.parent == null) {
	    BaseElement parent = node.parent;
	    String parentName = parent.label;
	    if (parentName == null) {
		parentName = parent.getLabel();
	    }
	    buffer.append('>').append(parentName).append('>').
		append(nodeName);
	    hash = buffer.toString();
	    result = (Style) stylesByName.get(hash);
	    if (result != null) {
		return result;
	    }
	    result = (Style) stylesByName.get(docName + " " + nodeName);
	    if (result == null) {
		result = (Style) stylesByName.get(docName + "*" + nodeName);
		if (result == null) {
		    result = (Style) stylesByName.get(parentName + ">" + nodeName);
		    if (result == null) {
			result = (Style) stylesByName.get(parentName + " " + nodeName);
		    }
		}
	    }
	}

	// If nothing matches, falls back to the plain node name (when there is one) and then to
	// defaultStyle.
	if (result == null) {
	    result = nodeName == null ? null : (Style) stylesByName.get(nodeName);
	    if (result == null) {
		result = defaultStyle;
	    }
	}

	// Deeper nodes have no selector key to cache under.
	if (hash != null) {
	    // Caches the result, defaultStyle included, so a style registered later under a more
	    // specific key is not seen for that selector.
	    stylesByName.put(hash, result);
	}
	return result;
    }
    
    public static final Style findScreenStyle(Screen screen) {
	Style result;
	String name = screen.caption;
	result = (Style) stylesByName.get(name);
	if (result == null) {
	    result = defaultStyle;
	}
	return result;
    }

}

// Local variables:
// indent-tabs-mode: nil
// c-basic-offset: 4
// tab-stop-list: '(8 16 24 32 40 48 56 64 72 80)
// End:
