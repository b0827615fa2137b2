/*
 * Serializes a route's traffic-congestion list as command 0x040b, spread over as many write calls
 * as the 900-byte scratch buffer requires. The first call, while status is Never_Transmit, writes
 * a 12-byte header: route id, 16-bit count, the crowd and jam display colors, and four reserved
 * bytes. Every call then appends 28-byte entries from nextIndex, each holding start and end
 * coordinates, their distances and a traffic type. The chunk goes to addCommand with its offset,
 * size and checksum. reset() restores the default colors, orange and red.
 */
package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataRouteTraffic;
import jp.selvedex.huddevelopkit.HUDConstants;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

public class RouteTrafficCmd extends BaseCommand {
    private static final int BUFFER_SIZE = 3 * 300;
	/**
	 * Only duplicate() applies this cap; write() sends whatever size the list has.
	 */
	public static final int MAX_TRAFFIC_COUNT = 2048;
	public static final int HEADER_SIZE = 12; //ID(4), traffics.size(2), colors(2), Reserve(4)
	/**
	 * Start x, y and distance, then end x, y and distance, all as four-byte ints (24 bytes); then
	 * one type byte, a 16-bit reserved field and a reserved byte.
	 */
	public static final int ENTRY_SIZE = 28;

    public int routeId; //[in]ルートのID
    public ArrayList<DataRouteTraffic> traffics; //[in]VICS渋滞情報リスト
    public HUDConstants.TrafficStateColor crowdColor; //[in]渋滞情報の「混雑」の表示色
    public HUDConstants.TrafficStateColor jamColor; //[in]渋滞情報の「渋滞」の表示色

    public RouteTrafficCmd() {
        setName("RouteTraffic");
    }

    public void reset() {
        routeId = 0;
        traffics = null;
        // Colors get defaults here, unlike the list, so write() passes its color null checks after
        // a reset. The id of 0 still fails checkRouteId.
        crowdColor = HUDConstants.TrafficStateColor.TRAFFIC_COLOR_ORANGE;
        jamColor = HUDConstants.TrafficStateColor.TRAFFIC_COLOR_RED;        
    }

    public RouteTrafficCmd duplicate() {
    	RouteTrafficCmd d = (RouteTrafficCmd)super.clone();
        ArrayList<DataRouteTraffic> src = traffics;
        
        // A negative result from checkListSize means no copy at all, so null is returned. Zero
        // gives a copy with no list.
        int length = checkListSize(src, MAX_TRAFFIC_COUNT);
        if (length == 0) {
            d.traffics = null;
            return d;
        }
        else if(length < 0) {
            return null;
        }
        
        d.traffics = new ArrayList<DataRouteTraffic>(length);
        
        int addedElements = 0;
        
        // Items are copied one by one into a new list, stopping after 2048.
        for (DataRouteTraffic item : src) {
            d.traffics.add(item.copy());
            
            if(++addedElements >= MAX_TRAFFIC_COUNT) break;
        }
        
        return d;
    }

