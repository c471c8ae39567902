/*
 * Drives a remote device through a server over one long-lived SleepSocket. Each command packs its
 * arguments into a byte array and hands it to putMsg2Server with a message code and a POST or
 * REQUEST kind. Replies arrive as FrameBean objects whose first two content bytes are a result
 * code. Most commands first check network connectivity and then socket liveness through
 * changeSocketIsNotLive, and answer the caller's SleepCallBack directly when either check fails.
 * ConnAndLogin runs connection on a worker thread: it resolves the long socket address, opens the
 * socket, logs in, then refreshes collection state, moving the connection state through Connecting
 * to success or error. Pushed data (real-time beans, data-ready notices, socket breaks, download
 * progress) reaches UI code as Handler messages.
 */
package com.pelrerex.pro.server.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.PackageUtils;
import com.renledex.socket.SleepSocket;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.AutoStart;
import com.pelrerex.pro.bean.DeviceOnLineBean;
import com.pelrerex.pro.bean.DevicePower;
import com.pelrerex.pro.bean.LongSocketUpdateInfo;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.HistoryDataServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one SleepSocket, created in the constructor; createLongSocket reopens that same object on
 * every connect, and no method in this class replaces it.
 */
public class LightAndRODeviceServer extends DeviceServer {
    public static final String TAG = "LightAndRODeviceServer";
    /**
     * Broadcast action sent by onSocketBreak only while the network is up; the extra named below
     * carries the running failure count kept in SharedPreferences.
     */
    public static final String SOCKET_BREAK_ACTION = "com.pelrerex.action.SOCKET_BREAK";
    public static final String SOCKET_BREAK_ACTION_EXTRA = "com.pelrerex.action.SOCKET_BREAK_EXTRA";

    /**
     * Result code reported by changeSocketIsNotLive when the socket is down; translating it
     * through translateResultCode also starts a reconnect attempt.
     */
    public static final short SocketBreakPleaseRetry = (short) 0x00fe;

    /**
     * Written by realtimeAction: set true after a successful begin and false as soon as a stop is
     * requested.
     */
    public void setNeedShowTip(boolean isNeedShowTip) {
        this.isNeedShowTip = isNeedShowTip;
    }

    public boolean isNeedShowTip() {
        return isNeedShowTip;
    }

    /**
     * Maps a reply's result code to a localized message. -1 means no reply, and (short) 0xffff,
     * the default used elsewhere when no frame came back, is the same value -1, so it also yields
     * the timeout text. Code 0x0007 yields the empty string. Unlisted codes fall to the default,
     * so the 6000 sent by ConnAndLogin gives "Unknown Err!code:6000". Some cases go through
     * StringUtil.stringNameReplace instead of a plain resource. The method is not a pure lookup:
     * SocketBreakPleaseRetry also triggers a reconnect.
     */
    public static String translateResultCode(short result) {
        String resStr = "";
        Resources res = SleepApplication.getInstance().getResources();
        switch (result) {
            case (short) -1:
                resStr = res.getString(R.string.Requst_timeOut);
                break;
            case (short) 0x0000:
                resStr = res.getString(R.string.Ack_notice_Success);
                break;
            case (short) 0x0001:
                resStr = res.getString(R.string.Ack_notice_ServerWrong);
                break;
            case (short) 0x0002:
                resStr = res.getString(R.string.Ack_notice_NoLogin);
                break;
            case (short) 0x0003:
                resStr = res.getString(R.string.Ack_notice_LightNoBind);
                break;
            case (short) 0x0004:
                resStr = StringUtil.stringNameReplace(R.string.Ack_notice_RestOnNoBind, 100);
                break;
            case (short) 0x0005:
                resStr = StringUtil.stringNameReplace(R.string.Ack_notice_RestOnBinded, 100);
                break;
            case (short) 0x0006:
                resStr = res.getString(R.string.Ack_notice_LightNoLine);
                break;
            case (short) 0x0007:
                break;
            case (short) 0x0008:
                resStr = StringUtil.stringNameReplace(R.string.Ack_notice_RestOnNoLine, 100);
                break;
            case (short) 0x0009:
                resStr = res.getString(R.string.Ack_notice_RequestDataNoExit);
                break;
            case (short) 0x000a:
                resStr = res.getString(R.string.Ack_notice_NoPermission);
                break;
            case (short) 0x000b:
                resStr = res.getString(R.string.ActionIsFail);
                break;
            case (short) 0x000c:
                resStr = StringUtil.stringNameReplace(R.string.RestOnNotFind, 100);
                break;
            case (short) 0x000d:
                resStr = StringUtil.stringNameReplace(R.string.RestOnNotFind, 100);
                break;
            case (short) 0x000e:
                resStr = (res.getString(R.string.BLEBusing));
                break;
            case (short) 0x000f:
                resStr = res.getString(R.string.DeviceIsUpdating);
                break;
            case (short) 0x0010:
                resStr = res.getString(R.string.not_connect_internet);
                break;
            // Every translation of this code, including each one made by changeSocketIsNotLive,
            // asks the application's DeviceServer to reconnect. ConnAndLogin ignores the request
            // while an attempt is already in the Connecting state, so repeated failures do not
            // stack connection threads.
            case SocketBreakPleaseRetry:
                resStr = res.getString(R.string.SocketBreak);
                // the socket is gone: try to reconnect and log in again
                DeviceServer server = SleepApplication.getInstance().getDeviceServer();
                if (server != null) {
                    // When no nox is known the id stays empty; connDevice then rejects it, because
                    // its length is not 13, and fires the break listener instead of connecting.
                    String deviceId = "";
                    if (GlobalInfo.userInfo.nox != null) {
                        deviceId = GlobalInfo.userInfo.nox.deviceId;
                    }
                    server.ConnAndLogin(SleepConfig.SOCKETADRESS, SleepConfig.SOCKETPORT, deviceId, null);
                }
                break;
            default:
                resStr = "Unknown Err!code:" + result;
                break;
        }
        return resStr;

    }

    /**
     * The connection that every command writes to; it is null only if a subclass clears it, which
     * is why some helpers still test it.
     */
    protected SleepSocket socket;
    /**
     * Read by UI code through isNeedShowTip and set by realtimeAction to reflect whether
     * collection was last started or stopped.
     */
    private boolean isNeedShowTip = false;

