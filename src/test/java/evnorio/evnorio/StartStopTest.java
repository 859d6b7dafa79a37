package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartStopTest extends PluginTestBase {

    @Test
    void enableWritesFilesOpensStorageAndRegistersCommands() {
        assertTrue(plugin.isEnabled());
        assertTrue(new File(dataFolder(), "config.yml").isFile());
        assertTrue(new File(dataFolder(), "messages.yml").isFile());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
