/*
 * Exposes RemoteDevice's protected constructor to build a device from an address string.
 */
import javax.bluetooth.RemoteDevice;

public final class BtDevice extends RemoteDevice {
    public BtDevice(String address) {
        super(address);
    }
}
