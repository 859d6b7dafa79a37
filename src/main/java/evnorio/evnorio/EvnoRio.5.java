package evnorio.evnorio;
import evnorio.evnorio.genetics.GeneticsSystemInitializer;
import evnorio.evnorio.storage.DatabaseManager;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class EvnoRio extends JavaPlugin implements Listener {

    private ColorSelectionGUI colorSelectionGUI;
    private AnimalRidingSystem animalRidingSystem;
    private PluginCompatibility compatibility;
    private ProtocolLibIntegration protocolLibIntegration;
    private CustomDropManager customDropManager;
    private DropChanceHandler dropHandler;

    private AnimalHomeManager animalHomeManager;
    private DatabaseManager databaseManager;
    private FeedingStationManager feedingStationManager;
    private MiniTaskManager miniTaskManager;

    private boolean geneticsSystemEnabled;

    private static final Logger LOGGER = Logger.getLogger("EvnoRio");

    private final Map<UUID, AnimalData> animalDataCache = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>();
    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Long> whistleCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Long> careAlertCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Map<UUID, Long>> comfortCooldowns = new ConcurrentHashMap<>();
    private final Map<UUID, Map<UUID, Long>> herdPulseCooldowns = new ConcurrentHashMap<>();

    private FileConfiguration config;
    private boolean disableRiding;
    private boolean disableResourceCollection;
    private int maxAnimalsPerPlayer;
    private boolean disableHungerSystem;

    private BukkitTask hungerTask;
    private BukkitTask resourceTask;
    private BukkitTask bondDecayTask;
    private BukkitTask autoSaveTask;
    private BukkitTask cacheCleanupTask;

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

            if (args[0].equalsIgnoreCase("infect")) {
                if (!sender.hasPermission("evnorio.admin")) {
                    sender.sendMessage(getMessage(sender, "no_permission"));
                    return true;
                }
                if (!(sender instanceof Player))
                    return true;
                Player p = (Player) sender;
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
            if (args[0].equalsIgnoreCase("thirst")) {
                if (!sender.hasPermission("evnorio.admin")) {
                    sender.sendMessage(getMessage(sender, "no_permission"));
                    return true;
                }
                if (!(sender instanceof Player))
                    return true;
                Player p = (Player) sender;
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

            if (args[0].equalsIgnoreCase("limit") && sender instanceof Player player) {
                UUID playerId = player.getUniqueId();
                Set<UUID> animals = playerAnimals.getOrDefault(playerId, Collections.emptySet());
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

            if (args[0].equalsIgnoreCase("limits") && sender instanceof Player) {
                Player player = (Player) sender;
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

            if (args[0].equalsIgnoreCase("debug") && sender instanceof Player) {
                Player player = (Player) sender;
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

            handleCommandHelp(sender);
            return true;

        }

        if (cmdName.equals("animalhome")) {
            if (sender instanceof Player) {
                Player player = (Player) sender;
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
            if (sender instanceof Player) {
                Player player = (Player) sender;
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
            if (!(sender instanceof Player)) {
                sender.sendMessage(ColorUtils.colorize("&cThis command can only be used by players."));
                return true;
            }
            Player player = (Player) sender;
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
        sender.sendMessage(ColorUtils.colorize("&eCleaning up records older than " + days + " days..."));

        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            try {
                databaseManager.cleanupOldRecords(days);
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
        int dirtyAnimals = (int) animalDataCache.values().stream().filter(AnimalData::isDirty).count();
        String storageType = config.getString("storage.type", "sqlite");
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
                HandlerList.unregisterAll(animalRidingSystem);
            }
            animalRidingSystem = new AnimalRidingSystem(this, animalDataCache);
            getServer().getPluginManager().registerEvents(animalRidingSystem, this);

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
            boolean canBreed = canBreed(data, animal.getUniqueId());
            player.sendMessage(ColorUtils.colorize("&aBreeding: Level " + data.getLevel() + "/"
                    + 6 + " (min), " + (data.getLevel() >= 6 ? "✓" : "✗") + " Level OK, "
                    + (canBreed ? "✓ Ready" : "✗ On cooldown/LowLvl")));
        }
    }
}
