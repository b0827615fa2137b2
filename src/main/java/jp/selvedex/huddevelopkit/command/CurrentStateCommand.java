/*
 * Turns the public navigation and display fields into one byte payload for the HUD. build() resets
 * its per-build state, then runs the put steps in a fixed order. putRouteState runs the check
 * methods first and stores route, guide point, waypoint and speed camera states; these decide
 * which later sections are written, and any -1 result ends the build with null. Each put goes
 * either straight to the little-endian buffer (dry run) or through EscapeWriter with the running
 * checksum, while bytesWritten counts the unescaped bytes. write() builds and hands the buffer,
 * length, offset, count and checksum to the CommandBuffer; buildDryRun() only returns the raw
 * bytes.
 */
package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.selvedex.huddevelopkit.HUDConstants.DistanceUnit;
import jp.selvedex.huddevelopkit.HUDConstants.GuideTargetNum;
import jp.selvedex.huddevelopkit.HUDConstants.MapColor;
import jp.selvedex.huddevelopkit.HUDConstants.SettingBackground;
import jp.selvedex.huddevelopkit.HUDConstants.SpeedCameraGroupMask;
import jp.selvedex.huddevelopkit.HUDConstants.TimeFormat;
import jp.selvedex.huddevelopkit.HUDConstants.UnitTypeSystem;
import jp.selvedex.huddevelopkit.HUDConstants.WaypointNum;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

/**
 * @brief HUD コマンドの現在状態 を保持するクラス
 */
public class CurrentStateCommand extends BaseCommand {

    /**
     * Each build allocates a fresh buffer of exactly this many bytes and never grows it.
     */
    public static final int MAX_BUFFER_SIZE = 250;

    /**
     * Byte length handed to encodeText for each guide point's distance text.
     */
    public static final int DISTANCE_BYTE_LENGTH = 4;

    /**
     * Checked by validateTime and written by putTime. After reset they are -1, which fails the
     * check, so they must be set before a build succeeds; all-zero values pass as an unset time.
     */
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;

    /**
     * The color's value fills the top two bits of the second payload byte (shifted left by 6);
     * null aborts the build.
     */
    public MapColor mapColorMode;
    public TimeFormat timeFormat;
    /**
     * Sets bit 0x40 of the third payload byte.
     */
    public boolean mapDisplayFlag;
    /**
     * Its value is sent as one byte followed by three zero bytes; null aborts the build.
     */
    public UnitTypeSystem unitSystem;
    public SettingBackground settingBackground;
    public EnumSet<SpeedCameraGroupMask> speedCameraGroups;

    /**
     * Cast to a byte and shifted left by 2 into the map color byte, e.g. color value 1 and appTask
     * 3 give 0x40 | 0x0C = 0x4C.
     */
    public int appTask;

    /**
     * Packed into the first payload byte as bits 0x80, 0x40, 0x20 and 0x10 in this order.
     */
    public boolean flagA;
    public boolean flagB;
    public boolean flagC;
    public boolean flagD;

    /**
     * The speed camera section is written only when this is true and the group set is non-null and
     * non-empty.
     */
    public boolean speedCameraEnabled;
    /**
     * Sent as a byte 1 or 0, followed by a zero byte.
     */
    public boolean alertEnabled;
    /**
     * Zero sends a 0 flag byte and a 0 limit; a negative value aborts the build; values above 255
     * are clamped and stored back here.
     */
    public int speedLimit;

    /**
     * 0 means no route, so the route, guide point and waypoint sections are left out; -15 to -1
     * abort the build; any other value includes the route.
     */
    public int routeId;

    /** 目的地までの距離 */
    public int destinationDistance;

    /** 目的地への到着予想時刻（例：13:39→hour=13、minute=39）*/
    public ArrivalTime destinationArrival;

    /** ガイドポイントまでの距離 */
    public HashMap<GuideTargetNum, GuidePointInfo> guidePoints;

    /**  経由地ごとの到着予想時刻 */
    public HashMap<WaypointNum, ArrivalTime> waypoints;

    /**
     * The running XOR checksum of one build's escaped writes, handed on to addCommand. It is
     * cleared at the start of each build.
     */
    byte[] cs = new byte[1];

