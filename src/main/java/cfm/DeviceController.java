/*
 * Holds the single shared device state as one enum constant: a serial link and a WiFi link, each
 * with its own executor, two synchronized device lists bound to a DeviceDisplay window, and a
 * config file whose ConnectionType picks the bus to search. seekAll clears the lists and starts a
 * seek on the chosen link. It then queues a job on the static shared executor that waits for that
 * seek and runs SecondSeekTask on the aux executor, which asks each serial device for an auxiliary
 * seek task. seekLatch lets awaitSeekTask callers block until that chain ends, while programAll
 * starts programming and reports the outcome on the GUI.
 */
package cfm;

import cfm.device.Device;
import cfm.device.PlusHC;
import cfm.device.task.DeviceTask;
import cfm.device.task.SeekSerialTask;
import cfm.portal.Portal;
import cfm.portal.SerialLink;
import cfm.portal.WifiLink;
import cfm.viewer.TextViewerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

import org.jdesktop.application.ResourceMap;

public enum DeviceController {

    INSTANCE;

    /**
     * Shared by all callers of execute(); one core and one max thread with a 5 second keep-alive,
     * so queued jobs run one at a time in queue order.
     */
    private static final PersistentExecutor executor;
    
    private final PersistentExecutor serialExecutor;
    /**
     * Runs the WiFi link's work and also the second seek stage.
     */
    private PersistentExecutor auxExecutor;
   
    final SerialLink serialLink;
    final WifiLink wifiLink;
    
    /**
     * Filled by the serial seek; wrapped synchronized because seek tasks and GUI readers reach
     * these lists from different threads.
     */
    final List<Device> serialDevices;
    /**
     * Filled by the wireless seek or by the second seek stage.
     */
    final List<Device> auxDevices;
    
    /**
     * Backed by linkConfig.ini with the bundled defaults as fallback; read by seek() and handed to
     * the connectivity dialog.
     */
    final FileProperties config;
    
    /**
     * The most recent first-stage seek; the waiter queued in seekAll reads this field when it runs
     * and blocks on it.
     */
    private DeviceTask seekTask = null;
    private ConnectivityDialog connectivityDialog;
    
    /**
     * Starts at zero so awaitSeekTask returns at once before any seek; seekAll swaps in a count of
     * one that the later stages release.
     */
    private CountDownLatch seekLatch = new CountDownLatch(0);
    
    static {
        // Enum constants are constructed before this static block runs, so the constructor must
        // not touch executor.
        executor = new PersistentExecutor(1, 1, 5, new NamedThreadFactory("Device_Controller", true));
    } 
    
    /**
     * Field initializers run before the constructor body, so the window already exists when the
     * bound lists are built from it.
     */
    private final DeviceDisplay deviceDisplay = new DeviceDisplay();
    
    DeviceController() {

        config = new FileProperties("linkConfig.ini", "cfm/resources/linkConfig");
        serialExecutor = new PersistentExecutor(new NamedThreadFactory("Serial_Exec", false));
        auxExecutor = new PersistentExecutor(new NamedThreadFactory("AuxBus_Exec", false));
        serialLink = new SerialLink(serialExecutor);
        deviceDisplay.setVisible(true);
        wifiLink = new WifiLink(auxExecutor);
        serialDevices = Collections.synchronizedList(new BoundList<Device>(deviceDisplay));
        auxDevices = Collections.synchronizedList(new BoundList<Device>(deviceDisplay));
    }
    
    public PersistentExecutor getAuxExecutor() {
        return this.auxExecutor;
    }

    public static DeviceController getInstance() {
        return INSTANCE;
    }
    
    /* Redraw the device display with the current device list. */
    public void refreshDeviceDisplay() {
        deviceDisplay.receiveEvent();
    }
    
    
    
    
    
