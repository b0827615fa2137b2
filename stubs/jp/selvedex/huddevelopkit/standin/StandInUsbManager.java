package jp.selvedex.huddevelopkit.standin;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for Android's USB host side (Robolectric shadow): opening the accessory connects the
 * current {@link HudStandIn}.
 */
@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

    /**
     * Ignores the accessory argument, unlike Android, which opens that accessory's descriptor.
     */
    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        return HudStandIn.current().connect();
    }
}
