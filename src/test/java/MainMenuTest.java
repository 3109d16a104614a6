/*
 * All tests share one MIDlet that toMenu launches once. There is no fixed test order, so each test
 * has to finish back on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 and 10 to 13: the main menu and the screens it opens, each test back at the menu. */
public class MainMenuTest extends GameDriver {

    @BeforeClass
    public static void toMenu() throws Exception {
        // With no host process running, the search can only fail, and its message is the way to
        // the menu.
        startToSearch(false);
        waitFor("the search to fail", () -> (Integer) get(canvas.activeScreen, "state") == 2);
        toMainMenu();
    }

    @Test
    public void upAndDownMoveTheSelectionAndSelectRunsTheItem() throws Exception {
        Menu menu = mainMenu();
        assertEquals(0, get(menu, "selected"));
        press(Canvas.UP);
        // From 5, the two downs wrap to 0 and then reach 1, which opens the story.
        assertEquals("up wraps to the last item, exit", 5, get(menu, "selected"));
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(1, get(menu, "selected"));
        press(Canvas.FIRE);
        waitFor("the story", () -> canvas.activeScreen instanceof StoryScreen);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> canvas.activeScreen == mainMenu());
    }

    @Test
    public void disabledItemsAreSkipped() throws Exception {
        // A new menu is shown over the main menu, which the back key then returns to.
        Menu menu = new Menu(canvas, canvas, -1, -1);
        menu.addItem("ONE");
        // A leading colon makes the item unselectable: DOWN from 0 lands on 2, and UP from 2 lands
        // back on 0.
        menu.addItem(":TWO");
        menu.addItem("THREE");
        menu.show(mainMenu());
        press(Canvas.DOWN);
        assertEquals(2, get(menu, "selected"));
        press(Canvas.UP);
        assertEquals(0, get(menu, "selected"));
        press(RIGHT_SOFT);
        assertTrue(canvas.activeScreen == mainMenu());
    }

    @Test
    public void storyScrollsAndGoesBack() throws Exception {
        choose(134);
        waitFor("the story", () -> canvas.activeScreen instanceof StoryScreen);
        StoryScreen story = (StoryScreen) canvas.activeScreen;
        press(Canvas.DOWN);
        // The second UP checks that scrolling stops at 0 and does not wrap.
        assertEquals(1, get(story, "scrollIndex"));
        press(Canvas.UP);
        press(Canvas.UP);
        assertEquals(0, get(story, "scrollIndex"));
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> canvas.activeScreen == mainMenu());
    }

    @Test
    public void optionsTurnTheSoundOnAndOff() throws Exception {
        choose(135);
        Menu options = (Menu) canvas.activeScreen;
        // Sound starts off because startToSearch answered the sound dialog with the right soft
        // key.
        assertEquals("the marker on the current choice, off", 1, options.markedIndex);
        // choose works on whichever menu is active, and selecting an option leaves the options
        // menu open with the marker moved.
        choose(147);
        assertTrue(canvas.soundOn);
        assertEquals(0, options.markedIndex);
        choose(148);
        assertFalse(canvas.soundOn);
        assertEquals(1, options.markedIndex);
        press(RIGHT_SOFT);
        assertTrue(canvas.activeScreen == mainMenu());
    }

    @Test
    public void aboutGoesBackOnAnyKey() throws Exception {
        choose(136);
        // While the about text shows, no screen object is active, and any key, here 5, returns to
        // the menu.
        assertNull(canvas.activeScreen);
        press(Canvas.KEY_NUM5);
        assertTrue(canvas.activeScreen == mainMenu());
    }

    @Test
    public void scoreboardOpensEmptyAndGoesBackAndLaterShowsAnOpponent() throws Exception {
        choose(145);
        assertTrue(canvas.activeScreen == canvas.scoreScreen);
        assertEquals(0, canvas.scoreScreen.scores.size());
        // UP on an empty board must do nothing harmful before the back key.
        press(Canvas.UP);
        press(RIGHT_SOFT);
        assertTrue(canvas.activeScreen == mainMenu());
        // as a connection adds the opponent
        canvas.scoreScreen.addScore(RulesTest.opponent("001A7D000042", "ZARGO"));
        choose(145);
        // The board now opens on its one entry.
        assertEquals(0, get(canvas.scoreScreen, "selectedIndex"));
        press(RIGHT_SOFT);
    }
}
