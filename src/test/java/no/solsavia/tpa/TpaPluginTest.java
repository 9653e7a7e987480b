package no.solsavia.tpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in server loads the plug-in from its plugin.yml and config.yml; players join, type
 * commands and move, ticks advance, and each test reads what the players were shown.
 */
class TpaPluginTest {
    /**
     * JUnit gives each test a new empty folder, so every server writes its own
     * QualityTPA/config.yml and no edit from set leaks into another test.
     */
    @TempDir
    File plugins;
    Server server;
    Player alice;
    Player bob;

    /**
     * Runs before every test, so both players start online at 0 64 0 in world, the spot
     * Server.join gives.
     */
    @BeforeEach
    void start() throws Exception {
        server = new Server(plugins);
        server.load();
        alice = server.join("alice", "world");
        bob = server.join("bob", "world");
    }

    /** Edits one setting in plugins/QualityTPA/config.yml, as a server owner would, and reloads. */
    private void set(String key, String value) throws IOException {
        Path file = plugins.toPath().resolve("QualityTPA/config.yml");
        // The multiline pattern rewrites only the first line whose key, after any indentation,
        // ends in a colon; it keeps that prefix and replaces the rest of the line, so a line such
        // as "cooldown-seconds: 0" becomes "cooldown-seconds: 10". A key absent from the file
        // leaves the file unchanged.
        Files.writeString(file, Files.readString(file).replaceFirst("(?m)^(\\s*" + key + ":).*$", "$1 " + value));
        // The console holds every permission in the stub, so the reload always runs, and its
        // confirmation waits in server.console.shown until a test drains it.
        run(server.console, "/tpareload");
    }

    private void run(CommandSender sender, String line) { server.dispatch(sender, line); }

    /** What the sender was shown since the last call, a line each. */
    private static String shown(CommandSender sender) {
        // The buffer is joined before it is cleared, so the result covers everything shown since
        // the previous drain.
        String lines = String.join("\n", sender.shown);
        sender.shown.clear();
        return lines;
    }

    private Location at(double x, double y, double z) { return new Location(server.getWorld("world"), x, y, z); }

