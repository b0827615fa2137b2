/*
 * Checks a degree pair against the world's ranges and, when it fits, keeps both as whole
 * micro-degrees in x and y for one command.
 */
package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * Converts degrees to the HUD's integer coordinates (degrees x 1,000,000).
 */
public class Coordinate {

	private final String commandName;

	/** Latitude. */
	public int x;

	/** Longitude. */
	public int y;

	public Coordinate(String commandName) {
		this.commandName = commandName;
	}

	/**
	 * @return false (logged) when the latitude is outside +-90 or the longitude outside +-180
	 */
	public boolean convert(double latitude, double longitude) {
		// Written as negated ranges so that NaN, which fails every comparison, is refused too; the
		// bounds themselves (90 and 180) pass.
		if (!(latitude >= -90.0 && latitude <= 90.0) || !(longitude >= -180.0 && longitude <= 180.0)) {
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "latitude/longitude is invalid value");
			return false;
		}
		// Rounds to the nearest micro-degree: 35.5 gives 35500000 and -0.000001 gives -1. A
		// refused pair leaves x and y as they were.
		x = (int) Math.round(latitude * 1000000);
		y = (int) Math.round(longitude * 1000000);
		return true;
	}
}
