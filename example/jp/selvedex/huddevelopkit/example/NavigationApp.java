/*
 * Drives the HUD from a navigation app. start() initialises the shared HudController and hands
 * this object to it as the IPHUDListener. onStartCommunicate fills SpecCache and reports it.
 * reportRoute fills each route cache singleton for one route ID, reports each one right after
 * filling it, and ends by sending the start-of-guidance event for the same ID. The activity,
 * screen and USB methods only forward platform events to the controller, and finish() shuts the
 * connection down. The static helpers build the data objects with fixed sample values.
 */
package jp.selvedex.huddevelopkit.example;

import android.content.Context;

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
import jp.selvedex.huddevelopkit.IPHUDListener;
import jp.selvedex.huddevelopkit.cache.GuidePointCache;
import jp.selvedex.huddevelopkit.cache.JunctionCache;
import jp.selvedex.huddevelopkit.cache.RouteRestrictCache;
import jp.selvedex.huddevelopkit.cache.RouteSpeedCameraCache;
import jp.selvedex.huddevelopkit.cache.RouteTrafficCache;
import jp.selvedex.huddevelopkit.cache.SpecCache;
import jp.selvedex.huddevelopkit.cache.TargetPointCache;
import jp.selvedex.huddevelopkit.cache.TimeLineCache;
import jp.selvedex.huddevelopkit.control.HudController;

/**
 * Example: the navigation app's part. It connects to the HUD, reports its settings when
 * communication starts and, once communicating, its route; it prints each connection event it
 * sees with the state.
 */
public class NavigationApp implements IPHUDListener {

    /**
     * Every call in this class goes through this one controller instance returned by getInstance.
     */
    private final HudController hud = HudController.getInstance();

    public void start(Context context) {
        hud.init(context);
        // Registers this object as the listener, so the two callbacks below arrive through the
        // controller.
        hud.setupConnection(context, this);
    }

    @Override
    public void onStartCommunicate() {
        print("onStartCommunicate");
        // The setters fill the SpecCache singleton and report() follows them, so all four values
        // are set before they are reported.
        SpecCache spec = SpecCache.getInstance();
        spec.setTimes(1000, 2000);
        spec.setMapColorSwitching(true);
        spec.setVersion(1);
        spec.setCarColor(HUDConstants.CarColor.SPEC_CAR_COLOR_RED);
        spec.report();
    }

    @Override
    public void onStopCommunicate() {
        // Only logs, so no cache is cleared here when communication stops.
        print("onStopCommunicate");
    }

    /** Reports each kind of route data of the route. */
    public void reportRoute(int routeId) {
        // Lane arrow types are plain ints; lane() gives every lane the recommended attribute and
        // no lane increase.
        DataLane left = lane(0x11);
        DataLane straight = lane(0x12);
        // The second guide point passes null as its road number and no lanes, so the varargs array
        // is empty and its lane list is an empty list, not null.
        GuidePointCache.getInstance().setGuidePoints(routeId, list(
                guidePoint(1, "Shinjuku", 35.6896, 139.7006, "R20", left, straight),
                guidePoint(2, "Yotsuya", 35.6860, 139.7302, null)));
        GuidePointCache.getInstance().report();

        TargetPointCache.getInstance().setTargetPoint(routeId, 3, 35.6812, 139.7671, 12000);
        // setWayPoints takes no route ID; it is called after setTargetPoint and before report().
        // Waypoint 1 gets 35.69, 139.71 from wayPoint().
        TargetPointCache.getInstance().setWayPoints(list(wayPoint(1, 5000), wayPoint(2, 8000)));
        TargetPointCache.getInstance().report();

        // Two green sections covering 0 to 4000 and 4000 to 12000, the second starting where the
        // first ends.
        TimeLineCache.getInstance().setTimeLines(routeId, list(timeLine(0, 4000), timeLine(4000, 12000)));
        TimeLineCache.getInstance().report();

        JunctionCache.getInstance().setJunctionInfo(routeId, 2, 1, "Tokyo");
        JunctionCache.getInstance().setSignboards(true, false);
        // Junction roads E1 and C2, both straight with road number type 3, reported together with
        // the info and signboards set just above.
        JunctionCache.getInstance().setJunctions(list(junction("E1"), junction("C2")));
        JunctionCache.getInstance().report();

        RouteSpeedCameraCache.getInstance().setRouteSpeedCameras(routeId, list(
                speedCamera(35.69, 139.72, 3000), speedCamera(35.68, 139.75, 9000)));
        RouteSpeedCameraCache.getInstance().report();

        RouteRestrictCache.getInstance().setRouteRestricts(routeId, list(
                restrict(35.685, 139.71, 2500, 0x21), restrict(35.683, 139.74, 7000, 0x22)));
        RouteRestrictCache.getInstance().report();

        // 40 sections: more than one chunk holds
        ArrayList<DataRouteTraffic> traffic = new ArrayList<DataRouteTraffic>();
        // Section i starts at i*300 and ends 200 later, so the last one, i = 39, spans 11700 to
        // 11900. Even sections are crowded and odd ones jammed.
        for (int i = 0; i < 40; i++) {
            traffic.add(traffic(i * 300, i % 2 == 0 ? HUDConstants.RouteTrafficType.TRAFFIC_TYPE_CROWD
                    : HUDConstants.RouteTrafficType.TRAFFIC_TYPE_JAM));
        }
        // The colours are set before the sections, and report() comes after both.
        RouteTrafficCache.getInstance().setTrafficColors(HUDConstants.TrafficStateColor.TRAFFIC_COLOR_ORANGE,
                HUDConstants.TrafficStateColor.TRAFFIC_COLOR_RED);
        RouteTrafficCache.getInstance().setRouteTraffic(routeId, traffic);
        RouteTrafficCache.getInstance().report();

        hud.sendNavEvent(HUDConstants.NavEvent.EVENT_START_ROUTE_GUIDE, routeId);
    }

