/**
 * Abstract base type for packets; it declares no members.
 */
public abstract class Packet {
}
