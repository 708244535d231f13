/*
 * Parses a byte message into a tree of ProtocolNode elements, in the manner its error messages
 * call WBXML. readRoot skips a fixed three-byte header and a string table whose length is one
 * byte, then readElement walks the remaining bytes with an explicit stack of open elements. Each
 * tag byte carries a six-bit tag id, a content bit and an attribute bit; attributes are skipped,
 * while inline strings, known value tokens and inline numbers are appended to the innermost open
 * element's value. The current code page persists across elements until another page switch is
 * read.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class ProtocolReader {

    private byte[] data;
    private int pos = 0;
    /**
     * Set by a page-switch byte (0) and attached to every tag read afterwards.
     */
    private byte codePage = 0;

    public ProtocolReader(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the first element read. A root without the content bit ends the loop at once, since
     * nothing was pushed and the stack is empty. Once an END or a non-value byte has been seen
     * inside an element, every following byte up to the next END is read as a child tag.
     */
    private ProtocolNode readElement() throws ParseException {
        int end;
        Vector open = new Vector();
        ProtocolNode root = null;
        boolean inChildren = false;
        boolean appendNewline = false;

        do {
            // A tag is read at the very start, or in child mode whenever the next byte is not END.
            if (root == null || (inChildren && this.data[this.pos] != 1)) {
                if (data[this.pos] == 0) {
                    this.codePage = this.data[this.pos + 1];
                    this.pos += 2;
                }

                byte tagByte = this.data[this.pos++];
                ProtocolNode element = new ProtocolNode();
                element.tag = new ProtocolTag(
                    this.codePage,
                    tagByte & 0x3F,
                    tagByte & ~0x3F
                );

                // Attribute bit set: everything up to and including the next END byte is skipped.
                if ((tagByte & 0x80) != 0) {
                    while (this.data[this.pos++] != 1) {
                        // skip
                    }
                }

                if (root == null) {
                    root = element;
                } else {
                    ((ProtocolNode) open.lastElement()).children.addElement(element);
                }

                // Elements without the content bit are leaves and are not pushed onto the open
                // stack.
                if ((tagByte & 0x40) == 0) {
                    continue;
                }

                open.addElement(element);
                inChildren = false;
                appendNewline = false;
                continue;
            }

            ProtocolNode element = (ProtocolNode) open.lastElement();

            if (!inChildren && this.data[this.pos] == 3) {
                if (this.data[this.pos++] != 3) {
                    throw new ParseException("unable to load text !!");
                }

                for (end = this.pos; this.data[end] != 0; end++) {
                    // find null terminator
                }

                // A second or later inline string in a row is separated from the previous one by a
                // newline; a token or a new element resets this.
                if (appendNewline) {
                    element.value = element.value + "\n";
                }

                appendNewline = true;

                byte[] chunk = new byte[end - this.pos];
                System.arraycopy(this.data, this.pos, chunk, 0, end - this.pos);

                try {
                    // Decodes the bytes as UTF-8, falling back to the platform default charset if
                    // UTF-8 is not supported.
                    if (element.value == null) {
                        element.value = new String(chunk, "UTF-8");
                    } else {
                        element.value = element.value + new String(chunk, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    if (element.value == null) {
                        element.value = new String(chunk);
                    } else {
                        element.value = element.value + new String(chunk);
                    }
                }

                // Moves past the terminating zero byte.
                this.pos = end + 1;
                continue;
            }

            // Known attribute-value tokens.
            if (!inChildren && this.data[this.pos] == -128) {
                // The byte after the marker picks a fixed string; any value not in the table
                // appends "__unknown".
                byte token = this.data[this.pos + 1];
                String chunk = token == 44 ? "T"
                    : token == 11 ? "F"
                    : token == 18 ? "IM"
                    : token == 24 ? "OPEN"
                    : token == 40 ? "text/plain"
                    : token == 95 ? "AVAILABLE"
                    : token == 100 ? "DISCREET"
                    : token == 112 ? "NOT_AVAILABLE"
                    : token == 25 ? "Outband"
                    : token == 17 ? "Inband"
                    : token == 32 ? "Request"
                    : token == 33 ? "Response"
                    : "__unknown";

                if (element.value == null) {
                    element.value = chunk;
                } else {
                    element.value = element.value + chunk;
                }

                this.pos += 2;
                appendNewline = false;
                continue;
            }

            // Inline number: the next byte is the count of value bytes that follow; counts with
            // the high bit set are rejected.
            if (!inChildren && this.data[this.pos] == -61) {
                byte token = this.data[++this.pos];

                if ((token & 0x80) != 0) {
                    throw new ParseException("nie potrafimy czytać intów > 127 !");
                }

                this.pos++;

                if (element.value == null) {
                    element.value = readInlineNumber(token);
                } else {
                    element.value = element.value + readInlineNumber(token);
                }

                // The value must be followed directly by END; pos is left on it so the next pass
                // closes the element.
                if (this.data[this.pos] != 1) {
                    throw new ParseException("wbxmlMessage[actPos] != Wbxml.END !");
                }

                continue;
            }

            // Closes the innermost element and returns to child mode in its parent.
            if (this.data[this.pos] == 1) {
                if (this.data[this.pos++] != 1) {
                    throw new ParseException(
                        "expecting tag END, actPos=" + this.pos + "/" + this.data.length
                    );
                }

                open.removeElementAt(open.size() - 1);
                inChildren = true;
                continue;
            }

            // Anything else is read as child elements until END.
            inChildren = true;
        } while (!open.isEmpty());

        return root;
    }

    /**
     * Reads octetCount bytes big-endian as unsigned values; the masks turn each signed byte into 0
     * to 255. Example: bytes 0x01, 0x2C give 256 + 44 = 300.
     */
    private String readInlineNumber(int octetCount) {
        int value = 0;

        while (--octetCount >= 0) {
            byte current = this.data[this.pos++];
            value = (value << 8) + ((current & 127) + (current & 128));
        }

        return new Integer(value).toString();
    }

    /**
     * A string-table length byte of 128 or more is rejected. Running off the end of the array
     * anywhere in parsing becomes a ParseException.
     */
    public final ProtocolNode readRoot() throws ParseException {
        try {
            this.pos = 3;

            int tableLength = this.data[this.pos++];
            if ((tableLength & 128) != 0) {
                throw new ParseException(
                    "Unable to parse stringTable, wbxmlMessage[" + (this.pos - 1) + "]=" + this.data[this.pos - 1]
                );
            }

            this.pos += tableLength;
            return readElement();
        } catch (ArrayIndexOutOfBoundsException error) {
            error.printStackTrace();
            throw new ParseException("Index out of bound");
        }
    }
}
