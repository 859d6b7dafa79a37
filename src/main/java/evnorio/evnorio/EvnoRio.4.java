package evnorio.evnorio;
import evnorio.evnorio.api.event.EvnoRioUpdateEvent;
import evnorio.evnorio.api.event.AnimalLevelUpEvent;
import evnorio.evnorio.storage.DatabaseManager;
import evnorio.libs.bstats.bukkit.Metrics;
import evnorio.libs.bstats.charts.SimplePie;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Damageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

public class EvnoRio extends JavaPlugin implements Listener {

    private static final Logger LOGGER = Logger.getLogger("EvnoRio");

    private String worldSettingsMode;
    private Set<String> worldList;

    private FileConfiguration config;
    private FileConfiguration messages;

    private PluginCompatibility compatibility;
    private AnimalDataManager animalDataManager;
    private EvnoRioCrutch crutch;
    private CustomDropManager customDropManager;
    private DatabaseManager databaseManager;
    private MiniTaskManager miniTaskManager;
    private PluginSettings pluginSettings;
    private MessageService messageService;
    private boolean geneticsSystemEnabled;

    private final Map<UUID, AnimalData> animalDataCache = new ConcurrentHashMap<>();
    private final Map<Integer, UUID> animalIdMap = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> animalUuidToIdMap = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>();
    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<EntityType, Set<UUID>>> playerAnimalsByType = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> animalOwners = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private int totalDataSaves = 0;

    private boolean disableRiding;
    private boolean disableResourceCollection;
    private boolean debug;
    private boolean careSystemEnabled;
    private boolean protocolInteractFallbackEnabled;
    private boolean herdResonanceEnabled;

    private boolean bondSyncEnabled;
    private boolean disableVanillaMilking;
    private boolean vanillaMilkingOverrideEnabled;

    private boolean ignoreEntitiesEnabled;
    private Set<String> ignoredEntityTypes;

    private boolean waterSystemEnabled;
    private Material waterItem;

    private void processWellnessCycle() {
        if (pluginSettings == null) {
            return;
        }

        PluginSettings.WellnessSettings settings = pluginSettings.wellness();
        for (Map.Entry<UUID, AnimalData> entry : animalDataCache.entrySet()) {
            UUID animalId = entry.getKey();
            Entity entity = Bukkit.getEntity(animalId);
            if (!(entity instanceof Animals animal) || !animal.isValid() || !isWorldEnabled(animal.getWorld()) || isEntityTypeIgnored(animal.getType())) {
                continue;
            }

            AnimalData data = entry.getValue();
            if (!isWellnessEligible(data, settings)) {
                continue;
            }

            boolean spawnedVisual = false;
            Animals animals = animal;
            AttributeInstance healthAttribute = animal.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            double maxHealth = healthAttribute != null ? healthAttribute.getValue() : ((Damageable) animals).getHealth();
            if (((Damageable) animals).getHealth() < maxHealth) {
                ((Damageable) animals).setHealth(Math.min(maxHealth, ((Damageable) animals).getHealth() + settings.healAmount()));
                spawnedVisual = true;
            }

            if (!disableResourceCollection && settings.bonusResourceChance() > 0.0D && random.nextDouble() < settings.bonusResourceChance()) {
                if (addResourceToAnimal(animal, data, 1)) {
                    spawnedVisual = true;
                }
            }

            if (spawnedVisual && settings.showParticles()) {
                Particle particle = resolveParticle(settings.particle(), Particle.HEART);
                animal.getWorld().spawnParticle(particle, animal.getLocation().add(0.0D, 1.0D, 0.0D), 4, 0.25D, 0.25D, 0.25D, 0.0D);
            }
        }
    }

    private boolean isWellnessEligible(AnimalData data, PluginSettings.WellnessSettings settings) {
        if (data == null || data.getMaxHunger() <= 0) {
            return false;
        }

        int hungerPercent = (int) Math.round((data.getHunger() * 100.0D) / data.getMaxHunger());
        return hungerPercent >= settings.requiredHungerPercent() && data.getBondLevel() >= settings.requiredBond();
    }

