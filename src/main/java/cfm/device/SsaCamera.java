package cfm.device;

import cfm.device.task.CollectionTask;
import cfm.device.task.DeviceTask;
import cfm.portal.Link;
import cfm.portal.Portal;

import java.io.File;

/**
 * SsaCamera device.
 * From the CFM point, we consider this device just like any other devices
 * so that the CFM user can share/transfer the same user interface to connect
 * this device, similar to the other devices.
 * None of the device operations are supported.
 *
 */
public class SsaCamera extends AbstractDevice{

	/**
	 * Only the constructor and its programmer work; every device operation below throws
	 * UnsupportedOperationException, so callers must not use them on this device.
	 */
	public SsaCamera(Link l, Portal<?> p){
		super(l,p);
		programmer = new SsaCameraProgrammer(this);
	}	

	@Override
	public void release() {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public boolean executeCode(int address, byte bootStatus) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public DeviceTask loadPackage(File packageFile) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public Boolean startCollectionTask(CollectionTask collectionTask) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public byte[] read(int startAddress, int bytesToRead) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public byte[] readAppInfo() {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public byte[] readCore(int startAddress, int length) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public void reset(byte value) {
		throw new UnsupportedOperationException("Not supported");
	}

	@Override
	public void setProgrammer(Programmer programmer) {
		throw new UnsupportedOperationException("Not supported");
	}

}
