/*
 * Drives the game from its launch through the intro, the sound prompt and the failed radio search
 * to the main menu, reading private state by reflection and checking the screen's pixels. The
 * tests run in name order, and each one continues from where the previous one left the canvas, so
 * t2 and t3 fail if run alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2 and the search's radio failure (job 4): from the launch to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameDriver {

    @Test
    public void t1_canvasIsBuiltAKeyEndsTheIntroAndTheSoundDialogShows() throws Exception {
        launch();
        waitFor("the intro", () -> get(canvas, "optionsMenu") != null);
        press(RIGHT_SOFT);
        waitFor("the sound dialog", () -> ((Integer) get(canvas, "state")) == 1);
        settle();
        assertNull("the key that ended the intro answered nothing", canvas.activeScreen);
        assertEquals("no resource failed to load", "", ResourceHelper.getLoadErrors());
        assertEquals("ENABLE SOUND?", ResourceHelper.getString(166));
        assertNotNull(canvas.largeFontWhite.layout("A"));
        assertNotNull(canvas.mediumFontWhite.layout("A"));
        // Redrawing the dialog must leave every pixel unchanged, which shows the screen already
        // held that dialog.
        int[] before = screen();
        call(canvas, "drawDialog");
        assertTrue("the dialog with text 166 stays on screen", Arrays.equals(before, screen()));
    }

    @Test
    public void t2_leftSoftKeyTurnsTheSoundOnAndStartsTheSearch() throws Exception {
        // There is no launch here, because this test relies on t1 having left the sound dialog
        // open.
        press(LEFT_SOFT);
        assertTrue(canvas.soundOn);
        assertNotNull("the menu music's player", ((Player[]) get(canvas, "players"))[0]);
        assertTrue(canvas.activeScreen instanceof SearchScreen);
    }

    @Test
    public void t3_searchWithoutTheRadioShows164ThenAKeyGoesToTheMenu() throws Exception {
        // State 2 of the search screen marks the failed search.
        waitFor("the search to fail", () -> (Integer) get(canvas.activeScreen, "state") == 2);
        assertTrue(shows(164, true));
        toMainMenu();
        assertEquals(6, ((java.util.Vector) get(mainMenu(), "items")).size());
    }
}
