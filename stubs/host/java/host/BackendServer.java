/*
 * Serves one JSON reply and one zip over HTTPS on the loopback address. The constructor zips the
 * folder once and loads the PKCS12 key before the server starts, so later changes to the folder
 * are not served. handle records each requested path in served and picks the reply by how the path
 * ends. close stops the server at once.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend: an HTTPS server on loopback. GET <base>/app_info answers
 * {"code": 200, "message": "", "data": {"app_version": V, "app_js_zip": "<base>/app_js.zip"}},
 * <base>/app_js.zip is the web package zipped from the folder it was given, and any other path
 * is 404. Its key is target/backend.p12, which the build makes; the app's JVM trusts it through
 * javax.net.ssl.trustStore (target/trust.p12).
 * Run: java -cp target/test-classes host.BackendServer VERSION FOLDER [PORT]
 */
public class BackendServer implements Closeable {
    private static final String KEY_STORE = "target/backend.p12";
    private static final char[] PASSWORD = "backend".toCharArray();

    private final HttpsServer server;
    private final String version;
    private final byte[] zip;
    /** The paths asked for, in order. */
    public final List<String> served = Collections.synchronizedList(new ArrayList<>());
    /** The code app_info answers with; with any other than 200 its message is the zip's URL. */
    public volatile int appInfoCode = 200;

    public BackendServer(String version, File folder, int port) throws Exception {
        this.version = version;
        this.zip = zip(folder.toPath());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        served.add(path);
        int status = 200;
        byte[] body;
        if (path.endsWith("/app_info")) {
            String zipUrl = baseUrl() + "/app_js.zip";
            String json = appInfoCode == 200
                    ? "{\"code\": 200, \"message\": \"\", \"data\": {\"app_version\": \"" + version
                            + "\", \"app_js_zip\": \"" + zipUrl + "\"}}"
                    : "{\"code\": " + appInfoCode + ", \"message\": \"" + zipUrl + "\"}";
            body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (path.endsWith("/app_js.zip")) {
            body = zip;
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The folder's files, named by their paths below it.
     */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: BackendServer VERSION FOLDER [PORT]");
            System.exit(2);
        }
        BackendServer backend = new BackendServer(args[0], new File(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 8443);
        System.out.println("backend on " + backend.baseUrl() + ", web package " + args[0] + " from " + args[1]);
    }
}
