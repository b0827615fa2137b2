/*
 * Routes the HUD's incoming packets by kind and turns them into HudEventListener calls, while
 * driving the two helpers that handle the timed parts: PsapAuthManager for the handshake and
 * CommandDispatcher for keep-alive supervision. The order is open (set the listener), then start
 * (the handshake). PsapAuthManager answers through AuthCallback, and on success CommandDispatcher
 * is started and answers through TimeoutListener. The listener is the only shared state: it is
 * read under the lock and called outside it, so a call can still reach a listener that reset has
 * just cleared.
 */
package jp.selvedex.huddevelopkit.protocol;

import android.util.Log;

import java.nio.ByteBuffer;

import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.packet.PacketDispatcher;
import jp.selvedex.huddevelopkit.protocol2.Constants;

/**
 * The session with the HUD once the USB accessory is open.
 * <ol>
 * <li>PSAP handshake: start() runs {@link PsapAuthManager}, which gets the HUD's PSAP packets
 * (ids 0x01, 0x05, 0x09) through handlePsapCommand. Success gives onPsapAuthSuccess and starts the
 * keep-alive supervision ({@link CommandDispatcher}); failure gives onPsapAuthFail.</li>
 * <li>HUD protocol auth: the HUD sends its protocol version as category 0x0100, data major and
 * minor (2 + 2 bytes, little-endian). A major of {@link Constants#VERSION} gives
 * onHudProtocolAuthSuccess, any other onHudProtocolAuthFail.</li>
 * <li>HUD initial auth: the app's settings go out as 0x0481 (mode) and 0x0482 (spec) from
 * {@link HudPacketQueue}; the HUD answers 0x0102, whose first data byte 1 gives
 * onHudInitialAuthSuccess and anything else onHudInitialAuthFail.</li>
 * <li>Supervision: keep-alives (0x0301) and progress acks (0x04FF) go to CommandDispatcher; 20 s
 * without a keep-alive gives onPollingError.</li>
 * <li>The HUD's stop (0x00F0) and finish (0x00F1) requests give onFinishRequest.</li>
 * </ol>
 * Categories 0x0001, 0x01F0, 0x0106 and 0x0108 are only logged.
 */
public class HudProtocol implements AuthCallback, TimeoutListener {

    /**
     * Created once at class load; every caller shares this one session.
     */
    private static HudProtocol instance = new HudProtocol();

    public static synchronized HudProtocol getInstance() {
        return instance;
    }

    private HudProtocol() {
    }

    /**
     * Null until open and again after reset; every handler checks it, so packets that arrive with
     * no listener cause no callback.
     */
    private HudEventListener listener;

    public synchronized void open(HudEventListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the PSAP handshake.
     */
    public synchronized void start() {
        PsapAuthManager.getInstance().start();
        PsapAuthManager.getInstance().setListener(this);
    }

    /**
     * Stops the handshake and the supervision.
     */
    public synchronized void close() {
        // Stops the handshake first and the supervision second; the listener stays set, so a later
        // start reports to the same listener without another open.
        PsapAuthManager.getInstance().stop();
        CommandDispatcher.getInstance().stop();
    }

    public synchronized void reset() {
        listener = null;
    }

    public synchronized void release() {
        close();
        reset();
    }

    /**
     * The read is synchronized so handlers on other threads see the latest open or reset; callers
     * keep the value and call it outside the lock.
     */
    private synchronized HudEventListener getListener() {
        return listener;
    }

    public void handlePsapCommand(ByteBuffer buff, byte id) {
        PsapAuthManager.getInstance().postPacket(buff);
    }

    /**
     * Keep-alive and progress-ack packets all go to CommandDispatcher unparsed; when it gets no
     * keep-alive in time, it reports through onTimeout.
     */
    public void handleClearCommand(ByteBuffer buff, char categoryId) {
        CommandDispatcher.getInstance().postPacket(buff);
    }

    /**
     * Stop and finish requests both end in onFinishRequest; only the log text tells them apart.
     */
    public void handleStopRequest(ByteBuffer buff, char categoryId) {
        DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDProtocol", "Stop request");
        HudEventListener l = getListener();
        if (l != null) {
            l.onFinishRequest();
        }
    }

    /**
     * Same outcome as handleStopRequest, so the listener cannot tell a finish from a stop.
     */
    public void handleFinishRequest(ByteBuffer buff, char categoryId) {
        DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDProtocol", "Finish request");
        HudEventListener l = getListener();
        if (l != null) {
            l.onFinishRequest();
        }
    }

    /**
     * @param buff little-endian, at position 0: category (2), two info bytes, data
     */
    public void handleHudCommand(ByteBuffer buff, char categoryId) {
        // With no listener the packet is dropped without being logged, even for categories that
        // are only logged.
        HudEventListener l = getListener();
        if (l == null) {
            return;
        }
        switch (categoryId) {
            case 0x0100:
                // limit >= 8 requires the category (2), the info bytes (2), the major at offset 4
                // and the minor at 6, but only the major is compared. getShort uses the buffer's
                // byte order, so the caller must have set little-endian; bytes 02 00 at offset 4
                // then read as 2.
                if (buff.limit() >= 8 && buff.getShort(4) == Constants.VERSION) {
                    l.onHudProtocolAuthSuccess();
                } else {
                    DebugLogger.getInstance().log(Log.ERROR, "None", "HUDProtocol", "HUD protocol version is not match!");
                    l.onHudProtocolAuthFail();
                }
                break;
            case 0x0102:
                // Needs the first data byte at offset 4; a packet too short to hold it counts as a
                // failure, the same as a byte other than 1.
                if (buff.limit() >= 5 && buff.get(4) == 1) {
                    l.onHudInitialAuthSuccess();
                } else {
                    DebugLogger.getInstance().log(Log.ERROR, "None", "HUDProtocol", "HUD initial auth is NG");
                    l.onHudInitialAuthFail();
                }
                break;
            default:
                DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDProtocol",
                        String.format("HudCommand %#x is not handled", (int) categoryId));
                break;
        }
    }

    /**
     * Sends the packets queued in {@link HudPacketQueue}.
     */
    public void sendQueuedPackets() {
        // Loops until poll returns null, so packets queued while earlier ones are being sent go
        // out in the same loop.
        byte[] packet;
        while ((packet = HudPacketQueue.getInstance().poll()) != null) {
            PacketDispatcher.dispatchPacket(packet);
        }
    }

    @Override
    public void onAuthSucceeded() {
        // The app hears of the PSAP success before supervision starts.
        HudEventListener l = getListener();
        if (l != null) {
            l.onPsapAuthSuccess();
        }
        // Supervision starts only here, after a successful handshake, so no keep-alive timeout can
        // fire earlier; a failed handshake never starts it.
        synchronized (this) {
            CommandDispatcher.getInstance().start();
            CommandDispatcher.getInstance().setListener(this);
        }
    }

    @Override
    public void onAuthFailed() {
        // Only reports the failure; the handshake helper is stopped by close, not here.
        HudEventListener l = getListener();
        if (l != null) {
            l.onPsapAuthFail();
        }
    }

    @Override
    public void onTimeout() {
        // Reached when CommandDispatcher sees no keep-alive in time; the session is not closed
        // here, and the listener decides what follows.
        HudEventListener l = getListener();
        if (l != null) {
            l.onPollingError();
        }
    }
}
