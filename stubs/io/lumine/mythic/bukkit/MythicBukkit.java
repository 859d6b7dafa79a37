// Stand-in for MythicMobs' plugin class io.lumine.mythic.bukkit.MythicBukkit (plain replacement).
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.MobManager;
import org.bukkit.plugin.java.JavaPlugin;

public class MythicBukkit extends JavaPlugin {
    private static MythicBukkit instance;
    private final MobManager mobManager = new MobManager();

    public MythicBukkit() {
    }

    public static MythicBukkit inst() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        if (instance == this) {
            instance = null;
        }
    }

    public MobManager getMobManager() {
        return mobManager;
    }
}
