/*
 * Writes timestamped comma-separated log lines to files under jp/selvedex/huddevelopkit on
 * external storage and also serves as the process-wide uncaught-exception handler. open() must
 * succeed before write() does anything; write() prefixes date and time, moves to a new numbered
 * file once the current one passes 10 MiB, and flushes and rechecks free space every 50 lines. A
 * crash closes the current log and appends the stack trace to a separate exception file before
 * passing the crash to the handler that was default when the class loaded.
 */
package jp.selvedex.huddevelopkit.log;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.selvedex.huddevelopkit.protocol2.ToastUtil;

/********************************
 * Log File Writer (Text)
 * 
 * Log file practice write out.
 * 
 ******************************/
public class LogFileWriter implements Thread.UncaughtExceptionHandler {
	private String startStamp;
	private String fileName;
	private String filePath;
	/**
	 * Starts at 0 and grows by one per rotation; it is part of every file name.
	 */
	private int fileIndex;
	private BufferedWriter writer;
	/**
	 * Lines written since the last flush; reaching 50 triggers the flush and the space check.
	 */
	private int lineCount;
	

	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd"); 	
	final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS"); 	
	Calendar calendar;
	
	/** Init **/
	public LogFileWriter() {
		Date date = new Date();
		// kk is the hour from 1 to 24, so the stamp holds month, day, hour and minute, and the
		// first name ends in _0.csv.
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd_kkmm");
		startStamp = sdf.format(date);
		fileName = "apiLog_" + startStamp + "_" + fileIndex + ".csv"; 
	}
	
