// Part of the IM gateway stand-in (Gateway.java): writes the WBXML replies the client's
// ProtocolReader and MessageParser read (tags by code page, inline strings, END).

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Wbxml {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int page = 0;

    /** Opens an element with content; the page switch is written only right before a tag. */
    Wbxml open(int tagPage, int tag) {
        if (tagPage != page) {
            out.write(0);
            out.write(tagPage);
            page = tagPage;
        }
        out.write(tag | 0x40);
        return this;
    }

    Wbxml text(String value) throws IOException {
        out.write(3);
        out.write(value.getBytes("UTF-8"));
        out.write(0);
        return this;
    }

    Wbxml end() {
        out.write(1);
        return this;
    }

    /** An element holding one string. */
    Wbxml leaf(int tagPage, int tag, String value) throws IOException {
        return open(tagPage, tag).text(value).end();
    }

    /** A Result element (code and description). */
    Wbxml result(int code, String description) throws IOException {
        return open(0, 0x2A).leaf(0, 0x0B, String.valueOf(code)).leaf(0, 0x12, description).end();
    }

    /** A presence attribute: its Qualifier, then its value. */
    Wbxml attribute(int tag, String value) throws IOException {
        return open(5, tag).leaf(0, 0x26, "T").leaf(0, 0x24, value).end();
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    /** The whole reply: envelope without a SessionID, one transaction per primitive. */
    static byte[] envelope(java.util.List<byte[]> primitives) throws IOException {
        Wbxml w = new Wbxml();
        w.out.write(new byte[] {3, 1, 0x6A, 0});
        w.out.write(new byte[] {(byte) 0xC9, 5, 3, '1', '.', '1', 0, 1});
        w.open(0, 0x2D).open(0, 0x2E);
        w.out.write(new byte[] {0x70, (byte) 0x80, 0x11, 1});
        w.end();
        for (byte[] p : primitives) {
            w.open(0, 0x32).open(0, 0x34);
            w.out.write(new byte[] {0x76, (byte) 0x80, 0x21, 1});
            w.end();
            w.out.write(new byte[] {(byte) 0xF3, 7, 3, '1', '.', '1', 0, 1});
            // each primitive starts on page 0 and writes its own switches
            w.page = 0;
            w.out.write(p);
            w.page = pageAfter(p);
            w.end().end();
        }
        w.end().end();
        return w.bytes();
    }

    /** Primitives are built by separate writers; this one remembers where it ended. */
    static int pageAfter(byte[] p) {
        int page = 0;
        for (int i = 0; i < p.length; i++) {
            if (p[i] == 3) {
                while (p[++i] != 0) {
                    // skip the string
                }
            } else if (p[i] == 0) {
                page = p[++i];
            }
        }
        return page;
    }
}
