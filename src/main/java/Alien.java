/*
 * Draws and animates one alien player on the versus screen, and renders its mugshot selection
 * screen. Positions are fixed point with 8 fractional bits. setAlienType (or nextType/prevType)
 * picks a type and its stats, and spawn must follow it to load that type's frame rows, hit images
 * and rest position. readState applies each 5-short record, and update marks the old and new
 * screen boxes dirty through updateBounds. render draws the hit image and then the sprite with the
 * same lift and hitImageY geometry. addFlag, removeFlag and clearFlags set the velocity that
 * computeOffset tests.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Alien extends Widget2 {

    private boolean changed;
    /**
     * The sign picks the view: negative loads the Front images and mirrors portraits, otherwise
     * Back is used. It also acts as a direction multiplier in removeFlag, computeOffset and
     * computeDistance.
     */
    private int facing;
    private int phase;
    private int goals;
    private int alienType = -1;
    private int range;
    private int moveSpeed;
    private int tier;
    private int[] frameSteps;
    private int[] frameCounts;
    private Image portrait;
    /**
     * Four hit-effect images; hitFrame selects one, and -1 draws none.
     */
    private Image[] hitImages = new Image[4];
    private int hitFrame;
    private int lastHitFrame;
    /**
     * Rest y in fixed point, set by spawn; removeFlag, computeOffset and computeDistance measure
     * against it.
     */
    private int basePosition;
    private int velocity;
    /**
     * Bit set built by flagMask: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16.
     */
    private int stateFlags;

    public Alien(VersusScreen screen) {
        super(screen);
        // Two frame rows of nine slots. Slot 0 is the base image, and for a row with n frames
        // slots 1..n hold the loaded frames and n+1..2n their mirrors, so four frames fill all
        // nine.
        frames = new Image[2][];
        frames[0] = new Image[9];
        frames[1] = new Image[9];
    }

    public final void spawn(int facing) {
        this.facing = facing;
        // 30720 is 120 pixels in fixed point; the next line shifts it by -2000 plus a value from
        // ResourceHelper.nextRandom(1000).
        fixedX = 30720;
        fixedX += -2000 + ResourceHelper.nextRandom(1000);
        goals = 0;
        velocity = 0;
        phase = 0;
        this.frameSteps = new int[1];
        this.frameCounts = new int[1];
        // setAlienType must run first: with the initial -1 no case matches, frameCounts[0] stays 0
        // and only the base image gets loaded.
        switch (alienType) {
            case 0:
                this.frameSteps[0] = 1;
                this.frameCounts[0] = 4;
                this.cellSize = 37;
                break;
            case 1:
                // Front-facing types 1 and 3 get a second row, which the loop below fills from the
                // _slow images.
                if (facing < 0) {
                    frameSteps = new int[2];
                    frameCounts = new int[2];
                    this.frameSteps[1] = 1;
                    this.frameCounts[1] = 4;
                }

                this.frameSteps[0] = 2;
                this.frameCounts[0] = 3;
                this.cellSize = 40;
                break;
            case 2:
                this.frameSteps[0] = 1;
                this.frameCounts[0] = 3;
                this.cellSize = 45;
                break;
            case 3:
                if (facing < 0) {
                    frameSteps = new int[2];
                    frameCounts = new int[2];
                    this.frameSteps[1] = 1;
                    this.frameCounts[1] = 2;
                }

                this.frameSteps[0] = 2;
                this.frameCounts[0] = 3;
                this.cellSize = 43;
                break;
        }

        String smallPortraitName = "portraitsmallAlien" + (alienType + 1);
        this.portrait = ResourceHelper.loadImage(smallPortraitName);
        if (facing < 0) {
            this.portrait = ResourceHelper.rotateImage(this.portrait, Sprite.TRANS_MIRROR);
        }

        String baseName = "alien";
        if (facing < 0) {
            baseName = baseName + "Front";
        } else {
            baseName = baseName + "Back";
        }

        baseName = baseName + String.valueOf(alienType + 1);
        this.frames[0][0] = ResourceHelper.loadImage(baseName);
        String[] suffixes = new String[]{"", "_slow"};

        int i;
        for (i = 0; i < this.frameCounts.length; ++i) {
            for (int frame = 1; frame <= this.frameCounts[i]; ++frame) {
                String frameName = baseName + suffixes[i] + "_" + frame;
                this.frames[i][frame] = ResourceHelper.loadImage(frameName);
                // the second half of each row holds the rotated copies
                this.frames[i][this.frameCounts[i] + frame] = ResourceHelper.rotateImage(this.frames[i][frame], Sprite.TRANS_MIRROR);
            }
        }

        for (i = 0; i < this.hitImages.length; ++i) {
            String hitName = "HardHit_" + (i + 1);
            this.hitImages[i] = ResourceHelper.getImage(hitName);
            if (facing < 0) {
                hitName = "HardHitFront_" + (i + 1);
                this.hitImages[i] = ResourceHelper.getImage(hitName);
            }
        }

        // Percentage of the base image height used for offsetY; front views scale it by 65/100, so
        // 82 becomes 5330/100 = 53.
        int heightPercent = 82;
        if (this.alienType == 2) {
            heightPercent = 78;
        } else if (this.alienType == 0) {
            heightPercent = 87;
        }

        if (facing < 0) {
            heightPercent = heightPercent * 65 / 100;
        }

        this.offsetY = this.frames[0][0].getHeight() * heightPercent / 100;
        // indent is cellSize/4 rounded to nearest. cellSize 37 gives 1295/140 = 9 with remainder
        // 35 and stays 9; 43 gives 10 with remainder 105 and rounds up to 11.
        this.indent = this.cellSize * 35 / 140;
        if (this.cellSize * 35 % 140 >= 70) {
            ++this.indent;
        }

        // Front aliens rest indent+16 pixels down, back aliens at 354-indent-16; type 0 (indent 9)
        // gives 25 or 329 before the shift into fixed point.
        if (facing < 0) {
            this.fixedY = this.indent + 20 - 4;
        } else {
            this.fixedY = 354 - this.indent - 20 + 4;
        }

        this.fixedY <<= 8;
        this.radius = this.cellSize / 2;
        if (this.cellSize % 2 >= 0) {
            ++this.radius;
        }

        // basePosition keeps the rest y. state 0 with frameSet 0 selects the base image and
        // hitFrame -1 hides the hit image, so the first update starts from the resting pose.
        this.basePosition = this.fixedY;
        this.changed = false;
        this.visible = true;
        this.state = 0;
        this.lastState = this.state;
        this.hitFrame = -1;
        this.frameSet = 0;
        this.lastFrameSet = this.frameSet;
        this.stateFlags = 0;
    }

    public final void clearFlags() {
        // Clearing the down flag through removeFlag gives it its recoil velocity before every bit is
        // dropped.
        if ((this.stateFlags & flagMask(Canvas.DOWN)) > 0) {
            this.removeFlag(Canvas.DOWN);
        }

        this.stateFlags = 0;
    }

    /**
     * UP and FIRE clear the hit image and set velocity to moveSpeed*5120>>9, which is
     * moveSpeed*10, so 440 gives 4400. LEFT and RIGHT only set their bit.
     */
    public final void addFlag(int flag) {
        this.stateFlags |= flagMask(flag);
        switch (flag) {
            case Canvas.UP:
            case Canvas.FIRE:
                this.hitFrame = -1;
                this.velocity = this.moveSpeed * 5120 >> 9;
                break;
            case Canvas.LEFT:
            case Canvas.RIGHT:
            default:
                break;
        }
    }

    public final void removeFlag(int flag) {
        this.stateFlags &= ~flagMask(flag);
        // Releasing DOWN turns the displacement from basePosition, signed by facing, into
        // velocity: facing -1, 512 (2 pixels) past rest and moveSpeed 440 give -225280>>8 = -880.
        // Other flags only clear their bit.
        switch (flag) {
            case Canvas.DOWN:
                this.velocity = this.facing * (this.fixedY - this.basePosition) * this.moveSpeed >> 8;
        }
    }

    /**
     * Unlisted actions map to 0, so addFlag and removeFlag leave stateFlags unchanged for them.
     */
    private static int flagMask(int flag) {
        int result;
        switch (flag) {
            case Canvas.UP:
                result = 1;
                break;
            case Canvas.LEFT:
                result = 4;
                break;
            case Canvas.RIGHT:
                result = 8;
                break;
            case Canvas.DOWN:
                result = 2;
                break;
            case Canvas.FIRE:
                result = 16;
                break;
            default:
                result = 0;
                break;
        }

        return result;
    }

    public final void update() {
        // lastFixedX and lastFixedY hold the previous position, and the last* fields hold the
        // previous frame and hit image. Redraw happens only when one of them changed.
        if (this.fixedX != this.lastFixedX || this.fixedY != this.lastFixedY || this.lastState != this.state || this.lastHitFrame != this.hitFrame || this.lastFrameSet != this.frameSet) {
            // mark both the new and the previous area as dirty
            updateBounds(this.fixedX, this.fixedY, this.frameSet, this.state, this.hitFrame);
            updateBounds(this.lastFixedX, this.lastFixedY, this.lastFrameSet, this.lastState, this.lastHitFrame);
            // readState, not update, advances lastFixedX and lastFixedY; here only the frame, hit
            // image and row are carried forward, after both areas are marked.
            this.lastState = this.state;
            this.lastHitFrame = this.hitFrame;
            this.lastFrameSet = this.frameSet;
        }

        // readState raises changed when the goal count differs; clearing it here makes
        // parent.resetClipToScreen run once per change.
        if (this.changed) {
            this.changed = false;
            this.parent.resetClipToScreen();
        }

    }

    /**
     * hit must be -1 or an index below 4. frameSet and frame must point to a loaded image.
     */
    private void updateBounds(int x, int y, int frameSet, int frame, int hit) {
        // computePuckScreen must run first: it fills parent.puckScreenX and puckScreenY, which
        // this method and hitImageY read.
        this.parent.computePuckScreen(x, y);
        // lift keeps the image bottom where the base image bottom would be, so a frame 6 pixels
        // taller than frames[0][0] is raised 6 more.
        int lift = this.offsetY + this.heightOffset(frameSet, frame);
        int boxWidth = this.frames[frameSet][frame].getWidth() + 1;
        int top = this.parent.puckScreenY - lift;
        int bottom = top + this.frames[frameSet][frame].getHeight() + 1;
        // The box grows to cover the hit image's width and vertical extent; the extra 1 on widths
        // and height pads the rectangle by a pixel.
        if (hit != -1) {
            if (boxWidth < this.hitImages[hit].getWidth() + 1) {
                boxWidth = this.hitImages[hit].getWidth() + 1;
            }

            int hitY = this.hitImageY(lift, frameSet, frame, hit);
            if (top > hitY) {
                top = hitY;
            }

            if (bottom < hitY + this.hitImages[hit].getHeight()) {
                bottom = hitY + this.hitImages[hit].getHeight();
            }
        }

        // The box is centred on the projected x because images are drawn with HCENTER | TOP.
        int left = this.parent.puckScreenX - (boxWidth >> 1);
        this.parent.addDirtyRect(left, top, boxWidth, bottom - top + 1);
    }

    /**
     * The hit image is drawn first, so the sprite is painted over it. Both use the same lift and
     * hitImageY as updateBounds, so they land inside the box it marked.
     */
    public final void render(Graphics g) {
        if (this.visible) {
            int lift = this.offsetY + this.heightOffset(this.frameSet, this.state);
            this.parent.computePuckScreen(this.fixedX, this.fixedY);
            if (this.hitFrame != -1) {
                g.drawImage(this.hitImages[this.hitFrame], this.parent.puckScreenX, this.hitImageY(lift, this.frameSet, this.state, this.hitFrame), Graphics.HCENTER | Graphics.TOP);
            }

            g.drawImage(this.frames[this.frameSet][this.state], this.parent.puckScreenX, this.parent.puckScreenY - lift, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Anchors the hit image to the sprite's bottom edge (baseY-lift+frame height). Front: hits 0
     * and 1 rise 3/4 of their height above it, and hits 2 and 3 end at the projected point. Back:
     * hits 0 and 1 rise 2/3, and hits 2 and 3 hang below the edge. Division comes first, so a
     * 30-pixel hit gives 30/4*3 = 21 and (30/3)<<1 = 20.
     */
    private int hitImageY(int lift, int frameSet, int frame, int hit) {
        int baseY = this.parent.puckScreenY;

        int y;
        if (this.facing < 0) {
            if (hit < 2) {
                y = baseY + (-lift + this.frames[frameSet][frame].getHeight() - this.hitImages[hit].getHeight() / 4 * 3);
            } else {
                y = baseY - this.hitImages[hit].getHeight();
            }
        } else if (hit < 2) {
            y = baseY + (-lift + this.frames[frameSet][frame].getHeight() - (this.hitImages[hit].getHeight() / 3 << 1));
        } else {
            y = baseY + (-lift + this.frames[frameSet][frame].getHeight());
        }

        return y;
    }

    /**
     * Zero for the base image, positive for taller frames, negative for shorter ones.
     */
    private int heightOffset(int frameSet, int frame) {
        return this.frames[frameSet][frame].getHeight() - this.frames[0][0].getHeight();
    }

    /**
     * Reads one 5-short record: x, y, goals packed with a row index in the high byte, frame, and
     * hit frame. It returns the offset of the next record.
     */
    public final int readState(short[] data, int offset) {
        // -99 in the x slot hides the alien
        if (data[offset] == -99) {
            this.visible = false;
        } else {
            this.lastFixedX = this.fixedX;
            this.visible = true;
            this.fixedX = data[offset] << 8;
        }

        // y is read even for a hidden alien; both coordinates arrive in pixels and are shifted
        // into fixed point.
        this.lastFixedY = this.fixedY;
        this.fixedY = data[offset + 1] << 8;
        // Only the low byte is the goal count. The high byte selects the animation row.
        int newGoals = data[offset + 2] & 255;
        // changed is true only when this record's goal count differs from the stored one.
        if (this.goals != newGoals) {
            this.goals = newGoals;
            this.changed = true;
        } else {
            this.changed = false;
        }

        // The short is sign-extended, and the mask keeps just the high byte: 0x0103 gives frameSet
        // 1 and goals 3.
        this.frameSet = data[offset + 2] >> 8 & 255;
        // state and hitFrame are used as sent and must be valid indices for updateBounds and
        // render.
        this.state = data[offset + 3];
        this.hitFrame = data[offset + 4];
        return offset + 5;
    }

    /**
     * Returns getX() while the alien is at rest and still. For facing -1 the shift applies once
     * fixedY is past basePosition (larger), or whenever velocity is non-zero. x then moves by both
     * diameters, subtracted right of 120 and added otherwise; radii 21 and 10 give 62.
     */
    public final int computeOffset(UfoEnemy enemy) {
        int x = this.getX();
        int gap = (this.radius << 1) + (enemy.getRadius() << 1);
        if (this.facing * (this.basePosition - this.fixedY) > 0 || this.velocity != 0) {
            if (this.getX() > 120) {
                x = this.getX() - gap;
            } else {
                x = this.getX() + gap;
            }
        }

        return x;
    }

    /**
     * Rest y in pixels, moved against facing by the enemy diameter plus this radius: facing -1,
     * rest 25 and radii 21 and 10 give 25+41 = 66.
     */
    public final int computeDistance(UfoEnemy enemy) {
        return (this.basePosition >> 8) - this.facing * ((enemy.getRadius() << 1) + this.radius);
    }

    public final int getGoals() {
        return this.goals;
    }

    public final int getAlienType() {
        return this.alienType;
    }

    /**
     * Other values store the type but leave range, moveSpeed and tier as they were. tier and
     * (moveSpeed-260)/60 feed the mugshot stat bars, where speeds 440, 380, 320 and 260 give 3, 2,
     * 1 and 0.
     */
    public final void setAlienType(int type) {
        this.alienType = type;
        switch (type) {
            case 0:
                this.range = 2130;
                this.moveSpeed = 440;
                this.tier = 0;
                break;
            case 1:
                this.range = 5600;
                this.moveSpeed = 380;
                this.tier = 1;
                break;
            case 2:
                this.range = 3002;
                this.moveSpeed = 260;
                this.tier = 3;
                break;
            case 3:
                this.range = 4550;
                this.moveSpeed = 320;
                this.tier = 2;
        }

    }

    /**
     * Cycles 0..3 with wraparound, reaching 0 from the initial -1. Being synchronized keeps it
     * from interleaving with prevType and drawMugshotScreen.
     */
    public final synchronized void nextType() {
        ++this.alienType;
        if (this.alienType > 3) {
            this.alienType = 0;
        }

        this.setAlienType(this.alienType);
    }

    /**
     * From -1 it goes to -2 and wraps to 3.
     */
    public final synchronized void prevType() {
        --this.alienType;
        if (this.alienType < 0) {
            this.alienType = 3;
        }

        this.setAlienType(this.alienType);
    }

    /**
     * An unset type defaults to 2. The text column is stacked upward from the stat bars: each
     * block subtracts its height from textY before drawing. Headers subtract 2 less, so they
     * overlap the block below by 2 pixels, with a white rule at each header's top.
     */
    public final synchronized void drawMugshotScreen(HockeyCanvas canvas, Image bkg, boolean unlocked) {
        if (this.alienType == -1) {
            this.setAlienType(2);
        }

        Graphics g = canvas.graphics;
        g.setColor(0x236877);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        int left = (canvas.getWidth() - bkg.getWidth()) / 2;
        int top = (canvas.getHeight() - bkg.getHeight()) / 2;
        g.drawImage(bkg, left, top, Graphics.TOP | Graphics.LEFT);
        int mugshotY = top + HockeyCanvas.scaleHeight(33);
        String mugshotName = "mugshot" + (alienType + 1);
        Image avatar = ResourceHelper.loadImage(mugshotName);
        g.drawImage(avatar, left + HockeyCanvas.scaleWidth(30), mugshotY, Graphics.TOP | Graphics.LEFT);

        // A locked alien is covered with a checkerboard and a padlock.
        if (!unlocked) {
            Image unlocker = ResourceHelper.getImage("candado");
            ResourceHelper.drawCheckerboard(g, left + HockeyCanvas.scaleWidth(30), mugshotY,
                    avatar.getWidth(), avatar.getHeight());
            g.drawImage(unlocker, left + HockeyCanvas.scaleWidth(26) + avatar.getWidth(), mugshotY + avatar.getHeight() - HockeyCanvas.scaleHeight(4), Graphics.BOTTOM | Graphics.RIGHT);
        }

        int boxX = left + HockeyCanvas.scaleWidth(23);
        // Measured up from the bottom of the centred background; screen tier 0 lowers it by 2
        // pixels.
        int statY = canvas.getHeight() - top - HockeyCanvas.scaleHeight(58);
        if (canvas.getScreenTier() == 0) {
            statY += 2;
        }

        drawStatBar(canvas, left + HockeyCanvas.scaleWidth(30), statY, ResourceHelper.getString(124), this.tier, 0xDFB50B);
        // drawStatBar returns the top of its segments, and the text column starts 6 scaled pixels
        // above the speed bar.
        int barTop = drawStatBar(canvas, left + HockeyCanvas.scaleWidth(127), statY, ResourceHelper.getString(125), (this.moveSpeed - 260) / 60, 0xFF6B13);
        int textY = barTop - HockeyCanvas.scaleHeight(6);
        String text1 = "" + this.range + " " + ResourceHelper.getString(126);
        WrappedText text1element = canvas.getButtonFont().layout(text1);
        textY -= text1element.totalHeight;
        text1element.draw(boxX, textY, g);

        WrappedText label1 = canvas.getHeaderFont().layout(ResourceHelper.getString(127));
        textY -= label1.totalHeight - 2;
        label1.draw(boxX, textY, g);
        int lineEnd = boxX + HockeyCanvas.scaleWidth(188);
        g.setColor(0xFFFFFF);
        g.drawLine(boxX, textY, lineEnd, textY);

        WrappedText label2 = canvas.getButtonFont().layout(ResourceHelper.getStringInSet(this.alienType, 2));
        textY -= label2.totalHeight;
        label2.draw(boxX, textY, g);

        WrappedText label3 = canvas.getHeaderFont().layout(ResourceHelper.getString(128));
        textY -= label3.totalHeight - 2;
        label3.draw(boxX, textY, g);
        g.drawLine(boxX, textY, lineEnd, textY);

        WrappedText description = canvas.getButtonFont().layout(ResourceHelper.getStringInSet(this.alienType, 1));
        textY -= description.totalHeight;
        description.draw(boxX, textY, g);

        WrappedText label4 = canvas.getHeaderFont().layout(ResourceHelper.getString(129));
        label4.draw(boxX, textY - (label4.totalHeight - 2), g);
    }

    /**
     * Draws the label ending at sy and, above it, three segments scaleWidth(26) wide with 1-pixel
     * gaps. The first qty segments get color and the rest 0x538896, so qty 0 or less leaves all
     * unlit and 3 or more fills all. Returns the segments' top y.
     */
    private static int drawStatBar(HockeyCanvas canvas, int sx, int sy, String txt, int qty, int color) {
        WrappedText text1 = canvas.getHeaderFont().layout(txt);
        sy -= text1.totalHeight;
        text1.draw(sx, sy, canvas.graphics);
        int width = HockeyCanvas.scaleWidth(26);
        int sy2 = HockeyCanvas.scaleHeight(4);
        sy -= sy2;

        for (int i = 0; i < 3; ++i) {
            if (i >= qty) {
                canvas.graphics.setColor(0x538896);
            } else {
                canvas.graphics.setColor(color);
            }

            canvas.graphics.fillRect(sx + i * (width + 1), sy, width, sy2);
        }

        return sy;
    }

    /**
     * Loads the large portrait anew on each call, mirrored for front-facing aliens like the small
     * one spawn caches for getPortrait.
     */
    public final Image loadPortrait() {
        String name = "portraitAlien" + (alienType + 1);
        Image image = ResourceHelper.loadImage(name);
        if (facing < 0) {
            image = ResourceHelper.rotateImage(image, Sprite.TRANS_MIRROR);
        }

        return image;
    }

    public final Image getPortrait() {
        return portrait;
    }

    public final int getStateFlags() {
        return this.stateFlags;
    }
}
