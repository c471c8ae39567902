package com.pelrerex.pro.ui;

import static com.pelrerex.pro.Accounts.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelrerex.pro.Cloud;
import com.pelrerex.pro.Social;
import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.h5utils.ImageUtil;
import com.pelrerex.pro.utils.HttpUtil;
import com.zendario.pelrerex.R;

/** The friends ranking page and its JS bridge, and the in-app browser on the stub's pages (file input). */
@RunWith(RobolectricTestRunner.class)
public class WebViewUITest {
	private String me;

	@Before
	public void setUp() throws Exception {
		Stubs.start();
		me = register("secret1");
	}

	private static WebView web(WebViewUI a) {
		return (WebView) a.findViewById(R.id.webView);
	}

	/** The page the web view loaded, as the stub serves it. */
	private static String page(WebViewUI a) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web(a)).getLastLoadedUrl()).openConnection();
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Runs the page's n-th call of the app's JS bridge, as a tap on it does. */
	private static void tapLink(WebViewUI a, String page, String method) throws Exception {
		Matcher m = Pattern.compile("pelrerex\\." + method + "\\(([^)]*)\\)").matcher(page);
		assertTrue(page, m.find());
		Object js = shadowOf(web(a)).getJavascriptInterface("pelrerex");
		String[] args = m.group(1).isEmpty() ? new String[0] : m.group(1).replace("'", "").split(",");
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		js.getClass().getMethod(method, types).invoke(js, (Object[]) args);
	}

	private static WebViewUI open(Intent in) {
		return Robolectric.buildActivity(WebViewUI.class, in).setup().visible().get();
	}

	@Test
	public void theRankingListsFriendsByScoreAndOpensTheirNight() throws Exception {
		String ann = register("secret1");
		Social.friends(me, ann);
		int annId = Social.as(ann).getJSONObject("user").getInt("userId");
		Cloud.upload(ann, "secret1", Cloud.nights(annId, 1));
		Social.login(me);
		WebViewUI a = open(new Intent(RuntimeEnvironment.getApplication(), WebViewUI.class).putExtra("WebViewTitle", "Friends ranking"));
		String url = shadowOf(web(a)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(WebUrlConfig.RANK_FRIEND + "?" + HttpUtil.SESSION_ID.split(";")[0] + "&timezone="));
		String page = page(a);
		assertTrue(page, page.contains(ann.split("@")[0]));

		tapLink(a, page, "rankInfo");
		Intent down = shadowOf(a).getNextStartedActivity();
		assertEquals(DownHistoryActivity.class.getName(), down.getComponent().getClassName());
		assertEquals(WebViewUI.GoAttendFriend, down.getByteExtra(DownHistoryActivity.LabelGoWhere, (byte) 0));
		assertEquals(Cloud.nights(annId, 1).get(0).getSummary().getStartTime(), down.getIntExtra("AloneReportDayTime", 0));
		assertEquals(annId, SleepApplication.getInstance().getCurrentUserMemberID());
	}

	@Test
	public void withoutFriendsThePageOffersTheSearch() throws Exception {
		Social.login(me);
		WebViewUI a = open(new Intent(RuntimeEnvironment.getApplication(), WebViewUI.class));
		assertTrue(shadowOf(web(a)).getLastLoadedUrl().startsWith(WebUrlConfig.AttendFriend));
		tapLink(a, page(a), "attentionFriend");
		assertEquals(SearchFriendActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aPagesFileInputGetsAPictureFromTheGallery() throws Exception {
		WebViewUI a = open(new Intent(RuntimeEnvironment.getApplication(), WebViewUI.class).putExtra("LoadURL", WebUrlConfig.HTML5_Web + "/feedback.html"));
		final Uri[][] got = new Uri[1][];
		shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), v -> got[0] = v, new WebChromeClient.FileChooserParams() {
			public int getMode() {
				return MODE_OPEN;
			}

			public String[] getAcceptTypes() {
				return new String[] { "image/*" };
			}

			public boolean isCaptureEnabled() {
				return false;
			}

			public CharSequence getTitle() {
				return null;
			}

			public String getFilenameHint() {
				return null;
			}

			public Intent createIntent() {
				return null;
			}
		});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		File photo = new File(ImageUtil.getDirPath(), "photo.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(Uri.fromFile(photo), got[0][0]);
	}

	@Test
	public void aPageLoadsAndItsErrorViewRefreshesWhenTheNetworkReturns() throws Exception {
		String url = String.format(WebUrlConfig.HelpCenter, "en", "1");
		WebViewUI a = open(new Intent(RuntimeEnvironment.getApplication(), WebViewUI.class).putExtra("LoadURL", url)
				.putExtra("WebViewTitle", "Help centre").putExtra("TitleShow", false));
		assertEquals(url, shadowOf(web(a)).getLastLoadedUrl());
		assertTrue(page(a).contains("/faqs/index.html"));
		assertEquals(View.GONE, a.findViewById(R.id.linelayout_webui_title_bar).getVisibility());

		shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "unreachable", url);
		Stubs.idle(500, null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_loadingReport).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.linelayout_webui_title_bar).getVisibility());

		int reloads = shadowOf(web(a)).getReloadInvocations();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Stubs.idle(500, null);
		assertTrue(shadowOf(web(a)).getReloadInvocations() > reloads);
		assertEquals(View.GONE, a.findViewById(R.id.ll_loadingReport).getVisibility());
		assertEquals(View.VISIBLE, web(a).getVisibility());
	}
}
