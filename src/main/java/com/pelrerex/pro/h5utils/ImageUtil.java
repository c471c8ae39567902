package com.pelrerex.pro.h5utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/** Intents for picking or taking a picture for a web page's file input, and the file they gave. */
public class ImageUtil {

	public static String getDirPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/medica/h5images";
	}

	public static Intent choosePicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		return Intent.createChooser(intent, null);
	}

	/** A camera intent that writes the full-size photo to a new file in getDirPath(). */
	public static Intent takeBigPicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(getDirPath(), "IMG_" + System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		return intent;
	}

	/**
	 * File path of the picture: the camera's output file for a takeBigPicture intent, else the
	 * path behind the Uri the picker returned in data.
	 */
	public static String retrievePath(Context context, Intent sourceIntent, Intent data) {
		Uri out = sourceIntent == null ? null : (Uri) sourceIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (out != null) {
			return out.getPath();
		}
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