	/**
	 * Returns 0 when opened, -1 storage unmounted, -2 200 MB or less free, -3 file cannot be
	 * created, -4 UTF-8 unavailable, -5 header write failed. The file is truncated, so a new
	 * writer made within the same minute overwrites the earlier file.
	 */
	public synchronized int open() {
		final String state = Environment.getExternalStorageState();

		if(!state.equals(Environment.MEDIA_MOUNTED)) { // Sdcard mounted
			return -1;
		}

		if(!hasEnoughSpace(Environment.getExternalStorageDirectory())) {
			return -2;
		}
		
		//保存先フォルダの指定
		filePath = Environment.getExternalStorageDirectory().getPath() + "/jp/selvedex/huddevelopkit/" + fileName;
		
		File file = new File(filePath);
		file.getParentFile().mkdirs();
		
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		try {
			fileOutputStream = new FileOutputStream(file, false);
			outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8"); 
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -3;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if(fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return -4;
		}
		
		writer = new BufferedWriter(outputStreamWriter);
		lineCount = 0;
		try{
			writer.write("log start" + "---------------------------------------------------\n");
			writer.flush();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			if(outputStreamWriter != null) {
				try {
					outputStreamWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if(fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return -5;
		}		
	}
	
	public synchronized void close() {
		// A second call finds writer null and only restores the handler again.
		lineCount = 0;
		if(writer != null) {
			try {
				writer.close();			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		writer = null;
		restoreDefaultHandler();
	}
	
	public boolean isOpen() {
		return writer != null;
}	
	
	public String getFileName() {
		return fileName;
	}
	
	/** Write **/
	public synchronized int write(String dataString) {
		if(writer == null) {
			return -1; // File already closed.
		}
		
		// 行の組み立て
		calendar = Calendar.getInstance();
		String logString = dateFormat.format(calendar.getTime()) + "," + timeFormat.format(calendar.getTime()) + ",";
		logString += dataString;
		
		// ファイルローテート
		File file = new File(filePath);
		// Buffered lines are not yet in file.length(), so a file can pass 10 MiB (10,485,760
		// bytes) by its unflushed part before rotating.
		if(file.length() > 10*1024*1024) {
			rotate();
		}		
		if(writer == null) { // 内部でcloseされるので。
			return -1;
		}
		
		// ファイルライト
		try {
			writer.write(logString);
			writer.newLine();	
			lineCount++;
			if(lineCount < 50) { // 個数管理
				return 0;
			}
			// Reset first: the low-space warning is logged back through this method.
			lineCount = 0;
			// On low space, hasEnoughSpace() logs a warning through DebugLogger, which re-enters
			// this method on the same thread; that nested call writes one line, then the file
			// closes and -2 makes DebugLogger stop.
			if(!hasEnoughSpace(Environment.getExternalStorageDirectory())) {
				close();
				return -2;
			}
			writer.flush();
			lineCount = 0;
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			// The file stays open here, but DebugLogger stops on any negative result.
			return -2;
		}
		
	}
		
	
	private synchronized void rotate() {
		close();
		fileIndex++;
		fileName = "apiLog_" + startStamp + "_" + fileIndex + ".csv";
		// close() put the default handler back; the next file takes crashes again, as at start.
		if(open() >= 0) {
			installHandler();
		}
	}
	
	/**
	 * Free space is block size times available blocks in whole MiB, computed in long so 4096-byte
	 * blocks times 1,000,000 blocks (about 4.1e9) cannot overflow int. More than 200 is needed; if
	 * StatFs fails, size stays 0 and the check fails. The warning is dropped while DebugLogger is
	 * off or its writer closed, as during open() and rotate().
	 */
	private synchronized boolean hasEnoughSpace(File file) {
		long size = 0;
		try{
			StatFs fs = new StatFs(file.getAbsolutePath());
			size = (long)fs.getBlockSize() * (long)fs.getAvailableBlocks() / (1024*1024);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(size > 200) {
			return true;
		} 
		
		// For example 1234 formats as 1,234MB.
		DecimalFormat format_mem = new DecimalFormat("#,###MB"); 
		String cMemorySize = format_mem.format(size); 
		ToastUtil.showToast("MemorySize is too small: " + cMemorySize);
		DebugLogger.getInstance().log(Log.WARN, DebugLogger.NONE_NAME, DebugLogger.NONE_NAME, cMemorySize);		
		return false;
	}
	
	/** Default handler **/
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Lets only the first uncaught exception be written; later ones go straight to the default
	 * handler.
	 */
	private volatile boolean handlingException = false;
	
	@Override
	public synchronized void uncaughtException(Thread thread, Throwable ex) {
		try {
			if(!handlingException) {
				handlingException = true;
				writeException(thread, ex);
			}
		} finally {
			// In finally, so the platform's normal crash handling runs even if writing fails.
			defaultHandler.uncaughtException(thread, ex);
		}
	}
	
	private synchronized void writeException(Thread thread, Throwable ex) {
		// Closing the live log first pushes its buffered lines to disk; with writer left null,
		// later write() calls return -1.
		lineCount = 0;
		if(writer != null) {
			try {
				writer.close();			
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		writer = null;
		

		final String state = Environment.getExternalStorageState();
		if(!state.equals(Environment.MEDIA_MOUNTED)) { // sdcard mounted.
			return;
		}
		
		//保存先フォルダの指定
		String filePath = Environment.getExternalStorageDirectory().getPath() + "/jp/selvedex/huddevelopkit/ExceptionLogs.txt";
		File file = new File(filePath);
		file.getParentFile().mkdirs();
		
		try {
			FileOutputStream fileOutputStream;
			// The exception file grows by appending until it exceeds 100 MiB, after which the next
			// crash starts it afresh.
			if(file.length() > 100*1024*1024) {
				fileOutputStream = new FileOutputStream(file, false);
			} else {
				fileOutputStream = new FileOutputStream(file, true);
			}
			
			final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8"); 
			final BufferedWriter bufferWriter = new BufferedWriter(outputStreamWriter);
		
			Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
			String formattedTimeStamp = new SimpleDateFormat("MM/dd HH:mm:ss.SSS").format(timeStamp);
			
			bufferWriter.write("==Raise uncaught exception at " + formattedTimeStamp + "==========\n");
			bufferWriter.write("==SDK Version is 51.000007==========\n");
			bufferWriter.write("==Thread name is [ " + thread.getName() + " ]==========\n");

			ex.printStackTrace(new PrintWriter(bufferWriter));
			bufferWriter.close();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		

	}
	
	public void restoreDefaultHandler() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}
	
	/**
	 * Replaces the JVM-wide default handler with this writer; DebugLogger does so after a
	 * successful open, and close() undoes it.
	 */
	public void installHandler(){
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
}
