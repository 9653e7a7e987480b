/*
 * Handles player-to-player teleport requests on one server, with all state held in memory.
 * Commands create Request records that are filed in two maps: incoming, keyed by target, and
 * outgoing, keyed by requester. Every path that ends a request (accept, deny, cancel, expiry,
 * quit) removes it from these maps. Accepting starts beginTeleport, which either teleports at once
 * or runs a repeating warm-up task per mover; the move and damage listeners cancel that task
 * through the shared anchor and task maps. A repeating timer prunes expired requests, and
 * player-facing text comes from config message keys with {name} placeholders.
 */
package no.solsavia.tpa;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * TPA: request timeouts, optional config-driven warm-up (title countdown),
 * movement/damage cancellation, cross-world toggle, clickable accept/deny, multiple
 * simultaneous incoming requests (accept by name), request cooldown, warm-up anchor,
 * /tpaall, /tpacancel, and single-server in-memory logic (no DB).
 */
public final class TpaPlugin extends JavaPlugin implements TabExecutor, Listener {

    /**
     * On accept, TO moves the requester to the target, and HERE moves the target to the requester,
     * as resolved in acceptCmd.
     */
    private enum Kind { TO, HERE }

    /**
     * expiresAt is an absolute wall-clock time in epoch milliseconds, compared with
     * System.currentTimeMillis in pruneExpired.
     */
    private record Request(UUID requester, UUID target, Kind kind, long expiresAt) {}

    /**
     * Parses ampersand colour codes, so config strings such as "&a" become coloured components.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    /**
     * Maps target to (requester to request). Insertion order makes the last entry the newest
     * request. outgoing holds each requester's latest request; /tpaall leaves its earlier ones only
     * here.
     */
    private final Map<UUID, LinkedHashMap<UUID, Request>> incoming = new ConcurrentHashMap<>();
    /**
     * Keyed by requester; several removals use the two-argument remove so that only that exact
     * request is dropped.
     */
    private final Map<UUID, Request> outgoing = new ConcurrentHashMap<>();
    /**
     * Holds at most one warm-up task per mover, because beginTeleport cancels any existing task
     * before storing a new one.
     */
    private final Map<UUID, BukkitTask> warmups = new ConcurrentHashMap<>();
    /**
     * Holds the mover's location when the warm-up began; onMove cancels the warm-up once the
     * player leaves that block.
     */
    private final Map<UUID, Location> warmupAnchor = new ConcurrentHashMap<>();
    /**
     * Epoch millis of each player's last sent request, read only by the cooldown check in
     * requestCmd.
     */
    private final Map<UUID, Long> lastRequestAt = new ConcurrentHashMap<>();

