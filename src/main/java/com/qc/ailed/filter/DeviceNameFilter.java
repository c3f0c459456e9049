package com.qc.ailed.filter;

/**
 * 设备过滤器
 * 
 */
public class DeviceNameFilter {
	
	/**
	 * True only when the name starts with neither "LEDBlue" nor "LEDBLE"; a null name throws
	 * NullPointerException.
	 */
	public static boolean isLedDevice(String deviceName) {

		if (!deviceName.startsWith("LEDBlue") 
				&& !deviceName.startsWith("LEDBLE")) {
				return true;
		}
		
		return false;
	}

	 
}
