/*
 * Tracks each player's daily and weekly animal quests in static concurrent maps keyed by player
 * UUID. A refresh first checks whether a reset boundary has passed since that player's last
 * refresh. If it has, it rebuilds the list from configured templates plus those registered through
 * GeneticsQuestAPI, drawing a weighted random subset. Gameplay events call
 * addQuestProgressByAction, which normalizes the action key and advances every matching unfinished
 * quest in both lists. Claiming sends reward points to AnimalGeneticsManager and marks the quest
 * claimed only when that call reports success. checkAndRefreshQuests visits only players who
 * already have an entry, which getPlayerQuests creates on first use.
 */
package evnorio.evnorio.genetics;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.EntityType;

public class GeneticsQuestSystem {

    public enum QuestType {
        FEED_ANIMAL,
        BREED_ANIMAL,
        SHEAR_SHEEP,
        MILK_COW,
        CUSTOM
    }

    public enum Difficulty {
        EASY,
        MEDIUM,
        HARD,
        EXPERT
    }

    /**
     * Entries are created lazily by getPlayerQuests and removed only by clearAll.
     */
    private static final Map<UUID, PlayerQuests> playerQuests = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of each player's last daily rebuild; a missing entry makes the next daily
     * refresh rebuild unconditionally.
     */
    private static final Map<UUID, Long> lastDailyRefresh = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> lastWeeklyRefresh = new ConcurrentHashMap<>();

    /**
     * The getters return the live lists, not copies, and refreshes clear and refill them in place,
     * so a caller holding a list sees those changes.
     */
    public static class PlayerQuests {
        private final List<Quest> dailyQuests = new ArrayList<>();
        private final List<Quest> weeklyQuests = new ArrayList<>();

        public List<Quest> getDailyQuests() {
            return dailyQuests;
        }

        public List<Quest> getWeeklyQuests() {
            return weeklyQuests;
        }
    }

    /**
     * One rolled instance of a template with its own progress; completion is one-way, since
     * nothing in this class sets completed back to false.
     */
    public static class Quest {
        private final String questId;
        private final QuestTemplate template;
        private int progress;
        private boolean completed;
        private boolean rewardClaimed;

        public Quest(String questId, QuestTemplate template) {
            this.questId = questId;
            this.template = template;
            this.progress = 0;
            this.completed = false;
            this.rewardClaimed = false;
        }

        public String getQuestId() {
            return questId;
        }

        public QuestTemplate getTemplate() {
            return template;
        }

        public int getProgress() {
            return progress;
        }

        public boolean isCompleted() {
            return completed;
        }

        public boolean isRewardClaimed() {
            return rewardClaimed;
        }

        /**
         * Non-positive amounts and finished quests are ignored, and progress is clamped to the
         * target; e.g. target 10, progress 8, add 5 gives 13, clamped to 10 and marked completed.
         */
        public void addProgress(int amount) {
            if (amount <= 0 || completed) return;
            
            progress += amount;
            if (progress >= template.getTargetAmount()) {
                progress = template.getTargetAmount();
                completed = true;
            }
        }

        public void setRewardClaimed(boolean claimed) {
            this.rewardClaimed = claimed;
        }

        /**
         * Integer cast truncates, so 1 of 3 reports 33. A target of zero or less reports 100
         * rather than dividing by it; templates built in this class always have a target of at
         * least 1.
         */
        public int getProgressPercentage() {
            if (template.getTargetAmount() <= 0) return 100;
            return (int)((double)progress / template.getTargetAmount() * 100);
        }
    }

    /**
     * actionType holds the normalized upper-case key that matching uses, while type is parsed from
     * it and falls back to CUSTOM for unknown keys; weight drives weightedPick.
     */
    public static class QuestTemplate {
        private final String id;
        private final QuestType type;
        private final String actionType;
        private final String customAction;
        private final String name;
        private final String description;
        private final int targetAmount;
        private final EntityType animalType;
        private final boolean matchAnimalType;
        private final Difficulty difficulty;
        private final int rewardPoints;
        private final int weight;

