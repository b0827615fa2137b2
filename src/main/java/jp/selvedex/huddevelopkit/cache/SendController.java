/*
 * Runs one HandlerThread that collects prepared chunks per command ID. Every 100 ms it packs the
 * sendable ones into a shared byte buffer and hands it to UsbController. Other threads reach it
 * only through the synchronized post methods. These put a message type in the high byte of what
 * and the ID in the low 16 bits, and handleMessage routes each to onReceive, onProgress, onAck or
 * onRetry. restart() must run first, because it builds the per-ID senders and the handler. After a
 * frame goes out, each non-state ID gets a 1000 ms retry timer, which an ack or full progress
 * cancels.
 */
package jp.selvedex.huddevelopkit.cache;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import jp.selvedex.huddevelopkit.command.CommandBuffer;
import jp.selvedex.huddevelopkit.command.CommandSender;
import jp.selvedex.huddevelopkit.cache.command.IdCommandSender;
import jp.selvedex.huddevelopkit.command.SingleCommandSender;
import jp.selvedex.huddevelopkit.control.HudController;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.receive.UsbController;

/**
 * データ送信タイミングコントロール
 */
public class SendController {

    /** ログタグ */
    private static final String TAG = "PHComSendCmdController";

    /** メッセージ種別マスク */
    private static final int TYPE_MASK = 0xFF000000;
    /** キャンセル */
    private static final int TYPE_CANCEL = 0xAA000000;
    /** 送信データ */
    private static final int TYPE_RESULT = 0xAB000000;
    /** 送信進捗 */
    private static final int TYPE_PROGRESS = 0xAC000000;
    /** リトライ */
    private static final int TYPE_RETRY = 0xAD000000;
    /** 定周期処理 */
    private static final int TYPE_POLL = 0xAE000000;

    /** リトライまでの遅延時間 */
    private static final int RESEND_DELAY_MS = 1000;

    /** インスタンス */
    private static SendController instance = new SendController();

    /**
     * SendControllerを獲得.
     *
     * @return インスタンス
     */
    public synchronized static SendController getInstance() {
        // Created eagerly; the senders and thread do not exist until restart().
        return instance;
    }

    /**
     * コンストラクタ
     */
    private SendController() {
        // nop
    }

    /** 定周期処理の間隔 */
    private static final int POLL_INTERVAL_MS = 100;

    /**
     * Indexes into the five frame orders in sendRound; rotationIndex steps from 0 to 4 and wraps.
     */
    private static final int ROTATION_ZERO = 0;
    private static final int ROTATION_ONE = 1;
    private static final int ROTATION_TWO = 2;
    private static final int ROTATION_THREE = 3;
    private static final int ROTATION_FOUR = 4;

    /** スレッド */
    private HandlerThread thread;

    /** ハンドラ */
    private Handler handler;

    /**
     * Does not stop the thread. Afterwards getCommand returns null for every ID, so queued
     * results, acks and progress are ignored until restart() builds new senders.
     */
    public synchronized void reset() {
        rotationIndex = 0;
        pendingIds = null;

        clearCommands();
    }

    public synchronized void terminate() {
        // The handler is cleared before the thread quits. Post methods on other threads take the
        // same lock, so afterwards they find it null and drop their messages.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (thread != null) {
            thread.quit();
            try {
                // Waits for the message in progress to finish, so no sender is in use when the
                // senders are cleared below. Pending IDs and senders are cleared only when a
                // thread existed.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            pendingIds = null;

            clearCommands();
        }
    }

    /**
     * One sender per command ID, reached only through getCommand. All are null until
     * createCommands runs, and again after reset or terminate.
     */
    private SingleCommandSender stateTask512;
    private SingleCommandSender stateTask768;
    private IdCommandSender command1024;
    private IdCommandSender command1025;
    private IdCommandSender command1027;
    private IdCommandSender command1028;
    private IdCommandSender command1029;
    private IdCommandSender command1032;
    private IdCommandSender command1033;
    private IdCommandSender command1035;
    private IdCommandSender command1034;
    private IdCommandSender command1036;
    private IdCommandSender command1037;
    private IdCommandSender command1153;
    private IdCommandSender command1154;

