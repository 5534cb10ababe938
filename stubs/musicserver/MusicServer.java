// A plain stand-in for the music server, written for this project's runs and tests (not the real server).
// It serves a data folder over HTTPS on 127.0.0.1 and records what the player sends.
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLContext;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class MusicServer {
    private static final String TRUST_PASSWORD = "musicserver";
    private static HeldCertificate certificate;
    private static SSLContext sslContext;
    private static File trustStore;

    private final File dataDir;
    private final HttpsServer server;
    private final Map<String, List<String>> received = new HashMap<>();

    private MusicServer(File dataDir, HttpsServer server) {
        this.dataDir = dataDir;
        this.server = server;
        for (String name : new String[] {"request", "ack", "histlogging", "log_data", "status"}) {
            received.put(name, Collections.synchronizedList(new ArrayList<>()));
        }
    }

    /** Makes the certificate (once per JVM) and writes a PKCS12 trust store that holds it. */
    private static synchronized void makeCertificate() throws Exception {
        if (certificate != null) return;
        certificate = new HeldCertificate.Builder()
                .commonName("127.0.0.1")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("localhost")
                .build();
        sslContext = new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("musicserver", certificate.certificate());
        trustStore = File.createTempFile("musicserver-trust", ".p12");
        trustStore.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            store.store(out, TRUST_PASSWORD.toCharArray());
        }
    }

    /** Points this JVM's default trust store at the server's certificate. Call before any TLS use. */
    public static synchronized void trustInThisJvm() throws Exception {
        makeCertificate();
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static MusicServer start(File dataDir, int port) throws Exception {
        makeCertificate();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        MusicServer ms = new MusicServer(dataDir, https);
        https.createContext("/", ms::handle);
        https.start();
        return ms;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String host() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request line with its User-Agent and TTLParam under "request"; what was received under "ack", "histlogging", "log_data" or "status" (paths or POST bodies), oldest first. */
    public List<String> received(String name) {
        List<String> list = received.get(name);
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String full = ex.getRequestURI().getRawQuery() == null ? path : path + "?" + ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            received.get("request").add(ex.getRequestMethod() + " " + full + " User-Agent: "
                    + ex.getRequestHeaders().getFirst("User-Agent") + " TTLParam: " + ex.getRequestHeaders().getFirst("TTLParam"));
            if (path.startsWith("/str/play.cfm")) {
                sendFile(ex, new File(dataDir, "play.cfm"));
            } else if (path.startsWith("/str/scheduleini.cfm")) {
                sendFile(ex, new File(dataDir, "scheduleini.cfm"));
            } else if (path.startsWith("/str/adsini.cfm")) {
                File ads = new File(dataDir, "adsini.cfm");
                if (!ads.isFile()) {
                    notFound(ex);
                } else if (segments(path).contains("onlyiads.true")) {
                    send(ex, 200, onlyInterrupting(Files.readString(ads.toPath())).getBytes(StandardCharsets.UTF_8));
                } else {
                    sendFile(ex, ads);
                }
            } else if (path.startsWith("/str/ack.cfm")) {
                received.get("ack").add(full);
                send(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/rsc/str/histlogging.cfm")) {
                received.get("histlogging").add(new String(body, StandardCharsets.UTF_8));
                send(ex, 200, new byte[0]);
            } else if (path.startsWith("/module/acmemusic/trace/log_data.cfm")) {
                received.get("log_data").add(new String(body, StandardCharsets.UTF_8));
                send(ex, 200, new byte[0]);
            } else if (path.startsWith("/rsc/module/acmemusic/monitor/status/update.cfm")) {
                received.get("status").add(full);
                File command = new File(dataDir, "command.txt");
                byte[] answer = new byte[0];
                if (command.isFile()) {
                    answer = Files.readAllBytes(command.toPath());
                    Files.move(command.toPath(), new File(dataDir, "command.txt.done").toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                send(ex, 200, answer);
            } else if (path.startsWith("/rsc/module/syverel/play/get/authTrack.cfm")) {
                String uid = null;
                for (String s : segments(path)) {
                    if (s.startsWith("uuid.")) uid = s.substring(5);
                }
                if (uid == null || uid.isEmpty()) notFound(ex);
                else sendFile(ex, new File(new File(dataDir, "tracks"), uid));
            } else if (path.startsWith("/str/app/")) {
                sendFile(ex, new File(new File(dataDir, "app"), path.substring("/str/app/".length())));
            } else {
                // A file path, less the /did.<id>/tok.<token> segments that the player adds
                sendFile(ex, new File(dataDir, path.replaceAll("/(did|tok)\\.[^/]*", "").substring(1)));
            }
        } finally {
            ex.close();
        }
    }

    private static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    /** Keeps only the [AD_n] sections with Interruptor=1, numbered again from AD_1, and sets [ADS] NumberOfAds. */
    static String onlyInterrupting(String ini) {
        List<String> head = new ArrayList<>();          // lines before the first [AD_n] section, [ADS] included
        List<List<String>> ads = new ArrayList<>();     // each [AD_n] section: its lines after the header
        List<String> current = head;
        for (String line : ini.split("\r?\n")) {
            String t = line.trim();
            if (t.startsWith("[") && t.endsWith("]")) {
                if (t.toUpperCase().startsWith("[AD_")) {
                    current = new ArrayList<>();
                    ads.add(current);
                    continue;
                }
                current = head;      // other sections stay in the head, in their order
            }
            current.add(line);
        }
        List<List<String>> kept = new ArrayList<>();
        for (List<String> ad : ads) {
            for (String line : ad) {
                String[] kv = line.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equalsIgnoreCase("Interruptor") && kv[1].trim().equals("1")) {
                    kept.add(ad);
                    break;
                }
            }
        }
        String nl = ini.contains("\r\n") ? "\r\n" : "\n";   // keep the line ends of the data file
        StringBuilder sb = new StringBuilder();
        boolean inAds = false;
        for (String line : head) {
            String t = line.trim();
            if (t.startsWith("[")) inAds = t.equalsIgnoreCase("[ADS]");
            if (inAds && t.toLowerCase().startsWith("numberofads") && t.contains("=")) {
                line = "NumberOfAds=" + kept.size();
            }
            sb.append(line).append(nl);
        }
        for (int i = 0; i < kept.size(); i++) {
            sb.append("[AD_").append(i + 1).append("]").append(nl);
            for (String line : kept.get(i)) sb.append(line).append(nl);
        }
        return sb.toString();
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) notFound(ex);
        else send(ex, 200, Files.readAllBytes(f.toPath()));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("statusdescription", "Not found");
        send(ex, 404, "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the reply with a Content-Length header (an empty body is sent as Content-Length: 0). */
    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        if (body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: dataDir port (0 = any free port). Prints the host to point the player at. */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/musicserver/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        MusicServer ms = start(dir, port);
        System.out.println(ms.host());
    }
}
