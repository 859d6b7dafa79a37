/*
 * Starts and stops the genetics feature, keeping all of its state in static fields that persist
 * between calls. Initialisation loads the config. If the feature is disabled, it undoes any
 * earlier run. Otherwise it prepares storage, loads custom quests, registers listeners and the
 * command, and schedules timers, in that order. Shutdown saves data, cancels the timers,
 * unregisters the listeners, clears caches and nulls the config and plugin. Because the fields
 * outlive each call, running initialisation again replaces the listeners and tasks instead of
 * adding a second set.
 */
package evnorio.evnorio.genetics;

import evnorio.evnorio.EvnoRio;

import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.scheduler.BukkitTask;

public class GeneticsSystemInitializer {

    /**
     * Null until initialisation sets it and null again after shutdown, so getConfig returns null
     * outside a running system.
     */
    private static GeneticsConfig config;
    private static EvnoRio plugin;
    /**
     * Kept so stopTasks can cancel the timers before rescheduling them or at shutdown.
     */
    private static BukkitTask autoSaveTask;
    private static BukkitTask questRefreshTask;
    /**
     * The two listener instances stay referenced so they can be unregistered later and so
     * trackQuestAction knows whether a tracker is live.
     */
    private static GeneticsEventListener geneticsListener;
    private static QuestProgressTracker questTracker;

    /**
     * Returns true only when the config is enabled and every step completes. An exception from any
     * step is logged and gives false, and the steps that already ran are not rolled back.
     */
    public static boolean initializeGeneticsSystems(EvnoRio pluginInstance) {
        // Assigned before the try so the catch block and logVerbose can use it.
        plugin = pluginInstance;
        try {
            plugin.getLogger().info("Initializing genetics system...");
            logVerbose("Loading genetics configuration...");
            config = new GeneticsConfig(plugin);

            // When the feature is switched off, timers, listeners and quest state from an earlier
            // enabled run are removed, so reloading with the feature off leaves nothing running.
            if (!config.isEnabled()) {
                stopTasks();
                if (geneticsListener != null) {
                    HandlerList.unregisterAll(geneticsListener);
                    geneticsListener = null;
                }
                if (questTracker != null) {
                    HandlerList.unregisterAll(questTracker);
                    questTracker = null;
                }
                GeneticsQuestSystem.clearAll();
                GeneticsQuestAPI.clearCustomQuests();
                plugin.getLogger().info("Genetics system is disabled in config.");
                return false;
            }

            logVerbose("Initializing genetics data storage...");
            // Storage is prepared before startTasks schedules the auto-save that calls
            // saveGeneticsData.
            AnimalGeneticsManager.initializeStorage(pluginInstance);
            logVerbose("Setting up genetics managers...");
            GeneticsGUIManager.setConfig(config);
            logVerbose("Initializing genetics manager...");
            initializeGeneticsManager();
            logVerbose("Loading custom genetics quests...");
            loadCustomQuests();
            logVerbose("Registering genetics listeners...");
            registerEventListeners();
            logVerbose("Registering genetics commands...");
            registerCommands();
            logVerbose("Starting genetics background tasks...");
            startTasks();

            plugin.getLogger().info("Genetics system loaded successfully.");
            return true;
        } catch (Exception e) {
            plugin.getLogger().severe("Genetics initialization failed: " + e.getMessage());
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize genetics systems", e);
            return false;
        }
    }

    private static void initializeGeneticsManager() {
    }

