// Stand-in exchange server for local runs and tests: Pusher-protocol (version 7) WebSocket endpoint
// at /app/{key}; handles subscribe/unsubscribe/ping and broadcasts market events to subscribers.
package stub.exchange;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class PusherEndpoint extends WebSocketServer {
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<WebSocket, Set<String>>();
    private final AtomicLong connections = new AtomicLong();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    private final Engine engine;

    PusherEndpoint(int port, Engine engine) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.engine = engine;
        setReuseAddr(true);
    }

    /** Starts the server thread and returns once it listens. */
    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("WebSocket server did not start");
        }
        if (startError != null) {
            throw startError;
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // Only the /app/ prefix is checked and any key after it is accepted, whereas Pusher closes
        // the connection with code 4001 when the application key is unknown.
        if (!handshake.getResourceDescriptor().startsWith("/app/")) {
            conn.close(4001, "unknown path");
            return;
        }
        subscriptions.put(conn, ConcurrentHashMap.<String>newKeySet());
        long n = connections.incrementAndGet();
        // The socket id here is the connection count on both sides of the dot, rather than the two
        // independent numbers Pusher assigns.
        send(conn, "pusher:connection_established", null, Engine.obj("socket_id", n + "." + n, "activity_timeout", 120).toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subscriptions.remove(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Set<String> channels = subscriptions.get(conn);
        JsonObject msg;
        try {
            msg = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return;  // not a Pusher frame
        }
        if (channels == null || !msg.has("event")) {
            return;
        }
        String event = msg.get("event").getAsString();
        if ("pusher:ping".equals(event)) {
            send(conn, "pusher:pong", null, "{}");
            return;
        }
        String channel = channelOf(msg.get("data"));
        if (channel == null) {
            return;
        }
        if ("pusher:subscribe".equals(event)) {
            // Any channel is subscribed without checking an auth signature, unlike Pusher, which
            // requires one for private- and presence- channels.
            channels.add(channel);
            send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
            String[] current = engine.currentEvent(channel);
            if (current != null) {
                send(conn, current[1], current[0], current[2]);
            }
        } else if ("pusher:unsubscribe".equals(event)) {
            channels.remove(channel);
        }
    }

    /** The channel named in a frame's data, which may be an object or a string holding one. */
    private static String channelOf(JsonElement data) {
        try {
            if (data != null && data.isJsonPrimitive()) {
                data = JsonParser.parseString(data.getAsString());
            }
            if (data != null && data.isJsonObject() && data.getAsJsonObject().has("channel")) {
                return data.getAsJsonObject().get("channel").getAsString();
            }
        } catch (RuntimeException e) {
            // malformed data: ignore the frame
        }
        return null;
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null && started.getCount() > 0) {
            startError = ex;
            started.countDown();
        }
    }

    /** Sends each {channel, event, data} to the connections subscribed to that channel. */
    void publish(List<String[]> events) {
        for (String[] e : events) {
            for (Map.Entry<WebSocket, Set<String>> s : subscriptions.entrySet()) {
                if (s.getValue().contains(e[0])) {
                    send(s.getKey(), e[1], e[0], e[2]);
                }
            }
        }
    }

    private static void send(WebSocket conn, String event, String channel, String data) {
        if (conn.isOpen()) {
            try {
                conn.send(Engine.obj("event", event, "channel", channel, "data", data).toString());
            } catch (RuntimeException e) {
                // connection went away meanwhile
            }
        }
    }
}
