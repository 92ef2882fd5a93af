/*
 * Grants potion effects to players according to the color of the parrots on their shoulders, and
 * removes only effects that still match what the plugin applied. load reads the config, clears all
 * per-player state and starts two timers: tick applies and refreshes the warranted effects, and
 * guard, running every two ticks, puts back a parrot that left a shoulder unless it was
 * deliberately released. A quick double sneak releases both shoulder parrots and marks their IDs
 * so that guard skips them. The active map, shoulder snapshots and release set are shared by these
 * paths; reload and disable clear them, and quit clears one player's entries.
 */
package com.tellatra.parrotspower;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * ParrotsPower
 *
 * A parrot perched on your shoulder grants the potion effect configured for
 * its color.
 *
 * The effect is an "aura": it is only applied/maintained while the parrot is
 * actually in your shoulder slot. Once the parrot leaves or you die, the
 * effect is cleared. Only effects matching what we applied are removed.
 */
public final class ParrotsPowerPlugin extends JavaPlugin implements Listener {

    /**
     * Record of one applied effect, compared against the player's live effect to decide whether
     * that effect is still ours to remove.
     */
    private record Power(PotionEffectType type, int amplifier, int duration) {}

    /**
     * Last parrot guard saw on each shoulder; a stored slot whose shoulder no longer holds a
     * parrot means the parrot left.
     */
    private static final class ShoulderSnapshot {
        Entity left;
        Entity right;
    }

    /** color -> power, loaded from config */
    private final Map<Parrot.Variant, Power> powers = new EnumMap<>(Parrot.Variant.class);
    /** per-player: every effect we applied -> the exact power we applied */
    private final Map<UUID, Map<PotionEffectType, Power>> active = new HashMap<>();

    /**
     * task runs tick every interval ticks and guardTask runs guard; load restarts both, so the old
     * timers are cancelled first to avoid running two of each.
     */
    private BukkitTask task;
    private BukkitTask guardTask;
    /**
     * These flags are passed into every PotionEffect that tick adds, so a changed setting reaches
     * players on their next refresh.
     */
    private boolean particles, icon;
    private int interval;

    private boolean doubleSneak;
    private long windowMs;
    private boolean keepShoulder;
    /**
     * Time of a player's first sneak that is still waiting for a second one.
     */
    private final Map<UUID, Long> lastSneak = new HashMap<>();
    private final Map<UUID, ShoulderSnapshot> shoulderSnapshots = new HashMap<>();
    /**
     * IDs of parrots released by a double sneak; restoreShoulder consumes each ID once and does
     * not put that parrot back.
     */
    private final Set<UUID> deliberateRelease = new HashSet<>();

    @Override
    public void onEnable() {
        // Writes the bundled config if none exists, so load reads real values on first start.
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        load();
    }

    @Override
    public void onDisable() {
        if (task != null) task.cancel();
        if (guardTask != null) guardTask.cancel();
        // Effects go before active is cleared because clearAll needs the records in active to know
        // what to remove.
        for (Player p : getServer().getOnlinePlayers()) clearAll(p);
        active.clear();
        lastSneak.clear();
        shoulderSnapshots.clear();
        deliberateRelease.clear();
    }

