package cfm.device;

import cfm.FileProperties;
import cfm.MasterTask;
import cfm.constant.PlusConstants.PackageID;
import cfm.device.task.CollectionTask;
import cfm.dialog.LanguageDialog;
import cfm.dialog.VariantDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.jdesktop.application.ResourceMap;

import util.Array;
import util.ErrorCode;
import util.Unsigned;

import static cfm.constant.PlusConstants.ALPHABET_LANGUAGE_BUNDLE;
import static cfm.constant.PlusConstants.ASIAN_LANGUAGE_BUNDLE;
import static cfm.constant.PlusConstants.PLUS_APP_AAM;
import static cfm.constant.PlusConstants.PLUS_APP_GEM;
import static cfm.constant.PlusConstants.PLUS_NONLOCALIZED_BUNDLE;
import static cfm.constant.PlusConstants.PLUS_UPDATER;

/**
 * Installs the NexStar+ update as one ordered collection of package files. The variant (AAM or
 * GEM) and the language bundle come from the config, from a dialog, or from the device's own app
 * info.
 */
public class NexStarPlusProgrammer extends AbstractProgrammer{
	private final MasterTask mt;
	private final ResourceMap resourceMap;
	private FileProperties config;
	private LanguageDialog ld;
	private File[] collection;

	public NexStarPlusProgrammer(PlusDevice inDevice) {
		super(inDevice);
		if (inDevice == null) throw new IllegalArgumentException("Plus Programmer's device field can not be null.");

		mt = MasterTask.getInstance();
		resourceMap = MasterTask.resourceMap;
		refreshRemoteVariables();
	}

	/**
	 * Reads display, config and language dialog from MasterTask again, so later steps never use
	 * copies taken before a change.
	 */
	private void refreshRemoteVariables() {
		// The following entities should be refreshed whenever they might possibly
		// have changed.
		this.display = mt.getDisplay();
		this.config = MasterTask.config;
		this.ld = mt.getLd();
	}

