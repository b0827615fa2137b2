/*
 * Runs one USB accessory session for the app through a single shared controller. open registers
 * usbReceiver and calls tryOpenSession, which takes the first attached accessory, checks its
 * manufacturer and model, and either opens it or asks for permission, whose reply comes back
 * through usbReceiver. A successful openAccessory checks the link with a test write, then starts a
 * UsbReader thread that feeds onDataReceived and, on failure, onReadFailure. The send methods
 * share one UsbWriter and one failure counter. Most methods hold the controller lock, so callers,
 * the receiver and the reader thread take turns on the session state.
 */
package jp.selvedex.huddevelopkit.receive;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;

public class UsbController {
    /**
     * Created when the class loads, so getInstance never returns null and UsbReader can reach the
     * controller from its own thread.
     */
    private static UsbController instance = new UsbController();

    public synchronized static UsbController getInstance() {
        return instance;
    }

    private UsbController() {
    }

    private static final String ACTION_USB_PERMISSION = "jp.selvedex.huddevelopkit.action.USB_PERMISSION";
    /**
     * Sends are refused once sendErrorCount exceeds this, so after three failed writes: counts 0,
     * 1 and 2 pass the check, a third failure makes it 3, and sendBuffer and sendBytes return
     * false until resetErrorCount or a new successful open clears it.
     */
    private static final int MAX_SEND_ERRORS = 2;

    private int sendErrorCount;
    private UsbManager usbManager;
    private ParcelFileDescriptor accessoryDescriptor;
    private PendingIntent permissionIntent;
    /**
     * Stops tryOpenSession from sending a second permission request; it is set on both open paths
     * and cleared only by reset.
     */
    private boolean permissionPending;
    private UsbWriter writer;
    private UsbReader reader;
    Callback listener;

    /**
     * Clears references and the error count without closing the descriptor, which is why shutdown
     * calls closeSession first.
     */
    public synchronized void reset() {
        usbManager = null;
        permissionIntent = null;
        permissionPending = false;
        accessoryDescriptor = null;
        listener = null;
        writer = null;
        sendErrorCount = 0;
    }

    public synchronized void shutdown() {
        closeSession();
        reset();
    }

    /**
     * Has to run before any session can open, since tryOpenSession returns early while usbManager
     * is null.
     */
    public synchronized void open(Callback listener) {
        this.listener = listener;
        Context context = HudController.getInstance().getContext();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        context.registerReceiver(usbReceiver, filter);
        tryOpenSession();
    }

    /**
     * Keeps the listener, manager and intent, so retryOpenSession or onAccessoryAttached can open
     * a session again later.
     */
    public synchronized void stop() {
        closeSession();
    }

    public synchronized boolean isOpen() {
        return accessoryDescriptor != null;
    }

    /**
     * Does nothing if a session already exists or open has not run; otherwise it either opens the
     * accessory at once or requests permission, in which case the opening happens later from
     * usbReceiver.
     */
    private synchronized void tryOpenSession() {
        if (accessoryDescriptor != null) {
            DebugLogger.getInstance().log(Log.DEBUG, "None", "UsbCtrl", "tryOpenSession: mFileDescriptor != null");
            return;
        }

        if (usbManager == null) {
            DebugLogger.getInstance().log(Log.DEBUG, "None", "UsbCtrl", "tryOpenSession: mUsbManager == null");

            return;
        }

        UsbAccessory[] accessories = usbManager.getAccessoryList();

        // Only the first listed accessory is considered; a null list means none is attached.
        UsbAccessory accessory = (accessories == null ? null : accessories[0]);

        if (accessory != null) {
            if (isSupportedAccessory(accessory)) {
                if (usbManager.hasPermission(accessory)) {
                    // Set on this direct path too, so no permission request is sent afterwards
                    // until reset.
                    permissionPending = true;
                    openAccessory(accessory);
                } else {
                    if (usbReceiver != null && permissionIntent != null) {
                        // The receiver handles the reply under the controller lock held here,
                        // so a request and its reply cannot interleave.
                        synchronized (usbReceiver) {
                            if (!permissionPending) {
                                permissionPending = true;
                                usbManager.requestPermission(accessory, permissionIntent);
                            }
                        }
                    }
                }

            }

        } else {
            DebugLogger.getInstance().log(Log.DEBUG, "None", "UsbCtrl", "tryOpenSession: UsbAccessory is not found");
        }
    }

    /**
     * Validate that the device is supported.
     */
    private boolean isSupportedAccessory(UsbAccessory accessory) {
        // Both fixed strings must match exactly, and both checks run even when the first one
        // fails.
        boolean result = true;

        result &= accessory.getManufacturer().equals("Pioneer");

        result &= accessory.getModel().equals("HUD");

        if (!result) {
            DebugLogger.getInstance().writeMessage("Unsupported accessory");
            DebugLogger.getInstance().log(Log.WARN, "None",
                    "UsbCtrl", "Unsupported accessory");
        }

        return result;
    }


