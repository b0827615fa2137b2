/*
 * Holds one callback at a time: registering replaces it, and unregistering clears it whichever
 * callback is passed; getTags returns a fresh copy of the constructor's list.
 */
package jp.selvedex.huddevelopkit.standin;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.logservice.ILogService;
import jp.selvedex.logservice.ILogServiceCallback;

/**
 * Stand-in for the remote log service (outside code): keeps what it is sent, as "method tag msg",
 * and answers the level and tags it was given.
 */
public class LogServiceStandIn extends ILogService.Stub {

    private final int level;
    private final List<String> tags;
    public final List<String> received = new ArrayList<>();
    public ILogServiceCallback callback;

    public LogServiceStandIn(int level, List<String> tags) {
        this.level = level;
        this.tags = tags;
    }

    @Override
    public void registerCallback(ILogServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void unregisterCallback(ILogServiceCallback callback) {
        this.callback = null;
    }

    @Override
    public int getLogLevel() {
        return level;
    }

    @Override
    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    @Override
    public void logVerbose(String tag, String msg) {
        received.add("logVerbose " + tag + " " + msg);
    }

    @Override
    public void logDebug(String tag, String msg) {
        received.add("logDebug " + tag + " " + msg);
    }

    @Override
    public void logInfo(String tag, String msg) {
        received.add("logInfo " + tag + " " + msg);
    }

    @Override
    public void logWarning(String tag, String msg) {
        received.add("logWarning " + tag + " " + msg);
    }

    @Override
    public void logError(String tag, String msg) {
        received.add("logError " + tag + " " + msg);
    }
}
