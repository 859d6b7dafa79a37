// Stand-in for MMOItems' net.Indyuce.mmoitems.api.item.build.ItemStackBuilder (plain replacement).
package net.Indyuce.mmoitems.api.item.build;

import org.bukkit.inventory.ItemStack;

public class ItemStackBuilder {
    private final ItemStack template;

    public ItemStackBuilder(ItemStack template) {
        this.template = template;
    }

    /**
     * This stub returns a copy of the stored stack; MMOItems builds one from the item's stats.
     */
    public ItemStack build() {
        return template.clone();
    }
}
