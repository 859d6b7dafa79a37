/*
 * Checks what enabling the plugin and an admin joining produce: the update lookup, the support
 * notice and the metrics start. Log records of the "EvnoRio" logger are captured by a handler
 * attached in beforeEnable. The admin also joins there, so records and messages from enable are
 * seen. Because the cached latest version is static, it is reset after each test.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.ChatColor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J19 update check, J20 admin support notice and J21 bStats: what enable and an admin's join bring. */
class AdminNoticeTest extends PluginTestBase {
    /**
     * The update check logs from an async task, so the list must accept writes from another
     * thread.
     */
    private final List<LogRecord> logs = new CopyOnWriteArrayList<>();
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { logs.add(r); }
        public void flush() { }
        public void close() { }
    };
    private StandInPlayer admin;

    @Override
    void beforeEnable() {
        // Attached before enable so the enable-time warning and the metrics line are caught.
        Logger.getLogger("EvnoRio").addHandler(capture);
        admin = server.join("Admin", true);
    }

    @AfterEach
    void forget() {
        Logger.getLogger("EvnoRio").removeHandler(capture);
        // latestVersion is static and outlives the plugin instance, so a value set in one test
        // would leak into the next.
        UpdateChecker.latestVersion = null;
    }

    @Test
    void updateLookupFailsWithAWarningAndANewerVersionIsToldToAdminsOnJoin() {
        // The update lookup is expected to fail here, giving a warning and leaving no cached
        // version.
        server.waitForAsync();
        assertTrue(logs.stream().anyMatch(r -> r.getLevel() == Level.WARNING
                && r.getMessage().startsWith("Could not check for updates")));
        assertNull(UpdateChecker.latestVersion);
        assertTrue(UpdateChecker.isNewer("2.10", "2.4"));
        // The leading "v" and the "-SNAPSHOT" suffix are ignored, so the extra part 1 makes this
        // newer than 2.4.
        assertTrue(UpdateChecker.isNewer("v2.4.1-SNAPSHOT", "2.4"));
        assertFalse(UpdateChecker.isNewer("2.4.0", "2.4"));
        assertFalse(UpdateChecker.isNewer("2.3.9", "2.4"));

        // Setting the cached value directly stands for a successful lookup; only the admin who
        // joins afterwards is told about 2.5.
        UpdateChecker.latestVersion = "2.5";
        StandInPlayer op = server.join("Op", true);
        StandInPlayer guest = server.join("Guest", false);
        assertTrue(op.getMessages().stream().map(ChatColor::stripColor)
                .anyMatch("[EvnoRio] A new version is available: 2.5 (current: 2.4)"::equals), () -> op.getMessages().toString());
        assertTrue(guest.getMessages().stream().noneMatch(m -> m.contains("new version")));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void supportNoticeWithItsLinkGoesToAdminsAtEnableAndOnJoin() {
        assertSupportNotice(admin);
        assertSupportNotice(server.join("Op", true));
        assertTrue(server.join("Guest", false).getMessages().stream().noneMatch(m -> m.contains("support")));
    }

    private static void assertSupportNotice(StandInPlayer p) {
        // The notice is expected as the first component of the player's last component message,
        // with an OPEN_URL click action that carries the same link.
        TextComponent notice = (TextComponent) p.getLastComponents()[0];
        assertEquals("EvnoRio 2.4 support: https://support.example/evnorio", ChatColor.stripColor(notice.toLegacyText()));
        assertEquals(ClickEvent.Action.OPEN_URL, notice.getClickEvent().getAction());
        assertEquals("https://support.example/evnorio", notice.getClickEvent().getValue());
    }

    @Test
    void metricsStartAtEnableWithTheirCharts() {
        // The bStats config file under the plugins folder shows that metrics were started at
        // enable.
        assertTrue(new File(pluginsFolder, "bStats/config.yml").isFile());
        assertTrue(logs.stream().anyMatch(r -> "bStats metrics enabled.".equals(r.getMessage())));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
