// Stand-in for the Bukkit API's org.bukkit.attribute.Attribute (plain replacement for the Minecraft server).
package org.bukkit.attribute;

public enum Attribute { GENERIC_MAX_HEALTH, GENERIC_MOVEMENT_SPEED }
