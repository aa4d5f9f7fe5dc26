package gr.selvoro.citrongo.enterprise.client.basic.core.system.interfacing;

public class SystemRequestsContants {

	/*
	 * An application-scope means to issue flow-control requests (for
	 * example.launch the location settings page) for internal-plugins at the
	 * activity context of the originating activity.
	 */
	public static final int DISPLAY_LOCATION_SETTINGS = 2;

	/**
	 * An application-scope means to issue flow-control requests for
	 * internal-plugins
	 */
	public static final int REENTER_PASSWORD = 1;

	/**
	 * Use first bit as "system" indicator and second for password errors.
	 */
	public static final int CHANGE_PASSWORD = 3;
	public static final int CHANGE_PASSPHRASE = 4;

	/**
	 * Codes up to this value are system requests. Plugin codes start at REQUEST_BASE_PLUGIN, which
	 * is 100, so 51 to 57 stay below it.
	 */
	public static final int SYSTEM_RESERVED = 50;
	public static final int REQUEST_VIDEO_CAPTURE = SYSTEM_RESERVED + 1;
	public static final int REQUEST_PHOTO_CAPTURE = SYSTEM_RESERVED + 2;
	public static final int REQUEST_ENABLE_PASSPHRASE = SYSTEM_RESERVED + 3;
	public static final int REQUEST_CHANGE_PASSPHRASE = SYSTEM_RESERVED + 4;
	public static final int REQUEST_BARCODE_SCAN = SYSTEM_RESERVED + 5;
	public static final int REQUEST_IMPORT_EXTERNAL_FILE = SYSTEM_RESERVED + 6;
	public static final int REQUEST_PLAY_VIDEO = SYSTEM_RESERVED + 7;

	public static final int REQUEST_BASE_PLUGIN = SYSTEM_RESERVED * 2;

	/**
	 * Packs the code into the top byte and the owner into the low 24 bits, e.g. (2, 5) gives
	 * 0x02000005. Only codes 0 to 127 come back unchanged from getRequestCode.
	 */
	public static int makeRequestId(int requestCode, int requestOwner) {
		return requestCode << 24 | (requestOwner & 0xFFFFFF);
	}

	public static int getRequestCode(int requestId) {
		// The request code lives in the top byte, the owner in the lower 3 bytes
		return requestId >> 24 & 0xFFFFFF;
	}

	public static int getRequestOwner(int requestId) {
		return (requestId & 0xFFFFFF);
	}

}
