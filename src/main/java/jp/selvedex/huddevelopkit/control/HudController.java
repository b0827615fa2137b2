/*
 * Runs the connection lifecycle between the host app and the HUD over USB through one shared
 * instance. That instance holds the connection state (IDLE, CONNECTING, PSAP_AUTH, PROTOCOL_AUTH,
 * INITIAL_AUTH or FAILED), the listener, the app context, a screen flag and a derived foreground
 * state. setupConnection records the app's identity in AppInfo, registers a screen receiver and
 * opens UsbController with this object as its callback. USB and protocol callbacks post onto the
 * main looper to change the state and to start or stop HudProtocol, DataManager and
 * SendController. Lifecycle and screen signals pause traffic when the screen is off and the app is
 * not in front, and ask for a reopen only from CONNECTING.
 */
package jp.selvedex.huddevelopkit.control;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import jp.selvedex.huddevelopkit.HUDConstants;
import jp.selvedex.huddevelopkit.IPHUDListener;
import jp.selvedex.huddevelopkit.cache.DataManager;
import jp.selvedex.huddevelopkit.cache.DistanceState;
import jp.selvedex.huddevelopkit.cache.EventNotifyCache;
import jp.selvedex.huddevelopkit.cache.GuidanceState;
import jp.selvedex.huddevelopkit.cache.GuidePointCache;
import jp.selvedex.huddevelopkit.cache.JunctionCache;
import jp.selvedex.huddevelopkit.cache.LaneState;
import jp.selvedex.huddevelopkit.cache.NavRouteState;
import jp.selvedex.huddevelopkit.cache.RouteRestrictCache;
import jp.selvedex.huddevelopkit.cache.RouteSpeedCameraCache;
import jp.selvedex.huddevelopkit.cache.RouteTrafficCache;
import jp.selvedex.huddevelopkit.cache.SendController;
import jp.selvedex.huddevelopkit.cache.SpecCache;
import jp.selvedex.huddevelopkit.cache.SpeedState;
import jp.selvedex.huddevelopkit.cache.TargetPointCache;
import jp.selvedex.huddevelopkit.cache.TimeLineCache;
import jp.selvedex.huddevelopkit.cache.TimeState;
import jp.selvedex.huddevelopkit.cache.TurnState;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol.AppInfo;
import jp.selvedex.huddevelopkit.protocol.HudEventListener;
import jp.selvedex.huddevelopkit.protocol.HudPacketQueue;
import jp.selvedex.huddevelopkit.protocol.HudProtocol;
import jp.selvedex.huddevelopkit.protocol.HudSessionStore;
import jp.selvedex.huddevelopkit.protocol2.SdkUuid;
import jp.selvedex.huddevelopkit.receive.Callback;
import jp.selvedex.huddevelopkit.receive.CommandDispatcher;
import jp.selvedex.huddevelopkit.receive.CommandParser;
import jp.selvedex.huddevelopkit.receive.StreamReceiver;
import jp.selvedex.huddevelopkit.receive.UsbController;

/**
 * コントロラークラスです
 */
public class HudController implements HudEventListener, Callback {

	/** シングルトンインスタンス */
	private static HudController instance = new HudController();
	/**
	 * シングルトンインスタンスを取得します。<br>
	 *
	 * @return シングルトンインスタンス
	 */
	public static synchronized HudController getInstance() {
		// The instance is built eagerly when the class loads, so this never returns null and every
		// caller shares one set of state.
		return instance;
	}

	/**
	 * この{@link HudController}クラスを構築します。
	 */
	private HudController() {
	}

	/** ライフサイクル: start */
	public static final int LIFECYCLE_START = 1;

	/** ライフサイクル: resume */
	public static final int LIFECYCLE_RESUME = 2;

	/** ライフサイクル: pause */
	public static final int LIFECYCLE_PAUSE = 3;

	/** ライフサイクル: stop */
	public static final int LIFECYCLE_STOP = 4;

	/** フォアグラウンド状態: フォアグラウンド */
	public static final int ACTIVITY_FOREGROUND = 0;

	/** フォアグラウンド状態: バックグラウンド */
	public static final int ACTIVITY_BACKGROUND = 1;

	/** フォアグラウンド状態: 通話中 */
	public static final int ACTIVITY_CALLING = 2;

	/** 接続状態: IDLE */
	public static final int STATE_IDLE = 0;

	/** 接続状態: Connecting */
	public static final int STATE_CONNECTING = 1;

