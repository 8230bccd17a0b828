// Stand-in for the Paper server API (not the real one): tasks for the server's main thread, from
// any thread.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    /** The next task, waiting up to the given milliseconds; null when none came. */
    public Runnable next(long millis) throws InterruptedException {
        return tasks.poll(millis, TimeUnit.MILLISECONDS);
    }
}
