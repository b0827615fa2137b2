/*
 * Distance range and colour of one time line section. copy() clones it field by field, and
 * duplicate() returns that clone.
 */
package jp.selvedex.huddevelopkit;

import jp.selvedex.huddevelopkit.command.CloneableData;

/**
 * One section of the route's time line.
 */
public class DataTimeLine extends CloneableData {
	public int startDistance;
	public int endDistance;
	public HUDConstants.TimeLineColor color;

	public DataTimeLine copy() {
		return (DataTimeLine) clone();
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
