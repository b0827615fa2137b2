/*
 * Keeps one instance, made when the class loads, that every caller gets from getInstance.
 */
package jp.selvedex.huddevelopkit.cache;

/**
 * Guidance state kept for the HUD; nothing sets it yet, so it holds no data.
 */
public class TurnState
{
    /** The instance. */
    private static TurnState instance = new TurnState();

    /**
     * Private, so the object getInstance returns stays the only one.
     */
    private TurnState()
    {
    }

    public static synchronized TurnState getInstance()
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