    // ---------------------------------------------------------------------
    // Config
    // ---------------------------------------------------------------------
    private void load() {
        if (task != null) task.cancel();
        if (guardTask != null) guardTask.cancel();
        // remove anything currently granted before re-reading the config
        for (Player p : getServer().getOnlinePlayers()) clearAll(p);
        active.clear();
        lastSneak.clear();
        shoulderSnapshots.clear();
        deliberateRelease.clear();
        reloadConfig();
        powers.clear();

        particles = getConfig().getBoolean("show-particles", false);
        icon = getConfig().getBoolean("show-icon", true);
        doubleSneak = getConfig().getBoolean("double-sneak-dismount", true);
        // The window has a floor of 100 ms, so a configured 50 becomes 100; the check interval
        // likewise has a floor of 5 ticks.
        windowMs = Math.max(100, getConfig().getLong("window-ms", 500));
        keepShoulder = getConfig().getBoolean("keep-shoulder-parrots", true);
        interval = Math.max(5, getConfig().getInt("check-interval-ticks", 20));

        ConfigurationSection sec = getConfig().getConfigurationSection("parrots");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                Parrot.Variant v = variantOf(key);
                ConfigurationSection s = sec.getConfigurationSection(key);
                if (v == null || s == null) {
                    getLogger().warning("Unknown parrot color in config: " + key);
                    continue;
                }
                if (!s.getBoolean("enabled", true)) continue;
                String effectName = s.getString("effect", "");
                PotionEffectType t = effectOf(effectName);
                if (t == null) {
                    getLogger().warning("Unknown effect '" + effectName + "' for " + key);
                    continue;
                }
                // Negative amplifiers become 0. Durations are raised to at least 40 ticks and to more
                // than the check interval, so the effect outlasts a check interval.
                powers.put(v, new Power(t,
                        Math.max(0, s.getInt("amplifier", 0)),
                        Math.max(Math.max(40, interval + 1), s.getInt("duration", 300))));
            }
        }
        // The first run waits one interval, then repeats at the same period.
        task = getServer().getScheduler().runTaskTimer(this, this::tick, interval, interval);
        guardTask = getServer().getScheduler().runTaskTimer(this, this::guard, 2L, 2L);
        getLogger().info("Loaded " + powers.size() + " parrot powers.");
    }

    private static Parrot.Variant variantOf(String s) {
        s = s.trim().toUpperCase(Locale.ROOT);
        // GREY is accepted as another spelling of GRAY.
        if (s.equals("GREY")) s = "GRAY";
        try {
            return Parrot.Variant.valueOf(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static PotionEffectType effectOf(String s) {
        String key = s.trim().toLowerCase(Locale.ROOT);
        PotionEffectType t = null;
        try {
            // Returns null for a well-formed key that names no effect; the catch below handles
            // keys that are not valid.
            t = Registry.EFFECT.get(NamespacedKey.minecraft(key));
        } catch (IllegalArgumentException e) {
            // A name that is not a valid key, such as one with a space, is unknown as well.
        }
        // tolerate a couple of older/alternate names
        if (t == null && key.equals("damage_resistance")) t = PotionEffectType.RESISTANCE;
        if (t == null && key.equals("increase_damage")) t = PotionEffectType.STRENGTH;
        return t;
    }

    // ---------------------------------------------------------------------
    // Aura loop
    // ---------------------------------------------------------------------
    private void tick() {
        for (Player p : getServer().getOnlinePlayers()) {
            // Build what this player SHOULD have this cycle.
            Map<PotionEffectType, Power> now = new LinkedHashMap<>();
            // A player without permission, or a dead one, gets an empty set, so every effect
            // recorded for them is removed below.
            if (p.hasPermission("parrotspower.use") && !p.isDead()) {
                for (Entity s : new Entity[]{p.getShoulderEntityLeft(), p.getShoulderEntityRight()}) {
                    if (!(s instanceof Parrot parrot)) continue;
                    Power pw = powers.get(parrot.getVariant());
                    if (pw == null) continue;
                    // Two parrots granting the same effect keep the higher amplifier, and on a tie
                    // the left one; a left amplifier of 0 and a right of 1 yield 1.
                    now.merge(pw.type(), pw, (a, b) -> a.amplifier() >= b.amplifier() ? a : b);
                }
            }

            Map<PotionEffectType, Power> applied =
                    active.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>());

            // Remove effects we applied that are no longer warranted.
            Iterator<Map.Entry<PotionEffectType, Power>> it = applied.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<PotionEffectType, Power> e = it.next();
                if (!now.containsKey(e.getKey())) {
                    PotionEffect cur = p.getPotionEffect(e.getKey());
                    // Removed only when the amplifier matches ours and the remaining time is no
                    // longer than ours, so a stronger or longer effect from elsewhere stays; the
                    // record is dropped either way.
                    if (cur != null && cur.getAmplifier() == e.getValue().amplifier()
                            && cur.getDuration() <= e.getValue().duration()) {
                        p.removePotionEffect(e.getKey());
                    }
                    it.remove();
                }
            }

            // (Re)apply each warranted effect, keeping it topped up at its configured length.
            for (Map.Entry<PotionEffectType, Power> e : now.entrySet()) {
                Power pw = e.getValue();
                PotionEffect cur = p.getPotionEffect(pw.type());
                // Don't downgrade a stronger effect from another source.
                if (cur != null && cur.getAmplifier() > pw.amplifier()) continue;
                // The effect is re-added at its full duration every cycle. A duration longer than
                // the interval keeps it from lapsing between checks.
                p.addPotionEffect(new PotionEffect(pw.type(), pw.duration(), pw.amplifier(),
                        true, particles, icon));
                // Recorded so that later removal and clearAll know the effect is ours; an effect
                // skipped above for a stronger one is not recorded, though a record from an
                // earlier cycle stays.
                applied.put(pw.type(), pw);
            }
        }
    }

    private void guard() {
        // With keeping turned off, snapshots are neither updated nor acted on.
        if (!keepShoulder) return;
        for (Player player : getServer().getOnlinePlayers()) {
            ShoulderSnapshot snapshot = shoulderSnapshots.computeIfAbsent(player.getUniqueId(), id -> new ShoulderSnapshot());
            // Snapshots are emptied on death, so parrots that leave the shoulder on death are not
            // restored.
            if (player.isDead()) {
                snapshot.left = null;
                snapshot.right = null;
                continue;
            }
            Entity left = player.getShoulderEntityLeft();
            Entity right = player.getShoulderEntityRight();
            // The snapshot is updated first; only a shoulder with no parrot now, but with one
            // stored, leads to a restore.
            if (left instanceof Parrot) snapshot.left = left;
            if (right instanceof Parrot) snapshot.right = right;
            if (!(left instanceof Parrot) && snapshot.left != null) restoreShoulder(player, snapshot, true);
            if (!(right instanceof Parrot) && snapshot.right != null) restoreShoulder(player, snapshot, false);
        }
    }

    private void restoreShoulder(Player player, ShoulderSnapshot snapshot, boolean left) {
        Entity parrot = left ? snapshot.left : snapshot.right;
        // The slot is cleared before any early return, so each departure is handled once.
        if (left) snapshot.left = null;
        else snapshot.right = null;
        if (parrot == null) return;
        UUID id = parrot.getUniqueId();
        // A parrot marked by a double sneak is let go, and its mark is consumed.
        if (deliberateRelease.remove(id)) return;
        Entity existing = Bukkit.getEntity(id);
        // Any live copy of the parrot in the world is removed before the stored entity goes back
        // on the shoulder, so it is not in both places.
        if (existing != null) existing.remove();
        if (left) player.setShoulderEntityLeft(parrot);
        else player.setShoulderEntityRight(parrot);
    }

    /** Remove every effect we currently hold on a player (used on quit/disable/reload). */
    private void clearAll(Player p) {
        // Taking the record out of active also forgets it, so a second call does nothing.
        Map<PotionEffectType, Power> mine = active.remove(p.getUniqueId());
        if (mine == null) return;
        for (Map.Entry<PotionEffectType, Power> e : mine.entrySet()) {
            PotionEffect cur = p.getPotionEffect(e.getKey());
            if (cur != null && cur.getAmplifier() == e.getValue().amplifier()
                    && cur.getDuration() <= e.getValue().duration()) {
                p.removePotionEffect(e.getKey());
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        clearAll(player);
        lastSneak.remove(player.getUniqueId());
        ShoulderSnapshot snapshot = shoulderSnapshots.remove(player.getUniqueId());
        if (snapshot != null) {
            // Pending release marks for this player's stored parrots are dropped together with the
            // snapshot.
            if (snapshot.left != null) deliberateRelease.remove(snapshot.left.getUniqueId());
            if (snapshot.right != null) deliberateRelease.remove(snapshot.right.getUniqueId());
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent e) {
        // Only the start of a sneak counts, and cancelled sneak events are ignored.
        if (!doubleSneak || !e.isSneaking()) return;   // only act on the start of a sneak
        Player p = e.getPlayer();
        long now = System.currentTimeMillis();
        Long last = lastSneak.get(p.getUniqueId());
        // With a 500 ms window, taps at 1000 and 1400 give a gap of 400 and dismount; a second tap
        // at 1600 gives 600, so 1600 starts a new window.
        if (last != null && now - last <= windowMs) {
            lastSneak.remove(p.getUniqueId());
            dismount(p);                               // a confirmed double-sneak
        } else {
            lastSneak.put(p.getUniqueId(), now);       // first tap, start the window
        }
    }

    private void dismount(Player p) {
        Entity l = p.getShoulderEntityLeft();
        Entity r = p.getShoulderEntityRight();
        if (l != null) {
            // The ID is marked before the release, so guard does not restore this parrot on its
            // next run.
            deliberateRelease.add(l.getUniqueId());
            p.releaseLeftShoulderEntity();
        }
        if (r != null) {
            deliberateRelease.add(r.getUniqueId());
            p.releaseRightShoulderEntity();
        }
    }

    // ---------------------------------------------------------------------
    // Commands (reload only)
    // ---------------------------------------------------------------------
    private Component msg(String key, String def) {
        // Config messages use & color codes; the built-in default is used when the key is absent.
        return LegacyComponentSerializer.legacyAmpersand()
                .deserialize(getConfig().getString("messages." + key, def));
    }

    @Override
    public boolean onCommand(CommandSender s, Command cmd, String label, String[] args) {
        // The permission check comes first, so players without permission never see the usage
        // line.
        if (!s.hasPermission("parrotspower.admin")) {
            s.sendMessage(msg("no-permission", "&cYou do not have permission."));
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // Reloading removes current effects and resets all tracking; players then regain their
            // effects only when tick next runs, one interval later.
            load();
            s.sendMessage(msg("reloaded", "&aParrotsPower config reloaded."));
        } else {
            s.sendMessage(Component.text("Usage: /" + label + " reload"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String label, String[] args) {
        // Only the first argument is completed, and only for senders with the admin permission.
        return (args.length == 1 && s.hasPermission("parrotspower.admin")) ? List.of("reload") : List.of();
    }
}
