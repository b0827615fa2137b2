/*
 * Gives each test a new HudStandIn and a running Android host, then lets tests connect the SDK and
 * wait for its states. It runs under Robolectric in instrumentation-test looper mode, with
 * StandInUsbManager as the USB manager's shadow, so the SDK reaches this HUD through it. As the
 * SDK's listener it records "start" and "stop" in events and answers the start with valid
 * settings, which the HUD needs before initial auth can finish.
 */
package jp.selvedex.huddevelopkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.selvedex.huddevelopkit.cache.SpecCache;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.standin.AndroidHost;
import jp.selvedex.huddevelopkit.standin.HudStandIn;
import jp.selvedex.huddevelopkit.standin.StandInUsbManager;

/**
 * The SDK as a navigation app joins it, with the HUD stand-in on the Android host. The app reports
 * valid settings whenever communication starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbManager.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class HudTestBase implements IPHUDListener {

    protected final HudController sdk = HudController.getInstance();
    /**
     * Synchronized because the SDK's callbacks add entries from their own threads while the test
     * reads them.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<>());
    protected HudStandIn hud;

    @Before
    public void startHost() {
        // The HUD is built before the host starts, so any newHud override is in place for the
        // whole test.
        hud = newHud();
        AndroidHost.start();
    }

    @After
    public void stopHost() {
        // Shuts the SDK down first, so it closes its connection while the host is still running.
        sdk.shutdownConnection();
        AndroidHost.stop();
    }

    /** The HUD of the test. */
    protected HudStandIn newHud() {
        return new HudStandIn();
    }

    @Override
    public void onStartCommunicate() {
        events.add("start");
        // Times 1000 and 2000 are set because settings with times unset are refused, and the SDK
        // would then stay short of initial auth, as SpecCacheTest shows.
        SpecCache.getInstance().setTimes(1000, 2000);
        SpecCache.getInstance().report();
    }

    @Override
    public void onStopCommunicate() {
        events.add("stop");
    }

    protected void setUp() {
        sdk.init(AndroidHost.app());
        sdk.setupConnection(AndroidHost.app(), this);
    }

    protected void connect() {
        setUp();
        // STATE_INITIAL_AUTH is reached once the settings are accepted; tests that call connect
        // start from there.
        awaitState(HudController.STATE_INITIAL_AUTH);
    }

    /**
     * Waits until the app is told that communication stopped and the HUD's link is down, and
     * lets the SDK's reader thread end.
     */
    protected void awaitStopped() {
        waitFor(() -> events.contains("stop") && !hud.isConnected());
        assertTrue(events.toString(), events.contains("stop"));
        assertFalse(hud.isConnected());
        sleep(100);
    }

    protected void awaitState(int state) {
        waitFor(() -> sdk.getConnectionState() == state);
        assertEquals(state, sdk.getConnectionState());
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s and returns either way; callers assert afterwards, so a
        // timeout fails with a message instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(20);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
