/*
 * Draws one of five column images at a fixed position on the versus screen, chosen and shown by
 * state the Bluetooth link hands to readState. update marks the area dirty when the frame changes,
 * and render draws that frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColumnWidget extends Widget2 {

	public ColumnWidget(VersusScreen parent, int fixedX) {
		super(parent);
		this.fixedX = fixedX;
        // Fixed point with 8 fractional bits: 359 << 7 = 45952, and getY() gives 45952 >> 8 = 179.
        fixedY = 359 << 7;
		frames = new Image[2][];
        frames[0] = new Image[5];
        for (int i = 0; i < frames[0].length; i++) {
            frames[0][i] = ResourceHelper.getImage(new StringBuffer("column_").append(i + 1).toString());
        }
        cellSize = 16;
        offsetY = (frames[0][0].getHeight() * 14) / 21;
        indent = (cellSize * 5) / 16;
        // Rounds 5/16 of the cell size; with 16 it is 80 / 16 = 5, remainder 0, so indent stays 5.
        if ((cellSize * 5) % 16 >= 8) {
            indent++;
        }
        radius = cellSize >> 1;
        // With cellSize 16 this ends at 8 + 1 = 9.
        if (cellSize % 2 >= 0) {
            radius++;
        }
        visible = false;	
	}
	
    public final void reset() {
        state = -1;
        lastState = -1;
        visible = false;
    }
    
    public final void update() {
        // The high byte of state is the frame, so a change in the low byte alone queues no redraw.
        if (lastState >> 8 != state >> 8) {
            parent.computePuckScreen(fixedX, fixedY);
            int width = frames[0][0].getWidth() + 1;
            parent.addDirtyRect(parent.puckScreenX - (width >> 1), parent.puckScreenY - offsetY, width, frames[0][0].getHeight() + 1);
            lastState = state;
        }
    }
    
    public final void render(Graphics graphics) {
        if (!visible) {
            return;
        }
        int frame = state >> 8;
        // After reset the state is -1 and -1 >> 8 is -1, so nothing is drawn until a valid state
        // arrives.
        if (frame < 0 || frame >= frames[0].length) {
            return;
        }
        parent.computePuckScreen(fixedX, fixedY);
        graphics.drawImage(frames[0][frame], parent.puckScreenX, parent.puckScreenY - offsetY, Graphics.HCENTER | Graphics.TOP);
	}
    
    public final int readState(short[] sArr, int i) {
        // Takes two shorts, a visibility flag where 1 means shown and the state, and returns the
        // index after them.
        visible = sArr[i] == 1;
        state = sArr[i + 1];
        return i + 2;
    }

}