	/** 接続状態: PSAP認証中 */
	public static final int STATE_PSAP_AUTH = 2;

	/** 接続状態: HUDプロトコル認証済み */
	public static final int STATE_PROTOCOL_AUTH = 3;

	/** 接続状態: HUD初期認証済み */
	public static final int STATE_INITIAL_AUTH = 4;

	/** 接続状態: 認証失敗 */
	public static final int STATE_FAILED = 5;

	/** 不明 */
	private static final String UNKNOWN = "unknown";


	/** コンテキスト */
	private Context appContext = null;

	/** リスナ */
	private IPHUDListener listener = null;

	/** 接続状態 */
	private Integer connectionState = STATE_IDLE;

	/** スクリーンオンフラグ */
	boolean screenOn = false;

	/** フォアグランド状態: ライフサイクルのコールバックにより導出 */
	private int foregroundState = ACTIVITY_FOREGROUND;


	/**
	 * 初期化を行います。<br>
	 * このメソッドはApplicationクラスでのみ呼び出します。<br>
	 *
	 * @param _context アプリケーションコンテキストを渡してください。
	 */
	public void init(Context _context) {

		// initialize all
		resetAll();

		// resetAll has already run, so any earlier listener, state and cached data are gone before
		// the context is replaced; the application context is kept so the singleton holds no
		// Activity.
		appContext = _context.getApplicationContext();

		// The logger is started here and stopped at the end of shutdown, so init is what turns
		// logging back on after a shutdown.
		DebugLogger.getInstance().start();
		DebugLogger.getInstance().log(Log.DEBUG, "EventNotify", "HUDCtrl", "pNotifyApplicationCreate");
	}