    @Test
    void enableWritesTheConfigAndLogs() throws Exception {
        List<String> logged = new ArrayList<>();
        Logger logger = Logger.getLogger("QualityTPA");
        // The test holds the same named logger the stub hands the plug-in; the filter records each
        // message and returns true, so entries still reach the handlers.
        logger.setFilter(entry -> logged.add(entry.getMessage()));
        // A second server on the missing subfolder fresh has no config yet, so the assertion below
        // checks that loading wrote the jar's config.yml there unchanged.
        new Server(new File(plugins, "fresh")).load();
        // Removed right away so messages logged later are not collected.
        logger.setFilter(null);
        assertEquals(List.of("Quality TPA enabled."), logged);
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                Files.readString(plugins.toPath().resolve("fresh/QualityTPA/config.yml")));
    }

    @Test
    void tpaTellsBothAndOffersButtons() {
        run(alice, "/tpa bob");
        assertEquals("[TPA] Request to teleport to bob sent.", shown(alice));
        // The second line is the clickable row: the stub appends each click action after the plain
        // text, so it shows the accept and deny commands naming alice. The sound plays at bob's
        // own spot, 0 64 0.
        assertEquals(String.join("\n", "[TPA] alice wants to teleport to you.",
                "[Accept]  [Deny] {click: /tpaccept alice} {click: /tpadeny alice}",
                "[TPA] The request expires in 60 s.",
                "sound: entity.experience_orb.pickup 1.0 1.0 at world 0.0 64.0 0.0"), shown(bob));
    }

    @Test
    void tpahereBringsTheAskedPlayer() {
        server.move(alice, at(10, 64, 10));
        run(alice, "/tpahere bob");
        assertEquals("[TPA] Request for bob to come to you sent.", shown(alice));
        assertTrue(shown(bob).startsWith("[TPA] alice asks you to teleport to them."));
        run(bob, "/tpaccept");
        // Sixty-one ticks covers the default warm-up of 3 s at 20 ticks a second, as the countdown
        // in the next test shows.
        server.tick(61);
        assertEquals(at(10, 64, 10), bob.getLocation());
    }

    @Test
    void tpacceptCountsDownThenTeleportsToWhereTheTargetIsThen() {
        run(alice, "/tpa bob");
        shown(alice);
        run(bob, "/tpaccept");
        assertTrue(shown(bob).endsWith("[TPA] You accepted alice's request."));
        server.tick(41);
        // Bob moves 41 ticks into the warm-up, yet alice lands at 30 70 -5, so the destination is
        // read when the warm-up ends rather than when bob accepted.
        server.move(bob, at(30, 70, -5));
        server.tick(20);
        assertEquals(String.join("\n", "[TPA] bob accepted your request.", "[TPA] Teleporting in 3 s. Do not move.",
                "title: 3 | Teleporting…", "title: 2 | Teleporting…", "title: 1 | Teleporting…",
                "teleport to world 30.0 70.0 -5.0", "sound: entity.enderman.teleport 1.0 1.0 at world 30.0 70.0 -5.0",
                "[TPA] Teleported."), shown(alice));
    }

    @Test
    void warmupStopsOnAnotherBlockOrDamageButNotInsideTheSameBlock() {
        server.move(bob, at(50, 64, 50));
        run(alice, "/tpa bob");
        run(bob, "/tpaccept");
        // 0.9, 64, 0.1 floors to block 0 64 0, the block alice already stood in, so this move must
        // not cancel the warm-up; she still lands at 50 64 50.
        server.move(alice, at(0.9, 64, 0.1));
        server.tick(61);
        assertEquals(at(50, 64, 50), alice.getLocation());

        // The first pass moves alice from 50 64 50 to block 52, a different block. The damage pass
        // starts with her still at 52 64 50, so the same location check holds after both
        // cancellations.
        List<Runnable> interruptions = List.of(() -> server.move(alice, at(52, 64, 50)),
                () -> server.fire(new EntityDamageEvent(alice)));
        for (Runnable interruption : interruptions) {
            run(alice, "/tpa bob");
            run(bob, "/tpaccept");
            // Drains the request and accept lines so only the cancel line is left to compare.
            shown(alice);
            interruption.run();
            server.tick(61);
            assertEquals(at(52, 64, 50), alice.getLocation());
            assertEquals("[TPA] Teleport cancelled.", shown(alice));
        }
    }

    @Test
    void tpadenyDropsTheRequest() {
        run(alice, "/tpa bob");
        shown(alice);
        shown(bob);
        run(bob, "/tpadeny");
        assertEquals("[TPA] bob denied your request.", shown(alice));
        assertEquals("[TPA] Request denied.", shown(bob));
        run(bob, "/tpaccept");
        assertEquals("[TPA] You have no pending request.", shown(bob));
    }

    @Test
    void tpacancelTellsTheAskedPlayer() {
        run(alice, "/tpa bob");
        shown(alice);
        shown(bob);
        run(alice, "/tpacancel");
        assertEquals("[TPA] Your request was cancelled.", shown(alice));
        assertEquals("[TPA] alice cancelled their request.", shown(bob));
        run(alice, "/tpacancel");
        assertEquals("[TPA] You have no pending request to cancel.", shown(alice));
    }

    @Test
    void tpaallBringsEveryoneWhoAccepts() {
        Player carol = server.join("carol", "world");
        server.move(alice, at(20, 64, 20));
        run(alice, "/tpaall");
        // With bob and carol online, the count is 2, so alice is not counted among the players
        // asked.
        assertTrue(shown(alice).endsWith("[TPA] Request sent to 2 players."));
        run(bob, "/tpaccept");
        run(carol, "/tpaccept");
        server.tick(61);
        assertEquals(at(20, 64, 20), bob.getLocation());
        assertEquals(at(20, 64, 20), carol.getLocation());

        server.quit(bob);
        server.quit(carol);
        shown(alice);
        run(alice, "/tpaall");
        // After bob and carol quit, alice is the only online player, and she is told so instead of
        // being told of zero requests.
        assertEquals("[TPA] Nobody else is online.", shown(alice));
    }

    @Test
    void tpareloadTakesEditsAtOnceAndNeedsThePermission() throws IOException {
        run(alice, "/tpareload");
        // Players in the stub hold no permission, so alice is refused.
        assertEquals("[TPA] You do not have permission.", shown(alice));
        set("warmup-seconds", "0");
        set("teleported", "\"&aWhoosh.\"");
        // Both set calls reloaded as the console; only the end of its buffer is checked.
        assertTrue(shown(server.console).endsWith("[TPA] Quality TPA config reloaded."));
        server.move(bob, at(5, 64, 5));
        run(alice, "/tpa bob");
        run(bob, "/tpaccept");
        // With a warm-up of 0 the teleport happens inside the /tpaccept call, before any tick is
        // advanced.
        assertEquals(at(5, 64, 5), alice.getLocation());
        // The &a code from the edited message does not appear in the shown text.
        assertTrue(shown(alice).endsWith("[TPA] Whoosh."));
    }

    @Test
    void requestExpires() throws Exception {
        set("request-timeout-seconds", "5");
        run(alice, "/tpa bob");
        shown(alice);
        // Waits the full 5 s of real time, then runs 20 ticks so the expiry is noticed and
        // reported.
        Thread.sleep(5000);
        server.tick(20);
        assertEquals("[TPA] Your request expired.", shown(alice));
        run(bob, "/tpaccept");
        assertTrue(shown(bob).endsWith("[TPA] You have no pending request."));
    }

    @Test
    void leavingStopsTheWarmupAndFreesThoseWhoAskedTheLeaver() throws IOException {
        set("new-request-replaces-old", "false");
        Player carol = server.join("carol", "world");
        server.move(alice, at(9, 64, 9));
        run(bob, "/tpa alice");
        run(alice, "/tpaccept");
        run(carol, "/tpa bob");
        server.quit(bob);
        server.tick(61);
        // Bob quit during his warm-up toward alice at 9 64 9, so after 61 ticks he is still at 0
        // 64 0.
        assertEquals(at(0, 64, 0), bob.getLocation());
        shown(carol);
        run(carol, "/tpa alice");
        assertEquals("[TPA] Request to teleport to alice sent.", shown(carol));
    }

    @Test
    void tabCompletesNamesCaseInsensitively() {
        Player carol = server.join("Carol", "world");
        // Names match regardless of case ("c" finds Carol).
        assertEquals(List.of("Carol"), server.tabComplete(alice, "/tpa c"));
        // A player is not offered their own name.
        assertEquals(List.of("alice", "bob"), server.tabComplete(carol, "/tpahere "));
        run(alice, "/tpa carol");
        // /tpaccept offers only the players who sent the sender a request, so bob, who has none,
        // gets nothing for /tpadeny.
        assertEquals(List.of("alice"), server.tabComplete(carol, "/tpaccept A"));
        assertEquals(List.of(), server.tabComplete(bob, "/tpadeny "));
    }

    @Test
    void consoleGetsPlayersOnlyButForReload() {
        for (String command : List.of("/tpa bob", "/tpahere bob", "/tpaccept", "/tpadeny", "/tpacancel", "/tpaall", "/tpareload")) {
            run(server.console, command);
        }
        // Six commands refuse the console with the same line; /tpareload runs because the console
        // holds every permission.
        assertEquals(String.join("\n", Collections.nCopies(6, "[TPA] Only players can use this command."))
                + "\n[TPA] Quality TPA config reloaded.", shown(server.console));
    }

    @Test
    void requestErrors() throws IOException {
        run(alice, "/tpa");
        run(alice, "/tpahere nobody");
        run(alice, "/tpa ALICE");
        set("allow-cross-world", "false");
        server.join("dave", "nether");
        run(alice, "/tpa dave");
        run(alice, "/tpaall");
        // /tpa with no name gives the usage, and ALICE is alice herself because names match
        // regardless of case. With cross-world off, dave in nether is refused, and /tpaall reaches
        // only bob, so the count is 1.
        assertEquals(String.join("\n", "[TPA] Usage: /tpa <player>", "[TPA] Player nobody is not online.",
                "[TPA] You cannot send a request to yourself.", "[TPA] That player is in another world.",
                "[TPA] Request for bob to come to you sent.", "[TPA] Request sent to 1 players."), shown(alice));
    }

    @Test
    void cooldownShowsTheSecondsLeftRoundedUp() throws IOException {
        set("cooldown-seconds", "10");
        run(alice, "/tpa bob");
        shown(alice);
        run(alice, "/tpa bob");
        // No tick or clock time passes between the requests, so the time left just under 10 s is
        // rounded up to 10 rather than down to 9.
        assertEquals("[TPA] Wait 10 s before your next request.", shown(alice));
    }

    @Test
    void newRequestReplacesTheOldUnlessSetOff() throws IOException {
        server.join("carol", "world");
        run(alice, "/tpa bob");
        run(alice, "/tpa carol");
        shown(bob);
        run(bob, "/tpaccept");
        // Alice's second request, to carol, replaced the one to bob by default, so bob has nothing
        // to accept.
        assertEquals("[TPA] You have no pending request.", shown(bob));
        set("new-request-replaces-old", "false");
        shown(alice);
        run(alice, "/tpa bob");
        // With replacing off, alice's request to carol is still pending, so a new one is refused.
        assertEquals("[TPA] You already have a pending request. Use /tpacancel first.", shown(alice));
    }

    @Test
    void newestRequestIsAcceptedUnlessOneIsNamed() {
        Player carol = server.join("carol", "world");
        run(bob, "/tpa alice");
        run(carol, "/tpa alice");
        shown(alice);
        run(alice, "/tpaccept");
        run(alice, "/tpaccept bob");
        // Carol asked last, so a bare /tpaccept takes carol's request, and naming bob then accepts
        // the older one.
        assertEquals("[TPA] You accepted carol's request.\n[TPA] You accepted bob's request.", shown(alice));
    }

    @Test
    void feedbackCanBeTurnedOff() throws IOException {
        // Turns off the buttons, the expiry notice, the warm-up title and the first key named
        // enabled, and empties the sent message; no button row, notice, title or sound line
        // appears afterwards.
        for (String key : List.of("clickable-buttons", "show-expiry-notice", "warmup-title", "enabled")) set(key, "false");
        set("to-sent", "\"\"");
        run(alice, "/tpa bob");
        assertEquals("", shown(alice));
        assertEquals("[TPA] alice wants to teleport to you.", shown(bob));
        run(bob, "/tpaccept");
        server.tick(61);
        assertEquals(String.join("\n", "[TPA] bob accepted your request.", "[TPA] Teleporting in 3 s. Do not move.",
                "teleport to world 0.0 64.0 0.0", "[TPA] Teleported."), shown(alice));
    }
}