    /**
     * Replaces every sender with a new object, so state held by the old ones is not carried over.
     */
    private void createCommands() {
        // 状態コマンド
        stateTask512 = new SingleCommandSender(512);
        stateTask768 = new SingleCommandSender(768);

        // グループ１データ(条件により送信可否切り分け)
        command1037 = new IdCommandSender(1037);
        command1036 = new IdCommandSender(1036);
        command1024 = new IdCommandSender(1024);
        command1025 = new IdCommandSender(1025);
        command1029 = new IdCommandSender(1029);

        // グループ２データ(条件により送信可否切り分け)
        command1153 = new IdCommandSender(1153);
        command1154 = new IdCommandSender(1154);
        command1028 = new IdCommandSender(1028);

        // グループ３データ(条件により送信可否切り分け)
        command1027 = new IdCommandSender(1027);
        command1032 = new IdCommandSender(1032);
        command1033 = new IdCommandSender(1033);
        command1035 = new IdCommandSender(1035);
        command1034 = new IdCommandSender(1034);
    }

    private void clearCommands() {
        stateTask512 = null;
        stateTask768 = null;
        command1037 = null;
        command1036 = null;
        command1024 = null;
        command1025 = null;
        command1029 = null;
        command1153 = null;
        command1154 = null;
        command1028 = null;
        command1027 = null;
        command1032 = null;
        command1033 = null;
        command1035 = null;
        command1034 = null;
    }

    /**
     * スレッドを再起動する.
     */
    public synchronized void restart() {
        // Order matters: the old thread is joined before the senders are replaced, and the senders
        // exist before the first poll is posted.
        stopThread();

        // 送信するコマンドを生成
        createCommands();

        startThread();
    }

    /**
     * スレッドを停止する.
     */
    public synchronized void stop() {
        terminate();
    }

    private synchronized void startThread() {
        thread = new HandlerThread(TAG);
        thread.start();

        handler = new Handler(thread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // msgにコマンドIDを入れて、それをキーにして処理を分岐する。
                int cmdID = msg.what & 0xffff;

                // Example: a retry for 1024 is posted as 0xAD000000 | 0x400 = 0xAD000400. Masking
                // with 0xFF000000 gives TYPE_RETRY, and the low 16 bits give 1024. Poll messages
                // carry ID 0.
                int type = msg.what & TYPE_MASK;
                switch (type) {
                    case TYPE_CANCEL :
                        onAck(cmdID);
                        break;
                    case TYPE_RESULT :
                        CommandBuffer cmdData = (CommandBuffer) msg.obj;
                        // arg1 is 1 only when sendData was given isFinish true, since a message
                        // from Message.obtain starts with arg1 at 0.
                        onReceive(cmdID, cmdData, msg.arg1 == 1);
                        break;
                    case TYPE_PROGRESS :
                        onProgress(cmdID, msg.arg1);
                        break;
                    case TYPE_RETRY :
                        onRetry(cmdID);
                        break;
                    case TYPE_POLL :
                        // 次の定周期メッセージを投入
                        if (handler != null) {
                            Message m = Message.obtain();
                            m.what = TYPE_POLL;
                            handler.sendMessageDelayed(m, POLL_INTERVAL_MS);
                        }

                        // 接続確認
                        int status = HudController.getInstance().getConnectionState();
                        // Frames are built only in this connection state. In any other state the
                        // senders are not touched and polling continues.
                        if (status == HudController.STATE_INITIAL_AUTH) {
                            sendRound();
                        }

                        break;
                    default :
                        break;
                }
            }
        };

        // 定周期メッセージ投入
        Message m = Message.obtain();
        m.what = TYPE_POLL;

