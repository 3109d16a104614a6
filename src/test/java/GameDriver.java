import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless in MicroEmulator, in this JVM, and drives it through HockeyCanvas's
 * own key handling; starts the opponent's stand-in from stubs/ in a child process.
 */
abstract class GameDriver {
    /**
     * Values that press maps to the canvas's leftSoftKey and rightSoftKey.
     */
    static final int LEFT_SOFT = -100, RIGHT_SOFT = -101;

    /**
     * Set by launch and shared by every test in a class.
     */
    static HockeyCanvas canvas;
    static Process host;
    static OutputStream hostConsole;
    /**
     * The port of BlueCove's emulator registry, picked by launch; startHost hands it to the host
     * process, so launch must run first.
     */
    static int port;

    interface Condition {
        boolean met() throws Exception;
    }

    /** Starts the MIDlet on the emulated radio whose registry the stand-in hosts on port. */
    static HockeyCanvas start() throws Exception {
        launch();
        // State 1 is the sound dialog, as the wait names it.
        waitFor("the sound dialog", () -> ((Integer) get(canvas, "state")) == 1);
        settle();
        return canvas;
    }

    static void launch() throws Exception {
        port = freePort();
        // Set before Headless.main, so the MIDlet's BlueCove finds the same registry the host
        // process uses.
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        // "system" loads the MIDlet with the system class loader, so its classes are the ones this
        // test code reads and casts to.
        Headless.main(new String[] {"--appclassloader", "system", "ExHockeyMidlet"});
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof ExHockeyMidlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof HockeyCanvas);
        canvas = (HockeyCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        // screen reads frameBuffer, so pixel comparisons must wait until the first frame exists.
        waitFor("the first drawing", () -> get(canvas, "frameBuffer") != null);
    }

    /** Waits until the screen stays the same for 800 ms, longer than the intro holds a frame. */
    static void settle() throws Exception {
        int[] last = screen();
        // Eight checks 100 ms apart make 800 ms without a changed pixel; any change starts the
        // count again.
        for (int still = 0; still < 8; ) {
            Thread.sleep(100);
            int[] now = screen();
            still = Arrays.equals(last, now) ? still + 1 : 0;
            last = now;
        }
    }

    /** Answers the sound dialog and waits for the search that follows to end in a message. */
    static void startToSearch(boolean soundOn) throws Exception {
        start();
        // The left soft key turns the sound on, and the right one leaves it off.
        press(soundOn ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the search", () -> canvas.activeScreen instanceof SearchScreen);
    }

    static void startHost() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The host process gets the tests' class path to find GameHostStandIn, and the registry
        // port that launch chose.
        host = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Dbluecove.emu.rmiRegistryPort=" + port, "GameHostStandIn").redirectErrorStream(true).start();
        hostConsole = host.getOutputStream();
        BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream()));
        String line;
        // Blocks until the host prints its ready line; if the host exits first, readLine returns
        // null and the loop ends anyway.
        while ((line = out.readLine()) != null && !line.contains("game host ready")) {
        }
        // Destroyed at JVM exit, so the host process doesn't outlive the test run.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> host.destroy()));
    }

    static void hostCommand(String command) throws Exception {
        // One command per line on the host's standard input, flushed at once.
        hostConsole.write((command + "\n").getBytes());
        hostConsole.flush();
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }

    /** A key press and release, as MicroEmulator hands them to the canvas: a soft key, a game action or a key code. */
    static void press(int key) {
        int code = key == LEFT_SOFT ? canvas.leftSoftKey : key == RIGHT_SOFT ? canvas.rightSoftKey
                : key >= Canvas.KEY_NUM0 ? key : canvas.getKeyCode(key);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void hold(int gameAction) {
        // No release follows, so the key stays down until release is called.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, 20, condition);
    }

    static void waitFor(String what, int seconds, Condition condition) throws Exception {
        // seconds is widened to long before the multiplication.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static Menu mainMenu() throws Exception {
        return (Menu) get(canvas, "mainMenu");
    }

    /** From a message that waits for a key, back to the main menu. */
    static void toMainMenu() throws Exception {
        press(LEFT_SOFT);
        waitFor("the main menu", () -> canvas.activeScreen == mainMenu());
    }

    /** Moves the shown menu's selection down to the item with this string id and selects it. */
    static void choose(int itemId) throws Exception {
        Menu menu = (Menu) canvas.activeScreen;
        int[] codes = (int[]) get(menu, "itemCodes");
        // selected is read again after each press because disabled items are skipped. After
        // codes.length presses the loop gives up, and FIRE selects whatever is highlighted.
        for (int i = 0; i < codes.length && codes[(Integer) get(menu, "selected")] != itemId; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /**
     * True when the screen holds text textId as showText draws it: drawing it again over the
     * screen changes no pixel.
     */
    static boolean shows(int textId, boolean withKey) throws Exception {
        int[] before = screen();
        // Draws onto the frame buffer, so a true result leaves the screen unchanged and a false
        // one leaves the text drawn over it.
        canvas.showTextId(textId, withKey);
        return Arrays.equals(before, screen());
    }

    static boolean shows(String text) throws Exception {
        int[] before = screen();
        canvas.showText(text, true);
        return Arrays.equals(before, screen());
    }

    static int[] screen() throws Exception {
        Image image = (Image) get(canvas, "frameBuffer");
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    static Object get(Object owner, String name) throws Exception {
        // Walks up the superclasses, because getDeclaredField sees only fields declared in the
        // class itself.
        for (Class type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // set and call, unlike get, look only in the owner's own class.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static Object call(Object owner, String name) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(owner);
    }
}
