package evnorio.evnorio;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Thread-safe management system for animal data.
 * Handles in-memory storage using ConcurrentHashMap.
 * Provides default data creation and configuration-driven display names.
 */
public class AnimalDataManager {
    
    /**
     * Keyed by entity UUID. ConcurrentHashMap rejects null keys and values, which is why
     * setAnimalData checks both.
     */
    private final Map<UUID, AnimalData> animalDataMap;
    private final JavaPlugin plugin;

    /**
     * Create a new AnimalDataManager.
     * 
     * @param plugin The plugin instance
     */
    public AnimalDataManager(JavaPlugin plugin) {
        this.animalDataMap = new ConcurrentHashMap<>();
        this.plugin = plugin;
    }

    /**
     * Get animal data for a specific animal.
     * 
     * @param animalUUID The UUID of the animal
     * @return The animal data, or null if not found
     */
    public AnimalData getAnimalData(UUID animalUUID) {
        return animalDataMap.get(animalUUID);
    }

    /**
     * Store animal data for a specific animal.
     * 
     * @param animalUUID The UUID of the animal
     * @param data The animal data to store
     */
    public void setAnimalData(UUID animalUUID, AnimalData data) {
        if (animalUUID != null && data != null) {
            animalDataMap.put(animalUUID, data);
        }
    }

    /**
     * Create and store new animal data for an animal using default values.
     * 
     * @param animalUUID The UUID of the animal
     * @return The created animal data
     */
    public AnimalData createAnimalData(UUID animalUUID) {
        AnimalData data = createDefaultAnimalData();
        // Replaces any existing entry for this UUID, unlike getOrCreateAnimalData. A null UUID
        // throws here because there is no guard.
        animalDataMap.put(animalUUID, data);
        return data;
    }

    /**
     * Remove animal data for a specific animal.
     * 
     * @param animalUUID The UUID of the animal
     */
    public void removeAnimalData(UUID animalUUID) {
        animalDataMap.remove(animalUUID);
    }

    /**
     * Get animal data or create new data if it doesn't exist.
     * 
     * @param animalUUID The UUID of the animal
     * @return The animal data (existing or newly created)
     */
    public AnimalData getOrCreateAnimalData(UUID animalUUID) {
        // computeIfAbsent is atomic per key, so concurrent callers for one UUID all get the same
        // instance and defaults are built at most once.
        return animalDataMap.computeIfAbsent(animalUUID, k -> createDefaultAnimalData());
    }

    /**
     * Check if animal data exists for a specific animal.
     * 
     * @param animalUUID The UUID of the animal
     * @return true if animal data exists, false otherwise
     */
    public boolean hasAnimalData(UUID animalUUID) {
        return animalDataMap.containsKey(animalUUID);
    }

    /**
     * Get the display name for an animal, with MythicMobs support if enabled.
     * If the mob has a custom name set, that takes priority.
     * If the mob is a MythicMob and MythicMobs integration is enabled, uses the MythicMobs name.
     * Otherwise, uses the configured display name from config.yml or defaults to formatted entity type name.
     * 
     * @param animal The animal entity
     * @return The display name to use for this animal
     */
    public String getAnimalDisplayName(Animals animal) {
        // Priority 1: Check if mob has a custom name set
        if (animal.getCustomName() != null) {
            return animal.getCustomName();
        }
        
        // Priority 2: Check for MythicMobs name if enabled
        try {
            // The MythicMobs lookup only applies when the plugin is an EvnoRio. Any exception from
            // it is logged at FINE only, and the configured name is used instead.
            if (plugin instanceof EvnoRio) {
                EvnoRio evnoRio = (EvnoRio) plugin;
                PluginCompatibility compat = evnoRio.getCompatibility();
                if (compat != null && compat.isMythicMobsEnabled() && compat.isMythicMob(animal)) {
                    String mythicName = compat.getMythicMobDisplayName(animal);
                    if (mythicName != null && !mythicName.isEmpty()) {
                        return mythicName;
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE,
                    "Failed to resolve custom display name for animal " + animal.getUniqueId(), e);
        }
        
        // Priority 3: Fall back to configured name
        return getDefaultAnimalName(animal.getType());
    }
    
    /**
     * Get the default display name for an entity type.
     * If configured in config.yml, uses that. Otherwise, uses formatted entity type name.
     * 
     * @param entityType The entity type
     * @return The display name to use for this entity type
     */
    public String getDefaultAnimalName(EntityType entityType) {
        // The config key uses the lower-cased type name, such as
        // animals.mushroom_cow.display_name. Without it, MUSHROOM_COW falls back to "mushroom
        // cow".
        return plugin.getConfig().getString(
            "animals." + entityType.name().toLowerCase() + ".display_name",
            entityType.name().toLowerCase().replace('_', ' ')
        );
    }

    /**
     * Get the number of tracked animals.
     * 
     * @return The count of animals with stored data
     */
    public int getTrackedAnimalsCount() {
        return animalDataMap.size();
    }

    /**
     * Get the internal data map (use with caution).
     * 
     * @return The internal ConcurrentHashMap
     */
    public Map<UUID, AnimalData> getDataMap() {
        // This is the live map, not a copy; writes through it change tracked state directly.
        return animalDataMap;
    }

    /**
     * Clear all animal data from memory.
     * Use with caution - this removes all tracking data!
     */
    public void clearAll() {
        animalDataMap.clear();
    }

    /**
     * Update max hunger for all tracked animals to the configured value.
     * Only affects animals in memory - fallback/persisted data remains unchanged.
     * Changed entries are marked dirty.
     */
    public void updateMaxHungerForAll() {
        // This reads max-hunger-cap (default 20), while new animals use default_values.max_hunger
        // (default 10). setMaxHunger re-clamps hunger and marks dirty only where the max actually
        // changes.
        int newMaxHunger = plugin.getConfig().getInt("max-hunger-cap", 20);
        animalDataMap.values().forEach(data -> data.setMaxHunger(newMaxHunger));
    }

    /**
     * Create default animal data using plugin configuration values.
     * Uses configured defaults for hunger, level, feed count, bond, resources and thirst.
     * Always sets customName to null for new animals.
     * 
     * @return A new AnimalData instance with default values
     */
    private AnimalData createDefaultAnimalData() {
        // Config values are floored here, and hunger and thirst are capped at their maxima, before
        // the constructor clamps them again.
        int defaultHunger = Math.max(0, plugin.getConfig().getInt("default_values.hunger", 10));
        int defaultMaxHunger = Math.max(1, plugin.getConfig().getInt("default_values.max_hunger", 10));
        int defaultLevel = Math.max(1, plugin.getConfig().getInt("default_values.level", 1));
        int defaultFeedCount = Math.max(0, plugin.getConfig().getInt("default_values.feed_count", 0));
        int defaultBond = Math.max(0, plugin.getConfig().getInt("default_values.bond", 0));
        int defaultResources = Math.max(0, plugin.getConfig().getInt("default_values.resources", 0));

        int defaultMaxThirst = Math.max(1, plugin.getConfig().getInt("default_values.max_thirst", 20));
        // Without a thirst key, animals start full: max_thirst 30 gives thirst 30.
        int defaultThirst = Math.max(0, plugin.getConfig().getInt("default_values.thirst", defaultMaxThirst));

        return new AnimalData(
            Math.min(defaultHunger, defaultMaxHunger),
            defaultMaxHunger,
            defaultLevel,
            defaultFeedCount,
            defaultBond,
            defaultResources,
            Math.min(defaultThirst, defaultMaxThirst),
            defaultMaxThirst,
            false
        );
    }
}
