// Stand-in for the Minecraft server's API (not served here): a place in the world.
package org.bukkit;

public record Location(double x, double y, double z) {}
