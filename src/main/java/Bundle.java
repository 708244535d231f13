/**
 * Data holder with public fields and no behaviour.
 */
public final class Bundle {
 public int status;
 public String title;
 public int pageIndex;
 public byte[] imageData;
 public Object extra;
}
