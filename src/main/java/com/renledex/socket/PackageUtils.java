/*
 * Routes incoming protocol frames to registered listeners and builds outgoing frames from a
 * payload. parse dispatches on the frame type byte to parseACK, parsePost or parseRsponse, and
 * each of these switches on the message type and reads the content bytes at fixed offsets.
 * byte2Package turns a raw byte array into a FrameBean. createPackage cuts a payload into pieces
 * wherever a four-byte MyQueue reports a match and wraps each piece in a frame. The static gallery
 * field is shared by every instance: the constructor and the login response write it, clearGallery
 * resets it, and createPackage stamps it into each frame it builds.
 */
package com.renledex.socket;

import com.renledex.socket.bean.FrameBean;
import com.renledex.socket.bean.MyQueue;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PackageUtils {

    private static final String TAG = PackageUtils.class
            .getSimpleName();

    /**
     * Frame type codes compared with FrameBean.getType in parse; parse has no case for REQUEST, so
     * frames of that type get no handling.
     */
    public static final byte ACK = 0;
    public static final byte POST = 1;
    public static final byte REQUEST = 2;
    public static final byte RESPONSE = 3;

    /**
     * Static, so the constructor's this.gallery assignment and the login response both overwrite
     * the one value that every instance and the static createPackage read.
     */
    public static int gallery = 0;

    /**
     * Used only by parseACK, to find the cached request whose serial number matches an incoming
     * ACK frame.
     */
    private CacheCommUtils cacheUtils;

    private OnSeeRealTimeListener onSeeRealTimeLis;
    private OnPhoneStateListener onPhoneAckLis;
    private OnCollectACKListener onCollectACKLis;
    private OnGetRealTimeListener onGetRealLis;
    private OnServerGetDataListener onGetDataLis; //用来监听服务器推来的数据
    private OnGetNoxLoadStatusListener onGetNoxLoadStatusListener;
    /**
     * Created lazily by addOtherCB; parsePost iterates over a copy, so a callback may add or
     * remove entries while frames are being dispatched.
     */
    public List<SocketCallBack> otherPostCB;
    /**
     * Receives every 0x401 post; created lazily by addPostDeviceStateOnline.
     */
    private List<SocketCallBack> statePost;
    private SocketCallBack rawDataCb;
    private SocketCallBack updateDeviceCb;
    private onLongConnLoginLis loginLis;
    private OnParseData parseData;
    private OnNotifyDataListener onNotifyDataLis;
    /**
     * 清除通道号字段
     */
    public static void clearGallery() {
        // After this, frames from createPackage carry channel 0 until a login response sets a new
        // value.
        LogCustom.e(TAG , "----clearGallery----");
        gallery = 0;
    }

    /**
     * @param updateDeviceCb the updateDeviceCb to set
     */
    public void setUpdateDeviceCb(SocketCallBack updateDeviceCb) {
        this.updateDeviceCb = updateDeviceCb;
    }

    /**
     * @return the updateDeviceCb
     */
    public SocketCallBack getUpdateDeviceCb() {
        return updateDeviceCb;
    }
    /**
     * Called for 0x100 posts with sub-type 0x22, with the four-byte int that follows the sub-type.
     */
    public void setOnServerGetDataListener(OnServerGetDataListener onGetDataLis) {
        this.onGetDataLis = onGetDataLis;
    }

    /**
     * Supplies the record length that the 0x500 branch of parsePost uses in place of its default
     * of 20.
     */
    public void setOnParseData(OnParseData onParseData){
        this.parseData = onParseData;
    }
    /**
     * 通道号字段的初始化
     *
     * @param gallery  通道号
     * @param cacheCommUtils  处理缓存的类
     */
    public PackageUtils(int gallery, CacheCommUtils cacheCommUtils ) {
        LogCustom.e(TAG , "----PackageUtils----");
        // This writes the static field, so the newest instance decides the channel that every
        // instance uses.
        this.gallery = gallery;
        this.cacheUtils = cacheCommUtils;
    }

    /**
     * 对帧头的高四位进行处理 ， 确定不同数据的来源
     * @param frameBean 解析的数据
     */
    public void parse(FrameBean frameBean) {
        LogCustom.w(TAG, "----parse----");
        byte type = frameBean.getType();

        // Types other than ACK, POST and RESPONSE fall through the switch and are dropped without
        // a log.
        switch (type) {
            case ACK:
//			ack应答包
                parseACK(frameBean);
                break;
            case POST:
//			post数据推送
                parsePost(frameBean);
                break;
            case RESPONSE:
                parseRsponse(frameBean);
                break;
        }
    }

    private void parseRsponse(FrameBean frameBean) {
        LogCustom.e(TAG , "----parseRsponse----通道号："+gallery);
        // Only the login result (0x200) is handled; other response message types are ignored.
        switch (frameBean.getMsgType()) {
            case 0x200://登录结果返回
                // From here on createPackage puts this channel into every outgoing frame.
                gallery = frameBean.getGallery();
                LogCustom.w(TAG, "通道号："+gallery);
                if( loginLis != null ){
                    LogCustom.w(TAG,"设备登陆结果：" + ByteUtils.byte2short(frameBean.getMsgContent(), 0));
                    // The content must hold at least two bytes; a short value of 0 means success
                    // and any other value means failure, and in both cases the message string is
                    // empty.
                    if(ByteUtils.byte2short(frameBean.getMsgContent(), 0) == 0){
                        loginLis.loginResult(true , "");
                    }else{
                        loginLis.loginResult(false , "");
                    }
                }
                break;
        }
    }

    public void parsePost(FrameBean frameBean) {
        // type 0x1即POST推送包
        short postType = frameBean.getMsgType();
        byte[] content = frameBean.getMsgContent();
        int index = 0;

        LogCustom.w(TAG, "----parsePost----"+"msgState: "+postType);
        switch (postType) {

            case 0x100: //获取数据
                // The sub-type takes two bytes, so shorter content is skipped.
                if (content == null || content.length < 2) {
                    break;
                }
                short Type = ByteUtils.byte2short(content, 0);
                SocketLog.e("msgContentType", "msgContentType:" +Type);
                switch (Type){
                    case 0x21: //设备固件升级
                        SocketLog.e("msgContentType", "升级信息收到了:");
                        if(updateDeviceCb != null)
                            updateDeviceCb.callBack(frameBean);
                        break;

                    case 0x22:
                        // Needs six bytes: the two-byte sub-type, then a four-byte int at offset
                        // 2. The return skips the default fan-out; when there is no listener or
                        // the content is short, break does the same.
                        if( onGetDataLis != null && content.length >= 6){
                            SocketLog.e("onGetDataLis","数据得到：" + ByteUtils.byte2Int(content, 2));
                            onGetDataLis.onGetData( ByteUtils.byte2Int(content, 2) );
                            return ;
                        }
                        break;
                    case 0x45:
                        LogCustom.w(TAG, "---NoxMusicLoadStatusGet----");
                        // Layout: sub-type at 0-1, a 13-byte device id at 2-14, one skipped byte
                        // at 15, a state short at 16-17 and four status bytes at 18-21, which
                        // makes 22 bytes in total.
                        if (content.length < 2 + 13 + 1 + 2 + 4) {
                            return;
                        }
                        index+= 2;
                        // The String constructor decodes the id bytes with the platform default
                        // charset.
                        String deviceId2 = new String(content, index, 13);
                        LogCustom.w(TAG, "---NoxMusicLoadStatusGet----deviceId2: "+deviceId2);
                        index += 13 + 1;
                        short deviceState2 = ByteUtils.byte2short(content, index);
                        LogCustom.w(TAG, "---NoxMusicLoadStatusGet----deviceState2: "+deviceState2);
                        index += 2;
                        byte[] bytes2 = new byte[4];
                        System.arraycopy(content, index, bytes2, 0, bytes2.length);
                        if (onGetNoxLoadStatusListener != null) {
                            onGetNoxLoadStatusListener.onNoxLoadStatus(bytes2, deviceId2, deviceState2);
                        }
                        return;
                    default:
                        // For any other sub-type the notify listener runs first, then every
                        // callback in otherPostCB.
                        if( onNotifyDataLis != null){
                            onNotifyDataLis.onNotify(frameBean);
                        }
                        if (otherPostCB != null) {// 将数据交给注册的的其他回调函数
                            // The copy protects the loop from changes to the list made by
                            // callbacks; null entries are removed from the live list, not from the
                            // copy.
                            List<SocketCallBack> cbs = new ArrayList<SocketCallBack>(otherPostCB);
                            for (int i = 0; i < cbs.size(); i++) {
                                SocketCallBack socketCb = cbs.get(i);
                                if (socketCb == null) {
                                    otherPostCB.remove(socketCb);
                                    continue;
                                }
                                socketCb.callBack(frameBean);
                            }
                        }
                        break;
                }
                break;
            case 0x401: //头箍端设备上下线信息
                LogCustom.e("PackageUtils","收到服务器post的上下线通知" + frameBean.getFrameXuhao());

                // Needs at least 17 bytes: a 14-byte device id, a device type short at 14-15 and a
                // first state byte at 16.
                if (frameBean != null && content != null && content.length > 16) {
                    String deviceId = new String(frameBean.getMsgContent(), 0, 14);
                    index += 14;
                    short deviceType = ByteUtils.byte2short(frameBean.getMsgContent(), index);
                    index += 2;
                    byte firstState = frameBean.getMsgContent()[index];
                    // For device type 0x02 with any state other than 1, updateDeviceCb gets a new
                    // empty frame with msgType -1, which is how it can tell this case apart from a
                    // real 0x21 upgrade frame.
                    if (firstState != 0x1
                            && (deviceType == 0x02)) {
                        if (updateDeviceCb != null) {
                            FrameBean bean = new FrameBean();
                            bean.setMsgType((short) -1);
                            updateDeviceCb.callBack(bean);
                        }
                    }
                }

                // Runs whether or not the content was long enough to parse above.
                if (statePost != null) {// 将数据交给注册的回调函数
                    List<SocketCallBack> cbs = new ArrayList<SocketCallBack>(statePost);
                    for (int i = 0; i < cbs.size(); i++) {
                        SocketCallBack socketCb = cbs.get(i);
                        if (socketCb == null) {
                            statePost.remove(socketCb);
                            continue;
                        }
                        socketCb.callBack(frameBean);
                    }
                }
                break;

            case 0x500:
                if (content == null || content.length < 17) {
                    break;
                }
                // The id is 13 bytes, but the index moves on by 14, so the byte after the id is
                // skipped and the device type is read at 14-15.
                String deviceId = new String(content, index, 13);
                index += 14;
                short deviceType = ByteUtils.byte2short(content, index);

                index += 2;
                // These three device types carry one more byte before the record count, so for
                // them the count sits at offset 17, not 16.
                if (deviceType == 0x06 || deviceType == 0x08 || deviceType == 0x04) {
                    index += 1;
                }
                // With an extra byte, content of exactly 17 bytes has no count byte, so parsing
                // stops here.
                if (index >= content.length) {
                    break;
                }
                // Record count, read as a signed byte: values from 0x80 up are negative, and then
                // the loop does not run.
                byte state = content[index++];

                int realTLen = 20;
                if (parseData != null) {
                    realTLen = parseData.realtTimeBytes();
                }

                // Example: count 3, record length 20, index 17 gives records at 17, 37 and 57, and
                // all three need content of at least 77 bytes. The loop stops at the first record
                // that does not fit, and at any negative length.
                for (int i = 0; i < state; i++) {
                    if (realTLen < 0 || index + realTLen > content.length) {
                        break;
                    }
                    byte[] realBytes = new byte[realTLen];
                    System.arraycopy(content, index, realBytes, 0,
                            realBytes.length);
                    index += realTLen;
                    // The record is passed with the device type as its third argument; the
                    // listener names that parameter deviceState.
                    if (onGetRealLis != null)
                        onGetRealLis.onRealTime(realBytes, deviceId, deviceType);
                }
                break;
            case 0x506: //原始数据推送
                // The whole frame is handed on as is; nothing happens without a callback.
                if(rawDataCb != null)
                    rawDataCb.callBack(frameBean);
                break;
            default:
                LogCustom.e("PackageUtils","收到服务器post的消息：" + frameBean.getMsgType());
                // Message types that no case above matches go to every callback in otherPostCB.
                if (otherPostCB != null) {// 将数据交给注册的的其他回调函数
                    List<SocketCallBack> cbs = new ArrayList<SocketCallBack>(otherPostCB);
                    for (int i = 0; i < cbs.size(); i++) {
                        SocketCallBack socketCb = cbs.get(i);
                        if (socketCb == null) {
                            otherPostCB.remove(socketCb);
                            continue;
                        }
                        socketCb.callBack(frameBean);
                    }
                }
                break;
        }

    }

    /**
     * @param onNotifyDataLis the onNotifyDataLis to set
     */
    public void setOnNotifyDataLis(OnNotifyDataListener onNotifyDataLis) {
        this.onNotifyDataLis = onNotifyDataLis;
    }

    /**
     * 将一个byte数组转换成数据帧
     * 这里没有对数据进行校验
     * @param pcg  要转换的byte数组
     * @return 一个数据帧
     */
    public static FrameBean byte2Package(byte[] pcg) {
        // Header layout: version at 0, from at 1, a four-byte channel at 2-5, type at 6, then
        // three shorts at 7, 9 and 11 for count, number and serial, and a short at 13 that is
        // either the special identifier or the message type. The array must hold at least 15
        // bytes.
        FrameBean framebean = new FrameBean();
        framebean.setVersonCode(pcg[0]);
        framebean.setFrom(pcg[1]);
        framebean.setGallery(ByteUtils.byte2Int(pcg, 2));
        framebean.setType(pcg[6]);
        framebean.setFrameCount(ByteUtils.byte2short(pcg, 7));
        framebean.setFrameNum(ByteUtils.byte2short(pcg, 9));
        framebean.setFrameXuhao(ByteUtils.byte2short(pcg, 11));// frame xuhao
        short sepecailIndentify = ByteUtils.byte2short(pcg , 13);
        if(sepecailIndentify == FrameBean.SPECIAL_INDENTIFY){

            framebean.setDeviceType(ByteUtils.byte2short(pcg, 15));
            framebean.setSpecialIndentify(FrameBean.SPECIAL_INDENTIFY);
            framebean.setMsgType(ByteUtils.byte2short(pcg, 17));

            // With the special identifier, the device type is at 15-16, the message type at 17-18,
            // and the content starts at 19, leaving out the last 8 bytes; for a 40-byte array that
            // gives 40-19-8 = 13 bytes. Math.max turns a negative length into an empty array.
            byte[] content = new byte[Math.max(0, pcg.length - 19 - 8)];
            for (int i = 0; i < content.length; i++) {
                content[i] = pcg[i + 19];
            }
            framebean.setMsgContent(content);
            return framebean;
        }

        framebean.setMsgType(ByteUtils.byte2short(pcg, 13));

        // Without it, the content starts at 15; a 40-byte array gives 40-15-8 = 17 content bytes,
        // from index 15 to 31.
        byte[] content = new byte[Math.max(0, pcg.length - 15 - 8)];
        for (int i = 0; i < content.length; i++) {
            content[i] = pcg[i + 15];
        }
        framebean.setMsgContent(content);
        return framebean;
    }

    /**
     * 将待处理的字节序列转换成合法的数据帧
     * @param msg  byte 数组
     * @return 数据帧
     */
    public static List<FrameBean> createPackage(byte[] msg, short msgType,
                                                short deviceType, byte type) {


        // Every frame built by one call shares this new serial number.
        short frameXuhao = FrameBean.createNewSerialCode();

        return createPackage(msg, msgType, deviceType, type, frameXuhao);
    }

    public static List<FrameBean> createPackage(byte[] msg, short msgType,
                                                short deviceType, byte type, short frameXuhao) {

        List<ByteBuffer> pags = new ArrayList<ByteBuffer>();
        // A sliding four-byte window: each byte goes in, and once the window is full it is either
        // matched, which records a split and empties the window, or its oldest byte is dropped so
        // that it moves on by one.
        MyQueue queue = new MyQueue(4);
        List<Integer> lit = new ArrayList<Integer>();
        boolean b;
        for (int i = 0; i < msg.length; i++) {
            b = queue.write(msg[i]);
            if(!b){
                LogCustom.e("PackageUtil","createPackage is wrong");
            }

            if (queue.isFull()) {

                if (queue.TryToMatchEnd()) {
                    // The window covers i-3 to i; the piece ends after i-3 and the next piece
                    // starts at i-2. Example: a match at i=9 splits at 7, so the first piece is
                    // bytes 0-6.
                    lit.add(i - 2);
                    queue.clear();
                } else {
                    queue.read();
                }
            }
        }
        int p = 0;
        for (int i = 0; i < lit.size(); i++) {
            int index = lit.get(i);
            // Each piece runs from the previous split to this one, starting at 0.
            ByteBuffer bBuffer = ByteBuffer.allocate(index - p);
            ((Buffer) bBuffer).position(0);
            bBuffer.put(msg, p, index - p);
            pags.add(bBuffer);
            p = index;
        }
        // Whatever follows the last split, or the whole payload if nothing matched, becomes the
        // final piece. So pags is empty only when msg is empty.
        if (p < msg.length) {
            ByteBuffer bBuffer = ByteBuffer.allocateDirect(msg.length - p);
            ((Buffer) bBuffer).position(0);
            bBuffer.put(msg, p, msg.length - p);
            pags.add(bBuffer);
        }


        List<FrameBean> results = new ArrayList<FrameBean>();
        if (pags.size() > 0) {
            for (short i = 0; i < pags.size(); i++) {

                FrameBean bean = new FrameBean();

                // A nonzero device type also sets the special identifier, which is the header form
                // that byte2Package reads with a device type at 15.
                if (deviceType != 0x00) {
                    bean.setDeviceType(deviceType);
                    bean.setSpecialIndentify(FrameBean.SPECIAL_INDENTIFY);
                }

                bean.setFrameXuhao(frameXuhao);
                // Every frame holds the total piece count and its own zero-based position, so the
                // receiver can put the pieces back in order.
                bean.setFrameCount((short) pags.size());
                bean.setFrameNum(i);
                bean.setFrom((byte) 0x01);
                bean.setGallery(gallery);
                byte[] bb = new byte[pags.get(i).limit()];
                ((Buffer) pags.get(i)).flip();
                for (int j = 0; j < bb.length; j++) {
                    bb[j] = pags.get(i).get();
                }

                bean.setMsgContent(bb);
                bean.setMsgType(msgType);
                bean.setType(type);
                bean.setVersonCode((byte) 0x00);
                results.add(bean);
            }
        } else {
            // An empty payload still gives one frame with empty content; this branch sets no
            // device type, even when deviceType is nonzero.
            FrameBean bean = new FrameBean();
            bean.setFrameXuhao(frameXuhao);
            bean.setFrameCount((short) 1);
            bean.setFrameNum((short) 0);
            bean.setFrom((byte) 0x01);
            bean.setGallery(gallery);
            byte[] bb = new byte[0];
            bean.setMsgContent(bb);
            bean.setMsgType(msgType);
            bean.setType(type);
            bean.setVersonCode((byte) 0x00);
            results.add(bean);
        }
        return results;
    }

    /**
     * 服务器对上位机消息的应答包处理方法
     * @param frameBean 一个数据帧
     */
    public void parseACK(FrameBean frameBean) {

        // type 0x0即ACK回执包
        short msgType = frameBean.getMsgType();
        // Only 0x100 acknowledgements reach a listener; 0 and 0x200 are accepted without action.
        switch (msgType) {
            case 0:
                break;
            case 0x100:
                // The cache must hold an entry for this serial number, since its notice code is
                // read without a null check.
                CacheCommUtils.CacheBean cache = cacheUtils
                        .getCache(frameBean.getFrameXuhao());
                short Order = cache.getNoticeCode();
                // Notice codes 0-5 select the listener; each gets the first two content bytes as a
                // short. Other codes are ignored.
                switch (Order) {
                    case 0:// 上线
                        SocketLog.e("phoneOnline", (ByteUtils.byte2short(frameBean.getMsgContent() , 0)) + "");
                        if (onPhoneAckLis != null)
                            onPhoneAckLis.onPhoneResult(true,
                                    ByteUtils.byte2short(frameBean.getMsgContent() , 0) , "");
                        break;
                    case 1:// 下线
                        if (onPhoneAckLis != null)
                            onPhoneAckLis.onPhoneResult(false,(ByteUtils.byte2short(frameBean.getMsgContent() , 0))  , "");
                        SocketLog.e("phonedownline", (ByteUtils.byte2short(frameBean.getMsgContent(), 0)) + "");
                        break;

                    case 2: // 开始查看实时数据
                        if (onSeeRealTimeLis != null)
                            onSeeRealTimeLis.beginSeeRealTime((ByteUtils
                                    .byte2short(frameBean.getMsgContent(), 0)));
                        SocketLog.e("seeRealTime", "查看实时数据：" + (ByteUtils
                                .byte2short(frameBean.getMsgContent(), 0)));
                        break;

                    case 3:// 终止查看实时数据
                        if (onSeeRealTimeLis != null)
                            onSeeRealTimeLis.endSeeRealTime((ByteUtils
                                    .byte2short(frameBean.getMsgContent(), 0)));
                        SocketLog.e("seeRealTime", "结束查看实时数据：" + (ByteUtils
                                .byte2short(frameBean.getMsgContent(), 0)));
                        break;
                    case 4: // 开始采集
                        if (onCollectACKLis != null)
                            onCollectACKLis.startCollACK(ByteUtils
                                    .byte2short(frameBean.getMsgContent(), 0));
                        SocketLog.e("collectRealTime", "开始采集：" + (ByteUtils
                                .byte2short(frameBean.getMsgContent(), 0)));
                        break;

                    case 5: //结束采集
                        if (onCollectACKLis != null)
                            onCollectACKLis.endCokkACK(ByteUtils
                                    .byte2short(frameBean.getMsgContent(), 0));
                        SocketLog.e("collectRealTime", "结束采集：" + (ByteUtils
                                .byte2short(frameBean.getMsgContent(), 0)));
                        break;
                }

                break;
            case 0x200:
                break;
        }
    }

    /**
     * Gets the result short from 0x100 ACKs whose cached notice code is 4 (start) or 5 (end).
     */
    public interface OnCollectACKListener {
        // 开始采集
        public void startCollACK(short Result);

        // 结束采集
        public void endCokkACK(short Result);
    }

    /**
     * Called once for each fixed-length record in a 0x500 post.
     */
    public interface OnGetRealTimeListener {
        // 获取到实时的数据
        public void onRealTime(byte[] msg, String deviceId, short deviceState);
    }

    /**
     * @param phoneStateLis the phoneStateLis to set
     */
    public void setOnPhoneAckLis(OnPhoneStateListener phoneStateLis) {
        this.onPhoneAckLis = phoneStateLis;
    }

    /**
     * @param onCollectACKLis the onCollectACKLis to set
     */
    public void setOnCollectAckLis(OnCollectACKListener onCollectACKLis) {
        this.onCollectACKLis = onCollectACKLis;
    }

    /**
     * @param onGetRealLis the onGetRealLis to set
     */
    public void setOnGetRealLis(OnGetRealTimeListener onGetRealLis) {
        this.onGetRealLis = onGetRealLis;
    }

    public void setOnGetNoxLoadStatusListener(OnGetNoxLoadStatusListener onGetNoxLoadStatusListener) {
        this.onGetNoxLoadStatusListener = onGetNoxLoadStatusListener;
    }

    /**
     * @param seeLis the onSeeRealTimeLis to set
     */
    public void SetSeeRealTimeACKLis(OnSeeRealTimeListener seeLis) {
        this.onSeeRealTimeLis = seeLis;
    }

    /**
     * Gets the four status bytes, the 13-byte device id and the state short from 0x45 posts.
     */
    public interface OnGetNoxLoadStatusListener {
        void onNoxLoadStatus(byte[] msg, String deviceId, short deviceState);
    }

    /**
     * Gets notice codes 0 and 1 as online true and false; the phone parameter gets the result
     * short, and msg is always empty.
     */
    public interface OnPhoneStateListener {
        // 设备的上下线结果
        public void onPhoneResult(boolean onLine, short phone, String msg);
    }

    /**
     * 添加监听其它移动设备上下线的回调函数
     *
     * @param calBack 回调函数
     */
    public void addPostDeviceStateOnline(SocketCallBack calBack) {
        if (statePost == null) {
            statePost = new ArrayList<SocketCallBack>();
        }
        // contains relies on equals, so a callback equal to one already registered is not added
        // twice.
        if (!statePost.contains(calBack)) {
            statePost.add(calBack);
        }
    }

    /**
     * 移除监听其它移动设备回调函数
     *
     */
    public void removePostDeviceStateOnline(SocketCallBack calBack) {
        if (statePost != null)
            statePost.remove(calBack);
    }

    /**
     * 设置原始数据推送的回调函数
     *
     */
    public void setRawDataCb(SocketCallBack calBack) {
        this.rawDataCb = calBack;
    }

    public void addOtherCB(SocketCallBack calBack) {
        if (otherPostCB == null) {
            otherPostCB = new ArrayList<SocketCallBack>();
        }
        // Same duplicate check as addPostDeviceStateOnline; the list is created on first use.
        if (!otherPostCB.contains(calBack))
            otherPostCB.add(calBack);
    }

    public void removeOtherCb(SocketCallBack calBack) {

        // calBack must not be null, since its hashCode is logged before any check.
        SocketLog.e("PackageUtils" , "removeOtherCb" + calBack.hashCode());
        if (otherPostCB != null && otherPostCB.contains(calBack)) {
            SocketLog.e("PackageUtils" , "removeOtherCb111" + calBack.hashCode());
            otherPostCB.remove(calBack);
        }
    }

    /**
     * Returns the byte length of each record in a 0x500 post; a negative value stops record
     * parsing.
     */
    public interface OnParseData{
        public int realtTimeBytes();
    }

    public void setOnLongConnLoginLis(onLongConnLoginLis loginLis) {
        this.loginLis = loginLis;
    }

    /**
     * Called only for 0x200 responses, with true when the result short is 0.
     */
    public interface onLongConnLoginLis {
        public void loginResult(boolean online, String msg);
    }

    public interface OnServerGetDataListener {
        public void onGetData(int value);
    }

    /**
     * Gets the result short for notice codes 2 (begin) and 3 (end).
     */
    public interface OnSeeRealTimeListener {
        //开始查看实时数据
        public void beginSeeRealTime(short msg);

        //终止查看实时数据
        public void endSeeRealTime(short msg);
    }

    /**
     * 接收到其他设备的post消息的监听
     */
    public interface OnNotifyDataListener {
        /**
         * Called for 0x100 posts whose sub-type has no case of its own, before the otherPostCB
         * callbacks.
         */
        public void onNotify(FrameBean frameBean);
    }
}
