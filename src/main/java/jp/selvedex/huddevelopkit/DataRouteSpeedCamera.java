/*
 * Position, distance, type and display group of one camera. copy() is a shallow clone, which is
 * complete because the group is an enum constant.
 */
package jp.selvedex.huddevelopkit;

import jp.selvedex.huddevelopkit.command.CloneableData;

/**
 * One speed camera on the route.
 */
public class DataRouteSpeedCamera extends CloneableData {
	public double latitude;
	public double longitude;
	public int distance;
	public int type;
	public HUDConstants.SpeedCameraGroupMask group;

	public DataRouteSpeedCamera copy() {
		return (DataRouteSpeedCamera) clone();
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
