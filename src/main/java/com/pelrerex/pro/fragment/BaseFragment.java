package com.pelrerex.pro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.pelrerex.pro.ui.MainActivity;

/**
 * Report page. It listens on getAction() for the header broadcasts (extras FragmentIndexLabel,
 * DataStateLabel -1/1 for the arrows) and shows worker results sent to handler as message 1.
 */
public abstract class BaseFragment extends Fragment {

	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				updateUI(msg.obj);
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			disposeReceive(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getAction() != null) {
			getActivity().registerReceiver(receiver, new IntentFilter(getAction()));
		}
	}

	@Override
	public void onDestroy() {
		if (getAction() != null) {
			getActivity().unregisterReceiver(receiver);
		}
		destroyData();
		super.onDestroy();
	}

	/**
	 * Only broadcasts carrying this page's FragmentIndex count. An arrow step runs
	 * clickLeftBtn/clickRightBtn and returns false; any other one returns true for the subclass.
	 */
	public boolean disposeReceive(Intent in) {
		if (in.getByteExtra("FragmentIndexLabel", (byte) 0) != FragmentIndex()) {
			return false;
		}
		byte state = in.getByteExtra("DataStateLabel", (byte) 0);
		if (state == -1) {
			clickLeftBtn();
			return false;
		} else if (state == 1) {
			clickRightBtn();
			return false;
		}
		return true;
	}

	/** Start time (s) of the report the host shows now, 0 outside MainActivity. */
	protected int getShowUITime() {
		if (getActivity() instanceof MainActivity) {
			return ((MainActivity) getActivity()).getCurrentShowUITime();
		}
		return 0;
	}

	protected void updateDateShowUI(String date) {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).changeMainHeadText(date);
		}
	}

	protected abstract void updateUI(Object obj);

	protected abstract void clickLeftBtn();

	protected abstract void clickRightBtn();

	public abstract String getAction();

	public abstract byte FragmentIndex();

	protected abstract void destroyData();
}
