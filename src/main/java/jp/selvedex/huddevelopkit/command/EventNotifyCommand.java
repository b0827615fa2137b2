/*
 * Encodes a navigation event notice as one fixed 8-byte chunk: the event's byte value, three zero
 * padding bytes and routeId. These are written through an EscapeWriter into a little-endian buffer
 * and handed to CommandBuffer.addCommand. write succeeds at most once per command, because it
 * moves status straight to Transmit_All_Data and refuses any later call; reset clears event and
 * routeId.
 */
package jp.selvedex.huddevelopkit.command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import android.util.Log;
import jp.selvedex.huddevelopkit.HUDConstants;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

public class EventNotifyCommand extends BaseCommand {
	/**
	 * One event byte, three padding bytes and a 4-byte routeId; it serves as both total size and
	 * chunk size, with offset 0.
	 */
	private static final int PAYLOAD_SIZE = 8;

	/** 各種イベント通知のイベント種別を設定。 */
	public HUDConstants.NavEvent event;

	/** イベント対象の誘導エリアID。 */
	public int routeId;

	public EventNotifyCommand() {
		setName("EventNotify");
	}

	public void reset() {
		event = null;
		routeId = 0;
	}

	/** 設定内容を詳細にコピーする */
	public EventNotifyCommand copy() {
		return (EventNotifyCommand) super.clone();
	}

	/**
	 * 送信コマンドデータを{@code pBuff}に設定する。<br/>
	 *
	 * @return 　送信状態。<br/>
	 * 　エラーの場合は{@link CommandStatus#Error}を返す。<br/>
	 */
	@Override
	public CommandStatus write(CommandBuffer pBuff) {
		if (status == CommandStatus.Transmit_All_Data || status == CommandStatus.Error) {
			String log = "sendable data is none";
			DebugLogger.getInstance().log(Log.WARN, commandName, "CmdFactory", log);
			return status;
		} else if (status == CommandStatus.Transmit_Some_Data) {
			String log = "write: UnExpeted Route [0]";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
			return status = CommandStatus.Error;
		}

		ByteBuffer byteBuf = ByteBuffer.allocate(16);
		byteBuf.order(ByteOrder.LITTLE_ENDIAN);

		byte cs[] = new byte[1];

		// 変換用クラスを初期化する。
		if (writer == null) {
			writer = new EscapeWriter();
		}

		// A null event has no byte value, so write fails before any field is written.
		if (event == null) {
			String log = "event is null";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
			return status = CommandStatus.Error;
		}

		writer.writeByte(event.getValue(), byteBuf, cs);
		// padding 3Byte
		writer.writeByte((byte) 0, byteBuf, cs);
		writer.writeByte((byte) 0, byteBuf, cs);
		writer.writeByte((byte) 0, byteBuf, cs);

		// Checked after the event bytes are buffered; on failure the temporary buffer is simply
		// dropped.
		if (!isValidRouteId(routeId)) {

			return status = CommandStatus.Error;
		}

		writer.writeInt(routeId, byteBuf, cs);

		final int totalSize = PAYLOAD_SIZE;
		final int offset = 0;
		final int dataSize = PAYLOAD_SIZE;
		final byte checkSum = cs[0];
		status = CommandStatus.Transmit_All_Data;

		// テンポラリバッファを送信要求にあった容量の送信バッファにコピーする。
		byteBuf.flip();
		final ByteBuffer sendBuff = wrapFrame(byteBuf);

		pBuff.addCommand(sendBuff, '\u040d', (byte) 0, (byte) 0, totalSize, offset, dataSize,
				checkSum);

		return status;
	}

	/********************************** ここから下は内部メソッドです ************************************/
	private boolean isValidRouteId(int _routeID) {
		// Rejects -15 through 0 inclusive: 0 or -7 fail, while 1 or -16 pass.
		if ((_routeID >= (-15)) && (_routeID <= 0)) {
			String log = "routeID is invalid value";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);

			return false;
		}
		return true;
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
