/*
 * Checks the error screens shown at startup, each one in a child JVM so that the broken class path
 * or missing Bluetooth never reaches this JVM's MIDlet. probe starts the child on this same class.
 * The child's main launches the MIDlet, waits out the intro, compares pixels through shows and
 * prints one RESULT line, which probe returns. copyOfClasses gives a test a scratch copy of
 * target/classes that it may damage, and classPath adds the rest of the class path without
 * target/classes.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 16: each error screen, in a child JVM whose class path lacks a resource, holds another
 * /connectUrl.txt or lacks Bluetooth. The child runs main below and prints what it saw.
 */
public class ErrorsTest extends GameDriver {

    @Test
    public void aMissingImageShowsTheLoadErrorText() throws Exception {
        File classes = copyOfClasses();
        // The image is deleted from the copy only, so target/classes stays whole for the other
        // tests.
        new File(classes, "marcador_176.png").delete();
        assertEquals("SHOWN", probe(classes + File.pathSeparator + classPath(false), "COULDN'T LOAD: /MARCADOR_176.PNG"));
    }

    @Test
    public void anAddressNotStartingWithADigitIsRefused() throws Exception {
        File classes = copyOfClasses();
        FileOutputStream out = new FileOutputStream(new File(classes, "connectUrl.txt"));
        // The part after the bar begins with a letter.
        out.write("ZARGO|XA7D000042".getBytes());
        out.close();
        assertEquals("SHOWN", probe(classes + File.pathSeparator + classPath(false), "INVALID CONNECTION ADDRESS"));
    }

    @Test
    public void noBluetoothAtAFirstRunShows179AndAKeyEndsTheMidlet() throws Exception {
        // The child gets the real classes but no BlueCove entries. The leading # tells report to
        // look up text 179 by id and then press a key.
        assertEquals("SHOWN ENDED", probe(new File("target/classes") + File.pathSeparator + classPath(true), "#179"));
    }

    // the test class path without target/classes, and without BlueCove if asked
    static String classPath(boolean withoutBluetooth) {
        StringBuffer path = new StringBuffer();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // test-classes also ends in "classes" and has to stay, because it holds this class and
            // GameDriver for the child.
            boolean mainClasses = entry.endsWith("classes") && !entry.endsWith("test-classes");
            if (!mainClasses && !(withoutBluetooth && entry.contains("bluecove"))) {
                path.append(entry).append(File.pathSeparator);
            }
        }
        return path.toString();
    }

    static File copyOfClasses() throws Exception {
        File from = new File("target/classes");
        File to = Files.createTempDirectory("classes").toFile();
        for (File file : from.listFiles()) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    static String probe(String classPath, String text) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The expected text is the child's only argument. Headless mode keeps AWT from opening a
        // window.
        Process child = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", classPath, "ErrorsTest", text).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
        String line, result = null;
        // All output is read before waitFor, so the child never blocks on a full pipe. A later
        // RESULT line replaces an earlier one, and null comes back if the child printed none.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("RESULT ")) {
                result = line.substring(7);
            }
        }
        child.waitFor();
        return result;
    }

    /** In the child: launches the MIDlet, waits for its screen and prints whether it shows text. */
    public static void main(String[] args) throws Exception {
        try {
            report(args[0]);
        } finally {
            // Exiting in finally ends the child even when report throws or emulator threads stay
            // alive, which lets probe's read reach end of stream.
            System.exit(0);
        }
    }

    static void report(String expected) throws Exception {
        // launch and not start, because start would also wait for the sound dialog's state.
        launch();
        // past the 2.4 s intro
        Thread.sleep(3000);
        // The pixel comparison in shows needs the error fully drawn.
        settle();
        boolean byId = expected.startsWith("#");
        String text = byId ? ResourceHelper.getString(Integer.parseInt(expected.substring(1))) : expected;
        String seen = shows(text) ? "SHOWN" : "NOT SHOWN";
        if (byId) {
            // Taken before the key, which may end the MIDlet.
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // the release goes nowhere once the MIDlet has ended
            canvas.keyPressed(canvas.leftSoftKey);
            // A context of null after the key means the MIDlet was destroyed.
            seen += MIDletBridge.getMIDletContext(midlet) == null ? " ENDED" : " RUNNING";
        }
        System.out.println("RESULT " + seen);
    }
}
