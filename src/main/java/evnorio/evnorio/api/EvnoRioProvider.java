/*
 * Holds the one service instance behind the API and provides its default implementation, which
 * reads and writes animal data through the plugin and looks up live entities through Bukkit. Reads
 * build AnimalSnapshot values from stored data plus the entity when it is loaded. Every setter
 * goes through mutate, which applies the change, refreshes the hunger display of a loaded animal,
 * saves, and returns a result holding a fresh snapshot. getService is empty until initialize runs
 * and again after shutdown.
 */
package evnorio.evnorio.api;

import evnorio.evnorio.AnimalData;
import evnorio.evnorio.EvnoRio;
import evnorio.evnorio.api.model.AnimalMutationResult;
import evnorio.evnorio.api.model.AnimalSnapshot;
import evnorio.evnorio.api.service.EvnoRioService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;

public final class EvnoRioProvider {

    /**
     * Returned by both the static getApiVersion and the service's getApiVersion.
     */
    private static final String API_VERSION = "3.0";

    /**
     * Null before initialize and after shutdown; isAvailable reports exactly this.
     */
    private static EvnoRioService service;

    private EvnoRioProvider() {
    }

    public static void initialize(EvnoRio plugin) {
        service = new DefaultEvnoRioService(plugin);
    }

    public static void shutdown() {
        service = null;
    }

    public static boolean isAvailable() {
        return service != null;
    }

    public static String getApiVersion() {
        return API_VERSION;
    }

    public static Optional<EvnoRioService> getService() {
        return Optional.ofNullable(service);
    }

    private static final class DefaultEvnoRioService implements EvnoRioService {

        private final EvnoRio plugin;

        private DefaultEvnoRioService(EvnoRio plugin) {
            this.plugin = plugin;
        }

        @Override
        public String getPluginVersion() {
            return plugin.getDescription().getVersion();
        }

        @Override
        public String getApiVersion() {
            return API_VERSION;
        }

        @Override
        public boolean isTracked(UUID animalId) {
            // Either check is enough, so an animal with stored data counts as tracked even when
            // the plugin's own tracking check says no.
            return plugin.isAnimalTracked(animalId) || plugin.getAnimalData(animalId) != null;
        }

        @Override
        public Optional<AnimalSnapshot> getAnimal(UUID animalId) {
            if (animalId == null) {
                return Optional.empty();
            }

            AnimalData data = plugin.getAnimalData(animalId);
            if (data == null) {
                return Optional.empty();
            }

            // Bukkit returns null for an entity that is not loaded; the snapshot is still built
            // from the stored data, with the null entity passed as is.
            Entity entity = Bukkit.getEntity(animalId);
            return Optional.of(AnimalSnapshot.from(animalId, entity, data, isTracked(animalId)));
        }

        @Override
        public Optional<AnimalSnapshot> getAnimal(Entity entity) {
            if (entity == null) {
                return Optional.empty();
            }
            return getAnimal(entity.getUniqueId());
        }

        @Override
        public Collection<AnimalSnapshot> getTrackedAnimals() {
            List<AnimalSnapshot> snapshots = new ArrayList<>();
            // Walks the data cache keys, so animals with stored data are included whether or not
            // their entity is loaded.
            for (UUID animalId : plugin.getAnimalDataCache().keySet()) {
                getAnimal(animalId).ifPresent(snapshots::add);
            }
            // The list is wrapped as unmodifiable, so callers cannot add to or remove from the
            // result.
            return Collections.unmodifiableList(snapshots);
        }

        @Override
        public List<AnimalSnapshot> getAnimalsOwnedBy(UUID playerId) {
            if (playerId == null) {
                return List.of();
            }

            List<AnimalSnapshot> snapshots = new ArrayList<>();
            // Ids with no stored data are dropped because getAnimal returns empty for them.
            for (UUID animalId : plugin.getPlayerAnimalIds(playerId)) {
                getAnimal(animalId).ifPresent(snapshots::add);
            }
            return Collections.unmodifiableList(snapshots);
        }

