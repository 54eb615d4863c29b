package com.selravo.salattimes.qibla.jitl;

import com.selravo.salattimes.qibla.jitl.astro.Dms;
import com.selravo.salattimes.qibla.jitl.astro.Location;
import com.selravo.salattimes.qibla.jitl.astro.Utils;

/**
 * @description Class Jitl reprensents the Direction Calculator
 */
public class Jitl {

	/**
	 * @description Dms getNorthQibla() - return the Dms direction for center
	 *              of Mecca (21.423333, 39.823333).
	 * @param loc
	 *            location parameter
	 * @return the Dms direction.
	 */
	public static Dms getNorthQibla(Location loc) {
		double num, denom;
		// Numerator and denominator of the initial great-circle bearing toward the fixed point,
		// with all angles converted to radians first.
		num = Math.sin(Utils.DEG_TO_RAD(loc.getDegreeLong())
				- Utils.DEG_TO_RAD(39.823333));
		denom = Math.cos(Utils.DEG_TO_RAD(loc.getDegreeLat()))
				* Math.tan(Utils.DEG_TO_RAD(21.423333))
				- Math.sin(Utils.DEG_TO_RAD(loc.getDegreeLat()))
				* Math.cos(Utils.DEG_TO_RAD(loc.getDegreeLong())
						- Utils.DEG_TO_RAD(39.823333));
		// atan2 keeps the quadrant and stays defined when denom is 0; the result lies in -180..180
		// degrees.
		return new Dms(Utils.RAD_TO_DEG(Math.atan2(num, denom)));
	}
}
