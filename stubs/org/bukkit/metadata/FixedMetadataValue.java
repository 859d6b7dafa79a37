// Stand-in for the Bukkit API's org.bukkit.metadata.FixedMetadataValue (plain replacement for the Minecraft server).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin plugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.plugin = owningPlugin;
        this.value = value;
    }

    public Object value() { return value; }

    public boolean asBoolean() {
        // Other objects go through toString here, so most become false, whereas Bukkit counts any
        // non-null value of another type as true.
        return value instanceof Boolean b ? b : value instanceof Number n ? n.intValue() != 0 : value != null && Boolean.parseBoolean(value.toString());
    }

    public Plugin getOwningPlugin() { return plugin; }
}
