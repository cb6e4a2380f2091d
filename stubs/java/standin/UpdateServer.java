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

/**
 * Serves a folder: a folder path gets an HTML listing with one link per entry, a file path gets
 * the file's bytes, anything missing gets 404.
 *
 * Usage: java standin.UpdateServer FOLDER [PORT]   (port 80 by default)
 */
public class UpdateServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        HttpServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 80);
        System.out.println("Serving " + folder.getAbsolutePath() + " at http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }

    /** Starts serving the folder on 127.0.0.1:port; call stop(0) to end. */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, folder);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File folder) throws IOException {
        File target = new File(folder, exchange.getRequestURI().getPath());
        System.out.println("UpdateServer: GET " + exchange.getRequestURI());
        if (target.isDirectory()) {
            StringBuilder html = new StringBuilder("<html><body>\n");
            for (File entry : target.listFiles()) {
                String name = entry.getName() + (entry.isDirectory() ? "/" : "");
                html.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>\n");
            }
            send(exchange, 200, html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if (target.isFile()) {
            send(exchange, 200, Files.readAllBytes(target.toPath()));
        } else {
            send(exchange, 404, "404 Not Found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
