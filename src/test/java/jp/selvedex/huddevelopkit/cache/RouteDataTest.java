/*
 * Drives each route cache through set and report on a connected SDK, then checks what the HUD
 * received for each category in HudDecoder's text form. Each test starts after connect, so initial
 * auth is already done. received waits up to 5 s for a command, and assertNothingReceived treats 1
 * s of silence as proof that a report was refused. The cases cover truncation, inclusive range
 * edges, coordinate rounding, chunked data and refused reports, and show that after a refusal the
 * cache still works for the next report.
 */
package jp.selvedex.huddevelopkit.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import jp.selvedex.huddevelopkit.DataGuidePoint;
import jp.selvedex.huddevelopkit.DataJunction;
import jp.selvedex.huddevelopkit.DataLane;
import jp.selvedex.huddevelopkit.DataRouteRestrict;
import jp.selvedex.huddevelopkit.DataRouteSpeedCamera;
import jp.selvedex.huddevelopkit.DataRouteTraffic;
import jp.selvedex.huddevelopkit.DataTimeLine;
import jp.selvedex.huddevelopkit.DataWayPoint;
import jp.selvedex.huddevelopkit.HUDConstants;
import jp.selvedex.huddevelopkit.HudTestBase;
import jp.selvedex.huddevelopkit.standin.HudDecoder;

/** Each cache's report reaches the HUD with the values reported. */
public class RouteDataTest extends HudTestBase {

    @Before
    public void communicate() {
        connect();
    }

    private String received(int category) {
        // Null when nothing arrives within 5 s, so an assertEquals against it fails on null
        // instead of waiting forever.
        byte[] data = hud.takeCommand(category, 5000);
        return data == null ? null : HudDecoder.describe(category, data);
    }

