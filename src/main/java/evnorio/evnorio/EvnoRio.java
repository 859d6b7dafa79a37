package evnorio.evnorio;

import evnorio.evnorio.api.EvnoRioAPI;
import evnorio.evnorio.api.event.AnimalFedEvent;
import evnorio.evnorio.api.event.AnimalLevelUpEvent;
import evnorio.evnorio.api.event.EvnoRioUpdateEvent;
import evnorio.evnorio.api.quest.QuestManager;
import evnorio.evnorio.genetics.GeneticsCommandExecutor;
import evnorio.evnorio.genetics.GeneticsEventListener;
import evnorio.evnorio.genetics.GeneticsMenuIntegration;
import evnorio.evnorio.genetics.GeneticsQuestSystem;
import evnorio.evnorio.genetics.GeneticsSystemInitializer;
import evnorio.evnorio.genetics.QuestProgressTracker;
import evnorio.evnorio.storage.DataMigrationTool;
import evnorio.evnorio.storage.DatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityEnterBlockEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main plugin class and its own event listener. It keeps every animal's state in memory, keyed by
 * entity UUID, and writes it to the database through DatabaseManager. Most work runs on the server
 * thread, but the auto-save task reads the same maps from an async thread, which is why the shared
 * maps are concurrent.
 */
@SuppressWarnings("deprecation")
public class EvnoRio extends JavaPlugin implements Listener {
    /**
     * Matches one hex colour token such as "&#FFAA00". getTitleFormattingCarry uses it to tell hex
     * colours from legacy codes.
     */
    private static final Pattern TITLE_HEX_PATTERN = Pattern.compile("&#[A-Fa-f0-9]{6}");
    /**
     * Matches one legacy code with either '&' or '§', case-insensitive. The range covers colours
     * 0-9/a-f, formats k-o and reset r.
     */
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
	    /**
	     * Second-page menus are recognised only by this text in the inventory title.
	     * openSecondPageGUI appends it, and onInventoryClick and refreshGUI search for it, so all
	     * three must keep using this constant.
	     */
	    private static final String PAGE_2_SUFFIX = ChatColor.GRAY + "[Page 2]";
	    private static final int AUTO_SAVE_INTERVAL = 20 * 300; // 5 minuta
    /**
     * 20 ticks per second, so 600 ticks: a rename prompt is dropped after 30 seconds without a
     * chat reply.
     */
    private static final int RENAME_TIMEOUT_TICKS = 20 * 30;
    /**
     * Half-size of the box, in blocks, used to find players to tell about a starvation death.
     */
    private static final double NOTIFICATION_RADIUS = 10.0;
    /**
     * Milliseconds: 300,000 ms is 5 minutes between two breedings of the same animal.
     */
    private static final long BREEDING_COOLDOWN = 300_000L;
    /**
     * Both parents must be at least this level before checkForBreeding or canBreed allow breeding.
     */
    private static final int MIN_BREEDING_LEVEL = 6;
    /**
     * Counted in chars of the trimmed chat message.
     */
    private static final int MAX_NAME_LENGTH = 20;

    private static final int BSTATS_PLUGIN_ID = 31083;

    private static final int CACHE_CLEANUP_INTERVAL = 20 * 60 * 10; // 10 minut w tickach
    /**
     * Older configs only produce a warning in validateConfigVersion. Loading still goes ahead.
     */
    private static final double MIN_SUPPORTED_CONFIG_VERSION = 2.4D;
    private static final int STATS_LEADERBOARD_LIMIT = 5;
    private static final boolean PREMIUM_ANIMAL_HOME_ENABLED = false;

    /**
     * Every loaded AnimalData, including records loaded from the database for animals that are not
     * currently in the world. Only UUIDs that are also in interactedAnimals are walked by the
     * batch tasks and written by the auto-save.
     */
    private final Map<UUID, AnimalData> animalDataCache = new ConcurrentHashMap<>();
    /**
     * animalIdMap and animalUuidToIdMap are two views of the same numeric ID assignment. Every put
     * or remove has to touch both, as levelUpAnimal, upgradeAnimal and removeAnimalData do.
     */
    private final Map<Integer, UUID> animalIdMap = new ConcurrentHashMap<>();
	    private final Map<UUID, Integer> animalUuidToIdMap = new ConcurrentHashMap<>();
	    /**
	     * Last breeding time in ms per animal. It is only read and written in memory by this
	     * class.
	     */
	    private final Map<UUID, Long> breedingCooldowns = new ConcurrentHashMap<>();
	    /**
	     * Owner UUID to the animal UUIDs that player fed or upgraded. Entries whose entity no
	     * longer resolves are pruned lazily, by getTrackedAnimalsForPlayer and the limit checks.
	     */
	    private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>();
	    /**
	     * The working set for the timed tasks and for saving. An animal joins it on right-click,
	     * feeding, upgrade, comfort, or when it is loaded at startup with stored data.
	     */
	    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();
    /**
     * Per-owner, per-type index. It is read only for the per-type limits in
     * canPlayerBondAnimalByType.
     */
    private final Map<UUID, Map<EntityType, Set<UUID>>> playerAnimalsByType = new ConcurrentHashMap<>();
    /**
     * At most one bond-sync session per player, and through activeBondSyncAnimals at most one per
     * animal.
     */
    private final Map<UUID, BondSyncSession> activeBondSyncPlayers = new ConcurrentHashMap<>();
    private final Set<UUID> activeBondSyncAnimals = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> whistleCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> careAlertCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastGuiOpen = new ConcurrentHashMap<>();
    /**
     * Player UUID, then animal UUID, then last use in ms. A cooldown belongs to a player-animal
     * pair.
     */
    private final Map<UUID, Map<UUID, Long>> comfortCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Map<UUID, Long>> herdPulseCooldowns = new ConcurrentHashMap<>();
    /**
     * Reverse owner lookup, animal to the player who last fed or upgraded it. getHerdSnapshot and
     * getOwnerName consult it before any Tameable owner.
     */
    private final Map<UUID, UUID> animalOwners = new ConcurrentHashMap<>();
    /**
     * Only types listed under bond.max_animals_per_type have a per-type cap. Absent types are
     * limited only by the global cap.
     */
    private final Map<EntityType, Integer> maxAnimalsPerType = new HashMap<>();
    private final Random random = new Random();

    private FileConfiguration config;
    private FileConfiguration messages;
    /**
     * Next numeric ID to hand out. It is stored as the meta value "nextAnimalId" and restored in
     * loadAllAnimalDataFromDatabase.
     */
    private int nextAnimalId;
    /**
     * 0 means resource monitoring has not started. The first "/evnorio resources" only starts the
     * measuring window.
     */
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

    /**
     * Where each task's next batch begins in the interacted-animal snapshot.
     * processActiveAnimalBatch wraps a cursor that is out of range, so a shrinking set is handled.
     */
    private int hungerBatchCursor = 0;
    private int thirstBatchCursor = 0;
    private int diseaseBatchCursor = 0;
    private int resourceBatchCursor = 0;
    private int bondDecayBatchCursor = 0;
    private int wellnessBatchCursor = 0;


    /**
     * Upper bounds on animals handled per run of each task. loadConfigValues keeps them at 1 or
     * more.
     */
    private int maxAnimalsPerHungerTick;
    private int maxAnimalsPerThirstTick;
    private int maxAnimalsPerDiseaseTick;
    private int maxAnimalsPerResourceTick;
    private int maxAnimalsPerBondDecayTick;
    private int maxAnimalsPerWellnessTick;

