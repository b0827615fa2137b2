/*
 * Gives a string a fixed-width UTF-16LE field: VarString cuts and encodes it, then the bytes are
 * extended with zeros to the full width.
 */
package jp.selvedex.huddevelopkit.command;

import java.util.Arrays;

/**
 * A string as UTF-16LE in exactly maxLength characters, zero-padded. A null string gives length 0
 * and zero bytes.
 */
public class FixedString extends VarString {

	public FixedString(String commandName, int size) {
		super(commandName, size);
	}

	@Override
	public void set(String text) {
		super.set(text);
		// With maxLength 6 this always yields 12 bytes, while length still counts only the real
		// characters (0 for null).
		bytes = Arrays.copyOf(bytes == null ? new byte[0] : bytes, maxLength * 2);
		byteLength = bytes.length;
	}
}
