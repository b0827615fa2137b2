package jp.selvedex.huddevelopkit.cache;

import android.util.Log;

import jp.selvedex.huddevelopkit.HUDConstants;
import jp.selvedex.huddevelopkit.command.SpecCmd;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol.HudPacketQueue;

/**
 * The Class SpecCache<br>
 *          Data Spec Command Cache<br>
 */
public class SpecCache
{
    /** The instance. */
    private static SpecCache instance = new SpecCache();

    /** the Spec　Command. */
    private SpecCmd data;

    // ============================================================
    // Constructor
    // ============================================================
    /**
     * Instantiates a new spec cache.
     */
    private SpecCache()
    {
        // The single instance is built when the class loads, so setters work before any reset is
        // called.
        data = new SpecCmd();
    }

    /**
     * Gets the single instance of SpecCache.
     *
     * @return single instance of SpecCache
     */
    public static synchronized SpecCache getInstance()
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
        // Replacing the command also brings the cache back after release, which clear cannot do.
        data = new SpecCmd();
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
     * Clear Spec Cache.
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
     * Set Times.
     *
     * @param _timeCarCondition the time car condition
     * @param _timeCurrentState the time current state
     */
    public synchronized void setTimes(int _timeCarCondition, int _timeCurrentState)
    {
        if( data == null)
        {
            return;
        }
        // These are logged as timeCarCondition and timeCurrentState.
        data.carTime = _timeCarCondition;
        data.stateTime = _timeCurrentState;
    }
    /**
     * Set MapColorSwitching.
     *
     * @param _flag the flag
     */
    public synchronized void setMapColorSwitching( boolean _flag )
    {
        if( data == null)
        {
            return;
        }
        // The flag is kept in useCarLocation and logged as mapColorSwitching, 1 or 0.
        data.useCarLocation = _flag;
    }
    /**
     * Set CarColor.
     *
     * @param _color the color
     */
    public synchronized void setCarColor( HUDConstants.CarColor _color )
    {
        if( data == null)
        {
            return;
        }
        data.carColor = _color;
    }
    /**
     * Set WaypointColor.
     *
     * @param _color the color
     */
    public synchronized void setWaypointColor( HUDConstants.WaypointColor _color )
    {
        if( data == null)
        {
            return;
        }
        data.waypointColor = _color;
    }
    /**
     * Set DestinationColor.
     *
     * @param _color the color
     */
    public synchronized void setDestinationColor( HUDConstants.DestinationColor _color )
    {
        if( data == null)
        {
            return;
        }
        data.destinationColor = _color;
    }
    /**
     * Set GeodeticDatumType.
     *
     * @param _type the type
     */
    public synchronized void setGeodeticDatumType( HUDConstants.GeodeticDatumType _type )
    {
        if( data == null)
        {
            return;
        }
        data.datumType = _type;
    }
    /**
     * Set Version.
     *
     * @param _version the version
     */
    public synchronized void setVersion( int _version )
    {
        if( data == null)
        {
            return;
        }
        // The version is kept in displayMode, and buildLog does not print it.
        data.displayMode = _version;
    }
    /**
     * report Spec Cache.
     */
    public synchronized void report()
    {
        // The settings are reset after every report whatever the connection state. In any state
        // other than 3 they are dropped.
        if( data == null)
        {
            return;
        }

        // logging
        if( DebugLogger.getInstance().isLoggable(Log.DEBUG, "None"))
        {
            String log = buildLog();
            DebugLogger.getInstance().log(Log.DEBUG, "Spec", "None", log);
        }

        // send only in connection state 3
        int status = HudController.getInstance().getConnectionState();
        if( status == HudController.STATE_PROTOCOL_AUTH )
        {
            // The command goes straight to the packet queue, not through DataManager, and no
            // earlier Spec packet is cancelled first.
            HudPacketQueue.getInstance().enqueue( data );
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
        log+=String.format("timeCarCondition=%d ", data.carTime);
        log+=String.format("timeCurrentState=%d ", data.stateTime);
        log+=String.format("carMarkColor=%s ", data.carColor);
        log+=String.format("mapColorSwitching=%d ", data.useCarLocation ? 1 : 0 );
        log+=String.format("waypointColor=%s ", data.waypointColor);
        log+=String.format("destinationColor=%s ", data.destinationColor);
        log+=String.format("geodeticDatumType=%s ", data.datumType);
        return log;
    }
}
