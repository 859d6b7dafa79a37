/*
 * Tracks which traits each animal has unlocked and how many points each player holds, in two
 * static concurrent maps, and writes each map to its own file with Java serialization.
 * initializeStorage must run first: it sets both paths and loads both maps, and the save methods
 * do nothing while the paths are null. Unlocking a trait checks that the animal is registered,
 * that the trait is in the config, that the player can pay its cost and that the animal has the
 * prior tier, then spends the points and writes to disk. Both save methods write a temp file and
 * rename it while holding a shared lock. Animal saves also keep a backup copy, which the loader
 * restores once if reading fails; points saves are blocked after a failed points load.
 */
package evnorio.evnorio.genetics;

import evnorio.evnorio.EvnoRio;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.EntityType;

/**
 * Manages genetics data for all tracked animals and player points.
 * Uses thread-safe collections for async operation support.
 */
public class AnimalGeneticsManager {
    // Thread-safe collections for async access
    private static final Map<UUID, AnimalGenetics> geneticsCache = new ConcurrentHashMap<>();
    /**
     * Entries are created on demand by getPlayerPoints, so any lookup adds a zero balance that
     * later saves write out.
     */
    private static final Map<UUID, PlayerGeneticsPoints> playerPoints = new ConcurrentHashMap<>();

    // File for persistent genetics data storage
    private static Path geneticsDataFile;
    /**
     * Both paths stay null until initializeStorage sets them, and each save method returns early
     * while its path is null.
     */
    private static Path playerPointsFile;
    // Set when the points file could not be read, so a save does not overwrite it
    private static volatile boolean playerPointsLoadFailed = false;

    /**
     * One lock guards both save methods, so two threads never write the same temp file at once;
     * saveGeneticsData releases it before calling savePlayerPoints, which takes it again.
     */
    private static final Object IO_LOCK = new Object();

    /**
     * Starts at zero, so the first throttled call always saves, because the current time minus
     * zero is far above the throttle window.
     */
    private static volatile long lastPlayerPointsSaveAt = 0L;
    /**
     * Example: saves at 10000 ms, skips a call at 12000 ms because only 2000 ms have passed, then
     * saves at 15000 ms; a skipped change stays in memory until some later save.
     */
    private static final long PLAYER_POINTS_SAVE_THROTTLE_MS = 5000L;

    private static EvnoRio plugin;

    /**
     * Genetics points held by a player.
     */
    public static class PlayerGeneticsPoints implements Serializable {
        private static final long serialVersionUID = 1L;
        private int totalPoints = 0;

        public int getTotalPoints() {
            return totalPoints;
        }

        public void addPoints(int points) {
            // There is no bounds check, so a negative argument lowers the total.
            totalPoints += points;
        }

        /**
         * Deducts only when the balance covers the cost; with 5 points, spending 7 returns false
         * and leaves the balance at 5.
         */
        public boolean spendPoints(int points) {
            if (totalPoints >= points) {
                totalPoints -= points;
                return true;
            }
            return false;
        }
    }

    /**
     * Represents the genetics of a single animal.
     */
    public static class AnimalGenetics implements Serializable {
        private static final long serialVersionUID = 1L;
        private final UUID animalUUID;
        private final EntityType animalType;
        /**
         * Holds trait ids; the set ignores duplicates, so unlocking the same id twice keeps one
         * entry.
         */
        private final Set<String> unlockedTraits;
        private int highestTierUnlocked;

        public AnimalGenetics(UUID animalUUID, EntityType animalType) {
            this.animalUUID = animalUUID;
            this.animalType = animalType;
            this.unlockedTraits = new HashSet<>();
            this.highestTierUnlocked = 0;
        }

        public UUID getAnimalUUID() {
            return animalUUID;
        }

        public EntityType getAnimalType() {
            return animalType;
        }

