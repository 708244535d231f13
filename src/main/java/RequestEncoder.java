/*
 * Builds binary request packets in one shared ByteArrayOutputStream. Each public encode method
 * writes the same two-part preamble (writeHeader, then writeRequestHeader), then its own body of
 * tagged strings and fixed bytes, and returns the buffer. The buffer and lastHeader belong to the
 * instance and persist across calls; nothing here clears the buffer, so a second encode on the
 * same object appends after the first request's bytes. Every string field goes through
 * writeString, so null arguments other than the optional ones throw NullPointerException from
 * getBytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class RequestEncoder {

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Last opcode written by writeOpcode; starts at 0, so a fresh instance treats opcode 0x00 as
     * already current.
     */
    private byte lastHeader;

    /**
     * Frames a string as a 0x03 marker, its UTF-8 bytes and a 0x00 0x01 terminator; "1.1" becomes
     * 03 31 2E 31 00 01.
     */
    private void writeString(String newString) throws IOException {
        byte[] bytes = newString.getBytes("UTF-8");
        buffer.write(0x03);
        buffer.write(bytes);
        buffer.write(new byte[] { 0x0, 0x01 });
    }


    /**
     * The literal compare is by reference; every caller passes the interned literal "Inband", so
     * the 17 byte is chosen. A null sessionId omits both the 0x6f tag and its string, as
     * encodeConnect relies on.
     */
    private void writeHeader(String order, String sessionId) throws IOException {
        buffer.write(new byte[] { 0x3, 0x1, 0x6a, 0x00, (byte)201, 0x5 });
        writeString("1.1");
        buffer.write(new byte[] { 0x6d, 0x6e, 0x70 });
        buffer.write(new byte[] { (byte)128, (order == "Inband" ? (byte)17 : (byte)0x19), 0x1 });
        if (sessionId != null) {
            buffer.write(0x6f);
            writeString(sessionId);
        }
        buffer.write(0x1);
    }

    /**
     * Opcode runs: when opcode equals lastHeader only the value byte is written, otherwise 0x00,
     * opcode and value. Example: (0x04,0x5c) then (0x00,0xe3) writes 00 04 5C 00 00 E3, leaving
     * lastHeader at 0x00.
     */
    private void writeOpcode(int opcode, int value) throws IOException {
        if (lastHeader == opcode) {
            buffer.write(value);
        } else {
            lastHeader = (byte) opcode;
            buffer.write(new byte[] { 0x00, (byte)lastHeader, (byte)value });
        }
    }

    /**
     * "Request" selects 0x20 and any other string, as encodeResponse passes "Response", selects
     * 0x21. A null sequence is written as the single byte 0x35; otherwise 0x75 precedes the
     * sequence string.
     */
    private void writeRequestHeader(String message, String sequence) throws IOException {

        buffer.write(new byte[] { 0x72, 0x74, 0x76 });
        buffer.write(new byte[] { (byte)0x80, (message == "Request" ? (byte)0x20 : (byte)0x21), 0x01 });
        if (sequence == null) {
            buffer.write(0x35);
        } else {
            buffer.write(0x75);
            writeString(sequence);
        }
        buffer.write(new byte[] { 0x01, (byte)0xf3, 0x07 });
        writeString("1.1");
    }

    public final ByteArrayOutputStream encodeSimple(String sessionId, String sequence)
    throws IOException {
        writeHeader("Inband", sessionId);
        writeRequestHeader("Request", sequence);
        writeOpcode(0x01, 0x1f);
        buffer.write(new byte[] { 0x01, 0x01, 0x01, 0x01 });
        return buffer;
    }

    /**
     * userId, to, formatting, uuid and message are all written through writeString and must be
     * non-null.
     */
    public final ByteArrayOutputStream encodeMessage(String sessionId, String sequence, String userId, String to,
    String formatting, String uuid, String message) throws IOException {
        writeHeader("Inband", sessionId);
        writeRequestHeader("Request", sequence);
        writeOpcode(0x06, 0x57);
        buffer.write(new byte[] { 0x48, 0x03, 0x054, 0x00, 0x01, 0x53 });
        writeOpcode(0x00, 0x4f);
        // The length sent is message.length(), a count of UTF-16 chars written as decimal text, so
        // "hello" gives "5" even though non-ASCII text produces more UTF-8 bytes.
        writeString(Integer.toString(message.length()));
        buffer.write(new byte[] { 0x67 });
        buffer.write(new byte[] { 0x79, 0x7a });
        writeString(userId);
        buffer.write(new byte[] { 0x01, 0x01, 0x6c, 0x79, 0x7a });
        writeString(to);
        buffer.write(new byte[] { 0x01, 0x01, 0x51 });
        writeString(formatting);
        buffer.write(new byte[] { 0x7c });
        writeString(uuid);
        buffer.write(new byte[] { 0x01, 0x4d });
        writeString(message);
        buffer.write(new byte[] { 0x01, 0x01, 0x01, 0x01, 0x01 });
        return buffer;
    }

    /**
     * Type, name and category each follow one pattern: a 0x05 opcode, a 0x00 opcode, "T", 0x64,
     * the value string and 0x01; the last section ends in the closing run of 0x01 bytes instead.
     */
    public final ByteArrayOutputStream encodeQuery(String sessionId, String sequence, String objectName, String category)
    throws IOException {
        writeHeader("Inband", sessionId);
        writeRequestHeader("Request", sequence);

        writeOpcode(0x04, 0x5c);
        writeOpcode(0x00, 0xe3);
        buffer.write(0x06);
        writeString("1.1");

        // Type
        writeOpcode(0x05, 0x61);
        writeOpcode(0x00, 0x66);
        writeString("T");
        buffer.write(0x64);
        writeString("T");
        buffer.write(0x1);

        // Name
        writeOpcode(0x05, 0x6e);
        writeOpcode(0x00, 0x66);
        writeString("T");
        buffer.write(0x64);
        writeString(objectName);
        buffer.write(0x1);

        // Category
        writeOpcode(0x05, 0x6b);
        writeOpcode(0x00, 0x66);
        writeString("T");
        buffer.write(0x64);
        writeString(category);
        buffer.write(new byte[] { 0x1, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 });

        return buffer;
    }

    /**
     * encodeNotify and encodeEvent open with the same 0x04 0x56 / 0x00 0x4c opcode pair before the
     * object ID string.
     */
    public final ByteArrayOutputStream encodeStatus(String sessionId, String sequence, String objectID)
    throws IOException {
        writeHeader("Inband", sessionId);
        writeRequestHeader("Request", sequence);
        writeOpcode(0x04, 0x56);
        writeOpcode(0x00, 0x4c);
        writeString(objectID);
        buffer.write(new byte[] { 0x01, 0x01, 0x01, 0x01, 0x01 });
        return buffer;
    }

    public final ByteArrayOutputStream encodeResponse(String sessionId, String sequence, String messageID)
    throws IOException {
        writeHeader("Inband", sessionId);
        writeRequestHeader("Response", sequence);
        writeOpcode(0x06, 0x52);
        writeOpcode(0x00, 0x5b);
        writeString(messageID);
        buffer.write(new byte[] { 0x01, 0x01, 0x01, 0x01, 0x01 });
        return buffer;
    }

    public final ByteArrayOutputStream encodeCancel(String sessionId, String sequence)
    throws IOException {
        writeHeader("Inband", sessionId);
        writeRequestHeader("Request", sequence);
        writeOpcode(0x01, 0x22);
        buffer.write(new byte[] { 0x01, 0x01, 0x01, 0x01 });
        return buffer;
    }


    public final ByteArrayOutputStream encodeNotify(String sessionId, String sequence, String userId,
    String state) throws IOException {
        writeHeader("Inband", sessionId);
        writeRequestHeader("Request", sequence);

        // Inner packet header
        writeOpcode(0x04, 0x56);
        writeOpcode(0x00, 0x4c);

        // Object ID.
        writeString(userId);
        buffer.write(new byte[] { 0x69, 0x7a });

        writeString(state);

        buffer.write(new byte[] { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, });
        return buffer;

    }

    public final ByteArrayOutputStream encodeEvent(String sessionId, String sequence, String userId,
    String description, String image) throws IOException {
        writeHeader("Inband", sessionId);
        writeRequestHeader("Request", sequence);

        writeOpcode(0x04, 0x56);
        writeOpcode(0x00, 0x4c);

        writeString(userId);
        buffer.write(new byte[] { 0x47, 0x60, 0x5e });

        // Event description
        writeString(description);
        buffer.write(0x7a);

        // Image
        writeString(image);
        buffer.write(new byte[] { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 });
        return buffer;
    }

    /**
     * No session ID is sent. userId and password are required; host, port, TLS, status and url are
     * optional and each is written as a tag byte plus string only when non-null, in that fixed
     * order, which differs from the parameter order.
     */
    public final ByteArrayOutputStream encodeConnect(String sequence, String userId, String password, String port,
				   String host, String TLS, String url, String status) throws IOException {
        writeHeader("Inband", null);
        writeRequestHeader("Request", sequence);
        writeOpcode(0x01, 0x5d);
        writeOpcode(0x00, 0x7a);
        writeString(userId);
        buffer.write(new byte[] { 0x4a, 0x77 });
        writeString(password);
        buffer.write(new byte[] { 0x01, 0x00, 0x01 });
        if (host != null) {
            buffer.write(0x61);
            writeString(host);
        }
        if (port != null) {
            buffer.write(0x4f);
            writeString(port);
        }
        if (TLS != null) {
            buffer.write(0x4e);
            writeString(TLS);
        }
        if (status != null) {
            buffer.write(0x70);
            writeString(status);
        }
        if (url != null) {
            buffer.write(0x72);
            writeString(url);
        }
        buffer.write(new byte[] { 0x01, 0x01, 0x01, 0x01, 0x01 });
        return buffer;
    }

}

// Local variables:
// indent-tabs-mode: nil
// c-basic-offset: 4
// tab-stop-list: '(8 16 24 32 40 48 56 64 72 80)
// End:
