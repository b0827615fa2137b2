/*
 * Turns an escaped payload into one complete frame and keeps it with its offset and unescaped
 * size, which IdCommandSender reads when sending and when matching acknowledgements. The frame is
 * built in a buffer sized for the worst case, then trimmed to the bytes actually written.
 */
package jp.selvedex.huddevelopkit.command;

import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.selvedex.huddevelopkit.protocol2.Constants;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;

/**
 * One chunk of a command as a whole frame: 9F 02, B0 40, the 16-byte header (category, two info
 * bytes, totalSize, offset, dataSize, little-endian), the payload, the checksum, 9F 03. The header
 * and checksum are escaped here; the payload arrives escaped.
 */
public class CommandBuffer {

	private ByteBuffer buffer;

	/** True until a chunk is added. */
	public boolean isEmpty = true;

	/** Offset of this chunk in the whole command. */
	public int offset;

	/** Unescaped size of this chunk's payload. */
	public int dataSize;

	/**
	 * @param payload escaped payload, read from position to limit
	 * @param checkSum XOR of the unescaped payload
	 */
	public void addCommand(ByteBuffer payload, char category, byte info1, byte info2, int totalSize,
			int offset, int dataSize, byte checkSum) {
		EscapeWriter writer = new EscapeWriter();
		// Worst case: 2 start bytes, 2 prefix bytes, 16 header bytes each possibly doubled by
		// escaping, the payload, a checksum that may double, and 2 end bytes.
		ByteBuffer frame = ByteBuffer.allocate(2 + 2 + 16 * 2 + payload.remaining() + 2 + 2);
		// The checksum covers the B0 40 prefix, the header and the payload.
		byte[] cs = { (byte) (Constants.ID_HUD_COMMAND ^ Constants.CLASS_ID ^ checkSum) };

		frame.put(Constants.FRAME_ESCAPE);
		frame.put(Constants.STX);
		frame.put(Constants.ID_HUD_COMMAND);
		frame.put(Constants.CLASS_ID);
		writer.writeChar(category, frame, cs);
		writer.writeByte(info1, frame, cs);
		writer.writeByte(info2, frame, cs);
		writer.writeInt(totalSize, frame, cs);
		writer.writeInt(offset, frame, cs);
		writer.writeInt(dataSize, frame, cs);
		frame.put(payload);
		// Written escaped, with a throwaway array so the checksum is not folded into itself.
		writer.writeByte(cs[0], frame, new byte[1]);
		frame.put(Constants.FRAME_ESCAPE);
		frame.put(Constants.ETX);

		// The trimmed copy's array length equals the frame size, which getSize() reads as
		// capacity().
		buffer = ByteBuffer.wrap(Arrays.copyOf(frame.array(), frame.position()));
		this.offset = offset;
		this.dataSize = dataSize;
		isEmpty = false;
	}

	/** The frame; its array is exactly the frame. */
	public ByteBuffer getBuffer() {
		return buffer;
	}

	public int getSize() {
		return buffer == null ? 0 : buffer.capacity();
	}
}
