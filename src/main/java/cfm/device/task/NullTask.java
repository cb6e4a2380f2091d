/*
 * A task that does no work: it idles in one-second sleeps until a deadline fixed at construction
 * (20 seconds by default), so time spent waiting to run counts against it, or until cancelled or
 * interrupted, then returns null.
 */
package cfm.device.task;

import util.ErrorCode;

public class NullTask extends DeviceTask<ErrorCode, Integer>
{
	final long timeToDie;

	public NullTask()
	{
		this(20000);
	}

	/**
	 *
	 * @param timeToLive
	 *            - IN MILLISECONDS!
	 */
	public NullTask(int timeToLive)
	{
		super();
		this.timeToDie = System.currentTimeMillis() 
				+ timeToLive;
	}
	@Override
	protected ErrorCode doInBackground()// this is the functional code
	{
		workerThread = Thread.currentThread();
		while (System.currentTimeMillis() < timeToDie && !isCancelled())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ex)
			{
				break;
			}
		}
		return null;
	}

	/**
	 * Empty, so interruptMe leaves the loop running, while cancel(true) still ends it by
	 * interrupting the sleep.
	 */
	@Override
	public void interruptMe()
	{

	}

}
