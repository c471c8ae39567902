/*
 * Drives the sleep-helper hub screen. Its rows open the sleep mode, smart clock and sleep reminder
 * screens, and optional rows open web pages that carry the session id. Every onStart launches
 * GetMusicListTask, which posts the cached music version to the server. The task then refreshes
 * the shared GlobalInfo music lists, clocks, alarms and sleep config, and caches the JSON per
 * language in the "user" preferences. onResume writes the reminder time from
 * GlobalInfo.sleepConfig into the status text, after onCreateView has found the views.
 */
package com.pelrerex.pro.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.ui.SleepHelperModelActivity;
import com.pelrerex.pro.ui.SleepRemindActivity;
import com.pelrerex.pro.ui.SmartClockActivity;
import com.pelrerex.pro.ui.WebViewUI;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.MusicComparator;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SleepHelperFragment extends Fragment implements View.OnClickListener{
	private static final String TAG=SleepHelperFragment.class.getSimpleName();
	/**
	 * Looked up in findView; onClick tells rows apart by comparing the clicked view against these
	 * references.
	 */
	private TextView sleepModel,smartClock,sleepRemind,tvStatus,tvApm,springRainDoc,sleepSytem;
	private View line_cyys,line_sleepSytem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_sleephelper, null);
		findView(view);
		initListener();
		initUI();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the MobclickAgent page started in onResume.
		MobclickAgent.onPageEnd(TAG);
	}

	protected void findView(View view){
		sleepModel=(TextView)view.findViewById(R.id.sleep_model);
		smartClock=(TextView)view.findViewById(R.id.smart_clock);
		sleepRemind=(TextView)view.findViewById(R.id.sleep_remind);
		tvStatus=(TextView)view.findViewById(R.id.tv_status);
		tvApm=(TextView)view.findViewById(R.id.time_unit);
		line_cyys= view.findViewById(R.id.line_cyys);
		line_sleepSytem= view.findViewById(R.id.line_sleepSytem);
		springRainDoc= (TextView) view.findViewById(R.id.cyys);
		sleepSytem= (TextView) view.findViewById(R.id.sleepSytem);
		
		// The springRainDoc row appears, and gets a click listener, only for simplified-Chinese
		// locales with GlobalInfo.chunyu set. Otherwise its divider line is hidden too.
		if(SleepUtil.isSimpleChinese(getActivity()) && GlobalInfo.chunyu){
			springRainDoc.setVisibility(View.VISIBLE);
			springRainDoc.setOnClickListener(this);
		}else{
			springRainDoc.setVisibility(View.GONE);
			line_cyys.setVisibility(View.GONE);
		}
 		
		if(SleepUtil.isSimpleChinese(getActivity()) &&  GlobalInfo.sleepSystem){
			sleepSytem.setVisibility(View.VISIBLE);//睡眠体系标识
			sleepSytem.setOnClickListener(this);//睡眠体系标识
		}else{
			sleepSytem.setVisibility(View.GONE);//睡眠体系标识
			line_sleepSytem.setVisibility(View.GONE);
		}
		
		// the sleep system entry is always hidden, whatever the checks above decided
		sleepSytem.setVisibility(View.GONE);//睡眠体系标识
		line_sleepSytem.setVisibility(View.GONE);
	}
	
	protected void initListener() {
		sleepModel.setOnClickListener(this);
		smartClock.setOnClickListener(this);
		sleepRemind.setOnClickListener(this);
	}
	
	protected void initUI() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to this screen posts the stored music version again.
		getMusicListTask2();
	}
	
	public void getMusicListTask2() {
		new GetMusicListTask(getActivity()).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		initSleepRemindStatus();
	}

	/**
	 * Writes the reminder time into tvStatus, or the "off" text when sleepRemind.enable is not 1.
	 */
	private void initSleepRemindStatus(){
		// Skips the update while the fragment is not visible, leaving the previous text in place.
		if(!isVisible()){
			return;
		}
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)tvStatus.getLayoutParams();
		String status=getString(R.string.sleep_remind_off);
		LogUtil.showMsg(TAG+" initSleepRemindStatus config:"+GlobalInfo.sleepConfig.sleepRemind);
		if(GlobalInfo.sleepConfig.sleepRemind.enable==1){
			// In 24-hour mode the am/pm label is hidden and hour and minute are both formatted
			// with DF_2. In 12-hour mode the hour goes through getHour12, the label shows am or pm
			// according to TimeUtill.isAM, and tvStatus gets a dp8 right margin.
			if(TimeUtill.HourIs24()){
				tvApm.setVisibility(View.INVISIBLE);
				status=StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.hour)+":"+StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.minute);
			}else{
				tvApm.setVisibility(View.VISIBLE);
				if(TimeUtill.isAM(GlobalInfo.sleepConfig.sleepRemind.hour, GlobalInfo.sleepConfig.sleepRemind.minute)){
					tvApm.setText(R.string.am);
				}else{
					tvApm.setText(R.string.pm);
				}
				status=TimeUtill.getHour12(GlobalInfo.sleepConfig.sleepRemind.hour)+":"+StringUtil.DF_2.format(GlobalInfo.sleepConfig.sleepRemind.minute);
				int margin=getResources().getDimensionPixelSize(R.dimen.dp8);
				params.rightMargin=margin;
			}
		}else{
			tvApm.setVisibility(View.INVISIBLE);
		}
		tvStatus.setText(status);
		tvStatus.setLayoutParams(params);
	}
	
	@Override
	public void onClick(View v) {
		// Each of the first three rows opens its own activity with the push-left-in transition.
		if(v==sleepModel){
			Intent intent=new Intent(getActivity(), SleepHelperModelActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}else if(v==smartClock){
			Intent intent=new Intent(getActivity(), SmartClockActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}else if(v==sleepRemind){
			Intent intent=new Intent(getActivity(), SleepRemindActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}else if(v==springRainDoc){
			Intent intent=new Intent(getActivity(),WebViewUI.class);
			// The language code fills the format slot of WebUrlConfig.SpringRainDoc. The session
			// id is the part of HttpUtil.SESSION_ID before the first ';', so "a=b;c" gives "a=b",
			// and it is appended as the query, followed by &plat=android.
			String lainguage = "en-us";
			if(SleepUtil.isSimpleChinese(getActivity())){
				lainguage = "zh-cn";
			}
			String sid=HttpUtil.SESSION_ID.split(";")[0]; 
			String url = String.format(WebUrlConfig.SpringRainDoc, lainguage);
			url+="?"+sid+"&plat=android";
			intent.putExtra("LoadURL",url);
			intent.putExtra("TitleShow", false);
			intent.putExtra("tab", "SleepHelper");
			intent.putExtra("WebViewTitle", getString(R.string.Label_SpringRain_Doctor));
			startActivity(intent);
			// This page uses push_right_in and push_left_out, while the other rows use
			// push_left_in and push_right_out.
			getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
		}else if(v==sleepSytem){
			Intent intent=new Intent(getActivity(),WebViewUI.class);
			String lainguage = "en-us";
			if(SleepUtil.isSimpleChinese(getActivity())){
				lainguage = "zh-cn";
			}
			String sid=HttpUtil.SESSION_ID.split(";")[0]; 
			String url = String.format(WebUrlConfig.sleepSytem,lainguage);
			// Builds the URL the same way as the springRainDoc branch, but from
			// WebUrlConfig.sleepSytem and without the plat parameter.
			url+="?"+sid;
			intent.putExtra("LoadURL",url);
			intent.putExtra("tab", "SleepHelper");
			intent.putExtra("TitleShow", false);
			intent.putExtra("WebViewTitle",getString(R.string.Label_Sleep_System)); 
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
		}
	}

	/**
	 * Background sync of music lists, clocks and sleep config. doInBackground returns true only
	 * when the server replies with status 0, and onPostExecute does not act on the result.
	 */
	public class GetMusicListTask extends BaseTask<Void, Void, Boolean>{
		String errMsg;
		long startTime,endTime;
		SharedPreferences loginPref;
		public GetMusicListTask(Context context) {
			super(context);
			// Private "user" preferences hold the music version and the cached lists. Each key
			// ends in the language code, so zh and en keep separate versions and caches.
			loginPref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		}
		@Override
		protected void onPreExe() {
		}
		/**
		 * One comparator shared by the sleep-music and clock-music sorts.
		 */
		MusicComparator musicComparator = new MusicComparator();
		@Override
		protected Boolean doInBackground(Void... params) {
			String lan = "en";
			try {
				HashMap<String, String> args=new HashMap<String, String>();
				if(SleepUtil.isSimpleChinese(SleepHelperFragment.this.getActivity())){
					lan = "zh";
				}
				// Version 0 is sent when nothing is stored for this language yet.
				long musicVersion = loginPref.getLong("musicVersion1_"+lan, 0);
				args.put("musicVersion", String.valueOf(musicVersion));
				String res=HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO, args);
				LogCustom.w(TAG, " sleephelper res:"+res+",musicVersion:"+musicVersion);
				if(!TextUtils.isEmpty(res)){
					JSONObject json=new JSONObject(res);
					if(json.optInt("status")==0){
						json=json.optJSONObject("data");
						if(json!=null){
							// optLong gives 0 when the field is absent, so the stored version then
							// resets to 0.
							musicVersion = json.optLong("musicVersion");
							loginPref.edit().putLong("musicVersion1_"+lan, musicVersion).commit();
							JSONArray jarr = json.optJSONArray("allMusicSleep");
							int size = jarr==null?0:jarr.length();
							// A non-empty allMusicSleep clears the global list, caches its JSON
							// and is parsed. An empty or missing one reloads the list cached
							// locally for this language instead.
							if(size>0){
								GlobalInfo.sleepMusics.clear();
								loginPref.edit().putString("sleepMusic_"+lan, jarr.toString()).commit();
								JsonParser.parseSleepMusic(jarr);
							}else{
								SleepUtil.loadLocalSleepMusic(lan);
							}
							jarr = json.optJSONArray("musicSleep");//已下载列表
							size = jarr==null?0:jarr.length();
							ArrayList<SleepMusic> list = new ArrayList<SleepMusic>();
							if(size>0){
								list = JsonParser.parseSleepMusic2(jarr);
							}
							SleepMusic sm1 = null;
							SleepMusic sm2 = null;
							// Marks downloaded songs in the global list by id. For each musicSleep
							// entry the inner loop stops at the first match, so only the first
							// global entry with that id gets isLoad set, and ids absent from the
							// global list are ignored.
							for (int i = 0; i < list.size(); i++) {
								sm1 = list.get(i);
								for (int j = 0; j < GlobalInfo.sleepMusics.size(); j++) {
									sm2 = GlobalInfo.sleepMusics.get(j);
									if(sm1.id==sm2.id){
										sm2.isLoad=true;
										break;
									}
								}
							}
							LogCustom.w(TAG, "---musicSleepLoadList--： "+list);
							Collections.sort(GlobalInfo.sleepMusics, musicComparator);
							LogCustom.w(TAG, "---GlobalInfo.sleepMusics--： "+GlobalInfo.sleepMusics);
							
							// Clock music goes through the same replace-or-reload, mark and sort
							// steps as sleep music.
							jarr = json.optJSONArray("allMusicClock");
							size = jarr==null?0:jarr.length();
							if(size>0){
								GlobalInfo.clockMusics.clear();
								loginPref.edit().putString("clockMusic_"+lan, jarr.toString()).commit();
								JsonParser.parseClockMusic(jarr);
							}
							else{
								SleepUtil.loadLocalClockMusic(lan);
							}
							jarr = json.optJSONArray("musicClock");
							size = jarr==null?0:jarr.length();
							ArrayList<SleepMusic> list2 = new ArrayList<SleepMusic>();
							if(size>0){
								list2 = JsonParser.parseClockMusic2(jarr);
							}
							for (int i = 0; i < list2.size(); i++) {
								sm1 = list2.get(i);
								for (int j = 0; j < GlobalInfo.clockMusics.size(); j++) {
									sm2 = GlobalInfo.clockMusics.get(j);
									if(sm1.id==sm2.id){
										sm2.isLoad=true;
										break;
									}
								}
							}
							LogCustom.w(TAG, "---musicClockLoadList--： "+list2);
							Collections.sort(GlobalInfo.clockMusics, musicComparator);
							LogCustom.w(TAG, "---GlobalInfo.clockMusics--： "+GlobalInfo.clockMusics);
							
							jarr = json.optJSONArray("alarmClock");
							size = jarr==null?0:jarr.length();
							JSONObject jobj;
							SmartClock sc;
							// Cleared even when alarmClock is empty or missing, so an empty array
							// leaves no clocks in GlobalInfo.clocks.
							GlobalInfo.clocks.clear();
							if(size>0){
								for (int i = 0; i < size; i++) {
									jobj = jarr.optJSONObject(i);
									sc = JsonParser.parseClock(jobj);
									GlobalInfo.clocks.add(sc);
									ClockHelper.saveClock2Local(sc);
									// Each clock is saved locally. An alarm is scheduled when
									// ClockHelper.isValidClock accepts the clock and
									// GlobalInfo.userInfo.nox is null; otherwise
									// ClockHelper.cancelAlarm is called.
									if(ClockHelper.isValidClock(sc)&&GlobalInfo.userInfo.nox==null){
										ClockHelper.setAlarmClock(context, sc);
									}else{
										ClockHelper.cancelAlarm(context);
									}
								}
							}
							
							JSONObject obj = json.optJSONObject("sleepAiding");
							if(obj!=null){
								SleepHelperConfig shc=JsonParser.parseSleepHelperConfig(obj);
								// Overwrites the global sleep config in place via copy and
								// persists it; initSleepRemindStatus reads this config on the next
								// resume.
								GlobalInfo.sleepConfig.copy(shc);
								SleepHelperService.saveConfig2Local(GlobalInfo.sleepConfig);
							}
						}
						// Status 0 returns true even when data is missing and nothing was updated.
						return true;
					}else{
						// A non-zero status or empty response falls back to the locally stored
						// lists and returns false, and so does an exception.
						SleepUtil.loadLocalSleepMusic(lan);
						SleepUtil.loadLocalClockMusic(lan);
					}
				}else{
					SleepUtil.loadLocalSleepMusic(lan);
					SleepUtil.loadLocalClockMusic(lan);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SleepUtil.loadLocalSleepMusic(lan);
				SleepUtil.loadLocalClockMusic(lan);
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}
	
}