	@Override
	public String getName() {
		return "NexStar+";
	}
	/**
	 * finds the necessary packages from the folder and
	 * installs them into the PLUS.
	 * @return always null
	 */
	@Override
	public ErrorCode program() {
		// The relative path resolves against the working directory. A missing folder lists as an
		// empty one.
		File directory = new File("Packages/Plus/");
		refreshRemoteVariables();
		File[] availableFiles = directory.listFiles(MasterTask.cfmFileFilter);
		if (availableFiles == null)
			availableFiles = new File[0];

		// This check comes after the directory listing, and only returns null without any message.
		if (this.device == null) return null;

		byte[] appInfoData;
		display.println("reading app info");
		// The 32 bytes at 0x8000 feed the AUTO variant choice and the AUTO language choice below,
		// so the installation aborts if this read fails.
		appInfoData = device.readAppInfo();
		if(appInfoData == null) {	// error reading app info
			display.println("error reading app info.  aborting package installation");
			return null;
		}
		// make sure all essential files are present
		// construct arrays with all the packages for each device type
		// application, language, nonlocalized
		PackageID[] installedNonLocalized = PLUS_NONLOCALIZED_BUNDLE;
		// In online mode a missing package throws IllegalArgumentException from getPackageFiles;
		// in offline mode it only logs the missing name.
		File[] nonLocalizedFiles = getPackageFiles(installedNonLocalized, availableFiles);

		// Variant may be "SHOW", "AUTO" or "AAM"; any other value falls through to GEM. A missing
		// property gives null, and equals then throws.
		String variant = config.getProperty("Variant");

		if (variant.equals("SHOW")) {
			mt.showVariantDialog();
			VariantDialog vd = mt.getVd();
			try {
				// Polls once a second until the modal dialog closes, which blocks this thread for
				// as long as the user takes.
				while (vd.isVisible())
					Thread.sleep(1000);		//FIXME use semaphore?
			}  catch (InterruptedException ex) {
				vd.setVisible(false);
				display.println("MT was interrupted waiting for Variant Dialog");
				basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
				return null;
			}

			// Closing the dialog without pressing Select aborts the run and shows the error icon.
			if (!vd.selectButtonPressed) {		//abort the process flow
				display.println("User aborted programming by closing Variant Dialog");
				basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
				return null;
			}
			mt.hideVariantDialog();

			// Only two choices are possible: Alt-Az selects AAM, and anything else selects GEM.
			if (vd.selectAltAzRB.isSelected())
				variant = "AAM";
			else
				variant = "GEM";

		}//end of SHOW dialog handling

		if(variant.equals("AUTO")) {	// go, pick this as the required update
			// When app info byte 10 is 20, byte 0 decides (102 gives GEM). Otherwise byte 13
			// decides (4 gives AAM). Both bytes are read as unsigned values.
			if(Unsigned.toInt(appInfoData[10]) == 20)
				if(Unsigned.toInt(appInfoData[0]) == 102)
					variant = "GEM";
				else
					variant = "AAM";
			else
				if(Unsigned.toInt(appInfoData[13]) == 4)
					variant = "AAM";
				else
					variant = "GEM";
		}

		PackageID[] installedVariant;
		if (variant.equals("AAM"))
			installedVariant = PLUS_APP_AAM;
		else
			installedVariant = PLUS_APP_GEM;

		File[] appFile = getPackageFiles(installedVariant, availableFiles);

//		languageBundleID determination.. asian and english are in separate bundles.
		String language = config.getProperty("Language");

		// Same pattern as the variant dialog, but here the user may also pick AUTO, which is then
		// resolved below.
		if (language.equals("SHOW")) {
			mt.showLanguageDialog();
			ld = mt.getLd();
			try{
				while(ld.isVisible())
					Thread.sleep(1000);		//FIXME should use semaphore instead?
			} catch (InterruptedException ex) {
				ld.setVisible(false);
				display.println("MT was interrupted waiting for Language Dialog");
				basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
				return null;
			}

			if (!ld.selectButtonPressed) {		//abort the process flow
				display.println("User aborted programming by closing Language Dialog");
				basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
				return null;
			}
			mt.hideLanguageDialog();

			if (ld.automaticRB.isSelected())
				language = "AUTO";
			else if (ld.selectAlphabetRB.isSelected())
				language = "ALPHABET";
			else
				language = "ASIAN";
		}

		if (language.equals("AUTO")) {
			byte[] textInfoData;
			// When byte 10 is 20, the TextDB is not read and English is used. Otherwise 16 bytes
			// are read from 0x120000, and byte 3 matching the Japanese text dbNumber selects the
			// Asian bundle.
			if (Unsigned.toInt(appInfoData[10]) == 20)
				language = "ALPHABET";		//default to english
			else {
				display.println("reading TextDB info");
				textInfoData = device.read(0x120000,16);
				if(textInfoData == null) {	// error reading text info
					display.println("error reading TextDB info.  aborting package installation");
					return null;
				}
				if (Unsigned.toInt(textInfoData[3]) == PackageID.PLUS_TEXT_JA.dbNumber) {
					//Japanese text
					language = "ASIAN";
				}
				else {
					//default to English
					language = "ALPHABET";
				}
			}
		}

		PackageID[] installedLanguages;
		if (language.equals("ALPHABET"))
			installedLanguages = ALPHABET_LANGUAGE_BUNDLE;
		else
			installedLanguages = ASIAN_LANGUAGE_BUNDLE;

		File[] languageFiles = getPackageFiles(installedLanguages, availableFiles);

		File[] bootFile = getPackageFiles(PLUS_UPDATER, availableFiles);

		//check if all required files were found.
		if (bootFile == null || appFile == null || languageFiles == null ||
				nonLocalizedFiles == null) {
			display.println("mandatory files are missing for NexStar+ update");
			basicView.taskTextLabel.setText("Insuffient files: no update attempted");
			return null;
		}

		//installation order: boot, app, language text, non localized.
		collection = Array.concatenateAll(bootFile, new File[][]{appFile, languageFiles, nonLocalizedFiles});

		CollectionTask collectionTask = new CollectionTask(device, collection){
			@Override
			//do the following when CollectionTask is done
			protected void success() {
				NexStarPlusProgrammer.this.basicView.taskTextLabel.setText(MasterTask.getBasicViewBundle().
						getString("DEVICE_UPDATED"));
				MasterTask.isUpdated = true;
				NexStarPlusProgrammer.this.basicView.taskIconLabel.setIcon(MasterTask.resourceMap.
						getIcon("deviceSuccessIcon.icon"));
				//set the device Status to UPDATE complete;
				device.setStatus(Device.Status.UPDATE_COMPLETED);
			}
		};

		installCollection(collectionTask);		// hand over the CollectionTask
		// Always returns null, even on abort; the outcome shows only through the display and the
		// view labels.
		return null;
	}

	/**
	 * @param requiredPackages
	 * @param availableFiles
	 * @return the File objects of required packages found, or null if NONE were found
	 */
	private File[] getPackageFiles(PackageID[] requiredPackages, File[] availableFiles) {
		boolean fileFound;
		// Zero-length arrays are enough for toArray; a longer list simply gets a new array.
		File[] result = { null };
		ArrayList<File> fileList = new ArrayList<File>();
		int filesLength = availableFiles.length;
		int requiredPackageNumber = requiredPackages.length;

		for (int i = 0; i < requiredPackageNumber; i++) {
			fileFound = false;
			for (int j = filesLength; j > 0;) {
				j--;
				if (availableFiles[j].getName().startsWith(requiredPackages[i].dbName)) {
					fileList.add(availableFiles[j]);
					fileFound = true;
					break;
				}
			}

			if (!fileFound) {
				String s = "Required package:" + requiredPackages[i].dbName +
						" was not found in availableFiles: " + "\n" +
						Arrays.toString(availableFiles);
				display.println(s);
				if (! MasterTask.getInstance().isWorkOffline())
					throw new IllegalArgumentException(s);
			}
		}

		if (fileList.isEmpty())
			return null;

		return fileList.toArray(result);
	}




}
