package evnorio.evnorio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Fallback persistence manager for animal data using YAML file storage.
 * Handles YAML file I/O with asynchronous saves and periodic maintenance tasks.
 */
public class EvnoRioCrutch {
    
    private static final Logger LOGGER = Logger.getLogger(EvnoRioCrutch.class.getName());
    private static final String FALLBACK_FILE_NAME = "fallback_base.yml";
    private static final String ANIMALS_PATH = "animals";
    /**
     * Values are server ticks at 20 per second: 12000 / 20 = 600 s.
     */
    private static final long MAINTENANCE_DELAY = 12000L; // 10 minutes
    private static final long MAINTENANCE_PERIOD = 12000L; // 10 minutes

    private final EvnoRio plugin;
    private final FileConfiguration fallbackDataBase;
    private final File fallbackDataBaseFile;
    /**
     * isSaving lets at most one async save run at a time; saveRequested records a change that
     * arrives while one is running.
     */
    private final AtomicBoolean isSaving = new AtomicBoolean(false);
    private final AtomicBoolean saveRequested = new AtomicBoolean(false);

    /**
     * Create a new EvnoRioCrutch manager.
     * 
     * @param plugin The EvnoRio plugin instance
     */
    public EvnoRioCrutch(EvnoRio plugin) {
        this.plugin = plugin;
        this.fallbackDataBaseFile = new File(plugin.getDataFolder(), FALLBACK_FILE_NAME);
        this.fallbackDataBase = setupFallbackDataBase();
        startMaintenanceTasks();
    }

    /**
     * Initialise the fallback database YAML file.
     * 
     * @return The loaded FileConfiguration
     */
    private FileConfiguration setupFallbackDataBase() {
        if (!fallbackDataBaseFile.exists()) {
            createFallbackFile();
        }
        return YamlConfiguration.loadConfiguration(fallbackDataBaseFile);
    }

