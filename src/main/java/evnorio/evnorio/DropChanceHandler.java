/*
 * Decides what an animal drops when it is killed, from its level, its bond level and the plugin
 * config, and also builds text describing that decision. getDrops runs a fixed chain: garbage
 * drops below the required level, then a custom drop from CustomDropManager, then an optional menu
 * roll, then a cumulative tier roll that picks rare or standard drops. Drop lists come from config
 * paths keyed by the lowercased entity type, and unknown material names become DIRT. The info
 * methods repeat the same threshold checks without rolling, so they describe which branch applies
 * rather than what will drop.
 */
package evnorio.evnorio;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.inventory.ItemStack;

/**
 * Handles drop logic for animals based on level, bond level, and custom drops.
 */
public class DropChanceHandler {
    /**
     * Shared logger name for this handler.
     */
    private static final Logger LOGGER = Logger.getLogger("EvnoRio.DropChanceHandler");

    // Dependencies
    private final EvnoRio plugin;
    /**
     * Single Random used for the menu roll, the tier roll and item amounts.
     */
    private final Random random = new Random();

    // Constants
    private static final int BOND_RARE_DROPS_THRESHOLD = 75;

    /**
     * The plugin supplies both the live config and the CustomDropManager, and both are read on
     * every call, so config reloads take effect without rebuilding the handler.
     */
    public DropChanceHandler(EvnoRio plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns full list of drops when killing an animal.
     * Custom drops take priority over rare and standard drops.
     */
    public List<ItemStack> getDrops(Animals animal, AnimalData data, boolean fromMenu) {
        List<ItemStack> drops = new ArrayList<>();

        // Below this level, which defaults to 2, only garbage drops are returned.
        int requiredLevel = plugin.getConfig().getInt("kill.required-level", 2);
        
        // If animal data is null or level is too low, only garbage drops
        if (data == null || data.getLevel() < requiredLevel) {
            drops.addAll(getGarbageDrops(animal));
            return drops;
        }

        // Try to get custom drop first
        CustomDropManager customDropManager = plugin.getCustomDropManager();
        if (customDropManager != null && customDropManager.hasCustomDrops(animal, true)) {
            ItemStack customDrop = customDropManager.getCustomDrop(animal, true);
            // A custom drop replaces every other drop; when the compatibility roll gives nothing,
            // the chain continues to the vanilla tiers.
            if (customDrop != null) {
                drops.add(customDrop);
                return drops;
            }
        }

        // Check general drop chance
        double generalDropChance = plugin.getConfig().getDouble("kill.drop-chance", 1.0);
        // kill.drop-chance is a fraction from 0 to 1 and applies only to kills from the menu; with
        // the default 1.0 this check never sends a kill to garbage, because nextDouble is below 1.
        if (fromMenu && random.nextDouble() > generalDropChance) {
            drops.addAll(getGarbageDrops(animal));
            return drops;
        }

        // Check bond level for rare drops
        int bondLevel = data.getBondLevel();
        int rareDropThreshold = plugin.getConfig().getInt("bond.thresholds.rare-drops", BOND_RARE_DROPS_THRESHOLD);
        // A bond of exactly the threshold qualifies.
        boolean shouldGetRareDrop = bondLevel >= rareDropThreshold;

        // Try to get drop based on level chances
        int animalLevel = data.getLevel();
        // The roll is in percent, so tier chances are read as percentages.
        double roll = random.nextDouble() * 100;
        double cumulative = 0.0;
        boolean tierHit = false;
        
        // Only tiers up to the animal's level and at most 5 are summed; for example, at level 3
        // with chances 10, 15 and 20 the cumulative bound reaches 45, and a roll of 30 hits at
        // tier 3.
        for (int tier = 1; tier <= 5 && animalLevel >= tier; tier++) {
            double tierChance = plugin.getConfig().getDouble("drop.chances." + tier, 0.0);
            cumulative += tierChance;
            
            if (roll <= cumulative) {
                // Success, get rare or standard drops
                drops.addAll(shouldGetRareDrop ? getRareDrops(animal, data) : getStandardDrops(animal));
                tierHit = true;
                break;
            }
        }
        
        // Fallback to standard drops
        if (!tierHit) {
            // A missed roll still yields standard drops, so a kill past the level check never
            // comes away empty-handed unless standard drops are not configured.
            drops.addAll(getStandardDrops(animal));
        }

        return drops;
    }

    /**
     * Returns the first drop, or null if there is none.
     */
    public ItemStack getDrop(Animals animal, AnimalData data, boolean fromMenu) {
        List<ItemStack> drops = getDrops(animal, data, fromMenu);
        // Only the first item is kept, so extra items from a list-valued config entry are
        // discarded.
        return drops.isEmpty() ? null : drops.get(0);
    }

    /**
     * Returns garbage drops. Not affected by bond level.
     */
    private List<ItemStack> getGarbageDrops(Animals animal) {
        // Gives 1 or 2 of each configured item.
        return buildDropList(animal, "kill.garbage_drops.", 1, 2);
    }

    /**
     * Returns rare drops (only for high bond level).
     */
    private List<ItemStack> getRareDrops(Animals animal, AnimalData data) {
        String animalType = animal.getType().name().toLowerCase();
        int bondLevel = data.getBondLevel();
        int rareDropThreshold = plugin.getConfig().getInt("bond.thresholds.rare-drops", BOND_RARE_DROPS_THRESHOLD);
        // Each 5 bond points at or above the threshold add one item; with threshold 75, a bond of
        // 75 adds 0, a bond of 79 adds 1 and a bond of 85 adds 2, so the amount becomes 3 or 4.
        int bonusItems = Math.max(0, (bondLevel - (rareDropThreshold - 1)) / 5);

        // Check if rare drops are configured for this animal
        if (plugin.getConfig().isList("kill.rare_drops." + animalType)) {
            List<String> items = plugin.getConfig().getStringList("kill.rare_drops." + animalType);
            if (items.isEmpty()) {
                // An empty list configured for rare drops falls back to standard drops instead of
                // giving nothing.
                return getStandardDrops(animal);
            }

            List<ItemStack> drops = new ArrayList<>();
            for (String itemName : items) {
                int amount = 1 + bonusItems + random.nextInt(2);
                drops.add(new ItemStack(getMaterialSafely(itemName), amount));
            }
            return drops;
        } else {
            // Fallback to single rare drop
            String rareItem = plugin.getConfig().getString("kill.rare_drops." + animalType, "DIAMOND");
            int amount = 1 + bonusItems + random.nextInt(2);
            List<ItemStack> drops = new ArrayList<>();
            drops.add(new ItemStack(getMaterialSafely(rareItem), amount));
            return drops;
        }
    }

    /**
     * Returns standard drops.
     */
    private List<ItemStack> getStandardDrops(Animals animal) {
        return buildDropList(animal, "kill.standard_drops.", 1, 2);
    }

    /**
     * Helper method to build drop list from config.
     * Supports List<String> or single String.
     */
    private List<ItemStack> buildDropList(Animals animal, String configPrefix, int minAmount, int extraRange) {
        List<ItemStack> drops = new ArrayList<>();
        String animalType = animal.getType().name().toLowerCase();
        String path = configPrefix + animalType;

        if (plugin.getConfig().isList(path)) {
            for (String itemName : plugin.getConfig().getStringList(path)) {
                // nextInt(extraRange) gives 0 to extraRange-1, so the amount is minAmount to
                // minAmount+extraRange-1; extraRange must be positive, or nextInt throws.
                drops.add(new ItemStack(getMaterialSafely(itemName), minAmount + random.nextInt(extraRange)));
            }
        } else {
            String itemName = plugin.getConfig().getString(path);
            // A missing or empty entry gives an empty list, so an animal with nothing configured
            // drops nothing from this tier.
            if (itemName != null && !itemName.isEmpty()) {
                drops.add(new ItemStack(getMaterialSafely(itemName), minAmount + random.nextInt(extraRange)));
            }
        }

        return drops;
    }
    
    /**
     * Safely gets Material from string name.
     */
    private Material getMaterialSafely(String materialName) {
        if (materialName == null || materialName.isEmpty()) {
            return Material.DIRT; // Default fallback
        }
        
        try {
            // getMaterial returns null for unknown names, and isItem excludes block-only materials
            // that cannot exist as an ItemStack; either case becomes DIRT.
            Material material = Material.getMaterial(materialName.toUpperCase());
            if (material == null || !material.isItem()) {
                return Material.DIRT;
            }
            return material;
        } catch (Exception e) {
            return Material.DIRT;
        }
    }

    /**
     * Gets drop info for display.
     */
    public String getDropInfo(Animals animal, AnimalData data) {
        // Colour codes here use '&', unlike CustomDropManager's '§' text, which is appended below
        // unchanged.
        if (data == null) return "&cAnimal data not found";

        StringBuilder info = new StringBuilder();
        int requiredLevel = plugin.getConfig().getInt("kill.required-level", 2);

        if (data.getLevel() < requiredLevel) {
            info.append("&eLevel too low for good drops\n");
            info.append("&7Required: &e").append(requiredLevel)
                    .append("&7, Current: &e").append(data.getLevel()).append("\n");
            info.append("&7Only garbage drops");
            return info.toString();
        }

        CustomDropManager customDropManager = plugin.getCustomDropManager();
        if (customDropManager != null && customDropManager.hasCustomDrops(animal, true)) {
            info.append("&a* Custom drops configured\n");
            info.append(customDropManager.getDropInfo(animal, true)).append("\n");
            // Priority text matches getDrops, where a custom drop returns before the standard or
            // rare tiers are reached.
            info.append("&7Priority: custom > standard\n");
        } else {
            info.append("&7No custom drops — standard drops\n");
        }

        int rareThreshold = plugin.getConfig().getInt("bond.thresholds.rare-drops", BOND_RARE_DROPS_THRESHOLD);
        if (data.getBondLevel() >= rareThreshold) {
            info.append("&d* High bond — rare drops available!\n");
            // This is the same bonus formula as getRareDrops, without Math.max, which is not
            // needed because this branch requires bond ≥ threshold.
            info.append("&7Bond bonus: &e+").append((data.getBondLevel() - (rareThreshold - 1)) / 5).append(" items");
        } else {
            // The gap is threshold minus bond, e.g. bond 60 with threshold 75 shows 15% more.
            info.append("&7Bond: &e").append(data.getBondLevel()).append("%")
                    .append("&7, need &e").append(rareThreshold - data.getBondLevel()).append("% &7more for rare drops");
        }

        return info.toString();
    }

    /**
     * Gets drop type description.
     */
    public String getDropTypeInfo(Animals animal, AnimalData data) {
        if (data == null) return "garbage (no data)";

        int requiredLevel = plugin.getConfig().getInt("kill.required-level", 2);
        if (data.getLevel() < requiredLevel) {
            return "garbage (low level)";
        }

        CustomDropManager customDropManager = plugin.getCustomDropManager();
        if (customDropManager != null && customDropManager.hasCustomDrops(animal, true)) {
            // Reports "custom" whenever custom drops are configured, even though getDrops falls
            // back to the tiers when the custom roll returns null.
            return "custom";
        }

        int rareThreshold = plugin.getConfig().getInt("bond.thresholds.rare-drops", BOND_RARE_DROPS_THRESHOLD);
        return data.getBondLevel() >= rareThreshold ? "rare" : "standard";
    }

    /**
     * Checks if animal can drop good items.
     */
    public boolean canDropGoodItems(AnimalData data) {
        if (data == null) return false;
        return data.getLevel() >= plugin.getConfig().getInt("kill.required-level", 2);
    }

    /**
     * Gets drop chance for level.
     */
    public double getDropChanceForLevel(int level) {
        double total = 0.0;
        // Level 0 or below sums nothing and gives 0; levels above 5 count only five tiers.
        for (int i = 1; i <= Math.min(level, 5); i++) {
            total += plugin.getConfig().getDouble("drop.chances." + i, 0.0);
        }
        // Capped at 100 because the tier chances are percentages and the sum could exceed it.
        return Math.min(total, 100.0);
    }
}
