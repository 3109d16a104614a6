/*
 * Checks two rules without a second device. First, a state packet copied into the connection's
 * input buffer is read into the sprites once. Second, results are counted per opponent address and
 * written where a new ScoreScreen reads them back. The MIDlet is only launched, and the tests
 * reach VersusScreen, the connection and ScoreScreen through GameDriver's reflection helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the match rests on: the state packet read into the sprites, results kept per opponent. */
public class RulesTest extends GameDriver {

    @BeforeClass
    public static void launchTheGame() throws Exception {
        start();
    }

    @Test
    public void theStatePacketIsReadIntoTheSpritesOnce() throws Exception {
        VersusScreen game = canvas.versusScreen;
        game.players[0].setAlienType(0);
        game.players[1].setAlienType(2);
        // initLayout and the two spawns set the sprites up as a match would before the packet
        // changes them.
        call(game, "initLayout");
        game.players[0].spawn(1);
        game.players[1].spawn(-1);
        set(canvas.connection, "connection", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {L2CAPConnection.class}, (proxy, method, args) -> null));
        // The connection field holds a proxy whose every method returns null, so receiveState
        // finds a connection object without any link behind it.
        short[] packet = {2,
            50, 300, 3, 2, 1, // the player's alien: x, y, pose (row 0), frame, hit
            60, 40, 4, 1, -1, // the opponent's alien
            -99, 100, 0, 0, -1, -390, // the puck, hidden
            1, 0x0200, 0, -1, 1, 0, // three columns: shown and frame
            1, 2, 0, 1}; // four walls' frames
        short[][] buffers = (short[][]) get(canvas.connection, "inputBuffers");
        System.arraycopy(packet, 0, buffers[2], 0, packet.length);
        UfoEnemy puck = (UfoEnemy) get(game, "puck");
        ColumnWidget[] columns = (ColumnWidget[]) get(game, "bumpers");
        Codec[] walls = (Codec[]) get(game, "walls");

        // The player's values 50, 300, 3, 2, 1 come out as x 50, y 300, goals 3, state 2 and
        // hitFrame 1.
        assertTrue(canvas.receiveState(game.players, puck, columns, walls));
        assertEquals(50, game.players[0].getX());
        assertEquals(300, game.players[0].getY());
        assertEquals(3, game.players[0].getGoals());
        assertEquals(2, get(game.players[0], "state"));
        assertEquals(1, get(game.players[0], "hitFrame"));
        assertEquals(60, game.players[1].getX());
        assertEquals(4, game.players[1].getGoals());
        assertFalse(puck.isVisible());
        assertTrue(columns[0].isVisible());
        // Columns are read as pairs of a shown flag and a state: 1 and 0x0200 shows the first
        // column with that state, and 0 and -1 hides the second.
        assertEquals(0x0200, get(columns[0], "state"));
        assertFalse(columns[1].isVisible());
        assertEquals(1, get(walls[0], "frame"));
        assertEquals(2, get(walls[5], "frame"));
        assertEquals(0, get(walls[2], "frame"));
        assertEquals(1, get(walls[7], "frame"));
        assertFalse("a packet is read once", canvas.receiveState(game.players, puck, columns, walls));
    }

    @Test
    public void winsAndLossesAreCountedApartPerOpponentAndSaved() throws Exception {
        ScoreScreen board = canvas.scoreScreen;
        DeviceInfo beta = opponent("001A7D000002", "BETA");
        board.addScore(beta);
        // updateScore counts against currentScore, the entry addScore last made current, so BETA
        // gets one loss.
        board.updateScore(false);
        DeviceInfo alpha = opponent("001A7D000001", "ALPHA");
        board.addScore(alpha);
        board.updateScore(true);
        board.updateScore(true);
        // Same address with another name: addScore makes the ALPHA entry current again and does
        // not add a third entry.
        board.addScore(opponent("001A7D000001", "OTHER NAME"));
        assertSame("the same address is the same opponent", alpha, board.currentScore);
        board.updateScore(false);

        // The trace ends with ALPHA at two wins and one loss and BETA at no wins and one loss.
        // ALPHA is saved first although BETA was added first, and the first name is kept.
        Vector saved = new ScoreScreen(canvas).scores;
        assertEquals(2, saved.size());
        DeviceInfo first = (DeviceInfo) saved.elementAt(0);
        DeviceInfo second = (DeviceInfo) saved.elementAt(1);
        assertEquals("ALPHA", first.playerName);
        assertEquals(2, first.score);
        assertEquals(1, first.rank);
        assertEquals("BETA", second.playerName);
        assertEquals(0, second.score);
        assertEquals(1, second.rank);
    }

    /**
     * Only the fields the board uses are set, with playerKey as the address that addScore matches
     * on.
     */
    static DeviceInfo opponent(String address, String name) {
        DeviceInfo info = new DeviceInfo();
        info.playerKey = address;
        info.playerName = name;
        return info;
    }
}
