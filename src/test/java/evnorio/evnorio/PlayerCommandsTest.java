/*
 * Sends player commands through the server's dispatcher and compares their replies, with colour
 * codes removed by run. The first test sets up a cow and a pig with known hunger and bond. It then
 * goes through help, about, limits, care, whistle, tasks and stats, and ends by removing one
 * permission. The second test checks how radius arguments are parsed and bounded.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PlayerCommandsTest extends PluginTestBase {

    /** Clears the player's messages, runs the command through the server and returns the answer without colours. */
    private List<String> run(StandInPlayer player, String command) {
        player.getMessages().clear();
        server.dispatch(player, command);
        return player.getMessages().stream().map(ChatColor::stripColor).toList();
    }

    @Test
    void playerCommandsAnswerOnTheirAnimals() {
        StandInPlayer alex = server.join("Alex", false);
        Entity cow = server.spawn(EntityType.COW, 10.5, 64, 0.5);
        Entity pig = server.spawn(EntityType.PIG, 3.5, 64, 0.5);
        plugin.getOrCreateAnimalData(cow.getUniqueId()).setHunger(4);
        plugin.getOrCreateAnimalData(pig.getUniqueId()).setHunger(1);
        alex.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 8));
        // Feeding ties the cow to Alex and raises its hunger from 4 to 8. The pig is never fed, so
        // only the cow counts toward Alex's limits, stats and leaderboard.
        server.interact(alex, cow);
        AnimalData cowData = plugin.getAnimalData(cow.getUniqueId());
        assertEquals(8, cowData.getHunger());
        cowData.setBondLevel(30);

        assertEquals(List.of("EvnoRio is active.", "Use /evnorio help to view available commands."), run(alex, "/evnorio"));
        List<String> help = run(alex, "/evnorio help");
        assertTrue(help.contains("/evnorio whistle [radius] - Recall nearby bonded animals to you"), help::toString);
        // This player's help lists no reload or health lines.
        assertTrue(help.stream().noneMatch(line -> line.contains("reload") || line.contains("health")), help::toString);
        assertEquals("Version: 2.4", run(alex, "/evnorio about").get(1));
        assertEquals(List.of("Animals: 1/unlimited"), run(alex, "/evnorio limit"));
        assertEquals(List.of("=== Your Animal Limits ===", "Total Animals: 1/unlimited", "--- Animals by Type ---",
                "COW: 1/unlimited"), run(alex, "/evnorio limits"));

        // The pig at hunger 1 counts as starving and the cow at 8 as stable. The distances of 3.0
        // and 10.0 follow from the spawn x values.
        assertEquals(List.of("Care report: 2 animals within 20 blocks", "Hungry: 0 Starving: 1 Ready: 0",
                "[!] Pig Starving hunger 1/10, bond 0%, resources 0, 3.0m",
                "[=] Cow Stable hunger 8/10, bond 30%, resources 0, 10.0m"), run(alex, "/evnorio care"));
        // The raw third message keeps its colour codes, which shows the starving marker is
        // coloured separately from the name.
        assertTrue(alex.getMessages().get(2).startsWith("§c[!] §fPig"), alex.getMessages().get(2));

        // Radius 5 reaches no bonded animal, since the cow is 10 blocks away. The default of 24
        // pulls the cow within 2 blocks, and the third call is refused by a 20-second wait.
        assertEquals(List.of("No animals answered your whistle."), run(alex, "/evnorio whistle 5"));
        assertEquals(List.of("1 animals came within 24 blocks."), run(alex, "/evnorio whistle"));
        assertTrue(cow.getLocation().distance(alex.getLocation()) <= 2, () -> cow.getLocation().toString());
        assertEquals(List.of("Wait 20s before whistling again."), run(alex, "/evnorio whistle"));

        run(alex, "/evnorio tasks");
        assertEquals("Mini Tasks • Daily", ChatColor.stripColor(alex.getOpenInventory().getTitle()));
        List<String> stats = run(alex, "/stats");
        assertEquals(List.of("=== Your Animal Stats ===", "Tracked Animals: 1", "Average Bond: 30.0%", "Average Level: 1.0"),
                stats.subList(0, 4));
        assertTrue(stats.contains("Cow: 1"), stats::toString);
        assertEquals("=== Your Achievements ===", run(alex, "/stats achievements").get(0));
        assertEquals(List.of("=== Online Caretakers Leaderboard ===", "#1 Alex - 1 animals"), run(alex, "/stats top"));

        // Setting evnorio.whistle to false overrides whatever grant the player had, so whistle
        // answers with the permission message.
        alex.addPermission("evnorio.whistle", false);
        assertEquals(List.of("You do not have permission."), run(alex, "/evnorio whistle"));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void badAndOutOfRangeRadiusAnswers() {
        StandInPlayer alex = server.join("Alex", false);
        server.spawn(EntityType.COW, 3.5, 64, 0.5);

        // Text and decimal radii are rejected. The replies show -4 raised to 1 and 500 capped at
        // 48.
        assertEquals(List.of("Invalid radius: abc"), run(alex, "/evnorio care abc"));
        assertEquals(List.of("Invalid radius: 2.5"), run(alex, "/evnorio whistle 2.5"));
        assertEquals(List.of("No animals within 1 blocks."), run(alex, "/evnorio care -4"));
        assertEquals("Care report: 1 animals within 48 blocks", run(alex, "/evnorio care 500").get(0));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
