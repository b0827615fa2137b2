/*
 * Tests the resend rule by letting the HUD either send or hold back its 0x04FF progress acks and
 * then letting host time pass. An acknowledged 0x0404 is not sent again during 2 s; an
 * unacknowledged one arrives again within 1.1 s of host time plus the 2 s wait.
 */
package jp.selvedex.huddevelopkit.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;

import jp.selvedex.huddevelopkit.HudTestBase;
import jp.selvedex.huddevelopkit.standin.AndroidHost;
import jp.selvedex.huddevelopkit.standin.HudStandIn;

/** A command the HUD acknowledges goes out once; one it does not is sent again. */
public class SendControllerTest extends HudTestBase {

    /**
     * Volatile so that a change made by the test is seen by the HUD's send path, whatever thread
     * runs it.
     */
    private volatile boolean acks = true;

    @Override
    protected HudStandIn newHud() {
        return new HudStandIn() {
            @Override
            protected void sendHud(int category, byte[] data) {
                // Only 0x04FF acks are held back; every other category still goes out.
                if (category != 0x04FF || acks) {
                    super.sendHud(category, data);
                }
            }
        };
    }

    private void reportTimeLines() {
        TimeLineCache.getInstance().setTimeLines(2, new ArrayList<>());
        TimeLineCache.getInstance().report();
        assertNotNull(hud.takeCommand(0x0404, 5000));
    }

    @Test
    public void acknowledgedCommandIsNotSentAgain() {
        connect();
        reportTimeLines();
        AndroidHost.pass(Duration.ofSeconds(2));
        assertNull(hud.takeCommand(0x0404, 1000));
    }

    @Test
    public void unacknowledgedCommandIsSentAgain() {
        connect();
        // Turned off after connect, so only the acks for the time line are dropped.
        acks = false;
        reportTimeLines();
        AndroidHost.pass(Duration.ofMillis(1100));
        assertNotNull(hud.takeCommand(0x0404, 2000));
    }
}
