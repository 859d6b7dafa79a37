// Stand-in for the Bukkit API's org.bukkit.metadata.MetadataValue (plain replacement for the Minecraft server).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    boolean asBoolean();
    Plugin getOwningPlugin();
}
