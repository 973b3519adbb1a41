/*
 * Tests XHomeBarService under Robolectric by creating the service, collecting the bar views it
 * adds to the shadow window manager, and driving them with synthetic touches. Assertions cover the
 * bars' layout parameters, their movement and fading, vibration, the activities started,
 * accessibility global actions, keyguard locking and visibility. Each test saves its preferences
 * before it creates the service, because the bars are built from those settings when the service
 * is created.
 */
package com.dravabex.sylvain.xhomebar.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dravabex.sylvain.xhomebar.R;
import com.dravabex.sylvain.xhomebar.reciever.LockScreenAdmin;
import com.dravabex.sylvain.xhomebar.util.Action;
import com.dravabex.sylvain.xhomebar.util.PreferencesUtils;
import com.dravabex.sylvain.xhomebar.view.XHomeBarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XHomeBarServiceTest {

    private Application app;
    /**
     * Records the activities the code starts. getNextStartedActivity removes the intent it
     * returns, so each call checks a different start, and null means nothing new was started.
     */
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Initialised here because every test saves preferences through PreferencesUtils before it
        // creates the service.
        PreferencesUtils.initPreferences(app);
    }

    @Test
    public void showsEachBarThatIsOnAtItsPlaceAndRemovesThemWhenStopped() {
        // With the right bar off, only the left and center bars should be added, in that order.
        PreferencesUtils.savePref("right_PREF_SERVICE_ACTIVE", false);
        PreferencesUtils.savePref("PREF_BOTTOM_MARGIN", 10);
        ServiceController<XHomeBarService> service = Robolectric.buildService(XHomeBarService.class).create();
        List<XHomeBarView> bars = bars();
        assertEquals(2, bars.size());
        int[] gravities = {Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL};
        // The left bar is expected at 5 while the center bar uses the 10 saved above.
        int[] margins = {5, 10};
        int screenHeight = app.getResources().getDisplayMetrics().heightPixels;
        for (int i = 0; i < 2; i++) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) bars.get(i).getLayoutParams();
            assertEquals(gravities[i], params.gravity);
            assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
            assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
            // The bottom margin is a percentage of screen height with integer division. For
            // example, an 800 px screen with margin 10 gives 800 * 10 / 100 = 80 px.
            assertEquals(screenHeight * margins[i] / 100, button(bars.get(i)).bottomMargin);
        }
        // Destroying the service must remove every bar it added.
        service.destroy();
        assertEquals(0, bars().size());
    }

    @Test
    public void barFollowsTheFingerFadesThenVibratesSpringsBackAndGoesHome() {
        Robolectric.buildService(XHomeBarService.class).create();
        // With all three bars on, index 2 is the center bar. Index 0 is the left bar.
        XHomeBarView center = bars().get(2);
        touch(center, MotionEvent.ACTION_DOWN, 0, 0);
        touch(center, MotionEvent.ACTION_MOVE, 0, -20);
        // The bar's translation follows the finger's vertical offset exactly.
        assertEquals(-20f, center.getTranslationY(), 0.01f);
        // 20 px of the 80 dp fade distance (mdpi) are gone.
        assertEquals(0.75f, center.getAlpha(), 0.01f);
        // A 20 px move is under the action distance, so no activity has started yet.
        assertNull(shadowApp.getNextStartedActivity());

        touch(center, MotionEvent.ACTION_MOVE, 0, -60);
        touch(center, MotionEvent.ACTION_UP, 0, -60);
        // The shadow vibrator reports the duration of the last vibration.
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Intent home = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The spring-back runs on the main looper, so idling one second lets it finish before
        // translation and alpha are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, center.getTranslationY(), 0.01f);
        assertEquals(1f, center.getAlpha(), 0.01f);

        // A quick flick crosses the action distance before the bar has moved at all.
        touch(center, MotionEvent.ACTION_DOWN, 0, 0);
        touch(center, MotionEvent.ACTION_MOVE, 0, -60);
        // The home intent is started during the move itself, with no ACTION_UP needed.
        assertTrue(shadowApp.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void sideBarUsesItsOwnSettingsForEachSwipe() {
        ComponentName notesMain = new ComponentName("org.example.notes", "org.example.notes.Main");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // A launcher activity is registered so that a launch by package name has something to
        // resolve.
        packageManager.addActivityIfNotPresent(notesMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(notesMain, launcher);
        // The left bar's width of 30 is doubled and scaled by density. At density 1 that is 60 px,
        // against 120 px for the center bar's 60.
        PreferencesUtils.savePref("left_PREF_BUTTON_WIDTH", 30);
        PreferencesUtils.savePref("left_PREF_VIBRATION_ENABLE", false);
        PreferencesUtils.savePref("left_PREF_ACTION_SWIPE_LEFT", Action.LAUNCH_APP.getId());
        PreferencesUtils.savePref("left_PREF_APP_SWIPE_LEFT_PKG", "org.example.notes");
        PreferencesUtils.savePref("left_PREF_ACTION_SWIPE_RIGHT", Action.BACK.getId());
        // The shared swipe-right action is set so the test can show that the left bar's own BACK
        // setting wins.
        PreferencesUtils.savePref("PREF_ACTION_SWIPE_RIGHT", Action.RECENT_APPS.getId());
        AccessibilityActionService accessibility = Robolectric.setupService(AccessibilityActionService.class);
        // Connecting the accessibility service lets BACK run as a global action.
        accessibility.onServiceConnected();
        Robolectric.buildService(XHomeBarService.class).create();
        XHomeBarView left = bars().get(0);
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals((int) (30 * 2 * density), button(left).width);
        assertEquals((int) (60 * 2 * density), button(bars().get(2)).width);

        // A horizontal drag to the left triggers the left bar's LAUNCH_APP action for the saved
        // package.
        drag(left, -60, 0);
        assertEquals(notesMain, shadowApp.getNextStartedActivity().getComponent());
        drag(left, 60, 0);
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(accessibility).getGlobalActionsPerformed());
        // With no swipe-down action saved for this bar, the drag must neither start an activity
        // nor perform another global action.
        drag(left, 0, 60);
        assertNull(shadowApp.getNextStartedActivity());
        assertEquals(1, shadowOf(accessibility).getGlobalActionsPerformed().size());
        // Vibration was switched off for the left bar only.
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // Once the service is unbound, BACK is not performed, so the count stays at 1.
        accessibility.onUnbind(null);
        drag(left, 60, 0);
        assertEquals(1, shadowOf(accessibility).getGlobalActionsPerformed().size());
    }

    @Test
    public void lockScreenLocksOnlyWhenTheAdminIsActive() {
        PreferencesUtils.savePref("PREF_ACTION_SWIPE_UP", Action.LOCK_SCREEN.getId());
        Robolectric.buildService(XHomeBarService.class).create();
        XHomeBarView center = bars().get(2);
        KeyguardManager keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        drag(center, 0, -60);
        // Without an active device admin, the lock action leaves the keyguard unlocked.
        assertFalse(keyguardManager.isKeyguardLocked());
        // Registering LockScreenAdmin as the active admin is what lets the same swipe lock the
        // screen.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, LockScreenAdmin.class));
        drag(center, 0, -60);
        assertTrue(keyguardManager.isKeyguardLocked());
    }

    @Test
    public void barsHideInFullScreenWhenAsked() {
        PreferencesUtils.savePref("PREF_HIDE_FULL_SCREEN", true);
        Robolectric.buildService(XHomeBarService.class).create();
        for (XHomeBarView bar : bars()) {
            // Every bar hides on the fullscreen flag and shows again when the flags clear to 0.
            bar.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
            assertEquals(View.GONE, bar.getVisibility());
            bar.dispatchSystemUiVisibilityChanged(0);
            assertEquals(View.VISIBLE, bar.getVisibility());
        }
    }

    private List<XHomeBarView> bars() {
        List<XHomeBarView> bars = new ArrayList<>();
        // The shadow window manager lists the added views in the order they were added, and only
        // bar views are kept.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof XHomeBarView) {
                bars.add((XHomeBarView) view);
            }
        }
        return bars;
    }

    private static FrameLayout.LayoutParams button(XHomeBarView bar) {
        // The button's FrameLayout parameters hold the width and bottom margin that the service
        // sets.
        return (FrameLayout.LayoutParams) bar.findViewById(R.id.x_home_button).getLayoutParams();
    }

    /**
     * A move under the action distance, then one past it, then lets the bar spring back.
     */
    private static void drag(View bar, int dx, int dy) {
        touch(bar, MotionEvent.ACTION_DOWN, 0, 0);
        // A third of the final offset, such as -20 of -60, stays under the action distance, so
        // only the second move triggers.
        touch(bar, MotionEvent.ACTION_MOVE, dx / 3, dy / 3);
        touch(bar, MotionEvent.ACTION_MOVE, dx, dy);
        touch(bar, MotionEvent.ACTION_UP, dx, dy);
        // Idling lets the spring-back finish, so the next drag starts from rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View bar, int action, int dx, int dy) {
        // Every event uses (200, 300) as its base point, so only the dx/dy offsets matter. Down
        // time, event time and meta state are all 0.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 200 + dx, 300 + dy, 0));
    }
}
