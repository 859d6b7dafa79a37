// Stand-in for the Bukkit API's org.bukkit.enchantments.Enchantment (plain replacement for the Minecraft server).
package org.bukkit.enchantments;

public class Enchantment {
    public static final Enchantment DURABILITY = new Enchantment("unbreaking");
    private final String key;

    private Enchantment(String key) { this.key = key; }

    @Override
    public String toString() { return "Enchantment[minecraft:" + key + "]"; }
}
