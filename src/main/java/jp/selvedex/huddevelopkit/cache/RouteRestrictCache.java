/*
 * Keeps one shared RouteRestrictCmd that setRouteRestricts() fills with a route ID and restriction
 * list and report() flushes. report() logs a debug summary of up to five restrictions. When
 * HudController reports communicating, it cancels any pending command for 1034 and passes a copy
 * to DataManager with that value. It then resets the held command either way. release() nulls the
 * command, so the setter, clear() and report() are no-ops until reset() builds a new one.
 */
package jp.selvedex.huddevelopkit.cache;

import android.util.Log;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataRouteRestrict;
import jp.selvedex.huddevelopkit.command.BaseCommand;
import jp.selvedex.huddevelopkit.command.RouteRestrictCmd;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * The Class RouteRestrictCache<br>
 *          Data RouteRestrict Cache.<br>
 *
 */
public class RouteRestrictCache
{
    /** The instance. */
    private static RouteRestrictCache instance = new RouteRestrictCache();
    /** the RouteRestrict Command. */
    private RouteRestrictCmd data;

    // ============================================================
    // コンストラクタ
    // ============================================================
    /**
     * Instantiates a new route restrict cache.
     */
    private RouteRestrictCache()
    {
        // Created with the eager static instance, so the cache is usable before any reset() call.
        data = new RouteRestrictCmd();
    }
    /**
     * Gets the single instance of RouteRestrictCache.
     *
     * @return single instance of RouteRestrictCache
     */
    public static synchronized RouteRestrictCache getInstance()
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
        // A new object is created first, so this also recovers the cache after release() left data
        // null.
        data = new RouteRestrictCmd();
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
     * Clear RouteRestrict Cache.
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
     * Set RouteRestrict Command Data.
     *
     * @param routeID the route id
     * @param list the list
     */
    public synchronized void setRouteRestricts(int routeID, ArrayList<DataRouteRestrict> list)
    {
        if( data == null)
        {
            return;
        }
        data.routeId = routeID;
        // The list is kept by reference, not copied, so later changes the caller makes to it are
        // seen by report().
        data.restrictions = list;
    }
    /**
     * Report RouteRestrict Command Data.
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
            // Building the string only under the DEBUG check avoids the concatenation cost when
            // logging is off, and it reads data before the reset at the end.
            String log = buildLog();
            DebugLogger.getInstance().log(Log.DEBUG, "RouteRestrict", "None", log);
        }

        // send
        if( HudController.getInstance().isCommunicating() )
        {
            // Only the copy leaves this method; data stays owned by the cache and is reset below
            // whether or not the send happened.
            BaseCommand cmd = data.copy();
            if( cmd != null)
            {
                // cancel pending RouteRestrict command
                DataManager.getInstance().cancel( 1034);
                // send
                DataManager.getInstance().sendCommand( 1034, cmd);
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
        // Null and empty lists both log as num=0 list=null.
        if( data.restrictions == null || data.restrictions.isEmpty())
        {
            log+="num=0 ";
            log+="list=null";
        }
        else
        {
            int num = data.restrictions.size();
            log+=String.format("num=%d ", num);
            log+="list=";

            // At most five entries are printed; eight restrictions log num=8 but only five {...}
            // entries.
            for (int i=0;i<5&&i<num;i++)
            {
                DataRouteRestrict drr = data.restrictions.get(i);
                if( drr == null)
                {
                    log+="{null}";
                }
                else
                {
                    log+="{";
                    log+=String.format("lat=%f ", drr.latitude);
                    log+=String.format("lng=%f ", drr.longitude);
                    log+=String.format("dist=%d ", drr.startDistance);
                    // type prints as four-digit uppercase hex, so a value of 10 logs as 000A.
                    log+=String.format("type=%04X", drr.type);
                    log+="}";
                }
            }
        }
        return log;
    }
}
