/*
 * Checks that LogServiceAdapter sends each log level to the matching method of the bound log
 * service. Only calls that pass the level and tags reported by the service are sent. A
 * LogServiceStandIn records every call it gets as "method tag message".
 */
package jp.selvedex.huddevelopkit.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.util.Log;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.selvedex.huddevelopkit.HudTestBase;
import jp.selvedex.huddevelopkit.standin.AndroidHost;
import jp.selvedex.huddevelopkit.standin.LogServiceStandIn;

/** The adapter forwards each level to the remote log service, filtered by its level and tags. */
public class LogServiceAdapterTest extends HudTestBase {

    private LogServiceStandIn bind(int level, List<String> tags, LogServiceAdapter adapter) {
        LogServiceStandIn service = new LogServiceStandIn(level, tags);
        shadowOf(AndroidHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName("jp.selvedex.logservice", "LogService"), service);
        adapter.bind(AndroidHost.app());
        waitFor(adapter::isConnected);
        return service;
    }

    private static void logEachLevel(LogServiceAdapter adapter, String tag) {
        adapter.verbose(tag, "v");
        adapter.debug(tag, "d");
        adapter.info(tag, "i");
        adapter.warn(tag, "w");
        adapter.error(tag, "e");
    }

    @Test
    public void eachLevelGoesToItsOwnMethod() {
        LogServiceAdapter adapter = new LogServiceAdapter();
        LogServiceStandIn service = bind(Log.VERBOSE, Collections.emptyList(), adapter);
        logEachLevel(adapter, "T");
        // Calls arrive in the order made, each to its own method.
        assertEquals(Arrays.asList("logVerbose T v", "logDebug T d", "logInfo T i", "logWarning T w", "logError T e"),
                service.received);
    }

    @Test
    public void levelAndTagsOfTheServiceFilter() {
        LogServiceAdapter adapter = new LogServiceAdapter();
        LogServiceStandIn service = bind(Log.WARN, Arrays.asList("Nav"), adapter);
        logEachLevel(adapter, "Nav");
        logEachLevel(adapter, "Gps");
        logEachLevel(adapter, "");
        // With level WARN and the tag Nav, only Nav's warn and error pass. The Gps and empty tags
        // are dropped entirely.
        assertEquals(Arrays.asList("logWarning Nav w", "logError Nav e"), service.received);
        // ASSERT is not loggable even though it is above WARN.
        assertFalse(adapter.isLoggable(Log.ASSERT));
    }
}
