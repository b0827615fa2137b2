/*
 * Serializes a route's guide points into one or more chunks for CommandBuffer.addCommand. The
 * first call, while status is Never_Transmit, writes an 8-byte header of routeId, point count and
 * two padding bytes. Each call then writes the points from nextIndex onward that fit the 900-byte
 * temporary buffer, validating every field and returning Error on the first bad one. Progress
 * between calls lives in status, nextIndex and bytesWritten, and guide names are encoded once into
 * nameCache and reused by later calls. copy makes a deep copy limited to three points.
 */
package jp.selvedex.huddevelopkit.command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import android.util.Log;
import jp.selvedex.huddevelopkit.DataGuidePoint;
import jp.selvedex.huddevelopkit.DataLane;
import jp.selvedex.huddevelopkit.log.DebugLogger;
import jp.selvedex.huddevelopkit.protocol2.EscapeWriter;
import jp.selvedex.huddevelopkit.protocol2.status.CommandStatus;

/**
 * HUDGuidePointコマンドデータクラス。
 *
 */
public class GuidePointCommand extends BaseCommand {
	/** コピー上限数。 */
	private static final int COPY_LIMIT = 3;

	/** 車線数。 */
	private static final int LANE_COUNT = 16;

	/** HUDGuidePointMsg固定長分のサイズ。 */
	private static final int HEADER_SIZE = 8;

	/** HUDGuidePointMsgのHUDGuidePointListに含まれる項目のサイズ。 */
	private static final int ITEM_SIZE = 100;

	/** HUDGuidePointMsgで使用するguideNameの最大サイズ。 */
	private static final int NAME_MAX_LENGTH = 256;

	/** HUDGuidePointMsgで使用するroadNumberのサイズ。 */
	private static final int ROAD_NUMBER_LENGTH = 6;

	/** HUDGuidePointMsg 個別 送信用バッファサイズ **/
	private static final int BUFFER_SIZE = 900;

	/** 誘導エリアID。 */
	public int routeId;

	/** 誘導ポイント毎の情報。<br/> */
	public ArrayList<DataGuidePoint> guidePoints;

	/** GuideName一時領域 */
	private ArrayList<VarString> nameCache;

	public GuidePointCommand() {
		setName("GuidePoint");
	}

	/**
	 * 内部データを初期化する。
	 */
	public void reset() {
		routeId = 0;
		guidePoints = null;
		// Cleared with the points so that the next write encodes names again from the current
		// list.
		nameCache = null;
	}

