/*
 * Aux bus device programmed from Packages/Evolution/ using files that carry the Evolution prefix.
 */
package cfm.device;

import cfm.portal.Link;
import cfm.portal.Portal;

public class Evolution extends AuxBusDevice
{
	public Evolution (Link lnk, Portal<?> portal)
	{
	    super (lnk, portal);
		programmer = new AuxBusProgrammer(this, "Packages/Evolution/","Evolution");
	}
}
