/*
 * Sends heartbeat messages for SleepSocket and answers heartbeats that come from the server.
 * sendHeartPackage posts an empty type-0 message whose callback closes the connection with
 * HeartNoResponse when handed null. heartPackageACK replies through sendPackage2Server with an ACK
 * carrying the received frame's sequence number. waitStr blocks up to TIMEOUT seconds for a
 * hadGetData signal and sends a heartbeat if none came.
 */
package com.renledex.socket;

import com.renledex.socket.bean.FrameBean;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SocketHeartPackage {
    public final int TIMEOUT = 10;
    private SleepSocket socket;
    /**
     * Capacity five; hadGetData uses offer, which does not block when the queue is full.
     */
    private BlockingQueue<String> heartQueue;
    
    public SocketHeartPackage(SleepSocket socket) {
        this.socket=socket;
        this.heartQueue=new LinkedBlockingQueue<String>(5);
        
    }
    
    public void waitStr() {
        try {
            String received=heartQueue.poll(TIMEOUT, TimeUnit.SECONDS);
            if(received==null){
                sendHeartPackage();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    public void hadGetData(){
        this.heartQueue.offer("ron");
    }
    
    public void sendHeartPackage(){
      SocketLog.e("发送心跳包到服务器，等待反馈");
      this.socket.putMsg2Server(new byte[0], (short) 0, (short) 0, PackageUtils.POST, new SocketCallBack() {
            
            @Override
            public void callBack(FrameBean pcg) {
                if (pcg==null) {
                    SocketLog.e("SocketHeartPackage","心跳没有反馈");
                    
                    socket.closeConnLong(socket.HeartNoResponse);
                }else{
                    SocketLog.e("SocketHeartPackage","心跳发送有反馈了");
                }
                
            }
        });
    }
    
    public void heartPackageACK(FrameBean lastBlob){
        SocketLog.e("SocketHeartPackage","服务器端发送心跳");
        List<FrameBean> pcgs = PackageUtils.createPackage(
                ByteUtils.short2byte((short) 0), (short) 0, 
                (short) 0, PackageUtils.ACK,lastBlob.getFrameXuhao());
        for (int i = 0; i < pcgs.size(); i++) {
            this.socket.sendPackage2Server(pcgs.get(i));
        }
    }
}
