// Stand-in for the Bukkit API's org.bukkit.event.block.Action (plain replacement for the Minecraft server).
package org.bukkit.event.block;

/**
 * Only RIGHT_CLICK_BLOCK exists here; Bukkit's Action also has the left-click, air and PHYSICAL
 * values.
 */
public enum Action { RIGHT_CLICK_BLOCK }
