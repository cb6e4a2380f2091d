/*
 * Base for background device jobs: a FutureTask wraps a Callable that logs the start and runs the
 * subclass's doInBackground, and run, cancel and get delegate to it. When the future completes,
 * its done hook blocks until the Swing thread has run DeviceTask.done, which turns the result or
 * exception into error, closes the link on error, calls the finish hook and only then sets
 * finished. As a MessageListener the task also buffers link messages in a small queue that
 * getNextReply drains.
 */
package cfm.device.task;

import cfm.MasterTask;
import cfm.device.PlusHC;
import cfm.message.Message;
import cfm.portal.Link;
import cfm.portal.MessageListener;
import cfm.portal.SerialLink;
import cfm.viewer.TextViewer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import util.ErrorCode;
import util.Hex;

public abstract class DeviceTask<T, V> implements RunnableFuture<T>, MessageListener
{

	private static final String newLine = System.getProperty("line.separator");
	FutureTask<T> future;
	/**
	 * Holds at most 7 unread link messages; see recieveLinkMessage for what happens when it is
	 * full.
	 */
	BlockingQueue<Message> messageQueue;
	/**
	 * Null until a subclass stores its running thread here; interruptMe relies on it.
	 */
	protected Thread workerThread;
	TextViewer display = null;
	Link link;
	boolean isTerminated;
	/**
	 * Volatile because it is written on the Swing thread and polled from others, such as
	 * CollectionTask's loop waiting on isFinished.
	 */
	volatile Boolean finished;
	Message reply;
	Message request;
	/**
	 * Null means no error; done() assigns it from the result or from a caught exception.
	 */
	ErrorCode error;

	public DeviceTask()
	{
		isTerminated = false;
		error = null;
		workerThread = null;
		finished = false;

		messageQueue = new ArrayBlockingQueue<Message>(7);
		display = MasterTask.getInstance().getDisplay();
		Callable<T> tempCallable = new Callable<T>()
		{
			// An exception thrown here is kept by the FutureTask and comes back from get() as an
			// ExecutionException, which done() handles.
			public T call() throws Exception
			{
				String msg = "Task has begun execution: " + DeviceTask.this.getClass().getSimpleName()
						+ " :  "
						+ Thread.currentThread().getName();
				display.println(msg);
				System.out.println(msg);
				return doInBackground();
			}
		};
		future = new FutureTask<T>(tempCallable)
		{
			// FutureTask calls this on the completing thread after a result, an exception or a
			// cancel; it waits until the Swing thread has run DeviceTask.done.
			@Override
			protected void done()
			{
				try
				{
					SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run()
						{
							DeviceTask.this.done();
						}
					});
				}
				catch (InterruptedException ex)
				{
				}
				catch (InvocationTargetException ex)
				{
					// An exception thrown inside DeviceTask.done or finish arrives here wrapped,
					// and is shown and logged rather than rethrown.
					if (display != null)
					{
						display.println("------Done method of " + DeviceTask.this.toString()
								+ "created an exception: ------- \r\n" + ex);
					}
					Logger.getLogger(
							DeviceTask.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		};
	}

	protected abstract T doInBackground() throws Exception;

	public void interruptMe()
	{
		workerThread.interrupt();
	}

	/**
	 * add does not block: with 7 messages waiting it throws, the message is lost and the task
	 * stops listening to the link.
	 */
	public void recieveLinkMessage(Message message)
	{
		try
		{
			messageQueue.add(message);
		}
		catch (IllegalStateException ex)
		{
			Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex);
			link.removeMessageListener(this);
			display.println(Thread.currentThread().getName() + ": Message queue full. Data lost. Scheduling Termination");
			isTerminated = true;
		}
	}

