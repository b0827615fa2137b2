/*
 * Checks how the SDK builds byte frames. Frames start with 9F 02 and end with 9F 03, and every 9F
 * inside is doubled. The XOR checksum is taken over the raw bytes, before any 9F is doubled. The
 * tests cover FrameBuilder, EscapeWriter's little-endian writes, and CommandBuffer's record
 * header.
 */
package jp.selvedex.huddevelopkit.protocol2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import jp.selvedex.huddevelopkit.command.CommandBuffer;
import jp.selvedex.huddevelopkit.standin.HudStandIn;

/** Escaping and checksums of the frames the SDK sends. */
public class FramingTest {

    private static final byte E = (byte) 0x9F;

    private static byte[] bytes(ByteBuffer b) {
        return Arrays.copyOf(b.array(), b.limit());
    }

    @Test
    public void psapFramesDoubleEvery9FAndCarryTheXorChecksum() {
        FrameBuilder builder = new FrameBuilder();
        ByteBuffer payload = ByteBuffer.allocate(8).put((byte) 0x10).put(E).flip();
        // id 9F, cmd 01 and payload 10 9F give the checksum 9F ^ 01 ^ 10 ^ 9F = 11. Each 9F is
        // doubled in the output.
        assertArrayEquals(new byte[] { E, 2, E, E, 0x01, 0x10, E, E, (byte) 0x11, E, 3 },
                bytes(builder.buildFrame(E, (byte) 0x01, payload)));
        // With no payload, id 00 and cmd 9F give the checksum 9F, so the cmd and the checksum are
        // both doubled.
        assertArrayEquals(new byte[] { E, 2, 0x00, E, E, E, E, E, 3 },
                bytes(builder.buildFrame((byte) 0, E, null)));
        assertArrayEquals(new byte[] { E, 2, 0x1F, (byte) 0x80, E, E, E, 3 },
                bytes(builder.buildPayloadFrame(new byte[] { 0x1F, (byte) 0x80 })));
    }

    @Test
    public void escapeWriterWritesLittleEndianAndChecksumsRawBytes() {
        EscapeWriter writer = new EscapeWriter();
        ByteBuffer out = ByteBuffer.allocate(32);
        byte[] cs = { 0x01 };
        // 0x11229F33 goes out as 33 9F 22 11, and the char 0x9F01 as 01 9F. Each 9F is doubled but
        // enters the checksum once. The range write copies four bytes, 8 7 6 5, and returns 4.
        writer.writeInt(0x11229F33, out, cs);
        writer.writeChar((char) 0x9F01, out, cs);
        assertEquals(4, writer.writeBytesRange(new byte[] { 9, 8, 7, 6, 5, 4 }, 1, 4, out, cs));
        assertArrayEquals(new byte[] { 0x33, E, E, 0x22, 0x11, 0x01, E, E, 8, 7, 6, 5 }, Arrays.copyOf(out.array(), out.position()));
        assertEquals((byte) (0x01 ^ 0x33 ^ E ^ 0x22 ^ 0x11 ^ 0x01 ^ E ^ 8 ^ 7 ^ 6 ^ 5), cs[0]);
    }

    @Test
    public void commandBufferFramesAChunkWithItsHeader() {
        byte[] payload = { 5, E, 6 };
        ByteBuffer escaped = ByteBuffer.wrap(new byte[] { 5, E, E, 6 });
        CommandBuffer buffer = new CommandBuffer();
        assertEquals(true, buffer.isEmpty);
        // Arguments in order: escaped payload, category, two zero bytes, total size, offset, chunk
        // size, and the checksum of the raw payload.
        buffer.addCommand(escaped, (char) 0x0409, (byte) 0, (byte) 0, 0x9F, 0x9F - 3, 3, (byte) (5 ^ E ^ 6));

        ByteBuffer body = ByteBuffer.allocate(2 + 16 + 3).order(ByteOrder.LITTLE_ENDIAN);
        body.put((byte) 0xB0).put((byte) 0x40).putShort((short) 0x0409).putShort((short) 0);
        body.putInt(0x9F).putInt(0x9F - 3).putInt(3).put(payload);
        byte[] expected = HudStandIn.frame(body.array());
        assertArrayEquals(expected, buffer.getBuffer().array());
        assertEquals(expected.length, buffer.getSize());
        assertEquals(false, buffer.isEmpty);
    }
}
