// Stands in for the app's update server (https://downloads.telrovia.example/, which serves
// /downloads/build.json and the APK it names), which can't be had here. It serves the files of a
// folder over HTTPS with its own certificate: GET only, Content-Length set, 404 for anything that
// is not a file inside the folder. The folder is the site root, so the manifest goes in
// <folder>/downloads/build.json. Point the host at this machine (jdk.net.hosts.file, stubs/hosts)
// and trust the certificate (javax.net.ssl.trustStore), as the pom's surefire argLine does.
//
//   java stubs/app/telrovia/stub/UpdateServer.java <folder> <keystore.p12> <password> [port]
package app.telrovia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private final Path root;
    private final HttpsServer server;

    private UpdateServer(Path root, HttpsServer server) {
        this.root = root;
        this.server = server;
    }

    /** Serves folder on the loopback address at port until closed. */
    public static UpdateServer start(Path folder, Path keystore, char[] password, int port)
            throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keystore)) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        UpdateServer stub = new UpdateServer(folder.toRealPath(), server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Path file = resolve(exchange.getRequestURI().getPath());
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                    : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
            long size = Files.size(file);
            // 0 would mean a chunked body without Content-Length; -1 sends Content-Length: 0.
            exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
            try (OutputStream output = exchange.getResponseBody()) {
                Files.copy(file, output);
            }
        }
    }

    /** The regular file that the request path names inside the folder, or null. */
    private Path resolve(String path) {
        try {
            Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
            return file.startsWith(root) && Files.isRegularFile(file) && file.toRealPath().startsWith(root) ? file : null;
        } catch (InvalidPathException | IOException exception) {
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length > 4) {
            System.err.println("usage: java UpdateServer.java <folder> <keystore.p12> <password> [port]");
            System.exit(2);
        }
        int port = args.length == 4 ? Integer.parseInt(args[3]) : 443;
        start(Path.of(args[0]), Path.of(args[1]), args[2].toCharArray(), port);
        System.out.println("Serving " + Path.of(args[0]).toRealPath() + " on https://localhost:" + port + "/");
    }
}
