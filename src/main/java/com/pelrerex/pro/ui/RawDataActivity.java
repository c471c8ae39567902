/*
 * Registers callbacks on the application's device server, turns raw sample arrays into points on
 * two RealTimeView graphs and turns real-time messages into the heart and breath rate labels. The
 * real-time handler sets controlFlag, which the raw callback passes to ParseRawData, so the latest
 * rate state shapes how later raw batches are parsed. onResume starts the real-time and raw
 * streams and resets the parser, while onPause stops the raw stream and clears the raw callback.
 * onDestroy detaches the handler and the online listener. Action failures and offline devices
 * reach the screen as ActionResult messages, shown as a toast or a dialog.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.socket.SocketCallBack;
import com.renledex.socket.bean.FrameBean;
import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.RealTimeBean;
import com.pelrerex.pro.rawdata.ParseRawData;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.DialogCreatUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.view.RealTimeView;

/**
 * Plots live heart and breath raw curves and shows the latest rates. The screen closes itself on
 * pause, on back, and on a raw connection state other than ConnState_Success.
 */
public class RawDataActivity extends Activity implements View.OnClickListener{
	
	private static final String TAG = RawDataActivity.class.getSimpleName();
	
	public static final int RequestCode = 4112;	private RealTimeView heart_graph;
	private RealTimeView breath_graph;
	private LinearLayout content_heart;
	private LinearLayout content_breath;
	private TextView title;
	private ImageView btn_back;
	private TextView valueHeart;
	private TextView valueBreath;
    private LinearLayout content_turnOver;
	/**
	 * Set by real-time messages and passed to the parser with each raw batch: 3 when the status is
	 * 5, 2 or 1 when heart or breath came in below 0, and 0 once rates are shown.
	 */
	private short controlFlag;
	private final byte ActionResult = 0;
	private final byte REALTIME = 1;
	private boolean isLeaveBed;
	/**
	 * Horizontal step in pixels between plotted points; x is the running coordinate and only
	 * grows.
	 */
	private int space = 10;
	private int x;
	private ParseRawData parse;
	
