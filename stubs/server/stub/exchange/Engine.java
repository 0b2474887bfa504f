// Stand-in exchange server for local runs and tests: in-memory state (markets, users, tokens,
// orders, trades), limit-order matching and the JSON views served over REST and the Pusher endpoint.
package stub.exchange;

import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** All state of one server instance; every entry point is synchronized on this object. */
final class Engine {

    /** An API error: HTTP status plus the exchange error code and message. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final int code;

        ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** Result of a call: the response body and the Pusher events to broadcast, each {channel, event, data}. */
    static final class Outcome {
        final JsonElement body;
        final List<String[]> events;

        Outcome(JsonElement body, List<String[]> events) {
            this.body = body;
            this.events = events;
        }
    }

    private static final class Market {
        String id, base, quote, tickerId, name;
        BigDecimal price, orderVolume;
        final List<Trade> trades = new ArrayList<Trade>();
    }

    private static final class Account {
        BigDecimal balance = ZERO, locked = ZERO;
    }

    static final class User {
        private String name, email, password, otp;
        private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
        private final List<Market> favorites = new ArrayList<Market>();
    }

    private static final class Token {
        String key, secret, state;
        User user;
    }

    private static final class Order {
        long id, createdAt;
        User user;
        Market market;
        String side, state;
        BigDecimal price, volume, remaining, executed = ZERO;
        BigDecimal funds = ZERO;   // sum of price * volume over its fills
        BigDecimal locked = ZERO;  // what it still holds locked (quote for buy, base for sell)
        int tradesCount;

        boolean isBuy() {
            return "buy".equals(side);
        }
    }

    private static final class Trade {
        long id, at;
        BigDecimal price, volume;
        String side, orderId;  // side: "up" when the taker bought, "down" when it sold
    }

    private static final class Ticker {
        BigDecimal open = ZERO, buy = ZERO, sell = ZERO, low = ZERO, high = ZERO, last = ZERO, vol = ZERO;
    }

    private static final long DAY = 24 * 3600;

    private final Map<String, Market> markets = new LinkedHashMap<String, Market>();
    private final List<User> users = new ArrayList<User>();
    private final Map<String, Token> tokens = new HashMap<String, Token>();
    private final List<Order> orders = new ArrayList<Order>();  // in creation (= id) order
    private final Map<Long, Order> ordersById = new HashMap<Long, Order>();
    private final JsonObject rates;
    private final JsonObject appVersion;
    private final SecureRandom random = new SecureRandom();
    private long nextOrderId = 1;
    private long nextTradeId = 1;

