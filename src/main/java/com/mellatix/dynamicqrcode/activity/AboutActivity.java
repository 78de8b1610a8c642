/*
 * Shows the about layout with its toolbar as the action bar, and ends the screen when the back
 * arrow image is tapped; the activity itself is the click listener.
 */
package com.mellatix.dynamicqrcode.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mellatix.dynamicqrcode.R;

/**
 * The app's name and what it does.
 */
public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backarrow;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backarrow = findViewById(R.id.backarrow);
        backarrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks are matched by view identity, so only the back arrow reacts.
        if (view == backarrow) {
            finish();
        }
    }
}
