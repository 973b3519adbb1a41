/*
 * Robolectric tests that drive MainActivity through its real fragments and dialogs, then check
 * what is stored in the preferences, what the screens show and which activities and services are
 * started. Each test opens the activity with open, and the main looper is run until idle after
 * each step so that dialogs, fragment transactions and posted results finish. Started services and
 * activities come from the shadow application's queues; assertServiceStarted takes one start and
 * clears the rest, so a later check sees only what happens afterwards.
 */
package com.dravabex.sylvain.xhomebar.activity;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravabex.sylvain.xhomebar.R;
import com.dravabex.sylvain.xhomebar.reciever.LockScreenAdmin;
import com.dravabex.sylvain.xhomebar.service.AccessibilityActionService;
import com.dravabex.sylvain.xhomebar.service.XHomeBarService;
import com.dravabex.sylvain.xhomebar.util.Action;
import com.dravabex.sylvain.xhomebar.util.PreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Pager indexes, following TAB_TITLES' order; the right bar is 2.
     */
    private static final int LEFT = 0, CENTER = 1;

    private Application app;
    private ShadowApplication shadowApp;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // MainActivity starts the service only when overlays are allowed, so this is granted by
        // default and only one test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
        // Tests store values before open runs, so the static preferences must be set up first.
        PreferencesUtils.initPreferences(app);
    }

    @Test
    public void opensOnCenterWithTheThreeBarsAndStartsTheService() {
        open();
        assertEquals(CENTER, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Left", tabs.getTabAt(0).getText());
        assertEquals("Center", tabs.getTabAt(1).getText());
        assertEquals("Right", tabs.getTabAt(2).getText());
        // The start comes from the restart in onCreate.
        assertServiceStarted();
    }

    @Test
    public void withoutOverlayPermissionOpensItsScreenInsteadOfTheService() {
        ShadowSettings.setCanDrawOverlays(false);
        open();
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        // getNextStartedService gives null when no service was started.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void screenShowsWhatIsStoredForItsBar() {
        // Left-bar keys carry the "left_" prefix; center keys have none, as other tests read
        // "PREF_ACTION_SWIPE_UP".
        PreferencesUtils.savePref("left_PREF_BUTTON_WIDTH", 42);
        PreferencesUtils.savePref("left_PREF_ACTION_SWIPE_RIGHT", Action.LOCK_SCREEN.getId());
        PreferencesUtils.savePref("left_PREF_VIBRATION_STRENGTH", 70);
        PreferencesUtils.savePref("left_PREF_SHADOW_VISIBLE", false);
        open();
        View left = screen(LEFT);
        assertEquals("42 %", text(left, R.id.button_width_subtitle_textview));
        // The long-click row shows the swipe-right action, the click row swipe up and the
        // double-click row swipe left.
        assertEquals("Lock screen", text(left, R.id.long_click_subtitle_textview));
        // Nothing is stored for swipe up, so the default HOME shows.
        assertEquals("Home", text(left, R.id.click_subtitle_textview));
        assertEquals("70", text(left, R.id.vibration_strength_subtitle_textview));
        assertFalse(((CheckBox) left.findViewById(R.id.shadow_checkbox)).isChecked());
        // Only the center screen has the behaviour card, matching the unprefixed keys the service
        // reads.
        assertEquals(View.GONE, left.findViewById(R.id.behavior_cardview).getVisibility());
        // The app row is hidden because the stored action is not LAUNCH_APP.
        assertEquals(View.GONE, left.findViewById(R.id.select_app_long_click_layout).getVisibility());
        // The center bar keeps its own defaults and shows the behaviour card.
        assertEquals("60 %", text(screen(CENTER), R.id.button_width_subtitle_textview));
        assertEquals(View.VISIBLE, screen(CENTER).findViewById(R.id.behavior_cardview).getVisibility());
    }

    @Test
    public void choosingAnActionSavesItShowsItAndRestartsTheBars() {
        open();
        View left = screen(LEFT);
        left.findViewById(R.id.double_click_layout).performClick();
        // The dialog row is the ordinal, because the dialog lists Action in declaration order; the
        // stored value is getId.
        choose("SingleChoiceDialogFragment", Action.LAUNCH_APP.ordinal(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Action.LAUNCH_APP.getId(), PreferencesUtils.getPref("left_PREF_ACTION_SWIPE_LEFT", 0));
        assertEquals("Launch an app", text(left, R.id.double_click_subtitle_textview));
        assertEquals(View.VISIBLE, left.findViewById(R.id.select_app_double_click_layout).getVisibility());
        assertServiceStarted();
        // The dialog fragment is removed once its button is pressed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SingleChoiceDialogFragment"));
    }

    @Test
    public void cancelledOrEmptyActionChoiceKeepsTheStoredAction() {
        open();
        View center = screen(CENTER);
        center.findViewById(R.id.click_layout).performClick();
        // Cancel leaves the stored action alone.
        choose("SingleChoiceDialogFragment", Action.BACK.ordinal(), AlertDialog.BUTTON_NEGATIVE);
        center.findViewById(R.id.click_layout).performClick();
        // OK with no row checked hands back -1, which must not be stored: the key stays missing,
        // so the default -1 is read back.
        choose("SingleChoiceDialogFragment", -1, AlertDialog.BUTTON_POSITIVE);
        assertEquals(-1, PreferencesUtils.getPref("PREF_ACTION_SWIPE_UP", -1));
        assertEquals("Home", text(center, R.id.click_subtitle_textview));
        // choose clears started services before each press, so null means neither press restarted
        // the bars.
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void choosingAnAppShowsItsNameAndIcon() {
        // A launcher activity is registered with the shadow package manager, so
        // queryIntentActivities returns it.
        ComponentName notesMain = new ComponentName("org.example.notes", "org.example.notes.Main");
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(notesMain);
        packageManager.addIntentFilterForActivity(notesMain, launcherFilter());
        // The label that loadLabel returns for this app.
        packageManager.getInternalMutablePackageInfo("org.example.notes").applicationInfo.nonLocalizedLabel = "Notes";
        Drawable icon = new ColorDrawable(Color.BLUE);
        packageManager.setApplicationIcon("org.example.notes", icon);
        open();
        View center = screen(CENTER);
        center.findViewById(R.id.select_app_click_button).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int notes = -1;
        // The row is found by its label, because its position depends on what else the package
        // manager lists.
        for (int i = 0; i < list.getCount(); i++) {
            if ("Notes".equals(list.getItemAtPosition(i).toString())) {
                notes = i;
            }
        }
        clickItem(list, notes);
        idle();
        // Swipe up on the center bar stores the package under an unprefixed key.
        assertEquals("org.example.notes", PreferencesUtils.getPref("PREF_APP_SWIPE_UP_PKG", ""));
        assertEquals("Notes", text(center, R.id.selected_app_click_textview));
        assertEquals(icon, ((ImageView) center.findViewById(R.id.selected_app_click_imageview)).getDrawable());
        assertServiceStarted();
    }

    @Test
    public void choosingAColourSavesItAndTintsTheSwatch() {
        open();
        View center = screen(CENTER);
        center.findViewById(R.id.color_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 0 is checked, so with nothing stored the screen passes COLORS[0], white.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Row 3 is Color.RED in COLORS.
        clickItem(dialog.getListView(), 3);
        idle();
        assertEquals(Color.RED, PreferencesUtils.getPref("PREF_BUTTON_COLOR", 0));
        ImageView swatch = center.findViewById(R.id.color_selected_imageview);
        // The swatch is the black disk drawable tinted by a colour filter, not a separate image
        // for each colour.
        assertEquals(R.drawable.disk_black, shadowOf(swatch.getDrawable()).getCreatedFromResId());
        assertNotNull(swatch.getDrawable().getColorFilter());
        // Picking a row closes the colour dialog without any button.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void sliderSavesAndShowsTheValueAndCancelKeepsIt() {
        open();
        View center = screen(CENTER);
        center.findViewById(R.id.button_width_layout).performClick();
        idle();
        AlertDialog dialog = dialog("SliderDialogFragment");
        SeekBar seekBar = dialog.findViewById(R.id.slider_seekbar);
        // The slider opens at the current width, here the default 60.
        assertEquals(60, seekBar.getProgress());
        seekBar.setProgress(42);
        // The label follows a value set in code.
        assertEquals("42", ((TextView) dialog.findViewById(R.id.slider_value_textview)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(42, PreferencesUtils.getPref("PREF_BUTTON_WIDTH", 0));
        assertEquals("42 %", text(center, R.id.button_width_subtitle_textview));
        assertServiceStarted();

        center.findViewById(R.id.button_bottom_margin_layout).performClick();
        idle();
        dialog = dialog("SliderDialogFragment");
        ((SeekBar) dialog.findViewById(R.id.slider_seekbar)).setProgress(30);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel leaves the margin key missing.
        assertEquals(-1, PreferencesUtils.getPref("PREF_BOTTOM_MARGIN", -1));
        // 5 is the same default bottom margin the service uses.
        assertEquals("5 %", text(center, R.id.bottom_margin_subtitle_textview));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rowsToggleTheirSettingAndTheKeyboardRowOnlyExplains() {
        open();
        View center = screen(CENTER);
        center.findViewById(R.id.shadow_layout).performClick();
        center.findViewById(R.id.vibration_layout).performClick();
        center.findViewById(R.id.full_screen_layout).performClick();
        assertFalse(PreferencesUtils.getPref("PREF_SHADOW_VISIBLE", true));
        assertFalse(PreferencesUtils.getPref("PREF_VIBRATION_ENABLE", true));
        assertTrue(PreferencesUtils.getPref("PREF_HIDE_FULL_SCREEN", false));
        assertServiceStarted();

        center.findViewById(R.id.keyboard_layout).performClick();
        idle();
        // The keyboard row leaves its checkbox and setting as they were and only shows the
        // behind_keyboard_oreo message.
        assertTrue(((CheckBox) center.findViewById(R.id.keyboard_checkbox)).isChecked());
        assertTrue(PreferencesUtils.getPref("PREF_BEHIND_KEYBOARD", true));
        TextView snackbarText = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.behind_keyboard_oreo), snackbarText.getText().toString());
    }

    @Test
    public void switchingABarOffSavesItLabelsItAndRestartsTheBars() {
        open();
        View left = screen(LEFT);
        // The left screen's label includes the bar's name; the center's shows just "On".
        assertEquals("Left On", text(left, R.id.switch_textview));
        left.findViewById(R.id.activation_switch).performClick();
        assertFalse(PreferencesUtils.getPref("left_PREF_SERVICE_ACTIVE", true));
        assertEquals("Left Off", text(left, R.id.switch_textview));
        assertEquals("On", text(screen(CENTER), R.id.switch_textview));
        assertServiceStarted();
    }

    @Test
    public void actionsThatNeedAPermissionAskForIt() {
        open();
        View center = screen(CENTER);
        center.findViewById(R.id.click_layout).performClick();
        // With the accessibility service not enabled, choosing BACK opens the explanation screen
        // first; assertAsksThrough follows its button to the system intent.
        choose("SingleChoiceDialogFragment", Action.BACK.ordinal(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, assertAsksThrough(EnableAccessibilityActivity.class).getAction());

        center.findViewById(R.id.click_layout).performClick();
        // LOCK_SCREEN without an active admin goes through EnableAdminActivity in the same way.
        choose("SingleChoiceDialogFragment", Action.LOCK_SCREEN.ordinal(), AlertDialog.BUTTON_POSITIVE);
        Intent admin = assertAsksThrough(EnableAdminActivity.class);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(app, LockScreenAdmin.class), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }

    @Test
    public void grantedPermissionsAreNotAskedAgain() {
        // Another service is listed first and this app's service in short form, so the split and
        // the unflatten in PackageUtils are both exercised.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "org.example/.Other:" + new ComponentName(app, AccessibilityActionService.class).flattenToShortString());
        shadowOf((DevicePolicyManager) app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, LockScreenAdmin.class));
        open();
        View center = screen(CENTER);
        for (Action action : new Action[] {Action.QUICK_SETTINGS, Action.LOCK_SCREEN}) {
            center.findViewById(R.id.click_layout).performClick();
            choose("SingleChoiceDialogFragment", action.ordinal(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(action.getId(), PreferencesUtils.getPref("PREF_ACTION_SWIPE_UP", 0));
        }
        // With both permissions granted, no explanation screen is started.
        assertNull(shadowApp.getNextStartedActivity());
    }

    private static IntentFilter launcherFilter() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        return filter;
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private View screen(int index) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds a screen by index.
        return ((Fragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index)).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog(String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Checks an item of the fragment's dialog (none when item is -1), then presses a button.
     */
    private void choose(String tag, int item, int button) {
        // Idling first lets the dialog fragment's commit run, so findFragmentByTag can find it.
        idle();
        // Cleared so that later checks see only the service starts caused by this press.
        shadowApp.clearStartedServices();
        AlertDialog dialog = dialog(tag);
        if (item >= 0) {
            clickItem(dialog.getListView(), item);
        }
        dialog.getButton(button).performClick();
        idle();
    }

    private static void clickItem(ListView list, int item) {
        // A new row view with position and id equal to item fires the list's click listener as a
        // tap would.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    /**
     * The next started activity is the given explanation screen; its button's intent is returned.
     */
    private Intent assertAsksThrough(Class<?> screen) {
        Intent intent = shadowApp.getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built with the intent that was actually started; the content's only child is the button
        // the screen set as its content.
        android.app.Activity explanation = Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), intent).setup().get();
        ((android.view.ViewGroup) explanation.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Pressing the button must also close the explanation screen.
        assertTrue(explanation.isFinishing());
        // The system intent the button started.
        return shadowApp.getNextStartedActivity();
    }

    private void assertServiceStarted() {
        Intent intent = shadowApp.getNextStartedService();
        assertNotNull(intent);
        assertEquals(XHomeBarService.class.getName(), intent.getComponent().getClassName());
        shadowApp.clearStartedServices();
    }

    private static void idle() {
        // Runs every task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
