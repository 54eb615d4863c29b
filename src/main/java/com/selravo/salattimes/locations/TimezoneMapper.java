package com.selravo.salattimes.locations;

import net.iakovlev.timeshape.TimeZoneEngine;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Optional;

/**
 * Finds the time zone at some coordinates, offline.
 */
public class TimezoneMapper {

	private static TimeZoneEngine ENGINE;

	/**
	 * The present offset of the zone at those coordinates, as "+h:mm" or "-h:mm"; "uninhabited"
	 * where no land zone is found, "unknown" for coordinates out of range.
	 */
	public static synchronized String latLngToTimezoneOffset(double latitude, double longitude) {
		if (!(latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180)) {
			return "unknown";
		}
		// Loading the zone shapes takes a few seconds, so it is done once, on first use.
		if (ENGINE == null) {
			ENGINE = TimeZoneEngine.initialize();
		}
		Optional<ZoneId> zone = ENGINE.query(latitude, longitude);
		// Open sea has only the nautical "Etc/GMT" zones: no one lives there.
		if (!zone.isPresent() || zone.get().getId().startsWith("Etc/")) {
			return "uninhabited";
		}
		int seconds = zone.get().getRules().getOffset(Instant.now()).getTotalSeconds();
		int minutes = Math.abs(seconds) / 60;
		return (seconds < 0 ? "-" : "+") + (minutes / 60) + ":" + String.format("%02d", minutes % 60);
	}
}
