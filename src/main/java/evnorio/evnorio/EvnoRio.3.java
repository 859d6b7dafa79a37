package evnorio.evnorio;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class EvnoRio extends JavaPlugin implements Listener {

    private static final Logger LOGGER = Logger.getLogger("EvnoRio");

    // Animal data storage
    private final Map<UUID, AnimalData> animalDataCache = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>();
    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> careAlertCooldowns = new ConcurrentHashMap<>(); // Per-player reminder cooldown
    private final Random random = new Random();

    // Configuration
    private FileConfiguration config;
    private FileConfiguration messages;
    
    // Performance metrics
    private int totalTicksProcessed = 0;
    private int totalAnimalsProcessed = 0;
    private int totalBondDecays = 0;
    private int totalAnimalDeaths = 0;
    private int totalParticlesSpawned = 0;

    // Configuration values
    private int hungerDecreaseInterval;
    private String language;
    private boolean enableParticles;
    private boolean debug;
    private boolean disableAnimalDeath;
    private boolean disableHungerSystem;
    private boolean bondDecayEnabled;
    private int bondDecayRate;
    private long bondDecayInterval;
    private int bondDecayStarving;
    private int resProductionInterval;
    private int maxResourcesPerAnimal;
    private final Map<String, Integer> maxResourcesPerAnimalType = new HashMap<>();

    private boolean waterSystemEnabled;
    private int thirstDecreaseInterval;

    private boolean diseaseSystemEnabled;
    private double diseaseChance;
    private int diseaseDamage;
    private int diseaseCheckInterval;
    private String diseaseSound;

    // Compatibility, settings and message services
    private PluginCompatibility compatibility;
    private PluginSettings pluginSettings;
    private MessageService messageService;

    // Scheduled task handles
    private BukkitTask thirstTask;
    private BukkitTask diseaseTask;
    private BukkitTask hungerTask;
    private BukkitTask resourceTask;
    private BukkitTask bondDecayTask;
    private BukkitTask careAlertTask;
    private BukkitTask wellnessTask;
    private BukkitTask autoSaveTask;
    private BukkitTask cacheCleanupTask;

    private int hungerBatchCursor;
    private int thirstBatchCursor;
    private int diseaseBatchCursor;
    private int resourceBatchCursor;
    private int bondDecayBatchCursor;

    private int maxAnimalsPerHungerTick;
    private int maxAnimalsPerThirstTick;
    private int maxAnimalsPerDiseaseTick;
    private int maxAnimalsPerResourceTick;
    private int maxAnimalsPerBondDecayTick;

    private void validateConfigVersion() {
        double configVersion = config.getDouble("config-version", 0.0);
        if (configVersion < 2.4) {
            LOGGER.warning("Outdated config detected. Found config-version=" + configVersion
                    + ", expected at least 2.4. Please update config.yml to avoid missing keys.");
        }
    }

    private int getPositiveConfigInt(String path, int defaultValue, int minValue) {
        int value = config.getInt(path, defaultValue);
        if (value < minValue) {
            LOGGER.warning("Invalid config value for '" + path + "': " + value
                    + ". Using minimum allowed value: " + minValue);
            return minValue;
        }
        return value;
    }

    private long getPositiveConfigLong(String path, long defaultValue, long minValue) {
        long value = config.getLong(path, defaultValue);
        if (value < minValue) {
            LOGGER.warning("Invalid config value for '" + path + "': " + value
                    + ". Using minimum allowed value: " + minValue);
            return minValue;
        }
        return value;
    }

    private double getClampedDoubleConfig(String path, double defaultValue, double minValue, double maxValue) {
        double value = config.getDouble(path, defaultValue);
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            LOGGER.warning("Invalid config value for '" + path + "': " + value
                    + ". Using default value: " + defaultValue);
            return defaultValue;
        }
        if (value < minValue) {
            LOGGER.warning("Invalid config value for '" + path + "': " + value
                    + ". Using minimum allowed value: " + minValue);
            return minValue;
        }
        if (value > maxValue) {
            LOGGER.warning("Invalid config value for '" + path + "': " + value
                    + ". Using maximum allowed value: " + maxValue);
            return maxValue;
        }
        return value;
    }

    private void loadMessages() {
        String configuredLanguage = (config != null)
                ? config.getString("language", "en")
                : "en";
        if (messageService == null) {
            messageService = new MessageService(this);
        }
        messages = messageService.loadFromDisk(configuredLanguage);
        language = configuredLanguage;
    }

    private void syncBundledResources() {
        ConfigResourceUpdater.SyncResult configSync = ConfigResourceUpdater.sync(this, "config.yml", Set.of("config-version"));
        if (configSync.changed()) {
            LOGGER.info("Updated config.yml with " + configSync.addedKeys() + " missing keys and " + configSync.forcedKeys() + " version markers preserved for compatibility.");
        }

        ConfigResourceUpdater.SyncResult messageSync = ConfigResourceUpdater.sync(this, "messages.yml");
        if (messageSync.changed()) {
            LOGGER.info("Updated messages.yml with " + messageSync.addedKeys() + " missing keys.");
        }
    }

    private void initializeExistingAnimals() {
        int updatedCount = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Animals animal : world.getEntitiesByClass(Animals.class)) {
                if (isEntityTypeIgnored(animal.getType())) {
                    continue;
                }
                if (!compatibility.isSupportedEntity(animal)) {
                    continue;
                }

                UUID animalId = animal.getUniqueId();
                if (animalDataCache.containsKey(animalId)) {
                    AnimalData data = animalDataCache.get(animalId);
                    interactedAnimals.add(animalId);
                    enforceResourceLimit(animal, data);
                    updateHungerDisplay(animal, data);
                    updatedCount++;
                }
            }
        }

        if (updatedCount > 0 && debug) {
            LOGGER.info("Updated display for " + updatedCount + " tracked animals.");
        }
    }

    private void startScheduledTasks() {
        stopScheduledTasks();

        if (waterSystemEnabled) {
            thirstTask = new BukkitRunnable() {
                @Override
                public void run() {
                    try {
                        processThirstTick();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Unhandled exception in thirst task", e);
                    }
                }
            }.runTaskTimer(this, thirstDecreaseInterval, thirstDecreaseInterval);
        }

        if (diseaseSystemEnabled) {
            diseaseTask = new BukkitRunnable() {
                @Override
                public void run() {
                    try {
                        processDiseaseTick();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Unhandled exception in disease task", e);
                    }
                }
            }.runTaskTimer(this, diseaseCheckInterval, diseaseCheckInterval);
        }

        hungerTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    processAnimalTick();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unhandled exception in hunger task", e);
                }
            }
        }.runTaskTimer(this, hungerDecreaseInterval, hungerDecreaseInterval);

        resourceTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    processResourceProduction();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unhandled exception in resource production task", e);
                }
            }
        }.runTaskTimer(this, resProductionInterval, resProductionInterval);

        if (bondDecayEnabled) {
            bondDecayTask = new BukkitRunnable() {
                @Override
                public void run() {
                    try {
                        processBondDecay();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Unhandled exception in bond decay task", e);
                    }
                }
            }.runTaskTimer(this, bondDecayInterval, bondDecayInterval);
        } else {
            bondDecayTask = null;
        }

        autoSaveTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    saveAllAnimalDataToDatabase();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unhandled exception in auto-save task", e);
                }
            }
        }.runTaskTimerAsynchronously(this, 6000L, 6000L);

        cacheCleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    cleanupCache();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unhandled exception in cache cleanup task", e);
                }
            }
        }.runTaskTimer(this, 12000L, 12000L);

        if (pluginSettings != null && pluginSettings.careAlerts().enabled()) {
            careAlertTask = new BukkitRunnable() {
                @Override
                public void run() {
                    try {
                        processCareAlerts();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Unhandled exception in care alert task", e);
                    }
                }
            }.runTaskTimer(this, pluginSettings.careAlerts().intervalTicks(), pluginSettings.careAlerts().intervalTicks());
        } else {
            careAlertTask = null;
        }

        if (pluginSettings != null && pluginSettings.wellness().enabled()) {
            wellnessTask = new BukkitRunnable() {
                @Override
                public void run() {
                    try {
                        processWellnessCycle();
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Unhandled exception in wellness task", e);
                    }
                }
            }.runTaskTimer(this, pluginSettings.wellness().intervalTicks(), pluginSettings.wellness().intervalTicks());
        } else {
            wellnessTask = null;
        }
    }

    private void stopScheduledTasks() {
        if (thirstTask != null) {
            thirstTask.cancel();
            thirstTask = null;
        }
        if (diseaseTask != null) {
            diseaseTask.cancel();
            diseaseTask = null;
        }
        if (hungerTask != null) {
            hungerTask.cancel();
            hungerTask = null;
        }
        if (resourceTask != null) {
            resourceTask.cancel();
            resourceTask = null;
        }
        if (bondDecayTask != null) {
            bondDecayTask.cancel();
            bondDecayTask = null;
        }
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel();
            cacheCleanupTask = null;
        }
        if (careAlertTask != null) {
            careAlertTask.cancel();
            careAlertTask = null;
        }
        if (wellnessTask != null) {
            wellnessTask.cancel();
            wellnessTask = null;
        }
    }
    
    // Periodic cache cleanup to remove stale entries
    private void cleanupCache() {
        long now = System.currentTimeMillis();
        long timeout = 30 * 60 * 1000L;

        Iterator<Map.Entry<UUID, AnimalData>> iterator = animalDataCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, AnimalData> entry = iterator.next();
            AnimalData data = entry.getValue();

            // Never evict unsaved data.
            if (data.isDirty()) {
                continue;
            }

            if (now - data.getLastAccessTime() > timeout) {
                Entity entity = Bukkit.getEntity(entry.getKey());
                if (entity == null || !entity.isValid()) {
                    iterator.remove();
                }
            }
        }
        if (debug) {
            LOGGER.info("[EvnoRio] Cache cleanup performed. Current cache size: " + animalDataCache.size());
        }
    }
    
    
    @FunctionalInterface
    private interface AnimalBatchProcessor {
        void process(UUID animalId, Animals animal, AnimalData data);
    }

    /**
     * Runs a single bounded batch across the currently tracked animal set.
     *
     * The returned cursor is where the next batch starts, so successive calls
     * walk through the whole tracked set without scanning all of it each time.
     */
    private int processActiveAnimalBatch(int cursor, int maxAnimals, AnimalBatchProcessor processor) {
        if (processor == null || interactedAnimals.isEmpty()) {
            return 0;
        }

        List<UUID> snapshot = new ArrayList<>(interactedAnimals);
        int size = snapshot.size();
        if (size == 0) {
            return 0;
        }

        int budget = Math.min(Math.max(1, maxAnimals), size);
        int index = Math.floorMod(cursor, size);
        int processed = 0;

        for (int visited = 0; visited < size && processed < budget; visited++) {
            UUID animalId = snapshot.get(index);
            Entity entity = Bukkit.getEntity(animalId);

            if (entity instanceof Animals animal && animal.isValid() && isWorldEnabled(animal.getWorld())
                    && !isEntityTypeIgnored(animal.getType())) {
                AnimalData data = animalDataCache.get(animalId);
                if (data != null) {
                    processor.process(animalId, animal, data);
                    processed++;
                }
            }

            index++;
            if (index >= size) {
                index = 0;
            }
        }

        return index;
    }

    private void processThirstTick() {
        thirstBatchCursor = processActiveAnimalBatch(thirstBatchCursor, maxAnimalsPerThirstTick, (animalId, animal, data) -> {
            if (data.getThirst() > 0) {
                data.setThirst(data.getThirst() - 1);
            }
        });
    }

    private void processDiseaseTick() {
        diseaseBatchCursor = processActiveAnimalBatch(diseaseBatchCursor, maxAnimalsPerDiseaseTick, (animalId, animal, data) -> {
            boolean becameSick = false;

            if (!data.isSick()) {
                double chance = diseaseChance;
                if (data.getHunger() == 0 || data.getThirst() == 0) {
                    chance *= 2.0;
                }

                if (random.nextDouble() < Math.min(1.0, chance)) {
                    data.setSick(true);
                    becameSick = true;
                }
            }

            if (data.isSick()) {
                if (becameSick) {
                    updateHungerDisplay(animal, data);
                }
                if (diseaseDamage > 0) {
                    animal.damage(diseaseDamage);
                }
                playConfiguredSound(animal, diseaseSound, Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 0.75f, 1.0f);
                if (enableParticles) {
                    animal.getWorld().spawnParticle(Particle.SPELL_MOB, animal.getLocation().add(0, 0.5, 0), 5, 0.3, 0.3, 0.3, 0.0);
                    totalParticlesSpawned++;
                }
            }
        });
    }

    private void processAnimalTick() {
        if (disableHungerSystem) {
            return;
        }
        totalTicksProcessed++;

        hungerBatchCursor = processActiveAnimalBatch(hungerBatchCursor, maxAnimalsPerHungerTick, (animalId, animal, data) -> {
            HerdSnapshot herdSnapshot = getHerdSnapshot(animal);
            if (herdSnapshot.isActive() && herdSnapshot.hungerProtectionChance > 0.0
                    && random.nextDouble() < herdSnapshot.hungerProtectionChance) {
                return;
            }

            data.updateAccessTime();
            totalAnimalsProcessed++;

            int oldHunger = data.getHunger();
            int newHunger = Math.max(oldHunger - 1, 0);

            if (!fireHungerUpdateEvent(animal, data, oldHunger, newHunger)) {
                return;
            }

            data.setHunger(newHunger);

            if (data.getHunger() <= 2) {
                data.setBondLevel(Math.max(data.getBondLevel() - bondDecayStarving, 0));
            }

            updateHungerDisplay(animal, data);

            if (!disableAnimalDeath && data.getHunger() <= 0) {
                handleAnimalDeath(animal, animalId);
                totalAnimalDeaths++;
            }
        });
    }

    public boolean isHungerSystemDisabled() {
        return disableHungerSystem;
    }

    private void processResourceProduction() {
        resourceBatchCursor = processActiveAnimalBatch(resourceBatchCursor, maxAnimalsPerResourceTick, (animalId, animal, data) -> {
            enforceResourceLimit(animal, data);

            if (data.isSick()) {
                return;
            }

            if (getRemainingResourceCapacity(animal, data) <= 0) {
                return;
            }

            double productionChance = getProductionChance(animal, data);
            if (productionChance > 0 && random.nextDouble() < productionChance) {
                addResourceToAnimal(animal, data, 1);
            }
        });
    }

    private int getResourceLimit(Animals animal) {
        if (animal == null) {
            return maxResourcesPerAnimal;
        }
        String animalKey = getAnimalTypeKey(animal).toLowerCase(Locale.ROOT);
        return maxResourcesPerAnimalType.getOrDefault(animalKey, maxResourcesPerAnimal);
    }

    private int getRemainingResourceCapacity(Animals animal, AnimalData data) {
        if (data == null) {
            return 0;
        }
        int limit = getResourceLimit(animal);
        if (limit <= 0) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, limit - data.getResourceCount());
    }

    private boolean addResourceToAnimal(Animals animal, AnimalData data, int amount) {
        return addResourcesToAnimal(animal, data, amount) > 0;
    }

    private int addResourcesToAnimal(Animals animal, AnimalData data, int amount) {
        if (data == null || amount <= 0) {
            return 0;
        }

        int limit = getResourceLimit(animal);
        if (limit <= 0) {
            data.setResourceCount(data.getResourceCount() + amount);
            return amount;
        }

        int remaining = Math.max(0, limit - data.getResourceCount());
        if (remaining <= 0) {
            return 0;
        }

        int added = Math.min(amount, remaining);
        data.setResourceCount(data.getResourceCount() + added);
        return added;
    }

    private boolean enforceResourceLimit(Animals animal, AnimalData data) {
        if (data == null) {
            return false;
        }

        int limit = getResourceLimit(animal);
        if (limit <= 0 || data.getResourceCount() <= limit) {
            return false;
        }

        data.setResourceCount(limit);
        return true;
    }

    private void processBondDecay() {
        bondDecayBatchCursor = processActiveAnimalBatch(bondDecayBatchCursor, maxAnimalsPerBondDecayTick, (animalId, animal, data) -> {
            data.setBondLevel(Math.max(0, data.getBondLevel() - bondDecayRate));
            totalBondDecays++;
        });
    }

    private void processCareAlerts() {
        if (pluginSettings == null || playerAnimals.isEmpty()) {
            return;
        }

        PluginSettings.CareAlertSettings settings = pluginSettings.careAlerts();
        long now = System.currentTimeMillis();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.hasPermission("evnorio.use")) {
                continue;
            }

            long lastAlert = careAlertCooldowns.getOrDefault(player.getUniqueId(), 0L);
            if (now - lastAlert < settings.repeatCooldownSeconds() * 1000L) {
                continue;
            }

            Set<UUID> ownedAnimals = playerAnimals.getOrDefault(player.getUniqueId(), Collections.emptySet());
            if (ownedAnimals.isEmpty()) {
                continue;
            }

            int hungry = 0;
            int starving = 0;
            int nearby = 0;

            for (UUID animalId : ownedAnimals) {
                Entity entity = Bukkit.getEntity(animalId);
                if (!(entity instanceof Animals animal) || !animal.isValid() || !animal.getWorld().equals(player.getWorld())) {
                    continue;
                }

                if (player.getLocation().distanceSquared(animal.getLocation()) > (double) settings.radius() * settings.radius()) {
                    continue;
                }

                if (isEntityTypeIgnored(animal.getType())) {
                    continue;
                }

                AnimalData data = animalDataCache.get(animalId);
                if (data == null) {
                    continue;
                }

                nearby++;
                CareState state = getCareState(data);
                if (state == CareState.STARVING) {
                    starving++;
                } else if (state == CareState.HUNGRY) {
                    hungry++;
                }
            }

            boolean shouldNotify = starving >= settings.starvingThreshold() || hungry >= settings.hungryThreshold();
            if (!shouldNotify) {
                continue;
            }

            String chatMessage = getMessage(player, "care_alert_summary")
                    .replace("{nearby}", String.valueOf(nearby))
                    .replace("{hungry}", String.valueOf(hungry))
                    .replace("{starving}", String.valueOf(starving))
                    .replace("{radius}", String.valueOf(settings.radius()));
            String actionBarMessage = getMessage(player, "care_alert_actionbar")
                    .replace("{hungry}", String.valueOf(hungry))
                    .replace("{starving}", String.valueOf(starving));

            if (settings.sendChat()) {
                player.sendMessage(chatMessage);
            }
            if (settings.sendActionBar()) {
                player.spigot().sendMessage(
                        ChatMessageType.ACTION_BAR,
                        TextComponent.fromLegacyText(ColorUtils.colorize(actionBarMessage))
                );
            }
            careAlertCooldowns.put(player.getUniqueId(), now);
        }
    }

    /**
     * Represents the herd context around an animal.
     *
     * Holds the herd bonuses for production, hunger protection and collection output.
     */
    private static final class HerdSnapshot {
        final UUID ownerId;
        final int totalAnimals;
        final int eligibleAnimals;
        final int tier;
        final double productionBonus;
        final double hungerProtectionChance;
        final int collectionBonusItems;

        private HerdSnapshot(UUID ownerId,
                             int totalAnimals,
                             int eligibleAnimals,
                             int tier,
                             double productionBonus,
                             double hungerProtectionChance,
                             int collectionBonusItems) {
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

    /**
     * Care bands used by the care alerts.
     */
    private enum CareState {
        STARVING,
        HUNGRY,
        READY,
        HAPPY,
        STABLE
    }
}
