/*
 * Builds one menu ItemStack from a material, display name, lore, custom model data and an optional
 * glow. All of these are written onto the item's meta and stored back on the item. If the item has
 * no meta, it is returned bare.
 */
package evnorio.evnorio;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds the menu items of the plugin's GUIs.
 */
public final class MenuItemFactory {

    private MenuItemFactory() {
    }

    public static ItemStack create(Material material, int customModelData, String name, List<String> lore, boolean glow) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(name));
            // Only the name is colourised here, so lore lines must already carry section-sign
            // codes. Null or empty lore leaves the item with no lore.
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore);
            }
            // Zero or a negative value sets no custom model data.
            if (customModelData > 0) {
                meta.setCustomModelData(customModelData);
            }
            // The glow comes from a hidden enchantment, so the item shows the shimmer but no
            // enchantment line.
            if (glow) {
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
