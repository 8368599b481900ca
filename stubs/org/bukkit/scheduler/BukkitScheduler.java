// Stand-in for the Paper API: a main thread ticking 20 times a second, and threads for async tasks.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private static final class Task {
        final JavaPlugin plugin;
        final Runnable runnable;
        final long period;
        long nextTick;

        Task(JavaPlugin plugin, Runnable runnable, long nextTick, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final BiConsumer<String, Throwable> errorLog;
    private volatile boolean running = true;
    private volatile long currentTick;

    /** errorLog gets the text and the exception of a task that throws; the server goes on. */
    public BukkitScheduler(BiConsumer<String, Throwable> errorLog) {
        this.errorLog = errorLog;
        Thread main = new Thread(this::tickLoop, "Server thread");
        main.setDaemon(true);
        main.start();
    }

    private void tickLoop() {
        while (running) {
            currentTick++;
            for (Task task : tasks) {
                if (task.nextTick > currentTick) {
                    continue;
                }
                if (task.period <= 0) {
                    tasks.remove(task);
                } else {
                    task.nextTick += task.period;
                }
                execute(task.plugin, task.runnable);
            }
            try {
                // A fixed 50 ms pause follows each tick's tasks, so a tick lasts longer whenever
                // tasks take time, whereas the real server shortens its wait to hold 20 ticks a
                // second.
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                return;
            }
        }
    }

    private void execute(JavaPlugin plugin, Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            errorLog.accept((plugin == null ? "Server" : plugin.getName())
                    + " generated an exception while executing a task", throwable);
        }
    }

    /** Runs on the main thread at the next tick. */
    public void runTask(JavaPlugin plugin, Runnable runnable) {
        tasks.add(new Task(plugin, runnable, currentTick + 1, 0));
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable runnable) {
        async.execute(() -> execute(plugin, runnable));
    }

    /**
     * Returns nothing, where Bukkit returns a BukkitTask that can be cancelled on its own.
     */
    public void runTaskTimer(JavaPlugin plugin, Runnable runnable, long delay, long period) {
        tasks.add(new Task(plugin, runnable, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    public void shutdown() {
        running = false;
        async.shutdownNow();
    }
}
