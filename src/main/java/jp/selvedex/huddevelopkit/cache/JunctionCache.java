package jp.selvedex.huddevelopkit.cache;

import android.util.Log;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataJunction;
import jp.selvedex.huddevelopkit.command.BaseCommand;
import jp.selvedex.huddevelopkit.command.JunctionCommand;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * The Class JunctionCache<br>
 *          Data Junction Cache.<br>
 */
public class JunctionCache
{
    /** The instance. */
    private static JunctionCache instance = new JunctionCache();

    /** the Junction Command. */
    private JunctionCommand data;

    // ============================================================
    // Constructor
    // ============================================================
    /**
     * Instantiates a new junction cache.
     */
    private JunctionCache()
    {
        // The single instance is built when the class loads, so setters work before any reset is
        // called.
        data = new JunctionCommand();
    }

    /**
     * Gets the single instance of JunctionCache.
     *
     * @return single instance of JunctionCache
     */
    public static synchronized JunctionCache getInstance()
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
        // Replacing the command also revives the cache after release. Clear only resets a command
        // that is already there.
        data = new JunctionCommand();
        data.reset();
    }
    /**
     * release <br>
     *          Release data. <br>
     */
    public synchronized void release()
    {
        // After this, all setters, clear and report do nothing until reset is called.
        data = null;
    }
    /**
     * Clear Junction Cache.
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
     * Set JunctionInfo Data.
     *
     * @param routeID the route id
     * @param guidePointID the guide point id
     * @param signboardType the signboard type
     * @param directionName the direction name
     */
    public synchronized void setJunctionInfo(int routeID, int guidePointID, int signboardType, String directionName)
    {
        if( data == null)
        {
            return;
        }
        data.routeId = routeID;
        // The guide point id is kept in junctionId and the direction name in junctionName.
        // buildLog prints them under the parameter names.
        data.junctionId = guidePointID;
        data.signboardType = signboardType;
        data.junctionName = directionName;
    }
    /**
     * Set Signboard Data.
     *
     * @param leftSignBoard the left sign board
     * @param rightSignBoard the right sign board
     */
    public synchronized void setSignboards(boolean leftSignBoard, boolean rightSignBoard)
    {
        if( data == null)
        {
            return;
        }
        data.leftSignboard = leftSignBoard;
        data.rightSignboard = rightSignBoard;
    }
    /**
     * Set Junction Data.
     *
     * @param list the list
     */
    public synchronized void setJunctions(ArrayList<DataJunction> list)
    {
        if( data == null)
        {
            return;
        }
        // The caller's list is held by reference, so later changes to it show in the log.
        data.junctions = list;
    }
    /**
     * Report Junction Command Data.
     */
    public synchronized void report()
    {
        // The data is reset after each report, sent or not. Info, signboards and junctions must
        // all be set again before the next report.
        if( data == null)
        {
            return;
        }

        // logging
        if( DebugLogger.getInstance().isLoggable(Log.DEBUG, "None"))
        {
            String log = buildLog();
            DebugLogger.getInstance().log(Log.DEBUG, "Junction", "None", log);
        }

        // send
        if( HudController.getInstance().isCommunicating() )
        {
            // A copy goes out because the held command is reset below. Cancelling pending command
            // 1029 first keeps only the newest junction data queued.
            BaseCommand cmd = data.copy();
            if( cmd != null)
            {
                // cancel pending Junction command
                DataManager.getInstance().cancel( 1029);
                // send
                DataManager.getInstance().sendCommand( 1029, cmd);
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
        boolean isJunctionListEmpty = false;

        // A null list and an empty list both log as num=0 list=null.
        if( data.junctions == null || data.junctions.isEmpty())
        {
            isJunctionListEmpty = true;
        }

        log+=String.format("routeID=%d ", data.routeId);
        log+=String.format("guidePointID=%d ", data.junctionId);
        log+=String.format("signboard=%d ", data.signboardType);
        log+=String.format("directionName=\"%s\" ", data.junctionName);
        // Booleans are logged as 1 or 0.
        log+=String.format("leftSignboard=%d ", data.leftSignboard ? 1 : 0);
        log+=String.format("rightSignboard=%d ", data.rightSignboard ? 1 : 0);
        if( isJunctionListEmpty )
        {
            log+="num=0 ";
            log+="list=null";
        }
        else
        {
            int num=data.junctions.size();
            log+=String.format("num=%d ", num);
            log+="list=";

            // Only the first five junctions are logged, while num still gives the full size.
            for (int i=0;i<5&&i<num;i++)
            {
                DataJunction dj = data.junctions.get(i);
                if( dj == null)
                {
                    log+="{null}";
                }
                else
                {
                    log+="{";
                    log+=String.format("direction=%s ", dj.direction);
                    log+=String.format("number=\"%s\" ", dj.roadNumber);
                    log+=String.format("type=%04X", dj.roadNumberType);
                    log+="}";
                }
            }
        }
        return log;
    }
}