    @Override
    public CommandStatus write(CommandBuffer pBuff) {
        if (status == CommandStatus.Transmit_All_Data || status == CommandStatus.Error) {
            DebugLogger.getInstance().log(Log.WARN, commandName, "CmdFactory", "sendable data is none");
            return status;
        }

        ByteBuffer byteBuf = ByteBuffer.allocate(BUFFER_SIZE);
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        byte[] cs = new byte[1];
        int datasize = 0;
        if(writer == null) writer = new EscapeWriter();
        
        // The header goes out once, and later calls go straight to entries.
        if(status == CommandStatus.Never_Transmit) {
            //ルートのID
        	if (!checkRouteId(routeId)) { return status = CommandStatus.Error; }
            writer.writeInt(routeId, byteBuf, cs);
            datasize += 4;

	        //渋滞情報の数
            if (traffics == null) {
                writer.writeChar('\0' , byteBuf, cs);
                datasize += 2;
            }
            else {
                int count = traffics.size();
                writer.writeChar((char) count , byteBuf, cs);
                datasize += 2;
            }
            

            //渋滞情報の「混雑」の表示色、
            //渋滞情報の 「渋滞」の表示色
            if (crowdColor == null) {
                // The id and count are already in byteBuf when a null color fails the command, but
                // the buffer is discarded because nothing reaches addCommand.
                String log = "crowdColor is null";
                DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
                return status = CommandStatus.Error;
            }
            if (jamColor == null) {
                String log = "jamColor is null";
                DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
                return status = CommandStatus.Error;
            }
            // Each color goes out as the single byte from getValue().
            writer.writeByte(crowdColor.getValue() , byteBuf, cs);
            writer.writeByte(jamColor.getValue() , byteBuf, cs);
            

            //reserved
            writer.writeInt(0 , byteBuf, cs); 
            // The 2 color bytes plus the 4-byte reserved int. With the 4 id bytes and 2 count
            // bytes, the header comes to 12.
            datasize += 6;
            
        }

        
        if (traffics != null) {
            int i = this.nextIndex;
        	int len = traffics.size();

            Coordinate gp = new Coordinate(commandName);
            int slat_temp = 0;
            int slng_temp = 0;
            int elat_temp = 0;
            int elng_temp = 0;
            
            // Each pass needs room for one entry with every byte doubled. The rest of the list
            // waits for the next call.
            for(;i < len && hasRoom(ENTRY_SIZE * 2, byteBuf);i++) {

                DataRouteTraffic p = traffics.get(i);
                
                //開始位置座標 (緯度、経度)
                //開始位置の距離
                if (!gp.convert(p.startLatitude, p.startLongitude)) return status = CommandStatus.Error;
                // gp is reused for the end point, so the start x and y are copied out here before
                // the second convert overwrites them.
                slat_temp = gp.x;
                slng_temp = gp.y;
                
                if (p.startDistance < 0) {
                    DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "startDistance is invalid value");
                    return status = CommandStatus.Error;
                }
                

                //終了位置座標 (緯度、経度)
                //終了位置の距離
                if (!gp.convert(p.endLatitude, p.endLongitude)) return status = CommandStatus.Error;
                // The end coordinates are held the same way, so all six ints can be written
                // together below.
                elat_temp = gp.x;
                elng_temp = gp.y;
                
                if (p.endDistance < 0) {
                    DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "endDistance is invalid value");
                    return status = CommandStatus.Error;
                }
                
                // trafficType is read for its byte below, so null fails here, after both
                // conversions.
                if (p.trafficType == null) {
                    String log = "RouteTrafficType is null";
                    DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
                    return status = CommandStatus.Error;
                }
                
                //渋滞情報の種別
                //reserve

                writer.writeInt(slat_temp, byteBuf, cs);
                writer.writeInt(slng_temp, byteBuf, cs);
                writer.writeInt(p.startDistance, byteBuf, cs);
                writer.writeInt(elat_temp, byteBuf, cs);
                writer.writeInt(elng_temp, byteBuf, cs);
                writer.writeInt(p.endDistance, byteBuf, cs);
                writer.writeByte(p.trafficType.getValue(), byteBuf, cs);
                writer.writeChar((char) 0, byteBuf, cs); //reserved
                writer.writeByte((byte) 0, byteBuf, cs); //reserved
                
                // Every entry adds a fixed 28 bytes, which matches the totalSize formula below.
                datasize += ENTRY_SIZE;
            }
            
            // Stores where the next call resumes.
            this.nextIndex = i;
        }

        int listCount = (traffics != null) ? traffics.size() : 0;
        // Example: 2 traffic entries give 12 + 2*28 = 68 bytes, and a null list gives the header's
        // 12.
        int totalSize = (traffics != null) ? HEADER_SIZE + (traffics.size() * ENTRY_SIZE) : HEADER_SIZE;
        
        int offset = bytesWritten;
        int dataSize = datasize;
        byte checkSum = cs[0];
        
        bytesWritten += datasize;
        
        // checkCount receives the list size and the resume index. When it returns false, the chunk
        // is not added and status becomes Error.
        if (!checkCount(listCount,this.nextIndex)) return status = CommandStatus.Error;
        
        // With status at Transmit_All_Data, the bytes counted across all calls must equal
        // totalSize, for example 68 for two entries.
        if (status == CommandStatus.Transmit_All_Data
                && totalSize != bytesWritten)
        {
          DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "Command Making Process - Unexpected Result!");
          return status = CommandStatus.Error;
          
        }
        
        byteBuf.flip();
        // Only the bytes written during this call, up to the flip, are framed.
        ByteBuffer sendBuff = wrapFrame(byteBuf);
        // コマンドID 0x040b
        pBuff.addCommand(sendBuff, '\u040b', (byte) 0, (byte) 0, totalSize, offset, dataSize, checkSum);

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

    @Override
    public RouteTrafficCmd copy() {
        return duplicate();
    }

}
