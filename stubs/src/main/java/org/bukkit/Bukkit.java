// Stand-in for the Minecraft server's API (not served here): the static door to the running server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Entity;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() {
        return server;
    }

    /** The entity with that id standing in the world, or null. */
    public static Entity getEntity(UUID id) {
        return server.world.get(id);
    }
}
