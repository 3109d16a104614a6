/*
 * Drives one UFO sprite on the versus table, with position in 8.8 fixed point and the frame index
 * in bits 8 and up of state. spawn or readFrame set its pose, update picks the set-0 frame from
 * the height and marks the old and new screen rectangles dirty, and render draws the sprite with
 * an optional bonus number. While countdown is above -390, it also draws a mirrored warning marker
 * carrying each player's goals.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class UfoEnemy extends Widget2{
    /**
     * Pose last used for the bounds, so update can mark the old area for redrawing.
     */
    private int  lastPosX;
    private int  lastPosY;
    /**
     * Bonus number index in bits 8 and up, or -1 for none.
     */
    private int  bonusFrame;
    private int  lastBonusFrame;
    private Image numberImages[];
    private int  frameBase[];
    private Image leftDigit;
    private Image rightDigit;
    private Image markerBase;
    private Image markerIcon;
    private int   anchorOffsets[];
    // at -390 or below no warning marker is shown
    int countdown;
	
    /**
     * index picks a row of imageIds; any value outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public UfoEnemy(VersusScreen playScreen, int index){
        super(playScreen);
        frameBase = new int[4];
        anchorOffsets = new int[6];
        int imageIds[][] = {
            {10, 11, 13, 14},
            {13, 15, 17, 19},
            {20, 22, 24, 26}
        };
        frames = new Image[4][];
        frames[0] = new Image[imageIds[index].length];
        numberImages = new Image[3];
        frameBase[0] = 0;
        for(int i = 0; i < imageIds[index].length; i++)
            frames[0][i] = ResourceHelper.loadImage(new StringBuffer("UFO1_").append(imageIds[index][i]).toString(),false);
        for(int i = 0; i < numberImages.length; i++)
          numberImages[i] = ResourceHelper.getImage(new StringBuffer("number_").append(i + 1).toString());
        frames[1] = new Image[2];
        frames[1][0] = ResourceHelper.loadImage("UFO2");
        frames[1][1] = ResourceHelper.loadImage("UFO3");
        frameBase[1] = 64;
        frames[2] = new Image[9];
        frameBase[2] = 96;
        for(int i = 0; i < frames[2].length; i++)
            frames[2][i] = ResourceHelper.loadImage(new StringBuffer("blackhole2_").append(i + 1).toString());
        frames[3] = new Image[8];
        frameBase[3] = 128;
        for(int i = 0; i < frames[3].length; i++)
            frames[3][i] = ResourceHelper.loadImage(new StringBuffer("explosion2_").append(i + 1).toString());
        // 14/23 of the first set-0 frame's height, rounded down: a 46 pixel frame gives 28.
        offsetY = frames[0][0].getHeight() * 14 / 23;
        Image image = ResourceHelper.loadImage("UFO1_26",false);
        int w = image.getWidth();
        // rounded 24/80 of the widest UFO image
        indent = 24 * w / 80;
        if(24 * w % 80 >= 40)
            indent++;
        // Half the width, rounded up: 45 pixels gives 23.
        radius = w / 2;
        if(w % 2 > 0)
            radius++;
        anchorOffsets[0] = 8;
        anchorOffsets[1] = 23;
        anchorOffsets[2] = 0;
        anchorOffsets[3] = 10;
        anchorOffsets[4] = -8;
        anchorOffsets[5] = 23;
        countdown = -30 * 13;
    }

    public final void update(){
        if(frameSet == 0){
            // frame follows the vertical position
            int level = fixedY / 22656;
            if(level < 0)
                level = 0;
            if(level > 3)
                level = 3;
            // A fixedY of 50000 gives level 2, state 512 and frame index 2; the clamp keeps the
            // index within the four set-0 frames.
            state = level << 8;
        }
        // Only the frame index (state >> 8) counts, so a change in the low byte of state alone
        // does not trigger this. Marking both the new and the previous rectangles erases the old
        // image.
        if(((fixedX != lastPosX) || (fixedY != lastPosY)) || ((state >> 8) != (lastState >> 8)) || (lastFrameSet != frameSet) || (bonusFrame != lastBonusFrame)){
            updateBounds(fixedX, fixedY, frameSet, state, bonusFrame);
            updateBounds(lastPosX, lastPosY, lastFrameSet, lastState, lastBonusFrame);
            lastPosX = fixedX;
            lastPosY = fixedY;
            lastState = state;
            lastFrameSet = frameSet;
            lastBonusFrame = bonusFrame;
        }
        if(isInWarning()){
            // The images load once when a warning starts, and the else branch releases all four,
            // keyed on leftDigit.
            if(markerBase == null){
                int leftGoals = parent.players[0].getGoals();
                int rightGoals = parent.players[1].getGoals();
                markerBase = ResourceHelper.loadImage("marcadorbase");
                markerIcon = ResourceHelper.rotateImage(markerBase, Sprite.TRANS_MIRROR);
                // The digit images are named from each player's goals, which must have a matching
                // image.
                leftDigit = ResourceHelper.loadImage((new StringBuffer()).append("num0").append(leftGoals).toString());
                rightDigit = ResourceHelper.loadImage((new StringBuffer()).append("num0").append(rightGoals).toString());
            }
            HockeyCanvas.scaleHeight(markerIcon.getHeight());
        }else 
        if(leftDigit != null){
            rightDigit = null;
            leftDigit = null;
            markerIcon = null;
            markerBase = null;
        }
    }
	
    /**
     * Marks the rectangle a pose covers, one pixel larger each way and centred on the projected
     * point. A bonus number widens it and raises its top by the number's height, which is where
     * render puts the number.
     */
    private void updateBounds(int x, int y, int frameSet, int frame, int bonus){
        parent.computePuckScreen(x, y);
        Image image = frames[frameSet][frame >> 8];
        int top = parent.puckScreenY - (offsetY + frameHeightOffset(frameSet, frame >> 8));
        int width = image.getWidth() + 1;
        int height = image.getHeight() + 1;
        int left = parent.puckScreenX - (width >> 1);
        if(bonus > -1){
            top -= numberImages[bonus >> 8].getHeight();
            height += numberImages[bonus >> 8].getHeight();
            width += numberImages[bonus >> 8].getWidth();
        }
        parent.addDirtyRect(left, top, width, height);
    }

    public final void render(Graphics g){
        if(visible){
            parent.computePuckScreen(fixedX, fixedY);
            // The number's lower-left corner sits on the sprite's top-right corner.
            int yOffset = offsetY + frameHeightOffset(frameSet, state >> 8);
            if(bonusFrame > -1)
                g.drawImage(numberImages[bonusFrame >> 8], parent.puckScreenX + (frames[frameSet][state >> 8].getWidth() >> 1), parent.puckScreenY - yOffset, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(frames[frameSet][state >> 8], parent.puckScreenX, parent.puckScreenY - yOffset, Graphics.TOP | Graphics.HCENTER);
        }
        if(isInWarning()){
            // The marker sits at the countdown as horizontal position and on the table's middle
            // row, half its 354 length (354 << 7 in 8.8 fixed point), mirrored to the right edge
            // for the second icon.
            parent.computePuckScreen(countdown << 8, 354 << 7);
            g.drawImage(markerIcon, parent.puckScreenX, parent.puckScreenY, Graphics.VCENTER | Graphics.LEFT);
            g.drawImage(markerBase, parent.getCanvas().getWidth() - parent.puckScreenX, parent.puckScreenY, Graphics.VCENTER | Graphics.RIGHT);
            int digitOffset = markerIcon.getWidth() - HockeyCanvas.scaleWidth(54);
            g.drawImage(leftDigit, parent.puckScreenX + digitOffset, parent.puckScreenY, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(rightDigit, parent.getCanvas().getWidth() - parent.puckScreenX - digitOffset, parent.puckScreenY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Subtracting this difference keeps each frame's bottom at puckScreenY - offsetY plus the
     * height of that reference frame, so frames of different heights share a baseline.
     */
    private int frameHeightOffset(int i, int j){
        return frames[i][j].getHeight() - frames[0][2].getHeight();
    }

    /**
     * Starts in the second frame set at its first image, with no bonus and no warning.
     */
    public final void spawn(Alien alien){
        fixedX = alien.computeOffset(this) << 8;
        fixedY = alien.computeDistance(this) << 8;
        fixedX = fixedX + (-1000 + ResourceHelper.nextRandom(1000));
        state = 0;
        frameSet = 1;
        visible = true;
        bonusFrame = -1;
        countdown = -30 * 13;
    }

    /**
     * Reads one six-short record: X and Y in whole units, the frame set in the high byte of slot
     * 2, the frame state, the bonus and the countdown. It returns the next record's offset. For
     * set 0 the state in the record is ignored, because update derives that frame from Y.
     */
    public final int readFrame(short[] frameData, int offset){
        // -99 in the position slot marks a hidden frame
        if(frameData[offset] == -99){
           // The one-unit nudge makes update see a position change, so the area is redrawn without
           // the sprite.
           fixedX++;
           visible = false;
        }else{
           visible = true;
           fixedX = frameData[offset] << 8;
           fixedY = frameData[offset + 1] << 8;
        }
        frameSet = (frameData[offset + 2] >> 8) & 0xff;
        if(frameSet != 0){
           state = frameData[offset + 3];
        }
        bonusFrame = frameData[offset + 4];
        countdown = frameData[offset + 5];

        return offset + 6;
    } 

    public final boolean isInWarning(){
        if(countdown > -(30 * 13))
            return true;
        return false;
    }

    /**
     * A warning keeps the object visible even while the UFO is hidden, so the marker still
     * renders.
     */
    public final boolean isVisible(){
        if(visible || isInWarning())
            return true;
        return false;   
    }
    
    /**
     * Whole units; during a warning it reports a fixed 354 instead.
     */
    public final int getY(){
        if(isInWarning())
          return 354;
        return fixedY >> 8;
    }
}
