/*
 * Wraps a payload in a frame from FrameBuilder and writes it to the USB link, building the frame
 * even when the link is closed and then dropping it.
 */
package jp.selvedex.huddevelopkit.packet;

import java.nio.ByteBuffer;

import jp.selvedex.huddevelopkit.protocol2.FrameBuilder;
import jp.selvedex.huddevelopkit.receive.UsbController;

/**
 * パケットディスパッチャークラスです。
 */
public class PacketDispatcher {

	/**
	 * パケットを送信します。
	 *
	 * @param payloadBuffer	送信するパケット
	 */
	public static void dispatchPacket(byte[] payloadBuffer) {

		//フレームの構築
		FrameBuilder frameBuilder = new FrameBuilder();
		ByteBuffer buffer = frameBuilder.buildPayloadFrame(payloadBuffer);

		//パケットの送信
		if (UsbController.getInstance().isOpen()){
			UsbController.getInstance().sendBuffer(buffer);
		}

	}
	
}
