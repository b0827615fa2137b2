/*
 * Public fields of one lane. copy() is a field-for-field clone, and duplicate() hands that copy on
 * as an Object.
 */
package jp.selvedex.huddevelopkit;

import jp.selvedex.huddevelopkit.command.CloneableData;

/**
 * One lane of a guide point.
 */
public class DataLane extends CloneableData {
	public int laneArrowType;
	public HUDConstants.LaneAttribute laneAttribute;
	public HUDConstants.LaneIncrease laneIncrease;

	public DataLane copy() {
		return (DataLane) clone();
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
