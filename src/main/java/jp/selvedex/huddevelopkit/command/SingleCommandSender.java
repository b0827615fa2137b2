package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * sending command class for command which only needs to send one time.
 */
public class SingleCommandSender extends CommandSender {
	public SingleCommandSender(int commandId) {
		super(commandId);
	}
	
	@Override
	public boolean isFinished( ) {
		return super.isFinished();
	}

	@Override
	public int getState( ){
		return state;
	}
	@Override
	public boolean isReceiveComplete(int totalReceiveSize) {
		// Always false; this sender never treats a received size as complete.
		return false;
	}

	// state 0: nothing queued, state 1: one command queued
	@Override
	public void reset( ) {
		commandQueue.clear();
		state = 0;
	}

	@Override
	public void release(){
		
	}

	@Override
	public void addCommand( CommandBuffer cmdBuff , boolean isFinish) {


		// A new command replaces any queued one, and isFinish is not used.
		switch(state){
			case 0:
			case 1:
				// clear buffer
				commandQueue.clear();
				
				// A null buffer is only logged; it is still queued.
				if(cmdBuff == null){
					DebugLogger.getInstance().log(Log.DEBUG, name, "SendCmdCtrl", "cmdBuff is null"); 
				}
				
				commandQueue.add(cmdBuff);

				state = 1;
				break;	
		}
	}

	@Override
	public int fillSendBuffer(byte[] sendBytes, int offset, ArrayList<Integer> ids) {
		int pre_offset = offset;
		
		switch(state){
			case 1:
				// 現在は複数の送信データが未対応の為、ここに1データ以上あることはありえない
				offset = copyCommand(sendBytes, offset, ids);
				// An unchanged offset means the command did not fit; it stays queued for the next
				// call.
				if(offset > pre_offset ){
					commandQueue.clear();
					state = 0;
				}
				break;
		}
		

		return offset;
	}

	/**
	 * command data copy to send data buffer
	 * 
	 * @param sendBytes
	 *            - current send data
	 * @param offset
	 *            - current offset on send data
	 * @param ids
	 *            - output list for sent command ids
	 * @return new offset, if it is same as input offset, failed to copy
	 */
	private int copyCommand(byte[] sendBytes, int offset, ArrayList<Integer> ids) {

		// get command to send
		CommandBuffer cmdBuff = commandQueue.get(0);

		// no bufferspace? then we abort.
		if(offset + cmdBuff.getSize() > sendBytes.length) {
			// Nothing is copied; the caller sees the same offset and keeps the command queued.
			return offset;
		}

		// copy command data to send buffer.
		byte[] src = cmdBuff.getBuffer().array();
		System.arraycopy(src, 0, sendBytes, offset, src.length);
		offset += src.length;

		// add command to id list
		ids.add(Integer.valueOf(commandId));

		return offset;
	}


}
