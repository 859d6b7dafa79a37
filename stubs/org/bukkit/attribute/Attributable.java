// Stand-in for the Bukkit API's org.bukkit.attribute.Attributable (plain replacement for the Minecraft server).
package org.bukkit.attribute;

public interface Attributable {
    AttributeInstance getAttribute(Attribute attribute);
}
