/*
 * Programs the hand controller by installing every file in Packages/SS/ that passes
 * MasterTask.cfmFileFilter as one CollectionTask. getPackageFiles picks, for each required package
 * ID, one file whose name starts with that ID's dbName.
 */
package cfm.device;

import cfm.MasterTask;
import cfm.constant.PlusConstants;
import cfm.device.task.CollectionTask;

import java.io.File;
import java.util.ArrayList;

import util.ErrorCode;

public class StarSenseHcProgrammer extends AbstractProgrammer
{

	public String getName()
	{
		return "StarSense HC";
	}

	public StarSenseHcProgrammer(PlusDevice device)
	{
		super(device);
	}

	@Override
	public ErrorCode program()
	{
		File[] availableFiles;
		File dir = new File("Packages/SS/");
		// listFiles gives null if the directory is missing or unreadable, and CollectionTask turns
		// a null array into an empty one.
		availableFiles = dir.listFiles(MasterTask.cfmFileFilter);
		CollectionTask collectionTask = new CollectionTask(device,
				availableFiles);
		installCollection(collectionTask);
		return null;
	}

	private File[] getPackageFiles(PlusConstants.PackageID[] requiredIDs, File[] availableFiles)
	{
		File[] emptyHack =
		{ null };// cheat to force creation of typed array
		ArrayList<File> packageFiles = new ArrayList<File>();
		int length = availableFiles.length;
		for (PlusConstants.PackageID id : requiredIDs)
		{
			int i;
			// Scanning from the end means the last matching entry in availableFiles wins.
			for (i = length; i > 0; i--)
			{
				if (availableFiles[i - 1].getName().startsWith(id.dbName))
				{
					packageFiles.add(availableFiles[i - 1]);
					// -1 survives the break and marks a match, while an exhausted loop leaves i at
					// 0.
					i = -1;// marks the package as found
					break;
				}
			}
			if (i != -1)
			{
				String message = "Required package:" + id.dbName
						+ " was not found in availableFiles: " + "\n"
						+ availableFiles.toString();
				display.println(message);
				if (!MasterTask.getInstance().isWorkOffline())
				{
					throw new IllegalArgumentException(message);
				}
			}
		}
		if (packageFiles.isEmpty())
		{
			return null;
		}
		// The list is non-empty here, so toArray either fills the one-slot array exactly or
		// allocates a larger File[], leaving no null slot.
		return packageFiles.toArray(emptyHack);
	}
}
