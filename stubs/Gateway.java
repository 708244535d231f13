// Stand-in for the IM gateway (WBXML over HTTP POST at /jggs/wv): the two-step digest login,
// sessions by id, status per account pushed to the accounts that list it, one contact list per
// account, chat messages queued until the recipient polls (with a UDP wake-up), the directory
// search bot (wv:gg.kontakt.example) and logout. Requests are read with the client's own
// ProtocolReader; replies are written by Wbxml.java.

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Gateway implements HttpHandler {
    static final String GATEWAY_ID = "wv:gg.kontakt.example";
    private final StandIns s;
    private int messageIds = 0;

    Gateway(StandIns s) {
        this.s = s;
    }

    public void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            body.write(b);
        }
        List<byte[]> out = new ArrayList<byte[]>();
        try {
            synchronized (s) {
                answer(new ProtocolReader(body.toByteArray()).readRoot(), out);
            }
        } catch (ParseException e) {
            s.log("[gw] unreadable request: " + e.getMessage());
        }
        try {
            // a network's delay: the client files a sent message for resending only after its send
            Thread.sleep(30);
        } catch (InterruptedException e) {
            // answer at once
        }
        StandIns.reply(ex, "application/vnd.wv.csp.wbxml", out.isEmpty() ? new byte[0] : Wbxml.envelope(out));
    }

    private void answer(ProtocolNode root, List<byte[]> out) throws IOException {
        ProtocolNode session = root.getChild(0);
        ProtocolNode sid = child(session.getChild(0), 0, 0x2F);
        ProtocolNode primitive = session.getChild(1).getChild(1).getChild(0);
        ProtocolNode tid = child(session.getChild(1).getChild(0), 0, 0x35);
        int page = primitive.tag.page, tag = primitive.tag.id;
        if (page == 1 && tag == 0x1D) {
            login(primitive, out);
            return;
        }
        StandIns.Account a = null;
        for (StandIns.Account each : s.accounts.values()) {
            if (sid != null && sid.value.equals(each.sessionId)) {
                a = each;
            }
        }
        if (a == null) {
            // a request that was queued under an earlier session
            s.log("[gw] unknown session \"" + (sid == null ? null : sid.value) + "\" (request " + page + "/" + tag + ")");
            out.add(new Wbxml().open(0, 0x31).result(604, "Session not found").end().bytes());
            return;
        }
        if (a.pendingDisconnect != 0) {
            s.log("[gw] " + a.number + ": Disconnect " + a.pendingDisconnect);
            out.add(new Wbxml().open(1, 0x10).result(a.pendingDisconnect, "Disconnected").end().bytes());
            endSession(a);
            return;
        }
        if (page == 1 && tag == 0x22) {
            if (!a.queue.isEmpty()) {
                s.log("[gw] " + a.number + " Polling-Request: " + a.queue.size() + " queued");
            }
            out.addAll(a.queue);
            a.queue.clear();
        } else if (page == 4 && tag == 0x1C) {
            updatePresence(a, primitive, out);
        } else if (page == 4 && tag == 0x16) {
            listManage(a, primitive, out);
        } else if (page == 6 && tag == 0x17) {
            sendMessage(a, primitive, tid == null ? "" : tid.value, out);
        } else if (page == 6 && tag == 0x12) {
            String id = child(primitive, 0, 0x1B).value;
            s.log("[gw] " + a.number + " MessageDelivered " + id);
            a.unacked.remove(id);
            out.add(new Wbxml().open(0, 0x31).result(200, "OK").end().bytes());
        } else if (page == 1 && tag == 0x1F) {
            s.log("[gw] " + a.number + " Logout-Request");
            endSession(a);
            out.add(new Wbxml().open(1, 0x10).result(200, "OK").end().bytes());
        } else {
            s.log("[gw] " + a.number + " unknown request " + page + "/" + tag);
            out.add(new Wbxml().open(0, 0x31).result(400, "Unknown request").end().bytes());
        }
    }

    /** Step one answers a nonce; step two checks Base64(MD5(password + nonce)). */
    private void login(ProtocolNode request, List<byte[]> out) throws IOException {
        String userId = child(request, 0, 0x3A).value;
        ProtocolNode digest = child(request, 1, 0x0E);
        StandIns.Account a = s.account(userId);
        s.log("[gw] Login-Request " + userId + (digest == null ? "" : " with digest"));
        Wbxml w = new Wbxml().open(1, 0x1E);
        if (a == null) {
            out.add(w.result(531, "Unknown user").end().bytes());
        } else if (digest == null) {
            a.nonce = UUID.randomUUID().toString().replace("-", "");
            out.add(w.result(200, "OK").leaf(1, 0x0F, "MD5").leaf(1, 0x20, a.nonce).end().bytes());
        } else if (a.nonce != null && digest.value.equals(md5(a.password + a.nonce))) {
            a.nonce = null;
            a.sessionId = UUID.randomUUID().toString();
            a.presenceSent = false;
            a.queue.clear();
            s.log("[gw] " + a.number + " logged in");
            out.add(w.result(200, "OK").leaf(0, 0x2F, a.sessionId).end().bytes());
        } else {
            a.nonce = null;
            s.log("[gw] " + a.number + " wrong password");
            out.add(w.result(409, "Invalid password").end().bytes());
        }
    }

    private void updatePresence(StandIns.Account a, ProtocolNode request, List<byte[]> out) throws IOException {
        ProtocolNode list = child(request, 0, 0x23);
        String availability = child(child(list, 5, 0x2E), 0, 0x24).value;
        ProtocolNode text = child(list, 5, 0x2B);
        a.status = status(availability);
        a.description = text == null ? "" : child(text, 0, 0x24).value;
        s.log("[gw] " + a.number + " UpdatePresence " + availability + " \"" + a.description + "\"");
        out.add(new Wbxml().open(0, 0x31).result(200, "OK").end().bytes());
        if (!a.presenceSent) {
            a.presenceSent = true;
            out.add(presence(GATEWAY_ID, 2, ""));
        }
        pushPresence(a);
    }

    /** Queues the account's status for every logged-in account that lists it. */
    private void pushPresence(StandIns.Account a) throws IOException {
        for (StandIns.Account w : s.accounts.values()) {
            StandIns.Entry e = w.list.get(a.number);
            if (w != a && e != null && w.sessionId != null) {
                s.queue(w, presence(e.key, a.sessionId == null ? 16 : a.status, a.description));
            }
        }
    }

    private void listManage(StandIns.Account a, ProtocolNode request, List<byte[]> out) throws IOException {
        ProtocolNode add = child(request, 0, 0x07);
        ProtocolNode remove = child(request, 0, 0x29);
        Wbxml w = new Wbxml().open(4, 0x17);
        if (add != null) {
            ProtocolNode nick = child(add, 0, 0x20);
            String record = child(nick, 0, 0x1E).value, key = child(nick, 0, 0x3A).value;
            StandIns.Account c = s.account(key);
            s.log("[gw] " + a.number + " AddNickList " + key + " " + record);
            if (c == null || c == a) {
                out.add(w.result(531, "Unknown user").end().bytes());
                return;
            }
            String oldKey = field(record, "old_uin");
            if (oldKey.length() > 0 && s.account(oldKey) != null) {
                a.list.remove(s.account(oldKey).number);
            }
            a.list.put(c.number, new StandIns.Entry(key, record));
            out.add(w.result(200, "OK").end().bytes());
            s.queue(a, presence(key, c.sessionId == null ? 16 : c.status, c.description));
        } else if (remove != null) {
            String key = child(remove, 0, 0x3A).value;
            s.log("[gw] " + a.number + " RemoveNickList " + key);
            if (s.account(key) != null) {
                a.list.remove(s.account(key).number);
            }
            out.add(w.result(200, "OK").end().bytes());
        } else {
            int limit = Integer.parseInt(s.data.getProperty("list_limit"));
            s.log("[gw] " + a.number + " GetList: " + a.list.size() + " contacts");
            w.result(200, "a=" + limit + "*b=" + (a.list.size() > limit ? 1 : 0)).open(0, 0x1F);
            List<byte[]> presences = new ArrayList<byte[]>();
            for (String number : a.list.keySet()) {
                StandIns.Entry e = a.list.get(number);
                StandIns.Account c = s.accounts.get(number);
                e.key = StandIns.userId(c);
                w.open(0, 0x20).leaf(0, 0x1E, e.record).leaf(0, 0x3A, e.key).end();
                presences.add(presence(e.key, c.sessionId == null ? 16 : c.status, c.description));
            }
            out.add(w.end().end().bytes());
            out.addAll(presences);
        }
    }

    private void sendMessage(StandIns.Account a, ProtocolNode request, String tid, List<byte[]> out) throws IOException {
        ProtocolNode info = child(request, 6, 0x13);
        String to = child(child(child(info, 0, 0x27), 0, 0x39), 0, 0x3A).value;
        String text = child(request, 0, 0x0D).value;
        String id = String.valueOf(++messageIds);
        s.log("[gw] " + a.number + " SendMessage to " + to + ": " + text);
        if (to.indexOf("gg.kontakt.example") > -1 && "true".equals(s.data.getProperty("directory_down"))) {
            out.add(new Wbxml().open(0, 0x31).result(503, "Directory unavailable").end().bytes());
            return;
        }
        out.add(new Wbxml().open(6, 0x18).result(200, "OK").leaf(0, 0x1B, id).end().bytes());
        if (to.indexOf("gg.kontakt.example") > -1) {
            s.queue(a, message(String.valueOf(++messageIds), GATEWAY_ID, search(text, tid, a)));
            return;
        }
        StandIns.Account r = s.account(to);
        if (r != null) {
            StandIns.Entry e = r.list.get(a.number);
            r.unacked.add(id);
            s.queue(r, message(id, e != null ? e.key : StandIns.userId(a), text));
        }
    }

    /** Answers the client's directory query: "count=N", then one line per matching account. */
    private String search(String query, String tid, StandIns.Account searcher) {
        java.util.Map<String, String> q = new java.util.HashMap<String, String>();
        for (String pair : query.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // the client glues the message's transaction id to the name and the number to the gender
        String name = q.get("name");
        name = name.endsWith(tid) ? name.substring(0, name.length() - tid.length()) : name;
        String gender = q.get("gender").replaceAll("[0-9]", "");
        String number = q.get("gender").replaceAll("[^0-9]", "");
        int max = Integer.parseInt(q.get("maxcount"));
        StringBuilder lines = new StringBuilder();
        int count = 0;
        for (StandIns.Account c : s.accounts.values()) {
            if (count < max && matches(c.firstName, name) && matches(c.surname, q.get("surname"))
                    && matches(c.nick, q.get("pseudo")) && matches(c.city, q.get("city"))
                    && (gender.length() == 0 || gender.equals(c.gender))
                    && (number.length() == 0 || number.equals(c.number))
                    && inRange(c.birthYear, q.get("minbirthyear"), q.get("maxbirthyear"))
                    && (!"1".equals(q.get("activeonly")) || c.sessionId != null && c.status != 16)) {
                int flags = c.sessionId == null || c.status == 16 ? 1 : c.status == 4 ? 3 : c.status == 8 ? 4 : 2;
                lines.append('\n').append(escape(c.firstName + " " + c.surname)).append(';').append(escape(c.nick))
                        .append(';').append(escape(c.city)).append(';').append(c.birthYear).append(';').append(c.number)
                        .append(';').append(flags + (c.description.length() > 0 && flags != 1 ? 16 : 0));
                count++;
            }
        }
        s.log("[gw] search by " + searcher.number + ": " + count + " found");
        return "count=" + count + lines;
    }

    private static boolean matches(String value, String wanted) {
        return wanted == null || wanted.length() == 0 || value.toLowerCase().contains(wanted.toLowerCase());
    }

    private static boolean inRange(String year, String min, String max) {
        int y = Integer.parseInt(year);
        return (min.length() == 0 || y >= Integer.parseInt(min)) && (max.length() == 0 || y <= Integer.parseInt(max));
    }

    private static String escape(String text) {
        return text.replace(";", "\\;");
    }

    private byte[] presence(String userId, int status, String description) throws IOException {
        Wbxml w = new Wbxml().open(4, 0x1B).open(0, 0x22).leaf(0, 0x3A, userId).open(0, 0x23);
        w.attribute(0x21, status == 16 ? "F" : "T").attribute(0x2E, availability(status));
        return w.attribute(0x2B, description).end().end().end().bytes();
    }

    private byte[] message(String id, String from, String text) throws IOException {
        Wbxml w = new Wbxml().open(6, 0x15).open(6, 0x13).leaf(0, 0x1B, id);
        w.open(0, 0x2C).open(0, 0x39).leaf(0, 0x3A, from).end().end().end();
        return w.leaf(0, 0x0D, text).end().bytes();
    }

    private void endSession(StandIns.Account a) throws IOException {
        a.sessionId = null;
        a.pendingDisconnect = 0;
        a.status = 16;
        pushPresence(a);
    }

    /** A test's call: the gateway ends the account's session with this code on its next request. */
    static void disconnect(StandIns s, String number, int code) {
        synchronized (s) {
            s.accounts.get(number).pendingDisconnect = code;
            s.wake(s.accounts.get(number));
        }
    }

    static int status(String availability) {
        return "AVAILABLE".equals(availability) ? 2 : "AVA_OMNIX".equals(availability) ? 1
                : "DISCREET".equals(availability) ? 4 : "INV".equals(availability) ? 8 : 16;
    }

    static String availability(int status) {
        return status == 2 ? "AVAILABLE" : status == 1 ? "AVA_OMNIX" : status == 4 ? "DISCREET"
                : status == 8 ? "INV" : "NOT_AVAILABLE";
    }

    private static String field(String record, String key) {
        for (String pair : record.split(";")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return "";
    }

    static ProtocolNode child(ProtocolNode node, int page, int tag) {
        for (int i = 0; node != null && i < node.children.size(); i++) {
            ProtocolNode c = node.getChild(i);
            if (c.tag.page == page && c.tag.id == tag) {
                return c;
            }
        }
        return null;
    }

    static String md5(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
