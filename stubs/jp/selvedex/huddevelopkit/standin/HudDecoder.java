package jp.selvedex.huddevelopkit.standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Part of the HUD stand-in: reads a complete command as the HUD would, into one line of text.
 */
public final class HudDecoder {

    private HudDecoder() {
    }

    public static String describe(int category, byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        StringBuilder s = new StringBuilder();
        switch (category) {
            case 0x0400: {
                s.append(String.format("GuidePoint route=%d n=%d", b.getInt(), b.getShort()));
                b.getShort();
                while (b.hasRemaining()) {
                    s.append(String.format(" {id=%d roundabout=%d", b.getInt(), b.get(b.position() + 1)));
                    b.position(b.position() + 2);
                    s.append(" name=\"").append(utf16(b, b.getShort() * 2)).append('"');
                    s.append(String.format(" at=%s image=%#x signboard=%#x", coordinate(b), b.getShort(), b.getShort()));
                    s.append(" road=\"").append(utf16(b, 12)).append('"');
                    int lanes = b.get();
                    s.append(String.format(" color=%d lanes=%d:", b.get(), lanes));
                    b.getShort();
                    int base = b.position();
                    for (int i = 0; i < lanes; i++) {
                        s.append(String.format(" %#x/%d/%d", b.getShort(base + 2 * i), b.get(base + 32 + i), b.get(base + 48 + i)));
                    }
                    b.position(base + 64);
                    s.append('}');
                }
                break;
            }
            case 0x0401: {
                s.append(String.format("TargetPoint route=%d", b.getInt()));
                int n = b.getInt() & 0xFF;
                s.append(String.format(" n=%d destination={image=%d", n, b.getInt() & 0xFF));
                s.append(String.format(" at=%s dist=%d}", coordinate(b), b.getInt()));
                while (b.hasRemaining()) {
                    s.append(String.format(" {id=%d image=%d", b.getShort() & 0xFFFF, b.getShort() & 0xFF));
                    s.append(String.format(" at=%s dist=%d}", coordinate(b), b.getInt()));
                }
                break;
            }
            case 0x0404: {
                s.append(String.format("TimeLine route=%d", b.getInt()));
                b.getShort();
                s.append(String.format(" n=%d", b.getShort()));
                while (b.hasRemaining()) {
                    s.append(String.format(" {%d-%d color=%d}", b.getInt(), b.getInt(), b.getInt() & 0xFF));
                }
                break;
            }
            case 0x0405: {
                s.append(String.format("Junction route=%d guidePoint=%d", b.getInt(), b.getInt()));
                b.getInt();
                s.append(String.format(" signboard=%d", b.getShort() & 0xFF));
                s.append(" name=\"").append(utf16(b, b.getShort() * 2)).append('"');
                s.append(String.format(" flags=%#x n=%d", b.getInt() & 0xFF, b.getInt() & 0xFFFF));
                while (b.hasRemaining()) {
                    b.getInt();
                    s.append(" {road=\"").append(utf16(b, 12)).append('"');
                    s.append(String.format(" type=%#x direction=%d}", b.getShort(), b.getShort() & 0xFF));
                }
                break;
            }
            case 0x0409: {
                s.append(String.format("RouteSpeedCamera route=%d n=%d", b.getInt(), b.getInt() & 0xFFFF));
                while (b.hasRemaining()) {
                    s.append(String.format(" {at=%s dist=%d type=%d group=%#x}", coordinate(b), b.getInt(), b.get(), b.getShort() & 0xFF));
                    b.get();
                }
                break;
            }
            case 0x040A: {
                s.append(String.format("RouteRestrict route=%d n=%d", b.getInt(), b.getInt() & 0xFFFF));
                while (b.hasRemaining()) {
                    s.append(String.format(" {at=%s dist=%d type=%#x}", coordinate(b), b.getInt(), b.getInt() & 0xFFFF));
                }
                break;
            }
            case 0x040B: {
                s.append(String.format("RouteTraffic route=%d n=%d", b.getInt(), b.getShort()));
                s.append(String.format(" crowdColor=%d jamColor=%d", b.get(), b.get()));
                b.getInt();
                while (b.hasRemaining()) {
                    s.append(String.format(" {%s dist=%d", coordinate(b), b.getInt()));
                    s.append(String.format(" - %s dist=%d type=%d}", coordinate(b), b.getInt(), b.getInt() & 0xFF));
                }
                break;
            }
            case 0x040D:
                s.append(String.format("EventNotify event=%d route=%d", b.getInt() & 0xFF, b.getInt()));
                break;
            case 0x0481:
                s.append(String.format("Mode displayMode=%d", b.getInt()));
                break;
            case 0x0482:
                b.getInt();
                s.append(String.format("Spec carTime=%d stateTime=%d mapColorSwitching=%d", b.getInt(), b.getInt(), b.get()));
                s.append(String.format(" carColor=%d waypointColor=%d destinationColor=%d datum=%d", b.get(), b.get(), b.get(), b.get()));
                break;
            default:
                s.append(String.format("%#06x %d bytes", category, data.length));
                break;
        }
        return s.toString();
    }

    private static String coordinate(ByteBuffer b) {
        return String.format("(%.6f,%.6f)", b.getInt() / 1e6, b.getInt() / 1e6);
    }

    private static String utf16(ByteBuffer b, int size) {
        byte[] bytes = new byte[size];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE).replace("\0", "");
    }
}
