/**
 * A piece of text with start and end indices.
 */
public final class TextSpan {

    public TextSpan() {
    }

    public String text;
    
    /**
     * -1 means the index is not set.
     */
    public int startIndex = -1;
    public int endIndex = -1;

}

// Local variables:
// indent-tabs-mode: nil
// c-basic-offset: 4
// End:
