/*
 * Keeps one shared RouteTrafficCmd built up from two setters. setRouteTraffic() supplies the route
 * ID and traffic list, and setTrafficColors() supplies the crowd and jam colors. report() then
 * logs a summary when DEBUG is enabled. While HudController reports communicating, it cancels any
 * pending command for 1035 and sends a copy through DataManager with that value. It then resets
 * the held command either way. release() nulls the command, so both setters, clear() and report()
 * are skipped until reset() creates a new one. Every instance method is synchronized on the
 * singleton, so the two setters and report() never run at the same time.
 */
package jp.selvedex.huddevelopkit.cache;

import android.util.Log;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataRouteTraffic;
import jp.selvedex.huddevelopkit.HUDConstants;
import jp.selvedex.huddevelopkit.command.BaseCommand;
import jp.selvedex.huddevelopkit.command.RouteTrafficCmd;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * The Class RouteTrafficCache<br>
 *          Data RouteTraffic Cache.<br>
 *
 */
public class RouteTrafficCache
{
    /** The instance. */
    private static RouteTrafficCache instance = new RouteTrafficCache();
    /** the RouteTraffic Command. */
    private RouteTrafficCmd data;

    // ============================================================
    // コンストラクタ
    // ============================================================
    /**
     * Instantiates a new route traffic cache.
     */
    private RouteTrafficCache()
    {
        // Created with the eager static instance, so the cache accepts data before any reset().
        data = new RouteTrafficCmd();
    }
    /**
     * Gets the single instance of RouteTrafficCache.
     *
     * @return single instance of RouteTrafficCache
     */
    public static synchronized RouteTrafficCache getInstance()
    {
        return instance;
    }

    //
    // Public
    //
    /**
     * reset <br>
     *          Reset data. <br>
     */
    public synchronized void reset()
    {
        // A new object is assigned before reset(), so this also revives the cache after release().
        data = new RouteTrafficCmd();
        data.reset();
    }
    /**
     * release <br>
     *          Release data. <br>
     */
    public synchronized void release()
    {
        data = null;
    }
    /**
     * Clear RouteTraffic Cache.
     */
    public synchronized void clear()
    {
        if( data == null)
        {
            return;
        }
        data.reset();
    }
    /**
     * Set RouteTraffic Command Data.
     *
     * @param routeID the route id
     * @param list the list
     */
    public synchronized void setRouteTraffic(int routeID, ArrayList<DataRouteTraffic> list)
    {
        if( data == null)
        {
            return;
        }
        data.routeId = routeID;
        // The list is kept by reference; changes the caller makes to it before report() are
        // reflected in the log and the copy.
        data.traffics = list;
    }
    /**
     * Set TrafficColor Data.
     *
     * @param crowdColor the crowd color
     * @param jamColor the jam color
     */
    public synchronized void setTrafficColors(HUDConstants.TrafficStateColor crowdColor,  HUDConstants.TrafficStateColor jamColor)
    {
        if( data == null)
        {
            return;
        }
        // The colors are set independently of setRouteTraffic(), so both setters can be called in
        // either order before report().
        data.crowdColor = crowdColor;
        data.jamColor = jamColor;
    }
    /**
     * Report RouteTraffic Command Data.
     */
    public synchronized void report()
    {
        if( data == null)
        {
            return;
        }

        // logging
        if( DebugLogger.getInstance().isLoggable(Log.DEBUG, "None"))
        {
            // Logging reads data before the reset at the end of report(), and the string is only
            // built when DEBUG output is enabled.
            String log = buildLog();
            DebugLogger.getInstance().log(Log.DEBUG, "RouteTraffic", "None", log);
        }

        // send
        if( HudController.getInstance().isCommunicating() )
        {
            // A copy is sent instead of data, because data is reset below even when a send
            // happens.
            BaseCommand cmd = data.copy();
            if( cmd != null)
            {
                // cancel pending RouteTraffic command
                DataManager.getInstance().cancel( 1035);
                // send
                DataManager.getInstance().sendCommand( 1035, cmd);
            }
        }

        // reset
        data.reset();
    }
    /**
     * build log.
     *
     * @return the string
     */
    private String buildLog()
    {
        String log ="";
        log+=String.format("routeID=%d ", data.routeId);
        // name() is called directly, so crowdColor and jamColor must be non-null whenever DEBUG
        // logging is enabled and report() runs.
        log+=String.format("crowdColor=%s ", data.crowdColor.name());
        log+=String.format("jamColor=%s ", data.jamColor.name());
        // A null traffic list and an empty one produce the same num=0 list=null output.
        if( data.traffics == null || data.traffics.isEmpty())
        {
            log+="num=0 ";
            log+="list=null";
        }
        else
        {
            int num = data.traffics.size();
            log+=String.format("num=%d ", num);
            log+="list=";

            // Only the first five segments are written, while num shows the full size; nine
            // segments log num=9 and five entries.
            for (int i=0;i<5&&i<num;i++)
            {
                DataRouteTraffic drt = data.traffics.get(i);
                if( drt == null)
                {
                    log+="{null}";
                }
                else
                {
                    log+="{";
                    log+=String.format("slat=%f ", drt.startLatitude);
                    log+=String.format("slng=%f ", drt.startLongitude);
                    log+=String.format("elat=%f ", drt.endLatitude);
                    log+=String.format("elng=%f ", drt.endLongitude);
                    // Start and end distances are logged as integers beside the start and end
                    // coordinates, which are printed with six decimal places by %f.
                    log+=String.format("sdist=%d ", drt.startDistance);
                    log+=String.format("edist=%d ", drt.endDistance);
                    log+=String.format("type=%s", drt.trafficType);
                    log+="}";
                }
            }
        }
        return log;
    }
}