    /**
     * Section states set by putRouteState and read by the later puts: 1 writes the section, 0
     * skips it, -1 stops the build. build sets them to -1 before each run.
     */
    int routeState;

    int guidePointState;

    int waypointState;

    /**
     * Never -1 after putRouteState, since checkSpeedCameras only returns 0 or 1.
     */
    int speedCameraState;

    /**
     * Number of leading consecutive guide points (1st, then 2nd, then 3rd) found by
     * checkGuidePoints; it counts up from its current value, which is why build zeroes it first.
     */
    int guidePointCount;

    /**
     * Same for waypoints, 1st through 5th, e.g. keys 1st, 2nd and 4th give 2, and the 4th entry is
     * not written.
     */
    int waypointCount;

    /**
     * Replaced by each build and returned flipped.
     */
    ByteBuffer buffer;

    /**
     * When true, the put helpers write straight to the buffer instead of through EscapeWriter.
     */
    boolean dryRun;

    /**
     * Passed to addCommand; only a non-dry build updates it, so after a dry run it still holds the
     * previous build's value.
     */
    int length;

    int offset;

    /**
     * コンストラクタ
     */
    public CurrentStateCommand() {
        // Only the name and containers are set here; the other fields keep Java defaults until
        // reset(), so mapColorMode, unitSystem and timeFormat start null and a build fails until
        // they are set.
        setName("CurrentState");

        // Id 0 with hour and minute -1, the pair validateArrivalTime treats as unset.
        destinationArrival = new ArrivalTime(0, -1, -1);
        guidePoints = new HashMap<GuideTargetNum, GuidePointInfo>();
        waypoints = new HashMap<WaypointNum, ArrivalTime>();
    }

    /**
     * このコマンドのすべての値をリセットする
     */
    public void reset() {

        year = -1;
        month = -1;
        day = -1;
        hour = -1;
        minute = -1;
        second = -1;
        mapColorMode = MapColor.MAP_COLOR_MODE_DAY;
        timeFormat = TimeFormat.USE_24_HOUR_FORMAT;
        mapDisplayFlag = false;
        unitSystem = UnitTypeSystem.UNIT_TYPE_METRIC_SYSTEM;
        settingBackground = SettingBackground.BACKGROUND_GO_ON_ROUTE_GUIDANCE;
        appTask = 0;
        // All three groups are on, yet the speed camera section stays out while speedCameraEnabled
        // is false.
        speedCameraGroups = EnumSet.of(SpeedCameraGroupMask.DISPLAY_GROUP_A,
                SpeedCameraGroupMask.DISPLAY_GROUP_B, SpeedCameraGroupMask.DISPLAY_GROUP_C);
        flagA = false;
        flagB = false;
        flagC = false;
        flagD = false;
        speedCameraEnabled = false;
        speedLimit = 0x00;
        alertEnabled = false;
        routeId = 0;
        destinationDistance = -1;
        // Updated in place, so the arrival id survives the reset.
        destinationArrival.hour = -1;
        destinationArrival.minute = -1;
        // Cleared in place; copies made earlier hold their own maps and are not affected.
        guidePoints.clear();
        waypoints.clear();

        // Build state is dropped too; the next build reallocates the buffer.
        buffer = null;
        dryRun = false;
        length = 0;
        offset = 0;
        bytesWritten = 0;

        cs[0] = 0x00;

        routeState = 0;
        guidePointState = 0;
        waypointState = 0;
        speedCameraState = 0;
        guidePointCount = 0;
        waypointCount = 0;
    }