    public void onActivityStop() {
        // Forwards the activity stop to the controller as its lifecycle constant.
        hud.notifyLifecycle(HudController.LIFECYCLE_STOP);
    }

    public void onActivityResume() {
        hud.notifyLifecycle(HudController.LIFECYCLE_RESUME);
    }

    public void onScreen(boolean on) {
        hud.onScreenStateChanged(on);
    }

    public void onUsbAttached() {
        hud.onUsbAttached();
    }

    public boolean finish() {
        return hud.shutdownConnection();
    }

    private void print(String event) {
        // Reads the connection state at the moment of printing, so each line shows the state as it
        // was when the event arrived.
        System.out.println("  app: " + event + " (state " + hud.getConnectionState() + ")");
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        // Copies into a new ArrayList because Arrays.asList alone is fixed-size. An empty varargs
        // call gives an empty list.
        return new ArrayList<T>(Arrays.asList(items));
    }

    private static DataLane lane(int arrow) {
        DataLane l = new DataLane();
        l.laneArrowType = arrow;
        l.laneAttribute = HUDConstants.LaneAttribute.LANE_ATTRIBUTE_RECOMMENDED;
        l.laneIncrease = HUDConstants.LaneIncrease.LANE_INCREASE_NONE;
        return l;
    }

    private static DataGuidePoint guidePoint(int id, String name, double lat, double lon, String road, DataLane... lanes) {
        DataGuidePoint p = new DataGuidePoint();
        p.guidePointID = id;
        p.guideName = name;
        p.latitude = lat;
        p.longitude = lon;
        // Image is 0x100 plus the ID, so guide point 1 gets 0x101.
        p.image = 0x100 + id;
        p.roundaboutInfo = HUDConstants.RoundAboutGateWay.ROUNDABOUT_NONE;
        p.guideColor = HUDConstants.GuideColor.GUIDE_COLOR_WHITE;
        p.roadNumber = road;
        p.roadNumberSignboard = 2;
        p.laneList = list(lanes);
        return p;
    }

    private static DataWayPoint wayPoint(int id, int distance) {
        DataWayPoint w = new DataWayPoint();
        w.wayPointID = id;
        w.image = 1;
        // Coordinates step by 0.01 per ID, so waypoint 2 sits at 35.70, 139.72.
        w.latitude = 35.68 + id / 100.0;
        w.longitude = 139.70 + id / 100.0;
        w.routeDistance = distance;
        return w;
    }

    private static DataTimeLine timeLine(int start, int end) {
        DataTimeLine t = new DataTimeLine();
        t.startDistance = start;
        t.endDistance = end;
        t.color = HUDConstants.TimeLineColor.TIME_LINE_COLOR_GREEN;
        return t;
    }

    private static DataJunction junction(String road) {
        DataJunction j = new DataJunction();
        j.roadNumber = road;
        j.roadNumberType = 3;
        j.direction = HUDConstants.RoadDirection.DIRECTION_STRAIGHT;
        return j;
    }

    private static DataRouteSpeedCamera speedCamera(double lat, double lon, int distance) {
        DataRouteSpeedCamera c = new DataRouteSpeedCamera();
        c.latitude = lat;
        c.longitude = lon;
        c.distance = distance;
        c.type = 1;
        c.group = HUDConstants.SpeedCameraGroupMask.DISPLAY_GROUP_B;
        return c;
    }

    private static DataRouteRestrict restrict(double lat, double lon, int distance, int type) {
        DataRouteRestrict r = new DataRouteRestrict();
        r.latitude = lat;
        r.longitude = lon;
        r.startDistance = distance;
        r.type = type;
        return r;
    }

    private static DataRouteTraffic traffic(int distance, HUDConstants.RouteTrafficType type) {
        DataRouteTraffic t = new DataRouteTraffic();
        t.startLatitude = 35.60;
        t.startLongitude = 139.60;
        t.startDistance = distance;
        t.endLatitude = 35.61;
        t.endLongitude = 139.61;
        // Every section is 200 long, and all sections share the same start and end coordinates.
        t.endDistance = distance + 200;
        t.trafficType = type;
        return t;
    }
}
