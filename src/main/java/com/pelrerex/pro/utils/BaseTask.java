/*
 * AsyncTask base that checks the network before running. The final onPreExecute shows a tip (if
 * showErr is set), cancels the task and calls onCancel when there is no connection; otherwise it
 * hands over to the subclass's onPreExe.
 */
package com.pelrerex.pro.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.zendario.pelrerex.R;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public static final int DIALOG_SHOW_TIME=2000; 
	
	protected Context context;
	private boolean showErr=true;

	public BaseTask(Context context) {
		this.context = context;
	}

	public BaseTask(Context context, boolean showErr) {
		this.context = context;
		this.showErr = showErr;
	}

	protected abstract void onPreExe();

	public void onCancel() {
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		
		if(!NetWorkUtil.isNetworkConnected(context)) {
			if(showErr){
				DialogUtil.showTips(context, R.string.not_connect_internet,DIALOG_SHOW_TIME, null);
			}
			// The task is cancelled before onCancel runs, so onCancel already sees the task as
			// cancelled.
			this.cancel(true);
			onCancel();
		} else {
			onPreExe();
		}
	}

}
