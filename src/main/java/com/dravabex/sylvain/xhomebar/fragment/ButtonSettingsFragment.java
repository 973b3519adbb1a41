/*
 * Builds the settings screen for one home bar button (left, center or right), reading every
 * setting from preferences under a position-specific key prefix and writing each change back at
 * once. onCreate picks the position from the arguments and filters the action list by SDK level.
 * onCreateView binds the views and calls setupTexts, which redraws all subtitles, checkboxes,
 * colors and app rows from the stored values. A row click either toggles a checkbox, whose change
 * listener saves it, or opens a choice or slider dialog targeted at this fragment with a request
 * code that onActivityResult maps to a preference. Most saves then tell the host activity, which
 * must implement ButtonSettingsListener, to restart the service; color and app picking go through
 * the host and return via setSelectedColor and setSelectedApp.
 */
package com.dravabex.sylvain.xhomebar.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravabex.sylvain.xhomebar.R;
import com.dravabex.sylvain.xhomebar.activity.EnableAccessibilityActivity;
import com.dravabex.sylvain.xhomebar.activity.EnableAdminActivity;
import com.dravabex.sylvain.xhomebar.dialog.SingleChoiceDialogFragment;
import com.dravabex.sylvain.xhomebar.dialog.SliderDialogFragment;
import com.dravabex.sylvain.xhomebar.reciever.LockScreenAdmin;
import com.dravabex.sylvain.xhomebar.service.AccessibilityActionService;
import com.dravabex.sylvain.xhomebar.util.Action;
import com.dravabex.sylvain.xhomebar.util.PackageUtils;
import com.dravabex.sylvain.xhomebar.util.PreferencesUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own click, check-change and single-choice listener, so each handler tells its
 * sources apart by comparing the view against the stored fields.
 */
