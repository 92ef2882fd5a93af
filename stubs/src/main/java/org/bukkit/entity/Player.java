// Stand-in for the Minecraft server's API (not served here): an online player, with its shoulders,
// potion effects and the messages it receives.
package org.bukkit.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private boolean op;
    private boolean dead;
    private Entity left;
    private Entity right;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Sets a permission over plugin.yml's default. */
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : Bukkit.getServer().hasPermissionByDefault(node, op);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().out.println(name + ": " + message);
    }

    public boolean isDead() {
        return dead;
    }

    public Entity getShoulderEntityLeft() {
        return left;
    }

    public Entity getShoulderEntityRight() {
        return right;
    }

    /** Seats the entity on the left shoulder, taking it out of the world. */
    public void setShoulderEntityLeft(Entity entity) {
        if (entity != null) entity.remove();
        left = entity;
    }

    public void setShoulderEntityRight(Entity entity) {
        if (entity != null) entity.remove();
        right = entity;
    }

    /** Empties the left shoulder, spawning its entity in the world at the player. */
    public Entity releaseLeftShoulderEntity() {
        Entity released = left;
        left = null;
        if (released != null) released.spawn(getLocation());
        return released;
    }

    public Entity releaseRightShoulderEntity() {
        Entity released = right;
        right = null;
        if (released != null) released.spawn(getLocation());
        return released;
    }

    /** The shoulder parrots hop off, as when the player jumps or is hurt. */
    public void jump() {
        releaseLeftShoulderEntity();
        releaseRightShoulderEntity();
    }

    /** Dead until respawn: the shoulder parrots drop and the effects are cleared. */
    public void die() {
        jump();
        effects.clear();
        dead = true;
    }

    public void respawn() {
        dead = false;
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        // The live values, where Bukkit returns a copy.
        return effects.values();
    }

    /** As in the game, replaces an effect of the type that is weaker, or as strong and shorter. */
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect current = effects.get(effect.type());
        if (current != null && (current.getAmplifier() > effect.getAmplifier()
                || current.getAmplifier() == effect.getAmplifier() && current.getDuration() >= effect.getDuration())) {
            return false;
        }
        effects.put(effect.type(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    /** One server tick: durations count down and effects that run out are dropped. */
    public void tickEffects() {
        effects.replaceAll((type, e) -> new PotionEffect(type, e.getDuration() - 1, e.getAmplifier(),
                e.ambient(), e.particles(), e.icon()));
        // An infinite duration, -1 in Bukkit, is dropped at once here.
        effects.values().removeIf(e -> e.getDuration() <= 0);
    }
}
