/*
 * Offers a choice between setting up the sleep helper model now or later, and forwards the
 * incoming extras either way. "Set now" opens SleepHelperModelActivity and keeps this screen open;
 * "later on" opens SetSmartClockActivity and then exits this screen.
 */
package com.pelrerex.pro.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendario.pelrerex.R;

public class SetSleepHelperModelActivity extends BaseActivity {

    private Button setNow;
    private TextView tvLaterOn;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_sleephelper_model);
        findView();
        initListener();
        initUI();
    }

    @Override
    public void findView() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        setNow = (Button)findViewById(R.id.set_now);
        tvLaterOn = (TextView)findViewById(R.id.tv_later_on);
    }

    @Override
    public void initListener() {
        setNow.setOnClickListener(this);
        tvLaterOn.setOnClickListener(this);
    }

    @Override
    public void initUI() {
        tvTitle.setText(R.string.set_sleephelper_model_title);
        setNow.setText(R.string.set_now);
        
        // Underlines the "later on" text so it reads as a link.
        tvLaterOn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
        tvLaterOn.getPaint().setAntiAlias(true);
        
    }

    @Override
    public void onSleepClick(View v) {
        if (v == setNow) {
            Intent intent = new Intent(mContext, SleepHelperModelActivity.class);
            // All extras this screen received are copied to the next screen unchanged.
            intent.putExtras(getIntent().getExtras());
            startActivity4I(intent);
        }
        else if (v == tvLaterOn) {
            Intent intent = new Intent(mContext, SetSmartClockActivity.class);
            intent.putExtras(getIntent().getExtras());
            startActivity4I(intent);
            // Only this path calls exit() after starting the next screen.
            exit();
        }
    }
    
    
}
