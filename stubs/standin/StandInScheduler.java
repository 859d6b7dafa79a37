// Stand-in for the server's BukkitScheduler: tasks due by server ticks; async ones run on a daemon thread pool.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {
    private final StandInServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Future<?>> running = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "StandIn async task");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    public class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final boolean async;
        private final long period;
        private long next;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean async, long next, long period) {
            this.owner = owner;
            this.body = body;
            this.async = async;
            this.next = next;
            this.period = period;
        }

        public int getTaskId() { return id; }
        public boolean isCancelled() { return cancelled; }
        public void cancel() { cancelTask(id); }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                server.error(owner, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    // delay < 0 counts as 0; a task due at tick t runs in the first tick() that reaches t, at the earliest the next one.
    private synchronized Task schedule(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        if (plugin == null || body == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        // A disabled plugin gets an IllegalStateException here, where the real scheduler throws
        // IllegalPluginAccessException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
        }
        Task task = new Task(plugin, body, async, currentTick + Math.max(0, delay), period);
        if (async && delay <= 0 && period < 0) {
            submit(task);
        } else {
            tasks.add(task);
        }
        return task;
    }

    private void submit(Task task) {
        synchronized (running) {
            running.add(pool.submit(task::run));
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, false); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1, false); }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 becomes 1, so a negative period still repeats every tick; the real
        // scheduler turns 0 into 1 but treats a negative period as a single run.
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, 0, -1, true); }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, true);
    }

    /**
     * Negative periods repeat every tick here as well, unlike the real scheduler.
     */
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    public synchronized void cancelTask(int taskId) {
        tasks.removeIf(t -> {
            if (t.id == taskId) {
                t.cancelled = true;
            }
            return t.cancelled;
        });
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> {
            if (t.owner == plugin) {
                t.cancelled = true;
            }
            return t.cancelled;
        });
    }

    public synchronized long getCurrentTick() { return currentTick; }

    // One server tick: due sync tasks run on the calling thread, due async ones go to the pool.
    void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(t -> t.next <= currentTick).sorted(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id)).toList();
            due.forEach(t -> t.next = t.period > 0 ? currentTick + t.period : Long.MAX_VALUE);
        }
        for (Task t : due) {
            if (!t.cancelled) {
                if (t.async) {
                    submit(t);
                } else {
                    t.run();
                }
            }
            if (t.period <= 0) {
                synchronized (this) {
                    tasks.remove(t);
                }
            }
        }
    }

    // Waits until no async task is queued or running (including those they start).
    public void waitForAsync() {
        while (true) {
            Future<?> next;
            synchronized (running) {
                running.removeIf(Future::isDone);
                if (running.isEmpty()) {
                    return;
                }
                next = running.get(0);
            }
            try {
                next.get();
            } catch (Exception ignored) {
                // the task reports its own failure
            }
        }
    }

    void shutdown() {
        synchronized (this) {
            tasks.forEach(t -> t.cancelled = true);
            tasks.clear();
        }
        pool.shutdown();
    }
}
