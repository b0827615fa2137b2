package jp.selvedex.huddevelopkit.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import jp.selvedex.huddevelopkit.HudTestBase;
import jp.selvedex.huddevelopkit.receive.UsbController;
import jp.selvedex.huddevelopkit.standin.AndroidHost;
import jp.selvedex.huddevelopkit.standin.HudStandIn;

public class HudControllerTest extends HudTestBase {

    @Test
    public void connectsThroughEveryAuthToInitialAuth() {
        connect();
        assertTrue(sdk.isCommunicating());
        assertEquals(Arrays.asList("start"), events);
        assertEquals(1, hud.handshakes());
        String pkg = AndroidHost.app().getPackageName();
        // The first app-info entry begins with the package name and "/Android/". The second is a
        // fixed SDK string, and the third is the bare package name.
        assertTrue(hud.appInfo.get(0), hud.appInfo.get(0).startsWith(pkg + "/Android/"));
        assertEquals("Example Corp./SDK/2013/51.000007", hud.appInfo.get(1));
        assertEquals(pkg, hud.appInfo.get(2));
    }

    @Test
    public void keepAliveTimeoutRedoesTheSession() {
        connect();
        hud.stopKeepAlives();
        // Nineteen quiet seconds leave the session up, while two more, 21 in total, tear it down.
        // The app then gets a stop, a new handshake, and a second start.
        AndroidHost.pass(Duration.ofSeconds(19));
        sleep(300);
        assertEquals(HudController.STATE_INITIAL_AUTH, sdk.getConnectionState());
        AndroidHost.pass(Duration.ofSeconds(2));
        waitFor(() -> hud.handshakes() == 2 && sdk.getConnectionState() == HudController.STATE_INITIAL_AUTH);
        assertEquals(2, hud.handshakes());
        assertEquals(Arrays.asList("start", "stop", "start"), events);
    }

    @Test
    public void hudStopRequestIsAnsweredAndStopsCommunication() {
        connect();
        hud.sendStopRequest();
        // The SDK answers the HUD's stop request with a 0x00F1 request before it drops back to
        // CONNECTING.
        assertTrue(hud.awaitRequest(0x00F1, 5000));
        awaitState(HudController.STATE_CONNECTING);
        awaitStopped();
    }

    @Test
    public void detachStopsAndAttachReconnects() {
        connect();
        AndroidHost.detach(hud);
        awaitState(HudController.STATE_CONNECTING);
        awaitStopped();
        // Reattaching alone does nothing; onUsbAttached starts the second handshake.
        AndroidHost.attach(true);
        sdk.onUsbAttached();
        awaitState(HudController.STATE_INITIAL_AUTH);
        assertEquals(2, hud.handshakes());
    }

    @Test
    public void readFailureStopsAndAttachReconnects() {
        connect();
        // A broken link stops communication just as a detach does, and onUsbAttached recovers it.
        hud.breakLink();
        awaitState(HudController.STATE_CONNECTING);
        awaitStopped();
        sdk.onUsbAttached();
        awaitState(HudController.STATE_INITIAL_AUTH);
    }

    @Test
    public void stopInBackgroundWithScreenOffStopsAndResumeReopens() {
        connect();
        sdk.onScreenStateChanged(true);
        sdk.onScreenStateChanged(false);
        sleep(200);
        // Turning the screen off while the app is in front must not stop the session.
        assertEquals("screen off in front keeps communicating", HudController.STATE_INITIAL_AUTH, sdk.getConnectionState());
        AndroidHost.setForeground(false);
        sdk.notifyLifecycle(HudController.LIFECYCLE_STOP);
        awaitState(HudController.STATE_CONNECTING);
        awaitStopped();
        assertEquals(HudController.ACTIVITY_BACKGROUND, sdk.getForegroundState());
        // Stopping in the background sends the HUD a 0x00F0 request. Resuming while the screen is
        // on reconnects.
        assertTrue(hud.awaitRequest(0x00F0, 5000));
        AndroidHost.setForeground(true);
        sdk.notifyLifecycle(HudController.LIFECYCLE_RESUME);
        sdk.onScreenStateChanged(true);
        awaitState(HudController.STATE_INITIAL_AUTH);
        assertEquals(HudController.ACTIVITY_FOREGROUND, sdk.getForegroundState());
    }

