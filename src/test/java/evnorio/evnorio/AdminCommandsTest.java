/*
 * Drives the /evnorio admin sub-commands through the test server as an admin and checks the reply
 * text with colours stripped. The main test feeds a cow so it is tracked and interacted with. It
 * then walks through the health, dbstats, dbcleanup, debug, resources, infect, thirst and reload
 * commands. Finally it checks that a non-admin is refused. The second test covers a non-numeric
 * days value, a negative days value and debug with no selected animal.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class AdminCommandsTest extends PluginTestBase {

    /** Clears the player's messages, runs the command through the server and returns the answer without colours. */
    private List<String> run(StandInPlayer player, String command) {
        player.getMessages().clear();
        server.dispatch(player, command);
        return player.getMessages().stream().map(ChatColor::stripColor).toList();
    }

    @Test
    void adminCommandsAnswerOnTheAnimalsAround() throws Exception {
        // The second argument makes this player an admin; Bob below joins without it and is
        // refused.
        StandInPlayer admin = server.join("Admin", true);
        Entity cow = server.spawn(EntityType.COW, 3.5, 64, 0.5);
        admin.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 4));
        // Right-clicking with wheat makes the cow tracked and interacted, and its data marked
        // dirty, as the health lines show.
        server.interact(admin, cow);
        AnimalData data = plugin.getAnimalData(cow.getUniqueId());

        List<String> health = run(admin, "/evnorio health");
        assertEquals("=== EvnoRio Health ===", health.get(0));
        assertTrue(health.contains("Tracked Animals: 1 (dirty: 1)") && health.contains("Interacted Animals: 1"), health::toString);
        // Nothing has been saved yet, so the SQLite store holds zero records.
        assertEquals(List.of("=== Database Statistics ===", "Storage Type: SQLITE", "Total Records: 0"),
                run(admin, "/evnorio dbstats").subList(0, 3));
        // Only the start line comes back at once. The cleanup finishes asynchronously, so
        // waitForAsync and a one-tick step are needed before the completion lines arrive at
        // indexes 1 and 2 after it.
        assertEquals(List.of("Cleaning up records older than 5 days..."), run(admin, "/evnorio dbcleanup 5"));
        server.waitForAsync();
        server.tick(1);
        assertEquals(List.of("Cleanup completed!", "Remaining records: 0"), admin.getMessages().stream()
                .map(ChatColor::stripColor).toList().subList(1, 3));
        // Debug reports the animal last right-clicked, which is the cow from above.
        assertEquals(List.of("Animal: COW (UUID: " + cow.getUniqueId() + ")",
                "Data: Hunger=10/10, Level=1, Bond=0%, Resources=0, Name=none"), run(admin, "/evnorio debug").subList(0, 2));
        // The first call only starts sampling; the 20 ms pause gives the second call a measurement
        // to report.
        assertEquals(List.of("[EvnoRio] Starting resource monitoring..."), run(admin, "/evnorio resources"));
        Thread.sleep(20);
        List<String> resources = run(admin, "/evnorio resources");
        assertTrue(resources.get(0).startsWith("=== EvnoRio Resource Usage") && resources.contains("Active Animals in Cache: 1"),
                resources::toString);
        // The cow at x 3.5 lies inside the 5-block radius, so its data turns sick and its thirst
        // drops to 0.
        assertEquals(List.of("Nearby animals infected (5 block radius)!"), run(admin, "/evnorio infect"));
        assertTrue(data.isSick());
        assertEquals(List.of("Nearby animals made thirsty (5 block radius)!"), run(admin, "/evnorio thirst"));
        assertEquals(0, data.getThirst());

        File config = new File(dataFolder(), "config.yml");
        // Appending bond decay to the config and reloading must start the bond decay scheduler,
        // which the later health line checks along with the others.
        Files.writeString(config.toPath(), Files.readString(config.toPath()) + "bond: {enable-decay: true}\n");
        assertEquals(List.of("Configuration reloaded."), run(admin, "/evnorio reload"));
        assertTrue(run(admin, "/evnorio health").contains(
                "Schedulers: hunger=running, resources=running, bondDecay=running, autosave=running, cacheCleanup=running"));

        StandInPlayer bob = server.join("Bob", false);
        assertEquals(List.of("You do not have permission."), run(bob, "/evnorio health"));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void badDaysAndMissingDebugAnimalAnswer() {
        StandInPlayer admin = server.join("Admin", true);

        assertEquals(List.of("Invalid days value: soon"), run(admin, "/evnorio dbcleanup soon"));
        // A negative days value is raised to 1 rather than refused.
        assertEquals(List.of("Cleaning up records older than 1 days..."), run(admin, "/evnorio dbcleanup -3"));
        assertEquals(List.of("No valid animal in metadata. Right-click an animal first."), run(admin, "/evnorio debug"));
        // Waits for the cleanup started above so any error it raises reaches server.errors before
        // the check.
        server.waitForAsync();
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
