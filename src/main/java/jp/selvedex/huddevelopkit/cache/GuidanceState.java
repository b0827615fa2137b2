/*
 * Keeps one instance, made when the class loads, that every caller gets from getInstance.
 */
package jp.selvedex.huddevelopkit.cache;

/**
 * Guidance state kept for the HUD; nothing sets it yet, so it holds no data.
 */
public class GuidanceState
{
    /** The instance. */
    private static GuidanceState instance = new GuidanceState();

    private GuidanceState()
    {
    }

    /**
     * static synchronized locks the class object, while reset and clear lock the instance.
     */
    public static synchronized GuidanceState getInstance()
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
