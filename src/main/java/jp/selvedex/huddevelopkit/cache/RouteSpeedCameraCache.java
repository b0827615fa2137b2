/*
 * Keeps one shared RouteSpeedCameraCmd that setRouteSpeedCameras() fills with a route ID and a
 * camera list, and that report() flushes. report() logs a summary of up to five cameras when DEBUG
 * is enabled. While HudController reports communicating, it cancels any pending command for 1033
 * and sends a copy through DataManager with that value. It then resets the held command whether or
 * not it sent anything. release() nulls the command, so every setter, clear() and report() returns
 * early until reset() creates a new one.
 */
package jp.selvedex.huddevelopkit.cache;

import android.util.Log;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataRouteSpeedCamera;
import jp.selvedex.huddevelopkit.command.BaseCommand;
import jp.selvedex.huddevelopkit.command.RouteSpeedCameraCmd;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * The Class RouteSpeedCameraCache<br>
 *          Data RouteSpeedCamera Cache.<br>
 *
 */
public class RouteSpeedCameraCache
{
    /** The instance. */
    private static RouteSpeedCameraCache instance = new RouteSpeedCameraCache();
    /** the RouteSpeedCamera Command. */
    private RouteSpeedCameraCmd data;

    // ============================================================
    // コンストラクタ
    // ============================================================
    /**
     * Instantiates a new route speed camera cache.
     */
    private RouteSpeedCameraCache()
    {
        // Built along with the eager static instance, so data is non-null until release().
        data = new RouteSpeedCameraCmd();
    }
    /**
     * Gets the single instance of RouteSpeedCameraCache.
     *
     * @return single instance of RouteSpeedCameraCache
     */
    public static synchronized RouteSpeedCameraCache getInstance()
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
        // Assigning a fresh object before calling reset() means this works even when release() has
        // set data to null.
        data = new RouteSpeedCameraCmd();
        data.reset();
    }
    /**
     * release <br>
     *          Release data. <br>
     */
    public synchronized void release()
    {
        // After this, only reset() can make the cache accept data again.
        data = null;
    }
    /**
     * Clear RouteSpeedCamera Cache.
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
     * Set RouteSpeedCamera Command Data.
     *
     * @param routeID the route id
     * @param list the list
     */
    public synchronized void setRouteSpeedCameras(int routeID, ArrayList<DataRouteSpeedCamera> list)
    {
        if( data == null)
        {
            return;
        }
        data.routeId = routeID;
        // The list is stored by reference, so the caller's later edits to it reach both the log
        // and the copy made in report().
        data.speedCameras = list;
    }
    /**
     * Report RouteSpeedCamera Command Data.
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
            // The log string is built before the send and the reset, so it shows exactly what was
            // set since the last report().
            String log = buildLog();
            DebugLogger.getInstance().log(Log.DEBUG, "RouteSpeedCamera", "None", log);
        }

        // send
        if( HudController.getInstance().isCommunicating() )
        {
            // The copy is sent instead of data because data is reset right after, even when this
            // branch runs.
            BaseCommand cmd = data.copy();
            if( cmd != null)
            {
                // cancel pending RouteSpeedCamera command
                DataManager.getInstance().cancel( 1033);
                // send
                DataManager.getInstance().sendCommand( 1033, cmd);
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

        // A null list and an empty list log identically, as num=0 list=null.
        if( data.speedCameras == null || data.speedCameras.isEmpty())
        {
            log+="num=0 ";
            log+="list=null";
        }
        else
        {
            int num = data.speedCameras.size();
            log+=String.format("num=%d ", num);
            log+="list=";

            // The log shows the full count but at most five cameras; twelve cameras give num=12
            // and five entries.
            for (int i=0;i<5&&i<num;i++)
            {
                DataRouteSpeedCamera drsc = data.speedCameras.get(i);
                if( drsc == null)
                {
                    log+="{null}";
                }
                else
                {
                    log+="{";
                    log+=String.format("lat=%f ", drsc.latitude);
                    log+=String.format("lng=%f ", drsc.longitude);
                    log+=String.format("dist=%d ", drsc.distance);
                    // %02X pads to at least two hex digits, so a type of 5 logs as 05, while 300
                    // logs as 12C.
                    log+=String.format("type=%02X ", drsc.type);
                    log+=String.format("group=%s", drsc.group);
                    log+="}";
                }
            }
        }
        return log;
    }
}
