/*
 * Holds a test dialog for viewing and overriding the app's server endpoints: the web API host, the
 * socket address and port, and the HTML5 host. Overrides are stored in the "TestModel" shared
 * preferences and copied into static fields of SleepConfig and WebUrlConfig. changeURLArgs picks
 * an endpoint set from the time zone and saves it, and initIp loads saved values back into the
 * config. createDialog fills editable fields from the current config. Focusing a field shows a
 * suggestion list built by initList, and Save writes the fields with saveIP and restarts the app
 * at SplashActivity.
 */
package com.pelrerex.pro.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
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

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.ui.SplashActivity;

import java.util.ArrayList;

public class TestModelUtils {
	private static String TAG=TestModelUtils.class.getSimpleName();
	/**
	 * Keys in the "TestModel" preferences; saveIP writes them and initIp reads them with the same
	 * names.
	 */
	private final String WebUrl="WebUrl";
	private final String SocketIP="SocketIP";
	private final String SocketPoint="SocketPoint";
	private final String HTML5_WEB="HTML5_WEB";
	
	/**
	 * Opened in the constructor from the application context with mode 0 (private).
	 */
	private SharedPreferences sp;
	Activity activity;
	
	EditText webURL;
	EditText socket_url;
	EditText socket_port;
	EditText html5_web;
	
	/**
	 * The time zone must equal 8 exactly to pick the China set, so 8.0 selects it while 5.5 or 9
	 * select the other set. The config fields are assigned before initWebUrl and initHtml5 run, so
	 * those calls see the new hosts.
	 */
	public void changeURLArgs(float timeZone){
		if (timeZone==8) {//如果是中国时区
			SleepConfig.SOCKETADRESS=SleepConfig.SOCKETADDRESS_CHINA;
			WebUrlConfig.SERVER_HOST=WebUrlConfig.SERVER_HOST_CHINA;
			WebUrlConfig.HTML5_Web=WebUrlConfig.HTIM5_WEB_CHINA;
		}else {
			SleepConfig.SOCKETADRESS="cce.vendor.example";
			WebUrlConfig.SERVER_HOST="http://webapi2.vendor.example";
			WebUrlConfig.HTML5_Web="http://webapi2.vendor.example";
		}
		// SOCKETPORT is not changed here; it is passed through as text so saveIP can parse it and
		// store it as an int.
		saveIP(WebUrlConfig.SERVER_HOST, SleepConfig.SOCKETADRESS, String.valueOf(SleepConfig.SOCKETPORT), WebUrlConfig.HTML5_Web);
		WebUrlConfig.initWebUrl();
		WebUrlConfig.initHtml5();
	}
	
	
	/**
	 * The activity may be null; the Save handler then only saves and skips the restart.
	 */
	public TestModelUtils(Activity activity) {
		super();
		this.activity=activity;
		sp=SleepApplication.getInstance().getSharedPreferences("TestModel", 0);
	}
	
	/**
	 * Only non-empty saved strings and a saved port other than -1 replace config values, so keys
	 * never saved leave the existing defaults in place. initWebUrl and initHtml5 run only when
	 * their host was actually replaced.
	 */
	public void initIp(){
		String web_url=sp.getString(WebUrl, "");
		if(!TextUtils.isEmpty(web_url)){//如果不为空
			WebUrlConfig.SERVER_HOST=web_url;
			WebUrlConfig.initWebUrl();
		}
		String socket_ip=sp.getString(SocketIP, "");
		if(!TextUtils.isEmpty(socket_ip)){//如果不为空
			SleepConfig.SOCKETADRESS=socket_ip;
		}
		// -1 is the default for a missing key, so a stored port of -1 is treated the same as no
		// stored port.
		int socket_point=sp.getInt(SocketPoint, -1);
		if(socket_point!=-1){//如果不为-1
			SleepConfig.SOCKETPORT=socket_point;
		}
		
		String html5_web=sp.getString(HTML5_WEB, "");
		if(!TextUtils.isEmpty(html5_web)){//如果不为空
			WebUrlConfig.HTML5_Web=html5_web;
			WebUrlConfig.initHtml5();
		}
	}
	
