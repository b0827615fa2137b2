/*
 * Builds frames of the form 0x9F 0x02, body, checksum, 0x9F 0x03. The body is uID, cmd and payload
 * in buildFrame and buildEmptyFrame, or the payload alone in buildPayloadFrame. Every body or
 * checksum byte equal to 0x9F is followed by a second 0x9F, the doubled form StreamReceiver
 * collapses back to one, and the checksum is the XOR of the unescaped body bytes. Each frame is
 * assembled in an oversized buffer, then copied into one of exact length and flipped, ready to
 * read.
 */
package jp.selvedex.huddevelopkit.protocol2;

import static jp.selvedex.huddevelopkit.protocol2.Constants.ETX;
import static jp.selvedex.huddevelopkit.protocol2.Constants.FRAME_ESCAPE;
import static jp.selvedex.huddevelopkit.protocol2.Constants.STX;

import java.nio.ByteBuffer;

public class FrameBuilder {
    final static int HEADER_OVERHEAD = 10;

    /**
     * Returns the XOR of uID, cmd and every payload byte, taken before escaping.
     */
    private byte writeBody(ByteBuffer dst, byte uID, byte cmd , byte[] payload){
        byte checksum=0x00;

        //uID
        dst.put(uID);
        if(uID == FRAME_ESCAPE)  dst.put(FRAME_ESCAPE);
        checksum ^= uID;

        //CMD
        dst.put(cmd);
        if(cmd == FRAME_ESCAPE)  dst.put(FRAME_ESCAPE);
        checksum ^= cmd;

        //Variable payload
        checksum ^= writePayload(dst, payload);

        return checksum;
    }

    private byte writePayload(ByteBuffer dst, byte[] payload){
        byte checksum=0x00;
        for(byte b : payload){
            checksum ^= b;
            dst.put(b);
            if(b == FRAME_ESCAPE) dst.put(FRAME_ESCAPE);

        }
        return checksum;
    }

    public ByteBuffer buildFrame(byte uID, byte cmd , ByteBuffer data) {

        if(data == null){
            //Construct empty data frame
            return buildEmptyFrame(uID, cmd);
        }

        // In the worst case every one of the limit+3 body and checksum bytes is doubled, giving
        // 2*limit+6 bytes plus 4 for header and footer, which fits in (limit+10)*2.
        ByteBuffer retBuff = ByteBuffer.allocate((data.limit() + HEADER_OVERHEAD) * 2);

        // Rewinding makes the frame carry the bytes from index 0, whatever position the caller
        // left the buffer at.
        data.rewind();


        //header : 0x9F,0x02
        retBuff.put(FRAME_ESCAPE);
        retBuff.put(STX);

        // Takes the bytes from 0 to the limit, as the size above counts them.
        byte[] payload = new byte[data.limit()];
        data.get(payload);
        byte checkSum = writeBody(retBuff, uID, cmd, payload);

        retBuff.put(checkSum);
        if(checkSum == FRAME_ESCAPE ) retBuff.put(FRAME_ESCAPE);

        //footer : 0x9F,0x03
        retBuff.put(FRAME_ESCAPE);
        retBuff.put(ETX);

        retBuff.flip();

        // Copies only the bytes written, so the returned buffer's capacity equals the frame
        // length.
        ByteBuffer leanbuff = ByteBuffer.allocate(retBuff.limit());
        leanbuff.put(retBuff);
        leanbuff.flip();

        return leanbuff;
    }

    private ByteBuffer buildEmptyFrame(byte uID, byte cmd){

        //Header : 0x9F, 0x02,
        //uID
        //cmd
        //checksum
        //Footer : 0x9F, 0x03

        ByteBuffer retBuff = ByteBuffer.allocate(20);

        retBuff.put(FRAME_ESCAPE);retBuff.put(STX);
        retBuff.put(uID); if(uID == FRAME_ESCAPE) retBuff.put(FRAME_ESCAPE);
        retBuff.put(cmd); if(cmd == FRAME_ESCAPE) retBuff.put(FRAME_ESCAPE);
        // Example: uID 0x01 and cmd 0x04 give checksum 0x05 and the frame 9F 02 01 04 05 9F 03.
        byte checkSum = 0;
        checkSum ^= uID;
        checkSum ^= cmd;
        retBuff.put(checkSum); if(checkSum == FRAME_ESCAPE) retBuff.put(FRAME_ESCAPE);
        retBuff.put(FRAME_ESCAPE);retBuff.put(ETX);

        retBuff.flip();

        ByteBuffer leanbuff = ByteBuffer.allocate(retBuff.limit());
        leanbuff.put(retBuff);
        leanbuff.flip();

        return leanbuff;

    }

    public ByteBuffer buildPayloadFrame(byte[] devData){
        // A null array gives null here, where buildFrame turns null data into an empty frame.
        if(devData == null)return null;
        ByteBuffer retBuff = ByteBuffer.allocate(20 + devData.length*2);

        //header : 0x9F,0x02
        retBuff.put(FRAME_ESCAPE);
        retBuff.put(STX);
        //Variable payload
        byte checkSum = writePayload(retBuff, devData);
        retBuff.put(checkSum);
        if(checkSum == FRAME_ESCAPE ) retBuff.put(FRAME_ESCAPE);

        //footer : 0x9F,0x03
        retBuff.put(FRAME_ESCAPE);
        retBuff.put(ETX);

        retBuff.flip();

        ByteBuffer leanbuff = ByteBuffer.allocate(retBuff.limit());
        leanbuff.put(retBuff);
        leanbuff.flip();

        return leanbuff;
    }

}
