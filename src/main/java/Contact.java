/*
 * Holds one contact's fields and turns them into WrappedTextItem rows for the contact list, chat
 * list, tooltips, search results and detail views. The two-argument constructor parses a
 * semicolon-separated key=value string, and serialize writes a similar string back. The main,
 * plain, chat and edit items are built once and kept until clearCache drops them, while the
 * tooltip, small and info items are built fresh on every call. markDeleted freezes the chat item
 * and changes how sortsBefore ranks the contact.
 */
import java.util.Vector;

/**
 * Kontakt EraGG
 */
public final class Contact {
    
    public String uin = null;
    public String pseudo;
    public String name;
    public String surname;
    public String displayed;
    public String cellPhone;
    public String city;
    public String region;
    public String oldUin = "";
    public String avatarPath = null;
    /**
     * The value 16 gets special treatment: sortsBefore ranks it apart from all other values, and
     * the item builders use its icon while the connection bar is disconnected.
     */
    public int status = 16;
    public String descriptor;
    /**
     * Cached rows, where null means "build on next request"; the synchronized getters and
     * clearCache are the only code that touches them.
     */
    private WrappedTextItem mainItem = null;
    private WrappedTextItem chatItem = null;
    private WrappedTextItem detailItem = null;
    private boolean deleted = false;
    private WrappedTextItem plainItem;
    
    public Contact() {
    }
    
    /**
     * The uin is the descriptor from index 3 up to the first '@', or up to the end if there is
     * none; for example, "abc42@h" gives "42". A descriptor shorter than three characters makes
     * substring throw.
     */
    public Contact(String args, String descriptor) {        
        this.descriptor = descriptor;
        int i;
        if ((i = descriptor.indexOf("@")) < 0) {
            uin = descriptor.substring(3);
        } else {
            uin = descriptor.substring(3, i);
        }

        String k, v;
        // Each piece must contain '=' or it is skipped. Only the five keys below are stored,
        // unknown keys are ignored, and a repeated key keeps its last value.
        Vector split = StringUtil.split(args, ";");
        for (int index = 0;
                index < split.size();
                index++) {
            String pair;
            if ((i = (pair = (String) split.elementAt(index)).indexOf('=')) == -1) {
                continue;
            }
            k = pair.substring(0, i);
            // The value is URL-decoded first and then unescaped, which reverses the escaping that
            // serialize applies.
            v = TextEscaper.unescape(StringUtil.decodeUrl(pair.substring(i + 1)));
            if ("name".equals(k)) {
                name = v;
            } else if ("surname".equals(k)) {
                surname = v;
            } else if ("pseudo".equals(k)) {
                pseudo = v;
            } else if ("displayed".equals(k)) {
                displayed = v;
            } else if ("cell_phone".equals(k)) {
                cellPhone = v;
            }
        }
    }

    /**
     * Dropping all four cached rows makes the next getter rebuild them from the current name and
     * status, so call this after changing a field that a cached row shows.
     */
    public final synchronized void clearCache() {
        mainItem = chatItem = plainItem = detailItem = null;        
    }
    
    /**
     * Picks the first non-blank of displayed, then pseudo, and otherwise falls back to uin, which
     * may itself be null or blank.
     */
    public final String getDisplayName() {
        String alias = null;
        if (!StringUtil.isBlank(displayed)) {
            alias = displayed;
        } else if (!StringUtil.isBlank(pseudo)) {
            alias = pseudo;
        } else {
            alias = uin;
        }
        return alias;
    }
    
    /**
     * Returns one of five glyph strings, taking the second set when path is non-blank. Any status
     * other than 1, 2, 4 or 8, including 16, falls to the default glyph.
     */
    public final static String getStatusIcon(int status, String path) {
        String icon = null;
        if (StringUtil.isBlank(path)) {
            switch (status) {
                case 4:
                    icon = "γ";
                    break;
                case 2:
                    icon = "α";
                    break;
                case 8:
                    icon = "δ";
                    break;
                case 1:
                    icon = "β";
                    break;
                default:
                    icon = "ε";
                    break;
            }
        } else {
            switch (status) {
                case 4:
                    icon = "ή";
                    break;
                case 2:
                    icon = "ά";
                    break;
                case 8:
                    icon = "ί";
                    break;
                case 1:
                    icon = "έ";
                    break;
                default:
                    icon = "ό";
                    break;

            }
        }
        return icon;
    }
    
    public final synchronized BaseElement getPlainItem() {
        if (plainItem == null) {
            plainItem = this.buildItem(false);
        }
        return plainItem;
    }
    
    public final synchronized BaseElement getMainItem() {
        if (mainItem == null) {
            mainItem = this.buildItem(true);
        }
        return mainItem;
    }
    
    /**
     * While the connection bar reports disconnected, the status-16 icon is shown whatever the real
     * status is. The open-chat command is added only when uin is non-blank, so rows without a uin
     * carry just the edit and remove commands.
     */
    private WrappedTextItem buildItem(boolean displayCommands) {        
        String text = this.getDisplayName();
        String statusIcon
                = AppScreen.connectionBar.connected
                ? Contact.getStatusIcon(status, avatarPath) : Contact.getStatusIcon(16, null);
        WrappedTextItem item = new WrappedTextItem(
                null, statusIcon + " " + text,
                Styles.formTextStyle);
        if (displayCommands) {
            if(!StringUtil.isBlank(uin)) {
                item.elements.addElement(AppResources.openChatCommand);
            }
            item.elements.addElement(AppResources.editCommand);
            item.elements.addElement(AppResources.removeCommand);
        }
        item.singleLine = true;
        item.contact = this;
        return item;
    }

