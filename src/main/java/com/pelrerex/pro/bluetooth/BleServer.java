/*
 * Base class for device protocol servers: it sends framed requests through BleHelper, waits for
 * the matching reply on a shared receive queue and passes real-time readings on to registered
 * Handlers. Subclasses supply packet building, the BleHelper and each device operation. sendDevice
 * builds a packet, writes it and polls the queue until a packet with the same sequence number
 * arrives or a poll times out. Operations report through ResultCallback with an M_ code naming the
 * operation, and checkConnect lets them return early with a fallback result when the link is not
 * connected.
 */
package com.pelrerex.pro.bluetooth;

import android.os.Handler;

import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.SleepCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class BleServer {
    /**
     * Static, so every instance shares it, with a capacity of 100. Only consumed here; replies
     * have to be offered into it for sendDevice to find them.
     */
    protected static final BlockingQueue<DataPacket> mReceivePacketQueue = new LinkedBlockingQueue<DataPacket>(100);

    private SleepCallBack rawDataCB; // 原始数据回调

    private List<Handler> realHandler = new ArrayList<Handler>();


    /**
     * The how argument of onResult carries one of these M_ codes, naming the operation that
     * produced the result.
     */
    public interface ResultCallback {
        int M_LOGIN = 0;
        int M_LOGOUT = 1;
        int M_BIND_DEVICE = 2;
        int M_UNBIND_DEVICE = 3;
        int M_UPLOAD_DATA = 4;
        int M_GET_NEW_VERSION = 5;
        int M_GET_DEVICE_VERSION = 6;
        int M_QUERY_DEVICE_STATUS = 7;
        int M_START_COLLECT = 8;
        int M_STOP_COLLECT = 9;
        int M_START_REALTIME_DATA = 10;
        int M_STOP_REALTIME_DATA = 11;
        int M_QUERY_HISTORY_RANGE = 12;
        int M_QUERY_HISTORY_SUMMARY = 13;
        int M_QUERY_HISTORY_DETAIL = 14;
        int M_DOWNLOAD_HISTORY_DATA = 15;
        int M_CLOSE_LOWPOWER_WARN = 16;
        int M_GET_POWER_STATUS = 17;
        int M_SET_AUTO_START = 18;

        int M_PLAY_MUSIC = 19;
        int M_STOP_MUSIC = 20;
        int M_GET_SLEEP_STATUS = 21;
        int M_SET_TIME_SYNC = 22;

        void onResult(int how, Object result);
    }

    protected boolean checkConnect() {
        return getBleState() == BleHelper.STATE_CONNECTED;
    }

    /**
     * When not connected, passes the caller's fallback result to the callback under how and
     * returns false, so the caller can return at once.
     */
    protected boolean checkConnect(ResultCallback callback, int how, Object result) {
        if (!checkConnect()) {
            callbackResult(callback, how, result);
            return false;
        }

        return true;
    }

    /**
     * Posts a message with what 3 and the bean to each handler. Null entries are removed in place,
     * and i-- keeps the shifted element from being skipped: with [h0, null, h2], index 1 is
     * removed, i drops to 0, and the loop's increment lands on h2.
     */
    public void sendRealTimeData(RealTimeBean realTimeValue) {
        if (realHandler != null) {
            for (int i = 0; i < realHandler.size(); i++) {
                Handler handler = realHandler.get(i);
                if (handler != null) {
                    handler.obtainMessage(3, realTimeValue).sendToTarget();
                } else {
                    realHandler.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * 所有接口调用方法通过此方法向外回调结果
     *
     * @param callback
     * @param how
     * @param result
     */
    protected void callbackResult(ResultCallback callback, int how, Object result) {
        if (callback != null) {
            callback.onResult(how, result);
        }
    }

    public abstract BleHelper getBleHelper();

    public abstract DataPacket buildDataPacket(byte packType, byte frameType, DataPacket.BasePacket basePack);

    // 登录
    public abstract void login(String account, int accountType, ResultCallback callback);

    // 登出
    public abstract void logout(ResultCallback callback);

    // 获取ble版本
    public abstract void getDeviceVersion(ResultCallback callback);

    // 查询设备状态
    public abstract void getDeviceStatus(ResultCallback callback);

    public abstract void getSleepStatus(ResultCallback callback);

    // 关闭低电量报警
    public abstract void closeLowPowerWarn(ResultCallback callback);

    // 开始采集数据
    public abstract void startCollect(ResultCallback callback);

    // 停止采集数据
    public abstract void stopCollect(ResultCallback callback);

    /***
     * 开始观察实时数据
     */
    public abstract void startSeeRealtimeData(ResultCallback callback);

    /***
     * 停止观察实时数据
     *
     * @param callback
     */
    public abstract void stopSeeRealtimeData(ResultCallback callback);

    /**
     * 开启原始数据订阅
     *
     * @param callback
     */
    public abstract void startSeeRawData(ResultCallback callback);

    /**
     * 停止上传原始数据
     *
     * @param callback
     */
    public abstract void stopSeeRawData(ResultCallback callback);

    /**
     * 设置实时数据采集速率
     *
     * @param frequency
     * @return
     */
    public abstract boolean setRealTimeFrequency(int frequency);

    /**
     * 查询历史记录时间范围 最多返回几条 超时时间
     *
     * @param queryCount
     * @param timeOut
     * @param callback
     */
    public abstract void queryHistoryRange(final int queryCount, int timeOut, ResultCallback callback);

    /**
     * 查询历史记录摘要数据
     *
     * @param begintime
     * @param endtime
     * @param timeOut
     * @param callback
     */
    public abstract void getHistoryDataList(final int begintime, final int endtime, int timeOut, ResultCallback callback);

    /**
     * 查询历史记录详情
     *
     * @param deviceType
     * @param begintime
     * @param endtime
     * @param timeOut
     * @param callback
     */
    public abstract void queryHistoryDetail(final int deviceType, final int begintime, final int endtime, int timeOut, ResultCallback callback);

    /**
     * 下载历史数据
     *
     * @param deviceType
     * @param begintime
     * @param endtime
     * @param callback
     */
    public abstract void downloadHistoryData(final short deviceType, final int begintime,
                                             final int endtime, ResultCallback callback);

    public abstract ArrayList<Summary> querySummary(short deviceType,int begin, int end);

    public abstract Detail queryHistoryDetail(int deviceType, final int begin, final int end);

    /**
     * 获取低电量状态
     *
     * @param callback
     */
    public abstract void getPowerStatus(ResultCallback callback);

    public abstract void setAutoStart(AutoStart autoStart, ResultCallback callback);

    /**
     * 发送历史summary请求
     *
     * @param updateSummary
     */
    public abstract boolean sendUpdateSummary(DataPacket.UpdateSummary updateSummary, int timeout, int retry);

    /**
     * 发送历史detail请求
     *
     * @param updateDetail
     */
    public abstract boolean sendUpdateDetail(DataPacket.UpdateDetail updateDetail, int timeout, int retry);

    public abstract void disconnect();

    protected DataPacket.BasePacket requestDevice(byte frameType) {
        return requestDevice(frameType, new DataPacket.BasePacket());
    }

    protected DataPacket.BasePacket requestDevice(byte frameType, int timeout) {
        return requestDevice(frameType, new DataPacket.BasePacket(), timeout);
    }

    protected DataPacket.BasePacket postDevice(byte frameType) {
        return postDevice(frameType, new DataPacket.BasePacket());
    }

    /**
     * Request variants use packType 2 and post variants packType 1; both use sendDevice's 3000 ms
     * timeout unless given one.
     */
    protected DataPacket.BasePacket requestDevice(byte frameType, DataPacket.BasePacket basePack) {
        return sendDevice((byte) 2, frameType, basePack);
    }

    protected DataPacket.BasePacket requestDevice(byte frameType, DataPacket.BasePacket basePack, int timeout) {
        return sendDevice((byte) 2, frameType, basePack, timeout);
    }

    protected DataPacket.BasePacket postDevice(byte frameType, DataPacket.BasePacket basePack) {
        return sendDevice((byte) 1, frameType, basePack);
    }

    protected DataPacket.BasePacket sendDevice(byte packType, byte frameType, DataPacket.BasePacket basePack) {
        return sendDevice(packType, frameType, basePack, 3000);
    }

    /**
     * synchronized allows one exchange at a time per instance, though the queue is shared across
     * instances. Returns null if the write fails, the wait is interrupted or no matching reply
     * comes. Each poll waits the full timeout again, so unrelated packets make the total wait
     * longer, and those packets are thrown away, not put back.
     */
    protected synchronized DataPacket.BasePacket sendDevice(byte packType, byte frameType, DataPacket.BasePacket basePack, int timeout) {
        DataPacket pack = buildDataPacket(packType, frameType, basePack);

        boolean res = getBleHelper().sendPacket(pack);

        if (res) {
            while (true) {
                DataPacket resultPack = null;
                try {
                    resultPack = mReceivePacketQueue.poll(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
                if (resultPack == null) {
                    break;
                }
                // A reply is matched to its request by the sequence number in the packet head.
                if (resultPack.head.senquence == pack.head.senquence) {
                    return resultPack.msg.content;
                }
            }
        }

        return null;
    }

    /**
     * 设置闹钟时间
     */
    public abstract void setAlarmTime(byte enable, byte smart, byte rangeMinutes, byte hour, byte minute, byte weekRepeat);

    /**
     * 查询设备MDID
     */
    public abstract String getDeviceMDIDSync();

    public abstract int getBleState();

    public abstract void connectDevice(String address, BleHelper.BleStateChangedListener bleStateChangedListener);

    public abstract boolean isBluetoothOpen();

    public abstract void scanBleDevice(short deviceType, BleHelper.BleScanListener bleScanListener);

    public abstract void scanBleDevice(short deviceType, BleHelper.BleScanListener bleScanListener, int scanTime);

    public abstract void stopScan();

    public abstract void removeAllBleStateChangedListener();

    /**
     * Duplicates are skipped. A null handler can be added once, and sendRealTimeData later removes
     * it.
     */
    public void setRealHandler(Handler realH) {
        if (!realHandler.contains(realH))
            realHandler.add(realH);
    }

    public void removeRealHandler(Handler handler) {
        if (realHandler.contains(handler)) {
            realHandler.remove(handler);
        }
    }

    /**
     * Only one raw data callback is kept; each call replaces it.
     */
    public void setRawDataCB(SleepCallBack callBack) {
        rawDataCB = callBack;
    }

    public SleepCallBack getRawDataCB() {
        return rawDataCB;
    }

}
