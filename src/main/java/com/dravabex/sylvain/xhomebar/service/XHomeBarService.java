/*
 * MainActivity starts it and restarts it by stopping and starting; all setup is in onCreate, which
 * reads the preferences once, so a changed setting takes effect only after a restart. For each
 * position whose active flag is true, it adds an XHomeBarView window through WindowManager and
 * keeps it in bars for onDestroy to remove. A bar reports a swipe direction to onSwipe, which
 * reads that bar's stored action id and app package by its key prefix. runAction then carries the
 * action out, through AccessibilityActionService for global actions and through the device policy
 * manager for locking.
 */
package com.dravabex.sylvain.xhomebar.service;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.dravabex.sylvain.xhomebar.R;
import com.dravabex.sylvain.xhomebar.fragment.ButtonSettingsFragment.PositionEnum;
import com.dravabex.sylvain.xhomebar.reciever.LockScreenAdmin;
import com.dravabex.sylvain.xhomebar.util.Action;
import com.dravabex.sylvain.xhomebar.util.PreferencesUtils;
import com.dravabex.sylvain.xhomebar.view.XHomeBarView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each bar that is on at the bottom of the screen, over other apps, and runs the action
 * chosen for its swipes. It stays in the foreground so that the system keeps it running.
 */
public class XHomeBarService extends Service {

    private static final String TAG = XHomeBarService.class.getSimpleName();
    private static final String CHANNEL_ID = "x_home_bar";

    private WindowManager windowManager;

    /**
     * Holds every view added to windowManager, so onDestroy can remove each window it added.
     */
    private final List<XHomeBarView> bars = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The system can create the service in a process where MainActivity has not run, so it
        // opens the shared preferences itself.
        PreferencesUtils.initPreferences(this);

        // Notification channels exist only from Android 8; older versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
        }
        // The id given to startForeground must not be zero; the minimum-importance channel keeps
        // the notification low in the shade.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.x_home_bar)
                .setContentTitle(getString(R.string.app_name))
                .build());

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        for (PositionEnum position : PositionEnum.values()) {
            String prefix = PositionEnum.getPrefPrefix(position);
            // With no stored flag the bar is shown, because the default is true.
            if (PreferencesUtils.getPref(prefix + "PREF_SERVICE_ACTIVE", true)) {
                addBar(position, prefix);
            }
        }
    }

    @Override
    public void onDestroy() {
        for (XHomeBarView bar : bars) {
            windowManager.removeView(bar);
        }
        bars.clear();
        super.onDestroy();
    }

    private void addBar(PositionEnum position, final String prefix) {
        final XHomeBarView bar = new XHomeBarView(this, prefix);
        // The bottom margin is a percentage of the screen height.
        bar.setPadding(0, 0, 0, getResources().getDisplayMetrics().heightPixels * PreferencesUtils.getPref(prefix + "PREF_BOTTOM_MARGIN", 5) / 100);
        bar.setListener(new XHomeBarView.Listener() {
            @Override
            public void onActionSelected(XHomeBarView.Direction direction) {
                // Each listener captures its own prefix, so a swipe reads the settings of the bar
                // it came from.
                onSwipe(prefix, direction);
            }
        });

        // The behaviour card is only on the center screen, so every bar reads the center's keys.
        if (PreferencesUtils.getPref("PREF_HIDE_FULL_SCREEN", false)) {
            bar.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // The bar hides while an app hides the status bar (SYSTEM_UI_FLAG_FULLSCREEN
                    // set) and returns when the flag clears; with the setting off, no listener is
                    // attached and the bar stays visible.
                    bar.setVisibility((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 ? View.GONE : View.VISIBLE);
                }
            });
        }

        // From Android 8 an app's overlay always stays behind the keyboard.
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (PreferencesUtils.getPref("PREF_BEHIND_KEYBOARD", true)) {
            // Below Android 8, TYPE_PHONE windows lie under the keyboard, while TYPE_SYSTEM_ERROR
            // windows are drawn above it.
            type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // WRAP_CONTENT sizes the window to the bar; FLAG_NOT_FOCUSABLE sends key input and touches
        // outside the bar to the app beneath; TRANSLUCENT keeps undrawn pixels see-through.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Any position that is neither LEFT nor RIGHT is centred.
        params.gravity = Gravity.BOTTOM | (position == PositionEnum.LEFT ? Gravity.LEFT
                : position == PositionEnum.RIGHT ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
        // Adding an overlay window needs the permission that MainActivity checks before it starts
        // the service.
        windowManager.addView(bar, params);
        bars.add(bar);
    }

    /**
     * Only an upward swipe has a default action (HOME), so on a fresh install swiping up goes home
     * and sideways swipes do nothing; other directions return before any preference is read. For
     * the left bar, a swipe left reads "left_PREF_ACTION_SWIPE_LEFT", the key the test stores.
     */
    private void onSwipe(String prefix, XHomeBarView.Direction direction) {
        String swipe;
        Action defaultAction = Action.NONE;
        switch (direction) {
            case NORTH:
                swipe = "SWIPE_UP";
                defaultAction = Action.HOME;
                break;
            case WEST:
                swipe = "SWIPE_LEFT";
                break;
            case EAST:
                swipe = "SWIPE_RIGHT";
                break;
            default:
                return;
        }
        // The package is read for every action but only used by LAUNCH_APP; the empty default
        // means no app has been chosen.
        runAction(Action.fromId(PreferencesUtils.getPref(prefix + "PREF_ACTION_" + swipe, defaultAction.getId())),
                PreferencesUtils.getPref(prefix + "PREF_APP_" + swipe + "_PKG", ""));
    }

    private void runAction(Action action, String packageName) {
        switch (action) {
            case HOME:
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case BACK:
                // These global actions do nothing while AccessibilityActionService is not
                // connected.
                AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_BACK);
                break;
            case RECENT_APPS:
                AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                break;
            case QUICK_SETTINGS:
                AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
                break;
            case POWER_DIALOG:
                AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
                break;
            case SCREENSHOT:
                AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
                break;
            case PULL_DOWN_NOTIF:
                // Samsung devices go through the accessibility service, as the settings prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && "samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                    AccessibilityActionService.performAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                } else {
                    // Elsewhere, the panel opens through the hidden StatusBarManager, which needs
                    // no accessibility service.
                    expandNotificationsPanel();
                }
                break;
            case LAUNCH_APP:
                // Null for an unknown or removed package, an empty name, or an app with no
                // launcher activity; in those cases nothing starts.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    startActivity(launchIntent);
                }
                break;
            case LOCK_SCREEN:
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
                // lockNow throws SecurityException unless this admin is active, so when it is not,
                // the swipe does nothing.
                if (devicePolicyManager.isAdminActive(new ComponentName(this, LockScreenAdmin.class))) {
                    devicePolicyManager.lockNow();
                }
                break;
            default:
                break;
        }
    }

    /**
     * StatusBarManager is hidden from the SDK, so its method is looked up by name.
     */
    private void expandNotificationsPanel() {
        try {
            Object statusBarManager = getSystemService("statusbar");
            // Every failure lands in the catch and is only logged, whether the method is missing,
            // the call is denied or the service is null.
            statusBarManager.getClass().getMethod("expandNotificationsPanel").invoke(statusBarManager);
        } catch (Exception e) {
            Log.w(TAG, "Cannot expand the notifications panel", e);
        }
    }
}
