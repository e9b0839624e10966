// Stand-in for the product's own server (ServerUrl.base, -Dtelvovia.server), for local runs and tests only.
//
// Run: java stubs/ProductServer.java [port] [record-folder]   (port 8787, folder -Dstub.records or the temp
// folder's product-server). Binds 127.0.0.1. Every request is printed and appended as one JSON line to
// <record-folder>/requests.jsonl. One handler per path: add an endpoint with one more route(...) line.
// It never grants anything paid.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductServer {
    /** What a handler answers: a status and an optional body. */
    record Reply(int status, String contentType, String body) {
        static Reply ok() { return new Reply(200, null, null); }
        static Reply json(String body) { return new Reply(200, "application/json", body); }
    }

    /** One request as a handler sees it. */
    record Request(String method, String path, String query, String authorization, String body) {}

    interface Handler { Reply handle(Request request); }

    private static Path records;
    /** Install ids reported through POST /api/trial-used. */
    private static final Set<String> trialUsed = ConcurrentHashMap.newKeySet();
    private static final Pattern INSTALL_ID = Pattern.compile("install_id[\"=:]+\\s*\"?([A-Za-z0-9-]+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        records = Path.of(args.length > 1 ? args[1]
            : System.getProperty("stub.records", Path.of(System.getProperty("java.io.tmpdir"), "product-server").toString()));
        Files.createDirectories(records);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        // Fire-and-forget records: the clients only look at a 2xx status.
        route(server, "/api/feedback", r -> Reply.ok());
        route(server, "/api/review", r -> Reply.ok());
        route(server, "/api/install-links", r -> Reply.ok());
        route(server, "/api/terms-acceptance", r -> Reply.ok()); // terms, daily usage and account-link events
        route(server, "/api/stats", r -> Reply.ok());
        route(server, "/api/journey", r -> Reply.ok());
        route(server, "/api/report", r -> Reply.ok()); // point -Dtelvovia.reportUrl at http://127.0.0.1:<port>/api/report
        // Trial used: GET answers whether this install id was reported by POST.
        route(server, "/api/trial-used", r -> {
            Matcher id = INSTALL_ID.matcher("GET".equals(r.method()) ? String.valueOf(r.query()) : r.body());
            if (!id.find()) return new Reply(400, null, null);
            if (!"GET".equals(r.method())) { trialUsed.add(id.group(1)); return Reply.ok(); }
            return Reply.json("{\"used\":" + trialUsed.contains(id.group(1)) + "}");
        });
        // Legal pages, in the markup LegalDocuments reads.
        Handler legal = r -> new Reply(200, "text/html; charset=utf-8",
            "<h1>" + r.path().substring(1) + "</h1><p class=\"section-intro\">Stand-in page</p>"
                + "<div class=\"legal-content\"><h2>Stand-in</h2><p>This text comes from the local stand-in server.</p></div>");
        route(server, "/terms", legal);
        route(server, "/privacy", legal);

        // --- feedback, review, reports, update feed (issue 9) ---
        // Feedback, review and reports are recorded above. The update feed: /appcast.xml offers release 1.3.0 at
        // https://dl.vendor.example:<port+1>/release/TelvoVia-1.3.0.AppImage with its SHA-256 (the release is a
        // small shell script standing in for an AppImage). The app takes only an https feed, so with
        // -Dstub.keystore=<PKCS12 file> (-Dstub.storepass, default changeit; make one with keytool -genkeypair
        // -ext SAN=dns:dl.vendor.example,ip:127.0.0.1 ...) both are also served over https on port+1. Run the app with
        // -Dtelvovia.updateFeed=https://127.0.0.1:<port+1>/appcast.xml, -Djavax.net.ssl.trustStore=<that file> and
        // the pinned download host mapped to 127.0.0.1 (-Djdk.net.hosts.file=<file with "127.0.0.1 dl.vendor.example">).
        byte[] release = "#!/bin/sh\necho TelvoVia 1.3.0 stand-in release\n".getBytes(StandardCharsets.UTF_8);
        StringBuilder sha = new StringBuilder();
        try {
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(release)) sha.append(String.format("%02x", b));
        } catch (java.security.GeneralSecurityException e) { throw new IOException(e); }
        String appcast = "<rss xmlns:sparkle=\"http://www.andymatuschak.org/xml-namespaces/sparkle\"><channel><item>"
            + "<sparkle:shortVersionString>1.3.0</sparkle:shortVersionString><enclosure url=\"https://dl.vendor.example:"
            + (port + 1) + "/release/TelvoVia-1.3.0.AppImage\" sparkle:sha256=\"" + sha + "\" length=\"" + release.length
            + "\"/></item></channel></rss>";
        java.util.List<HttpServer> feedServers = new java.util.ArrayList<>(java.util.List.of(server));
        if (System.getProperty("stub.keystore") != null) {
            char[] pass = System.getProperty("stub.storepass", "changeit").toCharArray();
            try (var in = Files.newInputStream(Path.of(System.getProperty("stub.keystore")))) {
                java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
                keys.load(in, pass);
                javax.net.ssl.KeyManagerFactory kmf =
                    javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, pass);
                javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
                tls.init(kmf.getKeyManagers(), null, null);
                com.sun.net.httpserver.HttpsServer https =
                    com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", port + 1), 0);
                https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
                feedServers.add(https);
            } catch (java.security.GeneralSecurityException e) { throw new IOException(e); }
        }
        for (HttpServer s : feedServers) {
            route(s, "/appcast.xml", r -> new Reply(200, "application/rss+xml", appcast));
            route(s, "/release/TelvoVia-1.3.0.AppImage",
                r -> new Reply(200, "application/octet-stream", new String(release, StandardCharsets.UTF_8)));
            if (s != server) s.start();
        }

        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + " recording to " + records);
        System.out.flush();
    }

    /** Registers [handler] for exactly [path]; every request is recorded first. */
    static void route(HttpServer server, String path, Handler handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                record(request);
                reply(exchange, request.path().equals(path) ? handler.handle(request) : new Reply(404, null, null));
            }
        });
    }

    static void reply(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.body() == null ? new byte[0] : reply.body().getBytes(StandardCharsets.UTF_8);
        if (reply.contentType() != null) exchange.getResponseHeaders().set("content-type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static synchronized void record(Request r) throws IOException {
        String line = "{\"at\":" + quote(Instant.now().toString()) + ",\"method\":" + quote(r.method())
            + ",\"path\":" + quote(r.path()) + ",\"query\":" + quote(r.query())
            + ",\"authorization\":" + quote(r.authorization()) + ",\"body\":" + quote(r.body()) + "}";
        System.out.println(line);
        System.out.flush();
        Files.writeString(records.resolve("requests.jsonl"), line + "\n", StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> b.append("\\\"");
                case '\\' -> b.append("\\\\");
                case '\n' -> b.append("\\n");
                case '\r' -> b.append("\\r");
                case '\t' -> b.append("\\t");
                default -> { if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c); }
            }
        }
        return b.append('"').toString();
    }
}