    private Particle resolveParticle(String rawName, Particle fallback) {
        try {
            return Particle.valueOf(rawName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    public boolean isWorldEnabled(World world) {
        if (world == null) {
            return false;
        }
        String worldName = world.getName();

        if (worldSettingsMode.equalsIgnoreCase("whitelist")) {
            return worldList.contains(worldName);
        } else {
            return !worldList.contains(worldName);
        }
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!isWorldEnabled(event.getEntity().getWorld())) {
            return;
        }

        if (event.getEntity() instanceof Animals animal) {
            if (isEntityTypeIgnored(animal.getType())) {
                return;
            }

            if (!compatibility.isSupportedEntity(animal)) {
                return;
            }
        }
    }

    public AnimalData getOrCreateAnimalData(UUID id) {
        return animalDataCache.computeIfAbsent(id, k -> {
            // Try to load the animal from the database first
            try {
                AnimalData data = databaseManager.loadAnimalData(id);
                if (data != null) {
                    return data;
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to load animal from database: " + id, e);
            }

            // No saved data yet - create fresh hunger data from the configured defaults.
            return createConfiguredAnimalData(false);
        });
    }

    public AnimalData getAnimalData(UUID id) {
        return animalDataCache.get(id);
    }

    public void setAnimalData(UUID id, AnimalData data) {
        animalDataCache.put(id, data);
    }

    public void removeAnimalData(UUID id) {
        animalDataCache.remove(id);
        interactedAnimals.remove(id);
        removeAnimalFromAllPlayers(id);
        Integer mappedId = animalUuidToIdMap.remove(id);
        if (mappedId != null) {
            animalIdMap.remove(mappedId);
        }
    }

    public Set<UUID> getPlayerAnimalIds(UUID playerId) {
        if (playerId == null) {
            return Collections.emptySet();
        }
        return new HashSet<>(playerAnimals.getOrDefault(playerId, Collections.emptySet()));
    }

    public Map<UUID, AnimalData> getAnimalDataCache() {
        return animalDataCache;
    }

    public Map<Integer, UUID> getAnimalIdMap() {
        return animalIdMap;
    }

    public PluginCompatibility getCompatibility() {
        return compatibility;
    }

    public CustomDropManager getCustomDropManager() {
        return customDropManager;
    }

    public AnimalDataManager getAnimalDataManager() {
        return animalDataManager;
    }

    public PluginSettings getPluginSettings() {
        return pluginSettings;
    }

    public boolean shouldLogSoftDependencyStatus() {
        return pluginSettings != null && pluginSettings.logging().softDependencyStatus();
    }

    public boolean shouldLogDatabaseDetails() {
        return pluginSettings != null && pluginSettings.logging().databaseDetails();
    }

    public boolean shouldLogMaintenanceSummary() {
        return pluginSettings != null && pluginSettings.logging().maintenanceSummary();
    }

    public EvnoRioCrutch getCrutch() {
        return crutch;
    }

    public FileConfiguration getMessageConfig() {
        return messages;
    }

    public boolean isRidingDisabled() {
        return disableRiding;
    }

    public boolean isResourceCollectionDisabled() {
        return disableResourceCollection;
    }

    public boolean isVanillaMilkingDisabled() {
        return disableVanillaMilking;
    }

    public boolean shouldAllowVanillaUtilityInteraction(Animals animal, ItemStack itemInHand) {
        if (animal == null || itemInHand == null || itemInHand.getType() == Material.AIR) {
            return false;
        }

        Material itemType = itemInHand.getType();
        EntityType animalType = animal.getType();
        String itemName = itemType.name();

        if (waterSystemEnabled && itemType == waterItem) {
            return false;
        }

        if (itemType == Material.LEAD || itemType == Material.NAME_TAG) {
            return true;
        }

        if (itemType == Material.SHEARS) {
            return animalType == EntityType.SHEEP || animalType == EntityType.MUSHROOM_COW;
        }

        if (isSheepDyeInteraction(animalType, itemType)) {
            return true;
        }

        if (itemType == Material.BOWL) {
            return animalType == EntityType.MUSHROOM_COW;
        }

        if (itemType == Material.SADDLE) {
            return animalType == EntityType.HORSE || animalType == EntityType.DONKEY || animalType == EntityType.MULE;
        }

        if (itemType == Material.CHEST) {
            return animalType == EntityType.DONKEY || animalType == EntityType.MULE ||
                animalType == EntityType.LLAMA || animalType == EntityType.TRADER_LLAMA;
        }

        if (itemName.endsWith("_HORSE_ARMOR") || itemName.endsWith("_BARDING")) {
            return animalType == EntityType.HORSE;
        }

        if (itemName.endsWith("_CARPET")) {
            return animalType == EntityType.LLAMA || animalType == EntityType.TRADER_LLAMA;
        }

        if (itemType == Material.BUCKET && isVanillaMilkableEntityType(animalType)) {
            return !disableVanillaMilking || vanillaMilkingOverrideEnabled;
        }

        return false;
    }

    private boolean isSheepDyeInteraction(EntityType animalType, Material itemType) {
        return animalType == EntityType.SHEEP && itemType.name().endsWith("_DYE");
    }

    private boolean isVanillaMilkableEntityType(EntityType animalType) {
        return animalType == EntityType.COW || animalType == EntityType.MUSHROOM_COW;
    }

    private String getAnimalDisplayName(Animals animal) {
        return compatibility.getEntityDisplayName(animal);
    }

    private String getAnimalTypeDisplayName(EntityType type) {
        if (animalDataManager != null) {
            return animalDataManager.getDefaultAnimalName(type);
        }
        return type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    public String getAnimalTypeDisplayNamePublic(EntityType type) {
        return getAnimalTypeDisplayName(type);
    }

    public void recordMiniTaskRideDistance(Player player, EntityType animalType, double distance) {
        if (miniTaskManager != null) {
            miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.RIDE_DISTANCE, animalType, distance);
        }
    }

    private void handleAnimalDeath(Animals animal, UUID animalId) {
        animal.remove();
        notifyNearbyPlayers(animal, "animal_died");
        removeAnimalData(animalId);
        // The data is no longer cached, so this deletes the stored record
        saveAnimalData(animalId);
    }

    public void saveAnimalData(UUID id) {
        AnimalData data = animalDataCache.get(id);
        if (data == null) {
            databaseManager.deleteAnimalDataAsync(id);
        } else {
            int animalId = getAnimalId(id);
            databaseManager.saveAnimalDataAsync(id, data, animalId);
        }
        totalDataSaves++;
    }

    private void removeAnimalFromAllPlayers(UUID animalId) {
        playerAnimals.values().forEach(set -> set.remove(animalId));
        playerAnimalsByType.values().forEach(typeMap ->
            typeMap.values().forEach(set -> set.remove(animalId))
        );
        animalOwners.remove(animalId);
    }

    public void saveAnimalHomeData(UUID id) {
    }


    private boolean isEntityTypeIgnored(EntityType type) {
        if (!ignoreEntitiesEnabled || ignoredEntityTypes == null) {
            return false;
        }
        return ignoredEntityTypes.contains(type.name());
    }

    public boolean isIgnoredEntityType(EntityType type) {
        return isEntityTypeIgnored(type);
    }

    public boolean isAnimalTracked(UUID animalId) {
        return animalId != null && interactedAnimals.contains(animalId);
    }

    public void trackAnimal(UUID animalId) {
        if (animalId != null) {
            interactedAnimals.add(animalId);
        }
    }

    private String getMessageTemplate(CommandSender sender, String key) {
        if (messageService == null) {
            return "Message service not available: " + key;
        }
        return messageService.getTemplate(sender, key);
    }

    public String getMessage(CommandSender sender, String key) {
        if (messageService == null) {
            return ColorUtils.colorize("Message service not available: " + key);
        }
        return messageService.get(sender, key);
    }

    private boolean fireHungerUpdateEvent(Animals animal, AnimalData data, int oldHunger, int newHunger) {
        EvnoRioUpdateEvent event = new EvnoRioUpdateEvent(animal, oldHunger, newHunger, data);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private boolean fireLevelUpEvent(Animals animal, int oldLevel, int newLevel) {
        AnimalLevelUpEvent event = new AnimalLevelUpEvent(animal, oldLevel, newLevel);
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private AnimalData createConfiguredAnimalData(boolean markSaved) {
        int defaultHunger = Math.max(0, config.getInt("default_values.hunger", 10));
        int defaultMaxHunger = Math.max(1, config.getInt("default_values.max_hunger", 10));
        int defaultLevel = Math.max(1, config.getInt("default_values.level", 1));
        int defaultFeedCount = Math.max(0, config.getInt("default_values.feed_count", 0));
        int defaultBond = Math.max(0, config.getInt("default_values.bond", 0));
        int defaultResources = Math.max(0, config.getInt("default_values.resources", 0));

        AnimalData data = new AnimalData(
            Math.min(defaultHunger, defaultMaxHunger),
            defaultMaxHunger,
            defaultLevel,
            defaultFeedCount,
            defaultBond,
            defaultResources
        );
        if (markSaved) {
            data.markSaved();
        }
        return data;
    }

    public void logDebug(String message) {
        if (debug) {
            LOGGER.info("[DEBUG] " + message);
        }
    }

    private Material getMaterialSafely(String materialName, Material fallback) {
        try {
            if (materialName == null || materialName.isBlank()) {
                return fallback;
            }

            String normalizedName = materialName.trim().toUpperCase(Locale.ROOT);
            if (normalizedName.startsWith("MINECRAFT:")) {
                normalizedName = normalizedName.substring("MINECRAFT:".length());
            }

            Material material = Material.matchMaterial(normalizedName);
            return material != null ? material : fallback;
        } catch (Exception e) {
            return fallback;
        }
    }

    private void setLastAnimalMetadata(Player player, Animals animal) {
        player.setMetadata("lastAnimal", new FixedMetadataValue(this, animal));
    }

    public Animals getAnimalFromMetadata(Player player) {
        if (!player.hasMetadata("lastAnimal")) {
            return null;
        }

        MetadataValue metadata = getOwnedMetadata(player.getMetadata("lastAnimal"));
        if (metadata == null) {
            player.removeMetadata("lastAnimal", this);
            return null;
        }

        Object value = metadata.value();
        if (value instanceof Animals animal && animal.isValid()) {
            return animal;
        }

        player.removeMetadata("lastAnimal", this);
        return null;
    }

    private int getAnimalId(UUID id) {
        return animalUuidToIdMap.getOrDefault(id, -1);
    }

    private void registerPlaceholderAPI() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new EvnoRioExpansion(this).register();
            LOGGER.info("PlaceholderAPI support enabled.");
        }
    }

    private void initializeMetrics() {
        try {
            Metrics metrics = new Metrics(this, 31083);
            metrics.addCustomChart(new SimplePie("storage_type", this::getMetricsStorageType));
            metrics.addCustomChart(new SimplePie("build_type", () -> isPremiumAnimalHomeEnabled() ? "premium" : "standard"));
            metrics.addCustomChart(new SimplePie("placeholderapi", () -> getMetricsPluginState("PlaceholderAPI")));
            metrics.addCustomChart(new SimplePie("mythicmobs", () -> getMetricsCompatibilityState(
                "MythicMobs",
                compatibility != null && compatibility.isMythicMobsEnabled()
            )));
            metrics.addCustomChart(new SimplePie("mmoitems", () -> getMetricsCompatibilityState(
                "MMOItems",
                compatibility != null && compatibility.isMMOItemsEnabled()
            )));
            metrics.addCustomChart(new SimplePie("modelengine", () -> getMetricsCompatibilityState(
                "ModelEngine",
                compatibility != null && compatibility.isModelEngineEnabled()
            )));
            metrics.addCustomChart(new SimplePie("protocollib_fallback", this::getMetricsProtocolLibState));
            metrics.addCustomChart(new SimplePie("care_system", () -> getMetricsToggleState(careSystemEnabled)));
            metrics.addCustomChart(new SimplePie("herd_resonance", () -> getMetricsToggleState(herdResonanceEnabled)));
            metrics.addCustomChart(new SimplePie("bond_sync", () -> getMetricsToggleState(bondSyncEnabled)));
            metrics.addCustomChart(new SimplePie("genetics_system", this::getMetricsGeneticsState));
            LOGGER.info("bStats metrics enabled.");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to initialize bStats metrics", e);
        }
    }

    private String getMetricsStorageType() {
        String storageType = config != null ? config.getString("storage.type", "sqlite") : "sqlite";
        if (storageType == null || storageType.isBlank()) {
            return "sqlite";
        }
        return storageType.trim().toLowerCase(Locale.ROOT);
    }

    private String getMetricsPluginState(String pluginName) {
        return Bukkit.getPluginManager().isPluginEnabled(pluginName) ? "enabled" : "dependency_missing";
    }

    private String getMetricsCompatibilityState(String pluginName, boolean integrationEnabled) {
        if (!Bukkit.getPluginManager().isPluginEnabled(pluginName)) {
            return "dependency_missing";
        }
        return integrationEnabled ? "enabled" : "disabled";
    }

    private String getMetricsProtocolLibState() {
        if (!Bukkit.getPluginManager().isPluginEnabled("ProtocolLib")) {
            return "dependency_missing";
        }
        return protocolInteractFallbackEnabled ? "enabled" : "disabled_config";
    }

    private String getMetricsGeneticsState() {
        boolean geneticsRequested = config != null
            && config.getBoolean("genetics.enabled", config.getBoolean("genetics_system.enabled", true));
        if (geneticsSystemEnabled) {
            return "enabled";
        }
        if (geneticsRequested && !isPremiumAnimalHomeEnabled()) {
            return "premium_locked";
        }
        return "disabled_config";
    }

    private String getMetricsToggleState(boolean enabled) {
        return enabled ? "enabled" : "disabled";
    }

    private void sendAdminPatreonMessage() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("evnorio.admin")) {
                sendAdminPatreonMessage(player);
            }
        }
    }

    private void sendAdminPatreonMessage(Player player) {
        String supportUrl = getCommercialConfigValue("commercial.support-url", "https://support.example/evnorio");
        String hoverText = getCommercialConfigValue("commercial.support-hover", "Click to open the support page.");
        String coloredMessage = getMessage(player, "admin_support_notice")
            .replace("{brand}", getCommercialConfigValue("commercial.brand-name", "EvnoRio"))
            .replace("{version}", getDescription().getVersion())
            .replace("{support_url}", supportUrl);

        TextComponent clickableMessage = new TextComponent(coloredMessage);
        clickableMessage.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, supportUrl));
        clickableMessage.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(ColorUtils.colorize(hoverText)).create()));

        player.spigot().sendMessage(clickableMessage);
    }

    private String getCommercialConfigValue(String path, String fallback) {
        String value = config != null ? config.getString(path, fallback) : fallback;
        if (value == null) {
            return fallback;
        }

        value = value.trim();
        return value.isEmpty() ? fallback : value;
    }
}
