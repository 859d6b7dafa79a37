package evnorio.evnorio;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class EvnoRio extends JavaPlugin implements Listener {

    private FileConfiguration config;
    private int totalParticlesSpawned = 0;
    private int totalSoundsPlayed = 0;

    private static final class HerdSnapshot {
        final UUID ownerId;
        final int totalAnimals;
        final int eligibleAnimals;
        final int tier;
        final double productionBonus;
        final double hungerProtectionChance;
        final int collectionBonusItems;

        private HerdSnapshot(UUID ownerId, int totalAnimals, int eligibleAnimals, int tier, double productionBonus, double hungerProtectionChance, int collectionBonusItems) {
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

    private int hungerRestoreAmount;
    private int maxLevel;
    private int feedingsPerLevel;
    private int upgradeCost;
    private boolean enableParticles;
    private Material upgradeItem;
    private int bondUpgradeGain;
    private int bondFeedingGain;

    private int resMinBondToProduce;
    private int resRareItemBond;
    private int killRequiredLevel;
    private boolean guiBondParticlesEnabled;
    private Material cureItem;

    private AnimalHomeManager animalHomeManager;

    public String processEnhancedPlaceholders(String text, Animals animal, AnimalData data) {
        if (text == null) return "";

        String ownerName = getOwnerName(animal);
        String animalType = getAnimalTypeKey(animal);
        String displayName = config.getString("animals." + animalType + ".display_name", animalType);
        List<String> feedItemsList = config.getStringList("animals." + animalType + ".feed_items");
        String feedItemsStr = feedItemsList.isEmpty() ? "none"
                : feedItemsList.stream()
                .map(item -> item.toLowerCase().replace("_", " "))
                .collect(Collectors.joining(", "));

        List<String> resourceItemsList = config.getStringList("animals." + animalType + ".resource_items");
        String resourceType = "none";
        if (!resourceItemsList.isEmpty()) {
            // Show rare item if bond is high enough
            int index = (data.getBondLevel() >= resRareItemBond && resourceItemsList.size() > 1) ? 1 : 0;
            resourceType = resourceItemsList.get(index).toLowerCase().replace("_", " ");
        }

        int nextThreshold = getNextBondThreshold(data.getBondLevel());
        String bondEffects = getBondEffects(data.getBondLevel());
        double hungerPercent = data.getMaxHunger() > 0 ? ((double) data.getHunger() / data.getMaxHunger()) * 100 : 0;
        String hungerStatus = getHungerStatus(data.getHunger(), data.getMaxHunger());
        String customName = data.getCustomName() != null ? data.getCustomName() : displayName;
        int requiredFeeds = Math.max(1, feedingsPerLevel * data.getLevel());
        double bondMultiplier = 1.0 + (data.getBondLevel() / 100.0);
        double productionRate = getProductionChance(animal, data) * 100;
        String dropQuality = getDropQuality(data.getLevel());
        String favoriteFood = getFavoriteFoodName(animal);
        String careStatus = getCareStatusLabel(data);
        String careIcon = getCareStatusIcon(data);
        String careTip = getCareTip(animal, data);
        String favoriteBonus = getFavoriteFoodBonusSummary();
        HerdSnapshot herdSnapshot = getHerdSnapshot(animal);

        String homeStatus = "N/A";
        String homeRadius = "N/A";
        String homeCenter = "N/A";
        String defaultRadius = "N/A";

        if (animalHomeManager != null) {
            AnimalHomeManager.HomeData homeData = animalHomeManager.getHomeData(animal.getUniqueId());
            if (homeData != null) {
                homeStatus = "&aSet";
                homeRadius = String.valueOf(homeData.getRadius());
                Location center = homeData.getCenter();
                homeCenter = String.format("X: %.0f, Y: %.0f, Z: %.0f", center.getX(), center.getY(), center.getZ());
            } else {
                homeStatus = "&cNot set";
                homeRadius = "0";
                homeCenter = "---";
            }
            defaultRadius = String.valueOf(animalHomeManager.getDefaultRadius());
        }

        return ColorUtils.colorize(text
                .replace("{animal_name}", displayName)
                .replace("{owner_name}", ownerName)
                .replace("{hunger}", String.valueOf(data.getHunger()))
                .replace("{maxhunger}", String.valueOf(data.getMaxHunger()))
                .replace("{hunger_percent}", String.format("%.0f", hungerPercent))
                .replace("{hunger_status}", hungerStatus)
                .replace("{thirst}", String.valueOf(data.getThirst()))
                .replace("{max_thirst}", String.valueOf(data.getMaxThirst()))
                .replace("{sickness_status}",
                        data.isSick() ? getMessage(null, "status_sick") : getMessage(null, "status_healthy"))
                .replace("{cure_item}", formatMaterialName(cureItem))
                .replace("{level}", String.valueOf(data.getLevel()))
                .replace("{max_level}", String.valueOf(maxLevel))
                .replace("{bond}", String.valueOf(data.getBondLevel()))
                .replace("{feed_count}", String.valueOf(data.getFeedCount()))
                .replace("{required_feeds}", String.valueOf(requiredFeeds))
                .replace("{resources}", String.valueOf(data.getResourceCount()))
                .replace("{resource_limit}", formatResourceLimit(getResourceLimit(animal)))
                .replace("{resource_space}", formatResourceSpace(getRemainingResourceCapacity(animal, data)))
                .replace("{resource_type}", resourceType)
                .replace("{feed_items}", feedItemsStr)
                .replace("{hunger_restore}", String.valueOf(hungerRestoreAmount))
                .replace("{bond_gain}", String.valueOf(bondFeedingGain))
                .replace("{bond_multiplier}", String.format("%.2f", bondMultiplier))
                .replace("{production_rate}", String.format("%.2f%%", productionRate))
                .replace("{name}", customName)
                .replace("{nextlevel}", String.valueOf(data.getLevel() + 1))
                .replace("{upgrade_cost}", String.valueOf(upgradeCost))
                .replace("{upgrade_item}", upgradeItem.name().toLowerCase().replace("_", " "))
                .replace("{min_kill_level}", String.valueOf(killRequiredLevel))
                .replace("{drop_quality}", dropQuality)
                .replace("{next_threshold}", String.valueOf(nextThreshold))
                .replace("{bond_effects}", bondEffects)
                .replace("{upgrade_bond_gain}", String.valueOf(bondUpgradeGain))
                .replace("{resource_threshold}", String.valueOf(resMinBondToProduce) + "%")
                .replace("{favorite_food}", favoriteFood)
                .replace("{care_status}", careStatus)
                .replace("{care_icon}", careIcon)
                .replace("{care_tip}", careTip)
                .replace("{favorite_bonus}", favoriteBonus)
                .replace("{herd_tier}", String.valueOf(herdSnapshot.tier))
                .replace("{herd_total}", String.valueOf(herdSnapshot.totalAnimals))
                .replace("{herd_eligible}", String.valueOf(herdSnapshot.eligibleAnimals))
                .replace("{herd_bonus}", String.format(Locale.US, "%.0f%%", herdSnapshot.productionBonus * 100))
                .replace("{herd_status}", getHerdStatusText(herdSnapshot))
                .replace("{status}", homeStatus)
                .replace("{radius}", homeRadius)
                .replace("{center}", homeCenter)
                .replace("{default_radius}", defaultRadius));
    }

    private void addSpecialDecorations(Inventory gui, String layoutType, AnimalData data) {
        Material decorMaterial;
        String decorKey;

        if (data.getBondLevel() >= resRareItemBond) {
            decorMaterial = Material.GOLD_BLOCK;
            decorKey = "decoration_gold";
        } else if (data.getBondLevel() >= resMinBondToProduce) {
            decorMaterial = Material.IRON_BLOCK;
            decorKey = "decoration_silver";
        } else if (data.getBondLevel() >= 25) {
            decorMaterial = Material.COPPER_BLOCK;
            decorKey = "decoration_bronze";
        } else {
            decorMaterial = Material.COBBLESTONE;
            decorKey = "decoration_base";
        }

        int[] cornerSlots = getCornerSlots(layoutType);
        for (int slot : cornerSlots) {
            if (slot < gui.getSize()) {
                ItemStack decorItem = new ItemStack(decorMaterial);
                ItemMeta meta = decorItem.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(getMessage(null, decorKey));
                    meta.setLore(Arrays.asList(
                            getMessage(null, "decoration_bond_level")
                                    .replace("{bond}", String.valueOf(data.getBondLevel())),
                            getMessage(null, "decoration_bond_status")
                                    .replace("{status}", getBondStatus(data.getBondLevel()))));
                    meta.getPersistentDataContainer().set(new NamespacedKey(this, "non_pickup"),
                            PersistentDataType.BYTE,
                            (byte) 1);
                    decorItem.setItemMeta(meta);
                }
                gui.setItem(slot, decorItem);
            }
        }
    }

    private void playFeedingEffects(Animals animal) {
        if (enableParticles && guiBondParticlesEnabled) {
            animal.getWorld().spawnParticle(Particle.HEART,
                    animal.getLocation().add(0, 1, 0), 5);
            totalParticlesSpawned++;
        }
        animal.getWorld().playSound(animal.getLocation(),
                Sound.ENTITY_PLAYER_BURP, 1.0f, 1.0f);
        totalSoundsPlayed++;
    }
}
