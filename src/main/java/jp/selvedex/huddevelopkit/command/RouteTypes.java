/*
 * Holds one inclusive 0..max check per route type field, with max the largest value the field can
 * hold: 0xFF for one-byte fields, 0xFFFF for two-byte ones.
 */
package jp.selvedex.huddevelopkit.command;

/**
 * Valid values of the route data's type fields: a value is valid when it fits the field it is
 * written to.
 */
public class RouteTypes {

	/** Values 0..max. */
	public static class Range {
		private final int max;

		public Range(int max) {
			this.max = max;
		}

		public boolean isValid(int value) {
			// Both ends are inclusive, so 0xFFFF passes restrictTypes, and a negative value fails
			// every range.
			return value >= 0 && value <= max;
		}
	}

	public static final Range restrictTypes = new Range(0xFFFF);
	public static final Range speedCameraTypes = new Range(0xFF);
	public static final Range ImageIds = new Range(0xFFFF);
	public static final Range RoadNumberTypes = new Range(0xFFFF);
	public static final Range LaneArrowImages = new Range(0xFFFF);
	public static final Range SignboardTypes = new Range(0xFF);
}
