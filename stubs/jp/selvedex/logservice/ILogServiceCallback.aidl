// Stand-in: the remote log service's callback interface (outside code), as LogServiceAdapter
// implements it.
package jp.selvedex.logservice;

interface ILogServiceCallback {
    void onStart();
    void onStop();
    void onFlush();
    void onError();
}
