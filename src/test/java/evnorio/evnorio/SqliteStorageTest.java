/*
 * Checks that animal data, numeric animal ids and the stored next id survive a plugin restart on
 * SQLITE. Cows are fed to level 2, their rows are edited over JDBC, the plugin restarts, and the
 * loaded values and the dbstats and dbcleanup output are compared. Each sql and count call opens
 * its own connection from the plugin's database manager and builds its SQL by string
 * concatenation.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Storage across a restart of the plugin; MysqlStorageTest runs the same test on MariaDB. */
class SqliteStorageTest extends PluginTestBase {

    String storageType() {
        return "SQLITE";
    }

    /** Feeds a hungry cow five times, which takes it to level 2 and gives it a numeric id; waits for its saved row. */
    private UUID feedToLevelTwo(StandInPlayer player, double z) throws Exception {
        Entity cow = server.spawn(EntityType.COW, 2, 64, z);
        player.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT, 5));
        for (int i = 0; i < 5; i++) {
            // This uses getOrCreate because the cow has no animal data before its first feeding.
            plugin.getOrCreateAnimalData(cow.getUniqueId()).setHunger(0);
            server.interact(player, cow);
        }
        assertTrue(player.getMessages().stream().map(ChatColor::stripColor).anyMatch(m -> m.contains("level 2")),
                player.getMessages()::toString);
        // Polls at most 250 times with 20 ms sleeps, about 5 seconds in all. If the row never
        // appears, the method still returns and the later assertions fail instead.
        for (int i = 0; i < 250 && count("uuid = '" + cow.getUniqueId() + "' AND level = 2") == 0; i++) {
            Thread.sleep(20); // the plugin saves on its own database threads
        }
        return cow.getUniqueId();
    }

    private int sql(String update) throws Exception {
        try (Connection c = plugin.getDatabaseManager().getConnection(); Statement s = c.createStatement()) {
            // Returns the number of changed rows, which the test asserts is 1 to show its WHERE
            // clause matched exactly one row.
            return s.executeUpdate(update);
        }
    }

    private int count(String where) throws Exception {
        try (Connection c = plugin.getDatabaseManager().getConnection(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM animal_data WHERE " + where)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private List<String> run(StandInPlayer player, String command) {
        // Clears first so the returned list holds only this command's replies. They are read after
        // async tasks finish and one more tick runs.
        player.getMessages().clear();
        server.dispatch(player, command);
        server.waitForAsync();
        server.tick(1);
        return player.getMessages().stream().map(ChatColor::stripColor).toList();
    }

    @Test
    void fedAnimalItsIdAndTheNextIdSurviveARestart() throws Exception {
        assertTrue(plugin.isEnabled());
        UUID cow = feedToLevelTwo(server.join("Alex", true), 0);
        assertEquals(Map.of(0, cow), plugin.getAnimalIdMap());
        assertEquals(1, sql("UPDATE animal_data SET home_radius = 7 WHERE uuid = '" + cow + "'"));
        // Hunger is changed in memory only; reading 3 after the restart shows that the save on
        // disable wrote it.
        plugin.getAnimalData(cow).setHunger(3);

        restart();
        AnimalData loaded = plugin.getAnimalData(cow);
        assertEquals(List.of(2, 3), List.of(loaded.getLevel(), loaded.getHunger()));
        assertEquals(Map.of(0, cow), plugin.getAnimalIdMap());
        assertEquals("1", plugin.getDatabaseManager().loadMetaData("nextAnimalId"));
        // Backdating last_update lets dbcleanup 30 remove this row later. The home_radius
        // condition makes this update match nothing if the save on disable overwrote that column.
        assertEquals(1, sql("UPDATE animal_data SET last_update = '2000-01-01 00:00:00' WHERE uuid = '" + cow
                + "' AND home_radius = 7"), "the save on disable kept home_radius");

        StandInPlayer alex = server.join("Alex", true);
        UUID second = feedToLevelTwo(alex, 3);
        assertEquals(Map.of(0, cow, 1, second), plugin.getAnimalIdMap());
        assertEquals(List.of("=== Database Statistics ===", "Storage Type: " + storageType(), "Total Records: 2"),
                run(alex, "/evnorio dbstats").subList(0, 3));
        assertEquals(List.of("Cleaning up records older than 30 days...", "Cleanup completed!", "Remaining records: 1"),
                run(alex, "/evnorio dbcleanup 30").subList(0, 3));
        assertEquals(List.of(0, 1), List.of(count("uuid = '" + cow + "'"), count("uuid = '" + second + "'")));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void storageStartsUnderATurkishDefaultLocale() {
        // Under the Turkish locale, "i".toUpperCase() gives a dotted capital İ and
        // "I".toLowerCase() gives a dotless ı. Case conversion that uses the default locale can
        // therefore change identifiers. This test only requires that the plugin enables and
        // server.errors stays empty.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("tr-TR"));
            restart();
            assertTrue(plugin.isEnabled());
            assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
        } finally {
            // The locale is restored in finally so the Turkish default does not carry over into
            // later tests in the same JVM.
            Locale.setDefault(locale);
        }
    }
}
