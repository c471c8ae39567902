package com.pelrerex.pro;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The app's start: runs the app under Robolectric as a phone would. Starts the stubs, launches the manifest's
 * launcher activity and follows a script of user actions (one a line): {@code tap <id-name or text>},
 * {@code type <id-name> <text>}, {@code back}, {@code wait <seconds>} (the minute ticks of the clock come as they
 * pass), {@code lang <qualifier>} (the phone's language). After each step it prints the activity on top, any dialog,
 * their visible texts, and saves a PNG screenshot in target/screenshots.
 * Run: {@code mvn -B test -Dtest=Start -Dstart=1 -Dscript=path/to/script}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private int shot;
	/** The minute of the phone's clock last told to the app. */
	private long minute = System.currentTimeMillis() / 60000;

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Assume.assumeTrue(System.getProperty("start") != null);
		Stubs.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch);
		report("start");
		String script = System.getProperty("script");
		List<String> lines = script == null || script.isEmpty() ? List.of("wait 3")
				: Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8);
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			step(line);
			follow();
			report(line);
		}
	}

	private void step(String line) throws Exception {
		String[] p = line.split("\\s+", 3);
		switch (p[0]) {
		case "tap": {
			View v = find(line.substring(4).trim());
			if (v == null) {
				System.out.println("  no view: " + line.substring(4).trim());
			} else if (!v.performClick()) {
				while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
					v = (View) v.getParent(); // the list row holding the text
				}
				if (v.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int pos = list.getPositionForView(v);
					list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				}
			}
			idle(300);
			break;
		}
		case "type": {
			View v = find(p[1]);
			if (v instanceof EditText) {
				((EditText) v).setText(p.length > 2 ? p[2] : "");
			} else {
				System.out.println("  no text field: " + p[1]);
			}
			idle(100);
			break;
		}
		case "back": {
			Dialog d = dialog();
			if (d != null) {
				d.onBackPressed();
			} else {
				// the back key, as the phone delivers it: screens that override onKeyDown see it
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			}
			idle(300);
			break;
		}
		case "wait":
			idle((long) (Double.parseDouble(p[1]) * 1000));
			break;
		case "lang": // lang <qualifier>: the phone's language changes (e.g. zh-rCN); the screen on top is made anew in it
			RuntimeEnvironment.setQualifiers("+" + p[1]);
			stack.get(stack.size() - 1).configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
			idle(1000);
			break;
		default:
			Stubs.step(this, p);
		}
	}

	/** Lets background threads and the main looper run for the given time. */
	void idle(long ms) throws InterruptedException {
		ShadowLooper.idleMainLooper(); // what the step posted runs before any screen it started opens, as on a phone
		Stubs.idle(ms, () -> {
			tick();
			follow();
			return false;
		});
		tick();
		follow();
	}

	/** The system's ACTION_TIME_TICK, once for each minute that the phone's clock has passed. */
	private void tick() {
		for (long now = System.currentTimeMillis() / 60000; minute < now; minute++) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		}
	}

	/** Makes each activity that the app starts the screen, and drops finished ones. */
	private void follow() {
		Stubs.services();
		for (int guard = 0; guard < 20; guard++) {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				open(next);
				continue;
			}
			if (!stack.isEmpty() && top().isFinishing()) {
				// as on a phone, the finishing screen pauses before the one below gets its result
				Activity done = stack.remove(stack.size() - 1).pause().get();
				if (!stack.isEmpty()) {
					Activity back = top();
					// a screen started for a result reports back even when it sets none (RESULT_CANCELED)
					org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(back).peekNextStartedActivityForResult();
					if (asked != null && done.getComponentName().equals(asked.intent.getComponent())
							|| shadowOf(done).getResultIntent() != null || shadowOf(done).getResultCode() != Activity.RESULT_CANCELED) {
						shadowOf(back).receiveResult(shadowOf(back).peekNextStartedActivityForResult() != null
								? shadowOf(back).getNextStartedActivityForResult().intent : new Intent(),
								shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
					}
					stack.get(stack.size() - 1).resume();
				}
				continue;
			}
			Stubs.task(stack.isEmpty() ? null : stack.get(0).get(), stack.isEmpty() ? null : top());
			return;
		}
	}

	private void open(Intent intent) {
		if (intent.getComponent() == null) {
			System.out.println("  (outside the app) " + intent);
			return;
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).pause();
			}
			boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
			int at = stack.size() - 1;
			while (clear && at >= 0 && (stack.get(at).get().getClass() != cls || stack.get(at).get().isFinishing())) {
				at--;
			}
			if (clear && at >= 0) {
				// CLEAR_TOP: the screens above it finish, and so does it unless single-top (then it gets the intent)
				int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
				boolean keep = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode == ActivityInfo.LAUNCH_SINGLE_TOP
						|| mode == ActivityInfo.LAUNCH_SINGLE_TASK;
				while (stack.size() > at + (keep ? 1 : 0)) {
					ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
					done.get().finish();
					done.stop().destroy();
				}
				if (keep) {
					stack.get(at).newIntent(intent).resume();
					ShadowLooper.idleMainLooper();
					return;
				}
			}
			stack.add(Robolectric.buildActivity(cls, intent).setup().visible());
			ShadowLooper.idleMainLooper();
		} catch (ClassNotFoundException | ClassCastException | PackageManager.NameNotFoundException e) {
			System.out.println("  cannot open " + intent.getComponent().getClassName() + ": " + e);
		}
	}

	Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The dialog showing on top of the top screen, or null (dialogs of screens underneath or finished don't count). */
	Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context c = shown.get(i).getContext();
			while (c instanceof ContextWrapper && !(c instanceof Activity)) {
				c = ((ContextWrapper) c).getBaseContext();
			}
			if (shown.get(i).isShowing() && c == top()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private View find(String what) {
		Dialog d = dialog();
		View root = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
		int id = top().getResources().getIdentifier(what, "id", top().getPackageName());
		View v = id != 0 ? shown(root, what, id) : null;
		return v != null ? v : shown(root, what, 0);
	}

	/** The first view that shows (it and all around it visible, as a finger finds it) with the id, or the text when id is 0. */
	private View shown(View v, String text, int id) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (id != 0 ? v.getId() == id : v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = shown(((ViewGroup) v).getChildAt(i), text, id);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0 && v instanceof EditText && ((EditText) v).getHint() != null) {
				t = "[" + ((EditText) v).getHint() + "]";
			}
			if (t.length() > 0) {
				out.append(" | ").append(t.toString().replace('\n', ' '));
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	private void report(String step) throws Exception {
		if (stack.isEmpty()) {
			System.out.println("SCREEN: (none)");
			return;
		}
		Activity a = top();
		StringBuilder t = new StringBuilder();
		texts(a.getWindow().getDecorView(), t);
		System.out.println("SCREEN: " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
		System.out.println("TEXT:" + t);
		Dialog d = dialog();
		if (d != null) {
			StringBuilder dt = new StringBuilder();
			texts(d.getWindow().getDecorView(), dt);
			System.out.println("DIALOG: " + d.getClass().getName());
			System.out.println("DIALOG TEXT:" + dt);
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			System.out.println("TOAST: " + toast);
		}
		File dir = new File(System.getProperty("shots", "target/screenshots"));
		dir.mkdirs();
		File png = new File(dir, String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "_")));
		View root = a.getWindow().getDecorView();
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			root.draw(c);
			if (d != null) {
				View dv = d.getWindow().getDecorView();
				c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
				dv.draw(c);
			}
			try (FileOutputStream out = new FileOutputStream(png)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("SHOT: " + png.getPath());
		}
	}
}
