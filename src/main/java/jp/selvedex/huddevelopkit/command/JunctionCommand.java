/*
 * Serializes a junction signboard message into one or more chunks for CommandBuffer.addCommand.
 * The first call, while status is Never_Transmit, writes the fixed part: routeId, junctionId, a
 * reserved int, signboard type, the junction name, left/right flags and the junction count. Each
 * call then writes the junctions from nextIndex onward that fit the 900-byte buffer. status,
 * nextIndex and bytesWritten carry progress between calls, and copy keeps at most four junctions.
 */
package jp.selvedex.huddevelopkit.command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import android.util.Log;
import jp.selvedex.huddevelopkit.DataJunction;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

/**
 * HUDJunctionコマンドデータクラス。<br/>
 *
 */
public class JunctionCommand extends BaseCommand {
	/** コピー上限数。 */
	private static final int COPY_LIMIT = 4;

	/** HUDJunctionMsg固定長分のサイズ。 */
	private static final int FIXED_SIZE = 24;

	/** HUDJunctionMsgのジャンクションリストに含まれる項目のサイズ。 */
	private static final int JUNCTION_SIZE = 20;

	/** HUDJunctionMsgで使用するjunctionNameの最大サイズ。 */
	private static final int NAME_MAX_LENGTH = 256;

	/** HUDJunctionMsgで使用するroadNumberのサイズ。 */
	private static final int ROAD_NUMBER_LENGTH = 6;

	/** Junction情報送信 バッファ最大サイズ */
	public static final int BUFFER_SIZE_MAX = 900;

	/** 誘導エリアID。 */
	public int routeId;

	/** 交差点ID。 */
	public int junctionId;

	/** 案内看板の種類。 */
	public int signboardType;

	/** ジャンクションの名称。 */
	public String junctionName;

	/** 左向き案内看板の使用有無。 */
	public boolean leftSignboard;

	/** 右向き案内看板の使用有無。 */
	public boolean rightSignboard;

	/** ジャンクションリスト情報。 */
	public ArrayList<DataJunction> junctions;

	public JunctionCommand() {
		setName("Junction");
	}

	/**
	 * 内部データを初期化する。
	 */
	public void reset() {
		routeId = 0;
		// 0xFFFFFFFF is -1 as an int, which isValidJunctionId rejects, so a reset command cannot
		// be written until junctionId is set.
		junctionId = 0xFFFFFFFF;
		signboardType = -1;
		junctionName = null;
		leftSignboard = false;
		rightSignboard = false;
		junctions = null;
	}

	/** 設定内容を詳細にコピーする */
	public JunctionCommand copy() {
		JunctionCommand d = (JunctionCommand) super.clone();

		final ArrayList<DataJunction> src = junctions;
		// A negative size makes copy return null; a size of 0 leaves the copy's list null.
		int length = checkListSize(src, COPY_LIMIT);
		if (length == 0) {
			d.junctions = null;
		} else if (length < 0) {
			return null;
		} else {
			d.junctions = new ArrayList<DataJunction>(length);
			int addedElements = 0;
			for (final DataJunction item : src) {
				d.junctions.add(item.copy());
				if (++addedElements >= COPY_LIMIT)
					break;
			}
		}

		return d;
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
			DebugLogger.getInstance().log(Log.WARN, commandName, "CmdFactory", "sendable data is none");
			return status;
		}

		// 送信用の一時バッファを用意する。
		final ByteBuffer byteBuf = ByteBuffer.allocate(BUFFER_SIZE_MAX);
		byteBuf.order(ByteOrder.LITTLE_ENDIAN);

		byte[] cs = new byte[1];
		int datasize = 0;

		// 変換用クラスを初期化する。
		if (writer == null) {
			writer = new EscapeWriter();
		}

		// The name is encoded on every call, not only the first, because totalSize below needs its
		// byteLength each time.
		VarString name = new VarString(commandName, NAME_MAX_LENGTH);
		name.set(junctionName);

