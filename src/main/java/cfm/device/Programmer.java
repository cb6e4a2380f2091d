package cfm.device;

import util.ErrorCode;

/**
 * Interface used for updating the devices.
 * 
 */
public interface Programmer {
	/**
	 * programs the device.
	 * 
	 * @return error occured or not.
	 */
	public ErrorCode program();

	public String getName();
}
