/*
 * Checks the one-time migration of a legacy data.yml into the plugin's database. beforeEnable
 * writes that file before the plugin starts, with one valid animal entry and one entry whose key
 * is not a UUID. The test reads back the imported fields, the id map and the nextAnimalId
 * metadata, and checks that the file was renamed to a backup. A restart after changing the level
 * shows the import does not run a second time.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

class DataYmlImportTest extends PluginTestBase {
    private static final UUID COW = UUID.fromString("7b1f3c52-0d4e-4a39-9a55-0c2e9d1a4f10");

    @Override
    void beforeEnable() {
        try {
            dataFolder().mkdirs();
            // The "not-a-uuid" entry must be passed over without logging an error, which the final
            // server.errors check confirms.
            Files.writeString(new File(dataFolder(), "data.yml").toPath(), "nextAnimalId: 7\n"
                    + COW + ": {hunger: 4, maxHunger: 12, level: 3, feedCount: 2, bondLevel: 40, resourceCount: 1,"
                    + " customName: Bella, nameColor: AQUA, id: 4}\n"
                    + "not-a-uuid: {level: 2}\n");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void oldDataYmlIsImportedOnceAndRenamed() throws Exception {
        AnimalData cow = plugin.getAnimalData(COW);
        assertEquals(List.of(4, 12, 3, 2, 40, 1), List.of(cow.getHunger(), cow.getMaxHunger(), cow.getLevel(),
                cow.getFeedCount(), cow.getBondLevel(), cow.getResourceCount()));
        assertEquals("Bella", cow.getCustomName());
        assertEquals(ChatColor.AQUA, cow.getNameColor());
        // Only the valid entry's id 4 lands in the map; the malformed key adds nothing.
        assertEquals(Map.of(4, COW), plugin.getAnimalIdMap());
        assertEquals("7", plugin.getDatabaseManager().loadMetaData("nextAnimalId"));
        assertFalse(new File(dataFolder(), "data.yml").exists());
        assertTrue(new File(dataFolder(), "data.yml.backup").isFile());

        plugin.getAnimalData(COW).setLevel(5);
        plugin.trackAnimal(COW);
        // After the restart, data.yml no longer exists, so only the stored level 5 can come back.
        restart();
        assertEquals(5, plugin.getAnimalData(COW).getLevel(), "the import does not run again over newer data");
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
