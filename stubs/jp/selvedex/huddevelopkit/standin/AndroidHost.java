package jp.selvedex.huddevelopkit.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/**
 * What the Android host (Robolectric) needs to run the SDK in real time. Run with
 * {@code @LooperMode(INSTRUMENTATION_TEST)} and {@link StandInUsbManager} as a shadow.
 * <ul>
 * <li>Background loopers run delayed messages only as Robolectric's clock moves: a daemon thread
 * moves it with the wall clock.</li>
 * <li>The app's process is in front.</li>
 * <li>External storage is mounted with room for the debug log.</li>
 * <li>The HUD stand-in is the attached accessory, with permission.</li>
 * </ul>
 */
public final class AndroidHost {

    private static volatile Thread clock;

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the host with the HUD attached. */
    public static void start() {
        startClock();
        setForeground(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
        attach(true);
    }

    /** Stops moving the clock. */
    public static void stop() {
        Thread t = clock;
        clock = null;
        if (t != null) {
            t.interrupt();
        }
    }

    /**
     * On a device SystemClock runs by itself; here it moves only in 10 ms steps from this thread,
     * so it follows wall time only roughly.
     */
    private static void startClock() {
        stop();
        Thread t = new Thread(() -> {
            while (clock == Thread.currentThread()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                HudStandIn.sleep(10);
            }
        }, "AndroidHost-clock");
        t.setDaemon(true);
        clock = t;
        t.start();
    }

    /** Moves the clock on at once, as when that much time passes. */
    public static void pass(Duration time) {
        ShadowSystemClock.advanceBy(time);
    }

    /** The app in front, or another app. */
    public static void setForeground(boolean front) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app().getPackageName();
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // The process list holds only this one entry, unlike a device, where other processes are
        // listed too.
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    /** Lists the HUD as the attached accessory, with or without permission to open it. */
    public static void attach(boolean permitted) {
        UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(HudStandIn.accessory());
        if (permitted) {
            shadowOf(usb).grantPermission(HudStandIn.accessory());
        }
    }

    /** The HUD is pulled: its link drops and Android tells the app. */
    public static void detach(HudStandIn hud) {
        hud.disconnect();
        UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(null);
        // This broadcast comes from the app itself and carries no EXTRA_ACCESSORY, unlike the
        // system's, which names the accessory.
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
    }

    /** Writes the SDK's debug log config at the external storage root. */
    public static void writeLogConfig(String lines) throws IOException {
        Files.write(new File(Environment.getExternalStorageDirectory(), "HudDevelopKit").toPath(),
                lines.getBytes(StandardCharsets.UTF_8));
    }

    /** The debug log files the SDK wrote. */
    public static File[] logFiles() {
        File dir = new File(Environment.getExternalStorageDirectory(), "jp/selvedex/huddevelopkit");
        File[] files = dir.listFiles((d, name) -> name.startsWith("apiLog_"));
        return files == null ? new File[0] : files;
    }
}
