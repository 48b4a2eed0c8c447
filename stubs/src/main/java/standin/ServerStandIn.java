// Stand-in for a Bukkit server, not Minecraft: it loads the plug-in that plugin.yml on the
// classpath names, runs its tasks, events and commands, and a console plays the players.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class ServerStandIn implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Server");

    static {
        // Log lines go to standard output, one line each.
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage()
                        + (record.getThrown() != null ? ": " + record.getThrown() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** The main thread; a tick is 50 ms, so delays in ticks run 20 to the second. */
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);
    private final Map<String, Sender> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();
    private final Sender console = new Sender("CONSOLE", true);
    private JavaPlugin plugin;

    private record RegisteredHandler(Listener listener, Method method, EventPriority priority) {
    }

    /** The console has every permission; a player is no operator, so has none of the plug-in's. */
    private record Sender(String name, boolean isConsole) implements Player {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println(isConsole ? message : "[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            // The permission name is ignored, so a player is refused even permissions that
            // plugin.yml gives by default, unlike Bukkit, where a permission with default true is
            // granted to every player.
            return isConsole;
        }
    }

    private record Made(NamespacedKey getKey, AdvancementDisplay getDisplay) implements Advancement {
    }

    private record Display(String getTitle, String getDescription) implements AdvancementDisplay {
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn server = new ServerStandIn();
        server.start(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.equals("stop")) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                System.out.println("Could not run \"" + line + "\": " + e);
            }
        }
        server.stop();
    }

    /** Reads plugin.yml, then constructs and enables its plug-in with plugins/NAME/ under root. */
    @SuppressWarnings("unchecked")
    public void start(File root) throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        ((Map<String, Object>) description.get("commands")).keySet().forEach(name -> commands.put(name, new PluginCommand()));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, "plugins/" + name));
        onMain(plugin::onEnable);
    }

    /** Disables the plug-in, then lets the work it left pending finish. */
    public void stop() throws Exception {
        onMain(plugin::onDisable);
        // The main thread first: its last tasks may still hand work to the async ones.
        main.shutdown();
        main.awaitTermination(10, TimeUnit.SECONDS);
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** One console line; see the README for what it takes. */
    public void console(String line) throws Exception {
        boolean tab = line.startsWith("tab ");
        if (tab) {
            line = line.substring(4);
        }
        Sender sender = console;
        if (line.startsWith("as ")) {
            String[] words = line.split(" ", 3);
            sender = player(words[1]);
            line = words.length > 2 ? words[2] : "";
        }
        if (line.startsWith("/")) {
            command(sender, line.substring(1), tab);
            return;
        }
        String[] words = line.split(" ", 3);
        String text = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join" -> onMain(() -> {
                players.put(words[1], new Sender(words[1], false));
                callEvent(new PlayerJoinEvent(player(words[1])));
            });
            case "quit" -> onMain(() -> {
                // The player is still online while the event runs, as in Bukkit.
                callEvent(new PlayerQuitEvent(player(words[1])));
                players.remove(words[1]);
            });
            case "chat" -> async.submit(() -> callEvent(new AsyncPlayerChatEvent(player(words[1]), text))).get();
            case "death" -> onMain(() -> callEvent(new PlayerDeathEvent(player(words[1]), text)));
            case "advancement" -> {
                String[] parts = text.split(" ", 2);
                String[] key = parts[0].split(":", 2);
                // No title: the advancement has no display, as recipe unlocks have none.
                String[] display = parts.length > 1 ? parts[1].split("\\|", 2) : null;
                Advancement advancement = new Made(new NamespacedKey(key[0], key[1]),
                        display == null ? null : new Display(display[0].trim(), display.length > 1 ? display[1].trim() : ""));
                onMain(() -> callEvent(new PlayerAdvancementDoneEvent(player(words[1]), advancement)));
            }
            default -> System.out.println("Unknown line: " + line);
        }
    }

    private void command(Sender sender, String line, boolean tab) throws Exception {
        // Tab completion keeps a trailing empty argument: "toggle " completes the second one.
        String[] words = line.split(" ", tab ? -1 : 0);
        PluginCommand command = commands.get(words[0].toLowerCase());
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!tab) {
            // What onCommand returns is dropped, where Bukkit sends the command's usage message to
            // the sender when it returns false.
            onMain(() -> command.getExecutor().onCommand(sender, command, words[0], args));
        } else if (command.getExecutor() instanceof TabCompleter completer) {
            onMain(() -> System.out.println("Completions: " + String.join(", ", completer.onTabComplete(sender, command, words[0], args))));
        }
    }

    private Sender player(String name) {
        return players.getOrDefault(name, new Sender(name, false));
    }

    /** Runs on the main thread and waits for it; what it throws is logged, as the server would. */
    private void onMain(Runnable task) throws InterruptedException {
        try {
            main.submit(task).get();
        } catch (ExecutionException e) {
            LOG.log(Level.SEVERE, "Unhandled exception", e.getCause());
        }
    }

    /** Calls every @EventHandler whose parameter takes the event, by priority; MONITOR sees cancelled events too. */
    public void callEvent(Object event) {
        // ignoreCancelled is not read, so every handler, not only MONITOR ones, gets a cancelled
        // event, unlike Bukkit, which skips handlers marked ignoreCancelled once the event is
        // cancelled.
        handlers.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(RegisteredHandler::priority))
                .forEach(handler -> {
                    try {
                        handler.method().invoke(handler.listener(), event);
                    } catch (ReflectiveOperationException e) {
                        LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e.getCause());
                    }
                });
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) {
                method.setAccessible(true);
                handlers.add(new RegisteredHandler(listener, method, handler.priority()));
            }
        }
    }

    @Override
    public String getName() {
        return "Bukkit stand-in";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public int getMaxPlayers() {
        // Fixed at 20, where Bukkit reads max-players from server.properties.
        return 20;
    }

    @Override
    public int broadcastMessage(String message) {
        console.sendMessage(message);
        players.values().forEach(player -> player.sendMessage(message));
        return players.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        return schedule(main, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return schedule(main, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin owner, Runnable task) {
        return schedule(async, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        return schedule(async, task, delay, period);
    }

    private BukkitTask schedule(ScheduledExecutorService on, Runnable task, long delay, long period) {
        // A task that throws is logged and, when repeating, runs again, as in Bukkit.
        Runnable logged = () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "A task threw", e);
            }
        };
        ScheduledFuture<?> future = period > 0
                ? on.scheduleAtFixedRate(logged, delay * 50, period * 50, TimeUnit.MILLISECONDS)
                : on.schedule(logged, delay * 50, TimeUnit.MILLISECONDS);
        return new BukkitTask() {
            @Override
            public void cancel() {
                future.cancel(false);
            }

            @Override
            public boolean isCancelled() {
                return future.isCancelled();
            }
        };
    }
}
