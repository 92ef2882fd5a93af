// Stand-in for the Minecraft server's API (not served here): an entity, standing in the world or not.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class Entity implements Cloneable {
    private UUID id = UUID.randomUUID();
    private Location location = new Location(0, 64, 0);

    public UUID getUniqueId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    /** Takes this entity out of the world. */
    public void remove() {
        Bukkit.getServer().world.remove(id);
    }

    /** Spawns a copy of this entity, with a new id, at the location. */
    public Entity copy(Location at) {
        try {
            Entity copy = (Entity) clone();
            copy.id = UUID.randomUUID();
            copy.spawn(at);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Puts this entity in the world at the location. */
    public void spawn(Location at) {
        location = at;
        Bukkit.getServer().world.put(id, this);
    }
}
