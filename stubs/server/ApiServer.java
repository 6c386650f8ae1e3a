/*
 * Stand-in for the yearbook's API server (the maker's, at https://yearbook.example, which can't be
 * had here). It answers from its data folder, one JSON record a line in <Category>.jsonl:
 *   GET /api/SyncMaster.json             the newest updated_at of each category
 *   GET /api/<Category>.json?updated_at=D {"count": n, "<Category>": [records whose updated_at day is not after D]}
 *   GET /uploads/...                     files of the uploads folder beside the data folder
 * It listens on port 80 (plain HTTP: the app checks that it can reach it there) and on 443 (HTTPS),
 * with a self-signed certificate for yearbook.example that keytool makes when the key store is missing.
 * Each request is printed on a line of its own.
 *
 * Run from the project's root: java stubs/server/ApiServer.java [data folder]
 * (the key store: -Dapi.keystore=FILE, by default target/yearbook.p12, password "yearbook")
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer implements HttpHandler {

    static final String[] CATEGORIES = {"BookXml", "Event", "MemberHtml", "Policy", "Setting", "Stat", "StatCat", "Template"};
    static final Pattern UPDATED_AT = Pattern.compile("\"updated_at\"\\s*:\\s*\"([^\"]*)\"");
    static final Pattern CATEGORY_PATH = Pattern.compile("/api/(\\w+)\\.json");
    static final char[] PASSWORD = "yearbook".toCharArray();

    private final Path _data;
    private final Path _uploads;

    ApiServer(Path data) {
        _data = data.toAbsolutePath().normalize();
        _uploads = _data.resolveSibling("uploads");
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(Path.of(args.length > 0 ? args[0] : "stubs/server/data"));
        File keyStore = new File(System.getProperty("api.keystore", "target/yearbook.p12"));
        if (!keyStore.exists()) {
            makeKeyStore(keyStore);
        }

        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", api);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("serving " + api._data + " on ports 80 and 443");
    }

    static void makeKeyStore(File keyStore) throws IOException, InterruptedException {
        keyStore.getAbsoluteFile().getParentFile().mkdirs();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "yearbook", "-keyalg", "RSA",
                "-dname", "CN=yearbook.example", "-ext", "SAN=dns:yearbook.example", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    static SSLContext sslContext(File keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            Matcher api = CATEGORY_PATH.matcher(path);
            Path upload = upload(path);
            if (path.equals("/api/SyncMaster.json")) {
                send(exchange, 200, "application/json; charset=utf-8", syncMaster().getBytes(StandardCharsets.UTF_8));
            } else if (api.matches() && records(api.group(1)) != null) {
                String day = query != null && query.startsWith("updated_at=") ? query.substring("updated_at=".length()) : "9999-12-31";
                send(exchange, 200, "application/json; charset=utf-8", category(api.group(1), day).getBytes(StandardCharsets.UTF_8));
            } else if (upload != null) {
                send(exchange, 200, Files.probeContentType(upload), Files.readAllBytes(upload));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** {"Category": "newest updated_at", ...} for each category that has records. */
    String syncMaster() throws IOException {
        StringBuilder json = new StringBuilder("{");
        for (String category : CATEGORIES) {
            List<String> records = records(category);
            String newest = null;
            for (String record : records == null ? new ArrayList<String>() : records) {
                String updatedAt = updatedAt(record);
                if (newest == null || updatedAt.compareTo(newest) > 0) {
                    newest = updatedAt;
                }
            }
            if (newest != null) {
                json.append(json.length() > 1 ? "," : "").append('"').append(category).append("\":\"").append(newest).append('"');
            }
        }
        return json.append('}').toString();
    }

    /** The records of a category whose updated_at day is not after the given day. */
    String category(String category, String day) throws IOException {
        List<String> chosen = new ArrayList<>();
        for (String record : records(category)) {
            if (updatedAt(record).substring(0, 10).compareTo(day) <= 0) {
                chosen.add(record);
            }
        }
        return "{\"count\":" + chosen.size() + ",\"" + category + "\":[" + String.join(",", chosen) + "]}";
    }

    List<String> records(String category) throws IOException {
        Path file = _data.resolve(category + ".jsonl");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        List<String> records = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                records.add(line.trim());
            }
        }
        return records;
    }

    static String updatedAt(String record) throws IOException {
        Matcher matcher = UPDATED_AT.matcher(record);
        if (!matcher.find()) {
            throw new IOException("a record without updated_at: " + record);
        }
        return matcher.group(1);
    }

    /** The file of the uploads folder that an /uploads/ path names, or null. */
    Path upload(String path) {
        if (!path.startsWith("/uploads/")) {
            return null;
        }
        Path file = _uploads.resolve(path.substring("/uploads/".length())).normalize();
        return file.startsWith(_uploads) && Files.isRegularFile(file) ? file : null;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
