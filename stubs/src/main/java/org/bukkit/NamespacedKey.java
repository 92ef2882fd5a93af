// Stand-in for the Minecraft server's API (not served here): a namespaced key such as minecraft:speed.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    /** As in the game, a key is made of a-z, 0-9, '/', '.', '_' and '-', and is not empty. */
    public NamespacedKey {
        // Namespace unchecked here, unlike Bukkit.
        if (!key.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Invalid key: '" + key + "'");
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }
}
