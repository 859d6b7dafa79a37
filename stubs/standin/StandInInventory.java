// Stand-in implementation of the Bukkit API's Inventory: slots with first-fit stacking; keeps holder and title.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        if (size <= 0) throw new IllegalArgumentException("Inventory size must be positive: " + size);
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() { return title; }
    public int getSize() { return items.length; }
    public InventoryHolder getHolder() { return holder; }

    public ItemStack getItem(int index) {
        ItemStack s = items[index];
        if (s != null && (s.getAmount() <= 0 || s.getType().isAir())) items[index] = s = null;
        return s;
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < stacks.length; k++) {
            ItemStack s = stacks[k];
            if (s == null) throw new IllegalArgumentException("Item cannot be null");
            int amount = s.getAmount(), max = s.getMaxStackSize();
            for (int i = 0; i < items.length && amount > 0; i++) {
                ItemStack c = getItem(i);
                if (c != null && c.isSimilar(s) && c.getAmount() < max) {
                    int add = Math.min(amount, max - c.getAmount());
                    c.setAmount(c.getAmount() + add);
                    amount -= add;
                }
            }
            for (int i = 0; i < items.length && amount > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack n = s.clone();
                    n.setAmount(Math.min(amount, max));
                    items[i] = n;
                    amount -= n.getAmount();
                }
            }
            if (amount > 0) {
                ItemStack r = s.clone();
                r.setAmount(amount);
                left.put(k, r);
            }
        }
        return left;
    }

    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < stacks.length; k++) {
            ItemStack s = stacks[k];
            int amount = s.getAmount();
            for (int i = 0; i < items.length && amount > 0; i++) {
                ItemStack c = getItem(i);
                if (c != null && c.isSimilar(s)) {
                    int take = Math.min(amount, c.getAmount());
                    c.setAmount(c.getAmount() - take);
                    amount -= take;
                    getItem(i);
                }
            }
            if (amount > 0) {
                ItemStack r = s.clone();
                r.setAmount(amount);
                left.put(k, r);
            }
        }
        return left;
    }

    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        for (int i = 0; i < items.length && amount > 0; i++) {
            ItemStack c = getItem(i);
            if (c != null && c.isSimilar(item)) amount -= c.getAmount();
        }
        return amount <= 0;
    }

    public ItemStack[] getContents() {
        ItemStack[] r = new ItemStack[items.length];
        for (int i = 0; i < r.length; i++) r[i] = getItem(i);
        return r;
    }

    public void clear() { Arrays.fill(items, null); }

    @Override
    public String toString() { return "StandInInventory{" + title + ", " + Arrays.toString(getContents()) + "}"; }
}
