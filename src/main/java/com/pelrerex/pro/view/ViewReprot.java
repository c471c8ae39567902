/*
 * Shows two stacked report panels inside a scroll view, with a tappable handle between them that
 * animates the view between the top panel and the lower one. The layout pass sizes both panels to
 * the view height minus the 45 dp handle strip. A tap disables the handle and starts a 500 ms
 * scroll animation. When the animation ends it re-enables the handle, sends the stop message to
 * the handler, swaps the handle image and line visibility, and flips isDown. Only a tap that moves
 * the view down to the lower panel reports to the OnShowListener.
 */
package com.pelrerex.pro.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.utils.DensityUtil;
import com.pelrerex.pro.utils.LogUtil;

/**睡眠报告曲线图界面布局，点击手柄可以滚动显示上下曲线图层*/
public class ViewReprot extends ScrollView {
    private FrameLayout frameTop, frameBottom;
    private ImageView handle;
    private View line;

    /**滚动动画，结束时修改当前手柄图片和状态值*/
    public void startAnim(int start, int end) {
        ValueAnimator valueAnim = ValueAnimator.ofInt(start, end);
        valueAnim.setDuration(500);
        valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                LogUtil.logE("数值：" + value + "  顶高：" + frameTop.getHeight() + "  底高：" + frameBottom.getHeight());
                scrollTo(0, value * 2);
                if (value == end) {
                    handle.setEnabled(true);
                    handler.obtainMessage(0, -100, 0).sendToTarget();
                    if (value <= 0) {
                        handle.setImageResource(R.drawable.report_more);
                        line.setVisibility(View.VISIBLE);

                        isDown = true;
                    } else {
                        handle.setImageResource(R.drawable.report_less);
                        line.setVisibility(View.INVISIBLE);

                        isDown = false;
                        // The listener fires only when the tap flag is set, so a downward scroll
                        // started some other way stays silent. The flag is cleared either way.
                        if (onShowLis != null && handlOnClicked) {
                            onShowLis.onShow(isDown);
                        }
                        handlOnClicked = false;
                    }
                }
            }
        });
        valueAnim.start();
    }

    /**
     * Records that the panel heights have been applied at least once, so later layouts resize only
     * when the height changes.
     */
    private boolean isCreat = false;
    private boolean isCanScroll;//true即为可以触发手势滑动事件
    /**
     * Last height applied to both panels, which hideHandle uses to restore the top panel.
     */
    private int frame1_H = 0;

    /**显示隐形ScrollView追踪手柄*/
    public void hideHandle(int hide) {
        if (hide == View.GONE) {
            line.setVisibility(View.GONE);
            handle.setVisibility(View.GONE);
            setViewParams(frameTop, viewHight);
        } else if (hide == View.VISIBLE) {
            line.setVisibility(View.VISIBLE);
            handle.setVisibility(View.VISIBLE);
            setViewParams(frameTop, frame1_H);
        } else {
            line.setVisibility(View.INVISIBLE);
            handle.setVisibility(View.INVISIBLE);
        }
    }

    /**整个View的高*/
    private int viewHight;

    public ViewReprot(Context context, AttributeSet attrs) {
        super(context, attrs);
        View v = LayoutInflater.from(context).inflate(R.layout.view_report_day, this, true);
        frameTop = v.findViewById(R.id.frame_top);
        handle = v.findViewById(R.id.img);
        frameBottom = v.findViewById(R.id.frame_bottom);
        line = v.findViewById(R.id.line);

        // With scrolling off, onInterceptTouchEvent never takes touches away from the child
        // panels.
        isCreat = false;
        isCanScroll = false;

        handle.setOnClickListener(onClick);
    }

    public void myRequestFocus() {
        frameTop.setFocusable(true);
        frameTop.setFocusableInTouchMode(true);
        frameTop.requestFocus();
    }

    /**
     * Panel height is the view height minus the 45 dp handle. It is applied only when that height
     * exceeds 350 dp. For example, a 1000 px view at density 2 gives 1000 - 90 = 910 px, which is
     * above 700 px, so the handle, top and bottom heights are set. The check against frame1_H
     * keeps setLayoutParams, which triggers another layout, from repeating once the height is
     * stable.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        viewHight = b - t;
        int newFrame1_H = b - t - DensityUtil.dip2px(getContext(), 45);
        if (newFrame1_H > DensityUtil.dip2px(getContext(), 350)) {
            if (!isCreat || newFrame1_H != frame1_H) {
                LogUtil.logE("报告高度：" + frame1_H + "   b:" + b + "  t:" + t);
                setViewParams(handle, DensityUtil.dip2px(getContext(), 45));
                setViewParams(frameTop, newFrame1_H);
                setViewParams(frameBottom, newFrame1_H);
                frame1_H = newFrame1_H;
                isCreat = true;
            }
        }
    }

    /**向frameTop或frameBottom传入fragment*/
    public void replaceFragment(FragmentManager fm, Fragment frag, boolean isTop) {
        if (isTop) {
            fm.beginTransaction().replace(R.id.frame_top, frag).commit();
        } else {
            fm.beginTransaction().replace(R.id.frame_bottom, frag).commit();
            smoothScrollTo(0, 0);
        }
    }

    /**设置布局参数*/
    private void setViewParams(View v, int height) {
        ViewGroup.LayoutParams pm = v.getLayoutParams();
        pm.height = height;
        v.setLayoutParams(pm);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isCanScroll) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    private boolean handlOnClicked = false;//判断是否是点击改变了
    private boolean isDown = true;
    private View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Disabling the handle blocks repeat taps until startAnim re-enables it at the end of
            // the animation. When isDown is true the animation runs from 0 to the handle's top
            // offset. Otherwise it runs from the current scroll back to 0.
            v.setEnabled(false);
            if (isDown) {
                startAnim(0, v.getTop());
                handlOnClicked = true;
            } else {
                startAnim(getScrollY(), 0);
            }
        }
    };

    /**
     * A message with arg1 of -100 clears pending what-0 messages and stops. Any other arg1 scrolls
     * by that many pixels and reposts itself every 10 ms.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == -100) {
                removeMessages(0);
                return;
            }
            scrollBy(0, msg.arg1);
            Message m = handler.obtainMessage(0, msg.arg1, 0);
            handler.sendMessageDelayed(m, 10);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    private OnShowListener onShowLis;

    public interface OnShowListener {
        void onShow(boolean down);
    }

    public void setOnShowListener(OnShowListener onShowLis) {
        this.onShowLis = onShowLis;
    }
}
