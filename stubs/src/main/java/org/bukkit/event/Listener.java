// Stand-in for the Minecraft server's API (not served here): a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {}
