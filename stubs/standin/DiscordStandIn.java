// Stand-in for Discord (which can't be reached here): a REST server and a gateway on loopback that
// the real JDA talks to. It holds one guild with fixed ids (see the README), accepts one bot token,
// does the work of each call that the plug-in makes from the state it holds, and prints what
// Discord would show: replies, edits, embeds, channel posts, role changes and the presence.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class DiscordStandIn {

    public static final String TOKEN = "standin-bot-token";
    public static final long GUILD = 1100000000000000001L;
    public static final long ADMIN_ROLE = 1100000000000000002L;
    public static final long WHITELIST_ROLE = 1100000000000000003L;
    public static final long BOT_ROLE = 1100000000000000004L;
    public static final long STATUS_CHANNEL = 1100000000000000005L;
    public static final long JOIN_LEAVE_CHANNEL = 1100000000000000006L;
    public static final long BOT = 1100000000000000010L;

    private static final long VIEW_AND_SEND = (1L << 10) | (1L << 11) | (1L << 14) | (1L << 16) | (1L << 31);

    private record Interaction(long userId, String command, DataObject original) {
    }

    private final Map<String, Long> userIds = new LinkedHashMap<>();
    private final Map<Long, String> userNames = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> memberRoles = new LinkedHashMap<>();
    private final Map<Long, DataObject> roles = new LinkedHashMap<>();
    private final Map<Long, String> channels = new LinkedHashMap<>();
    private final Map<Long, DataObject> messages = new LinkedHashMap<>();
    private final Map<String, Interaction> interactions = new LinkedHashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private final HttpServer rest;
    private final Gateway gateway;
    private volatile Consumer<String> output;
    private DataArray commands = DataArray.empty();
    private String presence = "";

    /** Port 0 picks a free port; output gets every printed line (null: standard output). */
    public DiscordStandIn(int restPort, int gatewayPort, Consumer<String> output) throws Exception {
        this.output = output != null ? output : System.out::println;
        addMember(BOT, "MySDWhitelist");
        addMember(BOT + 1, "alice", ADMIN_ROLE);
        addMember(BOT + 2, "bob");
        addMember(BOT + 3, "carol");
        addRole(GUILD, "@everyone", 0, VIEW_AND_SEND);
        addRole(WHITELIST_ROLE, "Whitelist", 1, 0);
        addRole(ADMIN_ROLE, "Admin", 2, 1L << 5);
        addRole(BOT_ROLE, "MySDWhitelist", 3, 1L << 28).put("managed", true)
                .put("tags", DataObject.empty().put("bot_id", String.valueOf(BOT)));
        memberRoles.get(BOT).add(BOT_ROLE);
        channels.put(STATUS_CHANNEL, "status");
        channels.put(JOIN_LEAVE_CHANNEL, "join-leave");
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/", this::handle);
        rest.start();
        gateway = new Gateway(gatewayPort);
        gateway.setReuseAddr(true);
        gateway.start();
        gateway.started.await();
    }

    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + rest.getAddress().getPort() + "/api/v10/";
    }

    public String gatewayUrl() {
        return "ws://127.0.0.1:" + gateway.getPort();
    }

    public void stop() {
        rest.stop(0);
        try {
            gateway.stop(1000);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private void print(String text) {
        for (String line : text.split("\n")) {
            output.accept("[Discord] " + line);
        }
    }

    private void addMember(long id, String name, Long... roleIds) {
        userIds.put(name, id);
        userNames.put(id, name);
        memberRoles.put(id, new LinkedHashSet<>(Arrays.asList(roleIds)));
    }

    private DataObject addRole(long id, String name, int position, long permissions) {
        DataObject role = DataObject.empty().put("id", String.valueOf(id)).put("name", name).put("color", 0)
                .put("position", position).put("permissions", String.valueOf(permissions))
                .put("managed", false).put("hoist", false).put("mentionable", false);
        roles.put(id, role);
        return role;
    }

    // ================= Entities =================

    private DataObject user(long id) {
        return DataObject.empty().put("id", String.valueOf(id)).put("username", userNames.get(id))
                .put("global_name", userNames.get(id)).put("discriminator", "0").put("avatar", null)
                .put("bot", id == BOT);
    }

    private DataObject member(long id) {
        DataArray roleIds = DataArray.empty();
        memberRoles.get(id).forEach(role -> roleIds.add(String.valueOf(role)));
        return DataObject.empty().put("user", user(id)).put("roles", roleIds).put("nick", null)
                .put("joined_at", "2026-01-01T00:00:00.000000+00:00").put("deaf", false).put("mute", false)
                .put("flags", 0).put("pending", false);
    }

    /**
     * Only ORs the everyone role with each of the member's roles; Discord also grants every
     * permission to the guild owner and to holders of Administrator, which this sum never does.
     */
    private long permissions(long userId) {
        long permissions = roles.get(GUILD).getLong("permissions");
        for (long role : memberRoles.get(userId)) {
            permissions |= roles.get(role).getLong("permissions");
        }
        return permissions;
    }

    private DataObject channel(long id) {
        return DataObject.empty().put("id", String.valueOf(id)).put("type", 0).put("name", channels.get(id))
                .put("guild_id", String.valueOf(GUILD)).put("position", 0).put("nsfw", false)
                .put("permission_overwrites", DataArray.empty());
    }

    private DataObject guild() {
        DataArray members = DataArray.empty();
        memberRoles.keySet().forEach(id -> members.add(member(id)));
        DataArray channelList = DataArray.empty();
        channels.keySet().forEach(id -> channelList.add(channel(id)));
        return DataObject.empty().put("id", String.valueOf(GUILD)).put("name", "Minecraft Community")
                .put("owner_id", String.valueOf(BOT)).put("preferred_locale", "de").put("large", false).put("afk_timeout", 300)
                .put("member_count", members.length()).put("members", members).put("roles", DataArray.fromCollection(roles.values()))
                .put("channels", channelList).put("threads", DataArray.empty()).put("presences", DataArray.empty())
                .put("guild_scheduled_events", DataArray.empty()).put("emojis", DataArray.empty())
                .put("stickers", DataArray.empty()).put("voice_states", DataArray.empty()).put("features", DataArray.empty());
    }

    private DataObject message(long channelId, DataObject body) {
        DataArray embeds = body.optArray("embeds").orElseGet(DataArray::empty);
        embeds.stream(DataArray::getObject).forEach(embed -> embed.put("type", "rich"));
        return DataObject.empty().put("id", String.valueOf(nextId())).put("type", 0)
                .put("channel_id", String.valueOf(channelId)).put("guild_id", String.valueOf(GUILD))
                .put("author", user(BOT)).put("content", body.getString("content", "")).put("embeds", embeds)
                .put("flags", body.getInt("flags", 0)).put("attachments", DataArray.empty())
                .put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty())
                .put("components", DataArray.empty()).put("pinned", false).put("tts", false)
                .put("mention_everyone", false).put("timestamp", OffsetDateTime.now().toString())
                .put("edited_timestamp", null);
    }

    /** The message as Discord shows it: its text, then each embed's title, colour, fields and footer. */
    private static String show(DataObject message) {
        StringBuilder text = new StringBuilder(message.getString("content", ""));
        message.optArray("embeds").orElseGet(DataArray::empty).stream(DataArray::getObject).forEach(embed -> {
            text.append("\n  embed: ").append(embed.getString("title", embed.getString("description", "")))
                    .append(" (colour #").append(String.format("%06X", embed.getInt("color", 0))).append(')');
            embed.optArray("fields").orElseGet(DataArray::empty).stream(DataArray::getObject).forEach(field ->
                    text.append("\n    ").append(field.getString("name")).append(": ")
                            .append(field.getString("value").replace("\n", ", ")));
            embed.optObject("footer").ifPresent(footer -> text.append("\n    footer: ").append(footer.getString("text")));
        });
        return text.toString();
    }

    // ================= REST =================

    private record Reply(int status, Object body) {
    }

    private static Reply error(int status, int code, String message) {
        return new Reply(status, DataObject.empty().put("code", code).put("message", message));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v\\d+/", "");
            byte[] raw = exchange.getRequestBody().readAllBytes();
            boolean interaction = path.startsWith("interactions/") || path.startsWith("webhooks/");
            if (!interaction && !("Bot " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply = error(401, 0, "401: Unauthorized");
            } else {
                synchronized (this) {
                    reply = route(exchange.getRequestMethod() + " " + path, raw);
                }
            }
        } catch (RuntimeException exception) {
            reply = error(500, 0, exception.toString());
        }
        byte[] bytes = reply.body() == null ? null : reply.body().toString().getBytes(StandardCharsets.UTF_8);
        // No rate-limit headers are sent, where Discord adds X-RateLimit headers to its replies.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) {
                out.write(bytes);
            }
        }
    }

    private static Matcher match(String pattern, String route) {
        Matcher matcher = Pattern.compile(pattern).matcher(route);
        return matcher.matches() ? matcher : null;
    }

    private Reply route(String route, byte[] raw) {
        Matcher m;
        if (route.equals("GET users/@me")) {
            return new Reply(200, user(BOT));
        }
        if ((m = match("PUT applications/\\d+/guilds/" + GUILD + "/commands", route)) != null) {
            commands = DataArray.fromJson(new String(raw, StandardCharsets.UTF_8));
            StringBuilder names = new StringBuilder();
            for (DataObject command : commands.stream(DataArray::getObject).toList()) {
                // Every overwrite gives each command a new id, and any application id in the path
                // is accepted; Discord keeps the id of a command whose name is unchanged and
                // refuses another application's id.
                command.put("id", String.valueOf(nextId())).put("application_id", String.valueOf(BOT))
                        .put("guild_id", String.valueOf(GUILD)).put("version", command.getString("id"));
                names.append(" /").append(command.getString("name"));
            }
            print("commands registered:" + names);
            return new Reply(200, commands);
        }
        if ((m = match("POST interactions/\\d+/([^/]+)/callback", route)) != null) {
            return callback(m.group(1), DataObject.fromJson(raw));
        }
        if ((m = match("PATCH webhooks/\\d+/([^/]+)/messages/@original", route)) != null) {
            Interaction interaction = interactions.get(m.group(1));
            if (interaction == null || interaction.original() == null) {
                return error(404, 10008, "Unknown Message");
            }
            // The edit is built from the sent body alone, so content or embeds left out of it
            // become empty, whereas a Discord PATCH changes only the fields it names.
            DataObject edited = message(STATUS_CHANNEL, DataObject.fromJson(raw)).put("id", interaction.original().getString("id"));
            interactions.put(m.group(1), new Interaction(interaction.userId(), interaction.command(), edited));
            print("reply to " + userNames.get(interaction.userId()) + "'s /" + interaction.command() + " edited: " + show(edited));
            return new Reply(200, edited);
        }
        if ((m = match("GET guilds/" + GUILD + "/members/(\\d+)", route)) != null) {
            long id = Long.parseLong(m.group(1));
            return memberRoles.containsKey(id) ? new Reply(200, member(id)) : error(404, 10007, "Unknown Member");
        }
        if ((m = match("(PUT|DELETE) guilds/" + GUILD + "/members/(\\d+)/roles/(\\d+)", route)) != null) {
            long userId = Long.parseLong(m.group(2));
            long roleId = Long.parseLong(m.group(3));
            if (!memberRoles.containsKey(userId)) {
                return error(404, 10007, "Unknown Member");
            }
            if (!roles.containsKey(roleId)) {
                return error(404, 10011, "Unknown Role");
            }
            // Any existing role is given or taken without checking the bot's Manage Roles
            // permission or the role's position below the bot's top role, both of which Discord
            // requires.
            boolean add = m.group(1).equals("PUT");
            if (add ? memberRoles.get(userId).add(roleId) : memberRoles.get(userId).remove(roleId)) {
                print("role " + roles.get(roleId).getString("name") + (add ? " given to " : " taken from ") + userNames.get(userId));
            }
            return new Reply(204, null);
        }
        if ((m = match("POST channels/(\\d+)/messages", route)) != null) {
            long channelId = Long.parseLong(m.group(1));
            if (!channels.containsKey(channelId)) {
                return error(404, 10003, "Unknown Channel");
            }
            // Accepts a message with no content and no embeds and checks no permission of the bot
            // in the channel; Discord refuses an empty message and one the bot may not send there.
            DataObject message = message(channelId, DataObject.fromJson(raw));
            messages.put(message.getLong("id"), message);
            print("#" + channels.get(channelId) + ": new message " + message.getString("id") + ": " + show(message));
            return new Reply(200, message);
        }
        if ((m = match("PATCH channels/(\\d+)/messages/(\\d+)", route)) != null) {
            long channelId = Long.parseLong(m.group(1));
            DataObject old = messages.get(Long.parseLong(m.group(2)));
            if (old == null || old.getLong("channel_id") != channelId) {
                return error(404, 10008, "Unknown Message");
            }
            // As with the edited reply, fields left out of the PATCH are emptied rather than kept
            // as Discord keeps them.
            DataObject message = message(channelId, DataObject.fromJson(raw)).put("id", m.group(2))
                    .put("edited_timestamp", OffsetDateTime.now().toString());
            messages.put(message.getLong("id"), message);
            print("#" + channels.get(channelId) + ": message " + m.group(2) + " edited: " + show(message));
            return new Reply(200, message);
        }
        return error(404, 0, "404: Not Found");
    }

    private Reply callback(String token, DataObject body) {
        // A token here stays valid with no time limit, while Discord answers Unknown interaction
        // to a first reply sent more than three seconds after the event.
        Interaction interaction = interactions.get(token);
        if (interaction == null) {
            return error(404, 10062, "Unknown interaction");
        }
        if (interaction.original() != null) {
            return error(400, 40060, "Interaction has already been acknowledged.");
        }
        DataObject data = body.optObject("data").orElseGet(DataObject::empty);
        DataObject original = message(STATUS_CHANNEL, data);
        interactions.put(token, new Interaction(interaction.userId(), interaction.command(), original));
        String who = userNames.get(interaction.userId());
        boolean ephemeral = (data.getInt("flags", 0) & 64) != 0;
        print("reply to " + who + "'s /" + interaction.command() + (ephemeral ? " (only " + who + " sees it)" : "") + ": "
                + (body.getInt("type") == 5 ? "MySDWhitelist is thinking..." : show(original)));
        return new Reply(204, null);
    }

    // ================= Console =================

    /** USER /COMMAND [SUBCOMMAND] [OPTION:VALUE …], or delete MESSAGE-ID. */
    public void console(String line) {
        String[] words = line.split("\\s+");
        if (words[0].equals("delete") && words.length == 2) {
            synchronized (this) {
                // The message is only dropped from the map; no MESSAGE_DELETE is dispatched over
                // the gateway, where Discord sends one to a bot holding the guild messages intent.
                boolean deleted = messages.remove(Long.parseLong(words[1])) != null;
                print(deleted ? "message " + words[1] + " deleted" : "no message " + words[1]);
            }
            return;
        }
        Long userId = userIds.get(words[0]);
        if (userId == null || words.length < 2 || !words[1].startsWith("/")) {
            print("usage: discord USER /COMMAND [SUBCOMMAND] [OPTION:VALUE ...] (users: " + userIds.keySet() + ")");
            return;
        }
        synchronized (this) {
            interact(userId, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    private void interact(long userId, String[] words) {
        String name = words[0].substring(1);
        DataObject command = commands.stream(DataArray::getObject)
                .filter(registered -> registered.getString("name").equals(name)).findFirst().orElse(null);
        if (command == null) {
            print("/" + name + " is not a command of this server");
            return;
        }
        DataArray definitions = command.optArray("options").orElseGet(DataArray::empty);
        DataArray options = DataArray.empty();
        DataArray given = options;
        int next = 1;
        if (definitions.stream(DataArray::getObject).anyMatch(option -> option.getInt("type") == 1)) {
            String subcommand = words.length > 1 ? words[1] : "";
            DataObject definition = definitions.stream(DataArray::getObject)
                    .filter(option -> option.getString("name").equals(subcommand)).findFirst().orElse(null);
            if (definition == null) {
                print("/" + name + " needs a subcommand");
                return;
            }
            given = DataArray.empty();
            options.add(DataObject.empty().put("name", subcommand).put("type", 1).put("options", given));
            definitions = definition.optArray("options").orElseGet(DataArray::empty);
            next = 2;
        }
        DataObject users = DataObject.empty();
        DataObject members = DataObject.empty();
        Map<String, String> values = new LinkedHashMap<>();
        for (String word : Arrays.copyOfRange(words, next, words.length)) {
            values.put(word.substring(0, Math.max(0, word.indexOf(':'))), word.substring(word.indexOf(':') + 1));
        }
        for (DataObject definition : definitions.stream(DataArray::getObject).toList()) {
            String value = values.remove(definition.getString("name"));
            if (value == null) {
                if (definition.getBoolean("required")) {
                    print("/" + name + " needs the option " + definition.getString("name"));
                    return;
                }
                continue;
            }
            DataObject option = DataObject.empty().put("name", definition.getString("name")).put("type", definition.getInt("type"));
            if (definition.getInt("type") == 6) {
                Long target = userIds.getOrDefault(value, userNames.containsKey(parseId(value)) ? parseId(value) : null);
                if (target == null) {
                    print("unknown user " + value);
                    return;
                }
                value = String.valueOf(target);
                users.put(value, user(target));
                members.put(value, member(target).remove("user"));
            }
            given.add(option.put("value", value));
        }
        if (!values.isEmpty()) {
            print("/" + name + " has no option " + values.keySet());
            return;
        }
        String token = "interaction-token-" + nextId();
        interactions.put(token, new Interaction(userId, name, null));
        DataObject channel = channel(STATUS_CHANNEL).put("permissions", String.valueOf(permissions(userId)));
        gateway.dispatch("INTERACTION_CREATE", DataObject.empty()
                .put("id", String.valueOf(nextId())).put("application_id", String.valueOf(BOT))
                .put("type", 2).put("token", token).put("version", 1).put("guild_id", String.valueOf(GUILD))
                .put("guild", DataObject.empty().put("id", String.valueOf(GUILD)).put("features", DataArray.empty()))
                .put("channel_id", String.valueOf(STATUS_CHANNEL)).put("channel", channel)
                .put("member", member(userId).put("permissions", String.valueOf(permissions(userId))))
                .put("locale", "de").put("guild_locale", "de").put("context", 0)
                .put("app_permissions", String.valueOf(permissions(BOT))).put("entitlements", DataArray.empty())
                .put("authorizing_integration_owners", DataObject.empty().put("0", String.valueOf(GUILD)))
                .put("data", DataObject.empty().put("id", command.getString("id")).put("name", name).put("type", 1)
                        .put("guild_id", String.valueOf(GUILD)).put("options", options)
                        .put("resolved", DataObject.empty().put("users", users).put("members", members))));
    }

    /** A snowflake of now: JDA reads an interaction's age from its id. */
    private long nextId() {
        long now = (System.currentTimeMillis() - 1420070400000L) << 22;
        return lastId.updateAndGet(last -> Math.max(last + 1, now));
    }

    private static long parseId(String value) {
        try {
            return Long.parseLong(value.replaceAll("[<@!>]", ""));
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    // ================= Gateway =================

    private final class Gateway extends WebSocketServer {

        final CountDownLatch started = new CountDownLatch(1);
        private WebSocket session;
        private int sequence;

        Gateway(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
        }

        synchronized void dispatch(String type, DataObject data) {
            if (session != null) {
                session.send(DataObject.empty().put("op", 0).put("t", type).put("s", ++sequence).put("d", data).toString());
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket connection, ClientHandshake handshake) {
            connection.send(DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)).toString());
        }

        @Override
        public void onMessage(WebSocket connection, String text) {
            DataObject payload = DataObject.fromJson(text);
            switch (payload.getInt("op")) {
                // Heartbeats are acknowledged but never required: a client that stops sending them
                // stays connected, where Discord closes the connection.
                case 1 -> connection.send("{\"op\":11}");
                case 2 -> identify(connection, payload.getObject("d"));
                case 3 -> showPresence(payload.getObject("d"));
                // A resume is always answered with an invalid session that cannot be resumed, so
                // the client must identify anew, whereas Discord would replay the events missed by
                // a live session.
                case 6 -> connection.send("{\"op\":9,\"d\":false}");
                default -> { }
            }
        }

        private void identify(WebSocket connection, DataObject data) {
            if (!TOKEN.equals(data.getString("token").replaceFirst("^Bot ", ""))) {
                connection.close(4004, "Authentication failed.");
                return;
            }
            synchronized (this) {
                session = connection;
                sequence = 0;
            }
            data.optObject("presence").ifPresent(DiscordStandIn.this::showPresence);
            dispatch("READY", DataObject.empty().put("v", 10).put("user", user(BOT)).put("session_id", "standin-session")
                    .put("guilds", DataArray.empty().add(DataObject.empty().put("id", String.valueOf(GUILD)).put("unavailable", true)))
                    .put("application", DataObject.empty().put("id", String.valueOf(BOT)).put("flags", 0))
                    .put("private_channels", DataArray.empty()).put("relationships", DataArray.empty()));
            synchronized (DiscordStandIn.this) {
                dispatch("GUILD_CREATE", guild());
            }
        }

        @Override
        public synchronized void onClose(WebSocket connection, int code, String reason, boolean remote) {
            if (connection == session) {
                session = null;
                print("the bot went offline");
            }
        }

        @Override
        public void onError(WebSocket connection, Exception exception) {
            print("gateway error: " + exception);
        }
    }

    private void showPresence(DataObject data) {
        String[] kinds = {"Playing", "Streaming", "Listening to", "Watching", "", "Competing in"};
        String shown = data.getString("status", "online") + data.optArray("activities").orElseGet(DataArray::empty)
                .stream(DataArray::getObject)
                .map(activity -> ", " + kinds[activity.getInt("type", 0)] + " " + activity.getString("name"))
                .reduce("", String::concat);
        if (!shown.equals(presence)) {
            presence = shown;
            print("presence: " + shown);
        }
    }
}
