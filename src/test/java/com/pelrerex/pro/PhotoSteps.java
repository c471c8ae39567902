package com.pelrerex.pro;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The phone's camera and photo library, answering the app's ACTION_IMAGE_CAPTURE or ACTION_PICK through Robolectric:
 * script steps {@code camera} and {@code gallery}, also used by tests.
 */
public final class PhotoSteps {
	private PhotoSteps() {
	}

	/** Answers the activity's pending camera or gallery request with a new picture; false if none is pending. */
	public static boolean answer(Activity a, String step) throws Exception {
		ShadowActivity.IntentForResult r = shadowOf(a).peekNextStartedActivityForResult();
		boolean camera = step.equals("camera");
		if (r == null || !(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK).equals(r.intent.getAction())) {
			return false;
		}
		shadowOf(a).getNextStartedActivityForResult();
		Intent data = new Intent();
		if (camera) {
			picture(new File(((Uri) r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		} else {
			ContentValues row = new ContentValues();
			row.put(MediaStore.Images.Media.DISPLAY_NAME, "photo" + System.nanoTime() + ".jpg");
			row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
			try (Cursor c = a.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
				c.moveToFirst();
				picture(new File(c.getString(0)));
			}
			data.setData(uri);
		}
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
		return true;
	}

	/** A 640x480 JPEG: a sky, a sun and the time it was taken. */
	private static void picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(90, 150, 220));
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.YELLOW);
		c.drawCircle(320, 240, 120, p);
		p.setColor(Color.BLACK);
		p.setTextSize(32);
		c.drawText(String.valueOf(System.currentTimeMillis()), 20, 460, p);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
