package com.pelrerex.pro.h5utils;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** Hands a page's file input to the activity, which picks or takes a picture and answers uploadMsg. */
public class ReWebChomeClient extends WebChromeClient {

	public interface OpenFileChooserCallBack {
		void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType);
	}

	private OpenFileChooserCallBack callBack;

	public ReWebChomeClient(OpenFileChooserCallBack callBack) {
		this.callBack = callBack;
	}

	/** Called by WebViews before Android 5.0. */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		callBack.openFileChooserCallBack(uploadMsg, acceptType);
	}

	@Override
	public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		String[] types = fileChooserParams.getAcceptTypes();
		String acceptType = types != null && types.length > 0 ? types[0] : "";
		callBack.openFileChooserCallBack(new ValueCallback<Uri>() {
			@Override
			public void onReceiveValue(Uri value) {
				filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
			}
		}, acceptType);
		return true;
	}
}
