// Stand-in for the Umeng social SDK's share image (not served by any registry): an image file.
package com.umeng.socialize.media;

import android.content.Context;

import java.io.File;

public class UMImage {
	private final File file;

	public UMImage(Context context, File file) {
		this.file = file;
	}
}
