package cfm.device;

import util.Unsigned;

/**
 * This is an implementation of the {@link Version}.  It only has a two byte representation.</p>
 */
public class AuxVersion extends AbstractVersion
{
	
        public AuxVersion (short version)
        {
        	super(version);
        }
	public AuxVersion (byte major, byte minor)
	{
		// Unsigned conversion keeps bytes of 0x80 and above from sign-extending into the major
		// byte.
		super ((short)((Unsigned.toInt(major)<<8)+Unsigned.toInt(minor)));
    }
	
	public AuxVersion (int major, int minor)
	{
		super((major&0xFF),(minor&0xFF));
    }
	
	@Override
	public String toString()
	{
		return major + "." + minor;
	}
}
