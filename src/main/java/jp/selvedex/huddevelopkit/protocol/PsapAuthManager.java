/*
 * Drives the HUD-side authentication handshake over USB as a state machine on its own
 * HandlerThread. start() sends an auth request and arms a retry timer. Replies passed to
 * postPacket() are parsed on that thread: handleAuthReply() handles them until the peer's protocol
 * version is accepted, and handleStepReply() handles them afterwards, where each expected
 * acknowledgement sends the next frame and advances step. Each advance to a new waiting step
 * restarts the timer via cancelTimeout() and scheduleRetry(), and onTimeout() resends until the
 * limit runs out. Success ends in complete(), rejection in fail(); start() clears the listener, so
 * setListener() must follow it.
 */
package jp.selvedex.huddevelopkit.protocol;

import static jp.selvedex.huddevelopkit.protocol2.Constants.CLASS_ID;
import static jp.selvedex.huddevelopkit.protocol2.Constants.ID_ACK;
import static jp.selvedex.huddevelopkit.protocol2.Constants.ID_BUNDLE_ID;
import static jp.selvedex.huddevelopkit.protocol2.Constants.ID_BUNDLE_ID_ACK;
import static jp.selvedex.huddevelopkit.protocol2.Constants.ID_GENERAL;
import static jp.selvedex.huddevelopkit.protocol2.Constants.ID_VERSION_INFO;
import static jp.selvedex.huddevelopkit.protocol2.Constants.ID_VERSION_INFO_ACK;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;

import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.FrameBuilder;
import jp.selvedex.huddevelopkit.receive.UsbController;

/**
 * 認証クラス（HUD側）
 */
public class PsapAuthManager {

    private static final String THREAD_NAME = "PHComPsapAuthThread";

    private static final int MSG_RECEIVE = 1;
    private static final int MSG_TIMEOUT = 2;

    /**
     * AUTH_REQ retries the first request at 1-second intervals, RETRY repeats it every 20 seconds
     * once those run out, AUTH_WAIT covers the step sequence, and DONE and ERROR ignore further
     * packets.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_AUTH_REQ = 1;
    private static final int STATE_AUTH_WAIT = 2;
    private static final int STATE_RETRY = 3;
    private static final int STATE_DONE = 4;
    private static final int STATE_ERROR = -1;

    /**
     * With scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT), a silent peer gets five resends one
     * second apart, and the sixth tick, six seconds after arming, hits the limit. RETRY_LIMIT_ONCE
     * gives one resend, and the limit is reached at two seconds.
     */
    private static final int RETRY_LIMIT = 5;
    private static final int RETRY_LIMIT_ONCE = 1;
    private static final int INFINITE_RETRY = Integer.MAX_VALUE;
    private static final int RETRY_INTERVAL_MS = 1000;
    private static final int LONG_RETRY_INTERVAL_MS = 20000;

    private static final int RESPONSE_RETRY_LIMIT = 5;
    private static final int RESPONSE_TIMEOUT_MS = 1000;

    private int state;
    private int step;
    /**
     * Compared in onTimeout(). scheduleRetry() and cancelTimeout() reset both, while
     * scheduleTimeout() leaves them alone so counting continues from tick to tick.
     */
    private int retryLimit;
    private int retryCount;

    private AuthCallback listener;
    private Handler handler;
    private HandlerThread thread;

    /**
     * Created in start() after reset(), so every send method requires start() to have run.
     */
    private FrameBuilder commandBuilder;

    private static PsapAuthManager instance = new PsapAuthManager();
    protected synchronized static PsapAuthManager getInstance() {
        return instance;
    }

    private PsapAuthManager() {
    }

    /**
     * 認証シーケンスステップ種類
     */
    private static class AuthStep {
        private static final int STEP_NONE = 0x00;
        private static final int STEP_PSAP_INIT_AUTH = 0x01;
        private static final int STEP_ACC_INFO_START = 0x02;
        private static final int STEP_ACC_SW_VERSION = 0x03;
        private static final int STEP_ACC_INFO_END = 0x04;
        private static final int STEP_APP_INFO_START = 0x05;
        private static final int STEP_APP_SW_VERSION = 0x06;
        private static final int STEP_SDK_SW_VERSION = 0x07;
        private static final int STEP_BUNDLE_ID = 0x08;
        private static final int STEP_APP_INFO_END = 0x09;
        private static final int STEP_PSAP_INIT_END = 0x0A;
        private static final int STEP_COMPLETE = 0x0B;
    }

