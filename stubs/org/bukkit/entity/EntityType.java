// Stand-in for the Bukkit API's org.bukkit.entity.EntityType (plain replacement for the Minecraft server).
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND, BAT, BEE, CAT, CHICKEN, COW, DONKEY, DROPPED_ITEM, FOX, GOAT, HORSE, LLAMA, MULE, MUSHROOM_COW, OCELOT,
    PANDA, PARROT, PIG, PLAYER, POLAR_BEAR, RABBIT, SHEEP, STRIDER, TRADER_LLAMA, TURTLE, WOLF, UNKNOWN
}
