/*
 * Holds a named place with its coordinates, time zone and two country code fields, all mutable
 * through setters; the country codes stay null until they are set.
 */
package com.selravo.salattimes.model;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

/**
 * @description A place: name, coordinates, time zone and country codes.
 */
public class GeoLocation implements Serializable {
	/**
	 * Fixed, so the serialization id does not change when the class is recompiled or gains
	 * methods.
	 */
	private static final long serialVersionUID = 1L;

	private String locationName;

	private double latitude;

	private double longitude;

	private TimeZone timeZone;

	private String countryCode;

	private String realCountryCode;

	/**
	 * Without a time zone, the device's zone is used.
	 */
	public GeoLocation(String name, double latitude, double longitude) {
		// The default zone is read at construction; later changes to the device zone are not
		// followed.
		this(name, latitude, longitude, TimeZone.getDefault());
	}

	public GeoLocation(String name, double latitude, double longitude, TimeZone timeZone) {
		this.locationName = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeZone = timeZone;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getRealCountryCode() {
		return realCountryCode;
	}

	public void setRealCountryCode(String realCountryCode) {
		this.realCountryCode = realCountryCode;
	}

	/**
	 * False when a coordinate is missing (NaN).
	 */
	public boolean isLatAndLongPresent() {
		// For example, latitude 48.1 with a NaN longitude gives false.
		return !Double.isNaN(latitude) && !Double.isNaN(longitude);
	}

	/**
	 * The zone's present offset from UTC in hours, e.g. 5.5 for GMT+5:30.
	 */
	public double getTimeZoneInHours() {
		// getOffset at the current instant includes daylight saving: a zone one hour east of UTC
		// returns 7,200,000 / 3,600,000 = 2.0 while summer time is in force.
		return timeZone.getOffset(new Date().getTime()) / (3600 * 1000.0);
	}
}
