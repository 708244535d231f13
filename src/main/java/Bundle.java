/**
 * Plain mutable holder for a request id, status, message, raw body bytes and an untyped tag.
 */
public final class Bundle {
 public int status;
 public String message;
 public int requestId;
 public byte[] body;
 public Object tag;
}
