package jp.selvedex.huddevelopkit.protocol2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class SdkUuid {
    private static final String PREFS_KEY = "HUD_SDK_UUID_KEY";
    private static String cachedUuid = null;

    /**
     * この APK の UUID を取得します。
     * この UUID は、SDK の初回起動の時に一度だけ生成されます。
     *
     * @param context 呼び出し元の Context
     * @return UUID
     */
    public static String getUuid(Context context) {
        // The value is eight hex characters, the first group of a random UUID string. After the
        // first call it is served from the static field without touching preferences.
        if (cachedUuid != null) {
            return cachedUuid;
        }
        // The file name and the key are the same string.
        SharedPreferences sp = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        cachedUuid = sp.getString(PREFS_KEY, null);
        if (cachedUuid == null) {
            cachedUuid = UUID.randomUUID().toString().substring(0, 8);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(PREFS_KEY, cachedUuid);
            // commit writes synchronously, so the first call on a fresh install blocks on disk.
            editor.commit();
        }
        return cachedUuid;
    }
}
