/*
 * Packs a route's list of travel restrictions into command 0x040a for the CommandBuffer, possibly
 * across several write calls. The first call, while status is Never_Transmit, writes an 8-byte
 * header of route id, 16-bit count and two reserved bytes. Each call then writes as many 16-byte
 * entries as fit, starting at nextIndex, and adds that chunk with its offset, size and checksum.
 * nextIndex and bytesWritten carry the progress between calls, and every call reports the same
 * totalSize: the header plus all entries. duplicate() and copy() give a copy whose list is rebuilt
 * item by item.
 */
package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataRouteRestrict;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

public class RouteRestrictCmd extends BaseCommand {
    /**
     * One call's scratch buffer holds 900 bytes, and entries that don't fit wait for a later call.
     */
    private static final int BUFFER_SIZE = 3 * 300;
	/**
	 * Only duplicate() applies this cap.
	 */
	public static final int MAX_RESTRICT_COUNT = 50;
	public static final int HEADER_SIZE = 8;
	/**
	 * Four-byte x, four-byte y and four-byte startDistance, then a 16-bit type and two reserved
	 * bytes.
	 */
	public static final int ENTRY_SIZE = 16;

    public int routeId; //[in]ルートのID
    public ArrayList<DataRouteRestrict> restrictions; //[in]走行禁止規制情報リスト

    public RouteRestrictCmd() {
        setName("RouteRestrict");
    }

    /**
     * After reset the id is 0, which checkRouteId refuses, so write() fails until routeId is set.
     */
    public void reset() {
        routeId = 0;
        restrictions = null;
    }

    /**
     * Returns null when checkListSize reports a negative length, and a copy with a null list when
     * it reports zero. Otherwise each item is copied with copy(), keeping at most MAX_RESTRICT_COUNT
     * items.
     */
    public RouteRestrictCmd duplicate() {
    	RouteRestrictCmd d = (RouteRestrictCmd)super.clone();
        ArrayList<DataRouteRestrict> src = restrictions;
        
        int length = checkListSize(src, MAX_RESTRICT_COUNT);
        if (length == 0) {
            d.restrictions = null;
            return d;
        }
        else if(length < 0) {
            return null;
        }
        
        d.restrictions = new ArrayList<DataRouteRestrict>(length);
        
        int addedElements = 0;
        
        for (DataRouteRestrict item : src)
        {
            d.restrictions.add(item.copy());
            
            if(++addedElements >= MAX_RESTRICT_COUNT) break;
        }
        
        return d;
    }

