/*
 * Drives the connect flow against a GameHostStandIn process over BlueCove's emulated radio, with
 * the tests run in name order so that each one starts where the last one ended. The first test
 * reaches the SearchScreen and keeps it in a static field. The other three reuse that screen: they
 * set its address, choose item 133 again and finish back at the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 4 against the stand-in: found and connected, not found, cancelled. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectTest extends GameDriver {
    /**
     * Set only by the first test, so running a later test on its own finds it null.
     */
    static SearchScreen search;

    @Test
    public void t1_theKnownPlayerIsFoundAndConnectedAndTheAlienChoiceOpens() throws Exception {
        start();
        startHost();
        press(RIGHT_SOFT);
        search = (SearchScreen) canvas.activeScreen;
        assertEquals("001A7D000042", search.address);
        waitFor("the alien choice", () -> canvas.activeScreen == canvas.versusScreen.transitionScreen);
        assertTrue(canvas.connection.isConnected());
        assertEquals("ZARGO", canvas.scoreScreen.currentScore.playerName);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> canvas.activeScreen == mainMenu());
    }

    @Test
    public void t2_noDeviceAtTheAddressEndsIn171() throws Exception {
        // No device answers at this address, so the search ends in a message that waits for a key.
        search.address = "001A7D000099";
        choose(133);
        // State 2 on the search screen is the same end that ExitTest and MainMenuTest wait for
        // before going to the menu.
        waitFor("the search to end", () -> (Integer) get(search, "state") == 2);
        assertTrue(shows(171, true));
        toMainMenu();
    }

    @Test
    public void t3_theRightSoftKeyCancelsTheSearch() throws Exception {
        choose(133);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> canvas.activeScreen == mainMenu());
        assertEquals("no message was left waiting for a key", 0, get(search, "state"));
    }

    @Test
    public void t4_aNewSessionOutlivesTheOneItReplaced() throws Exception {
        search.address = "001A7D000042";
        choose(133);
        waitFor("the alien choice", () -> canvas.activeScreen == canvas.versusScreen.transitionScreen);
        // Read before start(2) so that the first wait can follow the thread this session replaces,
        // whatever the new session does.
        Thread old = (Thread) get(canvas.connection, "thread");
        canvas.connection.start(2);
        waitFor("the old receive thread to end", () -> !old.isAlive());
        // The connection must still be up once the new session has stopped running, or the
        // replaced thread took it down.
        waitFor("the new session", () -> !canvas.connection.isRunning());
        assertTrue(canvas.connection.isConnected());
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> canvas.activeScreen == mainMenu());
    }
}
