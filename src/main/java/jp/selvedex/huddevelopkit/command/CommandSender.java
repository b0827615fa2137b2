/*
 * Base of the per-ID senders. Subclasses queue built chunks with addCommand, copy them into an
 * outgoing array with fillSendBuffer, and drop them in isReceiveComplete as the HUD reports its
 * progress. The defaults here treat any held chunk as sendable, allow a retry while anything is
 * held, and ignore send failures. isFinished becomes true once the queue is empty.
 */
package jp.selvedex.huddevelopkit.command;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * Holds the built chunks of one command ID until the HUD has them. SendController drives it from
 * its own thread.
 */
public abstract class CommandSender {

	/** Command ID. */
	protected final int commandId;

	/** Command name in the log. */
	protected final String name;

	/** Chunks waiting to be sent or acknowledged. */
	protected final ArrayList<CommandBuffer> commandQueue = new ArrayList<CommandBuffer>();

	protected int state;

	public CommandSender(int commandId) {
		this.commandId = commandId;
		// The name is looked up once from the ID and used in log lines.
		this.name = DebugLogger.getCommandName(commandId);
	}

	public boolean isFinished() {
		return commandQueue.isEmpty();
	}

	public int getState() {
		return state;
	}

	public void release() {
	}

	/** True when a chunk waits to be written. */
	public boolean isSendable() {
		return !commandQueue.isEmpty();
	}

	/**
	 * The retry timer ran out before the HUD had everything.
	 *
	 * @return -1 when nothing is held, so the sender is cleared
	 */
	public int retry() {
		// Returning 0 keeps the sender; this base version leaves the queue untouched, and
		// subclasses decide what goes out again.
		return commandQueue.isEmpty() ? -1 : 0;
	}

	/** The frame holding this sender's chunks could not be written. */
	public void onSendFailed() {
	}

	/** Queues a built chunk; isFinish marks the command's last one. */
	public abstract void addCommand(CommandBuffer cmdBuff, boolean isFinish);

	/**
	 * Copies sendable chunks to sendBytes from offset and adds this ID to ids when any is copied.
	 *
	 * @return the offset after the copied chunks
	 */
	public abstract int fillSendBuffer(byte[] sendBytes, int offset, ArrayList<Integer> ids);

	/**
	 * The HUD reports totalReceiveSize bytes of the command received.
	 *
	 * @return true when the whole command is received
	 */
	public abstract boolean isReceiveComplete(int totalReceiveSize);

	/** Drops everything held. */
	public abstract void reset();
}
