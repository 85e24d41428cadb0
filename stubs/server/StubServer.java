// Stand-in for the servers the app talks to (update check and download, feedback, online bank
// library), which cannot be had here. It serves a folder of files, one sub-folder per host name
// (files/downloads.example/exam/ver.txt answers http://downloads.example/exam/ver.txt), and takes
// the feedback form POSTed to any host, keeping what it received and confirming with 已发送到.
//
// Start:  java stubs/server/StubServer.java 8080 stubs/server/files
// Point the app's host names at it with the JVM proxy settings
//   -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080
// (the app's URLs stay as they are). Tests start it in-process on a free port.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    private final HttpServer server;
    private final File root;
    private final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());

    public StubServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The feedback forms received so far, each as its fields. */
    public List<Map<String, String>> feedback() {
        return feedback;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = parseForm(exchange.getRequestBody());
                feedback.add(form);
                System.out.println("feedback received: " + form);
                send(exchange, 200, ("感谢反馈，已发送到 " + form.get("email")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String host = exchange.getRequestURI().getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            }
            String path = exchange.getRequestURI().getPath();
            File file = new File(new File(root, host), path.endsWith("/") ? path + "index.html" : path);
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stub server on 127.0.0.1:" + server.port() + " serving " + args[1]);
    }
}
