/*
 * Language code constants: region-qualified codes such as zh-cn and en-us, single codes for
 * several European languages, and bare zh and en codes for matching on language alone.
 */
package com.pelrerex.pro.utils;

public class LanguageUtil {
	
	/**
	 * 简体中文
	 */
	public static final String ZH = "zh-cn";
	/**
	 * 繁体-澳门
	 */
	public static final String ZH_MO = "zh-mo";
	/**
	 * 繁体-香港
	 */
	public static final String ZH_HK = "zh-hk";
	/**
	 * 繁体-台湾
	 */
	public static final String ZH_TW = "zh-tw";
	/**
	 * 英文
	 */
	public static final String EN = "en-us";
	/**
	 * 荷兰语
	 */
	public static final String NL = "nl";
	/**
	 * 法语
	 */
	public static final String FR = "fr";
	/**
	 * 意大利语
	 */
	public static final String IT = "it";
	/**
	 * 西班牙
	 */
	public static final String ES = "es";
	/**
	 * 德语
	 */
	public static final String DE = "de";
	
	/**
	 * 俄语
	 */
	public static final String RU = "ru";
	/**
	 * 中文
	 */
	public static final String ZH_Language = "zh";
	/**
	 * 英文
	 */
	public static final String EN_Language = "en";
}
