package com.pelrerex.pro;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.pelrerex.pro.bluetooth.BleHelper;

/**
 * The phone's Bluetooth for the BLE devices, through Robolectric's Bluetooth shadows: puts the device stand-ins
 * (stubs/server/stub RestonStub, MilkyStub) on the air, answers the app's LE scans with their advertisements and
 * carries GATT writes and notifications between the app and them. Start steps: {@code ble <id> [version]} (a device
 * in range, e.g. Z1-, Z2-, P1- or B1- and ten letters or digits), {@code ble <id> away}, {@code ble <id> bed} (the
 * sleeper goes to bed: the device records a night), {@code ble <id> battery <percent>}, {@code ble speed <simulated
 * seconds per second>}, {@code ble <id> off} (taken off the sleeper: the device reads nothing).
 */
public final class BleSteps {
	static final UUID NOTIFY_SERVICE = uuid("ffe0"), NOTIFY = uuid("ffe4"), WRITE_SERVICE = uuid("ffe5"), WRITE = uuid("ffe9"),
			CCC = uuid("2902");
	public static final Map<String, stub.BleStub> DEVICES = new LinkedHashMap<>();
	private static Thread air;

	private BleSteps() {
	}

	static void step(Start start, String[] p) throws Exception {
		String[] a = String.join(" ", p).split("\\s+");
		if (a[1].equals("speed")) {
			for (stub.BleStub d : DEVICES.values()) {
				d.timeScale = Double.parseDouble(a[2]);
			}
		} else if (a.length < 3 || a[2].matches("[0-9.]+")) {
			stub.BleStub d = device(a[1], a.length > 2 ? a[2] : null);
			System.out.println("  " + d.name() + " " + d.id + " in range");
		} else {
			stub.BleStub d = DEVICES.get(a[1]);
			if (a[2].equals("away")) {
				d.away();
			} else if (a[2].equals("bed")) {
				d.worn = true;
				d.startRecording();
			} else if (a[2].equals("off")) {
				d.worn = false;
			} else if (a[2].equals("battery")) {
				d.battery = Double.parseDouble(a[3]);
			}
		}
	}

	/**
	 * The device with this id in range, made at the given firmware version (default: one older than the web stub's)
	 * if new; Bluetooth is switched on and the phone has storage.
	 */
	public static synchronized stub.BleStub device(String id, String version) {
		stub.BleStub d = DEVICES.get(id);
		if (d == null) {
			d = id.startsWith("B") ? new stub.MilkyStub(id, version == null ? "1.05" : version)
					: new stub.RestonStub(id, version == null ? (id.startsWith("Z2") ? "2.05" : "1.05") : version);
			DEVICES.put(id, d);
		}
		d.inRange = true;
		shadowOf(adapter()).setEnabled(true);
		remote(adapter(), d);
		// the phone's storage, where the app keeps downloaded firmware
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 131072, 131072);
		if (air == null) {
			air = new Thread(BleSteps::air, "ble-air");
			air.setDaemon(true);
			air.start();
		}
		return d;
	}

	/** The adapter the app's BleHelper uses (its singleton outlives a test's application). */
	static BluetoothAdapter adapter() {
		try {
			Field f = BleHelper.class.getDeclaredField("mBluetoothAdapter");
			f.setAccessible(true);
			return (BluetoothAdapter) f.get(BleHelper.getInstance(RuntimeEnvironment.getApplication()));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Each device in range is seen once by each running scan, on the main thread as the app's callbacks expect. */
	private static void air() {
		Set<String> seen = new HashSet<>();
		Handler main = new Handler(Looper.getMainLooper());
		while (true) {
			try {
				Thread.sleep(150);
				BluetoothAdapter adapter = adapter();
				Set<BluetoothAdapter.LeScanCallback> scans = new HashSet<>(shadowOf(adapter).getLeScanCallbacks());
				Set<String> now = new HashSet<>();
				for (BluetoothAdapter.LeScanCallback cb : scans) {
					for (stub.BleStub d : DEVICES.values().toArray(new stub.BleStub[0])) {
						String key = System.identityHashCode(cb) + d.id;
						if (!d.available()) {
							continue;
						}
						now.add(key);
						if (seen.add(key)) {
							main.post(() -> {
								if (shadowOf(adapter).getLeScanCallbacks().contains(cb)) {
									cb.onLeScan(remote(adapter, d), -50 - (d.address.hashCode() & 0x1f), d.advertisement());
								}
							});
						}
					}
				}
				seen.retainAll(now);
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				// a test ended under the thread's feet; the next round looks again
			}
		}
	}

	/** The app's BluetoothDevice for d; a GATT connection to it reaches d when d is in range. */
	static BluetoothDevice remote(BluetoothAdapter adapter, stub.BleStub d) {
		BluetoothDevice b = adapter.getRemoteDevice(d.address);
		shadowOf(b).setName(d.name());
		shadowOf(b).setGattConnectionInterceptor(gatt -> {
			if (d.available()) {
				new Handler(Looper.getMainLooper()).postDelayed(() -> connect(d, gatt), 100);
			}
		});
		return b;
	}

	private static void connect(stub.BleStub d, BluetoothGatt gatt) {
		ShadowBluetoothGatt g = shadowOf(gatt);
		if (g.isClosed()) {
			return;
		}
		BluetoothGattService notifyService = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		notifyService.addCharacteristic(notify);
		BluetoothGattService writeService = new BluetoothGattService(WRITE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		writeService.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		g.addDiscoverableService(notifyService);
		g.addDiscoverableService(writeService);
		g.allowCharacteristicNotification(notify);
		final BluetoothGattCallback app = g.getGattCallback();
		g.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gt, int status, int state) {
				app.onConnectionStateChange(gt, status, state);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gt, int status) {
				app.onServicesDiscovered(gt, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gt, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(gt, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic c, int status) {
				if (WRITE.equals(c.getUuid())) {
					d.write(c.getValue().clone());
				}
				app.onCharacteristicWrite(gt, c, status);
			}
		});
		d.link(new stub.BleStub.Radio() {
			@Override
			public void notify(byte[] value) {
				if (g.isClosed()) {
					d.link(null);
					return;
				}
				synchronized (notify) {
					notify.setValue(value);
					app.onCharacteristicChanged(gatt, notify);
				}
			}

			@Override
			public void drop() {
				g.notifyDisconnection(d.address);
			}
		});
		g.notifyConnection(d.address);
	}

	private static UUID uuid(String s) {
		return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
	}
}
