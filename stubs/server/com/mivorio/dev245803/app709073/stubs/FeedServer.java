package com.mivorio.dev245803.app709073.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the podcast host: the web servers that serve the podcasts' RSS feeds, their episode audio files
 * and a live stream. It serves the files of a folder on http://localhost:8765/ (the port the track arrays name).
 *
 * Folder: the system property feedserver.root, else stubs/feeds under the working directory (the project root).
 * Content types by extension: .xml application/rss+xml, .mp3 audio/mpeg, .wav audio/wav, .html text/html,
 * .png image/png, .txt text/plain; a missing file answers 404.
 *
 * The live stream (live.mp3) has a Shoutcast-style status page at the server's root, /7.html, whose body is one line
 * "currentListeners,status,peak,max,unique,bitrate,songtitle" (status 1 = on air), e.g. "3,1,12,100,5,64,Artist - Song".
 *
 * Start it alone (it runs until killed) with: java stubs/server/com/mivorio/dev245803/app709073/stubs/FeedServer.java [port]
 */
public final class FeedServer {
    public static final int DEFAULT_PORT = 8765;

    private static FeedServer running;

    private final HttpServer server;
    private final File root;

    private FeedServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Starts the server on localhost (or returns the one this JVM already runs). */
    public static synchronized FeedServer start(int port) throws IOException {
        if (running != null) {
            return running;
        }
        File root = new File(System.getProperty("feedserver.root", "stubs/feeds")).getAbsoluteFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        running = new FeedServer(server, root);
        server.createContext("/", running::handle);
        server.start();
        return running;
    }

    public void stop() {
        synchronized (FeedServer.class) {
            server.stop(0);
            if (running == this) {
                running = null;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        File file = new File(root, name);
        if (name.isEmpty() || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: /" + name).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".html")) {
            return "text/html";
        } else if (name.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        FeedServer feedServer = start(port);
        System.out.println("Feed server on http://localhost:" + port + "/ serving " + feedServer.root);
    }
}
