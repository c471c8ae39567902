package com.pelrerex.pro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelrerex.pro.bean.Detail;
import com.pelrerex.pro.bean.HistoryDwon_Data_bean;
import com.pelrerex.pro.bean.Summary;
import com.pelrerex.pro.server.ClientAnalyzeData;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.TimeUtill;
import com.pelrerex.pro.view.draglist.DragSortListView;

/**
 * Nights for the reports, stored for tests as the app stores a synced or downloaded night (ClientAnalyzeData), and
 * the report start steps: {@code nights <e-mail> <password> <count>} that user's RestOn mat and Nox send that many
 * nights up to last night to the web stub (the app downloads them at login); {@code drag <from> <to>} a row of the
 * chart editor by its handle, {@code swipe <left|right> [row]} across the open coach mark or a row of the chart
 * editor, {@code touch <id-name or text>} a finger on the view with that id or text that is on the screen or the
 * open dialog (the report pager keeps its neighbour pages too).
 */
public final class ReportSteps {
	private ReportSteps() {
	}

	static void step(Start start, String[] p) throws Exception {
		Activity top = start.top();
		String[] a = p.length > 2 ? (p[1] + " " + p[2]).split("\\s+") : Arrays.copyOfRange(p, 1, p.length);
		switch (p[0]) {
		case "drag":
			DragSortListView list = (DragSortListView) top.findViewById(com.zendario.pelrerex.R.id.dragSortListview);
			View handle = list.getChildAt(Integer.parseInt(a[0])).findViewById(com.zendario.pelrerex.R.id.drag_handle);
			View to = list.getChildAt(Integer.parseInt(a[1]));
			gesture(top, null, handle, 0, to.getHeight() * (Integer.parseInt(a[1]) - Integer.parseInt(a[0])));
			return;
		case "touch": {
			Dialog open = start.dialog();
			View shown = shown((open != null ? open.getWindow() : top.getWindow()).getDecorView(),
					top.getResources().getIdentifier(a[0], "id", top.getPackageName()), String.join(" ", a));
			if (shown != null) {
				gesture(open != null ? null : top, open, shown, 0, 0);
			}
			return;
		}
		case "swipe":
			int dx = a[0].equals("left") ? -1 : 1;
			Dialog d = start.dialog();
			if (a.length > 1) {
				View row = ((DragSortListView) top.findViewById(com.zendario.pelrerex.R.id.dragSortListview)).getChildAt(Integer.parseInt(a[1]));
				gesture(top, null, row, dx * row.getWidth() / 2, 0);
			} else if (d != null) {
				swipe(d, dx);
			}
			return;
		default:
			int member = Cloud.user(a[0], a[1]);
			List<HistoryDwon_Data_bean> nights = new ArrayList<HistoryDwon_Data_bean>();
			for (int d2 = Integer.parseInt(a[2]); d2 >= 1; d2--) {
				HistoryDwon_Data_bean rec = new HistoryDwon_Data_bean();
				rec.setSummary(summary(member, at(d2, 22, 30 + d2 * 7 % 50), 400 + d2 * 37 % 110, 1));
				rec.getSummary().setTimezone(TimeUtill.GetTimeZone() * 3600);
				rec.setDetail(detail(rec.getSummary(), d2));
				nights.add(rec);
			}
			System.out.println("  " + Cloud.upload(a[0], a[1], nights));
		}
	}

