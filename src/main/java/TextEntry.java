/**
 * A Packet subtype whose constructor takes four arguments but stores none of them.
 */
public final class TextEntry extends Packet {
    public TextEntry(int type, String text, int maxLength, int flags) {
        super();
    }
}