    Engine(String seedJson) {
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        long start = now();
        for (JsonElement e : seed.getAsJsonArray("markets")) {
            JsonObject o = e.getAsJsonObject();
            Market m = new Market();
            m.base = str(o, "base").toLowerCase();
            m.quote = str(o, "quote").toLowerCase();
            m.id = m.base + m.quote;
            m.tickerId = m.base + "_" + m.quote;
            m.name = m.base.toUpperCase() + "/" + m.quote.toUpperCase();
            m.price = dec(o, "price");
            m.orderVolume = dec(o, "order_volume");
            markets.put(m.id, m);
        }
        rates = seed.getAsJsonObject("rates");
        appVersion = seed.getAsJsonObject("app_version");
        User maker = null;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.name = str(o, "user_name");
            u.email = str(o, "email");
            u.password = str(o, "password");
            u.otp = str(o, "otp");
            for (Map.Entry<String, JsonElement> b : o.getAsJsonObject("balances").entrySet()) {
                account(u, b.getKey()).balance = new BigDecimal(b.getValue().getAsString());
            }
            if (o.has("orders")) {
                for (JsonElement h : o.getAsJsonArray("orders")) {
                    addHistoryOrder(u, h.getAsJsonObject(), start);
                }
            }
            if (o.has("market_maker") && o.get("market_maker").getAsBoolean()) {
                maker = u;
            }
            users.add(u);
        }
        if (maker == null) {
            return;
        }
        addTradeHistory(seed.getAsJsonObject("trade_history"), start);
        JsonObject book = seed.getAsJsonObject("order_book");
        BigDecimal step = dec(book, "step_percent").movePointLeft(2);
        for (Market m : markets.values()) {
            for (int k = 1; k <= book.get("levels").getAsInt(); k++) {
                BigDecimal delta = step.multiply(BigDecimal.valueOf(k));
                BigDecimal volume = m.orderVolume.multiply(BigDecimal.valueOf(k));
                place(maker, m, "sell", m.price.multiply(ONE.add(delta)), volume, new ArrayList<Trade>());
                place(maker, m, "buy", m.price.multiply(ONE.subtract(delta)), volume, new ArrayList<Trade>());
            }
        }
    }

    private void addHistoryOrder(User u, JsonObject h, long start) {
        Order o = new Order();
        o.id = nextOrderId++;
        o.user = u;
        o.market = market(str(h, "market"));
        o.side = str(h, "side");
        o.state = str(h, "state");
        o.price = dec(h, "price");
        o.volume = o.remaining = dec(h, "volume");
        o.createdAt = start - h.get("hours_ago").getAsLong() * 3600;
        if ("done".equals(o.state)) {
            o.remaining = ZERO;
            o.executed = o.volume;
            o.funds = o.price.multiply(o.volume);
            o.tradesCount = 1;
        }
        orders.add(o);
        ordersById.put(o.id, o);
    }

    /** Past trades of every market, interleaved in time order so trade ids grow with time. */
    private void addTradeHistory(JsonObject h, long start) {
        int count = h.get("count").getAsInt();
        long spacing = h.get("spacing_minutes").getAsLong() * 60;
        JsonArray offsets = h.getAsJsonArray("price_offsets_percent");
        JsonArray factors = h.getAsJsonArray("volume_factors");
        for (int i = 0; i < count; i++) {
            BigDecimal offset = new BigDecimal(offsets.get(i % offsets.size()).getAsString()).movePointLeft(2);
            BigDecimal factor = new BigDecimal(factors.get(i % factors.size()).getAsString());
            for (Market m : markets.values()) {
                // half a spacing off the grid, so no trade sits right on the 24-hour boundary at start-up
                addTrade(m, m.price.multiply(ONE.add(offset)), m.orderVolume.multiply(factor),
                        i % 2 == 0 ? "up" : "down", start - (count - i) * spacing + spacing / 2, "0");
            }
        }
    }

    private Trade addTrade(Market m, BigDecimal price, BigDecimal volume, String side, long at, String orderId) {
        Trade t = new Trade();
        t.id = nextTradeId++;
        t.price = price;
        t.volume = volume;
        t.side = side;
        t.at = at;
        t.orderId = orderId;
        m.trades.add(t);
        return t;
    }

    // ---------------------------------------------------------------- public data

    synchronized JsonElement marketsJson() {
        JsonArray a = new JsonArray();
        for (Market m : markets.values()) {
            a.add(marketJson(m));
        }
        return a;
    }

    synchronized JsonElement quoteUnits() {
        JsonArray a = new JsonArray();
        for (Market m : markets.values()) {
            if (!a.contains(new JsonPrimitive(m.quote))) {
                a.add(m.quote);
            }
        }
        return a;
    }

    synchronized JsonElement tickers() {
        JsonObject o = new JsonObject();
        for (Market m : markets.values()) {
            o.add(m.tickerId, tickerJson(m));
        }
        return o;
    }

    synchronized JsonElement ticker(String marketId) {
        return tickerJson(market(marketId));
    }

    synchronized JsonElement orderBook(String marketId, int asksLimit, int bidsLimit) {
        Market m = market(marketId);
        JsonObject o = new JsonObject();
        o.add("asks", ordersJson(book(m, "sell"), asksLimit));
        o.add("bids", ordersJson(book(m, "buy"), bidsLimit));
        return o;
    }

    synchronized JsonElement trades(String marketId, int limit, Long from, Long to, boolean asc) {
        Market m = market(marketId);
        List<Trade> list = new ArrayList<Trade>();
        for (Trade t : m.trades) {
            if ((from == null || t.id > from) && (to == null || t.id < to)) {
                list.add(t);
            }
        }
        if (!asc) {
            Collections.reverse(list);
        }
        JsonArray a = new JsonArray();
        for (Trade t : list.subList(0, Math.min(limit, list.size()))) {
            a.add(obj("id", t.id, "price", plain(t.price), "volume", plain(t.volume),
                    "funds", plain(t.price.multiply(t.volume)), "market", m.id, "created_at", iso(t.at), "at", t.at,
                    "side", t.side, "order_id", t.orderId));
        }
        return a;
    }

    /** Rows [bucket start, open, high, low, close, volume], oldest first, as numbers or as strings. */
    synchronized JsonArray klines(String marketId, int limit, int period, Long timestamp, boolean asStrings) {
        long size = period * 60L;
        List<BigDecimal[]> rows = new ArrayList<BigDecimal[]>();
        for (Trade t : market(marketId).trades) {
            long bucket = t.at - Math.floorMod(t.at, size);
            if (timestamp != null && bucket < timestamp) {
                continue;
            }
            BigDecimal[] r = rows.isEmpty() ? null : rows.get(rows.size() - 1);
            if (r == null || r[0].longValue() != bucket) {
                rows.add(new BigDecimal[] {BigDecimal.valueOf(bucket), t.price, t.price, t.price, t.price, t.volume});
            } else {
                r[2] = r[2].max(t.price);
                r[3] = r[3].min(t.price);
                r[4] = t.price;
                r[5] = r[5].add(t.volume);
            }
        }
        JsonArray a = new JsonArray();
        for (BigDecimal[] r : rows.subList(Math.max(0, rows.size() - limit), rows.size())) {
            JsonArray row = new JsonArray();
            for (BigDecimal v : r) {
                row.add(asStrings ? new JsonPrimitive(plain(v)) : number(v));
            }
            a.add(row);
        }
        return a;
    }

    synchronized JsonElement klinesWithPendingTrades(String marketId, long tradeId, int limit, int period, Long timestamp) {
        JsonObject o = new JsonObject();
        o.add("k", klines(marketId, limit, period, timestamp, true));
        JsonArray a = new JsonArray();
        for (Trade t : market(marketId).trades) {
            if (t.id > tradeId) {
                a.add(arr(String.valueOf(t.id), String.valueOf(t.at), plain(t.price), plain(t.volume), t.side));
            }
        }
        o.add("trades", a);
        return o;
    }

    synchronized JsonElement rates() {
        return rates.deepCopy();
    }

    synchronized JsonElement appVersion() {
        return appVersion.deepCopy();
    }

    // ---------------------------------------------------------------- tokens

    synchronized JsonElement login(String email, String password) {
        for (User u : users) {
            if (u.email.equalsIgnoreCase(String.valueOf(email)) && u.password.equals(password)) {
                Token t = new Token();
                t.key = randomHex();
                t.secret = randomHex();
                t.state = "pending";
                t.user = u;
                tokens.put(t.key, t);
                return tokenJson(t, true);
            }
        }
        throw new ApiError(401, 2001, "invalid email or password");
    }

    synchronized JsonElement activate(String key, String otp) {
        Token t = token(key, "pending");
        if (!t.user.otp.equals(otp)) {
            throw new ApiError(401, 2003, "invalid one-time code");
        }
        t.state = "active";
        return tokenJson(t, true);
    }

    synchronized JsonElement revoke(String key) {
        Token t = tokens.get(String.valueOf(key));
        if (t == null || "revoked".equals(t.state)) {
            throw new ApiError(401, 2010, "unknown or inactive token");
        }
        t.state = "revoked";
        return tokenJson(t, false);
    }

    /** Checks access_key (an active token) and then the signature over the decoded parameters; returns the caller. */
    synchronized User authenticate(String method, String path, Map<String, String> params) {
        Token t = token(params.get("access_key"), "active");
        List<String> names = new ArrayList<String>(params.keySet());
        names.remove("signature");
        Collections.sort(names);
        StringBuilder msg = new StringBuilder(method).append('|').append(path).append('|');
        for (int i = 0; i < names.size(); i++) {
            msg.append(i > 0 ? "&" : "").append(names.get(i)).append('=').append(params.get(names.get(i)));
        }
        byte[] expected = hmacHex(t.secret, msg.toString()).getBytes(StandardCharsets.UTF_8);
        String given = params.get("signature");
        if (given == null || !MessageDigest.isEqual(expected, given.getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(401, 2005, "invalid signature");
        }
        return t.user;
    }

    private Token token(String key, String state) {
        Token t = tokens.get(String.valueOf(key));
        if (t == null || !state.equals(t.state)) {
            throw new ApiError(401, 2010, "unknown or inactive token");
        }
        return t;
    }

    // ---------------------------------------------------------------- signed calls (user = authenticate's result)

    synchronized JsonElement me(User u) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Account> e : u.accounts.entrySet()) {
            a.add(obj("currency", e.getKey(), "balance", plain(e.getValue().balance),
                    "locked", plain(e.getValue().locked), "saving", "0"));
        }
        return obj("user_name", u.name, "email", u.email, "accounts", a);
    }

    synchronized JsonElement favorites(User u) {
        JsonArray a = new JsonArray();
        for (Market m : u.favorites) {
            a.add(marketJson(m));
        }
        return a;
    }

    synchronized JsonElement addFavorite(User u, String marketId) {
        Market m = market(marketId);
        if (!u.favorites.contains(m)) {
            u.favorites.add(m);
        }
        return marketJson(m);
    }

    synchronized JsonElement removeFavorite(User u, String marketId) {
        Market m = market(marketId);
        u.favorites.remove(m);
        return marketJson(m);
    }

    synchronized JsonElement myOrders(User u, String state, int limit, int page, boolean asc) {
        List<Order> list = new ArrayList<Order>();
        for (Order o : orders) {
            if (o.user == u && o.state.equals(state)) {
                list.add(o);
            }
        }
        if (!asc) {
            Collections.reverse(list);
        }
        int from = (int) Math.min((long) (page - 1) * limit, list.size());
        return ordersJson(list.subList(from, list.size()), limit);
    }

    synchronized Outcome placeOrder(User u, String marketId, String side, String price, String volume) {
        Market m = market(marketId);
        if (!"buy".equals(side) && !"sell".equals(side)) {
            throw new ApiError(422, 2002, "invalid side, expected buy or sell");
        }
        BigDecimal p = positive(price, "invalid price");
        BigDecimal v = positive(volume, "invalid volume");
        List<Trade> made = new ArrayList<Trade>();
        Order o = place(u, m, side, p, v, made);
        return new Outcome(orderJson(o), marketEvents(m, made));
    }

    synchronized Outcome cancelOrder(User u, String id) {
        Order o = null;
        try {
            o = ordersById.get(Long.valueOf(String.valueOf(id).trim()));
        } catch (NumberFormatException e) {
            // not a number: not found
        }
        if (o == null || o.user != u) {
            throw new ApiError(404, 2004, "order not found");
        }
        if (!"wait".equals(o.state)) {
            throw new ApiError(422, 2002, "order is not open (state " + o.state + ")");
        }
        o.state = "cancel";
        release(o);
        return new Outcome(orderJson(o), marketEvents(o.market, new ArrayList<Trade>()));
    }

    // ---------------------------------------------------------------- matching

    /** Locks the funds, then matches against the other side of the book; fills are appended to made. */
    private Order place(User u, Market m, String side, BigDecimal price, BigDecimal volume, List<Trade> made) {
        boolean buy = "buy".equals(side);
        BigDecimal amount = buy ? price.multiply(volume) : volume;
        Account acc = u.accounts.get(buy ? m.quote : m.base);
        if (acc == null || acc.balance.compareTo(amount) < 0) {
            throw new ApiError(422, 2002, "insufficient balance");
        }
        acc.balance = acc.balance.subtract(amount);
        acc.locked = acc.locked.add(amount);
        Order o = new Order();
        o.id = nextOrderId++;
        o.createdAt = now();
        o.user = u;
        o.market = m;
        o.side = side;
        o.state = "wait";
        o.price = price;
        o.volume = o.remaining = volume;
        o.locked = amount;
        orders.add(o);
        ordersById.put(o.id, o);
        while (o.remaining.signum() > 0) {
            Order best = null;
            for (Order r : orders) {
                if (r == o || r.market != m || !"wait".equals(r.state) || r.isBuy() == buy
                        || (buy ? r.price.compareTo(price) > 0 : r.price.compareTo(price) < 0)) {
                    continue;
                }
                // orders are in time order, so only a strictly better price replaces the current best
                if (best == null || (buy ? r.price.compareTo(best.price) < 0 : r.price.compareTo(best.price) > 0)) {
                    best = r;
                }
            }
            if (best == null) {
                break;
            }
            made.add(fill(o, best, o.remaining.min(best.remaining)));
        }
        return o;
    }

    /** One fill between the taker and a resting order, at the resting order's price. */
    private Trade fill(Order taker, Order maker, BigDecimal volume) {
        Market m = taker.market;
        BigDecimal funds = maker.price.multiply(volume);
        Order buy = taker.isBuy() ? taker : maker;
        Order sell = taker.isBuy() ? maker : taker;
        Account buyerQuote = account(buy.user, m.quote);
        buyerQuote.locked = buyerQuote.locked.subtract(funds);
        buy.locked = buy.locked.subtract(funds);
        Account buyerBase = account(buy.user, m.base);
        buyerBase.balance = buyerBase.balance.add(volume);
        Account sellerBase = account(sell.user, m.base);
        sellerBase.locked = sellerBase.locked.subtract(volume);
        sell.locked = sell.locked.subtract(volume);
        Account sellerQuote = account(sell.user, m.quote);
        sellerQuote.balance = sellerQuote.balance.add(funds);
        for (Order o : new Order[] {taker, maker}) {
            o.remaining = o.remaining.subtract(volume);
            o.executed = o.executed.add(volume);
            o.funds = o.funds.add(funds);
            o.tradesCount++;
            if (o.remaining.signum() == 0) {
                o.state = "done";
                release(o);  // a buy that filled below its own price gets the rest of its quote back
            }
        }
        return addTrade(m, maker.price, volume, taker.isBuy() ? "up" : "down", now(), String.valueOf(taker.id));
    }

    /** Returns whatever the order still holds locked to the available balance. */
    private void release(Order o) {
        Account acc = account(o.user, o.isBuy() ? o.market.quote : o.market.base);
        acc.locked = acc.locked.subtract(o.locked);
        acc.balance = acc.balance.add(o.locked);
        o.locked = ZERO;
    }

    // ---------------------------------------------------------------- Pusher events

    private List<String[]> marketEvents(Market m, List<Trade> made) {
        List<String[]> events = new ArrayList<String[]>();
        events.add(tickersEvent());
        events.add(depthEvent(m));
        if (!made.isEmpty()) {
            JsonArray a = new JsonArray();
            for (Trade t : made) {
                a.add(obj("tid", t.id, "type", "up".equals(t.side) ? "buy" : "sell", "date", t.at,
                        "price", plain(t.price), "amount", plain(t.volume)));
            }
            events.add(new String[] {"market-" + m.id + "-global", "trades", obj("trades", a).toString()});
        }
        return events;
    }

    /**
     * What a new subscriber to the channel is sent at once, as the exchange keeps pushing its
     * tickers and books: the tickers or the market's book; null for other channels.
     */
    synchronized String[] currentEvent(String channel) {
        if ("market-global".equals(channel)) {
            return tickersEvent();
        }
        for (Market m : markets.values()) {
            if (channel.equals("market-" + m.id + "-global")) {
                return depthEvent(m);
            }
        }
        return null;
    }

    private String[] tickersEvent() {
        long now = now();
        JsonObject all = new JsonObject();
        for (Market x : markets.values()) {
            Ticker t = computeTicker(x, now);
            all.add(x.id, obj("base_unit", x.base, "quote_unit", x.quote, "name", x.name, "open", number(t.open),
                    "buy", number(t.buy), "sell", number(t.sell), "low", number(t.low), "high", number(t.high),
                    "last", number(t.last), "volume", number(t.vol), "at", now));
        }
        return new String[] {"market-global", "tickers", all.toString()};
    }

    private String[] depthEvent(Market m) {
        JsonObject depth = new JsonObject();
        for (String side : new String[] {"sell", "buy"}) {
            JsonArray a = new JsonArray();
            List<Order> list = book(m, side);
            for (Order o : list.subList(0, Math.min(20, list.size()))) {
                a.add(arr(plain(o.price), plain(o.remaining)));
            }
            depth.add("sell".equals(side) ? "asks" : "bids", a);
        }
        return new String[] {"market-" + m.id + "-global", "update", depth.toString()};
    }

    // ---------------------------------------------------------------- helpers

    private Market market(String id) {
        Market m = markets.get(String.valueOf(id));
        if (m == null) {
            throw new ApiError(404, 2004, "market not found: " + id);
        }
        return m;
    }

    private static Account account(User u, String currency) {
        Account a = u.accounts.get(currency);
        if (a == null) {
            a = new Account();
            u.accounts.put(currency, a);
        }
        return a;
    }

    /** Resting orders of one side: asks by price ascending, bids descending, then by time. */
    private List<Order> book(Market m, String side) {
        List<Order> list = new ArrayList<Order>();
        for (Order o : orders) {
            if (o.market == m && side.equals(o.side) && "wait".equals(o.state)) {
                list.add(o);
            }
        }
        final int sign = "sell".equals(side) ? 1 : -1;
        Collections.sort(list, (a, b) -> {
            int c = sign * a.price.compareTo(b.price);
            return c != 0 ? c : Long.compare(a.id, b.id);
        });
        return list;
    }

    private Ticker computeTicker(Market m, long now) {
        Ticker t = new Ticker();
        boolean inWindow = false;
        for (Trade tr : m.trades) {
            if (tr.at < now - DAY) {
                t.open = tr.price;  // the last trade before the window, unless one inside it follows
            } else if (!inWindow) {
                inWindow = true;
                t.open = t.high = t.low = t.last = tr.price;
                t.vol = tr.volume;
            } else {
                t.high = t.high.max(tr.price);
                t.low = t.low.min(tr.price);
                t.last = tr.price;
                t.vol = t.vol.add(tr.volume);
            }
        }
        if (!inWindow) {
            t.high = t.low = t.last = t.open;
        }
        List<Order> bids = book(m, "buy");
        List<Order> asks = book(m, "sell");
        t.buy = bids.isEmpty() ? ZERO : bids.get(0).price;
        t.sell = asks.isEmpty() ? ZERO : asks.get(0).price;
        return t;
    }

    private JsonObject tickerJson(Market m) {
        long now = now();
        Ticker t = computeTicker(m, now);
        return obj("at", now, "ticker", obj("open", number(t.open), "buy", plain(t.buy), "sell", plain(t.sell),
                "low", plain(t.low), "high", plain(t.high), "last", plain(t.last), "vol", plain(t.vol)));
    }

    private static JsonObject marketJson(Market m) {
        return obj("id", m.id, "ticker_id", m.tickerId, "name", m.name);
    }

    private static JsonObject tokenJson(Token t, boolean withSecret) {
        return obj("key", t.key, "secret", withSecret ? t.secret : null, "state", t.state);
    }

    private static JsonArray ordersJson(List<Order> list, int limit) {
        JsonArray a = new JsonArray();
        for (Order o : list.subList(0, Math.min(limit, list.size()))) {
            a.add(orderJson(o));
        }
        return a;
    }

    private static JsonObject orderJson(Order o) {
        String avg = o.executed.signum() == 0 ? "0" : plain(o.funds.divide(o.executed, 16, RoundingMode.HALF_UP));
        return obj("id", String.valueOf(o.id), "side", o.side, "ord_type", "limit", "price", plain(o.price),
                "avg_price", avg, "state", o.state, "market", o.market.id, "created_at", iso(o.createdAt),
                "volume", plain(o.volume), "remaining_volume", plain(o.remaining), "executed_volume", plain(o.executed),
                "trades_count", o.tradesCount);
    }

    /** A JSON object from name/value pairs: JSON elements as given, numbers as numbers, other values as strings; nulls left out. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                o.add((String) pairs[i], element(pairs[i + 1]));
            }
        }
        return o;
    }

    private static JsonArray arr(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            a.add(element(v));
        }
        return a;
    }

    private static JsonElement element(Object v) {
        return v instanceof JsonElement ? (JsonElement) v
                : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v));
    }

    private static BigDecimal positive(String s, String message) {
        try {
            BigDecimal d = new BigDecimal(String.valueOf(s).trim());
            if (d.signum() > 0) {
                return d;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new ApiError(422, 2002, message + ": " + s);
    }

    private static String str(JsonObject o, String name) {
        return o.get(name).getAsString();
    }

    private static BigDecimal dec(JsonObject o, String name) {
        return new BigDecimal(o.get(name).getAsString());
    }

    static String plain(BigDecimal d) {
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    /** A JSON number without trailing zeros. */
    private static JsonPrimitive number(BigDecimal d) {
        return new JsonPrimitive(new BigDecimal(plain(d)));
    }

    /** UTC time with its offset as +0000, which the app's "yyyy-MM-dd'T'HH:mm:ssZZZZZ" reads on a JVM too. */
    private static String iso(long epochSeconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(epochSeconds * 1000));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String randomHex() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hmacHex(String secret, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
