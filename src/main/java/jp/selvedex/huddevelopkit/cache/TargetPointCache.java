package jp.selvedex.huddevelopkit.cache;

import android.util.Log;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataWayPoint;
import jp.selvedex.huddevelopkit.command.BaseCommand;
import jp.selvedex.huddevelopkit.command.TargetPointCommand;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * The Class TargetPointCache<br>
 *          Data TargetPoint Cache.<br>
 */
public class TargetPointCache
{
    /** The instance. */
    private static TargetPointCache instance = new TargetPointCache();

    /** the TargetPoint Command.  */
    private TargetPointCommand data;

    // ============================================================
    // コンストラクタ
    // ============================================================
    /**
     * Instantiates a new target point cache.
     */
    private TargetPointCache()
    {
        // The single instance is built when the class loads, so setters work before any reset is
        // called.
        data = new TargetPointCommand();
    }

    /**
     * Gets the single instance of TargetPointCache.
     *
     * @return single instance of TargetPointCache
     */
    public static synchronized TargetPointCache getInstance()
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
        // Replacing the command also revives the cache after release, which clear cannot do.
        data = new TargetPointCommand();
        data.reset();
    }
    /**
     * release <br>
     *          Release data. <br>
     */
    public synchronized void release()
    {
        // After this, every setter, clear and report does nothing until reset is called.
        data = null;
    }
    /**
     * Clear TargetPoint Cache.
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
     * Set TargetPoint Command Data.
     *
     * @param routeID the route id
     * @param image the image
     * @param latitude the latitude
     * @param longitude the longitude
     * @param routeDistance the route distance
     */
    public synchronized void setTargetPoint(int routeID, int image, double latitude, double longitude, int routeDistance)
    {
        if( data == null)
        {
            return;
        }
        data.routeId = routeID;
        // The image is kept in destinationImage.
        data.destinationImage = image;
        data.latitude = latitude;
        data.longitude = longitude;
        data.routeDistance = routeDistance;
    }
    /**
     * Set Waypoint Command Data.
     *
     * @param list the list
     */
    public synchronized void setWayPoints(ArrayList<DataWayPoint> list)
    {
        if( data == null)
        {
            return;
        }
        // Waypoints are held by reference and set apart from the target point. Each report resets
        // both, so both must be set again before the next report.
        data.wayPoints = list;
    }
    /**
     * Report TargetPoint Command Data.
     */
    public synchronized void report()
    {
        // After release, report does nothing. Otherwise the data is reset after every report,
        // whether it was sent or not.
        if( data == null)
        {
            return;
        }

        // logging
        if( DebugLogger.getInstance().isLoggable(Log.DEBUG, "None"))
        {
            String log = buildLog();
            DebugLogger.getInstance().log(Log.DEBUG, "TargetPoint", "None", log);
        }

        // send
        if( HudController.getInstance().isCommunicating() )
        {
            // A copy is sent because the held command is reset below. Cancelling pending 1025
            // first leaves only the newest target point queued.
            BaseCommand cmd = data.copy();
            if( cmd != null)
            {
                // cancel pending TargetPoint command
                DataManager.getInstance().cancel( 1025);
                // send
                DataManager.getInstance().sendCommand( 1025, cmd);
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
        // The destination is always logged, even if it was never set. The image is padded to two
        // hex digits, so 11 logs as 0B.
        log+=String.format("destination={image=%02X lat=%f lng=%f dist=%d} ", data.destinationImage, data.latitude, data.longitude, data.routeDistance);
        if( data.wayPoints == null || data.wayPoints.isEmpty())
        {
            log+="num=0 ";
            log+="waypointList=null";
        }
        else
        {
            int num = data.wayPoints.size();
            log+=String.format("num=%d ", num);
            log+="waypointList=";

            // Only the first five waypoints are logged, while num gives the full count. Null
            // entries log as {null}.
            for (int i = 0; i < 5 && i < num; i++)
            {
                DataWayPoint dwp = data.wayPoints.get(i);
                if( dwp == null)
                {
                    log+="{null}";
                }
                else
                {
                    log+="{";
                    log+=String.format("ID=%d ", dwp.wayPointID);
                    log+=String.format("image=%02X ", dwp.image);
                    log+=String.format("lat=%f ", dwp.latitude);
                    log+=String.format("lng=%f ", dwp.longitude);
                    log+=String.format("dist=%d", dwp.routeDistance);
                    log+="}";
                }
            }
        }
        return log;
    }
}