        public QuestTemplate(String id, QuestType type, String actionType, String customAction, String name, String description, int targetAmount, EntityType animalType, boolean matchAnimalType, Difficulty difficulty, int rewardPoints, int weight) {
            this.id = id;
            this.type = type;
            this.actionType = actionType;
            this.customAction = customAction;
            this.name = name;
            this.description = description;
            this.targetAmount = targetAmount;
            this.animalType = animalType;
            this.matchAnimalType = matchAnimalType;
            this.difficulty = difficulty;
            this.rewardPoints = rewardPoints;
            this.weight = weight;
        }

        public String getId() {
            return id;
        }

        public QuestType getType() {
            return type;
        }

        public String getActionType() {
            return actionType;
        }

        public String getCustomAction() {
            return customAction;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public int getTargetAmount() {
            return targetAmount;
        }

        public EntityType getAnimalType() {
            return animalType;
        }

        public boolean isMatchAnimalType() {
            return matchAnimalType;
        }

        public Difficulty getDifficulty() {
            return difficulty;
        }

        public int getRewardPoints() {
            return rewardPoints;
        }

        public int getWeight() {
            return weight;
        }

        /**
         * Actions compare case-insensitively. A non-CUSTOM template matches on action alone and
         * ignores the event's custom key. A CUSTOM template with no custom key accepts any custom
         * event. Otherwise the keys must match: a CUSTOM/"FISH" template accepts ("custom","fish")
         * but rejects ("CUSTOM", null).
         */
        public boolean matchesAction(String eventAction, String eventCustomAction) {
            if (eventAction == null || !actionType.equalsIgnoreCase(eventAction)) return false;
            if (!QuestType.CUSTOM.name().equalsIgnoreCase(actionType)) return true;
            if (customAction == null || customAction.isEmpty()) return true;
            if (eventCustomAction == null) return false;
            return customAction.equalsIgnoreCase(eventCustomAction);
        }

        /**
         * Acts as a wildcard when matching is off or no animal is set; otherwise it needs exact
         * enum equality, so a null event animal fails.
         */
        public boolean matchesAnimal(EntityType eventAnimalType) {
            if (!matchAnimalType || animalType == null) return true;
            return animalType == eventAnimalType;
        }
    }

    /**
     * computeIfAbsent on the ConcurrentHashMap creates at most one PlayerQuests per player even
     * under concurrent first calls.
     */
    public static PlayerQuests getPlayerQuests(UUID playerId) {
        return playerQuests.computeIfAbsent(playerId, k -> new PlayerQuests());
    }

    /**
     * Missing or disabled config returns before the lists or timestamp are touched, so the
     * player's existing daily quests stay as they were.
     */
    public static void refreshDailyQuests(UUID playerId) {
        GeneticsConfig config = GeneticsSystemInitializer.getConfig();
        if (config == null || config.getDailyQuests() == null) return;
        if (!config.getDailyQuests().isEnabled()) return;

        long now = System.currentTimeMillis();
        Long lastRefresh = lastDailyRefresh.get(playerId);
        
        // With no timestamp recorded, the boundary check is skipped and the list is rebuilt.
        if (lastRefresh != null && !shouldRefreshDaily(lastRefresh, now, config.getDailyQuests().getResetTime())) {
            return;
        }

        PlayerQuests pq = getPlayerQuests(playerId);
        // Clearing discards all current progress, including completed quests whose reward was
        // never claimed.
        pq.getDailyQuests().clear();

        // Config templates come first, then API templates; the order changes which template each
        // roll lands on but not the weight-proportional odds.
        List<QuestTemplate> templates = buildCombinedTemplates(
            config.getDailyQuests().getTemplates().values(),
            GeneticsQuestAPI.getQuestsByCategory(GeneticsQuestAPI.QuestCategory.DAILY)
        );
        List<QuestTemplate> selectedTemplates = selectRandomTemplates(
            templates,
            config.getDailyQuests().getCount(),
            config.getDailyQuests().isAllowDuplicates()
        );
        
        for (QuestTemplate template : selectedTemplates) {
            String questId = buildQuestId("daily", template.getId());
            pq.getDailyQuests().add(new Quest(questId, template));
        }

        // The timestamp is stored even when no templates were selected, so an empty list stays
        // until the next boundary passes.
        lastDailyRefresh.put(playerId, now);
    }

