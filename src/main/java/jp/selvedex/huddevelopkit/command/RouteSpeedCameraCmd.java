/*
 * Builds command 0x0409, which sends a route's speed-camera list to the CommandBuffer in chunks,
 * over as many write calls as the buffer requires. The first call, while status is Never_Transmit,
 * writes the route id, a 16-bit camera count and two reserved bytes. Every call then appends
 * 16-byte entries from nextIndex until the list ends or the buffer runs short. bytesWritten and
 * nextIndex carry the position between calls, and each chunk goes to addCommand with its offset,
 * length and checksum byte.
 */
package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataRouteSpeedCamera;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

public class RouteSpeedCameraCmd extends BaseCommand {
    private static final int BUFFER_SIZE = 3 * 300;
	/**
	 * duplicate() stops copying at this many cameras, while write() sends the list size as it
	 * stands.
	 */
	public static final int MAX_CAMERA_COUNT = 50;
	public static final int HEADER_SIZE = 8;
	/**
	 * x, y and distance as four-byte ints, then type, group and two reserved bytes.
	 */
	public static final int ENTRY_SIZE = 16;

    public int routeId; //[in]ルートのID
    public ArrayList<DataRouteSpeedCamera> speedCameras; //[in]区間移動速度制限規制情報リスト

    public RouteSpeedCameraCmd() {
        setName("RouteSpeedCamera");
    }

    /**
     * After reset the id is 0, which checkRouteId refuses, so write() fails until routeId is set.
     */
    public void reset() {
        routeId = 0;
        speedCameras = null;
    }

    /**
     * checkListSize decides the outcome: a negative result gives null instead of a copy, zero
     * gives a copy with no list, and any other result copies at most 50 cameras with copy().
     */
    public RouteSpeedCameraCmd duplicate() {
    	RouteSpeedCameraCmd d = (RouteSpeedCameraCmd)super.clone();
        ArrayList<DataRouteSpeedCamera> src = speedCameras;
        
        int length = checkListSize(src, MAX_CAMERA_COUNT);
        if (length == 0) {
            d.speedCameras = null;
            return d;
        }
        else if(length < 0) {
            return null;
        }
        
        // A new list is built, so the copy and the source never share one ArrayList.
        d.speedCameras = new ArrayList<DataRouteSpeedCamera>(length);
        
        int addedElements = 0;
        
        for (DataRouteSpeedCamera item : src)
        {
            d.speedCameras.add(item.copy());
            
            if(++addedElements >= MAX_CAMERA_COUNT) break;
        }
        
        return d;
    }

