// Stand-in for MMOItems' plugin class net.Indyuce.mmoitems.MMOItems (plain replacement).
package net.Indyuce.mmoitems;

import net.Indyuce.mmoitems.manager.ItemManager;
import net.Indyuce.mmoitems.manager.TypeManager;
import org.bukkit.plugin.java.JavaPlugin;

public class MMOItems extends JavaPlugin {
    public static MMOItems plugin;
    private final TypeManager types = new TypeManager();
    private final ItemManager items = new ItemManager();

    public MMOItems() {
        plugin = this;
    }

    @Override
    public void onDisable() {
        if (plugin == this) {
            plugin = null;
        }
    }

    public TypeManager getTypes() {
        return types;
    }

    public ItemManager getItems() {
        return items;
    }
}
