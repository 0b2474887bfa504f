// Stand-in exchange server for local runs and tests: entry point and REST API under /api/
// (JDK HttpServer on 127.0.0.1), plus the Pusher-protocol WebSocket endpoint started alongside.
package stub.exchange;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.ClosedSelectorException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ExchangeServer {
    private final Engine engine;
    private final HttpServer http;
    private final PusherEndpoint pusher;

    private ExchangeServer(Engine engine, HttpServer http, PusherEndpoint pusher) {
        this.engine = engine;
        this.http = http;
        this.pusher = pusher;
    }

    /** The seed at stubs/server/seed.json, relative to the working directory. */
    public static String defaultSeed() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs", "server", "seed.json")), StandardCharsets.UTF_8);
    }

    /** Starts both servers on 127.0.0.1 (port 0 = any free port) and returns once both listen. */
    public static ExchangeServer start(int httpPort, int wsPort, String seedJson) throws Exception {
        Engine engine = new Engine(seedJson);
        PusherEndpoint pusher = new PusherEndpoint(wsPort, engine);
        pusher.startAndWait();
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException e) {
            pusher.stop(1000);
            throw e;
        }
        ExchangeServer server = new ExchangeServer(engine, http, pusher);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return pusher.getPort();
    }

    /** How many Pusher-protocol connections are open. */
    public int pusherConnections() {
        return pusher.getConnections().size();
    }

    public void stop() {
        http.stop(0);
        try {
            pusher.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ClosedSelectorException e) {
            // the library's selector thread may end while stop() still closes connections
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 6001;
        ExchangeServer server = start(httpPort, wsPort, defaultSeed());
        System.out.println("REST:   http://127.0.0.1:" + server.httpPort() + "/api/");
        System.out.println("Pusher: ws://127.0.0.1:" + server.wsPort() + "/app/{key}");
        // the server threads keep the JVM running until it is killed
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equals(method)) {
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            Engine.Outcome out = route(method, path, params);
            respond(ex, 200, out.body);
            if (!out.events.isEmpty()) {
                pusher.publish(out.events);
            }
        } catch (Engine.ApiError e) {
            respond(ex, e.status, error(e.code, e.getMessage()));
        } catch (RuntimeException e) {
            respond(ex, 500, error(1000, "internal error: " + e));
        } finally {
            ex.close();
        }
    }

    private Engine.Outcome route(String method, String path, Map<String, String> p) {
        if (!path.startsWith("/api/")) {
            throw notFound(path);
        }
        String r = path.substring("/api/".length());
        String call = method + " " + r;
        // public
        if (call.equals("GET v2/markets")) {
            return reply(engine.marketsJson());
        } else if (call.equals("GET v2/quote_units")) {
            return reply(engine.quoteUnits());
        } else if (call.equals("GET v2/tickers")) {
            return reply(engine.tickers());
        } else if (call.startsWith("GET v2/tickers/")) {
            return reply(engine.ticker(r.substring("v2/tickers/".length())));
        } else if (call.equals("GET v2/order_book")) {
            return reply(engine.orderBook(p.get("market"), intParam(p, "asks_limit", 20), intParam(p, "bids_limit", 20)));
        } else if (call.equals("GET v2/trades")) {
            return reply(engine.trades(p.get("market"), intParam(p, "limit", 50), longParam(p, "from"),
                    longParam(p, "to"), ascending(p)));
        } else if (call.equals("GET v2/klines")) {
            return reply(engine.klines(p.get("market"), intParam(p, "limit", 30), intParam(p, "period", 1),
                    longParam(p, "timestamp"), false));
        } else if (call.equals("GET v2/klines_with_pending_trades")) {
            Long tradeId = longParam(p, "trade_id");
            return reply(engine.klinesWithPendingTrades(p.get("market"), tradeId == null ? 0 : tradeId,
                    intParam(p, "limit", 30), intParam(p, "period", 1), longParam(p, "timestamp")));
        } else if (call.equals("GET v2/rates")) {
            return reply(engine.rates());
        } else if (call.equals("GET v0/public/mobile_app_versions/android_exchange_beta")) {
            return reply(engine.appVersion());
        } else if (call.equals("POST v3/login")) {
            return reply(engine.login(p.get("email"), p.get("password")));
        } else if (call.equals("POST v3/tokens/activate")) {
            return reply(engine.activate(p.get("token_key"), p.get("otp")));
        } else if (call.equals("POST v3/tokens/revoke")) {
            return reply(engine.revoke(p.get("token_key")));
        }
        // signed
        boolean signed = call.equals("GET v2/users/me") || call.equals("GET v2/favorite_markets")
                || call.equals("POST v2/favorite_markets") || call.equals("POST v2/favorite_markets/delete")
                || call.equals("GET v2/orders") || call.equals("POST v2/orders") || call.equals("POST v2/order/delete");
        if (!signed) {
            throw notFound(path);
        }
        Engine.User user = engine.authenticate(method, path, p);
        if (call.equals("GET v2/users/me")) {
            return reply(engine.me(user));
        } else if (call.equals("GET v2/favorite_markets")) {
            return reply(engine.favorites(user));
        } else if (call.equals("POST v2/favorite_markets")) {
            return reply(engine.addFavorite(user, p.get("market")));
        } else if (call.equals("POST v2/favorite_markets/delete")) {
            return reply(engine.removeFavorite(user, p.get("market")));
        } else if (call.equals("GET v2/orders")) {
            String state = p.containsKey("state") ? p.get("state") : "wait";
            return reply(engine.myOrders(user, state, intParam(p, "limit", 100), intParam(p, "page", 1), ascending(p)));
        } else if (call.equals("POST v2/orders")) {
            return engine.placeOrder(user, p.get("market"), p.get("side"), p.get("price"), p.get("volume"));
        } else {
            return engine.cancelOrder(user, p.get("id"));
        }
    }

    private static Engine.Outcome reply(JsonElement body) {
        return new Engine.Outcome(body, Collections.<String[]>emptyList());
    }

    private static Engine.ApiError notFound(String path) {
        return new Engine.ApiError(404, 1001, "not found: " + path);
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            return def;
        }
        try {
            int n = Integer.parseInt(v.trim());
            if (n >= 1) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new Engine.ApiError(422, 2002, "invalid " + name + ": " + v);
    }

    private static Long longParam(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            throw new Engine.ApiError(422, 2002, "invalid " + name + ": " + v);
        }
    }

    private static boolean ascending(Map<String, String> p) {
        String v = p.get("order_by");
        if (v == null || v.isEmpty() || v.equals("desc")) {
            return false;
        }
        if (v.equals("asc")) {
            return true;
        }
        throw new Engine.ApiError(422, 2002, "invalid order_by: " + v);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                throw new Engine.ApiError(422, 2002, "malformed parameter: " + pair);
            }
        }
    }

    private static JsonObject error(int code, String message) {
        return Engine.obj("error", Engine.obj("code", code, "message", message));
    }

    private static void respond(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
