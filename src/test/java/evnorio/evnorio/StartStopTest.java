/*
 * Captures the EvnoRio logger's messages from before the plugin enables. It then checks what
 * enabling sets up: both YAML files, the success log line, the interaction and inventory-click
 * listeners, and the about command. Last, it checks that a restart writes changes held only in
 * memory. The handler is attached in beforeEnable and removed after each test, because the logger
 * is static and shared across tests.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.HandlerList;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class StartStopTest extends PluginTestBase {
    private static final Logger LOG = Logger.getLogger("EvnoRio");
    /**
     * A CopyOnWriteArrayList lets records logged on other threads be added while the test thread
     * reads the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        // Only the raw message text is kept, so assertions compare it exactly, with no level or
        // formatting applied.
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    @Override
    void beforeEnable() {
        LOG.addHandler(capture);
    }

    @AfterEach
    void removeCapture() {
        LOG.removeHandler(capture);
    }

    private boolean listens(Class<?> event) {
        // True when any handler registered for the event belongs to this very plugin instance,
        // compared by reference.
        return HandlerList.of(event).handlers.stream().anyMatch(h -> h.plugin() == plugin);
    }

    @Test
    void enableRegistersEverythingAndDisableSavesDirtyAnimals() {
        assertTrue(plugin.isEnabled());
        assertTrue(new File(dataFolder(), "config.yml").isFile());
        assertTrue(new File(dataFolder(), "messages.yml").isFile());
        assertTrue(log.contains("EvnoRio plugin enabled successfully."), log::toString);
        assertTrue(listens(PlayerInteractEntityEvent.class) && listens(InventoryClickEvent.class));

        StandInPlayer alex = server.join("Alex", false);
        server.dispatch(alex, "/evnorio about");
        assertTrue(alex.getMessages().stream().anyMatch(m -> m.contains("2.4")), () -> alex.getMessages().toString());

        Entity cow = server.spawn(EntityType.COW, 2, 64, 0);
        server.interact(alex, cow);
        AnimalData data = plugin.getAnimalData(cow.getUniqueId());
        server.tick(6000); // the hunger task and the async autosave run once
        server.waitForAsync();
        assertEquals(9, data.getHunger());
        data.setBondLevel(42); // changed in memory only: saved by onDisable

        restart();
        // This line is logged while the old plugin instance shuts down during the restart.
        assertTrue(log.contains("Database connections closed"), log::toString);
        assertEquals(42, plugin.getAnimalData(cow.getUniqueId()).getBondLevel());
        assertEquals(9, plugin.getAnimalData(cow.getUniqueId()).getHunger());
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