    /**
     * Adapts a SleepCallBack for commands whose reply carries only a status. The first two bytes
     * of the message content become the result, and a null frame is reported as (short) 0xffff,
     * which is -1, the timeout code, together with its translated text. With a null cb the reply
     * is ignored.
     */
    protected SocketCallBack notifyAck(final SleepCallBack cb) {
        SocketCallBack callBack = new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {
                short res = (short) 0xffff;
                if (bean != null) {
                    res = ByteUtils.byte2short(bean.getMsgContent(), 0);
                }
                if (cb != null) {
                    cb.sleepCallBack(res, translateResultCode(res));
                }
            }
        };
        return callBack;
    }

    /**
     * Only creates the socket object; no connection exists until createSocket or ConnAndLogin
     * runs.
     */
    public LightAndRODeviceServer() {
        socket = new SleepSocket();
    }

    /**
     * Sends a colour as a 6-byte POST body under message 0x0100: the 2-byte sub-code 0x003A
     * followed by r, g, b and w. Offline callers get 0x0010 at once. Unlike most commands here, it
     * skips the socket liveness check, so a dead socket is left to putMsg2Server.
     */
    @Override
    public void lightColorSet(byte r, byte g, byte b, byte w, SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }
        byte[] msgType = ByteUtils.short2byte((short) 0x003A);
        byte[] msgdata = new byte[6];
        int index = 0;
        System.arraycopy(msgType, 0, msgdata, index, msgType.length);
        index += msgType.length;
        msgdata[index++] = r;
        msgdata[index++] = g;
        msgdata[index++] = b;
        msgdata[index++] = w;

        socket.putMsg2Server(msgdata, (short) 0x0100, (short) 0x003A,
                PackageUtils.POST, notifyAck(cb));
    }

    /**
     * Sends a 21-byte REQUEST under 0x0326: device id, 2-byte device type, then valid, start hour
     * and minute, end hour and minute. The size fits a 14-byte id (14 + 2 + 5 = 21). If
     * getDeviceId gives null, nothing is sent and cb is never called.
     */
    @Override
    public void clockSleepSet(SleepCallBack cb, short deviceState, byte valid, byte startHour, byte startMinute, byte endHour, byte endMinute) {
        LogCustom.w(TAG, " -------clockSleepSet deviceState:" + deviceState);
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }
        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }
        // Bytes after the written fields stay zero when the id is shorter than 14 bytes, because
        // the array is allocated at full size.
        byte[] msgdata = new byte[21];
        int index = 0;

        byte[] deviceID = getDeviceId(deviceState);
        if (deviceID != null) {
            System.arraycopy(deviceID, 0, msgdata, index, deviceID.length);
            index += deviceID.length;
            byte[] deviceType = ByteUtils.short2byte(deviceState);
            System.arraycopy(deviceType, 0, msgdata, index, deviceType.length);
            index += deviceType.length;
            msgdata[index++] = valid;
            msgdata[index++] = startHour;
            msgdata[index++] = startMinute;
            msgdata[index++] = endHour;
            msgdata[index++] = endMinute;
            socket.putMsg2Server(msgdata, (short) 0x0326, (short) 0x00, PackageUtils.REQUEST, notifyAck(cb));
        }
    }

    /**
     * Seven bytes with no leading sub-code: brightness, model, cycle model, then r, g, b, w. The
     * command is identified only by message code 0x0324, passed twice. Only network state is
     * checked before sending.
     */
    @Override
    public void dayModelSet(byte light, byte model, byte cycleModel, byte r, byte g, byte b, byte w, SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }
        byte[] msgdata = new byte[7];
        int index = 0;

        msgdata[index++] = light;
        msgdata[index++] = model;
        msgdata[index++] = cycleModel;

        msgdata[index++] = r;
        msgdata[index++] = g;
        msgdata[index++] = b;
        msgdata[index++] = w;

        socket.putMsg2Server(msgdata, (short) 0x0324, (short) 0x0324,
                PackageUtils.REQUEST, notifyAck(cb));
    }

    /**
     * Blocks the calling thread until the long socket address request completes. The flags are
     * reset first so the wait loop and the failure check see this attempt only. The address lookup
     * goes to webIP and webPort, but the long socket itself is opened on the configured
     * SleepConfig long address and port, not on the parameters. Failure at either step is reported
     * as an IOException after the wait.
     */
    public void createSocket(String webIP, int webPort, String deviceId)
            throws IOException {
        createSocketING = true;
        createSocketFail = false;
        CreatSocketServer webServer = new CreatSocketServer(webIP, webPort);
        webServer.getSleepSocketAddres((byte) 0x01, deviceId,
                new SleepCallBack() {

                    @Override
                    public void sleepCallBack(int r, Object o) {
                        // A result of 0 means the address lookup succeeded; any other value is
                        // recorded as a failure without opening a socket.
                        if (r == 0) {
                            try {
                                createLongSocket(SleepConfig.Long_SOCKETADRESS,
                                        SleepConfig.Long_SOCKETPORT);
                            } catch (IOException e) {
                                e.printStackTrace();
                                createSocketFail = true;
                                try {
                                    // The caught exception is rethrown and caught again at once,
                                    // so nothing escapes the callback; createSocketFail is the
                                    // only way the failure reaches createSocket.
                                    throw e;
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                throw new Exception(
                                        "get long socket address fail!");
                            } catch (Exception e) {
                                e.printStackTrace();
                                createSocketFail = true;
                            }
                        }
                        // Cleared last, after createSocketFail is settled, so the polling loop
                        // below never reads the failure flag before it is final.
                        createSocketING = false;
                    }
                });
        // wait until the long socket address request has finished
        while (createSocketING) {
            // Polls every 500 ms. An interrupt ends the wait early, and the method then throws
            // only if a failure had already been recorded.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
        if (createSocketFail) {
            throw new IOException("create long socket fail!");
        }
    }

    /**
     * Starts true and is set true again by createSocket; only the address callback sets it false.
     */
    private boolean createSocketING = true;
    /**
     * Volatile because the address callback may set it on another thread while createSocket reads
     * it after the wait.
     */
    private volatile boolean createSocketFail = false;

    /**
     * Opens the connection, then attaches the break listener and the stored otherCB to it.
     * Listeners are attached after createSocket, so each new connection gets them again. otherCB
     * may be null if setOtherCB never stored one.
     */
    private void createLongSocket(String webIP, int webPort) throws IOException {
        socket.createSocket(webIP, webPort);
        socket.setOnSocketBreakLis(onSocketBreak);
        socket.addOtherCB(otherCB);
    }

    /**
     * Callback remembered by setOtherCB(cb, true) so that createLongSocket can re-add it after
     * each reconnect.
     */
    private SocketCallBack otherCB;

    /**
     * Always adds cb to the current socket; with addNew it also replaces the remembered callback,
     * so only the most recent one survives a reconnect.
     */
    public void setOtherCB(SocketCallBack cb, boolean addNew) {
        if (addNew) {
            this.otherCB = cb;
        }

        if (socket != null) {
            socket.addOtherCB(cb);
        }

    }

    /**
     * Detaches cb from the current socket only; otherCB is not cleared, so a callback stored
     * through setOtherCB(cb, true) is added again on the next connection.
     */
    public void removeOtherCb(SocketCallBack cb) {
        if (socket != null) {
            socket.removeOtherCb(cb);
        }
    }

    public String toString() {
        return "LightAndRODeviceServer";
    }

    /**
     * Returns true only when createSocket completed without throwing. An id whose length is not
     * exactly 13 (for example the empty id from translateResultCode) never reaches the network:
     * the break listener runs directly, which sets the error state and notifies handlers. A null
     * deviceId would throw on length().
     */
    public boolean connDevice(String socketAddress, int port,
                              String deviceId) {
        boolean b = false;
        try {
            if (deviceId.length() == 13) {
                createSocket(socketAddress, port, deviceId);
                b = true;
            } else {
                onSocketBreak.onSocketBreak();
            }
        } catch (IOException e) {
            onSocketBreak.onSocketBreak();
            e.printStackTrace();

        }
        return b;
    }

    /**
     * Builds a 10-byte POST under 0x0100: a 2-byte zero sub-code, the 4-byte user id at offset 2,
     * and the current time as a 4-byte int at offset 6.
     */
    public void userOnLine(SocketCallBack cb) {
        byte[] msgdata = new byte[10];
        byte[] userid = ByteUtils.int2byte(GlobalInfo.userInfo.userId);

        byte[] curTime = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());

        System.arraycopy(ByteUtils.short2byte((short) 0x0000), 0, msgdata, 0,
                2);

        System.arraycopy(userid, 0, msgdata, 2, 4);
        System.arraycopy(curTime, 0, msgdata, 6, 4);

        socket.putMsg2Server(msgdata, (short) 0x0100, (short) 0x00,
                PackageUtils.POST, cb);
    }

    /**
     * Logs in on the open socket after a fixed 2-second pause, on the caller's thread. cb must be
     * non-null, because every outcome calls it directly. A null frame reports -1 and closes the
     * long connection with the app-break reason. Otherwise the status from the reply is passed on
     * with an empty message.
     */
    public void loginDevice(final SleepCallBack cb, String pwd) {
        try {
            Thread.sleep(2000);

            if (pwd == null) {
                pwd = "";
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }
        // pwd has been replaced by "" when null, so the encoded length is 0 and the body is just
        // the 5-byte header.
        byte[] psd = pwd.getBytes();

        byte[] memberId = ByteUtils
                .int2byte(SleepApplication.getInstance().getCurrentUserMemberID());

        // Layout: byte 0 is zero, bytes 1 to 4 hold the member id, and the password bytes follow.
        // For "abc" the body is 3 + 5 = 8 bytes.
        byte[] data = new byte[psd.length + 5];
        data[0] = 0;
        System.arraycopy(memberId, 0, data, 1, 4);
        System.arraycopy(psd, 0, data, 5, psd.length);

        socket.putMsg2Server(data, (short) 0x0200, (short) 0x0,
                PackageUtils.REQUEST, new SocketCallBack() {

                    @Override
                    public void callBack(FrameBean bean) {

                        if (bean == null) {
                            cb.sleepCallBack(-1,
                                    translateResultCode((short) -1));
                            socket.closeConnLong(socket.AppBreakSocket);
                        } else {
                            // The gallery value from the login reply is stored in the static
                            // PackageUtils.gallery, shared by every user of PackageUtils.
                            PackageUtils.gallery = bean.getGallery();
                            int status = ByteUtils.byte2short(
                                    bean.getMsgContent(), 0);
                            switch (status) {
                                case 0:
                                    AutoStart autoStart = null;
                                    if (GlobalInfo.userInfo.bleDevice != null) {
                                        autoStart = GlobalInfo.userInfo.bleDevice.autoStart;
                                    }
                                    // After a successful login, an enabled auto-start setting on
                                    // the bound device is pushed again with a callback that
                                    // ignores its result, so a failure there does not change the
                                    // login outcome.
                                    if (autoStart != null
                                            && autoStart.enable == 1) {
                                        setAutoMonite(
                                                autoStart,
                                                new SleepCallBack() {

                                                    @Override
                                                    public void sleepCallBack(
                                                            int res,
                                                            Object obj) {
                                                    }
                                                }, GlobalInfo.userInfo.bleDevice.deviceType);
                                    }
                                    break;

                                default:
                                    break;
                            }
                            cb.sleepCallBack(status, "");
                        }
                    }
                });
    }

    /**
     * 18-byte POST under 0x0100 with sub-code 7 at offset 0, the device id from offset 2, and the
     * 2-byte device type at offset 16, which leaves room for a 14-byte id. Nothing is sent when
     * getDeviceId gives null, and cb then never fires.
     */
    public void startLookSleep(SocketCallBack cb, short deviceState) {
        byte[] data = new byte[18];
        byte[] device = getDeviceId(deviceState);
        if (device != null) {
            byte[] page = ByteUtils.short2byte((short) 7);
            System.arraycopy(page, 0, data, 0, page.length);
            System.arraycopy(device, 0, data, 2, device.length);
            byte[] deviceType = ByteUtils.short2byte(deviceState);
            System.arraycopy(deviceType, 0, data, 16, deviceType.length);

            socket.putMsg2Server(data, (short) 0x0100, (short) 0x07,
                    PackageUtils.POST, cb);
        }
    }

    /**
     * Same 18-byte layout as startLookSleep, with sub-code 8 and message sub-type 0x08.
     */
    public void stopLookSleep(SocketCallBack cb, short deviceState) {
        byte[] data = new byte[18];
        byte[] device = getDeviceId(deviceState);
        if (device != null) {
            byte[] page = ByteUtils.short2byte((short) 8);
            System.arraycopy(page, 0, data, 0, page.length);
            System.out.println(device.length);
            System.arraycopy(device, 0, data, 2, device.length);
            byte[] deviceType = ByteUtils.short2byte(deviceState);
            System.arraycopy(deviceType, 0, data, 16, deviceType.length);

            socket.putMsg2Server(data, (short) 0x0100, (short) 0x08,
                    PackageUtils.POST, cb);
        }
    }

    /**
     * 26-byte POST with sub-code 9: id from offset 2, device type at 16, user id at 18 and the
     * current time at 22 (2 + 14 + 2 + 4 + 4 = 26).
     */
    public void beginCollectData(SocketCallBack cb, short deviceState) {
        byte[] data = new byte[26];
        byte[] device = getDeviceId(deviceState);
        if (device != null) {
            byte[] page = ByteUtils.short2byte((short) 9);
            System.arraycopy(page, 0, data, 0, page.length);
            System.arraycopy(device, 0, data, 2, device.length);
            byte[] deviceType = ByteUtils.short2byte(deviceState);
            System.arraycopy(deviceType, 0, data, 16, deviceType.length);

            byte[] userID = ByteUtils.int2byte(GlobalInfo.userInfo.userId);
            System.arraycopy(userID, 0, data, 18, userID.length);

            byte[] bt = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());
            System.arraycopy(bt, 0, data, 22, bt.length);

            socket.putMsg2Server(data, (short) 0x0100, (short) 0x09,
                    PackageUtils.POST, cb);
        }
    }

    /**
     * Device type 10 uses a 24-byte body with no type field: sub-code 3, id, user id at 16 and
     * time at 20, with the type passed to the putMsg2Server overload instead. Other types mirror
     * beginCollectData with sub-code 10. Both variants use message sub-type 0x0A.
     */
    public void endCollectData(SocketCallBack cb, short deviceState) {
        if (deviceState == 10) {
            byte[] data = new byte[24];
            byte[] device = getDeviceId(deviceState);
            if (device != null) {
                byte[] page = ByteUtils.short2byte((short) 0x03);
                System.arraycopy(page, 0, data, 0, page.length);
                System.arraycopy(device, 0, data, 2, device.length);
                byte[] userID = ByteUtils.int2byte(GlobalInfo.userInfo.userId);
                System.arraycopy(userID, 0, data, 16, userID.length);
                byte[] timeStamp = ByteUtils
                        .int2byte(TimeUtill.getCurrentTimeInt());
                System.arraycopy(timeStamp, 0, data, 20, timeStamp.length);
                socket.putMsg2Server(data, (short) 0x0100, (short) 0x0A,
                        PackageUtils.POST, deviceState, cb);
            }
        } else {
            byte[] data = new byte[26];
            byte[] device = getDeviceId(deviceState);
            if (device != null) {
                byte[] page = ByteUtils.short2byte((short) 10);
                System.arraycopy(page, 0, data, 0, page.length);
                System.arraycopy(device, 0, data, 2, device.length);
                byte[] deviceType = ByteUtils.short2byte(deviceState);
                System.arraycopy(deviceType, 0, data, 16, deviceType.length);

                byte[] userID = ByteUtils.int2byte(GlobalInfo.userInfo.userId);
                System.arraycopy(userID, 0, data, 18, userID.length);

                byte[] bt = ByteUtils.int2byte(TimeUtill.getCurrentTimeInt());
                System.arraycopy(bt, 0, data, 22, bt.length);

                socket.putMsg2Server(data, (short) 0x0100, (short) 0x0A,
                        PackageUtils.POST, cb);
            }
        }
    }

    /**
     * Turns each pushed real-time frame into a RealTimeBean and posts it to every registered
     * handler as what 3. If either the frame's header type or the bean's own state is 2, the
     * status is forced to (byte) 0xffFFFFFF, which truncates to -1. The bean's state is then
     * overwritten with the header's value.
     */
    private PackageUtils.OnGetRealTimeListener getRealTimeListener = new PackageUtils.OnGetRealTimeListener() {

        @Override

        public void onRealTime(byte[] data, String deviceId, short DeviceState) {
            RealTimeBean bean = RealTimeBean.byte2RealTimeBean(data);
            if (DeviceState == 2 || bean.getDeviceState() == 2) {
                bean.setStatus((byte) 0xffFFFFFF);
            }
            bean.setDeviceState(DeviceState);
            if (realHandler != null) {
                // Null handlers are removed while iterating, and i is stepped back so the element
                // shifted into that slot is not skipped.
                for (int i = 0; i < realHandler.size(); i++) {
                    Handler temp = realHandler.get(i);
                    if (temp == null) {
                        realHandler.remove(i);
                        i--;
                        continue;
                    }
                    temp.obtainMessage(3, bean).sendToTarget();
                }
            }
        }
    };

    /**
     * Set by onGetDataLis when a data-ready notice reaches at least one handler, and cleared by
     * realtimeAction after a begin and by downHistory when it finishes.
     */
    boolean beginGetData = false;

    /**
     * Forwards the server's data-ready notice as what 10 with the end time boxed as an Integer.
     * When there are no live handlers the notice is dropped and beginGetData stays unchanged.
     */
    private PackageUtils.OnServerGetDataListener onGetDataLis = new PackageUtils.OnServerGetDataListener() {

        @Override
        public void onGetData(int endTime) {
            if (realHandler != null) {
                for (int i = 0; i < realHandler.size(); i++) {
                    Handler temp = realHandler.get(i);
                    if (temp == null) {
                        realHandler.remove(i);
                        i--;
                        continue;
                    }
                    beginGetData = true;
                    temp.obtainMessage(10, Integer.valueOf(endTime))
                            .sendToTarget();

                }
            }
        }
    };

    /**
     * Runs when the socket reports a break, and also directly from connDevice on failure. Both
     * connection states go to error, and each handler receives what 3 with a null object, the same
     * message code used for real-time data, so receivers must treat null as a break.
     */
    private SleepSocket.OnSocketBreakListener onSocketBreak = new SleepSocket.OnSocketBreakListener() {

        @Override
        public void onSocketBreak() {
            setConnState(ConnState_Err);
            setbConnState(ConnState_Err);
            for (int i = 0; i < realHandler.size(); i++) {
                Handler temp = realHandler.get(i);
                if (temp == null) {
                    realHandler.remove(i);
                    i--;
                    continue;
                }
                temp.obtainMessage(3, null).sendToTarget();
            }
            String msg = "LightAndRODeviceServerrecevied------------onSocketBreak";
            LogUtil.showMsg(msg);
            // Only while the network is up, a persistent failure counter is incremented and
            // broadcast with its new value. This class only increments it, so for example the
            // third break in a row broadcasts 3.
            if (NetWorkUtil.isNetworkConnected(SleepApplication.getInstance())) {
                SharedPreferences pref = SleepApplication.getInstance()
                        .getSharedPreferences("socket_fail", Context.MODE_PRIVATE);
                int curTimes = pref.getInt("fail_times", 0);
                curTimes = curTimes + 1;
                pref.edit().putInt("fail_times", curTimes).commit();
                Intent broadcastIntent = new Intent(SOCKET_BREAK_ACTION);
                broadcastIntent.putExtra(SOCKET_BREAK_ACTION_EXTRA, curTimes);
                SleepApplication.getInstance().sendBroadcast(broadcastIntent);
            }
        }
    };

    @Override
    public void setRealTimesHandler(Handler handler) {
        if (!realHandler.contains(handler)) {
            realHandler.add(handler);
            socket.setOnRealTimeLis(getRealTimeListener);
            socket.setOnServerGetDataLis(onGetDataLis);
        }
    }

    /**
     * Has no effect in this class; raw samples reach callers through setRawDataCb.
     */
    @Override
    public void setRawDataHandler(Handler handler) {

    }

    /**
     * Starts or stops real-time viewing; the request is sent from a new thread after the network
     * and socket checks pass. Starting for device type 1 or 9 first issues a stop for type 2 with
     * no callback, so that path skips the liveness check.
     */
    @Override
    public void lookRealData(final boolean beginSee, final short DeviceState,
                             final SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }
        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }
        if (beginSee && (DeviceState == 1 || DeviceState == 9)) {
            lookRealData(false, (short) 2, null);
        }
        final SocketCallBack callback = new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {
                // For device type 10 the caller is told success on any reply, including a null
                // frame.
                if (DeviceState == 10) {
                    if (cb != null) {
                        cb.sleepCallBack(0, "success");
                    }
                } else {
                    if (bean == null) {
                        // With no caller callback, a missing reply makes the whole request be
                        // issued again; this repeats for as long as no frame comes back.
                        if (cb == null) {
                            lookRealData(beginSee, DeviceState, cb);
                        } else {
                            cb.sleepCallBack(-1,
                                    translateResultCode((short) -1));
                        }
                    } else {
                        short res = ByteUtils.byte2short(bean.getMsgContent(),
                                0);
                        // Both branches forward the reply's result and its translated text in the
                        // same way, so the state value does not change what the caller sees.
                        if (cb != null) {
                            if (DeviceState == 2) {
                                cb.sleepCallBack(res, translateResultCode(res));
                            } else if (DeviceState != 2) {
                                cb.sleepCallBack(res, translateResultCode(res));
                            }
                        }
                    }
                }
            }
        };
        new Thread() {
            public void run() {
                if (beginSee) {
                    startLookSleep(callback, DeviceState);
                } else {
                    stopLookSleep(callback, DeviceState);
                }
            }
        }.start();
    }

    /**
     * Begins or ends data collection for the type given by getDeviceType at call time, on a new
     * thread. A begin on type 10 is reported as 0 whatever the reply says. A successful begin sets
     * the tip flag and then re-reads collection state without updating the UI.
     */
    @Override
    public void realtimeAction(final boolean isBegin, final SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }
        final short DeviceState = getDeviceType();
        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }
        final SocketCallBack callback = new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {
                if (bean == null) {
                    if (cb != null) {
                        cb.sleepCallBack(-1,
                                translateResultCode((short) -1));
                    }
                    return;
                }
                short result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                if (isBegin && DeviceState == 10) {
                    result = 0;
                }
                if (isBegin) {
                    if (result == 0) {
                        setNeedShowTip(isBegin);
                        if (cb != null) {
                            cb.sleepCallBack(result,
                                    translateResultCode(result));
                        }
                        getCollectState(null, false);
                    } else {
                        if (cb != null) {
                            cb.sleepCallBack(result,
                                    translateResultCode(result));
                        }
                    }
                } else {
                    if (cb != null) {
                        cb.sleepCallBack(result, translateResultCode(result));
                    }
                }
            }
        };

        new Thread() {
            public void run() {
                if (isBegin) {
                    // The begin time is zeroed before the request, so downHistory treats the
                    // session as having no known start until getCollectState stores one.
                    setBeginCollectTime(0);
                    beginCollectData(callback, DeviceState);
                    beginGetData = false;
                } else {
                    setNeedShowTip(isBegin);
                    // The type is read again here; for type 10 no end command is sent and success
                    // is reported directly, even though the tip flag was already cleared.
                    if (getDeviceType() != 10) {
                        endCollectData(callback, DeviceState);
                    } else {
                        if (cb != null) {
                            cb.sleepCallBack(0, "success");
                        }
                    }

                }
            }
        }.start();
    }

    /**
     * The UI-facing variant: the state read from the reply is passed to setCollectState with
     * need2UI true.
     */
    @Override
    public void getCollectState(SleepCallBack callBack) {
        getCollectState(callBack, true);
    }

    /**
     * Queries collection state for the bound device's type, or -1 when none is bound, on a new
     * thread. On result 0 the state byte and the 4-byte begin time that follows it are stored and
     * the state byte is sent to the callback. A non-zero result stores state -1. Nothing is sent
     * when getDeviceId gives null.
     */
    public void getCollectState(final SleepCallBack callBack, final boolean need2UI) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (callBack != null) {
                callBack.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }
        short deviceType = -1;
        if (GlobalInfo.userInfo.bleDevice != null) {
            deviceType = GlobalInfo.userInfo.bleDevice.deviceType;
        }
        final short deviceState = deviceType;
        if (changeSocketIsNotLive(callBack)) {
            return;
        }

        final SocketCallBack cb = new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {
                LogUtil.showMsg("LightAndRODeviceServer getCollectState bean:" + bean);
                if (bean == null) {
                    if (callBack != null) {
                        callBack.sleepCallBack(-1,
                                translateResultCode((short) -1));
                    }
                } else {
                    short result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                    if (result == 0) {
                        // Type-10 replies keep the state at offset 16 and the time at 17, and need
                        // at least 20 bytes. Other types keep them at 18 and 19, two bytes later.
                        if (deviceState == 10) {
                            if (bean.getMsgContent().length >= 20) {
                                setCollectState(bean.getMsgContent()[16],
                                        need2UI);
                                if (callBack != null) {
                                    callBack.sleepCallBack(0, bean.getMsgContent()[16]);
                                }
                                setBeginCollectTime(ByteUtils.byte2Int(bean.getMsgContent(), 17));
                            }
                        } else {
                            if (bean.getMsgContent().length >= 0) {
                                setCollectState(bean.getMsgContent()[18],
                                        need2UI);
                                if (callBack != null) {
                                    callBack.sleepCallBack(0, bean.getMsgContent()[18]);
                                }
                                setBeginCollectTime(ByteUtils.byte2Int(bean.getMsgContent(), 19));
                            }
                        }
                    } else {
                        setCollectState((byte) -1, need2UI);
                        if (callBack != null) {
                            callBack.sleepCallBack(result,
                                    translateResultCode(result));
                        }
                    }
                }
            }
        };

        new Thread() {
            public void run() {
                // Type 10 sends a 14-byte body with 13 id bytes and relies on the overload to
                // carry the type. Others send 16 bytes, with the type at offset 14, so byte 13
                // stays zero.
                if (deviceState == 10) {
                    byte[] data = new byte[14];
                    byte[] device = getDeviceId(deviceState);
                    if (device != null) {
                        System.arraycopy(device, 0, data, 0, 13);
                        socket.putMsg2Server(data, (short) 0x0402, (short) 0x00,
                                PackageUtils.REQUEST, deviceState, cb);
                    }
                } else {
                    byte[] data = new byte[16];
                    byte[] device = getDeviceId(deviceState);
                    if (device != null) {
                        System.arraycopy(device, 0, data, 0, 13);
                        System.arraycopy(ByteUtils.short2byte(deviceState), 0, data, 14, 2);
                        socket.putMsg2Server(data, (short) 0x0402, (short) 0x00,
                                PackageUtils.REQUEST, cb);
                    }
                }
            }
        }.start();
    }

    /**
     * Returns true only when the request was handed to a worker thread, not when the device
     * accepted it. The body is 4 bytes: sub-code 0x30, target, value. The device's answer reaches
     * cb through notifyAck.
     */
    @Override
    public boolean setLightIntenSity(final byte target, final byte value, final SleepCallBack cb) {
        boolean b = false;
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                if (cb != null) {
                    cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
                }
            }
            return b;
        }

        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return b;
        }
        b = true;
        new Thread() {
            public void run() {
                byte[] data = new byte[4];
                byte[] setLightIntenSityCode = ByteUtils.short2byte((short) 0x30);
                System.arraycopy(setLightIntenSityCode, 0, data, 0, 2);
                data[2] = target;
                data[3] = value;
                socket.putMsg2Server(data, (short) 0x0100, (short) 0x30,
                        PackageUtils.POST, notifyAck(cb));
            }
        }.start();

        return b;
    }

    /**
     * Skips the network check and checks only socket liveness, which a null cb bypasses. It always
     * returns true once past that check. Body: sub-code 0x31, the music type's value byte, then
     * the volume.
     */
    @Override
    public boolean setVoice(final SleepConfig.MusicType musicType, final byte value, final SleepCallBack cb) {
        boolean b = false;
        if (changeSocketIsNotLive(cb)) {
            return b;
        }
        new Thread() {
            public void run() {
                LogUtil.showMsg("LightAndRODeviceServer setVoice target:" + musicType
                        + ",value:" + value);
                byte[] data = new byte[4];
                byte[] setVoiceCode = ByteUtils.short2byte((short) 0x31);
                System.arraycopy(setVoiceCode, 0, data, 0, 2);
                data[2] = musicType.value;
                data[3] = value;
                socket.putMsg2Server(data, (short) 0x0100, (short) 0x31,
                        PackageUtils.POST, notifyAck(cb));
            }
        }.start();

        return (b = true);
    }

    /**
     * A call made while the state is already Connecting is ignored, and its cb is never called.
     * Otherwise, on a new thread: connect with connDevice (blocking), log in with the stored
     * password, and on success either finish at once for type 10 or wait for a collection-state
     * query before marking success, whatever that query returns.
     */
    public void ConnAndLogin(final String socketAddress, final int port,
                             final String deviceId, final SleepCallBack cb) {
        if (getConnState() != Connecting) {
            setConnState(Connecting);
            setbConnState(Connecting);
            new Thread() {
                public void run() {
                    boolean b = connDevice(socketAddress, port, deviceId);

                    LogUtil.showMsg("LightAndRODeviceServer ConnAndLogin 1 b:" + b);
                    if (b) {
                        loginDevice(new SleepCallBack() {

                            @Override
                            public void sleepCallBack(int res, Object obj) {
                                LogUtil.showMsg("LightAndRODeviceServer ConnAndLogin res:" + res + ",obj:" + obj);

                                if (res == 0) {
                                    if (getDeviceType() == 10) {
                                        setConnState(ConnState_Success);
                                        setbConnState(ConnState_Success);
                                    } else {
                                        getCollectState(new SleepCallBack() {

                                            @Override
                                            public void sleepCallBack(int res2, Object obj2) {
                                                LogUtil.showMsg("LightAndRODeviceServer getCollectState res:"
                                                        + res2 + ",obj:" + obj2);
                                                setConnState(ConnState_Success);
                                                setbConnState(ConnState_Success);
                                            }
                                        });
                                    }

                                } else {
                                    setConnState(ConnState_Err);
                                    setbConnState(ConnState_Err);
                                }
                                // The caller hears the login result right away; for types other
                                // than 10 the state may still be Connecting until the
                                // collection-state reply arrives.
                                if (cb != null) {
                                    cb.sleepCallBack(res, obj);
                                }
                            }
                        }, GlobalInfo.userInfo.password);
                    } else {
                        setConnState(ConnState_Err);
                        setbConnState(ConnState_Err);
                        // A failed connect is reported as 6000, which translateResultCode renders
                        // through its unknown-code default.
                        if (cb != null) {
                            cb.sleepCallBack(6000,
                                    translateResultCode((short) 6000));
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Target for download-progress messages; set by informNoxLoadMusic and read by
     * onGetNoxLoadStatusListener, so a progress frame arriving before it is set would find it
     * null.
     */
    Handler handler;
    /**
     * Reports a dead socket only when there is a callback to tell. With a null cb it returns false
     * even if the socket is down, and the caller goes on to send. When it returns true, cb has
     * already received SocketBreakPleaseRetry, which also starts a reconnect.
     */
    protected boolean changeSocketIsNotLive(SleepCallBack cb) {
        if (cb != null && (socket == null || !socket.getConned())) {
            cb.sleepCallBack(SocketBreakPleaseRetry, translateResultCode(SocketBreakPleaseRetry));
            return true;
        }
        return false;
    }

    /**
     * The base class is closed first on the caller's thread; the socket is then closed with the
     * app-break reason on a background thread, so this method returns before the connection is
     * down.
     */
    @Override
    public void closeServer() {
        super.closeServer();
        new Thread() {
            public void run() {
                super.run();

                socket.closeConnLong(socket.AppBreakSocket);

                String msg = "LightAndRODeviceServer closeServer-----------";
                LogUtil.logTemp(msg);

            }

        }.start();

    }

    /**
     * Two-byte POST carrying only sub-code 0x02 under message 0x0100.
     */
    public void openNoxLight(SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                if (cb != null) {
                    cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
                }
            }
            return;
        }

        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }

        byte[] data = new byte[2];
        byte[] setLightIntenSityCode = ByteUtils.short2byte((short) 0x02);
        System.arraycopy(setLightIntenSityCode, 0, data, 0, 2);
        LogUtil.showMsg("LightAndRODeviceServer openNoxLight---------");
        socket.putMsg2Server(data, (short) 0x0100, (short) 0x02, PackageUtils.POST,
                notifyAck(cb));
    }

    /**
     * Same shape as openNoxLight with sub-code 0x03.
     */
    public void closeNoxLight(SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }


        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }

        byte[] data = new byte[2];
        byte[] setLightIntenSityCode = ByteUtils.short2byte((short) 0x03);
        System.arraycopy(setLightIntenSityCode, 0, data, 0, 2);

        socket.putMsg2Server(data, (short) 0x0100, (short) 0x03, PackageUtils.POST,
                notifyAck(cb));
    }

    /**
     * Five-byte body: sub-code 0x32, the music type's value byte and the 2-byte track index. The
     * volume is not part of this message.
     */
    @Override
    public void playMusic(SleepConfig.MusicType musicType, short musicIndex,
                          byte volume, SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }


        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }
        byte[] data = new byte[5];
        byte[] playMusicCode = ByteUtils.short2byte((short) 0x32);
        System.arraycopy(playMusicCode, 0, data, 0, 2);
        data[2] = musicType.value;
        byte[] index = ByteUtils.short2byte(musicIndex);
        System.arraycopy(index, 0, data, 3, 2);

        socket.putMsg2Server(data, (short) 0x0100, (short) 0x32, PackageUtils.POST,
                notifyAck(cb));
        // The volume goes as a separate command with no callback, so its result is never reported
        // and its liveness check is skipped. The play command is handed to the socket before the
        // volume thread starts.
        setVoice(musicType, volume, null);
    }

    /**
     * Three bytes: sub-code 0x33 and the music type value; musicIndex is not sent.
     */
    @Override
    public void stopPlayMusic(SleepConfig.MusicType musicType, short musicIndex, SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }


        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }
        byte[] data = new byte[3];
        byte[] playMusicCode = ByteUtils.short2byte((short) 0x33);
        System.arraycopy(playMusicCode, 0, data, 0, 2);
        data[2] = musicType.value;
        socket.putMsg2Server(data, (short) 0x100, (short) 0x33, PackageUtils.POST,
                notifyAck(cb));
    }

    /**
     * Three bytes, sub-code 0x34 and the target; after sending, each byte is printed to standard
     * output.
     */
    @Override
    public void adjustLightOver(byte target, SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }


        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }
        byte[] data = new byte[3];
        byte[] playMusicCode = ByteUtils.short2byte((short) 0x34);
        System.arraycopy(playMusicCode, 0, data, 0, 2);
        data[2] = target;
        socket.putMsg2Server(data, (short) 0x100, (short) 0x34, PackageUtils.POST,
                notifyAck(cb));
        for (int i = 0; i < data.length; i++) {
            System.out.println(data[i]);
        }
    }

    /**
     * Ten bytes: sub-code 0x35, then the alarm index as an 8-byte long from offset 2.
     */
    @Override
    public void notifyAlarmClock(long alarmIndex, SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }


        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }

        byte[] data = new byte[10];
        byte[] playMusicCode = ByteUtils.short2byte((short) 0x35);
        System.arraycopy(playMusicCode, 0, data, 0, 2);
        byte[] bt = ByteUtils.long2byte(alarmIndex);
        System.arraycopy(bt, 0, data, 2, bt.length);
        socket.putMsg2Server(data, (short) 0x100, (short) 0x35, PackageUtils.POST,
                notifyAck(cb));
    }

    /**
     * Same 10-byte shape as notifyAlarmClock, but the sub-code comes from int2byte, and only the
     * first two of its four bytes are copied.
     */
    @Override
    public void notifyAlarmClockOver(long alarmIndex, SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }


        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }

        byte[] data = new byte[10];
        byte[] playMusicCode = ByteUtils.int2byte(0x0036);
        System.arraycopy(playMusicCode, 0, data, 0, 2);
        byte[] bt = ByteUtils.long2byte(alarmIndex);
        System.arraycopy(bt, 0, data, 2, bt.length);
        socket.putMsg2Server(data, (short) 0x100, (short) 0x36, PackageUtils.POST,
                notifyAck(cb));
    }

    /**
     * 21-byte REQUEST under 0x0300: an 8-byte alarm id, eleven one-byte settings, then the 2-byte
     * music index.
     */
    @Override
    public void addAlarmClockConfig(long alartId, byte alartOFF, byte autoGet,
                                    byte autoMove, byte hourOfDay, byte minute, byte week,
                                    byte palyTimes, byte snoozeTime, byte voice, byte light,
                                    byte vibratorOff, short musicIndex, SleepCallBack cb) {

        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }


        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }
        byte[] data = new byte[21];

        byte[] bt = ByteUtils.long2byte(alartId);
        System.arraycopy(bt, 0, data, 0, 8);
        // index is a byte starting at 8; after the eleven single-byte fields it is 19, so the
        // music index fills offsets 19 and 20, the last two of the 21.
        byte index = (byte) 8;
        data[index++] = alartOFF;
        data[index++] = autoGet;
        data[index++] = autoMove;
        data[index++] = hourOfDay;
        data[index++] = minute;
        data[index++] = week;
        data[index++] = palyTimes;
        data[index++] = snoozeTime;
        data[index++] = voice;
        data[index++] = light;
        data[index++] = vibratorOff;
        byte[] bt3 = ByteUtils.short2byte(musicIndex);
        System.arraycopy(bt3, 0, data, index, 2);
        socket.putMsg2Server(data, (short) 0x0300, (short) 0x00, PackageUtils.REQUEST,
                notifyAck(cb));

    }

    @Override
    public void removeAlartClock(long alartID, SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }


        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }

        byte[] data = new byte[8];
        byte[] bt3 = ByteUtils.long2byte(alartID);
        System.arraycopy(bt3, 0, data, 0, 8);
        socket.putMsg2Server(data, (short) 0x320, (short) 0x00, PackageUtils.REQUEST,
                notifyAck(cb));
    }

    /**
     * 12-byte REQUEST under 0x0302. The order on the wire differs from the parameter order: off,
     * musicOff, 2-byte musicIndex, voise, light, then r, g, b, w, then ZhiNengOFF and helperTime.
     * That gives 1 + 1 + 2 + 1 + 1 + 4 + 1 + 1 = 12.
     */
    @Override
    public void addSleepHelperConfig(byte off, byte musicOff, short musicIndex,
                                     byte voise, byte light, byte ZhiNengOFF, byte helperTime,
                                     SleepCallBack cb, byte r, byte g, byte b, byte w) {

        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }


        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }
        byte[] data = new byte[12];

        int index = 0;
        data[index++] = off;
        data[index++] = musicOff;
        byte[] bt3 = ByteUtils.short2byte(musicIndex);
        System.arraycopy(bt3, 0, data, index, 2);
        index = index + 2;

        data[index++] = voise;
        data[index++] = light;
        data[index++] = r;
        data[index++] = g;
        data[index++] = b;
        data[index++] = w;
        data[index++] = ZhiNengOFF;
        data[index] = helperTime;
        socket.putMsg2Server(data, (short) 0x0302, (short) 0x35, PackageUtils.REQUEST,
                notifyAck(cb));

    }

    /**
     * Runs on a new thread and reports (0, count) to callBack, where count comes from
     * HistoryDataServer.downHistoryCount. The network and socket are not checked here. The begin
     * time from getBeginCollectTime decides whether an empty count is retried.
     */
    @Override
    public void downHistory(final int startTime, final int endTime,
                            final SleepCallBack callBack) {
        new Thread() {
            public void run() {
                super.run();
                // collection started less than 10 minutes ago: nothing to download
                if (getBeginCollectTime() > 1000
                        && (endTime - getBeginCollectTime()) < 600) {
                    if (callBack != null) {
                        callBack.sleepCallBack(0, 0);
                    }
                    return;
                }
                // bl is set only when a begin time is known and more than 600 seconds have passed.
                // With begin 10000 and end 11000, bl is true. With a begin time of 1000 or less,
                // such as the 0 set by realtimeAction, bl stays false. With exactly 600 seconds
                // elapsed, neither branch fires, so a single attempt is made.
                boolean bl = false;
                if (getBeginCollectTime() > 1000
                        && (endTime - getBeginCollectTime()) > 600) {
                    bl = true;
                }

                int count = 0;
                // Up to three attempts, each preceded by a 4-second sleep. Only when bl is true
                // and the count is 0 does it try again, with the count marked -1. If all three
                // attempts return 0, the caller gets -1 after about 12 seconds.
                for (int i = 0; i < 3; i++) {
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    count = new HistoryDataServer().downHistoryCount(null);

                    if (bl && count == 0) {
                        count = -1;
                    } else {
                        break;
                    }
                }
                if (callBack != null)
                    callBack.sleepCallBack(0, count);

                // Cleared after reporting, so the next data-ready notice starts a fresh cycle.
                beginGetData = false;
            }

        }.start();

    }

    /**
     * callBack must be non-null, because even the offline path calls it. The 16-byte body holds
     * the id from offset 0 and the fixed type 2 at offset 14.
     */
    @Override
    public void getDeviceVersion(final String deviceId, final SleepCallBack callBack) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            callBack.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            return;
        }

        byte[] data = new byte[16];
        byte[] device = ByteUtils.Str2Byte(deviceId);
        int index = 0;

        System.arraycopy(device, 0, data, 0, device.length);
        index += 14;

        byte[] type = ByteUtils.short2byte((short) 2);
        System.arraycopy(type, 0, data, index, 2);
        socket.putMsg2Server(data, (short) 0x0202, (short) 0x0202, PackageUtils.REQUEST, new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {
                // The liveness check runs inside the reply handler, so it only affects whether an
                // already received reply is reported.
                if (changeSocketIsNotLive(callBack)) {
                    return;
                }
                short result = (short) 0xffff;
                Short version = null;
                // Only a reply of exactly 28 bytes is parsed. After the 2-byte result, 14 id bytes
                // and 2 type bytes are skipped, so the version is the short at offset 18. Any
                // other length leaves the result at -1 and the version null.
                if (bean != null && bean.getMsgContent().length == 28) {
                    int index = 0;
                    result = ByteUtils.byte2short(bean.getMsgContent(), index);
                    index += 2;
                    if (result == 0) {
                        index = index + 14 + 2;
                        version = ByteUtils.byte2short(bean.getMsgContent(), index);
                    }
                }


                LogUtil.showMsg("LightAndRODeviceServer getDeviceVersion deviceId:" + deviceId + ",res:" + result + ",obj:" + version);
                callBack.sleepCallBack(result, version);
            }
        });

    }

    /**
     * Installs one notify listener on the socket; a later call replaces it.
     */
    public void setNotifyLis(PackageUtils.OnNotifyDataListener onDataLis) {
        socket.setOnNotifyDataLis(onDataLis);
    }

    /**
     * Clears whichever notify listener is installed; the argument is not compared.
     */
    public void removeNotifyLis(PackageUtils.OnNotifyDataListener onDataLis) {
        socket.setOnNotifyDataLis(null);
    }

    /**
     * Sends an empty REQUEST under 1031 from a new thread. A null frame issues the query again and
     * also reports -1 with a null bean, so cb can be called once for each lost reply as well as
     * for the final one.
     */
    public void queryDeviceWorkModel(final SleepCallBack cb) {
        new Thread() {
            public void run() {
                super.run();
                if (changeSocketIsNotLive(cb)) {
                    return;
                }
                byte[] contentByte = new byte[0];
                socket.putMsg2Server(contentByte, (short) 1031, (short) 1031, PackageUtils.REQUEST, new SocketCallBack() {

                    @Override
                    public void callBack(FrameBean bean) {
                        short result = -1;
                        if (bean == null) {
                            queryDeviceWorkModel(cb);
                        } else {
                            result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                        }
                        if (cb != null) {
                            cb.sleepCallBack(result, bean);
                        }
                    }
                });
            }

        }.start();

    }

    /**
     * Updates the shared sleep-helper status before sending, so the local state changes even if
     * the command later fails. Body: sub-code 0x37, the action, the light-off flag and the
     * music-off flag.
     */
    @Override
    public void actionSleepHelper(byte actionS, byte lightOff, byte musicOff, SleepCallBack cb) {

        if (changeSocketIsNotLive(cb)) {
            return;
        }
        // Status moves as follows: stop or slow stop gives 0; start or restart gives 1; resume
        // moves 2 to 1 only; pause moves 1 to 2 only. Other actions leave it unchanged.
        if (actionS == GlobalInfo.SleepHelperAction.STOP || actionS == GlobalInfo.SleepHelperAction.SLOW_STOP) {
            GlobalInfo.sleepConfig.status = 0;
        } else if (actionS == GlobalInfo.SleepHelperAction.START || actionS == GlobalInfo.SleepHelperAction.RESTART) {
            GlobalInfo.sleepConfig.status = 1;
        } else if (actionS == GlobalInfo.SleepHelperAction.RESUME) {
            if (GlobalInfo.sleepConfig.status == 2) {
                GlobalInfo.sleepConfig.status = 1;
            }
        } else if (actionS == GlobalInfo.SleepHelperAction.PAUSE) {
            if (GlobalInfo.sleepConfig.status == 1) {
                GlobalInfo.sleepConfig.status = 2;
            }
        }
        LogUtil.showMsg("LightAndRODeviceServer actionSleepHelper actionS:" + actionS + ",lightOff:" + lightOff + ",musicOff:" + musicOff);
        byte[] data = new byte[5];
        byte[] playMusicCode = ByteUtils.short2byte((short) 0x37);
        System.arraycopy(playMusicCode, 0, data, 0, 2);
        data[2] = actionS;
        data[3] = lightOff;
        data[4] = musicOff;
        socket.putMsg2Server(data, (short) 0x100, (short) 0x37, PackageUtils.POST, notifyAck(cb));
    }

    /**
     * Sub-code 0x0f starts raw-data viewing and 0x10 stops it. The 18-byte body holds that code,
     * the bound device's id from offset 2 and its type at 16.
     */
    @Override
    public void actionSeeRawData(final boolean isSee, final short DeviceState,
                                 final SleepCallBack cb) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            }
            return;
        }

        boolean socketNotLive = changeSocketIsNotLive(cb);
        if (socketNotLive) {
            return;
        }

        short cmdType = 0x0f;
        if (isSee) {
            cmdType = 0x0f;
        } else {
            cmdType = 0x10;
        }

        byte[] data = new byte[18];
        byte[] content = ByteUtils.short2byte(cmdType);
        System.arraycopy(content, 0, data, 0, 2);
        // Without a bound device the caller gets code 0x04 instead, which translateResultCode
        // renders through StringUtil.stringNameReplace.
        if (GlobalInfo.userInfo.bleDevice == null) {
            if (cb != null) {
                cb.sleepCallBack((short) 0x04, translateResultCode((short) 0x04));
            }
            return;
        }
        byte[] device = ByteUtils.Str2Byte(GlobalInfo.userInfo.bleDevice.deviceId);
        System.arraycopy(device, 0, data, 2, device.length);
        byte[] deviceType = ByteUtils.short2byte(GlobalInfo.userInfo.bleDevice.deviceType);
        System.arraycopy(deviceType, 0, data, 16, 2);
        socket.putMsg2Server(data, (short) 0x100, (short) cmdType, PackageUtils.POST,
                notifyAck(cb));
    }

    /**
     * Replaces the socket's raw-data callback. Each frame is decoded into an int array of 16-bit
     * samples and passed on as (0, vals). Frames shorter than 24 bytes, frames with an
     * out-of-range count, and frames whose device state is 2 are dropped silently.
     */
    @Override
    public void setRawDataCb(final SleepCallBack rawDataCB) {
        socket.setRawDataCB(new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {
                short deviceState;
                short number;
                if (rawDataCB != null) {
                    byte[] data = bean.getMsgContent();
                    if (data == null || data.length < 24) {
                        return;
                    }
                    int index = 0;
                    // skip the device id
                    index += 14;
                    deviceState = ByteUtils.byte2short(data, index);
                    // After the 2-byte state, 4 + 2 further bytes are skipped, so the sample count
                    // sits at offset 22 and samples start at 24.
                    index = index + 2 + 4 + 2;
                    number = ByteUtils.byte2short(data, index);
                    index = index + 2;
                    // The count must fit in the remaining bytes: a 30-byte frame allows at most
                    // (30 - 24) / 2 = 3 samples, so a claimed count of 4 drops the frame.
                    if (number < 0 || number > (data.length - index) / 2) {
                        return;
                    }
                    int[] vals = new int[number];
                    if (deviceState != 2) {
                        for (int i = 0; i < vals.length; i++) {
                            vals[i] = ByteUtils.byte2short(data, index);
                            index = index + 2;
                        }
                        rawDataCB.sleepCallBack(0, vals);
                    }
                }

            }
        });
    }

    /**
     * Registers cb on the socket for pushed device-online notices; pair it with
     * removeDeviceOnLine.
     */
    public void addDeviceOnLine(SocketCallBack cb) {
        socket.addPostOnlineCB(cb);
    }

    public void removeDeviceOnLine(SocketCallBack cb) {
        socket.removePostOnlineCB(cb);
    }

    /**
     * callBack must be non-null, because the offline path calls it. Only type 10 passes the
     * configured sleep duration; every other type passes 0, which selects the 20-byte layout in
     * setAutoCollect.
     */
    @Override
    public void setAutoMonite(final AutoStart autoStart,
                              final SleepCallBack callBack, short deviceType) {
        if (!NetWorkUtil.isNetworkConnected(SleepApplication.getInstance()
                .getApplicationContext())) {
            callBack.sleepCallBack((short) 0x0010, translateResultCode((short) 0x0010));
            return;
        }
        if (deviceType == 10) {
            setAutoCollect(callBack, deviceType, autoStart.enable,
                    autoStart.hour, autoStart.minute,
                    autoStart.getSleepTime(), autoStart.getWeekRepeat());

        } else {
            setAutoCollect(callBack, deviceType, autoStart.enable,
                    autoStart.hour, autoStart.minute,
                    (short) 0, autoStart.getWeekRepeat());

        }
    }

    /**
     * The layout is chosen by sleepDuration, not by type, so a type-10 setting with duration 0
     * also takes the first branch. Nothing is sent when getDeviceId gives null.
     */
    public void setAutoCollect(SleepCallBack cb, short deviceState, byte valid, byte hour,
                               byte minute, short sleepDuration, byte week) {
        LogUtil.showMsg("LightAndRODeviceServer setAutoCollect deviceState:" + deviceState);
        if (changeSocketIsNotLive(cb)) {
            return;
        }
        // 20-byte REQUEST under 0x322: id, 2-byte type, then valid, hour, minute and week. With a
        // 14-byte id this is 14 + 2 + 4 = 20.
        if (sleepDuration == 0) {
            byte[] data = new byte[20];
            int index = 0;
            byte[] device = getDeviceId(deviceState);

            LogCustom.e(TAG, "-----setAutoCollect-----device.length:  " + (device != null ? device.length : 0));
            LogCustom.e(TAG, "-----setAutoCollect-----device:  " + Arrays.toString(device));

            if (device != null) {

                System.arraycopy(device, 0, data, index, device.length);
                index += device.length;
                byte[] deviceType = ByteUtils.short2byte(deviceState);
                System.arraycopy(deviceType, 0, data, index, 2);
                index += 2;
                data[index++] = valid;
                data[index++] = hour;
                data[index++] = minute;
                data[index++] = week;
                socket.putMsg2Server(data, (short) 0x322, (short) 0x00, PackageUtils.REQUEST,
                        notifyAck(cb));
            }

        } else {
            // 19-byte REQUEST under 0x302 with no valid flag or type field: id, hour, minute,
            // 2-byte duration, week (14 + 1 + 1 + 2 + 1 = 19). The type travels through the
            // putMsg2Server overload.
            byte[] data = new byte[19];
            int index = 0;
            byte[] device = getDeviceId(deviceState);
            if (device != null) {

                System.arraycopy(device, 0, data, index, device.length);
                index += device.length;
                data[index++] = hour;
                data[index++] = minute;
                byte[] bt12 = ByteUtils.short2byte(sleepDuration);
                System.arraycopy(bt12, 0, data, index, 2);
                index += 2;
                data[index++] = week;
                socket.putMsg2Server(data, (short) 0x302, (short) 0x00, PackageUtils.REQUEST, deviceState,
                        notifyAck(cb));
            }
        }
    }

    /**
     * Runs on a new thread. It sends the id (from Str2Byte) and the 2-byte type, and passes the
     * whole reply bean to cb with its result, or -1 and a null bean when no frame arrives.
     */
    public void getAutoCollectSetting(final SleepCallBack cb, final String deviceID, final short deviceState) {
        new Thread() {
            public void run() {
                super.run();
                if (changeSocketIsNotLive(cb)) {
                    return;
                }
                byte[] data = new byte[16];
                int index = 0;
                byte[] device = ByteUtils.Str2Byte(deviceID);
                System.arraycopy(device, 0, data, index, device.length);
                index += device.length;
                byte[] deviceType = ByteUtils.short2byte(deviceState);
                System.arraycopy(deviceType, 0, data, index, 2);
                socket.putMsg2Server(data, (short) 0x323, (short) 0x00, PackageUtils.REQUEST, new SocketCallBack() {
                    @Override
                    public void callBack(FrameBean bean) {
                        short result = (short) 0xffff;
                        if (bean != null) {
                            result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                        }
                        if (cb != null) {
                            cb.sleepCallBack(result, bean);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Makes a blocking HTTP POST on the caller's thread, so it must not run on the UI thread. When
     * offline, or when the response is null, cb is never called.
     */
    public void getUpdateInfo(SleepCallBack cb) {
        if (NetWorkUtil.isNetworkConnected(SleepApplication.getInstance())) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("lang", SleepUtil.getDefaultLanguage());
            params.put("platform", "1");
            params.put("appVer", String.valueOf((int) GlobalInfo.appVerInfo.curVerCode));
            params.put("status", String.valueOf(3));
            // Any exception, including a JSON error or a number-format error from devVer, is
            // printed and swallowed, and cb is not called.
            try {
                String res = HttpUtil.sendPost(WebUrlConfig.URL_CHECK_UPDATE, params);
                Log.e(TAG, "check update res = " + res);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    short r = -1;
                    LongSocketUpdateInfo updateInfo = new LongSocketUpdateInfo();
                    // The block runs once; break jumps straight to the callback, so a non-zero
                    // status reports r = -1 with an empty updateInfo.
                    do {
                        if (status != 0) {
                            break;
                        }

                        r = 0;
                        json = json.optJSONObject("data");

                        JSONObject jApp = json.optJSONObject("newestApp");
                        if (jApp != null) {
                            int verCode = jApp.optInt("appVerCode");
                            jApp.optInt("force");
                            // The server's app version code is compared with curVerCode cast to
                            // int; the force field is read but not used.
                            if (verCode > (int) GlobalInfo.appVerInfo.curVerCode) {
                                updateInfo.setAppNeedUpdate((byte) 1);
                            }
                        }

                        JSONArray jaDev = json.optJSONArray("deviceVersions");
                        int jaDevSize = jaDev == null ? 0 : jaDev.length();
                        JSONObject jVer;
                        short devType, updateVersion;
                        LogCustom.e(TAG, "-----getUpdateInfo-----GlobalInfo.userInfo.nox:  " + GlobalInfo.userInfo.nox);
                        if (GlobalInfo.userInfo.nox != null) {
                            LogCustom.e(TAG, "-----getUpdateInfo-----GlobalInfo.userInfo.nox.versionCode:  " + GlobalInfo.userInfo.nox.versionCode);
                        }
                        LogCustom.e(TAG, "-----getUpdateInfo-----GlobalInfo.userInfo.bleDevice:  " + GlobalInfo.userInfo.bleDevice);
                        if (GlobalInfo.userInfo.bleDevice != null) {
                            LogCustom.e(TAG, "-----getUpdateInfo-----GlobalInfo.userInfo.bleDevice.deviceType:  " + GlobalInfo.userInfo.bleDevice.deviceType);
                            LogCustom.e(TAG, "-----getUpdateInfo-----GlobalInfo.userInfo.bleDevice.versionCode:  " + GlobalInfo.userInfo.bleDevice.versionCode);
                        }
                        if (jaDev != null) {
                            for (int i = 0; i < jaDevSize; i++) {
                                jVer = jaDev.optJSONObject(i);
                                if (jVer != null) {
                                    devType = (short) jVer.optInt("devType");
                                    // devVer is scaled by 100 and rounded into a short, so "1.25"
                                    // becomes 125 for the update entry, while the float 1.25 is
                                    // used for the comparison below.
                                    updateVersion = (short) Math.round(Double.parseDouble(jVer.optString("devVer")) * 100);
                                    LogCustom.e(TAG, "-----getUpdateInfo-----updateVerstion:  " + updateVersion);
                                    float updateVersionNew = Float.parseFloat(jVer.optString("devVer"));
                                    String updateInfoString = jVer.optString("descr");
                                    // An entry qualifies when it is type 2 and newer than the
                                    // nox's versionCode, or when it matches the bound device's
                                    // type and is newer than that device's versionCode. A blank
                                    // description is not attached.
                                    if ((GlobalInfo.userInfo.nox != null && devType == 2) && (updateVersionNew > GlobalInfo.userInfo.nox.versionCode)||
                                            (GlobalInfo.userInfo.bleDevice != null && devType == GlobalInfo.userInfo.bleDevice.deviceType) &&
                                                    (updateVersionNew > GlobalInfo.userInfo.bleDevice.versionCode)) {
                                        LongSocketUpdateInfo.DeviceAndVersion deviceAndVersion = new LongSocketUpdateInfo.DeviceAndVersion(devType, updateVersion);
                                        if (updateInfoString != null && !updateInfoString.equals("")) {
                                            deviceAndVersion.setUpdateInfo(updateInfoString);
                                        }
                                        LogCustom.e(TAG, "-----getUpdateInfo-----deviceAndVersion:  " + deviceAndVersion);
                                        updateInfo.addDevices(deviceAndVersion);
                                    }
                                }
                            }
                        }
                        LogCustom.e(TAG, "-----getUpdateInfo-----updateInfo.getList():  " + updateInfo.getList());

                        // Device entries are kept only when isNoxNeedUpdated reports true;
                        // otherwise the list is cleared before cb gets result 0.
                        if (!updateInfo.isNoxNeedUpdated()) {
                            updateInfo.clear();
                        }
                    } while (false);
                    cb.sleepCallBack(r, updateInfo);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 21-byte POST under 0x100: sub-code 0x20, device id, 2-byte type, a fixed byte 3, and the
     * 2-byte target version. That is 2 + 14 + 2 + 1 + 2 = 21.
     */
    public void updateFireware(LongSocketUpdateInfo.DeviceAndVersion device, SleepCallBack cb) {
        if (changeSocketIsNotLive(cb)) {
            return;
        }

        int index = 0;

        byte[] data = new byte[21];

        byte[] cmd = ByteUtils.short2byte((short) 0x20);
        System.arraycopy(cmd, 0, data, index, 2);
        index += 2;

        byte[] device2 = getDeviceId(device.getDeviceState());
        System.arraycopy(device2, 0, data, index, device2.length);
        index += device2.length;
        cmd = ByteUtils.short2byte(device.getDeviceState());
        System.arraycopy(cmd, 0, data, index, 2);
        index += 2;
        data[index++] = (byte) 3;

        cmd = ByteUtils.short2byte(device.getUpdateVerson());
        System.arraycopy(cmd, 0, data, index, 2);

        socket.putMsg2Server(data, (short) 0x100, (short) 0x20, PackageUtils.POST, notifyAck(cb));

    }

    /**
     * The callback goes to the base class and to the socket's update-info hook, so both see update
     * progress.
     */
    @Override
    public void setUpdatingCB(SocketCallBack cb) {
        super.setUpdatingCB(cb);
        socket.setUpdateDeviceInfo(cb);
    }

    /**
     * Runs the base-class query first, then sends the 16-byte id and type under 0x401. cb must be
     * non-null. On result 0 the reply gives a 14-byte id string, a 2-byte state and an online
     * byte; otherwise an empty DeviceOnLineBean is returned.
     */
    @Override
    public void queryDeviceLine(String deviceId, short deviceState, SleepCallBack cb) {
        super.queryDeviceLine(deviceId, deviceState, cb);
        if (changeSocketIsNotLive(cb)) {
            return;
        }
        byte[] data = new byte[16];
        byte[] device = ByteUtils.Str2Byte(deviceId);
        int index = 0;

        System.arraycopy(device, 0, data, index, device.length);
        index += device.length;

        byte[] type = ByteUtils.short2byte(deviceState);
        System.arraycopy(type, 0, data, index, 2);
        socket.putMsg2Server(data, (short) 0x401, (short) 0x00, PackageUtils.REQUEST, new SocketCallBack() {

            @Override
            public void callBack(FrameBean bean) {
                short result = (short) 0xffff;
                int index = 0;
                if (bean != null) {
                    result = ByteUtils.byte2short(bean.getMsgContent(), index);
                    index += 2;
                }

                DeviceOnLineBean online = new DeviceOnLineBean();
                if (result == 0) {
                    String deviceId = new String(bean.getMsgContent(), index, 14);
                    index += 14;
                    online.setDeviceId(deviceId);

                    short state = ByteUtils.byte2short(bean.getMsgContent(), index);
                    index += 2;
                    online.setDeviceState(state);

                    online.setOnline(bean.getMsgContent()[index]);
                }

                cb.sleepCallBack(result, online);

            }
        });
    }

    /**
     * 18-byte POST: sub-code 0x42, the id bytes, then the 2-byte type.
     */
    public void attendDeviceNetWork(String deviceId, short deviceState, SleepCallBack cb) {
        if (changeSocketIsNotLive(cb)) {
            return;
        }

        byte[] data = new byte[18];
        byte[] id = ByteUtils.Str2Byte(deviceId);
        int index = 0;

        byte[] cmd = ByteUtils.short2byte((short) 0x42);
        System.arraycopy(cmd, 0, data, index, 2);
        index += 2;

        System.arraycopy(id, 0, data, index, id.length);
        index += id.length;

        byte[] bt16 = ByteUtils.short2byte(deviceState);
        System.arraycopy(bt16, 0, data, index, 2);

        socket.putMsg2Server(data, (short) 0x100, (short) 0x42, PackageUtils.POST, notifyAck(cb));
    }

    /**
     * Only types 1, 9 and 10 with a bound device resolve an id. Any other case sends nothing and
     * never calls cb, and a null frame is not reported either.
     */
    public void queryDevicePower(short deviceType, SleepCallBack cb) {
        if (changeSocketIsNotLive(cb)) {
            return;
        }

        String deviceId = "";
        switch (deviceType) {
            case 1:
            case 9:
            case 10:
                if (GlobalInfo.userInfo.bleDevice != null) {
                    deviceId = GlobalInfo.userInfo.bleDevice.deviceId;
                }
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(deviceId)) {
            byte[] data = ByteUtils.Str2Byte(deviceId);
            // Type 10 uses message 0x401 with the type in the overload, and its reply carries only
            // the charge byte, so the power state is set to -1. Other types use 0x403, whose reply
            // has the power state before the charge byte.
            if (deviceType == 10) {
                socket.putMsg2Server(data, (short) 0x401, (short) 0x00, PackageUtils.REQUEST, deviceType, new SocketCallBack() {

                    @Override
                    public void callBack(FrameBean bean) {
                        if (bean != null) {
                            short result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                            int index = 2;
                            DevicePower power = null;
                            if (result == 0) {
                                power = new DevicePower();

                                String deviceId = new String(bean.getMsgContent(), index, 14);
                                index += 14;
                                power.setDeviceId(deviceId);

                                byte leftPower = bean.getMsgContent()[index++];
                                power.setLeftPower(leftPower);

                                byte powerState = -1;
                                power.setPowerState(powerState);

                                Log.e(TAG, "queryDevicePower========== deviceId = " + deviceId);
                                Log.e(TAG, "queryDevicePower========== leftPower = " + leftPower);
                            }

                            cb.sleepCallBack(result, power);
                        }
                    }
                });
            } else {
                socket.putMsg2Server(data, (short) 0x403, (short) 0x00, PackageUtils.REQUEST, new SocketCallBack() {

                    @Override
                    public void callBack(FrameBean bean) {
                        if (bean != null) {
                            short result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                            int index = 2;
                            DevicePower power = null;
                            if (result == 0) {
                                power = new DevicePower();

                                String deviceId = new String(bean.getMsgContent(), index, 14);
                                index += 14;
                                power.setDeviceId(deviceId);

                                byte powerState = bean.getMsgContent()[index++];
                                power.setPowerState(powerState);

                                byte leftPower = bean.getMsgContent()[index++];
                                power.setLeftPower(leftPower);
                            }

                            cb.sleepCallBack(result, power);

                        }
                    }
                });
            }
        }

    }

    /**
     * Start sends sub-code 0x04 and stop sends 0x05; the sub-code is repeated as the message
     * sub-type. The 8-byte alarm index follows at offset 2.
     */
    public void beginAlartRing(boolean start, long alarmIndex, SleepCallBack cb) {
        if (changeSocketIsNotLive(cb)) {
            return;
        }
        int cmd = 0x04;
        if (!start) {
            cmd = 0x05;
        }

        byte[] data = new byte[10];
        byte[] id = ByteUtils.short2byte((short) cmd);
        System.arraycopy(id, 0, data, 0, 2);
        id = ByteUtils.long2byte(alarmIndex);
        System.arraycopy(id, 0, data, 2, 8);

        socket.putMsg2Server(data, (short) 0x100, (short) cmd, PackageUtils.POST, notifyAck(cb));
    }

    /**
     * Reports the remaining charge byte, or -1 when the reply fails. The same lookup as
     * queryDevicePower is used, but only that byte is returned to the caller.
     */
    public void getDeviceBattery(final SleepCallBack cb, final short deviceState) {
        super.getDeviceBattery(cb, deviceState);
        if (changeSocketIsNotLive(cb)) {
            return;
        }

        String deviceId = "";
        switch (deviceState) {
            case 1:
            case 9:
            case 10:
                if (GlobalInfo.userInfo.bleDevice != null) {
                    deviceId = GlobalInfo.userInfo.bleDevice.deviceId;
                }
                break;
            // Type 3 is answered at once with (3, 30) and nothing is sent.
            case 3:
                if (cb != null) {
                    cb.sleepCallBack(deviceState, (byte) 30);
                }
                return;
            default:
                break;
        }

        if (!TextUtils.isEmpty(deviceId)) {
            byte[] data = ByteUtils.Str2Byte(deviceId);
            if (deviceState == 10) {
                socket.putMsg2Server(data, (short) 0x401, (short) 0x00, PackageUtils.REQUEST, deviceState, new SocketCallBack() {

                    @Override
                    public void callBack(FrameBean bean) {
                        if (bean != null) {
                            short result = ByteUtils.byte2short(bean.getMsgContent(), 0);
                            int index = 2;
                            byte leftPower = (byte) -1;
                            if (result == 0) {
                                DevicePower power = new DevicePower();

                                String deviceId = new String(bean.getMsgContent(), index, 14);
                                index += 14;
                                power.setDeviceId(deviceId);

                                leftPower = bean.getMsgContent()[index++];
                                power.setLeftPower(leftPower);

                                byte powerState = -1;
                                power.setPowerState(powerState);
                            }

                            // The type-10 path reports the reply's result as the first argument
                            // and stays silent on a null frame.
                            cb.sleepCallBack(result, leftPower);
                        }
                    }
                });
            } else {
                socket.putMsg2Server(data, (short) 0x403, (short) 0x00, PackageUtils.REQUEST, new SocketCallBack() {

                    @Override
                    public void callBack(FrameBean bean) {
                        byte leftPower = (byte) -1;
                        if (bean != null) {
                            int index = 0;
                            short result = ByteUtils.byte2short(bean.getMsgContent(), index);
                            index += 2;
                            if (result == 0) {
                                DevicePower power = new DevicePower();

                                String deviceId = new String(bean.getMsgContent(), index, 14);
                                index += 14;
                                power.setDeviceId(deviceId);

                                byte powerState = bean.getMsgContent()[index++];
                                power.setPowerState(powerState);

                                leftPower = bean.getMsgContent()[index++];
                                power.setLeftPower(leftPower);
                            }
                        }
                        // The other path reports deviceState rather than the result as the first
                        // argument, and still calls back with -1 when no frame arrives.
                        cb.sleepCallBack(deviceState, leftPower);
                    }
                });

            }
        }
    }

    /**
     * Three bytes: sub-code 0x38 and the mode byte.
     */
    @Override
    public void beginSetSleepHelp(byte setM, SleepCallBack cb) {
        if (changeSocketIsNotLive(cb)) {
            return;
        }

        byte[] data = new byte[3];
        byte[] playMusicCode = ByteUtils.short2byte((short) 0x38);
        System.arraycopy(playMusicCode, 0, data, 0, 2);
        data[2] = setM;
        socket.putMsg2Server(data, (short) 0x100, (short) 0x38, PackageUtils.POST, notifyAck(cb));

    }

    /**
     * Four bytes: sub-code 0x39, the mode byte and the isUpdate flag.
     */
    @Override
    public void stopSetSleepHelp(byte setM, byte isUpdate, SleepCallBack cb) {
        if (changeSocketIsNotLive(cb)) {
            return;
        }

        byte[] data = new byte[4];
        byte[] playMusicCode = ByteUtils.short2byte((short) 0x39);
        System.arraycopy(playMusicCode, 0, data, 0, 2);
        data[2] = setM;
        data[3] = isUpdate;
        socket.putMsg2Server(data, (short) 0x100, (short) 0x39, PackageUtils.POST, notifyAck(cb));

    }

    /**
     * Calls the base class first, then sends an empty REQUEST with 0x325 as both codes; the raw
     * reply goes to cb unchanged.
     */
    @Override
    public void queryLightModelSet(SocketCallBack cb) {
        super.queryLightModelSet(cb);
        byte[] cont = new byte[0];
        socket.putMsg2Server(cont, (short) 0x325, (short) 0x325, PackageUtils.REQUEST, cb);
    }

    /**
     * Handles pushed download-progress frames. Only frames whose id equals the stored nox's id are
     * used. Bytes 0 and 1 give the music id, byte 2 the status and byte 3 the progress. They are
     * sent to handler as what 1002 with arg1 = music id, arg2 = progress and obj = status.
     */
    PackageUtils.OnGetNoxLoadStatusListener onGetNoxLoadStatusListener = new PackageUtils.OnGetNoxLoadStatusListener() {

        @Override
        public void onNoxLoadStatus(byte[] noxLoadStatus, String deviceId, short deviceState) {
            LogCustom.i(TAG, "--onNoxLoadStatus---" + "noxLoadStatus: " + noxLoadStatus + "   deviceId: " + deviceId + "   deviceState: " + deviceState);
            // Requires GlobalInfo.userInfo.nox to be set, and handler to have been set by
            // informNoxLoadMusic, before any frame arrives.
            String strDeviceId = GlobalInfo.userInfo.nox.deviceId;
            if (strDeviceId.equals(deviceId)) {
                Message message = new Message();
                int index = 0;
                short musicId = ByteUtils.byte2short(noxLoadStatus, index);
                index += 2;

                byte status = noxLoadStatus[index++];
                byte progress = noxLoadStatus[index++];

                message.what = 1002;
                message.arg1 = musicId;
                message.arg2 = progress;
                message.obj = status;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Stores the handler and installs the progress listener on every call. A null music only
     * starts listening, without sending anything.
     */
    @Override
    public void informNoxLoadMusic(SleepMusic music, SleepConfig.MusicType musicType, byte operType, SleepCallBack cb, short deviceState, Handler handler) {
        LogCustom.w(TAG, " -------informNoxLoadMusic ---0---deviceState:" + deviceState);
        LogCustom.w(TAG, " -------informNoxLoadMusic ---1---music:" + music);
        this.handler = handler;
        if (music == null) {
            socket.setOnGetNoxLoadStatusListener(onGetNoxLoadStatusListener);
        } else {
            socket.setOnGetNoxLoadStatusListener(onGetNoxLoadStatusListener);
            if (changeSocketIsNotLive(cb)) {
                return;
            }

            // 22-byte POST: sub-code 0x44, id, 2-byte type, music type value, operation type, then
            // the 2-byte music id (2 + 14 + 2 + 1 + 1 + 2 = 22).
            byte[] data = new byte[22];
            byte[] playMusicCode = ByteUtils.short2byte((short) 0x44);
            System.arraycopy(playMusicCode, 0, data, 0, 2);

            int index = 2;

            byte[] device = getDeviceId(deviceState);
            if (device != null) {

                System.arraycopy(device, 0, data, index, device.length);
                index = index + device.length;

                playMusicCode = ByteUtils.short2byte(deviceState);
                System.arraycopy(playMusicCode, 0, data, index, 2);
                index += 2;


                data[index++] = musicType.value;
                data[index++] = operType;

                playMusicCode = ByteUtils.short2byte(music.id);
                System.arraycopy(playMusicCode, 0, data, index, 2);
                LogCustom.w(TAG, " -------informNoxLoadMusic ---2---data:"+ Arrays.toString(data));
                // The overload receives the fixed type 2, not the deviceState parameter that was
                // written into the body.
                socket.putMsg2Server(data, (short) 0x100, (short) 0x44, PackageUtils.POST, (short) 2, notifyAck(cb));
            }

        }


    }
}
