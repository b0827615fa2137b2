/*
 * Collects settings packets in a process-wide FIFO and has HudProtocol drain it at once. enqueue
 * builds the mode and spec packets from a SpecCmd, appends both under the lock and then calls
 * sendQueuedPackets, which polls until the queue is empty. Both packets are queued together or not
 * at all, so the HUD never receives a mode packet without its spec packet.
 */
package jp.selvedex.huddevelopkit.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

import jp.selvedex.huddevelopkit.command.SpecCmd;
import jp.selvedex.huddevelopkit.protocol2.Constants;

/**
 * Packets that go to the HUD outside the data rounds: the app's settings. Each packet is B0 40, a
 * 16-byte header (category, two info bytes, totalSize, offset, dataSize, little-endian) and the
 * data; {@link HudProtocol} frames and sends them.
 */
public class HudPacketQueue {

    private static HudPacketQueue instance = new HudPacketQueue();

    public static synchronized HudPacketQueue getInstance() {
        return instance;
    }

    private HudPacketQueue() {
    }

    /**
     * Only touched under this object's lock; LinkedList itself does no locking.
     */
    private final LinkedList<byte[]> packets = new LinkedList<byte[]>();

    public synchronized void reset() {
        packets.clear();
    }

    /**
     * Queues the settings as 0x0481 (mode) and 0x0482 (spec) and sends them. Settings that
     * encodeSpec refuses (it logs why) queue nothing.
     */
    public void enqueue(SpecCmd spec) {
        // encodeMode runs even when the spec is refused; its result is then dropped.
        ByteBuffer mode = spec.encodeMode();
        ByteBuffer data = spec.encodeSpec();
        if (data == null) {
            return;
        }
        // Both adds share one lock, and poll takes the same lock, so a drain running at the same
        // time cannot take the mode packet before the spec packet is queued behind it.
        synchronized (this) {
            packets.add(toPacket((char) 0x0481, mode));
            packets.add(toPacket((char) 0x0482, data));
        }
        // Runs after the lock is released; the drain locks again for each poll, so other callers
        // are not held up while packets go out.
        HudProtocol.getInstance().sendQueuedPackets();
    }

    /**
     * The oldest packet, removed, or null when none is queued.
     */
    synchronized byte[] poll() {
        return packets.poll();
    }

    private static byte[] toPacket(char category, ByteBuffer data) {
        int size = data.remaining();
        // 2 leading bytes, then a 16-byte header (category 2, info 1 + 1, three ints 4 + 4 + 4),
        // then the data: 20 data bytes give a 38-byte packet.
        ByteBuffer packet = ByteBuffer.allocate(2 + 16 + size);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        packet.put(Constants.ID_HUD_COMMAND);
        packet.put(Constants.CLASS_ID);
        packet.putChar(category);
        packet.put((byte) 0);
        packet.put((byte) 0);
        // totalSize and dataSize are both the whole data, and offset is 0, because each settings
        // packet goes out in one piece.
        packet.putInt(size);
        packet.putInt(0);
        packet.putInt(size);
        // Copies the data's remaining bytes and moves its position to the end, so the buffer
        // passed in is used up.
        packet.put(data);
        return packet.array();
    }
}
