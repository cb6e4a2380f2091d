/*
 * A PlusHC that installs a StarSenseHcProgrammer as its programmer and names itself after its
 * link.
 */
package cfm.device;

import cfm.portal.Link;
import cfm.portal.Portal;

public class StarSenseHc extends PlusHC
{
	public StarSenseHc(Link lnk, Portal<?> portal)
	{
		super(lnk, portal);
		programmer = new StarSenseHcProgrammer(this);
	}

	public String toString()
	{
		return "StarSense HC on " + link.toString();
	}
}
