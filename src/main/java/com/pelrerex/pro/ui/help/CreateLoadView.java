/*
 * Switches a report panel between a loading state and a refresh state by toggling a frame
 * animation, a status label and several buttons inside a given view. The constructor looks up the
 * views, wires the refresh button and sets default texts. anim_creatLoad drives each change
 * through the fragment's MainActivity, hiding its right button while loading, and calls
 * view_creatLoad. view_creatLoad records whether btn_light was visible so that stopping can show
 * it again. Nothing changes unless ActivityUtil.isActivityAlive accepts that activity.
 */
package com.pelrerex.pro.ui.help;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.ui.MainActivity;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.pro.utils.ActivityUtil;

public class CreateLoadView {

	private Button refresh;
	private View btn_light;
	private Button btn_retry;
	private Button btn_nextAsy;

	private TextView tv_loading;
	private ImageView img_loading;

	private LinearLayout ll_loading;

	private String refreshTxt, loadTxt;
	private AnimationDrawable anim_createReport;

	/**
	 * Set each time loading starts from btn_light's visibility at that moment, then read when
	 * loading stops to decide whether to show btn_light again.
	 */
	private boolean hadLight;

	public CreateLoadView(View v, View.OnClickListener onclick) {
		initViews(v);
		refresh.setOnClickListener(onclick);
		// Arguments go in setText's order: the loading label first, then the refresh label.
		setText(SleepApplication.getInstance().getString(R.string.createReport), SleepApplication.getInstance().getString(R.string.label_refresh));
	}

	private void initViews(View v) {

		this.ll_loading = (LinearLayout) v.findViewById(R.id.ll_loadingReport);
		this.img_loading = (ImageView) v.findViewById(R.id.img_load_anim);
		this.tv_loading = (TextView) v.findViewById(R.id.tv_loading);
		this.refresh = (Button) v.findViewById(R.id.btn_refresh);

		this.btn_retry = (Button) v.findViewById(R.id.btn_Retry);
		this.btn_nextAsy = (Button) v.findViewById(R.id.btn_nextSyn);

		this.btn_light = v.findViewById(R.id.btn_light);
	}

	public void setText(String loadTxt, String refreshTxt) {
		this.loadTxt = loadTxt;
		this.refreshTxt = refreshTxt;
	}

	public void view_creatLoad(boolean isload) {
		if(isload){
			this.refresh.setVisibility(View.GONE);
			this.tv_loading.setText(loadTxt);
			img_loading.setVisibility(View.VISIBLE);
			
			// The retry, next and light buttons are handled only when the layout contains
			// btn_retry.
			if(btn_retry != null){
				btn_retry.setVisibility(View.INVISIBLE);
				btn_nextAsy.setVisibility(View.INVISIBLE);
				if(btn_light.getVisibility() == View.VISIBLE){
					hadLight = true;
				}else hadLight = false;
				btn_light.setVisibility(View.INVISIBLE);
			}
			
		}else{
			this.refresh.setVisibility(View.VISIBLE);
			this.tv_loading.setText(refreshTxt);
			this.img_loading.setVisibility(View.GONE);
			
			if(btn_retry != null){
				btn_retry.setVisibility(View.VISIBLE);
				btn_nextAsy.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * INVISIBLE and GONE both count as not shown; only VISIBLE returns true.
	 */
	public boolean creatLoadIsShow(){
		if(ll_loading.getVisibility() == View.VISIBLE){
			return true;
		}return false;
	}

	public void anim_creatLoad(boolean anim,Fragment frag){
		
		MainActivity main = null;
		
		if(frag != null){
			main = (MainActivity) frag.getActivity();
		}
		
		if(ActivityUtil.isActivityAlive(main)){
			if(anim){
				// Skipping while an animation runs keeps a repeated start call from restarting the
				// frames or overwriting hadLight with the already hidden state.
				if(anim_createReport == null || !anim_createReport.isRunning()){
					main.setRightBtnVisible(false);
					view_creatLoad(true);
					ll_loading.setVisibility(View.VISIBLE);
					img_loading.setImageResource(R.anim.headview_loading);
					// The drawable just set is cast so its frames can be started, and it is kept
					// for later stop and isRunning checks.
					anim_createReport = (AnimationDrawable) img_loading.getDrawable();
					anim_createReport.start();
				}
			}else{
				main.setRightBtnVisible(true);
				// The panel is hidden only if an animation was started earlier, so a stop call
				// before any start leaves ll_loading as it was.
				if(anim_createReport != null){
					anim_createReport.stop();
					ll_loading.setVisibility(View.GONE);
				}
				
				if(hadLight && btn_light != null){
					btn_light.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public boolean isRunning() {
		return anim_createReport != null && anim_createReport.isRunning();
	}
}
