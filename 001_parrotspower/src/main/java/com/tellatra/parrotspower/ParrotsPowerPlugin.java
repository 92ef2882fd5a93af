/*
 * Grants potion effects from parrots riding a player's shoulders, chosen per parrot variant from
 * the config, and can keep those parrots attached. load reads the config and starts two repeating
 * tasks. tick reapplies wanted effects every interval and removes the ones it granted earlier,
 * tracked per player in active. guard runs every 2 ticks: it records each shoulder parrot and puts
 * it back when its slot empties. The exception is a parrot dropped by double-sneak, whose id
 * onSneak marks in deliberateRelease. Reload, quit and disable strip effects the plugin granted
 * and clear the per-player state.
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

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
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

/** Shoulder parrots give potion effects based on color; double-sneak drops them, otherwise they are kept on the shoulder. */
public final class ParrotsPowerPlugin extends JavaPlugin implements Listener {

    /**
     * The amplifier is clamped to at least 0. The duration in ticks is at least max(40, interval +
     * 1), so the effect outlasts the gap until the next tick; with interval 60 the minimum is 61.
     */
    private record Power(PotionEffectType type, int amplifier, int duration) {}

    /** Last seen shoulder parrots, used to put them back when they leave the shoulder. */
    private static final class ShoulderSnapshot {
        /**
         * The last Parrot seen in each slot; set to null once restored or while the player is
         * dead.
         */
        Entity left;
        Entity right;
    }

