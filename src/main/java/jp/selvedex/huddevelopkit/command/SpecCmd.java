/*
 * Holds display and positioning settings and encodes them into two fixed-size frames instead of
 * through write(), which always returns Error. encodeSpec() packs a 20-byte little-endian block
 * after checking each time value and each setting for null, and returns null at the first failure.
 * encodeMode() packs displayMode plus four zero bytes into 8 bytes. Both methods pass the flipped
 * buffer to wrapFrame. reset() leaves carTime and stateTime at -1, outside their valid ranges, so
 * encodeSpec() returns null until both are set.
 */
package jp.selvedex.huddevelopkit.command;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.selvedex.huddevelopkit.HUDConstants;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

public class SpecCmd extends BaseCommand
{

    public int carTime; //[in]定位中の状態から位置不明状態に切り替わるまでの時間。
    public int stateTime; //[in]GPS信号不感等の要因で移動状態が変わるのを遅らせるための移動状態切り替え時間
    public boolean useCarLocation; //[in]TBT中に自車位置座標を使用するかの設定
    public HUDConstants.CarColor carColor; //[in]自車位置座標を矢印で表現する場合の矢印色の設定
    public HUDConstants.WaypointColor waypointColor; //[in]通過点ピンの色の設定
    public HUDConstants.DestinationColor destinationColor; //[in]目的地ピンの色の設定
    public HUDConstants.GeodeticDatumType datumType; //[in]指定する測地系の設定
    public int displayMode; //[in]表示モード

     
    public SpecCmd() 
    {
        setName("Spec");
    }

    public void reset() 
    {
        carTime = -1; // undefined
        stateTime = -1; // undefined
        useCarLocation = false;
        carColor = HUDConstants.CarColor.SPEC_CAR_COLOR_RED;
        waypointColor = HUDConstants.WaypointColor.SPEC_WAYPOINT_COLOR_RED;
        destinationColor = HUDConstants.DestinationColor.SPEC_DESTINATION_COLOR_RED;
        datumType = HUDConstants.GeodeticDatumType.GEODETIC_TYPE_WGS84;
        // The remaining defaults all pass encodeSpec's null checks.
        displayMode = 0;
    }

    @Override
    public CommandStatus write(CommandBuffer pBuff)
    {
        //Never use this.
        return CommandStatus.Error;
    }

    public SpecCmd duplicate() 
    {
        // Unlike the route commands, there is no list to rebuild, so the copy is a plain clone.
        return (SpecCmd)super.clone();
    }


    public ByteBuffer encodeMode()
    {
        // 8 bytes: displayMode as a four-byte int, then four zero bytes.
        ByteBuffer byteBuf = ByteBuffer.allocate(8);
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);

        byteBuf.putInt(displayMode);
        byteBuf.put((byte)0x00);
        byteBuf.put((byte)0x00);
        byteBuf.put((byte)0x00);
        byteBuf.put((byte)0x00);

        byteBuf.flip();

        return wrapFrame(byteBuf);

    }

    
    public ByteBuffer encodeSpec()
    {
        
        // 20 bytes: a fixed -1 int, carTime, stateTime, one flag byte, four one-byte settings and
        // three zero bytes.
        ByteBuffer byteBuf = ByteBuffer.allocate(20);
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        
        byteBuf.putInt(-1);
        
        // A failed range check returns null, and the partly filled buffer is dropped.
        if(!checkCarTime(carTime)) return null;
        byteBuf.putInt(carTime);
        
        if(!checkStateTime(stateTime)) return null;
        byteBuf.putInt(stateTime);

        // useCarLocation is sent as 1 or 0.
        byteBuf.put((byte)(useCarLocation ? 0x01 : 0x00));
        
        // Each setting is checked just before its byte is written, so the first null setting found
        // decides which error is logged.
        if (carColor == null) {
            String log = "CarColor is null";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return null;
        }
        byteBuf.put(carColor.getValue());
        if (waypointColor == null) {
            String log = "WaypointColor is null";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return null;
        }
        byteBuf.put(waypointColor.getValue());
        if (destinationColor == null) {
            String log = "DestinationColor is null";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return null;
        }
        byteBuf.put(destinationColor.getValue());
        if (datumType == null) {
            String log = "GeodeticDatumType is null";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return null;
        }
        byteBuf.put(datumType.getValue());
        
        
        byteBuf.put((byte)0x00);
        byteBuf.put((byte)0x00);
        byteBuf.put((byte)0x00);
        
        byteBuf.flip();
        
        return wrapFrame(byteBuf);
        
    }
    
    
    
    private boolean checkCarTime(final int carTime)
    {
        // Accepts 100 through 5000 inclusive. For example, 99 or 5001 logs an error and fails.
        if (carTime < 100 || carTime > 5000) {
            String log = "timeCarCondition is invalid value";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return false;
        }
        return true;
    }
    private boolean checkStateTime(final int stateTime)
    {
        // The lower bound here is 500, not 100: 499 fails while 500 passes.
        if (stateTime < 500 || stateTime > 5000) {
            String log = "timeCurrentState is invalid value";
            DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
            return false;
        }
        return true;
    }
    
    @Override
    public Object copy() 
    {
        return duplicate();
    }

}
