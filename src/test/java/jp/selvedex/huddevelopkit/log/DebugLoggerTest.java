/*
 * Checks DebugLogger, which reads its settings from the log config file and writes CSV log files.
 * Each test stops the logger, writes a new config, and starts it again. The tests then inspect the
 * files, the logcat shadow, or isLoggable. The cases cover the level threshold, frame hex dumps,
 * the 10 MiB rotation, logcat echo, and config parsing.
 */
package jp.selvedex.huddevelopkit.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.selvedex.huddevelopkit.HudTestBase;
import jp.selvedex.huddevelopkit.cache.TimeLineCache;
import jp.selvedex.huddevelopkit.standin.AndroidHost;

/** The debug log, turned on by the config file at the external storage root. */
public class DebugLoggerTest extends HudTestBase {

    /**
     * This is the process-wide singleton, so settings from one test remain until startWith
     * replaces them.
     */
    private final DebugLogger logger = DebugLogger.getInstance();

    @Test
    public void logFileHoldsLinesFromTheConfiguredLevelWithRawFrames() throws IOException {
        // Level 3 keeps debug lines and drops verbose ones, as the [D] and [V] checks below show.
        AndroidHost.writeLogConfig("level=3\n");
        connect();
        // Route id 0 makes the time-line cache log an error line, which is checked in the file.
        TimeLineCache.getInstance().setTimeLines(0, new ArrayList<>());
        TimeLineCache.getInstance().report();
        assertTrue(sdk.shutdownConnection());

        File[] files = AndroidHost.logFiles();
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertTrue(lines.get(0).startsWith("log start"));
        assertTrue(lines.stream().noneMatch(l -> l.contains(",[V],")));
        // Lines end in level, tag, category, an empty field and the message. Frames are logged as
        // hex bytes after W for sent data or R for received data.
        assertTrue(lines.stream().anyMatch(l -> l.endsWith(",[E],CmdFactory,TimeLine,,routeID is invalid value")));
        assertTrue(lines.stream().anyMatch(l -> l.endsWith(",[D],SendBuffer,None,,W,9F 02 00 00 00 9F 03")));
        assertTrue(lines.stream().anyMatch(l -> l.contains(",[D],ReadBuffer,None,,R,9F 02 01 00 40 00 01 00 00 ")));
        assertTrue(ShadowToast.showedToast("Success HUD Initial Auth !"));
    }

    @Test
    public void logRotatesToTheNextFilePast10MiB() throws IOException {
        startWith("level=2\n");
        char[] text = new char[1024];
        java.util.Arrays.fill(text, 'x');
        // Each line carries 1 KiB of text, and 10 * 1024 + 100 lines push just past 10 MiB. The
        // writer moves to a second file, ending _1, which stays under 1 MiB.
        for (int i = 0; i < 10 * 1024 + 100; i++) {
            logger.log(Log.INFO, "Api", "T", new String(text));
        }
        // While logging, LogFileWriter is installed as the default uncaught-exception handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LogFileWriter);
        logger.stop();
        File[] files = AndroidHost.logFiles();
        java.util.Arrays.sort(files);
        assertEquals(2, files.length);
        assertTrue(files[0].getName().endsWith("_0.csv") && files[0].length() > 10 * 1024 * 1024);
        assertTrue(files[1].getName().endsWith("_1.csv") && files[1].length() < 1024 * 1024);
    }

    private void startWith(String config) throws IOException {
        // Stopping first makes start read the newly written config.
        logger.stop();
        AndroidHost.writeLogConfig(config);
        logger.start();
    }

    @Test
    public void configLinesSetTheLevelAndLogcat() throws IOException {
        startWith("level=5\nlogcat=1\n");
        assertTrue(logger.isEnabled());
        // Level 5 logs WARN and above, and logcat=1 also echoes each line to logcat under the
        // given tag.
        assertFalse(logger.isLoggable(Log.INFO, "T"));
        assertTrue(logger.isLoggable(Log.WARN, "T"));
        logger.log(Log.WARN, "Api", "T", "to logcat");
        assertTrue(ShadowLog.getLogsForTag("Api").stream().anyMatch(l -> l.msg.endsWith(",T,Api,,to logcat")));

        // The result logs DEBUG but not VERBOSE. That shows neither the spaced level 5, nor 9, nor
        // 1 took effect.
        startWith("level = 5\na=b=c\nlevel=x\nlevel=9\nlevel=1\n");
        assertTrue(logger.isLoggable(Log.DEBUG, "T"));
        assertFalse(logger.isLoggable(Log.VERBOSE, "T"));

        // A later valid level line replaces an earlier one, and logcat=2 keeps lines out of
        // logcat.
        startWith("level=6\nlevel=2\nlogcat=2\n");
        assertTrue(logger.isLoggable(Log.VERBOSE, "T"));
        logger.log(Log.WARN, "Quiet", "T", "file only");
        assertTrue(ShadowLog.getLogsForTag("Quiet").isEmpty());

        logger.stop();
        // With the HudDevelopKit directory deleted, start leaves logging off for every level, even
        // ERROR.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "HudDevelopKit").delete());
        logger.start();
        assertFalse(logger.isEnabled());
        assertFalse(logger.isLoggable(Log.ERROR, "T"));
    }
}
