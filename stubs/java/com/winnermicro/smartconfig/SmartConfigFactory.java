// Stand-in for the WinnerMicro SmartConfig SDK (not served by any registry). The real SDK spreads
// the Wi-Fi name and password over LAN broadcast/multicast for a device that is not on the
// network yet; this one sends them, once a round, as one UDP datagram to the loopback address (127.0.0.1), port PORT
// (UTF-8 SSID, a 0 byte, UTF-8 password), where a Nox stand-in can listen and answer.
package com.winnermicro.smartconfig;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class SmartConfigFactory {
	public static final int PORT = 65530;
	private static final long ROUND_MS = 500;

	public ISmartConfig createSmartConfig(ConfigType type, final Context context) {
		return new ISmartConfig() {
			private volatile boolean stopped;

			@Override
			public boolean startConfig(String password) throws OneShotException {
				if (stopped) {
					return false;
				}
				WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
				String ssid = info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())
						? "" : info.getSSID().replace("\"", "");
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
				body.write(name, 0, name.length);
				body.write(0);
				byte[] pwd = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
				body.write(pwd, 0, pwd.length);
				byte[] data = body.toByteArray();
				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), PORT));
					Thread.sleep(ROUND_MS);
				} catch (IOException e) {
					throw new OneShotException(e.getMessage(), e);
				} catch (InterruptedException e) {
					stopped = true;
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
				return !stopped;
			}

			@Override
			public void stopConfig() {
				stopped = true;
			}
		};
	}
}