    /**
     * このコマンドのクローンを作成する
     */
    public CurrentStateCommand copy() {

        // super.clone() copies only references, so the arrival time, the speed camera groups and
        // both maps are rebuilt with copied entries. This keeps the clone from sharing them.
        CurrentStateCommand clone = (CurrentStateCommand) super.clone();
        clone.destinationArrival = new ArrivalTime(destinationArrival.id, destinationArrival.hour,
                destinationArrival.minute);
        if (speedCameraGroups != null) {
            clone.speedCameraGroups = speedCameraGroups.clone();
        }

        HashMap<GuideTargetNum, GuidePointInfo> srcRemain = this.guidePoints;
        HashMap<WaypointNum, ArrivalTime> srcArrival = this.waypoints;

        if (srcRemain != null) {
            clone.guidePoints = new HashMap<GuideTargetNum, GuidePointInfo>();
            for (Map.Entry<GuideTargetNum, GuidePointInfo> entry : srcRemain.entrySet()) {
                // Each value goes through its own copy(), so a null value in either map throws a
                // NullPointerException here.
                clone.guidePoints.put(entry.getKey(), entry.getValue().copy());
            }
        }

        if (srcArrival != null) {
            clone.waypoints = new HashMap<WaypointNum, ArrivalTime>();
            for (Map.Entry<WaypointNum, ArrivalTime> entry : srcArrival.entrySet()) {
                clone.waypoints.put(entry.getKey(), entry.getValue().copy());
            }
        }
        return clone;
    }

    @Override
    public Object duplicate() {
        // Delegates to copy(), so a duplicate gets its own maps, group set and arrival time.
        return copy();
    }

    /**
     *  @brief このコマンドをHUDに送信するために、コマンドを作成する
     *
     * @param pBuff EscapeWriter に実際に書き込むことになるバッファーを表す CommandBuffer
     * @return コマンドの生成状態を表す列挙
     */
    @Override
    public CommandStatus write(CommandBuffer pBuff) {

        // Cleared so the put helpers go through EscapeWriter and update length and offset, even
        // after an earlier dry run.
        this.dryRun = false;

        // On a failed build nothing is added to the CommandBuffer.
        ByteBuffer sendBuff = build();
        if (sendBuff == null) {
            return CommandStatus.Error;
        }
        // length, offset, bytesWritten and the checksum must come from the build just above.
        pBuff.addCommand(sendBuff, '\u0300', (byte) 0, (byte) 0, length, offset,
                bytesWritten, cs[0]);

        return CommandStatus.Transmit_All_Data;
    }

    public ByteBuffer buildDryRun() {

        // Dry runs write raw bytes and leave length and offset untouched.
        this.dryRun = true;

        return build();
    }

    public ByteBuffer build() {
        // A new buffer per build, so a buffer returned by an earlier build is not overwritten.
        this.buffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.bytesWritten = 0;

        cs[0] = 0x00;
        // These stay -1 until putRouteState sets them; every put that reads them runs after it
        // below.
        this.routeState = -1;
        this.guidePointState = -1;
        this.waypointState = -1;
        this.speedCameraState = -1;
        // The check methods increment these counts, so they must start at 0 on each build.
        this.guidePointCount = 0;
        this.waypointCount = 0;

        // The writer is created once and reused across builds.
        if (writer == null) {
            writer = new EscapeWriter();
        }

        // The order of these steps is the byte order of the payload; the first failing step
        // returns null and leaves a partly written buffer.
        if (!putFlags()) {
            return null;
        }
        if (!putMapColorMode()) {
            return null;
        }
        if (!putMapDisplayFlag()) {
            return null;
        }
        // Must run before putRouteId, putGuidePoints, putWaypoints and putSpeedCameras, which read
        // the states it sets.
        if (!putRouteState()) {
            return null;
        }
        if (!putUnits()) {
            return null;
        }
        if (!putTime()) {
            return null;
        }
        if (!putTimeFormat()) {
            return null;
        }
        if (!putSpeedLimitFlag()) {
            return null;
        }
        if (!putSpeedLimit()) {
            return null;
        }
        if (!putAlert()) {
            return null;
        }
        if (!putRouteId()) {
            return null;
        }
        if (!putGuidePoints()) {
            return null;
        }
        if (!putWaypoints()) {
            return null;
        }
        if (!putSpeedCameras()) {
            return null;
        }

        // Flips the buffer and, outside a dry run, records length and offset for write().
        finish();

        return wrapFrame(this.buffer);
    }

    /**
     * E.g. flagA and flagD set give 0x80 | 0x10 = 0x90.
     */
    private boolean putFlags() {

        int data = 0x00;

        if (flagA) {
            data = data | 0x80;
        }

        if (flagB) {
            data = data | 0x40;
        }

        if (flagC) {
            data = data | 0x20;
        }

        if (flagD) {
            data = data | 0x10;
        }

        putByte((byte) data);

        return true;
    }