        public Set<String> getUnlockedTraits() {
            // Returns the live set rather than a copy, so a caller that changes it changes the
            // stored genetics and what the next save writes.
            return unlockedTraits;
        }

        public int getHighestTierUnlocked() {
            return highestTierUnlocked;
        }

        /**
         * Keeps the maximum tier seen; unlocking a tier 3 trait and then a tier 1 trait leaves
         * highestTierUnlocked at 3.
         */
        public void unlockTrait(String traitId, int tier) {
            unlockedTraits.add(traitId);
            if (tier > highestTierUnlocked) {
                highestTierUnlocked = tier;
            }
        }

        public boolean hasTraitUnlocked(String traitId) {
            return unlockedTraits.contains(traitId);
        }

        /**
         * Calculate total hunger reduction multiplier based on unlocked traits.
         * Capped at 0.5 (50% max reduction).
         */
        public double getTotalHungerReduction() {
            double total = 0.0;
            GeneticsConfig config = GeneticsSystemInitializer.getConfig();
            if (config == null)
                return 0.0;

            // Trait ids missing from the current config are skipped, so they add nothing to the
            // total.
            for (String traitId : unlockedTraits) {
                GeneticsConfig.TraitConfig trait = config.getTraits().get(traitId);
                if (trait != null && "hunger_reduction".equals(trait.getBonusType())) {
                    total += trait.getBonusValue();
                }
            }
            // Example: two hunger_reduction traits worth 0.3 each sum to 0.6, and the cap returns
            // 0.5.
            return Math.min(total, 0.5); // Cap at 50%
        }

        /**
         * Calculate total health bonus multiplier based on unlocked traits.
         * Capped at 1.0 (100% max increase).
         */
        public double getTotalHealthBonus() {
            double total = 0.0;
            GeneticsConfig config = GeneticsSystemInitializer.getConfig();
            if (config == null)
                return 0.0;

            for (String traitId : unlockedTraits) {
                GeneticsConfig.TraitConfig trait = config.getTraits().get(traitId);
                if (trait != null && "health".equals(trait.getBonusType())) {
                    total += trait.getBonusValue();
                }
            }
            // Example: health traits worth 0.4 and 0.8 sum to 1.2, which the cap lowers to 1.0.
            return Math.min(total, 1.0); // Cap at 100%
        }

        /**
         * Damage bonus multiplier; no traits affect it, so it is always 0.0.
         */
        public double getTotalDamageBonus() {
            return 0.0;
        }

        /**
         * Calculate total speed bonus multiplier based on unlocked traits.
         * Capped at 0.5 (50% max increase).
         */
        public double getTotalSpeedBonus() {
            double total = 0.0;
            GeneticsConfig config = GeneticsSystemInitializer.getConfig();
            if (config == null)
                return 0.0;

            for (String traitId : unlockedTraits) {
                GeneticsConfig.TraitConfig trait = config.getTraits().get(traitId);
                // Only traits whose bonus type is exactly "speed" count; a null config makes the
                // method return 0.0 before the loop.
                if (trait != null && "speed".equals(trait.getBonusType())) {
                    total += trait.getBonusValue();
                }
            }
            return Math.min(total, 0.5); // Cap at 50%
        }

        /**
         * Luck bonus; no traits affect it, so it is always 0.
         */
        public int getTotalLuckBonus() {
            return 0;
        }
    }

    public static void registerAnimal(UUID animalUUID, EntityType animalType) {
        // Creates an entry only when none exists, so registering again never resets unlocked
        // traits; each new animal triggers a full save of both files.
        if (!geneticsCache.containsKey(animalUUID)) {
            geneticsCache.put(animalUUID, new AnimalGenetics(animalUUID, animalType));
            saveGeneticsData();
        }
    }

