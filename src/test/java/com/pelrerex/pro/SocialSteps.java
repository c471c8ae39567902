package com.pelrerex.pro;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

/**
 * Start steps for friends: what other users do on their own phones (straight to the web stub, with their
 * own session), a tap on a link of the web page shown, and the push SDK's part.
 */
final class SocialSteps {
	private SocialSteps() {
	}

	static void step(Start start, String[] p) throws Exception {
		String[] a = p.length > 2 ? p[2].split("\\s+") : new String[0];
		switch (p[0]) {
		case "follow": // follow <e-mail> <password> <other e-mail>: asks to follow the other user
			System.out.println("  " + post(p[1], a[0], "/account/friend/request/v2", "username=" + a[1]));
			return;
		case "agree": { // agree <e-mail> <password>: agrees to every follow request waiting
			JSONArray list = new JSONObject(post(p[1], a[0], "/account/friend/request/list", "")).getJSONArray("data");
			for (int i = 0; i < list.length(); i++) {
				System.out.println("  " + post(p[1], a[0], "/account/friend/agree", "friendUserId=" + list.getJSONObject(i).getInt("userId")));
			}
			return;
		}
		case "push": { // push <type> <page>: the push SDK hands the app's receiver a message, then the notification the user opens
			Intent in = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(start.top().getPackageName())
					.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("extra_type", p[1]).put("extra_page", a[0]).toString());
			start.top().getApplicationContext().sendBroadcast(in);
			start.idle(300);
			start.top().getApplicationContext().sendBroadcast(in.setAction(JPushInterface.ACTION_NOTIFICATION_OPENED));
			start.idle(300);
			return;
		}
		case "row": { // row <text>: taps the row of a list that shows this text
			View v = find(start.top().getWindow().getDecorView(), String.join(" ", p).substring(4));
			while (v != null && !(v.getParent() instanceof AdapterView)) {
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
			if (v == null) {
				System.out.println("  no row: " + String.join(" ", p).substring(4));
				return;
			}
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int pos = list.getPositionForView(v);
			list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
			start.idle(300);
			return;
		}
		case "page": // page: prints the text of the web page shown
		case "link": { // link <method>: taps the first link of the page shown that calls the app's JS bridge method
			WebView web = (WebView) start.top().findViewById(start.top().getResources().getIdentifier("webView", "id", start.top().getPackageName()));
			String url = shadowOf(web).getLastLoadedUrl();
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("  page " + url + ": " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
			if (p.length < 2) {
				return;
			}
			Matcher m = Pattern.compile("pelrerex\\." + p[1] + "\\(([^)]*)\\)").matcher(page);
			if (!m.find()) {
				System.out.println("  no link to " + p[1]);
				return;
			}
			String[] args = m.group(1).isEmpty() ? new String[0] : m.group(1).replace("'", "").split(",");
			Object js = shadowOf(web).getJavascriptInterface("pelrerex");
			for (Method method : js.getClass().getMethods()) {
				if (method.getName().equals(p[1]) && method.getParameterCount() == args.length) {
					method.invoke(js, (Object[]) args);
				}
			}
			start.idle(300);
			return;
		}
		}
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** Posts form to the web stub's API path as the user email, logged in with pwd; returns the reply. */
	static String post(String email, String pwd, String path, String form) throws Exception {
		HttpURLConnection login = open("/account/login", null, "username=" + email + "&password=" + pwd);
		StringBuilder cookie = new StringBuilder();
		for (java.util.Map.Entry<String, java.util.List<String>> h : login.getHeaderFields().entrySet()) {
			for (String set : "Set-Cookie".equalsIgnoreCase(h.getKey()) ? h.getValue() : java.util.List.<String>of()) {
				cookie.append(set.split(";")[0]).append(';');
			}
		}
		login.getInputStream().readAllBytes();
		return new String(open(path, cookie.toString(), form).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static HttpURLConnection open(String path, String cookie, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/pro" + path).openConnection();
		c.setDoOutput(true);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return c;
	}
}
