/*
 * No host is started, so the search fails and its message leads to the main menu, where item 137
 * must destroy the MIDlet's context.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14: exit from the main menu ends the MIDlet. */
public class ExitTest extends GameDriver {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        startToSearch(false);
        waitFor("the search to fail", () -> (Integer) get(canvas.activeScreen, "state") == 2);
        toMainMenu();
        // Kept so that its context can still be looked up after it ends.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        choose(137);
        assertNull("the MIDlet's context is destroyed", MIDletBridge.getMIDletContext(midlet));
    }
}
