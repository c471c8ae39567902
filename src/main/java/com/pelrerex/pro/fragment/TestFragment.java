/*
 * Bare fragment that inflates the fragment_sleep layout with no parent. All of its hooks do
 * nothing, and it reports a null action and index 0.
 */
package com.pelrerex.pro.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendario.pelrerex.R;

/**
 * 测试fragment
 */
public class TestFragment extends BaseFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With a null parent, the layout's root layout parameters are not applied against the
		// container.
		return inflater.inflate(R.layout.fragment_sleep, null);
	}

	@Override
	protected void updateUI(Object bean) {

	}

	@Override
	protected void clickLeftBtn() {

	}

	@Override
	protected void clickRightBtn() {

	}

	@Override
	public String getAction() {
		return null;
	}

	@Override
	public byte FragmentIndex() {
		return 0;
	}

	@Override
	protected void destroyData() {

	}
}
