/*
 * Lets the user pick a sleep-helper or wake-up clock track and its volume, previewing the choice
 * through the inherited server and returning musicId and volume as the activity result. initUI
 * builds one flat list: a "Downloaded" header row, the downloaded tracks, a "Not downloaded"
 * header row, then the rest. Header rows are marked by negative ids. Missing tracks are fetched
 * either by an HTTP DownloadTask for app and RO servers, or by asking a light or Nox-only device
 * to load them one at a time. Static state (listLoad, musicCurrent, handler2) connects the
 * download code, the adapter and the handler, which takes NOTIFY refreshes and PROGRESS reports
 * from the device.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.SleepMusic;
import com.pelrerex.pro.bean.SmartClock;
import com.pelrerex.pro.config.SleepConfig;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.server.impl.AppDeviceServerImpi;
import com.pelrerex.pro.server.impl.LightAndRODeviceServer;
import com.pelrerex.pro.server.impl.OnlyNoxServer;
import com.pelrerex.pro.server.impl.OnlyRODeviceServerImpi;
import com.pelrerex.pro.utils.ActivityUtil;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogCustom;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.NetWorkUtil;
import com.pelrerex.pro.utils.SleepUtil;
import com.pelrerex.pro.view.DownloadButton;
import com.pelrerex.pro.view.YesNoDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectMusicActivity extends BaseActivity{
	/**
	 * Target directory for sleep-helper downloads; DownloadTask chooses this or CLOCK_MUSIC_DIR by
	 * musicType.
	 */
	public static final String SLEEP_MUSIC_DIR = Environment.getExternalStorageDirectory() + "/PelrerexPro/music/sleep";
	public static final String CLOCK_MUSIC_DIR = Environment.getExternalStorageDirectory() + "/PelrerexPro/music/clock";

	/**
	 * Seek bar maximum; its progress is cast to byte and sent as the volume, so volumes run 0 to
	 * 16.
	 */
	public static final int MAX_VOLUME = 16;

	/**
	 * handler message codes: NOTIFY only refreshes the list, PROGRESS carries device load progress
	 * (arg1 music id, arg2 percent, obj a Byte result).
	 */
	public final static int NOTIFY = 1001;
	public final static int PROGRESS = 1002;

	private SeekBar sbVolume;
	private ListView list;
	/**
	 * Index into the adapter's combined list, header rows included, so the first downloaded track
	 * is position 1; -1 means nothing selected.
	 */
	private int selectPos = -1;

	private static MusicAdapter musicAdapter;

	private SleepConfig.MusicType musicType;
	private short originalMusicId;
	private int originalVolume;

	private SmartClock smartClock;
	private String from;
	private AudioManager mAudioManager;
	private int systemVolume;

	private byte control = 1;
	/**
	 * Queue of tracks waiting for or undergoing a download; for device loads, element 0 is the one
	 * being loaded. Being static, its contents outlive this activity instance, and initUI reuses
	 * them.
	 */
	static ArrayList<SleepMusic> listLoad = new ArrayList<>();
	/**
	 * The adapter's rows: musics_download followed by musics_unDownload, each starting with its
	 * header row.
	 */
	static ArrayList<SleepMusic> musicsTotal = new ArrayList<>();
	static ArrayList<SleepMusic> musics_download = new ArrayList<>();
	static ArrayList<SleepMusic> musics_unDownload = new ArrayList<>();

	List<SleepMusic> musics = null;
	/**
	 * Last track sent to playMusic; onStart replays it.
	 */
	short musicIdPLay = 0;
	private LayoutInflater inflater;

	/**
	 * Track currently downloading; getView always shows its progress button rather than the
	 * waiting text.
	 */
	static SleepMusic musicCurrent = null;
	/**
	 * Static copy of this instance's handler, set in initUI, so DownloadTask's progress callback
	 * can post NOTIFY messages.
	 */
	static Handler handler2 = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectmusic);
		// initUI relies on the views and listeners set up by these two calls, so the order
		// matters.
		findView();
		initListener();
		initUI();
	}

	@Override
	public void findView() {
		ivLeft = (ImageView)findViewById(R.id.iv_left);

		tvTitle = (TextView)findViewById(R.id.tv_title);
		sbVolume = (SeekBar)findViewById(R.id.sb_volume);
		list = (ListView)findViewById(R.id.list);
	}

	@Override
	public void initListener() {
		ivLeft.setOnClickListener(this);
		sbVolume.setOnSeekBarChangeListener(seekBarChangeListener);
		list.setOnItemClickListener(itemClickListener);
	}

	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			LogCustom.i(TAG, "------onStopTrackingTouch-------");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			LogCustom.i(TAG, "------onStartTrackingTouch-------");
			// Touching the bar previews the selected track, but only if it is downloaded, so
			// volume changes can be heard.
			if(selectPos != -1) {
				SleepMusic music = musicAdapter.getItem(selectPos);
				boolean download = music.isLoad;
				LogUtil.showMsg(TAG+" onStartTrackingTouch---------download:"+ download +",mid:"+music.id);
				if(download) {
					playMusic(music.id);
				}
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
			LogCustom.e(TAG, "------onProgressChanged-------seekBar: " + seekBar +
					"   progress: " + progress+"    fromUser:  " + fromUser);
			// Only drags by the user send a volume; the setProgress calls in initUI do not trigger
			// a send.
			if(fromUser) {
				setVolume((byte)progress);
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LogCustom.i(TAG, "-----onItemClick-----position: " + position);

			LogCustom.i(TAG, "-----onItemClick-----musicsTotal: " + musicsTotal);
			SleepMusic music = musicAdapter.getItem(position);
			int musicId = music.id;
			// Header rows have ids -1 and -2 and do nothing when tapped.
			if(musicId >= 0) {
				// A downloaded row is selected and played only if it is not already selected; an
				// undownloaded row always goes to clickItem to start or queue its download, and
				// selectPos is left unchanged.
				if(music.isLoad) {
					if(selectPos != position) {
						selectPos = position;
						clickItem(position, view, music);
					}
				} else {
					clickItem(position, view, music);
				}
				LogCustom.w(TAG, "-----onItemClick-----selectPos: " + selectPos);
				musicAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void initUI() {
		inflater = getLayoutInflater();
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		sbVolume.setMax(MAX_VOLUME);

		handler2 = handler;

		from = getIntent().getStringExtra("from");
		if("sleepHelper".equals(from)) {
			tvTitle.setText(R.string.select_sleephelper_music);
			// Defaults when extras are absent: track 1, volume 0.
			originalMusicId = getIntent().getShortExtra("musicId", (short)1);
			originalVolume = getIntent().getIntExtra("volume", 0);
			musics = GlobalInfo.sleepMusics;
			sbVolume.setProgress(originalVolume);
			musicType = SleepConfig.MusicType.SleepHelper;
		} else if("smartClock".equals(from)) {
			tvTitle.setText(R.string.select_wakeup_music);
			// The smart clock path needs the "clock" extra, because its musicId and volume are
			// read directly.
			smartClock = (SmartClock)getIntent().getSerializableExtra("clock");
			musics = GlobalInfo.clockMusics;
			originalMusicId = smartClock.musicId;
			originalVolume = smartClock.volume;
			sbVolume.setProgress(originalVolume);
			musicType = SleepConfig.MusicType.Clock;
		}
		LogCustom.w(TAG, " initUI originalVolume:"+originalVolume +"  originalMusicId: " + originalMusicId);
		// If "from" matches neither value, musics stays null, size is 0, and the list holds only
		// the two headers.
		int size = musics == null? 0 : musics.size();

		musics_download.clear();
		musics_unDownload.clear();
		musicsTotal.clear();

		SleepMusic sleepMusicLoad = new SleepMusic();
		sleepMusicLoad.name = getString(R.string.Downloaded);
		sleepMusicLoad.id = -1;
		musics_download.add(sleepMusicLoad);

		SleepMusic sleepMusicUnload = new SleepMusic();
		sleepMusicUnload.name = getString(R.string.Not_Downloaded);
		sleepMusicUnload.id = -2;
		musics_unDownload.add(sleepMusicUnload);

		// A non-empty queue means a load is already in progress, so progress is reset to 0;
		// informNoxLoadMusic then only queues new requests instead of starting one.
		if (listLoad.size() != 0) {
			progress = 0;
		}
		// Replaces each track that is already queued with its queued object, matched by id, so
		// rows show the loadProgress the download updates. Example: musics [A,B,C] with B' queued:
		// removing B gives [A,C], and inserting at 1 gives [A,B',C].
		for (int i = 0; i < size; i++) {
			SleepMusic sleepMusic = musics.get(i);
			for (int j = 0; j < listLoad.size(); j++) {
				SleepMusic sleepMusic2 = listLoad.get(j);
				if (sleepMusic2.id == sleepMusic.id) {
					musics.remove(sleepMusic);
					musics.add(i, sleepMusic2);
					break;
				}
			}
		}

		for(int i = 0; i < size; i++) {
			SleepMusic sleepMusic = musics.get(i);
			boolean download = isMusicDownload(musicType, sleepMusic);
			if (download) {
				musics_download.add(sleepMusic);
			} else {
				musics_unDownload.add(sleepMusic);
			}
		}

		// Positions count the header at index 0, so an original track that is the first downloaded
		// one gives selectPos 1.
		for (int i = 0; i < musics_download.size(); i++) {
			SleepMusic sleepMusic = musics_download.get(i);
			if(originalMusicId == sleepMusic.id) {
				selectPos = i;
				break;
			}
		}

		// If the original track is not downloaded, the search is repeated with the default id (1
		// for sleep helper, 2 for clock). If that is also not found, selectPos stays -1 and goBack
		// sets no result.
		if(selectPos == -1) {
			if(musicType == SleepConfig.MusicType.SleepHelper) {
				originalMusicId = 1;
			} else {
				originalMusicId = 2;
			}
		}

		for (int i = 0; i < musics_download.size(); i++) {
			SleepMusic sleepMusic = musics_download.get(i);
			if(originalMusicId == sleepMusic.id) {
				selectPos = i;
				break;
			}
		}

		musicsTotal.addAll(musics_download);
		musicsTotal.addAll(musics_unDownload);

		musicAdapter = new MusicAdapter(musicsTotal);
		list.setAdapter(musicAdapter);

		LogCustom.w(TAG, "---initUI---musicsTotal: " + musicsTotal);
		mAudioManager =(AudioManager) getSystemService(AUDIO_SERVICE);
		if (!(server instanceof LightAndRODeviceServer)) {
			systemVolume =  mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		if(server != null) {
			// Starts a preview of the original track at the original volume as soon as the screen
			// opens.
			server.playMusic(musicType, originalMusicId, (byte)originalVolume, null);
			musicIdPLay = originalMusicId;
			// Light and Nox-only servers also get a null-music load call with this activity's
			// handler, the same handler that processes PROGRESS messages.
			if (server instanceof LightAndRODeviceServer || server instanceof OnlyNoxServer) {
				((LightAndRODeviceServer) server).informNoxLoadMusic(null, musicType, control, null, (short) 2, handler);
			}
		}
		// With null music this only checks the light server's network and online state, then
		// refreshes the list.
		addNoxLoadMusic(null);
		LogUtil.showMsg(TAG+" initUI size:"+size+",systemVolume:"+systemVolume+",v:"+sbVolume.getProgress());
	}

	/**
	 * For app and RO servers the flag is recomputed from local storage and stored in isLoad; for
	 * other servers the existing isLoad is returned unchanged.
	 */
	private boolean isMusicDownload(SleepConfig.MusicType musicType,SleepMusic sleepMusic) {
		if(server instanceof AppDeviceServerImpi || server instanceof OnlyRODeviceServerImpi){
			boolean dl = SleepUtil.isMusicDownload(musicType, sleepMusic);
			sleepMusic.isLoad = dl;
		}
		return sleepMusic.isLoad;
	}

	@Override
	public void onSleepClick(View v) {
		if(v == ivLeft) {
			goBack();
		}
	}

	/**
	 * Records the id for onStart and plays at the seek bar's current volume.
	 */
	private void playMusic(short musicId) {
		LogUtil.showMsg(TAG+" playMusic server:"+server+",type:"+musicType+",volume:"+sbVolume.getProgress()+",mid:"+musicId);
		musicIdPLay = musicId;
		server.playMusic(musicType, musicId, 
				(byte)sbVolume.getProgress(), new SleepCallBack<Object>() {

			@Override
			public void sleepCallBack(int result, Object data) {
				LogUtil.showMsg(TAG+" playMusic res:"+result+",obj:"+data);
			}
		});
	}

	private void stopMusic(short musicId) {
		server.stopPlayMusic(musicType, musicId, null);
	}

	private void setVolume(byte volume) {
		server.setVoice(musicType, volume, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through goBack so the selection is returned as the result.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A downloaded track has its preview restarted (stop, then play). An undownloaded track is
	 * queued on the device for light or Nox-only servers. Otherwise it is downloaded over HTTP
	 * unless already queued: with no network a tip is shown, on mobile data the user must confirm
	 * first, and on Wi-Fi the download starts at once.
	 */
	private void clickItem(final int pos, final View view, final SleepMusic music) {
		boolean download = music.isLoad;
		LogCustom.w(TAG, " clickItem pos:" + pos + ",download:" + download + ",music:" + music + ",loading:"
				+ musicAdapter.isDownloading[pos]);
		if (download) {
			stopMusic(music.id);
			playMusic(music.id);
		} else {
			if ((server instanceof LightAndRODeviceServer) || (server instanceof OnlyNoxServer)) {		// light and onlyNox
				addNoxLoadMusic(music);
			} else {
				if (!listLoad.contains(music)) {
					final DownloadButton btn = (DownloadButton) view.findViewById(R.id.btn);
					if (!NetWorkUtil.isNetworkConnected(mContext)) {
						DialogUtil.showTips(mContext, R.string.not_connect_internet);
					} else if (!NetWorkUtil.isWifiConnected(mContext)) {
						final YesNoDialog dialog = new YesNoDialog(mContext);
						dialog.setInfo(0, R.string.tips_download_by_3g);
						dialog.setBtnLabel(R.string.ok, R.string.cancel);
						dialog.setOnYesBtnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								new DownloadTask(pos, music, btn).execute();
							}
						});
						dialog.show();
					} else {
						new DownloadTask(pos, music, btn).execute();
					}
				}
			}
		}
	}

	/**
	 * Queues music to be loaded onto the Nox device; a null music only refreshes the list.
	 * @param music   music to load, or null
	 */
	private void addNoxLoadMusic(SleepMusic music) {
		LogCustom.w(TAG, "---addNoxLoadMusic----music: " + music);
		// Either light-server failure drops the whole queue, not just the requested track.
		if (server instanceof LightAndRODeviceServer && !NetWorkUtil.isNetworkConnected(mContext)) {
			DialogUtil.showTips(mContext, R.string.not_connect_internet);
			listLoad.clear();
			musicAdapter.notifyDataSetChanged();
		} else if (server instanceof LightAndRODeviceServer && !server.isNoxOnline()) {		// light and nox not online
			DialogUtil.showTips(mContext, R.string.tips_save_sleephelper_light_notonline);
			listLoad.clear();
			musicAdapter.notifyDataSetChanged();
		} else if (music == null) {
			musicAdapter.notifyDataSetChanged();
		} else if (!listLoad.contains(music)) {
			listLoad.add(music);
			informNoxLoadMusic();
			LogCustom.w(TAG, "---addNoxLoadMusic----listLoad: " + listLoad);
		}
	}

	/**
	 * Percent of the current device load; 100 means idle. Example: with an empty queue and
	 * progress 100, adding A sets progress to 0 and requests A. Adding B then only queues it. When
	 * handler sees 100 with result 1, it removes A and calls informNoxLoadMusic, which starts B.
	 */
	byte progress = 100;
	private void informNoxLoadMusic() {
		LogCustom.w(TAG, "---informNoxLoadMusic----progress: " + progress);
		if (progress == 100 && listLoad.size() != 0) {
			progress = 0;
			noxLoadMusic();
		}
	}

	/**
	 * Always loads the head of the queue. Setting loadProgress to 1 moves its row from the waiting
	 * text to the progress button in getView.
	 */
	private void noxLoadMusic() {
		LogCustom.w(TAG, "---noxLoadMusic----listLoad.get(0): " + listLoad.get(0));
		if (listLoad.size() != 0) {
			listLoad.get(0).loadProgress = 1;
			server.informNoxLoadMusic(listLoad.get(0), musicType, control, new SleepCallBack<Object>() {
				@Override
				public void sleepCallBack(int state, Object object) {
				}
			}, (short) 2, handler);
		}
	}


	/**
	 * If the selected row is not downloaded, the default id (1 or 2) is returned instead. Volume
	 * is put as a byte extra.
	 */
	private void goBack() {
		byte volume = (byte)sbVolume.getProgress();
		LogUtil.showMsg(TAG+" goBack volume:"+volume+",systemVolume:"+systemVolume+",curVolume:"+
				mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		if(selectPos != -1) {
			SleepMusic music = musicAdapter.getItem(selectPos);
			short musicId;

			if(music.isLoad) {
				musicId = music.id;
			} else {
				if(musicType == SleepConfig.MusicType.SleepHelper) {
					musicId = 1;
				} else {
					musicId = 2;
				}
			}
			Intent data = new Intent();
			data.putExtra("musicId", musicId);
			data.putExtra("volume", volume);
			setResult(RESULT_OK, data);
		}
		exit();
	}

	/**
	 * Same result as goBack, but a clock preview is stopped first; reached when the user declines
	 * a device-load retry.
	 */
	private void unModify() {
		byte volume = (byte) sbVolume.getProgress();
		if (selectPos != -1) {
			SleepMusic music = musicAdapter.getItem(selectPos);
			short musicId;

			if (music.isLoad) {
				musicId = music.id;
			} else {
				if (musicType == SleepConfig.MusicType.SleepHelper) {
					musicId = 1;
				} else {
					musicId = 2;
				}
			}
			if("smartClock".equals(from)) {
				stopMusic(musicId);
			}
			Intent data = new Intent();
			data.putExtra("musicId", musicId);
			data.putExtra("volume", volume);
			setResult(RESULT_OK, data);
		}
		exit();
	}

	/**
	 * Lists musicsTotal directly, so refreshList's changes show after notifyDataSetChanged.
	 * isDownloading is sized to the row count at construction.
	 */
	class MusicAdapter extends BaseAdapter {
		private List<SleepMusic> list;
		private boolean isDownloading[];

		MusicAdapter(List<SleepMusic> list) {
			this.list = list;
			isDownloading = new boolean[getCount()];
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public SleepMusic getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final SleepMusic music = getItem(position);
			boolean download = music.isLoad;
			final int id = music.id;
			// Header rows are inflated fresh on each call and get no tag, so a recycled view may
			// have no holder; the check below handles that.
			if (id < 0) {
				convertView = inflater.inflate(R.layout.item_only_text, null);
				TextView tv_item_title = (TextView) convertView.findViewById(R.id.tv_item_title);
				tv_item_title.setText(music.name);
			} else {
				final View itemView;
				ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.list_music_item, null);
					holder = new ViewHolder();
					holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
					holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
					holder.tv_download_status = (TextView) convertView.findViewById(R.id.tv_download_status);
					holder.btn = (DownloadButton) convertView.findViewById(R.id.btn);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					if (holder == null) {
						convertView = inflater.inflate(R.layout.list_music_item, null);
						holder = new ViewHolder();
						holder.cb = (CheckBox) convertView.findViewById(R.id.cb);
						holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
						holder.tv_download_status = (TextView) convertView.findViewById(R.id.tv_download_status);
						holder.btn = (DownloadButton) convertView.findViewById(R.id.btn);
						convertView.setTag(holder);
					}
				}
				itemView = convertView;
				holder.tvName.setText(music.name);
				// The listener is re-attached on each bind; checking a different row selects it
				// and plays it through clickItem.
				holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (selectPos != position) {
							if (isChecked) {
								selectPos = position;
								clickItem(position, itemView, music);
							}
						}
						notifyDataSetChanged();
					}
				});

				// Undownloaded rows show the download button by default. Queued rows that have not
				// started (loadProgress 0) show the status text instead, and musicCurrent's row
				// always shows the button with its progress.
				if (!download) {

					holder.btn.setVisibility(View.VISIBLE);
					holder.tv_download_status.setVisibility(View.GONE);
					for (int i = 0; i < listLoad.size(); i++) {
						SleepMusic music2 = listLoad.get(i);
						if (music2.id == id && music2.loadProgress == 0) {
							holder.tv_download_status.setVisibility(View.VISIBLE);
							holder.btn.setVisibility(View.GONE);
						}
					}
					if(musicCurrent != null){
						if(musicCurrent.id == id) {
							holder.btn.setVisibility(View.VISIBLE);
							holder.tv_download_status.setVisibility(View.GONE);
						}
					}

					holder.cb.setVisibility(View.GONE);
					holder.btn.setProgress(music.loadProgress);
					holder.btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							clickItem(position, itemView, music);
						}
					});
				} else {
					holder.btn.setVisibility(View.INVISIBLE);
					holder.tv_download_status.setVisibility(View.GONE);

					holder.cb.setVisibility(View.VISIBLE);
					// Only the selected position stays checked, so the checkboxes act as a single
					// choice.
					if (selectPos == position) {
						holder.cb.setChecked(true);
					} else {
						holder.cb.setChecked(false);
					}
				}
			}

			return convertView;
		}

		class ViewHolder {
			CheckBox cb;
			TextView tvName;
			TextView tv_download_status;
			DownloadButton btn;
		}

	}


	/**
	 * The constructor runs on the UI thread and queues the track. doInBackground downloads it on a
	 * worker thread. onProgressUpdate, back on the UI thread, takes it off the queue when it
	 * succeeds or fails.
	 */
	class DownloadTask extends AsyncTask<Void, Integer, Void> {
		int pos;
		SleepMusic music;
		DownloadButton btn;

		DownloadTask(int pos, SleepMusic music, DownloadButton btn) {
			this.pos = pos;
			this.music = music;
			this.btn = btn;
			if (!listLoad.contains(music)) {
				listLoad.add(music);
			}
			LogCustom.e(TAG, "---DownloadTask---- DownloadTask type:" + String.valueOf(musicType) + ",music:" + music +
					",url:" + music.fileUrl);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String dir;
			if (musicType == SleepConfig.MusicType.SleepHelper) {
				dir = SLEEP_MUSIC_DIR;
			} else {
				dir = CLOCK_MUSIC_DIR;
			}
			LogCustom.e(TAG, "---doInBackground---- DownloadTask type:" + String.valueOf(musicType) + ",music:" + music +
					",url:" + music.fileUrl);
			musicCurrent = music;
			musicCurrent.loadProgress = 1;
			try {
				HttpUtil.downloadFile(music.fileUrl, null, dir, new HttpUtil.IProgress() {
					@Override
					public void onProgress(int newProgress) {
						// The callback runs off the UI thread, so it only writes loadProgress and
						// leaves list refreshes to handler2.
						if (newProgress >= 0) {
							music.loadProgress = (byte) newProgress;
							// Throttles refreshes: a NOTIFY is scheduled after notifyDelay ms unless
							// one is already pending. Callbacks arriving every 50 ms refresh at most
							// once per notifyDelay ms.
							if (!handler2.hasMessages(NOTIFY))
							handler2.sendEmptyMessageDelayed(NOTIFY, notifyDelay);
							// 100%
							if (newProgress == 100) {
								// Reaching 100 publishes 1, which marks the track loaded and moves
								// its row.
								publishProgress(1);
							}
						} else {
							// A negative progress, or an exception below, publishes -1, which
							// shows an error toast.
							publishProgress(-1);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(-1);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Both outcomes remove the track from the queue.
			listLoad.remove(music);
			if (values[0] == 1) {
				music.isLoad = true;
				refreshList(music);
			} else if (values[0] == -1) {
				music.isLoad = false;
				Toast.makeText(mContext, R.string.nox_music_load_error, Toast.LENGTH_SHORT).show();
			}
			musicAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Delay in milliseconds before a throttled NOTIFY refresh.
	 */
	int notifyDelay = 100;

	/**
	 * Created during field initialisation on the activity's thread, so messages are handled there
	 * and can touch views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			LogCustom.i(TAG, "---handleMessage---msg: " + msg);
			int musicId;
			int noxLoadResult;
			switch (msg.what) {
				case PROGRESS:

					musicId = msg.arg1;
					noxLoadResult = (Byte) msg.obj;
					LogCustom.i(TAG, "---handleMessage---noxLoadResult: " + noxLoadResult);
					for (int i = 0; i < listLoad.size(); i++) {
						if (musicId == listLoad.get(i).id) {
							musicCurrent = listLoad.get(i);
							break;
						}
					}
					// An empty queue means a PROGRESS message arrived for a track not queued here;
					// the matching row is queued and progress is reset so the updates below are
					// accepted.
					if (listLoad.size() == 0) {
						for (int i = 0; i < musicsTotal.size(); i++) {
							if (musicId == musicsTotal.get(i).id) {
								musicCurrent = musicsTotal.get(i);
								listLoad.add(musicCurrent);
								progress = 0;
								break;
							}
						}
					}

					LogCustom.i(TAG, "---handleMessage---progress: " + progress + "    (byte) msg.arg2: " + (byte) msg.arg2);
					LogCustom.i(TAG, "---handleMessage---musicCurrent: " + musicCurrent);
					LogCustom.i(TAG, "---handleMessage---listLoad: " + listLoad);
					if (musicCurrent != null) {
						// Progress only moves forward within 1 to 100, and results of 2 are not
						// applied. Example: with progress 35, arg2 40 is applied, while a repeated
						// 35 or a 101 is ignored.
						if (msg.arg2 > progress && msg.arg2 <= 100 && noxLoadResult != 2) {
							progress = (byte) msg.arg2;
							musicCurrent.loadProgress = progress;
							musicAdapter.notifyDataSetChanged();
						}
						// A load completes only at 100 with result 1; the row is moved and the
						// next queued track starts.
						if (progress == 100 && noxLoadResult == 1) {
							musicCurrent.isLoad = true;
							musicCurrent.loadProgress = progress;
							listLoad.remove(musicCurrent);
							refreshList(musicCurrent);
							informNoxLoadMusic();
						} else if (noxLoadResult == 2) {                        // nox下载音乐出错
							// The dialog is shown only while the activity is alive.
							if (ActivityUtil.isActivityAlive(SelectMusicActivity.this)) {
								showNoxMusicUnfinishedYesNoDialog(R.string.nox_music_load_error, R.string.retry,
										R.string.cancel, 2);
							}
						}
					}
					break;

				case NOTIFY:
					musicAdapter.notifyDataSetChanged();
					break;
			}

		}
	};

	/**
	 * Only flag 2 has actions. Yes resets progress to 100 and retries the head of the queue, which
	 * is still queued. No clears the queue and leaves through unModify with the current selection.
	 */
	public void showNoxMusicUnfinishedYesNoDialog(int info, int yesLabel, int noLabel, final int flag) {
		final YesNoDialog dialog = new YesNoDialog(SelectMusicActivity.this);
		dialog.setInfo(0, info);
		dialog.setBtnLabel(yesLabel, noLabel);
		dialog.setOnYesBtnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				switch (flag) {
					case 2:
						progress = 100;
						informNoxLoadMusic();
						break;
					default:
						break;
				}
			}
		});
		dialog.setOnNoBtnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				switch (flag) {
					case 2:
						musicCurrent.loadProgress = 0;
						progress = 100;
						listLoad.clear();
						unModify();
						break;
					default:
						break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Moves a finished track to the end of the downloaded section. Example: [Downloaded, A, Not
	 * downloaded, B, C] with B finished becomes [Downloaded, A, B, Not downloaded, C].
	 */
	private void refreshList(SleepMusic music) {
		musics_download.add(music);
		musics_unDownload.remove(music);
		musicsTotal.clear();
		musicsTotal.addAll(musics_download);
		musicsTotal.addAll(musics_unDownload);
		musicAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Resumes the preview of the last played track whenever the activity becomes visible
		// again.
		playMusic(musicIdPLay);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops playback with id 0 whenever the activity is no longer visible.
		stopMusic((short)0);
	}
}
