package jp.selvedex.huddevelopkit.cache;

import android.util.Log;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataTimeLine;
import jp.selvedex.huddevelopkit.command.BaseCommand;
import jp.selvedex.huddevelopkit.command.TimeLineCommand;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * The Class TimeLineCache<br>
 *          Data TimeLine Cache.<br>
 */
public class TimeLineCache
{
    /** The instance. */
    private static TimeLineCache instance = new TimeLineCache();

    /** the TimeLine Command. */
    private TimeLineCommand data;
    // ============================================================
    // コンストラクタ
    // ============================================================
    /**
     * Instantiates a new time line cache.
     */
    private TimeLineCache()
    {
        // The single instance is built when the class loads, so setters work before any reset is
        // called.
        data = new TimeLineCommand();
    }

    /**
     * Gets the single instance of TimeLineCache.
     *
     * @return single instance of TimeLineCache
     */
    public static synchronized TimeLineCache getInstance()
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
        data = new TimeLineCommand();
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
     * Clear TimeLine Cache.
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
     * Set TimeLine Command Data.
     *
     * @param routeID the route id
     * @param list the list
     */
    public synchronized void setTimeLines(int routeID, ArrayList<DataTimeLine> list)
    {
        if( data == null)
        {
            return;
        }
        data.routeId = routeID;
        // The caller's list is held by reference, so changes made before report show up in the
        // log.
        data.timeLines = list;
    }
    /**
     * Report TimeLine Command Data.
     */
    public synchronized void report()
    {
        // After release, report does nothing. Otherwise the time lines are reset after every
        // report, sent or not, and must be set again.
        if( data == null)
        {
            return;
        }
        // logging
        if( DebugLogger.getInstance().isLoggable(Log.DEBUG, "None"))
        {
            String log = buildLog();
            DebugLogger.getInstance().log(Log.DEBUG, "TimeLine", "None", log);
        }
        //  send
        if( HudController.getInstance().isCommunicating() )
        {
            // A copy is sent because the held command is reset below. Cancelling pending 1028
            // first keeps only the newest time lines queued.
            BaseCommand cmd = data.copy();
            if( cmd != null)
            {
                // cancel pending TimeLine command
                DataManager.getInstance().cancel( 1028);
                // send
                DataManager.getInstance().sendCommand( 1028, cmd);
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
        // A null list and an empty list both log as num=0 list=null.
        if( data.timeLines == null || data.timeLines.isEmpty())
        {
            log+="num=0 ";
            log+="list=null";
        }
        else
        {
            int num = data.timeLines.size();
            log+=String.format("num=%d ", num);
            log+="list=";

            // Only the first five entries are logged, while num still gives the full count.
            for (int i=0; i<5&&i<num; i++)
            {
                DataTimeLine dtl = data.timeLines.get(i);
                if( dtl == null)
                {
                    log+="{null}";
                }
                else
                {
                    log+="{";
                    log+=String.format("sDist=%d ", dtl.startDistance);
                    log+=String.format("eDist=%d ", dtl.endDistance);
                    log+=String.format("color=%s", dtl.color);
                    log+="}";
                }
            }
        }
        return log;
    }
}
