// Stand-in for the WinnerMicro SmartConfig SDK's error (not served by any registry).
package com.winnermicro.smartconfig;

public class OneShotException extends Exception {

	public OneShotException(String message, Throwable cause) {
		super(message, cause);
	}
}