    private boolean putMapColorMode() {

        if (mapColorMode == null) {
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory",
                    "mapColorMode is null");
            return false;
        }

        int data = (mapColorMode.getValue() << 6) | ((byte) appTask << 2);
        putByte((byte) data);

        return true;
    }

    private boolean putMapDisplayFlag() {

        int data = 0x00;
        if (mapDisplayFlag) {
            data |= 0x40;
        }
        putByte((byte) data);

        return true;
    }

    private boolean putRouteState() {

        // An absent route forces the guide point and waypoint states to 0 without checking them.
        // E.g. routeId 5, guide points 1st and 2nd and cameras off give 0x80 | 0x40 | 0x20 = 0xE0,
        // since checkArrival yields only 1 or -1.
        routeState = checkRouteId();
        if (routeState != 1) {
            guidePointState = 0;
            waypointState = 0;
        } else {
            guidePointState = checkGuidePoints();
            waypointState = checkArrival();
        }
        // Checked even without a route, so the camera section does not depend on it.
        speedCameraState = checkSpeedCameras();

        if (routeState == -1 || guidePointState == -1 || waypointState == -1
                || speedCameraState == -1) {
            return false;
        }

        int data = 0x00;
        if (routeState == 1) {
            data |= 0x80;
        }
        if (guidePointState == 1) {
            data |= 0x40;
        }
        if (waypointState == 1) {
            data |= 0x20;
        }
        if (speedCameraState == 1) {
            data |= 0x10;
        }
        putByte((byte) data);

        return true;
    }

    private boolean putUnits() {

        if (unitSystem == null) {
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory",
                    "unitMeasurement is null");
            return false;
        }

        putByte(unitSystem.getValue());
        putByte((byte) 0x00);
        putByte((byte) 0x00);
        putByte((byte) 0x00);

        return true;
    }

    private boolean putTime() {

        // Only -1 stops the build; an unset time (0) still writes the fields, which are then
        // zeros.
        int res = validateTime(year, month, day, hour, minute, second);
        if (res == -1) {
            return false;
        }

        String str;
        byte tmp;

        // Four digits, so the unset year 0 gives 0000.
        str = String.format(Locale.US, "%04d", year);
        // Splits the four digits into two byte values holding decimal pairs, e.g. 2345 gives 23
        // then 45.
        String yearUpper = str.substring(0, 2);
        String yearLower = str.substring(2, 4);

        tmp = Integer.valueOf(yearUpper).byteValue();
        putByte(tmp);
        tmp = Integer.valueOf(yearLower).byteValue();
        putByte(tmp);

        putByte((byte) month);
        putByte((byte) day);

        putByte((byte) hour);
        putByte((byte) minute);

        putByte((byte) second);

        return true;
    }

    private boolean putTimeFormat() {

        if (timeFormat == null) {
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory",
                    "timeDisplayFormat is null");
            return false;
        }

        putByte(timeFormat.getValue());

        return true;
    }

    private boolean putSpeedLimitFlag() {

        // Any non-zero limit gives flag 1; this runs before putSpeedLimit checks the sign, so a
        // negative limit writes this byte and then fails.
        if (speedLimit == 0) {
            putByte((byte) 0x00);
        } else {
            putByte((byte) 0x01);
        }

        return true;
    }

    private boolean putSpeedLimit() {

        if (speedLimit < 0) {
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory",
                    "speedLimit is invalid value");
            return false;
        }

        // Stored back in the field, so e.g. 300 becomes 255 for this and every later build.
        speedLimit = Math.min(speedLimit, 0xFF);

        putByte((byte) speedLimit);

        return true;
    }

    private boolean putAlert() {

        if (alertEnabled) {
            putByte((byte) 0x01);
        } else {
            putByte((byte) 0x00);
        }

        putByte((byte) 0x00);

        return true;
    }

    private boolean putRouteId() {

        // Without a route no bytes are written here.
        if (routeState != 1) {
            return true;
        }

        putInt(routeId);

        return true;
    }

    private boolean putGuidePoints() {

        if (guidePointState != 1) {
            return true;
        }

        // The guide point section starts with the route id again, then the count as 2 bytes and
        // two zero bytes.
        putInt(routeId);

        putChar((char) guidePointCount);
        putByte((byte) 0x00);
        putByte((byte) 0x00);

        GuideTargetNum[] targets = GuideTargetNum.values();
        // Entries are looked up by enum index, so the first guidePointCount constants of
        // GuideTargetNum have to be the keys checkGuidePoints counted.
        for (int index = 0; index < guidePointCount; ++index) {

            GuidePointInfo guidePoint = guidePoints.get(targets[index]);

            // Only result 1 is accepted: an id, distance or unit that the validators report as
            // unset (0) still fails the build, after an extra log line.
            int guidePointResult = validateGuidePointId(guidePoint.guidePointId);
            if (guidePointResult != 1) {
                if (guidePointResult == 0) {
                    DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory",
                            "GuidePointID is invalid value");
                    return false;
                } else {
                    return false;
                }
            }
            putInt(guidePoint.guidePointId);

            int guidePointDistanceResult = validateDistance(guidePoint.distance);
            if (guidePointDistanceResult != 1) {
                if (guidePointDistanceResult == 0) {
                    String log = "distance to a guidePoint is invalid value";
                    DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
                    return false;
                } else {
                    return false;
                }
            }
            // Each guide point takes the 4-byte id, the 4-byte distance, the encoded text, the
            // unit byte and two zero bytes.
            putInt(guidePoint.distance);
            byte[] bStr = encodeText(guidePoint.distanceText, DISTANCE_BYTE_LENGTH);
            putBytes(bStr);

            int unitResult = validateUnit(guidePoint.distanceUnit);
            if (unitResult != 1) {
                if (unitResult == 0) {
                    String log = "unit of distance is invalid value";
                    DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
                    return false;
                } else {
                    return false;
                }
            }
            putByte(guidePoint.distanceUnit.getValue());
            putByte((byte) 0x00);
            putByte((byte) 0x00);
        }

        return true;
    }

    private boolean putWaypoints() {

        if (waypointState != 1) {
            return true;
        }

        // The header holds the route id, the destination distance (an unset -1 is sent as is), the
        // 2-byte count, two zero bytes, then arrival hour and minute and two more zero bytes.
        putInt(routeId);

        putInt(destinationDistance);

        putChar((char) waypointCount);
        putByte((byte) 0x00);
        putByte((byte) 0x00);

        // An unset hour or minute of -1 is cast to the byte 0xFF.
        putByte((byte) destinationArrival.hour);
        putByte((byte) destinationArrival.minute);
        putByte((byte) 0x00);
        putByte((byte) 0x00);

        WaypointNum[] targets = WaypointNum.values();
        for (int index = 0; index < waypointCount; ++index) {

            ArrivalTime at = waypoints.get(targets[index]);

            // Both checks run before either result is tested, so an invalid arrival time is logged
            // even when the id check fails.
            int waypointIDResult = validateWaypointId(at.id);
            int waypointArrivalTimeResult = validateArrivalTime(at);
            if (waypointIDResult != 1) {
                if (waypointIDResult == 0) {
                    String log = "WayPointID is invalid value";
                    DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
                    return false;
                } else {
                    return false;
                }
            }
            if (waypointArrivalTimeResult == 1 || waypointArrivalTimeResult == 0) {
                // 1 と 0 はエラーではない
            } else {
                return false;
            }

            // The id goes out as a 2-byte char, which holds 0 to 0xFFFF exactly; an unset id of -1
            // has already failed above.
            putChar((char) at.id);
            putByte((byte) 0x00);
            putByte((byte) 0x00);

            // An unset time (-1, -1) passes the check above and is sent as 0xFF 0xFF.
            putByte((byte) at.hour);
            putByte((byte) at.minute);
            putByte((byte) 0x00);
            putByte((byte) 0x00);
        }

        return true;
    }

    private boolean putSpeedCameras() {

        if (speedCameraState != 1) {
            return true;
        }

        // Groups A, B and C map to bits 0x80, 0x40 and 0x20, followed by three zero bytes.
        int data = 0x00;
        if (speedCameraGroups.contains(SpeedCameraGroupMask.DISPLAY_GROUP_A)) {
            data |= 0x80;
        }
        if (speedCameraGroups.contains(SpeedCameraGroupMask.DISPLAY_GROUP_B)) {
            data |= 0x40;
        }
        if (speedCameraGroups.contains(SpeedCameraGroupMask.DISPLAY_GROUP_C)) {
            data |= 0x20;
        }

        putByte((byte) data);

        putByte((byte) 0x00);
        putByte((byte) 0x00);
        putByte((byte) 0x00);

        return true;
    }

    private int checkRouteId() {

        // Returns 1 for every other value, including negatives below -15, e.g. -16.
        if (this.routeId == 0) {
            return 0;
        }

        if (this.routeId >= -15 && this.routeId < 0) {
            String log = "routeID is invalid value";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;
        }
        return 1;
    }

    private int checkGuidePoints() {
        if (guidePoints == null) {
            String log = "HashMap for DistanceToGuidePoint is null. Unexpected Error!";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;
        }

        // An empty map, or one holding the INVALID key, gives 0, which leaves out the guide point
        // section without an error.
        if (guidePoints.isEmpty()) {
            return 0;
        }

        if (guidePoints.containsKey(GuideTargetNum.TARGET_GUIDE_POINT_INVALID)) {
            return 0;
        }
        // Counting stops at the first gap, so keys 1st and 3rd give 1. A map with other keys but
        // no 1st fails with -1.
        if (guidePoints.containsKey(GuideTargetNum.TARGET_GUIDE_POINT_1st)) {
            guidePointCount++;
            if (guidePoints.containsKey(GuideTargetNum.TARGET_GUIDE_POINT_2nd)) {
                guidePointCount++;
                if (guidePoints.containsKey(GuideTargetNum.TARGET_GUIDE_POINT_3rd)) {
                    guidePointCount++;
                }
            }
        } else {
            String log = "DistanceToGuidePoint is invalid value";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;
        }
        return 1;
    }

    private int checkArrival() {

        // Returns 1 or -1 only: an unset destination distance, arrival time or waypoint map still
        // counts as present, so a route always writes the waypoint section.
        if (checkDestination() == -1) {
            return -1;
        }
        if (checkDestinationArrival() == -1) {
            return -1;
        }
        if (checkWaypointTimes() == -1) {
            return -1;
        }
        return 1;
    }

    private int checkDestination() {

        return validateDestinationDistance();
    }

    private int checkDestinationArrival() {

        return validateArrivalTime(destinationArrival);
    }

    private int checkWaypointTimes() {
        if (waypoints == null) {
            String log = "HashMap for EstimatedArrivalTimeForWaypoint is null. Unexpected Error!";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;
        }

        if (waypoints.isEmpty()) {
            return 0;
        }

        // Same rules as for guide points, up to five consecutive waypoints.
        if (waypoints.containsKey(WaypointNum.TARGET_WAYPOINT_INVALID)) {
            return 0;
        }
        if (waypoints.containsKey(WaypointNum.TARGET_WAYPOINT_1st)) {
            waypointCount++;
            if (waypoints.containsKey(WaypointNum.TARGET_WAYPOINT_2nd)) {
                waypointCount++;
                if (waypoints.containsKey(WaypointNum.TARGET_WAYPOINT_3rd)) {
                    waypointCount++;
                    if (waypoints.containsKey(WaypointNum.TARGET_WAYPOINT_4th)) {
                        waypointCount++;
                        if (waypoints.containsKey(WaypointNum.TARGET_WAYPOINT_5th)) {
                            waypointCount++;
                        }
                    }
                }
            }
        } else {
            String log = "EstimatedArrivalTimeForWaypoint is invalid";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;
        }
        return 1;
    }

    private int checkSpeedCameras() {

        // Returns only 0 or 1, so the speed cameras can never stop the build.
        if (!speedCameraEnabled) {
            return 0;
        }

        if (speedCameraGroups == null) {
            return 0;
        }

        if (speedCameraGroups.isEmpty()) {
            return 0;
        }
        return 1;
    }

    private int validateTime(int _year, int _month, int _day, int _hour, int _minute, int _second) {

        // Month is not part of this unset test, e.g. all zeros with month 5 still returns 0.
        if (_year == 0 && _day == 0 && _hour == 0 && _minute == 0 && _second == 0) {
            return 0;
        }

        boolean b = true;
        if (_year < 1970) {
            b = false;
        }
        if (_month <= 0 || _month > 12) {
            b = false;
        }
        if (_day <= 0 || _day > 31) {
            b = false;
        }
        // Hours up to 24 and seconds up to 61 pass.
        if ((_hour < 0) || (_hour > 24)) {
            b = false;
        }
        if (_minute < 0 || _minute > 59) {
            b = false;
        }
        if (_second < 0 || _second > 61) {
            b = false;
        }
        if (!b) {
            String log = "currentTime is invalid value";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;
        }
        return 1;
    }

    private int validateGuidePointId(int _id) {

        // -1 means unset (0), 0 to 0xFFFF is valid (1), and anything else logs and gives -1.
        if (_id == -1) {
            return 0;
        } else if (_id >= 0x0000 && _id <= 0xFFFF) {
            return 1;
        }

        String log = "GuidePointID is invalid value";
        DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
        return -1;
    }

    private int validateDistance(int _distance) {

        // -1 is the unset marker; other negatives log and fail; zero and positive distances pass.
        if (_distance == -1) {
            return 0;
        } else if (_distance < 0) {
            String log = "distance to a guidePoint is invalid value (<0)";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;
        }
        return 1;
    }

    private int validateUnit(DistanceUnit unit) {

        // null is an error (-1), while UNIT_INVALID counts as unset (0).
        if (unit == null) {
            String log = "unit of distance is null";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;

        } else if (unit == DistanceUnit.UNIT_INVALID) {
            return 0;
        }
        return 1;
    }

    private int validateDestinationDistance() {

        if (destinationDistance == -1) {
            return 0;
        } else if (destinationDistance < 0) {
            String log = "distance to destination is invalid value";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;
        }
        return 1;
    }

    private int validateArrivalTime(ArrivalTime arrivalTime) {
        if (arrivalTime == null) {
            String log = "arrivalTimeToDestination is null. Unexpected Error!";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;
        }

        int _hour = arrivalTime.hour;
        int _minute = arrivalTime.minute;

        // Only both -1 counts as unset; a single -1 fails the range check, e.g. (-1, 30) gives -1.
        if (_hour == -1 && _minute == -1) {
            return 0;
        }

        boolean b = true;

        if ((_hour < 0) || (_hour > 24)) {
            b = false;
        }
        if (_minute < 0 || _minute > 59) {
            b = false;
        }

        if (!b) {
            String log = "EstimatedArrivalTime is invalid";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return -1;
        }

        return 1;
    }

    private int validateWaypointId(int _id) {

        if (_id == -1) {
            return 0;
        } else if (_id >= 0x0000 && _id <= 0xFFFF) {
            return 1;
        }

        String log = "WayPointID is invalid value";
        DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
        return -1;
    }

    private void putByte(byte value) {
        // Dry runs skip escaping and the checksum and do not count bytes; otherwise bytesWritten
        // grows by the value's own size, 1 byte here.
        if (dryRun) {
            buffer.put(value);
        } else {
            writer.writeByte(value, buffer, cs);
            this.bytesWritten++;
        }
    }

    private void putChar(char value) {
        // Dry runs use the buffer's little-endian order, e.g. 0x0102 is put as 02 then 01.
        if (dryRun) {
            buffer.putChar(value);
        } else {
            writer.writeChar(value, buffer, cs);
            this.bytesWritten += 2;
        }
    }

    private void putInt(int value) {
        if (dryRun) {
            buffer.putInt(value);
        } else {
            writer.writeInt(value, buffer, cs);
            this.bytesWritten += 4;
        }
    }

    private void putBytes(byte[] bytes) {
        if (dryRun) {
            this.buffer.put(bytes);
        } else {
            writer.writeBytes(bytes, buffer, cs);
            this.bytesWritten += bytes.length;
        }
    }

    private void finish() {
        // Sets the limit to the write position and the position to 0, so readers see exactly the
        // built bytes.
        buffer.flip();
        // Dry runs keep the length and offset of the previous real build.
        if (!dryRun) {
            this.length = this.bytesWritten;
            this.offset = 0;
        }
    }
}