public class ButtonSettingsFragment extends Fragment implements View.OnClickListener,
        SingleChoiceDialogFragment.SingleChoiceListener, CompoundButton.OnCheckedChangeListener {

    public static final String TAG = "ButtonSettingsFragment";
    /**
     * Argument key for the position index given to newInstance: 0 left, 1 center, 2 right.
     */
    private static final String ARG_POSITION = "ARG_POSITION";

    /**
     * Request codes passed to setTargetFragment for the three action choice dialogs;
     * onActivityResult maps each one to its swipe preference.
     */
    private static final int SWIPE_UP_CHOICE_REQUEST = 100;
    private static final int SWIPE_LEFT_CHOICE_REQUEST = 101;
    private static final int SWIPE_RIGHT_CHOICE_REQUEST = 102;
    /**
     * Request codes for the slider dialogs; each one selects which percentage or strength
     * preference the returned value is written to.
     */
    private static final int BUTTON_HEIGHT_REQUEST = 200;
    private static final int BUTTON_WIDTH_REQUEST = 201;
    private static final int BOTTOM_MARGIN_REQUEST = 203;
    private static final int VIBRATION_STRENGTH_REQUEST = 204;

    /**
     * Fallback vibration strength, used both for the subtitle and as the slider's start value when
     * nothing is stored.
     */
    private static final int BASE_VIBRATION_STRENGTH = 50;

    /**
     * Actions offered in the choice dialog, after the SDK filtering in onCreate. The dialog's item
     * order and the index resolved in onActivityResult both come from this list, so it must not
     * change between opening the dialog and reading the result.
     */
    private List<Action> actions;

    /**
     * Last action dialog shown, kept so the listener callbacks and onActionSelected can dismiss
     * it.
     */
    private SingleChoiceDialogFragment actionsDialogFragment;

    private LinearLayout swipeUpLayout;
    private TextView swipeUpSubtitleTextView;
    private RelativeLayout swipeUpAppLayout;
    private Button selectAppSwipeUpButton;
    private ImageView swipeUpAppImageView;
    private TextView swipeUpAppTextView;

    private LinearLayout swipeLeftLayout;
    private TextView swipeLeftSubtitleTextView;
    private RelativeLayout swipeLeftAppLayout;
    private Button selectAppSwipeLeftButton;
    private ImageView swipeLeftAppImageView;
    private TextView swipeLeftAppTextView;

    private RelativeLayout buttonColorLayout;
    private ImageView colorSelectedImageView;

    private RelativeLayout shadowLayout;
    private CheckBox shadowCheckBox;


    /**
     * Last slider dialog shown; dismissSliderDialog closes it when any slider result arrives.
     */
    private SliderDialogFragment sliderDialogFragment;

    private RelativeLayout buttonWidthLayout;
    private TextView buttonWidthSubtitleTextView;

    private RelativeLayout buttonHeightLayout;
    private TextView buttonHeightSubtitleTextView;

    private RelativeLayout bottomMarginLayout;
    private TextView bottomMarginSubtitleTextView;

    private RelativeLayout vibrationLayout;
    private CheckBox vibrationCheckBox;

    private LinearLayout swipeRightLayout;
    private TextView swipeRightSubtitleTextView;
    private RelativeLayout swipeRightAppLayout;
    private Button selectAppSwipeRightButton;
    private ImageView swipeRightAppImageView;
    private TextView swipeRightAppTextView;

    private RelativeLayout vibrationStrengthLayout;
    private TextView vibrationStrengthTextView;

    private RelativeLayout fullscreenLayout;
    private CheckBox fullscreenCheckBox;

    private RelativeLayout keyboardLayout;
    private CheckBox keyboardCheckBox;

    private SwitchCompat activationSwitch;
    private TextView activationTextView;

    private View rootView;

    /**
     * Host activity, set by the cast in onAttach.
     */
    private ButtonSettingsListener buttonSettingsListener;
    /**
     * Stays CENTER unless onCreate finds argument 0 or 2. It sets the preference prefix for every
     * key this fragment reads or writes.
     */
    private PositionEnum positionEnum = PositionEnum.CENTER;

    /**
     * Remembers which swipe's app button was pressed, so the later setSelectedApp call knows which
     * pair of name and package keys to fill. Defaults to swipe up.
     */
    private SWIPE_ACTION swipeAction = SWIPE_ACTION.SWIPE_UP;

    /**
     * Only looked up for the side buttons, where it is hidden.
     */
    private CardView behaviorCardView;

    /**
     * Stores the position index in the arguments so it survives fragment re-creation; onCreate
     * reads it back.
     */
    public static ButtonSettingsFragment newInstance(int position) {
        ButtonSettingsFragment fragment = new ButtonSettingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing argument falls back to 1, center. An index outside 0 to 2 hits the default
            // branch and leaves the field at CENTER.
            int pos = getArguments().getInt(ARG_POSITION, 1);
            switch (pos) {
                case 0:
                    positionEnum = PositionEnum.LEFT;
                    break;
                case 1:
                    positionEnum = PositionEnum.CENTER;
                    break;
                case 2:
                    positionEnum = PositionEnum.RIGHT;
                    break;
                default:
                    break;
            }
        }

        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, whose remove
        // would throw.
        actions = new ArrayList<>(Arrays.asList(Action.values()));

        // Removing entries shifts later indexes, which is why choices are resolved through this
        // list rather than through Action.values().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            actions.remove(Action.SCREENSHOT);
            actions.remove(Action.POWER_DIALOG);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            actions.remove(Action.QUICK_SETTINGS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before setupTexts, because setupTexts writes into the fields that
        // initViews fills.
        rootView = inflater.inflate(R.layout.fragment_button_settings, container, false);
        initViews(rootView);
        setupTexts();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // ButtonSettingsListener.
        buttonSettingsListener = (ButtonSettingsListener) context;
    }

    /**
     * Binds every view field, attaches this fragment as the click and check listener, and hides
     * the parts that do not apply to the position or SDK level. The listeners are attached before
     * setupTexts runs, so its setChecked calls can reach onCheckedChanged.
     */
    private void initViews(View rootView) {
        // The ids use click, double click and long click names; in this code they map to swipe up,
        // left and right, in that order.
        swipeUpLayout = rootView.findViewById(R.id.click_layout);
        swipeLeftLayout = rootView.findViewById(R.id.double_click_layout);
        swipeRightLayout = rootView.findViewById(R.id.long_click_layout);
        swipeUpAppLayout = rootView.findViewById(R.id.select_app_click_layout);
        swipeLeftAppLayout = rootView.findViewById(R.id.select_app_double_click_layout);
        swipeRightAppLayout = rootView.findViewById(R.id.select_app_long_click_layout);
        // Hidden until setupTexts finds LAUNCH_APP stored for that swipe.
        swipeUpAppLayout.setVisibility(View.GONE);
        swipeLeftAppLayout.setVisibility(View.GONE);
        swipeRightAppLayout.setVisibility(View.GONE);

        buttonColorLayout = rootView.findViewById(R.id.color_layout);

        shadowLayout = rootView.findViewById(R.id.shadow_layout);

        bottomMarginLayout = rootView.findViewById(R.id.button_bottom_margin_layout);
        buttonWidthLayout = rootView.findViewById(R.id.button_width_layout);
        buttonHeightLayout = rootView.findViewById(R.id.button_height_layout);
        vibrationLayout = rootView.findViewById(R.id.vibration_layout);
        vibrationStrengthLayout = rootView.findViewById(R.id.vibration_strength_layout);
        fullscreenLayout = rootView.findViewById(R.id.full_screen_layout);
        keyboardLayout = rootView.findViewById(R.id.keyboard_layout);

        swipeUpLayout.setOnClickListener(this);
        swipeLeftLayout.setOnClickListener(this);
        swipeRightLayout.setOnClickListener(this);

        buttonColorLayout.setOnClickListener(this);

        shadowLayout.setOnClickListener(this);

        buttonWidthLayout.setOnClickListener(this);
        buttonHeightLayout.setOnClickListener(this);

        vibrationLayout.setOnClickListener(this);

        bottomMarginLayout.setOnClickListener(this);

        vibrationStrengthLayout.setOnClickListener(this);

        fullscreenLayout.setOnClickListener(this);

        keyboardLayout.setOnClickListener(this);

        swipeUpSubtitleTextView = rootView.findViewById(R.id.click_subtitle_textview);
        swipeLeftSubtitleTextView = rootView.findViewById(R.id.double_click_subtitle_textview);
        swipeRightSubtitleTextView = rootView.findViewById(R.id.long_click_subtitle_textview);

        buttonHeightSubtitleTextView = rootView.findViewById(R.id.button_height_subtitle_textview);
        buttonWidthSubtitleTextView = rootView.findViewById(R.id.button_width_subtitle_textview);
        bottomMarginSubtitleTextView = rootView.findViewById(R.id.bottom_margin_subtitle_textview);

        swipeUpAppTextView = rootView.findViewById(R.id.selected_app_click_textview);
        swipeLeftAppTextView = rootView.findViewById(R.id.selected_app_double_click_textview);
        swipeRightAppTextView = rootView.findViewById(R.id.selected_app_long_click_textview);

        activationTextView = rootView.findViewById(R.id.switch_textview);

        vibrationStrengthTextView = rootView.findViewById(R.id.vibration_strength_subtitle_textview);

        activationSwitch = rootView.findViewById(R.id.activation_switch);
        activationSwitch.setOnCheckedChangeListener(this);

        shadowCheckBox = rootView.findViewById(R.id.shadow_checkbox);

        vibrationCheckBox = rootView.findViewById(R.id.vibration_checkbox);

        fullscreenCheckBox = rootView.findViewById(R.id.full_screen_checkbox);

        keyboardCheckBox = rootView.findViewById(R.id.keyboard_checkbox);

        selectAppSwipeUpButton = rootView.findViewById(R.id.select_app_click_button);
        selectAppSwipeLeftButton = rootView.findViewById(R.id.select_app_double_click_button);
        selectAppSwipeRightButton = rootView.findViewById(R.id.select_app_long_click_button);

        selectAppSwipeUpButton.setOnClickListener(this);
        selectAppSwipeLeftButton.setOnClickListener(this);
        selectAppSwipeRightButton.setOnClickListener(this);

        shadowCheckBox.setOnCheckedChangeListener(this);

        vibrationCheckBox.setOnCheckedChangeListener(this);

        fullscreenCheckBox.setOnCheckedChangeListener(this);

        keyboardCheckBox.setOnCheckedChangeListener(this);

        colorSelectedImageView = rootView.findViewById(R.id.color_selected_imageview);

        swipeUpAppImageView = rootView.findViewById(R.id.selected_app_click_imageview);

        swipeLeftAppImageView = rootView.findViewById(R.id.selected_app_double_click_imageview);

        swipeRightAppImageView = rootView.findViewById(R.id.selected_app_long_click_imageview);

        // The behavior card is shown only for the center button.
        if (positionEnum == PositionEnum.LEFT || positionEnum == PositionEnum.RIGHT) {
            behaviorCardView = rootView.findViewById(R.id.behavior_cardview);
            behaviorCardView.setVisibility(View.GONE);
        }

        // The shadow row is hidden below Lollipop; setupTexts still reads the shadow preference
        // and sets the box.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            shadowLayout.setVisibility(View.GONE);
        }

        // From Oreo the box cannot be toggled by tapping it. The row click goes to
        // manageBehindKeyboard, which shows a notice instead of changing the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            keyboardCheckBox.setClickable(false);
        }
    }

    /**
     * Redraws every value from preferences, so it is called after each save to keep the screen in
     * step. Its defaults match the ones used where the sliders open, for example width 60, height
     * 16 and bottom margin 5.
     */
    private void setupTexts() {
        // Swipe up falls back to HOME and the other two swipes to NONE; Action.fromId turns the
        // stored id back into an Action.
        Action swipeUpAction = Action.fromId(PreferencesUtils.getPref(getPrefKey("PREF_ACTION_SWIPE_UP"), Action.HOME.getId()));
        Action swipeLeftAction = Action.fromId(PreferencesUtils.getPref(getPrefKey("PREF_ACTION_SWIPE_LEFT"), Action.NONE.getId()));
        Action swipeRightAction = Action.fromId(PreferencesUtils.getPref(getPrefKey("PREF_ACTION_SWIPE_RIGHT"), Action.NONE.getId()));

        swipeUpSubtitleTextView.setText(swipeUpAction.getNameResId());
        swipeLeftSubtitleTextView.setText(swipeLeftAction.getNameResId());
        swipeRightSubtitleTextView.setText(swipeRightAction.getNameResId());

        // Percent values are shown as the raw stored integer followed by a space and a percent
        // sign, so a stored 16 is displayed as "16 %".
        buttonWidthSubtitleTextView.setText(PreferencesUtils.getPref(getPrefKey("PREF_BUTTON_WIDTH"), 60) + " %");
        buttonHeightSubtitleTextView.setText(PreferencesUtils.getPref(getPrefKey("PREF_BUTTON_HEIGHT"), 16) + " %");
        bottomMarginSubtitleTextView.setText(PreferencesUtils.getPref(getPrefKey("PREF_BOTTOM_MARGIN"), 5) + " %");

        // The fallback here is 0, not Action.HOME.getId() as for the subtitle above. With nothing
        // stored the app row stays hidden. Only a stored LAUNCH_APP shows the app picker row.
        if (PreferencesUtils.getPref(getPrefKey("PREF_ACTION_SWIPE_UP"), 0) == Action.LAUNCH_APP.getId())
            swipeUpAppLayout.setVisibility(View.VISIBLE);
        else
            swipeUpAppLayout.setVisibility(View.GONE);

        if (PreferencesUtils.getPref(getPrefKey("PREF_ACTION_SWIPE_LEFT"), 0) == Action.LAUNCH_APP.getId())
            swipeLeftAppLayout.setVisibility(View.VISIBLE);
        else
            swipeLeftAppLayout.setVisibility(View.GONE);

        if (PreferencesUtils.getPref(getPrefKey("PREF_ACTION_SWIPE_RIGHT"), 0) == Action.LAUNCH_APP.getId())
            swipeRightAppLayout.setVisibility(View.VISIBLE);
        else
            swipeRightAppLayout.setVisibility(View.GONE);

        // The listeners are already attached here, so a box whose state changes goes through
        // onCheckedChanged. That handler saves the value just read and requests a service restart.
        shadowCheckBox.setChecked(PreferencesUtils.getPref(getPrefKey("PREF_SHADOW_VISIBLE"), true));

        vibrationCheckBox.setChecked(PreferencesUtils.getPref(getPrefKey("PREF_VIBRATION_ENABLE"), true));

        vibrationStrengthTextView.setText(String.valueOf(PreferencesUtils.getPref(getPrefKey("PREF_VIBRATION_STRENGTH"), BASE_VIBRATION_STRENGTH)));

        fullscreenCheckBox.setChecked(PreferencesUtils.getPref(getPrefKey("PREF_HIDE_FULL_SCREEN"), false));

        keyboardCheckBox.setChecked(PreferencesUtils.getPref(getPrefKey("PREF_BEHIND_KEYBOARD"), true));

        // White shows the white disk as it is. Any other color tints the black disk with SRC_IN,
        // so only its opaque pixels take the stored color.
        int buttonColor = PreferencesUtils.getPref(getPrefKey("PREF_BUTTON_COLOR"), Color.WHITE);
        Drawable diskColor;
        if (buttonColor == Color.WHITE) {
            diskColor = ContextCompat.getDrawable(getContext(), R.drawable.disk_white);
        } else {
            diskColor = ContextCompat.getDrawable(getContext(), R.drawable.disk_black);
            diskColor.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
        }
        colorSelectedImageView.setImageDrawable(diskColor);

        // App labels default to empty text when no app has been chosen for that swipe.
        swipeUpAppTextView.setText(PreferencesUtils.getPref(getPrefKey("PREF_APP_SWIPE_UP_NAME"), ""));
        swipeLeftAppTextView.setText(PreferencesUtils.getPref(getPrefKey("PREF_APP_SWIPE_LEFT_NAME"), ""));
        swipeRightAppTextView.setText(PreferencesUtils.getPref(getPrefKey("PREF_APP_SWIPE_RIGHT_NAME"), ""));

        // An empty or uninstalled package name makes getApplicationIcon throw
        // NameNotFoundException. The exception is logged and the image view keeps whatever it
        // showed before.
        try {
            swipeUpAppImageView.setImageDrawable(getActivity().getPackageManager().getApplicationIcon(PreferencesUtils.getPref(getPrefKey("PREF_APP_SWIPE_UP_PKG"), "")));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "pas de package mais po grave");
        }

        try {
            swipeLeftAppImageView.setImageDrawable(getActivity().getPackageManager().getApplicationIcon(PreferencesUtils.getPref(getPrefKey("PREF_APP_SWIPE_LEFT_PKG"), "")));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "pas de package mais po grave");
        }

        try {
            swipeRightAppImageView.setImageDrawable(getActivity().getPackageManager().getApplicationIcon(PreferencesUtils.getPref(getPrefKey("PREF_APP_SWIPE_RIGHT_PKG"), "")));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "pas de package mais po grave");
        }

        // The switch is set to the value just read, so when the switch's own listener calls
        // setupTexts there is no state change and the listener does not fire again.
        boolean buttonOn = PreferencesUtils.getPref(getPrefKey("PREF_SERVICE_ACTIVE"), true);
        activationSwitch.setChecked(buttonOn);

        // Side buttons put the side name before their on or off label; the center button shows
        // only on or off.
        switch (positionEnum) {
            case LEFT:
                activationTextView.setText(getString(R.string.home_left) + " " +
                        (buttonOn ? getString(R.string.button_on) : getString(R.string.button_off)));
                break;
            case CENTER:
                activationTextView.setText(buttonOn ? getString(R.string.button_on) : getString(R.string.button_off));
                break;
            case RIGHT:
                activationTextView.setText(getString(R.string.home_right) + " " +
                        (buttonOn ? getString(R.string.button_on) : getString(R.string.button_off)));
                break;
            default:
                break;
        }
    }

    /**
     * Item labels are built from actions in list order, so index i in the dialog is
     * actions.get(i). The request code records which swipe the choice is for.
     */
    private void startActionDialog(int requestCode) {
        ArrayList<String> items = new ArrayList<>();
        for (Action action : actions) {
            items.add(getString(action.getNameResId()));
        }
        actionsDialogFragment = SingleChoiceDialogFragment.createInstance(getString(R.string.actions_select), getString(R.string.ok), getString(R.string.cancel), items);
        actionsDialogFragment.setTargetFragment(this, requestCode);
        actionsDialogFragment.show(getFragmentManager(), "SingleChoiceDialogFragment");
    }

    /**
     * The current stored value becomes the slider's starting value, and the request code picks the
     * preference the result is saved under.
     */
    private void startSliderDialog(int requestCode, int defaultValue, String title, String subtitle) {
        sliderDialogFragment = SliderDialogFragment.createInstance(title, subtitle, getString(R.string.ok), getString(R.string.cancel), defaultValue);
        sliderDialogFragment.setTargetFragment(this, requestCode);
        sliderDialogFragment.show(getFragmentManager(), "SliderDialogFragment");
    }

    private void showVibrationStrengthDialog() {
        startSliderDialog(VIBRATION_STRENGTH_REQUEST,
                PreferencesUtils.getPref(getPrefKey("PREF_VIBRATION_STRENGTH"), BASE_VIBRATION_STRENGTH),
                getString(R.string.vibration_strength_dialog_title), getString(R.string.vibration_strength_dialog_message));
    }

    @Override
    public void onClick(View v) {
        // Swipe rows open the action dialog. Checkbox rows flip their box and leave the saving to
        // onCheckedChanged. Slider rows open a slider seeded with the stored value, or with the
        // same default that setupTexts uses.
        if (v == swipeUpLayout) {
            startActionDialog(SWIPE_UP_CHOICE_REQUEST);
        } else if (v == swipeLeftLayout) {
            startActionDialog(SWIPE_LEFT_CHOICE_REQUEST);
        } else if (v == swipeRightLayout) {
            startActionDialog(SWIPE_RIGHT_CHOICE_REQUEST);
        } else if (v == vibrationLayout) {
            vibrationCheckBox.setChecked(!vibrationCheckBox.isChecked());
        } else if (v == buttonColorLayout) {
            // The color picker belongs to the host. It is given the current color, and the chosen
            // color comes back through setSelectedColor.
            buttonSettingsListener.onColorPickedRequested(PreferencesUtils.getPref(getPrefKey("PREF_BUTTON_COLOR"), Color.WHITE));
        } else if (v == shadowLayout) {
            shadowCheckBox.setChecked(!shadowCheckBox.isChecked());
        } else if (v == buttonHeightLayout) {
            startSliderDialog(BUTTON_HEIGHT_REQUEST, PreferencesUtils.getPref(getPrefKey("PREF_BUTTON_HEIGHT"), 16),
                    getString(R.string.touch_area_height), getString(R.string.touch_area_height_select));
        } else if (v == buttonWidthLayout) {
            startSliderDialog(BUTTON_WIDTH_REQUEST, PreferencesUtils.getPref(getPrefKey("PREF_BUTTON_WIDTH"), 60),
                    getString(R.string.touch_area_width), getString(R.string.touch_area_width_select));
        } else if (v == bottomMarginLayout) {
            startSliderDialog(BOTTOM_MARGIN_REQUEST, PreferencesUtils.getPref(getPrefKey("PREF_BOTTOM_MARGIN"), 5),
                    getString(R.string.appearance_bottom_margin), getString(R.string.appearance_bottom_margin_select));
        } else if (v == selectAppSwipeUpButton) {
            // swipeAction must be set before the host is asked to pick an app, because
            // setSelectedApp reads it to choose the keys.
            swipeAction = SWIPE_ACTION.SWIPE_UP;
            buttonSettingsListener.onAppSelectionPressed(positionEnum);
        } else if (v == selectAppSwipeLeftButton) {
            swipeAction = SWIPE_ACTION.SWIPE_LEFT;
            buttonSettingsListener.onAppSelectionPressed(positionEnum);
        } else if (v == selectAppSwipeRightButton) {
            swipeAction = SWIPE_ACTION.SWIPE_RIGHT;
            buttonSettingsListener.onAppSelectionPressed(positionEnum);

        } else if (v == vibrationStrengthLayout) {
            showVibrationStrengthDialog();

        } else if (v == fullscreenLayout) {
            fullscreenCheckBox.setChecked(!fullscreenCheckBox.isChecked());

        } else if (v == keyboardLayout) {
            // Below Oreo this toggles the box; from Oreo on it only shows a notice.
            manageBehindKeyboard();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == vibrationCheckBox) {
            PreferencesUtils.savePref(getPrefKey("PREF_VIBRATION_ENABLE"), vibrationCheckBox.isChecked());
            buttonSettingsListener.onRestartServiceNeeded();
        } else if (buttonView == activationSwitch) {
            PreferencesUtils.savePref(getPrefKey("PREF_SERVICE_ACTIVE"), activationSwitch.isChecked());
            // setupTexts updates the on or off label. The switch keeps the value just saved, so
            // this call does not loop.
            setupTexts();
            buttonSettingsListener.onRestartServiceNeeded();
        } else if (buttonView == shadowCheckBox) {
            PreferencesUtils.savePref(getPrefKey("PREF_SHADOW_VISIBLE"), shadowCheckBox.isChecked());
            buttonSettingsListener.onRestartServiceNeeded();
        } else if (buttonView == fullscreenCheckBox) {
            PreferencesUtils.savePref(getPrefKey("PREF_HIDE_FULL_SCREEN"), fullscreenCheckBox.isChecked());
            buttonSettingsListener.onRestartServiceNeeded();
        } else if (buttonView == keyboardCheckBox) {
            PreferencesUtils.savePref(getPrefKey("PREF_BEHIND_KEYBOARD"), keyboardCheckBox.isChecked());
            buttonSettingsListener.onRestartServiceNeeded();
        }
    }

    @Override
    public void onPositiveButtonPressed(SingleChoiceDialogFragment dialogFragment, int choice) {
        Log.d(TAG, "onPositiveButtonPressed : choice : " + choice);
        actionsDialogFragment.dismiss();
    }

    @Override
    public void onNegativeButtonPressed(SingleChoiceDialogFragment dialogFragment) {
        Log.d(TAG, "onNegativeButtonPressed");
        actionsDialogFragment.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of RESULT_FIRST_USER is treated as confirmed, and data is then assumed
        // non-null. The index is checked against actions.size(), so a missing extra (0) or a stale
        // index cannot go out of range.
        if (requestCode == SWIPE_UP_CHOICE_REQUEST) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                int choice = data.getIntExtra("EXTRA_CHOICE", 0);
                if (choice >= 0 && choice < actions.size()) {
                    Action action = actions.get(choice);
                    // The id is saved before onActionSelected runs, so its setupTexts call already
                    // shows the new action, and the app row appears when the action is LAUNCH_APP.
                    PreferencesUtils.savePref(getPrefKey("PREF_ACTION_SWIPE_UP"), action.getId());
                    onActionSelected(action);
                }
            }
        } else if (requestCode == SWIPE_LEFT_CHOICE_REQUEST) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                int choice = data.getIntExtra("EXTRA_CHOICE", 0);
                if (choice >= 0 && choice < actions.size()) {
                    Action action = actions.get(choice);
                    PreferencesUtils.savePref(getPrefKey("PREF_ACTION_SWIPE_LEFT"), action.getId());
                    onActionSelected(action);
                }
            }
        } else if (requestCode == SWIPE_RIGHT_CHOICE_REQUEST) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                int choice = data.getIntExtra("EXTRA_CHOICE", 0);
                if (choice >= 0 && choice < actions.size()) {
                    Action action = actions.get(choice);
                    PreferencesUtils.savePref(getPrefKey("PREF_ACTION_SWIPE_RIGHT"), action.getId());
                    onActionSelected(action);
                }
            }
        } else if (requestCode == BUTTON_WIDTH_REQUEST) {
            // The slider is closed whatever the result, before the result code is checked. A
            // confirmed result with no EXTRA_VALUE saves 0.
            dismissSliderDialog();
            if (resultCode == Activity.RESULT_FIRST_USER) {
                int value = data.getIntExtra("EXTRA_VALUE", 0);
                PreferencesUtils.savePref(getPrefKey("PREF_BUTTON_WIDTH"), value);
                setupTexts();
                buttonSettingsListener.onRestartServiceNeeded();
            }
        } else if (requestCode == BUTTON_HEIGHT_REQUEST) {
            dismissSliderDialog();
            if (resultCode == Activity.RESULT_FIRST_USER) {
                int value = data.getIntExtra("EXTRA_VALUE", 0);
                PreferencesUtils.savePref(getPrefKey("PREF_BUTTON_HEIGHT"), value);
                setupTexts();
                buttonSettingsListener.onRestartServiceNeeded();
            }
        } else if (requestCode == BOTTOM_MARGIN_REQUEST) {
            dismissSliderDialog();
            if (resultCode == Activity.RESULT_FIRST_USER) {
                int value = data.getIntExtra("EXTRA_VALUE", 0);
                PreferencesUtils.savePref(getPrefKey("PREF_BOTTOM_MARGIN"), value);
                setupTexts();
                buttonSettingsListener.onRestartServiceNeeded();
            }
        } else if (requestCode == VIBRATION_STRENGTH_REQUEST) {
            dismissSliderDialog();
            if (resultCode == Activity.RESULT_FIRST_USER) {
                int value = data.getIntExtra("EXTRA_VALUE", 0);
                PreferencesUtils.savePref(getPrefKey("PREF_VIBRATION_STRENGTH"), value);
                setupTexts();
                buttonSettingsListener.onRestartServiceNeeded();
            }
        }
    }

    /**
     * Called by the host after a color is picked. Saves the color under this position's key and
     * redraws the swatch; no service restart is requested here.
     */
    public void setSelectedColor(int color) {
        PreferencesUtils.savePref(getPrefKey("PREF_BUTTON_COLOR"), color);
        setupTexts();
    }

    /**
     * Null until a slider has been opened on this instance.
     */
    private void dismissSliderDialog() {
        if (sliderDialogFragment != null)
            sliderDialogFragment.dismiss();
    }

    /**
     * Runs after the chosen id is saved. It closes the dialog, restarts the service and refreshes
     * the screen, then checks that the permission the action needs is in place.
     */
    private void onActionSelected(Action action) {
        if (actionsDialogFragment != null)
            actionsDialogFragment.dismiss();

        buttonSettingsListener.onRestartServiceNeeded();
        setupTexts();

        // BACK needs the accessibility service from Jelly Bean on. Older devices only get a
        // warning toast, and the action stays saved.
        if (action == Action.BACK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                manageAccessibility();
            } else {
                Toast.makeText(getActivity(), getString(R.string.warning_version_back), Toast.LENGTH_LONG).show();
            }
        } else if (action == Action.RECENT_APPS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            manageAccessibility();
        } else if (action == Action.PULL_DOWN_NOTIF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (Build.MANUFACTURER.equals("Samsung") || Build.MANUFACTURER.equals("samsung"))) {
            // on Samsung devices pulling down notifications goes through the accessibility service
            manageAccessibility();
        } else if (action == Action.LOCK_SCREEN) {
            // Locking the screen needs device admin rights for LockScreenAdmin.
            manageAdmin();
        } else if (action == Action.QUICK_SETTINGS || action == Action.POWER_DIALOG) {
            manageAccessibility();
        }

        Log.d(TAG, "Manufacturer : " + Build.MANUFACTURER);
    }

    /**
     * For example, on the left button PREF_BUTTON_WIDTH becomes left_PREF_BUTTON_WIDTH, and on the
     * center button it stays PREF_BUTTON_WIDTH.
     */
    public String getPrefKey(String key) {
        return PositionEnum.getPrefPrefix(positionEnum) + key;
    }

    /**
     * Called by the host with the picked app. Stores its label and package name for the swipe
     * recorded in swipeAction, then redraws so that setupTexts loads the icon from the package
     * name.
     */
    public void setSelectedApp(ApplicationInfo applicationInfo) {
        switch (swipeAction) {
            case SWIPE_UP:
                PreferencesUtils.savePref(getPrefKey("PREF_APP_SWIPE_UP_NAME"), applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
                PreferencesUtils.savePref(getPrefKey("PREF_APP_SWIPE_UP_PKG"), applicationInfo.packageName);
                setupTexts();
                buttonSettingsListener.onRestartServiceNeeded();
                break;
            case SWIPE_LEFT:
                PreferencesUtils.savePref(getPrefKey("PREF_APP_SWIPE_LEFT_NAME"), applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
                PreferencesUtils.savePref(getPrefKey("PREF_APP_SWIPE_LEFT_PKG"), applicationInfo.packageName);
                setupTexts();
                buttonSettingsListener.onRestartServiceNeeded();
                break;
            case SWIPE_RIGHT:
                PreferencesUtils.savePref(getPrefKey("PREF_APP_SWIPE_RIGHT_NAME"), applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
                PreferencesUtils.savePref(getPrefKey("PREF_APP_SWIPE_RIGHT_PKG"), applicationInfo.packageName);
                setupTexts();
                buttonSettingsListener.onRestartServiceNeeded();
                break;
            default:
                break;
        }
    }

    /**
     * The enum's declaration order differs from the argument indexes in onCreate, which map 0, 1
     * and 2 to LEFT, CENTER and RIGHT.
     */
    public enum PositionEnum {
        LEFT, RIGHT, CENTER;

        /**
         * Returns left_ or right_ for the side buttons and an empty prefix for the center one, so
         * center keys are the bare names.
         */
        public static String getPrefPrefix(PositionEnum positionEnum) {
            String string;
            switch (positionEnum) {
                case LEFT:
                    string = String.format("%s_", "left");
                    break;
                case CENTER:
                    string = "";
                    break;
                case RIGHT:
                    string = String.format("%s_", "right");
                    break;
                default:
                    string = "";
                    break;
            }
            return string;
        }
    }

    /**
     * Opens the activity that asks the user to enable the accessibility service, and does so only
     * when the service is not already enabled.
     */
    private void manageAccessibility() {
        if (!PackageUtils.isAccessibilitySettingsOn(getActivity(), AccessibilityActionService.class)) {
            Intent enableAccessibilityIntent = new Intent(getActivity(), EnableAccessibilityActivity.class);
            startActivity(enableAccessibilityIntent);
        }
    }

    /**
     * Starts the admin request activity only if LockScreenAdmin is not yet an active device admin.
     */
    private void manageAdmin() {
        if (!isAdminGranted()) {
            requestAdminRights();
        }
    }

    private boolean isAdminGranted() {
        ComponentName compName = new ComponentName(getActivity(), LockScreenAdmin.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.isAdminActive(compName);
    }

    private void requestAdminRights() {
        Intent adminIntent = new Intent(getActivity(), EnableAdminActivity.class);
        startActivity(adminIntent);
    }

    /**
     * From Oreo the snackbar stays on screen until its OK action is pressed, and the checkbox
     * value is left unchanged.
     */
    private void manageBehindKeyboard() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            keyboardCheckBox.setChecked(!keyboardCheckBox.isChecked());

        } else {
            final Snackbar keyboardSnackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.behind_keyboard_oreo, Snackbar.LENGTH_INDEFINITE);
            keyboardSnackBar.setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    keyboardSnackBar.dismiss();
                }
            });

            // Raises the snackbar text limit to three lines so the longer message is not cut
            // short.
            TextView textView = keyboardSnackBar.getView().findViewById(android.support.design.R.id.snackbar_text);
            textView.setMaxLines(3);

            keyboardSnackBar.show();
        }
    }

    /**
     * Which swipe an app pick is for; set in onClick and read in setSelectedApp.
     */
    public enum SWIPE_ACTION {
        SWIPE_UP, SWIPE_LEFT, SWIPE_RIGHT
    }

    /**
     * Implemented by the host activity: restart the service after a saved change, open a color
     * picker with the current color, and open an app picker for a position.
     */
    public interface ButtonSettingsListener {
        void onRestartServiceNeeded();
        void onColorPickedRequested(int color);
        void onAppSelectionPressed(PositionEnum position);
    }
}
