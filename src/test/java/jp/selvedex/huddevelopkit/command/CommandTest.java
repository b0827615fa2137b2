/*
 * Checks the navigation commands on their own, with no HUD attached. Each test builds a command,
 * calls reset, sets fields, then calls write on a fresh CommandBuffer, copy, buildDryRun or
 * encodeSpec. It then checks the returned CommandStatus, the chunk offsets and sizes, the empty
 * flag, or a null result. The cases cover chunking a long list, route id and coordinate limits,
 * list limits on copy, refused null fields and image values, the current-time bytes, and spec
 * ranges.
 */
package jp.selvedex.huddevelopkit.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import jp.selvedex.huddevelopkit.DataGuidePoint;
import jp.selvedex.huddevelopkit.DataJunction;
import jp.selvedex.huddevelopkit.DataRouteRestrict;
import jp.selvedex.huddevelopkit.DataRouteSpeedCamera;
import jp.selvedex.huddevelopkit.DataRouteTraffic;
import jp.selvedex.huddevelopkit.DataTimeLine;
import jp.selvedex.huddevelopkit.DataWayPoint;
import jp.selvedex.huddevelopkit.HUDConstants;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

/** How the commands split their data into chunks and which values they refuse. */
public class CommandTest {

    /**
     * Builds a RouteTrafficCmd with count entries, all of crowd type. Calling reset first gives
     * every other field its reset value before the route id and list are set. With count 0 this is
     * the valid traffic command used in commands(), so a zero-length list must still write
     * successfully.
     */
    private static RouteTrafficCmd traffic(int routeId, int count) {
        RouteTrafficCmd cmd = new RouteTrafficCmd();
        cmd.reset();
        cmd.routeId = routeId;
        cmd.traffics = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            DataRouteTraffic t = new DataRouteTraffic();
            t.trafficType = HUDConstants.RouteTrafficType.TRAFFIC_TYPE_CROWD;
            cmd.traffics.add(t);
        }
        return cmd;
    }

    @Test
    public void longListIsBuiltInChunksResumingWhereTheLastEnded() {
        // Forty entries do not fit one chunk, so write returns Transmit_Some_Data first and keeps
        // its position for the next call on the same command object.
        RouteTrafficCmd cmd = traffic(1, 40);
        CommandBuffer first = new CommandBuffer();
        CommandBuffer second = new CommandBuffer();
        CommandBuffer third = new CommandBuffer();
        assertEquals(CommandStatus.Transmit_Some_Data, cmd.write(first));
        assertEquals(CommandStatus.Transmit_All_Data, cmd.write(second));
        assertEquals(CommandStatus.Transmit_All_Data, cmd.write(third));
        // Offsets count bytes into the whole encoded command: a 12-byte head plus 28 bytes per
        // entry, 12 + 40 * 28 = 1132 in all. The first chunk takes the head and 30 entries, 852
        // bytes. The second starts at 852 and ends at 1132, the last 10 entries.
        assertEquals(0, first.offset);
        assertEquals(12 + 30 * 28, first.dataSize);
        assertEquals(first.dataSize, second.offset);
        assertEquals(12 + 40 * 28, second.offset + second.dataSize);
        // A write after everything has been sent still reports Transmit_All_Data but adds nothing
        // to the buffer.
        assertTrue(third.isEmpty);
    }

    /** One valid command of each kind, with the route id given. */
    private static Map<String, Supplier<BaseCommand>> commands(int routeId) {
        // A LinkedHashMap keeps a fixed order, so failures in the loop below always come in the
        // same sequence. Each supplier makes a new command, so no chunk position carries over
        // between writes.
        Map<String, Supplier<BaseCommand>> m = new LinkedHashMap<>();
        m.put("GuidePoint", () -> { GuidePointCommand c = new GuidePointCommand(); c.reset(); c.routeId = routeId; return c; });
        m.put("TargetPoint", () -> { TargetPointCommand c = new TargetPointCommand(); c.reset(); c.routeId = routeId;
            c.latitude = 0; c.longitude = 0; c.routeDistance = 0; return c; });
        m.put("TimeLine", () -> { TimeLineCommand c = new TimeLineCommand(); c.reset(); c.routeId = routeId; return c; });
        m.put("Junction", () -> { JunctionCommand c = new JunctionCommand(); c.reset(); c.routeId = routeId;
            c.junctionId = 0; c.signboardType = 0; return c; });
        m.put("RouteSpeedCamera", () -> { RouteSpeedCameraCmd c = new RouteSpeedCameraCmd(); c.reset(); c.routeId = routeId; return c; });
        m.put("RouteRestrict", () -> { RouteRestrictCmd c = new RouteRestrictCmd(); c.reset(); c.routeId = routeId; return c; });
        m.put("RouteTraffic", () -> traffic(routeId, 0));
        m.put("EventNotify", () -> { EventNotifyCommand c = new EventNotifyCommand(); c.reset(); c.routeId = routeId;
            c.event = HUDConstants.NavEvent.EVENT_START_ROUTE_GUIDE; return c; });
        return m;
    }

    @Test
    public void routeIdsFromMinus15To0AreRefused() {
        // -16 and 1 sit just outside the refused span, while -15 and 0 are its two ends. Every
        // command kind must refuse the same values.
        for (int routeId : new int[] { -16, -15, 0, 1 }) {
            CommandStatus expected = (routeId == -15 || routeId == 0) ? CommandStatus.Error : CommandStatus.Transmit_All_Data;
            for (Map.Entry<String, Supplier<BaseCommand>> e : commands(routeId).entrySet()) {
                CommandBuffer buffer = new CommandBuffer();
                assertEquals(e.getKey() + " " + routeId, expected, e.getValue().get().write(buffer));
                // A refused command must leave the buffer empty, and an accepted one must put data
                // in it.
                assertEquals(e.getKey() + " " + routeId, expected == CommandStatus.Error, buffer.isEmpty);
            }
        }
    }

    @Test
    public void coordinatesOutsideTheGlobeAreRefused() {
        // Latitude exactly 90 with longitude -180 is on the border and accepted. A latitude of
        // 90.0000001, a longitude of 180.01 and a NaN latitude are each refused.
        double[][] places = { { 90, -180 }, { 90.0000001, 0 }, { 0, 180.01 }, { Double.NaN, 0 } };
        for (double[] place : places) {
            RouteRestrictCmd cmd = new RouteRestrictCmd();
            cmd.reset();
            cmd.routeId = 1;
            DataRouteRestrict r = new DataRouteRestrict();
            r.latitude = place[0];
            r.longitude = place[1];
            cmd.restrictions = new ArrayList<>(Collections.singletonList(r));
            // Only the first place has latitude exactly 90, so it is the one expected to pass.
            CommandStatus expected = place[0] == 90 ? CommandStatus.Transmit_All_Data : CommandStatus.Error;
            assertEquals(Arrays.toString(place), expected, cmd.write(new CommandBuffer()));
        }
    }

    @Test
    public void copiesKeepTheListLimitAndRefuseNullItems() {
        RouteRestrictCmd restrict = new RouteRestrictCmd();
        restrict.reset();
        restrict.restrictions = new ArrayList<>();
        // Sixty entries is more than the limit. copy keeps only MAX_RESTRICT_COUNT of them and
        // does not fail.
        for (int i = 0; i < 60; i++) {
            restrict.restrictions.add(new DataRouteRestrict());
        }
        assertEquals(RouteRestrictCmd.MAX_RESTRICT_COUNT, restrict.copy().restrictions.size());
        // A single null item makes copy return null for the whole command, not just drop that
        // item.
        restrict.restrictions.add(null);
        assertNull(restrict.copy());

        GuidePointCommand guide = new GuidePointCommand();
        guide.reset();
        guide.guidePoints = new ArrayList<>(Arrays.asList(new DataGuidePoint(), new DataGuidePoint(),
                new DataGuidePoint(), new DataGuidePoint()));
        // Four guide points are cut to three on copy, and an empty list is copied as a null list.
        assertEquals(3, guide.copy().guidePoints.size());
        guide.guidePoints = new ArrayList<>();
        assertNull(guide.copy().guidePoints);
    }

    @Test
    public void nullFieldsAndOutOfRangeImagesAreRefused() {
        TimeLineCommand timeLine = new TimeLineCommand();
        timeLine.reset();
        timeLine.routeId = 1;
        timeLine.timeLines = new ArrayList<>(Collections.singletonList(new DataTimeLine()));
        // A DataTimeLine left as constructed is refused, and so is the default speed camera entry
        // below.
        assertEquals(CommandStatus.Error, timeLine.write(new CommandBuffer()));

        RouteSpeedCameraCmd camera = new RouteSpeedCameraCmd();
        camera.reset();
        camera.routeId = 1;
        camera.speedCameras = new ArrayList<>(Collections.singletonList(new DataRouteSpeedCamera()));
        assertEquals(CommandStatus.Error, camera.write(new CommandBuffer()));

        RouteTrafficCmd traffic = traffic(1, 1);
        // A null jamColor alone is enough to refuse an otherwise valid traffic command.
        traffic.jamColor = null;
        assertEquals(CommandStatus.Error, traffic.write(new CommandBuffer()));

        JunctionCommand junction = (JunctionCommand) commands(1).get("Junction").get();
        junction.junctions = new ArrayList<>(Collections.singletonList(new DataJunction()));
        assertEquals(CommandStatus.Error, junction.write(new CommandBuffer()));

        GuidePointCommand guide = new GuidePointCommand();
        guide.reset();
        guide.routeId = 1;
        DataGuidePoint point = new DataGuidePoint();
        // Only roundaboutInfo is set on this point, and the write is still refused, so other
        // fields left at their defaults fail the check.
        point.roundaboutInfo = HUDConstants.RoundAboutGateWay.ROUNDABOUT_NONE;
        guide.guidePoints = new ArrayList<>(Collections.singletonList(point));
        assertEquals(CommandStatus.Error, guide.write(new CommandBuffer()));

        TargetPointCommand target = (TargetPointCommand) commands(1).get("TargetPoint").get();
        DataWayPoint wayPoint = new DataWayPoint();
        // 0x100 is the first value that does not fit in one byte, and the way point is refused
        // with it.
        wayPoint.image = 0x100;
        target.wayPoints = new ArrayList<>(Collections.singletonList(wayPoint));
        assertEquals(CommandStatus.Error, target.write(new CommandBuffer()));
    }

    @Test
    public void currentTimeUnsetOrInAYearEndingIn08IsSentAsDecimalPairs() {
        CurrentStateCommand state = new CurrentStateCommand();
        state.reset();
        // All six time fields at zero count as unset and still write successfully.
        state.year = state.month = state.day = state.hour = state.minute = state.second = 0;
        assertEquals(CommandStatus.Transmit_All_Data, state.write(new CommandBuffer()));
        state.year = 2008;
        state.month = 2;
        state.day = 29;
        ByteBuffer raw = state.buildDryRun();
        // The year 2008 is written as two plain values, 20 (2008 / 100) and 8 (2008 % 100), in
        // bytes 8 and 9, with the month 2 in byte 10. These are not hex digits: as hex the first
        // byte would read 0x20, which is 32.
        assertEquals(20, raw.get(8));
        assertEquals(8, raw.get(9));
        assertEquals(2, raw.get(10));
    }

    @Test
    public void settingsOutsideTheirRangesAreRefused() {
        SpecCmd spec = new SpecCmd();
        spec.reset();
        // The values reset leaves are refused. The test then moves carTime and stateTime until the
        // spec encodes.
        assertNull(spec.encodeSpec());
        spec.carTime = 100;
        spec.stateTime = 5001;
        // carTime is now 100, but a stateTime of 5001 still fails. At 500 the spec encodes to 20
        // bytes, and a null datumType makes it fail again.
        assertNull(spec.encodeSpec());
        spec.stateTime = 500;
        assertEquals(20, spec.encodeSpec().remaining());
        spec.datumType = null;
        assertNull(spec.encodeSpec());
    }
}