    @Test
    public void callInProgressInBackgroundCountsAsCalling() {
        connect();
        ((AudioManager) AndroidHost.app().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        AndroidHost.setForeground(false);
        sdk.notifyLifecycle(HudController.LIFECYCLE_STOP);
        awaitState(HudController.STATE_CONNECTING);
        assertEquals(HudController.ACTIVITY_CALLING, sdk.getForegroundState());
    }

    @Test
    public void screenOffWhileInBackgroundStops() {
        connect();
        sdk.onScreenStateChanged(true);
        AndroidHost.setForeground(false);
        sdk.notifyLifecycle(HudController.LIFECYCLE_STOP);
        sleep(200);
        // While the screen is on, going to the background keeps the session. The session stops
        // only when the screen turns off.
        assertEquals("screen on keeps communicating", HudController.STATE_INITIAL_AUTH, sdk.getConnectionState());
        sdk.onScreenStateChanged(false);
        awaitState(HudController.STATE_CONNECTING);
    }

    @Test
    public void screenOffBroadcastStopsWhileTheScreenFlagIsOff() {
        connect();
        // No onScreenStateChanged call comes before this broadcast. The system screen-off
        // broadcast by itself stops the session.
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        awaitState(HudController.STATE_CONNECTING);
    }

    @Test
    public void screenOnBroadcastReopensWithTheScreenOnInFront() {
        connect();
        sdk.onScreenStateChanged(true);
        AndroidHost.detach(hud);
        awaitState(HudController.STATE_CONNECTING);
        awaitStopped();
        AndroidHost.attach(true);
        // After a detach and reattach, a screen-on broadcast reconnects without any onUsbAttached
        // call.
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        awaitState(HudController.STATE_INITIAL_AUTH);
    }

    @Test
    public void shutdownSendsStopAndEndsTheReader() {
        connect();
        assertTrue(sdk.shutdownConnection());
        // The reader has already ended when shutdownConnection returns. The 0x00F0 request and the
        // closing of the accessory may arrive later, so both are awaited.
        assertFalse(UsbController.getInstance().isReaderRunning());
        assertTrue(hud.awaitRequest(0x00F0, 5000));
        waitFor(() -> !hud.isConnected());
        assertFalse("the accessory is closed", hud.isConnected());
    }

    @Test
    public void unsupportedAccessoryIsNotOpened() {
        UsbManager usb = (UsbManager) AndroidHost.app().getSystemService(Context.USB_SERVICE);
        // The accessory is granted permission but does not match the HUD, so after setUp reruns
        // the base setup it is never opened.
        UsbAccessory other = new UsbAccessory("Other", "HUD", null, "1.0", null, "0002");
        shadowOf(usb).setAttachedUsbAccessory(other);
        shadowOf(usb).grantPermission(other);
        setUp();
        sleep(300);
        assertEquals(HudController.STATE_CONNECTING, sdk.getConnectionState());
        assertFalse(hud.isConnected());
    }

    @Test
    public void accessoryIsOpenedOnceThePermissionIsGranted() {
        UsbManager usb = (UsbManager) AndroidHost.app().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).revokePermission(HudStandIn.accessory(), AndroidHost.app().getPackageName());
        setUp();
        sleep(300);
        assertEquals(HudController.STATE_CONNECTING, sdk.getConnectionState());
        assertFalse(hud.isConnected());
        shadowOf(usb).grantPermission(HudStandIn.accessory());
        // The permission broadcast with the granted flag and the accessory extra makes the SDK
        // open the accessory and reach initial auth.
        AndroidHost.app().sendBroadcast(new Intent("jp.selvedex.huddevelopkit.action.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
                .putExtra(UsbManager.EXTRA_ACCESSORY, HudStandIn.accessory()));
        awaitState(HudController.STATE_INITIAL_AUTH);
    }
}
