/*
 * Lets CommandDispatcher report a missed keep-alive; HudProtocol turns it into onPollingError.
 */
package jp.selvedex.huddevelopkit.protocol;

/**
 * No keep-alive came from the HUD in time ({@link CommandDispatcher}).
 */
public interface TimeoutListener {

    void onTimeout();
}
