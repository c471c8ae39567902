/*
 * Wraps a connection dialog whose look follows status values from DeviceServer. Status reports
 * arrive through connCb and are posted to a handler on the thread that built this helper. The
 * handler switches the dialog between a busy view, with both buttons disabled, and a ready view,
 * with them enabled. Both buttons share the listener given to the constructor.
 */
package com.pelrerex.pro.ui.help;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.server.DeviceServer;
import com.pelrerex.pro.server.SleepCallBack;
import com.pelrerex.pro.utils.ActivityUtil;

/**
 * Shows connection progress. Status values go through the handler. ConnState_Success proceeds
 * through the retry listener (connected again, it runs the normal get-up), Connecting shows
 * progress and any other value enables retry.
 */
public class ConnDialogHelper {
    private Dialog dialog;
    private TextView content, connTxt;
    private View progressBar;
    private Button retry, createReport;

    private View.OnClickListener onClickListener;
    /**
     * Starts false and is set true only on success in ConnResult; nothing here resets it except
     * setCanGetUp.
     */
    private boolean canGetup = false;

    public boolean isCanGetUp() {
        return canGetup;
    }

    public void setCanGetUp(boolean canGetUp) {
        this.canGetup = canGetUp;
    }

    public boolean dialogIsShowing() {
        // Also false when the constructor skipped building the dialog because the activity was not
        // alive.
        return dialog != null && dialog.isShowing();

    }

    public ConnDialogHelper(Context context, final View.OnClickListener listener, byte state) {
        // context must be an Activity, or the cast throws. If the activity is not alive, no dialog
        // is created, and the handler and cancalDialog then do nothing.
        if (ActivityUtil.isActivityAlive((Activity) context)) {
            onClickListener = listener;
            dialog = new Dialog(context, R.style.myDialog);
            View connView = LayoutInflater.from(context).inflate(
                    R.layout.dialg_conn_nox, null);

            content = (TextView) connView.findViewById(R.id.tv_content_begin);
            connTxt = (TextView) connView.findViewById(R.id.tv_conning);
            progressBar = connView.findViewById(R.id.progress_conn);
            retry = (Button) connView.findViewById(R.id.btn_retry);
            retry.setOnClickListener(listener);
            createReport = (Button) connView.findViewById(R.id.btn_createReport);
            createReport.setOnClickListener(listener);

            // an already established connection is shown as ready instead of closing the dialog at once
            state = state == DeviceServer.ConnState_Success ? DeviceServer.ConnState_Err : state;
            // Runs before show. Because the state passed here is never ConnState_Success, the
            // listener is not invoked from the constructor.
            ConnResult(state);
            dialog.setContentView(connView);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    public SleepCallBack connCb = new SleepCallBack() {

        @Override
        public void sleepCallBack(int status, Object obj) {
            // Only the status travels, in arg1, and obj is dropped; the view changes when the
            // handler runs on its own thread.
            handler.obtainMessage(0, status, 0).sendToTarget();
        }
    };

    /**
     * Created along with the helper, so messages are handled on the looper of the thread that
     * built it. A message that arrives after the dialog has closed is ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (dialog != null && dialog.isShowing()) {
                int result = msg.arg1;
                if (result == DeviceServer.Connecting) {//连接中
                    ConnIng();
                } else if (result == DeviceServer.ConnState_Success) {//建立链接完成
                    ConnResult(DeviceServer.ConnState_Success);
                } else {//重试  断开
                    // Any status other than Connecting or ConnState_Success, such as a disconnect
                    // or error, re-enables both buttons.
                    ConnReady();
                }
            }
        }
    };



    /**
     * Ready view: the start text is shown, the progress views are hidden and both buttons are
     * enabled.
     */
    public void ConnReady() {
        content.setVisibility(View.VISIBLE);
        connTxt.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        retry.setEnabled(true);
        createReport.setEnabled(true);
    }
    /**
     * Busy view, the inverse of ConnReady, so neither button can be pressed while a connection is
     * under way.
     */
    public void ConnIng() {
        content.setVisibility(View.GONE);
        connTxt.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        retry.setEnabled(false);
        createReport.setEnabled(false);
    }

    public void cancalDialog() {
        // Does nothing when the constructor built no dialog.
        if (dialog != null) dialog.cancel();
    }

    /**
     * For ConnState_Success, canGetup is set before the retry listener runs, so the get-up it
     * runs sees it as true. The dialog is closed only after the listener returns.
     */
    public void ConnResult(byte result) {

        if (result == DeviceServer.ConnState_Success) {
            setCanGetUp(true);
            // The listener receives the retry button as its view, so it handles a success through
            // the same branch as a retry tap.
            onClickListener.onClick(retry);
            cancalDialog();
        } else if (result == DeviceServer.Connecting) {
            ConnIng();
        } else {
            ConnReady();
        }
    }
}
