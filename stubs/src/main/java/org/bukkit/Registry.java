// Stand-in for the Minecraft server's API (not served here): the game's registries by key.
package org.bukkit;

import org.bukkit.potion.PotionEffectType;

public interface Registry<T> {
    Registry<PotionEffectType> EFFECT = PotionEffectType::byKey;

    /** The entry with that key, or null. */
    T get(NamespacedKey key);
}
