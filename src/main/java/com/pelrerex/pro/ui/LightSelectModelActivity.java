/*
 * Shows and changes the night-light mode of the connected device through three mutually exclusive
 * toggles: white, colour and colour cycle. On start it registers otherCB for device pushes and
 * asks for the work state; if the light is on, it asks for the light mode and checks the matching
 * toggle. A user check sends that mode with sendModel, and a user uncheck turns the light off.
 * Device replies arrive on callbacks and are passed to handler, which changes the toggles. The
 * "ron" tag lets onCheckedChanged ignore toggle changes made by code.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.renledex.socket.ByteUtils;
import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.dao.LightSetArgsDao;
import com.pelrerex.pro.fragment.sleep.LightHelper;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.utils.GlobalInfo;

/**
 * 描述：夜灯模式界面
 */
public class LightSelectModelActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private TextView tvWhite, tvColor;
    private ImageView ivBack;

    private ToggleButton whiteTB, colorTB, flowTB;

    /**
     * Message code for "light turned off"; it must differ from the three LightSetArgsDao mode
     * values and from 17, since duplicate case labels in handler would not compile.
     */
    private final byte LightIsOff = 12 + 6;//0x12

    /**
     * Most recent mode passed to sendModel; -1 until the first send. Replies for an older mode are
     * compared against it and dropped.
     */
    private byte orderIsSending = -1;

    /**
     * Turns msg.what into a toggle: one of the three mode constants, LightIsOff, or 17 for a plain
     * toast. All toggle changes from device callbacks are posted here, so the views are touched on
     * the thread that created this Handler.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ToggleButton tb = null;
            switch (msg.what) {
                case LightSetArgsDao.WhiteModel:
                    tb = whiteTB;
                    break;
                case LightSetArgsDao.ColorModel:
                    tb = colorTB;
                    break;
                case LightSetArgsDao.ColorCycle:
                    tb = flowTB;
                    break;
                // Unchecks whichever toggle is on, or flowTB if none is. The "ron" tag stops this
                // from sending a light-off command back to the device.
                case LightIsOff:
                    if (whiteTB.isChecked()) tb = whiteTB;
                    else if (colorTB.isChecked()) tb = colorTB;
                    else tb = flowTB;
                    // The tag is cleared again right away because setChecked does not call the
                    // listener when the state is already false, so the listener would not clear
                    // it.
                    tb.setTag("ron");
                    tb.setChecked(false);
                    tb.setTag(null);
                    return;
                case 17:
                    Toast.makeText(LightSelectModelActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    return;
            }
            // A null obj means a state report from queryLightSetModel. Here no "ron" tag is set,
            // so checking a toggle that was off runs lightSelect, which clears the other two and
            // sends the mode again. A non-null obj is a failed send: the toggle is reverted
            // quietly and obj is shown.
            if (msg.obj == null) {
                tb.setChecked(true);
            } else {
                tb.setTag("ron");
                tb.setChecked(false);
                tb.setTag(null);
                Toast.makeText(LightSelectModelActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };
    private SleepCallBack lightCb = new SleepCallBack() {

        @Override
        public void sleepCallBack(int respond, Object obj) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_light);
        findView();
        // otherCB must be removed again in exit, or the server keeps a reference to this activity.
        if (server != null && server instanceof LightAndRODeviceServer) {
            ((LightAndRODeviceServer) server).setOtherCB(otherCB, false);
        }

        QuaryDeviceWorkModel();
    }

    @Override
    protected void findView() {
        super.findView();
        whiteTB = (ToggleButton) findViewById(R.id.tb_white_light);
        whiteTB.setOnCheckedChangeListener(this);
        colorTB = (ToggleButton) findViewById(R.id.tb_rgb_light);
        colorTB.setOnCheckedChangeListener(this);
        flowTB = (ToggleButton) findViewById(R.id.tb_rgb_cycle_light);
        flowTB.setOnCheckedChangeListener(this);

        tvWhite = (TextView) findViewById(R.id.tv_white_light);
        tvWhite.setOnClickListener(this);
        tvColor = (TextView) findViewById(R.id.tv_rgb_light);
        tvColor.setOnClickListener(this);
        ivBack = (ImageView) findViewById(R.id.iv_left);
        ivBack.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.Title_select_light_model);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // a "ron" tag marks a change made by code, not by the user
        if (buttonView.getTag() != null && buttonView.getTag().toString().equals("ron")) {
            // Resets the marker so the next change by the user is handled normally.
            buttonView.setTag(null);
            return;
        }
        if (isChecked) {
            lightSelect(buttonView);
        } else {
            // An uncheck by the user turns the light off; lightCb ignores the reply.
            DeviceServer server = SleepApplication.getInstance().getDeviceServer();
            if (server != null && server instanceof LightAndRODeviceServer) {
                ((LightAndRODeviceServer) server).closeNoxLight(lightCb);
            }
        }
    }

    //查询设备当前工作模式
    public void QuaryDeviceWorkModel() {
        if (server != null) {
            ((LightAndRODeviceServer) server).queryDeviceWorkModel(new SleepCallBack() {
                @Override
                public void sleepCallBack(int result, Object obj) {
                    if (result == 0) {
                        FrameBean bean = (FrameBean) obj;
                        byte[] data = bean.getMsgContent();
                        // Skips the first two bytes of the reply. The fields then follow in fixed
                        // order from byte 2 to byte 8, and of these only lightState is used.
                        int off = 2;
                        LightHelper.DeviceWorkModel model = new LightHelper.DeviceWorkModel();
                        model.model = data[off++];
                        model.startSleep = data[off++];
                        model.helperLeftTime = data[off++];
                        model.lightState = data[off++];
                        model.lightValue = data[off++];
                        model.musicState = data[off++];
                        model.musicVolume = data[off++];
                        model.musicIndex = GlobalInfo.sleepConfig.musicId;
                        // The mode is only asked for when the light is on (lightState 1).
                        // Otherwise every toggle stays unchecked.
                        if (model.lightState == 1) {
                            queryLightSetModel();
                        }
                    }
                }
            });
        }
    }

    //查询夜灯模式
    private void queryLightSetModel() {
        if (server != null) {
            server.queryLightModelSet(new SocketCallBack() {
                @Override
                public void callBack(FrameBean frameBean) {
                    if (frameBean != null && frameBean.getMsgContent() != null) {
                        int pos = 0;
                        // The reply starts with a two-byte result code, then one priority byte and
                        // one mode byte. For example, content with result 0 and bytes priority and
                        // model at positions 2 and 3 posts what=model.
                        short result = ByteUtils.byte2short(frameBean.getMsgContent(), pos);
                        pos += 2;
                        if (result == 0) {
                            byte priority = frameBean.getMsgContent()[pos++];
                            byte model = frameBean.getMsgContent()[pos++];
                            handler.obtainMessage(model, null).sendToTarget();
                        }
                    }
                }
            });
        }
    }

    //夜灯模式设置
    private void sendModel(final byte model, SleepCallBack cb) {
        // Set before the request goes out, so a quick second selection makes the first reply
        // stale.
        orderIsSending = model;
        DeviceServer server = SleepApplication.getInstance().getDeviceServer();
        if (server != null) {
            LightSetArgsDao dao = new LightSetArgsDao();
            byte[] data = dao.getDaySummSet(model);
            server.dayModelSet(data[0], data[1], data[2], data[3], data[4], data[5], data[6], new SleepCallBack() {

                @Override
                public void sleepCallBack(int result, Object obj) {
                    // Only failures for the latest selection reach handler; the result goes in
                    // arg1 and the error object in obj. The cb argument is not called.
                    if (model == orderIsSending) {
                        if (result != 0) {// 设置失败提示用户
                            handler.obtainMessage(model, result, 0, obj).sendToTarget();
                        }
                    }
                }
            });
        }
    }

    //选中夜灯
    private void lightSelect(View v) {
        LightSetArgsDao dao = new LightSetArgsDao();
        byte model = 0;
        ((ToggleButton) v).setChecked(true);
        if (v == whiteTB) {
            model = LightSetArgsDao.WhiteModel;
            // Each other toggle is unchecked with the "ron" tag, so the change does not also send
            // a light-off command.
            colorTB.setTag("ron");
            colorTB.setChecked(false);
            colorTB.setTag(null);
            flowTB.setTag("ron");
            flowTB.setChecked(false);
            flowTB.setTag(null);
        } else if (v == colorTB) {
            model = LightSetArgsDao.ColorModel;
            whiteTB.setTag("ron");
            whiteTB.setChecked(false);
            whiteTB.setTag(null);
            flowTB.setTag("ron");
            flowTB.setChecked(false);
            flowTB.setTag(null);
        } else {
            model = LightSetArgsDao.ColorCycle;
            colorTB.setTag("ron");
            colorTB.setChecked(false);
            colorTB.setTag(null);
            whiteTB.setTag("ron");
            whiteTB.setChecked(false);
            whiteTB.setTag(null);
        }
        // Stores the chosen mode through the DAO before the command is sent.
        dao.putDayModelSet_Model(model);
        sendModel(model, new SleepCallBack() {
            @Override
            public void sleepCallBack(int result, Object obj) {
                System.out.println(result);
            }
        });
    }

    //点击事件
    @Override
    protected void onSleepClick(View view) {
        super.onSleepClick(view);
        byte model = 0;
        switch (view.getId()) {
            case R.id.tv_white_light:
                model = LightSetArgsDao.WhiteModel;
                // If the toggle was off, checking it already sends the white mode through
                // lightSelect, so the unconditional sendModel below sends it a second time.
                if (!whiteTB.isChecked()) {
                    whiteTB.setChecked(true);
                }
                sendModel(model, null);
                break;
            case R.id.tv_rgb_light:
                model = LightSetArgsDao.ColorModel;
                // Exactly one send happens here: either through the listener when the toggle
                // changes, or directly when it was already on.
                if (!colorTB.isChecked()) {
                    colorTB.setChecked(true);
                } else {
                    sendModel(model, null);
                }
                break;
            case R.id.iv_left:
                exit();
                return;
        }
        // Both text labels go on to the colour settings screen, passing the mode byte as
        // "LightColorModel"; the back button returned before this point.
        Intent in = new Intent(this, LightColorSetActivity.class);
        in.putExtra("LightColorModel", model);
        startActivity(in);

    }

    @Override
    protected void exit() {
        super.exit();
        if (server != null && server instanceof LightAndRODeviceServer) {
            ((LightAndRODeviceServer) server).removeOtherCb(otherCB);
        }
    }

    private SocketCallBack otherCB = new SocketCallBack() {

        @Override
        public void callBack(FrameBean frameBean) {
            short msgType = frameBean.getMsgType();
            byte[] data = frameBean.getMsgContent();
            switch (msgType) {
                // Type 1031 is a pushed work-state frame. Its fields start at byte 1, so seven
                // bytes are needed to reach musicVolume at index 6.
                case 1031:
                    if (data.length >= 7) {
                        int off = 1;

                        LightHelper.DeviceWorkModel model = new LightHelper.DeviceWorkModel();
                        model.model = 0;
                        model.startSleep = data[off++];
                        model.helperLeftTime = data[off++];
                        model.lightState = data[off++];
                        model.lightValue = data[off++];
                        model.musicState = data[off++];
                        model.musicVolume = data[off++];
                        model.musicIndex = GlobalInfo.sleepConfig.musicId;

                        // If the light was turned off, the toggles are cleared. Otherwise the mode
                        // is asked for again so the checked toggle follows changes made elsewhere.
                        if (model.lightState == 0) {
                            handler.obtainMessage(LightIsOff, null).sendToTarget();
                        } else {
                            queryLightSetModel();
                        }
                    }
                    break;
            }
        }
    };

}
