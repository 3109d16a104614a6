/**
 * Receives progress and completion events from a menu.
 */
public interface StatusListener {
    void onFinish();
    void onUpdate(Menu menu, int posX, int posY);
}
