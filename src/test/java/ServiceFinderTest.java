/*
 * Tests ServiceFinder on BlueCove's in-process emulator. offerTheGame starts a second emulated
 * device on its own thread, which opens GameHostStandIn.SERVICE_URL and waits for a client. Each
 * test searches from this thread's device and polls searching until the finder reports an end. The
 * cases are a match, a service nobody offers, and a stop during the inquiry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/** ServiceFinder on BlueCove's emulator: this thread's device searches, another offers the game. */
public class ServiceFinderTest {
    /**
     * false makes this the full 128-bit form of the UUID.
     */
    static final UUID GAME = new UUID("9E809D40A48B11DBB37A0800200C9A66", false);
    static String hostAddress;

    @BeforeClass
    public static void offerTheGame() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        // Each thread then has its own emulated device, so the server thread below gets an address
        // apart from the searching one.
        EmulatorTestsHelper.useThreadLocalEmulator();
        final Object ready = new Object();
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open(GameHostStandIn.SERVICE_URL);
                    // The address is published only after the notifier is open, so the service is
                    // registered before any test searches. The loop around wait covers a notify
                    // that comes before the wait.
                    synchronized (ready) {
                        hostAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
                        ready.notify();
                    }
                    // Blocks this thread from here on, which keeps the service on offer.
                    notifier.acceptAndOpen();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        synchronized (ready) {
            while (hostAddress == null) {
                ready.wait();
            }
        }
    }

    static ServiceFinder finish(ServiceFinder finder) throws Exception {
        // At most 400 × 50 ms, that is 20 seconds, for the finder's callbacks to clear searching.
        for (int i = 0; i < 400 && finder.searching; i++) {
            Thread.sleep(50);
        }
        assertFalse("the search ended", finder.searching);
        return finder;
    }

    @Test
    public void aDeviceOfferingTheGameIsFoundWithItsConnectionUrl() throws Exception {
        ServiceFinder finder = new ServiceFinder(null);
        // searchType 2 also asks each device for attribute 256.
        finder.search(1, GAME, 2);
        finish(finder);
        assertFalse(finder.failed);
        assertEquals(1, finder.results.size());
        DeviceInfo found = finder.getDevice(0);
        assertEquals(hostAddress, found.playerKey);
        // An L2CAP URL for the host's address. The text after the colon is not checked.
        assertTrue(found.href, found.href.startsWith("btl2cap://" + hostAddress + ":"));
        assertTrue(found.playerName.length() > 0);
    }

    @Test
    public void aDeviceWithoutTheGameGivesNoResult() throws Exception {
        ServiceFinder finder = new ServiceFinder(null);
        // A short UUID that the host does not offer: the one device is still asked, returns no
        // records, and searching ends.
        finder.search(1, new UUID(0x1105L), 1);
        finish(finder);
        assertFalse(finder.failed);
        assertEquals(0, finder.results.size());
    }

    @Test
    public void stopEndsARunningSearch() throws Exception {
        ServiceFinder finder = new ServiceFinder(null);
        finder.search(1, GAME, 2);
        assertTrue(finder.searching);
        // No service search has begun yet, so stop cancels the inquiry. Its completion then finds
        // stopping set and ends the search; if nothing was running, stop ends it itself.
        finder.stop();
        assertTrue(finder.stopping);
        finish(finder);
        assertEquals(0, finder.results.size());
    }
}
