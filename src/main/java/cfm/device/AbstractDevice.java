package cfm.device;

import cfm.MasterTask;
import cfm.device.task.DeviceTask;
import cfm.memory.MemoryLayout;
import cfm.message.Message;
import cfm.message.MessageParser;
import cfm.portal.Link;
import cfm.portal.Portal;
import cfm.viewer.TextViewer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import util.ErrorCode;

/*
 * Common base for devices reached through a Link and Portal.
 */
public abstract class AbstractDevice implements Device
{
	     Link link;
	     TextViewer display;
	     ErrorCode error;

	public	     Version bootVersion;
	public	     Version appVersion;
	public   CountDownLatch  busy;
	private      boolean  isBootLoaderActive = false;
	private      String            name   = "AbstractDevice";
	private      Status            status = Status.READY;

	public   Message request;
	public   Message reply;
	public   Message lastValidReply;
	MessageParser analyzer;
	    Programmer programmer;

	    int                    busAddres;	
	public  SystemInfo systemInfo;
	    MemoryLayout[]    layout;
	public  Portal<?>         portal;


        public AbstractDevice(Link link, Portal<?> portal)
	{
                this.link = link;
                this.portal = portal;
                this.display = MasterTask.getInstance().getDisplay();
                // Version 0 acts as a placeholder so comparisons such as greaterThan() have a
                // value before the real version is read.
                bootVersion = appVersion = new PlusVersion (0);    // We don't know the version, but we need a place holder!
        }

	@Override
	public Link getLink()
	{
		return link;
	}

	@Override
	public TextViewer getDisplay()
	{
		return display;
	}

	@Override
	public boolean getBootStatus()
	{
		return isBootLoaderActive;
	}

	public Status getStatus()
	{
		return status;
	}

	public void setStatus(Status newStatus)
	{
		status = newStatus;
	}

	@Override
	public void acquire() throws IOException
	{
		// A non-null ErrorCode means the portal could not be acquired.
		ErrorCode errorCode = link.acquireLink(portal);
		if (errorCode != null)
		{
			display.println("Couldn't open portal " + portal + " on " + link);
			display.println("Error was: " + errorCode);
			throw new IOException("Could not open Device's Portal.  " + errorCode);
		}
	}

	/**
	 * Opens this device's portal on its link.
 	 */
	@Override
	public void startBoot()
	{
		link.open(portal);
	}

	@Override
	public String getName()
	{
		// Returns null when no programmer has been set.
		return (programmer != null) ? programmer.getName() : null;
	}

        /**
         * Programming a single file is not supported.
         * <p>
         * @param file - File to program
         */
	void programFile(File file)
	{
		throw new UnsupportedOperationException("Program Operation Not supported yet.");
	}

        /**
         * Reading firmware into a file is not supported.
         * <p>
         * @param file - File to read into
         */
	void read(File file)
	{
		throw new UnsupportedOperationException("Read Operation Not supported yet.");
	}

	/**
	 * Seeking devices is not supported by this class.
	 *
	 * @param listDevice the list of devices
	 * @return
	 */
		public DeviceTask seek(List<Device> listDevice)
		{
			throw new UnsupportedOperationException("DeviceTask.seek()");
		}

		@Override
	public String toString()
	{
		StringBuilder bldr = new StringBuilder("Device: "+ getName());
		bldr.append(" on Link: ");
		bldr.append(link.getType());
		bldr.append(" using portal: ");
		bldr.append(portal.getName());
		return bldr.toString();
	}

	@Override
	public DeviceTask getSeekAuxDeviceTask(List<Device> deviceList)
	{
		return null;
	}

	@Override
	public void setBootLoaderOptions()
	{
	}

	@Override
	public boolean requiresSmallPackets()
	{
		return false;
	}

	@Override
	public ErrorCode programDevice()
	{
		// Throws NullPointerException if no programmer has been assigned. Subclasses set one in
		// their constructors.
		return programmer.program();
	}
}
