/*
 * Checks the plugin's %evnorio_...% placeholders when PlaceholderAPI is present. beforeEnable
 * registers PlaceholderAPI and writes a messages.yml whose fed_animal text holds two placeholders.
 * The test can then see them expanded inside a feeding message, and it also calls
 * PlaceholderAPI.setPlaceholders directly.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import evnorio.evnorio.api.EvnoRioAPI;
import standin.StandInPlayer;

/** J23: the %evnorio_...% placeholders with PlaceholderAPI present. */
class PlaceholderTest extends PluginTestBase {

    @Override
    void beforeEnable() {
        // PlaceholderAPI is enabled before EvnoRio, so it is already present when EvnoRio starts.
        server.enable(new PlaceholderAPIPlugin(), "PlaceholderAPI", "2.11.6");
        try {
            dataFolder().mkdirs();
            Files.writeString(dataFolder().toPath().resolve("messages.yml"),
                    "en:\n  fed_animal: 'Fed {animal}: level %evnorio_level%, hunger %evnorio_hunger%'\n");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    void placeholdersAnswerAndAreAppliedToMessages() {
        StandInPlayer p = server.join("Alex", false);
        Animals cow = (Animals) server.spawn(EntityType.COW, 2, 64, 0);
        // The empty-hand interact comes first, so the cow has animal data for the API calls below
        // to change.
        server.interact(p, cow);
        EvnoRioAPI.setHunger(cow, 2);
        EvnoRioAPI.getAnimalData(cow).orElseThrow().setFeedCount(4);
        p.getInventory().setItemInMainHand(new ItemStack(Material.WHEAT));
        // The wheat feed follows hunger 2 and feed count 4. The expected message then reads level
        // 2 and hunger 6/12.
        server.interact(p, cow);

        assertTrue(p.getMessages().stream().map(ChatColor::stripColor)
                .anyMatch("Fed Cow: level 2, hunger 6/12"::equals), () -> p.getMessages().toString());
        // The level_by_id placeholder needs the cow's numeric id, found by looking up its UUID in
        // the plugin's id map.
        int id = plugin.getAnimalIdMap().entrySet().stream()
                .filter(e -> e.getValue().equals(cow.getUniqueId())).findFirst().orElseThrow().getKey();
        // An unknown placeholder name such as %evnorio_nothing% is left in the text as written.
        assertEquals("2 1 Dormant COW %evnorio_nothing%", PlaceholderAPI.setPlaceholders(p,
                "%evnorio_level_by_id_" + id + "% %evnorio_herd_total% %evnorio_herd_status% %evnorio_type% %evnorio_nothing%"));
        // A player who has interacted with no animal gets N/A for the level.
        assertEquals("N/A", PlaceholderAPI.setPlaceholders(server.join("Guest", false), "%evnorio_level%"));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
