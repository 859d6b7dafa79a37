package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J26/J27 in this build: the premium gate answers locked. */
class PremiumLockedTest extends PluginTestBase {

    private static final String GENETICS_LOCKED = "Genetics is available only in the premium plugin build.";

    private static String last(StandInPlayer p) {
        List<String> m = p.getMessages();
        return m.isEmpty() ? "" : ChatColor.stripColor(m.get(m.size() - 1));
    }

    @Test
    void commandsAnswerLocked() {
        assertFalse(plugin.isPremiumAnimalHomeEnabled());
        StandInPlayer alex = server.join("Alex", true);

        assertFalse(server.dispatch(alex, "genetics"));
        assertEquals(GENETICS_LOCKED, last(alex));
        assertFalse(server.dispatch(alex, "gen givepoints Alex 5"));
        assertEquals(GENETICS_LOCKED, last(alex));

        server.dispatch(alex, "animalhome");
        assertEquals("Animal homes are a premium feature.", last(alex));
        server.dispatch(alex, "animalhome set 5");
        assertEquals("Animal homes are a premium feature.", last(alex));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }

    @Test
    void pageTwoButtonsAnswerLocked() {
        StandInPlayer alex = server.join("Alex", false);
        Animals cow = (Animals) server.spawn(EntityType.COW, 2, 64, 0);
        server.sneak(alex, true);
        server.interact(alex, cow);
        server.click(alex, 49, false); // page 2
        assertTrue(alex.getOpenInventory().getTitle().contains("[Page 2]"));

        server.click(alex, 4, false); // genetics button
        assertEquals("Genetics is a premium feature.", last(alex));

        server.click(alex, 21, false); // home button
        List<String> m = alex.getMessages();
        assertEquals("Animal homes are a premium feature.", ChatColor.stripColor(m.get(m.size() - 2)));
        assertTrue(last(alex).startsWith("Upgrade: "));
        assertTrue(alex.getOpenInventory().getTitle().contains("[Page 2]"), "no home GUI opens");
        assertNull(plugin.getAnimalHomeManager().getHomeData(cow.getUniqueId()));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
