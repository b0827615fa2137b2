/*
 * Public id, hour and minute, set by the constructor. copy() is a shallow clone, complete because
 * all three are ints.
 */
package jp.selvedex.huddevelopkit.command;

/**
 * Estimated arrival time at a waypoint (id) or the destination; hour and minute -1 mean unset.
 */
public class ArrivalTime extends CloneableData {
	public int id;
	public int hour;
	public int minute;

	public ArrivalTime(int id, int hour, int minute) {
		this.id = id;
		this.hour = hour;
		this.minute = minute;
	}

	public ArrivalTime copy() {
		return (ArrivalTime) clone();
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
