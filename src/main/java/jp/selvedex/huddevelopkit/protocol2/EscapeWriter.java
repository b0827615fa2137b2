/*
 * Writes bytes, chars, ints and arrays into a ByteBuffer with frame escaping, where every 0x9F
 * byte is written twice, and XOR-folds the unescaped bytes into a running checksum. The checksum
 * travels in a one-element array cs: each method reads cs[0], folds in its bytes and writes it
 * back. A caller can chain several calls on one array and end with the XOR of every byte written.
 * Multi-byte values go out low byte first, and the destination needs room for up to twice the
 * source bytes.
 */
package jp.selvedex.huddevelopkit.protocol2;

import static jp.selvedex.huddevelopkit.protocol2.Constants.FRAME_ESCAPE;

import java.nio.ByteBuffer;

public class EscapeWriter {
    /**
     * Reused by every call to hold the bytes of a char or int being split; its contents carry
     * nothing from one call to the next.
     */
    private final byte[] scratch = new byte[4];
    /**
     * As a char this is two 0x9F bytes, so one putChar writes the doubled escape whatever byte
     * order the buffer uses.
     */
    private static final char FRAME_ESCAPE_CHAR = 0x9F9F;
    /**
     * write one byte and calc checksum
     */
    public void writeByte(byte src, final ByteBuffer distBuff, byte[] cs){
        byte checkSum = cs[0];


        // The checksum takes the original byte, not the escaped pair, so escaping never changes
        // it.
        checkSum ^= src;
        if(src == FRAME_ESCAPE){
            distBuff.putChar(FRAME_ESCAPE_CHAR);
        } else {
            distBuff.put(src);
        }
        cs[0] = checkSum;
    }

    /**
     * write one char and calc checksum
     */
    public void writeChar(char src, final ByteBuffer distBuff, byte[] cs){
        byte checkSum = cs[0];


        // Low byte first: 'A' (0x0041) gives scratch 0x41 then 0x00.
        scratch[0] = (byte)(0xff & src);
        scratch[1] = (byte)(0xff & (src >>> 8));

        checkSum ^= scratch[0];
        checkSum ^= scratch[1];

        for(int i =0;i <= 1; ++i){
            if(scratch[i] == FRAME_ESCAPE){
                distBuff.putChar(FRAME_ESCAPE_CHAR);
            } else {
                distBuff.put(scratch[i]);
            }
        }

        cs[0] = checkSum;
    }
    /**
     * write one int and calc checksum
     */
    public void writeInt(int src, final ByteBuffer distBuff, byte[] cs){
        byte checkSum = cs[0];


        // Example: 0x12349F00 splits into 00, 9F, 34, 12 and is written as 00 9F 9F 34 12, five
        // bytes, adding 0x00^0x9F^0x34^0x12 = 0xB9 to the checksum.
        scratch[0] = (byte)(0xff & src);
        scratch[1] = (byte)(0xff & src >>> 8);
        scratch[2] = (byte)(0xff & src >>> 16);
        scratch[3] = (byte)(0xff & src >>> 24);

        checkSum ^= scratch[0];
        checkSum ^= scratch[1];
        checkSum ^= scratch[2];
        checkSum ^= scratch[3];

        for(int i =0;i <= 3; ++i){
            if(scratch[i] == FRAME_ESCAPE){
                distBuff.putChar(FRAME_ESCAPE_CHAR);
            } else {
                distBuff.put(scratch[i]);
            }
        }

        cs[0] = checkSum;
    }
    /**
     * write one byte array and calc checksum
     */
    public void writeBytes(byte[] src, final ByteBuffer distBuff, byte[] cs){
        byte checkSum = cs[0];

        int len = src.length;
        for(int i = 0; i < len; ++i){
            checkSum ^= src[i];
        }
        for(int i = 0;i < len; ++i){

            if(src[i] == FRAME_ESCAPE){
                distBuff.putChar(FRAME_ESCAPE_CHAR);
            } else {
                distBuff.put(src[i]);
            }
        }

        cs[0] = checkSum;
    }
    /**
     * write one char array and calc checksum
     */
    public void writeChars(char[] src, final ByteBuffer distBuff, byte[] cs){
        byte checkSum = cs[0];

        int len = src.length;
        for(int i =0;i < len; ++i){

            scratch[0] = (byte) (0xff & src[i]);
            scratch[1] = (byte) (0xff & src[i] >>> 8);

            checkSum ^= scratch[0];
            checkSum ^= scratch[1];
            for(int m =0;m <= 1; ++m){
                if(scratch[m] == FRAME_ESCAPE){
                    distBuff.putChar(FRAME_ESCAPE_CHAR);
                } else {
                    distBuff.put(scratch[m]);
                }
            }
        }

        cs[0] = checkSum;
    }
    /**
     * write one byte array and calc checksum with index and length
     */
    public int writeBytesRange(byte[] src, int srcStartOffset, int copySize, final ByteBuffer distBuff, byte[] cs){
        byte checkSum = cs[0];

        // Both loops stop at the end of src or after copySize bytes, whichever comes first, and
        // the returned count is the number copied: length 5, offset 3 and copySize 10 copy 2 bytes
        // and return 2.
        int count = 0,len = src.length;

        //calc checksum
        for(int i = srcStartOffset; i < len && count < copySize ;++i){
            checkSum ^= src[i];
            ++count;
        }

        //put byte array with escape.
        count = 0;
        // count was reset, so this pass walks exactly the bytes the checksum pass folded.
        for(int i = srcStartOffset; i < len && count < copySize ;++i){
            if(src[i] == FRAME_ESCAPE){
                distBuff.putChar(FRAME_ESCAPE_CHAR);
            } else {
                distBuff.put(src[i]);
            }
            ++count;
        }

        cs[0] = checkSum;

        return count;
    }
}