	/**
	 * An empty argument keeps whatever was stored before, so a partial save never clears a key. A
	 * port that does not parse, such as "80a", is logged and skipped, while the other values are
	 * still committed.
	 */
	public void saveIP(String webUrl, String socketUrl, String port, String html5_web){
		LogCustom.i(TAG,  "webUrl: " + webUrl 
				+"   socketUrl: " + socketUrl 
				+"  port:  " + port 
				+"  html5_web:  " + html5_web);
		SharedPreferences.Editor editor = sp.edit();
		if(!TextUtils.isEmpty(webUrl)){//如果不为空
			editor.putString(WebUrl, webUrl);
		}
		if(!TextUtils.isEmpty(socketUrl)){//不为空
			editor.putString(SocketIP, socketUrl);
		}
		if(!TextUtils.isEmpty(port)){//不为空
			try {
				int p = Integer.parseInt(port);
				editor.putInt(SocketPoint, p);
			} catch (NumberFormatException e) {
				LogCustom.w(TAG, "invalid port: " + port);
			}
		}
		if(!TextUtils.isEmpty(html5_web)){//不为空
			
			editor.putString(HTML5_WEB, html5_web);
		}
		// commit writes synchronously before returning.
		editor.commit();
	}
	
	/**
	 * The fields and lists are kept as instance members because the focus and item-click listeners
	 * read them. urlAdapter is created here, and the focus listener needs it, so this method must
	 * run before any field gains focus.
	 */
	public void createDialog(final Context context){
		final Dialog dialog = new Dialog(context, R.style.myDialog);
		final View v = LayoutInflater.from(context).inflate(R.layout.layout_test_model, null);
		webURL = (EditText) v.findViewById(R.id.et_webUrl);
		webURL.setText(WebUrlConfig.SERVER_HOST);
		socket_url = (EditText) v.findViewById(R.id.et_socket_url);
		socket_url.setText(SleepConfig.SOCKETADRESS);
		socket_port = (EditText) v.findViewById(R.id.et_socket_port);
		socket_port.setText(String.valueOf(SleepConfig.SOCKETPORT));
		html5_web = (EditText) v.findViewById(R.id.et_html5_web);
		html5_web.setText(String.valueOf(WebUrlConfig.HTML5_Web));
		webURL.setOnFocusChangeListener(onFocusChangeListenerImpl);
		socket_url.setOnFocusChangeListener(onFocusChangeListenerImpl);
		socket_port.setOnFocusChangeListener(onFocusChangeListenerImpl);
		html5_web.setOnFocusChangeListener(onFocusChangeListenerImpl);
		Button ok=(Button)v.findViewById(R.id.btn_save);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Values are trimmed, and empty fields keep the stored values. This handler only
				// writes preferences; it does not update the static config fields.
				saveIP(webURL.getText().toString().trim(), socket_url.getText().toString().trim(), socket_port.getText().toString().trim(), html5_web.getText().toString().trim());
				dialog.cancel();
				SleepApplication.getInstance().readSharedPreferences();
				if(TestModelUtils.this.activity!=null){
					// Finishes the open activities through the application, then starts
					// SplashActivity from this activity.
					SleepApplication.getInstance().finishAllExceptOne(null);
					Intent intent=new Intent(activity, SplashActivity.class);
					activity.startActivity(intent);
				}
			}
		});
		lv_url_detail1 = (ListView) v.findViewById(R.id.lv_url_detail1);
		lv_url_detail2 = (ListView) v.findViewById(R.id.lv_url_detail2);
		lv_url_detail3 = (ListView) v.findViewById(R.id.lv_url_detail3);
		lv_url_detail4 = (ListView) v.findViewById(R.id.lv_url_detail4);
		// Until a field gains focus, the first list is treated as the current one.
		lv_current_url_detail = lv_url_detail1;
		urlAdapter = new UrlAdapter();
		dialog.setContentView(v);
		dialog.show();
	}
	ListView lv_url_detail1;
	ListView lv_url_detail2;
	ListView lv_url_detail3;
	ListView lv_url_detail4;
	ListView lv_current_url_detail;
	EditText et_current;
	/**
	 * Index 0 is always the field's current text, followed by fixed suggestions for that field. If
	 * the current text matches a suggestion, that suggestion is dropped. For example, with a port
	 * field reading "9010", the list becomes "9010", "8071". If et_current is null, only the
	 * current text is listed.
	 */
	private void initList(String url){
		urlArrayList.clear();
		urlArrayList.add(url);
		if (et_current != null) {
			switch (et_current.getId()) {
			case R.id.et_webUrl:
				urlArrayList.add("http://webapi.vendor.example");
				urlArrayList.add("http://webapi.test.vendor.example");
				urlArrayList.add("http://203.0.113.3:9080");
				urlArrayList.add("http://127.14.0.74:9080");
				break;
			case R.id.et_socket_url:
				urlArrayList.add("203.0.113.1");
				urlArrayList.add("203.0.113.2");
				urlArrayList.add("203.0.113.3");
				urlArrayList.add("ccc.vendor.example");
				break;
			case R.id.et_socket_port:
				urlArrayList.add("8071");
				urlArrayList.add("9010");
				break;
			case R.id.et_html5_web:
				urlArrayList.add("http://apph5.vendor.example");
				urlArrayList.add("http://203.0.113.3:89");
				break;
			default:
				break;
			}
			// The loop starts at 1 so the current value at index 0 is never removed.
			for(int i=1 ; i<urlArrayList.size() ; i++){
				if (url.equals(urlArrayList.get(i))) {
					urlArrayList.remove(i);
				}
			}
		}
	}
	/**
	 * One list backs the single shared adapter; it is rebuilt each time a field gains focus.
	 */
	ArrayList<String> urlArrayList = new ArrayList<String>();
	UrlAdapter  urlAdapter;
	/**
	 * When a field gains focus, it becomes et_current and its own list is shown with the shared
	 * adapter. et_current must be set before initList runs, because initList chooses suggestions
	 * by et_current's id. When a field loses focus, only that field's list is hidden.
	 */
	View.OnFocusChangeListener onFocusChangeListenerImpl = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			LogCustom.w(TAG, "v: "+ v + "   hasFocus: " + hasFocus);
			if (hasFocus) {
				switch (v.getId()) {
				case R.id.et_webUrl:
					et_current = webURL;
					lv_current_url_detail = lv_url_detail1;
					break;
				case R.id.et_socket_url:
					et_current = socket_url;
					lv_current_url_detail = lv_url_detail2;
					break;
				case R.id.et_socket_port:
					et_current = socket_port;
					lv_current_url_detail = lv_url_detail3;
					break;
				case R.id.et_html5_web:
					et_current = html5_web;
					lv_current_url_detail = lv_url_detail4;
					break;
				default:
					break;
				}
				// For an id that matches no case, the previously selected field and list are
				// reused.
				lv_current_url_detail.setVisibility(View.VISIBLE);
				lv_current_url_detail.setAdapter(urlAdapter);
				lv_current_url_detail.setOnItemClickListener(onItemClickListenerImpl);
				initList(et_current.getText().toString());
				urlAdapter.notifyDataSetChanged();
			}else {
				switch (v.getId()) {
				case R.id.et_webUrl:
					lv_url_detail1.setVisibility(View.GONE);
					break;
				case R.id.et_socket_url:
					lv_url_detail2.setVisibility(View.GONE);
					break;
				case R.id.et_socket_port:
					lv_url_detail3.setVisibility(View.GONE);
					break;
				case R.id.et_html5_web:
					lv_url_detail4.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
			
		}
	};
	
	/**
	 * The position indexes urlArrayList, where position 0 is the field's current text. The list is
	 * hidden, but the field keeps focus.
	 */
	AdapterView.OnItemClickListener onItemClickListenerImpl = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			et_current.setText(urlArrayList.get(position));
			lv_current_url_detail.setVisibility(View.GONE);
		}
	};
	
	/**
	 * getItem returns the position rather than the string. getView builds a new TextView on every
	 * call and uses the constructor's activity as its context.
	 */
	class UrlAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return urlArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv_url = new TextView(activity);
			tv_url.setTextColor(Color.BLUE);
			tv_url.setTextSize(23);
			tv_url.setText(urlArrayList.get(position));
			return tv_url;
		}
		
	}
}
