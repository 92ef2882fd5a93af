// Stand-in for the Minecraft server (no server runs here): it loads the plug-in found on the classpath
// by its plugin.yml, ticks it, fires its events and routes its commands. Its main reads console lines
// that stand in for the players' clients; see the README.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    /** Where the console, the log and what players receive are printed. */
    public final PrintStream out;
    /** The entities standing in the world, by id. */
    public final Map<UUID, Entity> world = new LinkedHashMap<>();
    /** The console has every permission. */
    public final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            out.println(message);
        }
    };
    private final File dir;
    /** Every player that joined, by name; online holds those who have not quit. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private Map<String, Object> description;
    private JavaPlugin plugin;

    /** A server in the folder dir, whose plug-ins keep their data in dir/plugins/&lt;name&gt;. */
    public Server(File dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
        // Each new Server replaces the static one, where Bukkit refuses a second.
        Bukkit.server = this;
    }

    public Collection<Player> getOnlinePlayers() {
        return Collections.unmodifiableCollection(online.values());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Reads plugin.yml from the classpath, creates its main class and enables it. */
    public void load() throws IOException, ReflectiveOperationException {
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(dir, "plugins/" + name));
        plugin.onEnable();
    }

    /** Disables the plug-in. */
    public void stop() {
        plugin.onDisable();
    }

    /** A permission's default from plugin.yml: true, false or op; an undeclared node is for operators. */
    public boolean hasPermissionByDefault(String node, boolean op) {
        Object permission = ((Map<?, ?>) description.getOrDefault("permissions", Map.of())).get(node);
        Object def = permission instanceof Map<?, ?> map ? map.get("default") : null;
        String value = String.valueOf(Objects.requireNonNullElse(def, "op"));
        return value.equals("true") || value.equals("op") && op;
    }

    public Player join(String name) {
        Player player = new Player(name);
        players.put(name, player);
        online.put(name, player);
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName());
    }

    /** n server ticks: effects count down, then scheduled tasks run. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            for (Player player : online.values()) player.tickEffects();
            scheduler.tick();
        }
    }

    /** The sender types a command line; a command named in plugin.yml goes to the plug-in. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        if (isCommand(words[0])) {
            // The result is ignored here; Bukkit sends plugin.yml's usage when it is false.
            plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command: " + words[0]);
        }
    }

    /** The sender's suggestions for the last word of a command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        List<String> suggestions = isCommand(words[0])
                ? plugin.onTabComplete(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length))
                : null;
        // A null gives no suggestions here; Bukkit then suggests matching player names.
        return suggestions == null ? List.of() : suggestions;
    }

    private boolean isCommand(String label) {
        return ((Map<?, ?>) description.getOrDefault("commands", Map.of())).containsKey(label.toLowerCase(Locale.ROOT));
    }

    /** One console line: an action of a player's client, or a console command. */
    public void console(String line) {
        String[] w = line.trim().split("\\s+");
        Player p = w.length > 1 ? players.get(w[1]) : null;
        String rest = w.length > 2 ? line.trim().split("\\s+", 3)[2] : "";
        switch (w[0]) {
            case "join" -> join(w[1]);
            case "op" -> p.setOp(true);
            case "perm" -> p.setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "perch" -> {
                Parrot parrot = new Parrot(Parrot.Variant.valueOf(w[3].toUpperCase(Locale.ROOT)));
                if (w[2].equals("left")) p.setShoulderEntityLeft(parrot);
                else p.setShoulderEntityRight(parrot);
            }
            case "jump" -> p.jump();
            case "sneak" -> {
                pluginManager.callEvent(new PlayerToggleSneakEvent(p, true));
                pluginManager.callEvent(new PlayerToggleSneakEvent(p, false));
            }
            case "effect" -> p.addPotionEffect(new PotionEffect(Registry.EFFECT.get(NamespacedKey.minecraft(w[2])),
                    Integer.parseInt(w[3]), Integer.parseInt(w[4]), false, true, true));
            case "die" -> p.die();
            case "respawn" -> p.respawn();
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "look" -> out.println(p.getName() + (p.isDead() ? " (dead)" : "")
                    + ": left " + Objects.toString(p.getShoulderEntityLeft(), "empty")
                    + ", right " + Objects.toString(p.getShoulderEntityRight(), "empty")
                    + ", effects " + p.getActivePotionEffects() + "; in the world " + world.values());
            case "quit" -> quit(p);
            case "as" -> dispatch(p, rest);
            case "tab" -> out.println(p.getName() + " suggestions: " + tabComplete(p, rest));
            default -> dispatch(console, line);
        }
    }

    /**
     * Starts the plug-in, reads console lines from standard input until stop or their end, then stops
     * and shows what each online player is left with.
     */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            out.println("> " + line);
            if (line.trim().equals("stop")) break;
            try {
                server.console(line);
            } catch (RuntimeException e) {
                out.println("Error: " + e);
            }
        }
        server.stop();
        for (String name : server.online.keySet()) server.console("look " + name);
    }
}
