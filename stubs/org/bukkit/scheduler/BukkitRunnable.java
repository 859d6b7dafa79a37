// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitRunnable (plain replacement for the Minecraft server).
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized boolean isCancelled() { return scheduled().isCancelled(); }
    public synchronized void cancel() { Bukkit.getScheduler().cancelTask(getTaskId()); }
    public synchronized int getTaskId() { return scheduled().getTaskId(); }
    public synchronized BukkitTask runTask(Plugin plugin) { return set(unscheduled().runTask(plugin, this)); }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        return set(unscheduled().runTaskLater(plugin, this, delay));
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return set(unscheduled().runTaskTimer(plugin, this, delay, period));
    }

    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin) {
        return set(unscheduled().runTaskAsynchronously(plugin, this));
    }

    public synchronized BukkitTask runTaskLaterAsynchronously(Plugin plugin, long delay) {
        return set(unscheduled().runTaskLaterAsynchronously(plugin, this, delay));
    }

    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return set(unscheduled().runTaskTimerAsynchronously(plugin, this, delay, period));
    }

    private BukkitTask scheduled() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        return task;
    }

    private BukkitScheduler unscheduled() {
        if (task != null) {
            throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        }
        return Bukkit.getScheduler();
    }

    private BukkitTask set(BukkitTask task) {
        this.task = task;
        return task;
    }
}