    void programAll() {

        List<Device> deviceList = getDeviceList();

        for (Device device : deviceList) {
            // A link that is already connected is treated as a device in use, and that device is
            // skipped.
            if (true == device.getLink().isConnected()) {
                MasterTask.getInstance().getDisplay().println(device.getClass().getSimpleName() + "; is already busy.  Can't start update.");
            } else {
                device.programDevice();
            }

            // Checked after each device; Thread.interrupted clears the flag, so it is set again
            // below for callers to see.
            if (Thread.interrupted()) {
                MasterTask.getInstance().getDisplay().println("Global update interrupted."
                        + " Some devices may not have started");
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        /* Update the GUI to indicate success/failure */
        DeviceController.execute(new Runnable() {
            @Override
            public void run() {
                BasicView basicView = MasterTask.getBasicView();
                ResourceMap resourceMap = MasterTask.resourceMap;
                Device failedDevice = null;

                // Takes a new snapshot when the job runs, and the first device whose status is
                // neither UPDATE_COMPLETED nor UP_TO_DATE is reported: with three devices and only
                // the second at another status, the error icon and that device's name are shown.
                // An empty list counts as success.
                for (Device d : getDeviceList()) {
                    Device.Status status = d.getStatus();
                    if (status != Device.Status.UPDATE_COMPLETED && status != Device.Status.UP_TO_DATE) {
                        failedDevice = d;
                        break;
                    }
                }

                if (failedDevice == null) {
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("successIcon.icon"));
                    basicView.taskTextLabel.setText("All your devices are up to date");
                } else {
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                    basicView.taskTextLabel.setText(failedDevice.getName() + " did not update successfully.");
                }
                // Shown on both the success and the failure path.
                JOptionPane.showMessageDialog(MasterTask.getBasicView(), "It is now safe to power cycle your mount.");
             }
        });
    }
    
    /**
     * ConnectionType is compared case-insensitively with Serial: serial selects the serial link
     * and list, while any other value or a missing key (getProperty gives null) selects the WiFi
     * link and aux list. Both cases use a SeekSerialTask.
     */
    private void seek() {
        boolean doSerial = true;

        String option = config.getProperty("ConnectionType");

        if (!"Serial".equalsIgnoreCase(option)) {
            doSerial = false;
        }

        if (doSerial) {
            seekTask = new SeekSerialTask(serialLink, serialDevices);
            seekTask.execute();
        } else { // do wireless
            seekTask = new SeekSerialTask(wifiLink, auxDevices);
            seekTask.execute();
        }
    }
    
    /**
     * The lists are cleared and the latch replaced before the seek starts, so awaitSeekTask
     * callers wait on this run; the waiter goes on the shared executor so this method returns
     * without blocking.
     */
    void seekAll() {
        
        deviceDisplay.toFront();
        
        clearDeviceList();
            
        // Set up the latch to await the full completion of the seek action
        seekLatch = new CountDownLatch(1);

        // Assign the primary seek task (e.g. in USB-Serial bus) and execute it
        seek();

        // Assign task to queue up the asynch dependencies of the main task (e.g. WiFi) upon the first task completion.
        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    // wait for the primary seek task to be finished.
                    MasterTask.getInstance().getDisplay().println("Device Controller awaiting seek task stage onein thread: "
                            + Thread.currentThread().getName());
                    
                    seekTask.get();  // this will block until the seek finishes
                    
                } catch (InterruptedException ex) {
                    // A failed or interrupted first stage still releases the latch so
                    // awaitSeekTask does not wait forever, and the second stage is skipped.
                    seekLatch.countDown(); 
                    return;
                    
                } catch (ExecutionException ex) {
                    seekLatch.countDown();
                    return;
                }

                SecondSeekTask sst = new SecondSeekTask();
                MasterTask.getInstance().getDisplay().println("starting Second stage seek...");
                // From here the second stage is responsible for counting the latch down.
                auxExecutor.execute(sst);
            }
        };
        
        DeviceController.execute(r);
    }
    
    /* calling thread will sleep until the seek task is completed */
    int awaitSeekTask() throws InterruptedException {
        // The count is read only after the latch opens, e.g. 2 serial and 1 aux device give 3.
        seekLatch.await();
        return deviceCount();
    }
    
    int deviceCount() {
        return serialDevices.size() + auxDevices.size();
    }
    
    /**
     * Returns a new list, serial devices first then aux, detached from the live lists so later
     * clears or additions don't change it.
     */
    List<Device> getDeviceList() {
        List<Device> copy;
        copy = new ArrayList<Device>(serialDevices);
        copy.addAll(auxDevices);
        return Collections.synchronizedList(copy);
    }
    
    private void clearDeviceList() {
        auxDevices.clear();
        serialDevices.clear();
    }
    
    public static void execute(Runnable task) {
        executor.execute(task);
    }
    
    /**
     * Stops the shared executor first, then terminates each serial device, which must be a PlusHC
     * for the cast to succeed. Both links are released and stopped, the lists emptied and the
     * windows disposed; connectivityDialog is null if it was never shown.
     */
    void terminate() {
        // The shared executor is not rebuilt after this, so later execute() calls are rejected.
        executor.terminate();
        for (Device d : serialDevices) {
            PlusHC deviceAsPHC = (PlusHC)d;
            deviceAsPHC.terminate();
        }
        serialLink.releaseLink();
        wifiLink.releaseLink();
        serialLink.terminate();
        wifiLink.terminate();
        clearDeviceList();
        deviceDisplay.dispose();
        if (this.connectivityDialog != null) {
            connectivityDialog.dispose();
        }
    }
    
    /**
     * Discards queued work on the shared executor and on both links, and gives the shared executor
     * a new pool; this throws IllegalStateException once terminate has shut it down.
     */
    void cancelAll() {
        executor.cancelAll();
        serialLink.cancelAll();
        wifiLink.cancelAll();
    }
    
    /* Debug helper: acquires and releases the first WiFi portal found. */
    void debug() {
   
        // Builds the portal list, then acquires and releases the first portal; returns early when
        // none are found.
        wifiLink.buildPortalList();
        
        List<Portal<?>> list = wifiLink.getPortals();
        
        if(list.size() == 0) return;
        
        wifiLink.acquireLink(list.get(0));

        wifiLink.releaseLink();
    }
    
    void showConnectivityDialog() {
        if(connectivityDialog == null) connectivityDialog = new ConnectivityDialog(config);
        connectivityDialog.display();
    }
    
    /**
     * Second seek stage, run on the aux executor once the first stage ends; it releases seekLatch
     * whether a task completes, fails or is interrupted, or no device offers one.
     */
    private class SecondSeekTask implements Runnable {
        
        
        final TextViewerInterface display;
        final BasicView basicView;

        SecondSeekTask() {
            display = MasterTask.getInstance().getDisplay();
            basicView = MasterTask.getBasicView();
        }
        
        
        @Override
        public void run() {
            DeviceTask task;
            
            display.println("begin second seek stage in thread: " + Thread.currentThread().getName());
            
            /* For each device in the device-list on the first bus (serial USB),
             * ask it for any auxiliary connections; if there are any, then implement them, and add them
             * to the list of devices on the second bus. */

            List<Device> devices = new ArrayList<Device>(serialDevices);

            // Iterates a copy of serialDevices so the live list can change meanwhile.
            for (Device d : devices) {
                // A null task means the device offers no auxiliary connection; devices the task
                // finds go into auxDevices.
                task = d.getSeekAuxDeviceTask(auxDevices);

                display.println("Device: " + d + " provided task: " + task);
                if (task != null) {

                    task.execute();

                    try {
                        task.get();
                        // The latch is released only when the task completes; on exception the
                        // loop moves on to the next device, and an interrupt ends it.
                        seekLatch.countDown();
                    } catch (InterruptedException ex) {
                        display.println("Secondary Seek through PTE was interrupted!  Exiting early.");
                        // Catching the interrupt cleared the flag, so it is restored; break leads
                        // to the final countDown and the re-enabling below.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (ExecutionException ex) {
                        display.println("Secondary SeekPlusTask generated an exception!");
                        // Moves on to the next device; the finally block still prints first.
                        continue;
                        
                    } finally {
                        display.println("finished second stage.");
                    }
                    // After the first completed auxiliary seek, run ends here, so the remaining
                    // devices are not asked and the two enable calls at the end are not reached on
                    // this path.
                    return; // stop after the first completed secondary seek
                }
            }
            // If there was no task generated for second stage connection
            seekLatch.countDown();
            
            // Reached when no device gives a task, every task fails, or the loop is interrupted;
            // the seek and update actions are enabled again.
            basicView.enableSeekDevicesAction(true);
            basicView.enableUpdateAction(true);
        }
    }
   
}
