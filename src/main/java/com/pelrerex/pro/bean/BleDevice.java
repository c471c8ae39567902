/*
 * Adds a Bluetooth address, type code, model name and AutoStart setting to SleepDevice, and
 * appends address and AutoStart to the parent's toString.
 */
package com.pelrerex.pro.bean;

public class BleDevice extends SleepDevice{

	private static final long serialVersionUID = 1L;
	
	public String address;
	public short deviceType;
	public AutoStart autoStart = new AutoStart();
	public String modelName;
	
	@Override
	public String toString() {
		return super.toString()+",address:"+address+","+autoStart;
	}
	

}
