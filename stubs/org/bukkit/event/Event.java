// Stand-in for the Bukkit API's org.bukkit.event.Event (plain replacement for the Minecraft server).
package org.bukkit.event;

public abstract class Event {
    // Handlers are kept per event class; the stand-in plugin manager also consults the superclasses' lists.
    public HandlerList getHandlers() { return HandlerList.of(getClass()); }
}