    /**
     * Reached only from tryOpenSession with the controller lock held. Each failure returns false
     * without calling the listener; only the success path starts the reader and calls onOpen.
     */
    private boolean openAccessory(UsbAccessory accessory) {
        ParcelFileDescriptor fileDescriptor = usbManager.openAccessory(accessory);

        if (fileDescriptor == null) {
            showLocalizedError();
            DebugLogger.getInstance().log(Log.DEBUG, "None", "UsbCtrl", "openAccessory() - return null");
            return false;
        }
        // Stored before the check below, so the closeSession call after a failed test transfer
        // closes this descriptor.
        accessoryDescriptor = fileDescriptor;
        FileDescriptor fd = accessoryDescriptor.getFileDescriptor();

        if (fd == null) {
            showLocalizedError();
            DebugLogger.getInstance().log(Log.DEBUG, "None", "UsbCtrl", "mFileDescriptor.getFileDescriptor() - return null");
            return false;
        }

        writer = new UsbWriter(new FileOutputStream(fd));
        // A two-byte test write checks the link before the reader starts; one retry follows after
        // 100 ms, and a second failure closes the session.
        byte[] testBytes = {0x01, 0x02};
        boolean ok = writer.write(testBytes, testBytes.length);

        if (!ok) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ok = writer.write(testBytes, testBytes.length);

            if (!ok) {
                showLocalizedError();
                DebugLogger.getInstance().log(Log.ERROR, "None", "UsbCtrl", "Test-Transfer is failed..");
                closeSession();
                return false;
            }
        }

        // Failures counted in an earlier session must not block sends on this one.
        sendErrorCount = 0;
        reader = new UsbReader(new FileInputStream(fd));
        reader.setName("PHComUsbReader");
        reader.start();

