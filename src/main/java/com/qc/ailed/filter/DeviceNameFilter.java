package com.qc.ailed.filter;

/**
 * 设备过滤器
 * 
 */
public class DeviceNameFilter {
	
	/**
	 * True when the name starts with "LEDBlue" or "LEDBLE"; a null name throws
	 * NullPointerException.
	 */
	public static boolean isLedDevice(String deviceName) {

		if (!deviceName.startsWith("LEDBlue") 
				&& !deviceName.startsWith("LEDBLE")) {
				return false;
		}
		
		return true;
	}

	 
}
