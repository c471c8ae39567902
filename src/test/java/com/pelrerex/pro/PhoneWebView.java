package com.pelrerex.pro;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The phone's WebView engine for the app's pages: each load and reload starts and finishes on the main looper, and
 * fails with a host-lookup error in between when the phone has no network, as the engine tells its WebViewClient
 * (Robolectric's WebView only records the loads). Named in src/test/resources/robolectric.properties.
 */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {
	@RealObject
	private WebView web;

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		super.loadUrl(url, headers);
		load(url);
	}

	@Implementation
	protected void reload() {
		super.reload();
		load(getLastLoadedUrl());
	}

	private void load(String url) {
		new Handler(Looper.getMainLooper()).post(() -> {
			WebViewClient client = getWebViewClient();
			if (client == null || wasDestroyCalled()) {
				return;
			}
			NetworkInfo net = ((ConnectivityManager) web.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			client.onPageStarted(web, url, null);
			if (net == null || !net.isConnected()) {
				client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", url);
			}
			client.onPageFinished(web, url);
		});
	}
}
