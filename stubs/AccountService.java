// Stand-in for the account service (HTTP GET /jggs/ss/<call>?k=v&..., replies "k=v&..."):
// sign-in (give_wv_account, set_gg_pass) against stubs/accounts.txt, the update check
// (ask_new_ver) and the ad (get_adv) from stubs/standins.properties, and billing, which always
// answers unpaid: get_subs_state reports no running subscription unless a test gave one
// (StandIns.giveSubscription), and buy_sub refuses every purchase.

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class AccountService implements HttpHandler {
    private final StandIns s;

    AccountService(StandIns s) {
        this.s = s;
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        s.log("[ss] " + call + " " + q);
        StringBuilder out = new StringBuilder();
        synchronized (s) {
            answer(call, q, out);
        }
        StandIns.reply(ex, "text/plain", out.toString().getBytes("UTF-8"));
    }

    private void answer(String call, Map<String, String> q, StringBuilder out) throws IOException {
        if (call.equals("ask_new_ver")) {
            put(out, "status_code", "100");
            put(out, "min_ver", s.data.getProperty("min_ver"));
            put(out, "curr_ver", s.data.getProperty("curr_ver"));
            put(out, "get_url", s.data.getProperty("get_url"));
        } else if (call.equals("give_wv_account")) {
            StandIns.Account a = s.accounts.get(q.get("gg_id"));
            if (a == null || !a.password.equals(deobf(q.get("gg_pass")))) {
                put(out, "status_code", "208");
                put(out, "status_desc", "wrong account data");
                return;
            }
            put(out, "status_code", "100");
            put(out, "wv_id", "wv:" + a.number);
            put(out, "wv_pass", obf(a.password));
            put(out, "old", "0");
        } else if (call.equals("set_gg_pass")) {
            StandIns.Account a = s.accounts.get(q.get("gg_id"));
            if (a == null || !a.password.equals(deobf(q.get("old_gg_pass")))) {
                put(out, "status_code", "208");
                put(out, "status_desc", "wrong account data");
                return;
            }
            a.password = deobf(q.get("gg_pass"));
            put(out, "status_code", "100");
        } else if (call.equals("get_subs_state")) {
            StandIns.Account a = s.account(q.get("wv_id"));
            long left = a == null ? 0 : (a.subscriptionEnd - System.currentTimeMillis()) / 1000;
            put(out, "status_code", "100");
            put(out, "time_to_expire", String.valueOf(Math.max(0, left)));
            put(out, "desc", s.data.getProperty("subs_desc"));
            put(out, "price", s.data.getProperty("subs_price"));
        } else if (call.equals("get_subs_list")) {
            put(out, "status_code", "100");
            for (String id : s.data.getProperty("offers").split(",")) {
                put(out, "s_ident", id);
                put(out, "s_desc", s.data.getProperty("offer." + id + ".desc"));
                put(out, "s_price", s.data.getProperty("offer." + id + ".price"));
                put(out, "s_trial", s.data.getProperty("offer." + id + ".trial"));
            }
        } else if (call.equals("buy_sub")) {
            put(out, "status_code", "206");
            put(out, "status_desc", "purchase refused");
        } else if (call.equals("get_adv")) {
            BufferedImage img = new BufferedImage(Integer.parseInt(q.get("screen_x")), 28, BufferedImage.TYPE_INT_RGB);
            img.getGraphics().fillRect(0, 0, img.getWidth(), img.getHeight());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            put(out, "status_code", "100");
            put(out, "adv_type", s.data.getProperty("adv_type"));
            put(out, "add_info", s.data.getProperty("adv_info"));
            put(out, "desc", s.data.getProperty("adv_desc"));
            put(out, "img", s.data.getProperty("adv_img", Base64.getEncoder().encodeToString(png.toByteArray())));
        } else {
            put(out, "status_code", "404");
        }
    }

    /** Appends k=v, escaping the characters the client's decodeUrl understands. */
    private static void put(StringBuilder out, String key, String value) {
        if (out.length() > 0) {
            out.append('&');
        }
        out.append(key).append('=');
        for (char c : value.toCharArray()) {
            int i = " +-/:=?%&#\r\n".indexOf(c);
            out.append(i < 0 ? String.valueOf(c) : String.format("%%%02X", (int) c));
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                ByteArrayOutputStream v = new ByteArrayOutputStream();
                for (int i = eq + 1; i < pair.length(); i++) {
                    char c = pair.charAt(i);
                    if (c == '%') {
                        v.write(Integer.parseInt(pair.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        v.write(String.valueOf(c).getBytes("UTF-8"));
                    }
                }
                q.put(pair.substring(0, eq), v.toString("UTF-8"));
            }
        }
        return q;
    }

    /** The client's obfuscation of passwords: each UTF-8 byte inverted plus 13, in Base64. */
    static String obf(String text) throws IOException {
        byte[] b = text.getBytes("UTF-8");
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (~b[i] + 13);
        }
        return Base64.getEncoder().encodeToString(b);
    }

    static String deobf(String text) throws IOException {
        if (text == null) {
            return null;
        }
        byte[] b = Base64.getDecoder().decode(text);
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ~(b[i] - 13);
        }
        return new String(b, "UTF-8");
    }
}
