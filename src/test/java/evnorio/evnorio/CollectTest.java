/*
 * Tests the Collect button of an animal's care menu in two modes: through the bond-sync timing
 * minigame, and with that minigame turned off in config. clickCollect builds the scene both tests
 * use and stores the player, the cow and its data in fields that the later assertions read. plain
 * and leather read the player's chat and inventory back. Order matters in the first test, because
 * the minigame must already be running when the final sneak stops it.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CollectTest extends PluginTestBase {
    /**
     * Matched as a substring of the raw chat text, so it has to keep its colour codes and cannot
     * be compared against stripped messages.
     */
    private static final String GOLD_MARKER = "§x§f§f§d§7§0§0O"; // the cursor drawn inside the sweet spot

    private StandInPlayer alex;
    private Entity cow;
    private AnimalData data;

    /** Alex opens the menu of a cow with 5 stored resources and enough bond, then clicks Collect. */
    private void clickCollect() {
        alex = server.join("Alex", false);
        cow = server.spawn(EntityType.COW, 2, 64, 0);
        data = plugin.getOrCreateAnimalData(cow.getUniqueId());
        data.setBondLevel(60);
        data.setResourceCount(5);
        // Sneaking while interacting opens the care menu instead of feeding, and the sneak is
        // released afterwards so the sneak that ends the minigame is a fresh toggle.
        server.sneak(alex, true);
        server.interact(alex, cow);
        server.sneak(alex, false);
        // Slot 33 is the Collect button, and the click must come back cancelled like any menu
        // click.
        assertTrue(server.click(alex, 33, false).isCancelled());
    }

    private List<String> plain() {
        return alex.getMessages().stream().map(ChatColor::stripColor).toList();
    }

    private int leather() {
        return Arrays.stream(alex.getInventory().getContents())
                .filter(i -> i != null && i.getType() == Material.LEATHER).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void bondSyncPaysOutWithBonusWhenSneakingInTheSweetSpot() {
        clickCollect();
        assertTrue(plain().containsAll(List.of("Bond sync with Cow!", "Sneak when the marker is in the green zone.")));
        assertEquals("Crafting", alex.getOpenInventory().getTitle()); // the menu closes for the minigame
        // Polls in 2-tick steps, at most 15 times (30 ticks), until the newest message shows the
        // marker in the sweet spot. If the marker never appears, the loop simply ends and the
        // payout asserts fail.
        for (int i = 0; i < 15 && !alex.getMessages().get(alex.getMessages().size() - 1).contains(GOLD_MARKER); i++) {
            server.tick(2);
        }
        server.sneak(alex, true);

        // The 5 stored resources plus the 1 perfect-sync bonus give 6 leather, and bond rises from
        // 60 to 62.
        assertTrue(plain().containsAll(List.of("Collected 6 leather.", "Perfect sync! +1 leather, +2 bond",
                "Task done: Collect resources")), () -> plain().toString());
        assertEquals(6, leather());
        assertEquals(0, data.getResourceCount());
        assertEquals(62, data.getBondLevel());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void directPayoutWhenBondSyncIsOff() throws IOException {
        // The setting is appended to the existing config file, and restart makes the plugin start
        // again and read it.
        Files.writeString(new File(dataFolder(), "config.yml").toPath(), "bond_sync: {enabled: false}\n", StandardOpenOption.APPEND);
        restart();
        clickCollect();

        assertTrue(plain().containsAll(List.of("Collected 5 leather.", "Task done: Collect resources")), () -> plain().toString());
        assertEquals(5, leather());
        assertEquals(0, data.getResourceCount());
        // With the resource count now 0, a second Collect shows the empty message instead of
        // paying out.
        server.click(alex, 33, false);
        assertEquals("No resources to collect.", plain().get(plain().size() - 1));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
