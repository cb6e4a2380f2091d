/*
 * Builds Version objects from a package file name or a byte array, choosing AuxVersion for two
 * parts and PlusVersion for three.
 */
package cfm.device;

import util.Unsigned;

public class Versions
{

	public static Version fromFileName(String name)
	{
		String[] fields = name.split("[_\\Q.\\E]");// remove dots and
		// underscores
		int length = fields.length;
		int[] pieces =
		{ 0, 0, 0 };// default to zero for any field not available
		// Example: "pkg_1_2_3.cfm" splits into [pkg,1,2,3,cfm], the first number is 1 at i=1, then
		// 2 and 3 bring k to 3, giving PlusVersion(1,2,3); "pkg_4_7.cfm" stops at "cfm" with k=2,
		// giving AuxVersion(4,7).
		int i = 0, k = 0;
		// GET FIRST FIELD
		while (i < length)
		{
			try
			{
				pieces[k] = Integer.parseInt(fields[i]);
				k++;
				break;
			}
			catch (NumberFormatException e)
			{
			}
			i++;
		}
		// Null when no field is numeric (i equals length) or when the first number is the last
		// field.
		if (i > length - 2)
		{
			return null;
		}

		i++;// SKIP TO SECOND FIELD
		// GET HIGHER ORDER FIELDS
		while (i < length)
		{
			try
			{
				pieces[k] = Integer.parseInt(fields[i]);
			}
			catch (NumberFormatException e)
			{
				break;
			}
			k++;
			if (k == 3)
			{
				break;
			}
			i++;
		}
		// k is 1 when the field right after the first number is not numeric.
		if (k == 1)
		{
			throw new IllegalArgumentException(
					"file name has no valid version number: " + name);
		}
		else if (k == 2)
		{
			return new AuxVersion(pieces[0], pieces[1]);
		}
		return new PlusVersion(pieces[0], pieces[1], pieces[2]);
	}

	public static Version fromArray(byte[] array)
	{
		int length = array.length;
		if (length < 2)
			throw new IllegalArgumentException(
					"array too small in Versions.fromArray().");
		if (length > 4)
			throw new IllegalArgumentException(
					"array too large in Versions.fromArray().");
		else if (length == 2)
			return new AuxVersion(array[0], array[1]);
		else if (length == 3)
			return new PlusVersion(array[0], array[1], Unsigned.toInt(array[2]));
		else
			// length == 4
			return new PlusVersion(Unsigned.toIntBE(array, 0, length));
	}

}
