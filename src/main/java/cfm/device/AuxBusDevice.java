package cfm.device;

import cfm.portal.Link;
import cfm.portal.Portal;

/**
 * Auxiliary bus devices are processed in a very similar way to PlusDevices so we reuse a
 * lot of code there.
 */
public class AuxBusDevice extends PlusDevice
{
	public AuxBusDevice (Link lnk, Portal<?> portal)
	{
		super (lnk, portal);
	}

	@Override
	public boolean requiresSmallPackets()
	{
		// Auxiliary bus transfers use small packets.
		return true;
	}

		@Override
		public void reset (byte timeout)
		{
		    
		}
}
