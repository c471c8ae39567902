/*
 * Holds the app's custom push-message permission name as a constant.
 */
package com.zendario.pelrerex;

public final class Manifest {

	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.zendario.pelrerex.permission.JPUSH_MESSAGE";
	}
}