    /**
     * Startup order: settings for logging, then full initialisation, which disables the plugin on
     * failure, then managers, genetics, listeners, API, tasks, integrations and metrics. Listeners
     * and tasks are only set up after initializePlugin has loaded config and data.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onEnable() {
        // Parsed here from the raw config only so the soft-dependency log flag is known.
        // initializePlugin parses it again after the bundled defaults have been merged in.
        pluginSettings = PluginSettings.load(getConfig());
        if (getServer().getPluginManager().isPluginEnabled("ProtocolLib")) {
            if (shouldLogSoftDependencyStatus()) {
                LOGGER.info("ProtocolLib detected. Network integrations are available.");
            }
        } else if (shouldLogSoftDependencyStatus()) {
            LOGGER.warning("ProtocolLib is not installed. EvnoRio will run without ProtocolLib-specific integrations.");
        }

        UpdateChecker updateChecker = new UpdateChecker(this, 117419);
        updateChecker.check();

        // Returning right after disabling means no listener, task or API hook is ever registered
        // for a failed start.
        if (!initializePlugin()) {
            LOGGER.severe("Failed to initialize EvnoRio plugin!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Inicjalizuj system jazdy
        if (animalRidingSystem == null) {
            // These three guards only fill in objects initializePlugin did not already build. For
            // the data manager it always has, so that instance is kept.
            animalRidingSystem = new AnimalRidingSystem(this, animalDataCache);
        }

        if (animalDataManager == null) {
            animalDataManager = new AnimalDataManager(this);
        }

        if (miniTaskManager == null) {
            miniTaskManager = new MiniTaskManager(this);
        }

        // Built on every enable and registered as its own listener. onDisable and reloadPlugin
        // stop it through shutdown and stopTasks.
        feedingStationManager = new FeedingStationManager(this);
        getServer().getPluginManager().registerEvents(feedingStationManager, this);



        // "genetics.enabled" wins. The older "genetics_system.enabled" is only the default for it,
        // and true is used when neither key exists.
        boolean geneticsRequested = config.getBoolean("genetics.enabled",
            config.getBoolean("genetics_system.enabled", true));
        // isPremiumAnimalHomeEnabled() returns false in this class, so any request for genetics
        // ends in this branch with the system off.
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

        // The plugin listens for its own events only after initialisation succeeded. The riding
        // system is registered next to it under the same plugin.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(animalRidingSystem, this);

        // initializePlugin has set this field to null. The integration is only created when
        // ProtocolLib is actually enabled.
        if (getServer().getPluginManager().isPluginEnabled("ProtocolLib")) {
            protocolLibIntegration = new ProtocolLibIntegration(this);
            protocolLibIntegration.initialize();
        }

        // Inicjalizuj API
        EvnoRioAPI.initialize(this);

        // Timers start after all data is in the cache. Players who are already online, for example
        // after a server reload, are then handed to the task manager as if they had just joined.
        startScheduledTasks();
        if (miniTaskManager != null) {
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                miniTaskManager.handlePlayerJoin(onlinePlayer);
            }
        }
        // Registers only when PlaceholderAPI is loaded. bStats and the admin notice come last, so
        // they see the final feature flags.
        registerPlaceholderAPI();
        initializeMetrics();
        sendAdminSupportNotice();

        LOGGER.info("EvnoRio plugin enabled successfully.");
    }

    /**
     * Shutdown order matters. Bond-sync sessions and timers stop first so nothing changes data
     * during the final save. The save then runs while the database is still open, and the database
     * is closed last.
     */
    @Override
    public void onDisable() {
        LOGGER.info("Shutting down EvnoRio...");

        // Open bond-sync sessions end without payout. The animals keep their stored resource
        // count.
        clearBondSyncSessions();
        stopScheduledTasks();

        if (geneticsSystemEnabled) {
            LOGGER.info("Shutting down genetics system...");
            GeneticsSystemInitializer.shutdownGeneticsSystems(this);
        }

        // Must come before databaseManager.close(). Only interacted animals with changed data are
        // written.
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

    /**
     * Order: write defaults, merge missing bundled keys, then reload so the merged file is what
     * gets read. Messages need the configured language. The database must exist before the YAML
     * migration. Field values must be loaded before the managers that read them, and animal data
     * before initializeExistingAnimals. Returns false on any critical failure, and onEnable then
     * disables the plugin.
     */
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
            // A legacy data.yml in the data folder triggers a one-off import into the database on
            // each start where the file is present.
            File oldDataFile = new File(getDataFolder(), "data.yml");
            if (oldDataFile.exists()) {
                migrationTool.migrateFromYaml();
            }

            // A config that cannot be parsed into fields stops startup, rather than running with
            // half-set values.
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
            animalHomeManager = new AnimalHomeManager(this);

            if (compatibility == null || animalDataManager == null || customDropManager == null) {
                LOGGER.severe("Failed to initialize critical components!");
                return false;
            }

            // Fills the caches and nextAnimalId. Database errors are logged inside and leave the
            // caches empty or partial.
            loadAllAnimalDataFromDatabase();

            // Optional helpers. If one fails, it stays null and startup continues.
            try {
                crutch = new EvnoRioCrutch(this);
                dropHandler = new DropChanceHandler(this);
                colorSelectionGUI = new ColorSelectionGUI(this);
            } catch (Exception e) {
                LOGGER.warning("Some helper components failed to initialize: " + e.getMessage());
            }

            // Runs after the data load, so it can match loaded records to live entities.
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
        // Runs from the async auto-save task and on the server thread during disable and reload.
        // Only animals that are both interacted and dirty are written. The nextAnimalId counter is
        // saved on both paths, so it persists even when no animal changed.
        Map<UUID, AnimalData> dirtyData = new HashMap<>();
        // A copy, so a level-up that hands out an ID during an async save cannot change the map
        // while the batch is written.
        Map<UUID, Integer> idSnapshot = new HashMap<>(animalUuidToIdMap);

        for (UUID animalId : interactedAnimals) {
            AnimalData data = animalDataCache.get(animalId);
            if (data != null && data.isDirty()) {
                dirtyData.put(animalId, data);
            }
        }

        // Nothing changed, but the counter may have moved, for example when IDs were assigned and
        // the animals then removed, so it is still written.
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
        // Deletes every cached record whose UUID no longer resolves to a valid entity. It clears
        // all indexes, then removes the stored row asynchronously. Removal through the entry-set
        // iterator is supported by ConcurrentHashMap.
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
                    // A failed delete is only logged. The cache entry has already been removed.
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

    /**
     * Replaces the whole cache with what the database holds. All three maps are cleared first, so
     * no entry from before survives. An exception leaves whatever had been loaded up to that
     * point, and nextAnimalId keeps its previous value.
     */
    private void loadAllAnimalDataFromDatabase() {
        animalDataCache.clear();
        animalIdMap.clear();
        animalUuidToIdMap.clear();

        try {
            // Załaduj dane zwierząt
            animalDataCache.putAll(databaseManager.loadAllAnimalData());

            // Załaduj mapowanie ID
            Map<Integer, UUID> idMap = databaseManager.loadAnimalIdMap();
            // Both directions are filled from the same stored map, so they start consistent.
            animalIdMap.putAll(idMap);
            idMap.forEach((id, uuid) -> animalUuidToIdMap.put(uuid, id));

            // Załaduj następne ID
            String nextIdStr = databaseManager.loadMetaData("nextAnimalId");
            // A stored counter that is missing or not a number is rebuilt as highest stored ID +
            // 1. For stored IDs {0, 3, 7} that gives 8, and an empty map gives 0.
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

    /**
     * Reads every setting into fields. It runs on start and on every reload. Most readers use
     * these fields, but some code still reads config directly, such as the per-animal production
     * chances and the name-tag format. Values that would break timers or probabilities are clamped
     * here and the clamp is logged.
     */
    private void loadConfigValues() {
        this.pluginSettings = PluginSettings.load(this.config);
        validateConfigVersion();
        // Timer periods must be at least 1 tick for runTaskTimer.
        this.hungerDecreaseInterval = getPositiveConfigInt("hunger-decrease-interval", 6000, 1);
        this.hungerRestoreAmount = this.config.getInt("hunger-restore-amount", 1);
        this.maxHungerCap = this.config.getInt("max-hunger-cap", 15);
        this.maxLevel = this.config.getInt("max-level", 5);
        this.feedingsPerLevel = this.config.getInt("feedings-per-level", 5);
        this.language = this.config.getString("language", "en");
        this.enableParticles = this.config.getBoolean("enable-particles", true);
        this.debug = this.config.getBoolean("debug", false);
        this.protocolInteractFallbackEnabled = this.config.getBoolean("protocol_integration.enable_packet_interact_fallback", true);
        // Material names accept "minecraft:" prefixes and any case. An unknown name falls back to
        // the given material.
        this.feedItem = getMaterialSafely(this.config.getString("feed-item", "WHEAT"), Material.WHEAT);
        this.upgradeItem = getMaterialSafely(this.config.getString("gui.items.upgrade_action.item", "GOLDEN_CARROT"), Material.GOLDEN_CARROT);
        this.upgradeCost = this.config.getInt("gui.items.upgrade_action.cost", 3);
        this.disableRiding = this.config.getBoolean("disable-riding", false);
        this.disableResourceCollection = this.config.getBoolean("disable-resource-collection", false);
        this.disableHungerSystem = this.config.getBoolean("disable-hunger-system", false);
        this.disableAnimalDeath = this.config.getBoolean("disable-animal-death-on-starvation", false);
        this.bondDecayEnabled = this.config.getBoolean("bond.enable-decay", false);
        this.bondDecayRate = this.config.getInt("bond.decay-rate", 1);
        this.bondDecayInterval = getPositiveConfigLong("bond.decay-interval", 12000L, 1L);
        this.bondDecayStarving = this.config.getInt("bond.starving-bond-loss", 2);
        this.waterSystemEnabled = this.config.getBoolean("water_system.enabled", true);
        // At least 20 ticks, so the thirst timer never runs more than once per second.
        this.thirstDecreaseInterval = getPositiveConfigInt("water_system.decrease_interval", 12000, 20);
        this.thirstRestoreAmount = getPositiveConfigInt("water_system.restore_amount", 5, 1);
        this.waterItem = getMaterialSafely(this.config.getString("water_system.water_item", "WATER_BUCKET"), Material.WATER_BUCKET);
        this.diseaseSystemEnabled = this.config.getBoolean("disease_system.enabled", true);
        // A per-check probability, clamped to 0..1. NaN or infinite values fall back to the
        // default.
        this.diseaseChance = getClampedDoubleConfig("disease_system.chance_per_tick", 0.01D, 0.0D, 1.0D);
        this.diseaseDamage = Math.max(0, this.config.getInt("disease_system.damage", 1));
        this.diseaseCheckInterval = getPositiveConfigInt("disease_system.check_interval", 1200, 20);
        this.diseaseSound = this.config.getString("disease_system.sound", "ENTITY_ZOMBIE_VILLAGER_CURE");
        this.diseaseIndicatorEnabled = this.config.getBoolean("disease_system.indicator.enabled", true);
        this.diseaseIndicatorForceVisible = this.config.getBoolean("disease_system.indicator.force_visible", true);
        this.diseaseIndicatorFormat = this.config.getString("disease_system.indicator.format", "&#F08080[! Sick]");
        this.cureItem = getMaterialSafely(this.config.getString("disease_system.cure_item", "GOLDEN_APPLE"), Material.GOLDEN_APPLE);
        this.bondUpgradeGain = this.config.getInt("bond.upgrade-bond-gain", 10);
        this.bondFeedingGain = this.config.getInt("bond.feeding-bond-gain", 5);
        // 0 or less means no global cap. canPlayerBondAnimal returns true straight away in that
        // case.
        this.maxAnimalsPerPlayer = this.config.getInt("bond.max-animals-per-player", 0);
        this.maxAnimalsPerType.clear();
        // Section keys are entity type names in any case. Unknown names are logged and skipped,
        // and a key whose value is not a number gets a limit of 5.
        ConfigurationSection maxAnimalsPerTypeSection = this.config.getConfigurationSection("bond.max_animals_per_type");
        if (maxAnimalsPerTypeSection != null)
            for (String key : maxAnimalsPerTypeSection.getKeys(false)) {
                try {
                    EntityType type = EntityType.valueOf(key.toUpperCase());
                    int limit = this.config.getInt("bond.max_animals_per_type." + key, 5);
                    this.maxAnimalsPerType.put(type, limit);
                } catch (IllegalArgumentException e) {
                    LOGGER.warning("Invalid entity type in max_animals_per_type: " + key);
                }
            }
        // Any mode other than "whitelist", in any case, behaves as a blacklist. World names are
        // matched case-sensitively.
        this.worldSettingsMode = this.config.getString("world-settings.mode", "blacklist");
        this.worldList = new HashSet<>(this.config.getStringList("world-settings.worlds"));
        this.disableVanillaMilking = this.config.getBoolean("disable-vanilla-milking", false);
        this.vanillaMilkingOverrideEnabled = this.config.getBoolean("vanilla_milking.override_enabled", false);
        this.vanillaMilkableAnimals = new HashSet<>(this.config.getStringList("vanilla_milking.milkable_animals"));
        // Upper-cased so they compare against EntityType.name() in
        // onPlayerInteractEntityVanillaMilk.
        this.vanillaMilkableAnimals = this.vanillaMilkableAnimals.stream().map(String::toUpperCase).collect(Collectors.toSet());
        // A percentage from 0 to 100, compared against nextDouble(100). 100 or more always
        // succeeds.
        this.vanillaMilkingChance = this.config.getDouble("vanilla_milking.chance", 100.0D);
        this.vanillaMilkingFailureMsg = this.config.getString("vanilla_milking.failure_message", "&cThe {animal_name} didn't give any milk this time.");
        this.ignoreEntitiesEnabled = this.config.getBoolean("ignored-entity-types.enabled", false);
        // When the feature is off the set is empty. isEntityTypeIgnored also checks the flag, so
        // either is enough to ignore nothing.
        if (this.ignoreEntitiesEnabled) {
            this.ignoredEntityTypes = new HashSet<>(this.config.getStringList("ignored-entity-types.types"));
            this.ignoredEntityTypes = this.ignoredEntityTypes.stream().map(String::toUpperCase).collect(Collectors.toSet());
        } else {
            this.ignoredEntityTypes = new HashSet<>();
        }
        this.killRequiredLevel = this.config.getInt("kill.required-level", 2);
        // Empty means no tool is needed for a direct kill. The comparison in validateKillAttempt
        // ignores case anyway.
        this.killRequiredItem = this.config.getString("kill.required-item", "").toUpperCase();
        this.entityDisplayEnabled = this.config.getBoolean("entity_display.enabled", true);
        this.entityDisplayShowLevel = this.config.getBoolean("entity_display.show_level", true);
        this.entityDisplayShowBond = this.config.getBoolean("entity_display.show_bond", false);
        this.entityDisplayBarEnabled = this.config.getBoolean("entity_display.bar.enabled", true);
        this.entityDisplayFormat = this.config.getString("entity_display.format", "{name} {level} {bar}");
        this.entityDisplayBarLength = this.config.getInt("entity_display.bar.length", 10);
        this.entityDisplayBarHungerColor = this.config.getString("entity_display.bar.hunger_color", "&c");
        this.entityDisplayBarFullColor = this.config.getString("entity_display.bar.full_color", "&a");
        // The bar symbols come from PluginSettings, not from a path read here.
        this.entityDisplayBarFilledSymbol = this.pluginSettings.entityDisplay().filledSymbol();
        this.entityDisplayBarEmptySymbol = this.pluginSettings.entityDisplay().emptySymbol();
        this.entityDisplayShowOnlyAfterRename = this.config.getBoolean("entity_display.show_only_after_rename", false);
        // 0 shows names with no level requirement. A positive value shows them from that level up.
        // A negative value shows only animals that have a custom name or a visible disease
        // indicator.
        this.entityDisplayMinLevel = this.config.getInt("entity_display.min_level_to_show", 2);
        this.guiAnimationsEnabled = this.config.getBoolean("gui.animations.enabled", true);
        this.guiOpenSoundEnabled = this.config.getBoolean("gui.animations.gui_open_sound", true);
        this.guiLevelUpEffectEnabled = this.config.getBoolean("gui.animations.level_up_effect", true);
        this.guiBondParticlesEnabled = this.config.getBoolean("gui.animations.bond_particles", true);
        this.guiTitleSmall = this.config.getString("gui.titles.small", "&6&l{animal_name} Care");
        this.guiTitleMedium = this.config.getString("gui.titles.medium", "&6&l{animal_name} Management");
        this.guiTitleLarge = this.config.getString("gui.titles.large", "&6&l{animal_name} Sanctuary");
        // Only item keys present in the config get a GUIItemConfig. A missing key is neither drawn
        // nor clickable.
        this.guiItemConfigCache.clear();
        // Fixed list of first-page items. A new item needs adding here and, if it is clickable, in
        // getGuiActionForItemKey.
        String[] itemTypes = {"level_display", "hunger_display", "bond_display", "name_display", "feed_action", "kill_action", "upgrade_action", "collect_action", "info_display", "name_color"};
        for (String itemKey : itemTypes) {
            if (this.config.contains("gui.items." + itemKey))
                this.guiItemConfigCache.put(itemKey, new GUIItemConfig(this.config, itemKey));
        }
        // Slot numbers for border panes in each layout. Slots outside the inventory are skipped
        // when drawing.
        this.guiBorderSmall = this.config.getIntegerList("gui.layouts.small.decoration_border");
        this.guiBorderMedium = this.config.getIntegerList("gui.layouts.medium.decoration_border");
        this.guiBorderLarge = this.config.getIntegerList("gui.layouts.large.decoration_border");
        this.resourceCheckInterval = getPositiveConfigInt("performance.resource-check-interval", 6000, 1);
        // Per-run budgets for the batch tasks, at least 1 each.
        this.maxAnimalsPerHungerTick = getPositiveConfigInt("performance.max-animals-per-hunger-tick", 500, 1);
        this.maxAnimalsPerThirstTick = getPositiveConfigInt("performance.max-animals-per-thirst-tick", 500, 1);
        this.maxAnimalsPerDiseaseTick = getPositiveConfigInt("performance.max-animals-per-disease-tick", 300, 1);
        this.maxAnimalsPerResourceTick = getPositiveConfigInt("performance.max-animals-per-resource-tick", 500, 1);
        this.maxAnimalsPerBondDecayTick = getPositiveConfigInt("performance.max-animals-per-bond-decay-tick", 500, 1);
        this.maxAnimalsPerWellnessTick = getPositiveConfigInt("performance.max-animals-per-wellness-tick", 300, 1);
        this.guiSecondPageEnabled = this.config.getBoolean("gui_second_page.enabled", true);
        // Default second-page slots per layout. Every slot number is compared against the raw
        // clicked slot in handleSecondPageClick.
        this.secondPageSlotsSmall = new HashMap<>();
        this.secondPageSlotsSmall.put("back_button", this.config.getInt("gui_second_page.layouts.small.back_button", 22));
        this.secondPageSlotsSmall.put("animal_home", this.config.getInt("gui_second_page.layouts.small.animal_home", 13));
        this.secondPageSlotsSmall.put("care_status", this.config.getInt("gui_second_page.layouts.small.care_status", 12));
        this.secondPageSlotsSmall.put("genetics_button", this.config.getInt("gui_second_page.layouts.small.genetics_button", 4));
        this.secondPageSlotsSmall.put("mini_tasks_button", this.config.getInt("gui_second_page.layouts.small.mini_tasks_button", 14));
        this.secondPageSlotsSmall.put("comfort_button", this.config.getInt("gui_second_page.layouts.small.comfort_button", 15));
        this.secondPageSlotsSmall.put("herd_button", this.config.getInt("gui_second_page.layouts.small.herd_button", 16));
        this.secondPageSlotsMedium = new HashMap<>();
        this.secondPageSlotsMedium.put("back_button", this.config.getInt("gui_second_page.layouts.medium.back_button", 40));
        this.secondPageSlotsMedium.put("animal_home", this.config.getInt("gui_second_page.layouts.medium.animal_home", 22));
        this.secondPageSlotsMedium.put("care_status", this.config.getInt("gui_second_page.layouts.medium.care_status", 23));
        this.secondPageSlotsMedium.put("genetics_button", this.config.getInt("gui_second_page.layouts.medium.genetics_button", 4));
        this.secondPageSlotsMedium.put("mini_tasks_button", this.config.getInt("gui_second_page.layouts.medium.mini_tasks_button", 24));
        this.secondPageSlotsMedium.put("comfort_button", this.config.getInt("gui_second_page.layouts.medium.comfort_button", 25));
        this.secondPageSlotsMedium.put("herd_button", this.config.getInt("gui_second_page.layouts.medium.herd_button", 26));
        this.secondPageSlotsLarge = new HashMap<>();
        this.secondPageSlotsLarge.put("back_button", this.config.getInt("gui_second_page.layouts.large.back_button", 49));
        this.secondPageSlotsLarge.put("animal_home", this.config.getInt("gui_second_page.layouts.large.animal_home", 21));
        this.secondPageSlotsLarge.put("care_status", this.config.getInt("gui_second_page.layouts.large.care_status", 22));
        this.secondPageSlotsLarge.put("genetics_button", this.config.getInt("gui_second_page.layouts.large.genetics_button", 4));
        this.secondPageSlotsLarge.put("mini_tasks_button", this.config.getInt("gui_second_page.layouts.large.mini_tasks_button", 23));
        this.secondPageSlotsLarge.put("comfort_button", this.config.getInt("gui_second_page.layouts.large.comfort_button", 24));
        this.secondPageSlotsLarge.put("herd_button", this.config.getInt("gui_second_page.layouts.large.herd_button", 25));
        this.secondPageItemConfigs = new HashMap<>();
        // Same keys as the slot maps above. A button without an item section is not drawn, even
        // though its slot is known.
        String[] secondPageItems = {"back_button", "animal_home", "care_status", "genetics_button", "mini_tasks_button", "comfort_button", "herd_button"};
        for (String itemKey : secondPageItems) {
            if (this.config.contains("gui_second_page.items." + itemKey))
                this.secondPageItemConfigs.put(itemKey, new SecondPageItemConfig(this.config, itemKey));
        }
        // Colorized once here. onInventoryClick and refreshGUI compare the open title to this
        // string exactly, so the home menu must be opened with this same title.
        this.animalHomeGUITitle = ColorUtils.colorize(this.config.getString("animal_home_gui.title", "&c&l[!] \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0414\u043e\u043c\u043e\u043c"));
        // Must run after guiItemConfigCache is rebuilt, because slot-to-action maps are derived
        // from it.
        rebuildGuiActionCache();
        // Three bond thresholds used as ascending tiers: production starts, then the rare item,
        // then bonus amounts. They are not forced into order here.
        this.resMinBondToProduce = this.config.getInt("resource_production.min_bond_to_produce", 50);
        this.resRareItemBond = this.config.getInt("resource_production.rare_resource_bond_threshold", 75);
        this.resBonusAmountBond = this.config.getInt("resource_production.bonus_resource_bond_threshold", 100);
        this.resChanceLvl1 = getClampedDoubleConfig("resource_production.chance_level_1", 0.05D, 0.0D, 1.0D);
        this.resChanceLvl2 = getClampedDoubleConfig("resource_production.chance_level_2", 0.1D, 0.0D, 1.0D);
        this.resChanceLvl3 = getClampedDoubleConfig("resource_production.chance_level_3", 0.15D, 0.0D, 1.0D);
        this.resBonusMinAmount = Math.max(0, this.config.getInt("resource_production.bonus_resource_min_amount", 1));
        // The maximum is raised to at least the minimum. Min 3 with a configured max of 1 gives a
        // range of 3 to 3.
        this.resBonusMaxAmount = Math.max(this.resBonusMinAmount, this.config.getInt("resource_production.bonus_resource_max_amount", 2));
        this.resProductionInterval = getPositiveConfigInt("resource_production.production_check_interval", 6000, 20);
        // 0 or less means unlimited storage. getRemainingResourceCapacity then returns
        // Integer.MAX_VALUE.
        this.maxResourcesPerAnimal = this.config.getInt("resource_production.max_resources_per_animal", 100);
        this.maxResourcesPerAnimalType.clear();
        ConfigurationSection resourceLimitsSection = this.config.getConfigurationSection("resource_production.max_resources_per_animal_by_type");
        if (resourceLimitsSection != null)
            for (String key : resourceLimitsSection.getKeys(false)) {
                int limit = resourceLimitsSection.getInt(key, this.maxResourcesPerAnimal);
                // Lower-cased to match getAnimalTypeKey(...).toLowerCase(Locale.ROOT), which
                // includes MythicMobs type names.
                this.maxResourcesPerAnimalType.put(key.toLowerCase(Locale.ROOT), limit);
            }
        this.bondSyncEnabled = this.config.getBoolean("bond_sync.enabled", true);
        this.bondSyncCloseInventory = this.config.getBoolean("bond_sync.close_inventory_on_start", true);
        // At least 10 ticks, so a session always gives a few cursor steps.
        this.bondSyncDurationTicks = getPositiveConfigInt("bond_sync.duration_ticks", 40, 10);
        this.bondSyncUpdateIntervalTicks = getPositiveConfigInt("bond_sync.update_interval_ticks", 2, 1);
        // At least 5 cells on the bar. startBondSyncCollection applies the same floor again.
        this.bondSyncBarLength = getPositiveConfigInt("bond_sync.bar_length", 15, 5);
        this.bondSyncSweetSpotSize = getPositiveConfigInt("bond_sync.sweet_spot_size", 3, 1);
        // The minimum here is 0, so bonuses may be configured off.
        this.bondSyncSuccessBonusItems = getPositiveConfigInt("bond_sync.success_bonus_items", 1, 0);
        this.bondSyncLegendaryBonusItems = getPositiveConfigInt("bond_sync.legendary_bonus_items", 2, 0);
        this.bondSyncSuccessBondBonus = getPositiveConfigInt("bond_sync.success_bond_bonus", 2, 0);
        this.careSystemEnabled = this.config.getBoolean("care_system.enabled", true);
        this.favoriteFoodBonusHunger = this.config.getInt("care_system.favorite_food_bonus_hunger", 2);
        this.favoriteFoodBonusBond = this.config.getInt("care_system.favorite_food_bonus_bond", 4);
        // A percentage (0 to 100), compared with nextDouble(100.0) in applyFeeding. Most other
        // chances in this class are fractions from 0 to 1.
        this.favoriteFoodBonusResourceChance = this.config.getDouble("care_system.favorite_food_bonus_resource_chance", 25.0D);
        this.careReportDefaultRadius = getPositiveConfigInt("care_system.care_report.default_radius", 20, 1);
        this.careReportMaxRadius = getPositiveConfigInt("care_system.care_report.max_radius", 48, 1);
        this.careReportMaxEntries = getPositiveConfigInt("care_system.care_report.max_entries", 8, 1);
        // Hunger percentages. getCareState tests starving before hungry, so a starving value above
        // the hungry value makes HUNGRY unreachable.
        this.careHungryPercent = this.config.getInt("care_system.thresholds.hungry_percent", 50);
        this.careStarvingPercent = this.config.getInt("care_system.thresholds.starving_percent", 25);
        this.careHappyHungerPercent = this.config.getInt("care_system.thresholds.happy_hunger_percent", 75);
        this.careHappyBondThreshold = this.config.getInt("care_system.thresholds.happy_bond_threshold", 70);
        this.herdResonanceEnabled = this.config.getBoolean("herd_resonance.enabled", true);
        this.herdResonanceRadius = getPositiveConfigInt("herd_resonance.radius", 16, 1);
        this.herdTierOneAnimals = getPositiveConfigInt("herd_resonance.min_animals", 3, 1);
        // Each tier's minimum is the previous tier's value, so tier sizes never decrease. For
        // example, tier 1 at 6 forces tier 2 to at least 6.
        this.herdTierTwoAnimals = getPositiveConfigInt("herd_resonance.tier_2_animals", 5, this.herdTierOneAnimals);
        this.herdTierThreeAnimals = getPositiveConfigInt("herd_resonance.tier_3_animals", 8, this.herdTierTwoAnimals);
        this.herdMinBond = Math.max(0, this.config.getInt("herd_resonance.min_bond", 35));
        this.herdMinHungerPercent = Math.max(0, this.config.getInt("herd_resonance.min_hunger_percent", 55));
        // Fractions added to 1 and multiplied in getProductionChance: 0.1 turns a 5% chance into
        // 5.5%.
        this.herdProductionBonusTierOne = Math.max(0.0D, this.config.getDouble("herd_resonance.production_bonus.tier_1", 0.1D));
        this.herdProductionBonusTierTwo = Math.max(0.0D, this.config.getDouble("herd_resonance.production_bonus.tier_2", 0.22D));
        this.herdProductionBonusTierThree = Math.max(0.0D, this.config.getDouble("herd_resonance.production_bonus.tier_3", 0.35D));
        // Chance that one hunger tick is skipped entirely for an animal in an active herd.
        this.herdHungerProtectionTierOne = Math.max(0.0D, this.config.getDouble("herd_resonance.hunger_protection_chance.tier_1", 0.1D));
        this.herdHungerProtectionTierTwo = Math.max(0.0D, this.config.getDouble("herd_resonance.hunger_protection_chance.tier_2", 0.18D));
        this.herdHungerProtectionTierThree = Math.max(0.0D, this.config.getDouble("herd_resonance.hunger_protection_chance.tier_3", 0.3D));
        this.herdCollectionBonusTierTwo = Math.max(0, this.config.getInt("herd_resonance.collection_bonus_items.tier_2", 1));
        this.herdCollectionBonusTierThree = Math.max(0, this.config.getInt("herd_resonance.collection_bonus_items.tier_3", 2));
        this.herdPulseEnabled = this.config.getBoolean("herd_resonance.pulse.enabled", true);
        this.herdPulseCooldownSeconds = getPositiveConfigInt("herd_resonance.pulse.cooldown_seconds", 180, 1);
        this.herdPulseBondBoost = Math.max(0, this.config.getInt("herd_resonance.pulse.bond_boost", 2));
        this.herdPulseHungerBoost = Math.max(0, this.config.getInt("herd_resonance.pulse.hunger_boost", 1));
        this.herdPulseMaxAffectedAnimals = getPositiveConfigInt("herd_resonance.pulse.max_animals_affected", 12, 1);
        // The reward is built through compatibility.createMMOItem and is only given when that
        // integration reports itself enabled.
        this.herdRewardEnabled = this.config.getBoolean("herd_resonance.mmoitems_reward.enabled", true);
        this.herdRewardType = this.config.getString("herd_resonance.mmoitems_reward.type", "MATERIAL");
        this.herdRewardId = this.config.getString("herd_resonance.mmoitems_reward.id", "ANIMAL_TOKEN");
        this.herdRewardAmount = Math.max(1, this.config.getInt("herd_resonance.mmoitems_reward.amount", 1));
        this.herdRewardMinTier = Math.max(1, this.config.getInt("herd_resonance.mmoitems_reward.min_tier", 2));
        // A fraction compared with nextDouble(). Values of 1 or more always succeed, and 0 turns
        // the reward off.
        this.herdRewardChance = Math.max(0.0D, this.config.getDouble("herd_resonance.mmoitems_reward.chance", 0.25D));
    }

    private void validateConfigVersion() {
        // Missing version reads as 0.0 and always warns.
        double configVersion = config.getDouble("config-version", 0.0);
        if (configVersion < MIN_SUPPORTED_CONFIG_VERSION) {
            LOGGER.warning("Outdated config detected. Found config-version=" + configVersion
                    + ", expected at least 2.4. Please update config.yml to avoid missing keys.");
        }
    }

    /**
     * Values below the minimum are replaced by the minimum, not by the default. Despite the name,
     * minValue may be 0.
     */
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

    /**
     * NaN and infinity fall back to the default, and finite values are clamped into [minValue,
     * maxValue].
     */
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
        // The language falls back to "en" when no config is loaded yet.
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
        // config-version is passed to the updater as a special key set, which the log reports as
        // version markers kept for compatibility.
        ConfigResourceUpdater.SyncResult configSync = ConfigResourceUpdater.sync(this, "config.yml", Set.of("config-version"));
        if (configSync.changed()) {
            LOGGER.info("Updated config.yml with " + configSync.addedKeys() + " missing keys and " + configSync.forcedKeys() + " version markers preserved for compatibility.");
        }

        ConfigResourceUpdater.SyncResult messageSync = ConfigResourceUpdater.sync(this, "messages.yml");
        if (messageSync.changed()) {
            LOGGER.info("Updated messages.yml with " + messageSync.addedKeys() + " missing keys.");
        }
    }

    /**
     * Marks each stored animal found in a loaded world as interacted, so the timers and saves pick
     * it up again after a restart, and refreshes its limit and name tag. Animals in chunks that
     * are not loaded are not found here and only rejoin when interacted with again.
     */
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

    /**
     * Always stops existing timers first, so a reload never runs two copies. Every timer waits one
     * full period before its first run. Thirst, disease, bond decay, care alerts and wellness
     * exist only when enabled. Hunger and resource production always run, and hunger checks its
     * own disable flag.
     */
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
                    processHungerTick();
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

        // The only asynchronous timer. saveAllAnimalDataToDatabase reads the concurrent maps off
        // the server thread.
        autoSaveTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    saveAllAnimalDataToDatabase();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unhandled exception in auto-save task", e);
                }
            }
        }.runTaskTimerAsynchronously(this, AUTO_SAVE_INTERVAL, AUTO_SAVE_INTERVAL);

        cacheCleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    cleanupCache();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Unhandled exception in cache cleanup task", e);
                }
            }
        }.runTaskTimer(this, CACHE_CLEANUP_INTERVAL, CACHE_CLEANUP_INTERVAL);

        // Care alerts and wellness take their enable flag and period from PluginSettings rather
        // than from fields.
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

    /**
     * Cancels and nulls every timer. handleHealthCommand reports a null task as stopped.
     */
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
        // 30 * 60 * 1000 = 1,800,000 ms. Clean records untouched for 30 minutes whose entity no
        // longer resolves are dropped. Their UUID stays in interactedAnimals, and
        // getOrCreateAnimalData reloads them from the database when asked.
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

            // The access time is refreshed by the hunger tick when it handles the animal.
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
    
    
    /**
     * Work done for one animal inside a batch. It only receives animals that resolved, are valid,
     * are in an enabled world, are not ignored and have cached data.
     */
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
        // An empty set returns cursor 0, so the next non-empty run starts at the beginning.
        if (processor == null || interactedAnimals.isEmpty()) {
            return 0;
        }

        // The batch walks a copy, so processors may add or remove animals, as a starvation death
        // does, without disturbing the walk. The copy's order follows the set's iteration order,
        // which can shift as the set changes, so the cursor is a best-effort position.
        List<UUID> snapshot = new ArrayList<>(interactedAnimals);
        int size = snapshot.size();
        if (size == 0) {
            return 0;
        }

        // At least one and at most every tracked animal. Only animals actually passed to the
        // processor use up the budget.
        int budget = Math.min(Math.max(1, maxAnimals), size);
        // Keeps a cursor from an earlier, larger set in range: cursor 12 with 5 animals starts at
        // index 2.
        int index = Math.floorMod(cursor, size);
        int processed = 0;

        // Visits each entry at most once. Entries that do not resolve are skipped without using
        // budget. Example: 10 animals, cursor 8, budget 3, all valid: processes 8, 9 and 0 and
        // returns 1.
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

        // If every entry was visited, this equals the starting index again.
        return index;
    }

    private void processThirstTick() {
        // One point of thirst per visit, never below 0. The name tag is not refreshed here.
        thirstBatchCursor = processActiveAnimalBatch(thirstBatchCursor, maxAnimalsPerThirstTick, (animalId, animal, data) -> {
            if (data.getThirst() > 0) {
                data.setThirst(data.getThirst() - 1);
            }
        });
    }

    private void processDiseaseTick() {
        // Every check damages a sick animal and plays the sound again, not only when it first
        // falls ill. The name tag is refreshed only on the healthy-to-sick change.
        diseaseBatchCursor = processActiveAnimalBatch(diseaseBatchCursor, maxAnimalsPerDiseaseTick, (animalId, animal, data) -> {
            boolean becameSick = false;

            if (!data.isSick()) {
                double chance = diseaseChance;
                // An empty hunger or thirst bar doubles the risk, capped at 1: 0.01 becomes 0.02.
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

    private void processHungerTick() {
        // The timer keeps running while hunger is disabled. Each run simply returns.
        if (disableHungerSystem) {
            return;
        }
        // Counts timer runs, not animals. The resource report divides animals processed by this.
        totalTicksProcessed++;

        hungerBatchCursor = processActiveAnimalBatch(hungerBatchCursor, maxAnimalsPerHungerTick, (animalId, animal, data) -> {
            HerdSnapshot herdSnapshot = getHerdSnapshot(animal);
            // The herd protection roll comes first. A protected animal loses no hunger and its
            // access time is not refreshed on this run.
            if (herdSnapshot.isActive() && herdSnapshot.hungerProtectionChance > 0.0
                    && random.nextDouble() < herdSnapshot.hungerProtectionChance) {
                return;
            }

            data.updateAccessTime();
            totalAnimalsProcessed++;

            int oldHunger = data.getHunger();
            int newHunger = Math.max(oldHunger - 1, 0);

            // Another plugin cancelling EvnoRioUpdateEvent leaves hunger and bond unchanged for
            // this tick.
            if (!fireHungerUpdateEvent(animal, data, oldHunger, newHunger)) {
                return;
            }

            data.setHunger(newHunger);

            // At 2 hunger or less after the decrement, bond drops by the starving loss, never
            // below 0.
            if (data.getHunger() <= 2) {
                data.setBondLevel(Math.max(data.getBondLevel() - bondDecayStarving, 0));
            }

            updateHungerDisplay(animal, data);

            // handleAnimalDeath removes the entity and deletes its record. This is fine while the
            // batch walks its copied list.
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
            // Clamped first, so a limit lowered by a reload applies before the capacity check.
            enforceResourceLimit(animal, data);

            // Sick animals produce nothing, but their stored count is still clamped.
            if (data.isSick()) {
                return;
            }

            if (getRemainingResourceCapacity(animal, data) <= 0) {
                return;
            }

            double productionChance = getProductionChance(animal, data);
            // At most one unit per animal per run. The chance already includes bond tier and herd
            // bonus.
            if (productionChance > 0 && random.nextDouble() < productionChance) {
                addResourceToAnimal(animal, data, 1);
            }
        });
    }

    private int getResourceLimit(Animals animal) {
        // With no animal, only the global limit applies.
        if (animal == null) {
            return maxResourcesPerAnimal;
        }
        // A per-type override keyed by the lower-cased type key. Otherwise the global limit
        // applies. 0 or less means unlimited.
        String animalKey = getAnimalTypeKey(animal).toLowerCase(Locale.ROOT);
        return maxResourcesPerAnimalType.getOrDefault(animalKey, maxResourcesPerAnimal);
    }

    private int getRemainingResourceCapacity(Animals animal, AnimalData data) {
        if (data == null) {
            return 0;
        }
        int limit = getResourceLimit(animal);
        // Integer.MAX_VALUE stands for unlimited, and formatResourceSpace shows it as such.
        if (limit <= 0) {
            return Integer.MAX_VALUE;
        }
        return Math.max(0, limit - data.getResourceCount());
    }

    private boolean addResourceToAnimal(Animals animal, AnimalData data, int amount) {
        return addResourcesToAnimal(animal, data, amount) > 0;
    }

    /**
     * Returns how many units were actually stored. Limit 10, count 8, amount 5: stores 2 and
     * returns 2. With no limit the whole amount is stored.
     */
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

    /**
     * Returns true only when the count was cut back down to the limit.
     */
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
            // A flat loss per visit, never below 0. Hunger does not matter here.
            data.setBondLevel(Math.max(0, data.getBondLevel() - bondDecayRate));
            totalBondDecays++;
        });
    }

    private void processCareAlerts() {
        // Only owners tracked in playerAnimals can be alerted.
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
            // The cooldown is set only when an alert is sent, so players below both thresholds are
            // checked again on the next run.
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

                // Squared distance avoids a square root. The cast keeps radius * radius from
                // overflowing int for very large radii.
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

            // Either threshold is enough. Counts cover only owned animals with data in the same
            // world within the radius.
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
        /**
         * Herd context around one animal, computed fresh on every call. Tier 1 carries no
         * collection bonus.
         */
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

        /**
         * Active needs a tier. A tier is only reached with at least the tier-one count of eligible
         * animals.
         */
        boolean isActive() {
            return tier > 0 && eligibleAnimals > 0;
        }
    }

    /**
     * Care bands used by the care alerts.
     */
    private enum CareState {
        /**
         * Checked in getCareState in declaration order: the first band that matches wins, so a
         * starving animal with resources is STARVING, not READY.
         */
        STARVING,
        HUNGRY,
        READY,
        HAPPY,
        STABLE
    }

    private void processWellnessCycle() {
        // Walks the whole cache every run, without batching, and includes animals that are not in
        // interactedAnimals. Eligible animals are healed, may gain a resource, and show particles
        // only if one of those happened.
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
            AttributeInstance healthAttribute = animal.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            // With no max-health attribute the current health stands in, so no healing happens.
            double maxHealth = healthAttribute != null ? healthAttribute.getValue() : animal.getHealth();
            if (animal.getHealth() < maxHealth) {
                animal.setHealth(Math.min(maxHealth, animal.getHealth() + settings.healAmount()));
                spawnedVisual = true;
            }

            // Disabled resource collection also turns off the wellness bonus resource. A full
            // store makes addResourceToAnimal return false, so no visual is played for it.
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

        // Rounded percentage: hunger 2 of 3 is 66.67, which becomes 67.
        int hungerPercent = (int) Math.round((data.getHunger() * 100.0D) / data.getMaxHunger());
        return hungerPercent >= settings.requiredHungerPercent() && data.getBondLevel() >= settings.requiredBond();
    }

    private Particle resolveParticle(String rawName, Particle fallback) {
        // Unknown names fall back to the given particle.
        try {
            return Particle.valueOf(rawName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    public boolean isWorldEnabled(World world) {
        // A null world counts as disabled everywhere this is used.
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
        // Lookup order: cache, then the stored record, then fresh defaults. computeIfAbsent runs
        // the database read at most once per UUID, on the calling thread, which is often the
        // server thread. A failed read falls back to defaults, and those defaults are what gets
        // cached.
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

    /**
     * Clears the cache, the interacted set, ownership and the numeric ID. It does not touch the
     * database. Callers then call saveAnimalData, which sees no cached data and deletes the stored
     * row.
     */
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
        // Returns a copy, so callers cannot change the owner index.
        return new HashSet<>(playerAnimals.getOrDefault(playerId, Collections.emptySet()));
    }

    public Map<UUID, AnimalData> getAnimalDataCache() {
        // The live map. Changes made through it change plugin state directly.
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

    /**
     * True means the click is left to vanilla and onPlayerInteractEntity returns without touching
     * it. The water item is checked first, so a configured water item wins even when it is also a
     * lead, shears or a bucket.
     */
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

        // "_BARDING" covers the older horse armour material names.
        if (itemName.endsWith("_HORSE_ARMOR") || itemName.endsWith("_BARDING")) {
            return animalType == EntityType.HORSE;
        }

        if (itemName.endsWith("_CARPET")) {
            return animalType == EntityType.LLAMA || animalType == EntityType.TRADER_LLAMA;
        }

        // Milking a cow or mooshroom passes through unless vanilla milking is disabled. With the
        // override on it passes too, so onPlayerInteractEntityVanillaMilk can handle it.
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
        // Without the data manager, the enum name is shown, lower-cased with spaces: MUSHROOM_COW
        // becomes "mushroom cow".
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
        // The entity is removed before the notice. The notice still reads its last location and
        // name from the object.
        animal.remove();
        notifyNearbyPlayers(animal, "animal_died");
        removeAnimalData(animalId);
        // The data is no longer cached, so this deletes the stored record
        saveAnimalData(animalId);
    }

    public void saveAnimalData(UUID id) {
        // Without cached data the stored row is deleted. Otherwise it is written with its numeric
        // ID, or -1 if none was assigned. Both calls are asynchronous.
        AnimalData data = animalDataCache.get(id);
        if (data == null) {
            databaseManager.deleteAnimalDataAsync(id);
        } else {
            int animalId = getAnimalId(id);
            databaseManager.saveAnimalDataAsync(id, data, animalId);
        }
        // Counts save calls, including deletes, for the resource report.
        totalDataSaves++;
    }

    private void removeAnimalFromAllPlayers(UUID animalId) {
        // Scans every player's sets, because the animal may appear under more than one owner.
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
        // Matches the upper-cased names loaded from config.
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
        // Returns text before colouring, so callers can insert hex-coded parts and colourize once.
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
        // Returns false when a listener cancels. Callers then leave hunger unchanged.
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
        // Defaults are kept sane: hunger at least 0, max hunger at least 1, level at least 1.
        // Start hunger is capped at max, so hunger 15 with max 10 starts at 10.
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
        // Only preview data, which is never cached, is marked as saved.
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

            // Accepts " minecraft:hay_block " as HAY_BLOCK. Blank or unknown names give the
            // fallback.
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
        // Stores the entity object itself. getAnimalFromMetadata checks it is still valid before
        // returning it.
        player.setMetadata(LAST_ANIMAL_META_KEY, new FixedMetadataValue(this, animal));
    }

    public Animals getAnimalFromMetadata(Player player) {
        if (!player.hasMetadata(LAST_ANIMAL_META_KEY)) {
            return null;
        }

        // Metadata lists can hold values from other plugins. Only this plugin's value counts, and
        // a missing or invalid one is removed.
        MetadataValue metadata = getOwnedMetadata(player.getMetadata(LAST_ANIMAL_META_KEY));
        if (metadata == null) {
            player.removeMetadata(LAST_ANIMAL_META_KEY, this);
            return null;
        }

        Object value = metadata.value();
        if (value instanceof Animals animal && animal.isValid()) {
            return animal;
        }

        player.removeMetadata(LAST_ANIMAL_META_KEY, this);
        return null;
    }

    private int getAnimalId(UUID id) {
        // -1 means the animal has no numeric ID yet. IDs are assigned from level 2.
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
            // Chart suppliers are lambdas that bStats calls later, so they report the field values
            // at send time, including after a reload. A failure here only disables metrics.
            Metrics metrics = new Metrics(this, BSTATS_PLUGIN_ID);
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
        // Reports "premium_locked" when genetics was asked for but this build cannot run it, and
        // "disabled_config" when it was not asked for.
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

    private void sendAdminSupportNotice() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("evnorio.admin")) {
                sendAdminSupportNotice(player);
            }
        }
    }

    private void sendAdminSupportNotice(Player player) {
        // The support address and hover text come from config, with fallbacks. Blank values also
        // use the fallback.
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

        // Whitespace-only values count as missing.
        value = value.trim();
        return value.isEmpty() ? fallback : value;
    }

    /**
     * Command names are lower-cased and sub-commands matched ignoring case. Every known command
     * returns true, so the server prints no usage text. Only an unknown command name returns
     * false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String cmdName = command.getName().toLowerCase();

        if (cmdName.equals("evnorio")) {
            if (args.length == 0) {
                sender.sendMessage(getMessage(sender, "plugin_active"));
                sender.sendMessage(ColorUtils.colorize("&7Use &e/evnorio help &7to view available commands."));
                return true;
            }

            if (args[0].equalsIgnoreCase("help")) {
                handleCommandHelp(sender);
                return true;
            }

            if (args[0].equalsIgnoreCase("about")) {
                handleAboutCommand(sender);
                return true;
            }

            if (args[0].equalsIgnoreCase("health")) {
                if (!sender.hasPermission("evnorio.admin")) {
                    sender.sendMessage(getMessage(sender, "no_permission"));
                    return true;
                }
                handleHealthCommand(sender);
                return true;
            }

            // Admin test command: marks every animal with cached data in a 5-block box around the
            // player as sick.
            if (args[0].equalsIgnoreCase("infect")) {
                if (!sender.hasPermission("evnorio.admin")) {
                    sender.sendMessage(getMessage(sender, "no_permission"));
                    return true;
                }
                // Console senders get no reply.
                if (!(sender instanceof Player p))
                    return true;
                for (Entity e : p.getNearbyEntities(5, 5, 5)) {
                    if (e instanceof Animals) {
                        AnimalData d = getAnimalData(e.getUniqueId());
                        if (d != null)
                            d.setSick(true);
                    }
                }
                p.sendMessage("§aNearby animals infected (5 block radius)!");
                return true;
            }
            // Admin test command: sets thirst to 0 for cached animals in the same 5-block box.
            if (args[0].equalsIgnoreCase("thirst")) {
                if (!sender.hasPermission("evnorio.admin")) {
                    sender.sendMessage(getMessage(sender, "no_permission"));
                    return true;
                }
                if (!(sender instanceof Player p))
                    return true;
                for (Entity e : p.getNearbyEntities(5, 5, 5)) {
                    if (e instanceof Animals) {
                        AnimalData d = getAnimalData(e.getUniqueId());
                        if (d != null)
                            d.setThirst(0);
                    }
                }
                p.sendMessage("§aNearby animals made thirsty (5 block radius)!");
                return true;
            }

            if (args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("evnorio.reload")) {
                    sender.sendMessage(getMessage(sender, "no_permission"));
                    return true;
                }
                reloadPlugin(sender);
                return true;

            }

            // "limit", "limits" and "debug" only match for players. Console use falls through to
            // the help list.
            if (args[0].equalsIgnoreCase("limit") && sender instanceof Player player) {
                UUID playerId = player.getUniqueId();
                Set<UUID> animals = playerAnimals.getOrDefault(playerId, Collections.emptySet());
                // Counts owned UUIDs that still resolve to valid entities. Stale IDs are not
                // pruned here.
                int count = (int) animals.stream()
                        .map(Bukkit::getEntity)
                        .filter(e -> e != null && e.isValid())
                        .count();

                String limitStr = maxAnimalsPerPlayer > 0 ? String.valueOf(maxAnimalsPerPlayer) : "unlimited";
                player.sendMessage(getMessage(player, "limit_status")
                        .replace("{count}", String.valueOf(count))
                        .replace("{limit}", limitStr));
                return true;
            }

            if (args[0].equalsIgnoreCase("care")) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("evnorio.info")) {
                        player.sendMessage(getMessage(player, "no_permission"));
                        return true;
                    }
                    handleCareCommand(player, args);
                } else {
                    sender.sendMessage(ColorUtils.colorize("&cThis command can only be used by players."));
                }
                return true;
            }

            if (args[0].equalsIgnoreCase("whistle")) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("evnorio.whistle")) {
                        player.sendMessage(getMessage(player, "no_permission"));
                        return true;
                    }
                    handleWhistleCommand(player, args);
                } else {
                    sender.sendMessage(ColorUtils.colorize("&cThis command can only be used by players."));
                }
                return true;
            }

            if (args[0].equalsIgnoreCase("tasks")) {
                if (sender instanceof Player player) {
                    if (!player.hasPermission("evnorio.use")) {
                        player.sendMessage(getMessage(player, "no_permission"));
                        return true;
                    }
                    if (miniTaskManager != null) {
                        miniTaskManager.openGui(player);
                    }
                } else {
                    sender.sendMessage(ColorUtils.colorize("&cThis command can only be used by players."));
                }
                return true;
            }

            if (args[0].equalsIgnoreCase("limits") && sender instanceof Player player) {
                if (!player.hasPermission("evnorio.limits")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return true;
                }
                handleLimitsCommand(player);
                return true;
            }

            if (args[0].equalsIgnoreCase("dbstats")) {
                if (!sender.hasPermission("evnorio.admin")) {
                    sender.sendMessage(getMessage(sender, "no_permission"));
                    return true;
                }
                handleDatabaseStatsCommand(sender);
                return true;
            }

            if (args[0].equalsIgnoreCase("dbcleanup")) {
                if (!sender.hasPermission("evnorio.admin")) {
                    sender.sendMessage(getMessage(sender, "no_permission"));
                    return true;
                }

                // Defaults to 30 days. Numbers below 1 become 1, and non-numbers are rejected.
                int days = 30;
                if (args.length > 1) {
                    try {
                        days = Math.max(1, Integer.parseInt(args[1]));
                    } catch (NumberFormatException e) {
                        sender.sendMessage(ColorUtils.colorize("&cInvalid days value: " + args[1]));
                        return true;
                    }
                }

                handleDatabaseCleanupCommand(sender, days);
                return true;
            }

            if (args[0].equalsIgnoreCase("debug") && sender instanceof Player player) {
                if (!player.hasPermission("evnorio.admin")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return true;
                }
                handleDebugCommand(player);
                return true;
            }

            if (args[0].equalsIgnoreCase("resources")) {
                if (!sender.hasPermission("evnorio.admin")) {
                    sender.sendMessage(getMessage(sender, "no_permission"));
                    return true;
                }
                handleResourceCheckCommand(sender);
                return true;
            }

            // Any unknown first argument shows the help list.
            handleCommandHelp(sender);
            return true;

        }

        if (cmdName.equals("animalhome")) {
            if (sender instanceof Player player) {
                if (animalHomeManager != null) {
                    return animalHomeManager.handleCommand(player, args);
                }
                player.sendMessage(ColorUtils.colorize("&cAnimal home feature is disabled."));
                return true;
            }
            sender.sendMessage("This command is for players only.");
            return true;
        }

        if (cmdName.equals("sp")) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("evnorio.ride")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return true;
                }
                handleSpCommand(player);
            } else {
                sender.sendMessage(ColorUtils.colorize("&cThis command can only be used by players!"));
            }
            return true;
        }

        // === /stats command ===
        if (cmdName.equals("stats")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(ColorUtils.colorize("&cThis command can only be used by players."));
                return true;
            }
            if (!player.hasPermission("evnorio.stats")) {
                player.sendMessage(getMessage(player, "no_permission"));
                return true;
            }
            handleStatsCommand(player, args);
            return true;
        }

        return false;
    }

    private void handleDatabaseStatsCommand(CommandSender sender) {
        try {
            DatabaseManager.DatabaseStats stats = databaseManager.getStats();

            sender.sendMessage(ColorUtils.colorize("&6=== Database Statistics ==="));
            sender.sendMessage(ColorUtils.colorize("&bStorage Type: &f" + stats.storageType));
            sender.sendMessage(ColorUtils.colorize("&bTotal Records: &f" + stats.totalRecords));
            sender.sendMessage(ColorUtils.colorize("&bDatabase Size: &f" + stats.getFormattedSize()));
            sender.sendMessage(ColorUtils.colorize("&bCached Animals: &f" + animalDataCache.size()));

        } catch (Exception e) {
            sender.sendMessage(ColorUtils.colorize("&cError retrieving database stats: " + e.getMessage()));
        }
    }

    private void handleDatabaseCleanupCommand(CommandSender sender, int days) {
        // Database work runs off the server thread. The replies are scheduled back onto it.
        sender.sendMessage(ColorUtils.colorize("&eCleaning up records older than " + days + " days..."));

        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                databaseManager.cleanupOldRecords(days);
                // Read after the cleanup, so the figures reflect the removed rows.
                DatabaseManager.DatabaseStats stats = databaseManager.getStats();

                Bukkit.getScheduler().runTask(this, () -> {
                    sender.sendMessage(ColorUtils.colorize("&aCleanup completed!"));
                    sender.sendMessage(ColorUtils.colorize("&bRemaining records: &f" + stats.totalRecords));
                    sender.sendMessage(ColorUtils.colorize("&bDatabase size: &f" + stats.getFormattedSize()));
                });

            } catch (Exception e) {
                Bukkit.getScheduler().runTask(this,
                        () -> sender.sendMessage(ColorUtils.colorize("&cCleanup failed: " + e.getMessage())));
            }
        });
    }

    private void handleCommandHelp(CommandSender sender) {
        sender.sendMessage(ColorUtils.colorize("&6=== EvnoRio Commands ==="));
        sender.sendMessage(ColorUtils.colorize("&e/evnorio help &7- Show this command list"));
        sender.sendMessage(ColorUtils.colorize("&e/evnorio about &7- Show support and project links"));

        if (sender instanceof Player) {
            sender.sendMessage(
                    ColorUtils.colorize("&e/evnorio care [radius] &7- Show which nearby animals need attention"));
            sender.sendMessage(
                    ColorUtils.colorize("&e/evnorio whistle [radius] &7- Recall nearby bonded animals to you"));
            sender.sendMessage(ColorUtils.colorize("&e/evnorio tasks &7- Open your rotating animal mini-tasks"));
            sender.sendMessage(ColorUtils.colorize("&e/evnorio limit &7- Show your current animal limit usage"));
            if (sender.hasPermission("evnorio.limits")) {
                sender.sendMessage(ColorUtils.colorize("&e/evnorio limits &7- Show detailed limits by animal type"));
            }
            if (sender.hasPermission("evnorio.stats")) {
                sender.sendMessage(ColorUtils.colorize("&e/stats [stats|achievements|top] &7- View player animal statistics"));
            }
        }

        if (sender.hasPermission("evnorio.reload")) {
            sender.sendMessage(ColorUtils.colorize("&e/evnorio reload &7- Reload plugin configuration"));
        }

        if (sender.hasPermission("evnorio.admin")) {
            sender.sendMessage(ColorUtils.colorize("&e/evnorio health &7- Runtime health diagnostics"));
            sender.sendMessage(ColorUtils.colorize("&e/evnorio dbstats &7- Database statistics"));
            sender.sendMessage(ColorUtils.colorize("&e/evnorio dbcleanup [days] &7- Clean old database rows"));
            sender.sendMessage(ColorUtils.colorize("&e/evnorio resources &7- Resource production diagnostics"));
        }
    }

    private void handleAboutCommand(CommandSender sender) {
        String brandName = getCommercialConfigValue("commercial.brand-name", "EvnoRio");
        String supportUrl = getCommercialConfigValue("commercial.support-url", "https://support.example/evnorio");
        String docsUrl = getCommercialConfigValue("commercial.docs-url", supportUrl);
        String purchaseUrl = getCommercialConfigValue("commercial.purchase-url", supportUrl);

        sender.sendMessage(ColorUtils.colorize("&6=== " + brandName + " ==="));
        sender.sendMessage(ColorUtils.colorize("&bVersion: &f" + getDescription().getVersion()));
        sender.sendMessage(ColorUtils.colorize("&bSupport: &f" + supportUrl));
        sender.sendMessage(ColorUtils.colorize("&bDocumentation: &f" + docsUrl));
        sender.sendMessage(ColorUtils.colorize("&bPurchase/Upgrade: &f" + purchaseUrl));
    }

    private void handleHealthCommand(CommandSender sender) {
        // Counts dirty records in the whole cache, not only interacted ones.
        int dirtyAnimals = (int) animalDataCache.values().stream().filter(AnimalData::isDirty).count();
        String storageType = config.getString("storage.type", "sqlite");
        // config.get keeps the raw value, so a number and a string both print as written.
        String configVersion = String.valueOf(config.get("config-version", "unknown"));

        sender.sendMessage(ColorUtils.colorize("&6=== EvnoRio Health ==="));
        sender.sendMessage(ColorUtils.colorize("&bPlugin Version: &f" + getDescription().getVersion()));
        sender.sendMessage(ColorUtils.colorize("&bConfig Version: &f" + configVersion));
        sender.sendMessage(ColorUtils.colorize("&bStorage: &f" + storageType));
        sender.sendMessage(ColorUtils.colorize("&bTracked Animals: &f" + animalDataCache.size() + " &7(dirty: " + dirtyAnimals + ")"));
        sender.sendMessage(ColorUtils.colorize("&bInteracted Animals: &f" + interactedAnimals.size()));
        sender.sendMessage(ColorUtils.colorize("&bFeature Flags: &fGenetics=" + (geneticsSystemEnabled ? "&aON" : "&cOFF") +
                "&f, Riding=" + (!disableRiding ? "&aON" : "&cOFF") +
                "&f, Resources=" + (!disableResourceCollection ? "&aON" : "&cOFF") +
                "&f, Hunger=" + (!disableHungerSystem ? "&aON" : "&cOFF")));
        sender.sendMessage(ColorUtils.colorize("&bSchedulers: &fhunger=" + taskState(hungerTask) +
                "&f, resources=" + taskState(resourceTask) +
                "&f, bondDecay=" + taskState(bondDecayTask) +
                "&f, autosave=" + taskState(autoSaveTask) +
                "&f, cacheCleanup=" + taskState(cacheCleanupTask)));
    }

    private String taskState(BukkitTask task) {
        return task != null && !task.isCancelled() ? "&arunning" : "&cstopped";
    }

    /**
     * Order: stop timers and sessions, save changed data under the old settings, drop per-player
     * cooldowns, reread files and fields, rebuild components, restart genetics, restart timers.
     * Cached animal data is kept as it is. If any step throws, the remaining steps, including
     * restarting the timers, are skipped and the error is reported.
     */
    private void reloadPlugin(CommandSender sender) {
        try {
            stopScheduledTasks();
            clearBondSyncSessions();
            if (feedingStationManager != null) {
                feedingStationManager.stopTasks();
            }

            saveAllAnimalDataToDatabase();

            careAlertCooldowns.clear();
            whistleCooldowns.clear();
            comfortCooldowns.clear();
            herdPulseCooldowns.clear();
            if (miniTaskManager != null) {
                miniTaskManager.shutdown();
            }
            if (protocolLibIntegration != null) {
                protocolLibIntegration.shutdown();
                protocolLibIntegration = null;
            }

            syncBundledResources();
            reloadConfig();
            config = getConfig();

            loadMessages();
            loadConfigValues();

            compatibility = new PluginCompatibility(this);
            customDropManager = new CustomDropManager(this, compatibility);
            dropHandler = new DropChanceHandler(this);
            colorSelectionGUI = new ColorSelectionGUI(this);

            if (animalRidingSystem != null) {
                animalRidingSystem.shutdown();
                // Unregistered first, so the old instance stops receiving events before the new
                // one is registered.
                HandlerList.unregisterAll(animalRidingSystem);
            }
            animalRidingSystem = new AnimalRidingSystem(this, animalDataCache);
            getServer().getPluginManager().registerEvents(animalRidingSystem, this);

            // Shut down before the flags are re-evaluated, so an enabled system is never
            // initialised twice.
            if (geneticsSystemEnabled) {
                GeneticsSystemInitializer.shutdownGeneticsSystems(this);
            }
            boolean geneticsRequested = config.getBoolean("genetics.enabled",
                    config.getBoolean("genetics_system.enabled", true));
            if (!isPremiumAnimalHomeEnabled() && geneticsRequested) {
                geneticsSystemEnabled = false;
                LOGGER.info("Genetics system is premium-only and remains disabled in this build after reload.");
            } else {
                geneticsSystemEnabled = geneticsRequested;
                if (geneticsSystemEnabled && !GeneticsSystemInitializer.initializeGeneticsSystems(this)) {
                    geneticsSystemEnabled = false;
                    LOGGER.warning("Failed to reinitialize genetics system after reload.");
                }
            }

            if (feedingStationManager != null) {
                feedingStationManager.reload();
            }

            if (animalHomeManager != null) {
                animalHomeManager.reload();
            }

            // A fresh task manager. Online players are passed to it after the timers restart.
            miniTaskManager = new MiniTaskManager(this);

            if (getServer().getPluginManager().isPluginEnabled("ProtocolLib")) {
                protocolLibIntegration = new ProtocolLibIntegration(this);
                protocolLibIntegration.initialize();
            }

            startScheduledTasks();
            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                miniTaskManager.handlePlayerJoin(onlinePlayer);
            }

            sender.sendMessage(getMessage(sender, "config_reloaded"));

        } catch (Exception e) {
            sender.sendMessage(ColorUtils.colorize("&cError during reload: " + e.getMessage()));
            LOGGER.log(Level.WARNING, "Error during plugin reload", e);
        }
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    private void handleDebugCommand(Player player) {
        Animals animal = getAnimalFromMetadata(player);
        if (animal == null) {
            player.sendMessage(ColorUtils.colorize("&cNo valid animal in metadata. Right-click an animal first."));
            return;
        }

        AnimalData data = getAnimalData(animal.getUniqueId());
        player.sendMessage(ColorUtils.colorize("&aAnimal: " + animal.getType() + " (UUID: " + animal.getUniqueId() + ")"));
        player.sendMessage(ColorUtils.colorize("&aData: " + (data != null ? "Hunger=" + data.getHunger() + "/"
                + data.getMaxHunger() + ", Level=" + data.getLevel() + ", Bond=" + data.getBondLevel() + "%, Resources="
                + data.getResourceCount() + ", Name=" + (data.getCustomName() != null ? data.getCustomName() : "none")
                : "null")));
        if (data != null) {
            // Reports level and cooldown together. The message does not say which one failed.
            boolean canBreed = canBreed(data, animal.getUniqueId());
            player.sendMessage(ColorUtils.colorize("&aBreeding: Level " + data.getLevel() + "/"
                    + MIN_BREEDING_LEVEL + " (min), " + (data.getLevel() >= MIN_BREEDING_LEVEL ? "✓" : "✗") + " Level OK, "
                    + (canBreed ? "✓ Ready" : "✗ On cooldown/LowLvl")));
        }
    }

    /**
     * One row of the care report, with the distance in blocks to the player.
     */
    private static class CareReportEntry {
        final Animals animal;
        final AnimalData data;
        final CareState state;
        final double distance;

        CareReportEntry(Animals animal, AnimalData data, CareState state, double distance) {
            this.animal = animal;
            this.data = data;
            this.state = state;
            this.distance = distance;
        }
    }

    private void handleCareCommand(Player player, String[] args) {
        // The radius is clamped to 1..max. A non-number argument aborts with a message.
        int radius = careReportDefaultRadius;
        if (args.length > 1) {
            try {
                radius = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                player.sendMessage(getMessage(player, "care_report_invalid_radius").replace("{input}", args[1]));
                return;
            }
        }
        radius = Math.max(1, Math.min(radius, careReportMaxRadius));

        List<CareReportEntry> entries = new ArrayList<>();
        int hungryCount = 0;
        int starvingCount = 0;
        int readyCount = 0;
        // Searches a box, so corner animals can be farther than the radius: up to about 34.6
        // blocks for radius 20.
        for (Entity entity : player.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof Animals animal) || !animal.isValid() || !isWorldEnabled(animal.getWorld())) {
                continue;
            }
            if (isEntityTypeIgnored(animal.getType()) || !isSupportedAnimal(animal)) {
                continue;
            }

            // Untracked animals get preview data built from defaults, so the report lists them
            // without creating cache entries.
            AnimalData data = getAnimalDataForCare(animal);
            CareState state = getCareState(data);
            if (state == CareState.HUNGRY) {
                hungryCount++;
            } else if (state == CareState.STARVING) {
                starvingCount++;
            } else if (state == CareState.READY) {
                readyCount++;
            }

            entries.add(new CareReportEntry(animal, data, state, Math.sqrt(player.getLocation().distanceSquared(animal.getLocation()))));
        }

        if (entries.isEmpty()) {
            player.sendMessage(getMessage(player, "care_report_empty").replace("{radius}", String.valueOf(radius)));
            return;
        }

        // Most urgent first, then nearest, then by name ignoring case.
        entries.sort(Comparator
            .comparingInt((CareReportEntry entry) -> getCareStatePriority(entry.state))
            .thenComparingDouble(entry -> entry.distance)
            .thenComparing(entry -> getAnimalDisplayName(entry.animal), String.CASE_INSENSITIVE_ORDER));

        player.sendMessage(getMessage(player, "care_report_header")
            .replace("{radius}", String.valueOf(radius))
            .replace("{count}", String.valueOf(entries.size())));
        player.sendMessage(getMessage(player, "care_report_summary")
            .replace("{hungry}", String.valueOf(hungryCount))
            .replace("{starving}", String.valueOf(starvingCount))
            .replace("{ready}", String.valueOf(readyCount)));

        // The counts above cover every entry. Only the first max entries are printed, and the rest
        // is summarised.
        int limit = Math.min(careReportMaxEntries, entries.size());
        for (int i = 0; i < limit; i++) {
            CareReportEntry entry = entries.get(i);
            player.sendMessage(getMessage(player, "care_report_entry")
                .replace("{icon}", ColorUtils.colorize(getCareStatusIcon(entry.state)))
                .replace("{animal}", getAnimalDisplayName(entry.animal))
                .replace("{status}", getCareStatusLabel(entry.data))
                .replace("{hunger}", String.valueOf(entry.data.getHunger()))
                .replace("{max_hunger}", String.valueOf(entry.data.getMaxHunger()))
                .replace("{bond}", String.valueOf(entry.data.getBondLevel()))
                .replace("{resources}", String.valueOf(entry.data.getResourceCount()))
                .replace("{distance}", String.format(Locale.US, "%.1f", entry.distance)));
        }
        if (entries.size() > limit) {
            player.sendMessage(getMessage(player, "care_report_more")
                .replace("{count}", String.valueOf(entries.size() - limit)));
        }
    }

    private void handleWhistleCommand(Player player, String[] args) {
        if (pluginSettings == null || !pluginSettings.whistle().enabled()) {
            player.sendMessage(getMessage(player, "whistle_disabled"));
            return;
        }

        PluginSettings.WhistleSettings settings = pluginSettings.whistle();
        long now = System.currentTimeMillis();
        long lastUse = whistleCooldowns.getOrDefault(player.getUniqueId(), 0L);
        // Seconds left are rounded up and never below 1: 4,200 ms left shows as 5.
        long cooldownMillis = settings.cooldownSeconds() * 1000L;
        if (cooldownMillis > 0L && (now - lastUse) < cooldownMillis) {
            long secondsLeft = Math.max(1L, (cooldownMillis - (now - lastUse) + 999L) / 1000L);
            player.sendMessage(getMessage(player, "whistle_cooldown")
                .replace("{seconds}", String.valueOf(secondsLeft)));
            return;
        }

        int radius = settings.defaultRadius();
        if (args.length > 1) {
            try {
                radius = Integer.parseInt(args[1]);
            } catch (NumberFormatException ex) {
                player.sendMessage(getMessage(player, "care_report_invalid_radius").replace("{input}", args[1]));
                return;
            }
        }
        // The radius is clamped to 1..maxRadius.
        radius = Math.max(1, Math.min(radius, settings.maxRadius()));

        Set<UUID> ownedAnimals = playerAnimals.getOrDefault(player.getUniqueId(), Collections.emptySet());
        if (ownedAnimals.isEmpty()) {
            player.sendMessage(getMessage(player, "whistle_no_animals"));
            return;
        }

        List<Animals> candidates = new ArrayList<>();
        for (UUID animalId : ownedAnimals) {
            Entity entity = Bukkit.getEntity(animalId);
            if (!(entity instanceof Animals animal) || !animal.isValid()) {
                continue;
            }
            if (isEntityTypeIgnored(animal.getType()) || !isSupportedAnimal(animal)) {
                continue;
            }
            // When the same world is not required, animals in other worlds skip the radius check
            // and can be recalled from any distance.
            if (settings.requireSameWorld() && !animal.getWorld().equals(player.getWorld())) {
                continue;
            }
            if (animal.getWorld().equals(player.getWorld())
                && player.getLocation().distanceSquared(animal.getLocation()) > (double) radius * radius) {
                continue;
            }

            AnimalData data = animalDataCache.get(animalId);
            if (data != null && data.getBondLevel() >= settings.minBond()) {
                candidates.add(animal);
            }
        }

        if (candidates.isEmpty()) {
            player.sendMessage(getMessage(player, "whistle_no_animals"));
            return;
        }

        // Animals in another world sort last.
        candidates.sort(Comparator.comparingDouble(animal -> animal.getWorld().equals(player.getWorld())
            ? animal.getLocation().distanceSquared(player.getLocation())
            : Double.MAX_VALUE));

        int recalled = 0;
        for (Animals animal : candidates) {
            if (recalled >= settings.maxAnimals()) {
                break;
            }

            // Each recalled animal gets its own preferred offset. If no standing spot is found,
            // the recall stops for all remaining animals.
            Location safeSpot = findWhistleArrivalSpot(player, recalled, settings.safeSearchRadius());
            if (safeSpot == null) {
                break;
            }

            animal.teleport(safeSpot);
            animal.setVelocity(player.getLocation().getDirection().multiply(0.05));
            updateHungerDisplay(animal, animalDataCache.get(animal.getUniqueId()));
            recalled++;
        }

        if (recalled <= 0) {
            player.sendMessage(getMessage(player, "whistle_no_animals"));
            return;
        }

        // The cooldown starts only when at least one animal arrived.
        whistleCooldowns.put(player.getUniqueId(), now);

        if (miniTaskManager != null) {
            miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.USE_WHISTLE, null, 1.0);
        }

        Particle whistleParticle = resolveParticle(settings.particle(), Particle.PORTAL);
        player.getWorld().spawnParticle(whistleParticle, player.getLocation().add(0, 1.2, 0), 18, 0.35, 0.4, 0.35, 0.08);
        Sound whistleSound = resolveSound(settings.sound(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP);
        player.playSound(player.getLocation(), whistleSound, 0.9f, 1.1f);
        player.sendMessage(getMessage(player, "whistle_called")
            .replace("{count}", String.valueOf(recalled))
            .replace("{radius}", String.valueOf(radius)));
    }

    private Location findWhistleArrivalSpot(Player player, int index, int searchRadius) {
        Location base = player.getLocation().clone();
        // The first 12 animals each try one fixed offset around the player at feet level.
        int[][] preferredOffsets = new int[][]{
            {1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {2, 0}, {-2, 0}, {0, 2}, {0, -2},
            {1, 1}, {-1, 1}, {1, -1}, {-1, -1}
        };

        if (index < preferredOffsets.length) {
            int[] offset = preferredOffsets[index];
            Location candidate = base.clone().add(offset[0], 0, offset[1]);
            Location safe = toSafeGround(candidate);
            if (safe != null) {
                return safe;
            }
        }

        // Fallback search: for each height from -1 to +2, rings grow outward from the player. All
        // radii at one height are tried before the next height. The search is deterministic, so
        // animals from the 13th on can land on the same spot.
        for (int yOffset = -1; yOffset <= 2; yOffset++) {
            for (int radius = 0; radius <= searchRadius; radius++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        // only check the outer ring of each radius
                        if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) {
                            // Only the outer ring of each radius is tried: radius 2 checks 25 - 9
                            // = 16 cells.
                            continue;
                        }

                        Location candidate = base.clone().add(x, yOffset, z);
                        Location safe = toSafeGround(candidate);
                        if (safe != null) {
                            return safe;
                        }
                    }
                }
            }
        }

        return null;
    }

    private Location toSafeGround(Location candidate) {
        // A spot needs air at feet and head and a solid block below. The returned point is the
        // block centre.
        Location blockLocation = candidate.getBlock().getLocation();
        Block feet = blockLocation.getBlock();
        Block head = blockLocation.clone().add(0, 1, 0).getBlock();
        Block ground = blockLocation.clone().add(0, -1, 0).getBlock();

        if (!feet.getType().isAir()) {
            return null;
        }
        if (!head.getType().isAir()) {
            return null;
        }
        if (!ground.getType().isSolid()) {
            return null;
        }

        return blockLocation.add(0.5, 0, 0.5);
    }

    private Sound resolveSound(String rawName, Sound fallback) {
        // Blank or unknown names use the fallback.
        if (rawName == null || rawName.isBlank()) {
            return fallback;
        }

        try {
            return Sound.valueOf(rawName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    private void playConfiguredSound(Animals animal, String rawName, Sound fallback, float volume, float pitch) {
        if (animal == null || !animal.isValid()) {
            return;
        }

        Sound sound = resolveSound(rawName, fallback);
        animal.getWorld().playSound(animal.getLocation(), sound, volume, pitch);
        totalSoundsPlayed++;

    }

    private AnimalData getAnimalDataForCare(Animals animal) {
        UUID animalId = animal.getUniqueId();
        // Cached or tracked animals use real data, which may load it from the database. Others get
        // a throwaway preview.
        if (animalDataCache.containsKey(animalId) || interactedAnimals.contains(animalId)) {
            return getOrCreateAnimalData(animalId);
        }
        return createPreviewAnimalData();
    }

    private AnimalData createPreviewAnimalData() {
        return createConfiguredAnimalData(true);
    }

    private CareState getCareState(AnimalData data) {
        // Rounded hunger percentage. With defaults 25 and 50: 2 of 8 (25%) is STARVING, 3 of 10
        // (30%) is HUNGRY. A max of 0 or less counts as 0%.
        int hungerPercent = data.getMaxHunger() <= 0
            ? 0
            : (int) Math.round((data.getHunger() * 100.0) / data.getMaxHunger());

        if (hungerPercent <= careStarvingPercent) {
            return CareState.STARVING;
        }
        if (hungerPercent <= careHungryPercent) {
            return CareState.HUNGRY;
        }
        // READY needs stored resources and enough bond to collect them.
        if (data.getResourceCount() > 0 && data.getBondLevel() >= resMinBondToProduce) {
            return CareState.READY;
        }
        if (hungerPercent >= careHappyHungerPercent && data.getBondLevel() >= careHappyBondThreshold) {
            return CareState.HAPPY;
        }
        return CareState.STABLE;
    }

    private int getCareStatePriority(CareState state) {
        // Lower numbers sort first in the care report.
        return switch (state) {
            case STARVING -> 0;
            case HUNGRY -> 1;
            case READY -> 2;
            case HAPPY -> 3;
            case STABLE -> 4;
        };
    }

    private String getCareStatusKey(CareState state) {
        return switch (state) {
            case STARVING -> "care_status_starving";
            case HUNGRY -> "care_status_hungry";
            case READY -> "care_status_ready";
            case HAPPY -> "care_status_happy";
            case STABLE -> "care_status_stable";
        };
    }

    private String getCareStatusLabel(AnimalData data) {
        CareState state = getCareState(data);
        return getMessage(null, getCareStatusKey(state));
    }

    private String getCareStatusIcon(CareState state) {
        return switch (state) {
            case STARVING -> "&c[!]";
            case HUNGRY -> "&6[-]";
            case READY -> "&a[+]";
            case HAPPY -> "&b[*]";
            case STABLE -> "&7[=]";
        };
    }

    private String getCareStatusIcon(AnimalData data) {
        return getCareStatusIcon(getCareState(data));
    }

    private String getCareTip(Animals animal, AnimalData data) {
        CareState state = getCareState(data);
        return switch (state) {
            case STARVING -> getMessage(null, "care_tip_starving");
            case HUNGRY -> getMessage(null, "care_tip_hungry")
                .replace("{favorite_food}", getFavoriteFoodName(animal));
            case READY -> getMessage(null, "care_tip_ready");
            case HAPPY -> getMessage(null, "care_tip_happy")
                .replace("{favorite_food}", getFavoriteFoodName(animal));
            case STABLE -> getMessage(null, "care_tip_stable")
                .replace("{favorite_food}", getFavoriteFoodName(animal));
        };
    }

    private Material getFavoriteFoodMaterial(Animals animal) {
        // No favourite food while the care system is off.
        if (!careSystemEnabled) {
            return null;
        }

        String animalTypeKey = getAnimalTypeKey(animal);
        List<String> feedItems = config.getStringList("animals." + animalTypeKey + ".feed_items");
        if (feedItems.isEmpty()) {
            return null;
        }

        // each animal picks a stable favorite from its feed list based on its UUID
        int index = Math.floorMod(animal.getUniqueId().hashCode(), feedItems.size());
        // The favourite is picked from the animal's UUID hash modulo the list size, so it stays
        // the same while the list is unchanged. Reordering feed_items reassigns favourites.
        // floorMod keeps negative hashes in range: -7 with 3 items picks index 2.
        Material favorite = Material.matchMaterial(feedItems.get(index));
        if (favorite != null) {
            return favorite;
        }

        // If the picked entry is not a material, the first valid entry in the list is used
        // instead.
        for (String feedItemName : feedItems) {
            Material fallback = Material.matchMaterial(feedItemName);
            if (fallback != null) {
                return fallback;
            }
        }

        return null;
    }

    private boolean isFavoriteFood(Animals animal, Material material) {
        Material favorite = getFavoriteFoodMaterial(animal);
        return favorite != null && favorite == material;
    }

    private String getFavoriteFoodName(Animals animal) {
        Material favorite = getFavoriteFoodMaterial(animal);
        return favorite != null ? formatMaterialName(favorite.name()) : "None";
    }

    private String getFavoriteFoodBonusSummary() {
        StringBuilder summary = new StringBuilder();
        summary.append("+").append(favoriteFoodBonusHunger).append(" hunger, +")
            .append(favoriteFoodBonusBond).append("% bond");
        if (favoriteFoodBonusResourceChance > 0.0) {
            summary.append(", ").append(String.format(Locale.US, "%.0f", favoriteFoodBonusResourceChance))
                .append("% bonus resource chance");
        }
        return summary.toString();
    }

    private String getOwnerName(Animals animal) {
        UUID trackedOwner = animalOwners.get(animal.getUniqueId());
        // The tracked owner is tried first, online then offline, before the Tameable owner.
        if (trackedOwner != null) {
            Player owner = Bukkit.getPlayer(trackedOwner);
            if (owner != null) {
                return owner.getName();
            }
            OfflinePlayer offlineOwner = Bukkit.getOfflinePlayer(trackedOwner);
            if (offlineOwner.getName() != null) {
                return offlineOwner.getName();
            }
        }

        if (animal instanceof Tameable tameable) {
            return tameable.getOwner() != null && tameable.getOwner().getName() != null
                ? tameable.getOwner().getName()
                : "None";
        }
        return "None";
    }

    private UUID resolveAnimalOwnerId(Animals animal) {
        if (animal == null) {
            return null;
        }

        // The tracked owner, from feeding or upgrading, wins over the vanilla tame owner.
        UUID trackedOwner = animalOwners.get(animal.getUniqueId());
        if (trackedOwner != null) {
            return trackedOwner;
        }

        if (animal instanceof Tameable tameable && tameable.getOwner() != null) {
            return tameable.getOwner().getUniqueId();
        }

        return null;
    }

    private int getHungerPercent(AnimalData data) {
        // Rounded to a whole percent. Missing data or max 0 gives 0.
        if (data == null || data.getMaxHunger() <= 0) {
            return 0;
        }
        return (int) Math.round((data.getHunger() * 100.0) / data.getMaxHunger());
    }
  
  /** Represents the result of an animal kill attempt validation */
  private enum KillResult {
    SUCCESS, WRONG_TOOL, LEVEL_TOO_LOW
  }
  
  private HerdSnapshot getHerdSnapshot(Animals centerAnimal) {
    // Inactive snapshots carry zero bonuses, so callers can always read the fields.
    if (!herdResonanceEnabled || centerAnimal == null || !centerAnimal.isValid()) {
      return new HerdSnapshot(null, 0, 0, 0, 0.0, 0.0, 0);
    }

    UUID ownerId = resolveAnimalOwnerId(centerAnimal);
    if (ownerId == null) {
      return new HerdSnapshot(null, 0, 0, 0, 0.0, 0.0, 0);
    }

    // Only the owner's tracked animals count. The centre animal itself is included when it is
    // tracked and has data.
    Set<UUID> ownerAnimals = playerAnimals.getOrDefault(ownerId, Collections.emptySet());
    if (ownerAnimals.isEmpty()) {
      return new HerdSnapshot(ownerId, 0, 0, 0, 0.0, 0.0, 0);
    }

    // The radius is multiplied as int before widening. The loaded radius is always at least 1.
    double radiusSquared = herdResonanceRadius * herdResonanceRadius;
    int total = 0;
    int eligible = 0;

    // Walks all of the owner's animals on every call. This runs per animal in the hunger and
    // production tasks and again for each lore line of a menu.
    for (UUID trackedId : ownerAnimals) {
      if (!(Bukkit.getEntity(trackedId) instanceof Animals nearbyAnimal)) {
        continue;
      }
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
      // Eligible needs both the herd minimum bond and the minimum hunger percent.
      if (nearbyData.getBondLevel() >= herdMinBond && getHungerPercent(nearbyData) >= herdMinHungerPercent) {
        eligible++;
      }
    }

    int tier = 0;
    double productionBonus = 0.0;
    double hungerProtectionChance = 0.0;
    int collectionBonusItems = 0;

    // Tiers are tested from the top. With defaults 3/5/8, six eligible animals give tier 2.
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
    // Seconds left, rounded up and at least 1. 0 means ready, the pulse is disabled, or it was
    // never used.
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
    // Reads as "Tier 2 (6/9)": eligible animals out of animals counted.
    return "Tier " + snapshot.tier + " (" + snapshot.eligibleAnimals + "/" + snapshot.totalAnimals + ")";
  }

  private String applyViewerPlaceholders(Player viewer, String text) {
    if (text == null || viewer == null) {
      return text;
    }
    // Without PlaceholderAPI the text is returned unchanged. Parsing errors also return the input,
    // and are logged only in debug.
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
    // The fallbacks apply only when there is no riding system.
    int requiredLevel = animalRidingSystem != null ? animalRidingSystem.getMinRidingLevel() : 6;
    int requiredHunger = animalRidingSystem != null ? animalRidingSystem.getMinHungerToRide() : 5;

    Animals closestAnimal = null;
    // 25 is 5 squared: only animals strictly closer than 5 blocks are considered.
    double closestDistanceSq = 25.0D;

    for (Entity entity : player.getNearbyEntities(5.0D, 5.0D, 5.0D)) {
      if (!(entity instanceof Animals animal)) {
        continue;
      }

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

    // The nearest qualifying animal is chosen before the passenger and hunger checks. If that one
    // is busy or hungry the command stops, even when another animal nearby would pass.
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
    // Rules for the name tag: model state is synced first, even for ignored types. A custom name
    // always shows. Otherwise the level rule from entity_display.min_level_to_show applies. "Only
    // after rename" overrides those, and a visible disease indicator overrides everything when
    // forced. A hidden tag also clears the custom name.
    if (animal == null || data == null) return;

    if (compatibility != null) {
      compatibility.syncModelState(animal, data, false);
    }
    
    // Only update display if entity is not ignored
    if (isEntityTypeIgnored(animal.getType())) {
      // Ignored types never show a tag, whatever their data says.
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
    
    // Clearing the name as well stops an old tag from showing again.
    if (!shouldShow) {
      animal.setCustomNameVisible(false);
      animal.setCustomName(null);
      return;
    }
    
    // Check if custom entity display is enabled
    if (!entityDisplayEnabled) {
      // Use the animal's colored name when custom display is disabled
      String customName = data.getColoredName(animal.getType().name());
      // With the custom display off, the indicator is prefixed to the coloured name.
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
    // Read from config on every refresh, so a reload takes effect on the next refresh of each
    // animal.
    String defaultDisplayName = config.getString("animals." + animalTypeKey + ".display_name", 
        animalTypeKey);
    String currentName = (data.getCustomName() != null) ? data.getCustomName() : defaultDisplayName;
    
    // Read directly from config with its own default, which includes {bond}. The cached
    // entityDisplayFormat field is not used here.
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

    // A format without {disease} still shows the indicator, at the front.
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
    // Fills {animal}, {thirst}, {max_thirst} and {cure_item} in the configured indicator text.
    String animalName = animal != null ? getAnimalTypeDisplayName(animal.getType()) : "";
    return diseaseIndicatorFormat
        .replace("{animal}", animalName)
        .replace("{thirst}", data != null ? String.valueOf(data.getThirst()) : "0")
        .replace("{max_thirst}", data != null ? String.valueOf(data.getMaxThirst()) : "0")
        .replace("{cure_item}", formatMaterialName(cureItem));
  }
  
  private String buildHungerBar(AnimalData data) {
    // Uses fixed block characters. buildStableHungerBar uses the configured symbols.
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
    // The max hunger is treated as at least 1. Filled cells are truncated: 7 of 8 with length 10
    // gives 8.75, so 8 cells. Below 40% the hunger colour is used: 3 of 10 shows 3 red cells.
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
    // An override per animal and material, such as animals.cow.food_values.WHEAT, wins. Otherwise
    // a few foods have global values, and anything else restores hunger-restore-amount.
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
    // Order: compute restore with the favourite bonus, fire AnimalFedEvent, fire the hunger update
    // event, take one item, apply hunger, feed count and bond, record ownership, check breeding,
    // check level-up, roll the bonus resource, then refresh, record progress, play effects and
    // save. A cancel at either event leaves the item and the data untouched.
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
    // Capped at max hunger: 8 of 10 fed for 5 ends at 10.
    int newHunger = Math.min(oldHunger + hungerRestore, data.getMaxHunger());
    if (!fireHungerUpdateEvent(animal, data, oldHunger, newHunger)) {
      return new FeedingOutcome(0, 0, favoriteFood, false, false);
    }

    // One item is taken from the held stack, in every game mode.
    item.setAmount(item.getAmount() - 1);

    data.setHunger(newHunger);
    data.setFeedCount(data.getFeedCount() + 1);
    // Bond is capped at 100.
    data.setBondLevel(Math.min(data.getBondLevel() + bondGain, 100));
    addAnimalToPlayer(player, animalId, animal.getType());

    // Runs before the level-up check, so breeding sees the level from before this feed.
    checkForBreeding(player, animal, animalId, data);

    boolean leveledUp = false;
    // Feeds needed are feedingsPerLevel times the current level, counted since the last level-up.
    // With 5 per level, level 2 needs 10.
    if (data.getFeedCount() >= (feedingsPerLevel * data.getLevel()) && data.getLevel() < maxLevel) {
      levelUpAnimal(player, animal, data, animalId);
      leveledUp = true;
    }

    boolean bonusResource = false;
    // A percentage roll, so 25.0 means one feed in four. It needs the production bond threshold
    // and free storage.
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
    GeneticsSystemInitializer.trackQuestAction(player, GeneticsQuestSystem.QuestType.FEED_ANIMAL, animal.getType(), "Fed animal");

    if (favoriteFood) {
      playFavoriteFoodEffects(animal);
    } else {
      playFeedingEffects(animal);
    }
    // Saved asynchronously, after the level-up may have assigned a numeric ID.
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
      // Level is tested before the tool, so a low-level animal reports LEVEL_TOO_LOW even when the
      // held item is also wrong.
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

    public String processEnhancedPlaceholders(String text, Animals animal, AnimalData data) {
        if (text == null) return "";

        // Resolves every placeholder on each call. Menu items call this once per lore line, and
        // each call builds a herd snapshot and a production chance.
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
            // The second resource entry is shown as the rare item once bond reaches the rare
            // threshold and a second entry exists.
            resourceType = resourceItemsList.get(index).toLowerCase().replace("_", " ");
        }

        int nextThreshold = getNextBondThreshold(data.getBondLevel());
        String bondEffects = getBondEffects(data.getBondLevel());
        double hungerPercent = data.getMaxHunger() > 0 ? ((double) data.getHunger() / data.getMaxHunger()) * 100 : 0;
        String hungerStatus = getHungerStatus(data.getHunger(), data.getMaxHunger());
        String customName = data.getCustomName() != null ? data.getCustomName() : displayName;
        int requiredFeeds = Math.max(1, feedingsPerLevel * data.getLevel());
        // 1 plus bond/100: bond 40 shows as 1.40.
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

        // Home placeholders stay "N/A" without the home manager, and show "Not set" values when
        // the animal has no home.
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

        // {animal_name} is the configured type name and {name} the custom name when one is set.
        // The braces stop shorter keys like {hunger} from matching inside {hunger_percent}.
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

        // Bond tiers for the corner blocks: rare threshold gold, production threshold iron, 25
        // copper, otherwise cobblestone.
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
                    // Marks the decoration in its data container under the key "non_pickup".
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
        // Hearts need both the global particle switch and the menu bond-particle switch. The burp
        // sound always plays.
        if (enableParticles && guiBondParticlesEnabled) {
            animal.getWorld().spawnParticle(Particle.HEART,
                    animal.getLocation().add(0, 1, 0), 5);
            totalParticlesSpawned++;
        }
        animal.getWorld().playSound(animal.getLocation(),
                Sound.ENTITY_PLAYER_BURP, 1.0f, 1.0f);
        totalSoundsPlayed++;
    }

    private void playBreedingEffects(Animals parent1, Animals parent2, Animals baby) {
        // Heart particles
        if (enableParticles) {
            parent1.getWorld().spawnParticle(Particle.HEART, 
                parent1.getLocation().add(0, 2, 0), 5, 0.5, 0.5, 0.5, 0);
            parent2.getWorld().spawnParticle(Particle.HEART,
                parent2.getLocation().add(0, 2, 0), 5, 0.5, 0.5, 0.5, 0);
            baby.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                baby.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
            totalParticlesSpawned += 3;
        }
        
        parent1.getWorld().playSound(parent1.getLocation(), Sound.ENTITY_GENERIC_EAT, 1.0f, 1.0f);
        totalSoundsPlayed += 1;

        
        // Baby spawn sound (delayed)
        new BukkitRunnable() {
            // Plays one second (20 ticks) after the birth, and only if the baby still exists.
            @Override
            public void run() {
                if (baby.isValid()) {
                    Sound babySound;
                    switch (baby.getType()) {
                        case PIG:
                            babySound = Sound.ENTITY_PIG_AMBIENT;
                            break;
                        case SHEEP:
                            babySound = Sound.ENTITY_SHEEP_AMBIENT;
                            break;
                        case COW:
                            babySound = Sound.ENTITY_COW_AMBIENT;
                            break;
                        case CHICKEN:
                            babySound = Sound.ENTITY_CHICKEN_AMBIENT;
                            break;
                        default:
                            babySound = Sound.ENTITY_GENERIC_EAT;
                            break;
                    }
                    baby.getWorld().playSound(baby.getLocation(), babySound, 0.8f, 1.5f);
                    totalSoundsPlayed += 1;
                }
            }
        }.runTaskLater(this, 20L);
    }
    
    
    
    private void playKillEffects(Player player, Animals animal) {
        // Hurt sound
        player.playSound(animal.getLocation(), Sound.ENTITY_GENERIC_HURT, 1.0f, 1.0f);
        totalSoundsPlayed += 1;
        
        // Smoke particle
        if (enableParticles) {
            animal.getWorld().spawnParticle(Particle.SMOKE_NORMAL,
                animal.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
            totalParticlesSpawned += 1;
        }
    }
    
    private String addAnimatedElements(String display, AnimalData data) {
        // The symbol changes once per second, but only when the item is built. An open menu does
        // not change until it is rebuilt. At second 10 the index is 10 % 4 = 2.
        long time = System.currentTimeMillis() / 1000;
        String[] animations = {"✦", "✧", "★", "☆"};
        String currentAnim = animations[(int)(time % animations.length)];
        
        return display.replace("✨", currentAnim);
    }
    
   
    
    private String addProgressBars(String line, AnimalData data) {
        // Only the first kind of bar found in a line is filled, in the order hunger, bond, level.
        // Any other bar placeholder on the same line stays as text.
        if (line.contains("{hunger_bar}")) {
            String hungerBar = createProgressBar(
                data.getHunger(), 
                data.getMaxHunger(), 
                ChatColor.GREEN, 
                ChatColor.RED, 
                20
            );
            return line.replace("{hunger_bar}", hungerBar);
        }
        if (line.contains("{bond_bar}")) {
            String bondBar = createProgressBar(
                data.getBondLevel(), 
                100, 
                ChatColor.LIGHT_PURPLE, 
                ChatColor.GRAY, 
                20
            );
            return line.replace("{bond_bar}", bondBar);
        }
        if (line.contains("{level_bar}")) {
            String levelBar = createProgressBar(
                data.getLevel(), 
                maxLevel, 
                ChatColor.GOLD, 
                ChatColor.DARK_GRAY, 
                10
            );
            return line.replace("{level_bar}", levelBar);
        }
        return line;
    }
    
    private String createProgressBar(int current, int max, ChatColor fillColor, ChatColor emptyColor, int length) {
        if (max == 0) max = 1; // Prevent division by zero
        // Filled cells are truncated: 7 of 10 with length 20 gives 14.
        int filled = (int)((double)current / max * length);
        StringBuilder bar = new StringBuilder();
        bar.append(fillColor);
        for (int i = 0; i < filled; i++) {
            bar.append("█");
        }
        bar.append(emptyColor);
        for (int i = filled; i < length; i++) {
            bar.append("▒");
        }
        bar.append(ChatColor.RESET);
        return bar.toString();
    }

    
    private void addDynamicLore(List<String> lore, String itemType, AnimalData data) {
    }
    
    private boolean shouldAddGlow(String itemType, AnimalData data) {
        switch (itemType) {
            case "collect_action":
                return data.getResourceCount() > 0;
            case "upgrade_action":
                return data.getLevel() < maxLevel;
            case "bond_display":
                return data.getBondLevel() >= resRareItemBond;
            case "level_display":
                return data.getLevel() >= maxLevel;
            default:
                return false;
        }
    }
    
    private int getNextBondThreshold(int currentBond) {
        // 101 means no threshold left, since bond is capped at 100.
        if (currentBond < resMinBondToProduce) return resMinBondToProduce;
        if (currentBond < resRareItemBond) return resRareItemBond;
        if (currentBond < resBonusAmountBond) return resBonusAmountBond;
        return 101; // Max bond reached
    }
    
    private String getBondEffects(int bondLevel) {
        List<String> effects = new ArrayList<>();
        if (bondLevel >= resMinBondToProduce) {
            effects.add("&8▸ &aResource Production Unlocked");
        }
        if (bondLevel >= resRareItemBond) {
            effects.add("&8▸ &aRare Drops Available");
        }
        if (bondLevel >= resBonusAmountBond) {
            effects.add("&8▸ &aBonus Resources Active");
        }
        return effects.isEmpty() ? "&8▸ &7No Effects" : String.join("", effects);
    }
    
    private String getHungerStatus(int hunger, int maxHunger) {
        if (maxHunger == 0) return getMessage(null, "hunger_status_critical");
        // Fixed bands at 75, 50 and 25 percent, separate from the care-system thresholds.
        double percent = (double)hunger / maxHunger * 100;
        if (percent >= 75) return getMessage(null, "hunger_status_healthy");
        if (percent >= 50) return getMessage(null, "hunger_status_hungry");
        if (percent >= 25) return getMessage(null, "hunger_status_starving");
        return getMessage(null, "hunger_status_critical");
    }
    
    private String getDropQuality(int level) {
        if (level >= 4) return getMessage(null, "drop_quality_legendary");
        if (level >= 3) return getMessage(null, "drop_quality_rare");
        if (level >= 2) return getMessage(null, "drop_quality_uncommon");
        return getMessage(null, "drop_quality_common");
    }

    private String getBondStatus(int bondLevel) {
        if (bondLevel >= this.resRareItemBond) {
            return getMessage(null, "bond_status_legendary");
        } else if (bondLevel >= this.resMinBondToProduce) {
            return getMessage(null, "bond_status_strong");
        } else if (bondLevel >= 25) {
            return getMessage(null, "bond_status_moderate");
        } else {
            return getMessage(null, "bond_status_weak");
        }
    }

    private ItemStack getResourceItem(Animals animal, AnimalData data) {
        // Clamps first, so the payout never exceeds the limit. The list is read by the vanilla
        // type name.
        enforceResourceLimit(animal, data);

        String animalType = animal.getType().name().toLowerCase();
        List<String> resourceItems = this.config.getStringList("animals." + animalType + ".resource_items");

        if (resourceItems.isEmpty()) {
            return null;
        }

        String resourceItem = selectResourceItem(animal, data, resourceItems);
        int amount = data.getResourceCount();

        // Amount is the stored count, plus a bonus at high bond, plus the herd bonus, and at least
        // 1. Example: count 4, bonus roll 2 and herd tier 3 bonus 2 give 8.
        if (data.getBondLevel() >= this.resBonusAmountBond) {
            int bonus;
            if (this.resBonusMaxAmount > this.resBonusMinAmount) {
                // Inclusive range: with min 1 and max 2 the bonus is 1 or 2.
                bonus = this.random.nextInt(this.resBonusMaxAmount - this.resBonusMinAmount + 1) + this.resBonusMinAmount;
            } else {
                bonus = this.resBonusMinAmount;
            }
            amount += bonus;
        }

        HerdSnapshot herdSnapshot = getHerdSnapshot(animal);
        if (herdSnapshot.isActive() && herdSnapshot.collectionBonusItems > 0) {
            amount += herdSnapshot.collectionBonusItems;
        }

        return createConfiguredResourceItem(animal, resourceItem, Math.max(1, amount));
    }

    private String selectResourceItem(Animals animal, AnimalData data, List<String> resourceItems) {
        // Sheep always yield their wool entry, whatever their bond.
        if (animal instanceof Sheep) {
            return selectSheepResourceItem(resourceItems);
        }

        return (data.getBondLevel() >= this.resRareItemBond && resourceItems.size() > 1)
                ? resourceItems.get(1)
                : resourceItems.get(0);
    }

    private String selectSheepResourceItem(List<String> resourceItems) {
        for (String resourceItem : resourceItems) {
            if (isWoolResource(resourceItem)) {
                return resourceItem;
            }
        }

        return resourceItems.get(0);
    }

    private Material resolveResourceMaterial(Animals animal, String resourceItem) {
        if (animal instanceof Sheep sheep && isWoolResource(resourceItem)) {
            return getSheepWoolMaterial(sheep);
        }

        return getMaterialSafely(resourceItem, Material.STONE);
    }

    private ItemStack createConfiguredResourceItem(Animals animal, String resourceItem, int amount) {
        if (resourceItem != null && resourceItem.toLowerCase(Locale.ROOT).startsWith("mmoitems:")) {
            // Format "mmoitems:TYPE:ID". The split limit of 3 lets the ID itself contain colons.
            // If the item cannot be built, the entry is resolved as a material instead.
            String[] parts = resourceItem.split(":", 3);
            if (parts.length == 3 && this.compatibility != null && this.compatibility.isMMOItemsEnabled()) {
                ItemStack mmoItem = this.compatibility.createMMOItem(parts[1], parts[2], amount);
                if (mmoItem != null) {
                    return mmoItem;
                }
            }
        }

        // Unknown material names become STONE.
        Material resourceType = resolveResourceMaterial(animal, resourceItem);
        return new ItemStack(resourceType, amount);
    }

    private boolean isWoolResource(String resourceItem) {
        if (resourceItem == null || resourceItem.isBlank()) {
            return false;
        }

        String normalizedName = resourceItem.trim().toUpperCase(Locale.ROOT);
        if (normalizedName.startsWith("MINECRAFT:")) {
            normalizedName = normalizedName.substring("MINECRAFT:".length());
        }

        // Accepts "WOOL", any "*_WOOL" name and the "minecraft:" form.
        return "WOOL".equals(normalizedName) || normalizedName.endsWith("_WOOL");
    }

    private Material getSheepWoolMaterial(Sheep sheep) {
        // Dye colour name plus "_WOOL", for example LIGHT_BLUE_WOOL. A failure gives white wool.
        String woolMaterialName = sheep.getColor().name() + "_WOOL";
        return getMaterialSafely(woolMaterialName, Material.WHITE_WOOL);
    }

    private boolean startBondSyncCollection(Player player, Animals animal, UUID animalId, AnimalData data,
            ItemStack resource) {
        // Returns true when the collection was handled here, either started or refused because of
        // a busy session. Returns false only when bond sync is off, and the caller then pays out
        // at once.
        if (!this.bondSyncEnabled || resource == null) {
            return false;
        }

        UUID playerId = player.getUniqueId();
        if (this.activeBondSyncPlayers.containsKey(playerId)) {
            player.sendMessage(getMessage(player, "bond_sync_already_active"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
            this.totalSoundsPlayed++;
            return true;
        }

        // The add fails if another session already uses this animal.
        if (!this.activeBondSyncAnimals.add(animalId)) {
            player.sendMessage(getMessage(player, "bond_sync_busy").replace("{animal}", getAnimalDisplayName(animal)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
            this.totalSoundsPlayed++;
            return true;
        }

        int barLength = Math.max(5, this.bondSyncBarLength);
        // The sweet spot is 1 to barLength-1 cells, and it starts anywhere it fits. Length 15 and
        // size 3 give a start between 0 and 12, with the end at start + 2.
        int sweetSpotSize = Math.min(Math.max(1, this.bondSyncSweetSpotSize), barLength - 1);
        int maxStart = Math.max(0, barLength - sweetSpotSize);
        int sweetSpotStart = ThreadLocalRandom.current().nextInt(maxStart + 1);
        BondSyncSession session = new BondSyncSession(
                playerId,
                animalId,
                data,
                resource.clone(),
                barLength,
                sweetSpotStart,
                sweetSpotStart + sweetSpotSize - 1);
        // Registered before the timer starts, so a sneak straight away already finds the session.
        this.activeBondSyncPlayers.put(playerId, session);

        if (this.bondSyncCloseInventory) {
            player.closeInventory();
        }

        player.sendMessage(getMessage(player, "bond_sync_start").replace("{animal}", getAnimalDisplayName(animal)));
        player.sendMessage(getMessage(player, "bond_sync_hint"));
        player.sendTitle(
                getMessage(player, "bond_sync_title"),
                getMessage(player, "bond_sync_subtitle").replace("{animal}", getAnimalDisplayName(animal)),
                5,
                Math.max(20, this.bondSyncDurationTicks),
                10);
        player.playSound(animal.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.7f, 1.25f);
        this.totalSoundsPlayed++;
        sendBondSyncActionBar(player, animal, session);

        // The timer runs on the server thread, the same thread as the sneak handler that can
        // resolve the session early.
        session.task = new BukkitRunnable() {
            @Override
            public void run() {
                tickBondSyncSession(session);
            }
        }.runTaskTimer(this, this.bondSyncUpdateIntervalTicks, this.bondSyncUpdateIntervalTicks);

        return true;
    }

    private void tickBondSyncSession(BondSyncSession session) {
        if (session == null || session.resolved) {
            return;
        }

        Player player = Bukkit.getPlayer(session.playerId);
        Entity entity = Bukkit.getEntity(session.animalId);
        // If the player or animal has gone, the session is dropped without payout.
        if (player == null || !player.isOnline() || !(entity instanceof Animals animal) || !animal.isValid()) {
            cancelBondSyncSession(session);
            return;
        }

        session.elapsedTicks += this.bondSyncUpdateIntervalTicks;
        sendBondSyncActionBar(player, animal, session);
        playBondSyncAmbientEffects(animal, session);

        // Time running out counts as a miss but still pays the base resource. The cursor is not
        // moved on the final tick.
        if (session.elapsedTicks >= this.bondSyncDurationTicks) {
            resolveBondSyncSession(session, false, true);
            return;
        }

        advanceBondSyncCursor(session);
    }

    private void advanceBondSyncCursor(BondSyncSession session) {
        // The cursor bounces between the ends. With length 5 it moves 0,1,2,3,4,3,2,...
        int nextCursor = session.cursor + session.direction;
        if (nextCursor >= session.barLength || nextCursor < 0) {
            session.direction *= -1;
            nextCursor = session.cursor + session.direction;
        }

        session.cursor = Math.max(0, Math.min(session.barLength - 1, nextCursor));
    }

    private void resolveBondSyncSession(BondSyncSession session, boolean success, boolean timedOut) {
        // The resolved flag makes sure a sneak and the timer cannot both pay out.
        if (session == null || session.resolved) {
            return;
        }

        session.resolved = true;
        if (session.task != null) {
            session.task.cancel();
        }

        this.activeBondSyncPlayers.remove(session.playerId);
        this.activeBondSyncAnimals.remove(session.animalId);

        Player player = Bukkit.getPlayer(session.playerId);
        Entity entity = Bukkit.getEntity(session.animalId);
        // If either side has gone, nothing is paid and the stored count is kept.
        if (player == null || !player.isOnline() || !(entity instanceof Animals animal) || !animal.isValid()) {
            return;
        }

        int bonusItems = 0;
        int bondBonus = 0;
        // Base payout is the cloned resource. Success adds bonus items and bond, with bond capped
        // at 100.
        ItemStack payout = session.baseResource.clone();

        if (success) {
            bonusItems = getBondSyncBonusItems(session.data);
            payout.setAmount(Math.max(1, payout.getAmount() + bonusItems));

            bondBonus = Math.max(0, this.bondSyncSuccessBondBonus);
            if (bondBonus > 0) {
                session.data.setBondLevel(Math.min(100, session.data.getBondLevel() + bondBonus));
            }
        }

        giveCollectedResource(player, animal, payout);
        // The stored count resets after any payout, hit or miss.
        session.data.setResourceCount(0);
        updateHungerDisplay(animal, session.data);
        saveAnimalData(session.animalId);
        if (miniTaskManager != null) {
            miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.COLLECT_RESOURCES,
                    animal.getType(), Math.max(1.0, payout.getAmount()));
        }

        sendActionBar(player, " ");
        if (success) {
            player.sendMessage(getMessage(player, "bond_sync_success")
                    .replace("{bonus_amount}", String.valueOf(Math.max(0, bonusItems)))
                    .replace("{item}", formatMaterialName(session.baseResource.getType()))
                    .replace("{bond_bonus}", String.valueOf(Math.max(0, bondBonus))));
            playBondSyncSuccessEffects(animal);
        } else {
            player.sendMessage(getMessage(player, timedOut ? "bond_sync_timeout" : "bond_sync_fail")
                    .replace("{animal}", getAnimalDisplayName(animal)));
            playBondSyncMissEffects(animal, timedOut);
        }
    }

    private void cancelBondSyncSession(BondSyncSession session) {
        // Cancelling pays nothing and leaves the stored count as it was. Only the action bar is
        // cleared.
        if (session == null || session.resolved) {
            return;
        }

        session.resolved = true;
        if (session.task != null) {
            session.task.cancel();
        }
        this.activeBondSyncPlayers.remove(session.playerId);
        this.activeBondSyncAnimals.remove(session.animalId);

        Player player = Bukkit.getPlayer(session.playerId);
        if (player != null && player.isOnline()) {
            sendActionBar(player, " ");
        }
    }

    private void clearBondSyncSessions() {
        // Copied first, because cancelling removes entries from the map being walked.
        for (BondSyncSession session : new ArrayList<>(this.activeBondSyncPlayers.values())) {
            cancelBondSyncSession(session);
        }
        this.activeBondSyncPlayers.clear();
        this.activeBondSyncAnimals.clear();
    }

    private int getBondSyncBonusItems(AnimalData data) {
        if (data != null && data.getBondLevel() >= this.resBonusAmountBond) {
            return Math.max(0, this.bondSyncLegendaryBonusItems);
        }

        return Math.max(0, this.bondSyncSuccessBonusItems);
    }

    private void sendBondSyncActionBar(Player player, Animals animal, BondSyncSession session) {
        // Built from the raw template, so the hex-coloured bar and the message are colourized
        // together. Seconds left are remaining ticks / 20: 40 - 10 = 30 ticks shows 1.5.
        String rawMessage = getMessageTemplate(player, "bond_sync_actionbar")
                .replace("{animal}", getAnimalDisplayName(animal))
                .replace("{bar}", buildBondSyncBar(session))
                .replace("{time}", String.format(Locale.US, "%.1f",
                        Math.max(0.0, (this.bondSyncDurationTicks - session.elapsedTicks) / 20.0)));
        sendActionBar(player, ColorUtils.colorize(rawMessage));
    }

    private String buildBondSyncBar(BondSyncSession session) {
        StringBuilder bar = new StringBuilder("&#808080[");
        for (int i = 0; i < session.barLength; i++) {
            // The cursor is gold inside the sweet spot and red outside. The sweet spot shows as
            // '=' elsewhere.
            if (i == session.cursor) {
                bar.append(session.isInSweetSpot() ? "&#FFD700O" : "&#F08080O");
            } else if (i >= session.sweetSpotStart && i <= session.sweetSpotEnd) {
                bar.append("&#98FB98=");
            } else {
                bar.append("&#555555-");
            }
        }
        bar.append("&#808080]");
        return bar.toString();
    }

    private void sendActionBar(Player player, String message) {
        if (player == null || !player.isOnline()) {
            return;
        }

        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(message));
    }

    private void giveCollectedResource(Player player, Animals animal, ItemStack resource) {
        // What does not fit in the inventory drops at the animal.
        HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(resource);
        for (ItemStack item : overflow.values()) {
            animal.getWorld().dropItemNaturally(animal.getLocation(), item);
        }

        String itemName = resource.hasItemMeta() && resource.getItemMeta() != null
                && resource.getItemMeta().hasDisplayName()
                        ? resource.getItemMeta().getDisplayName()
                        : formatMaterialName(resource.getType());

        player.sendMessage(getMessage(player, "resources_collected")
                .replace("{amount}", String.valueOf(resource.getAmount()))
                .replace("{item}", itemName));

        player.playSound(animal.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1.0f, 1.0f);
        this.totalSoundsPlayed++;

        if (this.enableParticles && this.guiBondParticlesEnabled) {
            animal.getWorld().spawnParticle(Particle.VILLAGER_HAPPY,
                    animal.getLocation().add(0, 1, 0),
                    10, 0.3, 0.3, 0.3, 0);
            this.totalParticlesSpawned++;
        }
    }

    private String formatMaterialName(Material material) {
        return material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private String formatResourceLimit(int limit) {
        return limit <= 0 ? getMessage(null, "unlimited") : String.valueOf(limit);
    }

    private String formatResourceSpace(int remaining) {
        // Integer.MAX_VALUE is the unlimited marker from getRemainingResourceCapacity.
        return remaining == Integer.MAX_VALUE ? getMessage(null, "unlimited") : String.valueOf(Math.max(0, remaining));
    }

    private void playBondSyncAmbientEffects(Animals animal, BondSyncSession session) {
        if (this.enableParticles) {
            Location center = animal.getLocation().clone().add(0, 1.1, 0);
            // Two dust points orbit opposite each other, advancing 0.25 radians per elapsed tick.
            double angle = session.elapsedTicks * 0.25;
            spawnBondSyncDust(animal.getWorld(),
                    center.clone().add(Math.cos(angle) * 0.65, 0.18, Math.sin(angle) * 0.65),
                    getBondSyncPrimaryColor(animal), 1.1f);
            spawnBondSyncDust(animal.getWorld(),
                    center.clone().add(Math.cos(angle + Math.PI) * 0.65, 0.18, Math.sin(angle + Math.PI) * 0.65),
                    getBondSyncSecondaryColor(animal), 1.0f);
            this.totalParticlesSpawned += 2;
        }

        // A chime every max(4, 2 x interval) elapsed ticks. With interval 3 the period is 6, and
        // since elapsed runs 3, 6, 9, 12 it plays at 6 and 12. The pitch rises from 0.8 as the
        // cursor moves right.
        if (session.elapsedTicks % Math.max(4, this.bondSyncUpdateIntervalTicks * 2) == 0) {
            float pitch = 0.8f + (session.cursor / (float) Math.max(1, session.barLength));
            animal.getWorld().playSound(animal.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.35f, pitch);
            this.totalSoundsPlayed++;
        }
    }

    private void playBondSyncSuccessEffects(Animals animal) {
        World world = animal.getWorld();
        Location center = animal.getLocation().clone().add(0, 1.1, 0);

        if (this.enableParticles) {
            spawnBondSyncRing(world, center, getBondSyncPrimaryColor(animal), 0.7, 12);
            spawnBondSyncRing(world, center.clone().add(0, 0.25, 0), getBondSyncSecondaryColor(animal), 1.0, 16);
            world.spawnParticle(Particle.HEART, center.clone().add(0, 0.25, 0), 10, 0.3, 0.3, 0.3, 0);
            world.spawnParticle(Particle.END_ROD, center, 18, 0.35, 0.35, 0.35, 0.02);
            // 12 + 16 ring dust, 10 hearts and 18 end-rod particles make 56.
            this.totalParticlesSpawned += 56;
        }

        world.playSound(animal.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.9f, 1.2f);
        world.playSound(animal.getLocation(), Sound.BLOCK_AMETHYST_CLUSTER_BREAK, 0.8f, 1.6f);
        this.totalSoundsPlayed += 2;
    }

    private void playBondSyncMissEffects(Animals animal, boolean timedOut) {
        animal.getWorld().playSound(animal.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.75f,
                timedOut ? 0.6f : 0.8f);
        this.totalSoundsPlayed++;

        if (this.enableParticles) {
            animal.getWorld().spawnParticle(Particle.SMOKE_NORMAL, animal.getLocation().add(0, 1, 0),
                    8, 0.25, 0.25, 0.25, 0.01);
            this.totalParticlesSpawned++;
        }
    }

    private void spawnBondSyncRing(World world, Location center, Color color, double radius, int points) {
        for (int i = 0; i < points; i++) {
            // Points spaced evenly around the circle: 12 points are 30 degrees apart.
            double angle = (Math.PI * 2 * i) / points;
            Location point = center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            spawnBondSyncDust(world, point, color, 1.2f);
        }
    }

    private void spawnBondSyncDust(World world, Location location, Color color, float size) {
        Particle.DustOptions options = new Particle.DustOptions(color, size);
        world.spawnParticle(Particle.REDSTONE, location, 1, 0, 0, 0, 0, options);
    }

    private Color getBondSyncPrimaryColor(Animals animal) {
        if (animal instanceof Sheep sheep && sheep.getColor() != null && sheep.getColor().getColor() != null) {
            return sheep.getColor().getColor();
        }

        return switch (animal.getType()) {
            case PIG -> Color.fromRGB(255, 182, 193);
            case COW -> Color.fromRGB(139, 94, 60);
            case CHICKEN -> Color.fromRGB(255, 244, 214);
            case WOLF -> Color.fromRGB(180, 190, 205);
            case HORSE -> Color.fromRGB(124, 78, 52);
            case RABBIT -> Color.fromRGB(190, 170, 145);
            case LLAMA -> Color.fromRGB(215, 196, 158);
            case CAT -> Color.fromRGB(245, 214, 110);
            case BEE -> Color.fromRGB(255, 208, 64);
            case GOAT -> Color.fromRGB(228, 228, 228);
            default -> Color.fromRGB(135, 206, 235);
        };
    }

    private Color getBondSyncSecondaryColor(Animals animal) {
        return switch (animal.getType()) {
            case PIG -> Color.fromRGB(255, 240, 245);
            case COW, HORSE, LLAMA -> Color.fromRGB(255, 224, 178);
            case CHICKEN -> Color.fromRGB(255, 215, 0);
            case WOLF, CAT -> Color.fromRGB(173, 216, 230);
            case BEE -> Color.fromRGB(255, 255, 153);
            case GOAT -> Color.fromRGB(200, 255, 255);
            default -> Color.fromRGB(255, 255, 255);
        };
    }

    // ===== PRODUCTION CHANCE (CONFIGURABLE) =====
    private double getProductionChance(Animals animal, AnimalData data) {
        // The bond tier picks a base chance. Each tier can be overridden per animal under
        // animals.<type>.production_chances. An active herd multiplies it and the result is
        // clamped to 0..1. Bond 80 with the defaults gives 0.10, and herd tier 2 (0.22) raises it
        // to 0.122.
        int bond = data.getBondLevel();
        String type = getAnimalTypeKey(animal);
        String sect = "animals." + type + ".production_chances.";

        double chanceLvl1 = clampChance(config.getDouble(sect + "level_1", resChanceLvl1));
        double chanceLvl2 = clampChance(config.getDouble(sect + "level_2", resChanceLvl2));
        double chanceLvl3 = clampChance(config.getDouble(sect + "level_3", resChanceLvl3));

        double base = 0.0;
        if (bond >= resBonusAmountBond)
            base = chanceLvl3;
        else if (bond >= resRareItemBond)
            base = chanceLvl2;
        else if (bond >= resMinBondToProduce)
            base = chanceLvl1;
        // Below the production threshold the chance is 0, with no herd boost.
        if (base <= 0.0) {
            return 0.0;
        }

        HerdSnapshot herdSnapshot = getHerdSnapshot(animal);
        if (herdSnapshot.isActive() && herdSnapshot.productionBonus > 0.0) {
            base *= (1.0 + herdSnapshot.productionBonus);
        }

        return clampChance(base);
    }

    private double clampChance(double chance) {
        // NaN and infinity count as 0 here, unlike config loading, which uses the default.
        if (Double.isNaN(chance) || Double.isInfinite(chance)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, chance));
    }

    // ===== HELPER METHODS =====
    private void notifyNearbyPlayers(Animals animal, String messageKey) {
        // A 10-block box. Each player found also triggers one more smoke puff at the animal.
        for (Entity entity : animal.getNearbyEntities(NOTIFICATION_RADIUS, NOTIFICATION_RADIUS, NOTIFICATION_RADIUS)) {
            if (entity instanceof Player pl) {
                pl.sendMessage(getMessage(pl, messageKey)
                        .replace("{animal}", getAnimalDisplayName(animal)));
                pl.playSound(animal.getLocation(), Sound.ENTITY_VILLAGER_DEATH, 1.0F, 1.0F);
                if (enableParticles) {
                    animal.getWorld().spawnParticle(Particle.SMOKE_NORMAL,
                            animal.getLocation().add(0, 1, 0), 10, 0.3, 0.3, 0.3, 0);
                }
            }
        }
    }

    private void sendKillMessage(Player p, KillResult result) {
        String key;
        switch (result) {
            case SUCCESS:
                key = "animal_killed";
                break;
            case WRONG_TOOL:
                key = "animal_killed_wrong_tool";
                break;
            case LEVEL_TOO_LOW:
                key = "kill_level_required";
                break;
            default:
                throw new IllegalArgumentException("Unsupported kill result: " + result);
        }

        // Only the level message has a placeholder to fill.
        if (result == KillResult.LEVEL_TOO_LOW) {
            p.sendMessage(getMessage(p, key)
                    .replace("{level}", String.valueOf(killRequiredLevel)));
        } else {
            p.sendMessage(getMessage(p, key));
        }
    }

    // ===== Animal name checks =====
    private boolean isAcceptableAnimalName(String text) {
        // Letters and digits of any script are accepted.
        return text.matches("^[\\p{L}\\p{N} _\\-!.]+$");
    }

    private boolean isValidName(String text) {
        // Only Latin and Cyrillic letters, digits and a few symbols.
        return text.matches("^[a-zA-Zа-яА-Я0-9 _\\-!.]+$");
    }

    public boolean isPremiumAnimalHomeEnabled() {
        // Always false in this class. The genetics and home features check it before use.
        return false;
    }

    boolean isProtocolInteractFallbackEnabled() {
        return protocolInteractFallbackEnabled;
    }

    int getHerdTierFor(Animals animal) {
        return getHerdSnapshot(animal).tier;
    }

    int getHerdTotalFor(Animals animal) {
        return getHerdSnapshot(animal).totalAnimals;
    }

    int getHerdEligibleFor(Animals animal) {
        return getHerdSnapshot(animal).eligibleAnimals;
    }

    String getHerdStatusFor(Animals animal) {
        return getHerdStatusText(getHerdSnapshot(animal));
    }

    long getHerdPulseCooldownFor(Player player, Animals animal) {
        if (player == null || animal == null) {
            return 0L;
        }
        return getHerdPulseCooldownSeconds(player.getUniqueId(), animal.getUniqueId());
    }

    public Animals getAnimalFromMetadataPublic(Player p) {
        return getAnimalFromMetadata(p);
    }

    void handleProtocolAnimalInteract(Player p, Animals animal) {
        // ProtocolLib path. It applies the same world, ignore and support checks as the normal
        // click, but only for sneaking players, and it always opens the menu. The menu itself
        // creates the data if needed.
        if (p == null || animal == null || !p.isOnline() || !animal.isValid()) {
            return;
        }
        if (!p.isSneaking()) {
            return;
        }
        if (!isWorldEnabled(animal.getWorld()) || isEntityTypeIgnored(animal.getType())) {
            return;
        }
        if (compatibility == null || !compatibility.isSupportedEntity(animal)) {
            return;
        }

        // Mark the animal as interacted and remember it for the player.
        interactedAnimals.add(animal.getUniqueId());
        setLastAnimalMetadata(p, animal);
        openEnhancedAnimalGUI(p, animal);
    }

    public void saveAnimalHomeDataPublic(UUID animalId) {
        saveAnimalData(animalId);
    }

    public AnimalHomeManager getAnimalHomeManager() {
        return animalHomeManager;
    }

    // ===== PROFILING COMMANDS =====
    private void handleResourceCheckCommand(CommandSender sender) {
        // The first call, or a call after a reset within the same millisecond, only starts the
        // window. Later calls print rates over the time since then and start a new window.
        long now = System.currentTimeMillis();
        double seconds = (now - lastResourceCheck) / 1000.0;

        if (lastResourceCheck == 0 || seconds <= 0) {
            sender.sendMessage(ColorUtils
                    .colorize("&6[EvnoRio] &eStarting resource monitoring..."));
            resetResourceStats();
            return;
        }

        double ticksPerSecond = totalTicksProcessed / seconds;
        // Average animals per hunger run, the only timer that counts runs.
        double animalsPerTick = totalTicksProcessed > 0
                ? (double) totalAnimalsProcessed / totalTicksProcessed
                : 0.0;
        double savesPerSecond = totalDataSaves / seconds;
        double guiPerSecond = totalGUIOpens / seconds;

        sender.sendMessage(ColorUtils
                .colorize("&6=== EvnoRio Resource Usage (Interval: "
                        + String.format("%.2f", seconds) + "s) ==="));
        sender.sendMessage(ColorUtils
                .colorize("&bActive Animals in Cache: &f" + animalDataCache.size()));
        sender.sendMessage(ColorUtils
                .colorize("&bTotal Tick Tasks: &f" + totalTicksProcessed));
        sender.sendMessage(ColorUtils
                .colorize("&bTotal Animals Processed (in ticks): &f" + totalAnimalsProcessed));
        sender.sendMessage(ColorUtils
                .colorize("&bTotal Data Saves (to memory): &f" + totalDataSaves));
        sender.sendMessage(ColorUtils
                .colorize("&bTotal GUI Opens: &f" + totalGUIOpens));
        sender.sendMessage(ColorUtils.colorize("&6--- Averages per second ---"));
        sender.sendMessage(ColorUtils
                .colorize("&eTick Tasks / sec: &f" + String.format("%.2f", ticksPerSecond)));
        sender.sendMessage(ColorUtils
                .colorize("&eData Saves / sec: &f" + String.format("%.2f", savesPerSecond)));
        sender.sendMessage(ColorUtils
                .colorize("&eGUI Opens / sec: &f" + String.format("%.2f", guiPerSecond)));
        sender.sendMessage(ColorUtils.colorize("&6--- Averages per tick task ---"));
        sender.sendMessage(ColorUtils
                .colorize("&eAnimals Processed / tick: &f" + String.format("%.2f", animalsPerTick)));

        resetResourceStats();
    }

    private void handleLimitsCommand(Player p) {
        UUID playerId = p.getUniqueId();
        // Prunes UUIDs that no longer resolve, as a side effect.
        List<Animals> trackedAnimals = getTrackedAnimalsForPlayer(playerId);
        Map<EntityType, Integer> counts = buildAnimalCountsByType(trackedAnimals);

        p.sendMessage(ColorUtils.colorize("&6=== Your Animal Limits ==="));
        p.sendMessage(ColorUtils.colorize("&bTotal Animals: &f" + trackedAnimals.size() + "/" + (maxAnimalsPerPlayer > 0 ? maxAnimalsPerPlayer : "unlimited")));

        if (!counts.isEmpty()) {
            p.sendMessage(ColorUtils.colorize("&6--- Animals by Type ---"));
            for (Map.Entry<EntityType, Integer> entry : counts.entrySet()) {
                EntityType type = entry.getKey();
                int count = entry.getValue();
                // Types without a configured cap show as unlimited.
                int limit = maxAnimalsPerType.getOrDefault(type, 0);
                String limitStr = limit > 0 ? String.valueOf(limit) : "unlimited";
                p.sendMessage(ColorUtils.colorize("&b" + type.name() + ": &f" + count + "/" + limitStr));
            }
        }

        if (!maxAnimalsPerType.isEmpty()) {
            p.sendMessage(ColorUtils.colorize("&6--- Type Limits ---"));
            for (Map.Entry<EntityType, Integer> entry : maxAnimalsPerType.entrySet()) {
                p.sendMessage(ColorUtils.colorize("&b" + entry.getKey().name() + ": &f" + entry.getValue()));
            }
        }
    }

    private void handleStatsCommand(Player p, String[] params) {
        // params are the /stats arguments, so params[0] is the sub-command. No argument means
        // "stats", and an unknown one prints usage.
        String subcommand = params.length == 0 ? "stats" : params[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "stats":
                sendStatsSummary(p);
                return;
            case "achievements":
                sendAchievementsSummary(p);
                return;
            case "top":
                sendTopCaretakers(p);
                return;
            default:
                break;
        }

        p.sendMessage(ColorUtils.colorize("&6=== EvnoRio Stats ==="));
        p.sendMessage(ColorUtils.colorize("&e/stats stats &7- View your care summary"));
        p.sendMessage(ColorUtils.colorize("&e/stats achievements &7- View unlocked achievements"));
        p.sendMessage(ColorUtils.colorize("&e/stats top &7- View the online caretakers leaderboard"));
    }

    private void sendStatsSummary(Player p) {
        UUID playerId = p.getUniqueId();
        List<Animals> trackedAnimals = getTrackedAnimalsForPlayer(playerId);
        Map<EntityType, Integer> counts = buildAnimalCountsByType(trackedAnimals);

        int hungry = 0;
        int starving = 0;
        int ready = 0;
        int totalBond = 0;
        int totalLevel = 0;

        for (Animals animal : trackedAnimals) {
            AnimalData data = getAnimalData(animal.getUniqueId());
            if (data == null) {
                continue;
            }
            totalBond += data.getBondLevel();
            totalLevel += data.getLevel();

            CareState careState = getCareState(data);
            if (careState == CareState.STARVING) {
                starving++;
            } else if (careState == CareState.HUNGRY) {
                hungry++;
            } else if (careState == CareState.READY || careState == CareState.HAPPY) {
                ready++;
            }
        }

        double averageBond = trackedAnimals.isEmpty() ? 0.0 : (double) totalBond / trackedAnimals.size();
        double averageLevel = trackedAnimals.isEmpty() ? 0.0 : (double) totalLevel / trackedAnimals.size();

        p.sendMessage(ColorUtils.colorize("&6=== Your Animal Stats ==="));
        p.sendMessage(ColorUtils.colorize("&bTracked Animals: &f" + trackedAnimals.size()));
        p.sendMessage(ColorUtils.colorize("&bAverage Bond: &f" + String.format(Locale.US, "%.1f%%", averageBond)));
        p.sendMessage(ColorUtils.colorize("&bAverage Level: &f" + String.format(Locale.US, "%.1f", averageLevel)));
        p.sendMessage(ColorUtils.colorize("&bCare Status: &fHungry=" + hungry + " &7| &cStarving=" + starving + " &7| &aReady=" + ready));
        p.sendMessage(ColorUtils.colorize("&bUnlocked Achievements: &f" + QuestManager.getCompletedQuestsCount(playerId)));

        if (counts.isEmpty()) {
            p.sendMessage(ColorUtils.colorize("&7You do not have any bonded animals yet."));
            return;
        }

        p.sendMessage(ColorUtils.colorize("&6--- Animals by Type ---"));
        counts.entrySet().stream()
                .sorted(Map.Entry.<EntityType, Integer>comparingByValue().reversed()
                        .thenComparing(entry -> entry.getKey().name()))
                .forEach(entry -> p.sendMessage(ColorUtils.colorize("&b" + getAnimalTypeDisplayName(entry.getKey()) + ": &f" + entry.getValue())));
    }

    private void sendAchievementsSummary(Player p) {
        Set<QuestManager.QuestType> completedQuests = QuestManager.getCompletedQuests(p.getUniqueId());
        p.sendMessage(ColorUtils.colorize("&6=== Your Achievements ==="));
        p.sendMessage(ColorUtils.colorize("&bUnlocked: &f" + completedQuests.size() + "/" + QuestManager.QuestType.values().length));

        if (completedQuests.isEmpty()) {
            p.sendMessage(ColorUtils.colorize("&7No achievements unlocked yet. Keep feeding and leveling your animals."));
            return;
        }

        completedQuests.stream()
                .sorted(Comparator.comparing(Enum::name))
                .forEach(questType -> p.sendMessage(ColorUtils.colorize("&a- &f" + prettifyQuestType(questType) + " &7(" + questType.getDescription() + ")")));
    }

    private void sendTopCaretakers(Player p) {
        // Online players only, sorted by animal count, then by name ignoring case. This prunes
        // each listed player's stale animals.
        List<Map.Entry<String, Integer>> topPlayers = Bukkit.getOnlinePlayers().stream()
                .map(player -> Map.entry(player.getName(), getTrackedAnimalsForPlayer(player.getUniqueId()).size()))
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry::getKey, String.CASE_INSENSITIVE_ORDER))
                .limit(STATS_LEADERBOARD_LIMIT)
                .toList();

        p.sendMessage(ColorUtils.colorize("&6=== Online Caretakers Leaderboard ==="));
        if (topPlayers.isEmpty() || topPlayers.stream().allMatch(entry -> entry.getValue() == 0)) {
            p.sendMessage(ColorUtils.colorize("&7No ranked caretakers yet."));
            return;
        }

        for (int i = 0; i < topPlayers.size(); i++) {
            Map.Entry<String, Integer> entry = topPlayers.get(i);
            p.sendMessage(ColorUtils.colorize("&e#" + (i + 1) + " &f" + entry.getKey() + " &7- &b" + entry.getValue() + " animals"));
        }
    }

    private List<Animals> getTrackedAnimalsForPlayer(UUID playerId) {
        // Creates an empty set for unknown players, then removes every UUID that no longer
        // resolves to a valid animal.
        Set<UUID> animalIds = playerAnimals.computeIfAbsent(playerId, key -> ConcurrentHashMap.newKeySet());
        List<Animals> animals = new ArrayList<>();
        List<UUID> staleIds = new ArrayList<>();

        for (UUID animalId : animalIds) {
            Entity entity = Bukkit.getEntity(animalId);
            if (entity instanceof Animals animal && animal.isValid()) {
                animals.add(animal);
            } else {
                staleIds.add(animalId);
            }
        }

        if (!staleIds.isEmpty()) {
            animalIds.removeAll(staleIds);
        }

        return animals;
    }

    private Map<EntityType, Integer> buildAnimalCountsByType(List<Animals> animals) {
        Map<EntityType, Integer> counts = new HashMap<>();
        for (Animals animal : animals) {
            counts.merge(animal.getType(), 1, Integer::sum);
        }
        return counts;
    }

    private String prettifyQuestType(QuestManager.QuestType questType) {
        // FIRST_BOND becomes "First Bond".
        String[] parts = questType.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder label = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (label.length() > 0) {
                label.append(' ');
            }
            label.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return label.toString();
    }

    private void resetResourceStats() {
        totalTicksProcessed = 0;
        totalAnimalsProcessed = 0;
        totalDataSaves = 0;
        totalGUIOpens = 0;
        totalFeedingActions = 0;
        totalKillActions = 0;
        totalUpgradeActions = 0;
        totalCollectActions = 0;
        totalBondDecays = 0;
        totalAnimalDeaths = 0;
        totalAnimalBirths = 0;
        totalParticlesSpawned = 0;
        totalSoundsPlayed = 0;
        // Starts the next measuring window.
        lastResourceCheck = System.currentTimeMillis();
    }

    private ItemStack createSecondPageItem(SecondPageItemConfig config, Animals animal, AnimalData data, Player p) {
        List<String> lore = buildSecondPageLore(config.lore, animal, data, p);
        String name = processSecondPagePlaceholders(config.display, animal, data, p);

        Material material = config.material != null ? config.material : Material.STONE;
        return MenuItemFactory.create(material, config.customModelData, name, lore, false);
    }

    private List<String> buildSecondPageLore(List<String> lore, Animals animal, AnimalData data, Player p) {
        List<String> result = new ArrayList<>();
        for (String line : lore) {
            String processed = processSecondPagePlaceholders(line, animal, data, p);
            result.add(ColorUtils.colorize(processed));
        }
        return result;
    }

    private String processSecondPagePlaceholders(String text, Animals animal, AnimalData data, Player viewer) {
        if (text == null) {
            return "";
        }

        // The built-in comfort values are used only when PluginSettings is missing.
        PluginSettings.ComfortSettings comfort = pluginSettings != null
                ? pluginSettings.comfort()
                : new PluginSettings.ComfortSettings(true, 60, 2, 1, 0.12, 40);
        // Without a viewer the cooldowns read as 0, that is ready.
        long comfortSeconds = viewer != null
                ? getComfortCooldownSeconds(viewer.getUniqueId(), animal.getUniqueId())
                : 0L;

        HerdSnapshot herdSnapshot = getHerdSnapshot(animal);
        long herdCooldownSeconds = viewer != null
                ? getHerdPulseCooldownSeconds(viewer.getUniqueId(), animal.getUniqueId())
                : 0L;
        String comfortStatus = comfortSeconds > 0
                ? "Cooling down (" + comfortSeconds + "s)"
                : "Ready";
        String herdStatus = getHerdStatusText(herdSnapshot);

        String processed = text
                .replace("{comfort_status}", comfortStatus)
                .replace("{comfort_seconds}", String.valueOf(comfortSeconds))
                .replace("{comfort_bond_gain}", String.valueOf(Math.max(0, comfort.bondGain())))
                .replace("{comfort_hunger_gain}", String.valueOf(Math.max(0, comfort.hungerBoost())))
                .replace("{comfort_resource_chance}", String.format(Locale.US, "%.0f%%", comfort.bonusResourceChance() * 100D))
                .replace("{herd_status}", herdStatus)
                .replace("{herd_tier}", String.valueOf(herdSnapshot.tier))
                .replace("{herd_total}", String.valueOf(herdSnapshot.totalAnimals))
                .replace("{herd_eligible}", String.valueOf(herdSnapshot.eligibleAnimals))
                .replace("{herd_bonus}", String.format(Locale.US, "%.0f%%", herdSnapshot.productionBonus * 100D))
                .replace(
                        "{herd_pulse_status}",
                        herdCooldownSeconds > 0 ? "Cooling down (" + herdCooldownSeconds + "s)" : "Ready")
                .replace("{herd_pulse_seconds}", String.valueOf(herdCooldownSeconds));

        // Page-2 placeholders first, then the animal placeholders, then PlaceholderAPI for the
        // viewer.
        return applyViewerPlaceholders(viewer, processEnhancedPlaceholders(processed, animal, data));
    }

    private ItemStack createBondBonusesItem(EvnoRio.SecondPageItemConfig config, Animals animal, AnimalData data) {
        List<String> lore = config.lore.stream()
                .map(line -> processEnhancedPlaceholders(line, animal, data))
                .map(ColorUtils::colorize)
                .collect(Collectors.toList());

        return MenuItemFactory.create(
                config.material != null ? config.material : Material.DIAMOND,
                config.customModelData,
                processEnhancedPlaceholders(config.display, animal, data),
                lore,
                false);
    }

    private Map<String, Integer> getSecondPageSlots(String layoutType) {
        switch (layoutType.toLowerCase()) {
            case "small": return secondPageSlotsSmall;
            case "medium": return secondPageSlotsMedium;
            case "large": return secondPageSlotsLarge;
            // Unknown layouts get no slots, so no second-page button matches a click.
            default: return new HashMap<>();
        }
    }

    private void handleSecondPageClick(Player player, Animals animal, int slot, ItemStack clickedItem) {
        // The layout comes from getGUISize, as when the page was built. Checks run in a fixed
        // order and the first matching slot wins, so two buttons sharing a slot act as the earlier
        // one.
        int guiSize = getGUISize(animal);
        String layoutType = getGUILayoutType(guiSize);
        Map<String, Integer> slots = getSecondPageSlots(layoutType);
        AnimalData data = getOrCreateAnimalData(animal.getUniqueId());

        int backButtonSlot = slots.getOrDefault("back_button", -1);
        if (slot == backButtonSlot) {
            player.playSound(player.getLocation(), Sound.BLOCK_CHEST_CLOSE, 0.3f, 1.2f);
            openEnhancedAnimalGUI(player, animal);
            return;
        }

        int animalHomeSlot = slots.getOrDefault("animal_home", -1);
        if (slot == animalHomeSlot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
            // Without the premium home feature the player only gets the upgrade notice.
            if (animalHomeManager != null && animalHomeManager.isPremiumEnabled()) {
                animalHomeManager.openHomeGUI(player, animal);
            } else {
                player.sendMessage(getMessage(player, "animal_home_gui_premium_locked"));
                player.sendMessage(ColorUtils.colorize("&7Upgrade: &b&n" +
                        getCommercialConfigValue("commercial.purchase-url",
                                "https://store.example/premium")));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            }
            return;
        }

        int careStatusSlot = slots.getOrDefault("care_status", -1);
        if (slot == careStatusSlot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.3f);
            player.sendMessage(getMessage(player, "care_status_clicked")
                    .replace("{animal}", getAnimalDisplayName(animal))
                    .replace("{status}", getCareStatusLabel(data))
                    .replace("{favorite_food}", getFavoriteFoodName(animal)));
            return;
        }

        int geneticsSlot = slots.getOrDefault("genetics_button", -1);
        if (slot == geneticsSlot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
            // The build check comes before the enabled check, so this build always answers with
            // the premium notice.
            if (!isPremiumAnimalHomeEnabled()) {
                player.sendMessage(getMessage(player, "genetics.menu_premium_required"));
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.6f);
                return;
            }
            if (!geneticsSystemEnabled) {
                return;
            }
            GeneticsMenuIntegration.openGeneticsFromMainMenu(player, animal.getUniqueId());
            return;
        }

        int miniTasksSlot = slots.getOrDefault("mini_tasks_button", -1);
        if (slot == miniTasksSlot) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.15f);
            if (miniTaskManager != null) {
                miniTaskManager.openGui(player);
            }
            return;
        }

        int comfortSlot = slots.getOrDefault("comfort_button", -1);
        if (slot == comfortSlot) {
            handleComfortAction(player, animal, data);
            return;
        }

        int herdSlot = slots.getOrDefault("herd_button", -1);
        if (slot == herdSlot) {
            handleHerdPulseAction(player, animal, data);
        }
    }

    private long getComfortCooldownSeconds(UUID playerId, UUID animalId) {
        if (pluginSettings == null) {
            return 0L;
        }

        PluginSettings.ComfortSettings comfort = pluginSettings.comfort();
        if (!comfort.enabled() || comfort.cooldownSeconds() <= 0) {
            return 0L;
        }

        Map<UUID, Long> playerCooldowns = comfortCooldowns.get(playerId);
        if (playerCooldowns == null) {
            return 0L;
        }

        long lastUse = playerCooldowns.getOrDefault(animalId, 0L);
        // Per player and animal: each animal has its own cooldown for each player.
        long remainingMs = (comfort.cooldownSeconds() * 1000L) - (System.currentTimeMillis() - lastUse);
        // Round up so a partial second still shows as at least one second left
        return remainingMs > 0 ? Math.max(1L, (remainingMs + 999L) / 1000L) : 0L;
    }

    private void setComfortCooldown(UUID playerId, UUID animalId) {
        comfortCooldowns.computeIfAbsent(playerId, ignored -> new ConcurrentHashMap<>())
                .put(animalId, System.currentTimeMillis());
    }

    private void handleComfortAction(Player player, Animals animal, AnimalData data) {
        if (pluginSettings == null || !pluginSettings.comfort().enabled()) {
            player.sendMessage(getMessage(player, "comfort_disabled"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.6f);
            return;
        }

        PluginSettings.ComfortSettings comfort = pluginSettings.comfort();
        long cooldownSeconds = getComfortCooldownSeconds(player.getUniqueId(), animal.getUniqueId());
        if (cooldownSeconds > 0) {
            player.sendMessage(getMessage(player, "comfort_cooldown")
                    .replace("{seconds}", String.valueOf(cooldownSeconds)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
            return;
        }

        int oldBond = data.getBondLevel();
        int oldHunger = data.getHunger();

        if (comfort.bondGain() > 0) {
            data.setBondLevel(oldBond + comfort.bondGain());
        }
        if (comfort.hungerBoost() > 0) {
            data.setHunger(oldHunger + comfort.hungerBoost());
        }

        // The bonus needs the bond after this comfort's gain to meet the minimum, and free
        // storage.
        boolean bonusRewarded = data.getBondLevel() >= comfort.bonusResourceMinBond()
                && comfort.bonusResourceChance() > 0
                && ThreadLocalRandom.current().nextDouble() < comfort.bonusResourceChance();
        if (bonusRewarded) {
            bonusRewarded = addResourceToAnimal(animal, data, 1);
        }

        // The cooldown is set whether or not a bonus was given.
        setComfortCooldown(player.getUniqueId(), animal.getUniqueId());
        interactedAnimals.add(animal.getUniqueId());
        if (miniTaskManager != null) {
            miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.COMFORT_ANIMAL, animal.getType(), 1.0);
        }

        if (enableParticles) {
            animal.getWorld().spawnParticle(
                    Particle.HEART,
                    animal.getLocation().add(0, 1, 0),
                    8,
                    0.35,
                    0.45,
                    0.35,
                    0.02
            );
            totalParticlesSpawned++;
        }

        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.75f, 1.35f);
        totalSoundsPlayed++;

        player.sendMessage(getMessage(player, "comfort_used")
                .replace("{animal}", getAnimalDisplayName(animal))
                .replace("{bond_gain}", String.valueOf(Math.max(0, data.getBondLevel() - oldBond)))
                .replace("{hunger_gain}", String.valueOf(Math.max(0, data.getHunger() - oldHunger))));

        if (bonusRewarded) {
            player.sendMessage(getMessage(player, "comfort_bonus_resource")
                    .replace("{animal}", getAnimalDisplayName(animal)));
        }

        refreshGUI(player, animal);
    }

    private void handleHerdPulseAction(Player player, Animals animal, AnimalData data) {
        // Checks in order: feature on, herd active, cooldown, resolvable owner. Each failure
        // returns before anything changes.
        if (!herdResonanceEnabled || !herdPulseEnabled) {
            player.sendMessage(getMessage(player, "herd_disabled"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.6f);
            return;
        }

        HerdSnapshot snapshot = getHerdSnapshot(animal);
        if (!snapshot.isActive()) {
            player.sendMessage(getMessage(player, "herd_not_ready")
                    .replace("{eligible}", String.valueOf(snapshot.eligibleAnimals))
                    .replace("{required}", String.valueOf(herdTierOneAnimals)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
            return;
        }

        long cooldownSeconds = getHerdPulseCooldownSeconds(player.getUniqueId(), animal.getUniqueId());
        if (cooldownSeconds > 0) {
            player.sendMessage(getMessage(player, "herd_pulse_cooldown")
                    .replace("{seconds}", String.valueOf(cooldownSeconds)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.7f);
            return;
        }

        UUID ownerId = snapshot.ownerId;
        if (ownerId == null) {
            player.sendMessage(getMessage(player, "herd_not_ready")
                    .replace("{eligible}", "0")
                    .replace("{required}", String.valueOf(herdTierOneAnimals)));
            return;
        }

        List<Animals> affected = new ArrayList<>();
        // Only the owner's animals in the same world, within the herd radius of the clicked
        // animal, and meeting the herd bond and hunger minimums are boosted, up to the configured
        // maximum.
        for (UUID trackedId : playerAnimals.getOrDefault(ownerId, Collections.emptySet())) {
            if (affected.size() >= herdPulseMaxAffectedAnimals) {
                break;
            }

            Entity entity = Bukkit.getEntity(trackedId);
            if (!(entity instanceof Animals targetAnimal) || !targetAnimal.isValid() || !targetAnimal.getWorld().equals(animal.getWorld())) {
                continue;
            }

            if (targetAnimal.getLocation().distanceSquared(animal.getLocation()) > (herdResonanceRadius * herdResonanceRadius)) {
                continue;
            }

            AnimalData targetData = getAnimalData(trackedId);
            if (targetData == null || targetData.getBondLevel() < herdMinBond || getHungerPercent(targetData) < herdMinHungerPercent) {
                continue;
            }

            targetData.setBondLevel(targetData.getBondLevel() + herdPulseBondBoost);
            targetData.setHunger(targetData.getHunger() + herdPulseHungerBoost);
            updateHungerDisplay(targetAnimal, targetData);
            if (compatibility != null) {
                compatibility.syncModelState(targetAnimal, targetData, true);
            }
            saveAnimalData(trackedId);
            affected.add(targetAnimal);
        }

        // The cooldown belongs to the clicking player and the clicked animal.
        setHerdPulseCooldown(player.getUniqueId(), animal.getUniqueId());

        if (enableParticles) {
            for (Animals target : affected) {
                target.getWorld().spawnParticle(
                        Particle.END_ROD,
                        target.getLocation().add(0, 1, 0),
                        8,
                        0.25,
                        0.35,
                        0.25,
                        0.02
                );
            }
            // Eight particles per boosted animal.
            totalParticlesSpawned += affected.size() * 8;
        }

        player.playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 1.2f);
        totalSoundsPlayed++;

        player.sendMessage(getMessage(player, "herd_pulse_used")
                .replace("{tier}", String.valueOf(snapshot.tier))
                .replace("{affected}", String.valueOf(affected.size()))
                .replace("{bond_bonus}", String.valueOf(herdPulseBondBoost))
                .replace("{hunger_bonus}", String.valueOf(herdPulseHungerBoost)));

        // The reward needs the integration, the minimum tier and a successful roll. Leftovers drop
        // at the animal.
        if (herdRewardEnabled && compatibility != null && compatibility.isMMOItemsEnabled()
                && snapshot.tier >= herdRewardMinTier
                && herdRewardChance > 0
                && ThreadLocalRandom.current().nextDouble() < herdRewardChance) {

            ItemStack reward = compatibility.createMMOItem(herdRewardType, herdRewardId, herdRewardAmount);
            if (reward != null) {
                Map<Integer, ItemStack> leftovers = player.getInventory().addItem(reward);
                for (ItemStack leftover : leftovers.values()) {
                    animal.getWorld().dropItemNaturally(animal.getLocation(), leftover);
                }

                player.sendMessage(getMessage(player, "herd_reward_received")
                        .replace(
                                "{item}",
                                reward.hasItemMeta() && reward.getItemMeta() != null && reward.getItemMeta().hasDisplayName()
                                        ? reward.getItemMeta().getDisplayName()
                                        : formatMaterialName(reward.getType())));
            }
        }

        sendActionBar(player, ColorUtils.colorize(
                getMessageTemplate(player, "herd_pulse_actionbar")
                        .replace("{tier}", String.valueOf(snapshot.tier))
                        .replace("{eligible}", String.valueOf(snapshot.eligibleAnimals))
                        .replace("{total}", String.valueOf(snapshot.totalAnimals))));

        refreshGUI(player, animal);
    }

    private ItemStack createAnimalHomeItem(EvnoRio.SecondPageItemConfig config, Animals animal, AnimalData data, Player viewer) {
        // The lore gains the enabled or locked section depending on whether the premium home
        // feature is available.
        boolean animalHomePremium = animalHomeManager != null && animalHomeManager.isPremiumEnabled();
        List<String> lore = buildSecondPageLore(config.lore, animal, data, viewer);

        List<String> premiumSection = animalHomePremium ? config.lorePremiumEnabled : config.lorePremiumLocked;
        lore.addAll(buildSecondPageLore(premiumSection, animal, data, viewer));

        return MenuItemFactory.create(
                config.material != null ? config.material : Material.REDSTONE_BLOCK,
                config.customModelData,
                processSecondPagePlaceholders(config.display, animal, data, viewer),
                lore,
                animalHomePremium && config.addGlowWhenPremium);
    }

    private ItemStack createDetailedInfoItem(EvnoRio.SecondPageItemConfig config, Animals animal, AnimalData data) {
        List<String> lore = config.lore.stream()
                .map(line -> processEnhancedPlaceholders(line, animal, data))
                .map(ColorUtils::colorize)
                .collect(Collectors.toList());

        return MenuItemFactory.create(
                config.material != null ? config.material : Material.BOOK,
                config.customModelData,
                processEnhancedPlaceholders(config.display, animal, data),
                lore,
                false);
    }

    private ItemStack createGeneticsButtonItem(EvnoRio.SecondPageItemConfig config, Animals animal, AnimalData data, Player viewer) {
        boolean geneticsAvailable = GeneticsMenuIntegration.canPlayerUseGenetics(viewer);
        List<String> lore = buildSecondPageLore(config.lore, animal, data, viewer);

        List<String> premiumSection = geneticsAvailable ? config.lorePremiumEnabled : config.lorePremiumLocked;
        lore.addAll(buildSecondPageLore(premiumSection, animal, data, viewer));

        return MenuItemFactory.create(
                config.material != null ? config.material : Material.PURPLE_DYE,
                config.customModelData,
                processSecondPagePlaceholders(config.display, animal, data, viewer),
                lore,
                geneticsAvailable && config.addGlowWhenPremium);
    }

    /**
     * Dispatch order matters. Task menu, then kill confirmation (recognised by its holder), then
     * colour menu, then home menu (exact title), then animal menus (title match). Animal menus are
     * created without a holder, so only their title identifies them.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (miniTaskManager != null && miniTaskManager.isTaskInventory(event)) {
            miniTaskManager.handleInventoryClick(event);
            return;
        }

        if (isKillConfirmationInventory(event)) {
            handleKillConfirmationClick(event, player);
            return;
        }

        String title = event.getView().getTitle();

        if (colorSelectionGUI != null && colorSelectionGUI.isColorSelectionGUI(title, player)) {
            colorSelectionGUI.handleColorSelection(event);
            return;
        }

        if (animalHomeManager != null && title.equals(this.animalHomeGUITitle)) {
            event.setCancelled(true);
            animalHomeManager.handleHomeGUIClick(event);
            return;
        }

        if (!isAnimalGUIClick(event)) {
            return;
        }
        // Cancelled before the item is read, so clicks on empty slots of an animal menu cannot
        // move items either.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        // The animal comes from the player's metadata, not from the inventory.
        Animals animal = getAnimalFromMetadata(player);

        if (animal == null || !animal.isValid() || isEntityTypeIgnored(animal.getType())) {
            player.closeInventory();
            player.sendMessage(getMessage(player, "animal_not_found"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }

        // Page 2 is checked before the slot-to-action maps, so its buttons never trigger
        // first-page actions.
        boolean isSecondPage = title.contains(PAGE_2_SUFFIX);

        if (isSecondPage) {
            handleSecondPageClick(player, animal, event.getRawSlot(), clickedItem);
            return;
        }

        // The layout comes from the inventory size: 27 small, 45 medium, anything else large.
        String layoutType = getGUILayoutType(event.getInventory().getSize());

        try {
            GUIAction action = getActionForSlot(event.getRawSlot(), layoutType);
            if (action != GUIAction.UNKNOWN) {
                handleGUIAction(player, animal, action, event.getRawSlot());
            }
        } catch (Exception e) {
            player.sendMessage(ColorUtils.colorize("&c❌ An error occurred while processing the action!"));
            LOGGER.log(Level.WARNING, "Error while processing GUI action", e);
        }
    }

    private boolean isAnimalGUIClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();

        // Any title that contains the page-2 suffix counts as an animal menu.
        if (matchesGuiTitle(title, this.guiTitleSmall) || matchesGuiTitle(title, this.guiTitleMedium) || matchesGuiTitle(title, this.guiTitleLarge) || title.contains(PAGE_2_SUFFIX)) {
            return true;
        }
        return false;
    }

    // The title holds every fixed part of the template around the animal's name.
    private boolean matchesGuiTitle(String title, String titleTemplate) {
        // The -1 limit keeps empty parts. "&6&l{animal_name} Care" gives "&6&l" and " Care", and
        // both must appear once colorized. A template without the placeholder must appear whole.
        for (String part : titleTemplate.split("\\{animal_name\\}", -1)) {
            if (!title.contains(ColorUtils.colorize(part))) {
                return false;
            }
        }
        return true;
    }

    private void rebuildGuiActionCache() {
        // Later registrations on a slot overwrite earlier ones. Page 2 is registered last and wins
        // its slot. When two items share a slot, which one wins depends on map order.
        guiActionsSmall.clear();
        guiActionsMedium.clear();
        guiActionsLarge.clear();

        for (Map.Entry<String, GUIItemConfig> entry : guiItemConfigCache.entrySet()) {
            GUIAction action = getGuiActionForItemKey(entry.getKey());
            if (action == GUIAction.UNKNOWN) {
                continue;
            }

            GUIItemConfig itemConfig = entry.getValue();
            registerGuiAction(guiActionsSmall, itemConfig.positionSmall, action);
            registerGuiAction(guiActionsMedium, itemConfig.positionMedium, action);
            registerGuiAction(guiActionsLarge, itemConfig.positionLarge, action);
        }

        registerGuiAction(guiActionsSmall,
                config.getInt("gui.items.page2_action.positions.small", 40),
                GUIAction.PAGE2);
        registerGuiAction(guiActionsMedium,
                config.getInt("gui.items.page2_action.positions.medium", 40),
                GUIAction.PAGE2);
        registerGuiAction(guiActionsLarge,
                config.getInt("gui.items.page2_action.positions.large", 49),
                GUIAction.PAGE2);
    }

    private void registerGuiAction(Map<Integer, GUIAction> actionMap, int slot, GUIAction action) {
        // A negative position means the item is not placed in that layout.
        if (slot < 0) {
            return;
        }
        actionMap.put(slot, action);
    }

    private GUIAction getGuiActionForItemKey(String itemKey) {
        // Display-only items map to UNKNOWN and have no click action.
        switch (itemKey) {
            case "feed_action":
                return GUIAction.FEED;
            case "kill_action":
                return GUIAction.KILL;
            case "upgrade_action":
                return GUIAction.UPGRADE;
            case "collect_action":
                return GUIAction.COLLECT;
            case "name_display":
                return GUIAction.RENAME;
            case "info_display":
                return GUIAction.INFO;
            case "name_color":
                return GUIAction.NAME_COLOR;
            default:
                return GUIAction.UNKNOWN;
        }
    }

    private GUIAction getActionForSlot(int slot, String layoutType) {
        Map<Integer, GUIAction> actionMap;
        switch (layoutType.toLowerCase(Locale.ROOT)) {
            case "small":
                actionMap = guiActionsSmall;
                break;
            case "medium":
                actionMap = guiActionsMedium;
                break;
            case "large":
                actionMap = guiActionsLarge;
                break;
            default:
                actionMap = Collections.emptyMap();
                break;
        }

        return actionMap.getOrDefault(slot, GUIAction.UNKNOWN);
    }

    private int getGUISize(Animals animal) {
        // Always 54 slots here, so animal menus use the large layout.
        return 54;
    }

    private String getGUILayoutType(int size) {
        switch (size) {
            case 27:
                return "small";
            case 45:
                return "medium";
            default:
                return "large";
        }
    }

    private String getGUITitle(Animals animal, String layoutType) {
        // Title name order: custom name, then the configured display name, then the enum name.
        String animalType = animal.getType().name().toLowerCase();
        AnimalData data = getOrCreateAnimalData(animal.getUniqueId());
        String displayName = data.getCustomName() != null ? data.getCustomName() :
                config.getString("animals." + animalType + ".display_name", animal.getType().name());
        String titleTemplate;

        switch (layoutType) {
            case "small":
                titleTemplate = guiTitleSmall;
                break;
            case "medium":
                titleTemplate = guiTitleMedium;
                break;
            default:
                titleTemplate = guiTitleLarge;
                break;
        }

        return colorizeGuiTitle(titleTemplate, displayName);
    }

    private String colorizeGuiTitle(String titleTemplate, String displayName) {
        if (titleTemplate == null || titleTemplate.isEmpty()) {
            return "";
        }

        // Only the first {animal_name} is replaced. The formatting active before the name is
        // re-applied after it, so colours inside a custom name do not run into the rest of the
        // title. "&6&l{animal_name} Care" with "&bRex" becomes "&6&l&bRex&6&l Care".
        int placeholderIndex = titleTemplate.indexOf("{animal_name}");
        if (placeholderIndex < 0) {
            return ColorUtils.colorize(titleTemplate);
        }

        String prefix = titleTemplate.substring(0, placeholderIndex);
        String suffix = titleTemplate.substring(placeholderIndex + "{animal_name}".length());
        String carryFormatting = getTitleFormattingCarry(prefix);

        return ColorUtils.colorize(prefix + displayName + carryFormatting + suffix);
    }

    // Returns the colour and format codes still active at the end of the text, so they can be re-applied after the inserted name.
    private String getTitleFormattingCarry(String rawText) {
        if (rawText == null || rawText.isEmpty()) {
            return "";
        }

        String currentColor = "";
        LinkedHashSet<String> activeFormats = new LinkedHashSet<>();
        // A colour code, hex or legacy, clears earlier formats, and &r clears everything. Formats
        // k-o add up: "&6&lX&o" carries "&6&l&o".
        Matcher matcher = Pattern.compile("(?i)&#[A-Fa-f0-9]{6}|(?:&|§)[0-9A-FK-OR]").matcher(rawText);

        while (matcher.find()) {
            String token = matcher.group();
            if (TITLE_HEX_PATTERN.matcher(token).matches()) {
                currentColor = token;
                activeFormats.clear();
                continue;
            }

            char code = Character.toLowerCase(token.charAt(1));
            if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                currentColor = "&" + code;
                activeFormats.clear();
            } else if (code == 'r') {
                currentColor = "";
                activeFormats.clear();
            } else if (TITLE_LEGACY_PATTERN.matcher(token).matches()) {
                // Colours and reset were handled above, so only the format codes k-o reach this
                // point.
                activeFormats.add("&" + code);
            }
        }

        StringBuilder formatting = new StringBuilder(currentColor);
        for (String format : activeFormats) {
            formatting.append(format);
        }
        return formatting.toString();
    }

    public void openSecondPageGUI(Player player, Animals animal) {
        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        final UUID animalId = animal.getUniqueId();
        // Unlike page 1, this needs existing data and does not create it.
        final AnimalData data = getAnimalData(animalId);

        if (data == null) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        int guiSize = getGUISize(animal);
        String layoutType = getGUILayoutType(guiSize);
        // Page-1 title plus a space and the suffix that marks it as page 2.
        String title = getGUITitle(animal, layoutType) + " " + PAGE_2_SUFFIX;

        Inventory gui = Bukkit.createInventory(null, guiSize, ColorUtils.colorize(title));
        populateSecondPageGUI(gui, animal, data, layoutType, player);
        populateEnhancedGUIDecoration(gui, layoutType, data);

        player.openInventory(gui);
        // Set after opening, so later clicks resolve to this animal.
        setLastAnimalMetadata(player, animal);

        // The click sound also needs the particle switch.
        if (enableParticles && guiAnimationsEnabled && guiOpenSoundEnabled) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.2f);
        }
    }

    private void populateSecondPageGUI(Inventory gui, Animals animal, AnimalData data, String layoutType, Player viewer) {
        // Each button is placed only if it is configured, its slot is inside the inventory, and
        // its feature is available.
        Map<String, Integer> slots = getSecondPageSlots(layoutType);

        SecondPageItemConfig backConfig = secondPageItemConfigs.get("back_button");
        if (backConfig != null) {
            int slot = slots.getOrDefault("back_button", -1);
            ItemStack backButton = createSecondPageItem(backConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, backButton);
            }
        }

        SecondPageItemConfig homeConfig = secondPageItemConfigs.get("animal_home");
        if (homeConfig != null) {
            int slot = slots.getOrDefault("animal_home", -1);
            ItemStack homeItem = createAnimalHomeItem(homeConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, homeItem);
            }
        }

        SecondPageItemConfig careConfig = secondPageItemConfigs.get("care_status");
        if (careConfig != null) {
            int slot = slots.getOrDefault("care_status", -1);
            ItemStack careItem = createSecondPageItem(careConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, careItem);
            }
        }

        SecondPageItemConfig geneticsConfig = secondPageItemConfigs.get("genetics_button");
        // Shown in this build to display the locked lore, and in a premium build only when
        // genetics runs.
        boolean showGeneticsButton = !isPremiumAnimalHomeEnabled() || geneticsSystemEnabled;
        if (geneticsConfig != null && showGeneticsButton) {
            int slot = slots.getOrDefault("genetics_button", -1);
            ItemStack geneticsButton = createGeneticsButtonItem(geneticsConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, geneticsButton);
            }
        }


        SecondPageItemConfig tasksConfig = secondPageItemConfigs.get("mini_tasks_button");
        if (tasksConfig != null && miniTaskManager != null && miniTaskManager.isEnabled()) {
            int slot = slots.getOrDefault("mini_tasks_button", -1);
            ItemStack tasksButton = createSecondPageItem(tasksConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, tasksButton);
            }
        }


        SecondPageItemConfig comfortConfig = secondPageItemConfigs.get("comfort_button");
        if (comfortConfig != null && pluginSettings != null && pluginSettings.comfort().enabled()) {
            int slot = slots.getOrDefault("comfort_button", -1);
            ItemStack comfortButton = createSecondPageItem(comfortConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, comfortButton);
            }
        }

        SecondPageItemConfig herdConfig = secondPageItemConfigs.get("herd_button");
        if (herdConfig != null && this.herdResonanceEnabled) {
            int slot = slots.getOrDefault("herd_button", -1);
            ItemStack herdButton = createSecondPageItem(herdConfig, animal, data, viewer);
            if (slot >= 0 && slot < gui.getSize()) {
                gui.setItem(slot, herdButton);
            }
        }
    }

    private String getBondThemeKey(int bondLevel) {
        // The key names are fixed. The bond values that select them come from the three resource
        // thresholds: bond 80 with defaults 50/75/100 picks "bond_50_75".
        if (bondLevel >= resBonusAmountBond) {
            return "bond_75_100";
        }
        if (bondLevel >= resRareItemBond) {
            return "bond_50_75";
        }
        if (bondLevel >= resMinBondToProduce) {
            return "bond_25_50";
        }
        return "bond_0_25";
    }

    private String getDecorationKey(int bondLevel) {
        if (bondLevel >= resRareItemBond) {
            return "decoration_gold";
        }
        if (bondLevel >= resMinBondToProduce) {
            return "decoration_silver";
        }
        if (bondLevel >= 25) {
            return "decoration_bronze";
        }
        return "decoration_base";
    }

    private void addSecondPageCornerDecorations(Inventory gui, String layoutType, AnimalData data) {
        int[] cornerSlots = getCornerSlots(layoutType);
        String themeKey = getBondThemeKey(data.getBondLevel());

        String primaryMaterialName = config.getString("decoration_themes." + themeKey + ".primary", "GRAY_STAINED_GLASS_PANE");
        String secondaryMaterialName = config.getString("decoration_themes." + themeKey + ".secondary", "LIGHT_GRAY_STAINED_GLASS_PANE");
        String accentMaterialName = config.getString("decoration_themes." + themeKey + ".accent", "WHITE_STAINED_GLASS_PANE");

        Material primaryMaterial = Material.matchMaterial(primaryMaterialName);
        Material secondaryMaterial = Material.matchMaterial(secondaryMaterialName);
        Material accentMaterial = Material.matchMaterial(accentMaterialName);

        if (primaryMaterial == null) primaryMaterial = Material.GRAY_STAINED_GLASS_PANE;
        if (secondaryMaterial == null) secondaryMaterial = Material.LIGHT_GRAY_STAINED_GLASS_PANE;
        if (accentMaterial == null) accentMaterial = Material.WHITE_STAINED_GLASS_PANE;

        String bondStatus = getBondStatus(data.getBondLevel());
        String decorKey = getDecorationKey(data.getBondLevel());

        Material[] materials = {primaryMaterial, secondaryMaterial, accentMaterial, primaryMaterial};

        for (int i = 0; i < cornerSlots.length && i < materials.length; i++) {
            int slot = cornerSlots[i];
            if (slot >= 0 && slot < gui.getSize()) {
                ItemStack decorItem = new ItemStack(materials[i]);
                ItemMeta meta = decorItem.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(getMessage(null, decorKey));
                    List<String> lore = new ArrayList<>();
                    lore.add(getMessage(null, "decoration_bond_level").replace("{bond}", String.valueOf(data.getBondLevel())));
                    lore.add(getMessage(null, "decoration_bond_status").replace("{status}", bondStatus));
                    meta.setLore(lore);

                    if (data.getBondLevel() >= resRareItemBond) {
                        meta.addEnchant(Enchantment.DURABILITY, 1, true);
                        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                    }
                    decorItem.setItemMeta(meta);
                }
                gui.setItem(slot, decorItem);
            }
        }
    }

    private boolean canPlayerBondAnimal(Player player, UUID animalId) {
        // 0 or less means no cap.
        if (maxAnimalsPerPlayer <= 0) return true;

        UUID playerId = player.getUniqueId();
        Set<UUID> animals = playerAnimals.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet());

        // Drops UUIDs that no longer resolve before counting.
        animals.removeIf(id -> {
            Entity entity = Bukkit.getEntity(id);
            return entity == null || !entity.isValid();
        });

        // An animal the player already owns is always allowed, even at the cap. Otherwise it must
        // stay under the cap: 4 owned out of 5 passes, 5 out of 5 does not.
        if (animals.contains(animalId)) {
            return true;
        }

        if (animals.size() < maxAnimalsPerPlayer) {
            return true;
        }
        return false;
    }

    private boolean canPlayerBondAnimalByType(Player player, UUID animalId, EntityType animalType) {
        // Applies the global cap, then the per-type cap. An animal already counted passes each
        // check on its own.
        if (maxAnimalsPerPlayer > 0) {
            UUID playerId = player.getUniqueId();
            Set<UUID> animals = playerAnimals.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet());

            animals.removeIf(id -> {
                Entity entity = Bukkit.getEntity(id);
                return entity == null || !entity.isValid();
            });

            if (animals.contains(animalId)) {
                return true;
            }

            if (animals.size() >= maxAnimalsPerPlayer) {
                return false;
            }
        }

        if (maxAnimalsPerType.containsKey(animalType)) {
            UUID playerId = player.getUniqueId();
            Map<EntityType, Set<UUID>> animalsByType = playerAnimalsByType.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
            Set<UUID> animalsOfType = animalsByType.computeIfAbsent(animalType, k -> ConcurrentHashMap.newKeySet());

            animalsOfType.removeIf(id -> {
                Entity entity = Bukkit.getEntity(id);
                return entity == null || !entity.isValid();
            });

            if (animalsOfType.contains(animalId)) {
                return true;
            }

            // Only reached for types with a configured cap.
            int maxForType = maxAnimalsPerType.get(animalType);
            if (animalsOfType.size() >= maxForType) {
                return false;
            }
        }

        return true;
    }
    
	// ==========================================
    // UTILITY CLASSES
    // ==========================================
    
    private static class FeedingOutcome {
       /**
        * Result of one feeding. All zero values with false flags mean an event listener cancelled
        * it.
        */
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

    private void addAnimalToPlayer(Player player, UUID animalId, EntityType animalType) {
        UUID playerId = player.getUniqueId();
        // The animal goes into all three indexes and joins the interacted set. animalOwners keeps
        // only the latest player.
        playerAnimals.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet()).add(animalId);
        animalOwners.put(animalId, playerId);

        if (animalType != null) {
            Map<EntityType, Set<UUID>> animalsByType = playerAnimalsByType
                    .computeIfAbsent(playerId, k -> new ConcurrentHashMap<>());
            animalsByType.computeIfAbsent(animalType, k -> ConcurrentHashMap.newKeySet())
                    .add(animalId);
        }

        interactedAnimals.add(animalId);
    }

    private void updateLegacyQuestProgress(Player player, Animals animal, AnimalData data) {
        UUID playerId = player.getUniqueId();
        List<Animals> trackedAnimals = getTrackedAnimalsForPlayer(playerId);

        // Milestones are offered on every feed or upgrade. QuestManager decides whether a quest
        // that is already done changes anything.
        QuestManager.completeQuest(playerId, QuestManager.QuestType.FIRST_BOND);

        if (data.getFeedCount() >= 10) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.FEED_10);
        }

        if (data.getBondLevel() >= 50) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.BOND_50);
        }

        if (data.getBondLevel() >= 100) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.BOND_100);
        }

        if (data.getLevel() >= 5) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.LEVEL_5);
        }

        if (data.getLevel() >= 10) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.LEVEL_10);
        }

        if (isExoticAnimal(animal.getType())) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.EXOTIC_TAME);
        }

        if (trackedAnimals.size() >= 3) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.COLLECT_3);
        }

        if (trackedAnimals.size() >= 10) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.COLLECT_10);
        }

        // MASTER_TRAINER needs five tracked animals at level 10 or above.
        long maxedAnimals = trackedAnimals.stream()
                .map(trackedAnimal -> getAnimalData(trackedAnimal.getUniqueId()))
                .filter(Objects::nonNull)
                .filter(trackedData -> trackedData.getLevel() >= 10)
                .count();
        if (maxedAnimals >= 5) {
            QuestManager.completeQuest(playerId, QuestManager.QuestType.MASTER_TRAINER);
        }
    }

    private boolean isExoticAnimal(EntityType type) {
        switch (type) {
            case OCELOT:
            case POLAR_BEAR:
            case TURTLE:
            case PANDA:
            case FOX:
            case BEE:
            case STRIDER:
                return true;
            default:
                return false;
        }
    }

    private void addAnimalToPlayer(Player player, UUID animalId) {
        addAnimalToPlayer(player, animalId, null);
    }


    // ==========================================
    // GUI ACTION HANDLING (ENHANCED)
    // ==========================================

    private void handleGUIAction(Player player, Animals animal, GUIAction action, int slot) {
        // The data must already exist. Menus opened through getOrCreateAnimalData guarantee this
        // for page 1.
        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            player.closeInventory();
            return;
        }

        UUID animalId = animal.getUniqueId();
        AnimalData data = getAnimalData(animalId);
        
        if (data == null) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            player.closeInventory();
            return;
        }

        // Every click that reaches here plays the click sound, even when the action is then
        // refused.
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);

        switch (action) {
            case FEED:
                if (!player.hasPermission("evnorio.feed")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                feedAnimalInGUI(player, animal, animalId, data);
                refreshGUI(player, animal);
                break;
                
            case KILL:
                if (!player.hasPermission("evnorio.kill")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                if (data.getLevel() < killRequiredLevel) {
                    player.sendMessage(getMessage(player, "kill_level_required")
                        .replace("{level}", String.valueOf(killRequiredLevel)));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                openKillConfirmationGUI(player, animal, data);
                break;
                
            case UPGRADE:
                if (!player.hasPermission("evnorio.upgrade")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                if (data.getLevel() >= maxLevel) {
                    player.sendMessage(getMessage(player, "animal_already_max_level")
                        .replace("{animal}", getAnimalDisplayName(animal)));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                // Upgrades check the global cap here. upgradeAnimal checks the per-type cap again.
                if (!canPlayerBondAnimal(player, animalId)) {
                    player.sendMessage(getMessage(player, "limit_reached_upgrade")
                        .replace("{limit}", String.valueOf(maxAnimalsPerPlayer)));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                upgradeAnimal(player, animal, animalId, data);
                break;
                
            case COLLECT:
                if (!player.hasPermission("evnorio.collect")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                if (disableResourceCollection) {
                    player.sendMessage(ColorUtils.colorize("&cResource collection is disabled."));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                    return;
                }
                // Collect needs the production bond. collectResources repeats this check along
                // with the stored count.
                if (data.getBondLevel() >= resMinBondToProduce) {
                    collectResources(player, animal, animalId, data);
                    refreshGUI(player, animal);
                } else {
                    player.sendMessage(getMessage(player, "no_resources"));
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
                }
                break;
                
            case RENAME:
                if (!player.hasPermission("evnorio.rename")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                initiateAnimalRename(player, animal);
                break;
                
            case INFO:
                if (!player.hasPermission("evnorio.info")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                sendAnimalInfo(player, animal, data);
                break;
            
            // ОБРАБОТКА ДЕЙСТВИЯ ЦВЕТОВ
            case NAME_COLOR:
                if (!player.hasPermission("evnorio.rename")) {
                    player.sendMessage(getMessage(player, "no_permission"));
                    return;
                }
                colorSelectionGUI.openColorSelectionGUI(player, animal);
                break;
                
            case PAGE2:
                openSecondPageGUI(player, animal);
                break;

            case GENETICS:
                player.closeInventory();
                GeneticsMenuIntegration.openGeneticsFromMainMenu(player, animal.getUniqueId());
                break;

            default:
                // Other actions are not handled here
                break;
        }
    }

    public void refreshGUI(Player player, Animals animal) {
        // Runs one tick later, so the reopen happens after the click event has finished. Only
        // holderless menus are rebuilt, and the title decides which one.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (player.isOnline() && animal.isValid()) {
                    Inventory topInv = player.getOpenInventory().getTopInventory();
                    if (topInv.getHolder() == null) {
                        String title = player.getOpenInventory().getTitle();
                        if (title.contains(PAGE_2_SUFFIX)) {
                            openSecondPageGUI(player, animal);
                        } else if (title.equals(animalHomeGUITitle)) {
                            animalHomeManager.openHomeGUI(player, animal);
                        } else {
                            openEnhancedAnimalGUI(player, animal);
                        }
                    }
                }
            }
        }.runTaskLater(this, 1L);
    }

    private void sendAnimalInfo(Player player, Animals animal, AnimalData data) {
        player.sendMessage(getMessage(player, "info_header").replace("{animal}", getAnimalDisplayName(animal)));
        player.sendMessage(getMessage(player, "info_level").replace("{level}", String.valueOf(data.getLevel()))
                .replace("{max_level}", String.valueOf(maxLevel)));
        player.sendMessage(getMessage(player, "info_hunger").replace("{hunger}", String.valueOf(data.getHunger()))
                .replace("{max_hunger}", String.valueOf(data.getMaxHunger())));
        player.sendMessage(getMessage(player, "info_bond").replace("{bond}", String.valueOf(data.getBondLevel())));
        player.sendMessage(getMessage(player, "info_resources").replace("{resources}", String.valueOf(data.getResourceCount())));
        player.sendMessage(getMessage(player, "info_feedings").replace("{feed_count}", String.valueOf(data.getFeedCount())));
        if (data.getCustomName() != null) {
            String renderedName = ColorUtils.colorize(data.getCustomName());
            player.sendMessage(getMessage(player, "info_name").replace("{name}", renderedName));
        }
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.0f);
    }

    // ==========================================
    // ENHANCED GUI SYSTEM
    // ==========================================

    public void openEnhancedAnimalGUI(Player player, Animals animal) {
        // Проверка кулдауна для предотвращения спама
        long now = System.currentTimeMillis();
        // Reopens within 50 ms of the last one are ignored.
        if (lastGuiOpen.containsKey(player.getUniqueId()) &&
            now - lastGuiOpen.get(player.getUniqueId()) < 50) { // 50ms минимальный интервал
            return;
        }
        lastGuiOpen.put(player.getUniqueId(), now);
        
        // Counted before the validity check, so failed opens are counted too.
        totalGUIOpens++;

        if (!animal.isValid()) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        try {
            UUID animalId = animal.getUniqueId();
            // Opening the menu is enough to create the data from the database or the defaults.
            AnimalData data = getOrCreateAnimalData(animalId);

            int guiSize = getGUISize(animal);
            String layoutType = getGUILayoutType(guiSize);
            String title = getGUITitle(animal, layoutType);

            Inventory gui = Bukkit.createInventory(null, guiSize, ColorUtils.colorize(title));

            populateEnhancedGUIItems(gui, player, animal, data, layoutType);
            populateEnhancedGUIDecoration(gui, layoutType, data);

            player.openInventory(gui);
            // Set after openInventory, so clicks in the new menu resolve to this animal.
            setLastAnimalMetadata(player, animal);

            // Упрощенные эффекты в зависимости от настроек
            if (enableParticles && guiAnimationsEnabled) {
                if (guiOpenSoundEnabled) {
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.2f);
                }
                if (guiLevelUpEffectEnabled) {
                    animal.getWorld().spawnParticle(
                        Particle.ENCHANTMENT_TABLE,
                        animal.getLocation().add(0, 1, 0),
                        15, 0.5, 0.5, 0.5, 0.1
                    );
                }
            }

        } catch (Exception e) {
            player.sendMessage(ColorUtils.colorize("&c❌ Ошибка при открытии интерфейса: " + e.getMessage()));
            LOGGER.log(Level.WARNING, "Failed to open animal GUI", e);
        }
    }

    private void populateEnhancedGUIItems(Inventory gui, Player player, Animals animal, AnimalData data, String layoutType) {
        for (Map.Entry<String, GUIItemConfig> entry : guiItemConfigCache.entrySet()) {
            String itemKey = entry.getKey();
            GUIItemConfig itemConfig = entry.getValue();
            
            // Unknown layouts leave the item out
            int position = switch (layoutType) {
                case "medium" -> itemConfig.positionMedium;
                case "large" -> itemConfig.positionLarge;
                case "small" -> itemConfig.positionSmall;
                default -> -1;
            };

            // Off-layout or out-of-range positions are skipped. A failure in one item is logged
            // and the rest are still built.
            if (position >= 0 && position < gui.getSize()) {
                try {
                    ItemStack item = createEnhancedGUIItem(player, animal, data, itemKey, itemConfig);
                    if (item != null) {
                        gui.setItem(position, item);
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to create GUI item " + itemKey, e);
                }
            }
        }

        // Add optional page 2 button
        if (config.contains("gui.items.page2_action")) {
            // The page-2 button is drawn whenever its config section exists.
            String page2MaterialName = config.getString("gui.items.page2_action.material", "PAPER");
            int page2CustomModelData = config.getInt("gui.items.page2_action.customModelData", 0);
            String page2Display = config.getString("gui.items.page2_action.display", "&a→ &lPage 2");
            List<String> page2Lore = config.getStringList("gui.items.page2_action.lore");
            int page2SmallPos = config.getInt("gui.items.page2_action.positions.small", 40);
            int page2MediumPos = config.getInt("gui.items.page2_action.positions.medium", 40);
            int page2LargePos = config.getInt("gui.items.page2_action.positions.large", 49);

            int page2Position = switch (layoutType.toLowerCase()) {
                case "medium" -> page2MediumPos;
                case "large" -> page2LargePos;
                case "small" -> page2SmallPos;
                default -> 40;
            };

            Material page2Material = Material.matchMaterial(page2MaterialName);
            if (page2Material == null) {
                page2Material = Material.PAPER;
            }

            List<String> lore = page2Lore.stream()
                    .map(ColorUtils::colorize)
                    .collect(Collectors.toList());

            ItemStack page2Item = MenuItemFactory.create(
                    page2Material,
                    page2CustomModelData,
                    page2Display,
                    lore,
                    false
            );

            if (page2Position >= 0 && page2Position < gui.getSize()) {
                gui.setItem(page2Position, page2Item);
            }
        }
    }

    private ItemStack createEnhancedGUIItem(Player viewer, Animals animal, AnimalData data, String itemType, GUIItemConfig itemConfig) {
        String display = addAnimatedElements(itemConfig.display, data);
        // Lore order: plugin placeholders, PlaceholderAPI, progress bars, then colour.
        List<String> processedLore = itemConfig.lore.stream()
                .map(line -> processEnhancedPlaceholders(line, animal, data))
                .map(line -> applyViewerPlaceholders(viewer, line))
                .map(line -> addProgressBars(line, data))
                .map(ColorUtils::colorize)
                .collect(Collectors.toList());

        addDynamicLore(processedLore, itemType, data);

        return MenuItemFactory.create(
                itemConfig.material != null ? itemConfig.material : Material.STONE,
                itemConfig.customModelData,
                applyViewerPlaceholders(viewer, processEnhancedPlaceholders(display, animal, data)),
                processedLore,
                shouldAddGlow(itemType, data)
        );
    }

    private void populateEnhancedGUIDecoration(Inventory gui, String layoutType, AnimalData data) {
        // Borders are drawn first. The corner decorations drawn next overwrite any corner slots
        // they share.
        List<Integer> borderSlots = switch (layoutType) {
            case "medium" -> guiBorderMedium;
            case "large" -> guiBorderLarge;
            case "small" -> guiBorderSmall;
            default -> Collections.emptyList();
        };

        String themeKey = getBondThemeKey(data.getBondLevel());
        String primaryMaterialName = config.getString("decoration_themes." + themeKey + ".primary", "GRAY_STAINED_GLASS_PANE");
        Material decorMaterial = getMaterialSafely(primaryMaterialName, Material.GRAY_STAINED_GLASS_PANE);

        for (int slot : borderSlots) {
            if (slot >= 0 && slot < gui.getSize()) {
                ItemStack decorItem = new ItemStack(decorMaterial);
                ItemMeta meta = decorItem.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.RESET + " ");
                    decorItem.setItemMeta(meta);
                }
                gui.setItem(slot, decorItem);
            }
        }

        addSpecialDecorations(gui, layoutType, data);
    }

    private void startFeedingProcess(Player player, Animals animal, UUID animalId, AnimalData data) {
        // Direct right-click feeding. The held item was already checked as a valid feed by the
        // caller.
        totalFeedingActions++;

        ItemStack item = player.getInventory().getItemInMainHand();

        if (data.getHunger() >= data.getMaxHunger()) {
            player.sendMessage(getMessage(player, "animal_already_full").replace("{animal}", getAnimalDisplayName(animal)));
            return;
        }

        if (!canPlayerBondAnimalByType(player, animalId, animal.getType())) {
            // The message shows the type cap, or the global cap when the type has none.
            int maxForType = maxAnimalsPerType.getOrDefault(animal.getType(), maxAnimalsPerPlayer);
            player.sendMessage(getMessage(player, "limit_reached_by_type")
                    .replace("{type}", animal.getType().name())
                    .replace("{limit}", String.valueOf(maxForType)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }

        FeedingOutcome outcome = applyFeeding(player, animal, animalId, data, item);
        sendFeedingOutcomeMessages(player, animal, data, outcome, false);
    }

    private void feedAnimalInGUI(Player player, Animals animal, UUID animalId, AnimalData data) {
        ItemStack item = player.getInventory().getItemInMainHand();
        String animalType = getAnimalTypeKey(animal);
        List<String> feedItems = config.getStringList("animals." + animalType + ".feed_items");

        // The menu path checks the held item against the feed list itself.
        if (item == null || item.getAmount() <= 0 ||
                compatibility == null || !compatibility.isValidFeedItem(item, feedItems)) {
            player.sendMessage(getMessage(player, "no_gui_feed_item"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }

        if (data.getHunger() >= data.getMaxHunger()) {
            player.sendMessage(getMessage(player, "animal_already_full").replace("{animal}", getAnimalDisplayName(animal)));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            return;
        }

        if (!canPlayerBondAnimalByType(player, animalId, animal.getType())) {
            int maxForType = maxAnimalsPerType.getOrDefault(animal.getType(), maxAnimalsPerPlayer);
            player.sendMessage(getMessage(player, "limit_reached_by_type")
                    .replace("{type}", animal.getType().name())
                    .replace("{limit}", String.valueOf(maxForType)));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }

        FeedingOutcome outcome = applyFeeding(player, animal, animalId, data, item);
        sendFeedingOutcomeMessages(player, animal, data, outcome, true);
    }

    private static class KillConfirmationHolder implements InventoryHolder {
        /**
         * Marks the confirmation inventory by its holder and carries the target animal's UUID, so
         * clicks are resolved without reading the title.
         */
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
        // Fires the level-up event first. A cancel changes nothing. Unlike upgrades, bond stays
        // the same.
        int oldLevel = data.getLevel();
        int newLevel = oldLevel + 1;

        if (!fireLevelUpEvent(animal, oldLevel, newLevel)) {
            return;
        }

        // Level up
        data.setLevel(data.getLevel() + 1);
        // Each level adds 2 max hunger, capped at max-hunger-cap. With a cap of 15, 14 becomes 15.
        data.setMaxHunger(Math.min(data.getMaxHunger() + 2, maxHungerCap));
        // The feed count restarts at 0 for the next level.
        data.setFeedCount(0);

        // Assign ID if newly eligible for resources
        if (data.getLevel() >= 2 && !animalUuidToIdMap.containsKey(animalId)) {
            // A numeric ID is handed out once, when level 2 is first reached. The counter only
            // moves up.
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
        // Checks run in order: cost, max level, type cap, event. Items are taken only after all of
        // them pass. containsAtLeast counts stacks similar to a plain item, so renamed or
        // otherwise changed items do not count.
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
        // A listener cancelling the level-up leaves the items in the inventory.
        if (!fireLevelUpEvent(animal, oldLevel, newLevel)) {
            // Cancel if event is canceled
            player.sendMessage(getMessage(player, "action_cancelled_by_hook"));
            return;
        }

        // Consume items
        player.getInventory().removeItem(costItem);

        // Apply upgrade
        data.setLevel(data.getLevel() + 1);
        // Same max-hunger rule as levelUpAnimal, plus bond, capped at 100.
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
        // Saves while the data is still cached, before the bee is taken out of the world.
        if (!(event.getEntered() instanceof Bee bee)) return;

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
        // A bee entering a hive leaves the world as an entity. The save happens first.
        if (!(event.getEntity() instanceof Bee bee)) return;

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
        // Called with fromGUI true, so only the level is checked and no tool is needed.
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
        // Data is removed before the save call, so saveAnimalData deletes the stored row.
        removeAnimalData(animalId);
        animal.remove();
        saveAnimalData(animalId);
        player.closeInventory();
    }

    private void openKillConfirmationGUI(Player player, Animals animal, AnimalData data) {
        // Button slots 11 (confirm), 13 (info) and 15 (cancel) are the same numbers
        // handleKillConfirmationClick tests.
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
        // Every click is cancelled. Clicks outside the top inventory are then ignored.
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

        // Permission and level are checked again at confirm time, because both can change while
        // the menu is open.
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
        // Clamps first, then needs stored resources and the production bond.
        enforceResourceLimit(animal, data);
        if (data.getResourceCount() == 0 || data.getBondLevel() < resMinBondToProduce) {
            player.sendMessage(getMessage(player, "no_resources"));
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.5f);
            return;
        }


        ItemStack resource = getResourceItem(animal, data);
        if (resource != null) {
            // When bond sync takes over, the count is reset and saved when the session ends, not
            // here.
            if (startBondSyncCollection(player, animal, animalId, data, resource)) {
                return;
            }
            giveCollectedResource(player, animal, resource);
        }
        // Reached after a direct payout, or when the animal has no resource list. The stored count
        // is cleared in both cases.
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
        // Closes the menu so the next chat line can be the name.
        player.closeInventory();
        player.sendMessage(getMessage(player, "rename_instruction"));

        // Mark for renaming
        FixedMetadataValue renameMarker = new FixedMetadataValue(this, animal);
        // This marker object is kept, so the timeout below only cancels this rename and not a
        // newer one started within the 30 seconds.
        player.setMetadata(RENAMING_ANIMAL_META_KEY, renameMarker);

        // Cancel after 30 seconds if no name entered for this rename
        new BukkitRunnable() {
            @Override
            public void run() {
                // Compared by identity with the marker from this rename.
                if (player.hasMetadata(RENAMING_ANIMAL_META_KEY) && getOwnedMetadata(player.getMetadata(RENAMING_ANIMAL_META_KEY)) == renameMarker) {
                    player.removeMetadata(RENAMING_ANIMAL_META_KEY, EvnoRio.this);
                    player.sendMessage(getMessage(player, "rename_cancelled"));
                }
            }
        }.runTaskLater(this, RENAME_TIMEOUT_TICKS);
    }

    /**
     * Handles the renaming of an animal. Validates the new name and updates the animal's data.
     *
     * @param player the player renaming the animal
     * @param newName the new name for the animal
     */
    private void handleAnimalRename(Player player, String newName) {
        if (!player.hasMetadata(RENAMING_ANIMAL_META_KEY)) {
            return;
        }

        MetadataValue metadata = getOwnedMetadata(player.getMetadata(RENAMING_ANIMAL_META_KEY));
        // Removed before validation, so a rejected name ends the rename and the player must start
        // again.
        player.removeMetadata(RENAMING_ANIMAL_META_KEY, this);

        if (metadata == null) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

        if (!(metadata.value() instanceof Animals animal)) {
            player.sendMessage(getMessage(player, "animal_not_found"));
            return;
        }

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
        if (newName.length() > MAX_NAME_LENGTH) {
            // Limit is MAX_NAME_LENGTH chars after the chat handler has trimmed the text.
            player.sendMessage(getMessage(player, "name_too_long"));
            return;
        }
        if (newName.isEmpty()) {
            player.sendMessage(getMessage(player, "name_empty"));
            return;
        }
        // Letters and digits of any script, plus space, underscore, hyphen, '!' and '.'. This
        // rules out braces, so a name cannot contain a placeholder.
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
        // The first valid partner of the same type within an 8-block box is used. The player gets
        // the baby, quest progress and experience.
        if (data.getLevel() < MIN_BREEDING_LEVEL) return;

        // Check cooldown
        if (breedingCooldowns.containsKey(animalId)) {
            // The cooldown only blocks once it has an entry.
            long lastBreeding = breedingCooldowns.get(animalId);
            if (System.currentTimeMillis() - lastBreeding < BREEDING_COOLDOWN) return;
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
        if (data.getLevel() < MIN_BREEDING_LEVEL) return false;

        if (breedingCooldowns.containsKey(animalId)) {
            long lastBreeding = breedingCooldowns.get(animalId);
            if (System.currentTimeMillis() - lastBreeding < BREEDING_COOLDOWN) return false;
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
        // An 8-block box around the animal, same entity type, not itself.
        for (Entity nearbyEntity : animal.getNearbyEntities(8, 8, 8)) {
            if (!(nearbyEntity instanceof Animals nearbyAnimal)) continue;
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
        // Both parents' cooldowns start now.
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

        // Level is the parents' sum divided by 3, at least 1: 6 + 6 gives 4. Max hunger is the
        // average, capped. Bond is the sum divided by 4: 80 + 60 gives 35.
        int inheritedLevel = Math.max(1, (data1.getLevel() + data2.getLevel()) / 3);
        int inheritedMaxHunger = Math.min((data1.getMaxHunger() + data2.getMaxHunger()) / 2, maxHungerCap);
        int inheritedBond = (data1.getBondLevel() + data2.getBondLevel()) / 4;

        // The baby starts with full hunger and no feeds or resources.
        AnimalData babyData = new AnimalData(inheritedMaxHunger, inheritedMaxHunger, inheritedLevel, 0, inheritedBond, 0);
        // Cached and saved, but not added to interactedAnimals, so the timers leave it alone until
        // someone interacts with it.
        setAnimalData(babyId, babyData);
        saveAnimalData(babyId);

        updateHungerDisplay(baby, babyData);

        QuestManager.completeQuest(player.getUniqueId(), QuestManager.QuestType.BREEDING_SUCCESS);
        updateLegacyQuestProgress(player, parent1, data1);
        if (miniTaskManager != null) {
            miniTaskManager.recordProgress(player, MiniTaskManager.TaskType.BREED_ANIMAL, parent1.getType(), 1.0);
        }
        GeneticsSystemInitializer.trackQuestAction(player, GeneticsQuestSystem.QuestType.BREED_ANIMAL, baby.getType(), "Bred animal");
        playBreedingEffects(parent1, parent2, baby);

        player.sendMessage(getMessage(player, "breeding_success")
                .replace("{animal}", getAnimalDisplayName(parent1))
                .replace("{baby_level}", String.valueOf(inheritedLevel))
                .replace("{baby_bond}", String.valueOf(inheritedBond)));

        // Gives 1 to 7 experience points.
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
        // MythicMobs mobs use their own type name, lower-cased. Everything else uses the entity
        // type, for example "mushroom_cow".
        if (compatibility.isMythicMobsEnabled() && compatibility.isMythicMob(animal)) {
            String mythicType = compatibility.getMythicMobType(animal);
            if (mythicType != null) {
                return mythicType.toLowerCase();
            }
        }
        return animal.getType().name().toLowerCase();
    }

    private int[] getCornerSlots(String layoutType) {
        // Top-left, top-right, bottom-left and bottom-right for 3, 5 and 6 rows. For 6 rows, 45 is
        // 5 x 9 and 53 is the last slot.
        switch (layoutType.toLowerCase()) {
            case "small":
                return new int[]{0, 8, 18, 26};
            case "large":
                return new int[]{0, 8, 45, 53};
            case "medium":
                return new int[]{0, 8, 36, 44};
            default:
                return new int[]{0, 8, 45, 53};
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Admins get the support notice and the update notice on every join.
        if (player.hasPermission("evnorio.admin")) {
            sendAdminSupportNotice(player);
            UpdateChecker updateChecker = new UpdateChecker(this, 117419);
            updateChecker.notifyPlayer(player);
        }

        if (miniTaskManager != null) {
            miniTaskManager.handlePlayerJoin(player);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Per-player cooldowns are forgotten on quit, so they start fresh on rejoin. An open
        // bond-sync session is cancelled without payout.
        UUID playerId = event.getPlayer().getUniqueId();
        careAlertCooldowns.remove(playerId);
        whistleCooldowns.remove(playerId);
        comfortCooldowns.remove(playerId);

        herdPulseCooldowns.remove(playerId);

        lastGuiOpen.remove(playerId);
        cancelBondSyncSession(activeBondSyncPlayers.get(event.getPlayer().getUniqueId()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        // Only pressing sneak counts. Releasing it is ignored.
        if (!event.isSneaking()) {
            return;
        }

        BondSyncSession session = activeBondSyncPlayers.get(event.getPlayer().getUniqueId());
        if (session == null) {
            return;
        }

        // The hit test uses the cursor position at the moment of the press.
        resolveBondSyncSession(session, session.isInSweetSpot(), false);
    }

    private void consumeItem(final Player player, final org.bukkit.inventory.EquipmentSlot hand) {
        final ItemStack item = player.getInventory().getItem(hand);
        if (item == null || item.getAmount() <= 0) {
            return;
        }
        // Creative players keep their item.
        if (player.getGameMode() != GameMode.CREATIVE) {
            item.setAmount(item.getAmount() - 1);
        }
    }

    private void consumeWaterItem(final Player player, final org.bukkit.inventory.EquipmentSlot hand, final ItemStack item) {
        if (player.getGameMode() == GameMode.CREATIVE || item == null || item.getAmount() <= 0) {
            return;
        }

        // A water bucket is swapped for an empty bucket. Other water items lose one.
        if (item.getType() == Material.WATER_BUCKET) {
            player.getInventory().setItem(hand, new ItemStack(Material.BUCKET));
            return;
        }

        consumeItem(player, hand);
    }

    /**
     * Handles player interaction with animals.
     * Manages feeding, watering, riding, disease cures, and GUI opening.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // The event fires once per hand. Only the main-hand call is handled.
        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND) {
            return;
        }

        if (!(event.getRightClicked() instanceof Animals animal)) {
            return;
        }

        if (!isWorldEnabled(animal.getWorld()) || isEntityTypeIgnored(animal.getType()) || !compatibility.isSupportedEntity(animal) || !animal.isValid()) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        boolean usingAir = itemInHand == null || itemInHand.getType() == Material.AIR;
        // Computed before the vanilla pass-through, so the feed list is checked even for items
        // vanilla then takes.
        boolean validFeedItem = !usingAir && hasValidFeedItemForAnimal(player, animal);

        // Check if player is trying to feed with breeding item or it's a trading item
        if (shouldAllowVanillaUtilityInteraction(animal, itemInHand)) {
            // From here on each branch cancels the vanilla interaction. Branch order: vanilla
            // pass-through, milking block, tracking, sneak menu, water, cure, feed, ride.
            return; // Allow vanilla interaction for breeding/trading
        }

        // With vanilla milking disabled, bucket clicks on cows and mooshrooms are simply blocked.
        if (disableVanillaMilking && itemInHand != null && itemInHand.getType() == Material.BUCKET && isVanillaMilkableEntityType(animal.getType())) {
            event.setCancelled(true);
            return;
        }

        UUID animalId = animal.getUniqueId();
        // Any click that gets this far creates the data and tracks the animal, even if nothing
        // else happens.
        AnimalData data = getOrCreateAnimalData(animalId);
        interactedAnimals.add(animalId);
        setLastAnimalMetadata(player, animal);

        // Sneak-click always opens the menu, whatever is held.
        if (player.isSneaking()) {
            event.setCancelled(true);
            openEnhancedAnimalGUI(player, animal);
            return;
        }

        if (waterSystemEnabled && itemInHand != null && itemInHand.getType() == waterItem) {
            event.setCancelled(true);
            if (data.getThirst() < data.getMaxThirst()) {
                // Thirst is capped at its maximum: 8 of 10 watered for 5 ends at 10.
                int newThirst = Math.min(data.getMaxThirst(), data.getThirst() + thirstRestoreAmount);
                data.setThirst(newThirst);
                player.sendMessage(getMessage(player, "animal_watered").replace("{animal}", getAnimalDisplayName(animal)));
                if (enableParticles) {
                    animal.getWorld().spawnParticle(Particle.WATER_SPLASH, animal.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.0);
                    totalParticlesSpawned++;
                }
                animal.getWorld().playSound(animal.getLocation(), Sound.ENTITY_GENERIC_DRINK, 1f, 1f);
                totalSoundsPlayed++;
                consumeWaterItem(player, event.getHand(), itemInHand);
                updateHungerDisplay(animal, data);
                saveAnimalData(animalId);
            } else {
                player.sendMessage(getMessage(player, "animal_not_thirsty").replace("{animal}", getAnimalDisplayName(animal)));
            }
            return;
        }

        if (diseaseSystemEnabled && itemInHand != null && itemInHand.getType() == cureItem) {
            event.setCancelled(true);
            if (data.isSick()) {
                data.setSick(false);
                player.sendMessage(getMessage(player, "animal_cured").replace("{animal}", getAnimalDisplayName(animal)));
                if (enableParticles) {
                    animal.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, animal.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.0);
                    totalParticlesSpawned++;
                }
                animal.getWorld().playSound(animal.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
                totalSoundsPlayed++;
                consumeItem(player, event.getHand());
                updateHungerDisplay(animal, data);
                saveAnimalData(animalId);
            } else {
                player.sendMessage(getMessage(player, "animal_not_sick").replace("{animal}", getAnimalDisplayName(animal)));
            }
            return;
        }

        if (validFeedItem) {
            event.setCancelled(true);
            startFeedingProcess(player, animal, animalId, data);
            return;
        }

        if (disableRiding) {
            return;
        }

        // Other held items do nothing and the vanilla click is left alone.
        if (!usingAir) {
            return;
        }

        event.setCancelled(true);

        int requiredLevel = animalRidingSystem != null ? animalRidingSystem.getMinRidingLevel() : 6;
        int requiredHunger = animalRidingSystem != null ? animalRidingSystem.getMinHungerToRide() : 5;
        // With hunger disabled, only the level matters for riding.
        boolean hungerOkay = disableHungerSystem || data.getHunger() >= requiredHunger;
        boolean levelOkay = data.getLevel() >= requiredLevel;
        boolean canRide = levelOkay && hungerOkay;

        if (canRide) {
            if (!animal.getPassengers().isEmpty()) {
                player.sendMessage(getMessage(player, "animal_already_ridden"));
                return;
            }
            animalRidingSystem.startRidingCommand(player, animal, data);
        } else {
            // The level message wins when both requirements fail.
            String messageKey = levelOkay ? "ride_hunger_too_low" : "ride_level_too_low";
            player.sendMessage(getMessage(player, messageKey)
                    .replace("{animal}", getAnimalDisplayName(animal))
                    .replace("{required_level}", String.valueOf(requiredLevel))
                    .replace("{level}", String.valueOf(data.getLevel()))
                    .replace("{hunger}", String.valueOf(data.getHunger()))
                    .replace("{required_hunger}", String.valueOf(requiredHunger))
                    .replace("{max_hunger}", String.valueOf(data.getMaxHunger())));
        }
    }

    /**
     * Processes entity damage events to handle animal interactions.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only direct hits by a player on tracked animals are handled. Projectile hits have a
        // projectile as the damager and are ignored.
        if (!(event.getEntity() instanceof Animals animal))
            return;

        if (!(event.getDamager() instanceof Player player))
            return;

        if (!isWorldEnabled(animal.getWorld()))
            return;

        if (isEntityTypeIgnored(animal.getType()))
            return;

        if (!isSupportedAnimal(animal)) {
            return;
        }

        UUID animalId = animal.getUniqueId();
        if (!interactedAnimals.contains(animalId)) {
            return;
        }

        final double finalDamage = event.getFinalDamage();

        // Only a blow that would kill is intercepted. The damage is cancelled, the plugin drops
        // the items itself and removes the entity, so no vanilla death or death event follows.
        if (finalDamage >= animal.getHealth()) {
            event.setCancelled(true);

            AnimalData data = getOrCreateAnimalData(animalId);

            KillResult result = validateKillAttempt(player, data, false);

            sendKillMessage(player, result);

            if (result == KillResult.SUCCESS) {
                List<ItemStack> drops = dropHandler.getDrops(animal, data, true);
                for (ItemStack item : drops) {
                    if (item != null) {
                        animal.getWorld().dropItemNaturally(animal.getLocation(), item);
                    }
                }
            } else {
                // A failed check still drops items, using the lower-quality drop table.
                List<ItemStack> lowQualityDrops = dropHandler.getDrops(animal, data, false);
                for (ItemStack item : lowQualityDrops) {
                    if (item != null) {
                        animal.getWorld().dropItemNaturally(animal.getLocation(), item);
                    }
                }
            }

            playKillEffects(player, animal);

            // Removed before saving, so the save deletes the stored row.
            removeAnimalData(animalId);
            animal.remove();
            saveAnimalData(animalId);
        }
    }

    /**
     * Handles entity death events.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Animals animal))
            return;

        // Animals dying in disabled worlds lose their cached data and stored row.
        if (!isWorldEnabled(animal.getWorld())) {
            UUID animalId = animal.getUniqueId();
            if (animalDataCache.containsKey(animalId)) {
                animalDataCache.remove(animalId);
                interactedAnimals.remove(animalId);
                removeAnimalFromAllPlayers(animalId);
                Integer mappedId = animalUuidToIdMap.remove(animalId);
                if (mappedId != null) {
                    animalIdMap.remove(mappedId);
                }
                databaseManager.deleteAnimalDataAsync(animalId);
            }
            return;
        }

        UUID animalId = animal.getUniqueId();
        if (!interactedAnimals.contains(animalId)) {
            return;
        }

    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Runs off the server thread. It only checks metadata and cancels the message, and passes
        // the real work to the server thread.
        Player player = event.getPlayer();

        // Check if the player is renaming an animal
        if (!player.hasMetadata(RENAMING_ANIMAL_META_KEY))
            return;

        // The reply is kept out of public chat.
        event.setCancelled(true); // Cancel the chat event to prevent the message from going public

        // Trimmed, so surrounding spaces do not count toward the length limit.
        String newName = event.getMessage().trim(); // Get the new name from the player's message

        // Either literal aborts the rename, ignoring case.
        if (newName.equalsIgnoreCase("cancel") || newName.equalsIgnoreCase("\u043e\u0442\u043c\u0435\u043d\u0430")) {
            player.removeMetadata(RENAMING_ANIMAL_META_KEY, EvnoRio.this); // Remove the metadata (ensuring removal from the
                                                                        // correct plugin)
            player.sendMessage(getMessage(player, "rename_cancelled"));
            return;
        }

        // Rename the animal on the main thread
        new BukkitRunnable() {
            // The rename runs on the server thread because it changes the entity and the cached
            // data.
            @Override
            public void run() {
                handleAnimalRename(player, newName);
            }
        }.runTask(this); // Run the task synchronously
    }

    @EventHandler
    public void onPlayerInteractEntityVanillaMilk(PlayerInteractEntityEvent event) {
        // Active only when the override is on and vanilla milking is not disabled.
        // onPlayerInteractEntity lets bucket clicks on cows through in that case, so this handler
        // deals with them.
        if (disableVanillaMilking || !vanillaMilkingOverrideEnabled) {
            return; // Vanilla milking disabled or override off, don't manage vanilla milking
        }

        // Check if interaction should be processed
        if (!(event.getRightClicked() instanceof Animals animal))
            return;

        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND)
            return;

        if (!isWorldEnabled(animal.getWorld()))
            return;
        // Registered without ignoreCancelled, so the check is done by hand after the world test.
        if (event.isCancelled())
            return;

        if (isEntityTypeIgnored(animal.getType()))
            return;

        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItemInMainHand();

        // Only process milking with an empty bucket
        if (itemInHand == null || itemInHand.getType() != Material.BUCKET)
            return;

        // Check if the animal type is in the list of milkable animals from config
        String animalTypeKey = animal.getType().name().toUpperCase();
        // The animals that can be milked come from config, not only cows.
        if (!vanillaMilkableAnimals.contains(animalTypeKey)) {
            return;
        }

        // Calculate chance of successfully milking
        double randomValue = ThreadLocalRandom.current().nextDouble(100);
        // A percentage roll: with chance 40, rolls 0 to under 40 succeed. A failure still cancels
        // the vanilla milking.
        if (randomValue >= vanillaMilkingChance) {
            String message = vanillaMilkingFailureMsg;
            message = message.replace("{animal_name}", getAnimalDisplayName(animal));
            player.sendMessage(ColorUtils.colorize(message));
            event.setCancelled(true);
            return;
        }

        // Give milk bucket
        ItemStack milkBucket = new ItemStack(Material.MILK_BUCKET);
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(milkBucket);

        // Drop item if inventory is full
        if (!leftovers.isEmpty()) {
            for (ItemStack item : leftovers.values()) {
                animal.getWorld().dropItemNaturally(animal.getLocation(), item);
            }
        }

        // Remove empty bucket
        if (itemInHand.getAmount() == 1) {
            // The last bucket becomes an empty hand. Otherwise one bucket is taken.
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        } else {
            itemInHand.setAmount(itemInHand.getAmount() - 1);
        }

        // Play milking sound
        animal.getWorld().playSound(animal.getLocation(), Sound.ENTITY_COW_MILK, 1.0f, 1.0f);
        totalSoundsPlayed++;
        // Quest progress is recorded only for cows and mooshrooms, both as COW.
        if (animal.getType() == EntityType.COW || animal.getType() == EntityType.MUSHROOM_COW) {
            GeneticsSystemInitializer.trackQuestAction(player, GeneticsQuestSystem.QuestType.MILK_COW, EntityType.COW, "Milked cow");
        }

        // Cancel event to prevent default action
        event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerInteractEntityBlockVanillaMilk(PlayerInteractEntityEvent event) {
        // This block applies in every world, including disabled ones.
        if (!disableVanillaMilking) {
            return; // Only block milking when vanilla milking is disabled
        }

        if (!(event.getRightClicked() instanceof Animals animal))
            return;

        if (event.getHand() != org.bukkit.inventory.EquipmentSlot.HAND)
            return;

        if (isEntityTypeIgnored(animal.getType()))
            return;

        // Only cows and mooshrooms are milked by vanilla
        if (!(animal.getType() == EntityType.COW || animal.getType() == EntityType.MUSHROOM_COW)) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack itemInHand = player.getInventory().getItemInMainHand();

        if (itemInHand.getType() == Material.BUCKET) {
            // Cancel the event to block vanilla milking
            event.setCancelled(true);
        }
    }

    private MetadataValue getOwnedMetadata(List<MetadataValue> metadataValues) {
        // Only this plugin's value counts, among the values all plugins keep under the same key.
        for (MetadataValue metadataValue : metadataValues) {
            if (metadataValue == null) {
                continue;
            }

            if (metadataValue.getOwningPlugin() != EvnoRio.this) {
                continue;
            }

            return metadataValue;
        }

        return null;
    }

    // Page 2 Items
    private static class SecondPageItemConfig {
        /**
         * One second-page button read from gui_second_page.items.<key>. Unknown materials become
         * STONE. The premium lore lists are added depending on feature availability.
         */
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

    /**
     * One first-page item read from gui.items.<key>. A position of -1 means the item is not placed
     * in that layout.
     */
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

    /**
     * State of one bond-sync round. It is changed only by the server-thread timer and the sneak
     * and quit handlers. The cursor starts at 0 moving right, and the sweet spot bounds are
     * inclusive.
     */
    private static class BondSyncSession {
        final UUID playerId;
        final UUID animalId;
        final AnimalData data;
        final ItemStack baseResource;
        final int barLength;
        final int sweetSpotStart;
        final int sweetSpotEnd;
        int cursor;
        int direction;
        int elapsedTicks;
        boolean resolved;
        BukkitTask task;

        BondSyncSession(UUID playerId, UUID animalId, AnimalData data, ItemStack baseResource, int barLength,
                    int sweetSpotStart, int sweetSpotEnd) {
            this.playerId = playerId;
            this.animalId = animalId;
            this.data = data;
            this.baseResource = baseResource;
            this.barLength = barLength;
            this.sweetSpotStart = sweetSpotStart;
            this.sweetSpotEnd = sweetSpotEnd;
            this.cursor = 0;
            this.direction = 1;
            this.elapsedTicks = 0;
            this.resolved = false;
        }

        /**
         * Both ends are included: a sweet spot starting at 4 with size 3 covers cells 4, 5 and 6.
         */
        boolean isInSweetSpot() {
            return this.cursor >= this.sweetSpotStart && this.cursor <= this.sweetSpotEnd;
        }
    }

}
