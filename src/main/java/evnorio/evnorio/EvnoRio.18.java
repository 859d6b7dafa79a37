package evnorio.evnorio;

import java.util.List;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;

public class EvnoRio extends JavaPlugin implements Listener {

    private FileConfiguration config;

    // Page 2 Items
    private static class SecondPageItemConfig {
        final Material material;
        final int customModelData;
        final String display;
        final List<String> lore;
        final List<String> lorePremiumEnabled;
        final List<String> lorePremiumLocked;
        final boolean addGlowWhenPremium;

        SecondPageItemConfig(FileConfiguration config, String itemKey) {
            String path = "gui_second_page.items." + itemKey;
            String materialName = config.getString(path + ".material", "STONE");
            Material resolvedMaterial = Material.matchMaterial(materialName);
            this.material = resolvedMaterial != null ? resolvedMaterial : Material.STONE;
            this.customModelData = config.getInt(path + ".customModelData", 0);
            this.display = config.getString(path + ".display", itemKey);
            this.lore = config.getStringList(path + ".lore");
            this.lorePremiumEnabled = config.getStringList(path + ".lore_premium_enabled");
            this.lorePremiumLocked = config.getStringList(path + ".lore_premium_locked");
            this.addGlowWhenPremium = config.getBoolean(path + ".add_glow_when_premium", false);
        }
    }

    private enum KillResult {
        SUCCESS, WRONG_TOOL, LEVEL_TOO_LOW
    }
    
    private static class KillConfirmationHolder implements InventoryHolder {
        final UUID animalId;
        KillConfirmationHolder(UUID animalId) { this.animalId = animalId; }
        @Override public Inventory getInventory() { return null; }
    }

    private static final class HerdSnapshot {
        final UUID ownerId;
        final int totalAnimals;
        final int eligibleAnimals;
        final int tier;
        final double productionBonus;
        final double hungerProtectionChance;
        final int collectionBonusItems;

        private HerdSnapshot(UUID ownerId, int totalAnimals, int eligibleAnimals, int tier, double productionBonus,
                             double hungerProtectionChance, int collectionBonusItems) {
            this.ownerId = ownerId;
            this.totalAnimals = totalAnimals;
            this.eligibleAnimals = eligibleAnimals;
            this.tier = tier;
            this.productionBonus = productionBonus;
            this.hungerProtectionChance = hungerProtectionChance;
            this.collectionBonusItems = collectionBonusItems;
        }

        boolean isActive() {
            return tier > 0 && eligibleAnimals > 0;
        }
    }

    private static class GUIItemConfig {
        final Material material;
        final String display;
        final List<String> lore;
        final int customModelData;
        final int positionSmall, positionMedium, positionLarge;
        final boolean showProgress, showBondBar, showBondEffects, showNextThreshold, showLevelTip;

        GUIItemConfig(FileConfiguration config, String itemKey) {
            String path = "gui.items." + itemKey;
            Material resolvedMaterial = Material.matchMaterial(config.getString(path + ".material", "STONE"));
            this.material = resolvedMaterial != null ? resolvedMaterial : Material.STONE;
            this.display = config.getString(path + ".display", itemKey);
            this.lore = config.getStringList(path + ".lore");
            this.customModelData = config.getInt(path + ".customModelData", 0);
            this.positionSmall = config.getInt(path + ".positions.small", -1);
            this.positionMedium = config.getInt(path + ".positions.medium", -1);
            this.positionLarge = config.getInt(path + ".positions.large", -1);
            this.showProgress = config.getBoolean(path + ".show_progress", true);
            this.showBondBar = config.getBoolean(path + ".show_bond_bar", true);
            this.showBondEffects = config.getBoolean(path + ".show_bond_effects", true);
            this.showNextThreshold = config.getBoolean(path + ".show_next_threshold", true);
            this.showLevelTip = config.getBoolean(path + ".show_level_tip", true);
        }
    }

    private enum GUIAction {
        FEED, KILL, UPGRADE, COLLECT, RENAME, INFO, NAME_COLOR, UNKNOWN, PAGE2,
        GENETICS, COMFORT
    }

    private static class FeedingOutcome {
        final int hungerRestored;
        final int bondGained;
        final boolean favoriteFood;
        final boolean bonusResource;
        final boolean leveledUp;

        FeedingOutcome(int hungerRestored, int bondGained, boolean favoriteFood, boolean bonusResource, boolean leveledUp) {
            this.hungerRestored = hungerRestored;
            this.bondGained = bondGained;
            this.favoriteFood = favoriteFood;
            this.bonusResource = bonusResource;
            this.leveledUp = leveledUp;
        }
    }

    private enum CareState {
        STARVING, HUNGRY, READY, HAPPY, STABLE
    }

}
