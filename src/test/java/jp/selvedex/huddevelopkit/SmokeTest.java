package jp.selvedex.huddevelopkit;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.standin.AndroidHost;
import jp.selvedex.huddevelopkit.standin.HudStandIn;
import jp.selvedex.huddevelopkit.standin.StandInUsbManager;
import jp.selvedex.huddevelopkit.cache.SpecCache;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbManager.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class SmokeTest {
    @Test
    public void connects() throws Exception {
        HudStandIn hud = new HudStandIn();
        AndroidHost.start();
        HudController c = HudController.getInstance();
        c.init(AndroidHost.app());
        c.setupConnection(AndroidHost.app(), new IPHUDListener() {
            public void onStartCommunicate() {
                System.out.println("start");
                SpecCache.getInstance().setTimes(1000, 1000);
                SpecCache.getInstance().report();
            }
            public void onStopCommunicate() { System.out.println("stop"); }
        });
        for (int i = 0; i < 100 && c.getConnectionState() != 4; i++) { Thread.sleep(100); System.out.println("state " + c.getConnectionState()); }
        assertEquals(4, c.getConnectionState());
        System.out.println(hud.appInfo);
        System.out.println("shutdown " + c.shutdownConnection());
        AndroidHost.stop();
    }
}
