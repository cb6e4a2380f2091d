package cfm.device;

import cfm.portal.Link;
import cfm.portal.Portal;

/**
 * Auxiliary bus device programmed from the AdvancedVX package directory.
 */
public class AdvancedVX extends AuxBusDevice
{
	public AdvancedVX(Link lnk, Portal<?> portal)
	{
	    super(lnk, portal);
		// No trailing slash is needed, since the directory is opened with new File().
		programmer = new AuxBusProgrammer(this, "Packages/AdvancedVX","AdvancedVX");
	}
}
