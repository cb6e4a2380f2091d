/*
 * Programs an aux bus device from files in a named directory. It picks the application package and
 * an optional boot package by name and proceeds only if the application version is newer than the
 * device's. It then passes the files to installCollection. program returns null on every path;
 * results are reported through the display and the device status.
 */
package cfm.device;

import cfm.MasterTask;
import cfm.device.task.AuxBusCollectionTask;
import cfm.device.task.CollectionTask;

import java.io.File;

import util.ErrorCode;

class AuxBusProgrammer extends AbstractProgrammer
{

	private final String directoryName;
	private final String deviceName;

	/**
	 * Implements the device programming for Auxiliary devices.
	 * 
	 * @param device
	 * @param directoryName
	 * @param deviceName
	 */
	public AuxBusProgrammer(PlusDevice device, String directoryName, String deviceName)
	{
		super(device);
		this.directoryName = directoryName;
		this.deviceName = deviceName;
	}

	@Override
	public ErrorCode program()
	{
		File directory = new File(directoryName);
		display.println(deviceName + " programmer starts");
		File[] files = directory.listFiles(MasterTask.cfmFileFilter);
		File appFile = findPackageFromFiles("APP",files);
		if (appFile == null)
		{
			display.println("no application file.  " + deviceName +" programmer aborts without update"); 
		 	return null;
		}
		// Equal versions count as not newer, so reflashing the same application is skipped and the
		// device is marked UP_TO_DATE.
		if (!PlusVersion.fromFileName(appFile.getName()).greaterThan(((AbstractDevice)device).appVersion))
		{
			display.println("application file is not newer than device firmwaredevice. " + deviceName +" programmer aborts without update");
		 	((AbstractDevice)device).setStatus(Device.Status.UP_TO_DATE);
		 	return null;
		}
		int fileCount = 1;
		File bootFile = findPackageFromFiles("BOOT", files);
		if (bootFile != null)
		{
			fileCount = 2;
		}
		// The array holds the boot file first when one is present and the application last, so it
		// is either [boot, app] or [app].
		final File[] collectionFiles = new File[fileCount];
		if (bootFile != null)
		{
			collectionFiles[0] = bootFile;
		}
		collectionFiles[fileCount - 1] = appFile;
		final CollectionTask collectionTask = new AuxBusCollectionTask(device, collectionFiles);
                installCollection (collectionTask);
		display.println( deviceName +" programmer has submitted tasks for execution: " + collectionFiles.length);			
		return null;
	}

	@Override
	public String getName()
	{
		return deviceName;
	}

	File findPackageFromFiles(String packageIdentifier, File[] files)
	{
		// listFiles() yields null when the package directory is missing
		if (files == null)
		{
			return null;
		}
		for (File f : files)
		{
            // For deviceName Evolution and identifier APP, any file name containing Evolution_APP_
            // matches; the first match in listing order is returned.
            if (f.getName().contains(deviceName+"_" + packageIdentifier +"_"))
			{
				return f;
			}
		}
		return null;		
	}

}
