/*
 * Public fields of one junction road. copy() is a shallow clone, which is complete because the
 * fields are an enum, a String and an int.
 */
package jp.selvedex.huddevelopkit;

import jp.selvedex.huddevelopkit.command.CloneableData;

/**
 * One road of a junction.
 */
public class DataJunction extends CloneableData {
	public HUDConstants.RoadDirection direction;
	public String roadNumber;
	public int roadNumberType;

	public DataJunction copy() {
		return (DataJunction) clone();
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
