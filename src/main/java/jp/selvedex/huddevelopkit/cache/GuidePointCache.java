/*
 * Holds one process-wide GuidePointCommand that callers fill with a route ID and guide-point list
 * through setGuidePoints() and then flush with report(). report() first writes a debug summary,
 * then, only while HudController says it is communicating, cancels any pending command for 1024
 * and passes a copy to DataManager under that value, and finally resets the held command whether
 * or not anything was sent. release() nulls the held command, so the setter, clear() and report()
 * do nothing until reset() builds a fresh one. Every instance method synchronizes on the
 * singleton, so a setter never interleaves with report().
 */
package jp.selvedex.huddevelopkit.cache;

import android.util.Log;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataGuidePoint;
import jp.selvedex.huddevelopkit.DataLane;
import jp.selvedex.huddevelopkit.command.BaseCommand;
import jp.selvedex.huddevelopkit.command.GuidePointCommand;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * The Class GuidePointCache<br>
 *          Data GuidePoint Cache.<br>
 */
public class GuidePointCache
{
    /** The instance. */
    private static GuidePointCache instance = new GuidePointCache();

    /** the GuidePoint Command. */
    private GuidePointCommand data;

    // ============================================================
    // Constructor
    // ============================================================
    /**
     * Instantiates a new guide point cache.
     */
    private GuidePointCache()
    {
        // Built together with the eager static instance, so data is non-null from class load until
        // release() is called.
        data = new GuidePointCommand();
    }

    /**
     * Gets the single instance of GuidePointCache.
     *
     * @return single instance of GuidePointCache
     */
    public static synchronized GuidePointCache getInstance()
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
        // Creating a new object, rather than only resetting the old one, lets reset() also bring
        // the cache back after release() left data null.
        data = new GuidePointCommand();
        data.reset();
    }
    /**
     * release <br>
     *          Release data. <br>
     */
    public synchronized void release()
    {
        // From here on, every method except reset() and getInstance() returns early on its null
        // check.
        data = null;
    }
    /**
     * Clear GuidePoint Cache.
     */
    public synchronized void clear()
    {
        // Unlike reset(), clear() keeps the same command object and does nothing once the cache is
        // released.
        if( data == null)
        {
            return;
        }
        data.reset();
    }
    /**
     * Set GuidePoint Command Data.
     *
     * @param routeID the route id
     * @param list the list
     */
    public synchronized void setGuidePoints(int routeID, ArrayList<DataGuidePoint> list)
    {
        if( data == null)
        {
            return;
        }
        data.routeId = routeID;
        // The caller's list is stored by reference, so changes the caller makes to it before
        // report() show up in both the log and the copy that is sent.
        data.guidePoints = list;
    }
    /**
     * Report GuidePoint Command Data.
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
            // The summary is built only when DEBUG logging is enabled, so the string work below
            // costs nothing otherwise; it must run before the reset at the end of this method.
            String log = buildLog();
            DebugLogger.getInstance().log(Log.DEBUG, "GuidePoint", "None", log);
        }

        // send
        if( HudController.getInstance().isCommunicating() )
        {
            // The copy is handed on instead of data itself, because data stays owned by the cache
            // and is reset below even when a send happens.
            BaseCommand cmd = data.copy();
            // A null copy skips both the cancel and the send, but the reset below still runs.
            if( cmd != null)
            {
                // cancel pending GuidePoint command
                DataManager.getInstance().cancel( 1024);
                // send
                DataManager.getInstance().sendCommand( 1024, cmd);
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
        // A null list and an empty list produce the same zero-count output.
        if( data.guidePoints == null || data.guidePoints.isEmpty())
        {
            log+="guideNum=0 ";
            log+="list=num";
        }
        else
        {
            int guideNum = data.guidePoints.size();
            log+=String.format("guideNum=%d ", guideNum);
            log+="list=";

            // Only the first three guide points are written, while guideNum shows the full size;
            // seven points log guideNum=7 followed by three {...} entries.
            for (int i=0;i<3&&i<guideNum;i++)
            {
                DataGuidePoint dgp = data.guidePoints.get(i);
                // Null elements are logged as {null} instead of being dereferenced.
                if( dgp == null)
                {
                    log+="{null}";
                }
                else
                {
                    log+="{";
                    log+=String.format("guideID=%d ", dgp.guidePointID);
                    log+=String.format("lat=%f ", dgp.latitude);
                    log+=String.format("lng=%f ", dgp.longitude);
                    log+=String.format("guideName=\"%s\" ", dgp.guideName);
                    // %04X prints uppercase hex padded to four digits, so an image of 26 logs as
                    // 001A.
                    log+=String.format("image=%04X ", dgp.image);
                    log+=String.format("roundabout=%s ", dgp.roundaboutInfo);
                    log+=String.format("color=%s ", dgp.guideColor);
                    log+=String.format("roadNumber=\"%s\" ", dgp.roadNumber);
                    log+=String.format("signboard=%04X ", dgp.roadNumberSignboard);
                    if( dgp.laneList == null || dgp.laneList.isEmpty())
                    {
                        log+="laneNum=0 ";
                        log+="laneList=null";
                    }
                    else
                    {
                        int laneNum = dgp.laneList.size();
                        log+=String.format("laneNum=%d ", laneNum);
                        log+="laneList=";

                        // Lanes are capped at five per guide point, separately from the
                        // three-point cap above.
                        for (int j=0;j<5&&j<laneNum;j++)
                        {
                            DataLane lane = dgp.laneList.get(j);
                            if( lane == null)
                            {
                                log+="{null}";
                            }
                            else
                            {
                                log+="{";
                                log+=String.format("arrow=%04X ", lane.laneArrowType);
                                log+=String.format("attribute=%s ", lane.laneAttribute);
                                log+=String.format("increase=%s", lane.laneIncrease);
                                log+="}";
                            }
                        }
                    }
                    log+="}";
                }
            }
        }
        return log;
    }
}
