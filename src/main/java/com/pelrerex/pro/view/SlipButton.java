/*
 * A two-state switch view. It draws one of four bitmaps, picked by the enabled and checked flags,
 * at its top-left corner. It registers itself as its own touch listener: a release on the right
 * half of the bitmap turns it on, and a release on the left half turns it off. The
 * OnCheckChangedListener fires only when the state actually flips. Initial checked and enabled
 * values come from the SlipButton styleable, and the measured size defaults to the off bitmap's
 * size.
 */
package com.pelrerex.pro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zendario.pelrerex.R;

public class SlipButton extends View implements View.OnTouchListener {

    private Bitmap  bg_on, bg_off, bg_on_not_enable, bg_off_not_enable;// 开关的背景图片：开，关，禁用时的开，禁用时的关  
    private float NowX; // 滑块的坐标位置  
    private boolean NowChoose = false;// 当前开关状态的标记  
    private OnCheckChangedListener ChgLsn;  // 定义监听对象实例  
    private Paint paint;   
    /**
     * When false, touches are still consumed but change nothing, and the dimmed bitmaps are drawn
     * instead.
     */
    private boolean enable;
  
    public SlipButton(Context context) {  
        super(context);  
        enable = true;
        init(); // 页面初始化  
    }  

    public SlipButton(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        // The attributes are read by index: 0 is the checked state (default false) and 1 is
        // enabled (default true). The array is recycled straight after.
        TypedArray type = context.obtainStyledAttributes(attrs, R.styleable.SlipButton); // 获得判断的值  
        NowChoose = type.getBoolean(0, false);  
        enable = type.getBoolean(1, true); 
        type.recycle(); 
        init(); // 页面初始化  
    }  
  
    /**
     * Both constructors call this, so the bitmaps exist before measuring, drawing or touch
     * handling, all of which read their sizes.
     */
    private void init() {  
        bg_on = BitmapFactory.decodeResource(getResources(),R.drawable.turn_on); // 读入开背景 ， ID  
        bg_on_not_enable = BitmapFactory.decodeResource(getResources(),R.drawable.turn_on_3); 
        bg_off = BitmapFactory.decodeResource(getResources(),R.drawable.turn_off); // 读入关背景 ， ID  
        bg_off_not_enable = BitmapFactory.decodeResource(getResources(),R.drawable.turn_off_3); 
        setOnTouchListener(this); // 设置监听器  
        paint = new Paint();   
    }  
  
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));  
    }  
  
    /**
     * EXACTLY uses the spec size as given. Otherwise the off bitmap's width is used, capped by
     * AT_MOST. For example, with AT_MOST 40 and a 60-pixel bitmap the result is 40, and with
     * UNSPECIFIED it is 60.
     */
    private int measureWidth(int measureSpec) {  
        int result = 0;  
        int specMode = MeasureSpec.getMode(measureSpec);  
        int specSize = MeasureSpec.getSize(measureSpec);  
        // 测量类型  
        if (specMode == MeasureSpec.EXACTLY) {  
            // fill_parent 或者 对于的值  
            result = specSize;  
        } else {  
            // 默认大小  
            result = bg_off.getWidth();  
            if (specMode == MeasureSpec.AT_MOST) {  
                // wrap_content  
                result = Math.min(result, specSize);  
            }  
        }  
        return result;  
    }  
  
    /**
     * Applies the same rules as measureWidth, using the off bitmap's height.
     */
    private int measureHeight(int measureSpec) {  
        int result = 0;  
        int specMode = MeasureSpec.getMode(measureSpec);  
        int specSize = MeasureSpec.getSize(measureSpec);  
        // 测量类型  
        if (specMode == MeasureSpec.EXACTLY) {  
            // fill_parent 或者 对于的值  
            result = specSize;  
        } else {  
            // 默认大小  
            result = bg_off.getHeight();  
            if (specMode == MeasureSpec.AT_MOST) {  
                // wrap_content  
                result = Math.min(result, specSize);  
            }  
        }  
        return result;  
    }  
  
    @Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);  
        // The bitmaps are drawn unscaled at 0,0, so any extra measured space stays empty.
        if(enable){
	        if (NowChoose) {  
	            canvas.drawBitmap(bg_on, 0, 0, paint); // 画出打开时状态  
	        } else {   
	            canvas.drawBitmap(bg_off, 0, 0, paint); // 画出关闭时的背景  
	        }  
        } else {
        	if (NowChoose) {  
	            canvas.drawBitmap(bg_on_not_enable, 0, 0, paint); // 画出打开时状态  
	        } else {   
	            canvas.drawBitmap(bg_off_not_enable, 0, 0, paint); // 画出关闭时的背景  
	        }
        }
    }  
  
    /**
     * Always returns true, even when disabled, so this view keeps consuming the gesture.
     */
    @Override
	public boolean onTouch(View v, MotionEvent event) {
    	if(enable){
	          switch (event.getAction()) {  
	        // 按下  
		        case MotionEvent.ACTION_DOWN:  
		        	// A press beyond the bitmap's right or bottom edge returns false without
		        	// recording a position.
		        	if(event.getX() > bg_on.getWidth() || event.getY() > bg_on.getHeight()){
		        		return false;
		        	}
		            NowX = event.getX();  
		            break;  
		        // 滑动  
		        case MotionEvent.ACTION_MOVE:  
		            NowX = event.getX();  
		            break;  
		        // 松开  
		        case MotionEvent.ACTION_UP:  
		            boolean LastChoose =NowChoose; 
		            // The threshold is half the on bitmap's width. For an 80-pixel bitmap, a
		            // release at x = 40 turns it on and a release at x = 39 turns it off.
		            if (event.getX() >= (bg_on.getWidth()/2)) { // 滑动到前半部分  
		                NowChoose = true;
		            } else{  
		                NowChoose = false;  
		            }   
		            if (ChgLsn != null && LastChoose != NowChoose){  
		                ChgLsn.onCheckChanged(this, NowChoose);  
		            }
		            break;  
		        // On cancel, the last position recorded by DOWN or MOVE decides the state, not the
		        // cancel event's own coordinates.
		        case MotionEvent.ACTION_CANCEL: 
		        	boolean lastChoose =NowChoose; 
		            if (NowX>= (bg_on.getWidth()/2)) { // 滑动到前半部分  
		                NowChoose = true;
		            } else{  
		                NowChoose = false;  
		            }   
		            if (ChgLsn != null && lastChoose != NowChoose){  
		                ChgLsn.onCheckChanged(this, NowChoose);  
		            }
		            break;  
		        default:  
		            break;  
		        }
	          // Redraws after every event while enabled, even when the state did not change.
	          invalidate();    
    	}
        return true;   
	}
  
	public void SetOnChangedListener(OnCheckChangedListener l) {  
        ChgLsn = l;  
    }
	
	/**
	 * A call with the current value does nothing. Any other value notifies the listener, just as a
	 * touch would.
	 */
	public void setChecked(boolean checked){
		if(NowChoose == checked){
			return;
		}
		NowChoose = checked;
		if (ChgLsn != null){  
            ChgLsn.onCheckChanged(this, NowChoose);  
        }
		invalidate();
	}
	
	public boolean isChecked(){
		return NowChoose;
	}
	
	/**
	 * Also toggles clickability. The checked state is left as it is, and only the bitmap set
	 * changes.
	 */
	public void setEnable(boolean enable){
		this.enable = enable;
		setClickable(enable);
		invalidate();
	}
  
    public interface OnCheckChangedListener {  
        public abstract void onCheckChanged(SlipButton sb, boolean state);  
    }  
  
}
