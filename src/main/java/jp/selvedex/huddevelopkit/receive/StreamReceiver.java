package jp.selvedex.huddevelopkit.receive;

import static jp.selvedex.huddevelopkit.protocol2.Constants.CLASS_ID;
import static jp.selvedex.huddevelopkit.protocol2.Constants.ETX;
import static jp.selvedex.huddevelopkit.protocol2.Constants.FRAME_ESCAPE;
import static jp.selvedex.huddevelopkit.protocol2.Constants.ID_HUD_COMMAND;
import static jp.selvedex.huddevelopkit.protocol2.Constants.STX;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * Class to parse and analyze a data of Communication channel between HUD-SDK and AP.
 */
public class StreamReceiver {

    /**
     * Variable used to hold an instance of this class
     */
    private static StreamReceiver instance = new StreamReceiver();

    /**
     * Data array of receive data.
     */
    private byte[] buffer;
    /**
     * Size of receive data.
     */
    private int bufferSize;

    /**
     * Method to get instance of {@link StreamReceiver}
     *
     * @return instance of StreamReceiver
     */
    public static synchronized StreamReceiver getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    private StreamReceiver() {
        // Nothing to do.
    }

    /**
     * Method to initialize parameter of StreamReceiver.
     */
    public void init() {
        // At most 1800 bytes of unparsed input are held; parseBuffer rejects any chunk that would
        // exceed this.
        buffer = new byte[1800];
        bufferSize = 0;
    }

    /**
     * Method to reset buffer parameter.
     */
    public void clear() {
        buffer = null;
        bufferSize = 0;
    }

    /**
     * Method to process received data.
     *
     * @param data received data
     */
    protected void receive(byte[] data) {
        if(data == null) {
            return;
        }

        // Before init or after clear, all data is dropped without logging.
        if(buffer == null) {
            return;
        }

        parseBuffer(data);
    }

