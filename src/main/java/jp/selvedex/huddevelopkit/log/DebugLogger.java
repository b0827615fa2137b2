/*
 * Singleton gate for debug logging: start() reads a key=value file named HudDevelopKit at the root
 * of mounted external storage, and only if that file opens does it create a LogFileWriter, install
 * it as the crash handler and turn logging on. log() and logRaw() drop messages unless debug mode
 * is on, the level reaches the minimum and the writer is open, then build one comma-separated line
 * for the writer and, when the config set logcat=1, for Android's log. A failed write calls
 * stop(), so later calls are dropped until start() succeeds again.
 */
package jp.selvedex.huddevelopkit.log;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import jp.selvedex.huddevelopkit.protocol2.ToastUtil;

/******************************
 * Debug Logger
 * 
 * Log control and write out
 * to external storage.
 * 
 *****************************/
public class DebugLogger {

	//
	// Public constant
	//
	private static DebugLogger instance = new DebugLogger();
	public static synchronized DebugLogger getInstance(){
		return instance;
	}
	
	public static final String CAR_CONDITION = "CarCondition";
	public static final String CURRENT_STATE = "CurrentState";
	
	public static final String AROUND_POI = "AroundPOI";
	public static final String GUIDE_POINT = "GuidePoint";
	public static final String TARGET_POINT = "TargetPoint";
	public static final String TIME_LINE = "TimeLine";
	public static final String JUNCTION = "Junction";
	public static final String FINE_AR = "FineAR";
	public static final String COARSE_AR = "CoarseAR";
	public static final String AROUND_SPEED_CAMERA = "AroundSpeedCamera";
	public static final String ROUTE_SPEED_CAMERA = "RouteSpeedCamera";
	public static final String ROUTE_RESTRICT = "RouteRestrict";
	public static final String ROUTE_TRAFFIC = "RouteTraffic";
	public static final String ALERT = "Alert";
	public static final String EVENT_NOTIFY = "EventNotify";
	public static final String NONE_NAME = "None";
	public static final String DATA_MNG = "DataMng";
	public static final String CMD_FACTORY = "CmdFactory";
	public static final String CMD_PARSER = "CmdParser";
	public static final String SEND_CMD_CTRL = "SendCmdCtrl";
	
	/*** About Spec ***/
	public static final String SPEC = "Spec";
	public static final String NONE_VALUE = "None";
	
	
	/*** Raw Log Message ***/
	public static final String SEND_BUFFER = "SendBuffer";
	public static final String READ_BUFFER = "ReadBuffer";
	public static final String USB_CTRL = "UsbCtrl";
	public static final String HUD_CTRL = "HUDCtrl";
	public static final String AUTH = "Auth";
	
	
	public static final String LEVEL_KEY = "level";
	public static final String LOGCAT_KEY = "logcat";
	
	
	//
	// Member variable
	//
	
	/*** Converter ***/
	private static final HashMap<Integer, String> LEVEL_PREFIXES = new HashMap<Integer, String>(){{
		// Maps each Android log level to the prefix that opens a line; a level outside
		// VERBOSE..ERROR gets an empty prefix in log().
		put(Log.VERBOSE, "[V]"); put(Log.DEBUG, "[D]"); put(Log.INFO, "[I]");
		put(Log.WARN, "[W]"); put(Log.ERROR, "[E]"); }};
		
	/**
	 * Created by startDebugMode() and set back to null by stop() or a failed open; while it is
	 * null nothing is logged.
	 */
	private LogFileWriter writer = null;
	private boolean enabled = false;
	private boolean logcatEnabled = false;
	/**
	 * Messages below this are dropped; reset() returns it to DEBUG and the config key level may
	 * move it within VERBOSE..ERROR.
	 */
	private int minLevel = Log.DEBUG;
	
	private DebugLogger() {}
	
	public synchronized void start() {
		// Runs only when no writer exists, so a second start() while logging does nothing; without
		// a readable config file debug mode stays off.
		if(writer == null) {
			if(enableFromConfig()) {
				startDebugMode();
			}else {
				reset();
			}
		}
	}
	
