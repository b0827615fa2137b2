/*
 * Encodes a string for a command as UTF-16LE, cutting it to maxLength characters with a logged
 * warning; the public fields hold the result, so they are read only after set has run.
 */
package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import jp.selvedex.huddevelopkit.log.DebugLogger;

/**
 * A string as UTF-16LE of at most maxLength characters. A null string gives length 0 and no bytes.
 */
public class VarString {

	private final String commandName;

	protected final int maxLength;

	/** Characters (UTF-16 units). */
	public int length;

	public byte[] bytes;

	public int byteLength;

	public VarString(String commandName, int maxLength) {
		this.commandName = commandName;
		this.maxLength = maxLength;
	}

	public void set(String text) {
		if (text == null) {
			length = 0;
			bytes = null;
			byteLength = 0;
			return;
		}
		// maxLength counts UTF-16 units: with maxLength 6, "ROUTE12345" becomes "ROUTE1", 12
		// bytes.
		if (text.length() > maxLength) {
			DebugLogger.getInstance().log(Log.WARN, commandName, "CmdFactory", "string is cut to " + maxLength);
			text = text.substring(0, maxLength);
		}
		length = text.length();
		// UTF-16LE gives two bytes per unit, so byteLength here is 2 * length.
		bytes = text.getBytes(StandardCharsets.UTF_16LE);
		byteLength = bytes.length;
	}
}
