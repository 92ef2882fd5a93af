// Stand-in for the Minecraft server's API (not served here): the type of a command named in plugin.yml.
package org.bukkit.command;

/**
 * No name, usage or aliases, unlike Bukkit's Command.
 */
public class Command {}
