/*
 * Shared build state and helpers for commands. A subclass's write() is called repeatedly with
 * fresh buffers, and nextIndex and bytesWritten carry progress between calls. checkListSize bounds
 * how many items are used, and checkCount sets status to all or some data sent. Text fields are
 * written as fixed-size UTF-16LE through FixedString.
 */
package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.List;

import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

/**
 * Base of the commands sent to the HUD. Each write() builds the next chunk of the command into a
 * CommandBuffer: a long list takes several calls, each resuming at nextIndex, and each chunk's
 * offset is the number of unescaped bytes written by the chunks before it (bytesWritten).
 */
public abstract class BaseCommand extends CloneableData {

	/** Build state of this command. */
	protected CommandStatus status = CommandStatus.Never_Transmit;

	/** Writes the escaped values; made by the first write(). */
	protected EscapeWriter writer;

	/** Name of the command in the log. */
	protected String commandName;

	/** Index of the first list item not written yet. */
	protected int nextIndex;

	/** Unescaped bytes written by the chunks built so far. */
	protected int bytesWritten;

	protected void setName(String name) {
		commandName = name;
	}

	/**
	 * Builds the next chunk into pBuff.
	 *
	 * @return the build state; nothing is added to pBuff on {@link CommandStatus#Error}
	 */
	public abstract CommandStatus write(CommandBuffer pBuff);

	/**
	 * Copy of the command that is handed to the sender, or null when its data is refused.
	 */
	public abstract Object copy();

	/**
	 * Copies the bytes between position and limit into a buffer of exactly that size.
	 */
	protected ByteBuffer wrapFrame(ByteBuffer src) {
		// Sized from remaining(), so only the part between position and limit is copied, and the
		// source's position ends at its limit.
		ByteBuffer dst = ByteBuffer.allocate(src.remaining());
		dst.put(src);
		// flip sets the limit to the copied size and the position back to 0, ready to read.
		dst.flip();
		return dst;
	}

	protected boolean hasRoom(int size, ByteBuffer buf) {
		return buf.remaining() >= size;
	}

	/**
	 * Number of list items to copy: 0 for a null or empty list, -1 when an item is null, else the
	 * list size up to limit.
	 */
	protected int checkListSize(List<?> list, int limit) {
		if (list == null || list.isEmpty()) {
			return 0;
		}
		// A single null item refuses the whole list, so callers must treat -1 apart from an empty
		// list's 0.
		if (list.contains(null)) {
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "List contains NULL Object");
			return -1;
		}
		// A list of 10 with limit 8 gives 8, and the last 2 items are left out.
		return Math.min(list.size(), limit);
	}

	/**
	 * Sets the build state from the items written so far: all of them finish the command.
	 *
	 * @return false when more items count as written than the list holds
	 */
	protected boolean checkCount(int listCount, int writtenCount) {
		// On an overcount the status keeps its previous value.
		if (writtenCount > listCount) {
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "written count exceeds list count");
			return false;
		}
		// With 5 items and 3 written the status is Transmit_Some_Data; at 5 of 5 it is
		// Transmit_All_Data.
		status = (writtenCount == listCount) ? CommandStatus.Transmit_All_Data : CommandStatus.Transmit_Some_Data;
		return true;
	}

	/**
	 * text as UTF-16LE, cut or zero-padded to exactly units characters.
	 */
	protected byte[] toFixedBytes(String text, int units) {
		FixedString fixed = new FixedString(commandName, units);
		fixed.set(text);
		return fixed.bytes;
	}

	/**
	 * text as UTF-16LE, cut or zero-padded to exactly size bytes.
	 */
	protected byte[] encodeText(String text, int size) {
		// Halves size because each UTF-16LE unit takes two bytes, so an odd size such as 9 gives 4
		// units.
		return toFixedBytes(text, size / 2);
	}
}
