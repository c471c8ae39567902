// Stand-in for the WinnerMicro SmartConfig SDK's sender (not served by any registry).
package com.winnermicro.smartconfig;

public interface ISmartConfig {

	/** Sends one round of the credentials; false once stopped. */
	boolean startConfig(String password) throws OneShotException;

	void stopConfig();
}