    /**
     * Built anew on every call and never cached. Unlike getSmallItem, the pseudo is appended with
     * no space before the parenthesis.
     */
    public final synchronized BaseElement getTooltipItem() {
        String text = name;
        if (!StringUtil.isBlank(pseudo)) {
            text += "(" + pseudo + ")";
        }
        String statusIcon = Contact.getStatusIcon(status, avatarPath);
        WrappedTextItem item = new WrappedTextItem(
                null, statusIcon + " " + text,
                Styles.formTextStyle);
        if(!StringUtil.isBlank(uin))
            item.elements.addElement(AppResources.openChatCommand2);
        item.elements.addElement(AppResources.addItemCommand);
        item.contact = this;
        item.singleLine = true;
        return item;
    }

    public final WrappedTextItem getSmallItem() {
        String text = name;
        if (!StringUtil.isBlank(pseudo)) {
            text += " (" + pseudo + ")";
        }
        // On small screens the whole text is replaced by " #" plus the uin, which drops the name
        // and pseudo built above.
        if(DeviceProfile.isSmallScreen())
            text = " #"+uin;
        String statusIcon = Contact.getStatusIcon(status, avatarPath);
        WrappedTextItem item = new WrappedTextItem(
                null, statusIcon + " " + text,
                Styles.formTextStyle);
        item.singleLine = true;
        return item;
    }

    /**
     * City is left out only when it equals ""; otherwise it is followed by " lat, " and the
     * region. Small screens get a single comma-separated line, and larger ones get a line break
     * after the uin in a compact item.
     */
    public final WrappedTextItem getInfoItem() {
        if(DeviceProfile.isSmallScreen()) {
            String text = "#" + uin
                + ", "+("".equals(city) ? "" : city + " lat, ")+region;
            WrappedTextItem item = new WrappedTextItem(
                null, text,
                Styles.formTextStyle);
            item.singleLine = true;
            return item;
        } else {
            String text = "#" + uin + "\n"
                + ("".equals(city) ? "" : city + " lat, ")+region;
            WrappedTextItem item = new WrappedTextItem(
                null, text,
                Styles.formTextStyle);
            item.compact = true;
            return item;
        }
    }

    /**
     * Once the contact is deleted, this returns whatever row is already cached, possibly null,
     * without refreshing it. Otherwise the row and its six commands are created once, and later
     * calls only replace its text with the current icon and uin.
     */
    public final synchronized WrappedTextItem getChatItem() {
        if (this.deleted) {
            return chatItem;
        }
        String uinPart = "#" + uin;
        String statusIcon
                = AppScreen.connectionBar.connected
                ? Contact.getStatusIcon(status, avatarPath) : Contact.getStatusIcon(16, null);        
        if (chatItem == null) {
            chatItem = new WrappedTextItem(
                    null, statusIcon + " " + uinPart,
                    Styles.formTextStyle);
            chatItem.elements.addElement(AppResources.openChatCommand);
            chatItem.elements.addElement(AppResources.exitCommand);
            chatItem.elements.addElement(AppResources.addCommand);
            chatItem.elements.addElement(AppResources.searchCommand);
            chatItem.elements.addElement(AppResources.editCommand);
            chatItem.elements.addElement(AppResources.removeCommand);
            chatItem.singleLine = true;
        } else {
            chatItem.setText(statusIcon + " " + uinPart);
        }
        return chatItem;
    }

    /**
     * A null avatarPath is stored back as "". On first build the text is shown only while
     * connected, but later calls set it to avatarPath whatever the connection state.
     */
    public final synchronized WrappedTextItem getEditItem() {
        if (avatarPath == null) {
            avatarPath = "";
        }
        if (detailItem == null) {
            detailItem = new WrappedTextItem(
                    null, (
                    AppScreen.connectionBar.connected ? avatarPath : ""
                    ),
                    Styles.formTextStyle);
            if(DeviceProfile.isSmallScreen())
                detailItem.singleLine = true;
            else
                detailItem.compact = true;
        } else {
            detailItem.setText(avatarPath);
        }
        return detailItem;
    }

    /**
     * Name, surname, pseudo and displayed are escaped, while cell_phone is written raw with null
     * as "". The email field is always empty and export is always 1. The constructor reads back
     * only five of these keys, so old_uin and export do not survive a round trip through it.
     */
    public final String serialize() {
        StringBuffer toReturn = new StringBuffer();
        toReturn.append("name=");
        toReturn.append(TextEscaper.escape(name));
        toReturn.append(";surname=");
        toReturn.append(TextEscaper.escape(surname));
        toReturn.append(";pseudo=");
        toReturn.append(TextEscaper.escape(pseudo));
        toReturn.append(";displayed=");
        toReturn.append(TextEscaper.escape(displayed));
        toReturn.append(";cell_phone=");
        toReturn.append(cellPhone == null ? "" : cellPhone);
        toReturn.append(";email=");
        toReturn.append(";old_uin=");
        toReturn.append(oldUin);
        toReturn.append(";export=");
        toReturn.append(1);
        return toReturn.toString();
    }

    //Ładne sortowanie kontaktów - najpierw online, potem po alfabecie
    public final boolean sortsBefore(Contact c) {
        // Returns true when this contact is deleted, when this contact has status 16 and c does
        // not, or when this contact's lowercased display name compares greater than c's. For
        // example, "bob" against "Al" with equal status groups gives true.
        if(this.deleted) return true;
        if(c.deleted) return false;
        if ((c.status == 16) && (this.status != 16)) {
            return false;
        } else if ((c.status != 16) && (this.status == 16)) {
            return true;
        } else if ((this.getDisplayName().toLowerCase().compareTo(c.getDisplayName().toLowerCase()) > 0)) {
            return true;
        }
        return false;
    }
    
    /**
     * The flag only ever goes one way, since no method clears it.
     */
    public final void markDeleted() {
        deleted = true;
    }
}
