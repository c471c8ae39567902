/*
 * Builds outgoing socket frames: an instance holds the header fields and payload, and
 * FrameBean2Byte lays them out in the order given in the class comment, appends a CRC32 of
 * everything written so far, and ends with ConnConfig.endWith. Two pieces of state are class-wide
 * and shared by all frames: the source byte, set by setFromCode and written into every frame in
 * place of the instance's from field, and a rolling serial counter handed out by
 * createNewSerialCode. The special-identifier and device-type shorts are written only when
 * non-zero, so the frame length depends on them.
 */
package com.renledex.socket.bean;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.ConnConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Value Object 值对象
 */
/*
数据包：帧体版本号（1字节）+来源（1字节）+前缀码(4字节)+类型（1字节）+包序列号（2字节）+一包命令包的总数（2字节）+包编号（2字节）+特殊包标识（2字节，为0不加）+设备特殊机型（2字节，为0不加）+命令类型（2字节）+数据包内容+CRC32（4字节）+包尾标识
*/

public class FrameBean {
	public static final byte NoxCode = 0x00;					//无辐骑士
	public static final byte WifiRestOn = 0x01;					//静态床垫
	public static final byte WifiBedSimple = 0x02;				//单床垫毯
	public static final byte WifiBedDouble = 0x03;				//双床垫毯
	/**
	 * Shared by every frame; only createNewSerialCode changes it.
	 */
	private static short SerialCode=0x0000;						//包序列流水号
	public static byte FromCode=0x01;	//来源
										
	public static final short SPECIAL_INDENTIFY  = -15536; 	//即 (short)50000
	
	private byte versonCode;							//1字节客户端版本号
	private byte from;								//1字节来源
	private int gallery;								//4字节客户端E外网前缀码
	private byte type;									//1字节类型
	
	private short frameCount;							//包序列号
	private short frameNum;								//一包命令包的总数
	private short frameXuhao;							//包编号
	
	private short specialIndentify; 	//特殊包标识

	private short deviceType;							//设备机型
	
	private short msgType;								//命令类型
	private byte []msgContent;							//数据包内容
	
	/**
	 * 设置来源码：connNetCode 左移3位，最低位置1
	 */
	public static void setFromCode(byte connNetCode){
			
			// Example: connNetCode 2 gives 2 << 3 = 16, OR 1 = 17 (0x11); bits shifted past the
			// eighth are dropped by the byte cast.
			FromCode = (byte)(connNetCode << 3 | 0x01);
		
	}
	
	/**
	 * @return 得到下2个包流序号(2个字节)
	 */
	public static short createNewSerialCode(){
		//循环利用
		SerialCode++;
		// The short wraps from 32767 to -32768 on increment, which this resets to 0, so values run
		// 1 to 32767, then 0, 1, and so on.
		if(SerialCode < 0){
			SerialCode = 0;
		}
		return SerialCode;
	}
	
	public String toString(){
		return "verCode:"+versonCode + ",from:"+from+",gallery:"+gallery+",type:"+type+",fCount:"+frameCount
				+",fNum:"+frameNum + ",fXuHao:"+frameXuhao + ",msgType:"+msgType + ",deviceType:"+deviceType;
	}

	
	////////////////////////////	get/set///////////////////////////////////////////////////////////// 
	
	public short getSpecialIndentify() {
		return specialIndentify;
	}

	public void setSpecialIndentify(short specialIndentify) {
		this.specialIndentify = specialIndentify;
	}

	
	/**
	 * @return 得到包的Size
	 */
	public int getPakcageSize(){
		// By the byte sizes in the class comment, 23 covers the fixed header, both optional
		// shorts, the command type and the CRC, but not the end marker, and it assumes both
		// optional fields are non-zero.
		return (msgContent.length+23); 
	}
	

