/*
 * Shows a guide in a ViewPager with one page, or two pages when the "isLaunch" extra is true,
 * which is the default. Page 0 is a PhoneLocationFragment that receives isLaunch in its arguments,
 * and page 1 is a WorkTheoryFragment. Each page change redraws the dot indicator and the title
 * through setPointView. Reaching the second page sends a "PhoneLocationFragment" broadcast. The
 * back image leaves through SleepApplication.popActivity with a slide transition. The activity is
 * pushed onto that same stack in onCreate.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.fragment.PhoneLocationFragment;
import com.pelrerex.pro.fragment.WorkTheoryFragment;
import com.pelrerex.pro.utils.LogCustom;

public class AppMonitorGuideActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	private static final String TAG = AppMonitorGuideActivity.class
			.getSimpleName();

	private View parent;
	private ViewPager viewPager;
	private CustomAdapter adapter;

	private LinearLayout pointLayout;
	private TextView tv_phone__title;

	private ImageView ivBack;

	boolean isLaunch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_monitor_guide);
		SleepApplication.getInstance().pushActivity(this);
		findView();
		initListener();
		initUI();
	}

	public void findView() {
		parent = findViewById(R.id.parent);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		tv_phone__title = (TextView) findViewById(R.id.tv_phone__title);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pointLayout = (LinearLayout) findViewById(R.id.layout_point);
	}

	public void initListener() {
		ivBack.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);
	}

	public void initUI() {
		ivBack.setBackgroundResource(R.drawable.iv_close_bg);
		parent.setBackgroundResource(R.drawable.background);

		pointLayout.setVisibility(View.VISIBLE);

		// isLaunch must be read before the adapter is built, because it sets the page count and
		// getItem passes it to the first fragment.
		isLaunch = getIntent().getBooleanExtra("isLaunch", true);

		if (isLaunch) {
			adapter = new CustomAdapter(getSupportFragmentManager(), 2);
		} else {
			adapter = new CustomAdapter(getSupportFragmentManager(), 1);
		}

		viewPager.setAdapter(adapter);
		setPointView(0);
	}

	/**
	 * Dots are drawn only in the two-page mode. The current page gets skills_dot_no and the other
	 * page gets skills_dot_yes. The title is set only for indexes 0 and 1.
	 */
	private void setPointView(int currentIndex) {
		pointLayout.removeAllViews();

		if (isLaunch) {
			int size = 2;
			for (int i = 0; i < size; i++) {
				ImageView imageView = new ImageView(this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				param.leftMargin = getResources().getDimensionPixelSize(
						R.dimen.dp3);
				param.rightMargin = getResources().getDimensionPixelSize(
						R.dimen.dp3);
				imageView.setLayoutParams(param);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				if (currentIndex == i) {
					imageView.setImageResource(R.drawable.skills_dot_no);
				} else {
					imageView.setImageResource(R.drawable.skills_dot_yes);
				}
				pointLayout.addView(imageView);
			}
		}

		switch (currentIndex) {
		case 0:
			tv_phone__title.setText(R.string.tv_phone_location_title);
			break;
		case 1:
			tv_phone__title.setText(R.string.working_principle);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		setPointView(arg0);

		// Index 1, the second page, only exists in the two-page mode.
		if (arg0 == 1) {
			sendBroadcast(new Intent("PhoneLocationFragment"));
		}
	}

	@Override
	public void onClick(View v) {
		if (v == ivBack) {

			SleepApplication.getInstance().popActivity();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);

		}
	}

	/**
	 * size is always 1 or 2 here, so getItem never reaches its null result for positions outside 0
	 * and 1.
	 */
	private class CustomAdapter extends FragmentStatePagerAdapter {

		private int size;

		public CustomAdapter(FragmentManager fragmentManager, int size) {
			super(fragmentManager);
			this.size = size;

		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (position) {
			case 0:
				f = new PhoneLocationFragment();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isLaunch", isLaunch);
				f.setArguments(bundle);
				break;

			case 1:
				f = new WorkTheoryFragment();

				break;


			}
			return f;
		}

		@Override
		public int getCount() {
			return size;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// restartAppWhenLanguageChange may restart the app after a language change. Any work added
		// later in onResume should come after this early return.
		if (BaseActivity.restartAppWhenLanguageChange(this)) {
			return;
		}
	}

	@Override
	public void finish() {
		LogCustom.w(TAG, "---finish--");
		super.finish();
	}

	@Override
	protected void onDestroy() {
		LogCustom.w(TAG, "---onDestroy--");
		super.onDestroy();
	}

}
