/*
 * Uses its own settings in place of the base class's so the mode and spec packets can be checked
 * field by field. It also checks that settings without times leave the SDK in protocol auth until
 * a valid report follows.
 */
package jp.selvedex.huddevelopkit.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import jp.selvedex.huddevelopkit.HUDConstants;
import jp.selvedex.huddevelopkit.HudTestBase;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.standin.HudDecoder;

/** The app's settings, reported when communication starts, complete the HUD's initial auth. */
public class SpecCacheTest extends HudTestBase {

    /**
     * Read in onStartCommunicate, so it must be set before setUp starts communication.
     */
    private boolean timesSet = true;

    @Override
    public void onStartCommunicate() {
        SpecCache spec = SpecCache.getInstance();
        if (timesSet) {
            spec.setTimes(100, 5000);
        }
        spec.setMapColorSwitching(true);
        spec.setVersion(2);
        spec.setWaypointColor(HUDConstants.WaypointColor.SPEC_WAYPOINT_COLOR_RED);
        spec.report();
    }

    @Test
    public void settingsReachTheHud() {
        connect();
        // Times 100 and 5000 come back as carTime and stateTime, and true comes back as
        // mapColorSwitching=1.
        assertEquals("Mode displayMode=2", HudDecoder.describe(0x0481, hud.takeCommand(0x0481, 5000)));
        assertEquals("Spec carTime=100 stateTime=5000 mapColorSwitching=1 carColor=0 waypointColor=0"
                + " destinationColor=0 datum=0", HudDecoder.describe(0x0482, hud.takeCommand(0x0482, 5000)));
    }

    @Test
    public void settingsWithTimesUnsetAreRefused() {
        timesSet = false;
        setUp();
        awaitState(HudController.STATE_PROTOCOL_AUTH);
        assertNull(hud.takeCommand(0x0482, 1000));
        // A 0 ms wait is enough: the spec was refused, and HudPacketQueue queues the mode only
        // together with the spec, so neither was ever sent.
        assertNull(hud.takeCommand(0x0481, 0));
        assertEquals(HudController.STATE_PROTOCOL_AUTH, sdk.getConnectionState());
        // Times 500 and 500 are accepted, and reporting again is enough to complete initial auth.
        SpecCache.getInstance().setTimes(500, 500);
        SpecCache.getInstance().report();
        awaitState(HudController.STATE_INITIAL_AUTH);
    }
}
