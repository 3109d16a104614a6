import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Finds the devices that offer one service: a device inquiry, then a service search on each
 * device found, one at a time. Each service found becomes a DeviceInfo in results.
 */
public final class ServiceFinder implements DiscoveryListener {

	// a search still running after this long is stopped by poll
	private static final long TIME_LIMIT = 60000;

	/**
	 * Fetched anew by each search; stop fetches it itself when no search has run yet.
	 */
	private DiscoveryAgent agent;
	/**
	 * devices and deviceClasses grow in step, so the class at an index belongs to the device at
	 * the same index.
	 */
	private Vector devices = new Vector();
	private Vector deviceClasses = new Vector();
	/**
	 * Index of the next device to ask; every device before it has been asked or skipped.
	 */
	private int nextDevice;
	private DeviceClass currentClass;
	Vector results = new Vector();
	UUID uuid;
	// 1: no extra attributes, 2: also read the service name
	int searchType;
	// true while no service search is under way
	volatile boolean searchDone;
	/**
	 * True from reset until askNextDevice runs out of devices, or until stop finds nothing to
	 * cancel.
	 */
	volatile boolean searching;
	volatile boolean stopping;
	volatile boolean failed;
	/**
	 * Returned by searchServices; stop needs it to cancel the service search under way.
	 */
	int transactionId;
	long startTime;

	public ServiceFinder(SearchScreen screen) {
	}

	public final void reset() {
		results.removeAllElements();
		devices.removeAllElements();
		deviceClasses.removeAllElements();
		nextDevice = 0;
		currentClass = null;
		stopping = false;
		failed = false;
		searching = true;
	}

	/**
	 * Starts a device inquiry, general for inquiryType 1 and limited otherwise; the services are
	 * asked for once it completes.
	 */
	public final synchronized void search(int inquiryType, UUID uuid, int searchType) throws BluetoothStateException {
		this.uuid = uuid;
		this.searchType = searchType;
		// Set before the inquiry starts, so a stop during the inquiry cancels the inquiry rather
		// than a service search.
		searchDone = true;
		reset();
		agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		// getProgress and poll measure from here, so one time limit covers the inquiry and all
		// service searches together.
		startTime = System.currentTimeMillis();
		agent.startInquiry(inquiryType == 1 ? DiscoveryAgent.GIAC : DiscoveryAgent.LIAC, this);
	}

	public final synchronized void stop() {
		stopping = true;
		boolean cancelled = false;
		try {
			if (agent == null) {
				agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			}
			if (!searchDone) {
				cancelled = agent.cancelServiceSearch(transactionId);
			} else {
				cancelled = agent.cancelInquiry(this);
			}
		} catch (BluetoothStateException e) {
		}
		// nothing was running, so no callback will end the search
		if (!cancelled) {
			searching = false;
		}
	}

	public final int getProgress() {
		// For example, 15000 ms after the start gives 15000 * 100 / 60000 = 25; past 60 s it stays
		// at 100.
		long percent = (System.currentTimeMillis() - startTime) * 100 / TIME_LIMIT;
		return percent > 100 ? 100 : (int) percent;
	}

	public final void poll() {
		// stopping keeps poll from calling stop again while a cancel waits for its callback.
		if (searching && !stopping && System.currentTimeMillis() - startTime > TIME_LIMIT) {
			stop();
		}
	}

	public final DeviceInfo getDevice(int index) {
		return (DeviceInfo) results.elementAt(index);
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		devices.addElement(device);
		deviceClasses.addElement(deviceClass);
	}

	public final synchronized void inquiryCompleted(int discType) {
		if (discType == DiscoveryListener.INQUIRY_ERROR) {
			failed = true;
		}
		askNextDevice();
	}

	// asks the next device found for the service, or ends the search
	private void askNextDevice() {
		// A stop, or a failed inquiry or search, ends the search without asking the remaining
		// devices.
		while (!stopping && !failed && nextDevice < devices.size()) {
			currentClass = (DeviceClass) deviceClasses.elementAt(nextDevice);
			RemoteDevice device = (RemoteDevice) devices.elementAt(nextDevice++);
			// Only searchType 2 asks for attribute 256 as well; null asks for the default
			// attributes only.
			int[] attrs = searchType == 2 ? new int[] { 256 } : null;
			try {
				// Cleared before the call, so a stop made meanwhile cancels the service search.
				searchDone = false;
				transactionId = agent.searchServices(attrs, new UUID[] { uuid }, device, this);
				// The next device is asked from serviceSearchCompleted.
				return;
			} catch (BluetoothStateException e) {
				// A device that can't be searched is skipped, and the loop tries the next one.
				searchDone = true;
			}
		}
		searching = false;
	}

	public final void servicesDiscovered(int transID, ServiceRecord[] records) {
		for (int i = 0; i < records.length; i++) {
			DeviceInfo di = new DeviceInfo();
			// Searches run one at a time, so currentClass is the class of the device these records
			// came from.
			di.setDevice(records[i].getHostDevice(), currentClass);
			di.serviceRecord = records[i];
			di.href = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			di.resolveFriendlyName();
			results.addElement(di);
		}
	}

	public final synchronized void serviceSearchCompleted(int transID, int respCode) {
		// Set before askNextDevice, which clears it again if it starts another search.
		searchDone = true;
		if (respCode == DiscoveryListener.SERVICE_SEARCH_ERROR) {
			failed = true;
		}
		askNextDevice();
	}
}
