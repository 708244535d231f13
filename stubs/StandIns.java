// Stand-ins for the two servers the MIDlet calls, which can't be had: the IM gateway
// (Gateway.java, WBXML over HTTP POST at /jggs/wv) and the account service (AccountService.java,
// HTTP GET at /jggs/ss/). This file starts both on one port and holds the accounts of
// stubs/accounts.txt and the data of stubs/standins.properties.
// Start: java -cp target/classes:target/test-classes StandIns [port]   (default 18080)

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandIns {
    /** One account of stubs/accounts.txt and what the gateway keeps for it while it runs. */
    static class Account {
        String number, password, nick, firstName, surname, city, birthYear, gender;
        int status = 16;
        String description = "";
        String sessionId;
        String nonce;
        boolean presenceSent;
        int pendingDisconnect;
        long subscriptionEnd;
        /** The contact list: number of the contact -> its entry. */
        final Map<String, Entry> list = new LinkedHashMap<String, Entry>();
        /** Transactions waiting for the next poll. */
        final List<byte[]> queue = new ArrayList<byte[]>();
        final List<String> unacked = new ArrayList<String>();
    }

    /** A contact-list entry: the id the owner's client knows it by, and the client's record. */
    static class Entry {
        String key, record;
        Entry(String key, String record) {
            this.key = key;
            this.record = record;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    final Properties data = new Properties();
    final List<String> log = new ArrayList<String>();
    HttpServer server;
    int wakePort = 56735;

    public static void main(String[] args) throws Exception {
        new StandIns().start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    public StandIns() throws IOException {
        data.load(new InputStreamReader(new FileInputStream("stubs/standins.properties"), "UTF-8"));
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("stubs/accounts.txt"), "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";", -1);
            Account a = new Account();
            a.number = f[0];
            a.password = f[1];
            a.nick = f[2];
            a.firstName = f[3];
            a.surname = f[4];
            a.city = f[5];
            a.birthYear = f[6];
            a.gender = f[7];
            accounts.put(a.number, a);
        }
        in.close();
    }

    public StandIns start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/jggs/wv", new Gateway(this));
        server.createContext("/jggs/ss/", new AccountService(this));
        server.start();
        System.out.println("stand-ins listening on 127.0.0.1:" + port);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: gives the account a running subscription. No start option does this. */
    public synchronized void giveSubscription(String number) {
        accounts.get(number).subscriptionEnd = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
    }

    synchronized void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    /** The account a user id such as "wv:1001@kontakt.example" or "1001@chat.example" names. */
    Account account(String userId) {
        if (userId == null) {
            return null;
        }
        String n = userId.startsWith("wv:") ? userId.substring(3) : userId;
        int at = n.indexOf('@');
        return accounts.get(at < 0 ? n : n.substring(0, at));
    }

    /** The id an account logs in to the gateway with. */
    static String userId(Account a) {
        return "wv:" + a.number + "@kontakt.example";
    }

    /** Queues a transaction for the account and wakes its client with a datagram. */
    synchronized void queue(Account a, byte[] primitive) {
        a.queue.add(primitive);
        wake(a);
    }

    void wake(Account a) {
        if (a.sessionId != null) {
            try {
                DatagramSocket s = new DatagramSocket();
                byte[] b = "wake".getBytes("UTF-8");
                s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), wakePort));
                s.close();
            } catch (IOException e) {
                log("[gw] udp wake-up failed: " + e);
            }
        }
    }

    static void reply(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
