/*
 * Checks what the plugin does when a player right-clicks a cow while holding a bucket, under two
 * config modes. Each test rewrites config.yml through configure, which restarts the server. milk
 * then spawns a fresh cow, puts one empty bucket in the player's hand and fires the interact
 * event, and the returned event shows whether vanilla milking was cancelled.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class MilkingTest extends PluginTestBase {

    @Test
    void disabledVanillaMilkingBlocksTheBucket() throws IOException {
        // With vanilla milking turned off, the event is cancelled and the bucket in hand stays
        // empty.
        configure("disable-vanilla-milking", true);
        StandInPlayer alex = server.join("Alex", false);
        assertTrue(milk(alex).isCancelled());
        assertEquals(Material.BUCKET, alex.getInventory().getItemInMainHand().getType());
    }

    @Test
    void overrideMilksByChance() throws IOException {
        configure("vanilla_milking.override_enabled", true, "vanilla_milking.milkable_animals", List.of("cow"),
                "vanilla_milking.chance", 100.0);
        StandInPlayer alex = server.join("Alex", false);
        assertTrue(milk(alex).isCancelled());
        assertTrue(alex.getInventory().containsAtLeast(new ItemStack(Material.MILK_BUCKET), 1), "the plugin gives the milk");
        // The hand ends as AIR because the bucket is used up, while the milk bucket is found
        // elsewhere in the inventory.
        assertEquals(Material.AIR, alex.getInventory().getItemInMainHand().getType());

        // A 0% chance needs another restart, so the player joins again. The message list is
        // compared whole, so a failed try must send exactly that one line, colour prefix included.
        configure("vanilla_milking.chance", 0.0);
        alex = server.join("Alex", false);
        assertTrue(milk(alex).isCancelled(), "a failed try gives no vanilla milk either");
        assertEquals(List.of("§cThe Cow didn't give any milk this time."), alex.getMessages());
        assertEquals(Material.BUCKET, alex.getInventory().getItemInMainHand().getType());
    }

    private PlayerInteractEntityEvent milk(StandInPlayer player) {
        // Clearing first means later checks on getMessages see only this try.
        player.getMessages().clear();
        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        player.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
        return server.interact(player, cow);
    }
}
