package cfm.device.task;

import cfm.BasicView;
import cfm.DeviceController;
import cfm.MasterTask;
import cfm.device.Device;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

import util.ErrorCode;

/**
 * Loads each package file in order and retries a failing package before giving up on the
 * collection.
 */
public class CollectionTask extends DeviceTask<ErrorCode, Integer>
{
	final File[] collection;
	protected final Device device;
	private final int length;
	private int i;
	private final BasicView basicView;

	public CollectionTask(Device device, File[] collection)
	{
		super();
		this.basicView = MasterTask.getBasicView();
		// A null collection is treated as empty, so the task succeeds with nothing loaded.
		if (collection == null)
		{
			collection = new File[0];
		}
		this.collection = collection;
		this.device = device;
		this.display = device.getDisplay();
		this.length = collection.length;
		this.link = device.getLink();
	}

	@Override
	public ErrorCode doInBackground()
	{
		error = new ErrorCode();

		try
		{
			device.acquire();
		}
		catch (IOException ex)
		{
			String message = "unable to acquire link for device: " + device;
			display.println(message);
			return new ErrorCode(message);
		}

		basicView.taskIconLabel.setIcon(MasterTask.resourceMap
				.getIcon("toolsIcon.icon"));
		device.setStatus(Device.Status.ACTIVE);
		int retry = 0;
		for (i = 0; i < length; i++)
		{
			display.println("LOADING PACAKGE: "
					+ (i + 1) + " of " + length + " :" + collection[i]
					+ (retry == 0 ? "" : "(retry " + retry + ")"));
			// The label is updated later on the Swing thread, with the index this package has now.
			final int index = i;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle()
							.getString("LOADING_PACKAGES")
							+ " ("
							+ (index + 1) + "/" + length + ")  " + collection[index]);
				}
			});
			// poll until the package task finishes or this task is cancelled
			DeviceTask task = device.loadPackage(collection[i]);
			// Polls every 100 ms until the package task finishes. An interrupt or a cancel also
			// cancels the package task and releases the link.
			do
			{
				// Wait briefly and check again to see if it's finished
				try
				{
					Thread.sleep(100);

				}
				catch (InterruptedException e)
				{
					String message = "Collection Load Package operation interrupted";
					display.println(message);
					System.out.println(message);
					task.cancel(true);// DeviceTask.cancel() directly
					// cancels the underlying Future task.
					link.releaseLink();
					device.setStatus(Device.Status.ERROR);
					return new ErrorCode("Collection Task Interrupted");
				}
				if (isCancelled())
				{
					task.cancel(true);
					String message = "Collection loading cancelled by user";
					display.println(message);
					System.out.println(message);
					link.releaseLink();
					device.setStatus(Device.Status.ERROR);
					return new ErrorCode("Collection loading cancelled by user");
				}
			}
			while (!task.isFinished());

			if (task.error == null)
			{
				retry = 0;
				continue;// to next package
			}

			// else we have an error
			error.add(task.error);

			// A package gets five attempts in all, the first try plus four retries, before the
			// collection halts with the collected errors.
			if (retry >= 4)
			{
				error.add("Collection Halted because a program operation failed.");
				link.releaseLink();
				device.setStatus(Device.Status.ERROR);
				return error;
			}

			display.println("Pkg Load failure.  retry:"
					+ retry + "  " + task.error);
			retry++;
			error.add("retry attempt " + retry + ".");
			// Decrements i so that the loop's increment brings it back to the same package.
			i--; // go back and retry this same package
		}

		// success!
		device.setStatus(Device.Status.UPDATE_COMPLETED);
		return null;// null means success
	}

	public int getIndex()
	{
		return i;
	}

	public int getLength()
	{
		return length;
	}

	@Override
	public void execute()
	{
		DeviceController.execute(this);
	}

	// Override these methods to do the right thing in your subclass
	// //////////////////////////////////////////////////////////////////////////////
	@Override
	protected void finish()
	{
		// An index short of length, or an error returned, means the loop ended early through a
		// return or an exception, or never started.
		if (isCancelled())
		{
			cancelFailure();
		}
		else if (i < length || error != null)
		{
			exceptionFailure();

		}
		else
		{
			success();
		}
		// Closes and releases the link whichever way the task ended.
		link.close();
		link.releaseLink();
		basicView.enableUpdateAction(true);
		basicView.enableSeekDevicesAction(true);
	}

	protected void success()
	{
		basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle().getString("DEVICE_UPDATED"));
		MasterTask.isUpdated = true;
		basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("deviceSuccessIcon.icon"));
		device.setStatus(Device.Status.UPDATE_COMPLETED);
	}

	protected void exceptionFailure()
	{
		display.println("Update failed due to programming error or exception");
		basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle().getString("UPDATE_CANCELLED"));
		basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("errorIcon.icon"));
	}

	protected void cancelFailure()
	{
		display.println("Collection update Cancelled");
		basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle().getString("UPDATE_CANCELLED"));
		basicView.taskIconLabel.setIcon(MasterTask.resourceMap.getIcon("errorIcon.icon"));
	}
}
