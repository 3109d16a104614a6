/*
 * Plays a whole session against a GameHostStandIn process over one connection made in connect,
 * with the tests run in name order. play passes the alien choice and the VS intro, then waits for
 * state 4 with the player's alien placed. Each test leaves the game where the next one picks up:
 * t1 to t5 inside one match, t6 playing it out to the play-again menu and on to a new alien
 * choice, t7 quitting to the main menu, and t8 connecting again with item 133.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 5 to 9 and 15 against the stand-in, one match after another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest extends GameDriver {
    /**
     * The canvas keeps one VersusScreen, and every match in this class runs on it.
     */
    static VersusScreen game;

    @BeforeClass
    public static void connect() throws Exception {
        start();
        startHost();
        press(RIGHT_SOFT);
        game = canvas.versusScreen;
        // As in ConnectTest, with the host up, the right soft key at the sound dialog leads
        // through the search to the alien choice.
        waitFor("the alien choice", () -> canvas.activeScreen == game.transitionScreen);
    }

    static void play() throws Exception {
        press(LEFT_SOFT);
        waitFor("the VS intro", () -> (Integer) get(game, "state") == 2);
        press(Canvas.FIRE);
        // A y above 0 is also required, so the alien has a place on the rink before a test acts on
        // it.
        waitFor("the match", () -> (Integer) get(game, "state") == 4 && game.players[0].getY() > 0);
    }

    static Menu inGameMenu() throws Exception {
        return (Menu) get(game, "mainMenu");
    }

    @Test
    public void t1_leftAndRightCycleTheAliensAndSelectStartsTheMatch() throws Exception {
        assertEquals(1, game.players[0].getAlienType());
        press(Canvas.RIGHT);
        assertEquals(2, game.players[0].getAlienType());
        // From 2, three LEFTs give 1, 0 and then 3, so LEFT wraps from 0 to type 3.
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        press(Canvas.LEFT);
        assertEquals(3, game.players[0].getAlienType());
        play();
        assertEquals("the stand-in answered with its own alien", 0, game.players[1].getAlienType());
    }

    @Test
    public void t2_arrowsGoToTheOpponentAndItsStateIsDrawn() throws Exception {
        int x = game.players[0].getX();
        // hold keeps the key down until release. The change shows only through x, which
        // receiveState sets from the state received.
        hold(Canvas.RIGHT);
        waitFor("the alien to move right", () -> game.players[0].getX() > x + 20);
        release(Canvas.RIGHT);
    }

    @Test
    public void t3_theOpponentsPauseShows169AndItsResumeClearsIt() throws Exception {
        // hostCommand writes each letter to the host process's standard input.
        hostCommand("p");
        waitFor("the pause", () -> (Boolean) get(game, "opponentPaused"));
        // The pause text must be fully drawn before the pixel check.
        settle();
        assertTrue(shows(169, false));
        hostCommand("r");
        waitFor("the resume", () -> !(Boolean) get(game, "opponentPaused"));
    }

    @Test
    public void t4_inGameMenuContinuesShowsTheStoryAndSound() throws Exception {
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> canvas.activeScreen == inGameMenu());
        choose(134);
        waitFor("the story", () -> canvas.activeScreen instanceof StoryScreen);
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> canvas.activeScreen == inGameMenu());
        choose(135);
        choose(147);
        assertTrue(canvas.soundOn);
        choose(148);
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> canvas.activeScreen == inGameMenu());
        choose(152);
        // Item 152 goes back to the match from the in-game menu.
        waitFor("the match", () -> canvas.activeScreen == game && (Integer) get(game, "state") == 4);
    }

    @Test
    public void t5_hiddenAndShownAgainThePlayPausesAndShowsTheInGameMenu() throws Exception {
        // as MicroEmulator does when its window is minimised and restored
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        host.pauseApp();
        // The game's thread ending shows that the pause took effect. After startApp the in-game
        // menu appears, and play does not simply carry on.
        waitFor("the pause", () -> !((Thread) get(game, "thread")).isAlive());
        host.startApp();
        waitFor("the in-game menu", () -> canvas.activeScreen == inGameMenu());
        choose(152);
        waitFor("the match", () -> (Integer) get(game, "state") == 4);
    }

    @Test
    public void t6_theMatchEndsAtFiveGoalsAndTheResultIsSaved() throws Exception {
        // standing aside lets the stand-in score
        hold(Canvas.LEFT);
        // Up to 180 seconds, since a match to five goals runs far past the usual 20-second wait.
        waitFor("the end of the match", 180, () -> canvas.activeScreen != game);
        release(Canvas.LEFT);
        assertTrue("menu 154", canvas.activeScreen == get(game, "playAgainMenu"));
        DeviceInfo opponent = canvas.scoreScreen.currentScore;
        // score counts wins and rank counts losses, as RulesTest shows, so this first match gives
        // 1 and 0 for a win and 0 and 1 for a loss.
        boolean won = game.players[0].getGoals() > game.players[1].getGoals();
        assertEquals(won ? 1 : 0, opponent.score);
        assertEquals(won ? 0 : 1, opponent.rank);
        // A new ScoreScreen reads the board back, so the match shows the result was saved and not
        // only held by the open board.
        DeviceInfo saved = (DeviceInfo) new ScoreScreen(canvas).scores.elementAt(0);
        assertEquals(opponent.playerKey, saved.playerKey);
        assertEquals(opponent.score, saved.score);
        assertEquals(opponent.rank, saved.rank);
        // Item 155 plays again with the same connection.
        choose(155);
        waitFor("a new alien choice", () -> canvas.activeScreen == game.transitionScreen);
    }

    @Test
    public void t7_quitTellsTheOpponentAndGoesToTheMainMenu() throws Exception {
        play();
        // The goals from the match in t6 must not carry over.
        assertEquals("a fresh match", 0, game.players[0].getGoals() + game.players[1].getGoals());
        press(RIGHT_SOFT);
        waitFor("the in-game menu", () -> canvas.activeScreen == inGameMenu());
        choose(153);
        waitFor("the main menu", () -> canvas.activeScreen == mainMenu());
        // Quitting closes the link, so t8 has to search and connect again.
        assertFalse(canvas.connection.isConnected());
    }

    @Test
    public void t8_theOpponentLeavingShows159AndAKeyGoesToTheMainMenu() throws Exception {
        choose(133);
        waitFor("the alien choice", () -> canvas.activeScreen == game.transitionScreen);
        play();
        hostCommand("q");
        // State 5 is the message the game shows once the host leaves with "q".
        waitFor("the message", () -> (Integer) get(game, "state") == 5);
        assertTrue(shows(159, true));
        toMainMenu();
    }
}