    /**
     * Same flow as the daily refresh, with the boundary set by a weekday instead of a time of day.
     */
    public static void refreshWeeklyQuests(UUID playerId) {
        GeneticsConfig config = GeneticsSystemInitializer.getConfig();
        if (config == null || config.getWeeklyQuests() == null) return;
        if (!config.getWeeklyQuests().isEnabled()) return;

        long now = System.currentTimeMillis();
        Long lastRefresh = lastWeeklyRefresh.get(playerId);
        
        if (lastRefresh != null && !shouldRefreshWeekly(lastRefresh, now, config.getWeeklyQuests().getResetDay())) {
            return;
        }

        PlayerQuests pq = getPlayerQuests(playerId);
        pq.getWeeklyQuests().clear();

        List<QuestTemplate> templates = buildCombinedTemplates(
            config.getWeeklyQuests().getTemplates().values(),
            GeneticsQuestAPI.getQuestsByCategory(GeneticsQuestAPI.QuestCategory.WEEKLY)
        );
        List<QuestTemplate> selectedTemplates = selectRandomTemplates(
            templates,
            config.getWeeklyQuests().getCount(),
            config.getWeeklyQuests().isAllowDuplicates()
        );
        
        for (QuestTemplate template : selectedTemplates) {
            String questId = buildQuestId("weekly", template.getId());
            pq.getWeeklyQuests().add(new Quest(questId, template));
        }

        lastWeeklyRefresh.put(playerId, now);
    }

    /**
     * Maps both timestamps, in the system default zone, to the latest reset moment at or before
     * them, and refreshes when now's anchor is later. With reset 04:00, a last refresh at 03:30 on
     * day 1 anchors to day 0 04:00. Now at 05:00 on day 1 anchors to day 1 04:00 and refreshes;
     * now at 03:59 on day 1 anchors to day 0 and does not.
     */
    private static boolean shouldRefreshDaily(long lastRefresh, long now, String resetTime) {
        try {
            LocalDateTime lastDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(lastRefresh), ZoneId.systemDefault());
            LocalDateTime nowDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault());
            
            LocalTime resetAt = parseResetTime(resetTime);
            
            LocalDateTime lastAnchor = lastDate.toLocalDate().atTime(resetAt);
            // A timestamp exactly at the reset time is not before it, so it anchors to that same
            // day.
            if (lastDate.isBefore(lastAnchor)) {
                lastAnchor = lastAnchor.minusDays(1);
            }
            
            LocalDateTime currentAnchor = nowDate.toLocalDate().atTime(resetAt);
            if (nowDate.isBefore(currentAnchor)) {
                currentAnchor = currentAnchor.minusDays(1);
            }
            
