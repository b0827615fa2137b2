/*
 * Keeps one instance, made when the class loads, that every caller gets from getInstance.
 */
package jp.selvedex.huddevelopkit.cache;

/**
 * Guidance state kept for the HUD; nothing sets it yet, so it holds no data.
 */
public class DistanceState
{
    /** The instance. */
    private static DistanceState instance = new DistanceState();

    private DistanceState()
    {
    }

    /**
     * static synchronized locks the class object, while reset and clear lock the instance.
     */
    public static synchronized DistanceState getInstance()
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
