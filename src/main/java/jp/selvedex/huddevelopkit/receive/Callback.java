package jp.selvedex.huddevelopkit.receive;

/**
 * Callback class for connection.
 */
public interface Callback {

    /**
     * The method which is invoked after connection establishment is completed.
     */
    public void onOpen();

    /**
     * The method which is invoked after disconnection is completed.
     */
    public void onClose();

    /**
     * The method invoked when an error occurs.
     */
    public void onError();

}
