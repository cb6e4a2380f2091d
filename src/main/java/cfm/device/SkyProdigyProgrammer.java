/*
 * Programmer for the SkyProdigy hand control that never sends packages to the device. Programming
 * only reports the device as already up to date.
 */
package cfm.device;

import cfm.BasicView;
import cfm.MasterTask;

import org.jdesktop.application.ResourceMap;

import util.ErrorCode;

public class SkyProdigyProgrammer implements Programmer {
	
	private final MasterTask mt;
	private final ResourceMap resourceMap;
	private final BasicView basicView;
	private final PlusDevice device;

	public SkyProdigyProgrammer(PlusDevice inDevice) {
		device = inDevice;

		mt = MasterTask.getInstance();
		resourceMap = MasterTask.resourceMap;
		basicView = MasterTask.getBasicView();
	}

	@Override
	public String getName() {
				return "SkyProdigy";
	}

	@Override
	public ErrorCode program() {
				// Shows success, sets the global updated flag and marks the device updated; null
				// means no error.
				basicView.taskTextLabel.setText("Your Hand control is up to date");
				MasterTask.isUpdated = true;
				basicView.taskIconLabel.setIcon(resourceMap.getIcon("deviceSuccessIcon.icon"));

				device.setStatus(Device.Status.UPDATE_COMPLETED);
				return null;
	}
}
