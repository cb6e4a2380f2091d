/*
 * Reads length bytes of device memory from startAddress in chunks of at most maxBytes, appending
 * each chunk to one array and reporting percent progress. A failed read (null) is retried at the
 * same address; cancellation or a third failure in a row for one chunk returns null instead of
 * data.
 */
package cfm.device.task;

import cfm.DeviceController;
import cfm.MasterTask;
import cfm.device.PlusDevice;

import java.beans.PropertyChangeEvent;
import java.nio.ByteBuffer;

import javax.swing.SwingUtilities;

public class CorePlusTask extends PlusTask<byte[], Integer>
{
	private static int maxBytes = 256;
	private final int startAddress;
	private final int length;
	private int retryCount;

	public CorePlusTask(PlusDevice device, int startAddress, int length)
	{
		super();
		this.device = device;
		this.startAddress = startAddress;
		this.length = length;
		this.display = device.getDisplay();
		this.link = device.getLink();
		setProgress(0);
	}

	@Override
	protected byte[] doInBackground() throws Exception// specific functional code
														// for this task
	{
		byte[] data = new byte[length];
		ByteBuffer dataBuffer = ByteBuffer.wrap(data);
		int endAddress = startAddress + length;
		int address = startAddress;
		// Waits for the Swing thread to reset the view's progress to 0 before any read starts.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
				MasterTask.getBasicView()
						.propertyChange(
								new PropertyChangeEvent(this,
										"progress", 100, 0));
			}
		});
		display.println("Core Dump in progress...");
		retryCount = 0;
		do
		{
			if (isCancelled())
			{
				display.println("corePlusTask was cancelled and returns null");
				return null;
			}
			int count = endAddress - address;
			if (count > maxBytes)
			{
				count = maxBytes;
			}
			byte[] newData = device.read(address, count);
			if (newData == null)
			{
				if (retryCount >= 2)
				{
					display.println("Retries exhaused!  Core Dump aborted");
					return null;
				}
				retryCount++;
				display.println("Retry of ReadOperation #" + retryCount
						+ ". StartAddress: " + address);
				continue;
			}
			// The retry count is per chunk, since each successful read clears it.
			retryCount = 0;

			dataBuffer.put(newData);
			address += count;
			// Example: start 0x1000 with length 600 reads 256, 256 and 88 bytes, reporting 42, 85
			// and 100.
			setProgress((100 * (address - startAddress)) / length);
		}
		while (address < endAddress);
		setProgress(100);
		return data;
	}

	public void execute()
	{
		DeviceController.execute(this);
	}
}
