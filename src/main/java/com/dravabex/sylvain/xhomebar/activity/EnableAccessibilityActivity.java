/*
 * Shows one button as the whole screen; pressing it opens the system's accessibility settings and
 * closes this screen.
 */
package com.dravabex.sylvain.xhomebar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.dravabex.sylvain.xhomebar.R;

/**
 * Explains, on a button, that the action needs the accessibility service; the button opens the
 * system's accessibility settings.
 */
public class EnableAccessibilityActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText(R.string.enable_accessibility);
        button.setOnClickListener(this);
        setContentView(button);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        // Finishing right after the start means that coming back from the settings does not land
        // on this prompt again.
        finish();
    }
}
