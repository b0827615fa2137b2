/*
 * Turns a route destination and its waypoints into framed chunks and queues them on a
 * CommandBuffer. On the first write, while status is Never_Transmit, it checks and writes the
 * 24-byte header. Each call then adds as many 16-byte waypoints as fit, starting at nextIndex. It
 * records each chunk's offset, size and checksum against the size of the whole payload. Any failed
 * check sets status to Error; after that, like after Transmit_All_Data, write returns at once
 * without building anything. copy builds a clone whose waypoints are copied one by one.
 */
package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataWayPoint;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

/**
 * Builds the "TargetPoint" frame: a 24-byte header for the destination, then 16 bytes per
 * waypoint, little-endian. A long list is sent over several calls, continuing from nextIndex.
 */
public class TargetPointCommand extends BaseCommand {
	/**
	 * Each call builds its chunk in a new buffer of this size, so this limits how many waypoints
	 * one call can carry.
	 */
	private static final int BUFFER_SIZE = 900; 
	/**
	 * Limits both checkListSize and the copy loop; the header stores the waypoint count in a
	 * single byte.
	 */
	private static final int MAX_POINT_COUNT = 255;
	private static final int HEADER_SIZE = 24;
	private static final int POINT_SIZE = 16;
	
	public ArrayList<DataWayPoint> wayPoints;

	public int routeId;
	public int destinationImage;
	public double latitude;
	public double longitude;
	public int routeDistance;

	public TargetPointCommand() {
		super();
		setName("TargetPoint");

	}
	
	public void reset(){
		routeId = 0;
		destinationImage = 0;
		latitude =255.0d;
		longitude =255.0d;
		// -1 fails the routeDistance check in write, so a real distance must be set before
		// building.
		routeDistance = -1;
		wayPoints = null;
	}
	
	public TargetPointCommand copy(){
		
		TargetPointCommand d = (TargetPointCommand)super.clone();
		
		//copy wavePoints if exist
		// 0: nothing to copy, negative: invalid list
		ArrayList<DataWayPoint> src = this.wayPoints;
		int length =checkListSize( src , MAX_POINT_COUNT);
		if(length == 0){

			d.wayPoints = null;
			return d;
		}
		if(length < 0){
			return null;
		}
		
		// Each waypoint is copied with its own copy(), so the clone shares no DataWayPoint objects
		// with this command. The loop stops after MAX_POINT_COUNT elements, even if the source
		// list is longer.
		d.wayPoints = new ArrayList<DataWayPoint>(length);
		
		int addedElements =0;
		for (DataWayPoint item : src) {
			d.wayPoints.add(item.copy());
			
			if(++addedElements >= MAX_POINT_COUNT ){
				break;
			}
		}
		
		return d;
	}

