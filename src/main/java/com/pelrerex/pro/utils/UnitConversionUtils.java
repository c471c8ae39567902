package com.pelrerex.pro.utils;

/** Height as centimetres or feet/inches text such as 5'7"; weight as whole kilograms or pounds. */
public class UnitConversionUtils {

	private static final double CM_PER_INCH = 2.54;
	private static final double LB_PER_KG = 2.20462;

	public static String cmToFtIn(int cm) {
		int inches = (int) Math.round(cm / CM_PER_INCH);
		return inches / 12 + "'" + inches % 12 + "\"";
	}

	/** Inverse of cmToFtIn; text without a ' is read as inches only. */
	public static int FtInToCm(String ftIn) {
		String s = ftIn.trim().replace("\"", "");
		int feet = 0;
		int inches = 0;
		int idx = s.indexOf('\'');
		if (idx >= 0) {
			feet = parse(s.substring(0, idx));
			inches = parse(s.substring(idx + 1));
		} else {
			inches = parse(s);
		}
		return (int) Math.round((feet * 12 + inches) * CM_PER_INCH);
	}

	private static int parse(String s) {
		s = s.trim();
		return s.length() == 0 ? 0 : Integer.parseInt(s);
	}

	public static int kgToLb(int kg) {
		return (int) Math.round(kg * LB_PER_KG);
	}

	public static int lbToKg(int lb) {
		return (int) Math.round(lb / LB_PER_KG);
	}
}