	/**
	 * 将对象转化为数据包
	 * @param bean
	 * @return 字节数组
	 */
	public static byte[] FrameBean2Byte(FrameBean bean){
		
		List<Byte> bbList=new ArrayList<Byte>();
		bbList.add(bean.versonCode);
		// Writes the class-wide FromCode, so setFrom on an instance has no effect on the bytes
		// produced.
		bbList.add(FromCode);
		FrameBean.addInt2List(bean.gallery,bbList);	
		
		bbList.add(bean.type);	
		FrameBean.addShort2List(bean.frameCount,bbList);
		FrameBean.addShort2List(bean.frameNum, bbList);
		FrameBean.addShort2List(bean.getFrameXuhao(), bbList);
		
		// Receivers must know from context whether these optional fields are present, since a zero
		// value removes the bytes entirely instead of writing zeros.
		if(bean.getSpecialIndentify()!=0)//特殊标识，为零不加就行
		{
			FrameBean.addShort2List(bean.getSpecialIndentify(), bbList);
		}
		if(bean.getDeviceType()!=0)//设备机型，为零不加就行
		{
			FrameBean.addShort2List(bean.getDeviceType(), bbList);
		}
			
		FrameBean.addShort2List(bean.msgType, bbList);
		for(int i=0;i<bean.msgContent.length;i++){
			 byte b=bean.msgContent[i];
			bbList.add(b);
		}
		// 数据包尾生成（校验码）crc32
		CRC32 crc=new CRC32();
		byte[] bb=new byte[bbList.size()];
		for(int i=0;i<bb.length;i++){
			bb[i]=bbList.get(i);
		}
		crc.update(bb);
		// CRC32.getValue returns an unsigned 32-bit value in a long; the int cast keeps those same
		// 32 bits for the four-byte field.
		int crcValue=(int)crc.getValue();
		FrameBean.addInt2List(crcValue, bbList);
		// The end marker is appended after the CRC, so it is not covered by the checksum.
		byte []ends=ConnConfig.endWith.getBytes();
		for(int i=0;i<ends.length;i++)
			bbList.add(ends[i]);
		byte []pacg=new byte[bbList.size()];
		for(int i=0;i<pacg.length;i++)
			pacg[i]=bbList.get(i);
		return pacg;
	}
	
	/**
	 * Appends the bytes in the order ByteUtils.int2byte returns them, which fixes the byte order
	 * of every int field in the frame.
	 */
	public static void addInt2List(int source,List<Byte> to){
		byte []bb = ByteUtils.int2byte(source);
		for(int i=0;i<bb.length;i++){
			to.add(bb[i]);
		}
	}
	public static void addShort2List(short souce,List<Byte> to){
		byte []bb=ByteUtils.short2byte(souce);
		for(int i=0;i<bb.length;i++){
			to.add(bb[i]);
		}
	}
	public byte getVersonCode() {
		return versonCode;
	}
	public void setVersonCode(byte verCode) {
		this.versonCode = verCode;
	}
	public byte getFrom() {
		return from;
	}
	public void setFrom(byte from) {
		this.from = from;
	}
	public int getGallery() {
		return gallery;
	}
	public void setGallery(int gallery) {
		this.gallery = gallery;
	}
	public byte getType() {
		return type;
	}
	public void setType(byte type) {
		this.type = type;
	}
	public short getFrameCount() {
		return frameCount;
	}
	public void setFrameCount(short fCount) {
		this.frameCount = fCount;
	}
	public short getFrameNum() {
		return frameNum;
	}
	public void setFrameNum(short fNum) {
		this.frameNum = fNum;
	}
	public short getFrameXuhao() {
		return frameXuhao;
	}
	public void setFrameXuhao(short frameXuhao) {
		this.frameXuhao = frameXuhao;
	}
	public short getMsgType() {
		return msgType;
	}
	public void setMsgType(short msgType) {
		this.msgType = msgType;
	}
	public byte[] getMsgContent() {
		return msgContent;
	}
	public void setMsgContent(byte[] msgContent) {
		this.msgContent = msgContent;
	}
	public short getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(short deviceType) {
		this.deviceType = deviceType;
	}

}
