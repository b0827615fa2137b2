/*
 * Keeps one instance, made when the class loads, that every caller gets from getInstance.
 */
package jp.selvedex.huddevelopkit.cache;

/**
 * Guidance state kept for the HUD; nothing sets it yet, so it holds no data.
 */
public class LaneState
{
    /** The instance. */
    private static LaneState instance = new LaneState();

    /**
     * Private, so the object getInstance returns stays the only one.
     */
    private LaneState()
    {
    }

    public static synchronized LaneState getInstance()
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
