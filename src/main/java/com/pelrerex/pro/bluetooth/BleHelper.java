/*
 * Wraps the platform Bluetooth LE adapter as a process-wide singleton that scans for devices,
 * holds one GATT link at a time and exchanges bytes over it. A scan runs until stopScan, which a
 * delayed handler task calls once the scan time ends; each advertisement is decoded into a device
 * id and filtered by device type before it reaches the scan listener. connectDevice opens the
 * link, and the GATT callback finds the fixed write and notify services, turns on notifications
 * and only then reports STATE_CONNECTED to every registered state listener. sendPacket splits
 * outgoing data into 20-byte characteristic writes, and incoming notifications go to the single
 * data listener.
 */
package com.pelrerex.pro.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.SystemClock;

import com.pelrerex.pro.bean.BleDevice;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.SleepUtil;

import java.util.ArrayList;
import java.util.UUID;

public class BleHelper {
	/**
	 * STATE_DISCONNECTED (0) and STATE_CONNECTED (2) have the same values as BluetoothProfile's
	 * disconnected and connected states, which the GATT callback compares with and assigns
	 * directly.
	 */
	public static final int STATE_DISCONNECTED = 0;// 蓝牙模块的状态
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_LOW_POWER = 100;
	public static final int REQCODE_OPEN_BT = 2457;
	/**
	 * Default scan duration in milliseconds, passed to postDelayed for the stop timer.
	 */
	public static final int SCAN_PERIOD = 3000;

	public static final String ACTION_LOW_POWER = "com.zendario.pelrerex.Device_LowPower";
	public static final String ACTION_FULL_POWER = "com.zendario.pelrerex.Device_FullPower";

	private static final String TAG = BleHelper.class.getSimpleName();

	/**
	 * volatile so that the double-checked lock in getInstance never hands out a partly built
	 * object.
	 */
	private static volatile BleHelper instance;

	private BluetoothGatt mBluetoothGatt;

	private Context mContext;

	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;// 蓝牙扫描状态

	/**
	 * Guarded by synchronizing on the list itself in add, remove, clear and the snapshot taken in
	 * onBleStateChanged.
	 */
	private ArrayList<BleStateChangedListener> bleStateListeners = new ArrayList<BleStateChangedListener>();

	/**
	 * Set to CONNECTING by connectDevice, to CONNECTED only after service discovery finds the
	 * notify characteristic, and to DISCONNECTED by disconnect.
	 */
	private int mConnectionState = STATE_DISCONNECTED;// 蓝牙状态

	/**
	 * Standard Client Characteristic Configuration descriptor; writing the enable value to it
	 * makes the device start sending notifications.
	 */
	private static final UUID BLE_NOTIFY_DESCRIPTOR_UUID = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final UUID BLE_NOTIFY_SERVER_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

	private static final UUID BLE_WRITE_SERVER_UUID = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
	private static final UUID BLE_WRITE_UUID = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

	/**
	 * Both are set in onServicesDiscovered and stay null until then; sendPacket writes nothing
	 * while gcWrite is null.
	 */
	private BluetoothGattCharacteristic gcNotify;// 接收数据Char
	private BluetoothGattCharacteristic gcWrite;// 发送数据char

	/**
	 * Created without a looper argument, so it is bound to the looper of the thread that builds
	 * the singleton, and the stop task runs there.
	 */
	private final Handler mHandler = new Handler();
	// 停止扫描定时器
	private final Runnable stopScanTask = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	private static final byte[] mLock = new byte[0];

	/**
	 * The outer check skips the lock after the first creation; the inner check stops two threads
	 * that both saw null from each building an instance. Only the first caller's context is kept,
	 * and later arguments are ignored.
	 */
	public static BleHelper getInstance(Context context) {
		if (instance == null) {
			synchronized (mLock) {
				if (instance == null) {
					instance = new BleHelper(context);
				}
			}
		}
		return instance;
	}

