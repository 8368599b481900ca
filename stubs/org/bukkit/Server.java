// Stand-in for the Paper server (no registry we reach serves it). It does the host's part and no
// more: loads a plug-in jar as Paper does (plugin.yml, main class, onEnable; onDisable on stop),
// keeps the whitelist, the online players (offline-mode UUIDs), 20 max players and a MOTD, ticks a
// main thread, starts the Discord stand-in and reads console lines (see the README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import standin.DiscordStandIn;

public class Server {

    /** Every line the server prints, in order. */
    public final List<String> output = new CopyOnWriteArrayList<>();
    final Map<UUID, String> whitelist = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> seenNames = Collections.synchronizedMap(new LinkedHashMap<>());
    private final CommandSender console = this::print;
    private final File folder;
    private final DiscordStandIn discord;
    private final BukkitScheduler scheduler;
    private final PluginManager pluginManager;
    private JavaPlugin plugin;
    private JarFile jar;
    private URLClassLoader loader;

    /** folder holds plugins/. */
    public Server(File folder, DiscordStandIn discord) {
        this.folder = folder;
        this.discord = discord;
        this.scheduler = new BukkitScheduler((text, error) -> log(Level.SEVERE, text, error));
        this.pluginManager = new PluginManager((text, error) -> log(Level.SEVERE, text, error));
        Bukkit.server = this;
    }

    /** java org.bukkit.Server PLUGIN.jar: runs in the current folder, the console on standard input. */
    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(Integer.getInteger("discord.port", 8371),
                Integer.getInteger("discord.gateway-port", 8372), null);
        Server server = new Server(new File("."), discord);
        discord.setOutput(server::print);
        server.print("Discord stand-in: api-url " + discord.apiUrl() + " gateway-url " + discord.gatewayUrl());
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.console(line);
        }
        server.stop();
        System.exit(0);
    }

    /**
     * Loads only the jar it is given and goes straight to onEnable. A real server loads every jar
     * in plugins/ and calls each plug-in's onLoad before enabling it.
     */
    public void load(File jarFile) throws Exception {
        jar = new JarFile(jarFile);
        Map<String, Object> description;
        try (InputStream in = jar.getInputStream(jar.getJarEntry("plugin.yml"))) {
            description = new Yaml().load(in);
        }
        loader = new URLClassLoader(new URL[] {jarFile.toURI().toURL()}, getClass().getClassLoader());
        plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, jar, description);
        log(Level.INFO, "Enabling " + plugin.getName() + " v" + description.get("version"), null);
        onMainThread(plugin::onEnable);
    }

    /** One console line: join NAME, quit NAME, as NAME COMMAND…, discord …, stop, or a command. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> onMainThread(() -> join(words[1]));
                case "quit" -> onMainThread(() -> quit(words[1]));
                case "as" -> onMainThread(() -> {
                    Player player = online.get(words[1].toLowerCase());
                    if (player == null) {
                        print(words[1] + " is not online");
                    } else {
                        dispatch(player, Arrays.copyOfRange(words, 2, words.length));
                    }
                });
                case "discord" -> discord.console(line.trim().substring("discord".length()).trim());
                case "stop" -> stop();
                default -> onMainThread(() -> dispatch(console, words));
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
            print("Missing argument: " + line);
        }
    }

    private void dispatch(CommandSender sender, String[] words) {
        // Only the loaded plug-in's commands are found. A real server also dispatches its built-in
        // commands and those of other plug-ins.
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void join(String name) {
        if (online.containsKey(name.toLowerCase())) {
            print(name + " is already online");
            return;
        }
        // Any name may join. The stub never checks the whitelist, unlike a real server with the
        // whitelist turned on.
        Player player = new Player(this, offlineUuid(name), name);
        seenNames.put(player.getUniqueId(), name);
        online.put(name.toLowerCase(), player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** The quit event fires while the player still counts as online. */
    public void quit(String name) {
        Player player = online.get(name.toLowerCase());
        if (player == null) {
            print(name + " is not online");
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(name.toLowerCase());
        print(player.getName() + " left the game");
    }

    /** Disables the plug-in (onDisable on the main thread), then ends the stand-ins. */
    public void stop() {
        if (plugin != null) {
            log(Level.INFO, "Disabling " + plugin.getName(), null);
            // Tasks are cancelled before onDisable runs. A real server cancels a plug-in's tasks
            // after its onDisable.
            scheduler.cancelTasks(plugin);
            onMainThread(plugin::onDisable);
        }
        scheduler.shutdown();
        discord.stop();
        try {
            if (jar != null) {
                jar.close();
                loader.close();
            }
        } catch (Exception exception) {
            log(Level.WARNING, "Could not close the plug-in jar", exception);
        }
        print("Server stopped");
    }

    private void onMainThread(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                action.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public void log(Level level, String message, Throwable error) {
        print("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + level + "]: " + message
                + (error == null ? "" : " (" + error + ")"));
        if (error != null) {
            error.printStackTrace();
        }
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = online.get(name.toLowerCase());
        return player != null ? player : new OfflinePlayer(this, offlineUuid(name), name);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player player = getPlayer(uuid);
        String name = whitelist.get(uuid) != null ? whitelist.get(uuid) : seenNames.get(uuid);
        return player != null ? player : new OfflinePlayer(this, uuid, name);
    }

    public Set<OfflinePlayer> getWhitelistedPlayers() {
        Set<OfflinePlayer> players = new LinkedHashSet<>();
        synchronized (whitelist) {
            whitelist.forEach((uuid, name) -> players.add(new OfflinePlayer(this, uuid, name)));
        }
        return players;
    }

    public Player getPlayer(UUID uuid) {
        return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    public int getMaxPlayers() {
        // Fixed at 20, whereas a real server reads max-players from server.properties.
        return 20;
    }

    public String getMotd() {
        // Fixed, whereas a real server reads its MOTD from server.properties.
        return "§aA Minecraft Server";
    }
}
