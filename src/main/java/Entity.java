/*
 * Contract for game objects that update, draw and report vertical position.
 */
import javax.microedition.lcdui.Graphics;

public interface Entity {

    public void update();
    public void render(Graphics g);
    public int getY();
    public boolean isVisible();
}