    /**
     * Rebuilt by load; a variant with no entry grants nothing.
     */
    private final Map<Parrot.Variant, Power> powers = new EnumMap<>(Parrot.Variant.class);
    /**
     * Effects this plugin last applied to each player, so removal only touches effects it granted.
     */
    private final Map<UUID, Map<PotionEffectType, Power>> active = new HashMap<>();
    private BukkitTask task;
    private BukkitTask guardTask;
    private boolean particles;
    private boolean icon;
    private int interval;
    private boolean doubleSneak;
    /**
     * Maximum milliseconds between two sneak presses that count as a double-sneak.
     */
    private long windowMs;
    private boolean keepShoulder;
    /**
     * Time of a first sneak press that is still waiting for a second one.
     */
    private final Map<UUID, Long> lastSneak = new HashMap<>();
    private final Map<UUID, ShoulderSnapshot> shoulderSnapshots = new HashMap<>();
    /**
     * Parrot ids dropped by double-sneak; restoreShoulder consumes each mark once instead of
     * re-attaching that parrot.
     */
    private final Set<UUID> deliberateRelease = new HashSet<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        load();
    }

    @Override
    public void onDisable() {
        // Tasks are cancelled first so neither runs after the effects are cleared.
        if (task != null) task.cancel();
        if (guardTask != null) guardTask.cancel();
        for (Player p : getServer().getOnlinePlayers()) clearAll(p);
        active.clear();
        lastSneak.clear();
        shoulderSnapshots.clear();
        deliberateRelease.clear();
    }

    private void load() {
        // Cancelling the old timers keeps a reload from leaving two of each running.
        if (task != null) task.cancel();
        if (guardTask != null) guardTask.cancel();
        // Effects are cleared while powers still holds the old values, since clearAll compares
        // against the recorded Power.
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
        // A configured 50 becomes 100.
        windowMs = Math.max(100, getConfig().getLong("window-ms", 500));
        keepShoulder = getConfig().getBoolean("keep-shoulder-parrots", true);
        interval = Math.max(5, getConfig().getInt("check-interval-ticks", 20));
        ConfigurationSection sec = getConfig().getConfigurationSection("parrots");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                Parrot.Variant variant = variantOf(key);
                ConfigurationSection s = sec.getConfigurationSection(key);
                // A color that is not a variant and a value that is not a section both get the
                // same warning and are skipped.
                if (variant == null || s == null) {
                    getLogger().warning("Unknown parrot color in config: " + key);
                    continue;
                }
                // Disabled entries are skipped without a warning.
                if (!s.getBoolean("enabled", true)) continue;
                String name = s.getString("effect", "");
                PotionEffectType type = effectOf(name);
                if (type == null) {
                    getLogger().warning("Unknown effect '" + name + "' for " + key);
                    continue;
                }
                // If two keys map to one variant, such as GREY and GRAY, the one processed later
                // replaces the earlier.
                powers.put(variant, new Power(type, Math.max(0, s.getInt("amplifier", 0)),
                        Math.max(Math.max(40, interval + 1), s.getInt("duration", 300))));
            }
        }
        // Reapply effects periodically while a parrot is on the shoulder.
        task = getServer().getScheduler().runTaskTimer(this, this::tick, interval, interval);
        // Put shoulder parrots back when they leave the shoulder unasked.
        guardTask = getServer().getScheduler().runTaskTimer(this, this::guard, 2, 2);
        getLogger().info("Loaded " + powers.size() + " parrot powers.");
    }

    private static Parrot.Variant variantOf(String key) {
        // "grey " becomes GREY, then GRAY below.
        String k = key.trim().toUpperCase(Locale.ROOT);
        if (k.equals("GREY")) k = "GRAY"; // accept British spelling
        try {
            return Parrot.Variant.valueOf(k);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static PotionEffectType effectOf(String name) {
        // The lowercased name is used as a minecraft: key, so "Speed" looks up minecraft:speed.
        String n = name.trim().toLowerCase(Locale.ROOT);
        PotionEffectType t = null;
        try {
            t = Registry.EFFECT.get(NamespacedKey.minecraft(n));
        } catch (IllegalArgumentException e) {
            // A name that is not a valid key, such as one with a space, is unknown as well.
        }
        // Accept legacy effect names.
        if (t == null && n.equals("damage_resistance")) t = PotionEffectType.RESISTANCE;
        if (t == null && n.equals("increase_damage")) t = PotionEffectType.STRENGTH;
        return t;
    }

    /** Apply effects for shoulder parrots and remove the ones no longer granted. */
    private void tick() {
        for (Player p : getServer().getOnlinePlayers()) {
            Map<PotionEffectType, Power> want = new LinkedHashMap<>();
            // Without permission, or while dead, want stays empty, so every effect granted earlier
            // is removed below.
            if (p.hasPermission("parrotspower.use") && !p.isDead()) {
                for (Entity e : new Entity[] {p.getShoulderEntityLeft(), p.getShoulderEntityRight()}) {
                    if (e instanceof Parrot parrot) {
                        Power pw = powers.get(parrot.getVariant());
                        if (pw != null) {
                            // Two parrots with the same effect keep the higher amplifier;
                            // amplifiers 0 and 1 give 1, and a tie keeps the left parrot's power.
                            want.merge(pw.type(), pw, (a, b) -> a.amplifier() >= b.amplifier() ? a : b);
                        }
                    }
                }
            }
            Map<PotionEffectType, Power> have = active.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>());
            Iterator<Map.Entry<PotionEffectType, Power>> it = have.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                // An effect is removed only if it still matches what was granted, so a stronger or
                // longer one from elsewhere stays; the record is dropped either way.
                if (!want.containsKey(en.getKey())) {
                    PotionEffect cur = p.getPotionEffect(en.getKey());
                    if (cur != null && cur.getAmplifier() == en.getValue().amplifier()
                            && cur.getDuration() <= en.getValue().duration()) {
                        p.removePotionEffect(en.getKey());
                    }
                    it.remove();
                }
            }
            for (var en : want.entrySet()) {
                Power pw = en.getValue();
                PotionEffect cur = p.getPotionEffect(pw.type());
                // A stronger effect from another source is left alone and not recorded, so the
                // plugin never removes it.
                if (cur != null && cur.getAmplifier() > pw.amplifier()) continue;
                // Reapplying every interval keeps the effect running, because the duration is
                // longer than the interval.
                p.addPotionEffect(new PotionEffect(pw.type(), pw.duration(), pw.amplifier(), true, particles, icon));
                have.put(pw.type(), pw);
            }
        }
    }

    /**
     * Remembers each player's shoulder parrots and puts them back when a shoulder
     * slot is emptied without a deliberate release.
     */
    private void guard() {
        // When disabled, snapshots are neither updated nor used.
        if (!keepShoulder) return;
        for (Player p : getServer().getOnlinePlayers()) {
            ShoulderSnapshot snap = shoulderSnapshots.computeIfAbsent(p.getUniqueId(), k -> new ShoulderSnapshot());
            if (p.isDead()) {
                // Forget the snapshot while the player is dead.
                snap.left = null;
                snap.right = null;
                continue;
            }
            Entity left = p.getShoulderEntityLeft();
            Entity right = p.getShoulderEntityRight();
            // A slot is recorded only while it holds a parrot, so an emptied slot keeps its last
            // parrot available for restoring.
            if (left instanceof Parrot) snap.left = left;
            if (right instanceof Parrot) snap.right = right;

            if (!(left instanceof Parrot) && snap.left != null) restoreShoulder(p, snap, true);
            if (!(right instanceof Parrot) && snap.right != null) restoreShoulder(p, snap, false);
        }
    }

    /**
     * Put the snapshot parrot back on the player's shoulder, unless the player released it.
     */
    private void restoreShoulder(Player p, ShoulderSnapshot snap, boolean leftSlot) {
        Entity stored = leftSlot ? snap.left : snap.right;
        // The slot is cleared before any check, so each loss triggers at most one restore.
        if (leftSlot) snap.left = null; else snap.right = null;
        if (stored == null) return;
        UUID id = stored.getUniqueId();
        // Player chose to drop this parrot — don't fight them.
        if (deliberateRelease.remove(id)) return;
        Entity spawned = Bukkit.getEntity(id);
        // Any loaded entity with that id is removed so the parrot is not both in the world and on
        // the shoulder.
        if (spawned != null) spawned.remove();
        if (leftSlot) p.setShoulderEntityLeft(stored);
        else p.setShoulderEntityRight(stored);
    }

    private void clearAll(Player p) {
        // Removing the map stops tick from treating these effects as granted; the same matching
        // rule as tick decides which effects come off.
        Map<PotionEffectType, Power> have = active.remove(p.getUniqueId());
        if (have == null) return;
        for (var en : have.entrySet()) {
            PotionEffect cur = p.getPotionEffect(en.getKey());
            if (cur != null && cur.getAmplifier() == en.getValue().amplifier()
                    && cur.getDuration() <= en.getValue().duration()) {
                p.removePotionEffect(en.getKey());
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        clearAll(p);
        lastSneak.remove(p.getUniqueId());
        // Pending release marks for this player's parrots would otherwise stay in
        // deliberateRelease.
        ShoulderSnapshot snap = shoulderSnapshots.remove(p.getUniqueId());
        if (snap != null) {
            // Drop pending releases for this player's parrots.
            if (snap.left != null) deliberateRelease.remove(snap.left.getUniqueId());
            if (snap.right != null) deliberateRelease.remove(snap.right.getUniqueId());
        }
    }

    /** Double-sneak drops the shoulder parrots. */
    @EventHandler(ignoreCancelled = true)
    public void onSneak(PlayerToggleSneakEvent e) {
        // Only the press counts; releasing sneak is ignored.
        if (!doubleSneak || !e.isSneaking()) return;
        Player p = e.getPlayer();
        long now = System.currentTimeMillis();
        Long last = lastSneak.get(p.getUniqueId());
        // With windowMs 500, presses at 1000 and 1400 dismount, since 400 <= 500; presses at 1000
        // and 1600 do not, and the second becomes a new first press.
        if (last != null && now - last <= windowMs) {
            // Removing the time makes a third press start a new pair instead of dismounting again.
            lastSneak.remove(p.getUniqueId());
            dismount(p);
        } else {
            lastSneak.put(p.getUniqueId(), now);
        }
    }

    private void dismount(Player p) {
        releaseShoulder(p, true);
        releaseShoulder(p, false);
    }

    private void releaseShoulder(Player p, boolean leftSlot) {
        Entity stored = leftSlot ? p.getShoulderEntityLeft() : p.getShoulderEntityRight();
        // An empty slot, or one holding a non-parrot, is left untouched.
        if (!(stored instanceof Parrot)) return;
        // Spawn a copy of the shoulder parrot at the player's location.
        stored.copy(p.getLocation());
        // Guard loop must not re-attach this parrot after a deliberate drop.
        deliberateRelease.add(stored.getUniqueId());
        if (leftSlot) p.setShoulderEntityLeft(null);
        else p.setShoulderEntityRight(null);
    }

    private String msg(String key, String def) {
        // Messages come from messages.<key> with & color codes translated; the default is used
        // when the key is missing.
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString("messages." + key, def));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.hasPermission("parrotspower.admin")) {
            sender.sendMessage(msg("no-permission", "&cYou do not have permission."));
            return true;
        }
        // Only a single "reload" argument, in any case, reloads; anything else shows usage.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            load();
            sender.sendMessage(msg("reloaded", "&aParrotsPower config reloaded."));
        } else {
            sender.sendMessage("Usage: /" + label + " reload");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Suggests reload only for the first argument and only to admins.
        return args.length == 1 && sender.hasPermission("parrotspower.admin") ? List.of("reload") : List.of();
    }
}
