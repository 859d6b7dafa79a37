package evnorio.evnorio.genetics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.EntityType;

/**
 * Public API for registering and triggering genetics quests.
 */
public class GeneticsQuestAPI {

    public enum QuestCategory {
        DAILY,
        WEEKLY
    }

    public enum Difficulty {
        EASY, MEDIUM, HARD, EXPERT
    }

    public enum ActionType {
        FEED_ANIMAL,
        BREED_ANIMAL,
        SHEAR_SHEEP,
        MILK_COW,
        CUSTOM // For custom actions registered by other plugins
    }

    /**
     * Registry shared by all callers, keyed by the trimmed, lower-cased quest id. The concurrent
     * map lets registration, lookup and removal run from different threads without outside
     * locking.
     */
    private static final Map<String, CustomQuestTemplate> customQuests = new ConcurrentHashMap<>();

    public static class CustomQuestTemplate {
        private final String questId;
        private final String name;
        private final String description;
        private final QuestCategory category;
        private final int targetAmount;
        private final int rewardPoints;
        private final Difficulty difficulty;
        private final ActionType actionType;
        private final int weight;
        private final String animalType; // Optional: only for specific animal types
        private final String customAction; // For CUSTOM action type
        private final boolean matchAnimalType; // Whether to match the exact animal type

        /**
         * Stores the values exactly as given, so direct construction skips the defaults and
         * clamping in registerCustomQuest. Only animalType and customAction are trimmed and
         * upper-cased, and a blank one becomes null.
         */
        public CustomQuestTemplate(String questId, String name, String description, QuestCategory category,
                                   int targetAmount, int rewardPoints, Difficulty difficulty, ActionType actionType,
                                   int weight, String animalType, String customAction, boolean matchAnimalType) {
            this.questId = questId;
            this.name = name;
            this.description = description;
            this.category = category;
            this.targetAmount = targetAmount;
            this.rewardPoints = rewardPoints;
            this.difficulty = difficulty;
            this.actionType = actionType;
            this.weight = weight;
            this.animalType = normalizeUpper(animalType);
            this.customAction = normalizeUpper(customAction);
            this.matchAnimalType = matchAnimalType;
        }

        public String getQuestId() { return questId; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public QuestCategory getCategory() { return category; }
        public int getTargetAmount() { return targetAmount; }
        public int getRewardPoints() { return rewardPoints; }
        public Difficulty getDifficulty() { return difficulty; }
        public ActionType getActionType() { return actionType; }
        public int getWeight() { return weight; }
        public String getAnimalType() { return animalType; }
        public String getCustomAction() { return customAction; }
        public boolean isMatchAnimalType() { return matchAnimalType; }
    }

    // ========== Basic Quest Registration ==========

    public static boolean registerCustomQuest(String questId, String name, String description, QuestCategory category,
                                              int targetAmount, int rewardPoints, Difficulty difficulty) {
        // Defaults to action type CUSTOM, weight 1, no animal filter and no custom action name.
        return registerCustomQuest(questId, name, description, category, targetAmount, rewardPoints, difficulty, ActionType.CUSTOM, 1, null, null, false);
    }

    public static boolean registerCustomQuest(String questId, String name, String description, QuestCategory category,
                                              int targetAmount, int rewardPoints, Difficulty difficulty, ActionType actionType,
                                              int weight) {
        return registerCustomQuest(questId, name, description, category, targetAmount, rewardPoints, difficulty, actionType,
                weight, null, null, false);
    }

    public static boolean registerCustomQuest(String questId, String name, String description, QuestCategory category,
                                              int targetAmount, int rewardPoints, Difficulty difficulty, ActionType actionType,
                                              int weight, String animalType, String customAction, boolean matchAnimalType) {
        // The id is trimmed and lower-cased, so " Feed_50 " and "feed_50" name the same quest. A
        // null or blank id is rejected.
        String normalizedId = normalizeQuestId(questId);
        if (normalizedId == null) return false;

        // Fills in defaults and clamps the numbers. A null name becomes the id. Target and weight
        // are at least 1, and the reward is never negative. For example, targetAmount 0 becomes 1
        // and rewardPoints -5 becomes 0.
        CustomQuestTemplate template = new CustomQuestTemplate(
                normalizedId,
                name != null ? name : normalizedId,
                description != null ? description : "Custom quest",
                category != null ? category : QuestCategory.DAILY,
                Math.max(1, targetAmount),
                Math.max(0, rewardPoints),
                difficulty != null ? difficulty : Difficulty.EASY,
                actionType != null ? actionType : ActionType.CUSTOM,
                Math.max(1, weight),
                animalType,
                customAction,
                matchAnimalType
        );

        // The first registration wins. A duplicate id returns false and keeps the existing
        // template, so a quest must be unregistered before it can be replaced.
        return customQuests.putIfAbsent(normalizedId, template) == null;
    }

