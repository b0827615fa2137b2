/*
 * Turns a route's time lines into framed chunks and queues them on a CommandBuffer. The first
 * write, while status is Never_Transmit, checks routeId and writes the header. Each call then adds
 * as many 12-byte lines as fit, starting at nextIndex, and records each chunk's offset, size and
 * checksum against the full payload size. A failed check sets status to Error; after that, as
 * after Transmit_All_Data, write returns at once. copy clones the command and copies each line.
 */
package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import jp.selvedex.huddevelopkit.DataTimeLine;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

/**
 * Builds the "TimeLine" frame: an 8-byte header (routeId, two zero bytes, 16-bit line count) and
 * then 12 bytes per line, little-endian. A long list is sent over several calls, continuing from
 * nextIndex.
 */
public class TimeLineCommand extends BaseCommand {

	
	public int routeId;
	
	
	public ArrayList<DataTimeLine> timeLines;

	private static final int BUFFER_SIZE = 900; 
	/**
	 * Limits checkListSize and the copy loop; the header carries the count as a 16-bit value.
	 */
	private static final int MAX_LINE_COUNT = 256;
	private static final int HEADER_SIZE = 8;
	private static final int LINE_SIZE = 12;
	
	public TimeLineCommand() {
		super();
		setName("TimeLine");
	}
	
	public void reset(){
		routeId = 0;
		timeLines = null;
	}
	
	public TimeLineCommand copy(){
		
		TimeLineCommand d = (TimeLineCommand)super.clone();
		
		ArrayList<DataTimeLine> src = this.timeLines;
		
		// 0: nothing to copy, negative: invalid list
		int length =checkListSize( src , MAX_LINE_COUNT);
		if(length == 0){
			d.timeLines = null;
			return d;
		}
		if(length < 0){
			return null;
		}
		// Each line is copied with its own copy(), so the clone shares no DataTimeLine objects;
		// copying stops after MAX_LINE_COUNT elements.
		d.timeLines = new ArrayList<DataTimeLine>(length);
		
		
		int addedElements =0;
		for (DataTimeLine item : src) {
			d.timeLines.add(item.copy());
			
			if(++addedElements >= MAX_LINE_COUNT ){
				break;
			}
		}
		return d;
	}
	
	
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

		if(writer==null){
		  writer = new EscapeWriter();
		}
		
		int i, len;
		//-----------------------------------------
		// Head Part
		//-----------------------------------------
		if(status==CommandStatus.Never_Transmit){
			
			//------------------------
			// Header set option
			if( ! checkRouteId(routeId)){
				return status =CommandStatus.Error;
			}
			writer.writeInt(routeId, byteBuf, checkBytes);
				datasize += 4;
				
			// After routeId come two zero bytes and a 16-bit line count, with 0 for a null list.
			// Both branches add 4, making the 8-byte header.
			if( timeLines == null){
				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeChar((char)0, byteBuf, checkBytes);
				datasize += 4;
			}else{
				int count = timeLines.size();				

				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeChar((char)count, byteBuf, checkBytes);
				datasize += 4;
			}
		}

		//-----------------------------------------
		// DataTimeLine data Part
		//-----------------------------------------
 		if(timeLines != null){
			i = nextIndex;//get continue point
			len = timeLines.size();

			// Before each line, room for twice LINE_SIZE (24 bytes) is checked. Lines that don't
			// fit wait for the next call, which resumes at the saved nextIndex.
			while(i < len && hasRoom(LINE_SIZE *2, byteBuf) ){
				DataTimeLine p = timeLines.get(i); 
				
				
				// add DataTimeLine to buffer
				
				if(p.startDistance< 0){
					String log = "startDistance is invalid value";
					DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", log); 
							
					// Returning here leaves nextIndex and bytesWritten unchanged, so lines already
					// put in byteBuf during this call are dropped.
					return status = CommandStatus.Error;
				}
				if(p.endDistance< 0){
					String log = "endDistance is invalid value";
					DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", log); 

					return status = CommandStatus.Error;
				}
				if(p.color == null ){
					String log = "TimeLineColor is null";
					DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", log); 

					return status = CommandStatus.Error;
				}
			
				// All three checks run before any byte of the line is written. The layout is
				// 4-byte start, 4-byte end, 1-byte color value and 3 zero bytes, 12 bytes in all.
				writer.writeInt(p.startDistance, byteBuf, checkBytes);
				writer.writeInt(p.endDistance, byteBuf, checkBytes);
				writer.writeByte(p.color.getValue(), byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				writer.writeByte((byte)0, byteBuf, checkBytes);
				datasize += LINE_SIZE;
				i++;
			}

			nextIndex = i;	
		}

		//-----------------------------------------
		// update information of sending data
		//-----------------------------------------

		int inListCount = 0;
		// For example, 5 lines give a total of 8 + 5*12 = 68 bytes over all calls.
		int inTotalSize = HEADER_SIZE;
		if(timeLines != null){
			inListCount = timeLines.size();
			inTotalSize += LINE_SIZE*timeLines.size();	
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

		// Once all data is reported as sent, the datasize values summed over all calls must match
		// inTotalSize.
		if(status==CommandStatus.Transmit_All_Data && inTotalSize != bytesWritten){//all data status should get same size  
			DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", "Command Making Process - Unexpected Result!");
			return status = CommandStatus.Error;
		}

		// Flip so that wrapFrame reads only the bytes written in this call.
		byteBuf.flip();
		ByteBuffer sendBuff = wrapFrame(byteBuf);


		// Queued with id 1028, plus the total size, this chunk's offset, its size and its
		// checksum.
		pBuff.addCommand(sendBuff, (char)1028, (byte)0, (byte)0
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
		// Rejects IDs from -15 to 0 inclusive, so the 0 set by reset must be replaced before
		// writing.
		if(-15 <= _routeID && _routeID <= 0){
			DebugLogger.getInstance().log(Log.ERROR,commandName, "CmdFactory", "routeID is invalid value"); 
			
			return false;
		}
		
		return true;
	}

	@Override
	public Object duplicate() {
		// May return null when checkListSize reports the time-line list as invalid.
		return copy();
	}
}
