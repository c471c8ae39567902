/*
 * Shows install instructions for a device before a BLE search, picking the title, tip and picture
 * from the "deviceType" short extra. onCreate binds the views, attaches listeners and then fills
 * the UI, in that order because the later steps use the fields findView assigns. Next goes to
 * AddMilkyStep2Activity for type 10 or straight to SearchBleDeviceActivity otherwise, and both
 * paths forward every incoming extra so the next screen sees the same deviceType.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendario.pelrerex.R;
import com.pelrerex.pro.utils.StringUtil;

public class AddBleDeviceActivity extends BaseActivity {
    private TextView tvTips;
    private ImageView ivPic;
    private Button btnNext;
    /**
     * Read once in initUI and checked again on Next, so the texts shown and the screen opened next
     * follow the same value.
     */
    private short deviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addluna);
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTips = (TextView) findViewById(R.id.tv_tips);
        ivPic = (ImageView) findViewById(R.id.iv_pic);
        btnNext = (Button) findViewById(R.id.btn_next);
    }

    @Override
    public void initListener() {
        ivLeft.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        btnNext.setText(R.string.next_step);

        // A missing extra yields -1, which, like any value other than 3 or 10, falls to the last
        // branch and shows the reston title, tips and picture.
        deviceType = getIntent().getShortExtra("deviceType", (short) -1);
        if (deviceType == 3) {
            tvTitle.setText(getString(R.string.install_device_, getString(R.string.pillow)));
            tvTips.setText(R.string.tips_install_pillow);
            ivPic.setImageResource(R.drawable.install_pillow);
        } else if (deviceType == 10) {
            initInstallPillowBuckle();
        } else {
            tvTitle.setText(getString(R.string.install_device_, StringUtil.stringNameReplace(R.string.reston, 100)));
            tvTips.setText(StringUtil.stringNameReplace(R.string.install_reston_tips, 100));
            ivPic.setImageResource(R.drawable.pic_add_reston);
        }
    }

    @Override
    public void onSleepClick(View v) {
        if (v == ivLeft) {
            exit();
        } else if (v == btnNext) {
            // Type 10 first passes through AddMilkyStep2Activity; every other type goes to the
            // search screen at once.
            if (deviceType == 10) {
                Intent intent = new Intent(mContext, AddMilkyStep2Activity.class);
                intent.putExtras(getIntent().getExtras());
                startActivity4I(intent);
            } else {
                go2SeachBleDevice();
            }
        }
    }

    /**
     * Clears any bottom and right parent alignment on ivPic and centres it instead, then sets the
     * params again so the view applies the changed rules. The cast requires ivPic's parent to be a
     * RelativeLayout.
     */
    private void initInstallPillowBuckle() {
        tvTitle.setText(getString(R.string.install_device_, getString(R.string.milky)));
        tvTips.setText(R.string.tips_install_pillow_buckle);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivPic
                .getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        ivPic.setLayoutParams(params);
        ivPic.setImageResource(R.drawable.install_milky);
    }

    /**
     * Copies all received extras, including deviceType, onto the search intent.
     */
    private void go2SeachBleDevice() {
        Intent intent = new Intent(mContext, SearchBleDeviceActivity.class);
        intent.putExtras(getIntent().getExtras());
        startActivity4I(intent);
    }

}
