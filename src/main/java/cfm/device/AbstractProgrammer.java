/*
 * Shared base for programmers that hand a CollectionTask to their device and then switch the main
 * window into its loading state. The device comes in at construction, and the basic view, its
 * bundle and the display come from MasterTask; installCollection uses all of them.
 */
package cfm.device;

import cfm.BasicView;
import cfm.MasterTask;
import cfm.device.task.CollectionTask;
import cfm.viewer.MultiViewer;

import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractProgrammer implements Programmer
{
	private final ResourceBundle basicViewBundle;
	final BasicView basicView;
	final Device device;
	MultiViewer display;

	public AbstractProgrammer(Device device)
	{
        this.device = device;
        basicView = MasterTask.getBasicView ();
        basicViewBundle = MasterTask.getBasicViewBundle ();
		display = MasterTask.getInstance().getDisplay();
	}

    /**
     * Submits the collection task to the device, retrying for up to five seconds,
     * and updates the view accordingly.
     *
     * <p>
     * @param collectionTask - the packages to install
     */
    void installCollection(CollectionTask collectionTask)
    {
        // A link that already reports connected is treated as busy, so nothing is submitted and
        // the view is left as it was.
        if (device.getLink().isConnected())
        {
            display.println ("installPackages() aborts because device's link is already busy.  " + getClass().getSimpleName());
            return ;
        }
        if (collectionTask.getLength() < 1)
        {
            display.println ("collection directory is empty- no packages to install.  " + getClass().getSimpleName());
            basicView.taskTextLabel.setText (basicViewBundle.getString("NO_PACKAGES_TO_INSTALL"));
            return;
        }

        // Retries every 250 ms until a start succeeds or 5000 ms have passed, which allows about
        // twenty attempts; the deadline is checked after each sleep.
        long timeOut = System.currentTimeMillis() + 5000;
        Boolean taskStarted = false;
        do
        {
            taskStarted = device.startCollectionTask (collectionTask);
            if (taskStarted) break;

            try
            {
                Thread.sleep(250);
            } catch (InterruptedException ex)
            {
                // An interrupt ends the wait at once and leaves the view untouched.
                display.println("Master Task interrupted waiting for collection to start");
                Logger.getLogger(MasterTask.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
        } while (System.currentTimeMillis() < timeOut);

        if (!taskStarted)
        {
            display.println ("couldn't start collection operation");
            basicView.taskTextLabel.setText (basicViewBundle.getString("UNABLE_TO_LOAD_PACKAGES"));
            return;
        }
        // Only a started task reaches here: the updated flag is cleared, and the update and seek
        // actions are disabled while packages load.
        MasterTask.isUpdated = false;
        basicView.enableUpdateAction (false);
        basicView.enableSeekDevicesAction (false);
        basicView.taskTextLabel.setText (basicViewBundle.getString ("LOADING_PACKAGES"));
        basicView.taskIconLabel.setIcon (MasterTask.resourceMap.getIcon ("toolsIcon.icon"));
    }
}
