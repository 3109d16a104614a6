/*
 * Base state for entities drawn on the versus screen at a fixed-point position. getX and getY drop
 * the 8 fractional bits, refresh hides the widget, and subclasses supply update and render, using
 * frames, state and lastState to decide what to redraw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget2 implements Entity {
    protected int lastFixedX;
    protected int lastFixedY;
    protected int fixedX;
    protected int fixedY;
    protected VersusScreen parent;
    protected int offsetY;
    protected boolean visible;
    protected int indent;
    protected int radius;
    protected int state;
    protected int lastState;
    protected Image[][] frames;
    protected int frameSet;
    protected int lastFrameSet;
    protected int cellSize = 16;
    
    public Widget2(VersusScreen parent) {
        this.parent = parent;
    }
    
    public final void refresh() {
        visible = false;
    }
    
    public int getY() {
        return fixedY >> 8;
    }
    
    public final int getX() {
        return fixedX >> 8;
    }
    
    public final int getIndent() {
        return indent;
    }
    
    public final int getRadius() {
        return radius;
    }
    
    public boolean isVisible() {
        return visible;
    }
    
    public abstract void render(Graphics g);
    
    public abstract void update();
}
