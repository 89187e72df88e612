package com.evvitro.games.lib.uidevice;

import android.content.res.Resources;

/**
 * The device the game runs on, as a platform and a family. Every Android device is
 * UIDeviceAndroid, newer than the iOS models named here; its family is iPad for a tablet (smallest
 * width of 600 dp or more) and iPhone otherwise.
 */
public class UIDevice {
	static UIDevice currentDevice = null;

	UIDevicePlatform platform;
	UIDeviceFamily family;

	public static UIDevice currentDevice() {
		if (currentDevice == null) {
			currentDevice = new UIDevice();
			currentDevice.platform = UIDevicePlatform.UIDeviceAndroid;
			currentDevice.family = Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? UIDeviceFamily.UIDeviceFamilyiPad : UIDeviceFamily.UIDeviceFamilyiPhone;
		}
		return currentDevice;
	}

	public UIDevicePlatform platformType() {
		return platform;
	}

	public UIDeviceFamily deviceFamily() {
		return family;
	}

	/**
	 * Within one family a higher value is a newer model.
	 */
	public enum UIDevicePlatform {
		UIDeviceUnknown(0),
		UIDevice4iPhone(1),
		UIDevice4GiPod(2),
		UIDevice1GiPad(3),
		UIDeviceAndroid(4);
		private final byte value;        private UIDevicePlatform(int newValue) {  value = (byte)newValue; }        public int getValue() {  return value; }

		public static UIDevicePlatform getItem(int v) {
			UIDevicePlatform result = null;
			switch (v) {
				case 0: result = UIDeviceUnknown; break;
				case 1: result = UIDevice4iPhone; break;
				case 2: result = UIDevice4GiPod; break;
				case 3: result = UIDevice1GiPad; break;
				case 4: result = UIDeviceAndroid; break;
			}
			return result;
		}
	}

	public enum UIDeviceFamily {
		UIDeviceFamilyUnknown(0),
		UIDeviceFamilyiPhone(1),
		UIDeviceFamilyiPod(2),
		UIDeviceFamilyiPad(3);
		private final byte value;        private UIDeviceFamily(int newValue) {  value = (byte)newValue; }        public int getValue() {  return value; }

		public static UIDeviceFamily getItem(int v) {
			UIDeviceFamily result = null;
			switch (v) {
				case 0: result = UIDeviceFamilyUnknown; break;
				case 1: result = UIDeviceFamilyiPhone; break;
				case 2: result = UIDeviceFamilyiPod; break;
				case 3: result = UIDeviceFamilyiPad; break;
			}
			return result;
		}
	}
}