	/**
	 * getAdapter can return null on hardware without Bluetooth, which is why the other methods
	 * check mBluetoothAdapter before use.
	 */
	private BleHelper(Context context) {
		mContext = context;
		final BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	public boolean isBluetoothOpen() {
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	public boolean isSupportBle() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public void scanBleDevice(short deviceType, BleScanListener bleScanListener) {
		scanBleDevice(deviceType, SCAN_PERIOD, bleScanListener);
	}

	/**
	 * Ignored, with no listener callback, while a scan is running or Bluetooth is off. The stop
	 * timer is posted before startLeScan, so the scan ends after scanTime ms unless stopScan runs
	 * first. Device type and listener go into fields that the scan callback reads.
	 */
	public void scanBleDevice(short deviceType, int scanTime, BleScanListener bleScanListener) {
		if (mScanning || !isBluetoothOpen()) {
			return;
		}

		mScanning = true;
		this.deviceType = deviceType;
		this.bleScanListener = bleScanListener;

		if (this.bleScanListener != null) {
			bleScanListener.onScanStart();
		}

		mHandler.postDelayed(stopScanTask, scanTime);
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		LogUtil.logE("蓝牙开始扫描");

	}

	/**
	 * Acts only once per scan. Removing the pending stopScanTask matters: otherwise the timer from
	 * this scan could fire during a later scan and end it early.
	 */
	public void stopScan() {
		if (mScanning) {
			LogUtil.logE("蓝牙停止扫描");
			mScanning = false;
			mHandler.removeCallbacks(stopScanTask);
			if (bleScanListener != null) {
				bleScanListener.onBleScanFinish();
			}

			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	public interface BleScanListener {
		void onScanStart();

		void onBleScan(BleDevice bleDevice);

		void onBleScanFinish();
	}

	private BleScanListener bleScanListener;
	private short deviceType;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					// Records shorter than 23 bytes cannot hold the 12 id bytes at offsets 11 to
					// 22, so they are dropped.
					if (scanRecord.length < 23) {
						return;
					}

					byte[] scans = new byte[12];
					for (int i = 11; i < 23; i++) {
						scans[i - 11] = scanRecord[i];
					}

					// Decoded with the platform default charset.
					String str = new String(scans);

					// Example: bytes reading "ab1234567890" give "AB-1234567890": the first two
					// characters are upper-cased and a hyphen is put in front of the rest.
					final String deviceId = str.substring(0, 2).toUpperCase() + "-" + str.substring(2);

					if (bleScanListener != null) {
						short dType = SleepUtil.getDeviceTypeByName(deviceId);
						// 10000 表示不限定类型，只接受类型 1 和 9 的设备
						if (deviceType == 10000) {
							if (dType == 1) {
								callBackBleScan(device, deviceId, dType);
							} else if (dType == 9) {
								callBackBleScan(device, deviceId, dType);
							}

						} else {
							// Any other requested type must match exactly. Each matching
							// advertisement makes its own callback, so one device can be reported
							// several times in one scan.
							if (dType == deviceType) {
								callBackBleScan(device, deviceId, dType);
							}
						}
					}
				}

				// The decoded id serves as both deviceId and deviceName, and modelName is the
				// advertised name, which can be null.
				private void callBackBleScan(BluetoothDevice device, final String deviceId, short dType) {
					BleDevice bleDevice = new BleDevice();
					bleDevice.modelName = device.getName();
					bleDevice.deviceId = deviceId;
					bleDevice.deviceName = deviceId;
					bleDevice.address = device.getAddress();
					bleDevice.deviceType = dType;
					bleScanListener.onBleScan(bleDevice);
				}
			};

	/**
	 * The listener is registered before the address is validated, so it stays registered even when
	 * no connection starts. Any existing link is closed first, so late callbacks from it fail the
	 * identity checks in mGattCallback. autoConnect is false, which asks for a direct connection
	 * attempt.
	 */
	public void connectDevice(String address, BleStateChangedListener bleStateChangedListener) {
		if (address == null || mBluetoothAdapter == null) {
			return;
		}
		addBleStateChangedListener(bleStateChangedListener);
		if (BluetoothAdapter.checkBluetoothAddress(address)) {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			LogUtil.showMsg(TAG + " connectDevice=============address:" + address
					+ ",device:" + (device == null));

			if (device != null) {
				disconnect();
				mConnectionState = STATE_CONNECTING;
				onBleStateChanged(mConnectionState);
				mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

			}
		}
	}

	/**
	 * Releases the link and resets the state without telling listeners; only the GATT callback
	 * path reports a disconnect. Does nothing when there is no link.
	 */
	public void disconnect() {
		if (mBluetoothAdapter != null && mBluetoothGatt != null) {
			LogUtil.showMsg(TAG + " disconnect--------------");
			try {
				mBluetoothGatt.close();
				mBluetoothGatt.disconnect();
			} catch (Exception e) {
			}
			mBluetoothGatt = null;
			mConnectionState = STATE_DISCONNECTED;
		}
	}

	private final BluetoothGattCallback mGattCallback =
			new BluetoothGattCallback() {

				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
					// Drops events from a GATT object that disconnect or a newer connectDevice has
					// already replaced.
					if (gatt != mBluetoothGatt) {
						return;
					}
					if (newState == BluetoothProfile.STATE_CONNECTED) {

						// Skips discovery when already connected, so a repeated connected event
						// does not start discovery again.
						if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
							LogUtil.showMsg(TAG + " onConnectionStateChange1 status:" + status + ",newState:" + newState);

							boolean result = mBluetoothGatt.discoverServices();

							LogUtil.showMsg(TAG + "discoverServices--" + result);
						}

					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

						// Reports each disconnect once: after the first, mConnectionState is 0,
						// which equals newState.
						if (mConnectionState != newState) {
							LogUtil.showMsg(TAG + " onConnectionStateChange2 status:" + status + ",newState:" + newState);
							disconnect();
							mConnectionState = newState;
							onBleStateChanged(mConnectionState);
						}

					} else {
						LogUtil.showMsg(TAG + " onConnectionStateChange3 status:" + status + ",newState:" + newState);
					}
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					// On failure or a missing service, the state stays CONNECTING and listeners
					// hear nothing more.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						BluetoothGattService gs_write = gatt.getService(BLE_WRITE_SERVER_UUID);
						BluetoothGattService gs_read = gatt.getService(BLE_NOTIFY_SERVER_UUID);
						if (gs_write == null || gs_read == null) {
							return;
						}

						gcWrite = gs_write.getCharacteristic(BLE_WRITE_UUID);

						gcNotify = gs_read.getCharacteristic(BLE_NOTIFY_CHARACTERISTIC_UUID);
						// CONNECTED depends only on the notify characteristic; gcWrite may still
						// be null, and then sendPacket writes nothing.
						if (gcNotify != null) {
							int charaRxProp = gcNotify.getProperties();
							if ((charaRxProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
								setCharacteristicNotification(gcNotify, true);
							}
							mConnectionState = STATE_CONNECTED;
							onBleStateChanged(mConnectionState);
						}
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt,
												 BluetoothGattCharacteristic characteristic, int status) {

				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt,
													BluetoothGattCharacteristic characteristic) {
					if (gatt != mBluetoothGatt) {
						return;
					}
					// Only non-empty values from the notify characteristic reach the data
					// listener.
					if (BLE_NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
						byte[] data = characteristic.getValue();
						int size = data == null ? 0 : data.length;

						if (size > 0) {
							if (bleDataListener != null) {
								bleDataListener.handleData(data);
							}
						}
					}
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt,
												  BluetoothGattCharacteristic characteristic, int status) {

				}
			};

	public int getBleState() {
		return mConnectionState;
	}

	/**
	 * Listeners are notified from a copy of the list, so listeners added or removed inside
	 * onStateChanged take effect from the next state change.
	 */
	public void onBleStateChanged(int state) {
		ArrayList<BleStateChangedListener> snapshot;
		synchronized (bleStateListeners) {
			snapshot = new ArrayList<BleStateChangedListener>(bleStateListeners);
		}
		for (BleStateChangedListener l : snapshot) {
			l.onStateChanged(state);
		}
	}

	/**
	 * 20 bytes is the ATT payload for a write at the default MTU of 23, after the 3-byte header.
	 */
	private static final int BLE_SEND_PACK_SIZE = 20;

	/**
	 * Sends buffer bytes from index 0 up to limit, whatever the position, in chunks of up to 20;
	 * for example a limit of 45 gives writes of 20, 20 and 5. Returns the result of the last write
	 * tried, and false for a null packet or buffer. It sleeps at least 20 ms per chunk, which
	 * blocks the calling thread.
	 */
	public boolean sendPacket(final DataPacket pack) {
		boolean res = false;
		try {
			if (pack == null || pack.buffer == null) {
				return res;
			}

			// Copying starts at index 0 of the backing array, whatever the buffer's position or
			// array offset.
			final byte[] buf = pack.buffer.array();
			int countCur = 0;// 当前发送偏移
			int countSent = 0;// 已发送字节数
			int countTotal = pack.buffer.limit();// 需要发送字节数
			int countWrite = 0;// 本次分包发送数量

			do {
				// The last chunk takes whatever remains.
				if (countTotal - countSent < BLE_SEND_PACK_SIZE) {
					countWrite = countTotal - countSent;
				} else {
					countWrite = BLE_SEND_PACK_SIZE;
				}

				// Without a link or write characteristic the offsets still advance, so the loop
				// ends without writing and res keeps its previous value.
				if (mBluetoothGatt != null && gcWrite != null) {
					byte[] send_buf = new byte[countWrite];
					System.arraycopy(buf, countCur, send_buf, 0, countWrite);
					gcWrite.setValue(send_buf);

					int nRetry = 3;
					// Up to three attempts 20 ms apart; writeCharacteristic returns false when the
					// write cannot be queued, for example while another GATT operation is pending.
					while (nRetry-- > 0) {
						res = mBluetoothGatt.writeCharacteristic(gcWrite);
						if (res) {
							break;
						}
						SystemClock.sleep(20);
					}
					// After three failures nRetry has counted down to -1, so the remaining chunks
					// are dropped and false is returned.
					if (!res) {
						// 重试次数用完仍失败
						if (nRetry < 0) {
							break;
						}
					}

					// Waits after each chunk so that the previous write has time to finish before
					// the next setValue.
					SystemClock.sleep(20);
				}

				countCur += countWrite;
				countSent += countWrite;

			} while (countSent < countTotal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Turns on local delivery for the characteristic, then writes the descriptor so the device
	 * starts sending. The enabled flag affects only the local call; the descriptor always gets the
	 * enable value.
	 */
	private void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter != null && mBluetoothGatt != null) {
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
			final BluetoothGattDescriptor descriptor = characteristic
					.getDescriptor(BLE_NOTIFY_DESCRIPTOR_UUID);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Null and duplicate listeners are ignored.
	 */
	public void addBleStateChangedListener(BleStateChangedListener l) {
		synchronized (bleStateListeners) {
			if (l != null && !bleStateListeners.contains(l)) {
				bleStateListeners.add(l);
			}
		}
	}

	public void removeBleStateChangedListener(BleStateChangedListener l) {
		synchronized (bleStateListeners) {
			bleStateListeners.remove(l);
		}
	}

	public void removeAllBleStateChangedListener() {
		synchronized (bleStateListeners) {
			bleStateListeners.clear();
		}
	}

	public interface BleStateChangedListener {
		void onStateChanged(int state);
	}

	public interface BleDataListener {
		void handleData(byte[] data);
	}

	/**
	 * Only one data listener exists; each set replaces it, and null stops delivery.
	 */
	private BleDataListener bleDataListener;

	public void setBleDataListener(BleDataListener l) {
		this.bleDataListener = l;
	}
}