    private String prefix;
    private int timeoutSeconds;
    private int warmupSeconds;
    private boolean cancelOnMove;
    private boolean cancelOnDamage;
    private int cooldownSeconds;
    private boolean allowCrossWorld;
    private boolean newReplacesOld;
    private boolean clickableButtons;
    private boolean warmupTitle;
    private boolean showExpiryNotice;
    private boolean soundsEnabled;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists yet, so loadSettings reads the server's
        // edited copy.
        saveDefaultConfig();
        loadSettings();
        // Commands not declared for the plugin return null here and are skipped rather than
        // failing enable.
        for (String c : new String[]{"tpa", "tpahere", "tpaccept", "tpadeny", "tpacancel", "tpaall", "tpareload"}) {
            if (getCommand(c) != null) {
                getCommand(c).setExecutor(this);
                getCommand(c).setTabCompleter(this);
            }
        }
        getServer().getPluginManager().registerEvents(this, this);
        // Uses a 20-tick delay and period, so expiry is checked once per period and a request can
        // outlive expiresAt by up to that long.
        getServer().getScheduler().runTaskTimer(this, this::pruneExpired, 20L, 20L);
        getLogger().info("Quality TPA enabled.");
    }

    private void loadSettings() {
        // Re-reads the file from disk, which is what lets /tpareload pick up edits. The timeout is
        // clamped to at least 5 seconds, and warm-up and cooldown to at least 0, where 0 turns
        // them off.
        reloadConfig();
        prefix = getConfig().getString("prefix", "&8[&bTPA&8] &r");
        timeoutSeconds = Math.max(5, getConfig().getInt("settings.request-timeout-seconds", 60));
        warmupSeconds = Math.max(0, getConfig().getInt("settings.warmup-seconds", 3));
        cancelOnMove = getConfig().getBoolean("settings.cancel-on-move", true);
        cancelOnDamage = getConfig().getBoolean("settings.cancel-on-damage", true);
        cooldownSeconds = Math.max(0, getConfig().getInt("settings.cooldown-seconds", 0));
        allowCrossWorld = getConfig().getBoolean("settings.allow-cross-world", true);
        newReplacesOld = getConfig().getBoolean("settings.new-request-replaces-old", true);
        clickableButtons = getConfig().getBoolean("feedback.clickable-buttons", true);
        warmupTitle = getConfig().getBoolean("feedback.warmup-title", true);
        showExpiryNotice = getConfig().getBoolean("feedback.show-expiry-notice", true);
        soundsEnabled = getConfig().getBoolean("sounds.enabled", true);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName().toLowerCase();

        // Handled before the player-only check, so the console can also reload.
        if (name.equals("tpareload")) {
            if (!sender.hasPermission("tpa.reload")) { send(sender, "no-permission"); return true; }
            loadSettings();
            raw(sender, "&aQuality TPA config reloaded.");
            return true;
        }

        if (!(sender instanceof Player p)) { send(sender, "players-only"); return true; }

        switch (name) {
            case "tpa" -> requestCmd(p, args, Kind.TO);
            case "tpahere" -> requestCmd(p, args, Kind.HERE);
            case "tpaccept" -> acceptCmd(p, args);
            case "tpadeny" -> denyCmd(p, args);
            case "tpacancel" -> cancelCmd(p);
            case "tpaall" -> allCmd(p);
            // Returning false makes Bukkit show the command's configured usage text.
            default -> { return false; }
        }
        return true;
    }

    private void requestCmd(Player p, String[] args, Kind kind) {
        if (args.length < 1) {
            raw(p, "&cUsage: /" + (kind == Kind.TO ? "tpa" : "tpahere") + " <player>");
            return;
        }
        // Matches an online player's full name only; partial names are not resolved.
        Player target = getServer().getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            send(p, "player-not-found", "player", args[0]);
            return;
        }
        if (target.getUniqueId().equals(p.getUniqueId())) { send(p, "cannot-self"); return; }
        if (!allowCrossWorld && target.getWorld() != p.getWorld()) { send(p, "cross-world-denied"); return; }

        if (cooldownSeconds > 0) {
            long last = lastRequestAt.getOrDefault(p.getUniqueId(), 0L);
            // Example: with a 10 s cooldown and the last request 3.2 s ago, waitMs is 6800 and the
            // message shows (6800 + 999) / 1000 = 7. Rounding up means a blocked player is never
            // told 0 seconds.
            long waitMs = last + cooldownSeconds * 1000L - System.currentTimeMillis();
            if (waitMs > 0) {
                send(p, "on-cooldown", "seconds", String.valueOf((waitMs + 999) / 1000));
                return;
            }
        }

        // With replacement off, a pending request blocks a new one until it is accepted, denied,
        // cancelled or expired.
        if (!newReplacesOld && outgoing.containsKey(p.getUniqueId())) {
            send(p, "has-pending-outgoing");
            return;
        }

        // A new request replaces the requester's old one.
        clearOutgoing(p.getUniqueId(), false);
        sendRequest(p, target, kind);
    }

    private void sendRequest(Player requester, Player target, Kind kind) {
        // The callers clear the requester's old request first, so a repeat request to the same
        // target is removed and re-added, and moves to the end of that target's order.
        long expires = System.currentTimeMillis() + timeoutSeconds * 1000L;
        Request req = new Request(requester.getUniqueId(), target.getUniqueId(), kind, expires);
        outgoing.put(requester.getUniqueId(), req);
        // Creates the target's map on its first request; arrival order in the LinkedHashMap lets
        // pickIncoming find the newest.
        incoming.computeIfAbsent(target.getUniqueId(), k -> new LinkedHashMap<>()).put(requester.getUniqueId(), req);
        // Set once per send, so for /tpaall, which calls this once per player, the last of those
        // calls starts the cooldown.
        lastRequestAt.put(requester.getUniqueId(), System.currentTimeMillis());

        if (kind == Kind.TO) {
            send(requester, "to-sent", "player", target.getName());
            send(target, "to-received", "player", requester.getName());
        } else {
            send(requester, "here-sent", "player", target.getName());
            send(target, "here-received", "player", requester.getName());
        }

        if (clickableButtons) {
            // actionRow returns null when both button labels are configured empty, and then no
            // button line is sent.
            Component row = actionRow(requester.getName());
            if (row != null) target.sendMessage(row);
        }
        if (showExpiryNotice) {
            send(target, "expiry-notice", "seconds", String.valueOf(timeoutSeconds));
        }
        playSound(target, "request-received");
    }

    private void acceptCmd(Player target, String[] args) {
        // An optional first argument names the requester; without it, the newest request is taken.
        Request req = pickIncoming(target.getUniqueId(), args.length > 0 ? args[0] : null);
        if (req == null) { send(target, "no-pending"); return; }
        // Removed before the online check, so a request whose requester has left is still used up
        // rather than kept.
        removeRequest(req);

        Player requester = getServer().getPlayer(req.requester());
        if (requester == null || !requester.isOnline()) {
            send(target, "target-offline");
            return;
        }

        // For TO the requester travels to the target; for HERE the target travels to the
        // requester.
        Player mover = req.kind() == Kind.TO ? requester : target;
        Player dest = req.kind() == Kind.TO ? target : requester;

        send(requester, "request-accepted-requester", "player", target.getName());
        send(target, "request-accepted-target", "player", requester.getName());

        beginTeleport(mover, dest);
    }

    private void denyCmd(Player target, String[] args) {
        Request req = pickIncoming(target.getUniqueId(), args.length > 0 ? args[0] : null);
        if (req == null) { send(target, "no-pending"); return; }
        removeRequest(req);
        Player requester = getServer().getPlayer(req.requester());
        if (requester != null) send(requester, "request-denied-requester", "player", target.getName());
        send(target, "request-denied-target");
    }

    private void cancelCmd(Player p) {
        if (outgoing.containsKey(p.getUniqueId())) {
            // Passing true tells the target that the request was withdrawn.
            clearOutgoing(p.getUniqueId(), true);
            send(p, "cancelled-self");
        } else {
            send(p, "no-outgoing");
        }
    }

    private void allCmd(Player p) {
        int sent = 0;
        // Cleared once, so each player asked in this loop keeps their request.
        clearOutgoing(p.getUniqueId(), false);
        for (Player other : getServer().getOnlinePlayers()) {
            if (other.getUniqueId().equals(p.getUniqueId())) continue;
            if (!allowCrossWorld && other.getWorld() != p.getWorld()) continue;
            // Each call overwrites outgoing, so after the loop outgoing holds only the last player
            // asked, and /tpacancel withdraws just that one.
            sendRequest(p, other, Kind.HERE);
            sent++;
        }
        if (sent == 0) send(p, "tpaall-nobody");
        else send(p, "tpaall-sent", "player", String.valueOf(sent));
    }

    /* ---------- Teleport with optional warm-up ---------- */

    private void beginTeleport(Player mover, Player dest) {
        if (warmupSeconds <= 0) {
            doTeleport(mover, dest, dest.getLocation());
            return;
        }
        // Ends any earlier warm-up silently, so two tasks cannot both teleport the same player.
        cancelWarmup(mover.getUniqueId(), false);
        warmupAnchor.put(mover.getUniqueId(), mover.getLocation());
        send(mover, "warmup-start", "seconds", String.valueOf(warmupSeconds));
        // Captured now as the fallback for when the destination player is offline once the
        // countdown ends.
        Location destSnapshot = dest.getLocation();
        UUID destId = dest.getUniqueId();

        // Runs every 20 ticks starting right away. With 3 warm-up seconds it shows 3, 2 and 1 on
        // the first three runs and teleports on the fourth.
        BukkitTask task = getServer().getScheduler().runTaskTimer(this, new Runnable() {
            // Copied when the task is created, so a reload during a warm-up does not change this
            // countdown.
            int remaining = warmupSeconds;

            @Override
            public void run() {
                // A mover who logged off stops the task and drops the anchor without teleporting.
                if (!mover.isOnline()) { cancelWarmup(mover.getUniqueId(), false); return; }
                if (remaining <= 0) {
                    warmupAnchor.remove(mover.getUniqueId());
                    // removes and cancels this repeating task
                    cancelWarmupTask(mover.getUniqueId());
                    Player d = getServer().getPlayer(destId);
                    doTeleport(mover, d, d != null ? d.getLocation() : destSnapshot);
                    return;
                }
                // The title stays 1100 ms with no fades, a little longer than the 20-tick period,
                // so the next number replaces it before it disappears.
                if (warmupTitle) {
                    mover.showTitle(Title.title(of("&e" + remaining),
                            of("&7Teleporting\u2026"),
                            Title.Times.times(Duration.ZERO, Duration.ofMillis(1100), Duration.ZERO)));
                }
                remaining--;
            }
        }, 0L, 20L);
        // The stored task is what onDamage checks and what cancelWarmupTask cancels.
        warmups.put(mover.getUniqueId(), task);
    }

    private void doTeleport(Player mover, Player dest, Location fallback) {
        if (!mover.isOnline()) return;
        // Prefers the destination's live location at teleport time; the fallback is used only when
        // dest is null or offline.
        Location to = (dest != null && dest.isOnline()) ? dest.getLocation() : fallback;
        mover.teleport(to);
        playSound(mover, "teleport");
        send(mover, "teleported");
    }

    /**
     * Callers pass notify as true only from the move and damage listeners, and the message is sent
     * only if a task was actually running.
     */
    private void cancelWarmup(UUID id, boolean notify) {
        warmupAnchor.remove(id);
        boolean had = cancelWarmupTask(id);
        if (had && notify) {
            Player p = getServer().getPlayer(id);
            if (p != null) send(p, "warmup-cancelled");
        }
    }

    /**
     * Reports whether a task existed, so cancelWarmup knows whether to notify.
     */
    private boolean cancelWarmupTask(UUID id) {
        BukkitTask t = warmups.remove(id);
        if (t != null) { t.cancel(); return true; }
        return false;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (!cancelOnMove) return;
        Location anchor = warmupAnchor.get(e.getPlayer().getUniqueId());
        if (anchor == null) return;
        Location to = e.getTo();
        if (to == null) return;
        // Compares block coordinates only, so turning the head or moving inside the same block
        // does not cancel, while stepping or jumping into another block does.
        if (to.getBlockX() != anchor.getBlockX()
                || to.getBlockY() != anchor.getBlockY()
                || to.getBlockZ() != anchor.getBlockZ()) {
            cancelWarmup(e.getPlayer().getUniqueId(), true);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        if (!cancelOnDamage) return;
        // Checks warmups rather than the anchor, so this applies only while a countdown task
        // exists.
        if (e.getEntity() instanceof Player p && warmups.containsKey(p.getUniqueId())) {
            cancelWarmup(p.getUniqueId(), true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID id = e.getPlayer().getUniqueId();
        // The quitter's warm-up and own latest request are ended first, without notifying anyone.
        cancelWarmup(id, false);
        clearOutgoing(id, false);
        // Requests sent to this player are dropped, also from their requesters' outgoing.
        LinkedHashMap<UUID, Request> dropped = incoming.remove(id);
        if (dropped != null) dropped.values().forEach(req -> outgoing.remove(req.requester(), req));
        // also drop their requests to others
        for (LinkedHashMap<UUID, Request> map : incoming.values()) {
            map.remove(id);
        }
    }

    /* ---------- Request helpers ---------- */

    private Request pickIncoming(UUID target, String requesterName) {
        LinkedHashMap<UUID, Request> map = incoming.get(target);
        if (map == null || map.isEmpty()) return null;
        if (requesterName != null) {
            Player r = getServer().getPlayerExact(requesterName);
            // A named requester must be online to be resolved; otherwise this returns null even if
            // their request is still stored.
            return r != null ? map.get(r.getUniqueId()) : null;
        }
        // most recent
        Request last = null;
        // Walks to the end because the map's last value is the newest insertion.
        for (Request req : map.values()) last = req;
        return last;
    }

    private void removeRequest(Request req) {
        // Conditional remove: after /tpaall the requester's outgoing entry points at a different
        // request, and that entry must survive accepting or denying this one.
        outgoing.remove(req.requester(), req);
        LinkedHashMap<UUID, Request> map = incoming.get(req.target());
        if (map != null) {
            map.remove(req.requester());
            // Empty per-target maps are dropped, so incoming holds only targets that still have
            // requests.
            if (map.isEmpty()) incoming.remove(req.target());
        }
    }

    private void clearOutgoing(UUID requester, boolean notifyTarget) {
        // Clears only the latest outgoing request; earlier /tpaall requests stay in incoming until
        // they are accepted, denied or expire.
        Request prev = outgoing.remove(requester);
        if (prev != null) {
            LinkedHashMap<UUID, Request> map = incoming.get(prev.target());
            if (map != null) {
                map.remove(requester);
                if (map.isEmpty()) incoming.remove(prev.target());
            }
            if (notifyTarget) {
                Player t = getServer().getPlayer(prev.target());
                if (t != null) {
                    Player r = getServer().getPlayer(requester);
                    // Uses "Someone" when the requester is no longer online to name.
                    send(t, "cancelled-target", "player", r != null ? r.getName() : "Someone");
                }
            }
        }
    }

    private void pruneExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, LinkedHashMap<UUID, Request>>> it = incoming.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, LinkedHashMap<UUID, Request>> e = it.next();
            // Removes expired requests from the target's map in place, also removes them from
            // outgoing and tells the requester; the target gets no message.
            e.getValue().values().removeIf(req -> {
                if (req.expiresAt() <= now) {
                    outgoing.remove(req.requester(), req);
                    Player r = getServer().getPlayer(req.requester());
                    if (r != null) send(r, "request-expired");
                    return true;
                }
                return false;
            });
            // Removing through the iterator drops targets whose last request just expired.
            if (e.getValue().isEmpty()) it.remove();
        }
    }

    /* ---------- Messages / sound / buttons ---------- */

    private void send(CommandSender to, String key, String... kv) {
        // A missing or empty message key silences that message, so single messages can be turned
        // off in config.
        String template = getConfig().getString("messages." + key, "");
        if (template == null || template.isEmpty()) return;
        // kv holds placeholder and value pairs; for example ("player", a name) replaces every
        // "{player}". A trailing unpaired item is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            template = template.replace("{" + kv[i] + "}", kv[i + 1]);
        }
        to.sendMessage(of(prefix + template));
    }

    /**
     * Skips the config lookup but still adds the prefix.
     */
    private void raw(CommandSender to, String legacy) {
        to.sendMessage(of(prefix + legacy));
    }

    private void playSound(Player p, String key) {
        if (!soundsEnabled) return;
        // A blank name skips the sound. Volume and pitch come from "<key>-volume" and
        // "<key>-pitch" and default to 1.0.
        String name = getConfig().getString("sounds." + key, "");
        if (name == null || name.isBlank()) return;
        float vol = (float) getConfig().getDouble("sounds." + key + "-volume", 1.0);
        float pitch = (float) getConfig().getDouble("sounds." + key + "-pitch", 1.0);
        p.playSound(p.getLocation(), name, vol, pitch);
    }

    private Component actionRow(String requesterName) {
        String acceptLabel = getConfig().getString("messages.accept-button", "&a&l[Accept]");
        String denyLabel = getConfig().getString("messages.deny-button", "&c&l[Deny]");
        // Returns null only when both labels are empty; a row with a single empty label is still
        // built.
        if ((acceptLabel == null || acceptLabel.isEmpty()) && (denyLabel == null || denyLabel.isEmpty())) return null;

        // The click runs /tpaccept with the requester's name, which pickIncoming resolves by name,
        // so the button acts on that request even if newer ones have arrived.
        Component accept = of(acceptLabel)
                .clickEvent(ClickEvent.runCommand("/tpaccept " + requesterName))
                .hoverEvent(HoverEvent.showText(of(
                        getConfig().getString("messages.accept-hover", "&7Accept {player}'s request")
                                .replace("{player}", requesterName))));
        Component deny = of(denyLabel)
                .clickEvent(ClickEvent.runCommand("/tpadeny " + requesterName))
                .hoverEvent(HoverEvent.showText(of(
                        getConfig().getString("messages.deny-hover", "&7Deny {player}'s request")
                                .replace("{player}", requesterName))));
        return accept.append(of("  ")).append(deny);
    }

    /**
     * Null becomes an empty string, so config values without defaults do not throw here.
     */
    private static Component of(String legacy) {
        return LEGACY.deserialize(legacy == null ? "" : legacy);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed.
        if (args.length != 1) return List.of();
        String name = command.getName().toLowerCase();
        List<String> out = new ArrayList<>();
        // Matching is case-insensitive.
        String typed = args[0].toLowerCase();
        if (name.equals("tpaccept") || name.equals("tpadeny")) {
            if (!(sender instanceof Player p)) return out;
            LinkedHashMap<UUID, Request> map = incoming.get(p.getUniqueId());
            if (map != null) {
                // Suggests only online players who have a request pending to the sender, in
                // arrival order.
                for (UUID id : map.keySet()) {
                    Player r = getServer().getPlayer(id);
                    if (r != null && r.getName().toLowerCase().startsWith(typed)) out.add(r.getName());
                }
            }
            return out;
        }
        if (name.equals("tpa") || name.equals("tpahere")) {
            for (Player p : getServer().getOnlinePlayers()) {
                // The sender is left out, matching the self-request check in requestCmd.
                if (p.equals(sender)) continue;
                if (p.getName().toLowerCase().startsWith(typed)) out.add(p.getName());
            }
        }
        return out;
    }
}
