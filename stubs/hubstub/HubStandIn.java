/*
 * STAND-IN, not the real service: a small local server that plays the cloud relay the app talks to
 * (https://hub-server.example, hub-control.example and hub-service.example, all on this machine
 * through stubs/hosts) and the hub behind it. Each hub's state is kept in memory by id and every
 * answer is computed from the requests received. A plain-http port answers the hub's Wi-Fi setup
 * address (192.168.4.1) when the JVM's http proxy setting points at it.
 * Device controls (what a real hub's sensors and buttons would report), under /device?id=<hub>:
 *   &zone=n&open=1|0  sensor n (1-55; 56-57 are the wired zones) opens or closes
 *   &press=1          a device's button is pressed during pairing (&duplicate=1: it is already paired)
 *   &online=0|1       the hub drops off or comes back
 *   &csq=n            the hub's GSM signal (0-31, 99 none)
 * Run alone: java stubs/hubstub/HubStandIn.java [httpsPort] [httpPort]  (defaults 443 and 8480)
 */
package hubstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HubStandIn {

    /** One hub as the relay knows it. */
    public static final class Hub {
        public int state;                 // 0 disarmed, 1 armed, 2 breach
        public String source = "App";     // hardware status or who acted last
        public int sensors, remotes, pairResult, csq = 99;
        public String pairing;            // "R" or "S" while the hub listens for a new device
        public boolean online = true;
        public final boolean[] zones = new boolean[57];
        public String bypass = "", names = "", gsm = "";
        public final List<String> logs = new CopyOnWriteArrayList<>();

        synchronized String read() {
            StringBuilder sb = new StringBuilder();
            sb.append(state).append(',').append(remotes).append(',').append(sensors).append(',')
                    .append(pairResult).append(',').append(source);
            for (boolean z : zones) sb.append(',').append(z ? 1 : 0);
            sb.append(',').append(csq);
            return sb + "|" + (online ? "ONLINE" : "OFFLINE") + "|B:" + bypass;
        }

        synchronized void log(String message) {
            logs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " - " + message);
        }

        /** An armed hub with an open zone that is not bypassed goes into breach. */
        synchronized void checkBreach() {
            if (state != 1) return;
            String[] flags = bypass.split(",");
            for (int i = 0; i < zones.length; i++) {
                boolean bypassed = i < flags.length && flags[i].equals("1");
                if (zones[i] && !bypassed) {
                    state = 2;
                    source = i < 55 ? "Sensor " + (i + 1) : "Wired Zone " + (i - 54);
                    log(source + " BREACH");
                    return;
                }
            }
        }

        synchronized void action(String action, String user) {
            if (action.equals("PING")) return;
            if (!online) { source = "Timeout"; return; }
            log(action + " by " + user);
            switch (action) {
                case "on": state = 1; source = user; checkBreach(); break;
                case "off": state = 0; source = user; break;
                case "PANIC": state = 2; source = user; break;
                case "PAIR_R": case "PAIR_S": // a repeated request while listening changes nothing
                    if (!action.substring(5).equals(pairing)) { pairing = action.substring(5); pairResult = 0; }
                    source = "Pairing_Ready"; break;
                case "EXIT_PAIR": pairing = null; pairResult = 0; source = user; break;
                case "CLEAR_R": remotes = 0; names = names.replaceAll("(^|\\|)R\\d+:[^|]*", ""); break;
                case "CLEAR_S": sensors = 0; Arrays.fill(zones, 0, 55, false); names = names.replaceAll("(^|\\|)Z\\d+:[^|]*", ""); break;
                default:
                    if (action.startsWith("DEL_S_")) zones[Integer.parseInt(action.substring(6)) - 1] = false;
            }
        }

        synchronized void device(Map<String, String> q) {
            if (q.containsKey("online")) online = q.get("online").equals("1");
            if (q.containsKey("csq")) csq = Integer.parseInt(q.get("csq"));
            if (q.containsKey("zone")) {
                int n = Integer.parseInt(q.get("zone"));
                boolean open = "1".equals(q.get("open"));
                zones[n - 1] = open;
                if (n <= 55) sensors = Math.max(sensors, n);
                String who = n <= 55 ? "Sensor " + n : "Wired Zone " + (n - 55);
                log(who + (open ? " Opened" : " Closed"));
                if (state == 0) source = who;
                checkBreach();
            }
            if (q.containsKey("press") && pairing != null) {
                if ("1".equals(q.get("duplicate"))) pairResult = 2;
                else {
                    pairResult = 1;
                    if (pairing.equals("R")) remotes++; else sensors++;
                }
                pairing = null;
            }
        }
    }

    private static HubStandIn running;
    private final Map<String, Hub> hubs = new ConcurrentHashMap<>();
    /** The device ids that agreed to the terms, and what the hub's setup page received ("ssid:pass"). */
    public final List<String> agreements = new CopyOnWriteArrayList<>();
    public final List<String> setupSaved = new CopyOnWriteArrayList<>();
    private HttpsServer https;
    private HttpServer http;

    public Hub hub(String id) { return hubs.computeIfAbsent(id, k -> new Hub()); }

    /** Starts the stand-in once for this JVM on the standard ports (443 and 8480). */
    public static synchronized HubStandIn ensureStarted() throws Exception {
        if (running == null) running = start(443, 8480);
        return running;
    }

    public static HubStandIn start(int httpsPort, int httpPort) throws Exception {
        HubStandIn s = new HubStandIn();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(stubsDir(), "server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.https.createContext("/", s::cloud);
        s.https.setExecutor(Executors.newCachedThreadPool());
        s.https.start();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        s.http.createContext("/", s::setupAddress);
        s.http.start();
        return s;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
        synchronized (HubStandIn.class) { if (running == this) running = null; }
    }

    private static File stubsDir() {
        File f = new File("stubs");
        return f.isDirectory() ? f : new File(".");
    }

    private void cloud(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (path.equals("/wp-json/hubapi/v1/tc")) {
            answer(ex, 200, "application/json", "{\"tc_text\": \"<h2>Terms &amp; Conditions</h2><p>This app monitors your hub"
                    + " and relays your commands to it.</p><p>Alarms depend on your network and the hub's power.</p>\"}");
        } else if (path.equals("/wp-json/hubapi/v1/agree") && ex.getRequestMethod().equals("POST")) {
            String deviceId = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("device_id");
            if (deviceId == null) { answer(ex, 400, "application/json", "{\"status\": \"missing device_id\"}"); return; }
            agreements.add(deviceId);
            answer(ex, 200, "application/json", "{\"status\": \"agreed\"}");
        } else if (path.equals("/wp-content/uploads/logo-150x68.png")) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(150, 68, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 150; x++) for (int y = 0; y < 68; y++) img.setRGB(x, y, 0x2563EB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            answer(ex, 200, "image/png", png.toByteArray());
        } else if (path.equals("/webapp_control.php") && q.containsKey("id")) {
            answer(ex, 200, "text/plain", control(hub(q.get("id")), q));
        } else if (path.equals("/device") && q.containsKey("id")) {
            Hub h = hub(q.get("id"));
            h.device(q);
            answer(ex, 200, "text/plain", h.read());
        } else {
            answer(ex, 404, "text/plain", "not found");
        }
    }

    private static String control(Hub h, Map<String, String> q) {
        synchronized (h) {
            if (q.containsKey("device")) return h.read();
            if (q.containsKey("action")) { h.action(q.get("action"), q.getOrDefault("user", "App")); return "OK"; }
            if (q.containsKey("get_names")) return h.names;
            if (q.containsKey("set_names")) { h.names = q.get("set_names"); return "OK"; }
            if (q.containsKey("get_gsm")) return h.gsm;
            if (q.containsKey("set_gsm")) { h.gsm = q.get("set_gsm"); return "OK"; }
            if (q.containsKey("set_bypass")) { h.bypass = q.get("set_bypass"); h.checkBreach(); return "OK"; }
            if (q.containsKey("log")) { h.log(q.get("log")); return "OK"; }
            if (q.containsKey("get_logs")) return String.join("\n", h.logs);
            return "UNKNOWN";
        }
    }

    /** The hub's own setup address, reached as a proxy: only http://192.168.4.1/save is answered. */
    private void setupAddress(HttpExchange ex) throws IOException {
        String host = ex.getRequestURI().getHost();
        if (host == null) host = ex.getRequestHeaders().getFirst("Host");
        if (!"192.168.4.1".equals(host) || !ex.getRequestURI().getPath().equals("/save")) {
            answer(ex, 502, "text/plain", "not the hub's setup address");
            return;
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        setupSaved.add(q.getOrDefault("ssid", "") + ":" + q.getOrDefault("pass", ""));
        answer(ex, 200, "text/plain", "Saved");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
        answer(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8480;
        start(httpsPort, httpPort);
        System.out.println("hub stand-in: https on 127.0.0.1:" + httpsPort + ", setup address proxy on 127.0.0.1:" + httpPort);
    }
}
