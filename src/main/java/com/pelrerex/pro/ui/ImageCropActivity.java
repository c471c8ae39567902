package com.pelrerex.pro.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendario.pelrerex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picture at the "path" extra to its centre square and saves it on external storage.
 * The result extra "result" is that file's path relative to external storage.
 */
public class ImageCropActivity extends BaseActivity {
	private static final String CROP_FILE_NAME = "/temp_crop.jpg";
	private static final int CROP_SIZE = 300;

	private ImageView ivImage;
	private Button btnOk;
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_crop);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivImage = (ImageView) findViewById(R.id.iv_image);
		btnOk = (Button) findViewById(R.id.btn_ok);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		btnOk.setOnClickListener(this);
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		tvTitle.setText(R.string.crop_photo);
		cropped = cropCenter(getIntent().getStringExtra("path"));
		if (cropped == null) {
			Toast.makeText(this, R.string.load_photo_fail, Toast.LENGTH_SHORT).show();
			exit();
			return;
		}
		ivImage.setImageBitmap(cropped);
	}

	private Bitmap cropCenter(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int side = Math.min(opts.outWidth, opts.outHeight);
		if (side <= 0) {
			return null;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (side / (opts.inSampleSize * 2) >= CROP_SIZE) {
			opts.inSampleSize *= 2;
		}
		Bitmap src = BitmapFactory.decodeFile(path, opts);
		if (src == null) {
			return null;
		}
		side = Math.min(src.getWidth(), src.getHeight());
		Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
		int size = Math.min(side, CROP_SIZE);
		return Bitmap.createScaledBitmap(square, size, size, true);
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		} else if (v == btnOk) {
			File file = new File(Environment.getExternalStorageDirectory() + CROP_FILE_NAME);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
				Intent data = new Intent();
				data.putExtra("result", CROP_FILE_NAME);
				setResult(RESULT_OK, data);
				exit();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.save_photo_fail, Toast.LENGTH_SHORT).show();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
