/*
 * Tests feeding by hand and through the care menu: changes to hunger, bond and feed count,
 * level-ups, the favourite-food bonus, breeding at a high level and the per-player animal limit.
 * hungry gets or creates an animal's data and sets its hunger, so each test starts from a known
 * value. plain strips colours from chat for comparison. The first test also records the plugin's
 * AnimalFedEvent and AnimalLevelUpEvent in the order they fire.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import evnorio.evnorio.api.event.AnimalFedEvent;
import evnorio.evnorio.api.event.AnimalLevelUpEvent;
import standin.StandInPlayer;

class FeedingTest extends PluginTestBase {

    private AnimalData hungry(Entity animal, int hunger) {
        AnimalData data = plugin.getOrCreateAnimalData(animal.getUniqueId());
        data.setHunger(hunger);
        return data;
    }

    private List<String> plain(StandInPlayer player) {
        return player.getMessages().stream().map(ChatColor::stripColor).toList();
    }

    @Test
    void feedingByHandRaisesHungerBondAndLevelsUp() {
        // The listener appends in firing order, so the list checks both which events fired and
        // that feeding came before the level-up.
        List<String> events = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void fed(AnimalFedEvent e) { events.add("fed " + e.getHungerRestore()); }

            @EventHandler
            public void levelUp(AnimalLevelUpEvent e) { events.add("level " + e.getOldLevel() + "->" + e.getNewLevel()); }
        }, plugin);
        StandInPlayer alex = server.join("Alex", false);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        AnimalData data = hungry(cow, 2);
        // A feed count of 4 makes this the fifth feeding, which levels the cow up and resets the
        // count to 0.
        data.setFeedCount(4);
        alex.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 10));
        // Drops the join messages so the later checks only see what feeding sends.
        alex.getMessages().clear();

        assertTrue(server.interact(alex, cow).isCancelled());
        // wheat 2 + favourite bonus 2 (wheat is the cow's only food); bond 5 + 4; fifth feeding: level 2, max hunger 12
        assertEquals(List.of("fed 4", "level 1->2"), events);
        assertEquals(6, data.getHunger());
        assertEquals(9, data.getBondLevel());
        assertEquals(2, data.getLevel());
        assertEquals(12, data.getMaxHunger());
        assertEquals(0, data.getFeedCount());
        // Each feeding uses one wheat, so 10 becomes 9.
        assertEquals(9, alex.getInventory().getItemInMainHand().getAmount());
        assertTrue(plain(alex).containsAll(List.of("Fed Cow: hunger 6/12, bond 9%.", "Cow loves wheat! +2 hunger, +4 bond",
                "Level up! Now level 2.")), () -> plain(alex).toString());

        // At full hunger the feeding is refused, and the feed count stays at 0.
        data.setHunger(data.getMaxHunger());
        server.interact(alex, cow);
        assertEquals("Cow is not hungry.", plain(alex).get(plain(alex).size() - 1));
        assertEquals(0, data.getFeedCount());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void onlyTheFavouriteFoodGivesTheBonus() {
        StandInPlayer alex = server.join("Alex", false);
        Entity pig = server.spawn(EntityType.PIG, 2, 64, 0);
        AnimalData data = hungry(pig, 0);
        // Each food is held and fed in turn; only carrot earns the "loves" message, which the
        // following checks count.
        for (Material food : List.of(Material.CARROT, Material.POTATO, Material.BEETROOT)) {
            alex.getInventory().setItemInMainHand(new ItemStack(food));
            server.interact(alex, pig);
        }
        assertEquals(3, data.getFeedCount());
        assertEquals(1, plain(alex).stream().filter(m -> m.startsWith("Pig loves")).count(), () -> plain(alex).toString());
        assertEquals(2 + 2 + 1 + 2, data.getHunger()); // food values plus one favourite bonus
    }

    @Test
    void feedingAtBreedingLevelSpawnsABaby() {
        StandInPlayer alex = server.join("Alex", false);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        Entity partner = server.spawn(EntityType.COW, 4, 64, 0);
        // Both cows are at level 6, and the partner is spawned two blocks away. Feeding the hungry
        // cow is what triggers the birth.
        hungry(cow, 0).setLevel(6);
        hungry(partner, 10).setLevel(6);
        alex.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT));

        server.interact(alex, cow);
        // Three cows now exist: the two parents and the baby.
        assertEquals(3, server.world().getEntities().stream().filter(e -> e.getType() == EntityType.COW).count());
        Entity baby = server.world().getEntities().stream()
                .filter(e -> e.getType() == EntityType.COW && e != cow && e != partner).findFirst().orElseThrow();
        assertEquals(4, plugin.getAnimalData(baby.getUniqueId()).getLevel()); // (6 + 6) / 3
        assertTrue(plain(alex).contains("A baby Cow was born (level 4, bond 2%)."), () -> plain(alex).toString());
    }

    @Test
    void menuFeedButtonFeedsWithTheHeldFood() throws Exception {
        // A limit of one animal per player, used at the end of the test.
        configure("bond.max-animals-per-player", 1);
        StandInPlayer alex = server.join("Alex", false);
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        AnimalData data = hungry(cow, 3);
        server.sneak(alex, true);
        server.interact(alex, cow);

        // Slot 29 is the menu's feed button. With an empty hand it refuses, and hunger stays at 3.
        server.click(alex, 29, false);
        assertEquals("Hold a food this animal eats.", plain(alex).get(plain(alex).size() - 1));
        assertEquals(3, data.getHunger());

        alex.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 2));
        assertTrue(server.click(alex, 29, false).isCancelled());
        // Hunger 3 plus wheat 2 plus the bonus 2 gives 7 of 10, and bond is 5 + 4 = 9.
        assertTrue(plain(alex).contains("Fed Cow: hunger 7/10, bond 9%."), () -> plain(alex).toString());
        assertEquals(1, data.getFeedCount());
        assertEquals(1, alex.getInventory().getItemInMainHand().getAmount());

        // At the limit of one animal, a second one is not fed through the menu either.
        Entity pig = server.spawn(EntityType.PIG, 4, 64, 0);
        AnimalData pigData = hungry(pig, 3);
        // Alex is still sneaking, so this interact opens the pig's menu instead of feeding it.
        server.interact(alex, pig);
        alex.getInventory().setItemInMainHand(new ItemStack(Material.CARROT, 2));
        server.click(alex, 29, false);
        // The cow already fills the limit of 1, so the pig's hunger stays at 3.
        assertEquals("You reached your limit of 1 PIG.", plain(alex).get(plain(alex).size() - 1));
        assertEquals(3, pigData.getHunger());
    }
}
