/*
 * Contract for a version that compares, prints and packs into an int.
 */
package cfm.device;

public interface Version
{
	public boolean greaterThan(Version other);

	public String toString();

	public int asInt();

}
