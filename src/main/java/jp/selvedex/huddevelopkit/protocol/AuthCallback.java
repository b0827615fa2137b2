/*
 * Lets PsapAuthManager report the handshake's outcome; HudProtocol implements it and passes the
 * result on.
 */
package jp.selvedex.huddevelopkit.protocol;

/**
 * Result of the PSAP handshake ({@link PsapAuthManager}).
 */
public interface AuthCallback {

    void onAuthSucceeded();

    void onAuthFailed();
}