            return currentAnchor.isAfter(lastAnchor);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Time of day is ignored, so the weekly reset takes effect at the start of the reset day in
     * the system zone. With reset MONDAY, a Sunday refresh anchors to the previous Monday;
     * checking on Monday anchors to that day, which is later, so it refreshes.
     */
    private static boolean shouldRefreshWeekly(long lastRefresh, long now, String resetDay) {
        try {
            LocalDate lastDate = Instant.ofEpochMilli(lastRefresh).atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate nowDate = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate();

            DayOfWeek targetDay;
            try {
                targetDay = DayOfWeek.valueOf(resetDay.toUpperCase(Locale.ROOT));
            } catch (Exception ignored) {
                targetDay = DayOfWeek.MONDAY;
            }

            LocalDate lastResetAnchor = lastDate.with(TemporalAdjusters.previousOrSame(targetDay));
            LocalDate currentResetAnchor = nowDate.with(TemporalAdjusters.previousOrSame(targetDay));

            return currentResetAnchor.isAfter(lastResetAnchor);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A null type is dropped; otherwise the enum name becomes the action key with no custom key.
     */
    public static void addQuestProgress(UUID playerId, QuestType type, int amount, EntityType animalType) {
        if (type == null) return;
        addQuestProgressByAction(playerId, type.name(), amount, animalType, null);
    }

    public static void addQuestProgressByAction(UUID playerId, String actionType, int amount, EntityType animalType) {
        addQuestProgressByAction(playerId, actionType, amount, animalType, null);
    }

    /**
     * The custom key is normalized here and again in the five-argument overload; normalizing twice
     * gives the same result.
     */
    public static void addCustomQuestProgress(UUID playerId, String customAction, int amount, EntityType animalType) {
        addQuestProgressByAction(playerId, QuestType.CUSTOM.name(), amount, animalType, normalizeKey(customAction));
    }

    /**
     * Non-positive amounts and blank actions return before any map access. Otherwise
     * getPlayerQuests creates an entry for the player even when they have no quests.
     */
    public static void addQuestProgressByAction(UUID playerId, String actionType, int amount, EntityType animalType, String customAction) {
        if (amount <= 0) return;
        String normalizedAction = normalizeAction(actionType);
        if (normalizedAction == null) return;

        PlayerQuests pq = getPlayerQuests(playerId);
        
        String normalizedCustomAction = normalizeKey(customAction);

        // One event can advance a daily and a weekly quest, and several quests within each list.
        updateQuestProgress(pq.getDailyQuests(), normalizedAction, normalizedCustomAction, amount, animalType);
        updateQuestProgress(pq.getWeeklyQuests(), normalizedAction, normalizedCustomAction, amount, animalType);
    }

    /**
     * Each matching unfinished quest receives the full amount; it is not split between them.
     */
    private static void updateQuestProgress(List<Quest> quests, String actionType, String customAction, int amount, EntityType animalType) {
        for (Quest quest : quests) {
            if (quest.isCompleted()) continue;

            QuestTemplate template = quest.getTemplate();
            if (!template.matchesAction(actionType, customAction)) continue;
            if (!template.matchesAnimal(animalType)) continue;

            quest.addProgress(amount);
        }
    }

    /**
     * Returns false for an unknown id, an incomplete quest, an already claimed quest, or when
     * addQuestPoints fails. In that last case rewardClaimed stays false, so the claim can be
     * retried.
     */
    public static boolean claimQuestReward(UUID playerId, String questId) {
        PlayerQuests pq = getPlayerQuests(playerId);
        
        Quest quest = findQuest(pq, questId);
        if (quest == null) return false;
        if (!quest.isCompleted()) return false;
        if (quest.isRewardClaimed()) return false;

        boolean success = AnimalGeneticsManager.addQuestPoints(playerId, quest.getTemplate().getRewardPoints());
        
        if (success) {
            quest.setRewardClaimed(true);
            return true;
        }

        return false;
    }

    /**
     * Daily quests are searched first. The "daily"/"weekly" prefix keeps ids from the two lists
     * distinct. A null id matches nothing and yields null.
     */
    private static Quest findQuest(PlayerQuests pq, String questId) {
        for (Quest quest : pq.getDailyQuests()) {
            if (quest.getQuestId().equals(questId)) return quest;
        }
        for (Quest quest : pq.getWeeklyQuests()) {
            if (quest.getQuestId().equals(questId)) return quest;
        }
        return null;
    }

    /**
     * A new list with dailies first, but it holds the same Quest objects, so changes made through
     * it affect stored state.
     */
    public static List<Quest> getAllActiveQuests(UUID playerId) {
        PlayerQuests pq = getPlayerQuests(playerId);
        List<Quest> all = new ArrayList<>();
        all.addAll(pq.getDailyQuests());
        all.addAll(pq.getWeeklyQuests());
        return all;
    }

    /**
     * Iterates a ConcurrentHashMap key view, which tolerates players added during the loop. Each
     * refresh decides for itself whether its boundary has passed, so calling this often rebuilds
     * nothing early.
     */
    public static void checkAndRefreshQuests() {
        for (UUID playerId : playerQuests.keySet()) {
            refreshDailyQuests(playerId);
            refreshWeeklyQuests(playerId);
        }
    }

    /**
     * Drops all progress and timestamps; the next refresh for any player rebuilds unconditionally.
     */
    public static void clearAll() {
        playerQuests.clear();
        lastDailyRefresh.clear();
        lastWeeklyRefresh.clear();
    }

    /**
     * Null collections and templates that fail conversion are skipped rather than failing the
     * whole refresh.
     */
    private static List<QuestTemplate> buildCombinedTemplates(Collection<GeneticsConfig.QuestTemplate> configTemplates,
                                                              Collection<GeneticsQuestAPI.CustomQuestTemplate> customTemplates) {
        List<QuestTemplate> templates = new ArrayList<>();

        if (configTemplates != null) {
            for (GeneticsConfig.QuestTemplate configTemplate : configTemplates) {
                QuestTemplate template = fromConfigTemplate(configTemplate);
                if (template != null) {
                    templates.add(template);
                }
            }
        }

        if (customTemplates != null) {
            for (GeneticsQuestAPI.CustomQuestTemplate customTemplate : customTemplates) {
                QuestTemplate template = fromCustomTemplate(customTemplate);
                if (template != null) {
                    templates.add(template);
                }
            }
        }

        return templates;
    }

    /**
     * A blank action drops the template. An unknown action still keeps its key but gets type
     * CUSTOM. An unparseable animal name becomes null and matches any animal.
     */
    private static QuestTemplate fromConfigTemplate(GeneticsConfig.QuestTemplate configTemplate) {
        if (configTemplate == null) return null;
        String actionType = normalizeAction(configTemplate.getActionType());
        if (actionType == null) return null;
        String customAction = normalizeKey(configTemplate.getCustomAction());

        QuestType questType = parseQuestType(actionType);
        Difficulty difficulty = parseDifficulty(configTemplate.getDifficulty());
        EntityType animalType = parseAnimalType(configTemplate.getAnimalType());

        return new QuestTemplate(
            configTemplate.getId(),
            questType,
            actionType,
            customAction,
            configTemplate.getName(),
            configTemplate.getDescription(),
            Math.max(1, configTemplate.getTarget()),
            animalType,
            configTemplate.isMatchAnimalType(),
            difficulty,
            Math.max(0, configTemplate.getReward()),
            Math.max(1, configTemplate.getWeight())
        );
    }

    /**
     * The enum action is converted through its name, so API and config templates share one
     * normalized key format and the same clamping.
     */
    private static QuestTemplate fromCustomTemplate(GeneticsQuestAPI.CustomQuestTemplate customTemplate) {
        if (customTemplate == null || customTemplate.getActionType() == null) return null;
        String actionType = normalizeAction(customTemplate.getActionType().name());
        if (actionType == null) return null;
        String customAction = normalizeKey(customTemplate.getCustomAction());

        QuestType questType = parseQuestType(actionType);
        Difficulty difficulty = parseDifficulty(customTemplate.getDifficulty().name());
        EntityType animalType = parseAnimalType(customTemplate.getAnimalType());

        return new QuestTemplate(
            customTemplate.getQuestId(),
            questType,
            actionType,
            customAction,
            customTemplate.getName(),
            customTemplate.getDescription(),
            Math.max(1, customTemplate.getTargetAmount()),
            animalType,
            customTemplate.isMatchAnimalType(),
            difficulty,
            Math.max(0, customTemplate.getRewardPoints()),
            Math.max(1, customTemplate.getWeight())
        );
    }

    /**
     * The count is raised to at least 1. Without duplicates, each pick is removed from a working
     * copy, so the result size is the smaller of count and pool size, e.g. pool 3 and count 5
     * yields 3.
     */
    private static List<QuestTemplate> selectRandomTemplates(List<QuestTemplate> templates,
                                                             int count,
                                                             boolean allowDuplicates) {
        List<QuestTemplate> selected = new ArrayList<>();
        if (templates == null || templates.isEmpty()) return selected;

        int desiredCount = Math.max(1, count);
        Random random = new Random();

        if (!allowDuplicates) {
            List<QuestTemplate> available = new ArrayList<>(templates);
            while (selected.size() < desiredCount && !available.isEmpty()) {
                QuestTemplate template = weightedPick(available, random);
                if (template == null) break;
                selected.add(template);
                // remove compares with equals, which QuestTemplate inherits from Object, so it
                // drops exactly the instance just picked.
                available.remove(template);
            }
            return selected;
        }

        // With duplicates allowed, picks are drawn with replacement, and the loop stops at the
        // desired count or after five times that many attempts.
        int maxAttempts = desiredCount * 5;
        int attempts = 0;
        while (selected.size() < desiredCount && attempts++ < maxAttempts) {
            QuestTemplate template = weightedPick(templates, random);
            if (template == null) break;
            selected.add(template);
        }
        return selected;
    }

    /**
     * Walks cumulative weights against a roll in [0, total). With weights 1 and 3 the total is 4:
     * roll 0 picks the first and rolls 1 to 3 pick the second, giving 25% and 75%. The final
     * return is a fallback if the loop ends without a hit.
     */
    private static QuestTemplate weightedPick(List<QuestTemplate> pool, Random random) {
        int totalWeight = pool.stream().mapToInt(QuestTemplate::getWeight).sum();
        if (totalWeight <= 0) return null;
        int roll = random.nextInt(totalWeight);
        int cursor = 0;
        for (QuestTemplate template : pool) {
            cursor += template.getWeight();
            if (roll < cursor) {
                return template;
            }
        }
        return pool.get(pool.size() - 1);
    }

    /**
     * Joins the prefix, the sanitized template id and the first 8 characters of a random UUID, so
     * repeated templates in one list still get distinct ids; "Feed Cows!" becomes
     * "daily_feed_cows__" followed by those 8 characters.
     */
    private static String buildQuestId(String prefix, String templateId) {
        String cleanTemplateId = sanitizeId(templateId);
        return prefix + "_" + cleanTemplateId + "_" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static String sanitizeId(String id) {
        if (id == null || id.trim().isEmpty()) return "quest";
        // Trims and lower-cases the id, then replaces every character outside a-z, 0-9, underscore
        // and hyphen with an underscore.
        return id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    /**
     * Unknown or null keys become CUSTOM.
     */
    private static QuestType parseQuestType(String actionType) {
        if (actionType == null) return QuestType.CUSTOM;
        try {
            return QuestType.valueOf(actionType.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return QuestType.CUSTOM;
        }
    }

    /**
     * Null or unrecognised difficulty names default to EASY.
     */
    private static Difficulty parseDifficulty(String difficulty) {
        if (difficulty == null) return Difficulty.EASY;
        try {
            return Difficulty.valueOf(difficulty.toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return Difficulty.EASY;
        }
    }

    /**
     * Blank or unknown names give null, which matchesAnimal treats as matching any animal.
     */
    private static EntityType parseAnimalType(String animalType) {
        if (animalType == null || animalType.trim().isEmpty()) return null;
        try {
            return EntityType.valueOf(animalType.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * "4:30" gives 04:30. Input without a colon, non-numeric parts or out-of-range values such as
     * "25:00" fall back to midnight. Because the split keeps at most two parts, "4:30:00" leaves
     * "30:00" as the minute, fails to parse and also gives midnight.
     */
    private static LocalTime parseResetTime(String resetTime) {
        if (resetTime == null || !resetTime.contains(":")) return LocalTime.MIDNIGHT;
        try {
            String[] parts = resetTime.split(":", 2);
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            return LocalTime.of(hour, minute);
        } catch (Exception ignored) {
            return LocalTime.MIDNIGHT;
        }
    }

    /**
     * Trims and upper-cases with Locale.ROOT so matching does not depend on the server locale;
     * blank input becomes null.
     */
    private static String normalizeAction(String actionType) {
        if (actionType == null) return null;
        String normalized = actionType.trim().toUpperCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }

    /**
     * Same rules as normalizeAction; a null result here means no custom key, which matchesAction
     * treats as a wildcard on the template side.
     */
    private static String normalizeKey(String key) {
        if (key == null) return null;
        String normalized = key.trim().toUpperCase(Locale.ROOT);
        return normalized.isEmpty() ? null : normalized;
    }
}
