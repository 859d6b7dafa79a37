package evnorio.evnorio;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Starts the stand-in server and enables EvnoRio from its plugin.yml, as a server does.
 */
abstract class PluginTestBase {
    /**
     * Each test gets a new plugins folder, so no data carries over between tests.
     */
    @TempDir
    File pluginsFolder;

    StandInServer server;
    EvnoRio plugin;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(pluginsFolder);
        // Runs after the server starts but before enable, so files laid down here are read on the
        // first load.
        beforeEnable();
        plugin = server.enable(new EvnoRio());
    }

    /** Room for a test class to lay files in the data folder before the plugin starts. */
    void beforeEnable() {
    }

    @AfterEach
    void stopServer() {
        // Null when start() threw.
        if (server != null) {
            server.stop();
        }
    }

    File dataFolder() {
        return new File(pluginsFolder, "EvnoRio");
    }

    /** Stops and starts the server again over the same data folder. */
    void restart() {
        // The data folder survives; players and entities do not, so tests join and spawn again.
        server.stop();
        server = StandInServer.start(pluginsFolder);
        plugin = server.enable(new EvnoRio());
    }

    /** Sets config.yml keys in the data folder, then restarts. */
    void configure(Object... pathsAndValues) throws IOException {
        File file = new File(dataFolder(), "config.yml");
        // Keys already in config.yml are kept; a missing file starts an empty config.
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Arguments alternate path and value; an odd count throws on the last path.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        yaml.save(file);
        restart();
    }

    /** The last message the player got, colour codes stripped. */
    static String last(StandInPlayer player) {
        List<String> messages = player.getMessages();
        // An empty string stands for no messages.
        return messages.isEmpty() ? "" : ChatColor.stripColor(messages.get(messages.size() - 1));
    }
}
