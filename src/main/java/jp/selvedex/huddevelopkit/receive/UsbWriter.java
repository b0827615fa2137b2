/*
 * Writes byte ranges to the accessory output stream and turns every failure into a logged false
 * result, which UsbController counts as a send error.
 */
package jp.selvedex.huddevelopkit.receive;

import android.util.Log;

import java.io.FileOutputStream;

import jp.selvedex.huddevelopkit.log.DebugLogger;

public class UsbWriter {
    FileOutputStream outputStream;

    public UsbWriter(FileOutputStream fileOutputStream) {
        outputStream = fileOutputStream;
    }

    public boolean write(byte[] bytes, int length) {
        if (outputStream == null) {
            DebugLogger.getInstance().log(Log.ERROR, "None", "SendBuffer", "write_err: mOutputStream == null");
            return false;
        }

        try {
            // Writes from offset 0; a length past the array's end throws and is reported as false
            // like any I/O error.
            outputStream.write(bytes, 0, length);
            return true;
        } catch (Exception e) {
            DebugLogger.getInstance().log(Log.ERROR, "None", "SendBuffer", "write_err:" + e.toString());
            e.printStackTrace();
            return false;
        }
    }

}
