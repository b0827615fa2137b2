package jp.selvedex.huddevelopkit.standin;

import android.hardware.usb.UsbAccessory;
import android.os.ParcelFileDescriptor;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the HUD, a device that is not rebuilt here. It plays the HUD's side of the USB
 * accessory link: {@link StandInUsbManager} hands the SDK one end of a local socket, and this class
 * serves the other end with framing code of its own (not the SDK's), so a framing fault in the SDK
 * shows.
 * <p>
 * It answers the PSAP handshake in the order the SDK expects, then sends its HUD protocol version
 * (0x0100, 1.0) and a keep-alive (0x0301) every few seconds. It reassembles data commands (0x04xx)
 * by offset, acknowledges each chunk with 0x04FF (bytes received so far) and keeps each complete
 * command for reading; the settings (0x0482) are answered with 0x0102 OK. It can send the stop and
 * finish requests (0x00F0, 0x00F1), stop its keep-alives and be detached. Subclasses play a faulty
 * HUD by overriding {@link #onPsap}.
 */
public class HudStandIn {

    /** The accessory the SDK accepts. */
    public static UsbAccessory accessory() {
        return new UsbAccessory("Pioneer", "HUD", "Head-up display stand-in", "1.0", null, "0001");
    }

    /** Interval of the keep-alives. */
    public static final long KEEP_ALIVE_MS = 3000;

    private static volatile HudStandIn current;

    /** The HUD that {@link StandInUsbManager} connects. */
    public static HudStandIn current() {
        return current;
    }

    public HudStandIn() {
        current = this;
    }

    private Link link;
    private boolean keepAlive;
    private int handshakes;
    private final Map<Integer, Assembly> assemblies = new HashMap<>();
    private final Map<Integer, byte[]> commands = new HashMap<>();
    private final List<Integer> requests = new ArrayList<>();
    /** What the SDK said of itself in the handshake: app, SDK and bundle id strings. */
    public final List<String> appInfo = new ArrayList<>();

    // ---------------------------------------------------------------- the link

    /**
     * A new link, as when the host opens the accessory: the SDK gets one end, this HUD serves the
     * other.
     */
    public synchronized ParcelFileDescriptor connect() {
        disconnect();
        try {
            link = new Link();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return link.host;
    }

    /** Closes the HUD's end of the link, as when the cable is pulled. */
    public synchronized void disconnect() {
        if (link != null) {
            link.close();
            link = null;
        }
        keepAlive = false;
        assemblies.clear();
    }

    public synchronized boolean isConnected() {
        return link != null;
    }

    private final class Link implements Runnable {
        final SocketChannel hudEnd;
        final SocketChannel hostEnd;
        final ParcelFileDescriptor host;
        volatile boolean open = true;

        Link() throws IOException, ReflectiveOperationException {
            Path dir = Files.createTempDirectory("hud");
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("link"));
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(address);
                hostEnd = SocketChannel.open(address);
                hudEnd = server.accept();
            }
            Files.delete(address.getPath());
            Files.delete(dir);
            Field fdField = hostEnd.getClass().getDeclaredField("fd");
            fdField.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) fdField.get(hostEnd);
            // On Android a stream made from a descriptor leaves it open when the stream closes;
            // marking it closed for the JVM's streams does the same here. The host closes the link
            // by closing the ParcelFileDescriptor.
            Field closed = FileDescriptor.class.getDeclaredField("closed");
            closed.setAccessible(true);
            closed.setBoolean(fd, true);
            host = new ParcelFileDescriptor(fd);
            Thread reader = new Thread(this, "HudStandIn-reader");
            reader.setDaemon(true);
            reader.start();
            Thread ticker = new Thread(this::tick, "HudStandIn-ticker");
            ticker.setDaemon(true);
            ticker.start();
        }

        /** Reads frames from the SDK until the host's end or the HUD's end closes. */
        public void run() {
            Deframer deframer = new Deframer();
            ByteBuffer in = ByteBuffer.allocate(4096);
            try {
                while (open && hudEnd.read(in) >= 0) {
                    in.flip();
                    for (byte[] body : deframer.feed(in)) {
                        onFrame(body);
                    }
                    in.clear();
                }
            } catch (IOException e) {
                // the HUD's end closed
            }
            synchronized (HudStandIn.this) {
                if (link == this) {
                    disconnect();
                }
            }
        }

        /**
         * Sends keep-alives while the HUD's end is open, until the host closes the accessory.
         */
        void tick() {
            long next = System.currentTimeMillis() + KEEP_ALIVE_MS;
            while (!Boolean.TRUE.equals(ReflectionHelpers.getField(host, "mClosed"))) {
                if (open && System.currentTimeMillis() >= next) {
                    next += KEEP_ALIVE_MS;
                    if (isKeepAlive()) {
                        sendHud(0x0301, new byte[0]);
                    }
                }
                sleep(20);
            }
            try {
                // The host's close does not end the socket while the SDK's reader still waits on
                // it: the HUD reads what the host sent before closing, then sees the end.
                hudEnd.shutdownInput();
            } catch (IOException e) {
                // the HUD's end is closed already
            }
        }

        synchronized void write(byte[] frame) {
            try {
                ByteBuffer out = ByteBuffer.wrap(frame);
                while (out.hasRemaining()) {
                    hudEnd.write(out);
                }
            } catch (IOException e) {
                // the link closed; the frame is lost as on a pulled cable
            }
        }

        /** Closes the HUD's end: the host reads the end of the stream. */
        void close() {
            open = false;
            try {
                hudEnd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private synchronized boolean isKeepAlive() {
        return keepAlive;
    }

    /** Stops the keep-alives until the next handshake. */
    public synchronized void stopKeepAlives() {
        keepAlive = false;
    }

    /**
     * The host's end of the link breaks: its next read fails. A keep-alive wakes a read that is
     * waiting.
     */
    public void breakLink() {
        Link l;
        synchronized (this) {
            l = link;
        }
        if (l != null) {
            try {
                l.hostEnd.close();
            } catch (IOException e) {
                // already closed
            }
            sendHud(0x0301, new byte[0]);
        }
    }

    /** Sends the stop request (0x00F0). */
    public void sendStopRequest() {
        sendHud(0x00F0, new byte[4]);
    }

    /** Sends the finish request (0x00F1). */
    public void sendFinishRequest() {
        sendHud(0x00F1, new byte[4]);
    }

    // ---------------------------------------------------------------- framing

    /** 9F 02, the body and its XOR checksum with every 9F doubled, 9F 03. */
    public static byte[] frame(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x9F);
        out.write(0x02);
        byte checksum = 0;
        for (byte b : body) {
            checksum ^= b;
            putEscaped(out, b);
        }
        putEscaped(out, checksum);
        out.write(0x9F);
        out.write(0x03);
        return out.toByteArray();
    }

    private static void putEscaped(ByteArrayOutputStream out, byte b) {
        out.write(b);
        if (b == (byte) 0x9F) {
            out.write(b);
        }
    }

    /** Cuts the byte stream into frame bodies; bytes outside frames are skipped. */
    private final class Deframer {
        private ByteArrayOutputStream body;
        private boolean escape;

        List<byte[]> feed(ByteBuffer in) {
            List<byte[]> bodies = new ArrayList<>();
            while (in.hasRemaining()) {
                byte b = in.get();
                if (escape) {
                    escape = false;
                    if (b == 0x02) {
                        body = new ByteArrayOutputStream();
                    } else if (b == 0x03 && body != null) {
                        byte[] frame = body.toByteArray();
                        body = null;
                        if (checksumOk(frame)) {
                            bodies.add(Arrays.copyOf(frame, frame.length - 1));
                        } else {
                            System.err.println("HUD stand-in: a frame with a bad checksum is dropped");
                        }
                    } else if (b == (byte) 0x9F && body != null) {
                        body.write(b);
                    } else {
                        body = null;
                    }
                } else if (b == (byte) 0x9F) {
                    escape = true;
                } else if (body != null) {
                    body.write(b);
                }
            }
            return bodies;
        }

        private boolean checksumOk(byte[] frame) {
            byte checksum = 0;
            for (byte b : frame) {
                checksum ^= b;
            }
            return frame.length > 1 && checksum == 0;
        }
    }

    // ---------------------------------------------------------------- what the HUD says

    private void send(byte[] body) {
        Link l;
        synchronized (this) {
            l = link;
        }
        if (l != null) {
            l.write(frame(body));
        }
    }

    /** Sends a PSAP frame: id, cmd, payload. */
    protected void sendPsap(int id, int cmd, byte... payload) {
        byte[] body = new byte[2 + payload.length];
        body[0] = (byte) id;
        body[1] = (byte) cmd;
        System.arraycopy(payload, 0, body, 2, payload.length);
        send(body);
    }

    /** Sends a HUD command: B0 40, the 16-byte header, the data. */
    protected void sendHud(int category, byte[] data) {
        ByteBuffer body = ByteBuffer.allocate(2 + 16 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        body.put((byte) 0xB0).put((byte) 0x40).putShort((short) category).put((byte) 0).put((byte) 0);
        body.putInt(data.length).putInt(0).putInt(data.length).put(data);
        send(body.array());
    }

    // ---------------------------------------------------------------- what the SDK says

    private void onFrame(byte[] body) {
        if (body.length >= 2 && body[0] == (byte) 0xB0 && body[1] == 0x40) {
            ByteBuffer records = ByteBuffer.wrap(body, 2, body.length - 2).order(ByteOrder.LITTLE_ENDIAN);
            while (records.remaining() >= 16) {
                int category = records.getShort() & 0xFFFF;
                records.getShort();
                int total = records.getInt();
                int offset = records.getInt();
                byte[] data = new byte[Math.min(records.getInt(), records.remaining())];
                records.get(data);
                onRecord(category, total, offset, data);
            }
        } else if (body.length >= 2) {
            onPsap(body[0] & 0xFF, body[1] & 0xFF, Arrays.copyOfRange(body, 2, body.length));
        }
    }

    /**
     * Answers the SDK's PSAP frame; the HUD leads the app-info part of the handshake.
     */
    protected void onPsap(int id, int cmd, byte[] payload) {
        switch (id << 8 | cmd) {
            case 0x0000: // auth request: ACK, class id 64, protocol 1.0 (big-endian)
                synchronized (this) {
                    keepAlive = false;
                    appInfo.clear();
                }
                sendPsap(0x01, 0x00, (byte) 64, (byte) 0, (byte) 1, (byte) 0, (byte) 0);
                break;
            case 0x0010: // init start
            case 0x0014: // accessory info start
                sendPsap(0x01, cmd, (byte) 1);
                break;
            case 0x0400: // accessory software version
                sendPsap(0x05, 0x00, (byte) 1, (byte) '1', (byte) '.', (byte) '0', (byte) 0);
                break;
            case 0x0015: // accessory info end, then the HUD opens the app info part
                sendPsap(0x01, 0x15, (byte) 1);
                sendPsap(0x01, 0x12);
                break;
            case 0x0012: // app info start accepted: ask for the app's version
                sendPsap(0x05, 0x01, (byte) 1);
                break;
            case 0x0401: // version info of the app (target 1) or the SDK (target 2)
                keepString(Arrays.copyOfRange(payload, 1, payload.length));
                if (payload[0] == 1) {
                    sendPsap(0x05, 0x01, (byte) 2);
                } else {
                    sendPsap(0x09, 0x01);
                }
                break;
            case 0x0801: // bundle id
                keepString(payload);
                sendPsap(0x01, 0x13);
                break;
            case 0x0011: // init end: the session starts
                sendPsap(0x01, 0x11, (byte) 1);
                synchronized (this) {
                    handshakes++;
                    keepAlive = true;
                }
                sendHud(0x0100, new byte[] { 1, 0, 0, 0 });
                break;
            default: // auth result, app info end
                break;
        }
    }

    private synchronized void keepString(byte[] nulTerminated) {
        appInfo.add(new String(nulTerminated, 0, Math.max(nulTerminated.length - 1, 0), StandardCharsets.UTF_8));
    }

    private void onRecord(int category, int total, int offset, byte[] data) {
        if ((category & 0xFF00) != 0x0400) {
            synchronized (this) {
                requests.add(category);
                notifyAll();
            }
            return;
        }
        int received;
        synchronized (this) {
            Assembly a = assemblies.get(category);
            if (a == null || offset == 0 || a.data.length != total) {
                a = new Assembly(total);
                assemblies.put(category, a);
            }
            System.arraycopy(data, 0, a.data, offset, data.length);
            a.have.set(offset, offset + data.length);
            received = Math.min(a.have.nextClearBit(0), total);
            if (received == total) {
                assemblies.remove(category);
                commands.put(category, a.data);
                notifyAll();
            }
        }
        ByteBuffer ack = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        ack.putShort((short) category).putShort((short) 0).putInt(received);
        sendHud(0x04FF, ack.array());
        if (category == 0x0482 && received == total) {
            sendHud(0x0102, new byte[] { 1 });
        }
    }

    private static final class Assembly {
        final byte[] data;
        final BitSet have = new BitSet();

        Assembly(int total) {
            data = new byte[total];
        }
    }

    // ---------------------------------------------------------------- reading what was received

    /**
     * Waits for a complete command of this category and takes it.
     *
     * @return its data, or null when none came in time
     */
    public synchronized byte[] takeCommand(int category, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!commands.containsKey(category) && System.currentTimeMillis() < end) {
            waitUntil(end);
        }
        return commands.remove(category);
    }

    /**
     * Waits for a stop (0x00F0) or finish (0x00F1) command from the SDK.
     */
    public synchronized boolean awaitRequest(int category, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!requests.contains(category) && System.currentTimeMillis() < end) {
            waitUntil(end);
        }
        return requests.remove(Integer.valueOf(category));
    }

    public synchronized int handshakes() {
        return handshakes;
    }

    private void waitUntil(long end) {
        try {
            wait(Math.max(1, end - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
