package com.pelrerex.pro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import com.pelrerex.pro.Stubs;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.SleepUtil;
import com.zendario.pelrerex.R;

/** The terms page, with a retry when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class UserLicenseAgreementActivityTest {

	@Test
	public void showsTheTermsPageAndReloadsWhenTheNetworkReturns() throws Exception {
		Stubs.start();
		UserLicenseAgreementActivity a = Robolectric.buildActivity(UserLicenseAgreementActivity.class).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(WebUrlConfig.HTML5_Web + "/terms/index.html?lang=" + SleepUtil.getDefaultLanguage() + "&plat=android", url);
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());

		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
		Stubs.idle(500, null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_loadingReport).getVisibility());
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // the phone is online again
		Stubs.idle(500, null);
		assertEquals(View.GONE, a.findViewById(R.id.ll_loadingReport).getVisibility());
		assertTrue(shadowOf(web).getReloadInvocations() > 0);
	}
}
