/*
 * Forwards log messages to a separate log service through Android service binding. bind() asks for
 * the connection; once it forms, the connection callback registers a status callback and copies
 * the service's minimum level and tag list, which that callback refreshes later. Each of verbose()
 * to error() sends only while connected and when the level passes isLoggable() and the tag passes
 * isTagEnabled(); otherwise the message is dropped. unbind() releases the binding when bind()
 * succeeded.
 */
package jp.selvedex.huddevelopkit.log;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.selvedex.logservice.ILogService;
import jp.selvedex.logservice.ILogServiceCallback;

public class LogServiceAdapter {

	/**
	 * ログサービスをバインドする
	 * @param context コンテキスト
	 */
	public void bind(Context context){
		
		Intent intent = new Intent(ILogService.class.getName());
		// Services are bound by explicit intents only: the service's package is its interface's.
		intent.setPackage(ILogService.class.getPackage().getName());
		
		//サービスのバインド。
		boolean res;

		// Flag 0 omits BIND_AUTO_CREATE, so the connection forms only once the service is running;
		// bound records just that the request was accepted.
		res = context.bindService(intent, serviceConnection, 0);
		bound = res;

		if(res)
		{
			Log.d("LogServiceAdapter", "-------- logService setup OK -----------");
		}
		else
		{
			Log.d("LogServiceAdapter", "-------- logService setup NG -----------");
		}
	}
	/**
	 * アンバインド
	 * @param context コンテキスト
	 */
	public void unbind(Context context){
		// Unbinds whenever bind() succeeded, connected or not.
		if(bound){
			bound = false;
			Log.d("LogServiceAdapter", "-------- logService unbind -----------");
			context.unbindService(serviceConnection);
		}
	}
	
	/**
	 * VERBOSE until the service reports its level, so every in-range level passes before then.
	 */
	private int logLevel = Log.VERBOSE;	//ログレベル。
	/**
	 * Empty means no filtering; it is replaced wholesale by the service's list.
	 */
	private ArrayList<String> tagFilter = new ArrayList<String>();	//タグフィルタ。
	private ILogService service = null;	//ログサービス。
	private boolean bound = false;	//whether bindService succeeded.
	
	/** サービスコネクション定義。 **/
	private ServiceConnection serviceConnection = new ServiceConnection(){
		/**
		 * サービス接続時に実行。
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("LogServiceAdapter", "-------- logService onServiceConnected -----------");
			// Level and tags are read once here; afterwards only the callbacks refresh them.
			LogServiceAdapter.this.service = ILogService.Stub.asInterface(service);
			
			try{
				//コールバック登録。
				LogServiceAdapter.this.service.registerCallback(callback);
				
				//ログレベルを取得。
				logLevel = LogServiceAdapter.this.service.getLogLevel();
				
				//タグを取得。
				List<String> tags = LogServiceAdapter.this.service.getTags();
				// Only an ArrayList result replaces the filter; any other List type keeps the
				// previous one.
				if(tags instanceof ArrayList){
					tagFilter = (ArrayList<String>) tags;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * サービス切断時に実行。
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			try{
				Log.d("LogServiceAdapter", "-------- logService onServiceDisconnected -----------");
				// The connection is already lost, so this call may throw; finally still clears
				// service, which turns every log method into a no-op until the next connection.
				service.unregisterCallback(callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally{
				LogServiceAdapter.this.service = null;
			}
		}
	};
	
	/**
	 * コールバック定義。
	 */
	private ILogServiceCallback callback = new ILogServiceCallback.Stub() {
		// onStart refreshes the level and onStop the tag list; both run on a binder thread and
		// read the service field.
		@Override
		public void onStart() throws RemoteException {
			//ログレベルを取得。
			logLevel = service.getLogLevel();
		}
		
		@Override
		public void onStop() throws RemoteException {
			//タグを取得。
			List<String> tags = service.getTags();
			if(tags instanceof ArrayList){
				tagFilter = (ArrayList<String>) tags;
			}
		}
		
		@Override
		public void onFlush() throws RemoteException {
		}
		
		@Override
		public void onError() throws RemoteException {
		}
	};
	
	/**
	 * ログレベルの有効化判定。
	 * @param msgLevel 
	 * @return true:有効化, false:無効化 
	 */
	public boolean isLoggable(int msgLevel){
		// Both must hold: msgLevel within VERBOSE..ERROR and at least logLevel. With logLevel
		// WARN, INFO is refused and ERROR passes; a service level above ERROR refuses everything.
		boolean isLoggable = false;
		
		//ログレベルのチェック VERBOSE 〜 ERROR
    	if( (Log.VERBOSE <= msgLevel) && (msgLevel <= Log.ERROR)){
    		//ログプリント可真判定。
    		if(logLevel <= msgLevel){ 
    			isLoggable = true;
    		}
    	}
		
		return isLoggable;		
	}
	
	/**
	 * タグの有効無効化判定。
	 * @param tag 指定タグ。
	 * @return true:有効化, false:無効化
	 */
	public boolean isTagEnabled(String tag){
		// tag must not be null, since isEmpty() is called on it; an empty tag is refused,
		// otherwise it passes when the filter is empty or lists it exactly.
		boolean enabled = false;
		
		//タグのチェック　指定タグが空ではないこと。
    	if(! tag.isEmpty()){
    		//タグフィルタチェック
    		if(tagFilter.isEmpty()){
    			//フィルターなし。
    			enabled = true;
    			
    		} else if(tagFilter.contains(tag)){
    			//フィルターあり。
    			enabled = true;    			
    		}
    	}
		
		return enabled;
	}
	
	/**
	 * ログサービス接続判定。
	 * @return true:接続可能, false:接続不可。
	 */
	public boolean isConnected(){
		boolean connected = false;
		
		if(service != null){
			connected = true;
		}		
		
		return connected;
	}
	
	/**
	 * verbose出力
	 * @param tag
	 * @param msg
	 */
	public void verbose(String tag, String msg){
		// A RemoteException is printed and swallowed, so callers never see a failed send; the four
		// methods below do the same.
		if(service != null){
			try {
				if(isLoggable(Log.VERBOSE) && isTagEnabled(tag)){
					service.logVerbose(tag, msg);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * debug出力
	 * @param tag
	 * @param msg
	 */
	public void debug(String tag, String msg){
		if(service != null){
			try {
				if(isLoggable(Log.DEBUG) && isTagEnabled(tag)){
					service.logDebug(tag, msg);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * info出力
	 * @param tag
	 * @param msg
	 */
	public void info(String tag, String msg){
		if(service != null){
			try {
				if(isLoggable(Log.INFO) && isTagEnabled(tag)){
					service.logInfo(tag, msg);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * warn出力
	 * @param tag
	 * @param msg
	 */
	public void warn(String tag, String msg){
		if(service != null){
			try {
				if(isLoggable(Log.WARN) && isTagEnabled(tag)){
					service.logWarning(tag, msg);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * error出力
	 * @param tag
	 * @param msg
	 */
	public void error(String tag, String msg){
		if(service != null){
			try {
				if(isLoggable(Log.ERROR) && isTagEnabled(tag)){
					service.logError(tag, msg);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
	}
}
