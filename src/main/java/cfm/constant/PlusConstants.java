/*
 * Protocol and location constants for Plus devices: update directory roots built by string
 * concatenation, message type, error, request and pass-through codes, and field positions within a
 * message. It also holds PackageID bundles that group firmware, database, text and font packages
 * for installation. The bundles are arrays of the PackageID enum at the bottom, each constant of
 * which pairs a package name string with a database number.
 */
package cfm.constant;

public class PlusConstants
{
	/******************************************************************\
	 * 
	 * Location information
	 * 
	\******************************************************************/
	public static final String newLine              = "\n";                                  
	public static final String UPDATES_URL_ROOT     = "http://updates.example/updates/CFM/";
	public static final String BETA_URL_ROOT        = "http://updates.example/updates/CFM/beta/";  
	/**
	 * Each of the four directories is UPDATES_URL_ROOT plus a suffix, so changing the root moves
	 * all of them; BETA_URL_ROOT is a separate literal and does not follow it.
	 */
	public static final String CFM_UPDATE_DIRECTORY = UPDATES_URL_ROOT + "CFM/";
	public static final String PLUS_PACKAGE_DIRECTORY = UPDATES_URL_ROOT + "Plus/";
	public static final String SS_PACKAGE_DIRECTORY   = UPDATES_URL_ROOT + "SS/";
	public static final String SSA_PACKAGE_DIRECTORY  = UPDATES_URL_ROOT + "SSA";
	
	
	/******************************************************************\
	 * 
	 * Packet information
	 * 
	\******************************************************************/
	
	// Message Types
        public static final byte MESS_TYPE_NULL        = (byte)0x00;
        public static final byte MESS_TYPE_DATA        = (byte)0x01;
        public static final byte MESS_TYPE_REQUEST     = (byte)0x02;
        public static final byte MESS_TYPE_READ        = (byte)0x04;
        public static final byte MESS_TYPE_PROGRAM     = (byte)0x05;
        public static final byte MESS_TYPE_ACKNOWLEDGE = (byte)0x06;
        public static final byte MESS_TYPE_HUP         = (byte)0x07;
        public static final byte MESS_TYPE_ERROR       = (byte)0x08;
        public static final byte MESS_TYPE_RESET       = (byte)0x09;
	
	// Error Types
        public static final byte MESS_ERROR_CRC     = (byte)0x00;
	public static final byte MESS_ERROR_RANGE   = (byte)0x01;
	public static final byte MESS_ERROR_MODE    = (byte)0x02;
	public static final byte MESS_ERROR_COMMAND = (byte)0x03;
	
	
	// Request Types
	public static final byte MESS_REQUEST_STATUS	     = (byte)0x00;      
	public static final byte MESS_REQUEST_DATA	     = (byte)0x01; 
	public static final byte MESS_REQUEST_VERSION	     = (byte)0x02;
	public static final byte MESS_REQUEST_BLOCKINFO      = (byte)0x03;
	public static final byte MESS_REQUEST_MIN_VERSION    = (byte)0x04;
	public static final byte MESS_REQUEST_SET_PKG_STATUS = (byte)0x05;
	public static final byte MESS_REQUEST_SET_MODE       = (byte)0x06;
	public static final byte MESS_REQUEST_EXECUTE        = (byte)0x07;
	public static final byte MESS_REQUEST_PASSTHROUGH    = (byte)0x08;
	public static final byte MESS_REQUEST_BOOTINFO       = (byte)0x09;
	public static final byte MESS_REQUEST_SERIALIZATION  =	(byte)0x0A;

	// Pass through types
	public static final byte MESS_PASSTHROUGH_BAUD         = (byte)0x00;
	public static final byte MESS_PASSTHROUGH_TAKEDROP     = (byte)0x01;
	public static final byte MESS_PASSTHROUGH_RELEASEDROP  = (byte)0x02;
	public static final byte MESS_PASSTHROUGH_PCBAUD       = (byte)0x03;
	
	// BlockInfo
	public static final byte MESS_LENGTH    = 0x00;
	public static final byte MESS_TYPE      = 0x02;
        public static final byte MESS_PARAM0    = 0x03;
        public static final byte MESS_PARAM1    = 0x04;
        public static final byte MESS_PARAM2    = 0x05;
        public static final byte MESS_PARAM3    = 0x06;
        public static final byte MESS_PARAM4    = 0x07;
        public static final byte MESS_PARAM5    = 0x08;
        public static final byte MESS_PARAM6    = 0x09;
	
        
	/**
	 * Single-package groups are still arrays, which gives them the same PackageID[] type as the
	 * multi-package bundles that follow.
	 */
	public static final PackageID[] PLUS_UPDATER = 
		{
			PackageID.PLUS_UPDATER,
		};
	
