package com.pelrerex.pro.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendario.pelrerex.R;

/**
 * Second page of the monitoring guide: how the phone monitors sleep.
 */
public class WorkTheoryFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_work_theory, container, false);
	}
}
