/*
 * Tests IdCommandSender on its own with three 10-byte chunks of one 30-byte 0x0404 command: which
 * chunks fit in a frame, which stay until acknowledged, and what a send failure, a retry and a
 * reset do.
 */
package jp.selvedex.huddevelopkit.cache.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import jp.selvedex.huddevelopkit.command.CommandBuffer;

/** Chunks are sent as room allows, dropped as the HUD acknowledges them and resent on retry. */
public class IdCommandSenderTest {

    /**
     * Each chunk gives the command's total of 30 with its own offset and size; only the flag
     * passed to addCommand marks the last chunk.
     */
    private static CommandBuffer chunk(int offset, int size) {
        CommandBuffer b = new CommandBuffer();
        b.addCommand(ByteBuffer.wrap(new byte[size]), (char) 0x0404, (byte) 0, (byte) 0, 30, offset, size, (byte) 0);
        return b;
    }

    @Test
    public void chunksGoOutAsRoomAllowsAndStayUntilAcknowledged() {
        IdCommandSender sender = new IdCommandSender(1028);
        CommandBuffer a = chunk(0, 10);
        sender.addCommand(a, false);
        sender.addCommand(chunk(10, 10), false);
        sender.addCommand(chunk(20, 10), true);
        ArrayList<Integer> ids = new ArrayList<>();
        // Room for two chunks plus 5 spare bytes, so the third chunk does not fit on the first
        // fill.
        byte[] frame = new byte[2 * a.getSize() + 5];

        // fillSendBuffer returns the end position in the frame: two chunks written from 0 end at 2
        // * size, and the sender's id 1028 is recorded once.
        assertEquals(2 * a.getSize(), sender.fillSendBuffer(frame, 0, ids));
        assertEquals(Arrays.asList(1028), ids);
        assertTrue(sender.isSendable());
        // An ack up to 15 covers only the first chunk (0..10), so the command is not complete.
        assertFalse(sender.isReceiveComplete(15));
        // Starting at a.getSize() leaves room for one chunk, the third, which again ends at 2 *
        // size; nothing is left to send.
        assertEquals(2 * a.getSize(), sender.fillSendBuffer(frame, a.getSize(), ids));
        assertFalse(sender.isSendable());

        sender.onSendFailed();
        assertTrue("a chunk whose frame failed is sent again", sender.isSendable());
        sender.fillSendBuffer(frame, 0, ids);
        // While chunks are still unacknowledged, retry returns 0 and they become sendable again;
        // with none left it returns -1, as checked below.
        assertEquals(0, sender.retry());
        assertEquals("the retry resends the two unacknowledged chunks", 2 * a.getSize(), sender.fillSendBuffer(frame, 0, new ArrayList<>()));
        assertTrue(sender.isReceiveComplete(30));
        assertEquals("nothing left to retry", -1, sender.retry());
    }

    @Test
    public void theCommandIsCompleteOnlyOnceItsLastChunkIsIn() {
        IdCommandSender sender = new IdCommandSender(1028);
        sender.addCommand(chunk(0, 10), false);
        sender.fillSendBuffer(new byte[100], 0, new ArrayList<>());
        // All data sent so far is acknowledged, but the command is not complete until its last
        // chunk is in.
        assertFalse(sender.isReceiveComplete(10));
        sender.addCommand(chunk(10, 20), true);
        assertTrue(sender.isSendable());
        // reset drops the queued chunks, so nothing is sendable and no ack can complete the
        // command.
        sender.reset();
        assertFalse(sender.isSendable());
        assertFalse(sender.isReceiveComplete(30));
    }
}