    @Override
    public CommandStatus write(CommandBuffer pBuff) {
    	// Once everything is sent or a check has failed, further calls add nothing and only log
    	// and return the status.
    	if (status == CommandStatus.Transmit_All_Data || status == CommandStatus.Error) {
    		DebugLogger.getInstance().log(Log.WARN, commandName, "CmdFactory", "sendable data is none");
    		return status;
    	}

        ByteBuffer byteBuf = ByteBuffer.allocate(BUFFER_SIZE);
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        byte[] cs = new byte[1];
        int datasize = 0;
        // The writer is created on first use and kept across calls. Each value goes through it
        // into byteBuf, while cs accumulates the byte later passed as the checksum.
        if(writer == null) writer = new EscapeWriter();
        
        // Header fields go out only on the first call, and later calls continue with entries
        // alone.
        if(status == CommandStatus.Never_Transmit) {
            //ルートのID
        	if (!checkRouteId(routeId)) { return status = CommandStatus.Error; }
            writer.writeInt(routeId, byteBuf, cs);
            datasize += 4;
        }

        
        if(status == CommandStatus.Never_Transmit) {
	        //走行禁止規制情報の数とreserve
            if (restrictions == null) {
                writer.writeChar('\0' , byteBuf, cs);
                writer.writeByte((byte) 0 , byteBuf, cs); //reserved
                writer.writeByte((byte) 0 , byteBuf, cs); //reserved
                datasize += 4;
            }
            else {
                int count = restrictions.size();
                // The count is sent as 16 bits. write() itself does not cap it at MAX_RESTRICT_COUNT.
                writer.writeChar((char) count , byteBuf, cs);
                writer.writeByte((byte) 0 , byteBuf, cs); //reserved
                writer.writeByte((byte) 0 , byteBuf, cs); //reserved
                datasize += 4;
            }
        }
        
        
        // A null list sends only the header, so totalSize stays at 8.
        if (restrictions != null) {
            int i = this.nextIndex;
        	int len = restrictions.size();

            Coordinate gp = new Coordinate(commandName);
            
            // The loop stops at the end of the list, or when hasRoom reports less than twice
            // ENTRY_SIZE free in byteBuf; the remaining entries wait for the next call.
            for(;i < len && hasRoom(ENTRY_SIZE * 2, byteBuf);i++) {

                DataRouteRestrict p = restrictions.get(i);
                
                // Any bad entry fails the whole command. Entries already placed in byteBuf during
                // this call are dropped, because addCommand below is never reached.
                if (!gp.convert(p.latitude, p.longitude)) return status = CommandStatus.Error;
                
                if (p.startDistance < 0) {
                    DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "startDistance is invalid value");
                    return status = CommandStatus.Error;
                }
                
                if (!checkType(p.type)) return status = CommandStatus.Error;
                
                writer.writeInt(gp.x, byteBuf, cs);
                writer.writeInt(gp.y, byteBuf, cs);
                writer.writeInt(p.startDistance, byteBuf, cs);
                writer.writeChar((char) p.type, byteBuf, cs);
                writer.writeByte((byte) 0, byteBuf, cs); //reserved
                writer.writeByte((byte) 0, byteBuf, cs); //reserved
                
                datasize += ENTRY_SIZE;
            }
            
            // Stores where the next call resumes.
            this.nextIndex = i;
        }

        int listCount = (restrictions != null) ? restrictions.size() : 0;
        // Example: three restrictions give 8 + 3*16 = 56 bytes, the same figure on every call.
        int totalSize = (restrictions != null) ? HEADER_SIZE + (restrictions.size() * ENTRY_SIZE) : HEADER_SIZE;
        
        // offset is where this chunk starts in the whole frame, and dataSize is its length. Both
        // are taken before bytesWritten moves on.
        int offset = bytesWritten;
        int dataSize = datasize;
        byte checkSum = cs[0];
        
        bytesWritten += datasize;
        
        if (!checkCount(listCount,this.nextIndex)) return status = CommandStatus.Error;
        
        // With status at Transmit_All_Data, the running total must equal totalSize exactly (for
        // example, 56 bytes for three entries); otherwise the chunk is not added.
        if (status == CommandStatus.Transmit_All_Data
                && totalSize != bytesWritten)
        {
          DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "Command Making Process - Unexpected Result!");
          return status = CommandStatus.Error;
          
        }
        
        byteBuf.flip();
        // Flipping first limits the frame to the bytes written during this call.
        ByteBuffer sendBuff = wrapFrame(byteBuf);
        // コマンドID 0x040a
        pBuff.addCommand(sendBuff, '\u040a', (byte) 0, (byte) 0, totalSize, offset, dataSize, checkSum);

        return status; 
        
    }
    
    private boolean checkRouteId(final int routeId) {
        
        // Refuses only ids from -15 through 0, and logs the refusal.
        if (routeId <= 0 && routeId > -16) {
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "routeID is invalid value");
            return false;
        }
        
        return true;
        
    }
    
    private boolean checkType(final int type) {
        
        // Validity comes from the RouteTypes.restrictTypes table. A failure logs the type in hex,
        // for example type=0x1f.
        boolean ret = RouteTypes.restrictTypes.isValid(type);
        if(!ret) {
            String log = "type=" + String.format("%#x", type) + " is invalid value";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
        }
        
        return ret;
        
    }

    @Override
    public RouteRestrictCmd copy() {
        return duplicate();
    }
    
}
