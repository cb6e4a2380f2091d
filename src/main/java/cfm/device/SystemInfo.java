/*
 * Unpacks an int: bits 0–7 are platform, 8–15 model and 24–31 variant; bits 16–23 are dropped and
 * reserved stays 0.
 */
package cfm.device;

public class SystemInfo
{
	int sysInfo;
	public int platform;
	public int model;
	public int reserved;
	public int variant;

	public SystemInfo(int sysInfo)
	{
		this.sysInfo = sysInfo;

		this.platform = (sysInfo >> 0) & 0xFF;
		this.model = (sysInfo >> 8) & 0xFF;
		this.reserved = 0;
		this.variant = (sysInfo >> 24) & 0xFF;
	}
}