    /**
     * Initialize storage paths and load data.
     */
    public static void initializeStorage(EvnoRio pluginInstance) {
        plugin = pluginInstance;
        // Both files live in a genetics subfolder of the plugin data folder.
        geneticsDataFile = Paths.get(plugin.getDataFolder().getAbsolutePath(), "genetics", "animals.dat");
        playerPointsFile = Paths.get(plugin.getDataFolder().getAbsolutePath(), "genetics", "player_points.dat");

        try {
            // A failure here is only logged; each save calls createDirectories again before
            // writing.
            Files.createDirectories(geneticsDataFile.getParent());
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create genetics data directory: " + e.getMessage());
        }

        loadGeneticsData();
        loadPlayerPoints();
    }

    /**
     * Load genetics data from disk.
     * Uses thread-safe collections for async compatibility.
     */
    public static void loadGeneticsData() {
        // The public entry point allows one restore from backup; the recursive call passes false.
        loadGeneticsData(true);
    }

    @SuppressWarnings("unchecked")
    private static void loadGeneticsData(boolean allowBackupRestore) {
        // A missing file leaves the in-memory cache as it is, without clearing it.
        if (!Files.exists(geneticsDataFile)) {
            if (plugin != null && plugin.getConfig().getBoolean("genetics.debug-mode", false)) {
                plugin.getLogger().info("[Genetics] No genetics data file found, starting fresh");
            }
            return;
        }

        try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(geneticsDataFile))) {
            Map<UUID, AnimalGenetics> loadedData = (Map<UUID, AnimalGenetics>) ois.readObject();
            // The cache is cleared only after the whole map has been read, so a failed read keeps
            // the current entries.
            geneticsCache.clear();
            geneticsCache.putAll(loadedData);

            if (plugin != null) {
                plugin.getLogger().info("[Genetics] ✓ Loaded genetics data for " + loadedData.size() + " animals");

                if (plugin.getConfig().getBoolean("genetics.debug-mode", false)) {
                    loadedData.forEach((uuid, genetics) -> {
                        // The first eight characters of a UUID string are its first hex group,
                        // which keeps the debug line short.
                        plugin.getLogger().info("  - " + uuid.toString().substring(0, 8) +
                                ": " + genetics.getUnlockedTraits().size() + " traits");
                    });
                }
            }

        } catch (IOException | ClassNotFoundException e) {
            if (plugin != null) {
                plugin.getLogger().warning("[Genetics] ⚠ Failed to load genetics data: " + e.getMessage());
                // Try to restore from backup (only once)
                Path backupFile = Paths.get(geneticsDataFile.getParent().toString(), "animals.dat.bak");
                // Passing false on the retry stops an endless loop when the backup file cannot be
                // read either.
                if (allowBackupRestore && Files.exists(backupFile)) {
                    try {
                        // Copying the backup over the main file replaces the unreadable data, and
                        // the reload then reads the restored copy.
                        Files.copy(backupFile, geneticsDataFile, StandardCopyOption.REPLACE_EXISTING);
                        plugin.getLogger().info("[Genetics] ✓ Restored data from backup");
                        loadGeneticsData(false); // Load from restored file
                    } catch (IOException backupError) {
                        plugin.getLogger().warning("[Genetics] Failed to restore backup: " + backupError.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Load player points from disk.
     */
    @SuppressWarnings("unchecked")
    public static void loadPlayerPoints() {
        // Resetting the flag lets a later successful or file-less load re-enable points saves.
        playerPointsLoadFailed = false;
        if (!Files.exists(playerPointsFile)) {
            if (plugin != null && plugin.getConfig().getBoolean("genetics.debug-mode", false)) {
                plugin.getLogger().info("[Genetics] No player points file found, starting fresh");
            }
            return;
        }

        try (ObjectInputStream ois = new ObjectInputStream(Files.newInputStream(playerPointsFile))) {
            Map<UUID, PlayerGeneticsPoints> loadedData = (Map<UUID, PlayerGeneticsPoints>) ois.readObject();
            playerPoints.clear();
            playerPoints.putAll(loadedData);

            if (plugin != null) {
                plugin.getLogger().info("[Genetics] ✓ Loaded points for " + loadedData.size() + " players");
            }

        } catch (IOException | ClassNotFoundException e) {
            // Blocks savePlayerPoints, so the unreadable file is not overwritten with whatever
            // points are held in memory.
            playerPointsLoadFailed = true;
            if (plugin != null) {
                plugin.getLogger().warning("[Genetics] ⚠ Failed to load player points: " + e.getMessage());
            }
        }
    }

    /**
     * Save genetics data to disk.
     * Uses atomic writes to prevent corruption from concurrent saves.
     */
    public static void saveGeneticsData() {
        // Returning here also skips the player points save at the end of this method.
        if (geneticsDataFile == null)
            return;

        synchronized (IO_LOCK) {
            try {
                Files.createDirectories(geneticsDataFile.getParent());

                // Create backup of existing file
                Path backupFile = Paths.get(geneticsDataFile.getParent().toString(), "animals.dat.bak");
                // The backup holds the file as it was before this save; if the copy fails, the
                // save still goes on.
                if (Files.exists(geneticsDataFile)) {
                    try {
                        Files.copy(geneticsDataFile, backupFile, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        // Backup failed, but continue with save
                    }
                }

                // Write atomically: write to temp file, then rename
                Path tempFile = geneticsDataFile.resolveSibling("animals.dat.tmp");
                try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(tempFile))) {
                    // Serializes a copy of the map, so concurrent puts do not change what is being
                    // iterated, though the AnimalGenetics objects inside are the same instances.
                    oos.writeObject(new ConcurrentHashMap<>(geneticsCache)); // Create snapshot
                    oos.flush();
                }

                // Atomic rename
                try {
                    // On file systems that support it, the rename replaces the target in one step,
                    // so a reader sees either the old file or the new one and never a half-written
                    // one; otherwise it falls back to a plain replacing move.
                    Files.move(tempFile, geneticsDataFile, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tempFile, geneticsDataFile, StandardCopyOption.REPLACE_EXISTING);
                }

                if (plugin != null && plugin.getConfig().getBoolean("genetics.debug-mode", false)) {
                    plugin.getLogger().info("[Genetics] Genetics data saved: " + geneticsCache.size() + " animals");
                }
            } catch (IOException e) {
                if (plugin != null) {
                    plugin.getLogger().log(Level.WARNING, "[Genetics] Failed to save genetics data", e);
                }
            }
        }

        // Save player points
        savePlayerPoints();
    }

    /**
     * Save player points to disk.
     */
    public static void savePlayerPoints() {
        // Saving stops while the last load failed, until loadPlayerPoints runs again and succeeds.
        if (playerPointsFile == null || playerPointsLoadFailed)
            return;

        synchronized (IO_LOCK) {
            try {
                Files.createDirectories(playerPointsFile.getParent());

                Path tempFile = playerPointsFile.resolveSibling("player_points.dat.tmp");
                try (ObjectOutputStream oos = new ObjectOutputStream(Files.newOutputStream(tempFile))) {
                    // Writes a copy of the map for the same reason as the animal save; there is no
                    // backup step for this file.
                    oos.writeObject(new ConcurrentHashMap<>(playerPoints));
                    oos.flush();
                }

                try {
                    Files.move(tempFile, playerPointsFile, StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(tempFile, playerPointsFile, StandardCopyOption.REPLACE_EXISTING);
                }

                if (plugin != null && plugin.getConfig().getBoolean("genetics.debug-mode", false)) {
                    plugin.getLogger().info("[Genetics] Player points saved: " + playerPoints.size() + " players");
                }

            } catch (IOException e) {
                if (plugin != null) {
                    plugin.getLogger().warning("[Genetics] Failed to save player points: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Get genetics for an animal.
     */
    public static Optional<AnimalGenetics> getAnimalGenetics(UUID animalUUID) {
        // Returns an empty Optional for animals that were never registered or were removed.
        return Optional.ofNullable(geneticsCache.get(animalUUID));
    }

    /**
     * Get genetics points for a player.
     */
    public static PlayerGeneticsPoints getPlayerPoints(UUID playerId) {
        // Creates and stores a zero balance on first lookup, so reads also add entries.
        return playerPoints.computeIfAbsent(playerId, k -> new PlayerGeneticsPoints());
    }

    /**
     * Add points to a player (typically from completing quests).
     */
    public static boolean addQuestPoints(UUID playerId, int points) {
        // Always returns true; the amount is not checked, so zero or negative values pass through.
        PlayerGeneticsPoints pts = getPlayerPoints(playerId);
        pts.addPoints(points);

        if (plugin != null && plugin.getConfig().getBoolean("genetics.debug-mode", false)) {
            plugin.getLogger().info("[Genetics] Added " + points + " points to player " +
                    playerId.toString().substring(0, 8) + ": total = " + pts.getTotalPoints());
        }

        // Throttle disk writes
        savePlayerPointsThrottled();
        return true;
    }

    /**
     * Throttled save for player points - coalesces rapid updates.
     */
    private static void savePlayerPointsThrottled() {
        long now = System.currentTimeMillis();
        // Saves only when at least the throttle window has passed since the last throttled save.
        if (now - lastPlayerPointsSaveAt >= PLAYER_POINTS_SAVE_THROTTLE_MS) {
            lastPlayerPointsSaveAt = now;
            savePlayerPoints();
        }
    }

    /**
     * Unlock a genetic trait for an animal by a player with sufficient points.
     */
    public static boolean unlockTrait(UUID playerId, UUID animalUUID, String traitId) {
        // Every check runs before any points are spent, so a rejected unlock never changes the
        // balance.
        AnimalGenetics genetics = geneticsCache.get(animalUUID);
        if (genetics == null)
            return false;

        if (genetics.hasTraitUnlocked(traitId)) {
            return false; // Already unlocked
        }

        GeneticsConfig config = GeneticsSystemInitializer.getConfig();
        if (config == null)
            return false;

        GeneticsConfig.TraitConfig trait = config.getTraits().get(traitId);
        if (trait == null)
            return false;

        PlayerGeneticsPoints playerPts = getPlayerPoints(playerId);
        // This check lets the method return early; spendPoints checks the balance again before
        // deducting.
        if (playerPts.getTotalPoints() < trait.getCost()) {
            return false; // Not enough points
        }

        // Check tier requirements
        if (trait.getTier() > 1) {
            // A trait of tier N needs the animal's highest tier to be at least N-1; with highest
            // tier 1, a tier 3 trait is rejected, and tiers of 1 or below have no requirement.
            if (genetics.getHighestTierUnlocked() < trait.getTier() - 1) {
                return false; // Haven't unlocked previous tier
            }
        }

        if (playerPts.spendPoints(trait.getCost())) {
            genetics.unlockTrait(traitId, trait.getTier());
            // Writes both files right away, bypassing the throttle used for quest points.
            saveGeneticsData();
            savePlayerPoints(); // Save points immediately when spent
            return true;
        }

        return false;
    }

    /**
     * Remove genetics data for an animal.
     */
    public static void removeAnimalGenetics(UUID animalUUID) {
        // Changes memory only; the file drops this animal only at the next genetics save.
        geneticsCache.remove(animalUUID);
    }

    /**
     * Clear all genetics data.
     */
    public static void clearAll() {
        // Changes memory only; a save after this writes empty maps over both files, unless the
        // points save is blocked by a failed load.
        geneticsCache.clear();
        playerPoints.clear();
    }

    /**
     * Get all animals with genetics.
     */
    public static Set<UUID> getAllAnimalsWithGenetics() {
        // Returns a copy of the keys, so later registrations or removals do not affect a caller's
        // iteration.
        return new HashSet<>(geneticsCache.keySet());
    }
}
