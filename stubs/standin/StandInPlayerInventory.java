// Stand-in implementation of the Bukkit API's PlayerInventory: 36 storage slots, held slot, equipment slots.
package standin;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    /**
     * Armour and off-hand items are kept here, apart from the 36 numbered slots; a real player
     * inventory numbers them 36 to 40.
     */
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private int held;

    public StandInPlayerInventory(HumanEntity owner) { super(owner, 36, "Inventory"); }

    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(held);
        return s == null ? new ItemStack(Material.AIR, 0) : s;
    }

    public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    public ItemStack getItem(EquipmentSlot slot) {
        if (slot == EquipmentSlot.HAND) return getItemInMainHand();
        ItemStack s = equipment.get(slot);
        return s == null || s.getAmount() <= 0 || s.getType().isAir() ? new ItemStack(Material.AIR, 0) : s;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        if (slot == EquipmentSlot.HAND) setItemInMainHand(item);
        else equipment.put(slot, item == null ? null : item.clone());
    }


}
