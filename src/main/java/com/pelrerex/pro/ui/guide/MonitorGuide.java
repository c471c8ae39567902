/*
 * Full-screen, non-cancelable guide dialog that closes either from its button or by a swipe to the
 * right. The button also stores false under "monitorGuide" in the "app" preferences; the swipe
 * path does not. Dragging moves the root view within [0, width]. A release past a quarter of the
 * width starts DissmissTask, which slides the view off to the right and dismisses; a shorter drag
 * snaps back.
 */
package com.pelrerex.pro.ui.guide;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zendario.pelrerex.R;

public class MonitorGuide extends Dialog {
	private Button btnIKnow;
	private SharedPreferences mSetting;
	private boolean exceptionTipsShow;
	private int width;
	private boolean canTouch=true;
	private View parent;
	private int startX;
	private int height;

	private MonitorGuide(Context context, int theme) {
		super(context, theme);
	}

	public MonitorGuide(Context context, boolean exceptionTipsShow) {
		this(context, R.style.Dialog_FullScreen);
		mSetting=context.getSharedPreferences("app", Context.MODE_PRIVATE);
		this.exceptionTipsShow=exceptionTipsShow;
		width=context.getResources().getDisplayMetrics().widthPixels;
		height=context.getResources().getDisplayMetrics().heightPixels;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_guide_monitor);
		setCancelable(false);
		
		parent=findViewById(R.id.parent);
		
		btnIKnow=(Button)findViewById(R.id.btn_iknow);
		btnIKnow.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mSetting.edit().putBoolean("monitorGuide", false).commit();
			}
		});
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
					// With width 1080 the threshold is 270: a release at x=400 slides out, while
					// one at x=200 snaps back to 0.
					if(x>width/4){
						canTouch=false;
						// canTouch is cleared first so that further drags cannot disturb the
						// slide.
						new DissmissTask(x).execute();
					}else{
						parent.layout(0, 0, width, height);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int curX=(int) event.getX();
					int diff=curX-startX;
					x=(int) (parent.getX()+diff);
					if(x<0){
						x=0;
					}
					if(x>width){
						x=width;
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
			// With width 1080 and x=400, speed is (1080-400)/300*10 ≈ 22.7. The int cast in the
			// loop moves 22 px per tick, so 31 ticks carry x from 400 to 1082.
			speed=(float)(width-x)/duration*sleep;
		}
		@Override
		protected Void doInBackground(Void... params) {
			while(x<width){
				x=(int) (x+speed);
				SystemClock.sleep(sleep);
				publishProgress(x);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int pos=values[0];
			parent.layout(pos, 0, pos+width, height);
			// The loop stops only after publishing a value of at least width, so this branch is
			// always reached.
			if(pos>=width){
				dismiss();
			}
		}
		
	}

}
