/*
 * Shows a confirm/cancel dialog that cannot be dismissed by back press or outside touch. Callers
 * store the title, message, button labels and listeners through the setters before the dialog is
 * first created, because onCreate reads them there.
 */
package com.pelrerex.pro.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zendario.pelrerex.R;

/**
 * 确认／取消公共弹框
 */
public class YesNoDialog extends Dialog {
    private TextView tvTitle;//标题
    private TextView tvMsg;//内容
    private Button btnYes;//确认弹框字样，如：确定
    private Button btnNo;//取消弹框字样，如：取消

    private View.OnClickListener onYesBtnClickListener;//确认弹框按钮监听
    private View.OnClickListener onNoBtnClickListener;//取消按钮监听

    private String msg;
    private int titleRes, msgRes, yesRes, noRes;

    public YesNoDialog(Context context) {
        super(context, R.style.myDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_yesno);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Dims the screen behind the dialog to 40 percent.
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.dimAmount = 0.4f;
        this.getWindow().setAttributes(lp);

        tvTitle = findViewById(R.id.tv_title);
        tvMsg = findViewById(R.id.tv_msg);
        // A title id of 0 hides the title entirely.
        if (titleRes == 0) {
            tvTitle.setVisibility(View.GONE);
        } else {
            tvTitle.setText(titleRes);
        }

        String message;
        // A non-zero message resource overrides any string given to the other setInfo.
        if (msgRes == 0) {
            message = msg;
        } else {
            message = getContext().getString(msgRes);
        }
        tvMsg.setText(message);

        btnYes = findViewById(R.id.btn_ok);
        btnNo = findViewById(R.id.btn_cancel);
        // The cancel button dismisses before calling the optional listener. The confirm button
        // gets the caller's listener directly, so the dialog closes on confirm only if that
        // listener dismisses it.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (onNoBtnClickListener != null) {
                    onNoBtnClickListener.onClick(v);
                }
            }
        });
        // Labels are set from resource ids, so setBtnLabel must supply valid ids before the dialog
        // is shown.
        btnYes.setText(yesRes);
        btnNo.setText(noRes);
        btnYes.setOnClickListener(onYesBtnClickListener);
    }

    public void setInfo(int titleRes, int msgRes) {
        this.titleRes = titleRes;
        this.msgRes = msgRes;
    }

    /**
     * Leaves msgRes untouched, so a message id stored earlier still wins over this string.
     */
    public void setInfo(int titleRes, String msg) {
        this.titleRes = titleRes;
        this.msg = msg;
    }

    public void setBtnLabel(int yesRes, int noRes) {
        this.yesRes = yesRes;
        this.noRes = noRes;
    }

    public void setOnYesBtnClickListener(View.OnClickListener onYesBtnLis) {
        this.onYesBtnClickListener = onYesBtnLis;
    }

    public void setOnNoBtnClickListener(View.OnClickListener onNoBtnLis) {
        this.onNoBtnClickListener = onNoBtnLis;
    }

}
