/*
 * ID, image, position and route distance of one waypoint. copy() is a shallow clone, which is
 * complete because every field is primitive.
 */
package jp.selvedex.huddevelopkit;

import jp.selvedex.huddevelopkit.command.CloneableData;

/**
 * One waypoint on the way to the target point.
 */
public class DataWayPoint extends CloneableData {
	public int wayPointID;
	public int image;
	public double latitude;
	public double longitude;
	public int routeDistance;

	public DataWayPoint copy() {
		return (DataWayPoint) clone();
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
