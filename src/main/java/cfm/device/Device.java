package cfm.device;

import cfm.device.task.CollectionTask;
import cfm.device.task.DeviceTask;
import cfm.portal.Link;
import cfm.viewer.TextViewer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import util.ErrorCode;

/* 
 * The various control boxes and camera systems are represented
 * by objects implementing this interface.
 */
public interface Device
{
         /**
          * Completion and up-to-date are separate outcomes. AuxBusProgrammer sets UP_TO_DATE when
          * no newer application file is found.
          */
         public enum Status{READY, ACTIVE, ERROR, UPDATE_COMPLETED, UP_TO_DATE};

         public Status getStatus();

         public void setStatus(Status newStatus);
                         
	/**
	 * The device is "owned" by the Link object that contains it. Exactly one
	 * logical connection to a Device is allowed at a time.
	 * 
	 * <code>acquire()</code> and associated <code>release()</code> is how
	 * clients gain temporary ownership of the device. This is necessary,
	 * because clients must gain control of the Portal to commmunicate with the
	 * model.
	 */
	public void acquire()
		throws IOException;
	
	/**
	 * The device is "released" by the Portal object the Link has allowed and
	 * goes back to being reserved by the link.
	 */
	public void release();


	/**
	 * @return the generally-accepted name of the device.
	 */
	public String getName();	

	
	/**
	 * Each device is uniquely identified by the {@link Link} and the
	 * {@link Portal} that acquires it.
	 * 
	 * @return the Link upon which this device was found.
	 */
	public Link getLink();
	
    public boolean executeCode (int address, byte bytesToWrite); 
        
    public void startBoot();
    
    public void reset(byte timeout);

    public TextViewer getDisplay();

    public boolean getBootStatus();
  
    DeviceTask loadPackage(File file);

    /**
     * This routine starts a collection task- collecting multiple packages and installing them.
     *
     * It is called by the programmer classes.
     *
     * <p>
     * @param collectionTask - Task to accomplish
     * <p>
     * @return whether the task was started
     */
    public Boolean startCollectionTask(CollectionTask collectionTask);
    
    ErrorCode programDevice();
    
    void setProgrammer(Programmer programmer);

    /**
     * True makes transfers use small packets, as auxiliary bus devices require.
     */
    public boolean requiresSmallPackets();

    /****************************************************************************\
         *
         * Read section of device memory.
         *
         * <p>
         *
         * @param offset - address of data to read
         * @param chunkSize - amount of data to be read
         *
         * @return data read
         * <p>
        \****************************************************************************/
        byte[] read (int offset, int chunkSize);

        byte[] readCore (int offset, int chunkSize);

        byte[] readAppInfo ();
        
        public DeviceTask getSeekAuxDeviceTask(List<Device> deviceList);

    void setBootLoaderOptions ();
}
