// Stand-in for the WinnerMicro SmartConfig SDK (not served by any registry): how the Wi-Fi
// credentials are sent.
package com.winnermicro.smartconfig;

public enum ConfigType {
	UDP
}
