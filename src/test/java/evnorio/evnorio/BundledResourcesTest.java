/*
 * Checks the bundled config.yml and messages.yml: a first start writes them. A later start adds
 * missing keys and moves the version to 2.4, keeps the user's values and leaves one timestamped
 * backup of each changed file. Message lookup follows the player's locale, and a config with a
 * YAML syntax error is not rewritten.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class BundledResourcesTest extends PluginTestBase {

    /**
     * Returns the first reply line with colours stripped, after clearing older messages.
     */
    private String answer(StandInPlayer player, String command) {
        player.getMessages().clear();
        server.dispatch(player, command);
        return ChatColor.stripColor(player.getMessages().get(0));
    }

    /**
     * Backups sit beside the file, named with the file name plus ".bak-" and a suffix.
     */
    private List<String> backups(String name) {
        return Arrays.stream(dataFolder().list()).filter(f -> f.startsWith(name + ".bak-")).toList();
    }

    @Test
    void firstStartWritesFilesAndALaterStartAddsMissingKeysWithABackup() throws Exception {
        File config = new File(dataFolder(), "config.yml");
        File messages = new File(dataFolder(), "messages.yml");
        assertEquals("sqlite", YamlConfiguration.loadConfiguration(config).getString("storage.type"));
        assertTrue(YamlConfiguration.loadConfiguration(messages).contains("en.no_permission"));
        assertEquals(List.of(), backups("config.yml"));

        // An old config-version with user values; the sync must keep language pl and max-level 7
        // and add storage.type.
        String oldConfig = "config-version: 2.0\nlanguage: pl\nmax-level: 7\n";
        Files.writeString(config.toPath(), oldConfig);
        Files.writeString(messages.toPath(), "en:\n  plugin_active: '&aOld active'\n"
                + "pl:\n  plugin_active: '&aEvnoRio jest aktywny.'\nde:\n  no_permission: '&cKeine Berechtigung.'\n");
        restart();

        YamlConfiguration synced = YamlConfiguration.loadConfiguration(config);
        assertEquals(List.of("2.4", "pl", "7", "sqlite"), List.of(synced.getString("config-version"),
                synced.getString("language"), synced.getString("max-level"), synced.getString("storage.type")));
        assertEquals(1, backups("config.yml").size());
        // The backup holds the exact text from before the sync.
        assertEquals(oldConfig, Files.readString(new File(dataFolder(), backups("config.yml").get(0)).toPath()));
        YamlConfiguration syncedMessages = YamlConfiguration.loadConfiguration(messages);
        // A user's own message is kept, while keys missing from the file, such as
        // en.care_report_empty, are added.
        assertEquals("&aOld active", syncedMessages.getString("en.plugin_active"));
        assertTrue(syncedMessages.contains("en.care_report_empty"));
        assertEquals(1, backups("messages.yml").size());

        StandInPlayer hans = server.join("Hans", false);
        hans.setLocale("de_DE");
        // The de section lacks plugin_active, so the German player gets the configured language's
        // text. no_permission exists in de, so that one is German.
        assertEquals("EvnoRio jest aktywny.", answer(hans, "/evnorio"));
        assertEquals("Keine Berechtigung.", answer(hans, "/evnorio health"));
        hans.setLocale("fr_FR");
        // A locale with no section gets the English text.
        assertEquals("You do not have permission.", answer(hans, "/evnorio health"));

        // A config with a syntax error is left as it is.
        String broken = "language: pl\nmax-level: [7\n";
        Files.writeString(config.toPath(), broken);
        restart();
        assertEquals(broken, Files.readString(config.toPath()));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