	/**
	 * Example: waitMillis 300 gives endTime 50 and a 250 ms main phase of five rounds, each a poll
	 * of up to 25 ms plus a 25 ms sleep, then if nothing came a 50 ms sleep and one last poll; a
	 * value of 10 is raised to 25, giving endTime 12 and a single round.
	 */
	void getNextReply(int waitMillis) throws InterruptedException
	{
		// wait up to waitMillis for a message from the queue, in 25ms
		// increments

		reply = null;
		if (waitMillis < 25)
			waitMillis = 25;
		int endTime;
		if (waitMillis < 100)
			endTime = waitMillis / 2;
		else
			endTime = 50;// don't wait long in case reply is lost.

		waitMillis = waitMillis - endTime;
		int t;
		for (t = 0; t < waitMillis; t = t + 50)
		{
			reply = messageQueue.poll(25, TimeUnit.MILLISECONDS);
			if (reply != null)
				break;
			Thread.sleep(25);
		}
		if (reply == null)
		{
			display.println(": got null in " + waitMillis + " milliseconds.  Sleep " + endTime + "milliseconds");
			Thread.sleep(endTime);
			reply = messageQueue.poll();
			if (reply == null)
			{
				
				display.print(": returning NULL after sleeping." + newLine);
			}
			else
			{
				display.print(": returning MESSAGE after sleeping" + Hex.toHexString(reply.getData()) + newLine);
				// A reply that only arrived after the final sleep triggers a dump of the link's
				// last 32 receive times, with the current receive index marked.
				long[] timeList = null;
				int timeIndex = 0;
				if (link instanceof PlusHC)
				{
					PlusHC sLink = (PlusHC) link;
					timeList = Arrays.copyOf(sLink.getReceiveTimes(), 32);
					timeIndex = sLink.getReceiveIndex();
				}
				if (link instanceof SerialLink)
				{
					SerialLink sLink = (SerialLink) link;
					timeList = Arrays.copyOf(sLink.getReceiveTimes(), 32);
					timeIndex = sLink.getReceiveIndex();
				}
				System.out.println("Current Time: " + System.currentTimeMillis());
				for (int i = 0; i < 32; ++i)
				{
					System.out.print(timeList[i]);
					if (i == timeIndex)
					{
						System.out.print("    HERE");
					}
					System.out.println();
				}

			}

		}

	}

	public final void done()
	{
		// Whatever a subclass put in error during doInBackground is discarded; only a returned
		// ErrorCode or a caught exception sets it here.
		error = null;
		try
		{
			// Called from the completed future's done hook, get() returns at once; only a result
			// whose class is exactly ErrorCode counts as an error, so null or any other result
			// leaves error null.
			T result = get();
			if (result != null && result.getClass() == ErrorCode.class)
			{
				error = (ErrorCode) result;
			}
		}
		catch (ExecutionException ex)
		{
			String message = "EXCEPTION IN BACKGROUND TASK: "
					+ this.getClass().getSimpleName();
			error = new ErrorCode(message);
			System.out.println(message);
			// this is a work-around to get exception information passed
			// to the top!
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			display.println(sw.toString());
			Logger.getLogger(
					DeviceTask.class.getName()).log(Level.SEVERE, null, ex.getCause());
		}
		catch (InterruptedException ex)
		{
			System.out.println("Interrupted in DeviceTask.Done()");
			Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex);
		}
		catch (CancellationException ex)
		{
			String message = "Device task issued Cancellation Exception: "
					+ this.getClass().getSimpleName();
			error = new ErrorCode(message);
			System.out.println(message);
			Logger.getLogger(DeviceTask.class.getName()).log(Level.SEVERE, null, ex);
		}

		if (error != null)
		{
			display.println("Error Code was returned from background task"
					+ error);
			link.close();
		}
		// finished is set only after finish() returns, so a thread polling isFinished sees error
		// and finish's effects already in place.
		finish();
		finished = true;
		display.println(this.toString() + ": has finished execution.");
	}

	// Override these methods to do the right thing in your subclass
	// //////////////////////////////////////////////////////////////////////////////
	protected void finish()
	{
	}

	/**
	 * Unlike isDone, which is true as soon as the future completes, this waits for the
	 * Swing-thread handling in done().
	 */
	public Boolean isFinished()
	{
		return finished;
	}

	protected void setProgress(int value)
	{
		MasterTask.getInstance().displayProgress(value);
	}

	/**
	 * Hands this task to the link to run; CorePlusTask and CollectionTask override this to go
	 * through DeviceController instead.
	 */
	public void execute()
	{
		link.execute(this);
	}

	// implement runnable
	public void run()
	{
		future.run();
	}

	/**
	 * If the task has not completed, it is marked cancelled and the done hook runs; with true, the
	 * thread inside run is also interrupted.
	 */
	public boolean cancel(boolean mayInterruptIfRunning)
	{
		return future.cancel(mayInterruptIfRunning);
	}

	public T get() throws InterruptedException, ExecutionException
	{
		return future.get();
	}

	public T get(long timeout, TimeUnit unit) throws InterruptedException,
			ExecutionException, TimeoutException
	{
		return future.get(timeout, unit);
	}

	public boolean isCancelled()
	{
		return future.isCancelled();
	}

	public boolean isDone()
	{
		return future.isDone();
	}

}
