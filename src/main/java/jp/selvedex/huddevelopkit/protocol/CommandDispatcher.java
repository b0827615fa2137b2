/*
 * Runs a watchdog and a progress relay on one background HandlerThread. start() creates the thread
 * and arms a 20-second timeout, and postPacket() hands received buffers to that thread. Each
 * buffer is read little-endian. A packet whose 2-byte id is 0x0301 pushes the deadline back
 * another 20 seconds, and one with id 0x04FF has its command number and a 4-byte size passed to
 * SendController.sendProgress. If no 0x0301 packet arrives in time, the TimeoutListener is called
 * on the background thread. Because start() clears the listener, setListener() has to be called
 * after start().
 */
package jp.selvedex.huddevelopkit.protocol;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.selvedex.huddevelopkit.cache.SendController;
import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * コマンド分配クラス
 * 受信コマンドに応じて送信進捗を通知する >
 * 非同期処理
 */
public class CommandDispatcher {

    private static final String THREAD_NAME = "PHComNormalThread";

    /**
     * Values for Message.what: posted buffers use MSG_RECEIVE and the watchdog tick uses
     * MSG_TIMEOUT, so removeMessages(MSG_TIMEOUT) cancels the deadline without dropping queued
     * packets.
     */
    private static final int MSG_RECEIVE = 1;
    private static final int MSG_TIMEOUT = 2;

    private TimeoutListener listener;
    private Handler handler;
    private HandlerThread thread;

    private static final int TIMEOUT_MS = 20 * 1000;	// タイムアウト

    /**
     * Single shared instance, so all callers share the thread, handler and listener fields below.
     */
    private static CommandDispatcher instance = new CommandDispatcher();
    protected synchronized static CommandDispatcher getInstance() {
        return instance;
    }

    private CommandDispatcher() {
    }

    /**
     * 本インスタンスの初期化
     */
    protected void reset() {
        // Only drops references and does not quit the thread, which is why start() and release()
        // call stopThread() before it.
        handler = null;
        thread = null;
        listener = null;
    }

    /**
     * 停止
     */
    protected void stop() {
        release();
    }

    /**
     * 起動
     */
    protected void start() {
        // Quits a thread left from an earlier start(), so a second start() does not leave an old
        // looper running with its own pending timeout.
        stopThread();
        reset();
        startThread();
        // The first deadline falls 20 seconds after start(), even if no packet ever arrives.
        scheduleTimeout(TIMEOUT_MS);
    }

    /**
     * 終了処理
     */
    protected void release() {
        stopThread();
        reset();
    }

    /**
     * TimeoutListener登録
     *
     * @param listener TimeoutListener
     */
    protected void setListener(TimeoutListener listener) {
        this.listener = listener;
    }

