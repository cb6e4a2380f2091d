/*
 * A CollectionTask that calls device.reset((byte) 0) before whichever outcome handler
 * CollectionTask.finish picks, so the reset comes before the UI update and before the link is
 * closed.
 */
package cfm.device.task;

import cfm.device.Device;

import java.io.File;

public class AuxBusCollectionTask extends CollectionTask
{

	public AuxBusCollectionTask(Device device, File[] collection)
	{
		super(device, collection);
	}

	@Override
	public void success()
	{
		device.reset((byte) 0);
		super.success();
	}

	@Override
	public void exceptionFailure()
	{
		device.reset((byte) 0);
		super.exceptionFailure();
	}

	@Override
	public void cancelFailure()
	{
		device.reset((byte) 0);
		super.cancelFailure();
	}

}
