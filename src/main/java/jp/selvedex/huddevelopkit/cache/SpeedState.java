/*
 * Keeps one instance, made when the class loads, that every caller gets from getInstance.
 */
package jp.selvedex.huddevelopkit.cache;

/**
 * Guidance state kept for the HUD; nothing sets it yet, so it holds no data.
 */
public class SpeedState
{
    /** The instance. */
    private static SpeedState instance = new SpeedState();

    /**
     * Private, so the object getInstance returns stays the only one.
     */
    private SpeedState()
    {
    }

    public static synchronized SpeedState getInstance()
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
