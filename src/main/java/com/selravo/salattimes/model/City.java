/*
 * Models one city for prayer-time lookups: its name, country, a date to compute for, a GeoLocation
 * that carries coordinates and time zone, and when it was last refreshed. Ids come from a static
 * counter shared by every instance. fromRawCity builds a city from a raw record by parsing its
 * coordinates and GMT offset, optionally moving the offset one hour for DST. Callers use
 * isOutOfDate to decide whether to rebuild the city. The copy methods produce fresh-stamped
 * duplicates.
 */
package com.selravo.salattimes.model;

import com.selravo.salattimes.locations.RawCity;
import com.selravo.salattimes.util.Util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * @description Beans/Model class to represent a city in SalatTimes application.
 */
public class City implements Serializable {
	private static final long serialVersionUID = 2946843325554547794L;

	/**
	 * Shared by all City instances; each constructor call takes its current value and then
	 * advances it, so ids start at 0.
	 */
	private static long NEXT_ID = 0l;

	private String name; // name of the city

	private String country;

	private Date currentDate; // current date in the city

	private GeoLocation location; // location of the city

	private Date lastUpdate; // last update of the object

	private long id;

	public City(String name) {
		super();

		this.name = name;
		this.id = NEXT_ID++;
	}

	/* Getters / Setters */

	public long getId() {
		return id;
	}

	public void putIdToNext() {
		// Advances the shared counter first and then takes the new value, so with NEXT_ID at 5
		// this sets the id to 6 and leaves the counter at 6.
		this.id = ++NEXT_ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public GeoLocation getLocation() {
		return location;
	}

	public void setLocation(GeoLocation location) {
		this.location = location;
	}

	public Date getCurrentDate() {
		// Never returns null: an unset date yields a new Date for the moment of the call.
		return currentDate != null ? currentDate : new Date();
	}

	public void setCurrentDate(Date currentDate) {
		this.currentDate = currentDate;
	}

	public void setTimeZone(TimeZone timeZone) {
		// Does nothing until a location is set, since the zone is stored on the GeoLocation.
		if (location != null) {
			location.setTimeZone(timeZone);
		}
	}

	public TimeZone getTimeZone() {
		// Falls back to the device default zone when there is no location.
		return location != null ? location.getTimeZone() : TimeZone.getDefault();
	}

	public boolean isLatAndLongPresent() {
		return location != null ? location.isLatAndLongPresent() : false;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/* Public functions */

	public boolean isOutOfDate() {
		// A city that was never stamped counts as out of date.
		boolean outOfDate = true;

		if (lastUpdate != null) {
			Calendar lastUpdateCalendar = Calendar.getInstance(TimeZone
					.getDefault());
			lastUpdateCalendar.setTime(lastUpdate);
			lastUpdateCalendar.add(Calendar.MINUTE, Util.OUT_OF_DATE);

			Calendar currentCalendar = Calendar.getInstance(TimeZone
					.getDefault());
			currentCalendar.setTime(new Date());

			// Fresh until strictly after lastUpdate plus Util.OUT_OF_DATE minutes; with a
			// 30-minute setting and lastUpdate at 10:00, 10:30 is still fresh and 10:31 is out of
			// date.
			outOfDate = currentCalendar.after(lastUpdateCalendar);
		}

		return outOfDate;
	}

	public City copyWithNewDate(Date date) {
		// The copy takes a new id from the counter, shares the same GeoLocation object and gets
		// lastUpdate set to now, so it reads as fresh.
		City city = new City(this.name);
		city.country = this.country;
		city.currentDate = date;
		city.lastUpdate = new Date();
		city.location = this.location;

		return city;
	}

	public City copy() {
		City city = new City(this.name);
		city.country = this.country;
		city.currentDate = this.currentDate;
		city.lastUpdate = new Date();
		city.location = this.location;

		return city;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only country and name take part, matching equals; id, dates and location are ignored, so
		// a copy equals its source.
		result = prime * result + ((country == null) ? 0 : country.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		City other = (City) obj;
		if (country == null) {
			if (other.country != null) {
				return false;
			}
		} else if (!country.equals(other.country)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

	/**
	 * @description Return the city corresponding to a RawCity instance.
	 * @param rawCity
	 *            rawCity instance to transform in City
	 * @return the city corresponding to the rawCity instance.
	 */
	public static City fromRawCity(RawCity rawCity, boolean dstToCheck) {
		City city = null;

		// A null raw record yields null rather than an exception.
		if (rawCity != null) {
			city = new City(rawCity.name);
			city.country = rawCity.country;

			// Coordinates arrive as text; a malformed value throws NumberFormatException out of
			// this method.
			double lng = Double.parseDouble(rawCity.lng);
			double lat = Double.parseDouble(rawCity.lat);
			String gmt = Util.formatGMT(rawCity.dec);

			if (dstToCheck) {
				Calendar localCalendar = Calendar.getInstance();
				localCalendar.setTime(new Date());
				localCalendar.setTimeZone(TimeZone.getTimeZone(Util.GMT + gmt));

				// The calendar is set to now in the raw offset's zone; the offset moves one hour
				// ahead only if Util.fixDst returns true and the raw dst flag is anything but "0".
				boolean isDstFixed = Util.fixDst(localCalendar, rawCity.country);

				if (isDstFixed && !"0".equals(rawCity.dst)) {
					gmt = Util.incHour(gmt, 1);
				}
			}

			// Time zone built from Util.GMT plus the final offset text; getTimeZone later returns
			// this zone.
			GeoLocation geoLocation = new GeoLocation(rawCity.name, lat, lng,
					TimeZone.getTimeZone(Util.GMT + gmt));
			city.setLocation(geoLocation);
			city.setLastUpdate(new Date());
		}

		return city;
	}

}
