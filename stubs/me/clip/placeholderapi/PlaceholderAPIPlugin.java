// Stand-in for PlaceholderAPI's plugin class me.clip.placeholderapi.PlaceholderAPIPlugin (plain replacement).
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    public PlaceholderAPIPlugin() {
    }

    @Override
    public void onEnable() {
        PlaceholderAPI.EXPANSIONS.clear();
        PlaceholderAPI.running = true;
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.running = false;
        PlaceholderAPI.EXPANSIONS.clear();
    }
}
