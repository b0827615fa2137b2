/*
 * Records under one lock the class id, protocol version and accessory version the HUD reported
 * during the handshake; reset and release return them to zero and null for the next session.
 */
package jp.selvedex.huddevelopkit.protocol;

/**
 * What the HUD told about itself in the PSAP handshake.
 */
public class HudSessionStore {

    private static HudSessionStore instance = new HudSessionStore();

    public static synchronized HudSessionStore getInstance() {
        return instance;
    }

    private HudSessionStore() {
    }

    private byte classId;
    private short majorVersion;
    private short minorVersion;
    private String accessoryVersion;

    public synchronized void reset() {
        classId = 0;
        majorVersion = 0;
        minorVersion = 0;
        accessoryVersion = null;
    }

    public synchronized void release() {
        reset();
    }

    public synchronized void setClassId(byte classId) {
        this.classId = classId;
    }

    /**
     * Major and minor are stored under one lock so the pair always comes from the same report.
     */
    public synchronized void setProtocolVersion(short major, short minor) {
        majorVersion = major;
        minorVersion = minor;
    }

    public synchronized void setAccessoryVersion(String version) {
        accessoryVersion = version;
    }
}
