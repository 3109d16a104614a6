/**
 * Callbacks for drawing a background and for handling a chosen menu item.
 */
public interface StatusListener {
    void drawBackground();
    void onSelect(Menu menu, int index, int itemCode);
}
