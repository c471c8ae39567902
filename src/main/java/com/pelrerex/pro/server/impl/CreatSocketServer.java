/*
 * Asks a server, over a SleepSocket the constructor opens, for a long-connection address and
 * stores it in SleepConfig. The request uses message id 1028, and the SleepCallBack receives 0 on
 * success, -1 when no reply arrives, or the server's status otherwise; the connection is closed
 * after each reply.
 */
package com.pelrerex.pro.server.impl;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.SleepSocket;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.SleepCallBack;

import java.io.IOException;

public class CreatSocketServer {

	 private short QuerySocketAdd = 1028;
	 private SleepSocket socket;
	 
	 public CreatSocketServer(String webIP, int webPort)throws IOException {
		 socket = new SleepSocket(); 
		 socket.createSocket(webIP, webPort);
		
	}
	 
	public void getSleepSocketAddres(byte state,String deviceSn,final SleepCallBack cb){
		// Byte 0 is the state and bytes 1 to 14 hold the serial number, unused bytes staying 0; a
		// serial longer than 14 bytes makes arraycopy throw.
		byte[] sendData = new byte[15];
		sendData[0] = state;
		byte[] snBuff = deviceSn.getBytes();
		System.arraycopy(snBuff, 0, sendData, 1, snBuff.length);
		socket.putMsg2Server(sendData, QuerySocketAdd, (short) 0, PackageUtils.REQUEST, new SocketCallBack() {
			@Override
			public void callBack(FrameBean frameBean) {
				int index = 0;
				if (frameBean == null) {
					cb.sleepCallBack(-1, "\u767b\u9646\u8d85\u65f6");
					socket.closeConnLong(socket.AppBreakSocket);
					return;
				}
				// The reply starts with a 2-byte status; status 0 is followed by four address
				// bytes and a 2-byte port.
				short msgID = ByteUtils.byte2short(frameBean.getMsgContent(), index);
				index += 2;
				if (msgID == 0) {
					byte add1 = frameBean.getMsgContent()[index++];
					byte add2 = frameBean.getMsgContent()[index++];
					byte add3 = frameBean.getMsgContent()[index++];
					byte add4 = frameBean.getMsgContent()[index++];
					StringBuffer socketaddres = new StringBuffer();
					// Masking turns signed bytes back into 0 to 255, e.g. byte -64 becomes 192.
					int addres1 = add1 & 0xff;
					int addres2 = add2 & 0xff;
					int addres3 = add3 & 0xff;
					int addres4 = add4 & 0xff;
					socketaddres.append(addres1).append(".").append(addres2).append(".").append(addres3).append(".").append(addres4);
					SleepConfig.Long_SOCKETADRESS = socketaddres.toString();
					short port = ByteUtils.byte2short(frameBean.getMsgContent(), index);
					SleepConfig.Long_SOCKETPORT = port;
			        cb.sleepCallBack(0, "");
				}else{
					cb.sleepCallBack(msgID, "");
				}
				socket.closeConnLong(socket.AppBreakSocket);
				
			}
		});
	}
}
