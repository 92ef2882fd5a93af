// Stand-in for the Minecraft server's API (not served here): a namespaced key such as minecraft:speed.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }
}
