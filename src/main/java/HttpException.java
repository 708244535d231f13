/**
 * Checked exception that only carries a message string, passed on to Exception.
 */
public final class HttpException extends Exception
{
    public HttpException(final String s) {
        super(s);
    }
}
