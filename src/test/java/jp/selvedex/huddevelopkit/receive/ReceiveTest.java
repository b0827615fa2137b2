/*
 * Feeds raw bytes to StreamReceiver and records which HudProtocol callbacks fire. The tests show
 * how frames are unescaped and checksummed, joined across reads, and dropped when broken or too
 * large. They also show how record headers are checked. Each test starts from init and open and
 * ends with reset and clear, so no partial frame or protocol state carries into the next test.
 */
package jp.selvedex.huddevelopkit.receive;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selvedex.huddevelopkit.protocol.HudEventListener;
import jp.selvedex.huddevelopkit.protocol.HudProtocol;
import jp.selvedex.huddevelopkit.standin.HudStandIn;

/** Frames from the HUD: unescaping, checksums, split and oversized frames, record headers. */
public class ReceiveTest {

    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        StreamReceiver.getInstance().init();
        HudProtocol.getInstance().open(new HudEventListener() {
            public void onPollingError() { events.add("pollingError"); }
            public void onFinishRequest() { events.add("finish"); }
            public void onPsapAuthSuccess() { events.add("psapOk"); }
            public void onHudProtocolAuthSuccess() { events.add("protocolOk"); }
            public void onHudInitialAuthSuccess() { events.add("initialOk"); }
            public void onPsapAuthFail() { events.add("psapNg"); }
            public void onHudProtocolAuthFail() { events.add("protocolNg"); }
            public void onHudInitialAuthFail() { events.add("initialNg"); }
        });
    }

    @After
    public void release() {
        HudProtocol.getInstance().reset();
        StreamReceiver.getInstance().clear();
    }

    /** B0 40 and one record: category, info 9F 00, sizes, data. */
    private static byte[] record(int category, int total, int offset, int size, byte... data) {
        // The 18-byte head is B0 40, the category, info 9F 00, then total, offset and size, all
        // little-endian, followed by the data bytes.
        ByteBuffer b = ByteBuffer.allocate(18 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0xB0).put((byte) 0x40).putShort((short) category).put((byte) 0x9F).put((byte) 0);
        b.putInt(total).putInt(offset).putInt(size).put(data);
        return b.array();
    }

    private void receive(byte[] bytes) {
        StreamReceiver.getInstance().receive(bytes);
    }

    @Test
    public void escapedFrameIsDispatchedAndBrokenFramesDropped() {
        byte[] frame = HudStandIn.frame(record(0x0100, 4, 0, 4, (byte) 1, (byte) 0, (byte) 0x9F, (byte) 0));
        byte[] bad = frame.clone();
        // Flipping one bit near the end of the frame breaks the checksum, and the frame is dropped
        // with no callback.
        bad[bad.length - 3] ^= 1;
        receive(bad);
        assertEquals(Arrays.asList(), events);
        receive(frame);
        assertEquals(Arrays.asList("protocolOk"), events);
        byte[] broken = { (byte) 0x9F, 0x02, 0x01, (byte) 0x9F, 0x05 };
        byte[] brokenThenFrame = Arrays.copyOf(broken, broken.length + frame.length);
        System.arraycopy(frame, 0, brokenThenFrame, broken.length, frame.length);
        // A frame cut short and then followed by a full one still lets the full frame through. A
        // frame whose body is the single byte 05 fires nothing.
        receive(brokenThenFrame);
        receive(HudStandIn.frame(new byte[] { 0x05 }));
        assertEquals(Arrays.asList("protocolOk", "protocolOk"), events);
    }

    @Test
    public void frameSplitAcrossReadsIsJoined() {
        byte[] frame = HudStandIn.frame(record(0x00F0, 4, 0, 4, new byte[4]));
        // Bytes before the frame start are skipped, and the first seven bytes are held until the
        // rest arrives.
        receive(new byte[] { 1, 2 });
        receive(Arrays.copyOf(frame, 7));
        assertEquals(Arrays.asList(), events);
        receive(Arrays.copyOfRange(frame, 7, frame.length));
        assertEquals(Arrays.asList("finish"), events);
    }

    @Test
    public void oversizedFrameIsDroppedAndTheNextRead() {
        byte[] big = new byte[1100];
        // A frame carrying 1100 data bytes is dropped. The next good frame is still handled.
        receive(HudStandIn.frame(record(0x00F1, big.length, 0, big.length, big)));
        assertEquals(Arrays.asList(), events);
        receive(HudStandIn.frame(record(0x0102, 1, 0, 1, (byte) 1)));
        assertEquals(Arrays.asList("initialOk"), events);
        // After a read of 1801 stray zero bytes, the following frame is still handled.
        receive(new byte[1801]);
        receive(HudStandIn.frame(record(0x0102, 1, 0, 1, (byte) 0)));
        assertEquals(Arrays.asList("initialOk", "initialNg"), events);
    }

    @Test
    public void recordsWithBadHeadersAreDropped() {
        // Five records, each dropped: total -1; offset 5 past total 4; size 4 over total 3; size 8
        // with only 4 bytes; and a head cut to 17 bytes.
        receive(HudStandIn.frame(record(0x00F1, -1, 0, 0)));
        receive(HudStandIn.frame(record(0x00F1, 4, 5, 4, new byte[4])));
        receive(HudStandIn.frame(record(0x00F1, 3, 0, 4, new byte[4])));
        receive(HudStandIn.frame(record(0x00F1, 8, 0, 8, new byte[4])));
        receive(HudStandIn.frame(Arrays.copyOf(record(0x00F1, 0, 0, 0), 17)));
        assertEquals(Arrays.asList(), events);
        byte[] two = record(0x00F0, 0, 0, 0);
        two = Arrays.copyOf(two, two.length + 16);
        // The second record's head without B0 40 follows the first in one frame, and both are
        // dispatched.
        System.arraycopy(record(0x00F1, 0, 0, 0), 2, two, 18, 16);
        receive(HudStandIn.frame(two));
        assertEquals(Arrays.asList("finish", "finish"), events);
    }

    @Test
    public void hudProtocolVersionIsChecked() {
        receive(HudStandIn.frame(record(0x0100, 4, 0, 4, (byte) 2, (byte) 0, (byte) 0, (byte) 0)));
        receive(HudStandIn.frame(record(0x0100, 2, 0, 2, (byte) 1, (byte) 0)));
        // Major version 2 and a version only two bytes long each fail, while a record for category
        // 0x0106 fires nothing.
        receive(HudStandIn.frame(record(0x0106, 1, 0, 1, (byte) 1)));
        assertEquals(Arrays.asList("protocolNg", "protocolNg"), events);
    }
}
