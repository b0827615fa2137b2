/*
 * Callbacks HudProtocol makes as the session goes through PSAP, protocol and initial auth and then
 * supervision; each auth packet the HUD answers yields exactly one success or one failure call.
 */
package jp.selvedex.huddevelopkit.protocol;

/**
 * Events of the session with the HUD, reported by {@link HudProtocol}.
 */
public interface HudEventListener {

    /** No keep-alive came from the HUD in time. */
    void onPollingError();

    /** The HUD asks to stop or finish communication. */
    void onFinishRequest();

    void onPsapAuthSuccess();

    void onHudProtocolAuthSuccess();

    void onHudInitialAuthSuccess();

    void onPsapAuthFail();

    void onHudProtocolAuthFail();

    void onHudInitialAuthFail();
}
