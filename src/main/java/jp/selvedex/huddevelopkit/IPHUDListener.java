package jp.selvedex.huddevelopkit;

/**
 * Tells the navigation app when communication with the HUD starts and stops.
 */
public interface IPHUDListener {

	/**
	 * The HUD accepted the protocol: the app reports its settings now.
	 */
	void onStartCommunicate();

	/**
	 * Communication with the HUD stopped.
	 */
	void onStopCommunicate();
}
