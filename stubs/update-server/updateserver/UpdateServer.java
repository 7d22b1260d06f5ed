/*
 * Stand-in for the update server https://updates.example/, which can't be had here. It does the
 * real work from a folder of files:
 *   <folder>/webclient/...                      the web client files
 *   <folder>/apk/<versionCode>-<versionName>.apk  the app's APK (the highest versionCode is served)
 * GET /api/webclient/manifest  {"version", "files": [{"p", "h"}]}, version computed from the list
 * GET /webclient/<p>           the file
 * GET /api/apk/manifest        {"versionCode", "versionName", "file", "h"}
 * GET /apk/<file>              the APK bytes
 * anything else                404
 * HTTPS with a PKCS12 key store, on 127.0.0.1. The app reaches it as updates.example:443 through
 * the JVM's hosts file and trust store (see README). Own process:
 *   java stubs/update-server/updateserver/UpdateServer.java <folder> <store.p12> <password> [port]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private static final Pattern APK = Pattern.compile("(\\d+)-(.+)\\.apk");

    public final HttpsServer http;
    /** Access log: the path of every request, in order. */
    public final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private final Path root;

    public UpdateServer(Path root, int port, SSLContext ssl) throws IOException {
        this.root = root;
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Server TLS context from the key store; provider null takes the JVM's default. */
    public static SSLContext tls(Path store, char[] password, Provider provider) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = provider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", provider);
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.add(path);
        byte[] body = null;
        String type = "application/octet-stream";
        if ("GET".equals(ex.getRequestMethod())) {
            if (path.equals("/api/webclient/manifest")) {
                body = webClientManifest();
                type = "application/json";
            } else if (path.equals("/api/apk/manifest")) {
                body = apkManifest();
                type = "application/json";
            } else if (path.startsWith("/webclient/")) {
                body = file(root.resolve("webclient"), path.substring("/webclient/".length()));
            } else if (path.startsWith("/apk/")) {
                body = file(root.resolve("apk"), path.substring("/apk/".length()));
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        }
        ex.close();
    }

    private byte[] webClientManifest() throws IOException {
        Path dir = root.resolve("webclient");
        if (!Files.isDirectory(dir)) return null;
        List<Path> files;
        try (Stream<Path> s = Files.walk(dir)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder list = new StringBuilder();
        StringBuilder json = new StringBuilder();
        for (Path f : files) {
            String p = dir.relativize(f).toString().replace('\\', '/');
            String h = sha256(Files.readAllBytes(f));
            list.append(p).append(' ').append(h).append('\n');
            json.append(json.length() == 0 ? "" : ",").append("{\"p\":").append(str(p)).append(",\"h\":\"").append(h).append("\"}");
        }
        String version = sha256(list.toString().getBytes(StandardCharsets.UTF_8));
        return ("{\"version\":\"" + version + "\",\"files\":[" + json + "]}").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] apkManifest() throws IOException {
        Path dir = root.resolve("apk");
        if (!Files.isDirectory(dir)) return null;
        Path best = null;
        long bestCode = -1;
        String bestName = null;
        try (Stream<Path> s = Files.list(dir)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Matcher m = APK.matcher(f.getFileName().toString());
                if (m.matches() && Long.parseLong(m.group(1)) > bestCode) {
                    best = f;
                    bestCode = Long.parseLong(m.group(1));
                    bestName = m.group(2);
                }
            }
        }
        if (best == null) return null;
        return ("{\"versionCode\":" + bestCode + ",\"versionName\":" + str(bestName)
                + ",\"file\":" + str(best.getFileName().toString())
                + ",\"h\":\"" + sha256(Files.readAllBytes(best)) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** A file inside dir, or null when missing or outside it. */
    private static byte[] file(Path dir, String relative) throws IOException {
        Path f = dir.resolve(relative).normalize();
        return f.startsWith(dir) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void close() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: UpdateServer <folder> <store.p12> <password> [port]");
            System.exit(2);
        }
        char[] pass = args[2].toCharArray();
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        new UpdateServer(Paths.get(args[0]).toAbsolutePath(), port, tls(Paths.get(args[1]), pass, null));
        System.out.println("update server on 127.0.0.1:" + port + " serving " + args[0]);
    }
}