	public static final PackageID[] PLUS_APP_GEM = 
		{
			PackageID.PLUS_GEM,
		};
	public static final PackageID[] PLUS_APP_AAM = 
		{
			PackageID.PLUS_AAM,
		};

	public static final PackageID[] PLUS_NONLOCALIZED_BUNDLE = 
		{
			PackageID.PLUS_LARGE_DB,
			PackageID.PLUS_SMALL_DB,
		};
		
	/**
	 * Six alphabet-language text databases and the alphabet font; no Asian text or font appears in
	 * this bundle.
	 */
	public static final PackageID[] ALPHABET_LANGUAGE_BUNDLE = 
		{
			PackageID.PLUS_TEXT_EN,
			PackageID.PLUS_TEXT_DE,
			PackageID.PLUS_TEXT_FR,
			PackageID.PLUS_TEXT_IT,
			PackageID.PLUS_TEXT_SP,
			PackageID.PLUS_TEXT_RU,
			PackageID.PLUS_FONT_ALPHA,
		};
		
	/**
	 * English text and the alphabet font appear in both language bundles; PLUS_TEXT_ZHT and
	 * PLUS_TEXT_KO are in neither.
	 */
	public static final PackageID[] ASIAN_LANGUAGE_BUNDLE = 
		{
			PackageID.PLUS_TEXT_EN,
			PackageID.PLUS_TEXT_ZHS,
			PackageID.PLUS_TEXT_JA,
			PackageID.PLUS_FONT_ALPHA,
			PackageID.PLUS_FONT_JA,
			PackageID.PLUS_FONT_ZHS,
		};

	/**
	 * dbNumber is not unique: PLUS_GEM and PLUS_AAM share 0x02, text numbers 0x01 to 0x06 reuse
	 * the package numbers above, and PLUS_FONT_JA and PLUS_TEXT_JA both use 0x22, so a number
	 * identifies a constant only within its group.
	 */
	public static enum PackageID
	{
		PLUS_UPDATER       ("BOOT",      0x01),
		PLUS_GEM        ("APP_GEM",      0x02),
		PLUS_AAM        ("APP_AAM",      0x02),
		PLUS_TOC        ("TOC",      	 0x03),
		PLUS_LARGE_DB        ("DB_4",      0x04),
		PLUS_SMALL_DB        ("DB_5",      0x05),
		PLUS_FONT_ALPHA  ("FONT_alpha", 0xFC),
		PLUS_FONT_JA     ("FONT_ja",   0x22),
		PLUS_FONT_ZHS    ("FONT_zhs",  0x20),		

		PLUS_TEXT_EN     ("DB_6_en",   0x01),
		PLUS_TEXT_SP     ("DB_6_es",   0x02),
		PLUS_TEXT_FR     ("DB_6_fr",   0x03),
		PLUS_TEXT_DE     ("DB_6_de",   0x04),
		PLUS_TEXT_IT     ("DB_6_it",   0x05),
		PLUS_TEXT_RU     ("DB_6_ru",   0x06),
		/**
		 * Same name and number as PLUS_TEXT_ZHS; text numbers from 0x20 upward are the
		 * non-alphabet languages, while alphabet texts use 0x01 to 0x06.
		 */
		PLUS_TEXT_FIRST_NON_ALPHABET ("DB_6_zhs",  0x20),
		PLUS_TEXT_ZHS    ("DB_6_zhs",  0x20),
		PLUS_TEXT_ZHT    ("DB_6_zht",  0x21),
		PLUS_TEXT_JA     ("DB_6_ja",   0x22),
		PLUS_TEXT_KO     ("DB_6_ko",   0x23);

		public final int dbNumber;
		public final String dbName;

		/**
		 * The name argument is stored in dbName and the number in dbNumber, the reverse of the
		 * order in which the fields are declared.
		 */
		PackageID(String dbName, int dbNumber)
		{
			this.dbNumber = dbNumber;
			this.dbName = dbName;
		}
	}
}