    private void assertNothingReceived(int category) {
        // A refused report must produce nothing on the category for a full second.
        assertNull(hud.takeCommand(category, 1000));
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        // Returns an ArrayList, the type the tests pass to the cache setters.
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void guidePointsWithLanesAndNames() {
        DataLane lane = new DataLane();
        lane.laneArrowType = 0x21;
        lane.laneAttribute = HUDConstants.LaneAttribute.LANE_ATTRIBUTE_RECOMMENDED;
        lane.laneIncrease = HUDConstants.LaneIncrease.LANE_INCREASE_NONE;
        // Seventeen lanes on one guide point is refused: nothing reaches 0x0400, while the
        // two-lane guide point below goes through.
        DataLane[] seventeen = new DataLane[17];
        Arrays.fill(seventeen, lane);
        GuidePointCache.getInstance().setGuidePoints(9, list(guidePoint(1, "Ginza", "R15", seventeen)));
        GuidePointCache.getInstance().report();
        assertNothingReceived(0x0400);
        DataGuidePoint a = guidePoint(1, "Ginza", "R15", lane, lane);
        // 70000 - 69998 gives id 2; the null name and road reach the HUD as empty strings, and
        // with no lanes laneList is null and the decoder shows lanes=0.
        DataGuidePoint b = guidePoint(70000 - 69998, null, null);
        GuidePointCache.getInstance().setGuidePoints(9, list(a, b));
        GuidePointCache.getInstance().report();
        // 35.5 and -139.25 travel as 35500000 and -139250000 micro-degrees and decode back with
        // six decimals; color=1 is how the decoder shows GUIDE_COLOR_WHITE.
        assertEquals("GuidePoint route=9 n=2"
                + " {id=1 roundabout=0 name=\"Ginza\" at=(35.500000,-139.250000) image=0x9f signboard=0x3 road=\"R15\" color=1 lanes=2: 0x21/1/0 0x21/1/0}"
                + " {id=2 roundabout=0 name=\"\" at=(35.500000,-139.250000) image=0x9f signboard=0x3 road=\"\" color=1 lanes=0:}",
                received(0x0400));
    }

    private static DataGuidePoint guidePoint(int id, String name, String road, DataLane... lanes) {
        DataGuidePoint p = new DataGuidePoint();
        p.guidePointID = id;
        p.guideName = name;
        p.latitude = 35.5;
        p.longitude = -139.25;
        p.image = 0x9F;
        p.roadNumberSignboard = 3;
        p.roadNumber = road;
        p.roundaboutInfo = HUDConstants.RoundAboutGateWay.ROUNDABOUT_NONE;
        p.guideColor = HUDConstants.GuideColor.GUIDE_COLOR_WHITE;
        // An empty lanes argument leaves laneList null rather than an empty list, so guide point b
        // tests the null case.
        p.laneList = lanes.length == 0 ? null : list(lanes);
        return p;
    }

    @Test
    public void targetPointWithWayPoints() {
        // A negative route id, -16, is accepted, unlike route 0 in
        // refusedReportSendsNothingAndTheNextGoesThrough.
        TargetPointCache.getInstance().setTargetPoint(-16, 4, 10.0, 20.0, 900);
        TargetPointCache.getInstance().setWayPoints(list(wayPoint(3, 300), wayPoint(4, 600)));
        TargetPointCache.getInstance().report();
        // The destination keeps its own distance, 900, and the way points keep 300 and 600 in the
        // order given.
        assertEquals("TargetPoint route=-16 n=2 destination={image=4 at=(10.000000,20.000000) dist=900}"
                + " {id=3 image=2 at=(1.000000,2.000000) dist=300} {id=4 image=2 at=(1.000000,2.000000) dist=600}",
                received(0x0401));
    }

    private static DataWayPoint wayPoint(int id, int distance) {
        DataWayPoint w = new DataWayPoint();
        w.wayPointID = id;
        w.image = 2;
        w.latitude = 1.0;
        w.longitude = 2.0;
        w.routeDistance = distance;
        return w;
    }

    @Test
    public void timeLines() {
        TimeLineCache.getInstance().setTimeLines(3, list(timeLine(0, 100), timeLine(100, 250)));
        TimeLineCache.getInstance().report();
        // Start and end distances arrive unchanged, and both entries share route 3 in the header.
        assertEquals("TimeLine route=3 n=2 {0-100 color=1} {100-250 color=1}", received(0x0404));
    }

    private static DataTimeLine timeLine(int start, int end) {
        DataTimeLine t = new DataTimeLine();
        t.startDistance = start;
        t.endDistance = end;
        t.color = HUDConstants.TimeLineColor.TIME_LINE_COLOR_GREEN;
        return t;
    }

    @Test
    public void junctionWithItsList() {
        // Route 3, guide point 12, signboard type 2 and the name "Kyoto"; with both signboard
        // flags set, the header shows flags=0xc0.
        JunctionCache.getInstance().setJunctionInfo(3, 12, 2, "Kyoto");
        JunctionCache.getInstance().setSignboards(true, true);
        JunctionCache.getInstance().setJunctions(list(junction("N1"), junction("ROUTE12345")));
        JunctionCache.getInstance().report();
        // "ROUTE12345" comes back as "ROUTE1", so the road number is cut to six characters, while
        // "N1" fits unchanged.
        assertEquals("Junction route=3 guidePoint=12 signboard=2 name=\"Kyoto\" flags=0xc0 n=2"
                + " {road=\"N1\" type=0x5 direction=1} {road=\"ROUTE1\" type=0x5 direction=1}", received(0x0405));
    }

    private static DataJunction junction(String road) {
        DataJunction j = new DataJunction();
        j.roadNumber = road;
        j.roadNumberType = 5;
        j.direction = HUDConstants.RoadDirection.DIRECTION_STRAIGHT;
        return j;
    }

    @Test
    public void routeSpeedCameras() {
        DataRouteSpeedCamera a = speedCamera(HUDConstants.SpeedCameraGroupMask.DISPLAY_GROUP_A);
        DataRouteSpeedCamera c = speedCamera(HUDConstants.SpeedCameraGroupMask.DISPLAY_GROUP_C);
        RouteSpeedCameraCache.getInstance().setRouteSpeedCameras(3, list(a, c));
        RouteSpeedCameraCache.getInstance().report();
        // -90 and 180 are the inclusive edges Coordinate accepts, so both cameras pass; groups A
        // and C decode as 0x80 and 0x20.
        assertEquals("RouteSpeedCamera route=3 n=2 {at=(-90.000000,180.000000) dist=77 type=9 group=0x80}"
                + " {at=(-90.000000,180.000000) dist=77 type=9 group=0x20}", received(0x0409));
    }

    private static DataRouteSpeedCamera speedCamera(HUDConstants.SpeedCameraGroupMask group) {
        DataRouteSpeedCamera c = new DataRouteSpeedCamera();
        c.latitude = -90.0;
        c.longitude = 180.0;
        c.distance = 77;
        c.type = 9;
        c.group = group;
        return c;
    }

    @Test
    public void routeRestricts() {
        // 0xFFFF is the top value of restrictTypes and still valid.
        RouteRestrictCache.getInstance().setRouteRestricts(3, list(restrict(0x1234), restrict(0xFFFF)));
        RouteRestrictCache.getInstance().report();
        // 0.000001 rounds to 1 micro-degree and -0.000001 to -1; they decode back as 0.000001 and
        // -0.000001.
        assertEquals("RouteRestrict route=3 n=2 {at=(0.000001,-0.000001) dist=5 type=0x1234}"
                + " {at=(0.000001,-0.000001) dist=5 type=0xffff}", received(0x040A));
    }

    private static DataRouteRestrict restrict(int type) {
        DataRouteRestrict r = new DataRouteRestrict();
        r.latitude = 0.000001;
        r.longitude = -0.000001;
        r.startDistance = 5;
        r.type = type;
        return r;
    }

    @Test
    public void routeTrafficInSeveralChunks() {
        ArrayList<DataRouteTraffic> traffic = new ArrayList<>();
        StringBuilder expected = new StringBuilder("RouteTraffic route=3 n=40 crowdColor=2 jamColor=1");
        // Forty entries, where entry i runs from i*10 to i*10+5; the last runs from 390 to 395.
        for (int i = 0; i < 40; i++) {
            DataRouteTraffic t = new DataRouteTraffic();
            t.startLatitude = 1.5;
            t.startLongitude = 2.5;
            t.startDistance = i * 10;
            t.endLatitude = 3.5;
            t.endLongitude = 4.5;
            t.endDistance = i * 10 + 5;
            t.trafficType = HUDConstants.RouteTrafficType.TRAFFIC_TYPE_JAM;
            traffic.add(t);
            expected.append(String.format(" {(1.500000,2.500000) dist=%d - (3.500000,4.500000) dist=%d type=2}", i * 10, i * 10 + 5));
        }
        // The two colors appear in the header as crowdColor=2 and jamColor=1.
        RouteTrafficCache.getInstance().setTrafficColors(HUDConstants.TrafficStateColor.TRAFFIC_COLOR_RED,
                HUDConstants.TrafficStateColor.TRAFFIC_COLOR_ORANGE);
        RouteTrafficCache.getInstance().setRouteTraffic(3, traffic);
        RouteTrafficCache.getInstance().report();
        // takeCommand yields the whole 40-entry command, even though it is sent in several chunks.
        assertEquals(expected.toString(), received(0x040B));
    }

    @Test
    public void navEventIsSentButTheFinishEventOnlyLogged() {
        // The finish event is only logged, so nothing arrives on 0x040D; the start event that
        // follows is sent.
        sdk.sendNavEvent(HUDConstants.NavEvent.EVENT_FINISH_ROUTE_GUIDE, 3);
        assertNothingReceived(0x040D);
        sdk.sendNavEvent(HUDConstants.NavEvent.EVENT_START_ROUTE_GUIDE, 3);
        assertEquals("EventNotify event=1 route=3", received(0x040D));
    }

    @Test
    public void refusedReportSendsNothingAndTheNextGoesThrough() {
        // Route id 0 is refused and nothing is sent, yet the next report with route 1 goes through
        // without any reset.
        TimeLineCache.getInstance().setTimeLines(0, list(timeLine(0, 100)));
        TimeLineCache.getInstance().report();
        assertNothingReceived(0x0404);
        TimeLineCache.getInstance().setTimeLines(1, list(timeLine(0, 100)));
        TimeLineCache.getInstance().report();
        assertEquals("TimeLine route=1 n=1 {0-100 color=1}", received(0x0404));
    }
}
