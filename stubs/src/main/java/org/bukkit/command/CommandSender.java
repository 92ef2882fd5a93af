// Stand-in for the Minecraft server's API (not served here): a player or the console.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public interface CommandSender {
    boolean hasPermission(String name);

    void sendMessage(String message);

    /** Shows an Adventure component as the legacy text a client would render. */
    default void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }
}
