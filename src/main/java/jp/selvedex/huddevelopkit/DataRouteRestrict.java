/*
 * Position, start distance and type of one restriction. copy() is a shallow clone, which copies
 * everything because every field is primitive.
 */
package jp.selvedex.huddevelopkit;

import jp.selvedex.huddevelopkit.command.CloneableData;

/**
 * One traffic restriction on the route.
 */
public class DataRouteRestrict extends CloneableData {
	public double latitude;
	public double longitude;
	public int startDistance;
	public int type;

	public DataRouteRestrict copy() {
		return (DataRouteRestrict) clone();
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
