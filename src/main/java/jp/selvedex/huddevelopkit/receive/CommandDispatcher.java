/*
 * Routes a decoded message to HudProtocol by port: port 0 (PSAP) keys on the first byte, port 1
 * (HUD) on the leading two-byte category id read in the buffer's byte order. Each path peeks at
 * its key, rewinds so the handler gets the buffer from position 0, logs the key, then forwards it.
 * Keys not listed are dropped, with an error log only on the HUD path. StreamReceiver feeds port 0
 * and CommandParser feeds port 1.
 */
package jp.selvedex.huddevelopkit.receive;

import android.util.Log;

import java.nio.ByteBuffer;

import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol.HudProtocol;
import jp.selvedex.huddevelopkit.protocol2.Constants;

/**
 * Class to check a port number of incoming data, then changes the function to analyze the data.
 */
public class CommandDispatcher {

    /**
     * Variable used to hold an instance of this class
     */
    private static CommandDispatcher instance = new CommandDispatcher();

    public static synchronized CommandDispatcher getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    private CommandDispatcher() {
        // Nothing to do.
    }

    public void reset() {
        // Nothing to do.
    }

    public void release() {
        // Nothing to do.
    }

    /**
     * Any portId other than 0 or 1 is ignored.
     */
    protected void dispatch(ByteBuffer buff, int portId) {
        final int PSAP = 0;
        final int HUD = 1;

        if(portId == PSAP) {
            dispatchPsap(buff);
        }else if(portId == HUD) {
            dispatchHud(buff);
        }
    }

    private void dispatchPsap(ByteBuffer buff) {
        byte id;

        if(buff == null) {
            return;
        }
        if(!buff.hasRemaining()){
            return;
        }

        // get PSAP ID
        id = buff.get();

        // rewind
        buff.rewind();

        // The byte is sign-extended, so an id of (byte)0xB0 would log as 0xffffffb0.
        String cmdLog = String.format("%#x", (int)id);
        DebugLogger.getInstance().log(Log.VERBOSE,  "None", "CmdParser", "PSAPCommand: " + cmdLog);

        switch(id) {
            case Constants.ID_ACK:
                HudProtocol.getInstance().handlePsapCommand(buff, id);
                break;
            case Constants.ID_VERSION_INFO_ACK:
                HudProtocol.getInstance().handlePsapCommand(buff, id);
                break;
            case Constants.ID_BUNDLE_ID_ACK:
                HudProtocol.getInstance().handlePsapCommand(buff, id);
                break;

            default:
                break;
        }

    }

    private void dispatchHud(ByteBuffer buff) {

        char categoryID;
        if(buff == null) {
            return;
        }
        // Four bytes are the category id plus the two background bytes CommandParser puts before
        // every payload; shorter buffers are dropped.
        if(buff.remaining() < 4){
            return;
        }

        // get Category ID
        categoryID = buff.getChar();

        // rewind
        buff.rewind();

        String cmdLog = String.format("%#x", (int)categoryID);
        DebugLogger.getInstance().log(Log.VERBOSE,  "None", "CmdParser", "HudCommand: " + cmdLog);

        // CommandParser builds these buffers little-endian, so leading bytes 01 00 give 0x0001 and
        // 00 01 give 0x0100.
        switch(categoryID) {
            case 0x0100:
                HudProtocol.getInstance().handleHudCommand(buff, categoryID);
                break;
            case 0x0001:
                HudProtocol.getInstance().handleHudCommand(buff, categoryID);
                break;
            case 0x01F0:
                HudProtocol.getInstance().handleHudCommand(buff, categoryID);
                break;

            case 0x0301:
                HudProtocol.getInstance().handleClearCommand(buff, categoryID);
                break;
            case 0x00F0:
                HudProtocol.getInstance().handleStopRequest(buff, categoryID);
                break;
            case 0x00F1:
                HudProtocol.getInstance().handleFinishRequest(buff, categoryID);
                break;
            case 0x0102:
                HudProtocol.getInstance().handleHudCommand(buff, categoryID);
                break;
            case 0x0106:
                HudProtocol.getInstance().handleHudCommand(buff, categoryID);
                break;
            case 0x0108:
                HudProtocol.getInstance().handleHudCommand(buff, categoryID);
                break;
            case 0x04FF:
                HudProtocol.getInstance().handleClearCommand(buff, categoryID);
                break;
            default:
                DebugLogger.getInstance().log(Log.ERROR,  "None", "CmdParser", "Undefined Cmd is Received");
                break;
        }
    }

}
