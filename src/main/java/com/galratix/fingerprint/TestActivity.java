/*
 * Shows the finger capture layout when created and adds no behaviour of its own.
 */
package com.galratix.fingerprint;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * 测试指纹库模块
 */
public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Follows super.onCreate, which first sets up the AppCompat delegate that this call needs.
        setContentView(R.layout.finger_capture_main_layout);
    }
}
