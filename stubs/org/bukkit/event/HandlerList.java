// Stand-in for the Bukkit API's org.bukkit.event.HandlerList (plain replacement for the Minecraft server).
package org.bukkit.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import standin.StandInPluginManager.Handler;

/**
 * Lists are created on demand for any class, whereas in Bukkit each event class holds its own
 * static HandlerList.
 */
public class HandlerList {
    private static final Map<Class<?>, HandlerList> LISTS = new ConcurrentHashMap<>();
    public final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public static HandlerList of(Class<?> eventClass) { return LISTS.computeIfAbsent(eventClass, c -> new HandlerList()); }

    public static void unregisterAll(Listener listener) {
        LISTS.values().forEach(l -> l.handlers.removeIf(h -> h.listener() == listener));
    }

    public static void unregisterAll(Plugin plugin) {
        LISTS.values().forEach(l -> l.handlers.removeIf(h -> h.plugin() == plugin));
    }
}
