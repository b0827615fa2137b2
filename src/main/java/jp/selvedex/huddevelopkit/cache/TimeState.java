/*
 * Keeps one instance, made when the class loads, that every caller gets from getInstance.
 */
package jp.selvedex.huddevelopkit.cache;

/**
 * Guidance state kept for the HUD; nothing sets it yet, so it holds no data.
 */
public class TimeState
{
    /** The instance. */
    private static TimeState instance = new TimeState();

    /**
     * Private, so the object getInstance returns stays the only one.
     */
    private TimeState()
    {
    }

    public static synchronized TimeState getInstance()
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
