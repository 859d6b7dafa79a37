/*
 * Drives the genetics code directly: points, trait unlocks, storage reloads and quests. Each test
 * starts the subsystem through GeneticsSystemInitializer and shuts it down afterwards, because
 * AnimalGeneticsManager and GeneticsQuestSystem are reached through static methods that keep state
 * between calls. The first test checks that the console can grant points while player commands and
 * sneaking interacts get the premium refusal, then unlocks traits and reloads storage. The other
 * tests seed quests and advance them through events, direct triggers and the plugin's own feeding
 * and breeding.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import evnorio.evnorio.genetics.AnimalGeneticsManager;
import evnorio.evnorio.genetics.GeneticsQuestAPI;
import evnorio.evnorio.genetics.GeneticsQuestSystem;
import evnorio.evnorio.genetics.GeneticsQuestSystem.Quest;
import evnorio.evnorio.genetics.GeneticsSystemInitializer;
import standin.StandInPlayer;

/** J26 behind the premium gate: the tests call the genetics code the gate guards. */
class GeneticsTest extends PluginTestBase {

    StandInPlayer alex;

    @BeforeEach
    void startGenetics() {
        assertTrue(GeneticsSystemInitializer.initializeGeneticsSystems(plugin));
        alex = server.join("Alex", true);
    }

    @AfterEach
    void stopGenetics() {
        // Without this shutdown, static genetics state from one test would carry into the next.
        GeneticsSystemInitializer.shutdownGeneticsSystems(plugin);
    }

    private boolean told(StandInPlayer p, String text) {
        return p.getMessages().stream().anyMatch(m -> ChatColor.stripColor(m).contains(text));
    }

    private static int points(UUID player) {
        return AnimalGeneticsManager.getPlayerPoints(player).getTotalPoints();
    }

