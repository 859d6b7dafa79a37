/*
 * Checks that in this build the genetics and animal home commands answer with a locked message,
 * even for a player who joins with true. dispatch returns false for both genetics commands, and
 * each reply is read with last.
 */
package evnorio.evnorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** J26/J27 in this build: the premium gate answers locked (page 2 buttons: SecondPageTest). */
class PremiumLockedTest extends PluginTestBase {

    private static final String GENETICS_LOCKED = "Genetics is available only in the premium plugin build.";

    @Test
    void commandsAnswerLocked() {
        // The home feature flag is already off before any command runs.
        assertFalse(plugin.isPremiumAnimalHomeEnabled());
        StandInPlayer alex = server.join("Alex", true);

        assertFalse(server.dispatch(alex, "genetics"));
        assertEquals(GENETICS_LOCKED, last(alex));
        assertFalse(server.dispatch(alex, "gen givepoints Alex 5"));
        assertEquals(GENETICS_LOCKED, last(alex));

        // For animalhome only the reply is checked, not what dispatch returns.
        server.dispatch(alex, "animalhome");
        assertEquals("Animal homes are a premium feature.", last(alex));
        server.dispatch(alex, "animalhome set 5");
        assertEquals("Animal homes are a premium feature.", last(alex));
        assertTrue(server.errors.isEmpty(), () -> server.errors.toString());
    }
}
