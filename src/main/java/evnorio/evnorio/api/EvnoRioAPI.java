/*
 * Static entry point for other plugins to read and change per-animal data. Direct reads of
 * AnimalData and the data cache go through the plugin reference, while snapshots and most changes
 * go to the service held by EvnoRioProvider. initialize must run before any call returns data, and
 * shutdown clears both references together. When neither is set, most methods return an empty
 * Optional, an empty collection, false or a fixed default instead of throwing; the quest methods
 * skip both references. Async variants run the synchronous call on the caller's thread and wrap
 * its result in an already-completed future.
 */
package evnorio.evnorio.api;

import evnorio.evnorio.AnimalData;
import evnorio.evnorio.EvnoRio;
import evnorio.evnorio.api.model.AnimalMutationResult;
import evnorio.evnorio.api.model.AnimalSnapshot;
import evnorio.evnorio.api.quest.QuestManager;
import evnorio.evnorio.api.service.EvnoRioService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

public final class EvnoRioAPI {

    /**
     * Set by initialize and cleared by shutdown; the direct reads null-check it separately from
     * the provider's service, so both need initialize.
     */
    private static EvnoRio pluginInstance;

    private EvnoRioAPI() {
    }

    /**
     * Sets this reference and the provider's service in one step; calling it again replaces both.
     */
    public static void initialize(EvnoRio plugin) {
        pluginInstance = plugin;
        EvnoRioProvider.initialize(plugin);
    }

    public static void shutdown() {
        pluginInstance = null;
        EvnoRioProvider.shutdown();
    }

    public static boolean isAvailable() {
        return EvnoRioProvider.isAvailable();
    }

    public static Optional<EvnoRio> getPlugin() {
        return Optional.ofNullable(pluginInstance);
    }

    public static Optional<EvnoRioService> getService() {
        return EvnoRioProvider.getService();
    }

