package evnorio.evnorio;

import evnorio.evnorio.api.EvnoRioAPI;
import evnorio.evnorio.genetics.GeneticsCommandExecutor;
import evnorio.evnorio.genetics.GeneticsEventListener;
import evnorio.evnorio.genetics.GeneticsSystemInitializer;
import evnorio.evnorio.genetics.QuestProgressTracker;
import evnorio.evnorio.storage.DataMigrationTool;
import evnorio.evnorio.storage.DatabaseManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class EvnoRio extends JavaPlugin implements Listener {
    private static final Pattern TITLE_HEX_PATTERN = Pattern.compile("&#[A-Fa-f0-9]{6}");
    private static final Pattern TITLE_LEGACY_PATTERN = Pattern.compile("(?i)(?:&|§)[0-9A-FK-OR]");

    private boolean guiSecondPageEnabled;

    private Map<String, Integer> secondPageSlotsSmall;
    private Map<String, Integer> secondPageSlotsMedium;
    private Map<String, Integer> secondPageSlotsLarge;
    private Map<String, SecondPageItemConfig> secondPageItemConfigs;

    private String worldSettingsMode;
    private Set<String> worldList;

    private ColorSelectionGUI colorSelectionGUI;
    private AnimalRidingSystem animalRidingSystem;
    private PluginCompatibility compatibility;
    private ProtocolLibIntegration protocolLibIntegration;
    private AnimalDataManager animalDataManager;
    private CustomDropManager customDropManager;
    private EvnoRioCrutch crutch;
    private DropChanceHandler dropHandler;

    private AnimalHomeManager animalHomeManager;
    private DatabaseManager databaseManager;
    private DataMigrationTool migrationTool;
    private FeedingStationManager feedingStationManager;
    private MiniTaskManager miniTaskManager;
    private PluginSettings pluginSettings;
    private MessageService messageService;

	    private boolean geneticsSystemEnabled;
	    private GeneticsEventListener geneticsEventListener;
	    private QuestProgressTracker questProgressTracker;
	    private GeneticsCommandExecutor geneticsCommandExecutor;

	    private static final Logger LOGGER = Logger.getLogger("EvnoRio");
	    private static final String LAST_ANIMAL_META_KEY = "lastAnimal";
	    private static final String RENAMING_ANIMAL_META_KEY = "renamingAnimal";
	    private static final String PAGE_2_SUFFIX = ChatColor.GRAY + "[Page 2]";
	    private static final int AUTO_SAVE_INTERVAL = 20 * 300; // 5 minuta
    private static final int RENAME_TIMEOUT_TICKS = 20 * 30;
    private static final double NOTIFICATION_RADIUS = 10.0;
    private static final long BREEDING_COOLDOWN = 300_000L;
    private static final int MIN_BREEDING_LEVEL = 6;
    private static final int MAX_NAME_LENGTH = 20;

    private static final int BSTATS_PLUGIN_ID = 31083;

    private static final int CACHE_CLEANUP_INTERVAL = 20 * 60 * 10; // 10 minut w tickach
    private static final double MIN_SUPPORTED_CONFIG_VERSION = 2.4D;
    private static final int STATS_LEADERBOARD_LIMIT = 5;
    private static final boolean PREMIUM_ANIMAL_HOME_ENABLED = false;

    private final Map<UUID, AnimalData> animalDataCache = new ConcurrentHashMap<>();
    private final Map<Integer, UUID> animalIdMap = new ConcurrentHashMap<>();
	    private final Map<UUID, Integer> animalUuidToIdMap = new ConcurrentHashMap<>();
	    private final Map<UUID, Long> breedingCooldowns = new ConcurrentHashMap<>();
	    private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>();
	    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<EntityType, Set<UUID>>> playerAnimalsByType = new ConcurrentHashMap<>();
    private final Map<UUID, BondSyncSession> activeBondSyncPlayers = new ConcurrentHashMap<>();
    private final Set<UUID> activeBondSyncAnimals = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> whistleCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> careAlertCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastGuiOpen = new ConcurrentHashMap<>();
    private final Map<UUID, Map<UUID, Long>> comfortCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Map<UUID, Long>> herdPulseCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> animalOwners = new ConcurrentHashMap<>();
    private final Map<EntityType, Integer> maxAnimalsPerType = new HashMap<>();
    private final Random random = new Random();

    private FileConfiguration config;
    private FileConfiguration messages;
    private int nextAnimalId;
    private long lastResourceCheck = 0L;

    private enum GUIAction {
        FEED, KILL, UPGRADE, COLLECT,
        RENAME, INFO, NAME_COLOR, UNKNOWN, PAGE2, GENETICS, COMFORT
    }

    private int totalTicksProcessed = 0;
    private int totalAnimalsProcessed = 0;
    private int totalDataSaves = 0;
    private int totalGUIOpens = 0;
    private int totalFeedingActions = 0;
    private int totalKillActions = 0;
    private int totalUpgradeActions = 0;
    private int totalCollectActions = 0;
    private int totalBondDecays = 0;
    private int totalAnimalDeaths = 0;
    private int totalAnimalBirths = 0;
    private int totalParticlesSpawned = 0;
    private int totalSoundsPlayed = 0;

    private int hungerDecreaseInterval;
    private int hungerRestoreAmount;
    private int maxHungerCap;
    private int maxLevel;
    private int feedingsPerLevel;
    private int upgradeCost;
    private boolean disableRiding;
    private boolean disableResourceCollection;
    private String language;
    private boolean enableParticles;
    private boolean debug;
    private boolean disableAnimalDeath;
    private Material feedItem;
    private Material upgradeItem;
    private int maxAnimalsPerPlayer;

    private boolean disableHungerSystem;

    private boolean bondDecayEnabled;
    private int bondDecayRate;
    private long bondDecayInterval;
    private int bondDecayStarving;
    private int bondUpgradeGain;
    private int bondFeedingGain;
    private int resMinBondToProduce;
    private int resRareItemBond;
    private int resBonusAmountBond;
    private double resChanceLvl1;
    private double resChanceLvl2;
    private double resChanceLvl3;
    private int resBonusMinAmount;
    private int resProductionInterval;
    private int resBonusMaxAmount;

    private int maxResourcesPerAnimal;
    private final Map<String, Integer> maxResourcesPerAnimalType = new HashMap<>();

    private boolean careSystemEnabled;
    private int favoriteFoodBonusHunger;
    private int favoriteFoodBonusBond;
    private double favoriteFoodBonusResourceChance;
    private int careReportDefaultRadius;
    private int careReportMaxRadius;
    private int careReportMaxEntries;
    private int careHungryPercent;
    private int careStarvingPercent;
    private int careHappyHungerPercent;
    private int careHappyBondThreshold;
    private boolean protocolInteractFallbackEnabled;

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
    private int herdPulseBondBoost;
    private int herdPulseHungerBoost;
    private int herdPulseMaxAffectedAnimals;
    private boolean herdRewardEnabled;
    private String herdRewardType;
    private String herdRewardId;
    private int herdRewardAmount;
    private int herdRewardMinTier;
    private double herdRewardChance;

    private boolean bondSyncEnabled;
    private boolean bondSyncCloseInventory;
    private int bondSyncDurationTicks;
    private int bondSyncUpdateIntervalTicks;
    private int bondSyncBarLength;
    private int bondSyncSweetSpotSize;
    private int bondSyncSuccessBonusItems;
    private int bondSyncLegendaryBonusItems;
    private int bondSyncSuccessBondBonus;

    private boolean disableVanillaMilking;
    private boolean vanillaMilkingOverrideEnabled;
    private Set<String> vanillaMilkableAnimals;
    private double vanillaMilkingChance;
    private String vanillaMilkingFailureMsg;
    private boolean ignoreEntitiesEnabled;
    private Set<String> ignoredEntityTypes;
    private int killRequiredLevel;
    private String killRequiredItem;

    private boolean entityDisplayEnabled;
    private boolean entityDisplayShowLevel;
    private boolean entityDisplayShowBond;
    private boolean entityDisplayBarEnabled;
    private String entityDisplayFormat;
    private int entityDisplayBarLength;
    private String entityDisplayBarHungerColor;
    private String entityDisplayBarFullColor;
    private String entityDisplayBarFilledSymbol;
    private String entityDisplayBarEmptySymbol;
    private boolean entityDisplayShowOnlyAfterRename;
    private int entityDisplayMinLevel;

    private boolean guiAnimationsEnabled;
    private boolean guiOpenSoundEnabled;
    private boolean guiLevelUpEffectEnabled;
    private boolean guiBondParticlesEnabled;
    private String guiTitleSmall;
    private String guiTitleMedium;
    private String guiTitleLarge;
    private String animalHomeGUITitle;
    private final Map<String, GUIItemConfig> guiItemConfigCache = new HashMap<>();
    private final Map<Integer, GUIAction> guiActionsSmall = new HashMap<>();
    private final Map<Integer, GUIAction> guiActionsMedium = new HashMap<>();
    private final Map<Integer, GUIAction> guiActionsLarge = new HashMap<>();
    private List<Integer> guiBorderSmall;
    private List<Integer> guiBorderMedium;
    private List<Integer> guiBorderLarge;
    private int resourceCheckInterval;

    private boolean waterSystemEnabled;
    private int thirstDecreaseInterval;
    private int thirstRestoreAmount;
    private Material waterItem;

    private boolean diseaseSystemEnabled;
    private double diseaseChance;
    private int diseaseDamage;
    private int diseaseCheckInterval;
    private String diseaseSound;

    private boolean diseaseIndicatorEnabled;
    private boolean diseaseIndicatorForceVisible;
    private String diseaseIndicatorFormat;
    private Material cureItem;

    private BukkitTask thirstTask;
    private BukkitTask diseaseTask;
    private BukkitTask hungerTask;
    private BukkitTask resourceTask;
    private BukkitTask bondDecayTask;
    private BukkitTask careAlertTask;
    private BukkitTask wellnessTask;
    private BukkitTask autoSaveTask;
    private BukkitTask cacheCleanupTask;

    private int hungerBatchCursor = 0;
    private int thirstBatchCursor = 0;
    private int diseaseBatchCursor = 0;
    private int resourceBatchCursor = 0;
    private int bondDecayBatchCursor = 0;
    private int wellnessBatchCursor = 0;


    private int maxAnimalsPerHungerTick;
    private int maxAnimalsPerThirstTick;
    private int maxAnimalsPerDiseaseTick;
    private int maxAnimalsPerResourceTick;
    private int maxAnimalsPerBondDecayTick;
    private int maxAnimalsPerWellnessTick;

    @Override
    @SuppressWarnings("deprecation")
    public void onEnable() {
        if (getServer().getPluginManager().isPluginEnabled("ProtocolLib")) {
            if (shouldLogSoftDependencyStatus()) {
                LOGGER.info("ProtocolLib detected. Network integrations are available.");
            }
        } else if (shouldLogSoftDependencyStatus()) {
            LOGGER.warning("ProtocolLib is not installed. EvnoRio will run without ProtocolLib-specific integrations.");
        }

        UpdateChecker updateChecker = new UpdateChecker(this, 117419);
        updateChecker.check();

        if (!initializePlugin()) {
            LOGGER.severe("Failed to initialize EvnoRio plugin!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Inicjalizuj system jazdy
        if (animalRidingSystem == null) {
            animalRidingSystem = new AnimalRidingSystem(this, animalDataCache);
        }

        if (animalDataManager == null) {
            animalDataManager = new AnimalDataManager(this);
        }

        if (miniTaskManager == null) {
            miniTaskManager = new MiniTaskManager(this);
        }

        feedingStationManager = new FeedingStationManager(this);
        getServer().getPluginManager().registerEvents(feedingStationManager, this);



        boolean geneticsRequested = config.getBoolean("genetics.enabled",
            config.getBoolean("genetics_system.enabled", true));
        if (!isPremiumAnimalHomeEnabled() && geneticsRequested) {
            geneticsSystemEnabled = false;
            LOGGER.info("Genetics system is available only in the premium plugin build and is disabled in this build.");
        } else {
            geneticsSystemEnabled = geneticsRequested;
            if (geneticsSystemEnabled && !GeneticsSystemInitializer.initializeGeneticsSystems(this)) {
                geneticsSystemEnabled = false;
                LOGGER.warning("Genetics system failed to initialize and has been disabled for this session.");
            }
        }

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(animalRidingSystem, this);

        if (getServer().getPluginManager().isPluginEnabled("ProtocolLib")) {
            protocolLibIntegration = new ProtocolLibIntegration(this);
            protocolLibIntegration.initialize();
        }

        // Inicjalizuj API
        EvnoRioAPI.initialize(this);

        startScheduledTasks();
        if (miniTaskManager != null) {
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                miniTaskManager.handlePlayerJoin(onlinePlayer);
            }
        }
        registerPlaceholderAPI();
        initializeMetrics();
        sendAdminPatreonMessage();

        LOGGER.info("EvnoRio plugin enabled successfully.");
    }

    @Override
    public void onDisable() {
        LOGGER.info("Shutting down EvnoRio...");

        clearBondSyncSessions();
        stopScheduledTasks();

        if (geneticsSystemEnabled) {
            LOGGER.info("Shutting down genetics system...");
            GeneticsSystemInitializer.shutdownGeneticsSystems(this);
        }

        saveAllAnimalDataToDatabase();

        if (animalHomeManager != null) {
            animalHomeManager.shutdown();
        }

        if (feedingStationManager != null) {
            feedingStationManager.shutdown();
        }

        if (animalRidingSystem != null) {
            animalRidingSystem.shutdown();
        }
        if (miniTaskManager != null) {
            miniTaskManager.shutdown();
        }
        if (protocolLibIntegration != null) {
            protocolLibIntegration.shutdown();
            protocolLibIntegration = null;
        }


        if (databaseManager != null) {
            databaseManager.close();
        }

        // Wyłącz API
        EvnoRioAPI.shutdown();

        LOGGER.info("EvnoRio disabled.");
    }

    private boolean initializePlugin() {
        try {
            saveDefaultConfig();
            syncBundledResources();
            reloadConfig();
            config = getConfig();
            pluginSettings = PluginSettings.load(config);
            messageService = new MessageService(this);
            loadMessages();

            databaseManager = new DatabaseManager(this);
            if (!databaseManager.initialize()) {
                LOGGER.severe("Failed to initialize database! Plugin cannot start.");
                return false;
            }

            // Sprawdź czy istnieje stary data.yml i zmigruj
            migrationTool = new DataMigrationTool(this, databaseManager);
            File oldDataFile = new File(getDataFolder(), "data.yml");
            if (oldDataFile.exists()) {
                migrationTool.migrateFromYaml();
            }

            try {
                loadConfigValues();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Critical error while loading config values", e);
                return false;
            }

            animalDataManager = new AnimalDataManager(this);
            compatibility = new PluginCompatibility(this);
            protocolLibIntegration = null;
            customDropManager = new CustomDropManager(this, compatibility);

            if (compatibility == null || animalDataManager == null || customDropManager == null) {
                LOGGER.severe("Failed to initialize critical components!");
                return false;
            }

            loadAllAnimalDataFromDatabase();

            try {
                crutch = new EvnoRioCrutch(this);
                dropHandler = new DropChanceHandler(this);
                colorSelectionGUI = new ColorSelectionGUI(this);
            } catch (Exception e) {
                LOGGER.warning("Some helper components failed to initialize: " + e.getMessage());
            }

            initializeExistingAnimals();

            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Critical error during plugin initialization", e);
            return false;
        }
    }

    /**
     * Zapisuje TYLKO zwierzęta, które zostały kiedykolwiek zainteraktowane
     * i mają zmodyfikowane dane (isDirty == true)
     */
    private void saveAllAnimalDataToDatabase() {
        Map<UUID, AnimalData> dirtyData = new HashMap<>();
        Map<UUID, Integer> idSnapshot = new HashMap<>(animalUuidToIdMap);

        for (UUID animalId : interactedAnimals) {
            AnimalData data = animalDataCache.get(animalId);
            if (data != null && data.isDirty()) {
                dirtyData.put(animalId, data);
            }
        }

        if (dirtyData.isEmpty()) {
            try {
                databaseManager.saveMetaData("nextAnimalId", String.valueOf(nextAnimalId));
            } catch (Exception e) {
                LOGGER.warning("Failed to save nextAnimalId: " + e.getMessage());
            }
            return;
        }

        databaseManager.saveAnimalsBatch(dirtyData, idSnapshot);

        // Zapisz licznik ID zwierząt
        try {
            databaseManager.saveMetaData("nextAnimalId", String.valueOf(nextAnimalId));
        } catch (Exception e) {
            LOGGER.warning("Failed to save nextAnimalId: " + e.getMessage());
        }

        if (debug) {
            LOGGER.info("Saved " + dirtyData.size() + " interacted animals to database.");
        }
    }

    /**
     * Usuwa martwe zwierzęta z cache i bazy danych
     */
    private void cleanupDeadAnimals() {
        Iterator<Map.Entry<UUID, AnimalData>> it = animalDataCache.entrySet().iterator();
        int removedCount = 0;

        while (it.hasNext()) {
            Map.Entry<UUID, AnimalData> entry = it.next();
            UUID animalId = entry.getKey();
            Entity entity = Bukkit.getEntity(animalId);

            if (entity == null || !entity.isValid()) {
                // Zwierzę nie istnieje - usuń z cache i bazy
                it.remove();
                removeAnimalFromAllPlayers(animalId);
                interactedAnimals.remove(animalId);

                Integer mappedId = animalUuidToIdMap.remove(animalId);
                if (mappedId != null) {
                    animalIdMap.remove(mappedId);
                }

                // Usuń z bazy danych asynchronicznie
                databaseManager.deleteAnimalDataAsync(animalId).exceptionally(ex -> {
                    LOGGER.log(Level.WARNING, "Failed to delete dead animal from database: " + animalId, ex);
                    return false;
                });

                removedCount++;
            }
        }

        if (debug && removedCount > 0) {
            LOGGER.info("Cleaned up " + removedCount + " dead animals from cache and database.");
        }
    }

    private void loadAllAnimalDataFromDatabase() {
        animalDataCache.clear();
        animalIdMap.clear();
        animalUuidToIdMap.clear();

        try {
            // Załaduj dane zwierząt
            Map<UUID, AnimalData> dataMap = databaseManager.loadAllAnimalData();
            animalDataCache.putAll(dataMap);

            // Załaduj mapowanie ID
            Map<Integer, UUID> idMap = databaseManager.loadAnimalIdMap();
            animalIdMap.putAll(idMap);
            idMap.forEach((id, uuid) -> animalUuidToIdMap.put(uuid, id));

            // Załaduj następne ID
            String nextIdStr = databaseManager.loadMetaData("nextAnimalId");
            if (nextIdStr != null) {
                try {
                    nextAnimalId = Integer.parseInt(nextIdStr);
                } catch (NumberFormatException ignored) {
                    nextAnimalId = idMap.keySet().stream()
                            .max(Integer::compareTo)
                            .orElse(-1) + 1;
                }
            } else {
                nextAnimalId = idMap.keySet().stream()
                        .max(Integer::compareTo)
                        .orElse(-1) + 1;
            }

            LOGGER.info("Loaded " + animalDataCache.size() + " animals from database");
        } catch (Exception e) {
            LOGGER.severe("Failed to load animal data from database: " + e.getMessage());
        }
    }

}
