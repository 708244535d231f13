import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Manages the set of open chat tabs. A chat tab is just a FocusPanel
 * which contains a list of text lines.
 */

public final class ChatTabs {

  /**
   * Maps a user ID to that user's chat FocusPanel. Hashtable access is synchronized per call.
   */
  private Hashtable chatWindows;

  public final boolean hasChat(String userID) {
    return chatWindows.containsKey(userID);
  }

  /**
   * Creates an empty set of chat tabs.
   */

  public ChatTabs() {
    chatWindows = new Hashtable();
  }

  /**
   * Prepends a zero to a single-digit number.
   * @param number number.
   * @return result string.
   */
  private String twoDigits(int number) {
    String str = String.valueOf(number);
    
    if (str.length() == 1) {
      str = "0" + str;
    }

    return str;
  }


  /**
   * Returns string for the current time as "[HH:MM] ".
   * @return result string.
   */
  private String timestamp() {
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    String result;

    result = "[" + twoDigits(calendar.get(Calendar.HOUR_OF_DAY));
    result += ":";
    result += twoDigits(calendar.get(Calendar.MINUTE));
    result += "] ";
    
    return result;
  }

  /**
   * Remove old entries from the chat window.
   * @param window chat window.
   */
  private void trimMessages(FocusPanel window) {
    synchronized (window) {
      // Drops at most one item per call once the count passes 30. The height loop below then trims
      // further.
      if (window.items.length > 30) {
        window.removeAt(0);
      }

      int totalHeight = window.countContacts();
      // Removes the oldest items while the content is taller than the limit. Non-text items are
      // dropped outright. A text item is kept if removing its height would bring the total to
      // the limit or below.
      while (window.items.length > 0 && totalHeight > AppResources.pollIntervalSeconds) {
        if (!(window.items[0] instanceof WrappedTextItem)) {
          window.removeAt(0);
          continue;
        }

        WrappedTextItem wtItem = (WrappedTextItem) window.items[0];
        // getFontDescent gives the item's laid-out height, the same measure countContacts sums.
        int descent = wtItem.getFontDescent();
        if (totalHeight - descent <= AppResources.pollIntervalSeconds) {
          break;
        }
        totalHeight -= descent;
        window.removeAt(0);
      }
    }
  }

  public final synchronized void appendLine(String message, String userID) {
    String newString = TextEscaper.unescape(message);
    // Throws NullPointerException at add if no chat was opened for userID.
    FocusPanel window = (FocusPanel) chatWindows.get(userID);
    WrappedTextItem newText;

    newString = timestamp() + newString;
    newText = new WrappedTextItem(null, newString, Styles.smallTextStyle);
    newText.selectable = true;
    newText.backgroundColor = 0xffffff;
    window.append(newText);

    trimMessages(window);
    window.updateScroll();
  }

  /**
   * Append an informational message to a chat window.
   * @param message message text.
   * @param userID user ID.
   */
  public final synchronized void appendNotice(String message, String userID) {
    String newString = TextEscaper.unescape(message);
    // As in appendLine, userID must have an open chat.
    FocusPanel window = (FocusPanel) chatWindows.get(userID);
    WrappedTextItem newText;

    newString = timestamp() + newString;
    newText = new WrappedTextItem(null, newString, Styles.smallTextStyle);
    newText.selectable = true;
    newText.backgroundColor = 0xe0ffc0;
    window.append(newText);

    trimMessages(window);
    window.updateScroll();
  }

  /**
   * Create a window for a newly opened chat.
   * @param userID user ID.
   * @return A handle to the new FocusPanel.
   */

  public final FocusPanel openChat(String userID) {
    FocusPanel newWindow = new FocusPanel(false, Styles.emptyStyle);
    newWindow.setInverted();
    // Replaces any existing panel for the same userID.
    chatWindows.put(userID, newWindow);
    return newWindow;
  }

  /**
   * Remove a window when a chat tab is closed.
   * @param userID user ID.
   */
  public final void closeChat(String userID) {
    chatWindows.remove(userID);
    MemoryUtil.collectGarbage();
  }

  public final int chatCount() {
    return chatWindows.size();
  }

}

// Local variables:
// indent-tabs-mode: nil
// c-basic-offset: 2
// End:
