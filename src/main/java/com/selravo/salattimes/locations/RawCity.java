/*
 * A city row from the bundled list held as six strings, parsed from one city line and turned into
 * a coordinate key for GPS lookup.
 */
package com.selravo.salattimes.locations;

import com.selravo.salattimes.util.Util;

import java.io.Serializable;

public class RawCity implements Serializable {

	public String country;
	public String name;
	public String lat;
	public String lng;
	public String dec;
	public String dst;

	public RawCity() {}
	
	public RawCity(String country, String name, String lat, String lng, String dec, String dst) {
		this.country = country;
		this.name = name;
		this.lat = lat;
		this.lng = lng;
		this.dec = dec;
		this.dst = dst;
	}

	/**
	 * False if any field is null or empty, as fromStr leaves them after a short line.
	 */
	public boolean isComplete() {
		return country != null && !"".equals(country) &&
			name != null && !"".equals(name) &&
			lat != null && !"".equals(lat) &&
			lng != null && !"".equals(lng) &&
			dec != null && !"".equals(dec) &&
			dst != null && !"".equals(dst);
	}
	
	// Parses "name|lat;lng;dec;dst"
	public static RawCity fromStr(String country, String str) {
		RawCity rawCity = new RawCity();
		if(str != null) {
			try {
				rawCity.country = country;
				
				// For "Name|1.5;2.5;0;1" the fields become "Name", "1.5", "2.5", "0" and "1"; a
				// line without "|" or with fewer than four values throws, leaving the remaining
				// fields null.
				String[] parts = str.split("\\|");
				rawCity.name = parts[0];

				String[] data = parts[1].split(";");
				rawCity.lat = data[0];
				rawCity.lng = data[1];
				rawCity.dec = data[2];
				rawCity.dst = data[3];
			} catch (Exception e) {
				// Do nothing
			}
		}
		return rawCity;
	}
	
	public static String keyCoord(RawCity rawCity) {
		String key = null;
		if(rawCity != null) {
			try {
				// A null or non-numeric coordinate throws and the key stays null.
				double lat = Double.parseDouble(rawCity.lat);
				double lng = Double.parseDouble(rawCity.lng);
				key = Util.GPS_CACHE_FORMATTER.format(lat) + ";" + Util.GPS_CACHE_FORMATTER.format(lng);
			} catch(Exception e) {
				// Do nothing
			}
		}
		return key;
	}

}
