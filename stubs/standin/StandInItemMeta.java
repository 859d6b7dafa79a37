// Stand-in implementation of the Bukkit API's ItemMeta (plain replacement for the Minecraft server).
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private StandInDataContainer data = new StandInDataContainer();

    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public boolean hasLore() { return lore != null; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    public void setCustomModelData(Integer data) { customModelData = data; }

    /**
     * The ignoreLevelRestriction flag is ignored here and every level is stored; Bukkit's meta
     * refuses a level outside the enchantment's range when the flag is false, and then returns
     * false.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }
    public StandInDataContainer getPersistentDataContainer() { return data; }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta c = new StandInItemMeta();
        c.displayName = displayName;
        c.lore = lore == null ? null : new ArrayList<>(lore);
        c.customModelData = customModelData;
        c.enchants = new LinkedHashMap<>(enchants);
        c.flags = EnumSet.copyOf(flags);
        c.data = data.copy();
        return c;
    }

    private List<Object> fields() { return java.util.Arrays.asList(displayName, lore, customModelData, enchants, flags, data); }

    @Override
    public boolean equals(Object o) { return o instanceof StandInItemMeta m && m.fields().equals(fields()); }

    @Override
    public int hashCode() { return fields().hashCode(); }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", model=" + customModelData + ", enchants=" + enchants
                + ", flags=" + flags + ", data=" + data + "}";
    }
}
