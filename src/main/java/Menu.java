/*
 * Shows a centred, bordered list of strings over the listener's background and reports choices to
 * a StatusListener. Items come from string ids, which also record a code, or from plain strings. A
 * leading ':' disables an item, so UP/DOWN skip it and it is drawn under a checkerboard. onShow
 * measures the box with computeSize before activate draws it, and drawMenu reuses that cached
 * size. FIRE passes the selected index and its code to onSelect, and the right soft key returns to
 * parent.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Menu extends Widget {

    private String title;
    private int headerId;
    private Vector items;
    private int selected = 0;
    private int menuWidth;
    private int menuHeight = 0;
    /**
     * -1 turns marking off; any other value reserves a 12-pixel marker column, and FIRE moves the
     * mark to the selection.
     */
    int markedIndex;
    private StatusListener listener;
    /**
     * Codes by item position. Only addItem(int) writes them, so string items report 0, and more
     * than 20 id items overruns the array.
     */
    private int[] itemCodes = new int[20];

    public Menu(HockeyCanvas canvas, StatusListener listener, int titleId, int headerId) {
        super(canvas);
        this.listener = listener;
        this.headerId = headerId;
        this.title = ResourceHelper.getString(titleId);
        this.markedIndex = -1;
        this.items = new Vector();
    }

    protected final void onShow() {
        this.computeSize();
        this.activate(this);
    }

    public final void addItem(int code) {
        this.itemCodes[this.items.size()] = code;
        this.items.addElement(ResourceHelper.getString(code));
    }

    public final void addItem(String item) {
        this.items.addElement(item);
    }

    public final void clearItems() {
        this.items.removeAllElements();
        // menuHeight is not reset, so the old size stays until onShow runs computeSize again.
        this.itemCodes = new int[20];
    }

    protected final void activate(Widget caller) {
        // Puts a selection left past the end of a shorter item list back at 0.
        if (this.selected >= this.items.size()) {
            this.selected = 0;
        }

        this.canvas.activeScreen = this;
        this.listener.drawBackground();
        if (this.headerId != -1) {
            this.canvas.drawLabel(this.headerId, 1, -586600376);
        }

        this.drawMenu();
    }

    public final void onKey(int keyCode, int action) {
        // Goes back through parent.activate; without a parent the key does nothing.
        if (keyCode == canvas.rightSoftKey) {
            if (parent != null) {
                parent.activate(this);
            }
        } else if (action == Canvas.DOWN || action == Canvas.UP) {
            // items starting with ':' are disabled and get skipped
            switch (action) {
                case Canvas.UP:
                    String selectedItem;
                    // Wraps at both ends. The list must hold at least one enabled item, or the
                    // search never ends; an empty list throws here.
                    do {
                        --this.selected;
                        if (this.selected < 0) {
                            this.selected = this.items.size() - 1;
                        }
                        selectedItem = (String) this.items.elementAt(this.selected);
                    } while (selectedItem.startsWith(":"));
                    break;
                case Canvas.DOWN:
                    do {
                        ++this.selected;
                        if (this.selected >= this.items.size()) {
                            this.selected = 0;
                        }
                        selectedItem = (String) this.items.elementAt(this.selected);
                    } while (selectedItem.startsWith(":"));
            }
            this.drawMenu();

        } else {
            // FIRE redraws only when marking is on, then hands the listener this menu, the index
            // and that item's code.
            if (action == Canvas.FIRE) {
                if (this.markedIndex != -1) {
                    this.markedIndex = this.selected;
                    this.drawMenu();
                }

                this.listener.onSelect(this, this.selected, this.itemCodes[this.selected]);
            }

        }
    }

    /**
     * Width starts at half the canvas and grows to the widest wrapped item or title. It then adds
     * a margin of 2*topMargin+4, plus 12 for a marker column. Height starts at 12 and adds each
     * item's height plus 2 and the title's height plus scaleHeight(8); two 14-pixel items and no
     * title give 12+16+16 = 44.
     */
    private void computeSize() {
        int maxWidth = this.canvas.getWidth() / 2;
        this.menuHeight = 12;
        int margin = (this.canvas.topMargin << 1) + 4;

        String menuItem;
        for (int index = 0; index < this.items.size(); ++index) {
            menuItem = (String) this.items.elementAt(index);
            if (menuItem.startsWith(":")) {
                menuItem = menuItem.substring(1);
            }

            WrappedText text = this.canvas.getTitleFont().layout(menuItem);
            text.wrap(this.canvas.getWidth() - margin, this.canvas.getWidth() - margin, -2, 4);
            int lineWidth = text.maxLineWidth;
            if (lineWidth > maxWidth) {
                maxWidth = lineWidth;
            }

            this.menuHeight += text.totalHeight + 2;
        }

        if (this.markedIndex != -1) {
            maxWidth += 12;
        }

        if (this.title != null) {
            menuItem = this.title;
            WrappedText titleText = this.canvas.getTitleFont().layout(menuItem);
            titleText.wrap(this.canvas.getWidth() - margin, this.canvas.getWidth() - margin, 0, 1);
            int titleWidth = titleText.maxLineWidth;
            if (titleWidth > maxWidth) {
                maxWidth = titleWidth;
            }

            this.menuHeight += titleText.totalHeight + HockeyCanvas.scaleHeight(8);
        }

        this.menuWidth = maxWidth + margin;
    }

    /**
     * A white fill with a second fill inset 2 pixels leaves a white border around the box.
     */
    private void drawMenu() {
        if (this.menuHeight == 0) {
            this.computeSize();
        }

        Graphics g = this.canvas.graphics;
        int top = (this.canvas.getHeight() - this.menuHeight) / 2;
        int left = (this.canvas.getWidth() - this.menuWidth) / 2;
        g.setColor(16777215);
        g.fillRect(left, top, this.menuWidth, this.menuHeight);
        g.setColor(-586600376);
        g.fillRect(left + 2, top + 2, this.menuWidth - 4, this.menuHeight - 4);
        int textWidth = this.menuWidth - (this.canvas.topMargin << 1) - 4;
        int y = top + 6;
        WrappedText text;
        if (this.title != null) {
            text = this.canvas.getTitleFont().layout(this.title);
            text.wrap(textWidth, textWidth, 0, 1);
            text.draw(left + this.menuWidth / 2, y, g);
            y += text.totalHeight + HockeyCanvas.scaleHeight(8);
        }

        String item = null;
        int itemX = left + this.canvas.topMargin + 2;
        if (this.markedIndex != -1) {
            itemX += 12;
        }

        boolean enabled = true;

        for (int index = 0; index < this.items.size(); ++index) {
            item = (String) this.items.elementAt(index);
            if (item.startsWith(":")) {
                enabled = false;
                item = item.substring(1);
            }

            text = this.canvas.getTitleFont().layout(item);
            text.wrap(textWidth, textWidth, -2, 4);
            // The highlight bar spans the box width, less 4 pixels on each side.
            if (index == this.selected) {
                g.setColor(16752425);
                g.fillRect(left + 4, y, this.menuWidth - 8, text.totalHeight);
            }

            // The marker is a 4x4 square 8 pixels left of the text, vertically centred on it.
            if (index == this.markedIndex) {
                g.setColor(3383477);
                g.fillRect(itemX - 8, y + text.totalHeight / 2 - 2, 4, 4);
            }

            text.draw(itemX, y, g);
            // enabled is reset after each disabled item, so the checkerboard covers only that
            // item's text.
            if (!enabled) {
                enabled = true;
                ResourceHelper.drawCheckerboard(g, itemX, y, text.maxLineWidth, text.totalHeight);
            }

            y += text.totalHeight + 2;
        }

        this.canvas.flushScreen();
    }
}
