/*
 * Checks that SdkUuid makes an eight-digit hex id once, keeps it in shared preferences, and gives
 * back the same id after its static cache is cleared.
 */
package jp.selvedex.huddevelopkit.protocol2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import jp.selvedex.huddevelopkit.HudTestBase;
import jp.selvedex.huddevelopkit.standin.AndroidHost;

/** The per-install id is made once and kept in the app's preferences. */
public class SdkUuidTest extends HudTestBase {

    @Test
    public void idIsMadeOnceAndReadBackInANewProcess() {
        // Clearing cachedUuid stands for a fresh process, so the second call must read the stored
        // value.
        ReflectionHelpers.setStaticField(SdkUuid.class, "cachedUuid", null);
        String id = SdkUuid.getUuid(AndroidHost.app());
        assertTrue(id, id.matches("[0-9a-f]{8}"));
        assertEquals(id, AndroidHost.app().getSharedPreferences("HUD_SDK_UUID_KEY", 0).getString("HUD_SDK_UUID_KEY", null));
        ReflectionHelpers.setStaticField(SdkUuid.class, "cachedUuid", null);
        assertEquals(id, SdkUuid.getUuid(AndroidHost.app()));
    }
}