	/**
	 * Pioneer HUDとの接続プロセスを開始します<br>
	 * このメソッドにはアプリケーションのコンテキストを渡してください<br>
	 *
	 * @param _context アプリケーションコンテキストを渡してください。
	 */
	public void setupConnection(Context _context, IPHUDListener listener) {

		// Logged before the null check, so rejected calls still appear in the log.
		DebugLogger.getInstance().log(Log.DEBUG, "EventNotify", "HUDCtrl", "EventCall: setupConnectionHUD");

		// A null context or listener leaves everything untouched, including the state.
		if (_context == null || listener == null) {
			return;
		}

		// The listener and context are replaced before the state check, so a repeat call during an
		// active session still swaps the listener that later callbacks notify.
		this.listener = listener;

		appContext = _context.getApplicationContext();

		// Only IDLE goes on to open the link.
		if (connectionState != STATE_IDLE) {
			return;
		}

		synchronized (connectionState) {
			// CONNECTING is set before USB is opened, because onUsbAttached and
			// resumeCommunication act only in that state and so can drive retries.
			connectionState = STATE_CONNECTING;
		}

		PackageManager pm = appContext.getPackageManager();
		ApplicationInfo ai = appContext.getApplicationInfo();
		// A null ApplicationInfo gives "unknown" for both name and package; isAppForeground then
		// treats the app as always in front.
		String applicationName = ai != null ? (String) pm.getApplicationLabel(ai) : UNKNOWN;
		String packageName = ai != null ? ai.packageName : UNKNOWN;
		String uuid = SdkUuid.getUuid(appContext);
		String versionName = UNKNOWN;
		try {
			// If the lookup fails, versionName stays "unknown" and the exception is only printed.
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException _ex) {
			_ex.printStackTrace();
		}

		// AppInfo keeps this identity; isAppForeground reads the package name back from it.
		AppInfo.getInstance().setApplicationName(applicationName);
		AppInfo.getInstance().setVersionName(versionName);
		AppInfo.getInstance().setUuid(uuid);
		AppInfo.getInstance().setPackageName(packageName);
		

		// Device details are gathered only while the logger is enabled.
		if (DebugLogger.getInstance().isEnabled()) {
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "====== DEVICE INFO =================");
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "== MANUFACTURER: " + Build.MANUFACTURER);
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "== MODEL: " + Build.MODEL);
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "== PRODUCT: " + Build.PRODUCT);
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "== DEVICE: " + Build.DEVICE);
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "== DISPLAY: " + Build.DISPLAY);
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "== ID: " + Build.ID);
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "== FINGERPRINT: " + Build.FINGERPRINT);
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "== VERSION.RELEASE: " + Build.VERSION.RELEASE);
			// The same SDK version string goes both to the log and to writeMessage.
			String version = "51.000007";
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "== HUD.SDK.VER: " + version);
			DebugLogger.getInstance().writeMessage("SdkVer: " + version);
		}

		// Computed only after AppInfo holds the package name; before that, isAppForeground would
		// return true from its package checks.
		foregroundState = computeForegroundState();

		// スクリーン状態取得
		try {
			// One receiver object is registered with two filters; a single unregisterReceiver in
			// shutdown removes both, and a registration failure is ignored so that USB still
			// opens.
			appContext.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
			appContext.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		} catch (RuntimeException _e) {
		}

		// This object is passed as the Callback, so onOpen, onClose and onError come back here.
		UsbController.getInstance().open(this);
	}

	/**
	 * Pioneer HUDとのセッションが確立しているかどうかを返します。<br>
	 *
	 * @return true:セッション成功、false:セッション失敗
	 */
	public boolean isCommunicating() {

		// PSAP_AUTH still counts as not communicating; only the two later auth states return true.
		switch (connectionState) {
			case STATE_PROTOCOL_AUTH:
			case STATE_INITIAL_AUTH:
				return true;
		}

		return false;
	}

	/**
	 * Pioneer HUDとのセッション状態を返します。<br>
	 *
	 * @return セッション状態
	 */
	public int getConnectionState() {
		// Returns one of the STATE_ constants.
		return connectionState;
	}

	/**
	 * Pioneer HUDとの接続を切断します<br>
	 * このメソッドはアプリの終了時に呼んでください<br>
	 *
	 * @return 切断プロセスに成功した場合はtrue
	 */
	public boolean shutdownConnection() {

		DebugLogger.getInstance().log(Log.DEBUG, "EventNotify", "HUDCtrl", "EventCall: shutdownConnectionHUD");

		// True when the state was already IDLE, or when the USB read thread has ended after
		// teardown.
		return shutdown();
	}

	/**
	 * ライフサイクルを通知します。
	 *
	 * @param lifecycle {@link HudController#LIFECYCLE_START}, {@link HudController#LIFECYCLE_RESUME}
	 */
	public void notifyLifecycle(int lifecycle) {

		// START is only logged, PAUSE does nothing and unknown values are ignored.
		switch (lifecycle) {
			case LIFECYCLE_START:
				DebugLogger.getInstance().log(Log.DEBUG, "EventNotify", "HUDCtrl", "EventCall: pNotifyStart");
				break;
			case LIFECYCLE_RESUME:
				DebugLogger.getInstance().log(Log.DEBUG, "EventNotify", "HUDCtrl", "EventCall: pNotifyResume");
				handleResume();
				break;
			case LIFECYCLE_PAUSE:
				DebugLogger.getInstance().log(Log.DEBUG, "EventNotify", "HUDCtrl", "EventCall: pNotifyPause");
				// 何もしない
				break;
			case LIFECYCLE_STOP:
				DebugLogger.getInstance().log(Log.DEBUG, "EventNotify", "HUDCtrl", "EventCall: pNotifyStop");
				handleStop();
				break;
		}
	}

	/**
	 * Stop時のライフサイクル通知を処理します。
	 */
	private void handleStop() {

		// If USB was never opened, nothing happens, and the foreground state is not refreshed
		// either.
		if (!UsbController.getInstance().isOpen()) {
			return;
		}

		// Re-queried rather than assumed to be background, because the process may still be in
		// front, or a call may give ACTIVITY_CALLING.
		foregroundState = computeForegroundState();

		// screenOn is set only through onScreenStateChanged. For example, with screenOn false and
		// the state CALLING, the link is stopped; with screenOn true it is kept.
		if (!screenOn && foregroundState != ACTIVITY_FOREGROUND) {
			stopCommunication();
		}
	}

	/**
	 * Resume時のライフサイクル通知を処理します。
	 */
	private void handleResume() {

		// Set without querying running processes, and a reconnect is always requested; it only acts
		// while CONNECTING.
		foregroundState = ACTIVITY_FOREGROUND;

		resumeCommunication();
	}

	/**
	 * ナビイベントを通知します。<br>
	 *
	 * @param event イベント種別
	 * @param para イベントに付加する情報
	 */
	public void sendNavEvent(HUDConstants.NavEvent event, int para) {

		// A null event is logged as an error and dropped.
		if (event == null) {
			DebugLogger.getInstance().log(Log.ERROR, "EventNotify", "None", "event is null");
			return;
		}

		// EVENT_FINISH_ROUTE_GUIDE is only logged and never cached or reported; every other event
		// goes through EventNotifyCache.
		if (event == HUDConstants.NavEvent.EVENT_FINISH_ROUTE_GUIDE) {
			String log = String.format("event=%s para=%d", event, para);
			DebugLogger.getInstance().log(Log.DEBUG, "EventNotify", "None", log);
		}
		else {
			// setEvent comes before report, so the report carries the new event and its parameter.
			EventNotifyCache.getInstance().setEvent(event, para);
			EventNotifyCache.getInstance().report();
		}
	}

	/**
	 * USBのアタッチを通知します。
	 */
	public void onUsbAttached() {

		DebugLogger.getInstance().log(Log.DEBUG, "EventNotify", "HUDCtrl", "pNotifyUsbAccessoryAttached()");

		// An attach is acted on only while CONNECTING; during IDLE, FAILED or an auth state it is
		// ignored.
		if (connectionState != STATE_CONNECTING) {
			return;
		}

		// 再オープン
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// Posted so that the reopen runs on the main looper alongside the other state
				// changes.
				UsbController.getInstance().onAccessoryAttached();
			}
		});
	}

	/**
	 * スクリーンの状態が変化したときの処理を行います。
	 */
	public void onScreenStateChanged(boolean now) {

		// The old value is captured before being overwritten so the transition can be detected.
		boolean old = screenOn;
		screenOn = now;

		// スクリーン→OFF
		if (isScreenTurnedOff(old, now) && foregroundState != ACTIVITY_FOREGROUND) {
			// Screen ON to OFF with ACTIVITY_BACKGROUND or ACTIVITY_CALLING stops the link; with
			// the app in front it is kept.
			stopCommunication();
		}
		// スクリーン→OFF→ON
		else if (isScreenTurnedOn(old, now)) {
			// OFF to ON resumes whatever the foreground state is; ON to ON and OFF to OFF do
			// nothing.
			resumeCommunication();
		}
	}

	/**
	 * 現在のフォアグランド状態を返します。<br>
	 * この状態はライフサイクルイベントにより変化します。<br>
	 *
	 * @return {@link HudController#ACTIVITY_FOREGROUND}, {@link HudController#ACTIVITY_BACKGROUND}, {@link HudController#ACTIVITY_CALLING}
	 */
	public int getForegroundState() {
		// Not live: it holds the value last computed at setup, on stop or on protocol auth
		// success, or the value forced on resume.
		return foregroundState;
	}

	/**
	 * コンテキストを取得します。
	 *
	 * @return コンテキスト
	 */
	public final Context getContext() {
		// Null before init or setup, and again after shutdown.
		return appContext;
	}

	/**
	 * 全てを初期化します。<br>
	 */
	private void resetAll() {

		// ライフサイクルフラグ
		listener = null;
		// The state returns to IDLE, so a following setupConnection passes its state check.
		connectionState = STATE_IDLE;
		foregroundState = ACTIVITY_FOREGROUND;
		screenOn = false;

		// Every navigation cache is reset to its initial contents.
		DistanceState.getInstance().reset();
		SpeedState.getInstance().reset();
		SpecCache.getInstance().reset();
		TurnState.getInstance().reset();
		TimeState.getInstance().reset();
		GuidanceState.getInstance().reset();
		GuidePointCache.getInstance().reset();
		TargetPointCache.getInstance().reset();
		TimeLineCache.getInstance().reset();
		JunctionCache.getInstance().reset();
		LaneState.getInstance().reset();
		RouteRestrictCache.getInstance().reset();
		RouteSpeedCameraCache.getInstance().reset();
		RouteTrafficCache.getInstance().reset();
		EventNotifyCache.getInstance().reset();
		NavRouteState.getInstance().reset();

		HudSessionStore.getInstance().reset();

		AppInfo.getInstance().reset();

		HudPacketQueue.getInstance().reset();

		CommandParser.getInstance().reset();

		StreamReceiver.getInstance().init();
		CommandDispatcher.getInstance().reset();

		// Each running layer is stopped or closed before its data is reset, so nothing still
		// running writes into state that has just been cleared.
		HudProtocol.getInstance().close();
		HudProtocol.getInstance().reset();

		DataManager.getInstance().stop();
		DataManager.getInstance().clear();

		SendController.getInstance().stop();
		SendController.getInstance().reset();

		// USB is stopped and reset last, after the layers that send through it.
		UsbController.getInstance().stop();
		UsbController.getInstance().reset();
	}

	/**
	 * 全ての終了処理を行います。<br>
	 * 配下で実行されるスレッドのうち、ハングアップするスレッドがあるため注意すること。<br>
	 *
	 * @return 全ての処理が正常に終了した場合はtrue、一部処理に失敗した場合はfalse
	 */
	private boolean shutdown() {

		// Already IDLE returns true without touching anything, so a second call does nothing.
		if (connectionState == STATE_IDLE) { // shutdown済み？
			return true;
		}

		synchronized (connectionState) {
			// IDLE is set first; stopCommunication and resumeCommunication take no action in that
			// state.
			connectionState = STATE_IDLE;
		}

		// The stop frame is sent while USB is still open, before the link is shut down below.
		sendStopCommand();

		// 接続リスナをunregister
		UsbController.getInstance().unregisterReceiver(appContext);

		// スクリーンリスナOFF
		try {
			// Removes every registration of the screen receiver; the exception thrown when it was
			// never registered is ignored.
			appContext.unregisterReceiver(screenReceiver);
		} catch (RuntimeException _ex) {
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		try {
			// The receiver is registered again for SCREEN_OFF alone; the stopCommunication call it
			// makes returns without action while the state stays IDLE.
			appContext.registerReceiver(screenReceiver, filter);
		} catch (RuntimeException _ex) {
		}

		// USBインターフェイス
		UsbController.getInstance().shutdown();

		// プロトコル層
		HudProtocol.getInstance().release();

		// DataManager
		DataManager.getInstance().shutdown();

		// SendController
		SendController.getInstance().terminate();

		// 変数を破棄
		listener = null;

		// The caches are cleared here, where init and resetAll call reset.
		DistanceState.getInstance().clear();
		SpeedState.getInstance().clear();
		SpecCache.getInstance().clear();
		TurnState.getInstance().clear();
		TimeState.getInstance().clear();
		GuidanceState.getInstance().clear();
		GuidePointCache.getInstance().clear();
		TargetPointCache.getInstance().clear();
		TimeLineCache.getInstance().clear();
		JunctionCache.getInstance().clear();
		LaneState.getInstance().clear();
		RouteRestrictCache.getInstance().clear();
		RouteSpeedCameraCache.getInstance().clear();
		RouteTrafficCache.getInstance().clear();
		EventNotifyCache.getInstance().clear();
		NavRouteState.getInstance().clear();

		HudSessionStore.getInstance().release();

		AppInfo.getInstance().release();

		HudPacketQueue.getInstance().reset();

		CommandParser.getInstance().release();

		StreamReceiver.getInstance().clear();
		CommandDispatcher.getInstance().release();

		DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "appkilled: end");

		DebugLogger.getInstance().stop();

		// With the context null, isAppForeground returns true and isCalling returns false until a
		// context is set again.
		appContext = null;

		// The result reflects only whether the USB reader thread survived; the earlier steps
		// return nothing that is checked.
		if (UsbController.getInstance().isReaderRunning()) {
			DebugLogger.getInstance().log(Log.ERROR, "None", "HUDCtrl", "USB read thread is alive");
			return false;
		}
		else {
			DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "USB read thread is dead");
			return true;
		}
	}

	/**
	 * 通信ポーリングの停止に伴う接続リトライを実行します。
	 */
	@Override
	public void onPollingError() {

		DebugLogger.getInstance().log(Log.ERROR, "None", "HUDCtrl", "onPollingError: ");

		// The retry keeps the USB link open: it tears down the protocol, data and send layers,
		// notifies the listener, then restarts PSAP authentication as onOpen does.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				synchronized (connectionState) {
					connectionState = STATE_CONNECTING;
				}

				HudProtocol.getInstance().close();

				DataManager.getInstance().stop();

				SendController.getInstance().stop();

				// The error count is reset so that the new attempt starts counting from zero.
				UsbController.getInstance().resetErrorCount();

				if (listener != null) {
					// The listener is told to stop while the state is CONNECTING, before it moves
					// on to PSAP_AUTH.
					listener.onStopCommunicate();
				}

				// 次のPSAP接続
				synchronized (connectionState) {
					connectionState = STATE_PSAP_AUTH;
				}

				UsbController.getInstance().onIdle();

				// Session and packet queue are reset before the protocol opens, so nothing from
				// the failed session is reused.
				HudSessionStore.getInstance().reset();
				HudPacketQueue.getInstance().reset();

				// This object is passed as the HudEventListener, so auth results arrive at the
				// callbacks below.
				HudProtocol.getInstance().open(HudController.this);
				HudProtocol.getInstance().start();

				DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "openAccessory: start psap autherication");
			}
		});
	}

	/**
	 * 一時停止要求を受け取った時の処理を行います。
	 */
	@Override
	public void onFinishRequest() {

		DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "onReceiveCommunicationFinishRequest: ");

		// The finish frame is sent at once on the calling thread; the teardown is posted to run
		// afterwards.
		sendFinishCommand();

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				synchronized (connectionState) {
					// CONNECTING, unlike FAILED, lets a later attach or resume reopen the link; no
					// reopen is started here.
					connectionState = STATE_CONNECTING;
				}

				UsbController.getInstance().stop();

				HudProtocol.getInstance().close();

				DataManager.getInstance().stop();

				SendController.getInstance().stop();

				if (listener != null) {
					listener.onStopCommunicate();
				}

				DebugLogger.getInstance().writeMessage("Stop communication by Finish Req");
			}
		});
	}

	/**
	 * PSAP認証成功時の処理を行います。
	 */
	@Override
	public void onPsapAuthSuccess() {
		// Only logged; the state stays PSAP_AUTH until protocol auth succeeds.
		DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "onSuccessPSAPAuthentication: ");
	}

	/**
	 * HUDプロトコル認証成功時の処理を行います。
	 */
	@Override
	public void onHudProtocolAuthSuccess() {

		DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "onSuccessHUDProtocolAuthentication: ");

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				synchronized (connectionState) {
					// From here isCommunicating returns true.
					connectionState = STATE_PROTOCOL_AUTH;
				}

				foregroundState = computeForegroundState();

				// Data and send layers restart before the listener is told, so the listener's
				// first calls find them running.
				DataManager.getInstance().restart();

				SendController.getInstance().restart();

				if (listener != null) {
					listener.onStartCommunicate();
				}

				DebugLogger.getInstance().writeMessage("Success HUD Protocol Auth !");
			}
		});
	}

	/**
	 * HUD初期化認証成功時の処理を行います。
	 */
	@Override
	public synchronized void onHudInitialAuthSuccess() {

		// The method lock covers only posting; the state change itself runs later on the main
		// looper.
		DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "onSuccessHUDInitialAuthentication: ");

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				synchronized (connectionState) {
					// Only the state changes; no layer is restarted.
					connectionState = STATE_INITIAL_AUTH;
				}

				DebugLogger.getInstance().writeMessage("Success HUD Initial Auth !");
			}
		});
	}

	/**
	 * PSAP認証失敗時の処理を行います。
	 */
	@Override
	public void onPsapAuthFail() {

		DebugLogger.getInstance().log(Log.ERROR, "None", "HUDCtrl", "onFailPSAPAuthentication: ");

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				// FAILED makes setupConnection, stopCommunication and resumeCommunication do nothing
				// until shutdown returns the state to IDLE.
				synchronized (connectionState) {
					connectionState = STATE_FAILED;
				}

				// The stop frame is sent after the state change, then USB and the protocol are
				// torn down.
				sendStopCommand();

				UsbController.getInstance().stop();

				HudProtocol.getInstance().close();

				if (listener != null) {
					listener.onStopCommunicate();
				}

				DebugLogger.getInstance().writeMessage("Fail Pioneer Auth..");
			}
		});
	}

	/**
	 * HUDプロトコル認証失敗時の処理を行います。
	 */
	@Override
	public void onHudProtocolAuthFail() {

		DebugLogger.getInstance().log(Log.ERROR, "None", "HUDCtrl", "onFailHUDProtocolAuthentication: ");

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				synchronized (connectionState) {
					// Moves to FAILED and then stops every layer in turn.
					connectionState = STATE_FAILED;
				}

				sendStopCommand();

				// 接続失敗時の処理
				UsbController.getInstance().stop();

				HudProtocol.getInstance().close();

				DataManager.getInstance().stop();

				SendController.getInstance().stop();

				if (listener != null) {
					listener.onStopCommunicate();
				}

				DebugLogger.getInstance().writeMessage("Fail HUD Protocol Auth..");
			}
		});
	}

	/**
	 * HUD初期化認証失敗時の処理を行います。
	 */
	@Override
	public void onHudInitialAuthFail() {

		DebugLogger.getInstance().log(Log.ERROR, "None", "HUDCtrl", "onFailHUDInitialAuthentication: ");

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				synchronized (connectionState) {
					// Moves to FAILED, then the same teardown as a protocol auth failure.
					connectionState = STATE_FAILED;
				}

				// 接続失敗時の処理
				sendStopCommand();

				UsbController.getInstance().stop();

				HudProtocol.getInstance().close();

				DataManager.getInstance().stop();

				SendController.getInstance().stop();

				if (listener != null) {
					listener.onStopCommunicate();
				}

				DebugLogger.getInstance().writeMessage("Fail HUD Initial Auth..");
			}
		});
	}

	/**
	 * USB接続時の処理を行います。
	 */
	@Override
	public void onOpen() {

		// Posted, so the log line at the end is written before PSAP authentication actually
		// starts.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				synchronized (connectionState) {
					// PSAP_AUTH is set before the session and queue are reset and the protocol
					// starts.
					connectionState = STATE_PSAP_AUTH;
				}

				HudSessionStore.getInstance().reset();
				HudPacketQueue.getInstance().reset();

				HudProtocol.getInstance().open(HudController.this);
				HudProtocol.getInstance().start();
			}
		});

		DebugLogger.getInstance().log(Log.DEBUG, "None", "HUDCtrl", "openAccessory: start psap autherication");
	}

	/**
	 * USB切断時の処理を行います。
	 */
	@Override
	public void onClose() {

		DebugLogger.getInstance().log(Log.WARN, "None", "HUDCtrl", "onDisUsbConnection: ");

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				// The state goes back to CONNECTING, so a later attach or resume can reopen the
				// link.
				resetAfterDisconnect();

				if (listener != null) {
					listener.onStopCommunicate();
				}
			}
		});
	}

	/**
	 * USB読み込み失敗時の処理を行います。
	 */
	@Override
	public void onError() {

		DebugLogger.getInstance().log(Log.WARN, "None", "HUDCtrl", "onUsbReadFailure: ");

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				// The same reset as after a disconnect; the state returns to CONNECTING.
				resetAfterReadFailure();

				if (listener != null) {
					listener.onStopCommunicate();
				}
			}
		});
	}

	/**
	 * Stop Command(一時停止要求)を送信します。
	 */
	private void sendStopCommand() {
		// interruptReader comes before sendRequest in both command senders.
		UsbController.getInstance().interruptReader();

		// The frame is a fixed 27-byte array sent whole; the finish frame differs from it in two
		// bytes.
		byte[] stopCmd = new byte[] { (byte) 0x9F, 2, (byte) 0xB0, 0x40, (byte) 0xF0, 0, 0, 0, 0x04, 0, 0, 0,
				0, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0x9F, 3 };
		UsbController.getInstance().sendRequest(stopCmd, stopCmd.length);
	}

	/**
	 * Finish Command(強制停止要求)を送信します。
	 */
	private void sendFinishCommand() {
		// As in sendStopCommand, the reader is interrupted before the frame is sent.
		UsbController.getInstance().interruptReader();

		byte[] finishCmd = new byte[] { (byte) 0x9F, 2, (byte) 0xB0, 0x40, (byte) 0xF1, 0, 0, 0, 0x04, 0, 0, 0,
				0, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0, 0, 1, (byte) 0x9F, 3 };
		UsbController.getInstance().sendRequest(finishCmd, finishCmd.length);
	}

	/**
	 * 切断後のリセットをします。
	 */
	private void resetAfterDisconnect() {

		synchronized (connectionState) {
			connectionState = STATE_CONNECTING;
		}

		HudProtocol.getInstance().close();

		DataManager.getInstance().stop();

		SendController.getInstance().stop();
	}

	/**
	 * リーダーエラー後のリセットをします。
	 */
	private void resetAfterReadFailure() {

		synchronized (connectionState) {
			connectionState = STATE_CONNECTING;
		}

		HudProtocol.getInstance().close();

		DataManager.getInstance().stop();

		SendController.getInstance().stop();
	}

	/**
	 * フォアグランド状態を算出して返します。
	 */
	private int computeForegroundState() {

		// Both are queried every time; being in front wins over a call, so an app in front during
		// a call gives ACTIVITY_FOREGROUND.
		boolean isForeground = isAppForeground();
		boolean isCalling = isCalling();

		if (isForeground) {
			return ACTIVITY_FOREGROUND;
		}
		else if (isCalling) {
			return ACTIVITY_CALLING;
		}
		else {
			return ACTIVITY_BACKGROUND;
		}
	}

	/**
	 * アプリ画面が表面に出ているか判定します。
	 *
	 * @return true:フォアグランド、false:バックグランド
	 */
	private boolean isAppForeground() {
		
		// 即時返却
		if (appContext == null) {
			// Missing context, package or identity all count as in front, so stop logic never
			// fires on incomplete information.
			return true;
		}

		String packageName = AppInfo.getInstance().getPackageName();

		// packageが無い
		if (packageName == null) {
			return true;
		}
		
		//packageが取得できない場合
		if(packageName.equals(UNKNOWN)){
			return true;
		}

		// 画面がフォアグランドか判定
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

		// The app's own process says whether it is in front.
		int importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE;
		// Processes are matched on their name equal to the package name; the last match wins, and
		// no match leaves IMPORTANCE_GONE, which means background.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (packageName.equals(process.processName)) {
					importance = process.importance;
				}
			}
		}

		// Only exactly IMPORTANCE_FOREGROUND counts; any other importance is treated as
		// background.
		if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 通話中であるかを判定します。
	 *
	 * @return true:通話中、false:通話中では無い
	 */
	private boolean isCalling() {
		// Without a context the app is treated as not in a call.
		if (appContext == null) {
			return false;
		}
		int mode = ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).getMode();
		// MODE_IN_COMMUNICATION counts too, so VoIP calls also give ACTIVITY_CALLING.
		return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
	}

	/**
	 * スクリーンOFF→ONへ切替が行われたことを判定します。
	 * @param old 変更前の状態
	 * @param now 変更後の状態
	 * @return true:発生している、falase:発生していない
	 */
	private boolean isScreenTurnedOn(boolean old, boolean now) {

		// True only for false to true.
		if (!old && now) return true;

		return false;
	}

	/**
	 * スクリーンON→OFFへ切替が行われたことを判定します。
	 * @param old 変更前の状態
	 * @param now 変更後の状態
	 * @return true:発生している、falase:発生していない
	 */
	private boolean isScreenTurnedOff(boolean old, boolean now) {

		// True only for true to false.
		if (old && !now) return true;

		return false;
	}

	/**
	 * 通信を停止します。<br>
	 */
	private void stopCommunication() {

		// Posted, so the state check happens on the main looper at the time the task runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				synchronized (connectionState) {
					// Only the three auth states move to CONNECTING and go on to tear down; IDLE,
					// CONNECTING and FAILED return without sending anything.
					switch (connectionState) {
						case STATE_PSAP_AUTH:
						case STATE_PROTOCOL_AUTH:
						case STATE_INITIAL_AUTH:
							connectionState = STATE_CONNECTING;
							break;
						default:
							return;
					}
				}

				// The stop frame is sent before USB stops, while the link can still carry it.
				sendStopCommand();

				UsbController.getInstance().stop();

				HudProtocol.getInstance().close();

				DataManager.getInstance().stop();

				SendController.getInstance().stop();

				if (listener != null) {
					listener.onStopCommunicate();
				}
			}
		});
	}

	/**
	 * 通信再開要求を通知します。<br>
	 */
	private void resumeCommunication() {

		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {

				synchronized (connectionState) {
					// CONNECTING asks USB to retry opening the session; the auth states return,
					// and IDLE and FAILED match no case and do nothing.
					switch (connectionState) {
						case STATE_CONNECTING:
							UsbController.getInstance().retryOpenSession();
							break;
						case STATE_PSAP_AUTH:
						case STATE_PROTOCOL_AUTH:
						case STATE_INITIAL_AUTH:
							return;
					}
				}
			}
		});
	}

	/** スクリーンレシーバ(On or Off) */
	BroadcastReceiver screenReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Each broadcast only reads screenOn and does not set it, so screenOn reflects what
			// the host last passed to onScreenStateChanged.
			String action = intent.getAction();

			if (action != null) {
				// スクリーンoff → on
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					// SCREEN_ON resumes only when the flag is already on and the stored foreground
					// state is FOREGROUND.
					if (screenOn && foregroundState == ACTIVITY_FOREGROUND) {
						resumeCommunication();
					}
				}
				// スクリーンon → off
				else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					// 通信を停止する
					if (!screenOn) {
						// SCREEN_OFF stops the link only when the flag is already off, whatever
						// the foreground state.
						stopCommunication();
					}
				}
			}
		}
	};
}
