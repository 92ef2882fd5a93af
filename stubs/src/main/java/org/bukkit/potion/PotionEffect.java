// Stand-in for the Minecraft server's API (not served here): a potion effect with its ticks left.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient,
        boolean particles, boolean icon) {
    public int getAmplifier() {
        return amplifier;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return type + " " + amplifier + " (" + duration + " ticks)";
    }
}
