/*
 * Keeps one instance, made when the class loads, that every caller gets from getInstance.
 */
package jp.selvedex.huddevelopkit.cache;

/**
 * Guidance state kept for the HUD; nothing sets it yet, so it holds no data.
 */
public class NavRouteState
{
    /** The instance. */
    private static NavRouteState instance = new NavRouteState();

    private NavRouteState()
    {
    }

    /**
     * static synchronized locks the class object, while reset and clear lock the instance.
     */
    public static synchronized NavRouteState getInstance()
    {
        return instance;
    }

    public synchronized void reset()
    {
    }

    public synchronized void clear()
    {
    }
}
