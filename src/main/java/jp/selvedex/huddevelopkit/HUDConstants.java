/*
 * Groups the enums whose constants the app passes into the SDK. Each constant's constructor casts
 * its number to a byte, and getValue() returns that byte, so the byte matters and not the ordinal.
 * The cast keeps only the low eight bits, so 0x80 is stored as -128. Constants with equal bytes in
 * different enums are still distinct types, so one cannot be passed where the other is expected.
 */
package jp.selvedex.huddevelopkit;

/**
 * Values the navigation app hands to the SDK. getValue() is the byte sent to the HUD.
 */
public class HUDConstants {

	/** Car mark colour (settings). */
	public enum CarColor {
		SPEC_CAR_COLOR_RED(0);
		private final byte value;
		CarColor(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Waypoint pin colour (settings). */
	public enum WaypointColor {
		SPEC_WAYPOINT_COLOR_RED(0);
		private final byte value;
		WaypointColor(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Destination pin colour (settings). */
	public enum DestinationColor {
		SPEC_DESTINATION_COLOR_RED(0);
		private final byte value;
		DestinationColor(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Geodetic datum of the coordinates (settings). */
	public enum GeodeticDatumType {
		GEODETIC_TYPE_WGS84(0);
		private final byte value;
		GeodeticDatumType(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Navigation events. */
	public enum NavEvent {
		/**
		 * Start and finish carry bytes 1 and 2. NavigationApp sends the start event together with
		 * a route ID.
		 */
		EVENT_START_ROUTE_GUIDE(1),
		EVENT_FINISH_ROUTE_GUIDE(2);
		private final byte value;
		NavEvent(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Display colours of crowded and jammed traffic. */
	public enum TrafficStateColor {
		TRAFFIC_COLOR_ORANGE(1),
		TRAFFIC_COLOR_RED(2);
		private final byte value;
		TrafficStateColor(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Kind of a route traffic section. */
	public enum RouteTrafficType {
		/**
		 * Crowded is 1 and jammed is 2, the same bytes as orange and red in TrafficStateColor, yet
		 * the two enums stay separate types.
		 */
		TRAFFIC_TYPE_CROWD(1),
		TRAFFIC_TYPE_JAM(2);
		private final byte value;
		RouteTrafficType(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Colour of a time line section. */
	public enum TimeLineColor {
		TIME_LINE_COLOR_GREEN(1);
		private final byte value;
		TimeLineColor(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Roundabout gateway of a guide point. */
	public enum RoundAboutGateWay {
		ROUNDABOUT_NONE(0);
		private final byte value;
		RoundAboutGateWay(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Colour of a guide point. */
	public enum GuideColor {
		GUIDE_COLOR_WHITE(1);
		private final byte value;
		GuideColor(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Attribute of a lane. */
	public enum LaneAttribute {
		LANE_ATTRIBUTE_RECOMMENDED(1);
		private final byte value;
		LaneAttribute(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Lane increase of a lane. */
	public enum LaneIncrease {
		LANE_INCREASE_NONE(0);
		private final byte value;
		LaneIncrease(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Direction of a road at a junction. */
	public enum RoadDirection {
		DIRECTION_STRAIGHT(1);
		private final byte value;
		RoadDirection(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Unit of a distance. */
	public enum DistanceUnit {
		UNIT_INVALID(0);
		private final byte value;
		DistanceUnit(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Guide points by position; the numbered ones come first, in order. */
	public enum GuideTargetNum {
		/**
		 * ordinal() counts positions from 0 while getValue() counts them from 1.
		 * TARGET_GUIDE_POINT_2nd has ordinal 1 and byte 2, and INVALID has ordinal 3 but byte 0.
		 */
		TARGET_GUIDE_POINT_1st(1),
		TARGET_GUIDE_POINT_2nd(2),
		TARGET_GUIDE_POINT_3rd(3),
		TARGET_GUIDE_POINT_INVALID(0);
		private final byte value;
		GuideTargetNum(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Waypoints by position; the numbered ones come first, in order. */
	public enum WaypointNum {
		/**
		 * For the numbered constants, ordinal and value differ by one: TARGET_WAYPOINT_5th has
		 * ordinal 4 and byte 5, and INVALID has ordinal 5 and byte 0.
		 */
		TARGET_WAYPOINT_1st(1),
		TARGET_WAYPOINT_2nd(2),
		TARGET_WAYPOINT_3rd(3),
		TARGET_WAYPOINT_4th(4),
		TARGET_WAYPOINT_5th(5),
		TARGET_WAYPOINT_INVALID(0);
		private final byte value;
		WaypointNum(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Map colour mode. */
	public enum MapColor {
		MAP_COLOR_MODE_DAY(0);
		private final byte value;
		MapColor(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** What the HUD shows in the background. */
	public enum SettingBackground {
		BACKGROUND_GO_ON_ROUTE_GUIDANCE(0);
		private final byte value;
		SettingBackground(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Display groups of speed cameras. */
	public enum SpeedCameraGroupMask {
		/**
		 * Each value is a single distinct bit (A is bit 7, B bit 6, C bit 5), so no two groups
		 * overlap within one mask byte.
		 */
		DISPLAY_GROUP_A(0x80),
		DISPLAY_GROUP_B(0x40),
		DISPLAY_GROUP_C(0x20);
		/**
		 * A Java byte is signed, so A reads back as -128. Use getValue() & 0xFF where the unsigned
		 * value is needed.
		 */
		private final byte value;
		SpeedCameraGroupMask(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** Clock format. */
	public enum TimeFormat {
		USE_24_HOUR_FORMAT(0);
		private final byte value;
		TimeFormat(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}

	/** System of units. */
	public enum UnitTypeSystem {
		UNIT_TYPE_METRIC_SYSTEM(0);
		private final byte value;
		UnitTypeSystem(int value) { this.value = (byte) value; }
		public byte getValue() { return value; }
	}
}
