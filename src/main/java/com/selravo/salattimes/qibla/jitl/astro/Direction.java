package com.selravo.salattimes.qibla.jitl.astro;

/**
 * @description Enum reprensents the Direction object.
 */
public enum Direction {
	/**
	 * Four cardinal points only, with no intermediate directions.
	 */
	NORTH, SOUTH, EAST, WEST;
}