	/**
	 * Returns the current status when a chunk is queued and Error when a field fails its check.
	 * When status is already final, it returns that status and queues nothing.
	 */
	@Override
	public CommandStatus write(CommandBuffer pBuff) {

		// State check
		if(status== CommandStatus.Transmit_All_Data ||status== CommandStatus.Error){
			DebugLogger.getInstance().log(Log.WARN,commandName, "CmdFactory", "sendable data is none"); 
			return status; 
		}
		

		ByteBuffer byteBuf = ByteBuffer.allocate(BUFFER_SIZE);
		byteBuf.order( ByteOrder.LITTLE_ENDIAN);
		byte[] checkBytes = new byte[1];
		int datasize = 0;

		// The writer is kept on the command, so later calls for the remaining waypoints reuse the
		// same instance.
		if(writer==null){
		  writer = new EscapeWriter();
		}
		// One instance serves the destination and every waypoint; convert() must run before each
		// read of x and y.
		Coordinate gp = new Coordinate(this.commandName);
		
		//-----------------------------------------
		// Head Part
		//-----------------------------------------
		if(status==CommandStatus.Never_Transmit){

			// set parameters
			if( ! checkRouteId(routeId)){
				// An invalid routeId stops the build before any header byte counts toward
				// bytesWritten.
				return status =CommandStatus.Error;
			}
			writer.writeInt(routeId, byteBuf, checkBytes);
			datasize += 4;

			// The waypoint count takes one byte, followed by three zero bytes; a null list is
			// written as count 0. Both branches add 4 to datasize.
			if( wayPoints == null){
				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				datasize += 4;
			}else{
				int count = wayPoints.size();	
				writer.writeByte((byte)count, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				datasize += 4;
			}

			if(! checkDestinationImage(destinationImage)){
				return status = CommandStatus.Error;
			}
			writer.writeByte((byte)destinationImage, byteBuf, checkBytes);
			writer.writeByte((byte)0, byteBuf, checkBytes);
			writer.writeByte((byte)0, byteBuf, checkBytes);
			writer.writeByte((byte)0, byteBuf, checkBytes);
			datasize += 4;
			

			
			// The destination's latitude and longitude become integer x and y; if conversion
			// fails, the build stops with Error.
			if(! gp.convert(latitude,longitude)){
				return status = CommandStatus.Error;
			}
			writer.writeInt(gp.x, byteBuf, checkBytes);
			writer.writeInt(gp.y, byteBuf, checkBytes);
			datasize += 8;

			
			if(routeDistance < 0 ){
				String log = "routeDistance for destination is invalid value";
				DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", log); 


				return status = CommandStatus.Error;
			}
			writer.writeInt(routeDistance, byteBuf, checkBytes);
			datasize += 4;



			
		}

		//-----------------------------------------
		// WayPoint data Part
		//-----------------------------------------



		if(wayPoints != null){
			int i,len;
			i = nextIndex;//get continue point
			len = wayPoints.size();

			// Before each waypoint, room for twice POINT_SIZE (32 bytes) is checked. The loop ends
			// when the list is done or space runs short, and nextIndex records where the next call
			// resumes.
			while(i < len && hasRoom(POINT_SIZE*2, byteBuf) ){
				DataWayPoint p = wayPoints.get(i); 
				
				
				// add DataWayPoint to buffer

				
				if(! checkWayPointId(p.wayPointID )){
					// Returning here leaves nextIndex and bytesWritten unchanged, and the points
					// already placed in byteBuf during this call are discarded with the buffer.
					return status = CommandStatus.Error;
				}

				// Each waypoint is a 2-byte id, a 1-byte image, 1 zero byte, 4-byte x, 4-byte y
				// and a 4-byte routeDistance, 16 bytes in all.
				writer.writeChar((char)p.wayPointID, byteBuf, checkBytes);
				

				if(! checkWayPointImage(p.image )){
					return status = CommandStatus.Error;
				}
				writer.writeByte((byte)p.image, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);

				
				if(! gp.convert(p.latitude,p.longitude)){
					return status = CommandStatus.Error;
				}
				writer.writeInt(gp.x, byteBuf, checkBytes);
				writer.writeInt(gp.y, byteBuf, checkBytes);

				
				if(p.routeDistance < 0 ){
					String log = "routeDistance for waypoint is invalid value";
					DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", log); 


					return status = CommandStatus.Error;
				}
				writer.writeInt(p.routeDistance, byteBuf, checkBytes);
				datasize += POINT_SIZE;
				i++;
			}

			nextIndex = i;	
		}

		//-----------------------------------------
		// update information of sending data
		//-----------------------------------------

		int inListCount = 0;
		// inTotalSize is the size of the whole payload over all calls; for example, 3 waypoints
		// give 24 + 3*16 = 72. inSize is only this call's part.
		int inTotalSize = HEADER_SIZE;
		if(wayPoints != null){
			inListCount = wayPoints.size();
			inTotalSize += POINT_SIZE*wayPoints.size();	
		}
		
		// Offset of this chunk, read before bytesWritten is advanced by it.
		int inOffset = bytesWritten;
		int inSize = datasize;
		byte inChkSum = checkBytes[0];
		
		bytesWritten += datasize;

		
		//-----------------------------------------
		// check data is correct
		//-----------------------------------------

		if(!checkCount(inListCount,nextIndex)){
			return status = CommandStatus.Error;
		}

		// Once all data is reported as sent, the datasize values summed over every call must equal
		// the computed total.
		if(status==CommandStatus.Transmit_All_Data && inTotalSize != bytesWritten){//all data status should get same size  
			DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", "Command Making Process - Unexpected Result!");
			return status = CommandStatus.Error;
		}

		// Flip so that wrapFrame reads only the bytes written in this call.
		byteBuf.flip();
		ByteBuffer sendBuff = wrapFrame(byteBuf);


		// The chunk is queued with id 1025 and two zero bytes, plus the total size, this chunk's
		// offset within it, its size and its checksum.
		pBuff.addCommand(sendBuff, (char)1025, (byte)0, (byte)0
				,inTotalSize
				,inOffset
				,inSize
				,inChkSum);

		return status;
	}

	/**
	 * check route id
	 * 
	 * @param _routeID
	 * @return
	 */
	private boolean checkRouteId(int _routeID) {
		// Rejects IDs from -15 to 0 inclusive, so the 0 that reset leaves must be replaced;
		// positive values and values below -15 pass.
		if(-15 <= _routeID && _routeID <= 0){
			String log = "routeID is invalid value";
			DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", log); 
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * check destination image
	 * 
	 * @param id
	 * @return
	 */
	private boolean checkDestinationImage(int id) {
		// CommandConstants.ImageType.isValid decides validity; a failure is logged with the id in
		// hex, e.g. 31 shows as 0x1f.
		boolean ret = CommandConstants.ImageType.isValid(id);

		if( !ret){
			String log = "destination image=" + String.format("%#x", id) + " is invalid value";
			DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", log); 
		}
		return ret; 
	}
	
	


	/**
	 * check waypoint id
	 * 
	 * @param id
	 * @return
	 */
	private boolean checkWayPointId(int _id) {
		// Accepts exactly the values that fit the 2-byte char the id is written as.
		if(0 <= _id && _id <= 65535){
			return true;
		}
		
		String log = "WayPointID is invalid value";
		DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", log); 
			
		return false; 
	}
	/**
	 * check waypoint image
	 * 
	 * @param id
	 * @return
	 */
	private boolean checkWayPointImage(int id) {
		boolean ret = CommandConstants.ImageType.isValid(id);
		if( !ret){
			String log = "waypoint image=" + String.format("%#x", id) + " is invalid value";
			DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", log); 
		}
		return ret; 
	}

	@Override
	public Object duplicate() {
		// May return null when checkListSize reports the waypoint list as invalid.
		return copy();
	}
}
