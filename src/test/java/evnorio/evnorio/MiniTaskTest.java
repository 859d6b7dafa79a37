/*
 * Tests daily mini tasks: their assignment on join, progress from feeding, claiming from the board
 * inventory and the reset on a new day. beforeEnable writes mini-tasks.yml before the plugin is
 * enabled, so the plugin loads these records at start. tasksFile reads the same file back after
 * the plugin has saved it. id rebuilds each named player's UUID so that the written records line
 * up with the players who join.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class MiniTaskTest extends PluginTestBase {

    // Stored tasks, done and claimed: Alex's from an old day, Bea's from today's cycle (reset at 04:00).
    @Override
    void beforeEnable() {
        LocalDateTime now = LocalDateTime.now();
        // The task day starts at 04:00, so before that hour the current cycle is still
        // yesterday's. For example, at 02:30 on the 10th, Bea's cycle is written as the 9th and
        // still counts as current.
        LocalDate today = now.toLocalTime().isBefore(LocalTime.of(4, 0)) ? now.toLocalDate().minusDays(1) : now.toLocalDate();
        StringBuilder yml = new StringBuilder("players:\n");
        // Each pair is a name and a cycle date. Alex's fixed old date forces a reset, while Bea's
        // date matches the current cycle.
        for (String[] p : new String[][] {{"Alex", "2000-01-01"}, {"Bea", today.toString()}}) {
            yml.append("  ").append(id(p[0])).append(":\n    cycle: '").append(p[1]).append("'\n    tasks:\n")
                    .append("      '0': {template: feed, progress: 5.0, claimed: true}\n");
        }
        try {
            dataFolder().mkdirs();
            Files.writeString(new File(dataFolder(), "mini-tasks.yml").toPath(), yml);
        } catch (IOException e) {
            // Rethrown unchecked because beforeEnable declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    private static UUID id(String name) {
        // A name-based UUID over "OfflinePlayer:" plus the name. The reset test finds Alex's and
        // Bea's records under these ids, so the joining players must get the same ids.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private YamlConfiguration tasksFile() {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "mini-tasks.yml"));
    }

    private String text(StandInPlayer player) {
        return ChatColor.stripColor(String.join("\n", player.getMessages()));
    }

    private int slotOf(Inventory board, Material icon) {
        // Task cards sit only in slots 11, 13 and 15, and the lookup goes by icon so the test does
        // not depend on which task lands in which slot.
        for (int slot : new int[] {11, 13, 15}) {
            if (board.getItem(slot).getType() == icon) {
                return slot;
            }
        }
        throw new AssertionError("no " + icon + " card on the board");
    }

    @Test
    void joinAssignsTasksFeedingProgressesAndTheBoardPaysOut() {
        StandInPlayer cara = server.join("Cara", false);
        assertTrue(text(cara).contains("You have 3 new daily tasks:") && text(cara).contains("- Feed animals"), () -> text(cara));
        // The three tasks are announced in chat and also stored under the player's UUID.
        assertEquals(3, tasksFile().getConfigurationSection("players." + cara.getUniqueId() + ".tasks").getKeys(false).size());

        cara.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 5));
        for (int i = 0; i < 5; i++) {
            // Five cows at z 0 to 4, each set to hunger 0 so the feed counts. One wheat per cow
            // brings the progress to 5, which finishes the feed task.
            Animals cow = (Animals) server.spawn(EntityType.COW, 2, 64, i);
            plugin.getOrCreateAnimalData(cow.getUniqueId()).setHunger(0);
            server.interact(cara, cow);
        }
        assertTrue(text(cara).contains("Task done: Feed animals"), () -> text(cara));

        server.dispatch(cara, "evnorio tasks");
        Inventory board = cara.getOpenInventory().getTopInventory();
        assertEquals("Mini Tasks • Daily", ChatColor.stripColor(cara.getOpenInventory().getTitle()));
        // The CHEST card belongs to a task that the feeding did not complete, so clicking it is
        // refused.
        server.click(cara, slotOf(board, Material.CHEST), false);
        assertTrue(text(cara).endsWith("That task is not done yet."), () -> text(cara));

        server.click(cara, slotOf(board, Material.WHEAT), false);
        assertTrue(text(cara).endsWith("Claimed Feed animals: 1x hay block"), () -> text(cara));
        assertTrue(cara.getInventory().containsAtLeast(new ItemStack(Material.HAY_BLOCK), 1));
        // The top inventory is read again after the claim before the second click on the same
        // card.
        board = cara.getOpenInventory().getTopInventory();
        server.click(cara, slotOf(board, Material.WHEAT), false);
        assertTrue(text(cara).endsWith("Already claimed."), () -> text(cara));

        YamlConfiguration saved = tasksFile();
        String tasks = "players." + cara.getUniqueId() + ".tasks";
        // No task key is assumed; the check passes if any stored task has template feed, progress
        // 5.0 and claimed true.
        boolean claimedFeed = saved.getConfigurationSection(tasks).getKeys(false).stream()
                .anyMatch(i -> saved.getString(tasks + "." + i + ".template").equals("feed")
                        && saved.getDouble(tasks + "." + i + ".progress") == 5.0
                        && saved.getBoolean(tasks + "." + i + ".claimed"));
        assertTrue(claimedFeed, saved::saveToString);
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void tasksResetOnANewDayAndStayWithinTheDay() {
        // Alex's old-cycle record is replaced by three new tasks, so slot 0 drops back to progress
        // 0 and unclaimed. Bea's same-cycle record is kept, so she gets no new-task message and
        // her claimed flag survives.
        StandInPlayer alex = server.join("Alex", false);
        StandInPlayer bea = server.join("Bea", false);
        assertTrue(text(alex).contains("You have 3 new daily tasks:"), () -> text(alex));
        assertFalse(text(bea).contains("new daily tasks"), () -> text(bea));

        YamlConfiguration saved = tasksFile();
        assertEquals(0.0, saved.getDouble("players." + alex.getUniqueId() + ".tasks.0.progress"));
        assertFalse(saved.getBoolean("players." + alex.getUniqueId() + ".tasks.0.claimed"));
        assertTrue(saved.getBoolean("players." + bea.getUniqueId() + ".tasks.0.claimed"));
    }
}
