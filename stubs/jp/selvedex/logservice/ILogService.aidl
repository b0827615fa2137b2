// Stand-in: the remote log service's interface (outside code), with the members that
// LogServiceAdapter calls. Debian's aidl compiles it during the build.
package jp.selvedex.logservice;

import jp.selvedex.logservice.ILogServiceCallback;

interface ILogService {
    void registerCallback(ILogServiceCallback callback);
    void unregisterCallback(ILogServiceCallback callback);
    int getLogLevel();
    List<String> getTags();
    void logVerbose(String tag, String msg);
    void logDebug(String tag, String msg);
    void logInfo(String tag, String msg);
    void logWarning(String tag, String msg);
    void logError(String tag, String msg);
}
