// Stand-in for MMOItems' net.Indyuce.mmoitems.manager.ItemManager (plain replacement).
package net.Indyuce.mmoitems.manager;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.Indyuce.mmoitems.api.Type;
import net.Indyuce.mmoitems.api.item.mmoitem.MMOItem;
import org.bukkit.inventory.ItemStack;

public class ItemManager {
    private final Map<String, MMOItem> items = new ConcurrentHashMap<>();

    public void register(Type type, String id, ItemStack item) {
        items.put(key(type, id), new MMOItem(item.clone()));
    }

    public MMOItem getMMOItem(Type type, String id) {
        return type == null || id == null ? null : items.get(key(type, id));
    }

    private static String key(Type type, String id) {
        return type.getId() + ":" + id.toUpperCase(Locale.ROOT);
    }
}