    /**
     * Create the fallback database file.
     */
    private void createFallbackFile() {
        try {
            File dataFolder = plugin.getDataFolder();
            if (!dataFolder.exists()) {
                if (!dataFolder.mkdirs()) {
                    LOGGER.warning("Failed to create plugin data folder");
                }
            }
            // createNewFile returns false if the file appeared in the meantime, and no message is
            // logged then.
            if (fallbackDataBaseFile.createNewFile()) {
                LOGGER.info("Created fallback database: " + FALLBACK_FILE_NAME);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to create fallback database file", e);
        }
    }

    /**
     * Save animal data to fallback storage.
     * 
     * @param uuid The animal UUID
     * @param data The animal data to save
     */
    public synchronized void saveToFallback(UUID uuid, AnimalData data) {
        if (uuid == null) {
            LOGGER.warning("saveToFallback called with null UUID");
            return;
        }

        String animalPath = ANIMALS_PATH + "." + uuid;

        if (data == null) {
            // Null data deletes the whole entry for this UUID.
            fallbackDataBase.set(animalPath, null);
        } else {
            saveAnimalData(animalPath, data);
        }

        saveFallbackAsync();
    }

    /**
     * Save core animal data fields to fallback configuration.
     * 
     * @param animalPath The configuration path for this animal
     * @param data The animal data to save
     */
    private void saveAnimalData(String animalPath, AnimalData data) {
        // Thirst, maxThirst and sickness are not written, so they are not persisted here.
        fallbackDataBase.set(animalPath + ".hunger", data.getHunger());
        fallbackDataBase.set(animalPath + ".maxHunger", data.getMaxHunger());
        fallbackDataBase.set(animalPath + ".level", data.getLevel());
        fallbackDataBase.set(animalPath + ".feedCount", data.getFeedCount());
        fallbackDataBase.set(animalPath + ".bondLevel", data.getBondLevel());
        fallbackDataBase.set(animalPath + ".resourceCount", data.getResourceCount());

        if (data.getCustomName() != null) {
            fallbackDataBase.set(animalPath + ".customName", data.getCustomName());
        }

        // getNameColor never returns null, so this key is always written.
        if (data.getNameColor() != null) {
            fallbackDataBase.set(animalPath + ".nameColor", data.getNameColor().name());
        }
    }

    /**
     * Save fallback data asynchronously to prevent blocking operations.
     * A request made while a save is in progress is saved once that save ends.
     */
    private void saveFallbackAsync() {
        // The flag is set before the CAS, so a save already running sees it in its finally block
        // and schedules another round.
        saveRequested.set(true);
        if (!isSaving.compareAndSet(false, true)) {
            return; // Save already in progress
        }

        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    // The flag is cleared before writing, so a change made during the write sets
                    // it again and triggers a follow-up save instead of being lost.
                    saveRequested.set(false);
                    // This locks the outer instance, the same monitor as the synchronized
                    // mutators, so the YAML is not changed mid-serialisation.
                    synchronized (EvnoRioCrutch.this) {
                        fallbackDataBase.save(fallbackDataBaseFile);
                    }
                    LOGGER.fine("Fallback save completed");
                } catch (IOException e) {
                    LOGGER.log(Level.SEVERE, "Failed to save fallback database", e);
                } finally {
                    isSaving.set(false);
                    // Rescheduling stops once the plugin is disabled, because Bukkit refuses new
                    // tasks from a disabled plugin.
                    if (saveRequested.get() && plugin.isEnabled()) {
                        // If another caller wins the CAS first, this returns at once and that
                        // caller's task does the save.
                        saveFallbackAsync();
                    }
                }
            }
        }.runTaskAsynchronously(plugin);
    }

    /**
     * Start maintenance tasks for fallback storage cleanup.
     */
    private void startMaintenanceTasks() {
        // runTaskTimer runs on the main thread, so Bukkit.getEntity below is called from there.
        new BukkitRunnable() {
            @Override
            public void run() {
                performMaintenance();
            }
        }.runTaskTimer(plugin, MAINTENANCE_DELAY, MAINTENANCE_PERIOD);

        if (plugin.shouldLogMaintenanceSummary()) {
            LOGGER.info("Fallback maintenance scheduled every " + (MAINTENANCE_PERIOD / 20) + "s");
        }
    }

    /**
     * Move cached data of entities that no longer exist into fallback storage.
     */
    private void performMaintenance() {
        Map<UUID, AnimalData> cache = plugin.getAnimalDataCache();

        if (cache.isEmpty()) {
            return;
        }

        // UUIDs are collected first and removed afterwards, so the key set is not modified while
        // it is being iterated.
        List<UUID> toRemove = new ArrayList<>();

        for (UUID uuid : cache.keySet()) {
            if (shouldRemoveEntity(uuid)) {
                toRemove.add(uuid);
            }
        }

        int removedCount = 0;
        for (UUID uuid : toRemove) {
            // If the entry vanished after the scan, data is null and saveToFallback deletes the
            // stored entry.
            AnimalData data = cache.get(uuid);
            saveToFallback(uuid, data);
            plugin.removeAnimalData(uuid);
            removedCount++;
        }

        if (removedCount > 0 && plugin.shouldLogMaintenanceSummary()) {
            LOGGER.info("Fallback maintenance: removed " + removedCount + " orphaned entities");
        } else if (plugin.getConfig().getBoolean("debug", false)) {
            LOGGER.fine("Fallback maintenance: nothing to remove");
        }
    }

    /**
     * Check if an entity should be removed from cache.
     * 
     * @param uuid The entity UUID to check
     * @return true if the entity should be removed, false otherwise
     */
    private boolean shouldRemoveEntity(UUID uuid) {
        Entity entity = Bukkit.getEntity(uuid);
        // getEntity only finds loaded entities, so animals in unloaded chunks are also moved to
        // fallback, as are dead or removed ones and any entity that is not an Animals.
        return entity == null || !(entity instanceof Animals) || !entity.isValid();
    }

    /**
     * Load animal data from fallback storage.
     * 
     * @param uuid The animal UUID
     * @return The loaded animal data, or null if not found
     */
    public AnimalData loadFromFallback(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        String animalPath = ANIMALS_PATH + "." + uuid;

        if (!fallbackDataBase.contains(animalPath)) {
            return null;
        }

        // Any read failure is logged and yields null instead of propagating.
        try {
            return loadAnimalData(animalPath, uuid);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to load fallback data for entity " + uuid, e);
            return null;
        }
    }

    /**
     * Load animal data core fields from fallback configuration.
     * 
     * @param animalPath The configuration path for this animal
     * @param uuid The animal UUID (for logging)
     * @return The loaded animal data
     * @throws Exception if data loading fails
     */
    private AnimalData loadAnimalData(String animalPath, UUID uuid) throws Exception {
        // A missing maxHunger key defaults to 100 here, unlike the configured defaults for new
        // animals.
        int maxHunger = Math.max(1, fallbackDataBase.getInt(animalPath + ".maxHunger", 100));
        int hunger = Math.min(Math.max(0, fallbackDataBase.getInt(animalPath + ".hunger", 0)), maxHunger);
        int level = Math.max(1, fallbackDataBase.getInt(animalPath + ".level", 1));
        int feedCount = Math.max(0, fallbackDataBase.getInt(animalPath + ".feedCount", 0));
        int bondLevel = Math.max(0, Math.min(fallbackDataBase.getInt(animalPath + ".bondLevel", 0), 100));
        int resourceCount = Math.max(0, fallbackDataBase.getInt(animalPath + ".resourceCount", 0));

        // The six-argument constructor leaves thirst at 20 of 20 and not sick. The result starts
        // dirty.
        AnimalData data = new AnimalData(hunger, maxHunger, level, feedCount, bondLevel, resourceCount);

        if (fallbackDataBase.contains(animalPath + ".customName")) {
            data.setCustomName(fallbackDataBase.getString(animalPath + ".customName"));
        }

        if (fallbackDataBase.contains(animalPath + ".nameColor")) {
            try {
                String colorName = fallbackDataBase.getString(animalPath + ".nameColor");
                // This expects the enum constant name written by saveAnimalData. An unknown name
                // throws IllegalArgumentException and the colour stays YELLOW.
                data.setNameColor(ChatColor.valueOf(colorName));
            } catch (IllegalArgumentException e) {
                LOGGER.warning("Invalid stored colour for entity " + uuid);
            }
        }

        return data;
    }

    /**
     * Remove animal data from fallback storage.
     * 
     * @param uuid The animal UUID
     */
    public synchronized void removeFromFallback(UUID uuid) {
        if (uuid == null) {
            return;
        }

        fallbackDataBase.set(ANIMALS_PATH + "." + uuid, null);
        saveFallbackAsync();
    }

    /**
     * Force a synchronous save of fallback data.
     * Use sparingly (for example, only on shutdown).
     */
    public synchronized void forceSaveSync() {
        try {
            fallbackDataBase.save(fallbackDataBaseFile);
            LOGGER.info("Fallback data force-saved on shutdown");
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to force-save fallback database on shutdown", e);
        }
    }

    /**
     * Get the current animal data cache.
     * 
     * @return The animal data cache map
     */
    public Map<UUID, AnimalData> getAnimalDataCache() {
        return plugin.getAnimalDataCache();
    }

    /**
     * Get the number of animals in fallback storage.
     * 
     * @return The count of stored animals
     */
    public int getFallbackCount() {
        // getKeys(false) counts only direct children, which is one per stored UUID.
        ConfigurationSection section = fallbackDataBase.getConfigurationSection(ANIMALS_PATH);
        return section != null ? section.getKeys(false).size() : 0;
    }

    /**
     * Clear all animal data from fallback storage.
     * Use with caution!
     */
    public synchronized void clearFallback() {
        // Removes the whole animals section at once.
        fallbackDataBase.set(ANIMALS_PATH, null);
        saveFallbackAsync();
        LOGGER.info("Fallback storage cleared");
    }
}
