/*
 * Shows one message in full: its content is read from the Serializable Message passed under
 * MESSAGE_DETAIL_EXTRA_MESSAGE and placed in the description view, and the back arrow closes the
 * screen. If the extra is missing, the description keeps its layout text.
 */
package com.pelrerex.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.bean.Message;

/**
 * 消息详情
 */
public class MessageDetailActivity extends Activity implements
        View.OnClickListener {

    private static final String TAG = MessageDetailActivity.class.getSimpleName();
    /**
     * Key for a Serializable com.pelrerex.pro.bean.Message whose content is shown as the
     * description.
     */
    public static final String MESSAGE_DETAIL_EXTRA_MESSAGE = "extra_message";

    private TextView
            tv_title, tv_desc;
    private ImageView
            im_goback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the views exist before any setup in the
        // parent runs.
        setContentView(R.layout.activity_message_detail);
        super.onCreate(savedInstanceState);

        initUI();

    }

    private void initUI() {
        im_goback = (ImageView) findViewById(R.id.iv_left);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_desc = (TextView) findViewById(R.id.message_detail_tv_desc);

        tv_title.setText(R.string.title_message_detail);

        im_goback.setOnClickListener(this);
        im_goback.setBackgroundResource(R.drawable.iv_back_bg);
        im_goback.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        if (intent != null) {
            // The extra is looked up twice, once to check for null and once to read it. Without
            // the extra nothing is shown.
            if (intent.getSerializableExtra(MESSAGE_DETAIL_EXTRA_MESSAGE) != null) {
                Message msg = (Message) intent.getSerializableExtra(MESSAGE_DETAIL_EXTRA_MESSAGE);
                // Only the content is shown; the title bar keeps the fixed detail title set above.
                tv_desc.setText(msg.getContent());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // Closes only this screen and returns to whatever opened it.
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