    /**
     * Method to parse data occupied when receiving.
     *
     * @param pbyData data that was received at receive().
     * @return result code
     */
    private int parseBuffer(final byte[] pbyData) {
        final int RET_SUCCESS = 0;
        final int RET_FAIL = -1;

        final int STATUS_NUM_START = 0;
        final int STATUS_NUM_SEARCH_STX = 1;
        final int STATUS_NUM_SEARCH_FRAG = 10;

        final int RECEIVE_STREAM_SIZE = 1024;

        int dataSize;                             // size of received data
        // Bytes before procEndLen count as consumed and are removed after the loop.
        int procEndLen = 0;                       // size of processed data
        int status = STATUS_NUM_START;            // parsing status
        int dataLen = 0;                          // frame data size
        byte checkSum = 0x00;                     // sum check
        ByteBuffer reformedData;                  // byte buffer

        byte[] temp = new byte[RECEIVE_STREAM_SIZE];

        dataSize = pbyData.length;

        // buffer length check
        if ((bufferSize + dataSize) > 1800) {
            DebugLogger.getInstance().log(Log.ERROR,  "None", "CmdParser", "ReceiveData Error - buff overflow");
            return RET_FAIL;
        }

        // Buffer received data
        for(int i = 0; i < dataSize; ++i){
            buffer[bufferSize+i] = pbyData[i];
        }

        // Buffer size update
        bufferSize += dataSize;

        // Extract data from buffer.
        for(int i = 0; i < bufferSize; ++i) {
            switch (status) {
                case STATUS_NUM_START:
                    if (buffer[i] == FRAME_ESCAPE) {
                        ++status;
                    }
                    break;
                case STATUS_NUM_SEARCH_STX:
                    if(buffer[i] == STX) {
                        status = STATUS_NUM_SEARCH_FRAG;
                    } else if(buffer[i] == FRAME_ESCAPE) {
                        // Look up for the next.
                    } else {
                        status = STATUS_NUM_START;
                    }
                    break;
                case STATUS_NUM_SEARCH_FRAG:
                    // A frame longer than 1024 collected bytes is discarded, and scanning returns
                    // to START.
                    if (dataLen >= temp.length) {
                        DebugLogger.getInstance().log(Log.ERROR,  "None", "CmdParser", String.format("ReceiveData() frame too long, trush %d byte", dataLen));
                        dataLen = 0;
                        status = STATUS_NUM_START;
                        procEndLen = i;
                        break;
                    }
                    // The 0x9F itself is stored as well, so after 9F 03 temp ends with the
                    // checksum followed by 9F.
                    temp[dataLen] = buffer[i];
                    ++dataLen;

                    if (buffer[i] == FRAME_ESCAPE) {
                        // If 0x9F is the last buffered byte, it is left undecided; the next call
                        // scans this frame again.
                        if ((i+1) < bufferSize) {
                            switch (buffer[i + 1]) {
                                case FRAME_ESCAPE:
                                    // escaped 0x9F: keep one, skip the second
                                    DebugLogger.getInstance().log(Log.DEBUG,  "None", "CmdParser", "PSAP_STX\u304c\u91cd\u8907");
                                    // The first 0x9F is already in temp, so skipping the second
                                    // one removes the doubling.
                                    ++i;
                                    break;
                                case STX:
                                    DebugLogger.getInstance().log(Log.DEBUG,  "None", "CmdParser", String.format("ReceiveData() Find StartCode, trush %d byte, i:0x%2X", dataLen, i));
                                    // 9F 02 inside a frame starts a new frame and drops what was
                                    // collected.
                                    dataLen = 0;
                                    ++i;
                                    break;
                                case ETX:
                                    ++i;
                                    // dataLen - 2 is the body length and temp[dataLen - 2] is the
                                    // checksum. E.g. body B0 40 gives temp B0 40 F0 9F: dataLen is
                                    // 4, and B0 ^ 40 = F0 matches temp[2].
                                    if (dataLen > 2) {
                                        checkSum = computeChecksum(dataLen - 2, temp);
                                        if (checkSum == temp[dataLen - 2]) {
                                            reformedData = ByteBuffer.allocate(dataLen - 2);
                                            reformedData.put(temp, 0, dataLen - 2);
                                            reformedData.flip();

                                            dispatch(reformedData);

                                            // Consumes everything up to and including the 03 of
                                            // the footer.
                                            procEndLen = i + 1;
                                        } else {
                                            DebugLogger.getInstance().log(Log.ERROR,  "None", "CmdParser", "checkSum Error");
                                            // The bad frame is consumed as well, so it is not parsed again.
                                            procEndLen = i + 1;
                                        }
                                    } else {
                                        DebugLogger.getInstance().log(Log.DEBUG,  "None", "CmdParser", String.format("ReceiveData() no CheckSum, trush %d byte", dataLen));
                                        procEndLen = i + 1;
                                    }
                                    dataLen = 0;
                                    status = STATUS_NUM_START;
                                    break;
                                default:
                                    DebugLogger.getInstance().log(Log.ERROR,  "None", "CmdParser", String.format("ReceiveData() format Error, trush %d byte", dataLen));
                                    dataLen = 0;
                                    status = STATUS_NUM_START;
                                    // Skips the 9F and the byte after it.
                                    procEndLen = i + 2;
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    DebugLogger.getInstance().log(Log.ERROR,  "None", "CmdParser", String.format("ReceiveDataProc() Status(%d) Error", status));
                    break;
            }
        }

        if(bufferSize > procEndLen) {
            // Moves the unconsumed tail to the front for the next call.
            System.arraycopy(buffer, procEndLen, buffer,0, bufferSize - procEndLen);
            bufferSize -= procEndLen;
        }else if(bufferSize < procEndLen) {
            DebugLogger.getInstance().log(Log.ERROR,  "None", "CmdParser", String.format("ReceiveDataProc() Error m_rcvBuffDataSize(%d) < procEndLen(%d)", bufferSize, procEndLen));
            return RET_FAIL;
        }else{
            bufferSize = 0;
        }

        // debug log
        if (bufferSize > 0) {
            DebugLogger.getInstance().log(Log.DEBUG,  "None", "CmdParser", "Remain Data Dump");
        }

        return RET_SUCCESS;
    }

    /**
     * Method to calculate check sum.
     *
     * @param dataSize size of array to compute the checksum.
     * @param pbyData array to compute the checksum.
     * @return check sum
     */
    private byte computeChecksum(final int dataSize, final byte[] pbyData) {
        byte checkSum = 0x00;                   // sum check

        for(int dwIndex = 0; dwIndex < dataSize; ++dwIndex) {
            checkSum ^= pbyData[dwIndex];
        }
        return checkSum;
    }

    private void dispatch(ByteBuffer buff) {
        // Port ids 0 and 1 must match the values CommandDispatcher.dispatch tests.
        final int PSAP = 0;
        byte id;

        id = buff.get(0);
        // A one-byte body has no class id.
        byte classid = buff.limit() > 1 ? buff.get(1) : 0;

        // 0xB0 0x40 frames carry HUD commands and go to CommandParser
        if(id == ID_HUD_COMMAND && classid == CLASS_ID){

            // Skips the two prefix bytes; CommandParser reads the rest little-endian.
            buff.position(2);
            buff.order(ByteOrder.LITTLE_ENDIAN);
            CommandParser.getInstance().receiveData(buff);
        } else {
            CommandDispatcher.getInstance().dispatch(buff, PSAP);
        }
    }
}
