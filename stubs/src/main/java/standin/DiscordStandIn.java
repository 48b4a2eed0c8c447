// Stand-in for Discord, not Discord: a small server on localhost that the real JDA logs into. It
// knows one bot token, one guild and two text channels, and answers only what DiscordChat's calls
// make JDA send: the login, sending a message and setting a channel topic, over REST and gateway.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Every class of Discord is imitated only for what this file answers: other REST routes get a 404
 * here, and there are no rate limits, where Discord serves those routes and limits how often a bot
 * may post or set a topic.
 */
public class DiscordStandIn extends WebSocketServer {
    public static final String GUILD = "1100000000000000001";
    public static final String BOT = "1100000000000000002";
    public static final String RELAY_CHANNEL = "1100000000000000003";
    public static final String OTHER_CHANNEL = "1100000000000000004";
    private static final String OWNER = "1100000000000000005";
    /** Sets the @everyone role's rights: view channel, send messages, manage channels. */
    private static final String PERMISSIONS = String.valueOf((1 << 10) | (1 << 11) | (1 << 4));
    private static final Pattern CHANNEL_ROUTE = Pattern.compile("(POST|PATCH) channels/(\\d+)(/messages)?");
    private static final Pattern CONSOLE_LINE = Pattern.compile("(?:#(\\S+) )?([^:]+): (.*)");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final String token;
    private final HttpServer rest;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong ids = new AtomicLong(1200000000000000000L);
    private final Map<String, Map<String, Object>> channels = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, Object> bot = user(BOT, "DiscordChat", true);
    private final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();
    private final List<String> topics = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(args[0], 8090, 8091);
        discord.begin();
        System.out.println("Discord stand-in: guild " + GUILD + ", bot " + BOT + ", #minecraft " + RELAY_CHANNEL
                + " (relay), #general " + OTHER_CHANNEL + ".\nIn plugins/DiscordChat/config.yml:\ndiscord:\n  token: \""
                + args[0] + "\"\n  channel-id: \"" + RELAY_CHANNEL + "\"\n  api-url: \"" + discord.apiUrl()
                + "\"\n  gateway-url: \"" + discord.gatewayUrl() + "\"");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            discord.console(line);
        }
        discord.close();
    }

    /** Port 0 takes a free one; apiUrl() and gatewayUrl() tell which. */
    public DiscordStandIn(String token, int restPort, int gatewayPort) throws IOException {
        super(new InetSocketAddress("localhost", gatewayPort));
        this.token = token;
        // A restart binds again at once, though the last run's connections still linger.
        setReuseAddr(true);
        channels.put(RELAY_CHANNEL, channel(RELAY_CHANNEL, "minecraft"));
        channels.put(OTHER_CHANNEL, channel(OTHER_CHANNEL, "general"));
        rest = HttpServer.create(new InetSocketAddress("localhost", restPort), 0);
        rest.createContext("/api/v10/", this::handle);
    }

    public void begin() throws InterruptedException {
        rest.start();
        start();
        started.await();
    }

    public void close() throws InterruptedException {
        stop(1000);
        rest.stop(0);
    }

    public String apiUrl() {
        return "http://localhost:" + rest.getAddress().getPort() + "/api/v10/";
    }

    public String gatewayUrl() {
        return "ws://localhost:" + getPort();
    }

    /** What was posted in a channel, oldest first. */
    public List<String> messages(String channelId) {
        return messages.stream().filter(m -> m.get("channel_id").equals(channelId)).map(m -> (String) m.get("content")).toList();
    }

    /** Every topic set, oldest first. */
    public List<String> topics() {
        return topics;
    }

    /** One console line: "<user>: <text>" posts in the relay channel, "#<channel> <user>: <text>" in that one. */
    public void console(String line) {
        Matcher match = CONSOLE_LINE.matcher(line);
        Map<String, Object> channel = !match.matches() ? null : match.group(1) == null ? channels.get(RELAY_CHANNEL)
                : channels.values().stream().filter(c -> c.get("name").equals(match.group(1))).findFirst().orElse(null);
        if (channel == null) {
            System.out.println("Type <user>: <text>, or #<channel> <user>: <text>");
        } else {
            post(channel, users.computeIfAbsent(match.group(2), name -> user(String.valueOf(ids.incrementAndGet()), name, false)), match.group(3));
        }
    }

    /** Posts as that user, Discord's way: stored, printed, and sent as MESSAGE_CREATE to every bot, its author too. */
    private Map<String, Object> post(Map<String, Object> channel, Map<String, Object> author, String content) {
        Map<String, Object> message = obj("id", String.valueOf(ids.incrementAndGet()), "type", 0, "channel_id", channel.get("id"),
                "guild_id", GUILD, "author", author, "member", member(author), "content", content,
                "mentions", List.of(), "mention_roles", List.of());
        messages.add(message);
        System.out.println("#" + channel.get("name") + " <" + author.get("username") + "> " + content);
        getConnections().forEach(connection -> dispatch(connection, "MESSAGE_CREATE", message));
        return message;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/api/v10/".length());
        Matcher match = CHANNEL_ROUTE.matcher(route);
        Map<String, Object> channel = match.matches() ? channels.get(match.group(2)) : null;
        int status = 200;
        Object reply;
        if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = obj("message", "401: Unauthorized", "code", 0);
        } else if (route.equals("GET users/@me")) {
            reply = bot;
        } else if (channel != null && match.group(1).equals("POST") && match.group(3) != null) {
            // Only "content" is read, with no length check, where Discord refuses a message longer
            // than 2000 characters; embeds and other fields in the body are dropped.
            reply = post(channel, bot, (String) JSON.readValue(exchange.getRequestBody(), Map.class).get("content"));
        } else if (channel != null && match.group(1).equals("PATCH") && match.group(3) == null) {
            String topic = (String) JSON.readValue(exchange.getRequestBody(), Map.class).get("topic");
            channel.put("topic", topic);
            topics.add(topic);
            System.out.println("#" + channel.get("name") + " topic: " + topic);
            // Only the REST reply carries the new topic: no CHANNEL_UPDATE goes out over the
            // gateway, unlike Discord, which dispatches one to the bots in the guild.
            reply = channel;
        } else {
            status = 404;
            reply = obj("message", "404: Not Found", "code", 0);
        }
        byte[] body = JSON.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        send(connection, obj("op", 10, "d", obj("heartbeat_interval", 41250)));
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        Map<?, ?> payload;
        try {
            payload = JSON.readValue(text, Map.class);
        } catch (IOException e) {
            connection.close(4002, "Decode error");
            return;
        }
        Map<?, ?> data = payload.get("d") instanceof Map<?, ?> d ? d : Map.of();
        switch ((Integer) payload.get("op")) {
            case 1 -> send(connection, obj("op", 11));
            case 2 -> {
                // The intents in Identify are not read, so every session gets every MESSAGE_CREATE
                // with its content, where Discord sends events and message content only for the
                // intents a bot asked for and was granted.
                if (!token.equals(data.get("token"))) {
                    connection.close(4004, "Authentication failed.");
                    return;
                }
                // From here on the connection is a bot's session and counts its events.
                connection.setAttachment(new AtomicInteger());
                dispatch(connection, "READY", obj("v", 10, "user", bot, "session_id", "session-" + ids.incrementAndGet(),
                        "resume_gateway_url", gatewayUrl(), "guilds", List.of(obj("id", GUILD, "unavailable", true)),
                        "private_channels", List.of(), "application", obj("id", BOT, "flags", 0)));
                dispatch(connection, "GUILD_CREATE", obj("id", GUILD, "name", "Stand-in guild", "unavailable", false,
                        "owner_id", OWNER, "member_count", 1, "afk_timeout", 300,
                        "roles", List.of(obj("id", GUILD, "name", "@everyone", "permissions", PERMISSIONS, "position", 0, "color", 0)),
                        "channels", new ArrayList<>(channels.values()), "members", List.of(member(bot)),
                        "threads", List.of(), "guild_scheduled_events", List.of(), "emojis", List.of(),
                        "voice_states", List.of()));
            }
            // Resume and every other opcode are ignored, and a session that stops heartbeating is
            // never closed, where Discord answers a Resume and drops a connection that misses its
            // heartbeats.
            default -> { }
        }
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        System.out.println("gateway: " + e);
        // No connection: the server itself failed, such as a port in use, and begin() waits no more.
        if (connection == null) {
            started.countDown();
        }
    }

    /** Events of one session go out in the order of their sequence numbers. */
    private void dispatch(WebSocket connection, String type, Object data) {
        synchronized (connection) {
            AtomicInteger sequence = connection.getAttachment();
            if (sequence != null) {
                send(connection, obj("op", 0, "t", type, "s", sequence.incrementAndGet(), "d", data));
            }
        }
    }

    private static void send(WebSocket connection, Object payload) {
        try {
            connection.send(JSON.writeValueAsString(payload));
        } catch (IOException | WebsocketNotConnectedException e) {
            // A bot that has just gone misses the event, as on Discord; the REST answer still goes out.
        }
    }

    private static Map<String, Object> channel(String id, String name) {
        return obj("id", id, "type", 0, "guild_id", GUILD, "name", name, "position", 0, "topic", null,
                "permission_overwrites", List.of());
    }

    private static Map<String, Object> user(String id, String name, boolean isBot) {
        return obj("id", id, "username", name, "global_name", name, "discriminator", "0", "avatar", null, "bot", isBot);
    }

    private static Map<String, Object> member(Map<String, Object> user) {
        return obj("user", user, "roles", List.of(), "joined_at", "2026-01-01T00:00:00Z", "deaf", false, "mute", false);
    }

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
