/*
 * Splits a HUD command body into blocks, each a 16-byte header (category id, two background bytes,
 * totalSize, offset, dataSize) followed by dataSize payload bytes. Each block is rebuilt as
 * category, background bytes and payload and handed to CommandDispatcher on the HUD port.
 * StreamReceiver positions the buffer after its two routing bytes and sets little-endian order, so
 * the multi-byte header fields are read low byte first.
 */
package jp.selvedex.huddevelopkit.receive;

import android.util.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.selvedex.huddevelopkit.log.DebugLogger;

public class CommandParser {

    private static CommandParser instance = new CommandParser();

    public static synchronized CommandParser getInstance() {
        return instance;
    }


    private CommandParser() {

    }

    public void reset() {
        // Nothing to do.
    }

    public void release() {
        // Nothing to do.
    }

    public void receiveData(ByteBuffer buf) {

        if(buf == null) {
            DebugLogger.getInstance().log(Log.ERROR, "None", "CmdParser", "receiveData id null");
            return;
        }


        // 16 is the header size: 2 + 1 + 1 + 4 + 4 + 4.
        if(16 > buf.remaining()) {
            DebugLogger.getInstance().log(Log.ERROR, "None", "CmdParser", "receiveData id too short");
            return;
        } else {
            parseFrames(buf);
            return;
        }
    }


    private void parseFrames(ByteBuffer buf) {
        // Trailing bytes fewer than a header are left unread, without a log.
        while (buf.remaining() >= 16) {

            char categoryID = buf.getChar();
            byte backgroundInfo1 = buf.get();
            byte backgroundInfo2 = buf.get();
            int totalSize = buf.getInt();
            int offset = buf.getInt();
            int dataSize = buf.getInt();

            // Each failed check returns, so blocks after a bad header in the same buffer are not
            // dispatched; totalSize and offset are read only for these checks.
            if (totalSize < 0 || offset < 0 || dataSize < 0) {
                DebugLogger.getInstance().log(Log.ERROR, "None", "CmdParser", "Header parameter is minus");
                return;
            }
            if (offset > totalSize){
                DebugLogger.getInstance().log(Log.ERROR, "None", "CmdParser", "Incorrect data (offset > totalSize)");
                return;
            }
            if (dataSize > totalSize){
                DebugLogger.getInstance().log(Log.ERROR, "None", "CmdParser", "Incorrect data (dataSize > totalSize)");
                return;
            }
            if (dataSize > buf.remaining()) {
                DebugLogger.getInstance().log(Log.ERROR, "None", "CmdParser", "Incorrect data (dataSize > buf.remaining())");
                return;
            }
            // Example: header 01 00 00 00 0A 00 00 00 00 00 00 00 03 00 00 00 and three payload
            // bytes give category 0x0001, totalSize 10, offset 0, dataSize 3 and a 7-byte block.
            ByteBuffer newData = ByteBuffer.allocate(2 + 1 + 1 + dataSize);        //CategoryID + 2bytes background Info.

            // Little-endian so the category id is written back in the order CommandDispatcher
            // reads it.
            newData.order(ByteOrder.LITTLE_ENDIAN);

            //CategoryID(2byte) + Background Info(2byte) + payload
            newData.putChar(categoryID);
            newData.put(backgroundInfo1);
            newData.put(backgroundInfo2);

            if (dataSize > 0) {
                byte[] onePayload = new byte[dataSize];

                try {
                    buf.get(onePayload);
                } catch (BufferUnderflowException e) {
                    e.printStackTrace();
                    DebugLogger.getInstance().log(Log.ERROR, "None", "CmdParser", "BufferUnderflowException");
                    return;
                }
                newData.put(onePayload);
            }
            newData.flip();

            final int HUD = 1;
            CommandDispatcher.getInstance().dispatch(newData, HUD);

        }
    }


}
