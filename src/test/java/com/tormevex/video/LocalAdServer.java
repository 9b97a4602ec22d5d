package com.tormevex.video;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The ad's server on this machine's loopback: serves /game.apk (the advertised app, packed by the
 * build) and answers every other path, the tracking URLs, with "ok". Keeps the paths asked for.
 */
class LocalAdServer {
    final List<String> requested = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LocalAdServer() throws IOException {
        final byte[] apk = Files.readAllBytes(Paths.get("target/ad-game.apk"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = path.equals("/game.apk") ? apk : "ok".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int count(String path) {
        int n = 0;
        for (String p : requested)
            if (p.equals(path))
                n++;
        return n;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    void stop() {
        server.stop(0);
    }
}
