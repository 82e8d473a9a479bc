/*
 * Stand-in for the maker's two public-IP web services, http://ipservice.example/cgi-bin/yourip and
 * http://service.iptrack.example/cgi-bin/yourip-ng, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers both by path, whatever host the request names. The app reaches it through
 * the JVM's own proxy setting (http.proxyHost, http.proxyPort), which start() sets.
 */
package org.bralavio.IpTrack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class YourIpServer {
    private static HttpServer server;

    /** Starts the server once and points the JVM's HTTP proxy at it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // The caller's address as the server sees it.
            server.createContext("/cgi-bin/yourip", exchange -> reply(exchange, seenAddress(exchange)));
            // "seen address|client address|host name", the host name resolved for real.
            server.createContext("/cgi-bin/yourip-ng", exchange -> {
                String seen = seenAddress(exchange);
                String forwarded = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
                String client = forwarded != null ? forwarded.split(",")[0].trim() : seen;
                reply(exchange, seen + "|" + client + "|" + InetAddress.getByName(client).getCanonicalHostName());
            });
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    private static String seenAddress(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
