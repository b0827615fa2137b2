package jp.selvedex.huddevelopkit.cache;

import android.util.Log;

import jp.selvedex.huddevelopkit.HUDConstants;
import jp.selvedex.huddevelopkit.command.BaseCommand;
import jp.selvedex.huddevelopkit.command.EventNotifyCommand;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * The Class EventNotifyCache<br>
 *          Data Event Cache.<br>
 */
public class EventNotifyCache
{
    /** The instance. */
    private static EventNotifyCache instance = new EventNotifyCache();

    /** the Event Command. */
    private EventNotifyCommand data;

    // ============================================================
    // Constructor
    // ============================================================
    /**
     * Instantiates a new event notify cache.
     */
    private EventNotifyCache()
    {
        // The single instance is built when the class loads, so setEvent works before any reset.
        data = new EventNotifyCommand();
    }

    /**
     * Gets the single instance of EventNotifyCache.
     *
     * @return single instance of EventNotifyCache
     */
    public static synchronized EventNotifyCache getInstance()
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
        // Replacing the command also revives the cache after release.
        data = new EventNotifyCommand();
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
     * Clear Event Cache.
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
     * Set Event Command Data.
     *
     * @param event the event
     * @param para the para
     */
    public synchronized void setEvent(HUDConstants.NavEvent event, int para)
    {
        if( data == null)
        {
            return;
        }
        data.event = event;
        // The para value is kept in routeId and logged as para.
        data.routeId = para;
    }
    /**
     * Report Event Command Data.
     */
    public synchronized void report()
    {
        // After release this does nothing. Otherwise the event is reset after every report, so it
        // is sent at most once and is dropped if not communicating.
        if( data == null)
        {
            return;
        }

        // logging
        if( DebugLogger.getInstance().isLoggable(Log.DEBUG, "None"))
        {
            String log = buildLog();
            DebugLogger.getInstance().log(Log.DEBUG, "EventNotify", "None", log);
        }

        // send
        if( HudController.getInstance().isCommunicating() )
        {
            // A copy is sent because the held command is reset below. Any pending 1037 command is
            // cancelled first, so only the latest event waits.
            BaseCommand cmd = data.copy();
            if( cmd != null)
            {
                // cancel pending EventNotify command
                DataManager.getInstance().cancel( 1037);
                // send
                DataManager.getInstance().sendCommand( 1037, cmd);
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
        log+=String.format("event=%s ", data.event);
        log+=String.format("para=%d", data.routeId);
        return log;
    }
}
