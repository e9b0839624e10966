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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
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

        // --- feedback, review, reports, update feed ---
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

        licenseAccountCheckout(server);
        // --- sync ---
        // Ledger sync (HttpLedgerTransport), the key exchange and restart (LedgerKeyExchangeClient) and the
        // trial registration (TrialSync). Each ledger is kept as the sealed bytes a device uploaded; the
        // stand-in never holds a key. Sync is paid: a bearer token syncs only when it is listed in the file
        // named by the system property stub.syncTokens, one "token [ledger]" a line (tokens naming the same
        // ledger share it; without a name the ledger is the token's own). Only tests set that property, on the
        // command line that starts this stand-in, and the app never does: in a run every token is a token
        // without sync (402), as the license and account stand-ins grant nothing. The trial has always ended.
        // A restart code "mailed" to the account is written to <record-folder>/restart-code.txt.
        class SyncStandIn {
            final Map<String, byte[]> sealed = new HashMap<>();
            final Map<String, Integer> versions = new HashMap<>(); // etag "g<generation>-<version>"
            final Map<String, Integer> generations = new HashMap<>(); // bumped by each restart
            final Map<String, List<Map<String, String>>> requests = new HashMap<>();
            final Map<String, String> codes = new HashMap<>();
            int nextId = 1;

            /** The ledger [authorization] syncs, null without a paid token. */
            String ledgerOf(String authorization) {
                String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "").trim();
                String list = System.getProperty("stub.syncTokens");
                if (token.isEmpty() || list == null) return null;
                try {
                    for (String line : Files.readAllLines(Path.of(list))) {
                        String[] parts = line.trim().split("\\s+");
                        if (parts[0].equals(token)) return parts.length > 1 ? parts[1] : token;
                    }
                } catch (IOException e) { return null; }
                return null;
            }

            Reply gate(String authorization) {
                return authorization == null ? new Reply(401, null, null)
                    : new Reply(402, "application/json", "{\"error\":\"Sync is part of Plus.\"}");
            }

            /** The string [name] of a flat JSON object ("" when absent). */
            String field(String json, String name) {
                Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
                return m.find() ? m.group(1) : "";
            }

            String etag(String ledger) {
                return "\"g" + generations.getOrDefault(ledger, 0) + "-" + versions.getOrDefault(ledger, 0) + "\"";
            }

            /** GET and PUT /api/sync with If-Match / If-None-Match, as HttpLedgerTransport sends them. */
            synchronized void ledgerCall(HttpExchange exchange, String ledger, byte[] body) throws IOException {
                String method = exchange.getRequestMethod();
                if ("GET".equals(method)) {
                    byte[] stored = sealed.get(ledger);
                    if (stored == null) { exchange.sendResponseHeaders(204, -1); return; }
                    exchange.getResponseHeaders().set("etag", etag(ledger));
                    exchange.getResponseHeaders().set("content-type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, stored.length);
                    try (OutputStream out = exchange.getResponseBody()) { out.write(stored); }
                    return;
                }
                if (!"PUT".equals(method)) { exchange.sendResponseHeaders(405, -1); return; }
                String ifMatch = exchange.getRequestHeaders().getFirst("if-match");
                boolean fresh = "*".equals(exchange.getRequestHeaders().getFirst("if-none-match"));
                if (ifMatch != null && !ifMatch.startsWith("\"g" + generations.getOrDefault(ledger, 0) + "-")) {
                    // Written against a ledger from before a restart: that device's key no longer opens it.
                    reply(exchange, new Reply(409, "application/json", "{\"restarted\":true}"));
                    return;
                }
                if (fresh ? sealed.containsKey(ledger) : !sealed.containsKey(ledger) || !etag(ledger).equals(ifMatch)) {
                    exchange.sendResponseHeaders(412, -1);
                    return;
                }
                sealed.put(ledger, body);
                versions.merge(ledger, 1, Integer::sum);
                exchange.getResponseHeaders().set("etag", etag(ledger));
                exchange.sendResponseHeaders(204, -1);
            }

            /** The key-exchange and restart paths; [r] already passed the gate for [ledger]. */
            synchronized Reply keyCall(Request r, String ledger) {
                List<Map<String, String>> pending = requests.computeIfAbsent(ledger, k -> new ArrayList<>());
                Map<String, String> match = null;
                for (Map<String, String> q : pending) {
                    if (q.get("id").equals(field(r.body(), "id")) || q.get("publicKey").equals(field(r.body(), "publicKey"))) match = q;
                }
                switch (r.path()) {
                    case "/api/sync/key-requests" -> {
                        if ("GET".equals(r.method())) {
                            StringBuilder list = new StringBuilder("[");
                            for (Map<String, String> q : pending) {
                                if (!q.get("status").equals("waiting")) continue;
                                if (list.length() > 1) list.append(',');
                                list.append("{\"id\":").append(quote(q.get("id"))).append(",\"publicKey\":").append(quote(q.get("publicKey")))
                                    .append(",\"label\":").append(quote(q.get("label"))).append(",\"createdAtMillis\":").append(q.get("at")).append('}');
                            }
                            return Reply.json(list.append(']').toString());
                        }
                        if (match != null) pending.remove(match);
                        pending.add(new HashMap<>(Map.of("id", "k" + nextId++, "publicKey", field(r.body(), "publicKey"),
                            "label", field(r.body(), "label"), "at", String.valueOf(System.currentTimeMillis()), "status", "waiting")));
                        return Reply.ok();
                    }
                    case "/api/sync/key-requests/status" -> {
                        if (match == null) return new Reply(404, null, null);
                        String wrapped = match.get("wrappedKey");
                        return Reply.json("{\"status\":" + quote(match.get("status")) + (wrapped == null ? "" : ",\"wrappedKey\":" + quote(wrapped)) + "}");
                    }
                    case "/api/sync/key-requests/allow", "/api/sync/key-requests/block" -> {
                        if (match == null || !match.get("status").equals("waiting")) return new Reply(404, null, null);
                        boolean allow = r.path().endsWith("allow");
                        match.put("status", allow ? "approved" : "denied");
                        if (allow) match.put("wrappedKey", field(r.body(), "wrappedKey"));
                        return Reply.ok();
                    }
                    case "/api/sync/restart/send" -> {
                        String code = String.format("%06d", new java.util.Random().nextInt(1_000_000));
                        codes.put(ledger, code);
                        try { Files.writeString(records.resolve("restart-code.txt"), code); } catch (IOException e) { return new Reply(500, null, null); }
                        return Reply.json("{}");
                    }
                    default -> { // /api/sync/restart/confirm: the ledger and its key requests go
                        if (!field(r.body(), "code").equals(codes.get(ledger))) {
                            return new Reply(400, "application/json", "{\"error\":\"That code didn't match. Try again.\"}");
                        }
                        codes.remove(ledger);
                        sealed.remove(ledger);
                        pending.clear();
                        generations.merge(ledger, 1, Integer::sum);
                        return Reply.json("{}");
                    }
                }
            }
        }
        SyncStandIn sync = new SyncStandIn();
        server.createContext("/api/sync", exchange -> {
            try (exchange) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String authorization = exchange.getRequestHeaders().getFirst("authorization");
                record(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    authorization, body.length + " sealed bytes"));
                String ledger = sync.ledgerOf(authorization);
                if (!exchange.getRequestURI().getPath().equals("/api/sync")) reply(exchange, new Reply(404, null, null));
                else if (ledger == null) reply(exchange, sync.gate(authorization));
                else sync.ledgerCall(exchange, ledger, body);
            }
        });
        for (String path : List.of("/api/sync/key-requests", "/api/sync/key-requests/status", "/api/sync/key-requests/allow",
                "/api/sync/key-requests/block", "/api/sync/restart/send", "/api/sync/restart/confirm")) {
            route(server, path, r -> {
                String ledger = sync.ledgerOf(r.authorization());
                return ledger == null ? sync.gate(r.authorization()) : sync.keyCall(r, ledger);
            });
        }
        // Sign-ins waiting for this account's approval live with the account stand-in; none wait here.
        route(server, "/api/account/sign-in-requests", r -> r.authorization() == null ? new Reply(401, null, null) : Reply.json("[]"));
        route(server, "/api/account/sign-in-requests/answer", r -> new Reply(404, null, null));
        route(server, "/api/sync/trial", r -> new Reply(402, "application/json", "{\"error\":\"The trial has ended.\"}"));
        // --- end sync ---

        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + " recording to " + records);
        System.out.flush();
    }

    // --- license, account, checkout ---
    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
    private static final int LINK_SECONDS = Integer.getInteger("stub.linkSeconds", 300);
    private static final Map<String, String> emailCodes = new ConcurrentHashMap<>();
    private static final Map<String, String> webCodes = new ConcurrentHashMap<>();
    private static final Map<String, Long> pending = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh token -> email
    private static final Map<String, String> deviceOf = new ConcurrentHashMap<>(); // refresh token -> device id
    private static final Map<String, String> sessions = new ConcurrentHashMap<>(); // session token -> "device|email"
    private static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>(); // email -> id -> label
    private static final Map<String, List<String>> passkeys = new ConcurrentHashMap<>();
    private static final Map<String, Long> linkCodes = new ConcurrentHashMap<>();

    /** The string value of a flat JSON field, by pattern. */
    static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body == null ? "" : body);
        return m.find() ? m.group(1) : null;
    }

    static Reply error(int status, String message) {
        return new Reply(status, "application/json", "{\"error\":" + quote(message) + "}");
    }

    /** A session answer for [email] on [device]: never with access. */
    static String newSession(String email, String device, String label) {
        String refresh = UUID.randomUUID().toString();
        String session = UUID.randomUUID().toString();
        String id = device == null ? UUID.randomUUID().toString() : device;
        refreshTokens.put(refresh, email);
        deviceOf.put(refresh, id);
        sessions.put(session, id + "|" + email);
        devices.computeIfAbsent(email, k -> new ConcurrentHashMap<>()).put(id, label == null ? "Computer" : label);
        passkeys.computeIfAbsent(email, k -> new java.util.concurrent.CopyOnWriteArrayList<>(List.of("stand-in-passkey")));
        return "{\"refreshToken\":\"" + refresh + "\",\"sessionToken\":\"" + session + "\",\"email\":" + quote(email) + ",\"hasAccess\":false}";
    }

    static String newPending() {
        String id = UUID.randomUUID().toString();
        pending.put(id, System.currentTimeMillis() + 600_000);
        return id;
    }

    static String passkeysOf(String email) {
        StringBuilder b = new StringBuilder("[");
        for (String id : passkeys.getOrDefault(email, List.of()))
            b.append(b.length() > 1 ? "," : "").append("{\"id\":").append(quote(id))
                .append(",\"label\":\"Stand-in passkey\",\"createdAt\":\"2026-01-05T10:00:00Z\"}");
        return b.append("]").toString();
    }

    /** Runs [then] with the bearer's email and device, or answers 401. */
    static Reply signedIn(Request r, java.util.function.BiFunction<String, String, Reply> then) {
        String auth = r.authorization() == null ? "" : r.authorization().replaceFirst("^Bearer ", "");
        String who = sessions.get(auth);
        if (who == null) return error(401, "Signed out.");
        return then.apply(who.substring(who.indexOf('|') + 1), who.substring(0, who.indexOf('|')));
    }

    /** The license, account and checkout endpoints. */
    static void licenseAccountCheckout(HttpServer server) {
        // Nothing here ever grants paid access: the license check always answers not entitled,
        // sessions always say hasAccess false, a checkout is never paid and a link code only expires.
        route(server, "/api/account/code", r -> {
            String email = field(r.body(), "email");
            if (email == null || email.isBlank()) return error(400, "Enter your email address.");
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            emailCodes.put(email.toLowerCase(), code);
            System.out.println("email code for " + email + ": " + code);
            System.out.flush();
            return Reply.ok();
        });
        route(server, "/api/account/verify", r -> {
            String email = String.valueOf(field(r.body(), "email")).toLowerCase();
            String code = field(r.body(), "code");
            if (code == null || !code.equals(emailCodes.get(email))) return error(400, "That code didn't work. Check it and try again.");
            emailCodes.remove(email);
            return Reply.json(newSession(email, field(r.body(), "deviceFingerprint"), field(r.body(), "deviceLabel")));
        });
        route(server, "/api/account/web/start", r -> {
            String state = field(r.body(), "state");
            String code = UUID.randomUUID().toString();
            webCodes.put(state + "|" + code, String.valueOf(field(r.body(), "provider")) + "|"
                + field(r.body(), "deviceFingerprint") + "|" + field(r.body(), "deviceLabel"));
            return Reply.json("{\"url\":\"http://127.0.0.1:" + field(r.body(), "port") + "/signed-in?code=" + code + "\"}");
        });
        route(server, "/api/account/web/finish", r -> {
            String[] started = String.valueOf(webCodes.remove(field(r.body(), "state") + "|" + field(r.body(), "code"))).split("\\|");
            if (started.length < 3) return error(400, "That sign-in didn't finish. Try again.");
            // A passkey sign-in waits for approval on another device, which never comes here.
            if (started[0].equals("passkey")) return Reply.json("{\"status\":\"pending\",\"id\":\"" + newPending() + "\",\"expiresAtMillis\":"
                + (System.currentTimeMillis() + 600_000) + "}");
            return Reply.json(newSession(started[0] + "@stand-in.example", started[1], started[2]));
        });
        route(server, "/api/account/pending", r -> {
            String id = field(r.body(), "id");
            Long ends = pending.get(id);
            if (ends == null || "cancel".equals(field(r.body(), "step"))) { pending.remove(id); return Reply.json("{\"status\":\"gone\"}"); }
            if (System.currentTimeMillis() > ends) return Reply.json("{\"status\":\"expired\"}");
            return Reply.json("{\"status\":\"waiting\"}");
        });
        route(server, "/api/session", r -> {
            String email = refreshTokens.get(String.valueOf(field(r.body(), "refreshToken")));
            if (email == null) return error(401, "Signed out.");
            String session = UUID.randomUUID().toString();
            sessions.put(session, deviceOf.getOrDefault(field(r.body(), "refreshToken"), "") + "|" + email);
            return Reply.json("{\"sessionToken\":\"" + session + "\",\"hasAccess\":false}");
        });
        route(server, "/api/account/passkeys", r -> signedIn(r, (email, device) -> Reply.json(passkeysOf(email))));
        route(server, "/api/account/passkeys/remove", r -> signedIn(r, (email, device) -> {
            passkeys.computeIfPresent(email, (k, list) -> { list.remove(field(r.body(), "id")); return list; });
            return Reply.json(passkeysOf(email));
        }));
        route(server, "/api/account/devices", r -> signedIn(r, (email, device) -> {
            if ("POST".equals(r.method())) devices.computeIfPresent(email, (k, m) -> { m.remove(field(r.body(), "deviceId")); return m; });
            StringBuilder b = new StringBuilder("[");
            devices.getOrDefault(email, Map.of()).forEach((id, label) -> b.append(b.length() > 1 ? "," : "")
                .append("{\"id\":").append(quote(id)).append(",\"label\":").append(quote(label))
                .append(",\"lastSeenAt\":\"").append(Instant.now()).append("\",\"isCurrent\":").append(id.equals(device)).append("}"));
            return Reply.json(b.append("]").toString());
        }));
        route(server, "/api/account/attach-stripe", r -> signedIn(r, (email, device) -> error(409, "No paid checkout has that id.")));
        route(server, "/api/account/trial-ending", r -> signedIn(r, (email, device) -> Reply.ok()));
        route(server, "/api/account/delete", r -> signedIn(r, (email, device) -> {
            refreshTokens.values().removeIf(email::equals);
            sessions.values().removeIf(v -> v.endsWith("|" + email));
            devices.remove(email);
            passkeys.remove(email);
            return Reply.ok();
        }));
        route(server, "/api/license", r -> Reply.json("{\"entitled\":false}"));
        route(server, "/api/prices", r -> Reply.json("{\"usd\":{\"monthly\":3.99,\"annual\":34.99,\"lifetime\":79.99,\"annualNow\":27.99},"
            + "\"eur\":{\"monthly\":3.99,\"annual\":34.99,\"lifetime\":79.99,\"annualNow\":27.99},\"firstYear\":{\"usd\":24.99}}"));
        route(server, "/api/link/start", r -> {
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            linkCodes.put(code, System.currentTimeMillis() + LINK_SECONDS * 1000L);
            return Reply.json("{\"code\":\"" + code + "\",\"expiresInSeconds\":" + LINK_SECONDS + "}");
        });
        // A link or checkout code is only ever waiting or expired: nothing is paid here.
        route(server, "/api/link/poll", r -> {
            Long ends = linkCodes.get(String.valueOf(field(r.body(), "code")));
            return Reply.json(ends != null && System.currentTimeMillis() < ends ? "{\"status\":\"waiting\"}" : "{\"status\":\"expired\"}");
        });
        route(server, "/api/checkout/start", r -> {
            String sid = "cs_test_" + UUID.randomUUID().toString().replace("-", "");
            String code = UUID.randomUUID().toString();
            linkCodes.put(code, System.currentTimeMillis() + LINK_SECONDS * 1000L);
            return Reply.json("{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/checkout?session=" + sid
                + "\",\"code\":\"" + code + "\",\"sessionId\":\"" + sid + "\"}");
        });
        route(server, "/api/checkout/complete", r -> Reply.ok());
        route(server, "/checkout", r -> new Reply(200, "text/html; charset=utf-8",
            "<h1>Stand-in checkout</h1><p>No payment can be made on the local stand-in server.</p>"));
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
