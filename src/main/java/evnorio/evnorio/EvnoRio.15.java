package evnorio.evnorio;
import evnorio.evnorio.api.quest.QuestManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityEnterBlockEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class EvnoRio extends JavaPlugin implements Listener {

    // ==================== CORE DATA ====================
    private PluginCompatibility compatibility;
    private DropChanceHandler dropHandler;
    private MiniTaskManager miniTaskManager;
    private static final Logger LOGGER = Logger.getLogger("EvnoRio");

    // ==================== ANIMAL DATA MANAGEMENT ====================
    private final Map<UUID, AnimalData> animalDataCache = new ConcurrentHashMap<>();
    private final Map<Integer, UUID> animalIdMap = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> animalUuidToIdMap = new ConcurrentHashMap<>();
    private final Map<UUID, Long> breedingCooldowns = new ConcurrentHashMap<>();
    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();
    private final Map<EntityType, Integer> maxAnimalsPerType = new HashMap<>();
    private final Random random = new Random();

    private FileConfiguration config;

    private int nextAnimalId;

    private int totalAnimalBirths = 0;

    // ==================== CONFIGURATION ====================
    private int maxHungerCap;
    private int maxLevel;
    private int upgradeCost;
    private boolean enableParticles;
    private boolean debug;
    private Material upgradeItem;
    private int maxAnimalsPerPlayer;
    private int bondUpgradeGain;

    // ==================== RESOURCE COLLECTION ====================
    private int resMinBondToProduce;

    // ==================== KILL MECHANIC ====================
    private int killRequiredLevel;

    // ==================== GUI SETTINGS ====================
    private boolean guiLevelUpEffectEnabled;

    private enum KillResult {
        SUCCESS,
        WRONG_TOOL,
        LEVEL_TOO_LOW
    }

    private static class KillConfirmationHolder implements InventoryHolder {
        final UUID animalId;

        KillConfirmationHolder(UUID animalId) {
            this.animalId = animalId;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }


    /**
     * Levels up an animal to the next level.
     *
     * @param player the player leveling up the animal
     * @param animal the animal entity
     * @param data   the animal's data
     * @param animalId the animal's UUID
     */
    public void levelUpAnimal(Player player, Animals animal, AnimalData data,
                                      UUID animalId) {
        int oldLevel = data.getLevel();
        int newLevel = oldLevel + 1;

        if (!fireLevelUpEvent(animal, oldLevel, newLevel)) {
            return;
        }

        // Level up
        data.setLevel(data.getLevel() + 1);
        data.setMaxHunger(Math.min(data.getMaxHunger() + 2, maxHungerCap));
        data.setFeedCount(0);

        // Assign ID if newly eligible for resources
        if (data.getLevel() >= 2 && !animalUuidToIdMap.containsKey(animalId)) {
            int assignedId = nextAnimalId++;
            animalIdMap.put(assignedId, animalId);
            animalUuidToIdMap.put(animalId, assignedId);
        }

        // Effects
        if (enableParticles && guiLevelUpEffectEnabled) {
            animal.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, animal.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5, 0);
            animal.getWorld().playSound(animal.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        }

        // Save
        saveAnimalData(animalId);
    }


    /**
     * Upgrades the animal: consumes items, resets feed count, and levels up the animal.
     *
     * @param player   the player upgrading the animal
     * @param animal   the animal entity being upgraded
     * @param animalId the UUID of the animal
     * @param data     the animal's data to be updated
     */
    private void upgradeAnimal(Player player, Animals animal,
                               UUID animalId, AnimalData data) {
        // Check upgrade cost
        ItemStack costItem = new ItemStack(upgradeItem, upgradeCost);
        if (!player.getInventory().containsAtLeast(costItem, upgradeCost)) {
            player.sendMessage(getMessage(player, "not_enough_resources")
                    .replace("{cost}", String.valueOf(upgradeCost))
                    .replace("{upgrade_item}", upgradeItem.name().toLowerCase().replace("_", " ")));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }

        // Check max level
        if (data.getLevel() >= maxLevel) {
            player.sendMessage(getMessage(player, "animal_already_max_level")
                    .replace("{animal}", getAnimalDisplayName(animal)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }

        // Check limit per type
        if (!canPlayerBondAnimalByType(player, animalId, animal.getType())) {
            int maxForType = maxAnimalsPerType.getOrDefault(animal.getType(), maxAnimalsPerPlayer);
            player.sendMessage(getMessage(player, "limit_reached_by_type")
                    .replace("{type}", animal.getType().name())
                    .replace("{limit}", String.valueOf(maxForType)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }

        // Store old values for display
        int oldLevel = data.getLevel();
        int oldBond = data.getBondLevel();
        int oldMaxHunger = data.getMaxHunger();

        // Check event
        int newLevel = oldLevel + 1;
        if (!fireLevelUpEvent(animal, oldLevel, newLevel)) {
            // Cancel if event is canceled
            player.sendMessage(getMessage(player, "action_cancelled_by_hook"));
            return;
        }

        // Consume items
        player.getInventory().removeItem(costItem);

        // Apply upgrade
        data.setLevel(data.getLevel() + 1);
        data.setMaxHunger(Math.min(data.getMaxHunger() + 2, maxHungerCap));
        data.setBondLevel(Math.min(data.getBondLevel() + bondUpgradeGain, 100));
        data.setFeedCount(0);
        addAnimalToPlayer(player, animalId, animal.getType());
        updateLegacyQuestProgress(player, animal, data);
        if (miniTaskManager != null) {
            miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.UPGRADE_ANIMAL, animal.getType(), 1.0);
        }

        // Assign ID if eligible for resources
        if (data.getLevel() >= 2 && !animalUuidToIdMap.containsKey(animalId)) {
            int assignedId = nextAnimalId++;
            animalIdMap.put(assignedId, animalId);
            animalUuidToIdMap.put(animalId, assignedId);
        }

        // Update visuals and persistence
        updateHungerDisplay(animal, data);
        saveAnimalData(animalId);

        // Send messages with values
        player.sendMessage(getMessage(player, "animal_upgraded").replace("{level}", String.valueOf(data.getLevel())).replace("{animal}", getAnimalDisplayName(animal)));
        player.sendMessage(getMessage(player, "upgrade_level_change")
                .replace("{old_level}", String.valueOf(oldLevel))
                .replace("{new_level}", String.valueOf(data.getLevel())));
        player.sendMessage(getMessage(player, "upgrade_max_hunger_change")
                .replace("{old_max_hunger}", String.valueOf(oldMaxHunger))
                .replace("{new_max_hunger}", String.valueOf(data.getMaxHunger())));
        player.sendMessage(getMessage(player, "upgrade_bond_change")
                .replace("{old_bond}", String.valueOf(oldBond))
                .replace("{new_bond}", String.valueOf(data.getBondLevel())));
        player.playSound(animal.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.2f);

        // Particles
        if (enableParticles && guiLevelUpEffectEnabled) {
            animal.getWorld().spawnParticle(Particle.ENCHANTMENT_TABLE, animal.getLocation().add(0, 1, 0), 20, 0.7, 0.7, 0.7, 0.1);
            animal.getWorld().spawnParticle(Particle.FIREWORKS_SPARK, animal.getLocation().add(0, 1, 0), 15, 0.5, 0.5, 0.5, 0.05);
        }

        // Refresh GUI with effect
        refreshGUI(player, animal);
    }
    /**
     * Saves the data of a previously interacted bee immediately when the bee enters a vehicle.
     */
    @EventHandler
    public void onVehicleEnterForBee(VehicleEnterEvent event) {
        Entity entered = event.getEntered();
        if (!(entered instanceof Bee)) return;

        Bee bee = (Bee) entered;
        UUID beeId = bee.getUniqueId();
        if (interactedAnimals.contains(beeId)) {
            AnimalData data = animalDataCache.get(beeId);
            if (data != null) {
                saveAnimalData(beeId);
                if (debug) LOGGER.info("Saved bee data: " + beeId);
            }
        }
    }

    /**
     * Saves the data of a previously interacted bee when it enters a block (e.g., a hive).
     */
    @EventHandler
    public void onBeeEnterHive(EntityEnterBlockEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Bee)) return;

        Bee bee = (Bee) entity;
        UUID beeId = bee.getUniqueId();
        if (interactedAnimals.contains(beeId)) {
            AnimalData data = animalDataCache.get(beeId);
            if (data != null) {
                saveAnimalData(beeId);
                if (debug) LOGGER.info("Saved bee data before entering block: " + beeId);
            }
        }
    }

    /**
     * Kills the animal: drops its items on success, plays effects and removes the animal and its data.
     *
     * @param player   the player killing the animal
     * @param animal   the animal entity to kill
     * @param animalId the UUID of the animal
     * @param data     the animal's data
     */
    private void handleAnimalKill(Player player, Animals animal,
                                  UUID animalId, AnimalData data) {
        KillResult killResult = validateKillAttempt(player, data, true);
        sendKillMessage(player, killResult);
        if (killResult == KillResult.SUCCESS) {
            List<ItemStack> drops = dropHandler.getDrops(animal, data, true);
            for (ItemStack drop : drops) {
                if (drop == null) {
                    continue;
                }
                animal.getWorld().dropItemNaturally(animal.getLocation(), drop);
            }
        }

        playKillEffects(player, animal);
        removeAnimalData(animalId);
        animal.remove();
        saveAnimalData(animalId);
        player.closeInventory();
    }

    private void openKillConfirmationGUI(Player player, Animals animal, AnimalData data) {
        Inventory inventory = Bukkit.createInventory(
                new KillConfirmationHolder(animal.getUniqueId()),
                27,
                ColorUtils.colorize(getMessage(player, "kill_confirmation_title")));

        ItemStack filler = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta fillerMeta = filler.getItemMeta();
        if (fillerMeta != null) {
            fillerMeta.setDisplayName(" ");
            filler.setItemMeta(fillerMeta);
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }

        inventory.setItem(11, createKillConfirmButton(
                Material.RED_STAINED_GLASS,
                getMessage(player, "kill_confirmation_confirm"),
                List.of(
                        "&#F08080This will permanently remove the animal.",
                        "&#808080Drops will be handled by the configured kill system.",
                        "&#FFD700Click again only if you are sure."
                )));
        inventory.setItem(15, createKillConfirmButton(
                Material.LIME_STAINED_GLASS,
                getMessage(player, "kill_confirmation_cancel"),
                List.of(
                        "&#98FB98Return to the care menu.",
                        "&#808080No changes will be made."
                )));
        inventory.setItem(13, createKillConfirmButton(
                Material.NAME_TAG,
                getMessage(player, "kill_confirmation_info")
                        .replace("{animal}", getAnimalDisplayName(animal))
                        .replace("{level}", String.valueOf(data.getLevel()))
                        .replace("{bond}", String.valueOf(data.getBondLevel())),
                List.of(
                        "&#808080Hunger: &#FFD700" + data.getHunger() + "/" + data.getMaxHunger(),
                        "&#808080Resources stored: &#98FB98" + data.getResourceCount()
                )));

        player.openInventory(inventory);
        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, 0.75f);
    }

    private ItemStack createKillConfirmButton(Material material,
                                              String displayName,
                                              List<String> rawLore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(displayName));
            meta.setLore(rawLore.stream().map(ColorUtils::colorize).toList());
            item.setItemMeta(meta);
        }
        return item;
    }

    private boolean isKillConfirmationInventory(InventoryClickEvent event) {
        return event.getView().getTopInventory().getHolder() instanceof KillConfirmationHolder;
    }

    private void handleKillConfirmationClick(InventoryClickEvent event, Player player) {
        event.setCancelled(true);
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }

        InventoryHolder holder = event.getView().getTopInventory().getHolder();
        if (!(holder instanceof KillConfirmationHolder killHolder)) {
            return;
        }

        Entity entity = Bukkit.getEntity(killHolder.animalId);
        if (!(entity instanceof Animals animal) || !animal.isValid()) {
            player.closeInventory();
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        AnimalData data = getAnimalData(killHolder.animalId);
        if (data == null) {
            player.closeInventory();
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        if (event.getRawSlot() == 15) {
            openEnhancedAnimalGUI(player, animal);
            return;
        }

        if (event.getRawSlot() != 11) {
            return;
        }

        if (!player.hasPermission("evnorio.kill")) {
            player.sendMessage(getMessage(player, "no_permission"));
            player.closeInventory();
            return;
        }

        if (data.getLevel() < killRequiredLevel) {
            player.sendMessage(getMessage(player, "kill_level_required")
                    .replace("{level}", String.valueOf(killRequiredLevel)));
            player.closeInventory();
            return;
        }

        handleAnimalKill(player, animal, killHolder.animalId, data);
    }



    /**
     * Collects resources from the animal if it has any stored and the bond level is sufficient.
     *
     * @param player   the player collecting resources
     * @param animal   the animal entity
     * @param animalId the UUID of the animal
     * @param data     the animal's data
     */
    private void collectResources(Player player, Animals animal,
                                  UUID animalId, AnimalData data) {
        enforceResourceLimit(animal, data);
        if (data.getResourceCount() == 0 || data.getBondLevel() < resMinBondToProduce) {
            player.sendMessage(getMessage(player, "no_resources"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }


        ItemStack resource = getResourceItem(animal, data);
        if (resource != null) {
            if (startBondSyncCollection(player, animal, animalId, data, resource)) {
                return;
            }
            giveCollectedResource(player, animal, resource);
        }
        data.setResourceCount(0);
        updateHungerDisplay(animal, data);
        saveAnimalData(animalId);
        if (miniTaskManager != null) {
            miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.COLLECT_RESOURCES,
                    animal.getType(), Math.max(1.0, resource != null ? resource.getAmount() : 1.0));
        }
    }


    /**
     * Initiates the renaming process for an animal. The player will be prompted to enter a new name.
     *
     * @param player the player renaming the animal
     * @param animal the animal entity to be renamed
     */
    private void initiateAnimalRename(Player player, Animals animal) {
        player.closeInventory();
        player.sendMessage(getMessage(player, "rename_instruction"));

        // Mark for renaming
        player.setMetadata("renamingAnimal", new FixedMetadataValue(this, animal));

        // Cancel after 30 seconds if no name entered
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.hasMetadata("renamingAnimal")) {
                    player.removeMetadata("renamingAnimal", EvnoRio.this);
                    player.sendMessage(getMessage(player, "rename_cancelled"));
                }
            }
        }.runTaskLater(this, 600L);
    }

    /**
     * Handles the renaming of an animal. Validates the new name and updates the animal's data.
     *
     * @param player the player renaming the animal
     * @param newName the new name for the animal
     */
    private void handleAnimalRename(Player player, String newName) {
        if (!player.hasMetadata("renamingAnimal")) {
            return;
        }

        MetadataValue metadata = getOwnedMetadata(player.getMetadata("renamingAnimal"));
        player.removeMetadata("renamingAnimal", this);

        if (metadata == null) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        Object metaValue = metadata.value();
        if (!(metaValue instanceof Animals)) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        Animals animal = (Animals) metaValue;
        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        UUID animalId = animal.getUniqueId();
        AnimalData data = getAnimalData(animalId);
        if (data == null) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        // Validate name
        if (newName.length() > 20) {
            player.sendMessage(getMessage(player, "name_too_long"));
            return;
        }
        if (newName.isEmpty()) {
            player.sendMessage(getMessage(player, "name_empty"));
            return;
        }
        if (!isAcceptableAnimalName(newName)) {
            player.sendMessage(getMessage(player, "error_name"));
            return;
        }

        // Update name
        data.setCustomName(newName);
        updateHungerDisplay(animal, data);
        saveAnimalData(animalId);

        player.sendMessage(getMessage(player, "animal_renamed").replace("{name}", newName));
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);

        if (enableParticles) {
            animal.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                    animal.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
        }
    }

    /**
     * Breeds the animal with a nearby partner if both can breed. Conditions: level >= 6 and cooldown of 5 minutes expired.
     *
     * @param player   the player
     * @param animal   the animal entity
     * @param animalId the UUID of the animal
     * @param data     the animal's data
     */
    private void checkForBreeding(Player player, Animals animal,
                                  UUID animalId, AnimalData data) {
        if (data.getLevel() < 6) return;

        // Check cooldown
        if (breedingCooldowns.containsKey(animalId)) {
            long lastBreeding = breedingCooldowns.get(animalId);
            if (System.currentTimeMillis() - lastBreeding < 5 * 60 * 1000) return;
        }

        // Find partner
        Animals partner = findBreedingPartner(animal, animalId);
        if (partner == null) return;

        UUID partnerId = partner.getUniqueId();
        AnimalData partnerData = getAnimalData(partnerId);
        if (partnerData == null || !canBreed(partnerData, partnerId)) return;

        performBreeding(player, animal, partner, animalId, partnerId, data, partnerData);
    }

    /**
     * Checks if an animal can breed: level >= 6 and cooldown expired.
     *
     * @param data   the animal's data
     * @param animalId the UUID of the animal
     * @return true if the animal can breed
     */
    private boolean canBreed(AnimalData data, UUID animalId) {
        if (data.getLevel() < 6) return false;

        if (breedingCooldowns.containsKey(animalId)) {
            long lastBreeding = breedingCooldowns.get(animalId);
            if (System.currentTimeMillis() - lastBreeding < 5 * 60 * 1000) return false;
        }

        return true;
    }

    /**
     * Finds a suitable breeding partner nearby.
     *
     * @param animal   the animal entity
     * @param animalId the UUID of the first animal
     * @return the partner animal, or null if not found
     */
    private Animals findBreedingPartner(Animals animal, UUID animalId) {
        for (Entity nearbyEntity : animal.getNearbyEntities(8, 8, 8)) {
            if (!(nearbyEntity instanceof Animals)) continue;
            Animals nearbyAnimal = (Animals) nearbyEntity;
            if (nearbyAnimal.getType() != animal.getType() ||
                    nearbyAnimal.getUniqueId().equals(animalId)) continue;

            AnimalData nearbyData = getAnimalData(nearbyAnimal.getUniqueId());
            if (nearbyData == null || !canBreed(nearbyData, nearbyAnimal.getUniqueId())) continue;

            return nearbyAnimal;
        }
        return null;
    }

    /**
     * Performs the breeding process between two animals.
     *
     * @param player    the player who initiated
     * @param parent1   first animal
     * @param parent2   second animal
     * @param parent1Id UUID of the first animal
     * @param parent2Id UUID of the second animal
     * @param data1     data of the first animal
     * @param data2     data of the second animal
     */
    private void performBreeding(Player player, Animals parent1, Animals parent2,
                                 UUID parent1Id, UUID parent2Id, AnimalData data1,
                                 AnimalData data2) {
        long currentTime = System.currentTimeMillis();
        breedingCooldowns.put(parent1Id, currentTime);
        breedingCooldowns.put(parent2Id, currentTime);

        Animals baby = (Animals) parent1.getWorld().spawnEntity(
                parent1.getLocation().add(0.5, 0, 0.5), parent1.getType());

        totalAnimalBirths++;

        if (baby instanceof Ageable) {
            ((Ageable) baby).setBaby();
        }

        UUID babyId = baby.getUniqueId();

        int inheritedLevel = Math.max(1, (data1.getLevel() + data2.getLevel()) / 3);
        int inheritedMaxHunger = Math.min((data1.getMaxHunger() + data2.getMaxHunger()) / 2, maxHungerCap);
        int inheritedBond = (data1.getBondLevel() + data2.getBondLevel()) / 4;

        AnimalData babyData = new AnimalData(inheritedMaxHunger, inheritedMaxHunger, inheritedLevel, 0, inheritedBond, 0);
        setAnimalData(babyId, babyData);
        saveAnimalData(babyId);

        updateHungerDisplay(baby, babyData);

        QuestManager.completeQuest(player.getUniqueId(), QuestManager.QuestType.BREEDING_SUCCESS);
        updateLegacyQuestProgress(player, parent1, data1);
        if (miniTaskManager != null) {
            miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.BREED_ANIMAL, parent1.getType(), 1.0);
        }
        playBreedingEffects(parent1, parent2, baby);

        player.sendMessage(getMessage(player, "breeding_success")
                .replace("{animal}", getAnimalDisplayName(parent1))
                .replace("{baby_level}", String.valueOf(inheritedLevel))
                .replace("{baby_bond}", String.valueOf(inheritedBond)));

        player.giveExp(random.nextInt(7) + 1);
    }

    /**
     * Checks if an entity is supported by the compatibility system.
     *
     * @param entity the entity to check
     * @return true if supported
     */
    private boolean isSupportedAnimal(Entity entity) {
        if (compatibility == null) return false;
        return compatibility.isSupportedEntity(entity);
    }

    /**
     * Checks if the player has a valid feed item in their main hand for the given animal.
     *
     * @param player the player holding the item
     * @param animal the animal entity
     * @return true if a valid feed item is found
     */
    private boolean hasValidFeedItemForAnimal(Player player, Animals animal) {
        if (compatibility == null) return false;

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getAmount() <= 0) return false;

        String animalTypeKey = getAnimalTypeKey(animal);
        List<String> feedItems = config.getStringList("animals." + animalTypeKey + ".feed_items");

        return compatibility.isValidFeedItem(item, feedItems);
    }

    /**
     * Gets the animal type key used in configuration.
     *
     * @param animal the animal entity
     * @return the animal type string
     */
    private String getAnimalTypeKey(Animals animal) {
        if (compatibility.isMythicMobsEnabled() && compatibility.isMythicMob(animal)) {
            String mythicType = compatibility.getMythicMobType(animal);
            if (mythicType != null) {
                return mythicType.toLowerCase();
            }
        }
        return animal.getType().name().toLowerCase();
    }

}
