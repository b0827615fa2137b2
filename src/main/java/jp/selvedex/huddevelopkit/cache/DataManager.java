/*
 * Moves route-guidance command objects onto one background HandlerThread and turns each into byte
 * chunks for SendController. restart() must run first: until then handler is null and sendCommand
 * drops everything. sendCommand queues a command keyed by its ID. The handler casts it to the
 * matching type, and processCommand has it write into a fresh CommandBuffer. It then forwards the
 * chunk with sendData, re-queues the command when more remains, or cancels through sendCancel.
 * cancel removes queued work for an ID and tells SendController to drop that ID's state.
 */
package jp.selvedex.huddevelopkit.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import jp.selvedex.huddevelopkit.command.BaseCommand;
import jp.selvedex.huddevelopkit.command.CommandBuffer;
import jp.selvedex.huddevelopkit.cache.command.DistanceCommand;
import jp.selvedex.huddevelopkit.command.EventNotifyCommand;
import jp.selvedex.huddevelopkit.command.GuidePointCommand;
import jp.selvedex.huddevelopkit.command.JunctionCommand;
import jp.selvedex.huddevelopkit.cache.command.LaneCommand;
import jp.selvedex.huddevelopkit.command.RouteRestrictCmd;
import jp.selvedex.huddevelopkit.command.RouteSpeedCameraCmd;
import jp.selvedex.huddevelopkit.command.RouteTrafficCmd;
import jp.selvedex.huddevelopkit.command.SpecCmd;
import jp.selvedex.huddevelopkit.cache.command.SpeedCommand;
import jp.selvedex.huddevelopkit.command.TargetPointCommand;
import jp.selvedex.huddevelopkit.command.TimeLineCommand;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

/**
 * ルート案内データ送信
 */
public class DataManager {

    /** ログタグ */
    private static final String TAG = "PHComDataManager";

    /** インスタンス */
    private static DataManager instance = new DataManager();

    /** ハンドラ */
    private Handler handler;

    /** スレッド */
    private HandlerThread thread;

    /**
     * DataManagerを獲得.
     *
     * @return インスタンス
     */
    public synchronized static DataManager getInstance() {
        // The single instance is created when the class loads, so every caller shares one handler
        // and one thread.
        return instance;
    }

    /**
     * コンストラクタ
     */
    private DataManager() {
        // nop
    }

    public synchronized void clear() {
        // nop
    }

    /** スレッドを停止する. */
    public synchronized void shutdown() {
        // Only this class's thread is stopped here; SendController is not touched.
        stop();
    }

    /**
     * スレッドを停止する.
     */
    public synchronized void stop() {
        stopThread();
    }

    /**
     * スレッドを再起動する.
     */
    public synchronized void restart() {
        // Stopping first drops every command still queued on the old thread, including re-queued
        // partial commands. Callers of sendCommand wait on the lock and then post to the new
        // handler.
        stopThread();
        startThread();
    }