        @Override
        public List<AnimalSnapshot> findNearbyTrackedAnimals(Location center, double radius) {
            // A missing world or negative radius gives an empty list; a radius of 0 matches only
            // animals at exactly the centre.
            if (center == null || center.getWorld() == null || radius < 0) {
                return List.of();
            }

            // Squared distances avoid a square root: radius 5 gives 25, so an animal offset by (3,
            // 4) has distanceSquared 25 and is kept, while one offset by (6, 0) gives 36 and is
            // skipped.
            double radiusSquared = radius * radius;
            List<AnimalSnapshot> snapshots = new ArrayList<>();
            for (UUID animalId : plugin.getAnimalDataCache().keySet()) {
                Entity entity = Bukkit.getEntity(animalId);
                // Only loaded, valid Animals entities can be measured, so unloaded animals are
                // left out here, unlike in getTrackedAnimals.
                if (!(entity instanceof Animals animals) || !animals.isValid()) {
                    continue;
                }
                // Checked first because Bukkit's distanceSquared throws IllegalArgumentException
                // for locations in different worlds.
                if (!animals.getWorld().equals(center.getWorld())) {
                    continue;
                }
                if (animals.getLocation().distanceSquared(center) > radiusSquared) {
                    continue;
                }
                getAnimal(animalId).ifPresent(snapshots::add);
            }
            return Collections.unmodifiableList(snapshots);
        }

        @Override
        public AnimalMutationResult setHunger(UUID animalId, int hunger) {
            return mutate(animalId, data -> data.setHunger(hunger), "Hunger updated");
        }

        @Override
        public AnimalMutationResult setLevel(UUID animalId, int level) {
            return mutate(animalId, data -> data.setLevel(level), "Level updated");
        }

        @Override
        public AnimalMutationResult setBond(UUID animalId, int bondLevel) {
            return mutate(animalId, data -> data.setBondLevel(bondLevel), "Bond updated");
        }

        @Override
        public AnimalMutationResult setResources(UUID animalId, int resources) {
            return mutate(animalId, data -> data.setResourceCount(resources), "Resources updated");
        }

        @Override
        public AnimalMutationResult setCustomName(UUID animalId, String customName) {
            return mutate(animalId, data -> data.setCustomName(customName), "Custom name updated");
        }

        @Override
        public AnimalMutationResult clearCustomName(UUID animalId) {
            // A null custom name is how clearing is expressed to AnimalData.
            return mutate(animalId, data -> data.setCustomName(null), "Custom name cleared");
        }

        @Override
        public AnimalMutationResult setNameColor(UUID animalId, ChatColor color) {
            // A null colour is replaced with yellow, so the stored colour is never null through
            // this path.
            return mutate(
                    animalId,
                    data -> data.setNameColor(Objects.requireNonNullElse(color, ChatColor.YELLOW)),
                    "Name color updated"
            );
        }

        @Override
        public boolean save(UUID animalId) {
            // Saves only when data exists, so false covers both a null id and an animal with
            // nothing stored.
            if (animalId == null || plugin.getAnimalData(animalId) == null) {
                return false;
            }
            plugin.saveAnimalData(animalId);
            return true;
        }

        @Override
        public boolean delete(UUID animalId) {
            if (animalId == null) {
                return false;
            }
            // Data is removed first and saveAnimalData is then called for the same id; the method
            // returns true for any non-null id, including one that never had data.
            plugin.removeAnimalData(animalId);
            plugin.saveAnimalData(animalId);
            return true;
        }

        /**
         * Shared path for every setter: check the id, fetch the stored data, apply the change,
         * refresh the display, save, then report with a new snapshot. A failure before the change
         * leaves data untouched.
         */
        private AnimalMutationResult mutate(UUID animalId, Consumer<AnimalData> mutation, String successMessage) {
            if (animalId == null) {
                return AnimalMutationResult.failure("Animal UUID is null");
            }

            AnimalData data = plugin.getAnimalData(animalId);
            if (data == null) {
                return AnimalMutationResult.failure("Animal is not tracked");
            }

            // The change is applied in place to the object returned by getAnimalData, which is
            // then saved below.
            mutation.accept(data);
            Entity entity = Bukkit.getEntity(animalId);
            // Only loaded Animals get their hunger display refreshed; an unloaded animal's change
            // is still saved.
            if (entity instanceof Animals animals) {
                plugin.updateHungerDisplay(animals, data);
            }
            plugin.saveAnimalData(animalId);

            // The snapshot is rebuilt after saving, so a failure here means the change has already
            // been applied and saved.
            return getAnimal(animalId)
                    .map(snapshot -> AnimalMutationResult.success(successMessage, snapshot))
                    .orElseGet(() -> AnimalMutationResult.failure("Animal changed but snapshot could not be built"));
        }
    }
}
