// Stand-in for the Minecraft server's API (not served here): runs plug-in tasks as the server ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();

    /** Runs the task after delay ticks, then every period ticks, until it is cancelled. */
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask timer = new BukkitTask(task, delay, period);
        tasks.add(timer);
        return timer;
    }

    /** One server tick. */
    public void tick() {
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : List.copyOf(tasks)) task.tick();
    }
}
