// Stand-in for MMOItems' net.Indyuce.mmoitems.api.item.mmoitem.MMOItem (plain replacement).
package net.Indyuce.mmoitems.api.item.mmoitem;

import net.Indyuce.mmoitems.api.item.build.ItemStackBuilder;
import org.bukkit.inventory.ItemStack;

public class MMOItem {
    private final ItemStack item;

    public MMOItem(ItemStack item) {
        this.item = item;
    }

    public ItemStackBuilder newBuilder() {
        return new ItemStackBuilder(item);
    }
}