	public synchronized void stop() {
		// Clearing the flags first makes isLoggable() false before the writer goes; close() also
		// puts back the default crash handler.
		reset();
		if(writer != null) {
			writer.close();
			writer = null;
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public synchronized boolean isLoggable(int level, String tag) {
		boolean res = true;
		res &= enabled;
		// The tag is not consulted; only the flag, the level and an open writer decide.
		res &= level >= minLevel;
		if(writer != null) {
			res &= writer.isOpen();
		} else {
			res = false;
		}
		return res;
	}
	
	public synchronized void log(int level, String api, String tag, String dataString) {
		if(!isLoggable(level, tag)) {
			return;
		}
		
		api = (api == null)? "": api;
		tag = (tag == null)? "": tag;
		
		String lv = "";
		if(LEVEL_PREFIXES.containsKey(level)) {
			lv = LEVEL_PREFIXES.get(level);
		}				
		// Fields are prefix, tag, api, an empty field, then the data: WARN with tag Auth, api X
		// and data d gives [W],Auth,X,,d, and the writer puts date and time in front.
		String logString = lv + "," + tag + "," + api + "," + "," + dataString;
		if(writer != null && writer.isOpen()) {
			int res = writer.write(logString);
			// A negative result means the writer closed itself (low space, failed rotation or I/O
			// error), so logging shuts down and this line skips logcat.
			if(res < 0) {
				stop();
				return;
			}
		}
		
		// The api string, not the tag, is the logcat tag; levels outside VERBOSE..ERROR reach the
		// file only.
		if(logcatEnabled) {
			switch (level){
			    case Log.VERBOSE:
			        Log.v(api, logString);
			        break;
			    case Log.DEBUG:
			        Log.d(api, logString);
			        break;
			    case Log.INFO:
			        Log.i(api, logString);
			        break;
			    case Log.WARN:
			        Log.w(api, logString);
			        break;
			    case Log.ERROR:
			        Log.e(api, logString);
			        break;
			    default:
			        break;
			}
		}
	}
	
	/**
	 * Logs count bytes in hex after the direction, e.g. "W,9F 02 ...".
	 */
	public synchronized void logRaw(int level, String api, String tag, String readOrWrite, byte[] bytes, int count) {
		// count must not exceed bytes.length. Each byte becomes two uppercase hex digits and a
		// space, the last space is trimmed, and count 0 gives just the direction and a comma;
		// log() then checks the level again.
		if(!isLoggable(level, tag)) {
			return;
		}
		StringBuilder hex = new StringBuilder(readOrWrite).append(",");
		for(int i = 0; i < count; i++) {
			hex.append(String.format("%02X ", bytes[i]));
		}
		log(level, api, tag, hex.toString().trim());
	}
	
	public void writeMessage(String message) {
		if(enabled)
		{
			ToastUtil.showToast(message);
		}
	}
	
	private void startDebugMode() {
		writer = new LogFileWriter();
		// Only a 0 or positive result installs the crash handler and enables logging; a failed
		// open leaves debug mode off.
		int res = writer.open();
		if(res >= 0) {
			writer.installHandler();
			enabled = true;
			writeMessage("## Start Debug Mode ##");
		} else {
			writer = null;
			enabled = false;
		}
	}
	
	private void reset() {
		enabled = false;
		logcatEnabled = false;
		minLevel = Log.DEBUG;
	}
	
	//
	// Config file system
	//
	private boolean enableFromConfig() {
		// Defaults first so values from an earlier run do not carry over; a false result restores
		// them again.
		reset();
		boolean res = readConfigFile(CONFIG_FILE_NAME);
		if(!res) {
			reset();
		}
		return res;
	}
	
	private static final String CONFIG_FILE_NAME = "HudDevelopKit";
	/**
	 * Returns true once the file opens, whatever its lines hold, and false when storage is
	 * unmounted or the file is missing; lines apply in order, so a later level line wins.
	 */
	private boolean readConfigFile(String filename) {
		final String state = Environment.getExternalStorageState();
		if(!state.equals(Environment.MEDIA_MOUNTED)) { // Sdcard mounted
			return false;
		}
		
		boolean res = false;
		final File directory = Environment.getExternalStorageDirectory();
		final String filepath = directory.getAbsolutePath() + "/" + filename;
		
		BufferedReader br = null;
		try{
			br = new BufferedReader(new FileReader(filepath));
			res = true;
			while(br.ready()) {
				String line = br.readLine();
				applyConfigLine(line);
			}
		} catch(FileNotFoundException e) {
			// No config file: debug mode stays off.
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	
	/**
	 * logcat=1 turns on the logcat copy and level=N with N from VERBOSE to ERROR sets the minimum,
	 * so level=4 keeps INFO and up while level=7 is ignored; level= 4 fails Integer.valueOf and is
	 * skipped, as are unknown keys.
	 */
	private void applyConfigLine(String line) {
		final String[] keyValue = splitConfigLine(line);
		if(keyValue == null) {
			return;
		}
		
		String key = keyValue[0];
		Integer value;
		try{
			value = Integer.valueOf(keyValue[1]);
		}catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}
		if(key.equals(LOGCAT_KEY) && value.intValue() == 1) {
			logcatEnabled = true;
		} else if(key.equals(LEVEL_KEY) && (value.intValue() >= Log.VERBOSE) && (value.intValue() <= Log.ERROR)) {
			minLevel = value;
		}
	}
	
	/**
	 * Lines without exactly one = are rejected: a=b=c splits into three parts and level= into one,
	 * since split drops trailing empty strings.
	 */
	private String[] splitConfigLine(String line) {
		if(line == null) {
			return null;
		}
		// "key=value"
		String[] keyValue = line.split("=");
		if(keyValue == null || keyValue.length != 2) {
			return null;
		}
		return keyValue;
	}
	
	/**
	 * Maps a numeric command id to one of the name constants for log output; any unlisted id, such
	 * as 1026, gives Unknown.
	 */
	public static String getCommandName(int cmdId){
		String name = "Unknown";
		switch(cmdId){
		case 512:
			name = CAR_CONDITION;
			break;
		case 768:
			name = CURRENT_STATE;
			break;
		case 1024:
			name = GUIDE_POINT;
			break;
		case 1025:
			name = TARGET_POINT;
			break;
		case 1027:
			name = AROUND_POI;
			break;
		case 1028:
			name = TIME_LINE;
			break;
		case 1029:
			name = JUNCTION;
			break;
		case 1153:
			name = FINE_AR;
			break;
		case 1154:
			name = COARSE_AR;
			break;
		case 1032:
			name = AROUND_SPEED_CAMERA;
			break;
		case 1033:
			name = ROUTE_SPEED_CAMERA;
			break;
		case 1034:
			name = ROUTE_RESTRICT;
			break;
		case 1035:
			name = ROUTE_TRAFFIC;
			break;
		case 1036:
			name = ALERT;
			break;
		case 1037:
			name = EVENT_NOTIFY;
			break;
		}
		return name;
	}
}
