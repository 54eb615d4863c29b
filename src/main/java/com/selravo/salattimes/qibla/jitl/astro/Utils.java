/*
 * Converts angles between degrees and radians, with 180 degrees equal to pi radians.
 */
package com.selravo.salattimes.qibla.jitl.astro;

public class Utils {

	public static double DEG_TO_RAD(double degrees) {
		return degrees * Math.PI / 180.0;
	}

	public static double RAD_TO_DEG(double radians) {
		return radians * 180.0 / Math.PI;
	}
}