    /**
     * スレッドを開始する.
     */
    private void startThread() {
        thread = new HandlerThread(TAG);
        thread.start();

        // The handler is bound to the new thread's Looper, so handleMessage and processCommand run
        // only there, one message at a time.
        handler = new Handler(thread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // msg.what is the command ID set by sendCommand, and the cast of msg.obj must
                // match it. 512 and 768 build no data here. 1153 and 1154 share the SpecCmd
                // type.
                switch (msg.what) {
                    case 512 :
                    case 768 :
                        // nop
                        break;
                    case 1024 :
                        processCommand((GuidePointCommand) msg.obj, msg.what);
                        break;
                    case 1025 :
                        processCommand((TargetPointCommand) msg.obj, msg.what);
                        break;
                    case 1027 :
                        processCommand((SpeedCommand) msg.obj, msg.what);
                        break;
                    case 1028 :
                        processCommand((TimeLineCommand) msg.obj, msg.what);
                        break;
                    case 1029 :
                        processCommand((JunctionCommand) msg.obj, msg.what);
                        break;
                    case 1032 :
                        processCommand((LaneCommand) msg.obj, msg.what);
                        break;
                    case 1033 :
                        processCommand((RouteSpeedCameraCmd) msg.obj, msg.what);
                        break;
                    case 1034 :
                        processCommand((RouteRestrictCmd) msg.obj, msg.what);
                        break;
                    case 1035 :
                        processCommand((RouteTrafficCmd) msg.obj, msg.what);
                        break;
                    case 1036 :
                        processCommand((DistanceCommand) msg.obj, msg.what);
                        break;
                    case 1037 :
                        processCommand((EventNotifyCommand) msg.obj, msg.what);
                        break;
                    case 1153 :
                    case 1154 :
                        processCommand((SpecCmd) msg.obj, msg.what);
                        break;
                    default :
                        // An ID outside this list is logged, and its command is neither written
                        // nor cancelled.
                        DebugLogger.getInstance().log(Log.WARN, "None", "DataMng", "UnExpected Route - handleMessage()");
                        break;
                }
            }
        };
    }

    /**
     * スレッドを停止する.
     */
    private void stopThread() {
        // quit() discards messages not yet delivered and does not wait for one in progress. A
        // running processCommand may still finish and find handler null when it tries to re-queue.
        if (this.thread != null) {
            this.thread.quit();
            this.thread = null;
        }

        if (this.handler != null) {
            // Passing null removes every callback and message on this handler, whatever its what
            // value.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    /**
     * 送信処理をキャンセルする.
     *
     * @param cmdID コマンドID
     */
    public synchronized void cancel(int cmdID) {
        // Removes queued messages whose what equals cmdID, including a partly sent command
        // re-queued by processCommand. The cancel below is sent whether or not a handler exists.
        if (this.handler != null) {
            this.handler.removeMessages(cmdID);
        }

        // SendController treats this as an ack on its own thread: it stops the retry timer for
        // cmdID and resets that sender.
        SendController.getInstance().sendCancel(cmdID);
    }

    /**
     * ルート送信指示コマンド送信.
     *
     * @param cmdID 電文ID
     * @param data 電文クラス
     */
    public synchronized void sendCommand(int cmdID, BaseCommand data) {
        // With no handler, before restart() or after stop(), the command is dropped silently and
        // nothing reaches SendController.
        if (this.handler != null) {
            Message msg = Message.obtain();
            // what carries the ID so handleMessage can pick the cast and cancel can find the
            // message. The caller must pair the ID with the matching command type, or the cast
            // throws ClassCastException.
            msg.what = cmdID;
            msg.obj = data;

            handler.sendMessage(msg);
        }
    }


    /**
     * ルート送信指示コマンドオブジェクト生成 ＆ データ送信.
     *
     * @param obj 電文クラス
     * @param cmdID 電文ID
     */
    @SuppressWarnings("incomplete-switch")
    private void processCommand(BaseCommand obj, int cmdID) {
        // A fresh buffer per call means each chunk handed to sendData is its own object, which
        // SendController then holds through msg.obj.
        CommandBuffer newBuff = new CommandBuffer();
        CommandStatus result = obj.write(newBuff);
        // A null status is handled like an error: it is logged, then the ID is cancelled.
        if (result == null) {
            DebugLogger.getInstance().log(Log.WARN, "None", "DataMng", "UnExpected Route - createInstantCmd()");
            // 送信処理をキャンセルする。
            SendController.getInstance().sendCancel(cmdID);
        } else {
            switch (result) {
                case Never_Transmit:
                    // Never_Transmit only logs. Nothing is sent or cancelled, and the command is
                    // not re-queued.
                    DebugLogger.getInstance().log(Log.ERROR, "None", "DataMng", "UnExpected Route - result==Never_Transmit");
                    break;
                case Transmit_Some_Data :
                    // An empty buffer is not forwarded, but the command is still re-queued so
                    // write gets another call.
                    if (!newBuff.isEmpty) {
                        SendController.getInstance().sendData(cmdID, newBuff, false);
                    }

                    // Posting the same object again with delay 0 puts it behind messages already
                    // due, so other queued commands run before this one's next chunk. A later
                    // cancel(cmdID) can still remove it.
                    Message requeued = Message.obtain();
                    requeued.what = cmdID;
                    requeued.obj = obj;

                    // The handler field can be nulled by stop() on another thread, so it is read
                    // under the lock; after a stop the rest of the command is dropped.
                    synchronized (this) {
                        if (handler != null) {
                            handler.sendMessageDelayed(requeued, 0);
                        }
                    }

                    break;
                case Transmit_All_Data :
                    if (!newBuff.isEmpty) {
                        // true marks the final chunk; SendController passes it to the sender as
                        // the completed flag.
                        SendController.getInstance().sendData(cmdID, newBuff, true);
                    }
                    break;
                case Error :
                    // Error sends no data and posts a cancel, which resets the ID's sender on the
                    // SendController thread.
                    SendController.getInstance().sendCancel(cmdID);
                    break;
                default:
                    DebugLogger.getInstance().log(Log.ERROR, "None", "DataMng", "UnExpected Route - result==case-default");
                    break;
            }
        }
    }
}
