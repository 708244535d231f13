/**
 * Plain request fields. method defaults to POST and timeout to -1 (none).
 */
public final class HttpRequest
{
    public byte[] body;
    public String url;
    public int id;
    public long timeout = -1L;
    public int flags = 0;
    public String method = "POST";
    public ResponseListener callback;
    public Object tag;
    public String contentType;
    public String userAgent;
    public String host;
}
