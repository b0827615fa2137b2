package jp.selvedex.huddevelopkit.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.time.Duration;

import jp.selvedex.huddevelopkit.HudTestBase;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.standin.AndroidHost;
import jp.selvedex.huddevelopkit.standin.HudStandIn;

/** A HUD that answers one step of the session wrongly makes the connection fail. */
public class HandshakeTest extends HudTestBase {

    /** The step of the handshake the HUD answers with reply, or ignores when reply is null. */
    private int step = -1;
    /**
     * The first two bytes are the reply's id and cmd, and the rest is its payload.
     */
    private byte[] reply;
    /** The HUD protocol version data the HUD sends. */
    private byte[] version = { 1, 0, 0, 0 };

    @Override
    protected HudStandIn newHud() {
        return new HudStandIn() {
            @Override
            protected void onPsap(int id, int cmd, byte[] payload) {
                if ((id << 8 | cmd) != step) {
                    super.onPsap(id, cmd, payload);
                } else if (step == 0x0011) {
                    sendPsap(0x01, 0x11, (byte) 1);
                    sendHud(0x0100, version);
                } else if (reply != null) {
                    sendPsap(reply[0], reply[1], java.util.Arrays.copyOfRange(reply, 2, reply.length));
                }
            }

            @Override
            protected void sendHud(int category, byte[] data) {
                // Category 0x0102 data is replaced by one byte: 0 when that step is under test,
                // otherwise 1.
                super.sendHud(category, category == 0x0102 ? new byte[] { (byte) (step == 0x0102 ? 0 : 1) } : data);
            }
        };
    }

    /** The state the app sees when told that communication stopped. */
    @Override
    public void onStopCommunicate() {
        events.add("stop in state " + sdk.getConnectionState());
    }

    private void assertFails() {
        setUp();
        awaitFailure();
    }

    private void awaitFailure() {
        String failed = "stop in state " + HudController.STATE_FAILED;
        waitFor(() -> events.contains(failed));
        assertTrue(events.toString(), events.contains(failed));
    }

    @Test
    public void wrongClassIdFails() {
        step = 0x0000;
        // This changes one byte of the 0x0000 answer compared with the major-version case below,
        // which changes a different byte.
        reply = new byte[] { 1, 0, 65, 0, 1, 0, 0 };
        assertFails();
    }

    @Test
    public void wrongMajorVersionFails() {
        step = 0x0000;
        reply = new byte[] { 1, 0, 64, 0, 2, 0, 0 };
        assertFails();
    }

    @Test
    public void ngStatusFails() {
        step = 0x0014;
        // Status 0 in answer to step 0x0014 counts as failure.
        reply = new byte[] { 1, 0x14, 0 };
        assertFails();
    }

    @Test
    public void retriesRunningOutFail() {
        // With no reply, step 0x0010 goes unanswered. Five one-second waits stay in PSAP_AUTH, and
        // the sixth fails the session.
        step = 0x0010;
        setUp();
        awaitState(HudController.STATE_PSAP_AUTH);
        for (int i = 0; i < 5; i++) {
            AndroidHost.pass(Duration.ofSeconds(1));
            sleep(100);
            assertEquals(HudController.STATE_PSAP_AUTH, sdk.getConnectionState());
        }
        AndroidHost.pass(Duration.ofSeconds(1));
        awaitFailure();
    }

    @Test
    public void wrongHudProtocolVersionFails() {
        step = 0x0011;
        version = new byte[] { 2, 0, 0, 0 };
        assertFails();
    }

    @Test
    public void ngInitialAuthFails() {
        step = 0x0102;
        setUp();
        awaitFailure();
        // Initial auth fails only after the app's start callback has run.
        assertEquals("start", events.get(0));
    }
}
