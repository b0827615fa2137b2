/*
 * Start and end of one traffic section, each given as latitude, longitude and distance, plus its
 * type. copy() is a shallow clone, complete because every field is primitive or an enum.
 */
package jp.selvedex.huddevelopkit;

import jp.selvedex.huddevelopkit.command.CloneableData;

/**
 * One traffic section on the route.
 */
public class DataRouteTraffic extends CloneableData {
	public double startLatitude;
	public double startLongitude;
	public int startDistance;
	public double endLatitude;
	public double endLongitude;
	public int endDistance;
	public HUDConstants.RouteTrafficType trafficType;

	public DataRouteTraffic copy() {
		return (DataRouteTraffic) clone();
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
