package org.bukkit;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Paper server, and its own plug-in manager and scheduler: it loads the plug-in
 * from plugin.yml, keeps players and worlds, runs typed commands, fires events to the listeners'
 * event methods and runs tasks by ticks, 20 a second, all on the caller's one thread.
 */
public final class Server {
    public final CommandSender console = new CommandSender("console");
    private final File pluginsFolder;
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private JavaPlugin plugin;

    public Server(File pluginsFolder) { this.pluginsFolder = pluginsFolder; }

    /** Reads plugin.yml from the classpath, as a real server reads it from the jar, and enables its main class. */
    @SuppressWarnings("unchecked")
    public void load() throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        ((Map<String, Object>) description.get("commands")).keySet().forEach(name -> commands.put(name, new Command(name)));
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), commands);
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
        tasks.clear();
    }

    /* ---------- Worlds and players ---------- */

    public World getWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    /** A player joins at 0 64 0 in the world; the same name always gets the same UUID. */
    public Player join(String name, String world) {
        UUID id = UUID.nameUUIDFromBytes(name.toLowerCase().getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, id, new Location(getWorld(world), 0, 64, 0));
        players.put(name.toLowerCase(), player);
        return player;
    }

    public Player getPlayerExact(String name) {
        Player player = players.get(name.toLowerCase());
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public List<Player> getOnlinePlayers() { return players.values().stream().filter(Player::isOnline).toList(); }

    public void move(Player player, Location to) {
        fire(new PlayerMoveEvent(player, to));
        player.setLocation(to);
    }

    public void quit(Player player) {
        fire(new PlayerQuitEvent(player));
        player.setOnline(false);
    }

    /* ---------- Commands ---------- */

    /** Runs a typed line such as "/tpa bob" as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().substring(1).split(" +");
        Command command = find(sender, words[0]);
        if (command != null) command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions of a partly typed line; a trailing space starts an empty last word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" +", -1);
        Command command = find(sender, words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private Command find(CommandSender sender, String label) {
        Command command = commands.get(label.toLowerCase());
        if (command == null) sender.show("Unknown command: /" + label);
        return command;
    }

    /* ---------- Plug-in manager and scheduler ---------- */

    public Server getPluginManager() { return this; }

    public Server getScheduler() { return this; }

    public void registerEvents(Listener listener, JavaPlugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) handlers.put(method, listener);
        }
    }

    /** Hands the event to each event method whose parameter type accepts it. */
    public void fire(Object event) {
        handlers.forEach((method, listener) -> {
            if (!method.getParameterTypes()[0].isInstance(event)) return;
            try {
                method.invoke(listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        });
    }

    public BukkitTask runTaskTimer(JavaPlugin owner, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Advances the server by that many ticks, running each task that is due. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : List.copyOf(tasks)) task.tick(currentTick);
        }
    }
}
