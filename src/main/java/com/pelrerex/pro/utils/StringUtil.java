package com.pelrerex.pro.utils;

import android.text.TextUtils;
import android.widget.TextView;

import com.pelrerex.pro.ui.SleepApplication;
import com.zendario.pelrerex.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class StringUtil {

	public static final DecimalFormat DF_2 = new DecimalFormat("00");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	private static final Pattern PWD = Pattern.compile("^[\\x21-\\x7E]+$");

	/**
	 * The string resId with a product name put in for its %1$s: nameType 100 RestOn, 200 pillow,
	 * 400 buckle (Milky), 1000 the app. Other types leave the string as it is.
	 */
	public static String stringNameReplace(int resId, int nameType) {
		SleepApplication app = SleepApplication.getInstance();
		int nameRes;
		switch (nameType) {
		case 100:
			nameRes = R.string.product_name_reston;
			break;
		case 200:
			nameRes = R.string.product_name_pillow;
			break;
		case 400:
			nameRes = R.string.product_name_buckle;
			break;
		case 1000:
			nameRes = R.string.app_name;
			break;
		default:
			return app.getString(resId);
		}
		return app.getString(resId, app.getString(nameRes));
	}

	/** One line while the text has at most maxChars characters, two lines beyond; callers may pass no view. */
	public static void modifyTextViewLine(TextView tv, int maxChars) {
		if (tv == null) {
			return;
		}
		CharSequence text = tv.getText();
		tv.setMaxLines(text != null && text.length() > maxChars ? 2 : 1);
	}

	/** text cut to maxChars characters, with "..." in place of the rest. */
	public static String replaceExtraCharacter(String text, int maxChars) {
		if (text == null || text.length() <= maxChars) {
			return text;
		}
		return text.substring(0, maxChars) + "...";
	}

	public static boolean validateEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	public static boolean validatePhoneNumber(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	/** Printable ASCII only, no spaces. */
	public static boolean checkPwd(String pwd) {
		return pwd != null && PWD.matcher(pwd).matches();
	}

	public static String getFileNameFromUrl(String url) {
		String name = url;
		int q = name.indexOf('?');
		if (q >= 0) {
			name = name.substring(0, q);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	/** Android's int form of an IPv4 address (first octet in the low byte) as dotted text. */
	public static String int2IP(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/** The four octets of dotted text in order; empty or malformed text gives 0.0.0.0. */
	public static byte[] ip2ByteArray(String ip) {
		byte[] b = new byte[4];
		if (TextUtils.isEmpty(ip)) {
			return b;
		}
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return b;
		}
		try {
			for (int i = 0; i < 4; i++) {
				b[i] = (byte) Integer.parseInt(parts[i]);
			}
		} catch (NumberFormatException e) {
			return new byte[4];
		}
		return b;
	}

	/** Little-endian, as the Nox frames carry the port. */
	public static byte[] int2byte(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static int byteArray2int(byte[] b) {
		return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
	}

	public static String bytesToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}
}