    public static Optional<AnimalData> getAnimalData(Entity entity) {
        if (pluginInstance == null || entity == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(pluginInstance.getAnimalData(entity.getUniqueId()));
    }

    public static Optional<AnimalData> getAnimalData(UUID uuid) {
        if (pluginInstance == null || uuid == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(pluginInstance.getAnimalData(uuid));
    }

    /**
     * The lookup runs right away on the calling thread; the future is already complete when
     * returned, so it offers no background work.
     */
    public static CompletableFuture<Optional<AnimalData>> getAnimalDataAsync(UUID uuid) {
        return CompletableFuture.completedFuture(getAnimalData(uuid));
    }

    public static Optional<AnimalSnapshot> getAnimalSnapshot(UUID uuid) {
        return getService().flatMap(service -> service.getAnimal(uuid));
    }

    public static Optional<AnimalSnapshot> getAnimalSnapshot(Entity entity) {
        return getService().flatMap(service -> service.getAnimal(entity));
    }

    public static Collection<AnimalSnapshot> getTrackedAnimals() {
        return getService().map(EvnoRioService::getTrackedAnimals).orElseGet(Set::of);
    }

    public static Collection<AnimalSnapshot> findNearbyTrackedAnimals(Location center, double radius) {
        return getService().map(service -> service.findNearbyTrackedAnimals(center, radius)).orElseGet(List::of);
    }

    public static boolean setHunger(Entity entity, int hunger) {
        if (entity == null) {
            return false;
        }
        return setHunger(entity.getUniqueId(), hunger);
    }

    /**
     * The mutation result is reduced to a boolean: false means no service, a null id, an animal
     * with no stored data, or a snapshot that could not be rebuilt after the change.
     */
    public static boolean setHunger(UUID animalId, int hunger) {
        return getService().map(service -> service.setHunger(animalId, hunger).isSuccess()).orElse(false);
    }

    /**
     * -1 marks an untracked entity or missing plugin, so it can be told apart from a real hunger
     * of 0; the level, bond and resource getters below fall back to 0 instead.
     */
    public static int getHunger(Entity entity) {
        return getAnimalData(entity).map(AnimalData::getHunger).orElse(-1);
    }

    public static int getLevel(Entity entity) {
        return getAnimalData(entity).map(AnimalData::getLevel).orElse(0);
    }

    public static int getBondLevel(Entity entity) {
        return getAnimalData(entity).map(AnimalData::getBondLevel).orElse(0);
    }

    public static int getResourceCount(Entity entity) {
        return getAnimalData(entity).map(AnimalData::getResourceCount).orElse(0);
    }

    public static boolean setCustomName(Entity entity, String name) {
        if (entity == null) {
            return false;
        }
        return getService().map(service -> service.setCustomName(entity.getUniqueId(), name).isSuccess()).orElse(false);
    }

    public static String getCustomName(Entity entity) {
        return getAnimalData(entity).map(AnimalData::getCustomName).orElse("");
    }

    public static boolean setNameColor(Entity entity, ChatColor color) {
        if (entity == null) {
            return false;
        }
        return getService().map(service -> service.setNameColor(entity.getUniqueId(), color).isSuccess()).orElse(false);
    }

    public static ChatColor getNameColor(Entity entity) {
        // Yellow matches the colour the service stores when setNameColor is given null.
        return getAnimalData(entity).map(AnimalData::getNameColor).orElse(ChatColor.YELLOW);
    }

    public static boolean isTracked(Entity entity) {
        if (entity == null) {
            return false;
        }
        return getService().map(service -> service.isTracked(entity.getUniqueId())).orElse(false);
    }

    /**
     * Falls back to an immutable empty map when initialize has not run or shutdown has cleared the
     * plugin.
     */
    public static Map<UUID, AnimalData> getAllAnimals() {
        if (pluginInstance == null) {
            return Map.of();
        }
        return pluginInstance.getAnimalDataCache();
    }

    public static CompletableFuture<Map<UUID, AnimalData>> getAllAnimalsAsync() {
        return CompletableFuture.completedFuture(getAllAnimals());
    }

    /**
     * Writes straight through the plugin and does not need the service: the data is stored under
     * the given id even if that id had none, then saved. Unlike the service setters, it does not
     * refresh the hunger display.
     */
    public static boolean saveAnimal(UUID uuid, AnimalData data) {
        if (pluginInstance == null || uuid == null || data == null) {
            return false;
        }
        pluginInstance.setAnimalData(uuid, data);
        pluginInstance.saveAnimalData(uuid);
        return true;
    }

    public static CompletableFuture<Boolean> saveAnimalAsync(UUID uuid, AnimalData data) {
        return CompletableFuture.completedFuture(saveAnimal(uuid, data));
    }

    public static boolean deleteAnimal(UUID uuid) {
        return getService().map(service -> service.delete(uuid)).orElse(false);
    }

    public static CompletableFuture<Boolean> deleteAnimalAsync(UUID uuid) {
        return CompletableFuture.completedFuture(deleteAnimal(uuid));
    }

    /**
     * Hunger as a percentage of max hunger picks a status key: hunger 15 of max 20 is 75.0, giving
     * "good"; 9 of 20 is 45.0, giving "poor". Empty when the animal has no data.
     */
    public static Optional<String> getAnimalHealthStatus(UUID uuid) {
        return getAnimalData(uuid).map(data -> {
            double maxHunger = data.getMaxHunger();
            double hunger = data.getHunger();
            // A max of zero or below yields 0.0 instead of dividing by zero, so such an animal is
            // reported as critical.
            double healthPercentage = maxHunger <= 0.0 ? 0.0 : (hunger / maxHunger) * 100.0;
            if (healthPercentage >= 100.0) {
                return "health_status_perfect";
            }
            if (healthPercentage >= 75.0) {
                return "health_status_good";
            }
            if (healthPercentage >= 50.0) {
                return "health_status_fair";
            }
            if (healthPercentage >= 25.0) {
                return "health_status_poor";
            }
            return "health_status_critical";
        });
    }

    public static CompletableFuture<Optional<String>> getAnimalHealthStatusAsync(UUID uuid) {
        return CompletableFuture.completedFuture(getAnimalHealthStatus(uuid));
    }

    public static String getVersion() {
        return EvnoRioProvider.getApiVersion();
    }

    /**
     * Unlike setHunger, these keep the full result with its message and snapshot; the Optional is
     * empty only when no service is available.
     */
    public static Optional<AnimalMutationResult> setBond(UUID animalId, int bondLevel) {
        return getService().map(service -> service.setBond(animalId, bondLevel));
    }

    public static Optional<AnimalMutationResult> setLevel(UUID animalId, int level) {
        return getService().map(service -> service.setLevel(animalId, level));
    }

    public static Optional<AnimalMutationResult> setResources(UUID animalId, int resources) {
        return getService().map(service -> service.setResources(animalId, resources));
    }

    public static Collection<AnimalSnapshot> getAnimalsOwnedBy(UUID playerId) {
        return getService().map(service -> service.getAnimalsOwnedBy(playerId)).orElseGet(List::of);
    }

    /**
     * Rebuilt from a fresh snapshot list on each call, so it costs as much as getTrackedAnimals.
     */
    public static Set<UUID> getTrackedAnimalIds() {
        return getTrackedAnimals().stream()
                .map(AnimalSnapshot::getUniqueId)
                .collect(Collectors.toSet());
    }

    /**
     * The quest methods call QuestManager's static methods directly and work whether or not
     * initialize has run.
     */
    public static boolean isQuestCompleted(UUID playerId, QuestManager.QuestType questType) {
        return QuestManager.isQuestCompleted(playerId, questType);
    }

    public static void completeQuest(UUID playerId, QuestManager.QuestType questType) {
        QuestManager.completeQuest(playerId, questType);
    }

    public static int getCompletedQuestsCount(UUID playerId) {
        return QuestManager.getCompletedQuestsCount(playerId);
    }

    public static Set<QuestManager.QuestType> getCompletedQuests(UUID playerId) {
        return QuestManager.getCompletedQuests(playerId);
    }

    public static QuestManager.PlayerQuests getPlayerQuestData(UUID playerId) {
        return QuestManager.getPlayerQuests(playerId);
    }

    public static void resetPlayerQuests(UUID playerId) {
        QuestManager.resetPlayerQuests(playerId);
    }
}
