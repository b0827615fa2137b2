package jp.selvedex.huddevelopkit.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.example.NavigationApp;
import jp.selvedex.huddevelopkit.log.LogServiceAdapter;

/**
 * Runs the example ({@link NavigationApp}) on the Android host with the HUD and log service
 * stand-ins, plays the HUD's and Android's part of each scenario, and prints what the HUD received.
 * Run it with {@code mvn -q test -Dtest=ExampleHost}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbManager.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class ExampleHost {

    private static final int[] ROUTE_COMMANDS = { 0x0400, 0x0401, 0x0404, 0x0405, 0x0409, 0x040A, 0x040B, 0x040D };

    private final HudController sdk = HudController.getInstance();
    private final HudStandIn hud = new HudStandIn();
    private final NavigationApp app = new NavigationApp();

    @After
    public void stopHost() {
        AndroidHost.stop();
    }

    @Test
    public void run() throws Exception {
        AndroidHost.start();
        AndroidHost.writeLogConfig("level=3\nlogcat=0\n");
        LogServiceStandIn logService = new LogServiceStandIn(Log.INFO, Arrays.asList("Nav", "Map"));
        shadowOf(AndroidHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName("jp.selvedex.logservice", "LogService"), logService);

        step("Connect: USB, PSAP handshake, HUD protocol auth, settings, HUD initial auth");
        app.start(AndroidHost.app());
        awaitState(HudController.STATE_INITIAL_AUTH);
        System.out.println("  HUD: handshakes=" + hud.handshakes() + " app info " + hud.appInfo);
        printCommand(0x0481);
        printCommand(0x0482);

        step("Route data with route id 0 is refused: the HUD gets none of it");
        app.reportRoute(0);
        for (int category : ROUTE_COMMANDS) {
            if (hud.takeCommand(category, 300) != null) {
                System.out.println(String.format("  HUD: unexpected %#06x", category));
            }
        }
        System.out.println("  HUD: received nothing");

        step("Route data of route 7 (40 traffic sections go out in several chunks)");
        app.reportRoute(7);
        for (int category : ROUTE_COMMANDS) {
            printCommand(category);
        }

        step("Keep-alives stop: 20 s later the SDK redoes the session");
        hud.stopKeepAlives();
        AndroidHost.pass(Duration.ofSeconds(21));
        awaitState(HudController.STATE_CONNECTING, HudController.STATE_PSAP_AUTH, HudController.STATE_PROTOCOL_AUTH);
        awaitState(HudController.STATE_INITIAL_AUTH);
        System.out.println("  HUD: handshakes=" + hud.handshakes());

        step("The HUD's stop request");
        hud.sendStopRequest();
        System.out.println("  HUD: finish command received=" + hud.awaitRequest(0x00F1, 5000));
        awaitState(HudController.STATE_CONNECTING);
        app.onActivityResume();
        awaitState(HudController.STATE_INITIAL_AUTH);

        step("USB detach, then attach");
        AndroidHost.detach(hud);
        awaitState(HudController.STATE_CONNECTING);
        AndroidHost.attach(true);
        app.onUsbAttached();
        awaitState(HudController.STATE_INITIAL_AUTH);

        step("USB read failure, then attach");
        hud.breakLink();
        awaitState(HudController.STATE_CONNECTING);
        app.onUsbAttached();
        awaitState(HudController.STATE_INITIAL_AUTH);

        step("Screen off, app to the background, activity stop; then resume and screen on");
        app.onScreen(true);
        app.onScreen(false);
        AndroidHost.setForeground(false);
        app.onActivityStop();
        awaitState(HudController.STATE_CONNECTING);
        System.out.println("  HUD: stop command received=" + hud.awaitRequest(0x00F0, 5000));
        AndroidHost.setForeground(true);
        app.onActivityResume();
        app.onScreen(true);
        awaitState(HudController.STATE_INITIAL_AUTH);

        step("Log service: level INFO, tags Nav and Map");
        LogServiceAdapter adapter = new LogServiceAdapter();
        adapter.bind(AndroidHost.app());
        waitFor(adapter::isConnected);
        for (String tag : new String[] { "Nav", "Gps" }) {
            adapter.verbose(tag, "verbose");
            adapter.debug(tag, "debug");
            adapter.info(tag, "info");
            adapter.warn(tag, "warn");
            adapter.error(tag, "error");
        }
        System.out.println("  service: " + logService.received);

        step("Shutdown");
        boolean done = app.finish();
        System.out.println("  shutdownConnection=" + done + " state=" + sdk.getConnectionState()
                + " USB reader running=" + jp.selvedex.huddevelopkit.receive.UsbController.getInstance().isReaderRunning());

        step("Debug log (level=3: debug and above, raw frames included)");
        for (File file : AndroidHost.logFiles()) {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            System.out.println("  " + file.getName() + ": " + lines.size() + " lines, "
                    + count(lines, ",[V],") + " verbose, " + count(lines, ",[D],") + " debug, "
                    + count(lines, ",[W],") + " warn, " + count(lines, ",[E],") + " error");
            lines.stream().filter(l -> l.contains(",[E],")).limit(12).forEach(l -> System.out.println("    " + l));
            lines.stream().filter(l -> l.contains(",SendBuffer,") && l.contains(",W,9F 02")).limit(1)
                    .forEach(l -> System.out.println("    " + l));
        }
    }

    private void printCommand(int category) {
        byte[] data = hud.takeCommand(category, 5000);
        System.out.println("  HUD: " + (data == null ? String.format("no %#06x", category) : HudDecoder.describe(category, data)));
    }

    private static long count(List<String> lines, String level) {
        return lines.stream().filter(l -> l.contains(level)).count();
    }

    private void step(String title) {
        System.out.println();
        System.out.println("== " + title);
    }

    private void awaitState(int... states) {
        waitFor(() -> Arrays.stream(states).anyMatch(s -> s == sdk.getConnectionState()));
        System.out.println("  state " + sdk.getConnectionState());
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            HudStandIn.sleep(20);
        }
    }
}
