// Stand-in for the Minecraft server's API (not served here): the game's potion effects by their
// minecraft keys.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    static {
        for (String key : ("speed slowness haste mining_fatigue strength instant_health instant_damage jump_boost"
                + " nausea regeneration resistance fire_resistance water_breathing invisibility blindness"
                + " night_vision hunger weakness poison wither health_boost absorption saturation glowing"
                + " levitation luck unluck slow_falling conduit_power dolphins_grace bad_omen"
                + " hero_of_the_village darkness trial_omen raid_omen wind_charged weaving oozing infested")
                .split(" ")) {
            BY_KEY.put(key, new PotionEffectType(key));
        }
    }

    public static final PotionEffectType RESISTANCE = BY_KEY.get("resistance");
    public static final PotionEffectType STRENGTH = BY_KEY.get("strength");

    private final String key;

    private PotionEffectType(String key) {
        this.key = key;
    }

    /** The effect with that key, or null; backs Registry.EFFECT. */
    public static PotionEffectType byKey(NamespacedKey key) {
        return key.namespace().equals("minecraft") ? BY_KEY.get(key.key()) : null;
    }

    @Override
    public String toString() {
        return key;
    }
}
