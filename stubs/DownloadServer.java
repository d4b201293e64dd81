/*
 * Stand-in for the service's download folder (AuthActivity.BASE + "/download/"), which these
 * machines cannot reach: an HTTPS file server on 127.0.0.1:443 that answers GET /download/<file>
 * with that file from the given folder (query ignored) and 404 for anything else. Its key and
 * certificate for BASE's host name are in stubs/server.p12 (password "changeit"); stubs/hosts
 * maps that name to 127.0.0.1. Run from the project's root: java stubs/DownloadServer.java <folder>
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DownloadServer {
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]);
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            Path f = path.startsWith("/download/") && path.indexOf('/', 10) < 0
                    ? dir.resolve(path.substring(10)) : null;
            if (!"GET".equals(ex.getRequestMethod()) || f == null || !Files.isRegularFile(f)) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(f);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            }
            ex.close();
        });
        server.start();
        System.out.println("serving " + dir.toAbsolutePath() + " on https://127.0.0.1:443/download/");
    }
}
