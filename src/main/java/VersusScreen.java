/*
 * Runs one air-hockey match between the local alien and an opponent, either over the canvas link
 * or offline against a random alien. After the transition screen returns, a fresh thread walks
 * through the phases: negotiateAlien picks the opponent, run plays the versus intro and then loops
 * render → canvas.receiveState → sortSprites until a side reaches five goals or the inherited
 * active flag is set. The volatile state field is shared between that thread and the key
 * callbacks, which read it to decide what a key does. Drawing goes through one dirty rectangle:
 * callers widen it, and render clamps it, repaints it and then empties it again.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class VersusScreen extends Widget implements Runnable, StatusListener {
    /**
     * Built once by initLayout, whose null check on this array stops the table geometry and wall
     * sprites from being rebuilt on later calls.
     */
    private Codec[] walls;
    /**
     * Exactly filled by initLayout: slots 0–9 walls, 10–12 bumpers, 13–14 players, 15 the puck.
     * render and sortSprites visit all 16, so every slot must be filled before the first render.
     */
    private Entity[] sprites = new Entity[16];

    /**
     * Index 0 is the local alien and index 1 the opponent; they spawn with side 1 and -1
     * respectively.
     */
    Alien[] players = new Alien[2];

    /**
     * Each bumper gets 15360 × (i + 1) as its constructor argument: 15360, 30720 and 46080.
     */
    private ColumnWidget[] bumpers = new ColumnWidget[3];
    private UfoEnemy puck;
    /**
     * A third of the vertical space left over beside court, panel and half the top wall. It is
     * used twice above the table and once between the court and the score panel.
     */
    private int rowSpacing;

    /**
     * Only used to centre the side walls: (240 − 144) >> 1 gives 48 in the 240-wide table space.
     */
    private int boardHeight = 144;

    private int tableTop;
    private int tableWidth;
    private int goalWidth;
    private int tableDepth;
    private int wallInset;

    private Image topWallImage;
    private Image courtImage;
    private Image panelImage;
    private Image scoreMarkerImage;
    private Image goalImage;
    private Image unusedPuckImage;
    private Image starImage;
    private Image smallArrowImage;

    /**
     * Phases: 0 just shown, 1 about to negotiate, 2 intro, 3 waiting for the opponent's alien, 4
     * playing, 5 message shown, 6 resume to menu, 8 winner slide. The key handler sets it from the
     * event thread while run reads it, for example FIRE in state 2 ends the intro loops.
     */
    private volatile int state;

    /**
     * Nine star positions paired by index with starY. X is in 240-wide units scaled to the target
     * width, and Y goes through scaleHeight.
     */
    private int[] starX = {5, 21, 228, 212, 16, 225, 1, 230, 3};
    private int[] starY = {21, 33, 24, 51, 86, 92, 126, 168, 200};
    private Menu mainMenu;
    private Menu soundOption;
    private Menu pausedMenu;
    private Menu playAgainMenu;

    /**
     * Lower bound on the game-loop sleep; negotiateAlien sets it to 5.
     */
    private int minFrameDelay;

    private int frameTime;

    /**
     * Set only in the first intro loop as 10 − frameTime; the later intro loops reuse its last
     * value.
     */
    private int sleepMs;

    /**
     * Sum of the first intro loop's frame times, then divided into their average.
     */
    private int totalFrameTime = 0;

    /**
     * Average intro frame time divided by 7, clamped to 1..4; for example an average of 20 ms
     * gives 2. showWinner multiplies it by 4 to get its slide step.
     */
    private int speedStep = 1;

    /**
     * The four clip fields form the dirty rectangle. After each flush render sets them to 10000 /
     * −1, so the next addDirtyRect grows them to exactly the first rectangle it receives.
     */
    private int clipLeft;

    private int clipRight;

    private int clipTop;

    private int clipBottom;

    /**
     * When false, render neither repaints nor empties the dirty rectangle; showWinner turns it off
     * so it can draw its banner over the board before repainting itself.
     */
    private boolean flushEnabled;

    private boolean paused;

    TransitionScreen transitionScreen;

    private boolean introShown;

    /**
     * Value 1 makes this side the client (isHost false). Modes 0 and 3 end the match straight
     * after the winner slide, and mode 3 also starts play from onShow without the transition
     * screen.
     */
    int gameMode;

    private boolean opponentPaused;

    /**
     * Pixels per step of the winner slide; FIRE in state 8 raises it to 16 mid-slide.
     */
    private int stepSize;

    /**
     * Both results of computePuckScreen, in whole screen pixels.
     */
    int puckScreenX;

    int puckScreenY;

    public VersusScreen(HockeyCanvas c) {
        super(c);
        topWallImage = ResourceHelper.getImage("topWall_1px");
        courtImage = ResourceHelper.getImage("coart");
        scoreMarkerImage = ResourceHelper.getImage("marcador");
        panelImage = ResourceHelper.getImage("panel");
        starImage = ResourceHelper.getImage("star");
        goalImage = ResourceHelper.getImage("gol");
        unusedPuckImage = ResourceHelper.getImage("notUsedPuck");
        smallArrowImage = ResourceHelper.getImage("smallArrow", false);

        // Menu items map to onSelect indices in the order they are added: the main menu's 0 starts
        // play, 1 the story, 2 the sound choice and 3 leaves. Sound index 0 means on. Any
        // paused-menu choice shows the transition, and play-again 0 replays while 1 leaves.
        puck = new UfoEnemy(this, c.screenTier);
        players[0] = new Alien(this);
        players[1] = new Alien(this);

        mainMenu = new Menu(c, this, -1, 132);
        mainMenu.addItem(152);
        mainMenu.addItem(134);
        mainMenu.addItem(135);
        mainMenu.addItem(153);
        soundOption = new Menu(c, this, 146, 132);
        soundOption.addItem(147);
        soundOption.addItem(148);
        pausedMenu = new Menu(c, this, 149, 132);
        pausedMenu.addItem(150);
        pausedMenu.addItem(151);
        playAgainMenu = new Menu(c, this, 154, -1);
        playAgainMenu.addItem(155);
        playAgainMenu.addItem(156);
        transitionScreen = new TransitionScreen(c);
        transitionScreen.alien = players[0];
        flushEnabled = true;
    }

    public final void onShow() {
        active = false;
        state = 0;
        opponentPaused = false;
        // Mode 3 keeps next and starts the game thread at once. Because state is 0, run skips
        // negotiation and goes straight to the intro if it has not been shown yet.
        if (gameMode == 3) {
            canvas.activeScreen = this;
            thread = new Thread(this);
            thread.start();
        } else {
            // Clearing next means a later finishMatch disconnects and stops everything rather than
            // returning to another widget.
            next = parent = null;
            // An unset alien becomes 0 on the host and 1 on the client, so the two sides start out
            // different.
            if (players[0].getAlienType() == -1) {
                if (isHost())
                    players[0].setAlienType(0);
                else
                    players[0].setAlienType(1);
            }
            initLayout();
            // Unlocks all four aliens on the shared transition screen before it is shown again.
            transitionScreen.allowedMask = 255;
            transitionScreen.setNext(this);
            // Offline play first shows the paused menu; picking any item from it then shows the
            // transition screen.
            if (canvas.isOffline())
                pausedMenu.show(this);
            else
                transitionScreen.show(this);
        }
    }

    protected final void activate(Widget caller) {
        // The paused menu as caller leaves the game; the transition screen is handled below.
        if (caller == pausedMenu) {
            leaveGame();
            return;
        }
        canvas.activeScreen = this;
        // Returning from the transition either restarts the show sequence or ends the match,
        // depending on canvas.isOffline().
        if (caller == transitionScreen)
            if (canvas.isOffline()) {
                onShow();
                return;
            } else {
                finishMatch();
                return;
            }
        // Any other caller, such as the main menu's play item calling activate(this), resumes play
        // without the intro. It clears held keys and sends event 4 with value 2, which the run
        // loop on the other side reads as "resumed". It then starts a new thread in state 4.
        state = 4;
        active = false;
        players[0].clearFlags();
        players[1].clearFlags();
        try {
            canvas.forwardEvent((short) 4, 2);
        } catch (IOException e) {
            showError(e.getMessage());
            return;
        }
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Returns false whenever the match must not start: the user aborted (active set), the link
     * closed, or an error was shown. On success the aliens are placed and the intro is armed.
     */
    private boolean negotiateAlien() {
        // State 3 lets the right soft key abort the wait through onKey.
        state = 3;
        if (!canvas.isOffline())
            try {
                // checkConnected returns false, after showing text 168 and setting state 5, when
                // canvas.isRemoteClosed() is true.
                if (!checkConnected()) return false;
                // Sends our alien type as event 3 and reads the opponent's; a status of −1 means
                // nothing has arrived yet.
                canvas.forwardEvent((short) 3, players[0].getAlienType());
                int selected = canvas.getStatus(3);
                if (selected == -1) {
                    // Draws the full board once, then shows waiting text 170 over it.
                    resetClip();
                    render(false);
                    canvas.showTextId(170, false);
                    // Polls every 200 ms until the remote choice arrives. It stops once
                    // active is set or when checkConnected returns false.
                    while (selected == -1) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                        if (active) return false;
                        if (!checkConnected()) return false;
                        selected = canvas.getStatus(3);
                    }
                }
                // Only codes 0..3 are accepted. The IOException thrown here is caught just below
                // and reported through showError.
                if ((selected > 3) || (selected < 0))
                    throw new IOException("INVALID ALIEN CODE SENT");
                players[1].setAlienType(selected);
            } catch (Exception e) {
                // An exception after the user aborted is dropped silently instead of showing an
                // error.
                if (active) return false;
                showError(e.getMessage());
                return false;
            }
        else {
            // Offline, the opponent gets a random type; if it matches ours, nextType moves it on,
            // so the two aliens differ.
            int aType = (ResourceHelper.nextRandom(4));
            players[1].setAlienType(aType);
            if (players[0].getAlienType() == aType)
                players[1].nextType();
        }
        // Runs again so both players and the puck refresh with their new types.
        initLayout();
        state = 4;
        players[0].spawn(1);
        players[1].spawn( -1);
        sortSprites();
        introShown = false;
        minFrameDelay = 5;
        return true;
    }

    /**
     * Returns false after showing text 168 and switching to state 5 when canvas.isRemoteClosed()
     * reports true; otherwise returns true.
     */
    private boolean checkConnected() {
        if (canvas.isRemoteClosed()) {
            // drawBackground repaints only in states 1 and 4, so from the wait states the message
            // appears over what is already on screen.
            drawBackground();
            canvas.showTextId(168, true);
            state = 5;
            return false;
        }
        return true;
    }

    private void initLayout() {
        if (walls == null) {
            // Playable width and depth are the court image less scaled borders of 6 and 10. The
            // goal takes 68 % of the width, so a width of 200 gives 136.
            tableWidth = courtImage.getWidth() - HockeyCanvas.scaleWidth(3 << 1);
            tableDepth = courtImage.getHeight() - HockeyCanvas.scaleHeight(5 << 1);
            goalWidth = (tableWidth * 68) / 100;
            int totalHeight = courtImage.getHeight() + panelImage.getHeight() + (topWallImage.getHeight() >> 1); // border + score

            // The design height follows the width: below 176 it is 176, from 176 to 239 it is 220,
            // and from 240 up it is 320. It is then capped at the screen height, so a 176×208
            // screen ends up with 208.
            int lastH = canvas.getWidth() < 176 ? 176 : (canvas.getWidth() > 128 && canvas.getWidth() < 240 ? 220 : 320);
            if (canvas.getHeight() < lastH)
                lastH = canvas.getHeight();
            rowSpacing = (lastH - totalHeight) / 3;
            // Two spacings below half the top wall, plus half of any screen height beyond the
            // design height, which centres the layout vertically.
            tableTop = (topWallImage.getHeight() >> 1) + (rowSpacing << 1) + (canvas.getHeight() - lastH) / 2;
            wallInset = HockeyCanvas.scaleHeight(2);

            // Walls fill sprites 0–9, bumpers 10–12, the players 13–14 and the puck 15.
            walls = new Codec[10];
            int k = 0;
            for (int i = 0; i < walls.length; i++, k++) {
                walls[i] = new Codec(this);
                sprites[k] = walls[i];
            }
            for (int i = 0; i < bumpers.length; i++, k++) {
                bumpers[i] = new ColumnWidget(this, 15360 * (i + 1));
                sprites[k] = bumpers[i];
            }
            sprites[k] = players[0];
            sprites[k + 1] = players[1];
            sprites[k + 2] = puck;

            // With boardHeight 144 this is 48.
            int sidePos = (240 - boardHeight) >> 1;

            walls[0].setBounds(0, 354, sidePos, 354);
            walls[0].lastFrame = 2;
            walls[0].load(22, "bottomWall_");

            walls[1].setBounds(0, 354, 0, 0);

            walls[2].setBounds(sidePos, 0, 0, 0);
            walls[2].lastFrame = 1;
            walls[2].load(22, "topWall_");

            walls[3].setBounds(sidePos, 364, sidePos, 354);
            walls[3].lastFrame = 2;

            walls[4].setBounds(sidePos, 0, sidePos, -10);
            walls[4].lastFrame = 1;

            // the second half of the walls mirrors the first half
            for (int i = walls.length / 2; i < walls.length; i++) {
                Codec w = walls[i];
                Codec p = walls[i - (walls.length / 2)];

                // X ranges reflect about 240, so a span of 0..48 becomes 192..240. y and height
                // are swapped, lastFrame values 1 and 2 trade places, and the frames are reloaded
                // mirrored with TRANS_MIRROR from the same prefix, numbered 1..n.
                w.maxX = 240 - p.minX;
                w.minX = 240 - p.maxX;
                w.height = p.y;
                w.y = p.height;
                if (p.lastFrame > -1) {
                    w.lastFrame = 3 - p.lastFrame;
                }
                w.alignRight = p.alignRight;
                if (p.animFrames != null) {
                    w.animFrames = new Image[p.animFrames.length];
                    for (int j = 0; j < w.animFrames.length; j++) {
                        w.animFrames[j] = ResourceHelper.getTile(p.imagePrefix + (j + 1), Sprite.TRANS_MIRROR);
                    }
                    w.playerWidth = p.playerWidth;
                    w.trackImage = p.trackImage;
                    w.updatePosition();
                }
            }
        }
        // Runs on every call, even when the geometry is already built. The puck countdown is reset
        // to −390 here.
        players[0].refresh();
        players[1].refresh();
        puck.countdown = -(30 * 13);
        puck.refresh();
    }

    /**
     * State 1 allows aborting, 2 skips the intro with fire, 3 stops the wait, 4 is play input, 5
     * dismisses a message, and 8 speeds up the winner slide.
     */
    public final void onKey(int keyCode, int action) {
        switch (state) {
            case 1:
                if (keyCode == canvas.rightSoftKey) {
                    // Setting active before leaving makes the negotiation or game thread stop at
                    // its next check.
                    active = true;
                    leaveGame();
                }
                break;
            case 2:
                if (action == Canvas.FIRE)
                    state = 4;
                break;
            case 3:
                if (keyCode == canvas.rightSoftKey) {
                    // Ends the alien wait: negotiateAlien sees active and returns false, then the
                    // link is closed.
                    active = true;
                    canvas.disconnect();
                    canvas.stopAll();
                }
                break;
            case 4:
                if (keyCode == canvas.rightSoftKey)
                    active = true;
                else {
                    // The held-key flags are updated before being sent, so the client forwards the
                    // current set.
                    players[0].addFlag(action);
                    // Input is forwarded only when isHost is false, which means gameMode 1.
                    sendSelection();
                }
                break;
            case 5:
                if (keyCode == canvas.leftSoftKey || action == Canvas.FIRE)
                    finishMatch();
                break;
            case 8:
                // Raises the slide step to 16 so the remaining slide and the hold afterwards run
                // faster.
                if (action == Canvas.FIRE)
                    stepSize = 16;
                break;
        }
    }

    protected final void onKeyReleased(int action) {
        if (state == 4) {
            // Mirrors addFlag in onKey, so the forwarded flags only hold keys that are still down.
            players[0].removeFlag(action);
            sendSelection();
        }
    }

    /**
     * Send errors are ignored, so lost input never interrupts play.
     */
    private void sendSelection() {
        if (!isHost()) {
            try {
                canvas.forwardEvent((short) 1, players[0].getStateFlags());
            } catch (IOException e) {
            }
        }
    }

    /**
     * Returns to next when there is one, otherwise closes the link and stops everything; bumpers
     * are reset on both paths.
     */
    private void finishMatch() {
        if (next != null)
            next.onReturn(this);
        else {
            canvas.disconnect();
            canvas.stopAll();
        }
        resetBumpers();
    }

    private void resetBumpers() {
        for (int i = bumpers.length; --i >= 0; )
            bumpers[i].reset();
    }

    protected final void onReturn(Widget source) {
        if (source == transitionScreen) {
            // State 1 makes run begin with negotiateAlien.
            state = 1;
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void onSelect(Menu menu, int index, int itemCode) {
        if (menu == mainMenu) {
            switch (index) {
                case 0:
                    activate(this);
                    break;
                case 1:
                    canvas.showStory(mainMenu);
                    break;
                case 2:
                    // Marks the current sound setting before showing the choice: index 0 means on
                    // and index 1 off.
                    if (canvas.soundOn)
                        soundOption.markedIndex = 0;
                    else
                        soundOption.markedIndex = 1;
                    soundOption.show(mainMenu);
                    break;
                case 3:
                    leaveGame();
                    break;
            }
        } else if (menu == soundOption) {
            canvas.setSoundOn((index == 0));
        } else if (menu == pausedMenu)
            transitionScreen.show(this);
        else if (menu == playAgainMenu)
            switch (index) {
                case 0:
                    canvas.activeScreen = this;
                    // Replays only while the link is up; otherwise checkConnected leaves its
                    // message in state 5.
                    if (checkConnected())
                        onShow();
                    break;
                case 1:
                    leaveGame();
                    break;
            }
    }

    private void leaveGame() {
        try {
            // Value 0 on event 4 tells the other side we left; a send failure is ignored since we
            // disconnect anyway.
            canvas.forwardEvent((short) 4, 0);
        } catch (IOException e) {
        }
        try {
            // The 150 ms pause comes between the send and the disconnect, leaving the outgoing
            // event time before the link closes.
            Thread.sleep(150);
        } catch (InterruptedException e) {
        }
        canvas.disconnect();
        resetBumpers();
        canvas.stopAll();
    }

    public final void onHide() {
        // Only a running game (state 4) is paused. Setting active makes the run loop exit.
        if (state != 4)
            return;
        if (paused)
            return;
        paused = true;
        active = true;
    }

    public final void onResume() {
        if (!paused)
            return;
        paused = false;
        // State 6 makes run only show the main menu and flush the screen, without starting a
        // match.
        state = 6;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        if (state == 6) {
            mainMenu.show(this);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
            canvas.flushScreen();
            return;
        }
        canvas.activeScreen = this;
        // Negotiation runs only when onReturn set state 1; a false result ends this thread.
        if (state == 1)
            if (!negotiateAlien())
                return;
        if (!introShown) {
            state = 2;
            Image[] frames = new Image[4];
            Image[] rays = new Image[6];
            canvas.stopMusic();
            Image p1 = players[0].loadPortrait();
            Image p2 = players[1].loadPortrait();
            Image vsImage = ResourceHelper.loadImage("VsFondo");
            // Loads the four screen frames VsTv_1..4 and the six ray frames VsRay_1..6, counting
            // down.
            int i = frames.length;
            while (--i >= 0)
                frames[i] = ResourceHelper.loadImage("VsTv_" + (i + 1));
            i = rays.length;
            while (--i >= 0)
                rays[i] = ResourceHelper.loadImage("VsRay_" + (i + 1));
            introShown = true;
            resetClip();
            render(false);
            Graphics g = canvas.graphics;
            int t = 0;
            int frameCount = 0;
            int last = frames.length - 1;
            int cx = canvas.getWidth() >> 1;
            int cy = canvas.getHeight() >> 1;
            int oy = cy - (vsImage.getHeight() >> 1);
            int ox = cx - (vsImage.getWidth() >> 4) * 5;
            int p1y = cy + (vsImage.getHeight() >> 1) - 2;
            int p2x = cx + (vsImage.getWidth() >> 4) * 5;
            int p2y = p1y;
            int ny = p1y - HockeyCanvas.scaleHeight(16);
            totalFrameTime = 0;
            intro:
            {
                // the first screen turns on; its frame times set the animation speed
                while (frameCount < 40 && ((t >> 2) % frames.length) < last) {
                    long ts = System.currentTimeMillis();
                    g.drawImage(vsImage, cx, oy, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(frames[((t >> 2) % frames.length)], ox, p1y, Graphics.HCENTER | Graphics.BOTTOM);
                    frameCount++;
                    t += 2;
                    canvas.repaintRegion(0, oy, canvas.getWidth(), oy + vsImage.getHeight());
                    frameTime = (int) Math.abs(System.currentTimeMillis() - ts);
                    sleepMs = 10 - frameTime;
                    totalFrameTime += frameTime;
                    if (sleepMs > 0)
                        try {
                            Thread.sleep(sleepMs);
                        } catch (InterruptedException e) {
                        }
                    // FIRE sets state 4 from onKey, and this break skips every remaining intro
                    // step, including the speed and music setup.
                    if (state != 2) break intro;
                }
                totalFrameTime /= frameCount;
                // For example an average of 30 ms gives 4, and anything under 14 ms gives 1.
                speedStep = totalFrameTime / 7;
                if (speedStep < 1) speedStep = 1;
                if (speedStep > 4) speedStep = 4;
                // Alternates between tracks 1 and 2 on each intro.
                if (canvas.currentTrack == 2)
                    canvas.currentTrack = 1;
                else
                    canvas.currentTrack = 2;
                canvas.initialTrack = canvas.currentTrack;
                canvas.playMusic();
                frameCount = 0;
                t = 0;
                // the second screen turns on
                while (frameCount < 40 && ((t >> 2) % frames.length) < last) {
                    g.drawImage(vsImage, cx, oy, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(frames[last], ox, p1y, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawImage(p1, ox, ny, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawImage(frames[((t >> 2) % frames.length)], p2x, p2y, Graphics.HCENTER | Graphics.BOTTOM);
                    frameCount++;
                    t += 2;
                    canvas.repaintRegion(0, oy, canvas.getWidth(), oy + vsImage.getHeight());
                    if (sleepMs > 0)
                        try {
                            Thread.sleep(sleepMs);
                        } catch (InterruptedException e) {
                        }
                    if (state != 2) break intro;
                }
                int[] animation = {0, 1, 2, 3, 4, 3, 4, 3, 5, 3, 5, 3, 5, 3, 5, 3, 5};
                g.drawImage(p2, p2x, ny, Graphics.HCENTER | Graphics.BOTTOM);
                canvas.repaintRegion(0, oy, canvas.getWidth(), oy + vsImage.getHeight());
                try {Thread.sleep(250);} catch (InterruptedException e) {}

                t = 0;
                int lay = cy - (vsImage.getHeight() / 2) + HockeyCanvas.scaleHeight(5);
                // The ray index steps through animation twice per entry and stops when (t >> 2)
                // reaches 16, after 32 passes.
                while (((t >> 2) % animation.length) < 16) {
                    g.drawImage(vsImage, cx, oy, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(frames[last], ox, p1y, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawImage(frames[last], p2x, p2y, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawImage(p1, ox, ny, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawImage(p2, p2x, ny, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawImage(rays[animation[((t >> 2) % animation.length)]], cx, lay, Graphics.HCENTER | Graphics.TOP);
                    t += 2;
                    canvas.repaintRegion(0, oy, canvas.getWidth(), oy + vsImage.getHeight());
                    if (sleepMs > 0)
                        try {
                            Thread.sleep(sleepMs);
                        } catch (InterruptedException e) {
                        }
                    if (state != 2) break;
                }
            }
            // A false result leaves the thread with the error or lost-link message on screen.
            if (!waitForOpponentReady()) return;
        }
        resetClip();
        // The full board is drawn once with the soft-key arrow box before play starts.
        render(true);
        if (opponentPaused)
            canvas.showTextId(169, false);
        state = 4;
        // Only the host serves, handing the puck to a random player whenever it is not on the
        // table.
        if (isHost() && (!puck.isVisible())) {
            int i = ResourceHelper.nextRandom(2);
            puck.spawn(players[i]);
            sortSprites();
        }
        try {
            while (!active) {
                long ts = System.currentTimeMillis();
                // While the opponent is paused, neither drawing nor state exchange happens; only
                // the pause channel is polled.
                if (!opponentPaused) render(true);
                if (!opponentPaused) {
                    canvas.receiveState(players, puck, bumpers, walls);
                    // Positions may have changed in receiveState, so sprites are re-sorted for
                    // drawing.
                    sortSprites();
                    // Five goals or more end the match, matching the five score slots drawn in
                    // render. The puck must also not be in its warning phase.
                    if (((players[0].getGoals() >= 5) || (players[1].getGoals() >= 5)) && (!puck.isInWarning())) {
                        puck.refresh();
                        resetClip();
                        render(false);
                        // The local side wins only with strictly more goals.
                        boolean isLocal = players[0].getGoals() > players[1].getGoals();
                        showWinner(isLocal);
                        if (gameMode == 3 || gameMode == 0) {
                            finishMatch();
                            return;
                        }
                        canvas.scoreScreen.updateScore(isLocal);
                        playAgainMenu.show(this);
                        return;
                    }
                }
                // the opponent paused (1) or resumed (2) the game
                int remote = canvas.getStatus(4);
                if (remote != -1) {
                    if (remote == 1) {
                        canvas.showTextId(169, false);
                        opponentPaused = true;
                    } else if (remote == 2) {
                        resetClip();
                        players[0].clearFlags();
                        players[1].clearFlags();
                        opponentPaused = false;
                    }
                }
                // The client sleeps just minFrameDelay each frame. Others aim at 30 ms per frame:
                // a 12 ms frame sleeps 18, while a 28 ms frame would sleep 2 and is raised to 5.
                if (gameMode == 1)
                    sleepMs = minFrameDelay;
                else {
                    frameTime = (int) Math.abs(System.currentTimeMillis() - ts);
                    sleepMs = 30 - frameTime;
                    if (sleepMs < minFrameDelay) sleepMs = minFrameDelay;
                }
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                }
            }
            try {
                // Leaving the loop sends value 1 on event 4, which the other side's loop shows as
                // the pause text 169.
                canvas.forwardEvent((short) 4, 1);
            } catch (IOException e) {
            }
            // When onHide caused the abort, the menu is left to onResume, which shows it from a
            // new thread in state 6.
            if (!paused)
                mainMenu.show(this);
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }

    /**
     * Offline there is nothing to wait for. The host first checks getStatus(2) and then polls
     * getStatus(4) every 200 ms until it is not −1. The client instead sends event 4 with value 2.
     */
    private boolean waitForOpponentReady() {
        if (canvas.isOffline())
            return true;
        try {
            int remote = canvas.getStatus(2);
            if (isHost()) {
                while (remote == -1) {
                    try {Thread.sleep(200);} catch (InterruptedException e) {}
                    // A lost link ends the wait with checkConnected's message left on screen.
                    if (!checkConnected()) return false;
                    remote = canvas.getStatus(4);
                }
            } else canvas.forwardEvent((short) 4, 2);
            return true;
        } catch (Exception e) {
            // As in negotiateAlien, a failure after the user aborted is dropped without a message.
            if (active) return false;
            showError(e.getMessage());
            return false;
        }
    }

    private void showError(String msg) {
        try {
            resetClip();
            render(false);
            // A closed link shows text 159. Offline play shows string 178 with the upper-cased
            // message appended, for example "…: TIMEOUT". Other cases show text 160.
            if (canvas.isRemoteClosed())
                canvas.showTextId(159, true);
            else if (canvas.isOffline()) {
                String text = ResourceHelper.getString(178);
                if (msg != null) text += ": " + msg.toUpperCase();
                canvas.showText(text, true);
            } else
                canvas.showTextId(160, true);
            // State 5 waits for the left soft key or fire, which calls finishMatch.
            state = 5;
        } catch (Exception ex) {
            // Falls back to the raw exception text if drawing the error itself fails.
            canvas.showText(ex.toString(), true);
        }
    }

    /**
     * Marks the whole screen dirty so the next render redraws everything.
     */
    private void resetClip() {
        clipLeft = 0;
        clipTop = 0;
        clipRight = canvas.getWidth();
        clipBottom = canvas.getHeight();
    }

    /**
     * Widens the dirty rectangle to the full width and, vertically, to a band th high around the
     * table's middle row. It only ever grows the rectangle: with a centre of 100 and th 10, it
     * covers at least 94..107.
     */
    public final void clipToRow(int th) {
        clipLeft = 0;
        clipRight = canvas.getWidth();
        int top = tableDepth / 2 + tableTop + wallInset - th / 2 - 1;
        int bot = tableDepth / 2 + tableTop + wallInset + th / 2 + 2;
        if (clipTop > top) clipTop = top;
        if (clipBottom < bot) clipBottom = bot;
    }

    /**
     * Grows the dirty rectangle to include the given box; it never shrinks.
     */
    public final void addDirtyRect(int x, int y, int w, int h) {
        if (x < clipLeft) clipLeft = x;
        if (x + w > clipRight) clipRight = x + w;
        if (y < clipTop) clipTop = y;
        if (y + h > clipBottom) clipBottom = y + h;
    }

    /**
     * Leaves clipTop as it is, so the top edge keeps whatever earlier calls set.
     */
    public final void resetClipToScreen() {
        clipLeft = 0;
        clipRight = canvas.getWidth();
        clipBottom = canvas.getHeight();
    }

    // projects table coordinates onto the screen; the table widens towards the bottom
    public final void computePuckScreen(int puckX, int puckY) {
        // The work is fixed point with 8 fraction bits. Depth scales puckY by 93 / 32768, so with
        // tableDepth 100 a puckY of 45100 lands about 50 px below tableTop + wallInset. The row
        // width ppw grows from goalWidth at the top towards tableWidth further down.
        int ppy = puckY * tableDepth * 93 >> 15;
        int ppw = (goalWidth << 8) + (puckY * (tableWidth - goalWidth) * 93 >> 15);
        puckScreenY = ppy + (tableTop + wallInset << 8);
        // puckX becomes a fraction of the row width (×273 >> 16) and is centred on the screen. At
        // the top row on a 176-wide screen with goalWidth 136, puckX 0 maps to x = 20.
        puckScreenX = (puckX * 273 >> 16);
        puckScreenX = (puckScreenX * ppw >> 8) + (((canvas.getWidth() << 8) - ppw) >> 1) + 1;
        puckScreenX >>= 8;
        puckScreenY >>= 8;
    }

    private void render(boolean withArrow) {
        // Every sprite is updated before the clip is read.
        for (int i = 0; i < sprites.length; i++)
            sprites[i].update();
        if (clipLeft < 0) clipLeft = 0;
        if (clipTop < 0) clipTop = 0;
        if (clipRight > canvas.getWidth())
            clipRight = canvas.getWidth();
        // An empty dirty rectangle returns before drawing and flushing, so the emptied rectangle
        // is kept for the next call.
        if (clipLeft >= clipRight)
            return;
        if (clipTop >= clipBottom)
            return;
        Graphics g = canvas.graphics;
        // Stars are placed relative to the target-width area centred on the screen.
        int tableLeft = (canvas.getWidth() - canvas.getTargetWidth()) / 2;
        g.setColor(0);
        g.fillRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        // draw backdrop
        for (int i = 0; i < starX.length; i++)
            g.drawImage(starImage,
                        tableLeft + (starX[i] * canvas.getTargetWidth() / 240),
                        tableTop + HockeyCanvas.scaleHeight(starY[i]),
                        Graphics.TOP | Graphics.LEFT);
        g.drawImage(courtImage, (canvas.getWidth() - courtImage.getWidth()) >> 1,
                    tableTop, Graphics.TOP | Graphics.LEFT);
        // Sprites draw in sortSprites order, so those lower on the table draw over those above.
        for (int i = 0; i < sprites.length; i++)
            sprites[i].render(g);
        int barY1 = tableTop + courtImage.getHeight() + rowSpacing;
        // The score panel is redrawn only when the dirty rectangle reaches below its top edge.
        if (clipBottom > barY1) {
            g = canvas.graphics;
            int panelX = (canvas.getWidth() - panelImage.getWidth()) / 2;
            g.drawImage(panelImage, panelX, barY1, Graphics.TOP | Graphics.LEFT);
            int padding = HockeyCanvas.scaleWidth(2);
            int dx = 0;
            if (players[0].getPortrait() != null) {
                int panelMidY = barY1 + (panelImage.getHeight() >> 1);
                g.drawImage(players[0].getPortrait(), panelX + padding, panelMidY, Graphics.VCENTER | Graphics.LEFT);
                int scoreBoxWidth = (padding << 1) + players[0].getPortrait().getWidth();
                g.drawImage(scoreMarkerImage, panelX + scoreBoxWidth, panelMidY, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(players[1].getPortrait(), panelX + panelImage.getWidth() - padding, panelMidY, Graphics.VCENTER | Graphics.RIGHT);
                g.drawImage(scoreMarkerImage, panelX + panelImage.getWidth() - scoreBoxWidth, panelMidY, Graphics.VCENTER | Graphics.RIGHT);
                int scoreMargin = HockeyCanvas.scaleWidth(4);
                dx = scoreMargin;
                int srcY = barY1 + HockeyCanvas.scaleHeight(8);
                int sn = 0;
                // Five slots per side, filled with goalImage up to each player's goal count. When
                // the next slot would pass the marker width less both margins, drawing wraps to a
                // new row.
                while (sn < 5) {
                    g.drawImage((sn < players[0].getGoals() ? goalImage : unusedPuckImage), panelX + scoreBoxWidth + dx, srcY, Graphics.TOP | Graphics.LEFT);
                    g.drawImage((sn < players[1].getGoals() ? goalImage : unusedPuckImage), panelX + panelImage.getWidth() - scoreBoxWidth - dx, srcY, Graphics.TOP | Graphics.RIGHT);
                    dx += goalImage.getWidth() + 1;
                    if (dx > (scoreMarkerImage.getWidth() - (scoreMargin << 1) - goalImage.getWidth())) {
                        srcY += unusedPuckImage.getHeight() + 1;
                        dx = scoreMargin;
                    }
                    sn++;
                }
                if (withArrow) {
                    // The orange box with a white border and a small arrow sits in the
                    // bottom-right corner, inset by the canvas side margin.
                    int arrowH = (smallArrowImage.getHeight() + 4);
                    int arrowW = HockeyCanvas.scaleWidth(20);
                    int startY = canvas.getHeight() - arrowH + 1;
                    int startX = canvas.getWidth() - arrowW - canvas.sideMargin;
                    g.setColor(0xfe5502);
                    g.fillRect(startX, startY, arrowW, arrowH);
                    g.setColor(0xffffff);
                    g.drawRect(startX, startY, arrowW, arrowH);
                    g.drawImage(smallArrowImage, startX + (arrowW >> 1), startY + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        if (flushEnabled) {
            canvas.repaintRegion(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            // Empties the rectangle after repainting, so the next frame repaints only what is
            // added again.
            clipLeft = 10000;
            clipRight = -1;
            clipTop = 10000;
            clipBottom = -1;
        }
    }

    // orders the visible sprites by their y position for drawing
    private void sortSprites() {
        // A visible sprite that sits lower than a later visible one is swapped with it, and i--
        // re-checks the same slot. Invisible sprites never move, and visible ones end up in
        // ascending y.
        for (int i = 0; i < sprites.length; i++)
            if (sprites[i].isVisible())
                for (int k = i + 1; k < sprites.length; k++)
                    if ((sprites[i].getY() > sprites[k].getY()) && (sprites[k].isVisible())) {
                        Entity s = sprites[i];
                        sprites[i] = sprites[k];
                        sprites[k] = s;
                        i--;
                        break;
                    }
    }

    /**
     * Only gameMode 1 is the client; every other mode acts as host.
     */
    private boolean isHost() {
        if (gameMode != 1)
            return true;
        return false;
    }

    public final void drawBackground() {
        // Redraws the full board only in states 1 and 4; the other states leave the screen
        // untouched.
        switch (state) {
            case 0:
            case 3:
            case 5:
                break;
            case 1:
            case 4:
                resetClip();
                render(false);
                break;
        }
    }

    private void showWinner(boolean localWinner) {
        state = 8;
        flushEnabled = false;
        int offset = 0;
        Image end;
        if (localWinner)
            end = ResourceHelper.loadImage("youwin");
        else
            end = ResourceHelper.loadImage("youlose");
        Image pole = ResourceHelper.loadImage("palosmarcador");
        // The number of pole segments needed to reach the screen's middle, plus one: a 208-high
        // screen with 20-high segments gets 104 / 20 + 1 = 6.
        offset = (canvas.getHeight() >> 1) / pole.getHeight() + 1;
        // Step is 4, 8, 12 or 16 px depending on speedStep.
        stepSize = 4 * speedStep;
        int i = stepSize;
        // The banner slides down until its bottom edge is lim, clamped so the last step lands
        // exactly on it. Each step repaints only the banner's columns, from the top down to i +
        // banner height.
        int lim = (canvas.getHeight() >> 1) + (end.getHeight() >> 1) - panelImage.getHeight();

        while (i < lim) {
            if (i + stepSize >= lim) i = lim;
            else i += stepSize;
            clipLeft = ((canvas.getWidth() - end.getWidth()) >> 1);
            clipTop = 0;
            clipRight = clipLeft + end.getWidth();
            clipBottom = i + end.getHeight();
            render(false);
            canvas.graphics.drawImage(end, canvas.getWidth() >> 1, i, Graphics.HCENTER | Graphics.BOTTOM);
            for (int j = offset; --j >= 0; ) {
                canvas.graphics.drawImage(pole, (canvas.getWidth() >> 1), i - end.getHeight() - pole.getHeight() * j,
                                          Graphics.HCENTER | Graphics.BOTTOM);
            }
            canvas.repaintRegion(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
        }
        try {
            // The hold shortens as the step grows: step 8 holds for 250 ms, and 16 holds for 125.
            Thread.sleep(2000 / stepSize);
        } catch (InterruptedException e) {}
        // The slide back up draws only one pole segment and ends once i drops to 0 or below.
        while (i > 0) {
            i -= stepSize;
            clipLeft = ((canvas.getWidth() - end.getWidth()) >> 1);
            clipTop = 0;
            clipRight = clipLeft + end.getWidth();
            clipBottom = i + end.getHeight();
            render(false);
            canvas.graphics.drawImage(end, canvas.getWidth() >> 1, i, Graphics.HCENTER | Graphics.BOTTOM);
            canvas.graphics.drawImage(pole, canvas.getWidth() >> 1, i - end.getHeight(), Graphics.HCENTER | Graphics.BOTTOM);
            canvas.repaintRegion(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {}
        }
        // Restores normal repainting in render for whatever screen follows.
        flushEnabled = true;
    }
}
