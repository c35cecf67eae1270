/*
 * Stand-in for the task-file export server at app.taskhost.example, which can't be had here. An
 * HTTPS server (the JDK's HttpsServer) on 127.0.0.1:443 that serves the files of one folder at
 * /download/task-books/<token>/<name> for the tokens that it has issued: 403 for any other token,
 * 404 for a missing file. Its key comes from the keystore that build-resources.sh makes.
 */
package taskhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TaskHostServer implements AutoCloseable {
    private static final String PREFIX = "/download/task-books/";
    private final HttpsServer server;
    private final File folder;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public TaskHostServer(File folder, File keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PREFIX, this::serve);
        server.start();
    }

    /** Issues a download token of 43 URL-safe characters. */
    public String issueToken() {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        tokens.add(token);
        return token;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/", 2);
        File file = parts.length == 2 ? new File(folder, parts[1]) : null;
        int status = !tokens.contains(parts[0]) ? 403 : file == null || !file.isFile() ? 404 : 200;
        exchange.sendResponseHeaders(status, status == 200 ? file.length() : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status == 200) Files.copy(file.toPath(), out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
