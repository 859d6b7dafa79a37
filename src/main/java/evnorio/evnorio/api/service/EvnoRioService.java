/*
 * Contract that other plugins program against: queries return AnimalSnapshot values, the set and
 * clear methods report through AnimalMutationResult, and save and delete return booleans.
 */
package evnorio.evnorio.api.service;

import evnorio.evnorio.api.model.AnimalMutationResult;
import evnorio.evnorio.api.model.AnimalSnapshot;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * Public API for third-party plugins.
 */
public interface EvnoRioService {
    String getPluginVersion();

    String getApiVersion();

    boolean isTracked(UUID uniqueId);

    /**
     * Both lookups return Optional, so callers must handle the empty case instead of expecting
     * null.
     */
    Optional<AnimalSnapshot> getAnimal(UUID uniqueId);

    Optional<AnimalSnapshot> getAnimal(Entity entity);

    Collection<AnimalSnapshot> getTrackedAnimals();

    List<AnimalSnapshot> getAnimalsOwnedBy(UUID ownerId);

    List<AnimalSnapshot> findNearbyTrackedAnimals(Location location, double radius);

    /**
     * Each setter takes the animal's UUID; callers check isSuccess on the returned result and can
     * read its message whether it succeeded or failed.
     */
    AnimalMutationResult setHunger(UUID uniqueId, int hunger);

    AnimalMutationResult setLevel(UUID uniqueId, int level);

    AnimalMutationResult setBond(UUID uniqueId, int bond);

    AnimalMutationResult setResources(UUID uniqueId, int resources);

    AnimalMutationResult setCustomName(UUID uniqueId, String customName);

    AnimalMutationResult clearCustomName(UUID uniqueId);

    AnimalMutationResult setNameColor(UUID uniqueId, ChatColor color);

    boolean save(UUID uniqueId);

    boolean delete(UUID uniqueId);
}
