// Stand-in for the Bukkit API's org.bukkit.entity.Llama (plain replacement for the Minecraft server).
package org.bukkit.entity;

public interface Llama extends Tameable {
}
