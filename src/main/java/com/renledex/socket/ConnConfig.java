package com.renledex.socket;

public class ConnConfig {
	/** Frame end marker: 4 ASCII bytes after the CRC32 of every frame. */
	public static String endWith = "$_@-";
}
