package cfm.device.task;

import cfm.MasterTask;
import cfm.device.Device;
import cfm.portal.Link;

import java.util.List;

import util.ErrorCode;

public class SeekPassThroughTask extends SeekSerialTask {

	public SeekPassThroughTask(Link link, List<Device> deviceList) {
		super(link, deviceList);
	}

	@Override
	protected ErrorCode doInBackground() throws Exception {
		ErrorCode result =  super.doInBackground();

		// The pass through port is released here rather than in optionalRelease.
		link.releaseLink();  //release the pass through port
		return result;
	}

    /**
     * nothing to release here, the link is released in doInBackground()
     */
	@Override
	void optionalRelease(){}

	@Override
	protected void finish() {
		// Result unused; nothing is done when a device is found.
		MasterTask.getBasicView();

		if (deviceFound){
		}
	}
}
