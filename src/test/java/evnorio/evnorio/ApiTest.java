/*
 * Exercises the API other plugins use, through both the service from EvnoRioProvider and the
 * static EvnoRioAPI calls. A listener on the base event records every plugin event and cancels the
 * classes placed in a set, one class per feeding round. The test then reads, changes, queries,
 * renames and deletes an animal, with restarts proving the name and the deletion persist.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import evnorio.evnorio.api.EvnoRioAPI;
import evnorio.evnorio.api.EvnoRioProvider;
import evnorio.evnorio.api.event.AnimalFedEvent;
import evnorio.evnorio.api.event.AnimalLevelUpEvent;
import evnorio.evnorio.api.event.EvnoRioEvent;
import evnorio.evnorio.api.event.EvnoRioUpdateEvent;
import evnorio.evnorio.api.model.AnimalSnapshot;
import evnorio.evnorio.api.quest.QuestManager.QuestType;
import evnorio.evnorio.api.service.EvnoRioService;
import standin.StandInPlayer;

/** J22: the API for other plugins and its three events. */
class ApiTest extends PluginTestBase {

    @Test
    void apiReadsChangesSavesAndDeletesAnimalsAndItsEventsCanBeCancelled() {
        List<String> seen = new ArrayList<>();
        Set<Class<?>> cancel = new HashSet<>();
        // One handler on EvnoRioEvent receives all three subclasses. It logs each with a
        // "-cancelled" suffix when its exact class is in the set, and cancels it only then.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(EvnoRioEvent e) {
                seen.add(e.getClass().getSimpleName() + (cancel.contains(e.getClass()) ? "-cancelled" : ""));
                ((Cancellable) e).setCancelled(cancel.contains(e.getClass()));
            }
        }, plugin);
        StandInPlayer p = server.join("Alex", false);
        Animals cow = (Animals) server.spawn(EntityType.COW, 2, 64, 0);
        UUID id = cow.getUniqueId();
        // With nothing in hand, the touch only creates the cow's data.
        server.interact(p, cow); // empty hand: the cow gets its data
        EvnoRioService api = EvnoRioProvider.getService().orElseThrow();
        assertTrue(api.setHunger(id, 2).isSuccess());
        // An unknown UUID gives a failed result instead of an exception.
        assertFalse(api.setHunger(UUID.randomUUID(), 2).isSuccess());
        // With the feed count preset, the feeds below reach a level-up, as the level-up events in
        // the last two rounds show.
        EvnoRioAPI.getAnimalData(cow).orElseThrow().setFeedCount(4);

        p.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 10));
        // Each round cancels one class. Cancelling the fed event stops the chain at once, while
        // later cancels let the earlier events through. Object.class matches no event class, so
        // the last round cancels nothing.
        for (Class<?> cancelled : List.of(AnimalFedEvent.class, EvnoRioUpdateEvent.class, AnimalLevelUpEvent.class, Object.class)) {
            cancel.add(cancelled);
            server.interact(p, cow);
            cancel.clear();
        }
        assertEquals(List.of("AnimalFedEvent-cancelled", "AnimalFedEvent", "EvnoRioUpdateEvent-cancelled",
                "AnimalFedEvent", "EvnoRioUpdateEvent", "AnimalLevelUpEvent-cancelled",
                "AnimalFedEvent", "EvnoRioUpdateEvent", "AnimalLevelUpEvent"), seen);
        // Only two of the ten wheat are used over the four rounds.
        assertEquals(8, p.getInventory().getItemInMainHand().getAmount());
        AnimalSnapshot snapshot = api.getAnimal(id).orElseThrow();
        // Level 2 comes from the last round, the only one whose level-up was not cancelled.
        assertEquals(2, snapshot.getLevel());
        assertEquals(10, snapshot.getHunger());
        // With hunger at its maximum, the health status key reads "health_status_perfect".
        assertTrue(api.setHunger(id, snapshot.getMaxHunger()).isSuccess());
        assertEquals(Optional.of("health_status_perfect"), EvnoRioAPI.getAnimalHealthStatus(id));
        assertTrue(snapshot.isTracked());

        assertEquals(List.of(id), api.getAnimalsOwnedBy(p.getUniqueId()).stream().map(AnimalSnapshot::getUniqueId).toList());
        // The cow lies within 5 blocks of Alex but not within 1.
        assertEquals(1, EvnoRioAPI.findNearbyTrackedAnimals(p.getLocation(), 5).size());
        assertTrue(EvnoRioAPI.findNearbyTrackedAnimals(p.getLocation(), 1).isEmpty());
        // The earlier interactions completed the first-bond quest; the reset then clears every
        // completed quest.
        assertTrue(EvnoRioAPI.isQuestCompleted(p.getUniqueId(), QuestType.FIRST_BOND));
        EvnoRioAPI.resetPlayerQuests(p.getUniqueId());
        assertEquals(0, EvnoRioAPI.getCompletedQuestsCount(p.getUniqueId()));

        assertTrue(EvnoRioAPI.setCustomName(cow, "Bella"));
        // The restart proves the custom name was stored, and the restart after deleteAnimal proves
        // the deletion was stored too.
        restart();
        assertEquals("Bella", EvnoRioAPI.getAnimalData(id).orElseThrow().getCustomName());
        assertTrue(EvnoRioAPI.deleteAnimal(id));
        restart();
        assertTrue(EvnoRioAPI.getAnimalData(id).isEmpty());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
