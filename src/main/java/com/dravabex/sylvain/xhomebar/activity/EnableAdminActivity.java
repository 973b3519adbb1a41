/*
 * Shows one button as the whole screen; pressing it asks the system to activate LockScreenAdmin,
 * then closes this screen.
 */
package com.dravabex.sylvain.xhomebar.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.dravabex.sylvain.xhomebar.R;
import com.dravabex.sylvain.xhomebar.reciever.LockScreenAdmin;

/**
 * Explains, on a button, that locking the screen needs device admin; the button asks the system
 * to activate LockScreenAdmin.
 */
public class EnableAdminActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button = new Button(this);
        button.setText(R.string.enable_admin);
        button.setOnClickListener(this);
        setContentView(button);
    }

    @Override
    public void onClick(View v) {
        // EXTRA_DEVICE_ADMIN names the receiver the system's prompt offers to activate; once it is
        // active, XHomeBarService's lock action can call lockNow.
        startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, LockScreenAdmin.class)));
        // The system prompt is a separate activity, so this screen can finish at once and Back
        // will not return to it.
        finish();
    }
}