    // ========== Quest Removal & Retrieval ==========

    public static boolean unregisterCustomQuest(String questId) {
        String normalizedId = normalizeQuestId(questId);
        if (normalizedId == null) return false;
        return customQuests.remove(normalizedId) != null;
    }

    public static Optional<CustomQuestTemplate> getCustomQuest(String questId) {
        String normalizedId = normalizeQuestId(questId);
        if (normalizedId == null) return Optional.empty();
        return Optional.ofNullable(customQuests.get(normalizedId));
    }

    public static Collection<CustomQuestTemplate> getAllCustomQuests() {
        // Returns a snapshot copy, so changing it does not touch the registry. Templates do not
        // override equals, so no entries merge, and the iteration order is unspecified.
        return new HashSet<>(customQuests.values());
    }

    public static Collection<CustomQuestTemplate> getQuestsByCategory(QuestCategory category) {
        Collection<CustomQuestTemplate> result = new ArrayList<>();
        for (CustomQuestTemplate quest : customQuests.values()) {
            // Every stored template has a non-null category, so passing null returns an empty
            // list.
            if (quest.getCategory() == category) {
                result.add(quest);
            }
        }
        return result;
    }

    public static Collection<CustomQuestTemplate> getQuestsByActionType(ActionType actionType) {
        Collection<CustomQuestTemplate> result = new ArrayList<>();
        for (CustomQuestTemplate quest : customQuests.values()) {
            // Every stored template has a non-null action type, so passing null returns an empty
            // list.
            if (quest.getActionType() == actionType) {
                result.add(quest);
            }
        }
        return result;
    }

    // ========== Quest Triggering ==========

    /**
     * Triggers an action that may progress custom quests.
     * Call this from your code whenever a player performs an action.
     *
     * @param playerId The player's UUID
     * @param actionType The type of action performed
     * @param amount How many units to count (usually 1)
     */
    public static void triggerAction(UUID playerId, ActionType actionType, int amount) {
        triggerAction(playerId, actionType, amount, null, null);
    }

    /**
     * Triggers an action with an animal type.
     *
     * @param playerId The player's UUID
     * @param actionType The type of action performed
     * @param amount How many units to count
     * @param animalType The EntityType of animal involved
     */
    public static void triggerAction(UUID playerId, ActionType actionType, int amount, EntityType animalType) {
        triggerAction(playerId, actionType, amount, animalType, null);
    }

    /**
     * Triggers an action with an animal type and, for CUSTOM actions, a custom action name.
     *
     * @param playerId The player's UUID
     * @param actionType The type of action performed
     * @param amount How many units to count
     * @param animalType The EntityType of animal involved (can be null for non-animal actions)
     * @param customAction The name of the custom action (for CUSTOM action type)
     */
    public static void triggerAction(UUID playerId, ActionType actionType, int amount, EntityType animalType, String customAction) {
        // A null player, a null action type or an amount of zero or less is silently ignored.
        if (playerId == null || actionType == null || amount <= 0) return;

        // CUSTOM actions are routed by the customAction name, which may be null. Every other type
        // is passed on as its enum name, e.g. "FEED_ANIMAL".
        if (actionType == ActionType.CUSTOM) {
            GeneticsQuestSystem.addCustomQuestProgress(playerId, customAction, amount, animalType);
        } else {
            GeneticsQuestSystem.addQuestProgressByAction(playerId, actionType.name(), amount, animalType);
        }
    }

    /**
     * Triggers a custom action by name with an animal type.
     *
     * @param playerId The player's UUID
     * @param customAction The name of the custom action
     * @param amount How many units to count
     * @param animalType The EntityType of animal involved (can be null)
     */
    public static void triggerCustomAction(UUID playerId, String customAction, int amount, EntityType animalType) {
        // customAction is passed on as given, with no null check and no upper-casing here.
        if (playerId == null || amount <= 0) return;
        GeneticsQuestSystem.addCustomQuestProgress(playerId, customAction, amount, animalType);
    }

    // ========== Utility Methods ==========

    public static int getCustomQuestCount() {
        return customQuests.size();
    }

    /**
     * Removes every registration, including quests registered by other callers.
     */
    public static void clearCustomQuests() {
        customQuests.clear();
    }

    private static String normalizeQuestId(String questId) {
        if (questId == null) return null;
        // Locale.ROOT keeps the lower-casing independent of the server's default locale. Under a
        // Turkish locale, for example, "I" would lower-case to a dotless i.
        String normalized = questId.trim().toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }

    private static String normalizeUpper(String value) {
        if (value == null) return null;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }
}
