/*
 * Keeps one long-lived TCP connection to a server. A writer thread drains a bounded queue of
 * outgoing frames, and a reader thread reassembles incoming frames. Outgoing messages are split
 * into frames by PackageUtils.createPackage and queued through sendPackage2Server; the first
 * frame's sequence number is cached with a callback, so a reply carrying that number is routed
 * back to it. The reader collects bytes until the configured end marker, checks a CRC32 stored
 * near the tail, joins multi-frame messages, answers heartbeats and hands other messages to
 * PackageUtils.parse. createSocket starts both threads, and closeConnLong stops them and notifies
 * the listeners.
 */
package com.renledex.socket;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.util.Log;

import com.renledex.socket.bean.FrameBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class SleepSocket {
    
    
    private static final String TAG = SleepSocket.class.getSimpleName();
    
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    /**
     * Reason codes for closeConnLong; it performs the same teardown whatever code it receives.
     */
    public final byte SocketBreak=1;
    public final byte AppBreakSocket=2;
    public final byte HeartNoResponse=3;
    private Thread readThread;
    private Thread writeThread;
    /** 接收线程是否继续读取 */
    private volatile boolean shouldRead;
    /**
     * Loop flag for the writer. It is cleared before the thread is interrupted, so an interrupt
     * caught in poll or sleep ends the loop instead of repeating it.
     */
    private volatile boolean shouldWrite;
    
    private PackageUtils pcgUtils;
    /**
     * Holds at most five pending frames; offer does not block, so a frame offered while five are
     * waiting is not queued.
     */
    private BlockingQueue<FrameBean> sendMsgQueue;
    /**
     * Shared with pcgUtils; the reader looks up reply callbacks here by frame sequence number.
     */
    private CacheCommUtils cachUtils;
    private SocketHeartPackage heartPcg;
    
    @TargetApi(9)
    public SleepSocket() {
        // The end marker is the byte form, in the default charset, of ConnConfig.endWith; the
        // reader needs at least one byte in it.
        mEndValues = ConnConfig.endWith.getBytes();
        sendMsgQueue = new LinkedBlockingDeque<FrameBean>(5);
        cachUtils = new CacheCommUtils();
        // The heartbeat helper keeps a reference back to this socket so it can queue frames and
        // close the connection.
        heartPcg=new SocketHeartPackage(this);
        pcgUtils = new PackageUtils(0, cachUtils);
    }
    /**
     * Set only after both threads have started, and cleared in closeConnLong.
     */
    private boolean socketConned;
    public boolean getConned(){
        return  socketConned;
    }
    
   
    public void addOtherCB(SocketCallBack cb){
        this.pcgUtils.addOtherCB(cb);
    }
    
    public void removeOtherCb(SocketCallBack cb){
        this.pcgUtils.removeOtherCb(cb);
    }
    
    public void setOnParseData(PackageUtils.OnParseData onParseData) {
        this.pcgUtils.setOnParseData(onParseData);
    }
    
    
    /**
     * 获取更新设备信息的监听
     */
    public SocketCallBack getUpdateDeviceCb(){
        return this.pcgUtils.getUpdateDeviceCb();
    }
    
    
    
    public void addPostOnlineCB(SocketCallBack cb){
        this.pcgUtils.addPostDeviceStateOnline(cb);
    }
    
    public void removePostOnlineCB(SocketCallBack cb){
        this.pcgUtils.removePostDeviceStateOnline(cb);
    }
    
    public void setUpdateDeviceInfo(SocketCallBack updateDeviceCb) {
        this.pcgUtils.setUpdateDeviceCb(updateDeviceCb);
    }

    /**
     * Protected so the heartbeat helper can queue its frames directly, bypassing the callback
     * cache.
     */
    protected void sendPackage2Server(FrameBean pcg) {
        this.sendMsgQueue.offer(pcg);
    }
    
    public void setOnNotifyDataLis(PackageUtils.OnNotifyDataListener onNotifyDataLis){
        pcgUtils.setOnNotifyDataLis(onNotifyDataLis);
    }
    
    public void setRawDataCB(SocketCallBack rawDataCb) {
        this.pcgUtils.setRawDataCb(rawDataCb);
    }
    
    /**
     * Same as the six-argument form with deviceType 0.
     */
    public short putMsg2Server(byte[] msg,short msgType,short noticeType,byte postMethod,SocketCallBack cb) {
        return putMsg2Server(msg, msgType, noticeType, postMethod, (short) 0, cb);
    }
    
    /**
     * Returns the first frame's sequence number, or -1 when createPackage yields no frames; in
     * that case no callback is cached.
     */
    public short putMsg2Server(byte[] msg,short msgType,short noticeType,byte postMethod,short deviceType,SocketCallBack cb) {
        LogCustom.e(TAG, "----putMsg2Server-----PackageUtils.gallery:  "+PackageUtils.gallery);
        List<FrameBean> pakages=PackageUtils.createPackage(msg, msgType,deviceType, postMethod);
        for (int i = 0; i < pakages.size(); i++) {
            FrameBean pcg=pakages.get(i);
            sendPackage2Server( pcg);
        }
        
        short packageNo=-1;
        if(pakages.size()>0){
            // The cache key is the first frame's number; readRun calls cb once a completed message
            // with that getFrameXuhao arrives.
            this.cachUtils.putCache(pakages.get(0).getFrameXuhao(),msgType, noticeType,cb);
            packageNo=pakages.get(0).getFrameXuhao();
        }
        
        return packageNo;
    }

    public short putMsg2Server(byte[] msg,short msgType,short noticeType,byte postMethod) {
        return putMsg2Server(msg, msgType, noticeType,postMethod,null);
    }


    /**
     * Safe to call from the reader or writer thread itself, because it only clears flags and
     * interrupts and never joins. Closing the socket is what unblocks a pending read. The
     * device-info callback then receives a frame whose msgType is -1.
     */
    public void closeConnLong(byte state){
        stopReadThread();
        stopWriteThread();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.cachUtils.finishCache();
        PackageUtils.clearGallery();
        socketConned=false;
        if(onSocketBreak!=null){
            onSocketBreak.onSocketBreak();
        }

        if(getUpdateDeviceCb()!=null){
            FrameBean pcg=new FrameBean();
            pcg.setMsgType((short) -1);
            getUpdateDeviceCb().callBack(pcg);
        }

    }
    
    
    /**
     * The flag is cleared first so the loop exits; interrupt alone does not wake a blocking socket
     * read, which the later socket close does.
     */
    private void stopReadThread(){
        this.shouldRead = false;
        if (readThread != null && readThread.isAlive()) {
            readThread.interrupt();
        }
    }
    
    private void stopWriteThread(){
        this.shouldWrite=false;
        if (writeThread != null && writeThread.isAlive()) {
            writeThread.interrupt();
        }
    }
    
    /**
     * Joining the current thread would wait forever, so that case is skipped; a caught interrupt
     * is re-set on this thread.
     */
    private void joinThread(Thread t){
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * An empty IP returns silently without connecting. Connect failures propagate as IOException,
     * and the threads are then not started.
     */
    public void createSocket(String webIP, int webPort) throws IOException {
        Log.e("devuser", "createSocket=========== webIp = "+webIP);
        Log.e("devuser", "createSocket============= webPort = "+webPort);
        if (TextUtils.isEmpty(webIP)) {
            return;
        }
        // The old threads are stopped and joined before input and output are replaced, so they
        // cannot go on using the new streams.
        if (socket != null && socket.isConnected()) {
            stopReadThread();
            stopWriteThread();
            socket.close();
            joinThread(writeThread);
            joinThread(readThread);
        }
        socket = new Socket();
        SocketAddress socAddress = new InetSocketAddress(webIP, webPort);
        // The connect attempt gives up after 6000 ms.
        socket.connect(socAddress, 6000);
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        // Both flags must be true before the threads start, or their loops would exit at once.
        this.shouldRead = true;
        this.shouldWrite=true;
        cachUtils.startWork();
        this.writeThread=new Thread(this.writeRun);
        this.writeThread.start();
        this.readThread = new Thread(this.readRun);
        this.readThread.start();
        socketConned=true;
    }
    
    
    public void setOnLoginLis(PackageUtils.onLongConnLoginLis loginLis){
        this.pcgUtils.setOnLongConnLoginLis(loginLis);
    }
    
    public void setOnRealTimeLis(PackageUtils.OnGetRealTimeListener onGetRealLis){
        this.pcgUtils.setOnGetRealLis(onGetRealLis);
    }
    
    public void setOnGetNoxLoadStatusListener(PackageUtils.OnGetNoxLoadStatusListener onGetNoxLoadStatusListener){
        this.pcgUtils.setOnGetNoxLoadStatusListener(onGetNoxLoadStatusListener);
    }
    
    public void setOnServerGetDataLis(PackageUtils.OnServerGetDataListener onGetData){
        this.pcgUtils.setOnServerGetDataListener(onGetData);
    }
    
    public void setOnPhoneStateLis(PackageUtils.OnPhoneStateListener onPhoneAckLis){
        this.pcgUtils.setOnPhoneAckLis(onPhoneAckLis);
    }
    
    public void setOnSeeRealTimeLis(PackageUtils.OnSeeRealTimeListener onSeeLis){
        this.pcgUtils.SetSeeRealTimeACKLis(onSeeLis);
    }
    
    public void setCollectLis(PackageUtils.OnCollectACKListener onCollectACKLis){
        this.pcgUtils.setOnCollectAckLis(onCollectACKLis);
    }
    
    
    public interface OnSocketBreakListener{
        /**
         * 如果socket断开了
         */
        public void onSocketBreak();
    }
    
    private OnSocketBreakListener onSocketBreak;
    
    public void setOnSocketBreakLis(OnSocketBreakListener onSocketBreak) {
        this.onSocketBreak = onSocketBreak;
    }
    
    
    
    
    
    /** 服务端发送到客户端的数据要用什么值结尾 */
    private byte[] mEndValues;
    
    
    
    /** 读取服务器发来数据的线程 */
    private Runnable readRun = new Runnable() {
        public void run() {
            // Holds the message being assembled across frames, with merged content and the latest
            // frame number.
            FrameBean lastBlob = null;
            byte[] buffArray = new byte[1024];
            // Created lazily on the first read and replaced by a fresh 1024-byte buffer after each
            // accepted frame.
            ByteBuffer buffer = null;
            while (shouldRead) {
                if (input == null) {
                    continue;
                }
                int len;
                try {
                    len = input.read(buffArray);
                    // A return of -1 means the peer closed the stream.
                    if(len==-1){
                        closeConnLong(SocketBreak);//socket断开了
                        
                        break;
                    }
                    byte[] temp = new byte[len];
                    System.arraycopy(buffArray, 0, temp, 0, len);
                    
                    // Grows to exactly the held bytes plus the new read. For example, 1020 bytes
                    // held in a 1024-byte buffer and a 10-byte read give remaining 4 < 10, so a
                    // new 1030-byte buffer is made with the 1020 bytes copied in.
                    if (buffer == null || buffer.remaining() < len) {
                        ByteBuffer grown = ByteBuffer.allocate((buffer == null ? 0 : buffer.position()) + len);
                        if (buffer != null) {
                            grown.put(buffer.array(), 0, buffer.position());
                        }
                        buffer = grown;
                    }
                    for (int i = 0; i < temp.length; i++) {
                        byte c = temp[i];
                        buffer.put(c);
                        // 判断整个消息是否已传完
                        if (c == mEndValues[mEndValues.length - 1]) {
                            // The marker cannot end here unless at least as many bytes as it has
                            // are buffered; this also keeps the indexes below in range.
                            boolean end = buffer.position() >= mEndValues.length;
                            // The earlier marker bytes are compared against the accumulated
                            // buffer, so a marker split across reads is still matched.
                            if (end) {
                                // Walks backwards through the marker. With a two-byte marker, the
                                // byte at position-2 must equal marker[0].
                                for (int j = 1; j < mEndValues.length; j++) {
                                    if (buffer.get(buffer.position() - 1 - j) != mEndValues[mEndValues.length
                                            - 1 - j]) {
                                        end = false;
                                        break;
                                    }

                                }
                            }
                            if (end) {
                                // The candidate frame is everything accumulated since the last
                                // accepted frame, marker included.
                                byte[] dstBuffer = new byte[buffer.position()];
                                System.arraycopy(buffer.array(), 0, dstBuffer,
                                        0, dstBuffer.length);
                                CRC32 crc=new CRC32();
                                // A frame of 8 bytes or fewer has no room for a CRC; it is skipped
                                // and its bytes stay in the buffer.
                                if(dstBuffer.length<=8){
                                    continue;
                                }
                                // The CRC covers all but the last 8 bytes. The stored value is
                                // read by ByteUtils.byte2Int from offset length-8 and masked to 32
                                // bits unsigned, to match CRC32.getValue.
                                crc.update(dstBuffer, 0, dstBuffer.length-8);
                                long computedCrc=crc.getValue();
                                long storedCrc = ByteUtils.byte2Int(
                                        dstBuffer, dstBuffer.length - 8) & 0xFFFFFFFFL;
                                // 校验不通过则继续累积数据
                                if (computedCrc == storedCrc) {
                                    FrameBean lastTemp = PackageUtils.byte2Package(dstBuffer);
                                    // The buffer is reset only after a frame passes the CRC, so
                                    // rejected bytes stay and are checked again at the next
                                    // marker.
                                    buffer=ByteBuffer.allocate(1024);
                                    //第一个包
                                    if (lastBlob == null || lastTemp.getFrameNum()==0) {
                                        lastBlob = lastTemp;
                                    }
                                    // 非最后一个
                                    else if (lastBlob != null && lastBlob.getFrameNum() < (lastBlob.getFrameCount() - 1)) {
                                        // 合并两段消息
                                        byte[] fullMsg = new byte[lastBlob
                                                .getMsgContent().length
                                                + lastTemp.getMsgContent().length];
                                        System.arraycopy(lastBlob.getMsgContent(),
                                                0, fullMsg, 0, lastBlob
                                                        .getMsgContent().length);
                                        System.arraycopy(lastTemp.getMsgContent(),
                                                0, fullMsg, lastBlob
                                                        .getMsgContent().length,
                                                lastTemp.getMsgContent().length);
                                        lastBlob.setFrameNum(lastTemp.getFrameNum());
                                        lastBlob.setMsgContent(fullMsg);
                                    }
                                    else{//将最后一个包用作通用
                                        lastBlob = lastTemp;
                                    }
                                    //若为完整消息
                                    if((lastBlob.getFrameNum()+1)==lastBlob.getFrameCount()){
                                        // The callback is found by the reassembled message's
                                        // sequence number, which links replies to putMsg2Server.
                                        if(cachUtils.cacheIsExit(lastBlob.getFrameXuhao())){
                                            CacheCommUtils.CacheBean cb = cachUtils.getCache(lastBlob.getFrameXuhao());
                                            if(cb.getCb()!=null) {
                                                cb.getCb().callBack(lastBlob);
                                            }
                                        }
                                        // 类型1为自定义数据，消息类型0为心跳包
                                        if (lastBlob.getType() == 1) {
                                            if (lastBlob.getMsgType() == 0) {
                                                heartPcg.heartPackageACK(lastBlob);
                                            }
                                            else{
                                                LogCustom.w(TAG, "----2----");
                                                pcgUtils.parse(lastBlob);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                } catch (IOException e1) {
                    SocketLog.e("readThread","错误");
                    e1.printStackTrace();
                    // If shouldRead is already false, the exception came from a close that is
                    // already under way, so teardown is not repeated.
                    if (shouldRead) {
                        closeConnLong(SocketBreak);
                    }
                    break;
                }

            }
        }
    };

    /**
     * 向服务器发送消息的线程，空闲时发送心跳包
     */
    private Runnable writeRun = new Runnable() {
        public void run() {
            while (shouldWrite) {
                
                try {
                    // Waits up to heartPcg.TIMEOUT (10) seconds for a frame before falling back to
                    // a heartbeat.
                    FrameBean pcg=sendMsgQueue.poll(heartPcg.TIMEOUT, TimeUnit.SECONDS);
                  //超时内没有待发送的数据则发送心跳包
                    if(pcg==null){
                        Log.e("writeRun", "发送心跳的："+hashCode() );
                        heartPcg.sendHeartPackage();
                        // An interrupt during this pause lands in the catch below, and the loop
                        // then checks shouldWrite again.
                        Thread.sleep(1000);
                        continue;
                    }
                    if(pcg!=null){
                    // Frames are serialized with FrameBean2Byte; while output is null the frame is
                    // dropped without writing.
                    byte[] bb = FrameBean.FrameBean2Byte(pcg);
                        if(output!=null){
                            output.write(bb);
                       // For msgType 256 the log also shows the first short of the content.
                       System.out.println("发送数据到服务器端"+ pcg.getMsgType()+ (pcg.getMsgType()==256?""+ByteUtils.byte2short(pcg.getMsgContent(),0):""));
                        }
                    }
                } catch (InterruptedException | IOException e) {
                    SocketLog.e("readThread","错误");
                    e.printStackTrace();
                    // An interrupt from stopWriteThread only lets the loop check its flag; only an
                    // IOException while still meant to write closes the connection.
                    if (e instanceof IOException && shouldWrite) {
                        closeConnLong(SocketBreak);
                    }
                }
            }
        }
    };

    
    
}