	/** 設定内容を詳細にコピーする */
	public GuidePointCommand copy() {
		// Deep copy that keeps at most COPY_LIMIT (3) guide points. A negative size from
		// checkListSize, or any point whose copy returns null, makes the whole copy return null
		// rather than a partial command.
		GuidePointCommand d = (GuidePointCommand) super.clone();

		final ArrayList<DataGuidePoint> src = guidePoints;
		int length = checkListSize(src, COPY_LIMIT);
		// A size of 0 gives the copy a null list, which write sends as a count of zero.
		if (length == 0) {
			d.guidePoints = null;
		} else if (length < 0) {
			return null;
		} else {
			d.guidePoints = new ArrayList<DataGuidePoint>(length);
			int addedElements = 0;
			for (final DataGuidePoint item : src) {
				DataGuidePoint copied = item.copy();
				if (copied == null) {
					return null;
				}
				d.guidePoints.add(copied);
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
		// A finished or failed command sends nothing more; status is returned unchanged.
		if (status == CommandStatus.Transmit_All_Data || status == CommandStatus.Error) {
			DebugLogger.getInstance().log(Log.WARN, commandName, "CmdFactory", "sendable data is none");
			return status;
		}

		final ByteBuffer byteBuf = ByteBuffer.allocate(BUFFER_SIZE);
		byteBuf.order(ByteOrder.LITTLE_ENDIAN);

		byte[] cs = new byte[1];
		int datasize = 0;

		// 変換用クラスを初期化する。
		if (writer == null) {
			writer = new EscapeWriter();
		}

		// routeId は初回のみ
		if (status == CommandStatus.Never_Transmit) {
			// Only the first chunk carries routeId; later calls resume with list items alone.
			if (!isValidRouteId(routeId)) {

				return status = CommandStatus.Error;
			}

			writer.writeInt(routeId, byteBuf, cs);
			datasize += 4;
		}

		// GuidePoint 個数は初回のみの通知
		if (status == CommandStatus.Never_Transmit) {
			if (guidePoints == null) {
				// A null list is announced as a count of zero plus two padding bytes, the same 4
				// bytes as a real count.
				writer.writeChar('\0', byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				datasize += 4;
			} else {
				int count = guidePoints.size();
				writer.writeChar((char) count, byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				datasize += 4;
			}
		}
		// ここからは guidePoints が有では変数guidePointsは非NULLであることが利用できる。
		if (guidePoints != null) {

			// 未送信のリスト項目を送信する
			int i = nextIndex;
			final int len = guidePoints.size();
			// One converter serves every point in this call; convert sets x and y for each
			// latitude and longitude pair.
			final Coordinate gp = new Coordinate(commandName);

			/*** 文字列データのキャッシュ詰め ***/
			// GuidePoint ごとの可変バイト数程度はキャッシュする
			if (nameCache == null && len > 0) {
				// Built on the first call with a non-empty list and read later by index i, so it
				// matches guidePoints only while that list is unchanged; an empty list never
				// creates it.
				nameCache = encodeNames(guidePoints);
			}

			for (; i < len; ++i) {
				final VarString name = nameCache.get(i);
				// Reserves twice the raw item size. When that does not fit, the remaining points
				// wait for a later call starting at nextIndex.
				if (!hasRoom((ITEM_SIZE + name.byteLength) * 2, byteBuf)) {
					// バイト詰めができない
					break;
				}

				// エスケープ文字列の詰め込み・インクリメント
				final DataGuidePoint p = guidePoints.get(i);
				// Valid ids are 0 through 65535; for example 70000 or -1 fail.
				if (!isValidGuidePointId(p.guidePointID)) {

					return status = CommandStatus.Error;
				}
				writer.writeInt(p.guidePointID, byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				// A 4-byte id followed by one zero byte counts as 5 bytes.
				datasize += 5;

				// A null roundabout value, like a null guide color below, fails the point because
				// each is written as its byte value.
				if (p.roundaboutInfo == null) {
					String log = "RoundAboutGateWay is null";
					DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);

					return status = CommandStatus.Error;
				}

				writer.writeByte(p.roundaboutInfo.getValue(), byteBuf, cs);
				datasize += 1;

				// The name's length field precedes its byteLength encoded bytes; a name with no
				// bytes writes the length field alone.
				writer.writeChar((char) name.length, byteBuf, cs);
				datasize += 2;

				if (name.bytes != null) {
					writer.writeBytes(name.bytes, byteBuf, cs);
					datasize += name.byteLength;
				}

				// Latitude and longitude become two ints, x then y; a failed conversion aborts the
				// whole call.
				if (!gp.convert(p.latitude, p.longitude)) {

					return status = CommandStatus.Error;
				}
				writer.writeInt(gp.x, byteBuf, cs);
				writer.writeInt(gp.y, byteBuf, cs);
				datasize += 8;

				if (!isValidImage(p.image)) {

					return status = CommandStatus.Error;
				}
				writer.writeChar((char) p.image, byteBuf, cs);
				datasize += 2;

				if (!isValidRoadNumberSignboard(p.roadNumberSignboard)) {

					return status = CommandStatus.Error;
				}
				writer.writeChar((char) p.roadNumberSignboard, byteBuf, cs);
				datasize += 2;

				final byte bStr[] = toFixedBytes(p.roadNumber, ROAD_NUMBER_LENGTH);
				writer.writeBytes(bStr, byteBuf, cs);
				// The fixed road number field is counted as ROAD_NUMBER_LENGTH * 2 = 12 bytes.
				datasize += ROAD_NUMBER_LENGTH * 2;

				int laneNum = 0;
				if (p.laneList == null) {
					laneNum = 0;
				} else {
					if (p.laneList.contains(null)) {
						String log = "LaneList contains NULL Object";
						DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);

						return status = CommandStatus.Error;
					}

					laneNum = p.laneList.size();
				}
				// The lane count is written before fillLanes checks the 16-lane limit; a 17-lane
				// list writes 17 here and then fails, dropping the buffer.
				writer.writeByte((byte) laneNum, byteBuf, cs);
				datasize += 1;

				if (p.guideColor == null) {
					String log = "GuideColor is null";
					DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);

					return status = CommandStatus.Error;
				}

				writer.writeByte(p.guideColor.getValue(), byteBuf, cs);

				// padding 2Byte
				writer.writeByte((byte) 0, byteBuf, cs);
				writer.writeByte((byte) 0, byteBuf, cs);
				datasize += 3;

				// Fixed 16-slot arrays: 32 bytes of arrow chars plus 16 attribute and 16 increase
				// bytes, the 64 bytes counted below.
				final char[] laneArrow = new char[LANE_COUNT];
				final byte[] laneAttri = new byte[LANE_COUNT];
				final byte[] laneIncre = new byte[LANE_COUNT];
				if (!fillLanes(p.laneList, laneArrow, laneAttri, laneIncre)) {

					return status = CommandStatus.Error;
				}

				writer.writeChars(laneArrow, byteBuf, cs);
				writer.writeBytes(laneAttri, byteBuf, cs);
				writer.writeBytes(laneIncre, byteBuf, cs);
				// Each item thus adds 5+1+2+8+2+2+12+1+3+64 = 100 bytes, which is ITEM_SIZE, plus
				// its name's byteLength.
				datasize += LANE_COUNT * 4;
			}

			// Only fully written items count as sent, so a break leaves nextIndex at the first
			// unsent point.
			nextIndex = i;
		}

		int listCount = 0;
		if (guidePoints != null) {
			listCount = guidePoints.size();
		}

		int totalSize = 0;
		if (guidePoints != null) {
			// Whole-message size, the same on every call: for two points with names of 10 and 0
			// bytes it is 8 + 2*100 + 10 = 218.
			totalSize = HEADER_SIZE + ITEM_SIZE * guidePoints.size();
			// 空リストの場合は名称キャッシュが作られない
			if (nameCache != null) {
				for (final VarString item : nameCache) {
					totalSize += item.byteLength;
				}
			}
		} else {
			totalSize = HEADER_SIZE;
		}

		// This chunk's offset is the number of bytes sent before it. bytesWritten then grows by this
		// chunk's unescaped size.
		final int offset = bytesWritten;
		final int dataSize = datasize;
		final byte checkSum = cs[0];

		bytesWritten += datasize;

		// checkCount receives the list size and the next unsent index; if it returns false the
		// command fails.
		if (!checkCount(listCount, nextIndex)) {

			return status = CommandStatus.Error;
		}

		// When status reports everything sent, the bytes of all chunks must add up to the computed
		// size, for example 218 above.
		if (status == CommandStatus.Transmit_All_Data) {
			if (totalSize != bytesWritten) {
				DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", "Command Making Process - Unexpected Result!");

				return status = CommandStatus.Error;
			}
		}

		// テンポラリバッファを送信要求にあった容量の送信バッファにコピーする。
		byteBuf.flip();
		final ByteBuffer sendBuff = wrapFrame(byteBuf);

		// Each chunk reports the whole-message size, its byte offset, its own size and the
		// checksum byte gathered in cs.
		pBuff.addCommand(sendBuff, '\u0400', (byte) 0,
				(byte) 0, totalSize, offset, dataSize, checkSum);

		return status;
	}

	/**
	 * guideNameを文字列からバイト文字列に変換する。
	 */
	private ArrayList<VarString> encodeNames(ArrayList<DataGuidePoint> list) {
		final ArrayList<VarString> arrayStrByte = new ArrayList<VarString>();

		for (int i = 0; i < list.size(); ++i) {
			final DataGuidePoint item = list.get(i);
			final VarString name = new VarString(commandName, NAME_MAX_LENGTH);
			name.set(item.guideName);
			arrayStrByte.add(name);
		}

		return arrayStrByte;
	}

	/********************************** ここから下は内部メソッドです ************************************/
	private boolean isValidRouteId(int _routeID) {
		// Rejects -15 through 0 inclusive, so a route id of 0 fails.
		if ((_routeID >= (-15)) && (_routeID <= 0)) {
			String log = "routeID is invalid value";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);

			return false;
		}

		return true;
	}

	private boolean isValidGuidePointId(int _id) {
		if (_id < 0 || 65535 < _id) {
			String log = "GuidePointID is invalid value";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);

			return false;
		}

		return true;
	}

