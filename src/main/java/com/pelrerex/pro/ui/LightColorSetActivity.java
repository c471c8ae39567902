package com.pelrerex.pro.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.dao.LightSetArgsDao;
import com.pelrerex.pro.server.SleepCallBack;

/**
 * Brightness of the Nox night light for the mode in the byte extra "LightColorModel" (white or
 * colour), and for colour mode the colour, picked on a hue bar. Each change is stored in
 * LightSetArgsDao and sent to the Nox at once.
 */
public class LightColorSetActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
	/** Hue bar length: progress p is hue p * 360 / HUE_MAX, so the stored 512 is cyan. */
	private static final int HUE_MAX = 1024;

	private View vColor, layoutColor;
	private SeekBar sbLight, sbColor;
	private LightSetArgsDao dao;
	private byte model, cycleModel, r, g, b, w;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_color_set);
		findView();
		initListener();
		initUI();
	}

	@Override
	protected void findView() {
		ivLeft = (ImageView) findViewById(R.id.iv_left);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		vColor = findViewById(R.id.v_color);
		layoutColor = findViewById(R.id.layout_color);
		sbLight = (SeekBar) findViewById(R.id.sb_light);
		sbColor = (SeekBar) findViewById(R.id.sb_color);
	}

	@Override
	protected void initListener() {
		ivLeft.setOnClickListener(this);
		sbLight.setOnSeekBarChangeListener(this);
		sbColor.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void initUI() {
		ivLeft.setVisibility(View.VISIBLE);
		ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
		model = getIntent().getByteExtra("LightColorModel", LightSetArgsDao.WhiteModel);
		dao = new LightSetArgsDao();
		byte[] data = dao.getDaySummSet(model);
		cycleModel = data[2];
		r = data[3];
		g = data[4];
		b = data[5];
		w = data[6];
		sbLight.setMax(100);
		sbLight.setProgress(data[0]);
		sbColor.setMax(HUE_MAX - 1);
		sbColor.setProgress(dao.getProgress());
		if (model == LightSetArgsDao.ColorModel) {
			tvTitle.setText(R.string.light_color_set);
			layoutColor.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setText(R.string.light_white_set);
			layoutColor.setVisibility(View.GONE);
		}
		showColor();
	}

	private void showColor() {
		if (model == LightSetArgsDao.ColorModel) {
			int color = Color.HSVToColor(new float[] { sbColor.getProgress() * 360f / HUE_MAX, 1f, 1f });
			r = (byte) Color.red(color);
			g = (byte) Color.green(color);
			b = (byte) Color.blue(color);
			vColor.setBackgroundColor(color);
		} else {
			vColor.setBackgroundColor(Color.WHITE);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == sbColor) {
			showColor();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		byte light = (byte) sbLight.getProgress();
		dao.putDaySummSet(light, model, cycleModel, r, g, b, w, sbColor.getProgress());
		if (server != null) {
			server.dayModelSet(light, model, cycleModel, r, g, b, w, new SleepCallBack() {
				@Override
				public void sleepCallBack(final int result, final Object obj) {
					if (result != 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(LightColorSetActivity.this, String.valueOf(obj), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
		}
	}

	@Override
	protected void onSleepClick(View v) {
		if (v == ivLeft) {
			exit();
		}
	}
}
