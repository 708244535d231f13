import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A second account, played by a test: its requests are built with the project's RequestEncoder and
 * its replies read with the project's MessageParser, over plain HTTP to the gateway stand-in.
 */
public class Peer {
    final String userId;
    String sessionId;
    private int transactions = 0;

    /** Logs in with the gateway's two steps and sets the status. */
    Peer(String number, String password) throws Exception {
        userId = "wv:" + number + "@kontakt.example";
        // Step one is a connect without a digest, and the first transaction of the reply carries
        // the nonce that Gateway.login stored for the account.
        Hashtable<?, ?> nonce = first(post(new RequestEncoder().encodeConnect(tid(), userId, "", "", null, null, null, null)));
        // Builds Base64 of MD5 over the password followed by the nonce, which is the same form
        // Gateway.md5(password + nonce) compares against.
        String hash = JGGCMidlet.base64Encode(new Md5().digest((password + nonce.get("Nonce")).getBytes("UTF-8")));
        // Step two repeats the connect with the digest in place of the empty field, and the
        // session id is read from the reply's New-SessionID entry.
        sessionId = (String) first(post(new RequestEncoder().encodeConnect(tid(), userId, "", null, null, hash, null, null))).get("New-SessionID");
        post(new RequestEncoder().encodeQuery(sessionId, tid(), "AVAILABLE", "jestem"));
    }

    void send(String to, String text) throws Exception {
        post(new RequestEncoder().encodeMessage(sessionId, tid(), to, userId, "", "", text));
    }

    /** Polls and acks what came; the transactions of the reply. */
    Vector<Hashtable<?, ?>> poll() throws Exception {
        // Everything the gateway queued for this account since the last poll arrives in this one
        // reply, and an empty reply body gives an empty vector.
        Vector<Hashtable<?, ?>> got = post(new RequestEncoder().encodeCancel(sessionId, tid()));
        for (Hashtable<?, ?> t : got) {
            if ("newMessage".equals(t.get("cmd"))) {
                // Each new message is acknowledged by its MessageID with a new transaction id
                // before the whole reply is returned.
                post(new RequestEncoder().encodeResponse(sessionId, tid(), (String) t.get("MessageID")));
            }
        }
        return got;
    }

    private String tid() {
        // Ids count up per Peer, so the two login steps use peer_0 and peer_1.
        return "peer_" + transactions++;
    }

    private static Hashtable<?, ?> first(Vector<Hashtable<?, ?>> reply) {
        // An empty reply makes elementAt(0) throw ArrayIndexOutOfBoundsException, so the login
        // steps need at least one transaction back.
        return reply.elementAt(0);
    }

    @SuppressWarnings("unchecked")
    static Vector<Hashtable<?, ?>> post(ByteArrayOutputStream request) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/jggs/wv").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/vnd.wv.csp.wbxml");
        OutputStream out = c.getOutputStream();
        out.write(request.toByteArray());
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            body.write(b);
        }
        in.close();
        // Gateway.handle writes a zero-length body when it has nothing to answer, so the parser is
        // never handed empty bytes.
        if (body.size() == 0) {
            return new Vector<Hashtable<?, ?>>();
        }
        // The unchecked cast relies on the parser keeping the transactions under "trans".
        return (Vector<Hashtable<?, ?>>) new MessageParser().parse(body.toByteArray()).get("trans");
    }
}
