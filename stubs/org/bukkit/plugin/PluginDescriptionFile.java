// Stand-in for the Bukkit API's org.bukkit.plugin.PluginDescriptionFile (plain replacement for the Minecraft server).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    // Reads plugin.yml: name, version, main, commands, permissions.
    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> map = new Yaml().load(in);
        yaml = map == null ? new LinkedHashMap<>() : map;
        // Only name and main are required and the error is unchecked, whereas Bukkit also requires
        // version and throws InvalidDescriptionException.
        if (getName() == null || getMain() == null) {
            throw new IllegalArgumentException("plugin.yml needs name and main");
        }
    }

    public PluginDescriptionFile(String name, String version, String main) {
        yaml = new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main));
    }

    public String getName() { return (String) yaml.get("name"); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public String getMain() { return (String) yaml.get("main"); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : Map.of();
    }

    // The permissions section as written in plugin.yml (name -> default, children, ...).
    @SuppressWarnings("unchecked")
    public Map<String, Object> getPermissions() {
        // Bukkit returns a list of Permission objects here, not the raw map.
        Object p = yaml.get("permissions");
        return p instanceof Map ? (Map<String, Object>) p : Map.of();
    }
}
