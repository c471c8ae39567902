/*
 * Shows a web page in a WebView, taking the URL from the launching intent or, when none is given,
 * building a friend-ranking or follow-friend URL from global session data. Scripts on the page
 * call a bridge object that opens native screens or closes this one. A WebViewClient and a Handler
 * share the loadErr flag to drive the loading animation, the error panel and reloads. A broadcast
 * receiver feeds network events into the same Handler, so a reconnect reloads the page. File
 * inputs on the page go through a chooser dialog and a picker or camera activity, and the result
 * is passed back through the stored upload callback.
 */
package com.pelrerex.pro.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.dao.SleepDataRemarkDao;
import com.pelrerex.pro.fragment.MessageCenterFragment;
import com.pelrerex.pro.h5utils.ImageUtil;
import com.pelrerex.pro.h5utils.ReWebChomeClient;
import com.pelrerex.pro.server.NetWorkConnectService;
import com.pelrerex.pro.ui.help.CreateLoadView;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.LogUtil;
import com.pelrerex.pro.utils.TimeUtill;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewUI extends Activity implements View.OnClickListener,
		ReWebChomeClient.OpenFileChooserCallBack {
	/**
	 * Both request codes take the same branch in onActivityResult, which resolves the chosen or
	 * captured image file.
	 */
	private static final int REQUEST_CODE_PICK_IMAGE = 0;
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 1;

	private WebView webView;
	private Js2Android js;
	private Button btn_refresh;
	private TextView title;
	private ImageView ivBack;
	// WEBVIEW加载布局
	private LinearLayout ll_loadingReport;
	private LinearLayout linelayout_webui_title_bar;
	/**
	 * Comes from the "TitleShow" extra and defaults to true; when false the title bar is hidden,
	 * and the LOADING case hides it again after an error has shown it.
	 */
	private boolean show;
	private CreateLoadView loadView;
	private View content;
	/**
	 * The values "createAccount" and "addDevice" swap the back icon for a close icon and make the
	 * back button start MainActivity first.
	 */
	private String from;

	public static final String EXTRA_FROM = "from";
	public static final String LoadURL = "LoadURL";
	public static final String WebViewTitle = "WebViewTitle";
	public static final byte GORank = 0x01;
	/**
	 * Passed to DownHistoryActivity as its LabelGoWhere extra by rankInfo.
	 */
	public static final byte GoAttendFriend = 0x02;
	private String TAG = "MSG";
	String url = "";
	private NetConnectReceiver netConnectReceiver;
	private NetWorkConnectServiceConnection conn;
	// 底部菜单进入webview (ble设备的问题和帮助\政策)
	private String tab;
	/**
	 * The pending callback from the page's file chooser. It is set in openFileChooserCallBack,
	 * answered once with a Uri or null, and then set back to null.
	 */
	private ValueCallback<Uri> mUploadMsg;
	/**
	 * Kept so ImageUtil.retrievePath can resolve the file path from the launch intent together
	 * with the result data.
	 */
	private Intent mSourceIntent;
	private int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_webview);
		// The service bound here and the receiver registered next are both released in onDestroy,
		// so these calls must stay paired with it.
		initService();
		initReceiver();
		show = getIntent().getBooleanExtra("TitleShow", true);
		tab = getIntent().getStringExtra("tab");
		linelayout_webui_title_bar = (LinearLayout) this
				.findViewById(R.id.linelayout_webui_title_bar);
		if (!show) {
			linelayout_webui_title_bar.setVisibility(View.GONE);
		}
		ivBack = (ImageView) this.findViewById(R.id.iv_left_webview);
		ivBack.setOnClickListener(this);
		title = (TextView) this.findViewById(R.id.tv_title);
		title.setText(getIntent().getStringExtra(WebViewTitle));
		content = this.findViewById(R.id.ll_content);
		ll_loadingReport = (LinearLayout) this
				.findViewById(R.id.ll_loadingReport);
		btn_refresh = (Button) this.findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webView);
		loadView = new CreateLoadView(content, this);
		loadView.setText(getString(R.string.webview_load),
				getString(R.string.webview_loaderr));
		// 使用软件渲染
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true); // 设置使用够执行Javascript脚本
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setBuiltInZoomControls(false); // 设置内置的缩放控件
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);

		js = new Js2Android();
		url = getIntent().getStringExtra(LoadURL);
		// Methods of js marked @JavascriptInterface become callable from page scripts under this
		// name.
		webView.addJavascriptInterface(js, "pelrerex");
		webView.setBackgroundColor(0);
		webView.setWebViewClient(webViewClient);

		webView.setWebChromeClient(new ReWebChomeClient(this));

		fixDirPath();
		from = getIntent().getStringExtra(EXTRA_FROM);
		if ("createAccount".equals(from) || "addDevice".equals(from)) {
			ivBack.setBackgroundResource(R.drawable.transparent);
			ivBack.setImageResource(R.drawable.iv_close_bg);
		}
		// The fallback URL is built only when there is no LoadURL extra and the screen was not
		// opened from MessageCenterFragment or MainActivity. From those two screens the empty URL
		// is loaded as it is.
		if (TextUtils.isEmpty(url)) {
			if (!MessageCenterFragment.class.getSimpleName().equals(from)
					&& !MainActivity.class.getSimpleName().equals(from)) {
				String language = GlobalInfo.languageAssign;
				if (GlobalInfo.friends != null
						&& GlobalInfo.friends.size() != 0) {
					// Only the part of the session cookie before the first ';' is sent, so "a=b;
					// path=/" becomes "a=b".
					String sid = HttpUtil.SESSION_ID.split(";")[0];
					// The time zone is sent in seconds: hours times 3600, cast to int, so 8.0
					// gives 28800 and 5.5 gives 19800.
					url = WebUrlConfig.RANK_FRIEND
							+ "?"
							+ sid
							+ "&timezone="
							+ (int) (TimeUtill.GetTimeZone() * 60.0F * 60.0F)
							+ "&userId="
							+ (GlobalInfo.userInfo.userId)
							+ "&plat=android" + "&lang=" + language;
				} else {
					url = WebUrlConfig.AttendFriend + "&lang=" + language;
				}

			}
		}

		LogUtil.showMsg(TAG + " onCreate url:" + url);
		webView.loadUrl(url);
	}

	/***************************************************************/
	@SuppressLint("NewApi")
	private void initService() {
		Intent intent = new Intent(WebViewUI.this, NetWorkConnectService.class);
		conn = new NetWorkConnectServiceConnection();
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	@SuppressLint("NewApi")
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("NETWORKCONNECTED");
		netConnectReceiver = new NetConnectReceiver();
		registerReceiver(netConnectReceiver, filter);
	}

	/**
	 * Turns the "connectedInfos" extra into a Handler message. True sends LOADING, which reloads
	 * the page; false sends 999, which falls to the Handler's default case.
	 */
	public class NetConnectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean connected = intent
					.getBooleanExtra("connectedInfos", false);
			Message msg = new Message();
			if (connected) {
				msg.what = LOADING;
			} else {
				msg.what = 999;
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * The connection is kept in conn so that onDestroy can unbind it.
	 */
	public class NetWorkConnectServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			NetWorkConnectService.MyBinder services = (NetWorkConnectService.MyBinder) binder;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {

		}

	}

	/***************************************************************/
	/**
	 * WEBVIEW
	 * 
	 */

	private boolean loadErr = false;
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			loadView.anim_creatLoad(true, null);
			loadErr = false;
			LogUtil.showMsg("onPageStarted:" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!loadErr) {
				// The 200 ms delay lets the page settle before the loading animation is stopped.
				handler.sendEmptyMessageDelayed(LOADSUCCESS, 200);
			}
			LogUtil.showMsg("onPageFinished:" + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			loadView.view_creatLoad(false);
			loadErr = true;
			// LOADERROR shows the title bar and the error panel with its refresh button, and hides
			// the WebView.
			handler.sendEmptyMessageDelayed(LOADERROR, 200);
			LogUtil.showMsg("onReceivedError code:" + errorCode + ",url:"
					+ failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogUtil.showMsg("shouldOverride:" + url);
			view.loadUrl(url);
			return true;
		}
	};
	private static final int LOADERROR = 1002;
	private static final int LOADING = 1000;
	private static final int LOADSUCCESS = 1001;
	/**
	 * The Handler is built with the activity, so handleMessage runs on the UI thread; the receiver
	 * and the WebViewClient post here rather than touching views directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADERROR:
				linelayout_webui_title_bar.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				ll_loadingReport.setVisibility(View.VISIBLE);
				break;
			// Undoes the LOADERROR layout before reloading. The title bar is hidden again when
			// show is false, because LOADERROR made it visible.
			case LOADING:
				ll_loadingReport.setVisibility(View.GONE);
				if (!show)
					linelayout_webui_title_bar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				webView.reload();
				break;
			case LOADSUCCESS:
				loadView.anim_creatLoad(false, null);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The WebView calls these methods on its own background thread, not on the UI thread.
	 */
	public class Js2Android {

		@JavascriptInterface
		public void rankInfo(String memberId, String startTime) {
			// Integer.parseInt throws NumberFormatException if the page sends a non-numeric
			// string. A start time of 0 returns before any state changes.
			int memID = Integer.parseInt(memberId);
			int startTM = Integer.parseInt(startTime);
			if(startTM==0)return;
			SleepDataRemarkDao remarkDao = new SleepDataRemarkDao();
			int downedTime = remarkDao.getSleepData(memID);
			SleepApplication.getInstance().setCurrentUserMemberID(memID);
			// If the report starts later than the latest time already stored for that member, the
			// history is downloaded first. For example, startTM 1700 against downedTime 1600 opens
			// DownHistoryActivity, while 1500 opens the report directly.
			if (startTM > downedTime) {
				Intent in = new Intent(SleepApplication.getInstance(),
						DownHistoryActivity.class);
				in.putExtra(DownHistoryActivity.LabelGoWhere, GoAttendFriend);
				in.putExtra("AloneReportDayTime", startTM);
				startActivity(in);
			} else {
				Intent reportIntent = new Intent(WebViewUI.this, AloneReportActivity.class);
				reportIntent.putExtra("FriendReport", (byte) 17);
				reportIntent.putExtra("AloneReportDayTime",
						startTM);
				startActivity(reportIntent);
			}
		}

		@JavascriptInterface
		public void attentionFriend() {
			 // Resets the current member to the signed-in user before opening the friend search.
			 // Request code 1 is the same value as REQUEST_CODE_IMAGE_CAPTURE, so on RESULT_OK its
			 // result enters the image branch, which returns early when no upload is pending.
			 SleepApplication.getInstance()
			 .setCurrentUserMemberID(GlobalInfo.userInfo.userId);
			 Intent in = new Intent(WebViewUI.this,
			 SearchFriendActivity.class);
			 startActivityForResult(in, 1);
		}

		/**
		 * 返回到BLE详情页面
		 */
		@JavascriptInterface
		public void back2sleepHelper() {
			// "problem" goes back to the BLE detail screen and finishes. Each of the other listed
			// tabs only finishes. Any other value, null included, opens MainActivity with the tab
			// and leaves this activity on the stack.
			if ("problem".equals(tab)) {
				Intent B2Ble = new Intent(WebViewUI.this, BleDeviceDetailActivity.class);
				B2Ble.putExtra("WEBVIEW", "webview2ble");
				startActivity(B2Ble);
				overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out); 
				finish();
			} else if ("addNox".equals(tab)) {
				finish();
			} else if ("configureLuna".equals(tab)) {
				finish();
			} else if ("setwifi".equals(tab) ){
				finish();
			} else if ("handSetting".equals(tab)) {
				finish();
			}else if("config2".equals(tab)){
				finish();
			}else if("noxDetail".equals(tab)){
				finish();
			}
			else {
				Intent B2Main = new Intent(WebViewUI.this, MainActivity.class);
				B2Main.putExtra("tab", tab);
				startActivity(B2Main);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out); 
			}

		}
		/**
		 * Delegates to the outer finishActivity on the UI thread, so the page first steps back
		 * through its own history.
		 */
		@JavascriptInterface
		public void finishActivity() {
			// WebView must be touched on the UI thread
			WebViewUI.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					WebViewUI.this.finishActivity();
				}
			});
		}

		/**
		 * The method is void, so the page gets no value back from this call.
		 */
		@JavascriptInterface
		public void getKeyboardHight() {
			getSoftKeyboardHeight();
		}

	}

	/**
	 * get KeyboardHeight
	 * 
	 */
	public int softKeybardHeight;

	protected int getSoftKeyboardHeight() {
		return softKeybardHeight;
	}

	public void setSoftKeyboardHeight(int softKeybardHeight) {
		this.softKeybardHeight = softKeybardHeight;
	}

	/***************************************************************/
	@Override
	public void onClick(View view) {
		// When from is "createAccount" or "addDevice", MainActivity is brought forward with
		// CLEAR_TOP first ("addDevice" also passes tabIndex 2). finishActivity then either steps
		// back in web history or finishes.
		switch (view.getId()) {
		case R.id.iv_left_webview:
			if ("createAccount".equals(from)) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if ("addDevice".equals(from)) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("tabIndex", (byte) 2);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			finishActivity();
			break;
		case R.id.btn_refresh:
			webView.reload();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key is consumed: the WebView steps back in its history when it can, otherwise
		// the activity closes.
		case KeyEvent.KEYCODE_BACK:
			finishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK the page gets a file Uri, or null when the path is empty or the file is
		// missing. Any other result code answers a pending upload with null so the page's input is
		// not left waiting. The early return when nothing is pending skips super.onActivityResult.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_PICK_IMAGE:
			case REQUEST_CODE_IMAGE_CAPTURE:
				try {
					if (null != mUploadMsg) {
						// 获取真实路径
						String sourcePath = ImageUtil.retrievePath(this,
								mSourceIntent, data);
						if (!TextUtils.isEmpty(sourcePath)
								&& new File(sourcePath).exists()) {
							Uri uri = Uri.fromFile(new File(sourcePath));
							mUploadMsg.onReceiveValue(uri);
						} else {
							Log.w(TAG, "sourcePath empty or not exists.");
							mUploadMsg.onReceiveValue(null);
						}
						mUploadMsg = null;
					} else
						return;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		} else if ((requestCode == REQUEST_CODE_PICK_IMAGE
				|| requestCode == REQUEST_CODE_IMAGE_CAPTURE)
				&& null != mUploadMsg) {
			mUploadMsg.onReceiveValue(null);
			mUploadMsg = null;
		}
	}

	/**
	 * Besides closing the screen, this restores the current member to the signed-in user, undoing
	 * the change made by rankInfo.
	 */
	private void finishActivity() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
			SleepApplication.getInstance().setCurrentUserMemberID(
					GlobalInfo.userInfo.userId);
		}
	}

	/**
	 * A covered height above 100 px is taken to mean the keyboard is open. For example, a root
	 * height of 1920 with rect.bottom 1200 covers 720; a target at y 1500 and 100 tall then
	 * scrolls the root by 400 so the target's bottom meets the visible edge.
	 */
	private void controlKeyboardLayout(final View root,
			final View scrollToView) {// 监听软键盘
		root.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Rect rect = new Rect();
						// 获取root在窗体的可视区域
						root.getWindowVisibleDisplayFrame(rect);
						// 获取root在窗体的不可视区域高度(被其他View遮挡的区域高度)
						int rootInvisibleHeight = root.getRootView()
								.getHeight() - rect.bottom;
						// 若不可视区域高度大于100，则键盘显示
						if (rootInvisibleHeight > 100) {
							int[] location = new int[2];
							// 获取scrollToView在窗体的坐标
							scrollToView.getLocationInWindow(location);
							// 计算root滚动高度，使scrollToView在可见区域的底部
							int srollHeight = (location[1]
									+ scrollToView.getHeight() - rect.bottom);
							root.scrollTo(0, srollHeight);
						} else {
							// 键盘隐藏
							root.scrollTo(0, 0);
						}
					}
				});
	}

	/**
	 * Runs in onCreate, before any chooser can open, so the image directory from ImageUtil exists
	 * for the picker or camera.
	 */
	private void fixDirPath() {
		String path = ImageUtil.getDirPath();
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Called by ReWebChomeClient when a file input on the page is activated; the callback is
	 * stored before the dialog opens.
	 */
	@Override
	public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg,
			String acceptType) {
		mUploadMsg = uploadMsg;
		showOptions();
	}

	/**
	 * Dismissing the dialog without a choice answers the page with null, so a later chooser starts
	 * fresh.
	 */
	private class ReOnCancelListener implements DialogInterface.OnCancelListener {
		@Override
		public void onCancel(DialogInterface dialogInterface) {
			if (null != mUploadMsg) {
				mUploadMsg.onReceiveValue(null);
				mUploadMsg = null;
			}
		}

	}

	public void showOptions() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setOnCancelListener(new ReOnCancelListener());
		alertDialog.setTitle(R.string.options);
		alertDialog.setItems(R.array.options,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens the picture picker; any other index opens the camera.
						// mSourceIntent is stored before the launch so it is available in
						// onActivityResult.
						if (which == 0) {
							mSourceIntent = ImageUtil.choosePicture();
							startActivityForResult(mSourceIntent,
									REQUEST_CODE_PICK_IMAGE);
						} else {
							mSourceIntent = ImageUtil.takeBigPicture();
							startActivityForResult(mSourceIntent,
									REQUEST_CODE_IMAGE_CAPTURE);
						}
					}
				});
		alertDialog.show();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver and the service connection set up in onCreate.
		unregisterReceiver(netConnectReceiver);
		unbindService(conn);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
