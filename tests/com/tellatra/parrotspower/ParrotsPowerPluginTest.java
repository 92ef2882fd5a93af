package com.tellatra.parrotspower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the build whose module compiles it: the stand-in server loads it from plugin.yml. */
class ParrotsPowerPluginTest {
    private static final PotionEffectType STRENGTH = PotionEffectType.STRENGTH;

    @TempDir
    File dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Server server;
    private Player alice;

    @BeforeEach
    void start() throws Exception {
        // A new Server becomes the one Bukkit.getServer returns. load enables the plug-in, which
        // per the first test writes config.yml into dir/plugins/ParrotsPower.
        server = new Server(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load();
        alice = server.join("alice");
    }

    private void run(String... lines) {
        for (String line : lines) server.console(line);
    }

    private String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    private Path config() {
        return dir.toPath().resolve("plugins/ParrotsPower/config.yml");
    }

    /** Writes config.yml in the data folder and reloads from the console. */
    private void reloadWith(String yaml) throws IOException {
        Files.writeString(config(), yaml);
        run("parrotspower reload");
    }

    private int amplifier(Player player, PotionEffectType type) {
        // -1 stands for no effect, so asserting 0 tells a level-0 effect from none.
        return player.getPotionEffect(type) == null ? -1 : player.getPotionEffect(type).getAmplifier();
    }

    @Test
    void enableWritesDefaultConfigAndLoadsFiveColours() {
        assertTrue(Files.isRegularFile(config()));
        assertTrue(output().contains("[ParrotsPower] Loaded 5 parrot powers."));
    }

    @Test
    void shoulderParrotGrantsEffectUntilItIsGone() {
        // Each sneak line fires a press and a release, so two sneak lines in a row make a double
        // sneak; it drops the parrot, and 20 ticks later no strength is left.
        run("perch alice left red", "tick 20");
        assertEquals(0, amplifier(alice, STRENGTH));
        run("sneak alice", "sneak alice", "tick 20");
        assertNull(alice.getPotionEffect(STRENGTH));
    }

    @Test
    void parrotThatHoppedOffIsPutBack() {
        // The jump spawns the parrot into the world. Two ticks later it is back on the shoulder,
        // and seating it removed it from the world.
        run("perch alice left red", "tick 2", "jump alice");
        assertEquals(1, server.world.size());
        run("tick 2");
        assertTrue(alice.getShoulderEntityLeft() != null && server.world.isEmpty());
    }

    @Test
    void doubleSneakDropsShoulderParrotsForGood() {
        // Unlike after a jump, the parrots dropped by a double sneak are still in the world 40
        // ticks later.
        run("perch alice left red", "perch alice right cyan", "tick 2", "sneak alice", "sneak alice", "tick 40");
        assertNull(alice.getShoulderEntityLeft());
        assertNull(alice.getShoulderEntityRight());
        assertEquals(2, server.world.size());
    }

    @Test
    void reloadCommand() throws IOException {
        run("join bob", "op alice", "perch alice left red");
        Files.writeString(config(), "parrots: {red: {effect: strength, amplifier: 2}}\nmessages: {reloaded: '&bDone'}\n");
        // Only alice is an operator. Her reload answers with the configured message, its &b turned
        // into a section-sign code, and bob is refused. An unknown word gives the usage line, and
        // red's new amplifier 2 applies after 20 ticks.
        run("as alice parrotspower reload", "as bob parrotspower reload", "as alice parrotspower now", "tick 20");
        assertTrue(output().contains("alice: \u00a7bDone"));
        assertTrue(output().contains("bob: \u00a7cYou do not have permission."));
        assertTrue(output().contains("alice: Usage: /parrotspower reload"));
        assertEquals(2, amplifier(alice, STRENGTH));
    }

    @Test
    void tabCompletionOffersReloadToAdminsOnly() {
        Player bob = server.join("bob");
        run("op alice");
        assertEquals(List.of("reload"), server.tabComplete(alice, "parrotspower r"));
        // Server.tabComplete turns a null into an empty list, so this passes whether the plug-in
        // gives bob null or an empty list.
        assertEquals(List.of(), server.tabComplete(bob, "parrotspower r"));
    }

    @Test
    void effectsAreRemovedOnQuitAndOnDisable() {
        Player bob = server.join("bob");
        run("perch alice left red", "perch bob left red", "tick 20", "quit alice");
        assertNull(alice.getPotionEffect(STRENGTH));
        assertEquals(0, amplifier(bob, STRENGTH));
        // stop calls onDisable, which has to clear the effect from bob, who is still online.
        server.stop();
        assertNull(bob.getPotionEffect(STRENGTH));
    }

    @Test
    void configRules() throws IOException {
        Player bob = server.join("bob");
        run("perch alice left red", "tick 20");
        reloadWith("parrots:\n  purple: {effect: speed}\n  blue: {effect: flying}\n"
                + "  green: {enabled: false, effect: speed}\n  GREY: {effect: damage_resistance}\n"
                + "  cyan: {effect: increase_damage, amplifier: -3, duration: 5}\n  red: {amplifier: 1}\n");
        assertTrue(output().contains("WARNING: Unknown parrot color in config: purple"));
        assertTrue(output().contains("WARNING: Unknown effect 'flying' for blue"));
        assertTrue(output().contains("WARNING: Unknown effect '' for red"));
        run("perch alice right green", "perch bob left gray", "perch bob right cyan", "tick 20");
        // red now lacks an effect and green is disabled, so the strength alice had before the
        // reload is gone.
        assertTrue(alice.getActivePotionEffects().isEmpty());
        assertEquals(0, amplifier(bob, PotionEffectType.RESISTANCE));
        assertEquals(0, amplifier(bob, STRENGTH));
        // cyan's amplifier -3 ends as level 0 and its duration 5 as 40 ticks.
        assertEquals(40, bob.getPotionEffect(STRENGTH).getDuration());
    }

    @Test
    void auraRules() throws IOException {
        reloadWith("parrots: {red: {effect: strength}, cyan: {effect: strength, amplifier: 2}}\n");
        Player bob = server.join("bob");
        Player carol = server.join("carol");
        Player dave = server.join("dave");
        run("perch alice left cyan", "perch alice right red",
                "effect bob strength 6000 3", "perch bob left red",
                "effect carol strength 6000 0", "perch carol left red",
                "perm dave parrotspower.use false", "perch dave left red", "tick 20");
        // alice gets the stronger of cyan's level 2 and red's level 0. red does not lower bob's
        // own level 3, and dave, denied parrotspower.use, gets nothing.
        assertEquals(2, amplifier(alice, STRENGTH));
        assertEquals(3, amplifier(bob, STRENGTH));
        assertNull(dave.getPotionEffect(STRENGTH));
        run("sneak bob", "sneak bob", "sneak carol", "sneak carol", "die alice", "perch alice left red", "tick 20");
        // After their double sneaks, bob and carol keep the potions they drank, carol's at red's
        // level 0. alice was reseated while dead and gets nothing.
        assertEquals(3, amplifier(bob, STRENGTH));
        assertEquals(0, amplifier(carol, STRENGTH));
        assertNull(alice.getPotionEffect(STRENGTH));
    }

    @Test
    void guardRules() throws IOException {
        // The parrot dropped at death is not put back, either while alice is dead or after she
        // respawns.
        run("perch alice left red", "tick 2", "die alice", "tick 2", "respawn alice", "tick 4");
        assertNull(alice.getShoulderEntityLeft());
        reloadWith("keep-shoulder-parrots: false\n");
        run("perch alice left red", "tick 2", "jump alice", "tick 4");
        assertNull(alice.getShoulderEntityLeft());
        // The world holds the parrot dropped at death and the one from the jump, which is not put
        // back now that keep-shoulder-parrots is false.
        assertEquals(2, server.world.size());
    }

    @Test
    void sneakRules() throws Exception {
        run("perch alice left red", "tick 2", "sneak alice", "tick 2");
        assertTrue(alice.getShoulderEntityLeft() != null);
        // Only this wall-clock pause differs from a double sneak, since the ticks match, so the
        // second press counts alone.
        Thread.sleep(600);
        run("sneak alice", "tick 2");
        assertTrue(alice.getShoulderEntityLeft() != null);
        reloadWith("double-sneak-dismount: false\n");
        // With double-sneak-dismount false, a quick double sneak keeps the parrot.
        run("sneak alice", "sneak alice", "tick 2");
        assertTrue(alice.getShoulderEntityLeft() != null);
    }
}
