package com.selravo.salattimes.qibla.jitl.astro;

/**
 * @description An angle in decimal degrees, and as degrees, minutes and seconds.
 */
public class Dms {

	private double decimalValue;

	public Dms(double decimalValue) {
		this.decimalValue = decimalValue;
	}

	public double getDecimalValue() {
		return decimalValue;
	}

	/** Whole degrees, with the angle's sign. */
	public int getDegree() {
		return (int) decimalValue;
	}

	public int getMinute() {
		return (int) ((Math.abs(decimalValue) - Math.abs(getDegree())) * 60);
	}

}