	/** The view with that id or text that is on the screen (of a pager's pages, the one shown). */
	private static View shown(View v, int id, String text) {
		if ((v.getId() == id || v instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) v).getText())))
				&& v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect())) {
			return v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			View f = shown(((android.view.ViewGroup) v).getChildAt(i), id, text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** A finger across half the dialog, to the left (-1) or right (1). */
	public static void swipe(Dialog d, int dx) {
		View v = d.getWindow().getDecorView();
		gesture(null, d, v, dx * v.getWidth() / 2, 0);
	}

	/** A finger from the middle of v moved by dx, dy (a tap when both are 0). */
	public static void finger(Activity activity, View v, int dx, int dy) {
		gesture(activity, null, v, dx, dy);
	}

	/** A finger from the middle of v moved by dx, dy in ten steps, to the activity or the dialog. */
	private static void gesture(Activity activity, Dialog dialog, View v, int dx, int dy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float f = Math.min(i, 10) / 10f;
			MotionEvent ev = MotionEvent.obtain(down, down + i * 20, action, x + dx * f, y + dy * f, 0);
			if (dialog != null) {
				dialog.dispatchTouchEvent(ev);
			} else {
				activity.dispatchTouchEvent(ev);
			}
			ev.recycle();
		}
	}

	/** A fresh account logged in on a phone with no device, the app's language recorded as at its start. */
	public static void login(String name) throws Exception {
		PhoneUser.login(name);
		com.pelrerex.pro.ui.BaseActivity.restartAppWhenLanguageChange(SleepApplication.getInstance());
		// a new process: no coach mark made yet; the monitor's own coach mark (it shows on the live page at night) seen
		com.pelrerex.pro.fragment.RealSleepAndDayReportFragment.dayReportGuide = null;
		com.pelrerex.pro.fragment.RealSleepAndDayReportFragment.monitorGuide = null;
		SleepApplication.getInstance().getSharedPreferences("app", 0).edit().putBoolean("monitorGuide", false).commit();
	}

	/** The report coach marks marked as seen. */
	public static void guidesSeen() {
		SleepApplication.getInstance().getSharedPreferences("app", 0).edit().putBoolean("dayReportGuide", false)
				.putBoolean("seeScoreGuide", false).putBoolean("chartGuide", false).putBoolean("editorGuide", false).commit();
	}

	/** The reports as the app opens them on tab 0, once loaded. */
	public static MainActivity reports() throws Exception {
		Intent in = new Intent(SleepApplication.getInstance(), MainActivity.class);
		in.putExtra("tabIndex", (byte) 0);
		MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class, in).setup().visible().get();
		Stubs.idle(2000, null);
		return a;
	}

	/** Start (s) of hour:minute local time, daysAgo days back. */
	public static int at(int daysAgo, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		return (int) (c.getTimeInMillis() / 1000);
	}

	private static Summary summary(int member, int start, int minutes, int source) {
		Summary summ = new Summary();
		summ.setMemberId(member);
		summ.setStartTime(start);
		summ.setTimezone(TimeUtill.GetTimeZone());
		summ.setTimeStep((short) 60);
		summ.setRecordCount(minutes);
		summ.setSource(source);
		summ.setDeviceId("DEV" + summ.getMemberId());
		return summ;
	}

	/** A RestOn and Nox night of the current member from start, one record a minute; seed varies the night. */
	public static Summary store(int start, int minutes, int seed) {
		Summary summ = summary(SleepApplication.getInstance().getCurrentUserMemberID(), start, minutes, 1);
		new ClientAnalyzeData().analyzeDataAndSave2Server(start, summ.getTimezone(),
				SleepApplication.getInstance().getCurrentUserSex(), (byte) 60, detail(summ, seed), summ);
		return summ;
	}

	/** The per-minute records of the night summ, as the RestOn mat and the Nox measure them. */
	private static Detail detail(Summary summ, int seed) {
		int minutes = summ.getRecordCount();
		int[] heart = new int[minutes], breath = new int[minutes], status = new int[minutes], motion = new int[minutes];
		int[] temp = new int[minutes], humi = new int[minutes], noise = new int[minutes], light = new int[minutes];
		int away = seed % 3 == 0 ? minutes / 2 : -100;
		for (int i = 0; i < minutes; i++) {
			double cycle = Math.sin(2 * Math.PI * i / (85 + seed % 20));
			boolean out = i >= away && i < away + 12;
			boolean restless = i < 15 + seed % 20 || i > minutes - 20 || (i + seed * 7) % 97 < 3;
			heart[i] = out ? 0 : (int) Math.round(60 + 5 * cycle + (restless ? 8 : 0));
			breath[i] = out ? 0 : (int) Math.round(15 + 2 * cycle + (restless ? 2 : 0));
			status[i] = out ? 5 : restless && i % 4 == 0 ? 6 : 0;
			motion[i] = out ? 0 : restless ? 3 + (i + seed) % 5 : (int) Math.max(0, Math.round(1 + cycle));
			temp[i] = 2250 - i * 300 / minutes + seed * 10;
			humi[i] = 45 + (int) Math.round(5 * cycle);
			noise[i] = 30 + (i + seed) % 9;
			light[i] = i < 10 || i > minutes - 10 ? 80 : 2;
		}
		Detail detail = new Detail();
		detail.setMemberId(summ.getMemberId());
		detail.setStartTime(summ.getStartTime());
		detail.setHeartRate(heart);
		detail.setBreathRate(breath);
		detail.setStatus(status);
		detail.setStatusValue(motion);
		detail.seteTemp(temp);
		detail.seteHumidity(humi);
		detail.seteNoise(noise);
		detail.seteLight(light);
		detail.seteCo2(new int[0]);
		detail.setmTemp(new int[0]);
		detail.setmHumidity(new int[0]);
		return detail;
	}

	/** A Milky buckle night whose readings are lost (255) two minutes in three. */
	public static Summary storeMilky(int start, int minutes) {
		int[] heart = new int[minutes], breath = new int[minutes], flags = new int[minutes];
		for (int i = 0; i < minutes; i++) {
			boolean lost = i % 3 != 0;
			heart[i] = lost ? 255 : 58 + i % 7;
			breath[i] = lost ? 255 : 14 + i % 3;
		}
		Summary summ = summary(SleepApplication.getInstance().getCurrentUserMemberID(), start, minutes, 10);
		new ClientAnalyzeData().milkyAnalysDataAndUpdate2Server(summ, breath, heart, flags);
		return summ;
	}
}
