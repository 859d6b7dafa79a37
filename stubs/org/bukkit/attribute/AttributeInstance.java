// Stand-in for the Bukkit API's org.bukkit.attribute.AttributeInstance (plain replacement for the Minecraft server).
package org.bukkit.attribute;

public interface AttributeInstance {
    void setBaseValue(double value);
    double getValue();
}
