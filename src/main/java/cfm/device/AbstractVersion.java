/*
 * Stores a version both as separate major, minor and build fields and as one packed int, and
 * orders versions by comparing the packed ints.
 */
package cfm.device;

/**
 * This is an abstract implementation of the {@link Version} interface with major, minor and build parts.</p>
 */
public abstract class AbstractVersion implements Version
{
	public final int version;
	public final int major;
	public final int minor;
	public final int build;
	
	AbstractVersion (int major, int minor, int build)
	{
		this.major = major;
		this.minor = minor;
		this.build = build;
		
		// Major takes bits 24 and up, minor bits 16 to 23 and build the low 16 bits; for 5, 24,
		// 4200 this gives 0x05181068.
		version = major<<24 | minor<<16 | build;
    }
	
	public AbstractVersion (int major, int minor)
	{
		this.major = major;
		this.minor = minor;
		this.build = 0;
		
		version = major<<24 | minor<<16;
    }
	
	AbstractVersion (int ver)
	{
		this.version = ver;
		this.major   = (ver>>24)&0xFF;
		this.minor   = (ver>>16)&0xFF;
		this.build   = ver & 0xFFFF;
    }

	AbstractVersion (short ver)
	{
		this.version = ver<<16;
		this.major   = (ver>>8)&0xFF;
		this.minor   =  ver&0xFF;
		this.build = 0;
    }

	@Override
	public boolean
		greaterThan (Version second)
	{
		if (second == null)
		{
			return true;
		}

		return (version > second.asInt());
	}
	
	@Override
	public int asInt()
	{
		return version;
	}
}