    /**
     * Registered custom quests are cleared first, so a reload replaces them instead of appending
     * to them. An error outside the per-quest handling is logged as a warning and does not fail
     * initialisation.
     */
    private static void loadCustomQuests() {
        try {
            GeneticsQuestAPI.clearCustomQuests();
            ConfigurationSection customQuestsSection = plugin.getConfig().getConfigurationSection("genetics.custom_quests");
            // The whole section is ignored unless its own enabled flag is explicitly true, because
            // the default is false.
            if (customQuestsSection == null || !customQuestsSection.getBoolean("enabled", false)) {
                return;
            }

            int loadedCount = 0;

            // Only direct children are read, and the section's own enabled switch is skipped
            // rather than treated as a quest.
            for (String questKey : customQuestsSection.getKeys(false)) {
                if (questKey.equals("enabled")) {
                    continue;
                }

                ConfigurationSection questSection = customQuestsSection.getConfigurationSection(questKey);
                // A quest with no enabled flag of its own counts as enabled.
                if (questSection == null || !questSection.getBoolean("enabled", true)) {
                    continue;
                }

                try {
                    String questType = questSection.getString("type", "DAILY");
                    String questName = questSection.getString("name", questKey);
                    String questDescription = questSection.getString("description", "Custom quest");
                    int questTarget = questSection.getInt("target", 50);
                    int questReward = questSection.getInt("reward", 25);
                    String questDifficulty = questSection.getString("difficulty", "MEDIUM");
                    String questActionType = questSection.getString("action_type", "CUSTOM");
                    int questWeight = questSection.getInt("weight", 1);
                    String questAnimalType = questSection.getString("animal_type");
                    String customAction = questSection.getString("custom_action");
                    boolean matchAnimalType = questSection.getBoolean("match_animal_type", false);

                    // Any type other than WEEKLY, in any case and including misspellings, becomes
                    // DAILY.
                    GeneticsQuestAPI.QuestCategory category = "WEEKLY".equalsIgnoreCase(questType)
                        ? GeneticsQuestAPI.QuestCategory.WEEKLY : GeneticsQuestAPI.QuestCategory.DAILY;
                    // Names are upper-cased first, so medium becomes MEDIUM. An unknown name makes
                    // valueOf throw, the inner catch logs a warning for that quest key, and the
                    // loop moves on to the next quest.
                    GeneticsQuestAPI.Difficulty difficulty = GeneticsQuestAPI.Difficulty.valueOf(questDifficulty.toUpperCase(Locale.ROOT));
                    GeneticsQuestAPI.ActionType actionType = GeneticsQuestAPI.ActionType.valueOf(questActionType.toUpperCase(Locale.ROOT));

                    boolean registered = GeneticsQuestAPI.registerCustomQuest(
                        questKey,
                        questName,
                        questDescription,
                        category,
                        questTarget,
                        questReward,
                        difficulty,
                        actionType,
                        questWeight,
                        questAnimalType,
                        customAction,
                        matchAnimalType
                    );

                    // A quest for which registerCustomQuest returns false is neither counted nor
                    // logged.
                    if (registered) {
                        loadedCount++;
                        if (isVerbose()) {
                            plugin.getLogger().info("[Genetics] Loaded custom quest: " + questName);
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("[Genetics] Error loading custom quest '" + questKey + "': " + e.getMessage());
                }
            }

            if (loadedCount > 0) {
                plugin.getLogger().info("[Genetics] Loaded " + loadedCount + " custom quests from config");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[Genetics] Error loading custom quests: " + e.getMessage());
        }
    }

    /**
     * Removing the old handlers first prevents events from being handled twice after a second
     * initialisation.
     */
    private static void registerEventListeners() {
        if (geneticsListener != null) {
            HandlerList.unregisterAll(geneticsListener);
        }
        if (questTracker != null) {
            HandlerList.unregisterAll(questTracker);
        }

        geneticsListener = new GeneticsEventListener(plugin, config);
        Bukkit.getPluginManager().registerEvents(geneticsListener, plugin);

        questTracker = new QuestProgressTracker(plugin);
        Bukkit.getPluginManager().registerEvents(questTracker, plugin);
    }

    private static void registerCommands() {
        GeneticsCommandExecutor commandExecutor = new GeneticsCommandExecutor(config);
        // Null when the command is not declared in plugin.yml. In that case only a warning is
        // logged and initialisation still succeeds.
        PluginCommand geneticsCommand = plugin.getCommand("genetics");
        if (geneticsCommand != null) {
            geneticsCommand.setExecutor(commandExecutor);
            geneticsCommand.setTabCompleter(commandExecutor);
        } else {
            plugin.getLogger().warning("[Genetics] Command 'genetics' is not defined in plugin.yml");
        }
    }

    private static void startTasks() {
        // Existing timers are cancelled first, so repeated initialisation never leaves two
        // auto-save tasks running.
        stopTasks();

        // Seconds to ticks, never below one second
        long saveInterval = Math.max(20L, config.getSaveInterval() * 20L);
        // Example: a save interval of 300 seconds gives 6000 ticks, with the first save after one
        // interval; 0 or a negative value gives 20 ticks. The task runs off the main server
        // thread.
        autoSaveTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                if (config.isDebugMode()) {
                    plugin.getLogger().info("[Genetics] Auto-saving data...");
                }
                AnimalGeneticsManager.saveGeneticsData();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "[Genetics] Auto-save task failed", e);
            }
        }, saveInterval, saveInterval);

