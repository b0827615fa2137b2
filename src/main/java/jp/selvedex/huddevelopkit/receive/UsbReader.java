/*
 * Background thread that reads raw chunks from the accessory input stream and passes each one to
 * UsbController until it is stopped, the stream ends or a read fails. start sets the running flag
 * before the thread begins, and interrupt clears it and closes the stream, so the loop ends at its
 * next check.
 */
package jp.selvedex.huddevelopkit.receive;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.selvedex.huddevelopkit.log.DebugLogger;

public class UsbReader extends Thread {

    private volatile InputStream inputStream = null;
    private volatile boolean running = false;
    private static final int READ_INTERVAL_MS = 50;

    int bytesRead = 0;

    /**
     * One read fills at most 900 bytes; each chunk is copied out, so this buffer is reused.
     */
    byte[] buffer = new byte[900];
    byte[] data;

    public UsbReader(FileInputStream fileInputStream) {
        inputStream = fileInputStream;
    }

    @Override
    public void start() {
        running = true;
        super.start();
    }

    @Override
    public void interrupt() {
        running = false;

        // The null check lets interrupt run twice, as when onReadFailure calls closeSession after
        // an earlier interrupt, without closing the stream twice.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            inputStream = null;
        }
        super.interrupt();
    }

    @Override
    public void run() {
        InputStream in;
        // The stream is read once per pass: interrupt() may null the field at any time.
        while (running && bytesRead >= 0 && (in = inputStream) != null) {
            try {
                bytesRead = in.read(buffer);
                if (bytesRead < 0) {
                    // end of stream: the loop condition ends the thread
                    continue;
                }
                data = new byte[bytesRead];
                System.arraycopy(buffer, 0, data, 0, bytesRead);

                UsbController.getInstance().onDataReceived(data);

                sleep(READ_INTERVAL_MS);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                DebugLogger.getInstance().log(Log.WARN, "None", "ReadBuffer", ie.toString());
                UsbController.getInstance().onReadFailure();
            } catch (IOException e) {
                e.printStackTrace();
                DebugLogger.getInstance().log(Log.WARN, "None", "ReadBuffer", e.toString());
                UsbController.getInstance().onReadFailure();
                break;
            }
        }
        DebugLogger.getInstance().log(Log.WARN, "None", "ReadBuffer", "run() - Finish");
    }
}
