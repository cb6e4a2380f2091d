/*
 * Plus hand control whose constructor installs a SkyProdigyProgrammer as its programmer.
 */
package cfm.device;

import cfm.portal.Link;
import cfm.portal.Portal;

public class SkyProdigyHC extends PlusHC {

	public SkyProdigyHC(Link link, Portal<?> portal) {
		super(link, portal);
		programmer = new SkyProdigyProgrammer(this);
	}

}
