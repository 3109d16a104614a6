/*
 * Base class for screens on a HockeyCanvas: show records the parent, makes this the active screen
 * and calls the onShow hook, while subclasses supply activate and onKey. showMessage draws a
 * centred message box and stores the progress bar rectangle in left, top, width and height.
 * drawProgress fills that rectangle, so showMessage must run first.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    protected HockeyCanvas canvas;
    private int left;
    private int top;
    private int width;
    private int height;
    protected Widget parent;
    protected Widget next;
    protected volatile Thread thread = null;
    protected volatile boolean active;

    public Widget(HockeyCanvas canvas) {
        this.canvas = canvas;
    }

    public final void show(Widget parent) {
        this.parent = parent;
        this.canvas.activeScreen = this;
        this.onShow();
    }

    protected void onShow() {
    }

    protected abstract void activate(Widget caller);

    protected void onReturn(Widget caller) {
    }

    public abstract void onKey(int keyCode, int action);

    protected void onKeyReleased(int action) {
    }

    public void onHide() {
    }

    public void onResume() {
    }

    public final HockeyCanvas getCanvas() {
        return this.canvas;
    }

    protected final void showMessage(String message, boolean withProgress) {
        Graphics g = this.canvas.graphics;
        this.canvas.drawBackground();
        WrappedText text = this.canvas.getTitleFont().layout(message);
        // The box is 90% of the target width; the bar height is scaleHeight(17), and the box adds
        // 15 pixels of padding around text and bar.
        int boxWidth = this.canvas.getTargetWidth() * 9 / 10;
        text.wrap(boxWidth - 4, boxWidth - 4, 0, 1);
        this.height = HockeyCanvas.scaleHeight(17);
        int boxHeight = text.totalHeight + 15 + this.height;
        int x = (this.canvas.getWidth() - boxWidth) / 2;
        int y = (this.canvas.getHeight() - boxHeight) / 2;
        g.setColor(16777215);
        g.fillRect(x, y, boxWidth, boxHeight);
        g.setColor(-586600376);
        g.fillRect(x + 2, y + 2, boxWidth - 4, boxHeight - 4);
        text.draw(x + boxWidth / 2, y + 5, g);
        // progress bar area below the message text
        this.left = x + 5;
        this.top = y + text.totalHeight + 10;
        this.width = boxWidth - 10;
        if (withProgress) {
            this.drawProgress(0);
            this.canvas.drawLabel(158, 1, -586600376);
        }

        this.canvas.flushScreen();
    }

    /**
     * Clears the bar, fills percent of its width (width 200 at 37 gives 74 pixels) and outlines it
     * in white; 0 or less draws only the outline.
     */
    public final void drawProgress(int percent) {
        Graphics g = this.canvas.graphics;
        g.setColor(-586600376);
        g.fillRect(this.left, this.top, this.width, this.height);
        if (percent > 0) {
            g.setColor(16752425);
            g.fillRect(this.left, this.top, this.width * percent / 100, this.height);
        }

        g.setColor(16777215);
        g.drawRect(this.left, this.top, this.width - 1, this.height - 1);
    }

    public final void setNext(Widget next) {
        this.next = next;
    }

    /**
     * Clears the volatile thread field, so other threads reading it see null.
     */
    public final void releaseResources() {
        this.thread = null;
    }
}
