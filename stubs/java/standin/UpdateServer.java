// Stand-in for the update web server: serves a local folder over HTTP on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Serves a folder: a folder path gets an HTML listing with one link per entry (folders with a
 * trailing slash), a file path gets the file's bytes, anything missing gets 404.
 *
 * Usage: java standin.UpdateServer FOLDER [PORT]   (port 80 by default)
 */
public class UpdateServer {
    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java standin.UpdateServer FOLDER [PORT]");
            System.exit(2);
        }
        File folder = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = start(folder, port);
        System.out.println("Serving " + folder.getAbsolutePath() + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }

    /** Starts serving the folder on 127.0.0.1:port (0 picks a free port); call stop(0) to end. */
    public static HttpServer start(File folder, int port) throws IOException {
        Path root = folder.toPath().toAbsolutePath().normalize();
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, root);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path root) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) {
            exchange.sendResponseHeaders(405, -1);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Path target = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!target.startsWith(root) || !Files.exists(target)) {
            send(exchange, 404, "text/plain", "404 Not Found\n".getBytes(StandardCharsets.UTF_8));
        } else if (Files.isDirectory(target) && !path.endsWith("/")) {
            // Like a real web server: send folder paths to their slash form so relative links work.
            exchange.getResponseHeaders().set("Location", path + "/");
            exchange.sendResponseHeaders(301, -1);
        } else if (Files.isDirectory(target)) {
            send(exchange, 200, "text/html; charset=UTF-8", listing(path, target));
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(target));
        }
    }

    private static byte[] listing(String path, Path folder) {
        StringBuilder html = new StringBuilder();
        html.append("<html><head><title>Index of ").append(escape(path)).append("</title></head><body>\n");
        html.append("<h1>Index of ").append(escape(path)).append("</h1>\n");
        File[] entries = folder.toFile().listFiles();
        if (entries != null) {
            Arrays.sort(entries);
            for (File entry : entries) {
                String name = entry.getName() + (entry.isDirectory() ? "/" : "");
                html.append("<a href=\"").append(escape(encode(name))).append("\">")
                        .append(escape(name)).append("</a><br>\n");
            }
        }
        html.append("</body></html>\n");
        return html.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of 0 would mean "chunked" to HttpServer; -1 means no body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Percent-encodes a name for use as a relative link, keeping a trailing slash. */
    private static String encode(String name) {
        StringBuilder out = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~/".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append(String.format("%%%02X", b & 0xFF));
            }
        }
        return out.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