		// 固定長部は初回のみ通知する
		if (status == CommandStatus.Never_Transmit) {
			if (!isValidRouteId(routeId)) return status = CommandStatus.Error;
			writer.writeInt(routeId, byteBuf, cs);
			datasize += 4;

			// Valid ids are 0 through 65535.
			if (!isValidJunctionId(junctionId))
				return status = CommandStatus.Error;
			writer.writeInt(junctionId, byteBuf, cs);
			// 予約領域
			writer.writeInt(0, byteBuf, cs);
			datasize += 8;

			if (!isValidSignboardType(signboardType))
				return status = CommandStatus.Error;
			writer.writeByte((byte) signboardType, byteBuf, cs);
			// padding 1Byte
			writer.writeByte((byte) 0, byteBuf, cs);
			datasize += 2;

			// The name length field is followed by byteLength name bytes, the only variable part
			// of the header; the rest totals 4+8+2+2+1+3+4 = 24 bytes, FIXED_SIZE.
			writer.writeChar((char) name.length, byteBuf, cs);
			datasize += 2;

			if (name.bytes != null) {
				writer.writeBytes(name.bytes, byteBuf, cs);
				datasize += name.byteLength;
			}

			// Left sets bit 0x80 and right sets 0x40, so both give 0xC0 and neither gives 0.
			byte LRsignboardFlag = 0;
			if (leftSignboard) LRsignboardFlag |= 0x80;
			if (rightSignboard) LRsignboardFlag |= 0x40;
			writer.writeByte(LRsignboardFlag, byteBuf, cs);
			datasize += 1;
			// padding 3Byte
			writer.writeByte((byte) 0, byteBuf, cs);
			writer.writeByte((byte) 0, byteBuf, cs);
			writer.writeByte((byte) 0, byteBuf, cs);
			datasize += 3;

			// A null list is sent as a count of zero with two padding bytes.
			if (junctions == null) {
				writer.writeChar('\0', byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				datasize += 4;
			} else {
				int count = junctions.size();
				writer.writeChar((char) count, byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				datasize += 4;
			}
		}
		// ここからは junctions が有では変数junctionsは非NULLであることが利用できる。
		if (junctions != null) {
			// 未送信のリスト項目を送信する
			int i = nextIndex;
			final int len = junctions.size();

			while (i < len) {
				// Reserves twice the 20-byte item. The rest waits for a later call starting from
				// nextIndex.
				if (!hasRoom(JUNCTION_SIZE * 2, byteBuf)) {
					// バイト詰めができない
					break;
				}

				final DataJunction p = junctions.get(i);

				// The road number is written as its length, two padding bytes and the fixed-size
				// bytes of FixedString.
				FixedString fixed = new FixedString(commandName, ROAD_NUMBER_LENGTH);
				fixed.set(p.roadNumber);
				writer.writeChar((char) fixed.length, byteBuf, cs);
				// padding
				writer.writeByte((byte) 0, byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				writer.writeBytes(fixed.bytes, byteBuf, cs);

				if (!isValidRoadNumberType(p.roadNumberType)) return status = CommandStatus.Error;
				writer.writeChar((char) p.roadNumberType, byteBuf, cs);

				// A null direction fails the command; later calls then return Error at the top.
				if (p.direction == null) {
					String log = "RoadDirection is null";
					DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);

					return status = CommandStatus.Error;
				}
				writer.writeByte(p.direction.getValue(), byteBuf, cs);
				// padding
				writer.writeByte((byte) 0, byteBuf, cs);
				// A flat JUNCTION_SIZE is added; the written fields are 2+2+2+1+1 = 8 bytes plus
				// fixed.bytes, so the count matches when fixed.bytes holds 12 bytes.
				datasize += JUNCTION_SIZE;


				// A junction counts as sent only after all its fields are written, so an error
				// return leaves nextIndex unchanged.
				++i; // ここまで到達したらJunction個分保存成功と見なす。
			}

			nextIndex = i;
		}
		int listCount = 0;
		if (junctions != null) {
			listCount = junctions.size();
		}
		int totalSize = 0;
		if (junctions != null) {
			// Example: a 12-byte name and 3 junctions give 24 + 3*20 + 12 = 96; with a null list
			// it is 24 + 12 = 36.
			totalSize = FIXED_SIZE + JUNCTION_SIZE * junctions.size();
			totalSize += name.byteLength;
		} else {
			totalSize = FIXED_SIZE;
			totalSize += name.byteLength;
		}

		// This chunk starts where the previous ones ended, and bytesWritten then includes it.
		final int offset = bytesWritten;
		final int dataSize = datasize;
		final byte checkSum = cs[0];

		bytesWritten += datasize;

		if (!checkCount(listCount, nextIndex)) {
			return status = CommandStatus.Error;
		}

		// When everything is reported sent, the bytes of all chunks must add up to totalSize, for
		// example 96 above.
		if (status == CommandStatus.Transmit_All_Data) {
			if (totalSize != bytesWritten) {
				DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "Command Making Process - Unexpected Result!");
				return status = CommandStatus.Error;
			}
		}

		// テンポラリバッファを送信要求にあった容量の送信バッファにコピーする。
		byteBuf.flip();
		final ByteBuffer sendBuff = wrapFrame(byteBuf);

		// Each chunk carries the whole-message size, its offset, its own size and the checksum
		// byte gathered in cs.
		pBuff.addCommand(sendBuff, '\u0405', (byte) 0, (byte) 0, totalSize, offset, dataSize, checkSum);
		return status;
	}

	/********************************** ここから下は内部メソッドです ************************************/

	private boolean isValidRouteId(int _routeID) {
		// Rejects -15 through 0 inclusive; 1 and -16 are accepted.
		if ((_routeID >= (-15)) && (_routeID <= 0)) {
			String log = "routeID is invalid value";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
			return false;
		}
		return true;
	}

	private boolean isValidJunctionId(int _id) {
		if (_id < 0 || 65535 < _id) {
			String log = "GuidePointID is invalid value";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
			return false;
		}
		return true;
	}

	private boolean isValidSignboardType(int id) {
		// Allowed signboard types come from RouteTypes.SignboardTypes; a rejected one is logged in
		// hex.
		boolean ret = RouteTypes.SignboardTypes.isValid(id);
		if (!ret) {
			String log = "signboardType=" + String.format("%#x", id) + " is invalid value";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
		}
		return ret;
	}

	private boolean isValidRoadNumberType(int id) {
		// Road number types are checked against RouteTypes.RoadNumberTypes, as in
		// GuidePointCommand.
		boolean ret = RouteTypes.RoadNumberTypes.isValid(id);
		if (!ret) {
			String log = "roadNumberType=" + String.format("%#x", id) + " is invalid value";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
		}
		return ret;
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
