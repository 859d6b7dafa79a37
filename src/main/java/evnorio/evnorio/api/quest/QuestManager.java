/*
 * Keeps each player's quest state in a static in-memory map keyed by player UUID. Every static
 * helper goes through getPlayerQuests, which creates an empty PlayerQuests the first time a UUID
 * is seen, so even read-only queries add an entry. This code writes the state nowhere else, so it
 * lasts only while the class is loaded. resetPlayerQuests removes a player's entry entirely.
 */
package evnorio.evnorio.api.quest;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * API for managing quests/achievements
 */
public class QuestManager {

    /**
     * Each constant pairs a string id with a description of its goal, and getId and getDescription
     * return them.
     */
    public enum QuestType {
        FIRST_BOND("first_bond", "Bond with your first animal"),
        LEVEL_5("level_5", "Reach level 5 with an animal"),
        LEVEL_10("level_10", "Reach level 10 with an animal"),
        FEED_10("feed_10", "Feed an animal 10 times"),
        FEED_50("feed_50", "Feed animals 50 times total"),
        BOND_50("bond_50", "Achieve 50% bond with any animal"),
        BOND_100("bond_100", "Achieve 100% bond with any animal"),
        COLLECT_3("collect_3", "Tame 3 different animals"),
        COLLECT_10("collect_10", "Tame 10 different animals"),
        EXOTIC_TAME("exotic_tame", "Tame a rare exotic animal"),
        RIDE_DISTANCE("ride_distance", "Ride animals for 1000 blocks"),
        RESOURCES_100("resources_100", "Collect 100 resources from animals"),
        BREEDING_SUCCESS("breeding_success", "Successfully breed two animals"),
        MASTER_TRAINER("master_trainer", "Have 5 animals at level 10");

        private final String id;
        private final String description;

        QuestType(String id, String description) {
            this.id = id;
            this.description = description;
        }

        public String getId() {
            return id;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * A ConcurrentHashMap, so computeIfAbsent creates at most one PlayerQuests per UUID even when
     * calls run at the same time.
     */
    private static final Map<UUID, PlayerQuests> playerQuests = new ConcurrentHashMap<>();

    /**
     * Get player's quest progress
     */
    public static PlayerQuests getPlayerQuests(UUID playerId) {
        // PlayerQuests::new receives the UUID key as its constructor argument.
        return playerQuests.computeIfAbsent(playerId, PlayerQuests::new);
    }

    /**
     * Check if player has completed a quest
     */
    public static boolean isQuestCompleted(UUID playerId, QuestType questType) {
        return getPlayerQuests(playerId).isCompleted(questType);
    }

    /**
     * Mark quest as completed for player
     */
    public static void completeQuest(UUID playerId, QuestType questType) {
        getPlayerQuests(playerId).complete(questType);
    }

    /**
     * Get completed quests count for player
     */
    public static int getCompletedQuestsCount(UUID playerId) {
        return getPlayerQuests(playerId).getCompletedCount();
    }

    /**
     * Get all completed quests for player
     */
    public static Set<QuestType> getCompletedQuests(UUID playerId) {
        return getPlayerQuests(playerId).getCompleted();
    }

    /**
     * Reset quest progress for player
     */
    public static void resetPlayerQuests(UUID playerId) {
        // Once the entry is removed, the next lookup for this UUID starts again from an empty
        // PlayerQuests.
        playerQuests.remove(playerId);
    }

    /**
     * Quest progress storage
     */
    public static class PlayerQuests {
        private final UUID playerId;
        /**
         * A concurrent set, so completing the same quest twice leaves a single entry and the count
         * stays the same.
         */
        private final Set<QuestType> completed;
        /**
         * Free-form counters keyed by string; a key that was never set reads as 0.
         */
        private final Map<String, Integer> progress;

        public PlayerQuests(UUID playerId) {
            this.playerId = playerId;
            this.completed = ConcurrentHashMap.newKeySet();
            this.progress = new ConcurrentHashMap<>();
        }

        public void complete(QuestType questType) {
            completed.add(questType);
        }

        public boolean isCompleted(QuestType questType) {
            return completed.contains(questType);
        }

        public int getCompletedCount() {
            return completed.size();
        }

        public Set<QuestType> getCompleted() {
            // Returns a copy, so callers can change the result without touching the stored
            // completions.
            return new HashSet<>(completed);
        }

        public void updateProgress(String key, int value) {
            // Replaces any earlier value for the key rather than adding to it.
            progress.put(key, value);
        }

        public int getProgress(String key) {
            return progress.getOrDefault(key, 0);
        }

        public UUID getPlayerId() {
            return playerId;
        }
    }
}