	private DeviceServer server;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every server call in this class is guarded, so with no device server the screen shows
		// empty graphs.
		server = SleepApplication.getInstance().getDeviceServer();
		setContentView(R.layout.acitivty_realtime_graph);
		parse = new ParseRawData();
		init();
		if(server!=null){
			server.setRawDataCb(rawCB);
			server.setRealTimesHandler(handler);
			// Only a LightAndRODeviceServer takes the online listener; onDestroy removes it again.
			if(server instanceof LightAndRODeviceServer) {
				((LightAndRODeviceServer)server).addDeviceOnLine(onLineCB);
			}
		}

	}
	
	private void init() {
		// 0.5 dp in pixels, raised to 1 when the conversion gives 0 so successive points never
		// share an x.
		space = DensityUtil.dip2px(this, 0.5f);
		if (space == 0) {
			space = 1;
		}
		valueBreath = (TextView) findViewById(R.id.tv_breath_value);
		valueHeart = (TextView) findViewById(R.id.tv_heart_value);
		btn_back = (ImageView) findViewById(R.id.iv_left);
		btn_back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.tv_title);
		title.setText(R.string.dynamicCurve);
		content_heart = (LinearLayout) findViewById(R.id.graph_heart);
		content_breath = (LinearLayout) findViewById(R.id.graph_breath);
		createGraph();
		if (server != null) {
			server.setRawConnStateCB(rawSleepConnSate);
		}
	}

	private void createGraph() {
		heart_graph = new RealTimeView(this);
		heart_graph.setBondValue(-1, 1);
		heart_graph.setGraphLineColor(getResources().getColor(R.color.white_50));
		content_heart.addView(heart_graph);
		breath_graph = new RealTimeView(this);
		breath_graph.setBondValue(-1, 1);
		breath_graph.setGraphLineColor(getResources().getColor(R.color.white_50));
		content_breath.addView(breath_graph);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			finishRawActivity();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (server != null) {
			server.lookRealData(true, GlobalInfo.userInfo.bleDevice.deviceType, null);
			// The raw-stream action reports to cb, which surfaces only non-zero results.
			server.actionSeeRawData(true, GlobalInfo.userInfo.bleDevice.deviceType, cb);
			// The parser is reset and rawCB registered again on each resume because onPause ends
			// the parser and clears the callback.
			parse.init();
			server.setRawDataCb(rawCB);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (server != null) {
			server.actionSeeRawData(false, GlobalInfo.userInfo.bleDevice.deviceType, cb);
			server.setRawDataCb(null);
			parse.end();
		}
		// Leaving the screen always finishes it. The raw stream is stopped above; the real-time
		// stream stays on for the sleep screen, which shows its rates.
		finishRawActivity();
	}

	@Override
	protected void onDestroy() {
		if(server!=null){
			// Detaches this handler and the online listener from the server so late messages
			// don't reach, or keep, a destroyed screen.
			server.removeRealTimeHandler(handler);
			if(server instanceof LightAndRODeviceServer) {
				((LightAndRODeviceServer)server).removeDeviceOnLine(onLineCB);
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and the key is still handed to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishRawActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void finishRawActivity() {
		finish();
	}
	
	private SocketCallBack onLineCB = new SocketCallBack() {
		
		@Override
		public void callBack(FrameBean frame) {
			// The frame content holds the device id in bytes 0 to 13 and a state byte at index 16;
			// any state other than 1 posts arg1 1, which shows a single-button dialog naming the
			// device.
			String deviceId=new String(frame.getMsgContent(), 0, 14);
			byte deviceState=frame.getMsgContent()[16];
			if ( deviceState != 1) {
				String str = getString(R.string.deviceNoConn, deviceId);
				if (handler != null) {
					handler.obtainMessage(ActionResult, 1, 0, str).sendToTarget();
				}
			} 
		}
	};

	private SleepCallBack cb = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			// Non-zero results post ActionResult with arg1 left at 0, so the message object is
			// shown as a toast.
			if (result != 0) {
				if (handler != null) {
					handler.obtainMessage(ActionResult, obj).sendToTarget();
				}
			}
		}
	};
	
	private SleepCallBack rawSleepConnSate = new SleepCallBack() {
		
		@Override
		public void sleepCallBack(int result, Object obj) {
			// Any connection state other than ConnState_Success ends the screen with RESULT_OK.
			if(result != DeviceServer.ConnState_Success){
				setResult(Activity.RESULT_OK);
				finishRawActivity();
			}
		}
	};
	
	private SleepCallBack rawCB = new SleepCallBack() {

		@Override
		public void sleepCallBack(int result, Object obj) {
			int rawData[] = (int[]) obj;
			if (rawData != null && rawData.length != 0) {
				// The parser returns floats in groups of four: breath raw, heart raw, breath
				// value, heart value. Only odd-numbered groups are plotted, e.g. 16 floats make
				// groups 0 to 3, groups 1 and 3 are drawn and x advances by two steps.
				float rawFloat[] = parse.parse(rawData,controlFlag);
				for (int i = 0; i < rawFloat.length / 4; i++) {
					if (i % 2 != 0) {
						RawData data = new RawData();
						data.breathRaw = rawFloat[i * 4 + 0];
						data.heartRaw = rawFloat[i * 4 + 1];
						data.breathValue = (int) rawFloat[i * 4 + 2];
						data.heartValue = (int) rawFloat[i * 4 + 3];
						heart_graph.add(new PointF(x, data.heartRaw));
						breath_graph.add(new PointF(x, data.breathRaw));
						x = x + space;
					}
				}
			}
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ActionResult:
				// Results that arrive after the screen is gone are dropped.
				if (!ActivityUtil.isActivityAlive(RawDataActivity.this)) {
					return;
				}
				switch (msg.arg1) {
				case 0:
					Toast.makeText(RawDataActivity.this, msg.obj.toString(),
							1000 * 1).show();
					break;
				case 1:
					DialogCreatUtil util = new DialogCreatUtil();
					util.showSingleBtnDialog("", msg.obj.toString(),
							RawDataActivity.this);
					break;
				default:
					break;
				}
				break;

			case 3:
				RealTimeBean realTime = (RealTimeBean) msg.obj;
				LogCustom.e(TAG, "-----handleMessage-----bean: " + realTime);
				if (realTime != null) {
					// Status 5 shows dashes for both rates and sets controlFlag to 3.
					if (realTime.getStatus() == 5) {
						valueHeart.setText("--");
						valueBreath.setText("--");
						isLeaveBed = true;
						controlFlag = 3;
					} else {
						isLeaveBed = false;
						// Rates are clamped to 0..159, e.g. heart 200 shows 159; a negative heart
						// sets the flag to 2 and a negative breath to 1, breath checked last, so
						// heart -1 with breath -1 gives dashes and flag 1.
						int max = 159;
						int min = 0;
						int heart = realTime.getHeartRate();
						int breath = realTime.getBreathRate();
						if (heart < min) {
							heart = min;
							controlFlag = 2;
						} else if (heart > max) {
							heart = max;
						}
						if (breath < min) {
							breath = min;
							controlFlag = 1;
						} else if (breath > max) {
							breath = max;
						}
						// Two zero rates show dashes and leave controlFlag as set above; any other
						// pair is shown and resets it to 0.
						if (heart == 0 && breath == 0) {
							valueHeart.setText("--");
							valueBreath.setText("--");
						} else {
							valueHeart.setText(String.valueOf(heart));
							valueBreath.setText(String.valueOf(breath));
							controlFlag = 0;
						}
					}
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * One plotted sample, filled from a group of four parsed floats.
	 */
	public static class RawData {
		public float heartRaw;
		public float breathRaw;
		public int heartValue;
		public int breathValue;
	}
	
}