    @Test
    void pointsUnlockTraitsBehindTheGate() throws Exception {
        UUID id = alex.getUniqueId();
        // The console grants 30 points, and both the console and Alex receive a message about it.
        assertTrue(server.dispatch(server.getConsoleSender(), "genetics givepoints Alex 30"));
        assertTrue(server.getConsoleSender().messages.stream().anyMatch(m -> m.contains("Total points for Alex: ")));
        assertTrue(told(alex, "You received 30 genetics points."));
        assertEquals(30, points(id));

        // The executor, the listener and the player sub-commands still refuse through the gate.
        server.dispatch(alex, "genetics quests");
        assertEquals("Genetics is a premium feature.", ChatColor.stripColor(alex.getMessages().get(alex.getMessages().size() - 1)));
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        alex.getMessages().clear();
        server.interact(alex, cow);
        assertFalse(told(alex, "Genetics is a premium feature."), "an ordinary right-click");
        // Only an interact while sneaking reaches the genetics handler; the plain right-click
        // above stays silent.
        server.sneak(alex, true);
        server.interact(alex, cow);
        assertTrue(told(alex, "Genetics is a premium feature."));

        UUID cowId = cow.getUniqueId();
        // The cow is registered directly, because the player-facing path is refused.
        AnimalGeneticsManager.registerAnimal(cowId, EntityType.COW);
        // Unlocking hardy takes 10 of the 30 points, leaving 20. enduring costs 25, which is more
        // than the 20 left, so it is refused and points stay at 20.
        assertTrue(AnimalGeneticsManager.unlockTrait(id, cowId, "hardy"));
        assertEquals(20, points(id));
        assertFalse(AnimalGeneticsManager.unlockTrait(id, cowId, "hardy"), "already unlocked");
        assertFalse(AnimalGeneticsManager.unlockTrait(id, cowId, "enduring"), "costs 25");
        assertEquals(20, points(id));
        assertEquals(0.1, AnimalGeneticsManager.getAnimalGenetics(cowId).orElseThrow().getTotalHungerReduction(), 1e-9);

        // clearAll followed by initializeStorage reloads from disk, so the surviving trait and
        // points prove they were saved.
        AnimalGeneticsManager.clearAll();
        AnimalGeneticsManager.initializeStorage(plugin);
        assertTrue(AnimalGeneticsManager.getAnimalGenetics(cowId).orElseThrow().hasTraitUnlocked("hardy"));
        assertEquals(20, points(id));

        // A points file that cannot be read is not overwritten by the next save.
        Path pointsFile = new File(dataFolder(), "genetics/player_points.dat").toPath();
        byte[] unreadable = "not points".getBytes();
        // Overwrites the points file with bytes that do not parse as points before reloading.
        Files.write(pointsFile, unreadable);
        AnimalGeneticsManager.clearAll();
        AnimalGeneticsManager.initializeStorage(plugin);
        // Saving after the failed load must leave the file byte-for-byte as it was written.
        AnimalGeneticsManager.savePlayerPoints();
        assertArrayEquals(unreadable, Files.readAllBytes(pointsFile));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void questsProgressAndAreClaimedForPoints() {
        UUID id = alex.getUniqueId();
        // Refreshing gives 2 daily quests (shear and feed) and 1 weekly quest, which is the
        // breeding quest used below.
        GeneticsQuestSystem.refreshDailyQuests(id);
        GeneticsQuestSystem.refreshWeeklyQuests(id);
        List<Quest> daily = GeneticsQuestSystem.getPlayerQuests(id).getDailyQuests();
        assertEquals(2, daily.size());
        assertEquals(1, GeneticsQuestSystem.getPlayerQuests(id).getWeeklyQuests().size());
        Quest shear = quest(daily, "shear");
        Quest feed = quest(daily, "feed");
        Quest breed = GeneticsQuestSystem.getPlayerQuests(id).getWeeklyQuests().get(0);

        Entity sheep = server.spawn(EntityType.SHEEP, 2, 64, 0);
        // Five shear events complete the Shearer quest.
        for (int i = 0; i < 5; i++) {
            server.call(new PlayerShearEntityEvent(alex, sheep));
        }
        assertTrue(shear.isCompleted());
        assertTrue(told(alex, "Quest completed: Shearer"));

        // Progress grows by the amount given, whatever the animal type: 4 after the cow, then 4 +
        // 9 = 13, which is held at the target of 10.
        GeneticsQuestAPI.triggerAction(id, GeneticsQuestAPI.ActionType.FEED_ANIMAL, 4, EntityType.COW);
        assertEquals(4, feed.getProgress());
        GeneticsQuestAPI.triggerAction(id, GeneticsQuestAPI.ActionType.FEED_ANIMAL, 9, EntityType.PIG);
        assertTrue(feed.isCompleted());
        assertEquals(10, feed.getProgress());

        // Claiming pays 5 points; a second claim of the same quest and a claim on the unfinished
        // weekly quest are both refused.
        assertTrue(GeneticsQuestSystem.claimQuestReward(id, shear.getQuestId()));
        assertEquals(5, points(id));
        assertFalse(GeneticsQuestSystem.claimQuestReward(id, shear.getQuestId()), "claimed once");
        assertFalse(GeneticsQuestSystem.claimQuestReward(id, breed.getQuestId()), "not completed");
        assertEquals(5, points(id));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void thePluginsOwnFeedingAndBreedingAdvanceQuests() {
        UUID id = alex.getUniqueId();
        GeneticsQuestSystem.refreshDailyQuests(id);
        GeneticsQuestSystem.refreshWeeklyQuests(id);
        Quest feed = quest(GeneticsQuestSystem.getPlayerQuests(id).getDailyQuests(), "feed");
        Quest breed = GeneticsQuestSystem.getPlayerQuests(id).getWeeklyQuests().get(0);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        Entity partner = server.spawn(EntityType.COW, 4, 64, 0);
        AnimalData data = plugin.getOrCreateAnimalData(cow.getUniqueId());
        alex.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 5));

        // A newly created cow is not hungry, so this feeding is refused and adds no quest
        // progress.
        server.interact(alex, cow);
        assertTrue(told(alex, "Cow is not hungry."));
        assertEquals(0, feed.getProgress(), "a refused feeding");

        data.setHunger(0);
        data.setLevel(6);
        plugin.getOrCreateAnimalData(partner.getUniqueId()).setLevel(6);
        // With hunger 0 and both cows at level 6, the feeding succeeds and breeds, which moves the
        // feed and breed quests up by 1 each.
        server.interact(alex, cow);
        assertTrue(told(alex, "A baby Cow was born"));
        assertEquals(1, feed.getProgress());
        assertEquals(1, breed.getProgress());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    /**
     * Finds a quest by its template id and throws if none matches.
     */
    private static Quest quest(List<Quest> quests, String template) {
        return quests.stream().filter(q -> q.getTemplate().getId().equals(template)).findFirst().orElseThrow();
    }
}
