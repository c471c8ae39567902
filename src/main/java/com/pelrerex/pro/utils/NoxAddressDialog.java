/*
 * Shows a dialog for entering a server address and port, offering preset values in drop-down
 * lists, and exchanges byte frames over TCP port 65533 with the host at the Wi-Fi DHCP gateway
 * address. Once the dialog is shown, GetConfigTask requests the current address and port and fills
 * both fields from the reply. Save validates the fields and hands them to ConfigTask, which sends
 * one fixed-layout 41-byte frame and closes the dialog if any reply bytes arrive. The focus and
 * item-click listeners share the two ListViews: a list is visible only while its field has focus,
 * and picking an entry copies it into the field and hides the list.
 */
package com.pelrerex.pro.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bluetooth.CRC;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.view.LoadingDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class NoxAddressDialog {
    /**
     * Host activity, used as the dialog owner, the toast context, the context for adapter rows and
     * the source of the WifiManager.
     */
    private Activity activity;
    private EditText etAddress;
    private EditText etPort;
    private ListView lvAddress;
    private ListView lvPort;
    /**
     * Preset entries, appended in show() and displayed by the matching ItemAdapter.
     */
    private ArrayList<String> addressList=new ArrayList<>();
    private ArrayList<String> portList=new ArrayList<>();
    private ItemAdapter addressAdapter;
    private ItemAdapter portAdapter;
    private Dialog dialog;

    public NoxAddressDialog(Activity activity){
        this.activity=activity;
    }

    /**
     * Builds and wires every view before showing the dialog, and only then starts GetConfigTask,
     * whose onPostExecute writes into etAddress and etPort.
     */
    public void show(){
        dialog = new Dialog(activity, R.style.myDialog);
        View v=LayoutInflater.from(activity).inflate(R.layout.dialog_nox_address,null);
        addressList.add("config-server.example");
        addressList.add("203.0.113.11");
        addressList.add("203.0.113.12");
        // The first port preset comes from SleepConfig.SOCKETPORT.
        portList.add(String.valueOf(SleepConfig.SOCKETPORT));
        portList.add("8071");
        etAddress=(EditText)v.findViewById(R.id.et_socket_url);
        etPort=(EditText)v.findViewById(R.id.et_socket_port);
        // Both fields share one listener, which tells them apart by view id.
        etAddress.setOnFocusChangeListener(onFocusChangeListenerImpl);
        etPort.setOnFocusChangeListener(onFocusChangeListenerImpl);

        Button ok=(Button)v.findViewById(R.id.btn_save);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address=etAddress.getText().toString().trim();
                String sport=etPort.getText().toString().trim();
                // The checks run in order, so only the first failing one shows a toast.
                if(TextUtils.isEmpty(address)) {
                    Toast.makeText(activity, "请输入服务地址！", Toast.LENGTH_SHORT).show();
                }else if(TextUtils.isEmpty(sport)){
                    Toast.makeText(activity, "请输入服务端口！", Toast.LENGTH_SHORT).show();
                }else{
                    int port;
                    // Non-numeric text such as "abc", or a number past int range, makes valueOf
                    // throw; -1 then falls into the range check, so "abc" and "70000" get the same
                    // toast.
                    try {
                        port=Integer.valueOf(sport);
                    } catch (NumberFormatException e) {
                        port=-1;
                    }
                    if(port<0||port>65535){
                        Toast.makeText(activity, "服务端口有误！端口范围：0~65535", Toast.LENGTH_SHORT).show();
                    }else{
                        // The dialog stays open here; ConfigTask closes it only after a reply.
                        new ConfigTask(activity,address,port).execute();
                    }
                }

            }
        });

        lvAddress=(ListView)v.findViewById(R.id.lv_url_detail1);
        lvPort=(ListView)v.findViewById(R.id.lv_url_detail2);
        addressAdapter=new ItemAdapter(addressList);
        portAdapter=new ItemAdapter(portList);
        lvAddress.setAdapter(addressAdapter);
        lvPort.setAdapter(portAdapter);
        lvAddress.setOnItemClickListener(onItemClickListenerImpl);
        lvPort.setOnItemClickListener(onItemClickListenerImpl);

        dialog.setContentView(v);
        dialog.show();
        // Reads the current settings to prefill the fields.
        new GetConfigTask(activity).execute();
    }

    private static String TAG= NoxAddressDialog.class.getSimpleName();
    /**
     * Keeps each drop-down list visible only while its own field has focus.
     */
    private View.OnFocusChangeListener onFocusChangeListenerImpl=new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            LogUtil.showMsg(TAG+" onFocusChange focus:"+hasFocus);
            if(hasFocus){
                switch (v.getId()){
                    case R.id.et_socket_url:
                        lvAddress.setVisibility(View.VISIBLE);
                        break;
                    case R.id.et_socket_port:
                        lvPort.setVisibility(View.VISIBLE);
                        break;
                }
            }else{
                switch (v.getId()){
                    case R.id.et_socket_url:
                        lvAddress.setVisibility(View.GONE);
                        break;
                    case R.id.et_socket_port:
                        lvPort.setVisibility(View.GONE);
                        break;
                }
            }
        }
    };

    /**
     * Tells the lists apart by comparing parent against the two ListView references.
     */
    private AdapterView.OnItemClickListener onItemClickListenerImpl=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(parent==lvAddress){
                etAddress.setText(addressAdapter.getItem(position));
                lvAddress.setVisibility(View.GONE);
            }else if(parent==lvPort){
                etPort.setText(portAdapter.getItem(position));
                lvPort.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Read-only adapter over a string list; a null or empty list yields zero rows.
     */
    class ItemAdapter extends BaseAdapter{

        ArrayList<String> list;

        ItemAdapter(ArrayList<String> list){
            this.list=list;
        }

        @Override
        public int getCount() {
            return list==null?0:list.size();
        }

        @Override
        public String getItem(int position) {
            // Returns null when there are no rows.
            return getCount()>0?list.get(position):null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on every call and convertView is not reused.
            TextView textView=new TextView(activity);
            textView.setTextColor(Color.BLUE);
            textView.setTextSize(24f);
            textView.setText(getItem(position));
            return  textView;
        }
    }

    /**
     * Sends the entered address and port and reports success to the user.
     */
    class ConfigTask extends BaseTask<Void,Void,Boolean>{

        private String address;
        private int port;

        private LoadingDialog loadingDialog;

        public ConfigTask(Context context,String address,int port) {
            super(context);
            this.address=address;
            this.port=port;
        }

        @Override
        protected void onPreExe() {
            // The loading dialog cannot be cancelled, so it blocks the UI until onPostExecute
            // dismisses it.
            loadingDialog=new LoadingDialog(activity);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The target host is the DHCP gateway, turned into a dotted string by
            // StringUtil.int2IP.
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo di = wifiManager.getDhcpInfo();
            String ip= StringUtil.int2IP(di.gateway);
            LogUtil.showMsg(TAG+" ip:"+ip+" noxAddr:"+address+","+"noxP:"+port);
            Socket socket=null;
            try {
                socket= new Socket(ip,65533);
                // The 5 second timeout applies to the read below; if no data arrives it throws,
                // and the task returns false.
                socket.setSoTimeout(5*1000);
                OutputStream os=socket.getOutputStream();
                InputStream is=socket.getInputStream();
                // Layout is six header bytes, a 32-byte address, a 2-byte port and a 1-byte
                // checksum; unused address bytes stay zero from array creation.
                byte[] noxServerInfo=new byte[41];
                noxServerInfo[0]=(byte)0xac;
                noxServerInfo[1]=(byte)0x98;
                noxServerInfo[2]=(byte)0x01;
                noxServerInfo[3]=(byte)0x23;
                noxServerInfo[4]=(byte)0x00;
                noxServerInfo[5]=(byte)0x05;
                // getBytes uses the platform default charset; an address longer than 32 bytes is
                // cut to 32.
                byte[] addressBuf=address.getBytes();
                // the address field spans bytes 6..37, the port follows at 38
                System.arraycopy(addressBuf,0,noxServerInfo,6,Math.min(addressBuf.length,32));
                // Only the first two bytes returned by StringUtil.int2byte are copied.
                System.arraycopy(StringUtil.int2byte(port),0,noxServerInfo,38,2);
                // The CRC8 is computed with seed 0 over the first 40 bytes and stored in the last
                // byte.
                noxServerInfo[40]= CRC.CRC8((byte) 0,noxServerInfo,noxServerInfo.length-1);
                os.write(noxServerInfo);
                os.flush();
                LogUtil.showMsg(TAG+" send nox server data:"+ Arrays.toString(noxServerInfo));
                byte[] resp=new byte[100];
                // Only one read is made and its content is not checked; any positive count counts
                // as success, while -1 at end of stream gives false.
                int respLen= is.read(resp);
                LogUtil.showMsg(TAG +" socket configNox send ip port-----------len:"+respLen);
                os.close();
                socket.close();
                return respLen>0;
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including after the close on the success path, where closing
                // again has no effect.
                if(socket!=null){
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached after any caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The loading dialog is always dismissed; the main dialog closes only on success.
            loadingDialog.dismiss();
            if(result){
                dialog.dismiss();
                Toast.makeText(activity,"保存成功！",Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(activity,"保存失败！",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the stored address and port and fills the dialog fields with them.
     */
    class GetConfigTask extends BaseTask<Void,Void,Boolean>{

        /**
         * Set on the background thread and read in onPostExecute; they stay null unless a 47-byte
         * reply is parsed.
         */
        String address;
        String port;
        String macAdd;

        public GetConfigTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo di = wifiManager.getDhcpInfo();
            String ip= StringUtil.int2IP(di.gateway);
            LogUtil.showMsg(TAG+" get nox info------------ip:"+ip);
            LogCustom.w(TAG," get nox info------------ip:"+ip);
            Socket socket=null;
            try {
                socket= new Socket(ip,65533);
                socket.setSoTimeout(5*1000);
                OutputStream os=socket.getOutputStream();
                InputStream is=socket.getInputStream();
                // Seven-byte request; byte 4 is left zero by array initialisation.
                byte[] command=new byte[7];
                command[0]=(byte)0xac;
                command[1]=(byte)0x98;
                command[2]=(byte)0x01;
                command[3]=(byte)0x01;
                command[5]=(byte)0x06;
                command[6]=(byte)0xbf;
                os.write(command);
                os.flush();

                byte[] resp=new byte[100];
                // Only one read is made, so a reply split across reads arrives with a different
                // length and is not parsed.
                int respLen= is.read(resp);
                os.close();
                socket.close();
                LogUtil.showMsg(TAG +" get nox ip port-----------len:"+respLen+",data:"+Arrays.toString(resp));
                LogCustom.w(TAG,"get nox ip port-----------len:"+respLen+",data:"+Arrays.toString(resp));
                // Reply layout: address at bytes 6 to 37, port at 38 and 39, six more bytes at 40
                // to 45; trim also strips the zero padding, since it removes characters up to the
                // space character.
                if(respLen==47){
                    address=new String(resp,6,32).trim();
                    // The two port bytes go into the first two slots of a 4-byte buffer, which
                    // StringUtil.byteArray2int then decodes.
                    byte[] p=new byte[4];
                    System.arraycopy(resp,38,p,0,2);
                    port=String.valueOf( StringUtil.byteArray2int(p));
                    macAdd=new String(resp,40,6).trim();
                }
                LogUtil.showMsg(TAG +" get nox ip port-----------len:"+respLen+",address:"+address+",port:"+port);
                LogCustom.w(TAG,"get nox ip port-----------len:"+respLen+",address:"+address+",port:"+port+",macAdd:"+macAdd);

            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(socket!=null){
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Returns false on every path; onPostExecute does not read the result.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Writes the fields even when no reply was parsed, so whatever the user had typed is
            // replaced by the null-valued fields.
            if(etAddress!=null&&etPort!=null){
                etAddress.setText(address);
                etPort.setText(port);
            }
        }
    }
}
