/*
 * PlusHC whose programming is handled by a NexStarPlusProgrammer built for this device.
 */
package cfm.device;

import cfm.portal.Link;
import cfm.portal.Portal;

public class NexStarPlusHC extends PlusHC
{
	public NexStarPlusHC (Link lnk, Portal<?> portal)
	{
		super (lnk, portal);
		programmer = new NexStarPlusProgrammer (this);
	}
}
