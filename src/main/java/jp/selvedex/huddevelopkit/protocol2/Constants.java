package jp.selvedex.huddevelopkit.protocol2;

public class Constants {

    /**
     * Stored as -97. Compare it only against byte values, since an int 0x9F never equals it.
     */
    public final static byte FRAME_ESCAPE = (byte)0x9F;

    public final static byte STX = 0x02;
    public final static byte ETX = 0x03;

    public final static int STX_LENGTH = 2;
    public final static int ETX_LENGTH = 3;

    public final static int PACKET_LIMIT = 900;

    //PSAP id list
    public final static byte ID_GENERAL = 0x00;
    /**
     * ID_ACK, ID_VERSION_INFO_ACK and ID_BUNDLE_ID_ACK are the only ids CommandDispatcher forwards
     * to HudProtocol.
     */
    public final static byte ID_ACK = 0x01;
    public final static byte ID_VERSION_INFO = 0x04;
    public final static byte ID_VERSION_INFO_ACK = 0x05;
    public final static byte ID_BUNDLE_ID = 0x08;
    public final static byte ID_BUNDLE_ID_ACK = 0x09;


    //MODE list
    public final static byte MODE_ZERO = 0;
    public final static byte MODE_ONE = 1;

    //Defined Category constants
    public final static byte CATEGORY_SIXTEEN = 0x10;
    public final static byte CATEGORY_SEVENTEEN = 0x11;
    public final static byte CATEGORY_EIGHTEEN = 0x12;
    public final static byte CATEGORY_NINETEEN = 0x13;
    public final static byte CATEGORY_TWENTY = 0x14;
    public final static byte CATEGORY_TWENTY_ONE = 0x15;


    //Defined Sub-Category constants
    public final static byte SUB_ZERO = 0x00;
    public final static byte SUB_SIXTEEN = 0x10;
    public final static byte SUB_SEVENTEEN = 0x11;
    public final static byte SUB_EIGHTEEN = 0x12;
    public final static byte SUB_NINETEEN = 0x13;
    public final static byte SUB_TWENTY = 0x14;
    public final static byte SUB_TWENTY_ONE = 0x15;

    //Defined Function constants
    public final static byte FLAG_ZERO = 0x00;
    public final static byte FLAG_ONE = 0x01;
    public final static byte OPTION_ZERO = 0x00;
    public final static byte OPTION_ONE = 0x01;
    public final static byte STATE_ONE = 0x01;
    public final static byte MODE_ONE_ALT = 0x01;


    public final static short VERSION = 0x0001;
    public final static short VERSION_ZERO = 0x0000;

    /**
     * StreamReceiver sends frames whose first two bytes are these to CommandParser.
     */
    public final static byte ID_HUD_COMMAND = (byte)0xB0;
    public final static byte CLASS_ID = 0x40;

}
