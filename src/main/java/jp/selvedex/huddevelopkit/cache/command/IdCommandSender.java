/*
 * Tracks one chunked command through sending, acknowledgement and retry. fillSendBuffer copies
 * queued chunks from sentCount on while they fit. isReceiveComplete drops acknowledged chunks from
 * the head and moves sentCount back with them. retry and onSendFailed wind sentCount back so
 * chunks go out again. The command is complete only once the last chunk is queued and every chunk
 * is acknowledged.
 */
package jp.selvedex.huddevelopkit.cache.command;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.command.CommandBuffer;
import jp.selvedex.huddevelopkit.command.CommandSender;

/**
 * Sender of a command that is built in chunks. The chunks stay queued in order until the HUD
 * acknowledges them: those before sentCount are sent, the rest wait for room in a frame.
 */
public class IdCommandSender extends CommandSender {

	/** Number of queued chunks already sent. */
	private int sentCount;

	/** sentCount before the last fillSendBuffer, restored when that frame is not written. */
	private int sentBeforeWrite;

	/** The command's last chunk is queued. */
	private boolean lastQueued;

	public IdCommandSender(int commandId) {
		super(commandId);
	}

	@Override
	public void addCommand(CommandBuffer cmdBuff, boolean isFinish) {
		commandQueue.add(cmdBuff);
		// Each call overwrites the flag, so a later chunk queued with false clears it again.
		lastQueued = isFinish;
	}

	@Override
	public boolean isSendable() {
		return sentCount < commandQueue.size();
	}

	@Override
	public int fillSendBuffer(byte[] sendBytes, int offset, ArrayList<Integer> ids) {
		sentBeforeWrite = sentCount;
		while (sentCount < commandQueue.size()) {
			CommandBuffer cmdBuff = commandQueue.get(sentCount);
			// Stops at the first chunk that does not fit, so chunks always leave in queue order.
			if (offset + cmdBuff.getSize() > sendBytes.length) {
				break;
			}
			System.arraycopy(cmdBuff.getBuffer().array(), 0, sendBytes, offset, cmdBuff.getSize());
			offset += cmdBuff.getSize();
			sentCount++;
		}
		if (sentCount > sentBeforeWrite) {
			ids.add(Integer.valueOf(commandId));
		}
		return offset;
	}

	/**
	 * Drops the chunks that lie within totalReceiveSize.
	 */
	@Override
	public boolean isReceiveComplete(int totalReceiveSize) {
		while (!commandQueue.isEmpty()) {
			CommandBuffer cmdBuff = commandQueue.get(0);
			if (cmdBuff.offset + cmdBuff.dataSize > totalReceiveSize) {
				break;
			}
			commandQueue.remove(0);
			// sentCount counts from the head, so each dropped chunk lowers it by one. With 3 of 5
			// sent and 2 acknowledged, 1 of 3 remains sent.
			sentCount = Math.max(sentCount - 1, 0);
		}
		return lastQueued && commandQueue.isEmpty();
	}

	/**
	 * Marks the unacknowledged chunks for sending again.
	 */
	@Override
	public int retry() {
		if (commandQueue.isEmpty()) {
			return -1;
		}
		sentCount = 0;
		return 0;
	}

	@Override
	public void onSendFailed() {
		sentCount = sentBeforeWrite;
	}

	@Override
	public void reset() {
		commandQueue.clear();
		sentCount = 0;
		sentBeforeWrite = 0;
		lastQueued = false;
	}
}
