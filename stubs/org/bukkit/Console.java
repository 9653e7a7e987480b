/*
 * Reads standard input on a daemon thread into a queue so the main loop keeps ticking. The loop
 * first catches up on missed ticks, 50 ms each, then sleeps out any wait, and otherwise polls for
 * a line only until the next tick is due. End of input queues stop, which disables the plug-in.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Stand-in for the Paper server's console. It loads the plug-in from ./plugins, then runs the
 * lines read from standard input on the main thread between ticks, 20 ticks a second:
 * join NAME [WORLD], NAME /CMD ARGS, console /CMD ARGS, tab NAME /CMD ARGS, move NAME X Y Z,
 * damage NAME, quit NAME, where NAME, wait SECONDS, stop.
 */
public final class Console {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server(new File("plugins"));
        server.load();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.out.println("Cannot read the console: " + e);
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.currentTimeMillis();
        long resumeAt = 0;
        while (true) {
            long now = System.currentTimeMillis();
            if (now >= nextTick) {
                server.tick(1);
                nextTick += 50;
                continue;
            }
            if (now < resumeAt) {
                Thread.sleep(Math.min(nextTick, resumeAt) - now);
                continue;
            }
            String line = lines.poll(nextTick - now, TimeUnit.MILLISECONDS);
            if (line == null || line.isBlank()) continue;
            String[] words = line.strip().split(" +");
            if (words[0].equals("stop")) break;
            try {
                if (words[0].equals("wait")) resumeAt = now + (long) (Double.parseDouble(words[1]) * 1000);
                else run(server, words, line);
            } catch (RuntimeException e) {
                System.out.println("Cannot run \"" + line + "\": " + e);
            }
        }
        server.stop();
    }

    private static void run(Server server, String[] words, String line) {
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 ? words[2] : "world");
            case "tab" -> System.out.println("[" + words[1] + "] tab: "
                    + server.tabComplete(sender(server, words[1]), line.substring(line.indexOf('/'))));
            case "move" -> server.move(player(server, words[1]), new Location(player(server, words[1]).getWorld(),
                    Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            case "damage" -> server.fire(new EntityDamageEvent(player(server, words[1])));
            case "quit" -> server.quit(player(server, words[1]));
            case "where" -> System.out.println("[" + words[1] + "] at " + player(server, words[1]).getLocation());
            default -> {
                if (words.length < 2 || !words[1].startsWith("/")) throw new IllegalArgumentException("unknown line");
                server.dispatch(sender(server, words[0]), line.substring(line.indexOf('/')));
            }
        }
    }

    private static CommandSender sender(Server server, String name) {
        return name.equals("console") ? server.console : player(server, name);
    }

    private static Player player(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }
}
