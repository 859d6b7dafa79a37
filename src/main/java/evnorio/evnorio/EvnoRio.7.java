package evnorio.evnorio;
import evnorio.evnorio.api.event.AnimalFedEvent;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class EvnoRio extends JavaPlugin implements Listener {
  private static final Logger LOGGER = Logger.getLogger("EvnoRio");
  
  // Player data - stores which animals each player owns
  private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>();
  private final Map<UUID, Map<UUID, Long>> herdPulseCooldowns = new ConcurrentHashMap<>();
  private FileConfiguration config;
  
  // Statistics tracking
  private int totalParticlesSpawned = 0;
  private int totalSoundsPlayed = 0;
  
  private int hungerRestoreAmount;
  private int maxLevel;
  private int feedingsPerLevel;
  private boolean disableResourceCollection;
  private boolean enableParticles;
  private boolean debug;
  private boolean disableHungerSystem;
  private int bondFeedingGain;
  private int resMinBondToProduce;
  private boolean careSystemEnabled;
  private int favoriteFoodBonusHunger;
  private int favoriteFoodBonusBond;
  private double favoriteFoodBonusResourceChance;
  private boolean herdResonanceEnabled;
  private int herdResonanceRadius;
  private int herdTierOneAnimals;
  private int herdTierTwoAnimals;
  private int herdTierThreeAnimals;
  private int herdMinBond;
  private int herdMinHungerPercent;
  private double herdProductionBonusTierOne;
  private double herdProductionBonusTierTwo;
  private double herdProductionBonusTierThree;
  private double herdHungerProtectionTierOne;
  private double herdHungerProtectionTierTwo;
  private double herdHungerProtectionTierThree;
  private int herdCollectionBonusTierTwo;
  private int herdCollectionBonusTierThree;
  private boolean herdPulseEnabled;
  private int herdPulseCooldownSeconds;
  private int killRequiredLevel;
  private String killRequiredItem;
  private boolean entityDisplayEnabled;
  private boolean entityDisplayShowLevel;
  private boolean entityDisplayShowBond;
  private boolean entityDisplayBarEnabled;
  private int entityDisplayBarLength;
  private String entityDisplayBarHungerColor;
  private String entityDisplayBarFullColor;
  private String entityDisplayBarFilledSymbol;
  private String entityDisplayBarEmptySymbol;
  private boolean entityDisplayShowOnlyAfterRename;
  private int entityDisplayMinLevel;
  private boolean diseaseSystemEnabled;
  private boolean diseaseIndicatorEnabled;
  private boolean diseaseIndicatorForceVisible;
  private String diseaseIndicatorFormat;
  private Material cureItem;
  
  /** Represents the result of an animal kill attempt validation */
  private enum KillResult {
    SUCCESS, WRONG_TOOL, LEVEL_TOO_LOW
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
  
  private MiniTaskManager miniTaskManager;
  private PluginCompatibility compatibility;
  private AnimalRidingSystem animalRidingSystem;
  
  private HerdSnapshot getHerdSnapshot(Animals centerAnimal) {
    if (!herdResonanceEnabled || centerAnimal == null || !centerAnimal.isValid()) {
      return new HerdSnapshot(null, 0, 0, 0, 0.0, 0.0, 0);
    }

    UUID ownerId = resolveAnimalOwnerId(centerAnimal);
    if (ownerId == null) {
      return new HerdSnapshot(null, 0, 0, 0, 0.0, 0.0, 0);
    }

    Set<UUID> ownerAnimals = playerAnimals.getOrDefault(ownerId, Collections.emptySet());
    if (ownerAnimals.isEmpty()) {
      return new HerdSnapshot(ownerId, 0, 0, 0, 0.0, 0.0, 0);
    }

    double radiusSquared = herdResonanceRadius * herdResonanceRadius;
    int total = 0;
    int eligible = 0;

    for (UUID trackedId : ownerAnimals) {
      Entity entity = Bukkit.getEntity(trackedId);
      if (!(entity instanceof Animals)) {
        continue;
      }
      Animals nearbyAnimal = (Animals) entity;
      if (!nearbyAnimal.isValid() || !nearbyAnimal.getWorld().equals(centerAnimal.getWorld())) {
        continue;
      }
      if (nearbyAnimal.getLocation().distanceSquared(centerAnimal.getLocation()) > radiusSquared) {
        continue;
      }

      AnimalData nearbyData = getAnimalData(trackedId);
      if (nearbyData == null) {
        continue;
      }

      total++;
      if (nearbyData.getBondLevel() >= herdMinBond && getHungerPercent(nearbyData) >= herdMinHungerPercent) {
        eligible++;
      }
    }

    int tier = 0;
    double productionBonus = 0.0;
    double hungerProtectionChance = 0.0;
    int collectionBonusItems = 0;

    if (eligible >= herdTierThreeAnimals) {
      tier = 3;
      productionBonus = herdProductionBonusTierThree;
      hungerProtectionChance = herdHungerProtectionTierThree;
      collectionBonusItems = herdCollectionBonusTierThree;
    } else if (eligible >= herdTierTwoAnimals) {
      tier = 2;
      productionBonus = herdProductionBonusTierTwo;
      hungerProtectionChance = herdHungerProtectionTierTwo;
      collectionBonusItems = herdCollectionBonusTierTwo;
    } else if (eligible >= herdTierOneAnimals) {
      tier = 1;
      productionBonus = herdProductionBonusTierOne;
      hungerProtectionChance = herdHungerProtectionTierOne;
    }

    return new HerdSnapshot(ownerId, total, eligible, tier, productionBonus, hungerProtectionChance, collectionBonusItems);
  }

  private long getHerdPulseCooldownSeconds(UUID playerId, UUID animalId) {
    if (!herdPulseEnabled || herdPulseCooldownSeconds <= 0) {
      return 0L;
    }
    Map<UUID, Long> playerCooldowns = herdPulseCooldowns.get(playerId);
    if (playerCooldowns == null) {
      return 0L;
    }
    long lastUse = playerCooldowns.getOrDefault(animalId, 0L);
    long remaining = (herdPulseCooldownSeconds * 1000L) - (System.currentTimeMillis() - lastUse);
    return remaining > 0L ? Math.max(1L, (remaining + 999L) / 1000L) : 0L;
  }

  private void setHerdPulseCooldown(UUID playerId, UUID animalId) {
    herdPulseCooldowns
        .computeIfAbsent(playerId, key -> new ConcurrentHashMap<>())
        .put(animalId, System.currentTimeMillis());
  }

  private String getHerdStatusText(HerdSnapshot snapshot) {
    if (snapshot == null || !snapshot.isActive()) {
      return "Dormant";
    }
    return "Tier " + snapshot.tier + " (" + snapshot.eligibleAnimals + "/" + snapshot.totalAnimals + ")";
  }

  private String applyViewerPlaceholders(Player viewer, String text) {
    if (text == null || viewer == null) {
      return text;
    }
    if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
      return text;
    }
    try {
      return PlaceholderAPI.setPlaceholders(viewer, text);
    } catch (Exception e) {
      if (debug) {
        LOGGER.warning("Failed to parse PlaceholderAPI placeholders: " + e.getMessage());
      }
      return text;
    }
  }

  private String formatMaterialName(String rawName) {
    return rawName.toLowerCase(Locale.ROOT).replace('_', ' ');
  }
  
  private void handleSpCommand(Player player) {
    int requiredLevel = animalRidingSystem != null ? animalRidingSystem.getMinRidingLevel() : 6;
    int requiredHunger = animalRidingSystem != null ? animalRidingSystem.getMinHungerToRide() : 5;

    Animals closestAnimal = null;
    double closestDistanceSq = 25.0D;

    for (Entity entity : player.getNearbyEntities(5.0D, 5.0D, 5.0D)) {
      if (!(entity instanceof Animals)) {
        continue;
      }

      Animals animal = (Animals) entity;
      if (!isSupportedAnimal(animal) || isEntityTypeIgnored(animal.getType())) {
        continue;
      }

      double distanceSq = player.getLocation().distanceSquared(animal.getLocation());
      if (distanceSq >= closestDistanceSq) {
        continue;
      }

      AnimalData data = getAnimalData(animal.getUniqueId());
      if (data == null || data.getLevel() < requiredLevel) {
        continue;
      }

      closestAnimal = animal;
      closestDistanceSq = distanceSq;
    }

    if (closestAnimal == null) {
      player.sendMessage(getMessage(player, "no_rideable_animal_nearby"));
      return;
    }

    if (!closestAnimal.getPassengers().isEmpty()) {
      player.sendMessage(getMessage(player, "animal_already_ridden"));
      return;
    }

    AnimalData data = getAnimalData(closestAnimal.getUniqueId());
    if (!disableHungerSystem && data.getHunger() < requiredHunger) {
      player.sendMessage(getMessage(player, "animal_too_hungry"));
      return;
    }

    animalRidingSystem.startRidingCommand(player, closestAnimal, data);
  }
  
  /**
   * Update the display of an animal based on the configured display mode
   */
  public void updateHungerDisplay(Animals animal, AnimalData data) {
    if (animal == null || data == null) return;

    if (compatibility != null) {
      compatibility.syncModelState(animal, data, false);
    }
    
    // Only update display if entity is not ignored
    if (isEntityTypeIgnored(animal.getType())) {
      animal.setCustomNameVisible(false);
      return;
    }

    boolean showDiseaseIndicator = shouldShowDiseaseIndicator(data);
    
    // Check if entity should be displayed based on level requirements and rename requirement
    boolean shouldShow = false;
    if (data.getCustomName() != null) {
      // Always show if animal has a custom name
      shouldShow = true;
    } else if (entityDisplayMinLevel > 0 && data.getLevel() >= entityDisplayMinLevel) {
      // Show if level is high enough
      shouldShow = true;
    } else if (entityDisplayMinLevel == 0) {
      // No level requirement
      shouldShow = true;
    }

    if (entityDisplayShowOnlyAfterRename && data.getCustomName() == null) {
      shouldShow = false;
    }

    if (showDiseaseIndicator && diseaseIndicatorForceVisible) {
      shouldShow = true;
    }
    
    if (!shouldShow) {
      animal.setCustomNameVisible(false);
      animal.setCustomName(null);
      return;
    }
    
    // Check if custom entity display is enabled
    if (!entityDisplayEnabled) {
      // Use the animal's colored name when custom display is disabled
      String customName = data.getColoredName(animal.getType().name());
      if (showDiseaseIndicator) {
        customName = formatDiseaseIndicator(animal, data) + " " + customName;
      }

      if (customName != null && !customName.trim().isEmpty()) {
        animal.setCustomName(ColorUtils.colorize(customName));
        animal.setCustomNameVisible(true);
      } else {
        animal.setCustomNameVisible(false);
      }
      return;
    }
    
    // Custom entity display is enabled - build custom display
    String animalTypeKey = getAnimalTypeKey(animal);
    String defaultDisplayName = config.getString("animals." + animalTypeKey + ".display_name", 
        animalTypeKey);
    String currentName = (data.getCustomName() != null) ? data.getCustomName() : defaultDisplayName;
    
    String displayFormat = config.getString("entity_display.format", "{name} {level} {bond} {bar}");
    
    // Build level display
    String levelPart = entityDisplayShowLevel ? " [Lvl " + data.getLevel() + "]" : "";
    
    // Build bond display  
    String bondPart = entityDisplayShowBond ? " [" + data.getBondLevel() + "%]" : "";
    
    // Build hunger bar
    String barPart = entityDisplayBarEnabled ? " " + buildStableHungerBar(data) : "";
    
    // Replace format placeholders
    String displayText = displayFormat
        .replace("{name}", currentName)
        .replace("{level}", levelPart)
        .replace("{bond}", bondPart)
        .replace("{disease}", showDiseaseIndicator ? formatDiseaseIndicator(animal, data) : "")
        .replace("{bar}", barPart)
        .trim();

    if (showDiseaseIndicator && !displayFormat.contains("{disease}")) {
      displayText = (formatDiseaseIndicator(animal, data) + " " + displayText).trim();
    }
    
    // Apply the custom display
    animal.setCustomName(ColorUtils.colorize(displayText));
    animal.setCustomNameVisible(true);
  }

  private boolean shouldShowDiseaseIndicator(AnimalData data) {
    return diseaseSystemEnabled && diseaseIndicatorEnabled && data != null && data.isSick();
  }

  private String formatDiseaseIndicator(Animals animal, AnimalData data) {
    String animalName = animal != null ? getAnimalTypeDisplayName(animal.getType()) : "";
    return diseaseIndicatorFormat
        .replace("{animal}", animalName)
        .replace("{thirst}", data != null ? String.valueOf(data.getThirst()) : "0")
        .replace("{max_thirst}", data != null ? String.valueOf(data.getMaxThirst()) : "0")
        .replace("{cure_item}", formatMaterialName(cureItem));
  }
  
  private String buildHungerBar(AnimalData data) {
    double hungerPercent = (double) data.getHunger() / data.getMaxHunger();
    int filledBars = (int) (entityDisplayBarLength * hungerPercent);
    
    String barColor = hungerPercent < 0.4 ? entityDisplayBarHungerColor : entityDisplayBarFullColor;
    StringBuilder bar = new StringBuilder();
    bar.append("&7[");
    
    // Filled portion
    bar.append(barColor);
    for (int i = 0; i < filledBars; i++) {
      bar.append("█");
    }
    
    // Empty portion
    bar.append("&7");
    for (int i = filledBars; i < entityDisplayBarLength; i++) {
      bar.append("░");
    }
    
    bar.append("&7]");
    return bar.toString();
  }

  private String buildStableHungerBar(AnimalData data) {
    double hungerPercent = (double) data.getHunger() / Math.max(1, data.getMaxHunger());
    int filledBars = (int) (entityDisplayBarLength * hungerPercent);

    String barColor = hungerPercent < 0.4 ? entityDisplayBarHungerColor : entityDisplayBarFullColor;
    StringBuilder bar = new StringBuilder("&7[");

    bar.append(barColor);
    for (int i = 0; i < filledBars; i++) {
      bar.append(entityDisplayBarFilledSymbol);
    }

    bar.append("&7");
    for (int i = filledBars; i < entityDisplayBarLength; i++) {
      bar.append(entityDisplayBarEmptySymbol);
    }

    bar.append("&7]");
    return bar.toString();
  }
  
  /**
   * Get food value from configuration
   * 
   * @param foodType The material type of the food item
   * @param animalType The config key of the animal type
   * @return The hunger points restored by this food
   */
  private int getFoodValue(Material foodType, String animalType) {
    String configPath = "animals." + animalType + ".food_values." + foodType.name();
    if (config.contains(configPath)) {
      return config.getInt(configPath);
    }

    return switch (foodType) {
      case WHEAT -> config.getInt("food-values.wheat", 1);
      case CARROT -> config.getInt("food-values.carrot", 2);
      case POTATO -> config.getInt("food-values.potato", 2);
      case BEETROOT -> config.getInt("food-values.beetroot", 1);
      case APPLE -> config.getInt("food-values.apple", 2);
      case GOLDEN_CARROT -> config.getInt("food-values.golden_carrot", 3);
      case HAY_BLOCK -> config.getInt("food-values.hay_block", 5);
      default -> hungerRestoreAmount; // Default from config
    };
  }

  private FeedingOutcome applyFeeding(Player player, Animals animal, UUID animalId, AnimalData data, ItemStack item) {
    String animalType = getAnimalTypeKey(animal);
    int hungerRestore = getFoodValue(item.getType(), animalType);
    int bondGain = bondFeedingGain;
    boolean favoriteFood = careSystemEnabled && isFavoriteFood(animal, item.getType());

    if (favoriteFood) {
      hungerRestore += Math.max(0, favoriteFoodBonusHunger);
      bondGain += Math.max(0, favoriteFoodBonusBond);
    }

    AnimalFedEvent fedEvent = new AnimalFedEvent(animal, hungerRestore);
    Bukkit.getPluginManager().callEvent(fedEvent);
    if (fedEvent.isCancelled()) {
      return new FeedingOutcome(0, 0, favoriteFood, false, false);
    }

    int oldHunger = data.getHunger();
    int newHunger = Math.min(oldHunger + hungerRestore, data.getMaxHunger());
    if (!fireHungerUpdateEvent(animal, data, oldHunger, newHunger)) {
      return new FeedingOutcome(0, 0, favoriteFood, false, false);
    }

    item.setAmount(item.getAmount() - 1);

    data.setHunger(newHunger);
    data.setFeedCount(data.getFeedCount() + 1);
    data.setBondLevel(Math.min(data.getBondLevel() + bondGain, 100));
    addAnimalToPlayer(player, animalId, animal.getType());

    checkForBreeding(player, animal, animalId, data);

    boolean leveledUp = false;
    if (data.getFeedCount() >= (feedingsPerLevel * data.getLevel()) && data.getLevel() < maxLevel) {
      levelUpAnimal(player, animal, data, animalId);
      leveledUp = true;
    }

    boolean bonusResource = false;
    if (favoriteFood
        && !disableResourceCollection
        && favoriteFoodBonusResourceChance > 0.0D
        && data.getBondLevel() >= resMinBondToProduce
        && ThreadLocalRandom.current().nextDouble(100.0D) < favoriteFoodBonusResourceChance) {
      bonusResource = addResourceToAnimal(animal, data, 1);
    }

    updateHungerDisplay(animal, data);
    updateLegacyQuestProgress(player, animal, data);
    if (miniTaskManager != null) {
      miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.FEED_ANIMAL, animal.getType(), 1.0D);
      if (favoriteFood) {
        miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.FEED_FAVORITE, animal.getType(), 1.0D);
      }
    }

    if (favoriteFood) {
      playFavoriteFoodEffects(animal);
    } else {
      playFeedingEffects(animal);
    }
    saveAnimalData(animalId);
    return new FeedingOutcome(hungerRestore, bondGain, favoriteFood, bonusResource, leveledUp);
  }

  private void sendFeedingOutcomeMessages(Player player, Animals animal, AnimalData data, FeedingOutcome outcome, boolean fromGui) {
    String messageKey = fromGui ? "gui_fed_animal" : "fed_animal";
    player.sendMessage(getMessage(player, messageKey)
        .replace("{animal}", getAnimalDisplayName(animal))
        .replace("{hunger}", String.valueOf(data.getHunger()))
        .replace("{max_hunger}", String.valueOf(data.getMaxHunger()))
        .replace("{bond}", String.valueOf(data.getBondLevel()))
        .replace("{food_value}", String.valueOf(outcome.hungerRestored))
        .replace("{favorite_food}", getFavoriteFoodName(animal)));

    if (outcome.favoriteFood) {
      player.sendMessage(getMessage(player, "favorite_food_bonus")
          .replace("{animal}", getAnimalDisplayName(animal))
          .replace("{favorite_food}", getFavoriteFoodName(animal))
          .replace("{hunger_bonus}", String.valueOf(Math.max(0, favoriteFoodBonusHunger)))
          .replace("{bond_bonus}", String.valueOf(Math.max(0, favoriteFoodBonusBond))));
    }

    if (outcome.bonusResource) {
      player.sendMessage(getMessage(player, "favorite_food_resource_bonus")
          .replace("{animal}", getAnimalDisplayName(animal)));
    }

    if (outcome.leveledUp) {
      player.sendMessage(getMessage(player, "level_up")
          .replace("{level}", String.valueOf(data.getLevel())));
    }
  }

  private void playFavoriteFoodEffects(Animals animal) {
    playFeedingEffects(animal);
    animal.getWorld().playSound(animal.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.4f);
    totalSoundsPlayed++;

    if (enableParticles) {
      animal.getWorld().spawnParticle(
          Particle.VILLAGER_HAPPY,
          animal.getLocation().add(0, 1.1, 0),
          8,
          0.25, 0.25, 0.25,
          0.01
      );
      totalParticlesSpawned++;
    }
  }
  
  /**
   * Validate if player can kill an animal based on level and tool requirements
   * 
   * @param player The player attempting to kill the animal
   * @param data The animal data for the animal being killed
   * @param fromGUI True if the kill action originates from the GUI system
   * @return KillResult indicating success or the reason for failure
   */
  private KillResult validateKillAttempt(Player player, AnimalData data, boolean fromGUI) {
    // Check level requirement
    if (data.getLevel() < killRequiredLevel) {
      return KillResult.LEVEL_TOO_LOW;
    }
    
    // GUI actions don't require tool validation
    if (fromGUI) {
      return KillResult.SUCCESS;
    }
    
    // Check required item for direct attacks (non-GUI)
    if (killRequiredItem != null && !killRequiredItem.isEmpty()) {
      ItemStack heldItem = player.getInventory().getItemInMainHand();
      
      // Check if player is holding any item
      if (heldItem == null || heldItem.getType() == Material.AIR) {
        return KillResult.WRONG_TOOL;
      }
      
      // Check if held item matches requirement
      boolean hasRequiredTool = heldItem.getType().name().equalsIgnoreCase(killRequiredItem);
      if (!hasRequiredTool) {
        return KillResult.WRONG_TOOL;
      }
    }
    
    return KillResult.SUCCESS;
  }
  
}
