/*
 * Fixed byte codes for the auxiliary bus: device bus addresses, command bytes, model identifiers
 * and minimum firmware versions. It also holds the enum naming the boot and application packages
 * for two aux device families. Every member is a static constant, so the class holds no state.
 */
package cfm.constant;

import cfm.device.PlusVersion;

public class AuxConstants
{
	/******************************************************************\
	 * 
	 * The following are Bus addresses and Commands for the Auxiliary Bus
	 * 
	 * We have two addresses for non-Plus devices (Main and HC) and one
	 * for the camera in SSA.
	 * 
	\******************************************************************/
		public static final byte ADDRESS_MC           = 0x10;
		public static final byte ADDRESS_HC		      = 0x20;
		public static final byte ADDRESS_SSA_CAMERA   = (byte)0xB4;
		
		public static final byte COMMAND_VERSION       = (byte) 0xFE;
		public static final byte COMMAND_MODEL         = (byte) 0x05;

		public static final byte COMMAND_BOOT_START    = (byte) 0x8A;
		public static final byte COMMAND_CAMERA_USB    = (byte) 0xF6;
		public static final byte COMMAND_CAMERA_REBOOT = (byte) 0x9E;

		public static final byte MODEL_AVX       = 0x14;
		public static final byte MODEL_AVX_ERROR = 0x13;
		public static final byte MODEL_EVO       = 0x16;
		public static final byte MODEL_ATLANTIS  = 0x17;
		
		public static final PlusVersion CAMERA_MINIMUM_VERSION = new PlusVersion (1,1,0);
		
		public static final PlusVersion NSPLUS_MINIMUM_VERSION = new PlusVersion (5,24,4200);
		
	/******************************************************************\
	 * 
	 * Packet information for Aux Packages
	 * 
	\******************************************************************/
		public static enum AuxPackageID
		{

			/**
			 * Numbers repeat across families: both updaters use 0x01 and both applications use
			 * 0x02, so dbNumber identifies a package only together with its family.
			 */
			AVX_UPDATER       ("AVX_BOOT",        0x01),
			AVX_APP_       ("AVX_APP",        0x02),
			EVO_UPDATER       ("EVO_BOOT",        0x01),
			EVO_APP        ("Evolution_APP",    0x02);
	
			public final int dbNumber;
			public final String fileIdentifier;

			/**
			 * The string argument comes first and is stored in fileIdentifier, while the number
			 * goes to dbNumber.
			 */
			AuxPackageID(String dbName, int dbNumber)
			{
				this.dbNumber = dbNumber;
				this.fileIdentifier = dbName;
			}
		}

}
