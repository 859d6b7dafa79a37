package evnorio.evnorio;

import evnorio.evnorio.api.quest.QuestManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class EvnoRio extends JavaPlugin implements Listener {

    /** Optional plugin integrations. */
    private PluginCompatibility compatibility;
    private AnimalHomeManager animalHomeManager;

    private final Map<UUID, AnimalData> animalDataCache = new ConcurrentHashMap<>();
    private final Map<UUID, Set<UUID>> playerAnimals = new ConcurrentHashMap<>(); // Animals tracked per player

    private final Set<UUID> interactedAnimals = ConcurrentHashMap.newKeySet();
    private final Map<EntityType, Integer> maxAnimalsPerType = new HashMap<>();

    private FileConfiguration config;
    private long lastResourceCheck = 0;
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

    // --- Configuration values ---
    private boolean enableParticles;

    private int maxAnimalsPerPlayer;

    // Resources
    private int resMinBondToProduce;

    private int resRareItemBond;
    private int resBonusAmountBond;
    private double resChanceLvl1;
    private double resChanceLvl2;
    private double resChanceLvl3;
    private boolean protocolInteractFallbackEnabled;

    private int killRequiredLevel;

    private enum KillResult {
        SUCCESS,
        WRONG_TOOL,
        LEVEL_TOO_LOW
    }

    private static final class HerdSnapshot {
        final UUID ownerId;
        final int totalAnimals;
        final int eligibleAnimals;
        final int tier;
        final double productionBonus;
        final double hungerProtectionChance;
        final int collectionBonusItems;

        private HerdSnapshot(UUID ownerId, int totalAnimals, int eligibleAnimals, int tier, double productionBonus, double hungerProtectionChance, int collectionBonusItems) {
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

    private enum CareState {
        STARVING,
        HUNGRY,
        READY,
        HAPPY,
        STABLE
    }

    // ===== PRODUCTION CHANCE (CONFIGURABLE) =====
    private double getProductionChance(Animals animal, AnimalData data) {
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
        if (Double.isNaN(chance) || Double.isInfinite(chance)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, chance));
    }

    // ===== HELPER METHODS =====
    private void notifyNearbyPlayers(Animals animal, String messageKey) {
        for (Entity entity : animal.getNearbyEntities(10.0, 10.0, 10.0)) {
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
        long now = System.currentTimeMillis();
        double seconds = (now - lastResourceCheck) / 1000.0;

        if (lastResourceCheck == 0 || seconds <= 0) {
            sender.sendMessage(ColorUtils
                    .colorize("&6[EvnoRio] &eStarting resource monitoring..."));
            resetResourceStats();
            return;
        }

        double ticksPerSecond = totalTicksProcessed / seconds;
        double animalsPerTick = totalTicksProcessed > 0
                ? (double) totalAnimalsProcessed / (double) totalTicksProcessed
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
        List<Animals> trackedAnimals = getTrackedAnimalsForPlayer(playerId);
        Map<EntityType, Integer> counts = buildAnimalCountsByType(trackedAnimals);

        p.sendMessage(ColorUtils.colorize("&6=== Your Animal Limits ==="));
        p.sendMessage(ColorUtils.colorize("&bTotal Animals: &f" + trackedAnimals.size() + "/" + (maxAnimalsPerPlayer > 0 ? maxAnimalsPerPlayer : "unlimited")));

        if (!counts.isEmpty()) {
            p.sendMessage(ColorUtils.colorize("&6--- Animals by Type ---"));
            for (Map.Entry<EntityType, Integer> entry : counts.entrySet()) {
                EntityType type = entry.getKey();
                int count = entry.getValue();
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
        List<Map.Entry<String, Integer>> topPlayers = Bukkit.getOnlinePlayers().stream()
                .map(player -> Map.entry(player.getName(), getTrackedAnimalsForPlayer(player.getUniqueId()).size()))
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry::getKey, String.CASE_INSENSITIVE_ORDER))
                .limit(5)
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
}
