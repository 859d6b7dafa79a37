package evnorio.evnorio;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Starts the stand-in server and enables EvnoRio from its plugin.yml, as a server does.
 */
abstract class PluginTestBase {
    @TempDir
    File pluginsFolder;

    StandInServer server;
    EvnoRio plugin;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(pluginsFolder);
        beforeEnable();
        plugin = server.enable(new EvnoRio());
    }

    /** Room for a test class to lay files in the data folder before the plugin starts. */
    void beforeEnable() {
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    File dataFolder() {
        return new File(pluginsFolder, "EvnoRio");
    }

    /** Stops and starts the server again over the same data folder. */
    void restart() {
        server.stop();
        server = StandInServer.start(pluginsFolder);
        plugin = server.enable(new EvnoRio());
    }
}
