/*
 * Hosts the three ButtonSettingsFragment screens in a ViewPager and acts as their listener: a
 * screen asks it to restart the bar service after a change, to pick a colour or to pick an app.
 * The adapter records each fragment it hands to the pager in fragments, by pager position, so a
 * picker can pass the result back to the screen that asked. Preferences are opened before the
 * layout so the screens can read them. Every restart first checks the overlay permission on
 * Android 6 and above, and opens that permission's settings instead when it is missing.
 */
package com.dravabex.sylvain.xhomebar.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.dravabex.sylvain.xhomebar.R;
import com.dravabex.sylvain.xhomebar.fragment.ButtonSettingsFragment;
import com.dravabex.sylvain.xhomebar.fragment.ButtonSettingsFragment.PositionEnum;
import com.dravabex.sylvain.xhomebar.service.XHomeBarService;
import com.dravabex.sylvain.xhomebar.util.PreferencesUtils;

import java.util.List;

/**
 * The launcher: the settings of the left, center and right bars in tabs, opened on center.
 */
public class MainActivity extends AppCompatActivity implements ButtonSettingsFragment.ButtonSettingsListener {

    /**
     * The pager's order is left, center, right, as ButtonSettingsFragment.newInstance takes it.
     */
    private static final int[] TAB_TITLES = {R.string.home_left, R.string.home_center, R.string.home_right};

    /**
     * In the order of the color_names array.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /**
     * Filled by instantiateItem and null for a page the pager has not created yet. The pager opens
     * on the center page, and by default it keeps one page on each side alive, so all three slots
     * are filled.
     */
    private final ButtonSettingsFragment[] fragments = new ButtonSettingsFragment[TAB_TITLES.length];

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PreferencesUtils holds a static reference that is null until this runs, and the screens
        // read it as they are created.
        PreferencesUtils.initPreferences(this);
        setContentView(R.layout.activity_main);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Only called when the fragment manager has no fragment for this position; after a
                // restore, instantiateItem reuses the existing one.
                return ButtonSettingsFragment.newInstance(position);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Also hands back the fragments the system restored, so the pickers reach the
                // screens on display.
                fragments[position] = (ButtonSettingsFragment) super.instantiateItem(container, position);
                return fragments[position];
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        // Position 1 is the center bar in TAB_TITLES' order.
        viewPager.setCurrentItem(1);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // Starts the bars on every launch, through the same permission check as a settings change.
        onRestartServiceNeeded();
    }

    @Override
    public void onRestartServiceNeeded() {
        // canDrawOverlays exists only from API 23, so older versions go straight to the restart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            // The service is not started here; it starts on a later call, such as the next launch
            // or the next setting change once the permission is granted.
            return;
        }
        Intent serviceIntent = new Intent(this, XHomeBarService.class);
        // Stopping first forces onDestroy and then onCreate, where XHomeBarService reads every
        // setting and rebuilds its bars; startService alone on a running service would not rebuild
        // them.
        stopService(serviceIntent);
        startService(serviceIntent);
    }

    @Override
    public void onColorPickedRequested(int color) {
        // Only the screen on display can ask.
        final ButtonSettingsFragment fragment = fragments[viewPager.getCurrentItem()];
        // Stays -1, so no row is checked, when the colour is not one of COLORS; Color.RED, for
        // example, gives 3.
        int checked = -1;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.color_select)
                .setSingleChoiceItems(R.array.color_names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes COLORS directly, so color_names must list as many entries
                        // as COLORS, in the same order.
                        fragment.setSelectedColor(COLORS[which]);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onAppSelectionPressed(PositionEnum position) {
        // PositionEnum is ordered LEFT, RIGHT, CENTER, unlike the pager.
        final ButtonSettingsFragment fragment = fragments[position == PositionEnum.LEFT ? 0 : position == PositionEnum.CENTER ? 1 : 2];
        final PackageManager packageManager = getPackageManager();
        // Lists launcher activities, not apps, so an app with two launcher entries appears twice.
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            // The label is taken from the application, so two entries of one app show the same
            // name.
            labels[i] = apps.get(i).activityInfo.applicationInfo.loadLabel(packageManager);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_app)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment receives the ApplicationInfo; a list dialog built with
                        // setItems closes itself after the click.
                        fragment.setSelectedApp(apps.get(which).activityInfo.applicationInfo);
                    }
                })
                .show();
    }
}
