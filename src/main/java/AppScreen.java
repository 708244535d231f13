/*
 * Runs the app's main full-screen UI: a banner strip at the top, the current form in the middle
 * and a shared status bar at the bottom, with every screen also acting as the command listener for
 * its own commands. Static factories build the login, menu, status, settings, contact, search,
 * subscription, emoticon, alert and wait screens. Most of them go through createMenu, and each
 * leaves in items the values that commandAction later reads by fixed position. The static flags
 * menuOpen, needsLayout and needsRepaint are shared by all instances and decide what paint
 * redraws. handleAction, commandAction and showNotify set these flags before asking for a repaint.
 * setForm must run before paint or handleAction, because both dereference currentForm.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class AppScreen extends Screen implements CommandListener {
    /**
     * Static, so it is shared by every screen. True while the form is in its update state and the
     * ad command is offered. handleAction sets it on an unhandled UP and clears it on DOWN.
     */
    public static boolean menuOpen = false;
    /**
     * Set by createStatusScreen, so the '*' shortcut does not open a second status screen on top
     * of the status screen.
     */
    public boolean keyLocked = false;
    public Component currentForm;
    /**
     * Caret position given to the last createEmoticonScreen call. The insert command uses it as
     * the offset for the chosen emoticon.
     */
    private static int emoticonIndex;
    /**
     * paint redraws the form area only while this is true, and clears it once the form is drawn.
     */
    public static boolean needsRepaint = true;
    /**
     * When true, paint leaves the form area untouched even if a repaint is pending.
     */
    public static boolean formHidden = false;
    /**
     * The banner strip is redrawn only while this is true, and paint clears it after drawing the
     * banner.
     */
    public static boolean needsLayout = true;
    /**
     * Created once by the first screen's initialize and shared by all screens. It stays null when
     * loading throws IOException, and paint and setForm check for that.
     */
    public static Banner banner;
    /**
     * Per-screen data whose layout depends on the factory that built the screen, such as input
     * fields, a subscription list or a URL. commandAction reads it by fixed indexes, so the order
     * of elements is part of each factory's contract.
     */
    public Vector items = null;
    /**
     * Static copy of the width from the last size change seen by paint (or from initialize). The
     * static factories use it to size headers.
     */
    public static int screenWidth;
    /**
     * Bottom bar shared by all screens. It is created lazily and read in several command branches
     * through its connected flag.
     */
    public static MessageItem connectionBar;
    /**
     * Back buffer used only on the C75 family. It is created once at the screen size of its first
     * paint.
     */
    public Image offscreenImage = null;
    /**
     * The real Graphics of the current paint, kept so the back buffer can be copied onto it at the
     * end.
     */
    public Graphics originalGraphics = null;
    /**
     * Enables the '*' and '#' key shortcuts in handleAction.
     */
    public static boolean shortcutsEnabled = false;
    /**
     * Time of the last bar scroll step. refreshDynamic moves the bar at most once per tickInterval
     * milliseconds.
     */
    public static long lastTickTime = 0L;
    public static long tickInterval = 500L;
    /**
     * Screen shown when this one is left through ok, back, cancel, save or one of the next
     * commands. Factories set it from their returnTo argument.
     */
    public Displayable returnScreen;
    /**
     * Marks screens created as adverts. paint, handleAction and refreshMenu never add or remove
     * the ad command on such screens.
     */
    public boolean isAlert = false;
    /**
     * Height of the bottom bar measured in the last paint. It stays 0 when there is no bar, so the
     * form then reaches the screen bottom.
     */
    private int barHeight;
    /**
     * Height reserved above the form, taken from DeviceProfile.bottomOffset. The form is drawn
     * translated down by this amount.
     */
    private int topOffset;
    /**
     * Colour saved before the white banner fill. The form fill later restores the same value, so
     * it holds the colour seen at the most recent banner redraw.
     */
    private int savedColor;
    /**
     * Banner's preferred width. panelX centres it: with a 240-pixel screen and a 200-pixel banner,
     * panelX is 20.
     */
    private int panelWidth;
    private int panelX;
    /**
     * Banner height clamped to the strip height. panelY and the clip bounds use the unclamped
     * height.
     */
    private int panelHeight;
    /**
     * Vertical offset that centres the banner in the strip. With a 30-pixel strip and a 40-pixel
     * banner it is (30 - 40) / 2 = -5, so the banner overflows equally above and below the strip
     * and the clip cuts off both ends.
     */
    private int panelY;
    /**
     * The four savedClip fields keep the caller's clip while paint narrows it to the banner, and
     * restore it afterwards.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipHeight;
    private int savedClipWidth;
    /**
     * Scratch cursor while tiling the banner frame. It first steps along x for the top and bottom
     * edges, then is reused as the y cursor for the side edges.
     */
    private int drawX;
    /**
     * Top of the bottom bar: the screen height less the bar's preferred height.
     */
    private int barY;

    /**
     * Draws one frame. It first brings the form in line with the shared menu flag and tracks size
     * changes. It then draws the banner strip and frame when needsLayout is set, the bottom bar on
     * every call, and the form when needsRepaint is set. Synchronized so a frame does not
     * interleave with another paint on the same screen.
     */
    public final synchronized void paint(Graphics graphics) {
        // Gives the memory helper a chance to collect before a frame allocates new objects.
        MemoryUtil.collectGarbageIfDue();

        // On every profile except the other-small-device one, each paint redraws the banner and
        // the form. Only that profile relies on the flags to skip unchanged parts.
        if (!DeviceProfile.isOtherSmallDevice()) {
            needsRepaint = true;
            needsLayout = true;
        }

        // Brings this form and the ad command in line with the shared menuOpen flag. An open menu
        // with a visible form gets update() and the ad command. A closed menu with a hidden form
        // gets layout() and loses the command.
        if (menuOpen && currentForm.visible) {
            currentForm.update();

            if (!isAlert) {
                addCommand(AppResources.adCommand);
            }
        }

        if (!menuOpen && !currentForm.visible) {
            currentForm.layout();
            removeCommand(AppResources.adCommand);
        }

        // A change of size, such as a rotation, updates the inherited sizes and the static copy
        // used by the factories, and forces a full redraw.
        int currentHeight = getHeight();
        int currentWidth = getWidth();

        if (currentHeight != screenHeight || super.screenWidth != currentWidth) {
            screenHeight = currentHeight;
            super.screenWidth = currentWidth;
            screenWidth = super.screenWidth;
            needsLayout = true;
            needsRepaint = true;
        }

        // On the C75 family all drawing goes to the offscreen image, which is copied to the real
        // Graphics at the end of paint. If the image cannot be created, drawing falls back to the
        // real Graphics.
        if (DeviceProfile.isC75Family()) {
            if (offscreenImage == null) {
                offscreenImage = Image.createImage(getWidth(), getHeight());
            }

            originalGraphics = graphics;

            if (offscreenImage != null) {
                graphics = offscreenImage.getGraphics();
            }

            // The buffer's Graphics starts with its own clip, so the clip is reset to the whole
            // screen before drawing.
            graphics.setClip(0, 0, getWidth(), getHeight());
        }

        try {
            topOffset = 0;
            barHeight = 0;
            // The strip height doubles as the top offset of the form.
            topOffset = DeviceProfile.bottomOffset;

            // The strip is cleared to white before the banner is drawn, so no earlier banner
            // content shows through a narrower banner.
            if (banner != null && needsLayout) {
                savedColor = graphics.getColor();
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, super.screenWidth, DeviceProfile.bottomOffset);
                graphics.setColor(savedColor);

                needsLayout = false;
                // 1000 by 1000 is passed as a generous bound, so the banner reports its natural
                // size.
                panelWidth = banner.getPreferredWidth(1000, 1000);
                panelX = (super.screenWidth - panelWidth) / 2;

                int screenBottom = DeviceProfile.bottomOffset;

                panelHeight = banner.getPreferredHeight(1000, 1000);

                if (panelHeight > screenBottom) {
                    panelHeight = screenBottom;
                }

                panelY = (screenBottom - banner.getPreferredHeight(1000, 1000)) / 2;
                savedClipX = graphics.getClipX();
                savedClipY = graphics.getClipY();
                savedClipHeight = graphics.getClipHeight();
                savedClipWidth = graphics.getClipWidth();

                int bannerHeight = banner.getPreferredHeight(1000, 1000);
                // The clip is kept inside the strip. With panelY -5, a 40-pixel banner and a
                // 30-pixel strip, clipTop is 0 and clipBottom is min(35, 30) = 30, so 30 rows are
                // drawn.
                int clipTop = Math.max(panelY, 0);
                int clipBottom = Math.min(panelY + bannerHeight, screenBottom);

                graphics.setClip(panelX, clipTop, panelWidth, clipBottom - clipTop);
                banner.paintContent(panelX, panelY, 0, super.screenWidth, graphics);
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

                // In menu mode a frame is tiled around the banner: the horizontal image along the
                // top and 2 pixels above the clip bottom, and the vertical image down both sides.
                // Tiling repeats each image by its own width or height until the span is covered.
                if (menuOpen) {
                    drawX = panelX;
                    savedClipX = graphics.getClipX();
                    savedClipY = graphics.getClipY();
                    savedClipHeight = graphics.getClipHeight();
                    savedClipWidth = graphics.getClipWidth();

                    graphics.setClip(panelX, clipTop, panelWidth, clipBottom - clipTop);

                    while (drawX < panelX + panelWidth) {
                        graphics.drawImage(AppResources.panelFrameHorizontal, drawX, clipTop, Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(AppResources.panelFrameHorizontal, drawX, clipBottom - 2, Graphics.TOP | Graphics.LEFT);
                        drawX += AppResources.panelFrameHorizontal.getWidth();
                    }

                    // drawX now serves as the y coordinate for the side edges.
                    drawX = clipTop;

                    while (drawX < clipBottom) {
                        graphics.drawImage(AppResources.panelFrameVertical,
                                panelX < 0 ? 0 : panelX, drawX, 20);
                        // The right edge is drawn 2 pixels inside the banner's right side, or 2
                        // pixels inside the screen edge when the banner extends past it.
                        graphics.drawImage(AppResources.panelFrameVertical, panelX + panelWidth > getWidth() ? getWidth() - 2 : panelX + panelWidth - 2, drawX, Graphics.TOP | Graphics.LEFT);
                        drawX += AppResources.panelFrameVertical.getHeight();
                    }

                    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }
            }

            // Bar creation is retried on every paint until it succeeds, because the constructor
            // may have failed to build it.
            if (connectionBar == null) {
                initConnectionBar();
            }

            // The bar is refreshed with the current number and status and redrawn on every paint.
            // With a 320-pixel screen and a 20-pixel bar, it is drawn from y 300.
            if (connectionBar != null) {
                connectionBar.setNumberText(AppState.ownUin);
                connectionBar.setCurrentNumber(AppState.statusCode);
                barY = screenHeight - (barHeight = connectionBar.getPreferredHeight(super.screenWidth, super.screenWidth));
                connectionBar.paintNow(0, barY, 0, super.screenWidth, graphics);
            }

            // The origin is moved below the strip, so the form draws from (0, 0). With height 320,
            // top 30 and bar 20, index becomes 269, the white fill covers 271 rows and the clip is
            // 271 rows high.
            if (currentForm != null && needsRepaint && !formHidden) {
                graphics.translate(0, topOffset);
                graphics.setColor(0xFFFFFF);
                currentForm.index = screenHeight - topOffset - barHeight - 1;
                graphics.fillRect(0, 0, super.screenWidth, currentForm.index + 2);
                graphics.setColor(savedColor);
                graphics.setClip(0, 0, super.screenWidth, (screenHeight - topOffset - barHeight) + 1);
                needsRepaint = false;
                currentForm.paintContent(0, 0, 0, super.screenWidth, graphics);
            }
        } catch (RuntimeException e) {
            RuntimeException caught = e;
            e.printStackTrace();
        }

        // Copies the back buffer only when drawing was redirected to it, that is when the image
        // exists.
        if (DeviceProfile.isC75Family()) {
            if (graphics != originalGraphics) {
                originalGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Key dispatch, in this order: the logger, the menu mode, the navigation keys, the form, the
     * shortcuts, and finally the base class. Returns true when some stage consumed the key. Each
     * consuming stage except the logger and the shortcuts requests a repaint.
     */
    public final boolean handleAction(int keyCode, int keyType) {
        // The logger sees every key first, together with the screen currently on display, and can
        // swallow it.
        if (JGGCMidlet.logger.handleKey(keyCode, JGGCMidlet.display.getCurrent())) {
            return true;
        }

        // keyType is a game action
        if (menuOpen) {
            // In menu mode only DOWN is acted on. It closes the menu, switches the bar back to its
            // normal clock, lays out the form and resets its state to 0, then removes the ad
            // command. Any other key returns false without reaching the base class.
            if (keyType == DOWN) {
                needsLayout = true;
                menuOpen = false;
                connectionBar.useAlternateClock = false;
                currentForm.layout();
                currentForm.setState(0);

                if (!isAlert) {
                    removeCommand(AppResources.adCommand);
                }

                needsRepaint = true;
                repaint();
                return true;
            }

            return false;
        }

        // down or up, unless it came from the digit keys 8 or 2
        if (keyType == DOWN && keyCode != KEY_NUM8
                || keyType == UP && keyCode != KEY_NUM2) {
            boolean handled;

            // The form gets the key first. Only an UP it does not use opens the menu, which sets
            // the flags, switches the bar clock and adds the ad command. An unused DOWN returns
            // false.
            if (!(handled = currentForm.processKey(keyCode, keyType)) && keyType == UP) {
                needsLayout = true;
                handled = true;
                menuOpen = true;
                connectionBar.useAlternateClock = true;
                currentForm.update();

                if (!isAlert) {
                    addCommand(AppResources.adCommand);
                }
            }

            if (handled) {
                needsRepaint = true;
                repaint();
            }

            return handled;
        }

        // Keys that are not navigation go to the form, and a used key causes a repaint of the
        // form.
        if (currentForm.processKey(keyCode, keyType)) {
            needsRepaint = true;
            repaint();
            return true;
        }

        if (shortcutsEnabled) {
            // '*' opens status, returning to the default screen from an alert, and '#' goes to the
            // default screen.
            if (keyCode == KEY_STAR) {
                if (!keyLocked) {
                    // From an alert, the status screen returns to the default screen rather than
                    // to the alert.
                    if (isAlert) {
                        JGGCMidlet.showScreen(createStatusScreen(JGGCMidlet.defaultDisplayable));
                    } else {
                        JGGCMidlet.showScreen(createStatusScreen(this));
                    }
                }
            } else if (keyCode == KEY_POUND) {
                JGGCMidlet.showScreen(JGGCMidlet.defaultDisplayable);
            }
        }

        // The shortcut branch does not return, so '*' and '#' still reach the base class after
        // switching screens.
        if (super.handleAction(keyCode, keyType)) {
            needsRepaint = true;
            repaint();
            return true;
        }

        return false;
    }

    /**
     * Periodic refresh. It scrolls the bar text 5 pixels once more than tickInterval has passed,
     * and asks the form whether it is still updating. Returns whether anything changed. With ticks
     * at 1000 ms and 500 ms spacing, a call at 1400 does nothing and a call at 1501 scrolls.
     */
    public final boolean refreshDynamic() {
        boolean hasChanges = false;
        boolean formChanged = false;
        long currentTimeMillis;

        // The clock is read only when a bar exists. Short-circuit evaluation keeps
        // currentTimeMillis unassigned otherwise, and it is used only inside this branch.
        if (connectionBar != null && (currentTimeMillis = System.currentTimeMillis()) - lastTickTime > tickInterval) {
            connectionBar.scrollOffset -= 5;
            lastTickTime = currentTimeMillis;
            hasChanges = true;
        }

        if (currentForm != null) {
            formChanged = currentForm.isUpdating();
            hasChanges = formChanged || hasChanges;
        }

        // Only a form change sets needsRepaint. A bar scroll alone repaints just the bar, which
        // paint draws on every call.
        if (formChanged) {
            needsRepaint = true;
        }

        if (hasChanges) {
            repaint();
        }

        return hasChanges;
    }

    /**
     * Returning null gives these screens no default caption.
     */
    public final String getDefaultCaption() {
        return null;
    }

    /**
     * Dispatches a command by identity against the shared command objects, and every matched
     * branch returns. The focused row's own handler is consulted first. Branch bodies read items
     * by the positions laid down by the factory that built this screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        FocusPanel focus;
        CommandScreen commandScreen;

        // With the menu closed and a FocusPanel form, a focused CommandScreen row may handle the
        // command itself. A handled command only marks the form for a repaint.
        if (!menuOpen && currentForm instanceof FocusPanel
            && (focus = (FocusPanel) currentForm)
            .getSelectedItem() instanceof CommandScreen
            && (commandScreen = (CommandScreen) focus
            .getSelectedItem()).handleCommand(command)) {
            needsRepaint = true;
            return;
        }

        // When the app has a locked screen saved, ok and back restore it, and otherwise go to
        // returnScreen.
        if (command == AppResources.okCommand || command == AppResources.backCommand) {
            if (JGGCMidlet.screenLocked) {
                JGGCMidlet.restoreSavedScreen();
            } else {
                JGGCMidlet.showScreen(returnScreen);
            }

            MemoryUtil.collectGarbageIfDue();
            return;
        }

        if (command == AppResources.changePasswordCommand) {
            AppScreen screen;
            // The change-password screen returns here, while the connection is pointed at this
            // screen's own returnScreen for its result.
            JGGCMidlet.showScreen(screen = createChangePasswordScreen(this));
            JGGCMidlet.connection.screen = returnScreen;
            return;
        }

        if (command == AppResources.changeCommand3) {
            // items here are the three input fields from createChangePasswordScreen: the number at
            // 0, the old password at 1 and the new password at 2.
            String uin = ((InputItem) items.elementAt(0)).getText();
            String oldPassword = ((InputItem) items.elementAt(1)).getText();
            String newPassword = ((InputItem) items.elementAt(2)).getText();

            // Each field must be non-blank and pass the allowed-character check. The first failing
            // field is named in the alert and nothing is sent.
            if (uin.trim().equals("") || !TextEscaper.containsOnlyAllowedChars(uin)) {
                showInvalidDataAlert("  Numer GG".trim());
                return;
            }

            if (oldPassword.trim().equals("") || !TextEscaper.containsOnlyAllowedChars(oldPassword)) {
                showInvalidDataAlert(("  Poprzednie has" + "\u0142" + "o").trim());
                return;
            }

            if (newPassword.trim().equals("") || !TextEscaper.containsOnlyAllowedChars(newPassword)) {
                showInvalidDataAlert(("  Nowe has" + "\u0142" + "o").trim());
                return;
            }

            JGGCMidlet.connection.startPasswordChange(uin, oldPassword, newPassword, returnScreen);
            return;
        }

        if (command == AppResources.exitCommand2 || command == AppResources.exitCommand) {
            JGGCMidlet.instance.handleExit();
            return;
        }

        if (command == AppResources.exitCommand3) {
            AppScreen screen;

            // The confirmation alert is shown transiently with cancel and yes commands. Its
            // commands then go to the MIDlet, not to the alert itself.
            screen = showAlert("Wyj" + "\u015b" + "cie",
                "Czy na pewno chcesz zako" + "\u0144" + "czy" + "\u0107"
                    + " dzia" + "\u0142" + "anie aplikacji?",
                JGGCMidlet.getSavedDisplayable(), true, AppResources.iconWarning,
                AppResources.cancelCommand8, AppResources.yesCommand, true);

            screen.setCommandListener(JGGCMidlet.instance);
            return;
        }

        if (command == AppResources.removeCommand) {
            // Removing a contact requires a live connection, which the bar shows through
            // connected.
            if (!connectionBar.connected) {
                showDefaultAlert("B\u0142\u0105d po\u0142\u0105czenia",
                    "Musisz by\u0107 po\u0142\u0105czony z serwerem Gadu-Gadu.",
                    JGGCMidlet.dataCache.mainDisplay, false, AppResources.iconWarning, false);
                return;
            }

            // The wait screen is stored as contactsScreen and the main display as returnScreen, so
            // the contact controller can leave the wait screen when the deletion finishes. The
            // number to delete comes from pendingDeleteUin.
            Screen waitScreen = createWaitScreen("Usuwanie kontaktu...", JGGCMidlet.dataCache);
            JGGCMidlet.dataCache.contactsScreen = waitScreen;
            JGGCMidlet.dataCache.returnScreen = JGGCMidlet.dataCache.mainDisplay;
            JGGCMidlet.connection.deleteContact(JGGCMidlet.dataCache.pendingDeleteUin);
            return;
        }

        if (command == AppResources.cancelCommand6) {
            JGGCMidlet.instance.reconnect(true);
            return;
        }

        if (command == AppResources.nextCommand4) {
            // items on a screen carrying this command hold a URL at 0 and a Command at 1. They are
            // passed on to the update confirmation.
            JGGCMidlet.showScreen(returnScreen);

            Command command1 = (Command) items.elementAt(1);
            showUpdateAlert((String) items.elementAt(0), command1);
            return;
        }

        if (command == AppResources.nextCommand5) {
            try {
                // items[0] is the URL stored by showUpdateAlert. After handing it to the platform
                // the app marks a requested disconnect and exits.
                JGGCMidlet.instance.platformRequest((String) items.elementAt(0));
                JGGCMidlet.disconnectRequested = true;
                JGGCMidlet.instance.handleExit();
                return;
            } catch (ConnectionNotFoundException e) {
                // If no handler can open the URL, the alert shows the address so it can be opened
                // by hand, and offers only the exit command.
                showAlert("B" + "\u0142" + "\u0105d" + " sieciowy",
                    "B" + "\u0142" + "\u0105d" + " przy uruchamianiu przegl"
                        + "\u0105" + "darki internetowej. Mo"
                        + "\u017c" + "esz wy" + "\u0142" + "\u0105czy"
                        + "\u0107" + " aplikacj" + "\u0119"
                        + " i otworzy" + "\u0107"
                        + " w przegl" + "\u0105"
                        + "darce podany adres: \n\n" + items.elementAt(0),
                    JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning,
                    AppResources.exitCommand2, null, true);
                return;
            }
        }

        if (command == AppResources.cancelCommand2 || command == AppResources.cancelCommand3) {
            if (JGGCMidlet.screenLocked) {
                JGGCMidlet.restoreSavedScreen();
            } else {
                JGGCMidlet.showScreen(returnScreen);
            }

            // Cancelling the delete confirmation also forgets the contact that was queued for
            // deletion.
            if (command == AppResources.cancelCommand3) {
                JGGCMidlet.dataCache.pendingDeleteUin = null;
            }

            MemoryUtil.collectGarbageIfDue();
            return;
        }

        if (command == AppResources.cancelCommand4) {
            // The saved screen is restored first and the default screen is then shown on top of
            // it.
            JGGCMidlet.restoreSavedScreen();
            JGGCMidlet.showScreen(JGGCMidlet.defaultDisplayable);
            return;
        }

        if (command == AppResources.okCommand4) {
            JGGCMidlet.connection.screen = returnScreen;
            // The wait screen's commands go to the MIDlet while the subscription list is fetched.
            // The connection result returns to this screen's returnScreen.
            JGGCMidlet.dataCache.contactsScreen = createWaitScreen("Pobieranie informacji o subskrypcjach...", JGGCMidlet.instance);
            JGGCMidlet.instance.updateChecker.getSubsList();
            return;
        }

        if (command == AppResources.cancelCommand7) {
            // Asks whether to go back to the subscription list, offering exit or ok. ok then
            // returns to this screen, which is the alert's returnScreen.
            showAlert("Zakup subskrypcji", "Komunikator Gadu-Gadu nie może działać bez zakupionej subskrypcji. Czy chcesz wrócić do ekranu subskrypcji?", this, true, AppResources.iconWarning, AppResources.exitCommand2, AppResources.okCommand, false);
            return;
        }

        if (command == AppResources.retryCommand) {
            // Same wait screen as the list fetch, but the connection listener receives its
            // commands.
            JGGCMidlet.dataCache.contactsScreen = createWaitScreen("Pobieranie informacji o subskrypcjach...", JGGCMidlet.connection.listener);
            JGGCMidlet.instance.updateChecker.getSubsList();
            return;
        }

        if (command == AppResources.retryCommand2) {
            JGGCMidlet.dataCache.contactsScreen = createWaitScreen("Pobieranie informacji o subskrypcjach...", JGGCMidlet.connection.listener);
            JGGCMidlet.instance.updateChecker.getSubsState();
            return;
        }

        if (command == AppResources.backToLoginCommand) {
            AppScreen screen;
            JGGCMidlet.showScreen(screen = createLoginScreen(JGGCMidlet.defaultDisplayable));
            return;
        }

        if (command == AppResources.buyCommand) {
            // Both pending flags are cleared before the purchase starts. items is the
            // subscriptions vector, and createMenu puts entry i on row i, so the selected row
            // indexes it directly. Selecting the third row buys subscriptions.elementAt(2).
            JGGCMidlet.subscriptionPending = false;
            JGGCMidlet.awaitingReply = false;
            JGGCMidlet.showScreen(returnScreen);
            JGGCMidlet.dataCache.contactsScreen = createWaitScreen("Trwa zakup subskrypcji...", JGGCMidlet.instance);

            int selected = ((FocusPanel) currentForm).selectedIndex;

            JGGCMidlet.instance.updateChecker.buySub((String) items.elementAt(selected));
            return;
        }

        if (command == AppResources.okCommand5) {
            // Logs in again with the stored credentials, and the connection reports back to this
            // screen.
            JGGCMidlet.connection.screen = this;
            JGGCMidlet.connection.login = AppState.userName;
            JGGCMidlet.connection.password = AppState.userPassword;
            JGGCMidlet.disconnectRequested = false;
            JGGCMidlet.connection.connectToServer(JGGCMidlet.instance);
            return;
        }

        if (command == AppResources.nextCommand) {
            // Runs the banner's action. The next2 and next3 variants first return to returnScreen,
            // then run it.
            banner.performAction(returnScreen);
            return;
        }

        if (command == AppResources.nextCommand2) {
            JGGCMidlet.showScreen(returnScreen);
            banner.performAction(returnScreen);
            return;
        }

        if (command == AppResources.nextCommand3) {
            JGGCMidlet.showScreen(returnScreen);
            banner.performAction(returnScreen);
            return;
        }

        if (command == AppResources.saveCommand) {
            // items are the three check boxes from createSettingsScreen, in order: sound, QWERTY
            // and remember password. Their states are copied to AppState only on save.
            CheckItem soundItem = (CheckItem) items.elementAt(0);
            AppState.soundEnabled = soundItem.checked;

            CheckItem qwertyItem = (CheckItem) items.elementAt(1);
            AppState.qwertyInput = qwertyItem.checked;

            CheckItem rememberItem = (CheckItem) items.elementAt(2);
            AppState.rememberPassword = rememberItem.checked;

            JGGCMidlet.showScreen(returnScreen);
            MemoryUtil.collectGarbageIfDue();
            return;
        }

        if (command == AppResources.cancelCommand) {
            JGGCMidlet.showScreen(returnScreen);
            MemoryUtil.collectGarbageIfDue();
            return;
        }

        if (command == AppResources.insertCommand) {
            // items come from createEmoticonScreen: the rows followed by the input field, so the
            // last element is the text box to insert into.
            TextBox box = (TextBox) items.lastElement();
            BaseElement focused;
            // Emoticon rows may sit inside a Panel, because createMenu pairs the first entry with
            // the title. For such a row the label is the panel's lower element, first.
            WrappedTextItem textItem = (WrappedTextItem) ((focused = ((FocusPanel) currentForm)
                .getSelectedItem()) instanceof Panel ? ((Panel) focused)
                .first : focused);

            try {
                // Each row text is a letter, a space and the emoticon. insert drops the first two
                // characters and places the rest at the caret saved in emoticonIndex.
                if (box.getString() != null) {
                    box.insert(textItem.text.substring(2,
                            textItem.text.length()), emoticonIndex);
                } else {
                    box.setString(textItem.text);
                }
            } catch (IllegalArgumentException e) {
                showDefaultAlert("Emotikonka",
                    "Tekst do kt" + "\u00f3" + "rego chcesz wstawi"
                        + "\u0107" + " emotikonk" + "\u0119"
                        + " jest ju" + "\u017c"
                        + " zbyt d" + "\u0142" + "ugi.", box, false,
                    AppResources.iconWarning, false);
                textItem.clear();
                return;
            }

            textItem.clear();
            JGGCMidlet.showScreen(returnScreen);
            return;
        }

        if (command == AppResources.logoutCommand2) {
            // Reached from the logout confirmation built for the status screen. That alert shares
            // the status screen's items, so the last element is the description field. Status 16
            // is sent with that description after the controller flags are set for a reconnect and
            // a return to the main screen.
            JGGCMidlet.dataCache.returnScreen = returnScreen;
            ContactListController.reconnecting = true;
            ContactListController.pendingReturnToMain = true;

            Screen waitScreen = createWaitScreen("Aktualizacja statusu u\u017cytkownika...", JGGCMidlet.dataCache);
            JGGCMidlet.dataCache.contactsScreen = waitScreen;
            JGGCMidlet.connection.setStatus(16, ((InputItem) items.lastElement()).text, true);
            return;
        }

        if (command == AppResources.changeCommand2) {
            // The selected row indexes AppResources.statusCodes, and items' last element is the
            // description field.
            int selected = ((FocusPanel) currentForm).selectedIndex;
            String description = ((InputItem) items.lastElement()).text;

            // A choice of code 16 only asks for logout confirmation when a session exists, and
            // does nothing otherwise. The confirmation alert receives this screen's items, so
            // logoutCommand2 can read the description.
            if (AppResources.statusCodes[selected] == 16) {
                if (!StringUtil.isNullOrEmpty(JGGCMidlet.connection.sessionId)) {
                    AppScreen screen;
                    (screen = showAlert("Wylogowanie",
                        " Zostaniesz wylogowany. "
                            + "Czy kontynuowa"
                            + "\u0107"
                            + "?", this, true,
                        AppResources.iconWarning,
                        AppResources.cancelCommand2,
                        AppResources.logoutCommand2, false)).items = items;
                }
            } else if (!TextEscaper.containsOnlyAllowedChars(description)) {
                showInvalidDataAlert(("  Opis").trim());
            } else {
                // With a session but the bar showing no connection, an info alert is shown and no
                // status is sent.
                if (!StringUtil.isNullOrEmpty(JGGCMidlet.connection.sessionId) && !connectionBar.connected) {
                    showAlert("Informacja", "Serwer Gadu-Gadu jest tymczasowo niedost" + "\u0119" + "pny.", JGGCMidlet.getSavedDisplayable(), false,
                        AppResources.iconSmile, AppResources.okCommand, null, false);
                    return;
                }

                // Without a session the status and description are only stored, and a login is
                // started. The controller reopens a fresh status screen after login, and the
                // pending status fields are reset first.
                if (StringUtil.isNullOrEmpty(JGGCMidlet.connection.sessionId)) {
                    AppState.statusCode = AppResources.statusCodes[selected];
                    AppState.mobileAccessText = description;
                    JGGCMidlet.dataCache.pendingStatusIndex = 0;
                    JGGCMidlet.dataCache.pendingStatusDescription = null;
                    JGGCMidlet.connection.login = AppState.userName;
                    JGGCMidlet.connection.password = AppState.userPassword;
                    JGGCMidlet.disconnectRequested = false;
                    JGGCMidlet.dataCache.returnScreen = createStatusScreen(JGGCMidlet.defaultDisplayable);
                    JGGCMidlet.dataCache.openDialogAfterLogin = true;
                    JGGCMidlet.connection.connectToServer(JGGCMidlet.dataCache);
                    return;
                }

                // With a live session the status is sent directly, and the controller returns to a
                // new status screen when it completes.
                Screen waitScreen = createWaitScreen("Aktualizacja statusu u\u017cytkownika...", JGGCMidlet.dataCache);
                JGGCMidlet.dataCache.contactsScreen = waitScreen;
                JGGCMidlet.dataCache.returnScreen = createStatusScreen(JGGCMidlet.defaultDisplayable);
                JGGCMidlet.connection.setStatus(AppResources.statusCodes[selected], description, true);
            }

            return;
        }

        if (command == AppResources.addCommand2 || command == AppResources.saveCommand2) {
            if (!connectionBar.connected) {
                showDefaultAlert("B\u0142\u0105d po\u0142\u0105czenia",
                    "Musisz by\u0107 po\u0142\u0105czony z serwerem Gadu-Gadu.",
                    JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
                return;
            }

            // items come from createContactForm: six framed panels whose first element is the
            // input field, in the order nick, first name, surname, display name, number, phone.
            // The last element is the edited contact, or null when adding.
            String nick = ((InputItem) ((Panel) items.elementAt(0)).first).text;
            String firstName = ((InputItem) ((Panel) items.elementAt(1)).first).text;
            String surname = ((InputItem) ((Panel) items.elementAt(2)).first).text;
            String displayName = ((InputItem) ((Panel) items.elementAt(3)).first).text;
            String uin = ((InputItem) ((Panel) items.elementAt(4)).first).text;
            String phone = ((InputItem) ((Panel) items.elementAt(5)).first).text;

            // Nick and number must be non-blank. Nick, first name, surname and display name must
            // pass the character check. The phone is not checked, and only the first failure is
            // reported.
            if (nick.trim().equals("")) {
                showInvalidDataAlert("  Nick".trim());
            } else if (uin.trim().equals("")) {
                showInvalidDataAlert("  Nr GG".trim());
            } else if (!TextEscaper.containsOnlyAllowedChars(nick)) {
                showInvalidDataAlert("  Nick".trim());
            } else if (!TextEscaper.containsOnlyAllowedChars(firstName)) {
                showInvalidDataAlert(("  Imi" + "\u0119").trim());
            } else if (!TextEscaper.containsOnlyAllowedChars(surname)) {
                showInvalidDataAlert("  Nazwisko".trim());
            } else if (!TextEscaper.containsOnlyAllowedChars(displayName)) {
                showInvalidDataAlert(("  Nazwa wy" + "\u015b" + "wietlana").trim());
            } else {
                // key is the number in the form used by contactsByUin. The duplicate check and the
                // stored descriptor both use it.
                String key = JGGCMidlet.withGaduDomain(uin);
                Contact original = (Contact) items.lastElement();
                Contact contact;
                (contact = new Contact()).uin = uin;
                contact.descriptor = key;
                contact.name = firstName;
                contact.surname = surname;
                contact.displayed = displayName;
                contact.pseudo = nick;
                contact.cellPhone = phone;

                // New contacts start with status 16, and edited ones keep the status of the
                // contact being edited.
                if (command == AppResources.addCommand2) {
                    contact.status = 16;
                } else {
                    contact.status = original.status;
                }

                Contact existing;

                // another entry already uses this number
                if ((existing = (Contact) JGGCMidlet.dataCache.contactsByUin.get(key)) != null && existing != original) {
                    showDefaultAlert("Z" + "\u0142" + "e dane", "Istnieje ju\u017c wpis o podanym numerze GG.",
                        JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
                    return;
                }

                Screen waitScreen = createWaitScreen("Zapisywanie informacji o kontakcie...", JGGCMidlet.dataCache);
                // The controller gets the wait screen, the screen to return to and the contact to
                // store, so it can finish once the server answers.
                JGGCMidlet.dataCache.contactsScreen = waitScreen;
                JGGCMidlet.dataCache.returnScreen = this;
                JGGCMidlet.dataCache.pendingContact = contact;

                // A non-null last item means edit mode. pendingTarget then names the record being
                // replaced.
                if (items.lastElement() != null) {
                    JGGCMidlet.dataCache.pendingTarget = original.descriptor;
                    // oldUin stays "" when the number is unchanged, and carries the old key
                    // when the number was edited, so the old entry can be replaced.
                    contact.oldUin = "";

                    if (!contact.descriptor.equals(original.descriptor)) {
                        contact.oldUin = original.descriptor;
                    }
                } else {
                    JGGCMidlet.dataCache.pendingTarget = null;
                }

                // A blank display name falls back to the nick.
                if (StringUtil.isBlank(contact.displayed)) {
                    contact.displayed = contact.pseudo;
                }

                JGGCMidlet.connection.updateContact(contact.serialize(), contact.descriptor);
            }

            return;
        }

        if (command == AppResources.loginCommand) {
            // items are the two input fields from createLoginScreen: the number at 0 and the
            // password at 1.
            String uin = ((InputItem) items.elementAt(0)).getText(),
                password = ((InputItem) items.elementAt(1)).getText();

            if (!StringUtil.isBlank(uin) && !StringUtil.isBlank(password)) {
                // The order matters. The main screen is shown and the old cache is dropped, then
                // memory is collected before the new controller is built. The controller is hooked
                // as the protocol listener before resumeLogin, so every event of the new session
                // reaches it.
                JGGCMidlet.connection.screen = this;
                connectionBar.connected = false;

                JGGCMidlet.showMainScreen();
                JGGCMidlet.disconnectRequested = false;
                JGGCMidlet.dataCache = null;
                MemoryUtil.collectGarbageIfDue();
                JGGCMidlet.dataCache = new ContactListController();
                JGGCMidlet.connection.protocol.listener = JGGCMidlet.dataCache;
                JGGCMidlet.connection.resumeLogin(uin, password, JGGCMidlet.instance);
                return;
            }

            showDefaultAlert("Logowanie",
                "Musisz wpisa" + "\u0107"
                    + " numer GG i has" + "\u0142"
                    + "o, aby si" + "\u0119" + " zalogowa"
                    + "\u0107" + "!", this, false, AppResources.iconWarning, false);
            return;
        }

        if (command == AppResources.okCommand3) {
            JGGCMidlet.instance.startUpdateCheck();
            return;
        }

        if (command == AppResources.adCommand) {
            // The ad dialog returns to this screen.
            showAdvert(this);
            return;
        }

        if (command == AppResources.searchCommand2) {
            if (!connectionBar.connected) {
                showDefaultAlert("B\u0142\u0105d po\u0142\u0105czenia",
                    "Musisz by\u0107 po\u0142\u0105czony z serwerem Gadu-Gadu.",
                    JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
                return;
            }

            Screen waitScreen;
            // The controller is told which dialog started the search and where to return, and the
            // wait screen is shown while the search runs.
            ContactListController.searchDialog = this;
            JGGCMidlet.dataCache.returnScreen = this;

            waitScreen = createWaitScreen("Wyszukiwanie kontakt" + "\u00f3" + "w...", JGGCMidlet.dataCache);
            JGGCMidlet.dataCache.contactsScreen = waitScreen;

            // items come from createSearchScreen, where element 0 was replaced by the bare
            // first-name field. Elements 1–6 and 8 are panels whose first element is the field.
            // Element 7 is the female check box and element 9 is the online-only check box.
            String firstName = ((InputItem) items.elementAt(0)).getText();
            String surname = ((InputItem) ((Panel) items.elementAt(1)).first)
                .getText();
            String nick = ((InputItem) ((Panel) items.elementAt(2)).first)
                .getText();
            String city = ((InputItem) ((Panel) items.elementAt(3)).first)
                .getText();
            String minAgeText = ((InputItem) ((Panel) items.elementAt(4)).first)
                .getText();
            String maxAgeText = ((InputItem) ((Panel) items.elementAt(5)).first)
                .getText();
            String gender = "";
            int genderFlag = 0;

            // Male alone gives "m" and female alone gives "f".
            if (((CheckItem) ((Panel) items.elementAt(6)).first).checked) {
                gender = gender + "m";
                genderFlag = 1;
            }

            // both genders checked means no gender filter
            if (((CheckItem) items.elementAt(7)).checked) {
                if (genderFlag != 0) {
                    gender = "";
                } else {
                    gender = gender + "f";
                }
            }

            String uin = ((InputItem) ((Panel) items.elementAt(8)).first)
                .getText();
            String onlineOnly = ((CheckItem) items.elementAt(9)).checked ? "1"
                : "0";
            String maxResults = "20";

            // At least one text field must be filled. The gender and online-only boxes do not
            // count as search parameters.
            if (firstName.equals("") && surname.equals("") && nick.equals("")
                && city.equals("") && minAgeText.equals("")
                && maxAgeText.equals("") && uin.equals("")) {
                showDefaultAlert("Z" + "\u0142" + "e dane",
                    "Nale" + "\u017c" + "y poda"
                        + "\u0107" + " przynajmniej jeden parametr "
                        + "wyszukiwania", ContactListController.searchDialog, false, AppResources.iconWarning, false);
                return;
            }

            if (!TextEscaper.containsOnlyAllowedChars(firstName)) {
                showInvalidDataAlert(("  Imi" + "\u0119").trim());
                return;
            }

            if (!TextEscaper.containsOnlyAllowedChars(surname)) {
                showInvalidDataAlert("  Nazwisko".trim());
                return;
            }

            if (!TextEscaper.containsOnlyAllowedChars(nick)) {
                showInvalidDataAlert("  Nick".trim());
                return;
            }

            if (!TextEscaper.containsOnlyAllowedChars(city)) {
                showInvalidDataAlert(("  Miejscowo"
                    + "\u015b" + "\u0107").trim());
                return;
            }

            // A negative parsed age leaves its year bound empty. Otherwise ages become birth-year
            // bounds from Calendar field 1, the year. In year Y, a minimum age of 18 gives maxYear
            // Y-18 and a maximum age of 30 gives minYear Y-30.
            int minAge = StringUtil.toIntOrDefault(minAgeText);
            int maxAge = StringUtil.toIntOrDefault(maxAgeText);
            String maxYear;

            if (minAge >= 0) {
                maxYear = "" + (Calendar.getInstance(TimeZone.getDefault())
                    .get(1) - minAge);
            } else {
                maxYear = "";
            }

            String minYear;

            if (maxAge >= 0) {
                minYear = "" + (Calendar.getInstance(TimeZone.getDefault())
                    .get(1) - maxAge);
            } else {
                minYear = "";
            }

            new StringBuffer().append("minage: ").append(minAge)
            .append(", maxage:").append(maxAge).append(", minyear: ")
            .append(minYear).append(", maxyear: ").append(maxYear)
            .toString();
            // The request is limited to 20 results.
            JGGCMidlet.connection.searchContacts(firstName, surname, nick,
                city, minYear, maxYear, gender, uin, onlineOnly,
                maxResults);
            return;
        }

        if (command == AppResources.logoutCommand) {
            // A reset is forced and the controller returns to the default screen when the main
            // screen is shown.
            JGGCMidlet.forceReset = true;
            JGGCMidlet.dataCache.returnScreen = JGGCMidlet.defaultDisplayable;
            JGGCMidlet.showMainScreen();
            return;
        }

        if (command == AppResources.reloginCommand) {
            // Clearing the session id makes later checks treat the user as logged out before the
            // login screen is shown.
            JGGCMidlet.dataCache.wasConnected = false;
            JGGCMidlet.connection.sessionId = "";
            AppScreen screen;
            JGGCMidlet.showScreen(screen = createLoginScreen(JGGCMidlet.defaultDisplayable));
            return;
        }

        if (command == AppResources.retryCommand3) {
            // Copies the stored credentials into the connection before reconnecting.
            JGGCMidlet.connection.login = AppState.userName;
            JGGCMidlet.connection.password = AppState.userPassword;
            JGGCMidlet.instance.reconnect(false);
            return;
        }

        if (command == AppResources.chooseCommand) {
            FocusPanel selectedPanel = (FocusPanel) currentForm;

            // The index is the row of the main menu built by createMainMenu. Rows 0 to 8 are
            // chats, contacts, search, status, log in again, settings, help, about and exit, and
            // any other index also exits.
            switch (selectedPanel.selectedIndex) {
                case 0:
                    // Chats clears the chat list before the main screen is shown.
                    JGGCMidlet.dataCache.chatList.clear();
                    JGGCMidlet.dataCache.showMainScreen();
                    break;

                case 1:
                    JGGCMidlet.dataCache.openContacts();
                    JGGCMidlet.dataCache.showMainScreen();
                    break;

                case 2:
                    // Search requires a connection, like the other server actions.
                    if (!connectionBar.connected) {
                        showDefaultAlert("B\u0142\u0105d po\u0142\u0105czenia",
                            "Musisz by\u0107 po\u0142\u0105czony z serwerem Gadu-Gadu.",
                            JGGCMidlet.getSavedDisplayable(), false,
                            AppResources.iconWarning, false);
                        return;
                    }

                    AppScreen screen;
                    JGGCMidlet.showScreen(screen = createSearchScreen(this));
                    break;

                case 3:
                    JGGCMidlet.showScreen(screen = createStatusScreen(this));
                    break;

                case 4:
                    // Without a session the login screen opens directly. With a session, logout is
                    // confirmed first.
                    if (StringUtil.isNullOrEmpty(JGGCMidlet.connection.sessionId)) {
                        JGGCMidlet.forceReset = false;
                        JGGCMidlet.showScreen(screen = createLoginScreen(JGGCMidlet.defaultDisplayable));
                        return;
                    }

                    showAlert("Wylogowanie",
                        " Zostaniesz wylogowany. "
                            + "Czy kontynuowa"
                            + "\u0107"
                            + "?", JGGCMidlet.defaultDisplayable, true,
                        AppResources.iconWarning,
                        AppResources.cancelCommand2,
                        AppResources.logoutCommand, false);
                    break;

                case 5:
                    JGGCMidlet.showScreen(screen = createSettingsScreen(this));
                    break;

                case 6:
                    showAlert(
                        "Informacja",
                        "EraGG jest mobilnym komunikatorem Gadu-Gadu.\n\nPozwala logowa"
                            + "\u0107"
                            + " si"
                            + "\u0119"
                            + " do konta Gadu-Gadu, rozmawia"
                            + "\u0107"
                            + " z innymi u\u017cytkownikami, zmienia"
                            + "\u0107"
                            + " status, wyszukiwa"
                            + "\u0107"
                            + ", dodawa"
                            + "\u0107"
                            + " i usuwa"
                            + "\u0107"
                            + " kontakty.\n\nKorzystanie z aplikacji jest intuicyjne. Wszystkie funkcje s"
                            + "\u0105" + " widoczne w aktualnie dost"
                            + "\u0119" + "pnym menu. Wyj"
                            + "\u0105" + "tkiem s"
                            + "\u0105" + " dwa skr"
                            + "\u00f3" + "ty klawiszowe: * oznacza przej"
                            + "\u015b"
                            + "cie do zmiany statusu, # oznacza powr"
                            + "\u00f3" + "t do g"
                            + "\u0142" + "\u00f3" + "wnego menu.\n\nAby korzysta"
                            + "\u0107" + " z EraGG, musisz posiada"
                            + "\u0107" + " aktualn"
                            + "\u0105" + " subskrypcj"
                            + "\u0119"
                            + ". Je"
                            + "\u015b"
                            + "li jej nie masz, aplikacja wyswietli Ci list"
                            + "\u0119" + " dost"
                            + "\u0119" + "pnych darmowych i p"
                            + "\u0142" + "atnych subskrypcji. Gdy j"
                            + "\u0105" + " masz, korzystanie z EraGG jest darmowe (wyj"
                            + "\u0105" + "tkiem s"
                            + "\u0105" + " reklamy oraz po"
                            + "\u0142" + "\u0105cze" + "nia w roamingu).", this, false, AppResources.iconQuestion, AppResources.backCommand, null, false);
                    break;

                case 7:
                    // The about entry opens a progress screen with the splash image, returning
                    // here.
                    new ProgressScreen(AppResources.splashPath, this, false, Styles.emptyStyle);
                    break;

                case 8:
                    JGGCMidlet.instance.handleExit();
                    break;

                default:
                    JGGCMidlet.instance.handleExit();
            }

            return;
        }
    }

    /**
     * Applies the current menu flag to the form unconditionally, unlike paint, which checks the
     * form's visible flag first.
     */
    public final void refreshMenu() {
        if (menuOpen) {
            currentForm.update();

            if (!isAlert) {
                addCommand(AppResources.adCommand);
            }
        } else {
            currentForm.layout();
        }
    }

    /**
     * Builds the shared bar and banner on the first screen only. Later screens find them set and
     * reuse them. The static width is refreshed each time.
     */
    private void initialize() {
        initConnectionBar();
        screenWidth = super.screenWidth;

        if (banner != null) {
            return;
        }

        try {
            // An IOException while loading leaves the banner null. paint then skips the strip, and
            // setForm reserves no height for it.
            banner = new Banner(Styles.emptyStyle);
        } catch (IOException e) {
            // the banner stays unset when it cannot be loaded
        }
    }

    /**
     * The bar is built from the current status, number and mobile text. A NullPointerException
     * during construction leaves it null, and paint tries again later.
     */
    private void initConnectionBar() {
        if (connectionBar != null) {
            return;
        }

        try {
            connectionBar = new MessageItem(AppState.statusCode,
                AppState.ownUin, AppState.mobileAccessText, false, Styles.emptyStyle);
        } catch (NullPointerException e) {
            // retried on the next paint
        }
    }

    /**
     * The title argument is not passed on to the base class. Only the SonyEricsson C75 profile
     * gets a fixed title.
     */
    public AppScreen(String title, Style style) {
        super(null, style, false);

        initialize();

        if (DeviceProfile.isSonyEricssonC75()) {
            setTitle("EraGG");
        }
    }

    /**
     * The initial form height is the screen height less the banner height (none when the
     * banner failed to load) and 3.
     */
    public final void setForm(Component form) {
        currentForm = form;
        // The owner link lets the form reach this screen.
        form.owner = this;
        // With a 320-pixel screen and a 30-pixel banner the form starts with index 287. paint
        // later replaces it with its own value, which accounts for the bottom bar.
        form.index = getHeight() - (banner != null ? banner.getPreferredHeight(10000, 10000) : 0) - 3;
    }

    /**
     * A single chat form with the main menu command. No command listener is set here.
     */
    public static final AppScreen createChatScreen(ChatTabs chatTabs) {
        AppScreen screen;

        (screen = new AppScreen("Ekran rozmowy.", Styles.emptyStyle)).setForm(new ChatTabbedForm(false, Styles.emptyStyle));

        screen.addCommand(AppResources.mainMenuCommand);
        return screen;
    }

    /**
     * Builds the main menu, which returns to itself. Each group carries chooseCommand, so picking
     * any row reaches the chooseCommand branch with the row index. The logo and the first group
     * share one centred panel, so the logo does not take a row, and the nine groups map to indexes
     * 0–8.
     */
    public static final AppScreen createMainMenu() {
        AppScreen screen;
        FocusPanel focusPanel;

        ImageItem imageItem;

        GroupItem group1;
        GroupItem group2;
        GroupItem group3;
        GroupItem group4;
        GroupItem group5;
        GroupItem group6;
        GroupItem group7;
        GroupItem group8;
        GroupItem group9;

        Panel headerPanel;

        (screen = new AppScreen(null, Styles.emptyStyle)).returnScreen = screen;
        (focusPanel = new FocusPanel(false, Styles.emptyStyle)).owner = screen;

        (imageItem = new ImageItem(null, AppResources.eragLogo, 3,
            "EraGG", Styles.emptyStyle)).setFlags(3);

        (group1 = new GroupItem("ROZMOWY", Styles.emptyStyle)).children
            .addElement(AppResources.chooseCommand);
        (group2 = new GroupItem("KONTAKTY", Styles.emptyStyle)).children
            .addElement(AppResources.chooseCommand);
        (group3 = new GroupItem("SZUKAJ", Styles.emptyStyle)).children
            .addElement(AppResources.chooseCommand);
        (group4 = new GroupItem("TW"
            + "\u00d3" + "J STATUS", Styles.emptyStyle)).children
            .addElement(AppResources.chooseCommand);
        (group5 = new GroupItem("ZALOGUJ PONOWNIE", Styles.emptyStyle)).children
            .addElement(AppResources.chooseCommand);
        (group6 = new GroupItem("USTAWIENIA", Styles.emptyStyle)).children
            .addElement(AppResources.chooseCommand);
        (group7 = new GroupItem("POMOC", Styles.emptyStyle)).children
            .addElement(AppResources.chooseCommand);
        (group8 = new GroupItem("O PROGRAMIE", Styles.emptyStyle)).children
            .addElement(AppResources.chooseCommand);
        (group9 = new GroupItem("WYJ"
            + "\u015a" + "CIE", Styles.emptyStyle)).children
            .addElement(AppResources.chooseCommand);

        (headerPanel = new Panel(imageItem, group1, Styles.emptyStyle)).center();
        focusPanel.append(headerPanel);
        focusPanel.append(group2);
        focusPanel.append(group3);
        focusPanel.append(group4);
        focusPanel.append(group5);
        focusPanel.append(group6);
        focusPanel.append(group7);
        focusPanel.append(group8);
        focusPanel.append(group9);
        focusPanel.activate();
        focusPanel.update();
        screen.setForm(focusPanel);
        screen.setCommandListener(screen);
        return screen;
    }

    /**
     * Shared builder for menu screens. The optional header and entries go into a FocusPanel, the
     * commands are attached, and the entries are stored as items. Callers often replace items
     * afterwards with the values their commands need.
     */
    public static final AppScreen createMenu(String title, Vector entries,
                                             Vector commands, Displayable returnTo, Image icon) {
        AppScreen screen;
        FocusPanel focusPanel;
        MenuHeader titleItem;
        (screen = new AppScreen("Menu g" + "\u0142" + "\u00f3" + "wne", Styles.emptyStyle)).returnScreen = returnTo;
        screen.setCommandListener(screen);

        (focusPanel = new FocusPanel(false, Styles.emptyStyle)).owner = screen;

        titleItem = new MenuHeader(icon, title, Styles.emptyStyle);
        // The header is 20 pixels narrower than the last known screen width.
        titleItem.setWidth(screenWidth - 20);

        // The first entry shares a panel with the header. The panel count then equals
        // entries.size(), so row i holds entries element i, which the index-based commands rely
        // on. With no entries the header stands alone.
        if (entries != null && entries.size() > 0) {
            focusPanel.append(new Panel(titleItem, (BaseElement) entries.elementAt(0), Styles.emptyStyle));

            for (int index = 1; index < entries.size(); index++) {
                focusPanel.append((BaseElement) entries.elementAt(index));
            }
        } else {
            focusPanel.append(titleItem);
        }

        if (commands != null) {
            for (int index = 0; index < commands.size(); index++) {
                screen.addCommand((Command) commands.elementAt(index));
            }
        }

        focusPanel.activate();
        focusPanel.update();
        screen.setForm(focusPanel);
        screen.items = entries;
        return screen;
    }

    public static final AppScreen createLoginScreen(Displayable returnTo) {
        // Opening the login screen also marks the cache as not connected.
        JGGCMidlet.dataCache.wasConnected = false;

        Vector rows;
        Vector inputs;

        Panel uinPanel;
        Panel passwordPanel;

        // A number field pre-filled with the user's own number when one is known.
        InputItem uinField = new InputItem(null, null, 10, 2, Styles.messageInputStyle);

        if (AppState.ownUin != null) {
            uinField.setText(AppState.ownUin);
        }

        WrappedTextItem uinLabel = new WrappedTextItem(null, "  Numer GG", Styles.formTextStyle);

        (uinPanel = new Panel(uinLabel, uinField, Styles.emptyStyle)).framed = true;

        InputItem passwordField;
        WrappedTextItem passwordLabel;
        WrappedTextItem hintLabel;

        (rows = new Vector<>()).addElement(uinPanel);
        (inputs = new Vector<>()).addElement(uinField);

        passwordField = new InputItem(null, null, 20, 65536, Styles.messageInputStyle);

        passwordLabel = new WrappedTextItem(null, "  Has" + "\u0142" + "o", Styles.formTextStyle);

        hintLabel = new WrappedTextItem(
            null,
            "  Wprowad"
                + "\u017a" + " sw"
                + "\u00f3" + "j numer GG i has"
                + "\u0142" + "o, aby m"
                + "\u00f3" + "c korzysta"
                + "\u0107" + " z komunikatora.", Styles.formTextStyle);

        (passwordPanel = new Panel(passwordLabel, passwordField, hintLabel, Styles.emptyStyle)).framed = true;

        rows.addElement(passwordPanel);
        inputs.addElement(passwordField);

        Vector commands;
        (commands = new Vector<>()).addElement(AppResources.exitCommand3);
        commands.addElement(AppResources.loginCommand);

        AppScreen screen;
        (screen = createMenu("Logowanie", rows, commands, returnTo,
            AppResources.iconSmile)).items = inputs;
        return screen;
    }

    /**
     * Shown transiently, it returns to the connection's current screen. It offers relogin and
     * change password, followed by retry and exit.
     */
    public static final AppScreen createLoginFailedAlert() {
        AppScreen screen;
        (screen = showAlert(
            "Logowanie",
            "Nie uda"
                + "\u0142" + "o si"
                + "\u0119" + " zalogowa"
                + "\u0107" + " do serwera.", JGGCMidlet.connection.screen, true, AppResources.iconWarning, AppResources.reloginCommand,
            AppResources.changePasswordCommand, true)).addCommand(AppResources.retryCommand3);
        screen.addCommand(AppResources.exitCommand2);
        return screen;
    }

    public static final AppScreen createChangePasswordScreen(Displayable returnTo) {
        Vector rows;
        Vector inputs;

        Panel uinPanel;
        Panel oldPasswordPanel;
        Panel newPasswordPanel;
        InputItem uinField;
        WrappedTextItem uinLabel;

        WrappedTextItem oldPasswordLabel;
        WrappedTextItem newPasswordLabel;
        InputItem newPasswordField;
        rows = new Vector<>();
        inputs = new Vector<>();

        uinField = new InputItem(null, null, 10, 2, Styles.messageInputStyle);
        if (AppState.ownUin != null) {
            uinField.setText(AppState.ownUin);
        }

        uinLabel = new WrappedTextItem(null, "  Numer GG", Styles.formTextStyle);
        (uinPanel = new Panel(uinLabel, uinField, Styles.emptyStyle)).framed = true;

        rows.addElement(uinPanel);
        inputs.addElement(uinField);

        oldPasswordLabel = new WrappedTextItem(null, "  Poprzednie has" + "\u0142" + "o", Styles.formTextStyle);

        (oldPasswordPanel = new Panel(oldPasswordLabel, new InputItem(null, null, 20, 65536, Styles.messageInputStyle))).framed = true;

        rows.addElement(oldPasswordPanel);
        // The field is read back from the panel, so inputs keeps the order number, old password,
        // new password expected by changeCommand3.
        inputs.addElement(oldPasswordPanel.first);

        newPasswordLabel = new WrappedTextItem(null, "  Nowe has" + "\u0142" + "o", Styles.formTextStyle);
        newPasswordField = new InputItem(null, null, 20, 65536, Styles.messageInputStyle);

        (newPasswordPanel = new Panel(newPasswordLabel, newPasswordField)).framed = true;

        rows.addElement(newPasswordPanel);
        inputs.addElement(newPasswordField);

        Vector commands;
        commands = new Vector<>();

        // Cancel is offered only when logging in is not required, so otherwise the user can only
        // exit or submit.
        if (!AppState.requiresLogin) {
            commands.addElement(AppResources.cancelCommand);
        }

        commands.addElement(AppResources.exitCommand2);
        commands.addElement(AppResources.changeCommand3);

        AppScreen screen;
        (screen = createMenu("Zmie" + "\u0144" + " has" + "\u0142" + "o", rows, commands, returnTo,
            AppResources.iconSmile)).items = inputs;
        return screen;
    }

    /**
     * Builds the add or edit contact form from a contact, or from an empty one when contact is
     * null. Six framed label and field panels are followed by one extra element naming the edited
     * contact. Row order must match the indexes read by the add and save command branches.
     */
    public static final AppScreen createContactForm(Displayable returnTo,
                                                    Contact contact, boolean addMode) {
        Vector rows;
        rows = new Vector<>();

        if (contact == null) {
            contact = new Contact();
        }

        InputItem nickField = new InputItem(null, contact.pseudo, 40, 0, Styles.messageInputStyle);

        TextItem nickLabel = new TextItem(null, "  Nick", Styles.formTextStyle);

        Panel nickPanel;

        (nickPanel = new Panel(nickLabel, nickField, Styles.emptyStyle)).framed = true;

        rows.addElement(nickPanel);

        InputItem nameField = new InputItem(null, contact.name, 20, 0, Styles.messageInputStyle);

        TextItem nameLabel = new TextItem(null, "  Imi" + "\u0119", Styles.formTextStyle);

        Panel namePanel;

        (namePanel = new Panel(nameLabel, nameField, Styles.emptyStyle)).framed = true;

        rows.addElement(namePanel);

        InputItem surnameField = new InputItem(null, contact.surname, 40, 0, Styles.messageInputStyle);

        TextItem surnameLabel = new TextItem(null, "  Nazwisko", Styles.formTextStyle);

        Panel surnamePanel;

        (surnamePanel = new Panel(surnameLabel, surnameField, Styles.emptyStyle)).framed = true;

        rows.addElement(surnamePanel);

        InputItem displayField = new InputItem(null, contact.displayed, 40, 0, Styles.messageInputStyle);

        TextItem displayLabel = new TextItem(null, "  Nazwa wy" + "\u015b" + "wietlana", Styles.formTextStyle);

        Panel displayPanel;

        (displayPanel = new Panel(displayLabel, displayField, Styles.emptyStyle)).framed = true;

        rows.addElement(displayPanel);

        InputItem uinField = new InputItem(null, contact.uin, 10, 2, Styles.messageInputStyle);

        TextItem uinLabel = new TextItem(null, "  Nr GG", Styles.formTextStyle);

        Panel uinPanel;

        (uinPanel = new Panel(uinLabel, uinField, Styles.emptyStyle)).framed = true;

        rows.addElement(uinPanel);

        InputItem phoneField = new InputItem(null, contact.cellPhone, 15, 2, Styles.messageInputStyle);

        TextItem phoneLabel = new TextItem(null, "  Numer telefonu kom.", Styles.formTextStyle);

        Panel phonePanel;

        (phonePanel = new Panel(phoneLabel, phoneField, Styles.emptyStyle)).framed = true;

        rows.addElement(phonePanel);

        Vector commands;
        commands = new Vector<>();

        // addMode decides both the submit command and whether the contact branch treats the form
        // as new.
        if (addMode) {
            commands.addElement(AppResources.addCommand2);
        } else {
            commands.addElement(AppResources.saveCommand2);
        }

        commands.addElement(AppResources.cancelCommand);

        Object title = null;

        AppScreen screen;
        // the last row holds the edited contact, or null when adding
        if (addMode) {
            screen = createMenu("  Dodaj kontakt", rows, commands, returnTo, AppResources.iconSmile);
            // Appended after createMenu built the panel, so this element is never displayed and
            // only serves as the last element of items.
            rows.addElement(null);
        } else {
            screen = createMenu("  Edytuj kontakt", rows, commands, returnTo, AppResources.iconSmile);
            rows.addElement(contact);
        }

        screen.items = rows;
        return screen;
    }

    /**
     * Builds the purchase list. names and descriptions are read in step with subscriptions by
     * index, and items is the subscriptions vector itself, so the buy command can index it by the
     * selected row.
     */
    public static final AppScreen createSubscriptionMenu(Vector subscriptions,
                                                         Vector names, Vector descriptions, Vector extras) {
        Vector items;
        items = new Vector<>();

        WrappedTextItem selectLabel;

        selectLabel = new WrappedTextItem(null,
            "Wybierz jedn"
                + "\u0105" + " z subskrypcji z poni"
                + "\u017c" + "szej listy:\n", Styles.formTextStyle);

        WrappedTextItem wrappedSelectLabel;

        // Each label is the converted name, followed by the description in parentheses when that
        // is not blank: name A with description B shows "A (B)", and with a blank description just
        // "A".
        for (int index = 0; index < subscriptions.size(); index++) {
            (wrappedSelectLabel = new WrappedTextItem(null,
                (new StringBuffer()
                    .append(StringUtil
                        .toUtf8((String) names.elementAt(index)))
                    .append(!StringUtil
                        .isBlank((String) descriptions
                            .elementAt(index)) ? new StringBuffer()
                        .append(" (")
                        .append(StringUtil
                            .toUtf8((String) descriptions
                                .elementAt(index)))
                        .append(")").toString()
                        : "")).toString(), Styles.formTextStyle)).bordered = true;

            // Only the first subscription shares a panel with the prompt. Later ones are separate
            // rows, so row i stays subscription i.
            if (index > 0) {
                items.addElement(wrappedSelectLabel);
                continue;
            }

            Panel subscriptionPanel;

            (subscriptionPanel = new Panel(selectLabel, wrappedSelectLabel, Styles.emptyStyle)).framed = false;
            subscriptionPanel.indented = true;

            items.addElement(subscriptionPanel);
        }

        Vector commands;
        (commands = new Vector<>()).addElement(AppResources.buyCommand);
        commands.addElement(AppResources.cancelCommand7);

        AppScreen screen;
        (screen = createMenu("Zakup subskrypcji", items, commands, JGGCMidlet.getSavedDisplayable(), AppResources.iconSmile)).items = subscriptions;
        ((FocusPanel) screen.currentForm).headerRow = true;
        return screen;
    }

    /**
     * Three check boxes reflecting the current settings. Their order, sound, QWERTY and then
     * remember password, is the order the save branch reads them.
     */
    public static final AppScreen createSettingsScreen(Displayable returnTo) {
        Vector items;
        items = new Vector<>();

        CheckItem soundItem;

        soundItem = new CheckItem("D" + "\u017a" + "wi" + "\u0119" + "k", Styles.emptyStyle);

        if (AppState.soundEnabled) {
            soundItem.checked = true;
        }

        items.addElement(soundItem);

        CheckItem qwertyItem;

        qwertyItem = new CheckItem(
            "Klawiatura QWERTY", Styles.emptyStyle);

        if (AppState.qwertyInput) {
            qwertyItem.checked = true;
        }

        items.addElement(qwertyItem);

        CheckItem rememberItem;

        rememberItem = new CheckItem(
            "Pami" + "\u0119" + "taj has" + "\u0142" + "o", Styles.emptyStyle);

        if (AppState.rememberPassword) {
            rememberItem.checked = true;
        }

        items.addElement(rememberItem);

        Vector commands;
        (commands = new Vector<>()).addElement(AppResources.saveCommand);
        commands.addElement(AppResources.cancelCommand);

        return createMenu("Ustawienia", items, commands, returnTo, AppResources.iconSmile);
    }

    public static final AppScreen createStatusScreen(Displayable returnTo) {
        Vector rows;
        rows = new Vector<>();

        WrappedTextItem availableItem;
        WrappedTextItem awayItem;
        WrappedTextItem invisibleItem;
        WrappedTextItem unavailableItem;
        Panel descriptionPanel;

        (availableItem = new WrappedTextItem(null, "\u03B2" + " Dost" + "\u0119" + "pny", Styles.smallTextStyle)).elements.addElement(AppResources.changeCommand2);

        availableItem.bordered = true;
        availableItem.indented = true;
        rows.addElement(availableItem);

        awayItem = new WrappedTextItem(null, "\u03B3" + " Zaraz wracam", Styles.smallTextStyle);
        awayItem.elements.addElement(AppResources.changeCommand2);

        awayItem.bordered = true;
        awayItem.indented = true;
        rows.addElement(awayItem);

        invisibleItem = new WrappedTextItem(null, "\u03B4" + " Niewidoczny", Styles.smallTextStyle);
        invisibleItem.elements.addElement(AppResources.changeCommand2);

        invisibleItem.bordered = true;
        invisibleItem.indented = true;
        rows.addElement(invisibleItem);

        unavailableItem = new WrappedTextItem(null, "\u03B5" + " Niedost" + "\u0119" + "pny", Styles.smallTextStyle);
        unavailableItem.elements.addElement(AppResources.changeCommand2);

        unavailableItem.bordered = true;
        unavailableItem.indented = true;
        rows.addElement(unavailableItem);

        WrappedTextItem descriptionLabel;

        descriptionLabel = new WrappedTextItem(null, "  Opis", Styles.formTextStyle);

        InputItem descriptionField;

        (descriptionField = new InputItem(null, AppState.mobileAccessText, 70, 0, Styles.messageInputStyle)).setText(AppState.mobileAccessText);

        (descriptionPanel = new Panel(descriptionLabel, descriptionField, Styles.emptyStyle)).framed = true;

        rows.addElement(descriptionPanel);

        Vector commands;
        (commands = new Vector<>()).addElement(AppResources.cancelCommand);

        AppScreen screen;
        screen = createMenu("Zmie"
            + "\u0144" + " status", rows, commands, returnTo,
            AppResources.iconSmile);

        // The index here is a row of the status list, and commandAction maps it back through
        // statusCodes. Presence 4, 8 and 16 select rows 1, 2 and 3, and any other value keeps row 0.
        int selected = 0;

        // preselect the current status; when offline, preselect "unavailable"
        if (connectionBar.connected && !StringUtil.isBlank(JGGCMidlet.connection.sessionId)) {
            if (AppState.statusCode == 4) {
                selected = 1;
            } else if (AppState.statusCode == 8) {
                selected = 2;
            } else if (AppState.statusCode == 16) {
                selected = 3;
            }
        } else {
            selected = 3;
        }

        // items is replaced by a vector holding only the description field, so lastElement in the
        // status branches finds it.
        screen.items = new Vector<>();
        screen.items.addElement(descriptionField);

        screen.setCommandListener(screen);
        // keyLocked stops the '*' shortcut from stacking another status screen on this one.
        screen.keyLocked = true;
        ((FocusPanel) screen.currentForm).setState(selected);
        return screen;
    }

    /**
     * Builds the emoticon picker for an input field. The caret index is stored in the static
     * emoticonIndex, which one open picker at a time can rely on.
     */
    public static final AppScreen createEmoticonScreen(Displayable returnTo,
                                                       Object inputField, int index) {
        emoticonIndex = index;

        Vector rows;
        rows = new Vector<>();

        WrappedTextItem emoticonLabel;

        for (int index2 = 0; index2 < AppResources.emoticons.length; index2++) {
            (emoticonLabel = new WrappedTextItem(
                null,
                (new StringBuffer()
                    .append(AppResources.greekLetters[index2])
                    .append(" ")
                    .append(AppResources.emoticons[index2]))
                    .toString(), Styles.smallTextStyle)).bordered = true;
            emoticonLabel.indented = true;
            emoticonLabel.elements.addElement(AppResources.insertCommand);
            rows.addElement(emoticonLabel);
        }

        Vector commands;
        (commands = new Vector<>()).addElement(AppResources.cancelCommand);

        AppScreen screen;
        (screen = createMenu("Wybierz emotikonk" + "\u0119", rows, commands, returnTo, AppResources.iconSmile)).items = rows;
        screen.items.addElement(inputField);
        screen.setCommandListener(screen);
        return screen;
    }

    /**
     * Builds the search form. The row order, after the first row is reduced to its field, is the
     * index map the search branch reads.
     */
    public static final AppScreen createSearchScreen(Displayable returnTo) {
        Vector rows;
        rows = new Vector<>();

        Panel firstNamePanel;
        Panel surnamePanel;
        Panel nickPanel;
        Panel cityPanel;
        Panel minAgePanel;
        Panel maxAgePanel;
        Panel genderPanel;
        Panel uinPanel;

        InputItem firstNameField = new InputItem(null, "", 20, 0, Styles.messageInputStyle);

        WrappedTextItem firstNameLabel = new WrappedTextItem(null, "  Imi" + "\u0119", Styles.formTextStyle);
        (firstNamePanel = new Panel(firstNameLabel, firstNameField, Styles.emptyStyle)).framed = true;
        rows.addElement(firstNamePanel);

        InputItem surnameField = new InputItem(null, "", 40, 0, Styles.messageInputStyle);
        WrappedTextItem surnameLabel = new WrappedTextItem(null, "  Nazwisko", Styles.formTextStyle);
        (surnamePanel = new Panel(surnameLabel, surnameField, Styles.emptyStyle)).framed = true;
        rows.addElement(surnamePanel);

        InputItem nickField = new InputItem(null, "", 40, 0, Styles.messageInputStyle);
        WrappedTextItem nickLabel = new WrappedTextItem(null, "  Nick", Styles.formTextStyle);
        (nickPanel = new Panel(nickLabel, nickField, Styles.emptyStyle)).framed = true;
        rows.addElement(nickPanel);

        InputItem cityField = new InputItem(null, "", 20, 0, Styles.messageInputStyle);
        WrappedTextItem cityLabel = new WrappedTextItem(null, "  Miejscowo" + "\u015b" + "\u0107", Styles.formTextStyle);
        (cityPanel = new Panel(cityLabel, cityField, Styles.emptyStyle)).framed = true;
        rows.addElement(cityPanel);

        InputItem minAgeField = new InputItem(null, "", 3, 2, Styles.messageInputStyle);
        minAgeField.maxHeight = 40;
        WrappedTextItem minAgeLabel = new WrappedTextItem(null, "  Wiek: od", Styles.formTextStyle);
        (minAgePanel = new Panel(minAgeLabel, minAgeField, Styles.emptyStyle)).framed = true;
        rows.addElement(minAgePanel);

        InputItem maxAgeField = new InputItem(null, "", 3, 2, Styles.messageInputStyle);
        maxAgeField.maxHeight = 40;
        WrappedTextItem maxAgeLabel = new WrappedTextItem(null, "  do", Styles.formTextStyle);
        (maxAgePanel = new Panel(maxAgeLabel, maxAgeField, Styles.emptyStyle)).framed = true;
        rows.addElement(maxAgePanel);

        WrappedTextItem genderLabel = new WrappedTextItem(null, "  P" + "\u0142" + "e" + "\u0107" + ":", Styles.formTextStyle);
        CheckItem maleItem = new CheckItem("  m" + "\u0119" + "\u017c" + "czyzna", Styles.emptyStyle);
        (genderPanel = new Panel(genderLabel, maleItem, Styles.emptyStyle)).framed = true;
        // The male check box shares a panel with the gender label at index 6. The female box
        // stands alone at index 7.
        rows.addElement(genderPanel);

        rows.addElement(new CheckItem("  kobieta", Styles.emptyStyle));

        InputItem uinField = new InputItem(null, "", 10, 2, Styles.messageInputStyle);
        WrappedTextItem uinLabel = new WrappedTextItem(null, "  Numer Gadu-Gadu", Styles.formTextStyle);
        (uinPanel = new Panel(uinLabel, uinField, Styles.emptyStyle)).framed = true;
        rows.addElement(uinPanel);

        // The online-only box is the last row, at index 9.
        rows.addElement(new CheckItem("tylko dost" + "\u0119" + "pne osoby", Styles.emptyStyle));

        Vector commands;
        (commands = new Vector<>()).addElement(AppResources.searchCommand2);
        commands.addElement(AppResources.cancelCommand);

        AppScreen screen;
        screen = createMenu("Szukaj", rows, commands, returnTo, AppResources.iconSmile);

        // the first row was merged with the title, so keep only its input field
        rows.setElementAt(((Panel) rows.elementAt(0)).first, 0);

        screen.items = rows;
        return screen;
    }

    /**
     * Shows the update confirmation with nextCommand5 and the given command. items holds only the
     * URL, which nextCommand5 opens.
     */
    public static final void showUpdateAlert(String url, Command command) {
        AppScreen screen;
        (screen = showAlert("Aktualizacja", " Zostaniesz przekierowany do przegl"
            + "\u0105" + "darki WWW (op"
            + "\u0142" + "ata za po"
            + "\u0142" + "\u0105cze"
            + "nie wed" + "\u0142"
            + "ug cennika).\n\n Komunikator Gadu-Gadu zostanie"
            + " zamkni"
            + "\u0119" + "ty.", JGGCMidlet.getSavedDisplayable(), true, AppResources.iconWarning, AppResources.nextCommand5, command, false)).items = new Vector<>();

        screen.items.addElement(url);
    }

    /**
     * Offers the banner's action in a confirmation. Action 0 opens a browser, 1 sends an SMS to
     * the banner prefix and 2 places a call to the banner URL value, each with its own next
     * command. Any other action shows nothing.
     */
    public static final void showAdvert(AppScreen returnTo) {
        AppScreen alert;
        switch (AppScreen.banner.action) {
            case 0:
                alert = createAlert(
                    "Reklama",
                    AppScreen.banner.linkText
                        + "\n\nCzy otworzy"
                        + "\u0107" + " okno przegl"
                        + "\u0105" + "darki internetowej "
                        + "(po" + "\u0142"
                        + "\u0105cze" + "nie p"
                        + "\u0142" + "atne zgodnie z taryf"
                        + "\u0105" + " operatora)? "
                        + "Spowoduje to wy" + "\u0142"
                        + "\u0105czenie komunikatora Gadu-Gadu.", returnTo, true, AppResources.iconSmile, AppResources.nextCommand, AppResources.cancelCommand2, false);
                break;

            case 1:
                alert = createAlert("Reklama",
                    AppScreen.banner.linkText
                        + "\n\nCzy chcesz wys"
                        + "\u0142" + "a"
                        + "\u0107" + " wiadomo"
                        + "\u015b" + "\u0107"
                        + " SMS na numer "
                        + AppScreen.banner.getPrefix()
                        + " (operacja p"
                        + "\u0142" + "atna zgodnie z taryf"
                        + "\u0105" + " operatora)?", returnTo, true, AppResources.iconSmile, AppResources.nextCommand2, AppResources.cancelCommand2, false);
                break;

            case 2:
                alert = createAlert("Reklama",
                    AppScreen.banner.linkText
                        + "\n\nCzy wykona"
                        + "\u0107" + " po"
                        + "\u0142" + "\u0105cze"
                        + "nie g"
                        + "\u0142" + "osowe na numer "
                        + AppScreen.banner.url
                        + " (po" + "\u0142"
                        + "\u0105cze" + "nie p"
                        + "\u0142" + "atne zgodnie z taryf"
                        + "\u0105" + " operatora)?", returnTo, true, AppResources.iconSmile, AppResources.nextCommand3, AppResources.cancelCommand2, false);
                break;

            default:
                return;
        }

        // Marked as an alert so the ad command is never added to the ad dialog itself.
        alert.isAlert = true;
        JGGCMidlet.showScreen(alert);

        (alert.items = new Vector<>()).addElement(AppScreen.banner.linkText);
        alert.items.addElement(AppScreen.banner.url);
    }

    /**
     * Builds an alert screen: a header with icon and title above the wrapped message, in a panel
     * with headerRow set. It is not shown here. cancelCommand is always added, and command2 only
     * when hideOnUserNotBusy is true and it is not null. Its commands come back to this class's
     * commandAction.
     */
    public static final AppScreen createAlert(String title, String message,
                                              Displayable returnTo, boolean hideOnUserNotBusy, Image icon,
                                              Command cancelCommand, Command command2, boolean beginAlert) {
        AppScreen screen;

        (screen = new AppScreen("Alert.", Styles.emptyStyle)).returnScreen = returnTo;

        FocusPanel focusPanel;

        (focusPanel = new FocusPanel(false, Styles.emptyStyle)).headerRow = true;

        MenuHeader titleItem;

        titleItem = new MenuHeader(icon, title, Styles.emptyStyle);
        titleItem.setWidth(screenWidth - 20);
        focusPanel.append(titleItem);

        focusPanel.append(new WrappedTextItem(null, message, Styles.alertTextStyle));

        screen.addCommand(cancelCommand);

        if (hideOnUserNotBusy && command2 != null) {
            screen.addCommand(command2);
        }

        screen.setCommandListener(screen);
        screen.setForm(focusPanel);
        return screen;
    }

    public static final AppScreen showAlert(String title, String message,
                                            Displayable returnTo, boolean hideOnUserNotBusy, Image icon,
                                            Command cancelCommand, Command command2, boolean beginAlert) {
        AppScreen screen;
        screen = createAlert(title, message, returnTo, hideOnUserNotBusy,
            icon, cancelCommand, command2, beginAlert);

        // beginAlert picks a transient display, and otherwise the alert replaces the current
        // screen normally.
        if (beginAlert) {
            JGGCMidlet.showTransientScreen(screen);
        } else {
            JGGCMidlet.showScreen(screen);
        }

        return screen;
    }

    /**
     * An alert with the ok command. The second command, cancelCommand2, is added only when
     * hideOnUserNotBusy is true.
     */
    public static final AppScreen showDefaultAlert(String title,
                                                   String message, Displayable returnTo, boolean hideOnUserNotBusy,
                                                   Image icon, boolean beginAlert) {
        return showAlert(title, message, returnTo, hideOnUserNotBusy, icon,
            AppResources.okCommand, AppResources.cancelCommand2,
            beginAlert);
    }

    /**
     * Names the field in an invalid-data alert that returns to the saved screen. Callers trim
     * labels that carry two leading spaces, so "  Nick" appears as "Nick" between the quotes.
     */
    public static final AppScreen showInvalidDataAlert(String fieldLabel) {
        return showDefaultAlert("Z" + "\u0142" + "e dane", new StringBuffer()
                .append("W polu \"").append(fieldLabel).append("\" podano b")
                .append("\u0142" + "\u0119" + "dne dane").append(".").toString(),
            JGGCMidlet.getSavedDisplayable(), false, AppResources.iconWarning, false);
    }

    /**
     * Shows the wait screen at once and sends its cancel command to the given listener. Callers
     * store the returned screen in the cache's contactsScreen, so the controller can replace it
     * when the request finishes.
     */
    public static final Screen createWaitScreen(String title, CommandListener listener) {
        Screen screen;

        screen = new WaitScreen(title, "Prosz"
            + "\u0119" + " czeka"
            + "\u0107" + "...", Styles.emptyStyle);

        screen.addCommand(AppResources.cancelCommand);
        screen.setCommandListener(listener);
        JGGCMidlet.showScreen(screen);
        return screen;
    }

    public final void showNotify() {
        // Becoming visible forces a full redraw of the strip and the form, since another screen
        // drew over them while this one was hidden.
        needsRepaint = true;
        needsLayout = true;
        super.showNotify();
    }
}