	private boolean isValidImage(int _id) {
		// Accepted values come from RouteTypes.ImageIds; a rejected value is logged in hex.
		boolean ret = RouteTypes.ImageIds.isValid(_id);
		if (!ret) {
			String log = "image=" + String.format("%#x", _id)
					+ " is invalid value";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
		}
		return ret;
	}

	private boolean isValidRoadNumberSignboard(int _id) {
		boolean ret = RouteTypes.RoadNumberTypes.isValid(_id);
		if (!ret) {
			String log = "roadNumberSignboard=" + String.format("%#x", _id)
					+ " is invalid value";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
		}
		return ret;
	}

	private boolean isValidLaneArrow(int id) {
		boolean ret = RouteTypes.LaneArrowImages.isValid(id);
		if (!ret) {
			String log = "laneArrowImage=" + String.format("%#x", id)
					+ " is invalid value";
			DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);
		}
		return ret;
	}

	/**
	 * 車線リスト情報のlaneが16ないときは invalidArrowImage laneに <br/>
	 * laneListがnullの場合も同様 <br/>
	 */
	private boolean fillLanes(ArrayList<DataLane> laneList, char[] laneArrow,
			byte[] laneAttri, byte[] laneIncre) {
		// Fills the 16 lane slots in list order; slots past the list's end, or all slots when the
		// list is null, are zero.
		int clane = 0;

		if (laneList == null) {
			for (clane = 0; clane < LANE_COUNT; clane++) {
				laneArrow[clane] = (char) 0;
				laneAttri[clane] = (byte) 0;
				laneIncre[clane] = (byte) 0;
			}

			return true;
		}

		for (final DataLane item : laneList) {
			// Only 16 lane slots exist, so a longer list is refused.
			if (clane >= LANE_COUNT) {
				String log = "LaneList size is invalid value";
				DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);

				return false;
			}

			// Each lane needs a valid arrow type and a non-null attribute and increase; the first
			// bad lane fails the whole point.
			if (!isValidLaneArrow(item.laneArrowType)) {
				return false;
			}

			if (item.laneAttribute == null) {
				String log = "LaneAttribute is null";
				DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);

				return false;
			}

			if (item.laneIncrease == null) {
				String log = "LaneIncrease is null";
				DebugLogger.getInstance().log(Log.ERROR, commandName, "CmdFactory", log);

				return false;
			}

			laneArrow[clane] = (char) item.laneArrowType;
			laneAttri[clane] = item.laneAttribute.getValue();
			laneIncre[clane] = item.laneIncrease.getValue();

			clane++;
		}

		// 16車線にるない場合は、laneListの最後に無効車線を追加する。
		for (; clane < LANE_COUNT; clane++) {
			laneArrow[clane] = (char) 0;
			laneAttri[clane] = (byte) 0;
			laneIncre[clane] = (byte) 0;
		}

		return true;
	}

	@Override
	public Object duplicate() {
		return copy();
	}
}