    @Override
    public CommandStatus write(CommandBuffer pBuff) {
    	// After all data has gone out, or after an error, calls only log and return the status.
    	if (status == CommandStatus.Transmit_All_Data || status == CommandStatus.Error) {
    		DebugLogger.getInstance().log(Log.WARN, commandName, "CmdFactory", "sendable data is none");
    		return status;
    	}

        ByteBuffer byteBuf = ByteBuffer.allocate(BUFFER_SIZE);
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        byte[] cs = new byte[1];
        int datasize = 0;
        if(writer == null) writer = new EscapeWriter();
        
        // Only the first call writes the 8-byte header, and a null list sends a count of zero.
        if(status == CommandStatus.Never_Transmit) {
            //ルートのID
        	if (!checkRouteId(routeId)) { return status = CommandStatus.Error; }
            writer.writeInt(routeId, byteBuf, cs);
            datasize += 4;

	        //速度取締情報の数とreserve
            if (speedCameras == null) {
                writer.writeChar('\0' , byteBuf, cs);
                writer.writeByte((byte) 0 , byteBuf, cs); //reserved
                writer.writeByte((byte) 0 , byteBuf, cs); //reserved
                datasize += 4;
            }
            else {
                int count = speedCameras.size();
                // The (char) cast keeps only the low 16 bits of the size.
                writer.writeChar((char) count , byteBuf, cs);
                writer.writeByte((byte) 0 , byteBuf, cs); //reserved
                writer.writeByte((byte) 0 , byteBuf, cs); //reserved
                datasize += 4;
            }
        }
        
        
        if (speedCameras != null) {
            int i = this.nextIndex;
        	int len = speedCameras.size();

            Coordinate gp = new Coordinate(commandName);
            
            // Each pass needs free space for twice ENTRY_SIZE. When that space is lacking the loop
            // ends, and nextIndex records where to resume.
            for(;i < len && hasRoom(ENTRY_SIZE * 2, byteBuf);i++) {

                DataRouteSpeedCamera p = speedCameras.get(i);
                
                if (!gp.convert(p.latitude, p.longitude)) return status = CommandStatus.Error;
                
                if (p.distance < 0) {
                    DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "startDistance is invalid value");
                    return status = CommandStatus.Error;
                }
                
                if (!checkType(p.type)) return status = CommandStatus.Error;
                
                // group is read for its byte value below, so a null group fails the command before
                // any byte of this entry is written.
                if (p.group == null) {
                    String log = "DisplayGroup is null";
                    DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
                    return status = CommandStatus.Error;
                }
                
                writer.writeInt(gp.x, byteBuf, cs);
                writer.writeInt(gp.y, byteBuf, cs);
                writer.writeInt(p.distance, byteBuf, cs);
                // The type is sent as one byte, so only its low eight bits travel.
                writer.writeByte((byte) p.type, byteBuf, cs);
                writer.writeByte(p.group.getValue(), byteBuf, cs);
                writer.writeByte((byte) 0, byteBuf, cs); //reserved
                writer.writeByte((byte) 0, byteBuf, cs); //reserved
                
                datasize += ENTRY_SIZE;
            }
            
            this.nextIndex = i;
        }

        int listCount = (speedCameras != null) ? speedCameras.size() : 0;
        // Example: 4 cameras give 8 + 4*16 = 72 bytes in all, and a null list gives 8.
        int totalSize = (speedCameras != null) ? HEADER_SIZE + (speedCameras.size() * ENTRY_SIZE) : HEADER_SIZE;
        
        int offset = bytesWritten;
        int dataSize = datasize;
        byte checkSum = cs[0];
        
        // bytesWritten advances only after offset is captured, so offset is this chunk's start in
        // the frame.
        bytesWritten += datasize;
        
        if (!checkCount(listCount,this.nextIndex)) return status = CommandStatus.Error;
        
        // When status says everything was sent, bytesWritten must equal totalSize; otherwise the
        // command turns to Error without adding the chunk.
        if (status == CommandStatus.Transmit_All_Data
                && totalSize != bytesWritten)
        {
          DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "Command Making Process - Unexpected Result!");
          return status = CommandStatus.Error;
          
        }
        
        byteBuf.flip();
        ByteBuffer sendBuff = wrapFrame(byteBuf);
        // コマンドID 0x0409
        pBuff.addCommand(sendBuff, '\u0409', (byte) 0, (byte) 0, totalSize, offset, dataSize, checkSum);

        return status; 
        
    }

    private boolean checkRouteId(final int routeId) {
        
        // Only ids from -15 through 0 are refused.
        if (routeId <= 0 && routeId > -16) {
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "routeID is invalid value");
            return false;
        }
        
        return true;
        
    }
    private boolean checkType(final int id)
    {
        // Types are checked against RouteTypes.speedCameraTypes, not the restriction table, and a
        // failure logs the id in hex.
        boolean ret = RouteTypes.speedCameraTypes.isValid(id);
        
        if(!ret) {
            String log = "type=" + String.format("%#x", id) + " is invalid value";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
        }
        
        return ret;
        
    }
    

    @Override
    public RouteSpeedCameraCmd copy() {
        return duplicate();
    }

}
