/**
 * Packet built from a color and two paddings; the values are not kept.
 */

public final class PaddingStyle extends Packet {

    /**
     * The arguments are ignored.
     */
    public PaddingStyle(int targetColor, int leftPadding, int topPadding) {
    }

}

// Local variables:
// indent-tabs-mode: nil
// c-basic-offset: 4
// tab-stop-list: '(8 16 24 32 40 48 56 64 72 80)
// End:
