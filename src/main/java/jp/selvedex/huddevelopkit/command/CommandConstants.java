/*
 * One shared RouteTypes.Range built from 0xFF, the largest value an unsigned byte holds.
 */
package jp.selvedex.huddevelopkit.command;

/**
 * Valid values of the target point's image fields (one byte each).
 */
public class CommandConstants {

	public static final RouteTypes.Range ImageType = new RouteTypes.Range(0xFF);
}
