/*
 * Keeps the app's identity for the handshake in one process-wide object. Every accessor locks the
 * instance, but the fields are set one at a time, so a reader between setters can see some new and
 * some old values.
 */
package jp.selvedex.huddevelopkit.protocol;

/**
 * The app's name, version, per-install id and package, handed to the HUD in the PSAP handshake.
 */
public class AppInfo {

    /**
     * Created once when the class loads; getInstance always returns this same object.
     */
    private static AppInfo instance = new AppInfo();

    public static synchronized AppInfo getInstance() {
        return instance;
    }

    private AppInfo() {
    }

    private String applicationName;
    private String versionName;
    private String uuid;
    private String packageName;

    /**
     * Clears all four fields; the getters return null until the setters run again.
     */
    public synchronized void reset() {
        applicationName = null;
        versionName = null;
        uuid = null;
        packageName = null;
    }

    /**
     * Same effect as reset; the singleton stays in place and can be filled again for a later
     * session.
     */
    public synchronized void release() {
        reset();
    }

    public synchronized String getApplicationName() {
        return applicationName;
    }

    public synchronized void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public synchronized String getVersionName() {
        return versionName;
    }

    public synchronized void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public synchronized String getUuid() {
        return uuid;
    }

    public synchronized void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public synchronized String getPackageName() {
        return packageName;
    }

    public synchronized void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
