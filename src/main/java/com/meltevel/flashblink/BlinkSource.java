/*
 * Shared constants and one global flag. The mode strings name what started a flash and are handed
 * to FlashController.setEvent, for example by TorchSwitch. The arrays hold permission sets for
 * EasyPermissions, such as the camera set that MainActivity requests.
 */
package com.meltevel.flashblink;

import android.Manifest;

public class BlinkSource {

	/**
	 * NumberFilter sets this to true once a contact's own flash timings have been written into
	 * CameraPreview.
	 */
	public static boolean contactSettingsActive = false;
	public static String modeRegular = "REGULAR";
	public static String modeCall = "CALL";
	public static String modeSms = "SMS";
	public static String modeAlarm = "ALARM";
	public static String modeThirdPartyApps = "THIRDPARTYAPPS";
	public static String modeContactsFilter = "CONTACTSFILTER";
	public static String modeMissedCallAlert = "MISSEDCALLALERT";
	public static String modeUnreadSmsAlert = "UNREADSMSALERT";
	public static String modeTorch = "TORCH";
	public static String modeTest = "TEST";
	public static String modeNone = "NONE";
	public static String modeTorchWidget = "TORCHWIDGET";
	public static String modeCallExtras = "CALLEXTRAS";


	public static final String[] cameraPermissions = { Manifest.permission.CAMERA };
	public static final String[] phoneStatePermissions = { Manifest.permission.READ_PHONE_STATE };
	public static final String[] contactsPermissions = { Manifest.permission.READ_CONTACTS };
}
