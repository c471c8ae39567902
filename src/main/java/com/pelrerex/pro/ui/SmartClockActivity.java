/*
 * Shows the smart clock list screen and keeps it in step with the server. Each onResume starts
 * GetClockTask, which posts the cached music version from a worker thread. From the response it
 * refreshes the shared GlobalInfo music lists, clocks and sleep-aid config, caches parts in the
 * "user" preferences, and sets or cancels the system alarm. On failure it falls back to local
 * music and a locally saved clock. onPostExecute then gives ClockAdapter a copy of
 * GlobalInfo.clocks and switches between the add button with its guide and the tips text; row
 * switches push enable changes to the server.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SleepHelperConfig;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.ui.help.ClockHelper;
import com.pelrerex.pro.ui.help.SleepHelperService;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.MusicComparator;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.utils.StringUtil;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.pro.view.SlipButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartClockActivity extends BaseActivity {
	private ListView listView;
	private ClockAdapter clockAdapter;
	private View guideView;
	private TextView tvGuide,tvClockTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smartclock);
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivRight = (ImageView) findViewById(R.id.iv_right);
		listView = (ListView) findViewById(R.id.list);
		guideView = findViewById(R.id.layout_guide);
		tvGuide = (TextView) findViewById(R.id.tv_guide);
		tvClockTips = (TextView) findViewById(R.id.tips_clock);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		ivRight.setOnClickListener(this);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		ivRight.setBackgroundResource(R.drawable.iv_add_bg);
		tvTitle.setText(R.string.smart_clock);
		// The adapter starts with a null list, so getCount() is 0 here and the check below always
		// takes the guide branch; the real list arrives in GetClockTask.onPostExecute.
		clockAdapter = new ClockAdapter(null);
		listView.setAdapter(clockAdapter);

		String guide = getString(R.string.tips_add_smart_clock);
		SpannableStringBuilder span = new SpannableStringBuilder(guide);
		// The guide string must contain a '+', because indexOf would otherwise return -1 and
		// setSpan would throw for the range -1..0; the '+' is drawn at three times normal size.
		int sIdx = guide.indexOf("+");
		span.setSpan(new RelativeSizeSpan(3.0f), sIdx, sIdx + 1,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvGuide.setText(span);

		if (clockAdapter.getCount() > 0) {
			ivRight.setVisibility(View.GONE);
			guideView.setVisibility(View.GONE);
			tvClockTips.setVisibility(View.VISIBLE);
			setClockTips();
		} else {
			ivRight.setVisibility(View.VISIBLE);
			guideView.setVisibility(View.VISIBLE);
			tvClockTips.setVisibility(View.INVISIBLE);
		}

	}
	
	private void setClockTips() {
		if (GlobalInfo.userInfo.nox != null) {
			tvClockTips.setText(R.string.tips_smartclock);
		}else {
			tvClockTips.setText(R.string.tips_smartclock);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new task runs on every resume, so returning from EditClockActivity reloads clocks and
		// music from the server.
		new GetClockTask().execute();
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == ivRight) {
			// The limit reads the shared GlobalInfo.clocks list that GetClockTask fills, not the
			// adapter's copy.
			if (GlobalInfo.clocks.size() >= 1) {
				// 智能闹钟只能存一个
				DialogUtil.showTips(mContext, R.string.tips_add_clock_more_than_1);
			} else {
				Intent intent = new Intent(mContext, EditClockActivity.class);
				intent.putExtra("action", "add");
				startActivity4I(intent);
			}
		}
	}

	/**
	 * Binds SmartClock rows from its own list, which is replaced through setData; a null list
	 * counts as empty.
	 */
	class ClockAdapter extends BaseAdapter {
		private List<SmartClock> list;
		private LayoutInflater inflater = LayoutInflater.from(mContext);

		ClockAdapter(List<SmartClock> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public SmartClock getItem(int position) {
			// Returns null for an empty list; otherwise position must lie within the list.
			return getCount() > 0 ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, and the item click handler does not read the id.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_clock_item, null);
				holder = new ViewHolder();
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tvApm = (TextView) convertView
						.findViewById(R.id.time_unit);
				holder.tvSelected = (TextView) convertView
						.findViewById(R.id.tv_selected);
				holder.sbEnable = (SlipButton) convertView
						.findViewById(R.id.sb_switch);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final SmartClock clock = getItem(position);

			// In 24-hour mode the AM/PM label is hidden; in 12-hour mode the hour goes through
			// TimeUtill.getHour12 and the label comes from TimeUtill.isAM on hour and minute.
			if (TimeUtill.HourIs24()) {
				holder.tvTime.setText(StringUtil.DF_2.format(clock.hour) + ":"
						+ StringUtil.DF_2.format(clock.minute));
				holder.tvApm.setVisibility(View.GONE);
			} else {
				holder.tvTime.setText(TimeUtill.getHour12(clock.hour) + ":"
						+ StringUtil.DF_2.format(clock.minute));
				holder.tvApm.setVisibility(View.VISIBLE);
				if (TimeUtill.isAM(clock.hour, clock.minute)) {
					holder.tvApm.setText(R.string.am);
				} else {
					holder.tvApm.setText(R.string.pm);
				}
			}
			holder.tvSelected.setText(clock.getSelectDay(mContext));

			// A new listener is attached on each bind, so a recycled row's switch always acts on
			// the clock and position of its current binding.
			holder.sbEnable
					.SetOnChangedListener(new SlipButton.OnCheckChangedListener() {

						@Override
						public void onCheckChanged(SlipButton slipButton,
								boolean checkState) {
							byte tmp = checkState ? (byte) 1 : 0;
							// Only a real change is sent: when the switch already matches
							// clock.enable, nothing is logged or posted.
							if (clock.enable != tmp) {
								LogUtil.showMsg(TAG
										+ " onCheckChanged checkState:"
										+ checkState + ",pos:" + position);
								// The local clock changes before the server call and is not
								// reverted on a failed result, because the callback only logs it.
								clock.enable = tmp;
								// The reminder flag is 0 when remindTimeRange is 0 and 1
								// otherwise, so a range of 30 sends flag 1 and 30. lightRemind
								// becomes 100 or 0, and the argument after it is always 0.
								server.addAlarmClockConfig(
										clock.id,
										clock.enable,
										(byte) (clock.remindTimeRange == 0 ? 0
												: 1), clock.remindTimeRange,
										clock.hour,
										clock.minute,
										SleepUtil.getWeekRepeat(clock.repeat),
										clock.cycle,
										clock.greedyTime,
										clock.volume,
										clock.lightRemind ? (byte) 100
												: (byte) 0, (byte) 0,
										clock.musicId, new SleepCallBack() {

											@Override
											public void sleepCallBack(int res,
													Object obj) {
												LogUtil.showMsg(TAG
														+ " addAlarmClockConfig res:"
														+ res
														+ ",obj:"
														+ obj);
											}
										});
							}
						}
					});
			// The switch state is set after its listener is attached, from clock.enable, where 1
			// means on.
			holder.sbEnable.setChecked(clock.enable == 1 ? true : false);
			return convertView;
		}

		/**
		 * Only swaps the list reference, so callers must follow it with notifyDataSetChanged.
		 */
		private void setData(List<SmartClock> list) {
			this.list = list;
		}

		class ViewHolder {
			TextView tvTime, tvApm, tvSelected;
			SlipButton sbEnable;
		}

	}

	/**
	 * Any row opens the editor in edit mode, passing only the action extra and not the position or
	 * clock.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(mContext, EditClockActivity.class);
			intent.putExtra("action", "edit");
			startActivity4I(intent);
		}
	};

	/**
	 * 获取智能闹钟及音乐配置
	 */
	class GetClockTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Created and shown in onPreExecute and dismissed in onPostExecute; it can be closed
		 * neither by back nor by an outside touch.
		 */
		LoadingDialog loadingDialog;
		MusicComparator musicComparator = new MusicComparator();   //声音排序

		@Override
		protected void onPreExecute() {
			loadingDialog = new LoadingDialog(mContext);
			loadingDialog.setMessage(R.string.waiting);
			loadingDialog.setCancelable(false);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				SharedPreferences pref = getSharedPreferences(
						"user", Context.MODE_PRIVATE);
				
				HashMap<String, String> data = new HashMap<String, String>();
				String language = GlobalInfo.languageAssign;
				// The last music version is cached per language under "musicVersion1_" plus the
				// language, defaulting to 0, and sent with the request.
				long musicVersion = pref.getLong(
						"musicVersion1_" + language, 0);
				data.clear();
				data.put("musicVersion", String.valueOf(musicVersion));
				String sres = HttpUtil.sendPost(WebUrlConfig.URL_SLEEP_HELPER_INFO,
						data);
				LogCustom.w(TAG, " sleephelper res:" + sres + ",musicVersion:" + musicVersion);
				
				if (!TextUtils.isEmpty(sres)) {
					JSONObject json = new JSONObject(sres);
					// optInt yields 0 when "status" is missing, so such a response also counts as
					// success.
					if (json.optInt("status") == 0) {
						json = json.optJSONObject("data");
						// If status is 0 but data is null, control falls through to return false
						// without loading any local music.
						if (json != null) {
							//休眠音乐来自休眠助手(URL_SLEEP_HELPER_INFO)接口
							musicVersion = json.optLong("musicVersion");
							pref.edit()
									.putLong("musicVersion1_"
													+ language, musicVersion)
									.commit();
							
							
							// 解析休眠音乐
							// 下面是所有休眠模式音乐
							JSONArray jarr = json.optJSONArray("allMusicSleep");
							int len = jarr == null ? 0 : jarr.length();
							// A non-empty list replaces GlobalInfo.sleepMusics and is cached as
							// JSON under "sleepMusic_" plus language; an empty or missing one
							// falls back to SleepUtil.loadLocalSleepMusic.
							if (len > 0) {
								GlobalInfo.sleepMusics.clear();
								
								pref.edit()
										.putString(
												"sleepMusic_"
														+ language,
												jarr.toString()).commit();
								JsonParser.parseSleepMusic(jarr);
							} else {
								SleepUtil.loadLocalSleepMusic(language);
							}
							// 下面是闹钟关联休眠音乐
							jarr = json.optJSONArray("musicSleep");
							len = jarr == null ? 0 : jarr.length();
							ArrayList<SleepMusic> musicSleepLoadList = new ArrayList<>();
							if (len > 0) {
								musicSleepLoadList = JsonParser.parseSleepMusic2(jarr);
							}
							// 标记已加载的休眠音乐
							for (int i = 0; i < musicSleepLoadList.size(); i++) {
								SleepMusic music1 = musicSleepLoadList.get(i);
								for (int j = 0; j < GlobalInfo.sleepMusics.size(); j++) {
									SleepMusic music2 = GlobalInfo.sleepMusics.get(j);
									if (music1.id == music2.id) {
										music2.isLoad = true;
										break;
									}
								}
							}
							LogCustom.w(TAG, "---musicSleepLoadList--： " + musicSleepLoadList);
							//排序
							Collections.sort(GlobalInfo.sleepMusics, musicComparator);
							LogCustom.w(TAG, "---GlobalInfo.sleepMusics--： " + GlobalInfo.sleepMusics);
							
							// 下面是智能闹钟音乐
							jarr = json.optJSONArray("allMusicClock");
							len = jarr == null ? 0 : jarr.length();
							// Follows the same pattern as the sleep music: replace the list and
							// cache it under "clockMusic_" plus language, or load local clock
							// music.
							if (len > 0) {
								GlobalInfo.clockMusics.clear();
								pref.edit()
										.putString(
												"clockMusic_"
														+ language,
												jarr.toString()).commit();
								JsonParser.parseClockMusic(jarr);
							} else {
								// 加载本地默认智能闹钟音乐
								SleepUtil.loadLocalClockMusic(language);
							}
							
							// 下面是闹钟关联智能闹钟音乐
							jarr = json.optJSONArray("musicClock");
							len = jarr == null ? 0 : jarr.length();
							ArrayList<SleepMusic> musicClockLoadList = new ArrayList<>();
							if (len > 0) {
								musicClockLoadList = JsonParser.parseClockMusic2(jarr);
							}
							// 标记已加载的闹钟音乐
							for (int i = 0; i < musicClockLoadList.size(); i++) {
								SleepMusic music1 = musicClockLoadList.get(i);
								for (int j = 0; j < GlobalInfo.clockMusics.size(); j++) {
									SleepMusic music2 = GlobalInfo.clockMusics.get(j);
									if (music1.id == music2.id) {
										music2.isLoad = true;
										break;
									}
								}
							}
							LogCustom.w(TAG, "---musicClockLoadList--： " + musicClockLoadList);
							//排序
							Collections.sort(GlobalInfo.clockMusics, musicComparator);
							LogCustom.w(TAG, "---GlobalInfo.clockMusics--： " + GlobalInfo.clockMusics);
							
							
							//下面是智能闹钟
							jarr = json.optJSONArray("alarmClock");
							int count = jarr == null ? 0 : jarr.length();
							JSONObject obj;
							// Cleared even when the response holds no clocks, so an empty array
							// leaves GlobalInfo.clocks empty with a true result and no local
							// fallback.
							GlobalInfo.clocks.clear();
							SmartClock clock;
							if (count > 0) {
								for (int i = 0; i < count; i++) {
									obj = jarr.optJSONObject(i);
									clock = JsonParser.parseClock(obj);
									GlobalInfo.clocks.add(clock);
									ClockHelper.saveClock2Local(clock);
									// A system alarm is set only for a valid clock while
									// GlobalInfo.userInfo.nox is null; every other case calls
									// cancelAlarm.
									if(ClockHelper.isValidClock(clock)&&GlobalInfo.userInfo.nox==null){
										//设置日程闹钟
										ClockHelper.setAlarmClock(mContext, clock);
									}else{
										//取消日程闹钟
										ClockHelper.cancelAlarm(mContext);
									}
								}
								
							} 
							
							JSONObject config = json.optJSONObject("sleepAiding");
							// A missing sleepAiding object keeps the current
							// GlobalInfo.sleepConfig; otherwise its values are copied into that
							// shared object and saved.
							if (config != null) {
								SleepHelperConfig sc = JsonParser
										.parseSleepHelperConfig(config);
								GlobalInfo.sleepConfig.copy(sc);
								SleepHelperService
										.saveConfig2Local(GlobalInfo.sleepConfig);
							}
							// Success needs status 0 and a data object; every other path returns
							// false at the end.
							return true;
						}
					} else {// 返回错误信息，则加载本地
						SleepUtil.loadLocalSleepMusic(language);
						SleepUtil.loadLocalClockMusic(language);
					}
				} else {// 断网异常情况返回空时，加载本地
					SleepUtil.loadLocalSleepMusic(language);
					SleepUtil.loadLocalClockMusic(language);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a parse error midway, loads local music, but
				// preferences already committed and lists already replaced are not rolled back.
				SleepUtil.loadLocalSleepMusic(GlobalInfo.languageAssign);
				SleepUtil.loadLocalClockMusic(GlobalInfo.languageAssign);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// When the activity is finishing, nothing is updated, not even the dialog.
			if (!SmartClockActivity.this.isFinishing()) {
				loadingDialog.dismiss();
				if (!result) {
					// 加载失败
					//服务器下载智能闹钟，如果不成功，则尝试本地日程闹钟
					GlobalInfo.clocks.clear();
					// At most one local clock is restored; a null result leaves the list empty and
					// shows the guide.
					SmartClock clock = ClockHelper.getLocalClock();
					if(clock!=null){
						GlobalInfo.clocks.add(clock);
					}
				}
				// The adapter holds a copy of GlobalInfo.clocks, so a later reload on the worker
				// thread does not change the list it reads.
				clockAdapter.setData(new ArrayList<SmartClock>(GlobalInfo.clocks));
				clockAdapter.notifyDataSetChanged();

				// Makes the same choice as initUI, but here the tips text is hidden with GONE.
				if (clockAdapter.getCount() > 0) {
					ivRight.setVisibility(View.GONE);
					guideView.setVisibility(View.GONE);
					tvClockTips.setVisibility(View.VISIBLE);
					setClockTips();
				} else {
					guideView.setVisibility(View.VISIBLE);
					ivRight.setVisibility(View.VISIBLE);
					tvClockTips.setVisibility(View.GONE);
				}
			}
		}
	}
}
