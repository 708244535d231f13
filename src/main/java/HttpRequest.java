/**
 * Plain request fields. method defaults to POST and contentLength to -1.
 */
public final class HttpRequest
{
    public byte[] body;
    public String url;
    public int port;
    public long contentLength = -1L;
    public int flags = 0;
    public String method = "POST";
    public ResponseListener callback;
    public Object tag;
    public String contentType;
    public String userAgent;
}