    /**
     * 本インスタンスの初期化
     */
    protected void reset() {
        // Only drops references and returns to IDLE; the thread itself is quit by stopThread().
        handler = null;
        thread = null;
        retryCount = 0;
        retryLimit = 0;
        state = STATE_IDLE;
        step = AuthStep.STEP_NONE;
        listener = null;
        commandBuilder = null;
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
        // Quits an earlier thread first, because reset() alone would leave its looper and pending
        // ticks alive.
        stopThread();
        reset();
        startThread();
        // Must exist before sendAuthRequest() below, which frames with it.
        commandBuilder = new FrameBuilder();
        state = STATE_AUTH_REQ;
        step = AuthStep.STEP_NONE;
        // This first request goes out on the caller's thread; resends from onTimeout() go out on
        // the handler thread.
        sendAuthRequest();
        // Called after startThread(), because scheduling needs a non-null handler.
        scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT);
    }

    /**
     * 終了処理
     */
    protected void release() {
        stopThread();
        reset();
    }

    /**
     * AuthCallback登録
     *
     * @param listener AuthCallback
     */
    protected void setListener(AuthCallback listener) {
        this.listener = listener;
    }

    /**
     * スレッド終了
     */
    private void stopThread() {
        if(null != thread) {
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

        // Bound to the new thread's looper, so parsing, timeouts and the state fields are handled
        // on that one thread in posting order.
        handler = new Handler(thread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_RECEIVE:
                        if (null != msg.obj) {
                            // No byte order is set here, so the getShort calls in handleAuthReply
                            // use the order the buffer already has.
                            dispatchPacket((ByteBuffer) msg.obj);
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
     * メッセージをリトライ用にスレッドへ登録
     *
     * @param msec  ミリ秒
     * @param limit リトライ回数
     */
    private void scheduleRetry(int msec, int limit) {
        // Starts a fresh retry budget and posts the first tick. handler must be non-null, which
        // holds only between startThread() and stopThread().
        retryCount = 0;
        retryLimit = limit;
        Message msg = Message.obtain();
        msg.what = MSG_TIMEOUT;
        handler.sendMessageDelayed(msg, msec);
    }

    /**
     * スレッドにTimeoutのキックを入れる
     *
     * @param msec ミリ秒
     */
    private void scheduleTimeout(int msec) {
        // Posts the next tick without touching retryCount, so repeated ticks count toward the same
        // limit.
        Message msg = Message.obtain();
        msg.what = MSG_TIMEOUT;
        handler.sendMessageDelayed(msg, msec);
    }

    /**
     * スレッドにTimeoutのキャンセルを入れる
     */
    private void cancelTimeout() {
        // Removes only MSG_TIMEOUT, so replies already queued as MSG_RECEIVE are still processed.
        retryCount = 0;
        retryLimit = 0;
        handler.removeMessages(MSG_TIMEOUT);
    }

    /**
     * 受信データ解析開始
     *
     * @param dp 受信データ
     */
    private void dispatchPacket(ByteBuffer dp) {
        // Needs the two header bytes, id and d0, that both reply handlers read first.
        if (dp.remaining() < 2) {
            DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Unexpected Route 4");
            return;
        }
        // Header bytes are read from index 0 whatever position the buffer arrived with.
        dp.rewind();
        // RETRY also routes to handleAuthReply, so a reply arriving during the 20-second retries
        // still completes the auth phase.
        switch (state) {
            case STATE_AUTH_REQ:
            case STATE_RETRY:
                handleAuthReply(dp);
                break;
            case STATE_AUTH_WAIT:
                handleStepReply(dp);
                break;
            case STATE_DONE:
                break;
            case STATE_ERROR:
                break;
            default:
                DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Unexpected Route 5");
                break;
        }
    }

    /**
     * 受信ACKがAuth結果の場合の解析処理
     *
     * @param dp 受信データ
     */
    private void handleAuthReply(ByteBuffer dp) {
        byte id = dp.get();
        byte d0 = dp.get();
        DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::Start PSAP Auth");
        // Any other header is ignored, and the retry timer keeps resending the request.
        if ((id == ID_ACK) && (d0 == ID_GENERAL)) {
            // Needs 5 bytes: a class byte and two shorts for the major and minor protocol version.
            if (dp.remaining() >= 5) {
                byte d1 = dp.get();
                if (d1 == CLASS_ID) {
                    short major = dp.getShort();
                    short minor = dp.getShort();
                    /* HUD dataを保存 */
                    HudSessionStore.getInstance().setClassId(d1);
                    HudSessionStore.getInstance().setProtocolVersion(major, minor);
                    // Only major 1 is accepted, and any minor value is allowed. For example, major
                    // 2 sends an NG result and fails.
                    if (major == 1) {
                        // Clears the pending auth tick and its count, so it cannot fire against
                        // the new step.
                        cancelTimeout();
                        sendAuthResult(true);
                        // The result is sent before the init request, and the step is set before
                        // the new timer arms.
                        sendInitRequest();
                        state = STATE_AUTH_WAIT;
                        step = AuthStep.STEP_PSAP_INIT_AUTH;
                        scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT);
                    } else {
                        DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "MajorProtocolVersion is not match!");
                        sendAuthResult(false);
                        fail();
                    }
                } else {
                    DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "ClassID is not match!");
                    sendAuthResult(false);
                    fail();
                }
            } else {
                DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Shortage data!");
                sendAuthResult(false);
                fail();
            }
        }
        // ID, ACK, 結果以外は無視
    }

    /**
     * 受信データが認証シーケンスのACKだった場合の解析処理
     * 状態遷移
     *
     * @param dp 受信データ
     */
    private void handleStepReply(ByteBuffer dp) {
        byte id = dp.get();
        byte d0 = dp.get();
        // Each case checks the id and d0 of the one reply expected for that step. Other packets
        // fall through with no effect, and the timer resends or aborts.
        switch (step) {
            case AuthStep.STEP_PSAP_INIT_AUTH:
                DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::Start PSAP Init Sequence");

                // d0 echoes the 0x10 command byte that sendInitRequest() sent.
                if ((id == ID_ACK) && (d0 == 0x10)) {
                    // Because of && short-circuiting, get() runs only when a byte remains. It
                    // consumes the status byte, and only 1 counts as OK.
                    if (dp.hasRemaining() && (dp.get() == 1)) {
                        cancelTimeout();
                        sendAccInfoRequest();
                        step = AuthStep.STEP_ACC_INFO_START;
                        scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT);
                    } else {
                        DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Replied Status is NG");
                        fail();
                    }
                }
                break;
            case AuthStep.STEP_ACC_INFO_START:
                DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::Start AccInfo Sequence");
                if ((id == ID_ACK) && (d0 == 0x14)) {
                    if (dp.hasRemaining() && (dp.get() == 1)) {
                        cancelTimeout();
                        sendAccSwVersionRequest();
                        step = AuthStep.STEP_ACC_SW_VERSION;
                        // This step allows a single resend before abort.
                        scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT_ONCE);
                    } else {
                        DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Replied Status is NG");
                        fail();
                    }
                }
                break;
            case AuthStep.STEP_ACC_SW_VERSION:
                DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::Acc Software Version Info");
                // The reply to sendAccSwVersionRequest(): a target byte that must be 1, then a
                // NUL-terminated UTF-8 version string.
                if ((id == ID_VERSION_INFO_ACK) && (d0 == ID_GENERAL)) {
                    if (dp.hasRemaining()) {
                        // A target other than 1 leaves the packet ignored while the timer runs.
                        if (dp.get() == 1) {
                            /* '\0' を確認 */
                            boolean endMark = false;
                            // The mark is placed at the first string byte. The loop leaves
                            // endMarkPos at the index of the NUL, or at the last byte if no NUL is
                            // found.
                            int endMarkPos = dp.position();
                            dp.mark();
                            while (dp.hasRemaining()) {
                                endMarkPos = dp.position();
                                if (dp.get() == '\0') {
                                    endMark = true;
                                    break;
                                }
                            }
                            if (!endMark) {
                                DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Not Found '\0'.");
                                fail();
                                return;
                            }

                            /* データ取り出し */
                            dp.reset();
                            // Example: string bytes at indices 5 to 7 and a NUL at 8 give size 3.
                            // The NUL itself is not copied.
                            int verStrSize = endMarkPos - dp.position();
                            byte[] versionStringBytes = new byte[verStrSize];
                            dp.get(versionStringBytes, 0, versionStringBytes.length);
                            String versionString = null;
                            try {
                                versionString = new String(versionStringBytes, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "UnsupportedEncodingException");
                                e.printStackTrace();
                                fail();
                                return;
                            }
                            /* バージョン情報保存 */
                            HudSessionStore.getInstance().setAccessoryVersion(versionString);

                            cancelTimeout();
                            sendFinishAccInfoRequest();
                            step = AuthStep.STEP_ACC_INFO_END;
                            scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT);
                        }
                    } else {
                        DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Shortage data!");
                        fail();
                    }
                }
                break;
            case AuthStep.STEP_ACC_INFO_END:
                DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::Finish AccInfo Sequence");
                if ((id == ID_ACK) && (d0 == 0x15)) {
                    if (dp.hasRemaining()) {
                        if (dp.get() == 1) {
                            // Nothing is sent here: the next step waits for the peer to start the
                            // app-info exchange with 0x12.
                            cancelTimeout();
                            step = AuthStep.STEP_APP_INFO_START;
                            scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT);
                        } else {
                            DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Applied Status is NG");
                            fail();
                        }
                    } else {
                        DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Shortage data!");
                        fail();
                    }
                }
                break;
            case AuthStep.STEP_APP_INFO_START:
                DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::Start AppInfo Sequence");
                // Peer-initiated step. This side answers with sendAppInfoStart(true) and then
                // waits for the version query.
                if ((id == ID_ACK) && (d0 == 0x12)) {
                    cancelTimeout();
                    sendAppInfoStart(true);
                    step = AuthStep.STEP_APP_SW_VERSION;
                    scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT);
                }
                break;
            case AuthStep.STEP_APP_SW_VERSION:
                DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::App Software Version");
                // The peer's version query carries d0 equal to ID_ACK and a target byte. Target 1
                // asks for the app string, and other targets are ignored.
                if ((id == ID_VERSION_INFO_ACK) && (d0 == ID_ACK)) {
                    if (dp.hasRemaining()) {
                        byte target = dp.get();
                        if (target == 1) {
                            cancelTimeout();
                            // sendVersionInfo() returns false only when building the string fails,
                            // and that ends in fail() rather than a retry.
                            if (sendVersionInfo(target)) {
                                step = AuthStep.STEP_SDK_SW_VERSION;
                                scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT);
                            } else {
                                DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Failed to make the command data");
                                fail();
                            }
                        }
                    } else {
                        DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Shortage data!");
                        fail();
                    }
                }
                break;
            case AuthStep.STEP_SDK_SW_VERSION:
                DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::SDK Software Version");
                if ((id == ID_VERSION_INFO_ACK) && (d0 == ID_ACK)) {
                    if (dp.hasRemaining()) {
                        byte target = dp.get();
                        // Target 2 asks for the SDK string.
                        if (target == 2) {
                            cancelTimeout();
                            if (sendVersionInfo(target)) {
                                step = AuthStep.STEP_BUNDLE_ID;
                                scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT);
                            } else {
                                DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Failed to make the command data");
                                fail();
                            }
                        }
                    } else {
                        DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Shortage data!");
                        fail();
                    }
                }
                break;
            case AuthStep.STEP_BUNDLE_ID:
                DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::Bundle ID Info");
                // The peer asks for the bundle id, and sendBundleId() answers.
                if ((id == ID_BUNDLE_ID_ACK) && (d0 == ID_ACK)) {
                    cancelTimeout();
                    if (sendBundleId()) {
                        step = AuthStep.STEP_APP_INFO_END;
                        scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT);
                    } else {
                        DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Failed to make the command data");
                        fail();
                    }
                }
                break;
            case AuthStep.STEP_APP_INFO_END:
                DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::Finish AppInfo Sequence");
                if ((id == ID_ACK) && (d0 == 0x13)) {
                    cancelTimeout();
                    // Finish-app-info is sent before the init finish request, and retryStep()
                    // resends both in the same order.
                    sendFinishAppInfo(true);
                    sendFinishInitRequest();
                    step = AuthStep.STEP_PSAP_INIT_END;
                    scheduleRetry(RETRY_INTERVAL_MS, RETRY_LIMIT);
                }
                break;
            case AuthStep.STEP_PSAP_INIT_END:
                DebugLogger.getInstance().log(Log.VERBOSE, "None", "Auth", "STEP::Finish PSAP Init Auth");
                if ((id == ID_ACK) && (d0 == 0x11)) {
                    if (dp.hasRemaining()) {
                        if (dp.get() == 1) {
                            cancelTimeout();
                            step = AuthStep.STEP_COMPLETE;
                            // DONE is set before complete(), so replies still queued are ignored
                            // by dispatchPacket().
                            state = STATE_DONE;
                            complete();
                        } else {
                            DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Applied Status is NG");
                            fail();
                        }
                    } else {
                        DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Shortage data!");
                        fail();
                    }
                }
                break;
        }
    }

    /**
     * タイムアウト発生時の処理
     * 状態に応じて動作が変わる
     */
    private void onTimeout() {
        /* リトライ回数上限到達時の対応 */
        if (retryCount >= retryLimit) {
            // Only the first auth phase escalates to slow retries. For example, after five
            // 1-second resends the sixth tick switches to RETRY, and the next resend follows 20
            // seconds later.
            if (state == STATE_AUTH_REQ) {
                state = STATE_RETRY;
                // With INFINITE_RETRY, this phase effectively never reaches the limit, so the
                // request repeats every 20 seconds until a reply or stop().
                scheduleRetry(LONG_RETRY_INTERVAL_MS, INFINITE_RETRY);
            } else {
                // In AUTH_WAIT, running out of retries ends the handshake through abort().
                DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Retry Error");
                abort();
            }
            return;
        }
        /* リトライ１回目以降の対応 */
        switch (state) {
            case PsapAuthManager.STATE_AUTH_REQ:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::PSAP Auth Start Req");
                sendAuthRequest();
                retryCount++;
                scheduleTimeout(RETRY_INTERVAL_MS);
                break;
            case PsapAuthManager.STATE_AUTH_WAIT:
                retryStep();
                retryCount++;
                scheduleTimeout(RETRY_INTERVAL_MS);
                break;
            case PsapAuthManager.STATE_RETRY:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::PSAP Auth Start Req");
                sendAuthRequest();
                retryCount++;
                scheduleTimeout(LONG_RETRY_INTERVAL_MS);
                break;

        }
    }

    /**
     * 認証シーケンス中のリトライ動作 >
     * 現在のシーケンスを再度送信
     */
    private void retryStep() {
        // Steps where this side sent a request resend it. Steps that wait for the peer only log,
        // so their timeout just counts toward abort.
        switch (step) {
            case AuthStep.STEP_PSAP_INIT_AUTH:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::Start PSAP Init Auth Req");
                sendInitRequest();
                break;
            case AuthStep.STEP_ACC_INFO_START:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::Start AccInfo Sequence Req");
                sendAccInfoRequest();
                break;
            case AuthStep.STEP_ACC_SW_VERSION:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::Acc Software Version Req");
                sendAccSwVersionRequest();
                break;
            case AuthStep.STEP_ACC_INFO_END:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::Finish AccInfo Sequence Req");
                sendFinishAccInfoRequest();
                break;
            case AuthStep.STEP_APP_INFO_START:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::Start AppInfo Sequence Reply");
                break;
            case AuthStep.STEP_APP_SW_VERSION:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::App Software Version Info Reply");
                break;
            case AuthStep.STEP_SDK_SW_VERSION:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::SDK Software Version Info Reply");
                break;
            case AuthStep.STEP_BUNDLE_ID:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::Bundle ID Info Reply");
                break;
            case AuthStep.STEP_APP_INFO_END:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::Finish AppInfo Sequence Reply");
                break;
            case AuthStep.STEP_PSAP_INIT_END:
                DebugLogger.getInstance().log(Log.WARN, "None", "Auth", "Retry::Finish PSAP Init Auth Req");
                sendFinishAppInfo(true);
                sendFinishInitRequest();
                break;
        }
    }

    /**
     * 単純なデータ送信処理
     *
     * @param sendData 送信データ
     */
    private void sendCommand(ByteBuffer sendData) {
        // Every frame goes out through UsbController.sendBuffer on whichever thread called the
        // send method.
        UsbController.getInstance().sendBuffer(sendData);
    }

    /**
     * 認証リクエスト
     */
    private void sendAuthRequest() {
        byte id = ID_GENERAL;
        byte cmd = 0x00;
        // A null payload frames a request with no data bytes.
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, null);
        sendCommand(writeData);
    }

    /**
     * 認証結果送信（OK/NG）
     *
     * @param result 認証結果
     */
    private void sendAuthResult(boolean result) {
        byte id = ID_GENERAL;
        byte cmd = 0x01;
        // Five bytes: a 1-byte result plus two 2-byte shorts.
        ByteBuffer buff = ByteBuffer.allocate(5);
        buff.put(result ? (byte) 0x01 : (byte) 0x00);//authResult
        buff.putShort((short) 1);//receiverImplRev major
        buff.putShort((short) 0);//receiverImplRev minor
        // flip() sets the limit to the 5 written bytes and the position to 0, so the payload is
        // read from the start.
        buff.flip();
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, buff);
        sendCommand(writeData);
    }

    /**
     * PSAP Init Auth Sequence Start Request
     */
    private void sendInitRequest() {
        byte id = ID_GENERAL;
        byte cmd = 0x10;
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, null);
        sendCommand(writeData);
    }

    /**
     * AccInfo Start Request
     */
    private void sendAccInfoRequest() {
        byte id = ID_GENERAL;
        byte cmd = 0x14;
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, null);
        sendCommand(writeData);
    }

    /**
     * Accessory Software Version Information Request
     */
    private void sendAccSwVersionRequest() {
        byte id = ID_VERSION_INFO;
        byte cmd = 0x00;
        ByteBuffer buff = ByteBuffer.allocate(1);
        // The payload byte 1 matches the target byte the reply handler requires before it reads
        // the version string.
        buff.put((byte) 0x01);
        buff.flip();
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, buff);
        sendCommand(writeData);
    }

    /**
     * AccInfo Finish Request
     */
    private void sendFinishAccInfoRequest() {
        byte id = ID_GENERAL;
        byte cmd = 0x15;
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, null);
        sendCommand(writeData);
    }

    /**
     * AppInfo Start Request
     *
     * @param result 結果
     */
    private void sendAppInfoStart(boolean result) {

        byte id = ID_GENERAL;
        byte cmd = 0x12;
        ByteBuffer buff = ByteBuffer.allocate(1);
        buff.put(result ? (byte) 0x01 : (byte) 0x00);//authResult
        buff.flip();
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, buff);
        sendCommand(writeData);
    }


    /**
     * App Software Version Information
     *
     * @param target Info TARGET
     * @return 送信結果
     */
    private boolean sendVersionInfo(byte target) {
        byte id = ID_VERSION_INFO;
        byte cmd = 0x01;
        // Replaced in both valid branches; any other target returns false before it is used.
        String appInfo = "";
        if (target == 1) { /* TARGET == App */
            final String appName = AppInfo.getInstance().getApplicationName();
            final String platform = "Android";
            final String appver = AppInfo.getInstance().getVersionName();
            final String uniqueID = AppInfo.getInstance().getUuid();
            final String separate = "/";
            // Index 0 is the separator, so the result is name/platform/version/uuid followed by a
            // NUL, e.g. "A/Android/1/u\0".
            appInfo = MessageFormat.format(
                    "{1}{0}{2}{0}{3}{0}{4}{5}",
                    separate,
                    appName,
                    platform,
                    appver,
                    uniqueID,
                    '\0');
        } else if (target == 2) { /* TARGET == SDK */
            final String corpName = "Example Corp.";
            final String sdkName = "SDK";
            final String initialYear = "2013";
            final String sdkver = "51.000007";
            final String separate = "/";
            // Same layout as the app string, built from fixed fields.
            appInfo = MessageFormat.format(
                    "{1}{0}{2}{0}{3}{0}{4}{5}",
                    separate,
                    corpName,
                    sdkName,
                    initialYear,
                    sdkver,
                    '\0');
        } else {
            DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "Invalid Range");
            return false;
        }
        DebugLogger.getInstance().log(Log.INFO, "None", "Auth", appInfo);
        byte[] versionData;
        try {
            versionData = appInfo.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "UnsupportedEncodingException");
            return false;
        }
        // The payload is the target byte followed by the encoded string and its NUL. For
        // "A/Android/1/u\0", that is 14 string bytes, so 15 bytes in all.
        ByteBuffer buff = ByteBuffer.allocate(1 + versionData.length);
        buff.put(target);
        buff.put(versionData);
        buff.flip();
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, buff);
        sendCommand(writeData);
        return true;
    }

    /**
     * Accessory Bundle ID Information
     *
     * @return 送信結果
     */
    private boolean sendBundleId() {
        byte id = ID_BUNDLE_ID;
        byte cmd = 0x01;
        String bundleID = AppInfo.getInstance().getPackageName();
        // The NUL terminator is part of the encoded bytes.
        bundleID = bundleID + '\0';
        byte[] strIDByte;
        try {
            strIDByte = bundleID.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            DebugLogger.getInstance().log(Log.ERROR, "None", "Auth", "UnsupportedEncodingException");
            return false;
        }
        DebugLogger.getInstance().log(Log.INFO, "None", "Auth", bundleID);
        // Unlike sendVersionInfo(), the payload carries no target byte, only the NUL-terminated
        // package name.
        ByteBuffer buff = ByteBuffer.allocate(strIDByte.length);
        buff.put(strIDByte);
        buff.flip();
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, buff);
        sendCommand(writeData);
        return true;
    }

    /**
     * AppInfo Finish Request
     *
     * @param result 結果
     */
    private void sendFinishAppInfo(boolean result) {

        byte id = ID_GENERAL;
        byte cmd = 0x13;
        ByteBuffer buff = ByteBuffer.allocate(1);
        buff.put(result ? (byte) 0x01 : (byte) 0x00);//authResult
        buff.flip();
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, buff);
        sendCommand(writeData);
    }

    /**
     * PSAP Init Auth Sequence Finish Request
     */
    private void sendFinishInitRequest() {
        byte id = ID_GENERAL;
        byte cmd = 0x11;
        ByteBuffer writeData = commandBuilder.buildFrame(id, cmd, null);
        sendCommand(writeData);
    }

    /**
     * PSAP認証失敗処理 >
     * リスナーへ通知
     */
    private void fail() {
        // The thread keeps running in ERROR, and dispatchPacket() ignores later packets until
        // start() or release().
        state = STATE_ERROR;
        if (listener != null) {
            listener.onAuthFailed();
        }
    }

    /**
     * PSAP認証成功処理 >
     * リスナーへ通知
     */
    private void complete() {
        // Called from handleMessage on the handler thread itself. quit() lets the current message
        // finish, and the nulled handler makes postPacket() drop later packets. state stays DONE
        // because reset() is not called.
        stopThread();
        if (listener != null) {
            listener.onAuthSucceeded();
        }
    }

    /**
     * （リトライ回数を超えた等の）失敗時処理
     */
    private void abort() {
        // Retry exhaustion ends the same way as a rejected reply.
        fail();
    }

    /**
     * スレッドにデータ解析命令を登録する
     *
     * @param buff 受信データ
     */
    protected void postPacket(ByteBuffer buff) {
        // Before start() or after complete(), stop() or release(), handler is null and the packet
        // is dropped. The buffer reference itself is queued for the handler thread.
        if (null == handler) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = MSG_RECEIVE;
        msg.obj = buff;
        handler.sendMessage(msg);
    }
}
