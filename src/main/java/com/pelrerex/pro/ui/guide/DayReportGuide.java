/*
 * Full-screen, non-cancelable guide dialog that the user swipes left to dismiss. onTouchEvent
 * drags the root view horizontally within [-width, 0]. On release, the view either snaps back or,
 * past a quarter of the screen width, DissmissTask slides it off to the left and dismisses the
 * dialog. canTouch turns off once the slide starts, so later touches no longer move the view.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zendario.pelrerex.R;

public class DayReportGuide extends Dialog {
	private int width;
	private boolean canTouch=true;
	private View parent;
	private int startX;
	private int height;

	private DayReportGuide(Context context, int theme) {
		super(context, theme);
	}

	public DayReportGuide(Context context) {
		this(context, R.style.Dialog_FullScreen);
		width=context.getResources().getDisplayMetrics().widthPixels;
		height=context.getResources().getDisplayMetrics().heightPixels;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_dayreport);
		setCancelable(false);
		
		parent=findViewById(R.id.parent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res=super.onTouchEvent(event);
		if(canTouch){
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					startX=(int) event.getX();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					int x=(int) parent.getX();
					// With width 1080 the threshold is -270: a release at x=-300 starts the
					// slide-out, while one at x=-200 snaps back to 0.
					if(x<-width/4){
						canTouch=false;
						new DissmissTask(x).execute();
					}else{
						parent.layout(0, 0, width, height);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int curX=(int) event.getX();
					// startX is reset to curX after each move, so diff is only the step since the
					// last event, added to the view's current position.
					int diff=curX-startX;
					x=(int) (parent.getX()+diff);
					if(x<-width){
						x=-width;
					}
					if(x>0){
						x=0;
					}
					parent.layout(x, 0, x+width, height);
					startX=curX;
					break;
			}
		}
		return res;
	}
	
	
	class DissmissTask extends AsyncTask<Void, Integer, Void>{
		int duration=300;
		int sleep=10;
		int x;
		float speed;
		DissmissTask(int x){
			this.x=x;
			// Pixels moved per 10 ms tick. With width 1080 and x=-300, (1080+300)/300*10 = 46, so
			// about 17 ticks pass -1080.
			speed=(float)(width-x)/duration*sleep;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// The background loop only publishes positions; layout and dismiss run in
			// onProgressUpdate on the UI thread.
			while(x>=-width){
				x=(int) (x-speed);
				SystemClock.sleep(sleep);
				publishProgress(x);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int x=values[0];
			parent.layout(x, 0, x+width, height);
			if(x<=-width){
				dismiss();
			}
		}
		
	}

}
