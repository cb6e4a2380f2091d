package cfm.device.task;

import cfm.device.Device;
import cfm.portal.Link;
import cfm.portal.Portal;

import java.util.List;

import util.ErrorCode;

/**
 * Seeks a device on each portal of a link and adds those found to the device list.
 */
public class SeekSerialTask extends DeviceTask<ErrorCode, Integer> {

	final List<Device> deviceList;
	boolean deviceFound = false;

	public SeekSerialTask(Link link, List<Device> deviceList) {
		super();
		this.link = link;
		this.deviceList = deviceList;
	}

	@Override
	protected ErrorCode doInBackground() throws Exception {
		workerThread = Thread.currentThread();
		// The portal list is rebuilt first; SerialLink releases the link while doing so.
		link.buildPortalList();
		for (Portal<?> portal : link.getPortals()) {
			// Checked before each portal, so a seek already under way runs to its end.
			if (isCancelled() || Thread.currentThread().isInterrupted())
				break;
			display.println("seeking a device on " + portal);
			// the link is acquired here, on each portal, before it is searched
			ErrorCode acquireError = link.acquireLink(portal);
			// A portal that could not be acquired is not searched. Its acquire error is reported
			// instead.
			Device device = (acquireError == null) ? link.seekDevice(portal) : null;
			if (device != null) {
				deviceList.add(device);
				deviceFound = true;
				display.println("found " + device);
			} else {
				display.println("no device on " + portal + ": "
						+ (acquireError != null ? acquireError : link.getSeekError()));
			}
		}
		// Released once, after all portals, including after a cancel. In SerialLink, acquiring the
		// next portal closes the one before.
		optionalRelease();
		if (!deviceFound)
			display.println("The search found no device on " + link);
		// Always null. Found devices reach the caller through deviceList.
		return null;
	}

	/**
	 * Releases the link searched.
	 */
	void optionalRelease() {
		link.releaseLink();
	}
}
