/*
 * Programmer for the accessory camera: program() wraps the device in a ProgramSsaTask and hands it
 * to DeviceController.execute.
 */
package cfm.device;

import cfm.DeviceController;
import cfm.device.task.DeviceTask;
import cfm.device.task.ProgramSsaTask;

import util.ErrorCode;

public class SsaCameraProgrammer extends AbstractProgrammer
{

	public SsaCameraProgrammer(Device device)
	{
		super(device);
	}

	public String getName()
	{
		return "StarSense Accessory Camera";
	}

	public ErrorCode program()
	{
		DeviceTask task = new ProgramSsaTask(device);
		DeviceController.execute(task);
		// Returns null without looking at the task's result.
		return null;
	}

}