        DebugLogger.getInstance().log(Log.DEBUG, "None", "UsbCtrl", "start Communicate!");
        DebugLogger.getInstance().writeMessage("Start Communication");
        listener.onOpen();
        return true;
    }

    /**
     * Interrupting the reader closes its input stream; the descriptor is then closed and cleared,
     * so isOpen returns false. A close error is ignored because the field is cleared either way.
     */
    private synchronized void closeSession() {
        writer = null;
        if (reader != null) {
            DebugLogger.getInstance().log(Log.DEBUG, "None", "UsbCtrl", "mUsbReader - interrupt()!");
            reader.interrupt();
        }

        try {
            if (accessoryDescriptor != null) {
                DebugLogger.getInstance().log(Log.DEBUG, "None", "UsbCtrl", "mFileDescriptor - close()!");
                accessoryDescriptor.close();
            }
        } catch (IOException e) {
        }
        accessoryDescriptor = null;
    }

    /**
     * Sends the whole backing array, whatever the buffer's position or limit are; a buffer without
     * an accessible array throws from array().
     */
    public synchronized boolean sendBuffer(ByteBuffer byteBuf) {
        if (writer == null) {
            return false;
        }

        if (sendErrorCount > MAX_SEND_ERRORS) {
            return false;
        }

        byte[] buffer = byteBuf.array();
        boolean result = writer.write(buffer, buffer.length);

        if (result) {
            DebugLogger.getInstance().logRaw(Log.DEBUG, "None", "SendBuffer", "W", buffer, buffer.length);
        } else {
            sendErrorCount++;
        }

        return result;
    }

    public synchronized boolean sendBytes(byte[] bytes, int length) {
        if (writer == null) {
            return false;
        }

        if (sendErrorCount > MAX_SEND_ERRORS) {
            return false;
        }

        boolean result = writer.write(bytes, length);

        if (result) {
            DebugLogger.getInstance().logRaw(Log.DEBUG, "None",
                    "SendBuffer", "W", bytes, length);
        } else {
            sendErrorCount++;
        }

        return result;
    }

    /**
     * Unlike sendBuffer and sendBytes it skips the error-limit check, so it still writes after the
     * limit is reached, yet its failures add to the same count.
     */
    public synchronized boolean sendRequest(byte[] bytes, int length) {
        if (writer == null) {
            return false;
        }

        boolean result = writer.write(bytes, length);

        if (result) {
            DebugLogger.getInstance().log(Log.DEBUG, "None",
                    "UsbCtrl", "Finish req send!");

        } else {
            sendErrorCount++;
        }

        return result;
    }

    /**
     * Stops the reader thread but leaves the descriptor and writer in place, so sends can still go
     * out.
     */
    public synchronized void interruptReader() {
        if (reader != null) {
            DebugLogger.getInstance().log(Log.DEBUG, "None", "UsbCtrl", "mUsbReader - interrupt()!");
            reader.interrupt();
        }
    }

    /**
     * Runs on the main thread. The detach branch takes the controller lock only through the
     * synchronized closeSession.
     */
    BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // The controller lock comes first, as in tryOpenSession, which then takes the
                // receiver's lock before requesting permission.
                synchronized (UsbController.this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    // A denied reply, or one without an accessory, opens nothing.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (accessory != null) {
                            tryOpenSession();
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                DebugLogger.getInstance().writeMessage("ACTION_USB_ACCESSORY_DETACHED");
                DebugLogger.getInstance().log(Log.DEBUG, "None", "UsbCtrl", "ACTION_USB_ACCESSORY_DETACHED");
                // The session is closed before onClose, so the listener already sees isOpen return
                // false.
                closeSession();
                if (listener != null) {
                    listener.onClose();
                }
            }
        }
    };

    private static final String COMM_ERROR_MESSAGE = "Communication Error";
    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Keys are language codes, plus language_country for the two Chinese variants that
     * showLocalizedError picks out; the map is filled once at class load.
     */
    private static final HashMap<String, String> ERROR_MESSAGES = new HashMap<String, String>() {
        {
            put("en", "Communication Error"); // default
            put("da", "Fejl hardware forbindelse");
            put("de", "Kommunikationsfehler");
            put("el", "Σφάλμα Επικοινωνίας");
            put("es", "Error de comunicación");
            put("fi", "Kommunikaatiovirhe.");
            put("fr", "Erreur de communication");
            put("it", "Errore di comunicazione");
            put("ja", "ナビゲーションとの通信に失敗しました。\nケーブルが正しく接続されているか\nご確認ください。");
            put("nl", "Verbindingsfout");
            put("no", "Kommunikasjonsfeil");
            put("nb", "Kommunikasjonsfeil");
            put("pt", "Erro de comunicação");
            put("ru", "Ошибка связи");
            put("sv", "Kommunikationsproblem");
            put("tr", "Bağlantı Hatası");
            put("zh", "通讯错误");
            put("zh_CN", "通讯错误");
            put("zh_TW", "通訊錯誤");
        }
    };

    /**
     * Holding the controller lock hands received chunks to StreamReceiver one at a time and never
     * during a send or a session change.
     */
    protected synchronized void onDataReceived(byte[] bytes) {
        // data received - called by UsbReader thread
        DebugLogger.getInstance().logRaw(Log.DEBUG, "None", "ReadBuffer", "R", bytes, bytes.length);
        StreamReceiver.getInstance().receive(bytes);
    }

    /**
     * Runs on the reader thread; closeSession interrupts that same reader, which clears its flag
     * so its loop ends.
     */
    protected synchronized void onReadFailure() {
        // read failure - called by UsbReader thread
        DebugLogger.getInstance().writeMessage("onUsbReadFailure");
        closeSession();
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * The exception Android throws for a receiver that is not registered is ignored, so a second
     * call does no harm.
     */
    public synchronized void unregisterReceiver(Context applicationContext) {
        try {
            applicationContext.unregisterReceiver(usbReceiver);
        } catch (RuntimeException e) {
        }
    }

    public synchronized void onAccessoryAttached() {
        DebugLogger.getInstance().writeMessage("ACTION_USB_ACCESSORY_ATTACHED");
        tryOpenSession();
    }

    public synchronized void resetErrorCount() {
        sendErrorCount = 0;
    }

    public synchronized void onIdle() {
        // no-op
    }

    public synchronized void retryOpenSession() {
        tryOpenSession();
    }

    /**
     * Not synchronized, so it can wait about 400 ms without holding the controller lock: true
     * needs the reader alive at two checks 200 ms apart, while a null or dead reader gives false
     * at once.
     */
    public boolean isReaderRunning() {

        if (reader != null) {
            /////////////READER IS RUN////////////

            int count = 0;
            boolean isAlive;
            while (count < 2) {
                count++;
                isAlive = reader.isAlive();
                if (isAlive) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    ////////////READER IS DEAD////////////
                    return false;
                }
            }

        } else {

            ///////////READER NOT RUN///////////

            return false;
        }

        return true;
    }

    /**
     * Picks a message by the current locale and writes it to the debug log; with no context it
     * writes nothing.
     */
    private void showLocalizedError() {
        String errMsg;

        Context c = HudController.getInstance().getContext();

        if (c == null) {
            // no context
            return;
        }

        String language = DEFAULT_LANGUAGE;

        try {
            Resources r = c.getResources();
            Locale locale = r.getConfiguration().locale;
            language = locale.getLanguage();

            // Only Chinese is split by country: zh_TW gives the key zh_TW, while zh_HK stays zh
            // and gets the zh entry.
            if (language.equals("zh")) {
                if (locale.toString().equals("zh_CN")) {
                    language = "zh_CN";
                } else if (locale.toString().equals("zh_TW")) {
                    language = "zh_TW";
                }
            }

        } catch (Exception x) {
            x.printStackTrace();
        }

        // A language with no entry, such as ko, falls back to the English text, as does any
        // failure to read the locale.
        if (ERROR_MESSAGES.containsKey(language)) {
            errMsg = ERROR_MESSAGES.get(language);
        } else {
            errMsg = COMM_ERROR_MESSAGE;
        }

        DebugLogger.getInstance().writeMessage(errMsg);
    }

}