    /**
     * スレッド終了
     */
    private void stopThread() {
        if (null != thread) {
            // quit() ends the looper without delivering queued messages, and
            // removeCallbacksAndMessages(null) clears anything still held for this handler.
            thread.quit();
            thread = null;
        }
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    /**
     * スレッド起動
     */
    private void startThread() {
        thread = new HandlerThread(THREAD_NAME);
        thread.start();

        // The handler is bound to the new thread's looper, so handleMessage and everything it
        // calls (dispatchPacket, onTimeout, sendProgress) run on that thread, one message at a
        // time, in posting order.
        handler = new Handler(thread.getLooper()){
            public void handleMessage(Message msg){
                switch(msg.what){
                    case MSG_RECEIVE:
                        if (null != msg.obj) {
                            ByteBuffer receivedCMD = (ByteBuffer) msg.obj;

                            // Sets the order on the caller's own buffer before any read, so
                            // getChar and getInt below read little-endian; for example, leading
                            // bytes 01 03 give id 0x0301.
                            receivedCMD.order(ByteOrder.LITTLE_ENDIAN);
                            dispatchPacket(receivedCMD);
                        }
                        break;
                    case MSG_TIMEOUT:
                        onTimeout();
                        break;
                }
            }
        };
    }

    /**
     * スレッドにTimeoutのキックを入れる
     * @param msec ミリ秒
     */
    private void scheduleTimeout(int msec) {
        Message msg = Message.obtain();
        msg.what = MSG_TIMEOUT;
        // handler is non-null only between startThread() and stopThread(); stop() on another
        // thread may null it at any time, so it is read once.
        Handler h = handler;
        if (h != null) {
            h.sendMessageDelayed(msg, msec);
        }
    }

    /**
     * スレッドにTimeoutのキャンセルを入れる
     */
    private void cancelTimeout() {
        Handler h = handler;
        if (h != null) {
            h.removeMessages(MSG_TIMEOUT);
        }
    }

    /**
     * 受信データ解析開始
     *
     * @param dp 受信データ
     */
    private void dispatchPacket(ByteBuffer dp) {
        // Needs 4 bytes: the 2-byte id plus 2 header bytes that are skipped.
        if (dp.remaining() < 4) {
            DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Unexpected Route 4");
            return;
        }
        // Reads start at index 0 whatever position the buffer arrived with.
        dp.rewind();
        char id = dp.getChar();
        dp.get();
        dp.get();
        switch(id) {
            case 0x0301:
                // タイムアウト再設定
                cancelTimeout();
                scheduleTimeout(TIMEOUT_MS);
                break;
            case 0x04FF:
                dispatchCommand(dp);
                break;
            // Any other id is ignored and does not move the deadline.
            default:
                break;
        }
    }

    /**
     * コマンド振り分け処理 >
     * コマンド種類の確認～各イベント実行
     *
     * @param dp 受信データ
     */
    private void dispatchCommand(ByteBuffer dp) {
        // After the 4-byte header, 8 more bytes are needed: a 2-byte command, 2 skipped bytes and
        // a 4-byte size, so a usable packet is at least 12 bytes.
        if (dp.remaining() < 8) {
            DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Unexpected Route 7");
            return;
        }
        int cmd = dp.getChar();
        cmd &= 0x0000FFFF;
        dp.get();
        dp.get();
        // Little-endian signed int; for example, bytes 00 10 00 00 give 4096.
        int totalReceiveSize = dp.getInt();
        // Each listed command number is passed on unchanged as the first argument together with
        // the size; any other number is dropped, and none of these cases touches the watchdog.
        switch(cmd) {
            case 1024:
                SendController.getInstance().sendProgress(1024, totalReceiveSize);
                break;
            case 1025:
                SendController.getInstance().sendProgress(1025, totalReceiveSize);
                break;
            case 1027:
                SendController.getInstance().sendProgress(1027, totalReceiveSize);
                break;
            case 1028:
                SendController.getInstance().sendProgress(1028, totalReceiveSize);
                break;
            case 1029:
                SendController.getInstance().sendProgress(1029, totalReceiveSize);
                break;
            case 1030:
                SendController.getInstance().sendProgress(1030, totalReceiveSize);
                break;
            case 1031:
                SendController.getInstance().sendProgress(1031, totalReceiveSize);
                break;
            case 1032:
                SendController.getInstance().sendProgress(1032, totalReceiveSize);
                break;
            case 1033:
                SendController.getInstance().sendProgress(1033, totalReceiveSize);
                break;
            case 1034:
                SendController.getInstance().sendProgress(1034, totalReceiveSize);
                break;
            case 1035:
                SendController.getInstance().sendProgress(1035, totalReceiveSize);
                break;
            case 1036:
                SendController.getInstance().sendProgress(1036, totalReceiveSize);
                break;
            case 1037:
                SendController.getInstance().sendProgress(1037, totalReceiveSize);
                break;
            case 1153:
                SendController.getInstance().sendProgress(1153, totalReceiveSize);
                break;
            case 1154:
                SendController.getInstance().sendProgress(1154, totalReceiveSize);
                break;
            default:
                break;
        }
    }

    /**
     * リスナーへTimeout通知
     */
    private void onTimeout() {
        // Runs on the background thread. Nothing schedules a new tick here, so after a timeout the
        // watchdog stays off until the next 0x0301 packet.
        if(listener != null) {
            listener.onTimeout();
        }
    }

    /**
     * 受信コマンドを受信処理へ受け渡し
     * スレッドで実行
     *
     * @param buff 受信データ
     */
    protected void postPacket(ByteBuffer buff) {
        // Before start() or after stop(), handler is null and the packet is dropped. The buffer
        // reference itself is queued, so the background thread reads and reorders the same object
        // the caller passed.
        if(null == handler) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = MSG_RECEIVE;
        msg.obj = buff;
        handler.sendMessage(msg);
    }
}
