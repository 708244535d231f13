/**
 * Checked exception that carries only a message; thrown when a server reply cannot be parsed.
 */
public final class ParseException extends Exception
{
    /**
     * Message only; there is no cause to chain.
     */
    public ParseException(final String s) {
        super(s);
    }
}
