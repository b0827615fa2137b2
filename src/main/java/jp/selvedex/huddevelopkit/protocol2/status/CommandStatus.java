package jp.selvedex.huddevelopkit.protocol2.status;

/**
 * Progress of building one command into chunks.
 */
public enum CommandStatus {
    /** Nothing built yet. */
    Never_Transmit,
    /** Some chunks built; more follow. */
    Transmit_Some_Data,
    /** The last chunk is built. */
    Transmit_All_Data,
    /** The data was refused; nothing more is built. */
    Error
}
