/*
 * Presents a Plus hand control as both a device and a link, so traffic for devices behind it can
 * go through it. Listener, message, send, task, lock and release calls pass straight to the
 * underlying link. Portal lists, open, close, seeking, termination and connection status go to a
 * PassThroughLink built around that link, the portal and this object. A second acquire while the
 * underlying link is connected is ignored.
 */
package cfm.device;

import cfm.device.task.DeviceTask;
import cfm.device.task.SeekPassThroughTask;
import cfm.message.Message;
import cfm.portal.DataListener;
import cfm.portal.Link;
import cfm.portal.MessageListener;
import cfm.portal.PassThroughLink;
import cfm.portal.Portal;
import cfm.portal.SerialLink;
import cfm.viewer.TextViewer;

import java.util.List;

import util.ErrorCode;

public class  PlusHC extends PlusDevice implements Link {
	private PassThroughLink passThroughLink;

	PlusHC(Link link, Portal<?> portal) {
		super(link, portal);
		// Built after super() so the link and portal it wraps are already set.
		passThroughLink = new PassThroughLink(link, portal, this);
	}

	public void addDataListener(DataListener listener) {
		link.addDataListener(listener);
	}

	public void addMessageListener(MessageListener listener) {
		link.addMessageListener(listener);
	}

	public DeviceTask buildDeviceList() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void buildPortalList() {
		this.passThroughLink.buildPortalList();
	}

	public Portal<?> getActivePortal() {
		return passThroughLink.getActivePortal();
	}

	public Message getMessage() {
		return link.getMessage();
	}

	public List<Portal<?>> getPortals() {
		return passThroughLink.getPortals();
	}

	public Type getType() {
		return Type.PTE_SERIAL;
	}

	public boolean isConnected() {
		// Reports the pass-through link's state, not the underlying link's, which acquireLink
		// checks instead.
		return passThroughLink.isConnected();
	}

	public void removeDataListener(DataListener listener) {
		link.removeDataListener(listener);
	}

	public void removeMessageListener(MessageListener listener) {
		link.removeMessageListener(listener);
	}

	public int sendData(byte[] buffer, int offset, int length) {
		return link.sendData(buffer, offset, length);
	}

	public int sendData(byte[] data) {
		return link.sendData(data);
	}

	public int sendMessage(Message message) {
		return link.sendMessage(message);
	}

	public void execute(DeviceTask task) {
		link.execute(task);
	}

	public List<Runnable> cancelAll() {
		return link.cancelAll();
	}

	public void terminate() {
		passThroughLink.terminate();
	}

	public void setMessage(Message message) {
		link.setMessage(message);
	}

	public void setViewer(TextViewer view) {
		link.setViewer(view);
	}

	public void setAcquireLock(boolean newSetting) {
		link.setAcquireLock(newSetting);
	}

	public byte getResetCode() {
		// Fixed value, not read from the device.
		return -125;
	}

	//need special handling for this method.
	public ErrorCode acquireLink(Portal<?> portal) {
		// Only the argument's nullness is checked; the underlying link is opened with this
		// device's own portal field.
		if(portal == null){
			return new ErrorCode("portal is null");
		} else if (link.isConnected()) {
			// Returns null, the no-error result, so a caller sees a repeated acquire as success.
			display.println("Warning:: underlying link of PTE acquired twice.  second one ignored.");
			return null;
		} else
			return link.acquireLink(this.portal);
	}

	public ErrorCode releaseLink() {
		return link.releaseLink();
	}

	public void open(Portal<?> portal) {
		passThroughLink.open(portal);
	}

	public void close() {
		passThroughLink.close();
	}

	public Device seekDevice(Portal<?> p) {
		return passThroughLink.seekDevice(p);
	}

	public ErrorCode getSeekError() {
		return passThroughLink.getSeekError();
	}

	public DeviceTask getSeekAuxDeviceTask(List<Device> deviceList) {
		// Creates a fresh task on each call; running it is left to the caller.
		return new SeekPassThroughTask(this, deviceList);
	}

	public long[] getReceiveTimes() {
		// Works only when the underlying link is a SerialLink; any other link makes the cast throw
		// ClassCastException.
		return ((SerialLink)link).getReceiveTimes();
	}

	public int getReceiveIndex() {
		return ((SerialLink)link).getReceiveIndex();
	}

} //end of class
