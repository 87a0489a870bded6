/*
 * Stand-in for the game's servers, which are not part of this project: the resource CDN, the
 * update feed, the auction alert API and the TLS relay. JDK only. Everything listens on this
 * machine's loopback, where KopStrCrypt's endpoints point:
 *   http://127.0.0.1:18088/cdn/{global,cn}/manifest.json  manifest made from the files in data/cdn
 *   http://127.0.0.1:18088/cdn/{global,cn}/files/NAME     those files, with Range (206, 416)
 *   http://127.0.0.1:18088/update/NAME                    feed, patch, APK, download page
 *   http://127.0.0.1:18088/alerts                         alert API (Bearer token, since_id)
 *   127.0.0.1:443 TLS                                     relay: echoes every byte back
 * Data lies in stubs/data (system property standin.data); the alerts are one JSON object a line
 * in data/alerts.jsonl (standin.alerts), a file a run can add to. Each request is logged in one
 * line on stderr. main() runs them until the process ends.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class StandInServers {
    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18088;
    public static final int RELAY_PORT = 443;
    /** The only token the alert API accepts. */
    public static final String ALERT_TOKEN = "standin-alert-token";
    private static final String[] CDN_FILES = { "game_data.pak", "game_patch_cn.dat", "game_patch_en.dat" };
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");

    private final File data;
    private final File alerts;
    private HttpServer http;
    private SSLServerSocket relay;

    private StandInServers(File data, File alerts) {
        this.data = data;
        this.alerts = alerts;
    }

    public static StandInServers start() throws Exception {
        File data = new File(System.getProperty("standin.data", "stubs/data"));
        File alerts = new File(System.getProperty("standin.alerts", new File(data, "alerts.jsonl").getPath()));
        StandInServers s = new StandInServers(data, alerts);
        s.startHttp();
        s.startRelay(new File(System.getProperty("standin.keystore", "stubs/servers/relay.p12")));
        return s;
    }

    public void stop() {
        if (http != null) http.stop(0);
        try { if (relay != null) relay.close(); } catch (IOException ignored) {}
    }

    public static void main(String[] args) throws Exception {
        start();
        log("stand-in servers up: http://" + HOST + ":" + HTTP_PORT + "/ and TLS relay " + HOST + ":" + RELAY_PORT);
        Thread.currentThread().join();
    }

    private static void log(String line) {
        System.err.println("[standin] " + line);
    }

    private void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), HTTP_PORT), 16);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", ex -> {
            try {
                route(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    private void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String[] p = path.split("/");
        if (p.length == 4 && p[1].equals("cdn") && isRoute(p[2]) && p[3].equals("manifest.json")) {
            send(ex, 200, "application/json", manifest(p[2]).getBytes(StandardCharsets.UTF_8));
        } else if (p.length == 5 && p[1].equals("cdn") && isRoute(p[2]) && p[3].equals("files") && isCdnFile(p[4])) {
            sendFile(ex, new File(new File(data, "cdn"), p[4]));
        } else if (p.length == 3 && p[1].equals("update") && new File(new File(data, "update"), p[2]).isFile()) {
            sendFile(ex, new File(new File(data, "update"), p[2]));
        } else if (path.equals("/alerts")) {
            alerts(ex);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static boolean isRoute(String r) {
        return r.equals("global") || r.equals("cn");
    }

    private static boolean isCdnFile(String name) {
        for (String f : CDN_FILES) if (f.equals(name)) return true;
        return false;
    }

    /** The manifest lists the CDN files with their real sizes and SHA-256, in the route's URLs. */
    private String manifest(String route) throws Exception {
        StringBuilder sb = new StringBuilder("{\"files\":[");
        for (int i = 0; i < CDN_FILES.length; i++) {
            File f = new File(new File(data, "cdn"), CDN_FILES[i]);
            String base = "http://" + HOST + ":" + HTTP_PORT + "/cdn/";
            if (i > 0) sb.append(',');
            sb.append("{\"name\":\"").append(CDN_FILES[i]).append("\",\"size\":").append(f.length())
              .append(",\"sha256\":\"").append(sha256(Files.readAllBytes(f.toPath())))
              .append("\",\"url\":\"").append(base).append(route).append("/files/").append(CDN_FILES[i])
              .append("\",\"cn_url\":\"").append(base).append("cn/files/").append(CDN_FILES[i]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    /** 200 for the whole file; with "Range: bytes=N-", 206 from N, or 416 when N is past the end. */
    private void sendFile(HttpExchange ex, File f) throws IOException {
        byte[] body = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        String type = f.getName().endsWith(".json") ? "application/json"
                : f.getName().endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, body);
            return;
        }
        String spec = range.substring(6);
        long from = Long.parseLong(spec.substring(0, spec.indexOf('-')));
        if (from >= body.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        byte[] part = new byte[body.length - (int) from];
        System.arraycopy(body, (int) from, part, 0, part.length);
        send(ex, 206, type, part);
    }

    private void alerts(HttpExchange ex) throws IOException {
        long since = 0;
        String token = "";
        String q = ex.getRequestURI().getRawQuery();
        for (String kv : (q == null ? "" : q).split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) continue;
            String v = URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
            if (kv.startsWith("since_id=")) since = Long.parseLong(v);
            if (kv.startsWith("mtoken=")) token = v;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!ALERT_TOKEN.equals(token) || !("Bearer " + ALERT_TOKEN).equals(auth)) {
            send(ex, 401, "application/json", "{\"ok\":false,\"error\":\"unauthorized\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> lines = alerts.isFile() ? Files.readAllLines(alerts.toPath(), StandardCharsets.UTF_8) : List.of();
        long latest = since;
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            Matcher m = ID.matcher(line);
            if (!m.find()) continue;
            long id = Long.parseLong(m.group(1));
            latest = Math.max(latest, id);
            if (id <= since) continue;
            if (out.length() > 0) out.append(',');
            out.append(line.trim());
        }
        String body = "{\"ok\":true,\"latest_id\":" + latest + ",\"alerts\":[" + out + "]}";
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI()
                + (ex.getRequestHeaders().containsKey("Range") ? " " + ex.getRequestHeaders().getFirst("Range") : "")
                + " -> " + code + " (" + body.length + " bytes)");
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The relay: TLS with the fixed self-signed certificate in relay.p12; echoes every byte. */
    private void startRelay(File keystore) throws Exception {
        char[] pass = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        relay = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(RELAY_PORT, 16, InetAddress.getByName(HOST));
        Thread t = new Thread(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket s = relay.accept();
                    Thread echo = new Thread(() -> echo(s), "standin-relay-echo");
                    echo.setDaemon(true);
                    echo.start();
                } catch (IOException e) {
                    if (relay.isClosed()) return;
                }
            }
        }, "standin-relay");
        t.setDaemon(true);
        t.start();
    }

    private static void echo(Socket s) {
        long total = 0;
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
                total += n;
            }
        } catch (IOException ignored) {
        }
        log("relay session closed, echoed " + total + " bytes");
    }
}
