package com.pelrerex.pro.bean;

/**
 * Installed and newest version of the app or of one device type, from URL_CHECK_UPDATE.
 */
public class VersionInfo {

	public short deviceType;
	public float curVerCode;
	public String curVerName;
	public float newVerCode;
	public String newVerName;
	public String updateInfo;
	public String fileUrl;
	public long crcBin;
	public long crcDes;
	/** 2 means a forced update */
	public int updateType;

	public VersionInfo() {
	}

	public VersionInfo(short deviceType) {
		this.deviceType = deviceType;
	}

	public boolean hasNewVersion() {
		return newVerCode > curVerCode;
	}

	@Override
	public String toString() {
		return "VersionInfo [deviceType=" + deviceType + ", curVerCode=" + curVerCode + ", curVerName=" + curVerName
				+ ", newVerCode=" + newVerCode + ", newVerName=" + newVerName + ", fileUrl=" + fileUrl
				+ ", updateType=" + updateType + "]";
	}
}