        // The first poll waits one interval, like every later one.
        handler.sendMessageDelayed(m, POLL_INTERVAL_MS);
    }

    /**
     * スレッドを停止する.
     */
    private synchronized void stopThread() {
        if (this.thread != null) {
            this.thread.quit();
            try {
                // As in terminate(): the old thread finishes its current message before restart()
                // replaces the senders it uses.
                this.thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.thread = null;
        }

        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    /**
     * リトライ処理をスケジューリングする.
     *
     * @param cmdID コマンドID
     * @param msec 遅延時間
     */
    private void scheduleRetry(int cmdID, int msec) {
        // Cancelling first keeps at most one pending retry per ID, so each send restarts the 1000
        // ms wait instead of stacking timers.
        cancelRetry(cmdID);
        postRetry(cmdID, msec);
    }

    /**
     * リトライ処理をキャンセルする.
     *
     * @param cmdID コマンドID
     */
    private void cancelRetry(int cmdID) {
        int retryMsg = TYPE_RETRY | cmdID;

        // Public methods on other threads can null the handler field, so it is read once. It is
        // not read under the lock: terminate() holds the lock while it waits for this thread.
        Handler h = handler;
        if (h != null) {
            // リトライメッセージをキャンセル
            h.removeMessages(retryMsg);
        }
    }

    /**
     * リトライ処理を投入する.
     *
     * @param cmdID コマンドID
     * @param msec 遅延時間
     */
    private void postRetry(int cmdID, int msec) {
        Message msg = Message.obtain();
        // The what value must match the one cancelRetry removes, TYPE_RETRY | cmdID.
        msg.what = TYPE_RETRY | cmdID;

        Handler h = handler;
        if (h != null) {
            h.sendMessageDelayed(msg, msec);
        }
    }

    /**
     * リプライデータ受信処理.
     *
     * @param cmdID コマンドID
     * @param cmdData リプライデータ
     * @param completed 完了フラグ
     */
    private void onReceive(int cmdID, CommandBuffer cmdData, boolean completed) {
        // A null buffer, or a known ID whose sender is null, is dropped silently. getCommand logs
        // only IDs it does not know.
        if (cmdData == null) {
            return;
        }

        // コマンドIDからコマンドオブジェクト取得
        CommandSender nvcmdObj = getCommand(cmdID);
        if (nvcmdObj == null) {
            return;
        }

        // 完了通知
        nvcmdObj.addCommand(cmdData, completed);
    }

    /**
     * AckID受信処理.
     *
     * @param cmdID コマンドID
     */
    private void onAck(int cmdID) {
        // タイマーキャンセル
        cancelRetry(cmdID);

        // コマンドIDからコマンドオブジェクト取得
        CommandSender nvcmdObj = getCommand(cmdID);
        // The timer was already cancelled above, so an ack for an ID without a sender still stops
        // its retry.
        if (nvcmdObj == null) {
            return;
        }

        nvcmdObj.reset();
    }

    /**
     * 送信進捗情報を反映する.
     *
     * @param cmdID コマンドID
     * @param totalReceiveSize 進捗
     */
    private void onProgress(int cmdID, int totalReceiveSize) {
        // コマンドIDからコマンドオブジェクト取得
        CommandSender nvcmdObj = getCommand(cmdID);
        if (nvcmdObj == null) {
            return;
        }

        // The sender decides whether totalReceiveSize covers everything; if not, the retry timer
        // keeps running.
        boolean isReceivedAllAck = nvcmdObj.isReceiveComplete(totalReceiveSize);
        if (isReceivedAllAck) {
            // タイムアウトタイマをキャンセルする
            cancelRetry(cmdID);
        }
    }

    /**
     * リトライ処理.
     *
     * @param cmdID 電文ID
     */
    private void onRetry(int cmdID) {
        DebugLogger.getInstance().log(Log.WARN, DebugLogger.getCommandName(cmdID), "SendCmdCtrl", "retry!");

        // コマンドIDからコマンドオブジェクト取得
        CommandSender nvcmdObj = getCommand(cmdID);
        if (nvcmdObj == null) {
            return;
        }

        // -1 means the sender cannot retry, so its data is dropped with reset. For any result no
        // timer is set here; only notifySent sets one, after a frame goes out.
        int res = nvcmdObj.retry();
        if (res == -1) {
            // リトライできない場合は送信用データをクリアする
            nvcmdObj.reset();
            DebugLogger.getInstance().log(Log.ERROR, DebugLogger.getCommandName(cmdID), "SendCmdCtrl", "retry error");
        }
    }

    /**
     * Selects which of the five orders the next round uses. It is advanced only by sendRound and
     * zeroed by reset.
     */
    int rotationIndex;

    /**
     * IDs placed in the current frame, rebuilt each round and read by notifySent or failSend.
     */
    ArrayList<Integer> pendingIds;

    /**
     * メッセージを組み立てて送信する.
     */
    private void sendRound() {
        final int[] first;
        final int[] second;
        final int[] third;
        // Cases 2 and 4 give the same order. Over five rounds the first group leads twice, the
        // second twice and the third once.
        switch (rotationIndex) {
            case ROTATION_ZERO:
                first = GROUP_FIRST;
                second = GROUP_SECOND;
                third = GROUP_THIRD;
                break;
            case ROTATION_ONE:
                first = GROUP_FIRST;
                second = GROUP_THIRD;
                third = GROUP_SECOND;
                break;
            case ROTATION_TWO:
                first = GROUP_SECOND;
                second = GROUP_FIRST;
                third = GROUP_THIRD;
                break;
            case ROTATION_THREE:
                first = GROUP_THIRD;
                second = GROUP_FIRST;
                third = GROUP_SECOND;
                break;
            case ROTATION_FOUR:
                first = GROUP_SECOND;
                second = GROUP_FIRST;
                third = GROUP_THIRD;
                break;
            default:
                // An out-of-range index resets to 0, and this poll sends nothing.
                rotationIndex = ROTATION_ZERO;
                return;
        }

        if (pendingIds == null) {
            pendingIds = new ArrayList<>();
        }
        // fillSendBuffer adds the IDs placed in this frame to pendingIds. notifySent and failSend act on
        // exactly those IDs.
        pendingIds.clear();

        // offset is both the next write position in buffer and, at the end, the frame length.
        int offset = 0;

// 状態コマンドは常に投入
        offset = fillBuffer(FIXED_IDS, offset);

        // 組み合わせグループ
        offset = fillBuffer(first, offset);
        offset = fillBuffer(second, offset);
        offset = fillBuffer(third, offset);


        // The index advances even when the frame turns out empty or the send fails, so the next
        // poll uses the next order. An empty frame (offset 0) is not sent and starts no timers.
        rotationIndex++;
        if (rotationIndex > ROTATION_FOUR) {
            rotationIndex = ROTATION_ZERO;
        }

// 送信開始
        if (offset == 0) { return; }

        // Only the first offset bytes are passed. A true result starts retry timers for the
        // frame's IDs; false tells each of those senders the send failed.
        boolean isSuccess = UsbController.getInstance().sendBytes(buffer, offset);
        if (isSuccess) {
            notifySent();
        } else {
            failSend();
        }
    }

    /**
     * Every ID in this frame's pendingIds is told of the failure. No retry timer is set, so the
     * sender's onSendFailed decides what follows.
     */
    private void failSend() {
        // 送信エラー通知
        for (int cmdID : pendingIds) {
            CommandSender nvcmdObj = getCommand(cmdID);
            nvcmdObj.onSendFailed();
        }
    }

    private void notifySent() {
        // 送信通知
        for (int cmdID : pendingIds) {

            DebugLogger.getInstance().log(Log.VERBOSE, DebugLogger.getCommandName(cmdID), "SendCmdCtrl", "---> HUD");

            // The state commands 512 and 768 get no retry timer. Every other ID in the frame waits
            // 1000 ms for an ack or full progress before onRetry runs.
            if (cmdID != 512 && cmdID != 768) {
                scheduleRetry(cmdID, RESEND_DELAY_MS);
            }
        }
    }

    /**
     * Shuffles ids in place, so the member arrays keep the new order into the next round. Each
     * step swaps position i with a random position, possibly itself.
     */
    private int fillBuffer(int[] ids, int offset) {

        // 送信順をランダムに入れ替える
        for (int i = 0; i < ids.length; i++) {
            int swapDat1 = ids[i];
            // Math.random() is below 1, so tgtNum stays in 0..length-1; for a five-ID group, 0.99
            // * 5 gives 4.
            int tgtNum = (int) (Math.random() * ids.length);
            int swapDat2 = ids[tgtNum];

            ids[tgtNum] = swapDat1;
            ids[i] = swapDat2;
        }

        // 生成されたコマンドを一つずつ振り出し
        for (int cmdID : ids) {
            CommandSender nvcmdObj = getCommand(cmdID);
            if (nvcmdObj == null) {
                continue;
            }
            if (nvcmdObj.isSendable()) {
                // Each call starts where the previous sender stopped, so the byte order in the
                // frame follows the shuffled array.
                offset = nvcmdObj.fillSendBuffer(buffer, offset, pendingIds);
            }
        }
        return offset;
    }

    /**
     * 送信進捗を反映する.
     *
     * @param cmdID コマンドID
     * @param totalReceiveSize 進捗
     */
    public synchronized void sendProgress(int cmdID, int totalReceiveSize) {
        // Progress is dropped when there is no handler; otherwise onProgress applies it on the
        // handler thread.
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = TYPE_PROGRESS | cmdID;
            msg.arg1 = totalReceiveSize;
            handler.sendMessage(msg);
        }
    }

    /**
     * リプライデータを反映する.
     *
     * @param cmdID コマンドID
     * @param newBuff リプライデータ
     * @param isFinish 完了フラグ
     */
    public synchronized void sendData(int cmdID, CommandBuffer newBuff, boolean isFinish) {
        if (this.handler != null) {
            Message msg = Message.obtain();
            // The ID is ORed into the low bits and must fit in 16 bits, since handleMessage keeps
            // only msg.what & 0xffff.
            msg.what = TYPE_RESULT | cmdID;

            msg.obj = newBuff;
            if (isFinish) {
                msg.arg1 = 1;
            }

            handler.sendMessage(msg);
        }
    }

    /**
     * AckID送信をキャンセルする.
     *
     * @param cmdID 電文ID
     */
    public synchronized void sendCancel(int cmdID) {
        if (this.handler != null) {
            Message msg = Message.obtain();
            // Handled as onAck: the retry timer for cmdID is cancelled and its sender reset.
            msg.what = TYPE_CANCEL | cmdID;
            handler.sendMessage(msg);
        }
    }

    /**
     * COMMAND ID判別.
     *
     * @param id コマンドID
     * @return コマンドオブジェクト
     */
    private CommandSender getCommand(int id) {
        CommandSender ret = null;

        // IDs outside the known set are logged and give null. A known ID also gives null while the
        // senders are cleared.
        switch (id) {
            case 512:
                ret = stateTask512;
                break;
            case 768:
                ret = stateTask768;
                break;
            case 1024:
                ret = command1024;
                break;
            case 1025:
                ret = command1025;
                break;
            case 1027:
                ret = command1027;
                break;
            case 1028:
                ret = command1028;
                break;
            case 1029:
                ret = command1029;
                break;
            case 1032:
                ret = command1032;
                break;
            case 1033:
                ret = command1033;
                break;
            case 1034:
                ret = command1034;
                break;
            case 1035:
                ret = command1035;
                break;
            case 1036:
                ret = command1036;
                break;
            case 1037:
                ret = command1037;
                break;
            case 1153:
                ret = command1153;
                break;
            case 1154:
                ret = command1154;
                break;
            default:
                DebugLogger.getInstance().log(Log.ERROR, "None", "SendCmdCtrl", "Unxepected Route! - getSegmentNavDataObject");
                ret = null;
                break;
        }

        return ret;
    }

    /**
     * One static 5000-byte frame. It is written only through fillBuffer on the handler thread and
     * passed to sendBytes in sendRound.
     */
    private static final byte[] buffer = new byte[5000]; // 送信するコマンド

    /**
     * 512 and 768 go first in every frame, ahead of the rotated groups.
     */
    private final int[] FIXED_IDS = { 512, 768 };
    private final int[] GROUP_FIRST = //1グループ目
            { 1037, 1036, 1024, 1025, 1029 };
    private final int[] GROUP_SECOND = // 2グループ目
            { 1028, 1153, 1154 };
    private final int[] GROUP_THIRD = // 3グループ目
            { 1027, 1032, 1033, 1034, 1035 };
}
