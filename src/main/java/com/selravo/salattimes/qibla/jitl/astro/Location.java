package com.selravo.salattimes.qibla.jitl.astro;

/**
 * @description A place's latitude and longitude, in degrees.
 */
public class Location {

	private double degreeLat;
	private double degreeLong;

	public Location(double degreeLat, double degreeLong) {
		this.degreeLat = degreeLat;
		this.degreeLong = degreeLong;
	}

	public double getDegreeLat() {
		return degreeLat;
	}

	public double getDegreeLong() {
		return degreeLong;
	}
}