        if (config.isAutoRefreshQuests()) {
            // 1200 ticks is 60 seconds at 20 ticks per second, so quests are checked once a
            // minute, starting one minute after scheduling.
            questRefreshTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                try {
                    GeneticsQuestSystem.checkAndRefreshQuests();
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "[Genetics] Quest refresh task failed", e);
                }
            }, 1200L, 1200L);
        }
    }

    /**
     * Does nothing when no task exists, and nulls the fields so a second call is a no-op.
     */
    private static void stopTasks() {
        if (autoSaveTask != null) {
            autoSaveTask.cancel();
            autoSaveTask = null;
        }
        if (questRefreshTask != null) {
            questRefreshTask.cancel();
            questRefreshTask = null;
        }
    }

    /**
     * Saves before cancelling timers and clearing caches so the final save still sees in-memory
     * data. It logs through the argument because the plugin field is nulled near the end.
     */
    public static void shutdownGeneticsSystems(EvnoRio pluginInstance) {
        try {
            pluginInstance.getLogger().info("Shutting down genetics system...");
            logVerbose(pluginInstance, "Saving genetics data...");
            AnimalGeneticsManager.saveGeneticsData();
            stopTasks();
            if (geneticsListener != null) {
                HandlerList.unregisterAll(geneticsListener);
                geneticsListener = null;
            }
            if (questTracker != null) {
                HandlerList.unregisterAll(questTracker);
                questTracker = null;
            }
            logVerbose(pluginInstance, "Clearing genetics caches...");
            AnimalGeneticsManager.clearAll();
            GeneticsQuestSystem.clearAll();
            GeneticsQuestAPI.clearCustomQuests();
            // From here on, getConfig returns null and the one-argument logVerbose logs nothing
            // until the next initialisation.
            config = null;
            plugin = null;
            pluginInstance.getLogger().info("Genetics system shut down.");
        } catch (Exception e) {
            pluginInstance.getLogger().log(Level.WARNING, "Error shutting down genetics system", e);
        }
    }

    public static GeneticsConfig getConfig() {
        return config;
    }

    /**
     * Actions reported while the system is disabled or shut down are dropped silently, because the
     * tracker is null then.
     */
    public static void trackQuestAction(Player player, GeneticsQuestSystem.QuestType type, EntityType animalType, String action) {
        if (questTracker != null) {
            questTracker.trackPluginAction(player, type, animalType, action);
        }
    }

    private static void logVerbose(String message) {
        logVerbose(plugin, message);
    }

    private static void logVerbose(EvnoRio pluginInstance, String message) {
        if (pluginInstance == null || !isVerbose(pluginInstance)) {
            return;
        }
        pluginInstance.getLogger().info("[Genetics] " + message);
    }

    private static boolean isVerbose() {
        return isVerbose(plugin);
    }

    /**
     * Either the global debug key or genetics.debug-mode turns on verbose logging; both default to
     * false.
     */
    private static boolean isVerbose(EvnoRio pluginInstance) {
        return pluginInstance != null && (
            pluginInstance.getConfig().getBoolean("debug", false) ||
            pluginInstance.getConfig().getBoolean("genetics.debug-mode", false)
        );
    }
}
