/*
 * Collects the pending firmware updates reported over the long connection, plus a flag for whether
 * the app itself needs an update. Each DeviceAndVersion holds a device state code and a target
 * version, and resolves its device id from GlobalInfo.userInfo when built. The outer class reports
 * whether any entry is for nox (code 2) or Bluetooth (1, 9 or 10). rankList moves the nox entry to
 * the end so that it is updated last.
 */
package com.pelrerex.pro.bean;

import com.pelrerex.pro.utils.GlobalInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 存在长连接中的设备状态
 * 
 */
public class LongSocketUpdateInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private byte appNeedUpdate;// 是否需要升级APP
	/**
	 * Starts empty and is filled through addDevices; setList can replace it wholesale, and of the
	 * methods here only clear checks it for null.
	 */
	private List<DeviceAndVersion> list = new ArrayList<LongSocketUpdateInfo.DeviceAndVersion>();

	public void addDevices(DeviceAndVersion version) {
		this.list.add(version);
	}
	@Override
	public String toString() {
		return "LongSocketUpdateInfo [appNeedUpdate=" + appNeedUpdate + ", list=" + list + ", getAppNeedUpdate()="
				+ getAppNeedUpdate() + ", getList()=" + getList() + ", isNoxNeedUpdated()=" + isNoxNeedUpdated()
				+ ", isBleNeedUpdated()=" + isBleNeedUpdated() + ", getClass()=" + getClass() + ", hashCode()="
				+ hashCode() + ", toString()=" + super.toString() + "]";
	}

	/**
	 * 把nox设备放到最后，升级的时候nox最后升级
	 */
	public void rankList() {
		// Holds the code-2 entry while the loop removes it from its slot, then re-appends it. For
		// example, [nox, ble] becomes [ble, nox], and an empty list stays unchanged.
		DeviceAndVersion needRanked = null;
		for (int i = 0; i < list.size(); i++) {
			DeviceAndVersion version = list.get(i);
			if (version.getDeviceState() == 2) {
				needRanked = version;
				list.remove(i);
			}
		}
		if (needRanked != null) {
			list.add(needRanked);
		}
	}

	public byte getAppNeedUpdate() {
		return appNeedUpdate;
	}

	public void setAppNeedUpdate(byte appNeedUpdate) {
		this.appNeedUpdate = appNeedUpdate;
	}

	public List<DeviceAndVersion> getList() {
		return list;
	}

	public void setList(List<DeviceAndVersion> list) {
		this.list = list;
	}

	/**
	 * nox是否需要升级
	 * @return
	 */
	public boolean isNoxNeedUpdated() {
		// Stops at the first code-2 entry; an empty list gives false.
		boolean isUpdate = false;
		for (int i = 0; i < list.size(); i++) {
			DeviceAndVersion version = list.get(i);
			if (version.getDeviceState() == 2) {
				isUpdate = true;
				break;
			}
		}
		return isUpdate;
	}
	/**
	 * 蓝牙设备是否需要升级
	 * @return
	 */
	public boolean isBleNeedUpdated() {
		// Counts codes 1, 9 and 10 as Bluetooth and stops at the first match; an empty list gives
		// false.
		boolean isUpdate = false;
		for (int i = 0; i < list.size(); i++) {
			DeviceAndVersion version = list.get(i);
			if (version.getDeviceState() == 1 || version.getDeviceState() == 9||version.getDeviceState() == 10) {
				isUpdate = true;
				break;
			}
		}
		return isUpdate;
	}

	/**
	 * 清空list
	 */
	public void clear() {
		if (this.list != null) {
			this.list.clear();
		}
	}

	/**
	 * 里面存的设备固件版本信息
	 * 
	 */
	public static class DeviceAndVersion implements Serializable {
		/**
		 * Resolves deviceId at once from GlobalInfo.userInfo, so that global user info and the
		 * matching device must already be set before construction.
		 */
		public DeviceAndVersion(short deviceState, short updateVerson) {
			super();
			this.deviceState = deviceState;
			this.updateVerson = updateVerson;
			InitDeviceID();
		}
		public void InitDeviceID(){
			// Codes 1 and 9 take the Bluetooth device's id and 2 takes nox's. Any other code, 10
			// included, leaves deviceId null until setDeviceId is called.
			switch (deviceState) {
			case 1:
			case 9:
				deviceId=GlobalInfo.userInfo.bleDevice.deviceId;
				break;
			case 2:
				deviceId=GlobalInfo.userInfo.nox.deviceId;
				break;
			default:
				break;
			}
		}
		public String getUpdateInfo(){
			return updateInfo;
		}
		public void setUpdateInfo(String updateInfo){
			this.updateInfo = updateInfo;
		}
		@Override
		public String toString() {
			return "DeviceAndVersion [deviceState=" + deviceState + ", updateVerson=" + updateVerson + ", deviceId="
					+ deviceId + ", getDeviceState()=" + getDeviceState() + ", getUpdateVerson()=" + getUpdateVerson()
					+ ", getDeviceId()=" + getDeviceId() + ", getClass()=" + getClass() + ", hashCode()=" + hashCode()
					+ ", toString()=" + super.toString() + "]";
		}

		private String updateInfo;
		private short deviceState;// 设备状态 1、9：蓝牙设备，2：nox设备
		private short updateVerson;// 升级版本
		private String deviceId;// 根据设备状态判断是蓝牙还是nox设备id

		public short getDeviceState() {
			return deviceState;
		}

		public void setDeviceState(short deviceState) {
			this.deviceState = deviceState;
		}

		public short getUpdateVerson() {
			return updateVerson;
		}

		public void setUpdateVerson(short updateVerson) {
			this.updateVerson = updateVerson;
		}

		public String getDeviceId() {
			return deviceId;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}


	}


}
