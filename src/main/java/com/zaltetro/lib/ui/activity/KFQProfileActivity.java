package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The profile of the workgroup the queue chat talks to (extra "workgroupName").
 */
public class KFQProfileActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView nameView = new TextView(this);
        nameView.setText(getIntent().getStringExtra("workgroupName"));
        setContentView(nameView);
    }
}
