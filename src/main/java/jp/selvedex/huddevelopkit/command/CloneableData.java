/*
 * Gives data and command classes a public clone() with no checked exception, plus duplicate() for
 * the copy that is handed on.
 */
package jp.selvedex.huddevelopkit.command;

/**
 * Base of the data and command classes that are copied before they are sent.
 */
public abstract class CloneableData implements Cloneable {

	/**
	 * Shallow copy; subclasses copy their lists themselves.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot be reached, since this class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/**
	 * Copy used when the data is handed on.
	 */
	public abstract Object duplicate();
}
