/**
 * Concrete packet built from an integer type; its constructor keeps no state.
 */
public final class TypedPacket extends Packet {
    public TypedPacket(int type) {
    }
}
