// Stand-in for the Sparkle app server, for tests only: answers https://app-server.example/<path>
// from 127.0.0.1 with the file at <path> under a given folder, else 404.
package app.sparkle.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;

public class AppServer {
    private static volatile int port;
    private static boolean installed;
    private final HttpServer server;
    // What the app sent last, for the tests to check.
    public volatile Headers lastHeaders;

    public AppServer(Path root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastHeaders = exchange.getRequestHeaders();
            var file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            var type = URLConnection.guessContentTypeFromName(file.toString());
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, Files.size(file));
            try (var out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        });
        server.start();
        port = server.getAddress().getPort();
        install();
    }

    // A JVM takes one URL handler factory: set once, it reads the newest server's port.
    private static synchronized void install() throws IOException {
        if (installed) return;
        // Made before the factory is set, so other hosts keep the JDK's own https handler.
        var jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return url.getHost().equals("app-server.example")
                    ? new URL("http", "127.0.0.1", port, url.getFile()).openConnection()
                    : new URL(jdkHttps, url.toString()).openConnection();
            }
        });
        installed = true;
    }

    public void close() {
        server.stop(0);
    }
}
